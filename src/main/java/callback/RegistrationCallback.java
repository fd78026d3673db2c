package callback;

/**
 * Result of a push register or unregister request: 0 when the server accepted it, 99 when it
 * failed or no registration id is stored.
 */
public interface RegistrationCallback {
    /**
     * 0 means accepted. 99 covers both a failure and having no stored id.
     */
    void onResult(int errCode);
}
