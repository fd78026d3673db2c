package listeners;

/**
 * Callbacks receive the advertising event that triggered each change.
 */
public interface ProximityListener {
    void onFound(AdEvent adEvent);
    void onLost(AdEvent adEvent);
}
