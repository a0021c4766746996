package com.rentanix.adlib.adrra.trid;

public class TriDConfig {

	public static final String VERSION = "1126";

	// loading GUI를 보여줄 지 여부를 결정합니다
	public static final boolean SHOW_LOADING_GUI = false;

	// onPause 시 GLSurfaceView.onPause() 를 호출 할 지 여부를 결정합니다. (Default = false)
	public static final boolean ENABLE_GL_PAUSE = false;

	// 타임아웃 값(milisec)
	public static final int CONN_TIMEOUT = 10000;	// 10 sec.

	/**
	 * Prefix given to engine package names; changing it changes every name built from it.
	 */
	public static final String ENGINE_PACKAGE_PREFIX = "tridadrra";

}
