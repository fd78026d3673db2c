package listeners;

/**
 * The expandable layout's (AdEvent's) listener: onFound when it expands, onLost when it collapses.
 */
public interface ProximityListener {
    void onFound(AdEvent adEvent);
    void onLost(AdEvent adEvent);
}
