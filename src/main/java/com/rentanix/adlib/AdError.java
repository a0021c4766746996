package com.rentanix.adlib;

/**
 * AdError
 */
public class AdError {
	/**
     * AD SDK Loading
     */
	public static final AdError AD_SDK_LOADING = new AdError(0, "Loading Error");

	/**
     * NO AD
     */
    public static final AdError NO_AD = new AdError(200, "No Ads");
    
    /**
     * NETWORK ERROR
     */
    public static final AdError NETWORK_ERROR = new AdError(300, "Network Error");

    /**
     * NETWORK TIMEOUT ERROR
     */
    public static final AdError NETWORK_TIMEOUT_ERROR = new AdError(301, "Network Timeout Error");
	
    /**
     * NO DRAVIBEX ENGINE
     */
    public static final AdError DRAVIBEX_NO_ENGINE = new AdError(500, "No Engine");

    /**
     * NO DRAVIBEX PAK CONTENTS
     */
    public static final AdError DRAVIBEX_NO_PAK = new AdError(501, "No PAK file");
    
    /**
     * UNSUPPORTED 3D
     */
    public static final AdError DRAVIBEX_UNSUPPORTED_3D = new AdError(502, "Unsupported 3D");
    
    /**
     * NO DISK SPACE
     */
    public static final AdError DRAVIBEX_NO_DISK_SPACE = new AdError(503, "No space left on device");
    
    /**
     * NO DRAVIBEX TYPE
     */
    public static final AdError DRAVIBEX_NO_TYPE = new AdError(504, "No Dravibex Type");

    /**
     * NO CONTEXT
     */
    public static final AdError DRAVIBEX_NO_CONTEXT = new AdError(505, "No Context");

    /**
     * NO PARENT VIEW
     */
    public static final AdError DRAVIBEX_NO_PARENT_VIEW = new AdError(506, "No Parent View");

    /**
     * ENGINE ERROR 1
     */
    public static final AdError GPPING_ERROR_ENGINE_LOAD_1 = new AdError(601, "Engine error : DLL load error 1");

    /**
     * ENGINE ERROR 2
     */
    public static final AdError GPPING_ERROR_ENGINE_LOAD_2 = new AdError(602, "Engine error : DLL load error 2");

    /**
     * ENGINE ERROR 3
     */
    public static final AdError GPPING_ERROR_ENGINE_LOAD_3 = new AdError(603, "Engine error : DLL load error 3");

    /**
     * ENGINE ERROR 4
     */
    public static final AdError GPPING_ERROR_ENGINE_LOAD_4 = new AdError(604, "Engine error : DLL load error 4");
    
    /**
     * ENGINE ERROR 9
     */
    public static final AdError GPPING_ERROR_ENGINE_LOAD_9 = new AdError(609, "Engine error : unknown error");

    /**
     * INTERNAL SYSTEM ERROR
     */
    public static final AdError INTERNAL_ERROR = new AdError(900, "Internal Error");

    /**
     * Numeric code reported to listeners; the constants above group them by hundreds, such as 2xx
     * for no fill, 3xx for network, 5xx and 6xx for the dravibex engine and 9xx for internal.
     */
    private final int errorCode;

    private final String errorMessage;

    /**
     * Instances are immutable, so the shared constants can be handed to any listener without
     * copying.
     */
    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Returns internal error code
     *
     * @return int error code
     */
    public int getErrorCode() {
        // Returns the code fixed at construction, for example 301 for NETWORK_TIMEOUT_ERROR.
        return errorCode;
    }

    /**
     * Returns internal error message
     *
     * @return String
     */
    public String getErrorMessage() {
        // Returns the text fixed at construction; it is not localized.
        return errorMessage;
    }
}
