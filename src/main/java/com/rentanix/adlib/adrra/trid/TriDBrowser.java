/*
 * Wraps a native engine reached through a long handle, with Android services around it. The
 * constructor may load the native library, sets the resource paths, copies bundled scripts and
 * unzips a packaged app once per app version. setViewSize then creates the native instance on its
 * first call and resizes it on later calls, and draw runs one frame. Messages to the engine go
 * through notifyMessage: it calls native code directly only on the thread that last ran
 * setViewSize, and on any other thread it queues them until the next draw. The remaining public
 * methods provide text rasterizing, MediaPlayer and SoundPool sound, HTTP transfers, image
 * decoding, screen capture, hit-test rectangles and preference storage, all sharing this object's
 * maps, queue and nowFinishing flag.
 */
package com.rentanix.adlib.adrra.trid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;


public class TriDBrowser {

	/**
	 * Message names sent to the engine through notifyMessage or matched in notifyToAndroid; the
	 * public ones are also visible to other classes.
	 */
	static private final String GOTOBACKGROUND_MSGTYPE = "_GO_TO_BACKGROUND";
	static private final String GOTOURL_MSGTYPE = "_GO_TO_URL";
	static private final String SETWAITSCRIPT_MSGTYPE = "_SET_WAIT_SCRIPT";
	static private final String SETLOADINGGUIFILE_MSGTYPE = "_SET_LOADING_GUI_FILE";
	static private final String SHOWWEB_MSGTYPE = "_SHOW_WEB_";
	static private final String CHECKHITTEST_MSGTYPE = "_CHECK_HIT_TEST";
	static public final String SHOWKEYBOARD_MSGTYPE = "_SHOW_KEYBOARD";
	static public final String HIDEKEYBOARD_MSGTYPE = "_HIDE_KEYBOARD";
	static public final String IME_MSGTYPE = "_SET_IME_COMPOSITION";
	static private final String LOADING_GUI_FILE = "tridadloadingui.lua";
    static public final String ACCELERATION_MSGTYPE = "_SENSOR_ACCELERATION";
    static public final String ORIENTATION_MSGTYPE = "_SENSOR_ORIENTATION";
	/**
	 * 1024 * 100 = 102400 bytes, the chunk size for copying assets and extracting zip entries.
	 */
	static private final int BUFFER = 1024 * 100;
	/**
	 * Background music always uses this fixed key in soundMap. Other sounds count up from
	 * lastSoundID, which starts at 100, so they never reuse it.
	 */
	static private final int BACKGROUND_MUSIC_ID = 1;
	/**
	 * Type codes accepted by getSystemInfo and setSystemInfo.
	 */
	static private final int INFO_SYSTEM = 0;
	static private final int INFO_ACCOUNT = 1;

	/**
	 * Any throwable from loading the library returns before the other fields are set. startPage
	 * then stays null, so every later setViewSize call returns at once.
	 */
	TriDBrowser(Context context, String strPackage, String strStartPage,
			String arg, OnNotifyListener listener, String libPath,
			boolean useExternalResource, boolean directLoadingLibTriD) {
		// These are set before the library load so that an early return still leaves them defined.
		nowFinishing = false;
		createdThreadID = -1;
		notifyListener = null;
		
		Log.d("log", "TriDBrowser - creating.");

		try {
			if (directLoadingLibTriD) {
				Log.d("log","TriDBrowser - loading engine directly.");
				System.loadLibrary("tridad");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "TriDBrowser - can not load engine [1].");
			return;
		} catch (StackOverflowError e1) {
			Log.e("error", "TriDBrowser - can not load engine [2].".concat(e1.toString()));
			return;
		} catch (Error e2) {
			Log.e("error", "TriDBrowser - can not load engine [3].".concat(e2.toString()));
			return;
		} catch (Throwable e3) {
			Log.e("error", "TriDBrowser - can not load engine [4].");
			return;
		}

		// A null package or start page is treated the same as an empty one.
		boolean bNoPackageName = false;
		if (strPackage == null || strPackage.equals("")) {
			bNoPackageName = true;
		}
		boolean bNoStartPage = false;
		if (strStartPage == null || strStartPage.equals("")) {
			bNoStartPage = true;
		}

		if (bNoStartPage)
			Log.d("error","TriDBrowser - no strStartPage.");
		
		// A null argument becomes "", so goToApp later sends the start page without quotes or an
		// argument.
		argument = arg;
		if( argument == null ) argument = "";
		notifyListener = listener;
		interfacePointer = 0;
		textPaint = new Paint();
		soundMap = new HashMap<Integer, MediaPlayer>();
		pausedSoundMap = new HashMap<Integer, Integer>();
		delayedNotifyVector = new Vector<NotifyMessage>();
		guiRectsForHitTest = new HashMap<Integer,Rect>();
		fontMap = new HashMap<String,Typeface>();
		// The first non-background playSound call pre-increments this and returns 101.
		lastSoundID = 100;
		sound = null;

		// initPath sets path, which the start page, the script copies and the package extraction
		// below all depend on.
		initPath(context,libPath, useExternalResource);

		startPage = "";
		if (bNoStartPage == false) {
			if (bNoPackageName == false) {
				// The package is extracted into a folder named after itself, so path "/p", package
				// "app.zip" and page "main.lua" give "/p/app.zip/main.lua".
				startPage = path + "/" + strPackage + "/" + strStartPage;
			} else {
				startPage = strStartPage;
			}
		}
		// The field must be set before copyCommonResource and unzipCommonResources run, because
		// they read the assets through this.context.
		this.context = context;
		
		initForDeviceLost = false;

		// Each of these scripts is rewritten under path on every construction with the flag set,
		// overwriting any earlier copy.
		if (directLoadingLibTriD) {
			copyCommonResource("tridcommon.lua", "_TriDCommon.lua");
			copyCommonResource("triddynamicdata.lua", "_TriDDynamicData.lua");
			copyCommonResource("tridstartup.lua", "_TriDStartup.lua");
			copyCommonResource("json.lua", "json.lua");
		}

		if (bNoPackageName == false) {
			extractPackage(context, strPackage);
		}

	}
	
	/**
	 * Extracts the packaged asset only when its marker file is missing. For package "app.zip" and
	 * version "1.2", the marker is path/app.zip.1.2.info. A new app version gives a new marker
	 * name and so a fresh extraction. If the unzip fails, no marker is written and the next
	 * construction tries again.
	 */
	private void extractPackage(Context context, String strPackage) {

		String strCurrentVersion = getCurrentVersion(context);
		String strInfoFilePath = path + "/" + strPackage
				+ "." + strCurrentVersion + ".info";

		boolean bNeedExtract = false;

		if (new File(strInfoFilePath).exists() == false) {
			bNeedExtract = true;
		}

		if (bNeedExtract) {

			Log.d("extract", "extractPackage : " + strPackage + " version : "
					+ strCurrentVersion);

			if (unzipCommonResources(strPackage)) {
				// Only the marker file's existence is checked later, so its eight bytes carry no
				// meaning.
				byte[] buffer = new byte[8];

				try {
					FileOutputStream fos = new FileOutputStream(strInfoFilePath);
					BufferedOutputStream dest = new BufferedOutputStream(fos, buffer.length);
					dest.write(buffer, 0, buffer.length);
					dest.flush();
					dest.close();
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("error", "can not copy common files.");
				}
			}
		} else {
			Log.d("extract", "already exists.");
		}
	}

	// View Event
	public void setViewSize(int nWidth, int nHeight) {

		// startPage is null only when the constructor returned after a failed library load.
		if (startPage == null)
			return;

		// Records the calling thread as the engine thread. draw, sendTouchMessage and
		// notifyMessage compare against it, and notifyMessage queues calls from any other thread.
		createdThreadID = Thread.currentThread().getId();

		// A zero handle means no native instance exists yet. init gets empty device-token and
		// OEM-id strings.
		if (interfacePointer == 0) {
			// First initialization
			interfacePointer = init(path, externalPath, nWidth, nHeight, "", "");
			// An empty start page creates the engine without navigating anywhere.
			if (startPage.equals("") == false) {
				goToApp(startPage, argument);
			}
		} else {
			// Resume
			initFordeviceLostBody();
			// By this point initFordeviceLostBody has sent "_DEVICE_LOST" with "false" if
			// initFordeviceLost was called, so the engine hears of the restored device before the
			// new size.
			setSize(interfacePointer, nWidth, nHeight);
		}
	}

	/**
	 * Does nothing before the native instance exists. The matching "false" message is sent on the
	 * next resizing setViewSize after initFordeviceLost.
	 */
	public void deviceLost() {
		if (interfacePointer != 0) {
			if (showLog) Log.d("log","deviceLost");
			notifyMessage("_DEVICE_LOST", "true");
		}
	}

	/**
	 * Only sets a flag. The message waits until setViewSize resumes the engine.
	 */
	public void initFordeviceLost() {
		if (interfacePointer != 0) {
			initForDeviceLost = true;
		}
	}

	/**
	 * Pausing also pauses every playing MediaPlayer and records its id. Resuming restarts only
	 * those recorded players, so a sound stopped by the engine before the pause stays stopped.
	 */
	public void pause(boolean bPause) {

		if (interfacePointer == 0) {
			return;
		}

		if (bPause) {
			pauseAllSounds();
			notifyMessage(GOTOBACKGROUND_MSGTYPE, "true");
		} else {
			resumeAllSounds();
			notifyMessage(GOTOBACKGROUND_MSGTYPE, "false");
		}
	}

	/**
	 * With app "a/main.lua" and arg "x=1", the message is "\"a/main.lua\" x=1". With an empty or
	 * null arg, the bare app path is sent.
	 */
	public void goToApp(String app, String arg) {
		String message = app;
		if( arg != null && !arg.equals("") ){
			message =  '\"' + app + "\" " + arg;
		}
		notifyMessage(GOTOURL_MSGTYPE, message);
	}

	/**
	 * A wrong thread is only logged and the frame still runs. Queued messages are delivered before
	 * run, so they take effect in this frame.
	 */
	public void draw() {
		if (createdThreadID != Thread.currentThread().getId()) {
			Log.d("error", "TriDBrowser.draw - can not run in other thread.");
		}

		processNotifyMessages();
		run(interfacePointer);
	}

	/**
	 * State, location and id reach the native side unchanged. As with draw, a foreign thread is
	 * only logged.
	 */
	public void sendTouchMessage(int nState, long lLocation, long lID) {

		if (createdThreadID != Thread.currentThread().getId()) {
			Log.d("error",
					"TriDBrowser.sendTouchMessage - can not run in other thread.");
		}

		touchMessage(interfacePointer, nState, lLocation, lID);
	}

	/**
	 * A queued message returns 0, and only a direct call returns the native result. Before
	 * setViewSize, createdThreadID is -1, which no Java thread id equals, so every message is
	 * queued until the engine exists.
	 */
	public int notifyMessage(String strMessage, String strParameter) {

		// Messages from other threads are queued and delivered on the next draw()
		if (createdThreadID != Thread.currentThread().getId()) {
			NotifyMessage message = new NotifyMessage(strMessage, strParameter);
			synchronized (delayedNotifyVector) {
				delayedNotifyVector.add(message);
			}
			return 0;
		}

		return notify(interfacePointer, strMessage, strParameter);
	}

	/**
	 * The queue is copied and cleared under the lock, and then delivered outside it, so other
	 * threads can keep enqueuing while native calls run. Anything queued during delivery waits for
	 * the next draw.
	 */
	private void processNotifyMessages() {

		synchronized (delayedNotifyVector) {
			if (delayedNotifyVector.size() == 0) {
				return;
			}
		}

		Vector<NotifyMessage> v = new Vector<NotifyMessage>();
		synchronized (delayedNotifyVector) {

			for (NotifyMessage item : delayedNotifyVector) {
				v.add(new NotifyMessage(item.name, item.value));
			}

			delayedNotifyVector.clear();
		}

		for (NotifyMessage item : v) {
			notifyMessage(item.name, item.value);
		}

		v.clear();
	}

	/**
	 * Setting nowFinishing first makes any running getHttpFile or sendHttpData loop stop at its
	 * next check before the native instance is torn down.
	 */
	@Override
	protected void finalize() throws Throwable {
		Log.d("TriDBrowser", "TriDBrowser - finalize start. " + this);
		
		nowFinishing = true;
		uninit(interfacePointer);

		Log.d("TriDBrowser", "TriDBrowser - finalize ok. " + this);
		
		super.finalize();
	}

	/**
	 * externalPath always ends in "/resource/". For example, it is <external storage>/<package
	 * name>/resource/ when external resources are used, and <files dir>/resource/ otherwise.
	 * mkdirs creates any missing levels.
	 */
	private void initPath(Context context, String libPath,
			boolean useExternalResource) {

		path = libPath;
		String packagePath = context.getPackageName();

		if (useExternalResource) {
			File externalDirectory = Environment.getExternalStorageDirectory();
			externalPath = externalDirectory.getAbsolutePath().concat("/")
					.concat(packagePath).concat("/resource/");
		} else {
			File internalDirectory = context.getFilesDir();
			externalPath = internalDirectory.getAbsolutePath().concat("/resource/");
		}
		new File(externalPath).mkdirs();
	}

	/**
	 * Sends the restored-device message at most once per initFordeviceLost call, because the flag
	 * is cleared before sending.
	 */
	private void initFordeviceLostBody() {
		if (initForDeviceLost) {
			if (showLog) Log.d("initFordeviceLostBody","initFordeviceLostBody");
			initForDeviceLost = false;
			notifyMessage("_DEVICE_LOST", "false");
		}
	}

	/**
	 * Streams the asset into path/filename in BUFFER-sized chunks. A failure is only logged, and
	 * callers get no result.
	 */
	private void copyCommonResource(String assetFile, String filename) {

		try {
			InputStream in = context.getAssets().open(assetFile);
			BufferedInputStream origin = new BufferedInputStream(in, BUFFER);

			String dir = path + "/";
			byte[] data = new byte[BUFFER];

			FileOutputStream fos = new FileOutputStream(dir.concat(filename));
			BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
			int count;
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				dest.write(data, 0, count);
			}
			dest.flush();
			dest.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("error", "can not copy common files.");
		}
	}

	/**
	 * Extracts the named asset into path/strFile. Any exception, including a missing asset, gives
	 * false.
	 */
	private boolean unzipCommonResources(String strFile) {
		try {
			return unzipFile(context.getAssets().open(strFile), path, strFile);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "unzipCommonResources - can not unzip common files.");
		}
		return false;
	}

	/**
	 * Returns false as soon as any exception occurs. Entries already written before the failure
	 * stay on disk.
	 */
	static public boolean unzipFile(InputStream in, String strDestFolder,
			String strSubFolder) {

		try {
			BufferedInputStream origin = new BufferedInputStream(in, BUFFER);

			ZipInputStream zis = new ZipInputStream(origin);
			ZipEntry zEntry = null;

			// mkdir creates only the last level, so the parent of strDestFolder must already
			// exist.
			if (strDestFolder != null && strDestFolder.equals("") == false) {
				new File(strDestFolder).mkdir();
			}
			String path = strDestFolder + "/";

			// Destination "/d" with subfolder "p.zip" gives the base "/d/p.zip/", under which
			// every entry name is resolved.
			if (strSubFolder != null) {
				path = path.concat(strSubFolder).concat("/");
				File fPath = new File(path);
				fPath.mkdirs();
			}

			while ((zEntry = zis.getNextEntry()) != null) {

				Log.d("DRAVIBEX", "Extracting : " + zEntry);

				String strentry = zEntry.getName();
				// Entries whose names resolve outside the base, such as "../x", are logged and
				// skipped rather than written.
				if (!isInsideFolder(path, path.concat(strentry))) {
					Log.e("error", "unzipFile - skipping entry outside destination : " + strentry);
					continue;
				}
				if (zEntry.isDirectory()) {
					String strDir = path.concat(strentry);
					File f = new File(strDir);
					f.mkdirs();
					continue;
				}

				// Creates each parent level of the entry in turn. For "a/b/c.txt", that is "a/"
				// and then "a/b/".
				int idx = strentry.indexOf("/");
				while (idx != -1) {
					String newDir = strentry.substring(0, idx + 1);
					File f = new File(path + newDir);
					if (!f.exists()) {
						System.out.println("mkdir: " + path + newDir);
						f.mkdirs();
					}
					idx = strentry.indexOf("/", idx + 1);
				}

				int count;
				byte[] data = new byte[BUFFER];

				// An existing file with the same name is overwritten.
				FileOutputStream fos = new FileOutputStream(path.concat(strentry));
				BufferedOutputStream dest = new BufferedOutputStream(fos,BUFFER);

				while ((count = zis.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
			}

			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "unzipFile - can not unzip files.");
			return false;
		}

		return true;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The separator is appended so that
	 * base "/d/p" does not accept "/d/pp/x". Equality is allowed for an entry that names the base
	 * itself.
	 */
	private static boolean isInsideFolder(String folder, String target) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String dest = new File(target).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return dest.equals(base) || dest.startsWith(prefix);
	}

	/**
	 * Handle of the native instance. It is 0 until setViewSize calls init, and every native method
	 * receives it.
	 */
	private long interfacePointer;
	
	/**
	 * Created by createTextBitmap. fillRect, drawText and getPixels all need it to exist first.
	 */
	private Canvas textCanvas;
	private Paint textPaint;
	private Bitmap textBitmap;
	private Bitmap tempBitmap;

	/**
	 * The cache is keyed by font name only, so the Typeface built on the first request is reused
	 * whatever style later calls pass.
	 */
	private HashMap<String,Typeface> fontMap;

	/**
	 * Maps sound ids returned by playSound to their players.
	 */
	private HashMap<Integer, MediaPlayer> soundMap;
	/**
	 * Ids paused by pauseAllSounds, stored as both key and value. resumeAllSounds restarts these
	 * and then clears the map.
	 */
	private HashMap<Integer, Integer> pausedSoundMap;
	private SoundPool sound;
	private int lastSoundID;
	/**
	 * Sample id from the most recent SoundPool load.
	 */
	private int lastEffectSoundID;
	// Stream ids of the effect sounds, by the sample ids that playEffectSound returned.
	private final SparseIntArray effectStreams = new SparseIntArray();
	/**
	 * Loop count read by the load listener when a sample finishes loading, not when
	 * playEffectSound was called.
	 */
	private int effectLoop;
	private Context context;
	private String path;
	private String externalPath;
	private String startPage;
	private String argument;
	
	private boolean initForDeviceLost;
	
	/**
	 * -1 until setViewSize records the engine thread.
	 */
	private long createdThreadID;

	final class NotifyMessage {
		public NotifyMessage(String strMessage, String strParameter) {
			name = strMessage;
			value = strParameter;
		}

		public String name;
		public String value;
	}

	/**
	 * Accessed only inside blocks synchronized on this vector.
	 */
	private Vector<NotifyMessage> delayedNotifyVector;

	private OnNotifyListener notifyListener;

	/**
	 * Returns the handle stored in interfacePointer. The other instance natives take that handle
	 * as their first argument.
	 */
	private native long init(String reso_path, String ext_resource_path,
			int width, int height, String device_token, String oem_id);

	private native void run(long obj);

	private native void setSize(long obj, int width, int height);

	private native void touchMessage(long obj, int a, long b, long c);

	private native int notify(long obj, String message, String param);

	private native void uninit(long obj);
	
	public static native int getVersion();
	
	/**
	 * Set only by finalize, and polled by the HTTP transfer loops.
	 */
	private boolean nowFinishing;
	private boolean showLog = false;

	// GUI
	//
	// Font
	public void setFont(String strFont, int nSize, int nStyle) {
    	// "sans", "serif" and "monospace" match without regard to case. Names starting with
    	// "/data/data/" load from a file, and any other name loads from the assets. If loading
    	// fails or returns null, sans-serif is used. That fallback is cached under the requested
    	// name, so the load is not tried again.
    	Typeface tf = fontMap.get(strFont);
    	if( tf == null ){
    		if( strFont.equalsIgnoreCase("sans") ){
    			tf = Typeface.create(Typeface.SANS_SERIF,nStyle);
    		} else if( strFont.equalsIgnoreCase("serif") ){
    			tf = Typeface.create(Typeface.SERIF,nStyle);
    		} else if( strFont.equalsIgnoreCase("monospace") ){
    			tf = Typeface.create(Typeface.MONOSPACE,nStyle);
    		} else {
    			try {
                	if( strFont.startsWith("/data/data/") ){
                		tf = Typeface.createFromFile(strFont);
                	} else {
                		tf = Typeface.createFromAsset(context.getAssets(), strFont);
                	}
                	
                	if( tf == null ){
                		tf = Typeface.create(Typeface.SANS_SERIF,nStyle);
                	}
    			} catch(Exception e) {
    				tf = Typeface.create(Typeface.SANS_SERIF, nStyle);			
    			}
    		}
			fontMap.put(strFont,tf);    		
    	}
		// These paint settings apply to every later getStringSize and drawText call.
		textPaint.setTypeface(tf);
		textPaint.setTextSize(nSize);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
	}

	// GetStringSize
	public void getStringSize(String strWord, int[] nResult) {
		// The width is the measured advance cut to an int. The height is the text size, not the
		// glyph bounds, so size 24 reports 24.
		nResult[0] = (int) textPaint.measureText(strWord);
		nResult[1] = (int) textPaint.getTextSize();
	}

	public void createTextBitmap(int nWidth, int nHeight) {
		// Replaces any earlier bitmap and clears it to fully transparent pixels.
		textBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		textCanvas = new Canvas(textBitmap);
		textBitmap.eraseColor(0);
	}

	/**
	 * SRC mode writes the colour, alpha included, over the pixels instead of blending. drawRect
	 * takes left, top, right and bottom, so the third and fourth arguments act as the right and
	 * bottom coordinates.
	 */
	public void fillRect(int nX, int nY, int nWidth, int nHeight, int nColor) {
		Paint p = new Paint();
		p.setColor(nColor);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		textCanvas.drawRect(nX, nY, nWidth, nHeight, p);
	}

	/**
	 * bounds.top is negative above the baseline, so adding its magnitude puts the top of the
	 * glyphs at nY. For example, a top of -18 at nY 10 draws on baseline 28.
	 */
	public void drawText(String strText, int nX, int nY, int nColor) {
		Rect bounds = new Rect();
		textPaint.getTextBounds(strText, 0, strText.length(), bounds);

		textPaint.setColor(nColor);

		float y = Math.abs(bounds.top);
		textCanvas.drawText(strText, nX, nY + y, textPaint);
	}

	/**
	 * Copies an nWidth by nHeight block from the top-left corner, using the bitmap width as the
	 * row stride. The pixels array must hold at least that many rows of stride.
	 */
	public void getPixels(int nWidth, int nHeight, int[] pixels) {
		textBitmap.getPixels(pixels, 0, textBitmap.getWidth(), 0, 0, nWidth,
				nHeight);
	}

	public void createTemporaryBitmap(int nWidth, int nHeight, int[] frameBuffer) {
		tempBitmap = Bitmap.createBitmap(frameBuffer, nWidth, nHeight,
				Bitmap.Config.ARGB_8888);
	}

	// Sound
	//
	public int playSound(String file, float volume, boolean loop,
			boolean backmusic) {

		// Background music always replaces the player under key 1. Other sounds get a fresh id
		// each call. The id is returned even when loading throws, and the player stays in
		// soundMap.
		int id = 0;
		MediaPlayer mp = null;
		if (backmusic) {
			mp = soundMap.get(BACKGROUND_MUSIC_ID);
			if (mp != null) {
				mp.release();
			}
			mp = new MediaPlayer();
			soundMap.put(BACKGROUND_MUSIC_ID, mp);
			id = BACKGROUND_MUSIC_ID;

		} else {
			id = ++lastSoundID;
			mp = soundMap.get(id);
			if (mp != null) {
				mp.release();
			}
			mp = new MediaPlayer();
			soundMap.put(id, mp);
		}

		FileInputStream fis = null;
		try {
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			fis = new FileInputStream(file);
			// prepare loads synchronously from the descriptor, so the stream can be closed in the
			// finally block once it returns.
			mp.setDataSource(fis.getFD());
			mp.prepare();
			mp.setLooping(loop);
			mp.setVolume(volume, volume);
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return id;
	}

	@SuppressWarnings("deprecation")
	public int playEffectSound(String file, float volume, int loop, boolean backmusic){
	       
        // [Effect] Sound 
        int id = 0;
        // The pool is created on first use, with the builder on API 21 and up and the old
        // constructor below it. Both allow 10 streams at once.
        if ( sound == null ){
        		
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        		createNewSoundPool();
        	}
        	else {
        		createOldSoundPool();
        	}	
        }
        
        effectLoop = loop; 
        try {
        	// load returns at once with a sample id, and decoding finishes later. Playback
        	// therefore starts only when the listener below fires. A failure returns -1.
        	lastEffectSoundID = sound.load(file, 1);
        	// The listener is replaced on each call. It plays the sample that finished loading and
        	// keeps its stream id, which stopEffectSound needs.
        	sound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        			effectStreams.put(sampleId, soundPool.play(sampleId, volume, volume, 1, effectLoop, 1));
        		}
        	});
        	id = lastEffectSoundID;

        }catch(Exception e) {
        	e.printStackTrace();
        	id = -1;
        }   
        
        return id;
    }
	
	/**
	 * Marks the effect stream as game audio of the sonification type.
	 */
	@TargetApi(21)
	protected void createNewSoundPool(){

		AudioAttributes audioAttributes = new AudioAttributes.Builder()
	    	.setUsage(AudioAttributes.USAGE_GAME)
	        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
	        .build();
	
		sound = new SoundPool.Builder()
	        .setMaxStreams(10)
	        .setAudioAttributes(audioAttributes)
	        .build();
	}
	
	@SuppressWarnings("deprecation")
	protected void createOldSoundPool(){
		
		// The third argument is the sample-rate conversion quality.
		sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}
	
	/**
	 * Always returns 0.
	 */
	public int stopEffectSound(int id){
		
		// id is the sample id from playEffectSound; the pool stops the stream playing it. A
		// released pool has nothing playing.
		if( sound != null )
			sound.stop(effectStreams.get(id));
		
		return 0;
	}

	/**
	 * Clearing the field makes the next playEffectSound build a new pool.
	 */
	public void releaseEffectSound(){
		if( sound != null ){
			sound.release();
			sound = null;
		}
	}
	
	/**
	 * Pauses without releasing, and returns the position in milliseconds, which playSoundByID can
	 * later take to continue. An unknown id returns 0.
	 */
	public int stopSound(int id) {
		int ret = 0;
		Log.d("sound", "stopSound - " + id);
		MediaPlayer mp = soundMap.get(id);
		if (mp != null) {
			mp.pause();
		    ret = mp.getCurrentPosition(); 
			Log.d("sound", "stopSound - pause " + id + "," + ret );
		}
		return ret;
	}

	/**
	 * Only a paused or stopped player is restarted, at position milliseconds. A playing or unknown
	 * id is only logged.
	 */
	public void playSoundByID(int id, float volume, int position) {

		MediaPlayer mp = soundMap.get(id);
		if (mp != null && !mp.isPlaying()) {
			
			mp.setVolume(volume, volume);
			mp.seekTo(position);
			mp.start();
		} else {
			Log.d("Warning",
					"playSoundByID - can not find mediaPlayer, nor mediaPlayer is not playing.");
		}
	}

	/**
	 * id is a sample id from playEffectSound. It plays once, because the loop argument is 0.
	 */
	public void playEffectSoundByID(int id, float volume, int position) {	
		if( sound != null )
			sound.play(id, volume, volume, 1, 0, 1);
	}

	/**
	 * Id -1 sets the device music-stream volume, with volume taken as a fraction of its maximum
	 * and cut to an int. For example, 0.5 with a maximum of 15 sets 7. Any other id changes only
	 * that player's volume.
	 */
	public void setVolume(int id, float volume) {
		if (id == -1) {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						(int) (volume * audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
						0);
			}
		} else {
			MediaPlayer mp = soundMap.get(id);
			if (mp != null) {
				mp.setVolume(volume, volume);
			}
		}
	}

	/**
	 * Releases the player and drops its id, so later calls with that id find nothing.
	 */
	public void resetSound(int id) {

		MediaPlayer mp = soundMap.get(id);
		if (mp != null) {
			mp.release();
			soundMap.remove(id);
		}
	}
		
	/**
	 * The keys are copied first because resetSound removes entries from soundMap, and removing
	 * during iteration over its key set would throw. The effect pool is released as well.
	 */
	public void releaseAllSounds() {
		try {
		    if (showLog) Log.d("inform","releaseAllSounds - 1");
			
			Vector<Integer> v = new Vector<Integer>();
			for (Integer item : soundMap.keySet()) {
				v.add(item);
			}

			for (Integer id : v) {
				resetSound(id);
			}
			v.clear();
			pausedSoundMap.clear();
			
			if( sound != null ){
				sound.release();
				sound = null;
			}
			
			if (showLog) Log.d("inform","releaseAllSounds - 2");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "releaseAllSounds - [1].");
		} catch (StackOverflowError e) {
			Log.e("error", "releaseAllSounds - [2].".concat(e.toString()));
		} catch (Error e) {
			Log.e("error", "releaseAllSounds - [3].".concat(e.toString()));
		} catch (Throwable e) {
			Log.e("error", "releaseAllSounds - [4].");
		}
	}

	/**
	 * Records only players that are playing at this moment.
	 */
	private void pauseAllSounds() {

		try {
			if (showLog) Log.d("inform","pauseAllSounds - 1");
			
			for (Integer id : soundMap.keySet()) {
				MediaPlayer mp = soundMap.get(id);
				if (mp != null && mp.isPlaying()) {
					if (showLog) Log.d("inform", "pause " + id);
					pausedSoundMap.put(id, id);
					mp.pause();
				}
			}
			if (showLog) Log.d("inform","pauseAllSounds - 2");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "pauseAllSounds - [1].");
		} catch (StackOverflowError e) {
			Log.e("error", "pauseAllSounds - [2].".concat(e.toString()));
		} catch (Error e) {
			Log.e("error", "pauseAllSounds - [3].".concat(e.toString()));
		} catch (Throwable e) {
			Log.e("error", "pauseAllSounds - [4].");
		}
	}

	/**
	 * Restarts only the recorded players that are still present and not already playing.
	 */
	private void resumeAllSounds() {

		try {
			if (showLog) Log.d("inform","resumeAllSounds - 1");
			
			for (Integer id : pausedSoundMap.keySet()) {
				MediaPlayer mp = soundMap.get(id);
				if (mp != null && !mp.isPlaying()) {
					if (showLog) Log.d("inform", "resume " + id);
					mp.start();
				}
			}
			pausedSoundMap.clear();
			if (showLog) Log.d("inform","resumeAllSounds - 2");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("error", "resumeAllSounds - [1].");
		} catch (StackOverflowError e) {
			Log.e("error", "resumeAllSounds - [2].".concat(e.toString()));
		} catch (Error e) {
			Log.e("error", "resumeAllSounds - [3].".concat(e.toString()));
		} catch (Throwable e) {
			Log.e("error", "resumeAllSounds - [4].");
		}
	}

	// notifyToAndroid
	public int notifyToAndroid(String name, String value) {

		// The web message opens the URL with a browsable view intent and returns 0 without
		// reaching the listener. The hit-test message sets the flag and still falls through to the
		// listener. Without a listener, every other message returns 0.
		if (name.equals(SHOWWEB_MSGTYPE)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.setData(Uri.parse(value));
			context.startActivity(i);

			if (showLog) Log.d("notifyToAndroid", "SHOWWEB_MSGTYPE:" + value);
			return 0;
		} else if (name.equals(CHECKHITTEST_MSGTYPE)) {
			Log.d("notifyToAndroid", "CHECKHITTEST_MSGTYPE:" + value);
			checkHitTest = value.equals("true");
		}

		if (notifyListener != null) {
			return notifyListener.onNotify(name, value);
		}

		if (showLog) Log.d("notifyToAndroid", "no listener");

		return 0;
	}

	// DownloadFile
	static public int downloadFile(String strURL, String strDstFileName) {

		// Writes to "<destination>.tmp" and renames that over the destination only after the whole
		// body is read. It returns 0 on success, and -1 on a status other than 200 or on any
		// exception.
		HttpURLConnection c = null;
		int result = 0;
		int readBytes = 0;
		BufferedOutputStream fos = null;
		InputStream in = null;

		try {
			URL u = new URL(strURL);
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");

			int responseCode = c.getResponseCode();

			if (responseCode != 200) {
				Log.d("TriDBrowser", "downloadFile - " + strURL + "[" + responseCode + "]");
				return -1;
			}

			in = new BufferedInputStream(c.getInputStream());

			String strBackupFileName = strDstFileName + ".tmp";
			fos = new BufferedOutputStream(new FileOutputStream(strBackupFileName), 1024 * 32);
			byte[] buffer = new byte[1024 * 32];

			while (true) {
				
				readBytes = in.read(buffer, 0, 1024 * 32);
				if (readBytes <= 0) {
					break;
				}

				fos.write(buffer, 0, readBytes);
				Thread.sleep(0);
			}
			fos.close();
			fos = null;

			File backupFile = new File(strBackupFileName);
			File dstFile = new File(strDstFileName);
			backupFile.renameTo(dstFile);
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	// HTTPHandler
	public int getHttpFile(String strURL, String strDstFileName) {

		// Works like downloadFile but polls nowFinishing.
		HttpURLConnection c = null;
		int result = 0;
		int readBytes = 0;
		int totalBytes = 0;
		BufferedOutputStream fos = null;
		InputStream in = null;

		try {

			String strOriginalURL = strURL;
			
			if (strURL.equals(strOriginalURL) == false) {
				if (showLog) Log.d("log", "getHttpFile - " + strURL);
			}

			URL u = new URL(strURL);
			c = (HttpURLConnection) u.openConnection();

			int responseCode = c.getResponseCode();

			if (responseCode != 200) {
				Log.d("TriDBrowser", "getHttpFile - " + strURL + "[" + responseCode + "]");
				return -1;
			}

			in = new BufferedInputStream(c.getInputStream());

			long timeInMills = System.currentTimeMillis();
			// The current time in the temporary name keeps two concurrent downloads to the same
			// destination from sharing one file.
			String strBackupFileName = strDstFileName + ".tmp" + timeInMills;
			fos = new BufferedOutputStream(new FileOutputStream(strBackupFileName), 1024 * 32);
			byte[] buffer = new byte[1024 * 32];

			while (nowFinishing == false && (readBytes = in.read(buffer, 0,1024 * 32)) > 0) {
				
				totalBytes += readBytes;
				fos.write(buffer, 0, readBytes);
			}

			fos.close();
			fos = null;
			in.close();
			c.disconnect();
			
			// When finishing interrupted the copy, the partial temporary file is deleted and -1 is
			// returned instead of renaming it.
			if ( nowFinishing == false ) {
				File backupFile = new File(strBackupFileName);
				File dstFile = new File(strDstFileName);
				backupFile.renameTo(dstFile);
			}
			else {				
				File backupFile = new File(strBackupFileName);
				boolean bRet = backupFile.delete();
				Log.d("TriDBrowser", "getHttpFile - now finishing : " + strURL + " : " + 
						totalBytes + " : " + bRet );
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}
	
	public String sendHttpData(String strURL, String strData, int nTimeOut, String strFilePath, String strFileName, String strFieldName ) {
		// Returns the response body with its line breaks removed. It returns null on any
		// exception, on a missing upload file, on a status other than 200 in the form-POST path,
		// or when finishing interrupts. A timeout of 0 or less means 10000 ms. These timeouts are
		// set on the HttpClient parameters, which the form-POST path uses.
		String result = null;
		HttpClient httpclient = new DefaultHttpClient();
	    try{
	        HttpParams httpParameters = httpclient.getParams();
	        int nTimeOutInMillis = 10000;
	        if(nTimeOut > 0) nTimeOutInMillis = nTimeOut;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, nTimeOutInMillis);
	        HttpConnectionParams.setSoTimeout(httpParameters, nTimeOutInMillis);

	        if (showLog) Log.d("sendHttpData", "sendHttpData1 - " + strURL);

	        InputStream httpEntity;

	        String szLineEnd = "\r\n";
	        String szTwoHyphens = "--";
	        String szBoundary = "_pup_Xu02=$";

			// A non-empty file path selects a multipart upload through HttpURLConnection. An empty
			// one selects a form POST through HttpClient.
			if (strFilePath.equals("") == false) {

				File f = new File(strFilePath);
				if (f.exists() == false) {
					Log.e("error", "sendHttpData - no file data.."+strFilePath);
					return null;
				}

	        	URL u = new URL(strURL);
			
	        	HttpURLConnection	connection = (HttpURLConnection) u.openConnection( );

	            connection.setDoInput( true );
	            connection.setDoOutput( true );
	            connection.setUseCaches( false );

	            connection.setRequestMethod( "POST" );
	            connection.setRequestProperty( "Content-Type","multipart/form-data; boundary=" + szBoundary );

	            DataOutputStream oStream = new DataOutputStream( connection.getOutputStream( ) );
	            // Each part opens with "--", the boundary and CRLF. The text part carries strData
	            // under strFieldName, and the file part that follows is named "file1" with
	            // strFileName as its filename.
	            oStream.writeBytes( szTwoHyphens + szBoundary + szLineEnd );

	            // Image Data 이외의 Data를 Form 으로 변환 
	            String szContent = "Content-Disposition: form-data; name=\"" +strFieldName+ "\"" + szLineEnd + szLineEnd + strData + szLineEnd + szTwoHyphens + szBoundary + szLineEnd;
	            oStream.writeBytes( szContent );

	            szContent = "Content-Disposition: form-data; name=\"file1\"; filename=\"" +strFileName+ "\"" + szLineEnd + "Content-Type: application/octet-stream" + szLineEnd + szLineEnd;
	            oStream.writeBytes( szContent );

	            // Image 파일을 읽어서 Form 으로 씀 
	            FileInputStream inputStream = new FileInputStream( f );
                // Each read asks for at most 32768 bytes, so a 50000-byte file is sent as 32768
                // and then 17232. When available reports 0, the read asks for 0 bytes and the loop
                // ends.
                int bufferSize = inputStream.available();
	            int maxBufferSize = 32*1024;
	            bufferSize = Math.min(bufferSize, maxBufferSize);
	            byte[] buffer = new byte[bufferSize];
	            int bytesRead = inputStream.read(buffer, 0, buffer.length);
	            while ( bytesRead > 0 && nowFinishing == false) {
	            	oStream.write( buffer, 0, bytesRead );
	                bufferSize = Math.min(inputStream.available(), maxBufferSize);
	                bytesRead = inputStream.read( buffer, 0, bufferSize );
	            }
	            inputStream.close( );

				if (nowFinishing) {
					if (showLog) Log.d("TriDBrowser", "sendHttpData - now finishing1 : " + strURL );
					return null;
				}

	            oStream.writeBytes( szLineEnd );
	            // The closing boundary ends with an extra "--", which marks the last part.
	            oStream.writeBytes( szTwoHyphens + szBoundary + szTwoHyphens + szLineEnd );
	            
	            oStream.flush( );
	    	    httpEntity = connection.getInputStream();
			} 
			else {
		        HttpPost httppost = new HttpPost(strURL);
		        httppost.setHeader( "Content-type", "application/x-www-form-urlencoded");

		        String szData = strData;
		        // With field "q" and data "abc", the body is "q=abc". With an empty field name,
		        // the data is sent as it is.
		        if( !strFieldName.equals("") ){
		        	szData = strFieldName+"="+strData;
		        }
		        
		        httppost.setEntity(new StringEntity(szData));
		        HttpResponse response = httpclient.execute(httppost);
		        
		        int responseCode = response.getStatusLine().getStatusCode();
		        if( responseCode != 200 ){
		        	if (showLog) Log.d("log", "sendHttpData - " + strURL + "[" + responseCode + "]");
		        	return null;
		        }
		        
		        HttpEntity resEntity = response.getEntity();
		        httpEntity = resEntity.getContent();
	        }

	        BufferedReader br = new BufferedReader(new InputStreamReader(httpEntity));
	        
	        StringBuilder sb = new StringBuilder();
	        String inputLine;
    		// readLine drops each line terminator, so a multi-line response comes back joined into
    		// one line.
    		while (nowFinishing == false && (inputLine = br.readLine()) != null) {
    			sb.append(inputLine);
    		}
    		
    		br.close();
    		
			if (nowFinishing) {
				if (showLog) Log.d("TriDBrowser", "sendHttpData - now finishing2 : " + strURL );	    		
				return null;
			}

    		if (showLog) Log.d("sendHttpData", "response : " + sb.toString());
    		
    		result = sb.toString();
	    }
	    catch(Exception e){
	    	 e.printStackTrace();
	    }
	    
	    return result;
	}

	// getImageSize
	static public void getImageSize(String strFile, int[] nResult) {
		// Decodes only the header, so no pixel memory is allocated.
		BitmapFactory.Options opt = new BitmapFactory.Options();

		opt.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(strFile, opt);

		nResult[0] = opt.outWidth;
		nResult[1] = opt.outHeight;
	}

	// getImagePixels
	static public int getImagePixels(String strFile, int[] pixels) {
		// The pixels array must hold width times height values. The result is 1 when the bitmap
		// has alpha and 0 when it does not.
		Bitmap bmp = BitmapFactory.decodeFile(strFile);
		// A missing or undecodable file gives no bitmap.
		if (bmp == null)
			return -1;

		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(),
				bmp.getHeight());
		// bmp.hasAlpha() gives 1 when the decoded image has an alpha channel and 0 when it does
		// not, and that value is returned.
		return bmp.hasAlpha() ? 1 : 0;
	}

	public boolean captureScreen(int x, int y, int width, int height, String fileFullPathName, int quality) {
		int index = fileFullPathName.lastIndexOf(".");
		if ( index == -1 ) {
			Log.e("error", "captureScreen - invalid file name.");
			return false;
		}

		// The extension is lower-cased, so "shot.PNG" counts as png. Only "png" and "jpg" are
		// accepted, so "jpeg" is rejected.
		String ext = fileFullPathName.substring((index + 1), fileFullPathName.length()).toLowerCase();
		boolean isPNG = ext.equals("png");
		boolean isJPEG = ext.equals("jpg");
		if (!isPNG && !isJPEG) {
			Log.e("error", "captureScreen - only support for png or jpg.");
			return false;
		}

		// The context must be an Activity, because the capture reads its window.
		Activity activity = (Activity) context;
		View rootView = activity.getWindow().getDecorView();

		Rect foregroundRect = new Rect();
		Window window = activity.getWindow();
		
		window.getDecorView().getWindowVisibleDisplayFrame(foregroundRect);
		// The top of the visible frame is taken as the status bar height.
		int nStatusBarHeight = foregroundRect.top;

		Rect backgroundRect = new Rect();
		window.findViewById(android.R.id.content).getWindowVisibleDisplayFrame(backgroundRect);
		
		// full is the offset of the app content inside the decor view. When the content view
		// reports 0, the status bar height is used instead.
		int full = window.findViewById(android.R.id.content).getTop();
		if( full == 0 ){
			if( nStatusBarHeight > 0 ){
				full = nStatusBarHeight;
			}
		}

		Log.d("captureScreen", "statusBarHeight = " + nStatusBarHeight + " full BarHeight = " + full + " rect = " + backgroundRect);

		// The drawing cache provides a bitmap of the whole decor view. It is turned off again
		// after saving.
		rootView.setDrawingCacheEnabled(true);
		Bitmap bitmap = rootView.getDrawingCache();

		Bitmap imgSrc = bitmap;
		// Negative coordinates become 0, and y is shifted down by full. The size is then trimmed
		// to the bitmap edges. For example, on a 1080-wide bitmap, x 1000 with width 200 gives
		// width 80.
		if( width > 0 && height > 0 ){

			if( x < 0 ) x = 0;
			if( y < 0 ) y = 0;
			
			y += full;

			if( x + width > imgSrc.getWidth() ){
				width = imgSrc.getWidth() - x;
			}
			if( y + height > imgSrc.getHeight() ){
				height = imgSrc.getHeight() - y;
			}
			
			if( width > 0 && height > 0 ){
				imgSrc = Bitmap.createBitmap(bitmap,x,y,width,height);
			}
			else {
				Log.e("error", "captureScreen - out of range.");
				return false;
			}
			
		}
		else if( full > 0 ){
			// With no region given, the capture drops the top full rows, leaving the app content.
			imgSrc = Bitmap.createBitmap(bitmap,0,full, bitmap.getWidth(), bitmap.getHeight()-full);
		}

		boolean bSuccess = false;

		try {
			File imageFile = new File(fileFullPathName);
			imageFile.createNewFile();

			OutputStream fout = new FileOutputStream(imageFile);

			if (isPNG) {
				imgSrc.compress(Bitmap.CompressFormat.PNG,
						100, fout);
			} else if (isJPEG) {
				// A quality of 0 or less means 90 for JPEG. PNG always uses 100.
				if( quality <= 0 ) quality = 90;
				imgSrc.compress(Bitmap.CompressFormat.JPEG,
						quality, fout);
			}

			fout.close();
			bSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		rootView.setDrawingCacheEnabled(false);

		return bSuccess;
	}

	/**
	 * The rectangle spans x to x + width and y to y + height. The same id replaces any earlier
	 * rectangle.
	 */
	public void setGUIRectForHitTest(int id, int x, int y, int width, int height) {
		Rect r = new Rect(x, y, x + width, y + height);
		guiRectsForHitTest.put(id, r);
	}

	public void resetGUIRectForHitTest(int id) {
		Rect r = guiRectsForHitTest.get(id);
		if( r != null ){
			guiRectsForHitTest.remove(id);
		}
	}

	/**
	 * With checking off, every point counts as a hit. With checking on and no rectangles, none
	 * does. Otherwise a point hits if any rectangle contains it: left and top edges are inside,
	 * right and bottom edges are not. So rectangle (10,10) with width 50 covers x from 10 to 59.
	 */
	public boolean checkHitTest(int nX, int nY) {

		if (checkHitTest == false) {
			return true;
		}

		synchronized (guiRectsForHitTest) {
			if (guiRectsForHitTest.size() == 0) {
				return false;
			}

			for (Integer key : guiRectsForHitTest.keySet()) {
				Rect r = guiRectsForHitTest.get(key);
				if (r.contains(nX, nY))
					return true;
			}
		}

		return false;
	}
	
	/**
	 * A missing package or an empty version name gives the string "null", which becomes part of
	 * the extraction marker file name.
	 */
	private String getCurrentVersion(Context context) {

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			String strVersion = packageInfo.versionName;

			if (strVersion == null || strVersion.equals("")) {
				strVersion = "null";
			}

			return strVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "null";
		}
	}
		
	/**
	 * System info is six tab-separated fields: the SDK level, model, language, package name,
	 * ANDROID_ID and app version. A null or empty field becomes a single space, so no field is
	 * empty. Account info reads a preference from the file named after the package, with "" as the
	 * default. Any other type returns "".
	 */
	public String getSystemInfo(int type, String key) {

		if (type == INFO_SYSTEM) {
			String model = Build.MODEL;
			if (model == null || model.equals("")) {
				model = " ";
			}

			String locale = Locale.getDefault().getLanguage();
			if (locale == null || locale.equals("")) {
				locale = " ";
			}

			String pname = context.getPackageName();
			if (pname == null || pname.equals("")) {
				pname = " ";
			}

			String did = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
			if (did == null || did.equals("")) {
				did = " ";
			}

			String strVersion = getCurrentVersion(context);
			if (strVersion == null || strVersion.equals("")) {
				strVersion = " ";
			}

			return Integer.toString(Build.VERSION.SDK_INT) + "\t"
					+ model + "\t" + locale + "\t" + pname + "\t" + did + "\t"
					+ strVersion ;
		} else if (type == INFO_ACCOUNT) {
			SharedPreferences sp = context.getSharedPreferences(
					context.getPackageName(), 0);
			String value = sp.getString(key, "");
			return value;
		}
		return "";
	}

	/**
	 * An empty value removes the key. commit writes synchronously before returning.
	 */
	public void setSystemInfo(int type, String key, String value) {
		if (type == INFO_ACCOUNT) {
			SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), 0);
			SharedPreferences.Editor ed = sp.edit();

			if( value.equals("") ){
				ed.remove(key);
			}
			else {
				ed.putString(key, value);
			}
			ed.commit();
		}
	}
	
	private HashMap<Integer,Rect> guiRectsForHitTest;
	/**
	 * Set by the hit-test message in notifyToAndroid, and read by checkHitTest.
	 */
	private boolean checkHitTest = false;

	/**
	 * Controls only the optional log lines guarded by showLog. Error logs are written either way.
	 */
	public void enableLog(boolean enable) {
		showLog = enable;
	}

	/**
	 * Returns the library path given to the constructor, under which scripts and packages are
	 * stored.
	 */
	public String getPath(){
		return path;
	}
}
