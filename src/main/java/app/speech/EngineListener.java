package app.speech;

/**
 * Told by a speech engine about its state; each client overrides only what it needs.
 */
public abstract class EngineListener {

	/**
	 * The engine is ready to speak.
	 */
	public void onReady() {
	}

	/**
	 * The voice data for the language is not available.
	 */
	public void onMissingVoiceData() {
	}
}
