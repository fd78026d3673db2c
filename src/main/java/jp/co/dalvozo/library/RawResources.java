package jp.co.dalvozo.library;

/**
 * Raw resource ids of the speech engines: the VoiceText voice data (one placeholder, since the
 * voice database can't be had).
 */
public final class RawResources {
	/**
	 * Named through R, so renaming engine_voice in res/raw breaks this line at build time.
	 */
	public static final int voiceData = R.raw.engine_voice;
}
