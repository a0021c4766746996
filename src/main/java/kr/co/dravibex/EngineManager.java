/*
 * Installs and maintains the unpacked 3D engine under the app's files directory. loadEngine starts
 * an EngineLoader thread and blocks on a one-slot queue until the thread posts a single status
 * string. The thread unzips the downloaded engine package and validates file sizes with
 * checkEngineFiles. It retries after deleting a bad unpack and sweeps folders named for older
 * engine numbers. Other methods report readiness, delete the zip or the library, and record an
 * unsupported engine in DravibexPrefs. The synchronized methods share the singleton's monitor.
 */
package kr.co.dravibex;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.adrra.trid.TriDBrowser;
import com.rentanix.adlib.adrra.trid.TriDConfig;
import com.rentanix.adlib.platform.AdPlatform;
import com.rentanix.adlib.util.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class EngineManager {

	/**
	 * Non-null only while loadEngine waits on a running loader; reset to null afterwards.
	 */
	private static EngineLoader loader = null;
	private static EngineManager instance = null; 

	public final class EngineLoader extends Thread {

		private BlockingQueue<String> result;
		private Context context;
		/**
		 * Fixed engine number used in the unpack folder name; the old-version sweep counts down
		 * from it.
		 */
		private int engineVersion;
		private String engineSuffix;

		public EngineLoader(Context c, String engSuffix, BlockingQueue<String> q) {
			result = q;
			context = c;
			engineVersion = 1126;
			engineSuffix = engSuffix;
		}

		@Override
		public final void run() {
			// Counts failed validations; each failure deletes the library and loops to unzip
			// again, and on the third the package file is deleted and an error posted.
			int i = 0;
			while(true) {
				File engLibDir = new File(context.getFilesDir().getAbsolutePath() + "/" + TriDConfig.ENGINE_PACKAGE_PREFIX + engineVersion);
				// The suffix is appended directly after "/engines" with no separator.
				File engPakFile = new File(AdPlatform.getInstance().getDravibexDir(context) + "/engines" + engineSuffix);
				if (i < 3) {
					if (!engLibDir.exists()) {
						if (engPakFile.exists()) {
							FileInputStream is = null;
							try {
								is = new FileInputStream(AdPlatform.getInstance().getDravibexDir(context) + "/engines" + engineSuffix);
								// Unzips into the files directory under the versioned folder name;
								// false posts ERROR and ends the thread.
								if (!TriDBrowser.unzipFile(is, context.getFilesDir().getAbsolutePath(), "/" + TriDConfig.ENGINE_PACKAGE_PREFIX + engineVersion)) {
									result.add("ERROR");
									break;
								}
								// unpacked; the files are validated on the next pass
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								result.add("ERROR - FileNotFoundException");
								break;
							} catch (Exception e) {
								e.printStackTrace();
								result.add("ERROR - Unexcepted Exception");
								break;
							} finally {
								try {
									if (is != null)
										is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						} else {
							result.add("ERROR - Engine file is not found Exception");
							break;
						}
					} else {
						if (checkEngineFiles(engLibDir)) {
							result.add("DONE");
							break;
						} else {
							deleteEngineLibrary(context);
							i++;
						}
					}
				} else {
					if (engPakFile.exists())
						deleteRecursively(engPakFile);
					result.add("ERROR - Engine file is not validated");
					break;
				}
				// remove engine folders left by older versions
				for (int j = engineVersion - 1; j >= 1120; j--) {
					File engLibs = new File(
							context.getFilesDir().getAbsolutePath() + "/" + TriDConfig.ENGINE_PACKAGE_PREFIX + j);
					if (engLibs.exists())
						deleteRecursively(engLibs);
				}
			}
		}
	}

	/**
	 * Checks each regular file's length against EngineFile.getFileSize for its name and skips
	 * subdirectories. With three files and a wrong second size, the loop breaks at i = 1 ≠ 3, so
	 * the result is false. An empty folder passes, since i = 0 = length.
	 */
	private static boolean checkEngineFiles(File engineDataPath) {
		// every regular file must have its expected size
		boolean isValidate = false;

		if (engineDataPath.exists()) {
			File[] list = engineDataPath.listFiles();

			int i = 0;
			for ( ; i < list.length; i++) {
				File f = list[i];
				if(f.isFile()){
					if(f.length() != DravibexConstans.EngineFile.getFileSize(f.getName())){
						break;
					}
				}
			}
			if ( i == list.length) {
				isValidate = true;
			}
		}
		Log.d("DRAVIBEX", "Check Engine Files : " + isValidate);
		return isValidate;

	}
	public static EngineManager getInstance () {
		if (instance == null) instance = new EngineManager();
		return instance;
	}

	public static EngineLoader getLoader() {
		return loader;
	}
	public static void clearEngineFiles(Context context)
	{
		try {
			File tridDir = new File(context.getFilesDir().getPath() + "/resource/tridcontents");
			if (!tridDir.exists())
				return;

			EngineManager.getInstance().deleteRecursively(tridDir);
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Depth-first delete; returns false for null or if the path still exists afterwards, true
	 * otherwise, including a path that never existed.
	 */
	private boolean deleteRecursively (File dirOrFile) {
		if (dirOrFile == null) return false;
		boolean deleted = true;
		if (dirOrFile.exists()) {
			if (dirOrFile.isDirectory()) {
				if (dirOrFile.listFiles().length != 0) {
					File[] dir = dirOrFile.listFiles();
					for (int i = 0; i < dir.length; i++) {          
						deleteRecursively(dir[i]);
						dirOrFile.delete();
					}
				} else {
					dirOrFile.delete();
				}
			} else
			{
				dirOrFile.delete();
			}
		}
		if (dirOrFile.exists()) return false;
		return deleted;
	}

	public final synchronized void loadEngine(Context context, String engineSuffix) {
		Log.d("DRAVIBEX", "3D Engine Loading");

		if (EngineManager.getLoader() == null) {
			// One slot suffices because every exit from EngineLoader.run posts exactly one message
			// before break.
			BlockingQueue<String> result = new ArrayBlockingQueue<String>(1);
			loader = new EngineLoader(context, engineSuffix, result);
			loader.start();
			try {
				String resultMsg = result.take();
				Log.d("DRAVIBEX", "3D Engine Load State : " + resultMsg);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.d("DRAVIBEX", "Unexpected exception : "+ e.getMessage());
			}
			// Cleared even after an interrupt, so the next call starts a fresh thread.
			EngineManager.loader = null;
		}
	}

	/**
	 * Checks whether the unpacked 3D engine files are present and valid.
	 * */
	public final synchronized boolean isEngineReady(Context context) {
		boolean ready = false;
		// The folder name uses TriDConfig.VERSION, not EngineLoader's own number.
		File engineFolder = new File(context.getFilesDir().getAbsolutePath() + "/" + TriDConfig.ENGINE_PACKAGE_PREFIX + TriDConfig.VERSION);

		if (engineFolder.exists()&&engineFolder.isDirectory()) {
			ready = checkEngineFiles(engineFolder);
		}
		return ready;
	}

	/**
	 * Deletes the downloaded 3D engine zip file.
	 * */
	public final synchronized void deleteEngineZip() {
		if(AdlibConfig.getInstance().getEnginePath()==null) {
			Log.d("DRAVIBEX", "Engine zip file path is null");
			return;
		}
		File engineZip = new File(AdlibConfig.getInstance().getEnginePath());
		deleteRecursively(engineZip);
		Log.d("DRAVIBEX", "Delete Engine Zip");
	}

	/**
	 * Deletes the unpacked 3D engine library files. Not synchronized: the engine loader thread
	 * calls it while loadEngine holds the lock waiting for that thread.
	 * */
	public final boolean deleteEngineLibrary(Context context) {
		boolean result = false;
		try{
			if(context!=null) {
				File engineLibs = new File(context.getFilesDir().getAbsolutePath() + "/" + TriDConfig.ENGINE_PACKAGE_PREFIX + TriDConfig.VERSION);
				if(engineLibs.exists()&&engineLibs.isDirectory()) {
					result = deleteRecursively(engineLibs);
					Log.d("DRAVIBEX", "Delete engine library files");
				}else {
					// A missing folder counts as success; a null context or an exception leaves
					// false.
					result = true;
					Log.d("DRAVIBEX", "Not found engine library files ");
				}

			}
		}catch(Exception e) {
			Log.d("DRAVIBEX", "Unexpected exception - "+ e.getMessage());
		}
		return result;

	}

	/**
	 * Marks the 3D engine as unsupported and removes its files unless a download is running.
	 * */
	public final synchronized void handleUnsupportedEngine(Context context) {
		Log.d("DRAVIBEX", "Unsupported 3D Engine");
		DravibexPrefs.getInstance().setFlag(context, "unSupportedEngine", true);
		// While the engine download is pending, only the flag is set and the files stay in place.
		if(FileDownloader.isPending(AdPlatform.getInstance().adConfig.getEngineUrl())) {
			Log.d("DRAVIBEX","Engine file is downloading");
			return;
		}
		deleteEngineZip();
		deleteEngineLibrary(context);
	}


	/**
	 * True only on API 21 or later with at least one 64-bit ABI listed.
	 */
	public static boolean is64BitSupported() {
		if (Build.VERSION.SDK_INT >= 21) {
			if (Build.SUPPORTED_64_BIT_ABIS.length > 0) {
				return true;
			}
		}
		return false;
	}
}
