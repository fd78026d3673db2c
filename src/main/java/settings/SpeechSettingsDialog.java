package settings;

import app.settings.ToolbarDialog;

/**
 * The speech reader's settings dialog, opened from SpeechNavigationView's settings button: the
 * viewer's settings dialog, whose pages hold the speech settings (rate, speaker, highlight,
 * voice data).
 */
public class SpeechSettingsDialog extends ToolbarDialog {

	/**
	 * Told about the dialog by its host; the speech reader asks for nothing yet.
	 */
	public interface Listener {
	}

	/**
	 * Null until the host calls setListener; passing null clears it.
	 */
	private Listener listener = null;

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
