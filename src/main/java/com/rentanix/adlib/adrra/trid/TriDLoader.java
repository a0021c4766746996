package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adlib.AdlibConfig;

import java.io.File;

import kr.co.dravibex.DravibexConstans.EngineFile;
import kr.co.dravibex.EngineManager;

/**
 * Loads the unpacked 3D engine library (files/tridadrra&lt;version&gt;, the 64- or 32-bit one by the
 * process) before its constructor returns, unpacking the downloaded engine zip first when the
 * library is not there or not whole. States: 1 loaded; 3 the library would not load; 4 it
 * lacks the engine's methods; 5 there is no engine folder. A failure is posted to the handler.
 */
public final class TriDLoader {

	private final String enginePath;
	private int state = 0;

	public TriDLoader(Context context, String version, Handler stateHandler) {
		enginePath = context.getFilesDir().getAbsolutePath() + "/" + TriDConfig.ENGINE_PACKAGE_PREFIX + version;
		String zip = AdlibConfig.getInstance().getEnginePath();
		// The zip is unpacked only when the engine is not ready and the downloaded zip exists.
		// Only its file name, with the leading "/", is passed.
		if (!EngineManager.getInstance().isEngineReady(context) && zip != null && new File(zip).isFile()) {
			EngineManager.getInstance().loadEngine(context, zip.substring(zip.lastIndexOf("/")));
		}
		// Any "os.arch" containing "64", e.g. "aarch64" or "x86_64", picks the 64-bit library.
		boolean is64Bit = System.getProperty("os.arch", "").contains("64");
		File library = new File(enginePath, (is64Bit ? EngineFile.SO_64 : EngineFile.SO_32).getName());
		if (!library.isFile()) {
			state = 5;
		} else {
			try {
				System.load(library.getAbsolutePath());
				// state is set to 1 before getVersion. A link error there then means the library
				// loaded but lacks the engine's methods (4), while a failed load leaves 0 and
				// becomes 3.
				state = 1;
				TriDBrowser.getVersion();
			} catch (UnsatisfiedLinkError e) {
				state = state == 1 ? 4 : 3;
			}
		}
		// Only failures are posted; success is read through ready().
		if (state != 1 && stateHandler != null) stateHandler.sendEmptyMessage(state);
	}

	public int getState() {
		return state;
	}

	public boolean ready() {
		return state == 1;
	}

	public String getEnginePath() {
		return enginePath;
	}
}
