package kr.co.voiceware;

/**
 * Stand-in for the VoiceWare "VoiceText" embedded TTS SDK (a licensed jar with native libraries,
 * which can't be had): the static calls the app makes, shared by the five voice classes. It
 * synthesizes silence: 100 ms of 16 kHz 16-bit mono PCM per character of text, handed out in
 * buffers of at most one second.
 */
public abstract class VoiceText {

	/** The output format argument of TextToBuffer (16-bit PCM). */
	public static final int e = 0;

	private static final int BYTES_PER_CHAR = 3200;
	private static final int BUFFER_BYTES = 32000;

	private static int remaining = 0;
	private static int status = 1;

	/** Loads a voice: 0 means loaded. */
	public static int LOADTTS(String datPath, byte[] voiceData) {
		return 0;
	}

	public static void UNLOADTTS() {
		remaining = 0;
		status = 1;
	}

	/** Loads a user dictionary: 1 means loaded. */
	public static int LOADUserDict(int flag, String path) {
		return 1;
	}

	public static int UNLOADUserDict(int flag) {
		return 0;
	}

	public static void SetCommaPause(int msec) {
	}

	public static void SetPitchSpeedVolumePause(int pitch, int speed, int volume, int pause) {
	}

	/**
	 * Flag 0 starts the text, 1 asks for its next buffer, 2 (or no text) drops what is left and
	 * gives null. TextToBufferRTN then reads 1 once the last buffer has been handed out.
	 */
	public static synchronized byte[] TextToBuffer(int format, String text, int flag, int a, int b, int c, int d, int f, int g) {
		if (text == null || flag == 2) {
			remaining = 0;
			status = 1;
			return null;
		}
		if (flag == 0) {
			remaining = text.length() * BYTES_PER_CHAR;
		}
		int size = Math.min(remaining, BUFFER_BYTES);
		remaining -= size;
		status = (remaining == 0) ? 1 : 0;
		return new byte[size];
	}

	public static synchronized int TextToBufferRTN() {
		return status;
	}
}
