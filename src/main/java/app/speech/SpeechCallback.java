/*
 * Declares five void callbacks; onErrorCode and onProsodyChanged carry int arguments.
 */
package app.speech;

public interface SpeechCallback {
	void onUnavailable();
	void onDone();
	void onErrorCode(int code);
	void onProsodyChanged(int numMoras, int startIndex);
	void onReady();
}
