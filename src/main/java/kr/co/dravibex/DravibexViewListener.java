package kr.co.dravibex;

/**
 * Receives every content and engine event of a 3D view (DravibexViewLoader).
 */
public interface DravibexViewListener {
    /**
     * Called per event; getValue carries its data, such as a rule index.
     */
    void onTrigger(DravibexConstans.ContentsEvent event);
}
