/*
 * Speaks text through the Android platform TextToSpeech service for the SpeechEngine framework.
 * resolveDelimiter creates the service on first use with this object as its init listener. onInit
 * then sets the locale, pitch and rate, or reports missing voice data through config. speakChunk
 * needs that earlier call, since it uses tts without a null check, and it blocks until the
 * utterance ends. releaseTrack stops and shuts down the service and clears tts, so a later
 * resolveDelimiter builds a new one.
 */
package app.speech;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

import app.util2.CompatUtils;

class AndroidTtsEngine extends SpeechEngine implements TextToSpeech.OnInitListener {

	// Text-To-Speech オブジェクト
	private TextToSpeech tts;

	// ロケール
	private final Locale locale;

	// 発声識別子
	private static final String UTTERANCE_ID = "g";

	// コンストラクタ
	AndroidTtsEngine(String languageCode, EngineListener listener) {
		super(listener);
		language = languageCode;
		locale = toLocale(languageCode); // ロケール作成
	}

	// ロケール指定文字列からロケールを取得
	private static Locale toLocale(String localeName) {
		if (TextUtils.isEmpty(localeName))
			return Locale.JAPAN;
		if (localeName.equalsIgnoreCase("ja"))
			return Locale.JAPAN;
		if (localeName.equalsIgnoreCase("ko"))
			return Locale.KOREA;
		if (localeName.equalsIgnoreCase("zh-Hans"))
			return Locale.CHINA;
		if (localeName.equalsIgnoreCase("zh-Hant"))
			return Locale.TRADITIONAL_CHINESE;
		if (localeName.equalsIgnoreCase("th"))
			return new Locale("th");
		if (localeName.equalsIgnoreCase("pt-BR"))
			return new Locale("pt");
		if (localeName.equalsIgnoreCase("es"))
			return new Locale("es");
		if (localeName.equalsIgnoreCase("id"))
			return new Locale("in");
		if (localeName.equalsIgnoreCase("vi"))
			return new Locale("vi");
		return Locale.US;
	}


	@Override
	VoiceInfo.Speaker[] getSpeakers() {
		return null;
	}

	@Override
	boolean hasVoiceData(Context context) {
		return false;
	}

	@Override
	String[] getDataNames() {
		return null;
	}

	@Override
	String[] getDataPrefixes() {
		return null;
	}

	@Override
	public double getPitch() {
		return 4.0;
	}

	@Override
	public double getSpeed() {
		return 0.5;
	}

	@Override
	protected boolean isSpeechActive() {
		// A non-negative isLanguageAvailable result means the language, or the language with its
		// country, is installed; negative results mean missing or unsupported.
		return tts != null && tts.isLanguageAvailable(locale) >= 0;
	}

	@Override
	void releaseTrack() {
		super.releaseTrack();

		// TextToSpeechを終了
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	@Override
	public void stopSpeech() {
		super.stopSpeech();
		if (tts != null) {
			tts.stop();
		}
	}

	@Override
	int resolveDelimiter(Context context) {
		super.resolveDelimiter(context);

		// OSの機能を使って発声
		if (tts == null) {
			// Initialization is asynchronous: settings are applied later in onInit, and the
			// language is not checked on this first call.
			tts = new TextToSpeech(context, AndroidTtsEngine.this);
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}

				@Override
				public void onDone(String utteranceId) {
				}

				@Override
				public void onError(String utteranceId) {
				}
			});
		} else if (tts.isLanguageAvailable(locale) < 0) {
			config.onMissingVoiceData(); // 言語データが利用できないことを通知
		}
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	int speakChunk(String text, int waitTime) {
		// Returns -1 only when the locale is unavailable; a failed speak call is turned into 0,
		// the same value as success.
		int errorCode = - 1;
		if (tts.isLanguageAvailable(locale) >= 0) {
			if (CompatUtils.isLollipopOrLater()) {
				errorCode = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				// Before Lollipop the stream and the utterance id travel in a parameter map;
				// QUEUE_FLUSH drops anything still queued.
				params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
				params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID);
				errorCode = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
			}
			if (errorCode == TextToSpeech.SUCCESS) {
				try {
					// Waits the phrase pause first, then polls isSpeaking every 10 ms, so the call
					// returns only after the utterance finishes or tts is cleared.
					Thread.sleep(phrasePause);
				} catch (InterruptedException e) {
				}
				while ((tts != null) && tts.isSpeaking()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
			} else {
				errorCode = 0;
			}
		}
		return errorCode;
	}

	@Override
	void setPitch(double newPitch) {
		// The value is kept so that onInit can apply it when tts is not yet created.
		pitch = (float) newPitch;
		if (tts != null)
			tts.setPitch((float) pitch);
	}

	@Override
	void setSpeakerId(int speakerId) {

	}

	@Override
	void setVolume(double newSpeed) {
		// Stores the argument in speed and applies it as the speech rate.
		speed = newSpeed;
		if (tts != null)
			tts.setSpeechRate((float) speed);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			if (tts.isLanguageAvailable(locale) >= 0) {
				tts.setLanguage(locale);
				tts.setPitch((float) pitch);
				tts.setSpeechRate((float) speed);
			} else {
				config.onMissingVoiceData(); // 言語データが利用できないことを通知
			}
		}
	}
}
