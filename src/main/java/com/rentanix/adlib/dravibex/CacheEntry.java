package com.rentanix.adlib.dravibex;

import java.util.Date;

/**
 * Request state kept per request key by the ad caches (3D, native, exchange, dynamic) for their
 * back-off.
 */
public final class CacheEntry {
    /**
     * ttl and persistentTtl are in seconds. retryStep indexes AdConstants.NETWORK_INTERVAL.
     */
    public boolean persistent = false;
    public int errorCode = 0;
    public Date timestamp;
    public int retryStep = 0;
    public int persistentTtl = 60;
    public int ttl = 60;
    public Object data;
}
