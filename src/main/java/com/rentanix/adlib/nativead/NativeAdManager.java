/*
 * Keeps one shared manager that turns a request object into an HTTP POST, parses the JSON reply
 * and drives the AdListener callbacks. Failed replies are stored under the MD5 hash of the full
 * request URL, so a repeat within its back-off window fails at once without touching the network.
 * For the native inventory, each returned ad has its icon, image or thumbnail video checked in the
 * local cache, and missing files are downloaded before onAdPrepared fires. Other products pick one
 * ad and report it at once. It also caps the shared media player list at four and turns raw ad
 * JSON into AdItem objects.
 */
package com.rentanix.adlib.nativead;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibVideoPlayer;
import com.rentanix.adlib.dravibex.CacheEntry;
import com.rentanix.adlib.nativead.aditem.AdItem;
import com.rentanix.adlib.nativead.aditem.ImageAdItem;
import com.rentanix.adlib.nativead.aditem.VideoAdItem;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.FileDownloader;
import com.rentanix.adlib.util.HttpRequestTask;
import com.rentanix.adlib.util.HttpRequestTask.RequestMethod;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAdManager {
	 
	/**
	 * Package-visible so NativeAdLoader can set it; requestAd passes it to buildCommonParams and
	 * the video player intent, so a loader must be constructed first.
	 */
	Context context = null;
	private static NativeAdManager instance = null;	
	/**
	 * Local paths keyed by the MD5 hash of the resource URL, not by the URL itself.
	 */
	private Hashtable<String, String> resourcePaths = new Hashtable<String, String>();
	/**
	 * Failure records keyed by the MD5 hash of the full request URL, consulted before each request
	 * to throttle repeats.
	 */
	private Hashtable<String, CacheEntry> requestCache = new Hashtable<String, CacheEntry>();
	private Queue<JSONObject> pendingRequests = new LinkedList<JSONObject>();
	/**
	 * Players shared by ad views; addMediaPlayer keeps at most four, evicting from the head.
	 */
	public Queue<MediaPlayer> mediaPlayers = new LinkedList<MediaPlayer>();
	
	/**
	 * Created lazily on first call; release() sets it back to null, so the next call starts with
	 * empty maps and no context.
	 */
	public static NativeAdManager getInstance() {
		if (instance == null) {
			instance = new NativeAdManager();
		}
		
		return instance;
	};
	
	/**
	 * 광고 매니저 해제
	 */
	public final void release() {
		// Each collection is cleared and then nulled; errors are swallowed so one failure does not
		// stop the rest.
		if (requestCache != null) {
			try {
				requestCache.clear();
				requestCache = null;
			} catch (Exception e) {}
		}
		
		if (pendingRequests != null) {
			try {
				pendingRequests.clear();
				pendingRequests = null;
			} catch (Exception e) {}
		}
		
		if (resourcePaths != null) {
			try {
				resourcePaths.clear();
				resourcePaths = null;
			} catch (Exception e) {}
		}
		
		if (mediaPlayers != null) {
			try {
				// Each player is stopped and released as it leaves the list.
				while (!mediaPlayers.isEmpty()) {
					// peek leaves the head in place; it is releaseMediaPlayer that removes it,
					// which lets the loop advance.
					releaseMediaPlayer(mediaPlayers.peek());
				}
				mediaPlayers.clear();
				mediaPlayers = null;
			} catch (Exception e) {}
		}
		
		instance = null;
	}
	
	/**
	 * 광고 요청
	 * @param request 요청 정보
	 */
	@SuppressLint("HandlerLeak")
	public final void requestAd(final JSONObject request) {
		try {
			// Any absent key makes these getters throw, which lands in the outer catch and reports
			// code 100.
			AdListener listener = (AdListener)request.get("adListener");
			
			final String url = request.getString("url");
			final String mediaKey = request.getString("mediaKey");
			final int type = request.getInt("type");
			final int count = request.getInt("count");
			final int prod = request.getInt("prod");
			
			String reqUrl = url;				
			
			if (url == null) {
				return;
			}
			
			if (mediaKey == null) {
				return;
			}
			
			// A zero count returns with no callback at all, as do the null checks around it.
			if (count == 0) {
				return;
			}
			
			String force = null;
			
			// force is optional and is forwarded to the server only when present.
			if (!request.isNull("force")) {
				force = request.getString("force");
			}
			
			if (listener == null) {
				return;
			}
			
			// Key, type, prod and count are added on top of the common parameters, so requests
			// differing in any of them get separate failure records.
			Uri.Builder builder = AdPlatform.getInstance().buildCommonParams(context);			
			builder.appendQueryParameter("key", mediaKey)
				.appendQueryParameter("type", String.valueOf(type))
				.appendQueryParameter("prod", String.valueOf(prod))
				.appendQueryParameter("count", String.valueOf(count));

			if (force != null) {
				builder.appendQueryParameter("force", force);
			}
			
			if (!request.isNull("isHouseAd")) {
				if (request.getBoolean("isHouseAd")) {
					builder.appendQueryParameter("house", "Y");
				}
			}
			
			// reqUrl is used only for hashing; the POST itself sends url with the builder's
			// parameters.
			reqUrl = reqUrl + "?" + builder.build().getEncodedQuery();
			
			final String urlhash = AdPlatform.md5(reqUrl);
			
			// 요청 콜백 핸들러
			final Handler handler = new Handler() {
				// Runs on the Looper of the thread that called requestAd, since the Handler was
				// built with no arguments, so that thread must have one. It treats what 1 as a
				// failed connection and what 2 as a reply whose body is the string in msg.obj.
				public void handleMessage(Message msg) {		
					AdListener listener = null;
					try {
						listener = (AdListener)request.get("adListener");
					} catch (JSONException e2) {
						
					}
					
					switch (msg.what) {
					case 1: // 통신 실패
						LogUtil.getInstance().logError(getClass(), "HTTP Connection : Error - " + ((msg.obj == null) ? "" : msg.obj.toString()));
						// A connection failure is recorded as 300, which advances the back-off
						// step used by the gap check.
						putRequestState(urlhash, 300, -1);
						
						if (listener != null) {
							listener.onAdFailed(300);
						}
						
						break;
					case 2: // 통신 성공
						LogUtil.getInstance().logDebug(getClass(), "HTTP Connection : Success");
												
						boolean error = false;
						String strMsg = (String)msg.obj;	
						int interval = -1;
						
						try {
							boolean isDemo = false;
							boolean isFullVideo = false;
							boolean isNativeInventory = false;
							
							JSONObject jsonObj = new JSONObject(strMsg);
							String result = jsonObj.getString("result");
							
							// A result of "0" is the only success; anything else is recorded below
							// as error 200.
							if (result.equals("0")) {		
								JSONObject data = jsonObj.getJSONObject("data");
								
								// The server's interval, in seconds, becomes the ttl of the error
								// record if this reply ends in error 200.
								if (!data.isNull("interval")) {
									interval = data.getInt("interval");
								}
								
								if (!request.isNull("isDemo")) {
									if (request.getBoolean("isDemo")) {
										isDemo = true;
									}
								}
								
								// Only a request object carrying isFullVideo true takes the
								// full-screen video path below.
								if (!request.isNull("isFullVideo")) {
									if (request.getBoolean("isFullVideo")) {
										isFullVideo = true;
									}
								}
								
								if (request.getInt("prod") == 4) {
									isNativeInventory = true;
								}
								
								JSONArray adList = data.getJSONArray("ads");			
								
								// An empty ads array is an error; a missing ads key throws instead
								// and is reported as 400.
								if (adList == null || adList.length() == 0) {									
									error = true;
								}							
								else {
									// Full-screen video uses only the first ad; any type but 2
									// fails with 200 and leaves no failure record.
									if (isFullVideo) {
										JSONObject item = adList.getJSONObject(0);
										if (item.getInt("type") != 2) {
											
											if (listener != null) {
												listener.onAdFailed(200);
											}
											return;
										}	
										
										JSONObject contents = item.getJSONObject("contents");
										
										// The player activity receives the click URL, the time
										// report URL and the main video URL, and is told the
										// inventory is 4.
										Intent videointent = new Intent(context, AdlibVideoPlayer.class);										
										Bundle videobundle = new Bundle();
										
										videobundle.putString("clk_url", item.getString("clk"));
										videobundle.putString("v_report_url", item.getString("time"));
										videobundle.putString("play_url", contents.getString("main"));
										// force and btn are optional: no forced time, no button text.
										videobundle.putInt("force_time", contents.optInt("force"));
										videobundle.putString("btnText", contents.optString("btn", null));
										videobundle.putInt("inventory", 4);
										videointent.putExtras(videobundle);
										
										// The activity is started before onAdLoaded, and the show
										// URL is then hit with a GET whose result is not awaited.
										context.startActivity(videointent);
										
										if (listener != null) {
											listener.onAdLoaded(item);
										}
										
										new HttpRequestTask().execute(item.getString("show"), null, RequestMethod.GET);							
									}
									else {
										LogUtil.getInstance().logDebugMode(getClass(), "isNativeInventory : " + isNativeInventory + ", adList.length() : " + adList.length());
										
										// For the native inventory the listener first learns how
										// many ads came back, then gets onAdPrepared or onNoAd for
										// each ad, either at once or after downloads finish.
										if (isNativeInventory) {
											if (listener != null) {
												listener.onAdListLoaded(adList.length());
											}
											
											for (int i = 0; i < adList.length(); i++) {
												final JSONObject item = adList.getJSONObject(i);
												
												if (item.getInt("type") == 2) {											
													final JSONObject contents = item.getJSONObject("contents");
													final String thumbVideoUrl = contents.getString("thumb");
													
													if (thumbVideoUrl == null) {
														LogUtil.getInstance().logError(NativeAdManager.this.getClass(), "thumbVideoUrl is null!");
														if (listener != null) {
															listener.onNoAd();	
														}
													}
													else {
														boolean isCachedImage = false;
														isCachedImage = AdPlatform.getInstance().isImageCached(contents.getString("icon"));
														
														boolean isCachedVideo = false;
														// The video counts as cached only if the file exists
														// and its size equals the length field, e.g. a
														// 500000-byte partial file against length 1048576 is
														// fetched again.
														String strCachedVideo = getCachedFileOfSize(thumbVideoUrl, contents.getInt("length"));												
														if (strCachedVideo != null) {
															isCachedVideo = true;
														}
														
														// Only the missing pieces go to preloadAssets; when
														// both are cached the ad is prepared at once.
														if (!isCachedImage || !isCachedVideo) {
															if (!isCachedImage && !isCachedVideo) {
																// 둘다 다운로드 받는다.
																preloadAssets(listener, item, new String[] {contents.getString("icon") }, new String[] { thumbVideoUrl });
															}
															else if (!isCachedImage) {
																// 이미지만 다운로드 받는다.
																preloadAssets(listener, item, new String[] {contents.getString("icon") }, new String[0]);
															}
															else {
																// 비디오만 다운로드 받는다.
																preloadAssets(listener, item, new String[0], new String[] { thumbVideoUrl });
															}
														}
														else {
															if (listener != null) {
																listener.onAdPrepared(item);														
															}
														}									
													}
												}
												else if (item.getInt("type") == 1) {
													boolean isCachedIcon = false;
													JSONObject contents = item.getJSONObject("contents");
													isCachedIcon = AdPlatform.getInstance().isImageCached(contents.getString("icon"));
													
													boolean isCachedImage = false;
													isCachedImage = AdPlatform.getInstance().isImageCached(contents.getString("main"));
													
													// Image ads need both the icon and the main image in
													// the image cache, handled the same way as the video
													// case.
													if (!isCachedIcon || !isCachedImage) {
														if (!isCachedIcon && !isCachedImage) {
															// 둘 다 수신한다.
															preloadAssets(listener, item, new String[] {contents.getString("icon"), contents.getString("main") }, new String[0]);
														}
														else if (!isCachedIcon) {
															// icon만 수신.
															preloadAssets(listener, item, new String[] {contents.getString("icon") }, new String[0]);
														}
														else {
															// image만 수신.
															preloadAssets(listener, item, new String[] {contents.getString("main") }, new String[0]);
														}
													}
													else {
														if (listener != null) {
															listener.onAdPrepared(item);
														}
													}
												}
												else {
													LogUtil.getInstance().logError(NativeAdManager.this.getClass(), "Type is not define.");
													if (listener != null) {
														listener.onNoAd();
													}
												}
											}
											
										}
										else {
											// Outside the native inventory a single ad is used:
											// the first one, or a random index in demo mode, e.g.
											// four ads give an index from 0 to 3.
											int adIndex = 0;
											
											if (isDemo)  {
												Random rnd = new Random();
												adIndex = rnd.nextInt(adList.length());												
											}
											
											final JSONObject item = adList.getJSONObject(adIndex);				
											
											if (item.getInt("type") == 2) {											
												final JSONObject contents = item.getJSONObject("contents");										
												final String thumbVideoUrl = contents.getString("thumb");
												
												if (thumbVideoUrl == null) {
													if (listener != null) {
														listener.onAdFailed(200);
													}
												}
												else {										
													// Without a size-matched cached thumbnail video this
													// request fails with 200; the icon and video
													// downloads started below are not awaited.
													String strCachedVideo = getCachedFileOfSize(thumbVideoUrl, contents.getInt("length"));								
													if (strCachedVideo != null) {
														// 현재는 썸네일 비디오를 적용한다.
														AdPlatform.getInstance().loadImageWithCallback(contents.getString("icon"), null, context);
														
														if (listener != null) {
															listener.onAdLoaded(item);
														}
													}
													else {
														// 캐시된 비디오가 없음.
														if (listener != null) {
															listener.onAdFailed(200);
														}
														
														// In wifi-only mode the downloads are skipped when
														// wifi is not connected.
														if (AdPlatform.getInstance().adConfig.isWifiOnly()) {
															boolean isWifiConnected = AdPlatform.getInstance().isWifiConnected(context);
															if (isWifiConnected) {
																AdPlatform.getInstance().loadImageWithCallback(contents.getString("icon"), null, context);														
																new FileDownloader().download(thumbVideoUrl, (Handler) null);
															}
														}
														else {
															// 무조건 데이터 수신
															AdPlatform.getInstance().loadImageWithCallback(contents.getString("icon"), null, context);
															new FileDownloader().download(thumbVideoUrl, (Handler) null);	
														}
													}
												}
											}
											else if (item.getInt("type") == 1) {
												// 이미지를 미리 로드한다.
												final JSONObject contents = item.getJSONObject("contents");
												// Both loads start with a null handler, so
												// onAdLoaded fires without waiting for them.
												AdPlatform.getInstance().loadImageWithCallback(contents.getString("icon"), null, context);
												AdPlatform.getInstance().loadImageWithCallback(contents.getString("main"), null, context);
												
												if (listener != null) {
													listener.onAdLoaded(item);
												}
											}
											else {
												if (listener != null) {
													listener.onAdFailed(200);
												}
											}									
										}								
									}						
								}							
							}
							else {
								// 에러
								error = true;
							}
							
							// The error is recorded with the server interval as ttl, so repeats
							// inside it fail at once with 200.
							if (error) {
								putRequestState(urlhash, 200, interval);
								
								if (listener != null) {
									listener.onAdFailed(200);
								}
							}
						}
						catch(Exception e) {							
							LogUtil.getInstance().logException(getClass(), e);
							
							// Any parsing exception, including a missing key, is recorded and
							// reported as 400.
							putRequestState(urlhash, 400, -1);
							
							if (listener != null) {
								listener.onAdFailed(400);
							}
							
							return;
						}								
						break;
					}
				}
			};
			
			// 요청 갭 검사
			boolean skipRequest = false;
			
			// Gap check: a stored failure for the same URL hash can answer this call with
			// onAdFailed and no network request.
			if (requestCache.containsKey(urlhash)) {
				CacheEntry cached = requestCache.get(urlhash);
				Date now = new Date();
				
				// A persistent entry is dropped in both branches, and the request goes ahead.
				if (cached.persistent) {
					if (cached.timestamp.getTime() < now.getTime() - (1000*cached.persistentTtl)) {
						// 이전에 받은 데이터는 유효 시간이 지난상태이므로 즉각 제거.
						requestCache.remove(urlhash);
					}
					else {
						// 유효 시간 내라도 제거 후 호출 진행.
						requestCache.remove(urlhash);
					}
				}
				else {
					// Connection failures wait NETWORK_INTERVAL[retryStep] seconds, e.g. if that
					// entry is 30, calls within 30 seconds of the failure get 300; afterwards the
					// entry is kept, so the next failure can advance the step.
					if (cached.errorCode == 300) {
						if (cached.timestamp.getTime() >= now.getTime() - (1000*AdConstants.NETWORK_INTERVAL[cached.retryStep])) {
							skipRequest = true;
							
							if (listener != null) {
								listener.onAdFailed(cached.errorCode);
							}
						}				
					}
					else {
						// Other codes block until ttl seconds have passed and are then removed,
						// e.g. with ttl 60, requests within 60 seconds of the failure get the
						// stored code.
						if (cached.timestamp.getTime() < now.getTime() - (1000*cached.ttl)) {
							// 에러 초기화
							requestCache.remove(urlhash);
						}
						else {
							skipRequest = true;
							
							if (listener != null) {
								listener.onAdFailed(cached.errorCode);
							}
						}
					}							
				}				
			}		
			if (skipRequest) {
				return;
			}
			
			new HttpRequestTask(handler).execute(url, builder, RequestMethod.POST);
		} catch (Exception e) {		
			// Any exception before the request is sent reports 100, provided the listener can
			// still be read from the request.
			try {
				AdListener listener = (AdListener)request.get("adListener");
				
				if (listener != null) {
					listener.onAdFailed(100);
				}
			} catch(Exception ee) {
				
			} 
			
			LogUtil.getInstance().logException(getClass(), e);
			
			return;
		}
	}
	
	/**
	 * 파일 캐싱경로 리턴
	 * @param url 캐싱주소
	 * @return 해당 파일이 저장될 수 있는 캐싱경로
	 */
	public static String getCacheFilePath(String url) {
		// The name is the MD5 of the URL plus .data inside the configured cache directory, so the
		// same URL always maps to the same file.
		String strDestFileName = AdPlatform.md5(url);
		String strDirName = AdlibConfig.getInstance().getCacheDirPath();
		return strDirName + "/" + strDestFileName + ".data";
	}
	
	/**
	 * 유효한 캐싱경로 리턴
	 * @param url 캐싱주소
	 * @return 해당 URL파일에 대한 유효한 캐싱경로
	 */
	public static String getCachedFilePath(String url) {
		// Returns the path only when a regular file already exists there; any error gives null.
		String strDestFilePath = getCacheFilePath(url);
		if (strDestFilePath != null) {
			try {
				File file = new File(strDestFilePath);
				if (file.exists() && file.isFile()) {
					return strDestFilePath;
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}			
		} else {
			return null;
		}
	}
	
	/**
	 * 유효한 파일크기별 경로 리턴
	 * @param url 경로 분석 URL
	 * @param nFileSize 파일사이즈 (0 이하이면 크기를 검사하지 않음)
	 * @return 해당 파일크기와 일치하는 캐싱경로
	 */
	private static String getCachedFileOfSize(String url, int nFileSize) {
		String strDestFilePath = getCacheFilePath(url);	
		if (strDestFilePath != null) {
			try {
				File file = new File(strDestFilePath);
				if (file.exists() && file.isFile()) {
					// A size of zero or less accepts any existing file; otherwise the byte length
					// must match exactly.
					if (nFileSize <= 0) {
						return strDestFilePath;
					} else {
						if (file.length() == nFileSize) {
							return strDestFilePath;
						} else {
							return null;
						}
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}		
		} else {
			return null;		
		}
	}
	
	/**
	 * 리소스 경로 기록
	 * @param url 리소스 호출 URL
	 * @param path 리소스 다운로드된 로컬 경로
	 */
	public final void putResourcePath(String url, String path) {
		// Stored by hash, so hasResourcePath must hash the URL the same way to find it.
		String urlhash = AdPlatform.md5(url);
		resourcePaths.put(urlhash, path);
	}
	
	/**
	 * 리소스 기록 상태 리턴
	 * @param url 리소스 호출 URL
	 * @return 해당 URL에 대한 리소스 경로의 기록 상태
	 */
	public final boolean hasResourcePath(String url) {
		String urlhash = AdPlatform.md5(url);
		return resourcePaths.containsKey(urlhash);
	}
	
	/**
	 * 미디어 플레이어리스트 추가
	 * @param media 추가할 미디어 플레이어
	 */
	public final void addMediaPlayer(final MediaPlayer media) {
		try {
			// At four or more players the oldest are stopped, released and removed from the head
			// until fewer than four remain, e.g. with four the first is evicted and the new one
			// makes four again.
			if (mediaPlayers.size() >= 4) {
				Iterator<MediaPlayer> iterator = mediaPlayers.iterator();
				
				while (iterator.hasNext()) {
					MediaPlayer mp = iterator.next();
					if (mediaPlayers.size() < 4) {
						break;	
					}
					else {
						iterator.remove();
						
						try {
							if (mp != null) {
								mp.stop();
								mp.release();
							}
						} catch (Exception e) {}
					}
				}

				mediaPlayers.add(media);
			}
			else {				
				mediaPlayers.add(media);
			}
		} 
		catch (Exception e) {
			Log.e("ADLIB_SDK", "e:" + e.getMessage());
		}
	}
	
	/**
	 * 미디어 플레이어 해제
	 * @param media 해제할 미디어 플레이어
	 */
	public final void releaseMediaPlayer(MediaPlayer media) {
		// The player leaves the list before it is stopped and released; exceptions from stop or
		// release, as on an already released player, are ignored.
		if (media == null) {
			return;
		}
		
		try {
			if (mediaPlayers != null) {
				mediaPlayers.remove(media);
			}
		} catch (Exception e) {}
		
		try {
			if (media == null) {
				return;	
			}
			else {
				media.stop();
				media.release();
			}
		} 
		catch (Exception e) {}
	}
	
	/**
	 * 요청 상태 기록
	 * @param url 요청 URL
	 * @param state 기록할 상태
	 * @param interval 기록될 타임
	 */
	private void putRequestState(String url, int state, int interval) {
		try{
			if (requestCache == null) {
				requestCache = new Hashtable<String, CacheEntry>();
			}
			
			// Each call replaces the previous entry for the hash; only retryStep carries over, and
			// only for code 300.
			CacheEntry cached = new CacheEntry();
			
			cached.persistent = false;
			cached.errorCode = state;
			cached.data = null;
			cached.timestamp = new Date();
			
			// A positive interval sets ttl; otherwise the entry keeps CacheEntry's default ttl.
			if (interval > 0) {
				cached.ttl = interval;
			}
			
			// retryStep rises by one each time a 300 is written over an existing entry, and wraps
			// to 0 after the last NETWORK_INTERVAL index, e.g. with three intervals it goes 0, 1,
			// 2, 0. With no earlier entry it keeps CacheEntry's default.
			if(state == 300) {
				CacheEntry old = requestCache.get(url);
				if (old != null) {
					if (old.retryStep < AdConstants.NETWORK_INTERVAL.length-1) {
						cached.retryStep = old.retryStep+1;
					}
					else {
						cached.retryStep = 0;
					}
				}			
			}
			
			requestCache.put(url, cached);
		} catch (Exception e) {
			return;
		}	
	}
	
	/**
	 * 광고 리소스 로딩
	 * @param listener 다운로드 콜백
	 * @param item 광고아이템 객체
	 * @param arrImages 로드할 이미지 URL
	 * @param arrVideos 로드할 비디오 URL
	 */
	@SuppressLint("HandlerLeak")
	private void preloadAssets(AdListener listener, final JSONObject item, final String[] arrImages, final String[] arrVideos) {
		final AdListener listener_ = listener;
		// The URL counts are fixed up front, and the handler compares its tallies against them to
		// know when every file has reported.
		final int imageCount = arrImages.length;
		final int videoCount = arrVideos.length;
		
		Handler handler = new Handler() {
			int imageLoaded = 0;
			int videoLoaded = 0;
			AdListener listener = listener_;
			
			// what 1 adds to the image tally and what 2 to the video tally, and onAdPrepared fires
			// once both reach their totals, e.g. two images and no video need two what 1 messages.
			// Any other what calls onNoAd and adds to neither tally.
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 1: // 이미지 로드 완료
					imageLoaded++;
					break;
				case 2: // 비디오 로드 완료
					videoLoaded++;
					break;
				default:
					// 다운로드 실패
					
					if (listener != null) {
						listener.onNoAd();
					}
					
					break;
				}
				
				if (msg.what == 1 || msg.what == 2) {
					if (imageLoaded == imageCount && videoLoaded == videoCount) {
						if (listener != null) {
							listener.onAdPrepared(item);
						}
					}
				}
			}
		};
		
		// 와이파이 연결 검사		
		if (AdPlatform.getInstance().adConfig.isWifiOnly()) {
			boolean isWifiConnected = AdPlatform.getInstance().isWifiConnected(context);
			if (!isWifiConnected) {
				if (listener != null) {
					listener.onNoAd();
				}
				
				return;
			}
		}
		
		for (int j = 0; j < arrImages.length; j++) {
			AdPlatform.getInstance().loadImageWithCallback(arrImages[j], handler, context);
		}
		
		for (int j = 0; j < arrVideos.length; j++) {
			new FileDownloader().download(arrVideos[j], handler);
		}
	}
	
	/**
	 * JSONObject를 AdItem객체로 만들어 줌.
	 * @param item 광고 JSON
	 * @return 광고아이템 객체, 알 수 없는 타입이면 null
	 */
	public static AdItem parseAdItem(JSONObject item) {
		// Type 2 becomes a VideoAdItem and type 1 an ImageAdItem; any other type returns null, and
		// a missing required field throws and also yields null.
		try {
			AdItem ret = null;
			
			if (item.getInt("type") == 2) {
				VideoAdItem videoItem = new VideoAdItem();
				
				videoItem.impressionUrl = item.getString("imp");
				videoItem.clickUrl = item.getString("clk");
				videoItem.timeReportUrl = item.getString("time");
				videoItem.showReportUrl = item.getString("show");
				
				JSONObject contents = item.getJSONObject("contents");
				
				// btn, length and force are optional here; every other field read for a video item
				// is required.
				if (!contents.isNull("btn")) {
					videoItem.buttonText = contents.getString("btn");
				}
				
				videoItem.iconUrl = contents.getString("icon");
				videoItem.title = contents.getString("title");
				videoItem.subtitle = contents.getString("subtitle");
				videoItem.description = contents.getString("desc");
				videoItem.width = contents.getInt("width");
				videoItem.height = contents.getInt("height");
				videoItem.bannerUrl = contents.getString("banner");
				videoItem.backgroundColor = contents.getString("bgcolor");
				videoItem.playUrl = contents.getString("main");
				videoItem.videoUrl = contents.getString("thumb");
				
				if (!contents.isNull("length")) {
					videoItem.videoLength = contents.getInt("length");
				}
				try {
					videoItem.forceTime = contents.getInt("force");	
				} catch(Exception e) {}
				
				videoItem.playType = contents.getInt("redirect");
				ret = videoItem;
			}		
			else if (item.getInt("type") == 1) {
				ImageAdItem imageItem = new ImageAdItem();
				
				imageItem.impressionUrl = item.getString("imp");
				imageItem.clickUrl = item.getString("clk");
				
				JSONObject contents = item.getJSONObject("contents");
				
				if (!contents.isNull("btn")) {
					imageItem.buttonText = contents.getString("btn");
				}
				
				imageItem.iconUrl = contents.getString("icon");
				imageItem.imageUrl = contents.getString("main");
				imageItem.title = contents.getString("title");
				imageItem.subtitle = contents.getString("subtitle");
				imageItem.description = contents.getString("desc");
				imageItem.width = contents.getInt("width");
				imageItem.height = contents.getInt("height");
				imageItem.bannerUrl = contents.getString("banner");
				imageItem.backgroundColor = contents.getString("bgcolor");
				ret = imageItem;
			}
			
			return ret;
		} catch (Exception e) {
		}
		
		return null;
	}
}
