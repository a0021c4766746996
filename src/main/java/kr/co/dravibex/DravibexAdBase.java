package kr.co.dravibex;

/**
 * A 3D ad request that Dravibex starts once the engine and config are ready.
 */
public abstract class DravibexAdBase {
    /**
     * Starts the request; subclasses decide what onlyHouseAd limits.
     */
    public abstract void load(boolean onlyHouseAd);
}
