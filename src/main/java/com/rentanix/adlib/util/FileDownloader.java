/*
 * Runs downloads on background threads and skips any request whose URL path and query are already
 * pending in a static map shared by all instances. Each of the three download methods registers
 * the key, starts a worker and clears the key in that worker's finally block, so a later call can
 * retry. download saves ad resources where NativeAdManager expects them and reports 2 or -2 to a
 * Handler, downloadEngine fetches an architecture-specific zip and loads it, and downloadToFile
 * only saves. All of them go through downloadFile, which limits attempts, records transfer state
 * in AdPlatform and resumes partial files with a Range request.
 */
package com.rentanix.adlib.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.platform.AdConstants;
import com.rentanix.adlib.platform.AdPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import kr.co.dravibex.EngineManager;

public final class FileDownloader {
    
	/**
	 * Maps cacheKeyOf(url) to the URL and is guarded by synchronizing on the map itself; because
	 * the key drops scheme and host, the same path on two servers counts as one pending download.
	 */
	private static HashMap<String, String> pendingKeys = new HashMap<String, String>();
	
	/**
	 * True while a download, engine or file request with the same path and query has been accepted
	 * and its worker has not yet finished.
	 */
	public static boolean isPending(String url) {
		synchronized (pendingKeys) {
			String key = cacheKeyOf(url);
			return pendingKeys.containsKey(key);
		}
	}
	
    public Thread workerThread = null;
    
    /**
     * Returns silently when the key is already pending; otherwise it downloads to the cache path
     * NativeAdManager gives for this URL.
     */
    final public void download(final String url, final Handler handler) {
    	
    	synchronized (pendingKeys) {
			String key = cacheKeyOf(url);
			if (pendingKeys.containsKey(key)) {
				return;
			}
			pendingKeys.put(key, url);
		}
    	
    	// Each download has its own worker; a thread that was started cannot be started again.
    	if( workerThread == null || workerThread.getState() != Thread.State.NEW ) {
			workerThread = new Thread(new Runnable() {
				public void run() {
					try {
						// A true result alone is not enough: 2 is sent only if NativeAdManager
						// then resolves a cached path for the URL.
						if (downloadFile(url, NativeAdManager.getInstance().getCacheFilePath(url))) {								
							if(handler != null) {
								if (NativeAdManager.getInstance().getCachedFilePath(url) != null) {
									//success
									handler.sendEmptyMessage(2);
								} else {
									//fail
									handler.sendEmptyMessage(-2);
								}	
							}
						} else {
							if(handler != null) handler.sendEmptyMessage(-2);
						}
						
					} catch (Exception e) {
						LogUtil.getInstance().logException(this.getClass(), e);
						
					} finally {
						// Clearing the key in finally, whatever the outcome, lets a later call
						// start this URL again.
						synchronized (pendingKeys) {
							pendingKeys.remove(cacheKeyOf(url));
						}	
					}					
				}				
			});
    	}
    	workerThread.start(); 
    }
    
    final public void downloadEngineAuto(Context context, String url) {
		int archIdx = (kr.co.dravibex.EngineManager.getInstance().is64BitSupported()) ? 0 : 1; // 0: 64bit, 1: 32bit
		this.downloadEngine(context, url, archIdx);
	}
	 
	/**
	 * The pending key comes from the URL as given, before the architecture suffix is added, so
	 * both variants share one key.
	 */
	final public void downloadEngine(final Context context, final String url, final int archIdx) {
		synchronized (pendingKeys) {
			String key = cacheKeyOf(url);
			if (pendingKeys.containsKey(key)) {
				return;
			}
			pendingKeys.put(key, url);
		}		
		
		if( workerThread == null || workerThread.getState() != Thread.State.NEW ) {		
			String tmpUrl = url;
			// The last .zip is replaced, so with archIdx 0 a/eng.zip becomes a/eng_64.zip; the URL
			// must contain .zip when archIdx is 0 or 1, and other archIdx values leave it
			// unchanged.
			int index = tmpUrl.lastIndexOf(".zip");
			
			if(archIdx == 0) { 
				// 64bit
				tmpUrl = tmpUrl.substring(0, index) + "_64.zip";
				
			} else if(archIdx == 1) {
				// 32bit
				tmpUrl = tmpUrl.substring(0, index) + "_32.zip";
			}
			Log.d("DRAVIBEX", "Download 3D Engine : " + archIdx);
			final String engineUrl = new String(tmpUrl);
			
			workerThread = new Thread(new Runnable() {
				public void run() {
					try {
						String engPath = AdlibConfig.getInstance().getEnginePath();
						LogUtil.getInstance().logDebug(this.getClass(),">> engine path ::: " + engPath);
						LogUtil.getInstance().logDebug(this.getClass(), ">> engine version ::: 1126");
						LogUtil.getInstance().logDebug(this.getClass(),">> engine length ::: " + AdPlatform.getInstance().adConfig.getEngineLength());
						
						if(downloadFile(engineUrl, engPath)) {							
							// Keeps the last slash and everything after it, so /data/x/engine
							// becomes /engine, which is the name handed to loadEngine.
							String dir = engPath.substring(engPath.lastIndexOf("/"), engPath.length());
							EngineManager.getInstance().loadEngine(context, dir);
						} else {
							throw new Exception("Coundn't download engine file - " + engineUrl);
						}
						
					} catch (Exception e) {
						LogUtil.getInstance().logException(this.getClass(), e);
						Log.e("DRAVIBEX", "Fail : Download 3D Engine");
						
					} finally {
						synchronized (pendingKeys) {
							pendingKeys.remove(cacheKeyOf(url));
						}
					}
				}
			});		
		}		
		workerThread.start(); 
	}
	
	final public void downloadToFile(final String url, final String filePath) {
		synchronized (pendingKeys) {
			String key = cacheKeyOf(url);
			if (pendingKeys.containsKey(key)) {
				return;
			}
			pendingKeys.put(key, url);
		}		
		
		if( workerThread == null || workerThread.getState() != Thread.State.NEW ) {
			workerThread = new Thread(new Runnable() {
				public void run() {
					try {
						downloadFile(url, filePath);
						
					} catch (Exception e) {
						LogUtil.getInstance().logException(this.getClass(), e);
						
					} finally {
						synchronized (pendingKeys) {
							pendingKeys.remove(cacheKeyOf(url));
						}
					}					
				}				
			});
		}		
		workerThread.start(); 
	}
	
    
	
	/**
	 * Returns true only after a response body has been streamed to localFileName. It refuses
	 * without work when getCounterValue reports five or more, or when the counter order is 1, the
	 * mark this method sets while a transfer runs. Once past that check it leaves the order at 3
	 * after success and at 2 otherwise.
	 */
	private boolean downloadFile(String fileAddress, String localFileName) {
		OutputStream out = null;
		URLConnection conn = null;
		InputStream  is = null;
		RandomAccessFile raf = null;
		
		final int MAX_COUNT = 5;
		if (AdPlatform.getInstance().getCounterValue(fileAddress) >= MAX_COUNT) {
			return false;
		}
		
		if (AdPlatform.getInstance().getCounterOrder(fileAddress) == 1) {
			return false;
		}
		AdPlatform.getInstance().setCounterOrder(fileAddress, 1);
		
		boolean isCompleted = false;
		try {
			File rc = new File(localFileName);
			
			// localFileName must contain a slash; without one substring throws, and the catch
			// below turns that into false.
			String dirs = localFileName.substring(0, localFileName.lastIndexOf("/"));
			File d = new File(dirs);
			if (!d.exists()) {
				d.mkdirs();
			}
			if (!d.exists()) {
				AdPlatform.getInstance().setCounterOrder(fileAddress, 2);
				return false;
			}
			
			// count this download attempt
			AdPlatform platform = AdPlatform.getInstance();
			// The attempt is counted in platform.counters before any network traffic, so failed
			// attempts are counted too; errors while counting are ignored.
			try {
				if (platform.counters.containsKey(fileAddress)) {
					platform.counters.get(fileAddress).count++;
				} else {
					AdPlatform.Counter counter = platform.new Counter();
					counter.count = 1;
					platform.counters.put(fileAddress, counter);
				}
			} catch (Exception ignored) {
			}
			
			// An existing file is resumed: the first connection only reads Content-Length, and if
			// the server reports 10000 bytes while the file holds 4000, a second request asks for
			// bytes=4000-. A file at least as long as the reported length, or a length of -1,
			// returns false and is left untouched.
			if (rc.exists()) {
				
				long fileSize = rc.length();
				URL url = new URL(fileAddress);
                conn = url.openConnection();
                conn.connect();
                int contentLength = conn.getContentLength();
                LogUtil.getInstance().logDebug(this.getClass(), fileAddress + "-> contentLength : " + contentLength + ", fileSize : " + fileSize);
                
				if(contentLength > 0 && contentLength > fileSize) {
					//전체 파일 수신이 완료되지 않았음.
					// 연결
					conn = url.openConnection();
					// 연결 옵션 설정, Range의 경우 Byte 범위를 지정한다.
					conn.setRequestProperty("Range", "bytes=" + String.valueOf(fileSize) + '-');
					// 연결 및 읽기 시간 초과 설정
					conn.setConnectTimeout(AdConstants.RESOURCE_CONNECTION_TIMEOUT);
					conn.setReadTimeout(AdConstants.RESOURCE_READ_TIMEOUT);
					// 연결 설정
					conn.connect();
					// A server that ignores Range sends the whole file, which is written from the
					// start.
					if (conn instanceof HttpURLConnection
							&& ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						fileSize = 0;
					}
					
					// remains is this reply's length, 6000 in that example or 10000 when the Range
					// was ignored; seeking to fileSize then appends the partial reply or
					// overwrites from offset 0.
					int remains = conn.getContentLength();
					LogUtil.getInstance().logDebug(this.getClass(), fileAddress + "-> contentLength : " + contentLength + ", remains : " + remains);
					
					if(remains > 0 ) {
						// 파일에 입력
						raf = new RandomAccessFile(rc.getAbsolutePath(), "rw");
						raf.seek(fileSize);
						is = conn.getInputStream();
						
						if (is == null) {
							throw new RuntimeException("inputStream is null");
						}
						
						byte[] buffer = new byte[1024];

						int readLen = 0;
	
						while ((readLen = is.read(buffer)) != -1) {
							raf.write(buffer, 0, readLen);
						}
						isCompleted = true;
						return true;
					}
				}
				return false;
			} else {
				// With no local file this is a plain GET whose Content-Length must be positive, so
				// a reply without that header returns false before any file is created.
				URL url = new URL(fileAddress);
                conn = url.openConnection();
				// 연결 및 읽기 시간 초과 설정
				conn.setConnectTimeout(AdConstants.RESOURCE_CONNECTION_TIMEOUT);
				conn.setReadTimeout(AdConstants.RESOURCE_READ_TIMEOUT);
                conn.connect();
				
				int contentLength = conn.getContentLength();
				LogUtil.getInstance().logDebug(this.getClass(), fileAddress + " -> contentLength : " + contentLength);
				
				if(contentLength > 0) {
					is = conn.getInputStream();
					
					if (is == null) {
						throw new RuntimeException("imputStream is null");
					}
					
					rc.createNewFile();
					
					out = new FileOutputStream(rc);
					
					byte[] buffer = new byte[1024];
					
					
					int readLen = 0;
					
					while ((readLen = is.read(buffer)) != -1) {
						out.write(buffer, 0, readLen);
					}
					
					
					isCompleted = true;
					return true;
				}
				return false;
			}
		} catch (Exception e) {
			LogUtil.getInstance().logException(this.getClass(), e);
			return false;
			
		} finally {
			// isCompleted is set just before each true return, so every other exit inside the try,
			// including the directory failure, records order 2.
			if( isCompleted ) {
				LogUtil.getInstance().logDebug(this.getClass(), "downloadFile completed : " + fileAddress);
				AdPlatform.getInstance().setCounterOrder(fileAddress, 3);
				
			} else {
				AdPlatform.getInstance().setCounterOrder(fileAddress, 2);
			}
				
			if (is != null) {
				try {
					is.close();
					
				} catch (IOException ignored) {					
				}
				is = null;
			}
			
			if (out != null) {
				try {
					out.close();
					
				} catch (IOException ignored) {					
				}
				out = null;
			}
			
			if (raf != null) {
				try {
					raf.close();
					
				} catch (IOException ignored) {					
				}
				raf = null;
			}
		}		
	}
	
	private static String cacheKeyOf(String url) {
		Uri u = Uri.parse(url);
		return u.getPath() + u.getQuery();
	}

}
