/*
 * Gathers the SDK's shared constants: version strings, ad inventory, media and source type codes,
 * error and request codes, network timeouts and intervals, resource loading status codes, display
 * modes and bundled asset paths. Most members are final. SDK_NATIVE_AD_MODE, SDK_EXCHANGE_AD_MODE,
 * SDK_DRAVIBEX_AD_MODE, NETWORK_INTERVAL and CONFIG_URL are not, so they are process-wide mutable
 * statics. An assignment from anywhere changes the value every other reader sees.
 */
package com.rentanix.adlib.platform;

public final class AdConstants {
	// VERSIONS
	public static final String ADLIB_SDK_VERSION = "4.304";
	public static final String DRAVIBEX_ENGINE_VERSION = "trid1126";

	/**
	 * All three start at 0, which equals LIVE_MODE below. Because they are not final, any
	 * assignment changes them for the whole process.
	 */
	public static int SDK_NATIVE_AD_MODE = 0;
	public static int SDK_EXCHANGE_AD_MODE = 0;
	public static int SDK_DRAVIBEX_AD_MODE = 0;

	public static final int LIVE_MODE = 0;
	public static final int DEMO_MODE = 1;
	public static final int TEST_MODE = 2;

	/**
	 * AD TYPE
	 */
	public static final int BANNER_INVENTORY = 1;
	public static final int INTERSTITIAL_INVENTORY = 2;
	public static final int POP_INVENTORY = 3;
	public static final int NATIVE_INVENTORY = 4;
	public static final int DRAVIBEX_BANNER = 5;
	public static final int DRAVIBEX_INTERSTITIAL = 6;
	/**
	 * DRAVIBEX_ICON is 100, outside the 1–9 run of the other inventory types, so ranges like "type
	 * <= 9" do not include it.
	 */
	public static final int DRAVIBEX_ICON = 100;
	/**
	 * Declared after DRAVIBEX_ICON but numbered 7, continuing from DRAVIBEX_INTERSTITIAL at 6. The
	 * inventory types therefore run 1 through 9 with no gaps.
	 */
	public static final int DRAVIBEX_INTRO = 7;
	public static final int DRAVIBEX_HOME_SECTION = 8;
	public static final int DRAVIBEX_VIRTUAL = 9;

	public static final int AD_IMAGE_TYPE = 1;
	public static final int AD_VIDEO_TYPE = 2;
	public static final int AD_ALL_TYPE = 3;
	public static final int AD_3D_TYPE = 4;

	// Ad source types
	public static final int EXCHANGE_AD_TYPE = 1;
	public static final int NATIVE_AD_TYPE = 2;
	public static final int DRAVIBEX_AD_TYPE = 3;

	// ERROR CODE
	public static final int AD_SDK_LOADING = 0;
	/**
	 * Error codes are grouped by hundreds: 1xx SDK, 2xx no fill, 3xx network, 4xx data, 5xx
	 * dravibex preconditions, 6xx engine load, 9xx internal. 0 means still loading, not failed.
	 */
	public static final int AD_SDK_ERROR = 100;
	public static final int NO_AD = 200;
	public static final int NETWORK_ERROR = 300;
	public static final int NETWORK_TIMEOUT_ERROR = 301;
	public static final int DATA_ERROR = 400;
	public static final int DRAVIBEX_NO_ENGINE = 500;
	public static final int DRAVIBEX_NO_PAK = 501;
	public static final int DRAVIBEX_UNSUPPORTED_3D = 502;
	public static final int DRAVIBEX_NO_DISK_SPACE = 503;
	public static final int DRAVIBEX_NO_TYPE = 504;
	public static final int DRAVIBEX_NO_CONTEXT = 505;
	public static final int DRAVIBEX_NO_PARENT_VIEW = 506;
	/**
	 * The engine load codes skip 605 to 608, so 609 stands apart from the run 601 to 604.
	 */
	public static final int GPPING_ERROR_ENGINE_LOAD_1 = 601;
	public static final int GPPING_ERROR_ENGINE_LOAD_2 = 602;
	public static final int GPPING_ERROR_ENGINE_LOAD_3 = 603;
	public static final int GPPING_ERROR_ENGINE_LOAD_4 = 604;
	public static final int GPPING_ERROR_ENGINE_LOAD_9 = 609;
	public static final int INTERNAL_ERROR = 900;

	public static final String TAG_NAME = "ADLIB_SDK";

	// maximum video play count
	public static final int MAX_VIDEO_PLAY_CNT = 4;

	// HTTP CONNECTION TIMEOUT
	public static final int HTTP_CONNECTION_TIMEOUT = 1000;
	/**
	 * RESOURCE_READ_TIMEOUT is 30 times each of the other three values (30000 against 1000).
	 */
	public static final int HTTP_READ_TIMEOUT = 1000;
	public static final int RESOURCE_CONNECTION_TIMEOUT = 1000;
	public static final int RESOURCE_READ_TIMEOUT = 30000;

	/**
	 * The array is not final, and its elements stay writable in any case, so code anywhere can
	 * change these four steps. As declared, they increase from 20 to 150.
	 */
	public static int[] NETWORK_INTERVAL = { 20, 40, 90, 150 };

	/**
	 * Request codes use the tens digit for the source (1x native, 2x exchange, 3x dravibex) and the
	 * units digit for the format (0 banner, 1 interstitial). These tens digits do not match the
	 * *_AD_TYPE values above.
	 */
	public static final int REQ_BANNER_NATIVE_AD 			= 10;
	public static final int REQ_INTERSTITIAL_NATIVE_AD	= 11;

	public static final int REQ_BANNER_EXCHANGE_AD 			= 20;
	public static final int REQ_INTERSTITIAL_EXCHANGE_AD 	= 21;

	public static final int REQ_BANNER_DRAVIBEX_AD 		= 30;
	public static final int REQ_INTERSTITIAL_DRAVIBEX_AD	= 31;

	// Config
	public static String CONFIG_URL = "http://config.adnetwork.example/ad/config/init";

	// Resource Loading Status
	public static final int IMAGE_LOADING_FAILED = -1;
	/**
	 * Each success code is positive and its failure code is the negation: image 1/-1, video 2/-2,
	 * pak 3/-3, dialog 4/-4. The sign alone therefore separates success from failure, and image
	 * cancellation at -11 is negative as well.
	 */
	public static final int IMAGE_LOADING_CANCELLED = -11;
	public static final int IMAGE_LOADING_SUCCESS = 1;
	public static final int VIDEO_LOADING_FAILED = -2;
	public static final int VIDEO_LOADING_SUCCESS = 2;
	public static final int PAK_LOADING_FAILED = -3;
	public static final int PAK_LOADING_SUCCESS = 3;
	public static final int DIALOG_LOADING_FAILED = -4;
	public static final int DIALOG_LOADING_SUCCESS = 4;

	/**
	 * Five display modes numbered 0 to 4, with the two FULL modes first and the three NORMAL modes
	 * after them.
	 */
	public static final int FULL_MODE = 0;
	public static final int FULL_PADDING_MODE = 1;
	public static final int NORMAL_MODE = 2;
	public static final int NORMAL_DIALOG_MODE = 3;
	public static final int NORMAL_VIEWGROUP_MODE = 4;

	public static final String BANNER_BG_IMG 					= "assets://adlib/adlib_banner_bg.png";
	public static final String INTERS_BTN_CLOSE_IMG 	= "assets://adlib/adlib_btn_close.png";
	public static final String NATIVE_BTN_PLAY_IMG 	  = "assets://adlib/native_btn_play.png";
	public static final String NATIVE_SOUND_OFF_IMG 	= "assets://adlib/native_sound_off.png";
	public static final String NATIVE_SOUND_ON_IMG 	  = "assets://adlib/native_sound_on.png";
	
	public static final String DRAVIBEX_BTN_CLOSE_IMG 	  = "assets://adlib/dravibex_btn_close.png";
	public static final String DRAVIBEX_BTN_REPLAY_IMG 	= "assets://adlib/dravibex_btn_replay.png";
	public static final String DRAVIBEX_SOUND_OFF_IMG 		= "assets://adlib/dravibex_sound_off.png";
	public static final String DRAVIBEX_SOUND_ON_IMG 		= "assets://adlib/dravibex_sound_on.png";
	public static final String DRAVIBEX_VIB_MODE_IMG 		= "assets://adlib/dravibex_vib_mode.png";
	
	public static final String DRAVIBEX_IMG_CLOSE_PATH	 		= "adlib/dravibex_btn_close.png";
	public static final String DRAVIBEX_IMG_REPLAY_PATH 			= "adlib/dravibex_btn_replay.png";
	public static final String DRAVIBEX_IMG_SOUND_OFF_PATH 	= "adlib/dravibex_sound_off.png";
	public static final String DRAVIBEX_IMG_SOUND_ON_PATH   	= "adlib/dravibex_sound_on.png";
	public static final String DRAVIBEX_IMG_VIBRATE_PATH   	= "adlib/dravibex_vib_mode.png";
}
