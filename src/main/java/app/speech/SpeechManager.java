/*
 * Keeps one static SpeechEngine and forwards playback, volume, speaker and query calls to it. Most
 * calls check isInitialized first, so before initialize they do nothing or return defaults.
 * initialize chooses AndroidTtsEngine for downloadable languages and VoiceTextEngine for the
 * others, then applies the book's TTS settings and the reader preferences. Voice data is
 * downloaded into a "Temporary" directory under the app's files dir and later found or deleted by
 * the prefixes the engine reports. The engine, language, controller and download task are static
 * state shared by every caller.
 */
package app.speech;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import app.async.DownloadTask;
import app.async.HttpUtils;
import app.callback.DownloadListener;
import app.callback.UnzipListener;
import app.document.BookSettings;
import app.model2.ServerConfig;
import app.util2.FileUtils;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;

public class SpeechManager {
	
	public interface FailureListener {
		public void onFailure();
	}
	
	/**
	 * Captured when the class loads and replaced by the current controller in initialize.
	 */
	private static ReaderController settings = ReaderController.getInstance();
	
	private static SpeechEngine engine = null;
	private static DownloadTask downloadTask;
	
	private static String currentLanguage = null;
	/**
	 * Blocks only play; pause, stop and settings still reach the engine.
	 */
	private static boolean disabled = false;
	
	private static final String[] supportedLanguages = {"ja", "en", "ko", "zh-Hans", "zh-Hant", "th", "pt-BR", "es", "id", "vi"};
	/**
	 * These languages use the Android TTS engine and never report voice data as ready.
	 */
	private static final String[] downloadableLanguages = {"th", "pt-BR", "es", "id", "vi"};
	
	private static String getTemporaryDir(Context context) {
		return FileUtils.joinPath(context.getFilesDir().getAbsolutePath(), "Temporary");
	}
	
	public static double getVolume() {
		if (isInitialized()) {
			return engine.getVolume();
		}
		return 0;
	}
	
	public static boolean isAvailable() {
		return settings.isTextViewable() && settings.isSpeechEnabled();
	}
	
	public static boolean isInitialized() {
		return (engine != null);
	}
	
	public static boolean isSpeaking() {
		return (engine != null ? engine.isSpeechActive() : false);
	}
	
	public static boolean isPaused() {
		return isInitialized() ? engine.isPaused() : false;
	}
	
	public static boolean isPlaying() {
		return isInitialized() ? engine.isPlaying() : false;
	}
	
	/**
	 * Must follow initialize, since equalsIgnoreCase is called on currentLanguage.
	 */
	public static boolean isDownloadableLanguage() {
		boolean result = false;
		for (String language : downloadableLanguages) {
			if (currentLanguage.equalsIgnoreCase(language)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public static void pause() {
		if (isInitialized()) {
			engine.pauseSpeech();
		}
	}
	
	public static void stop() {
		if (isInitialized()) {
			engine.stopSpeech();
		}
	}
	
	public static void setVolume(double volume) {
		if (isInitialized()) {
			engine.setVolume(volume);
		}
	}
	
	public static void setSpeakerId(int id) {
		if (isInitialized()) {
			engine.setSpeakerId(id);
		}
	}
	
	public static void play(Context context, int start, int end) {
		if (isInitialized() && !disabled) {
			engine.startSpeech(context, start, end, false);
		}
	}
	
	/**
	 * Needs an initialized engine for the data names and prefixes. l.onResult always runs first.
	 * On -10000 a cancel toast is shown. On 0 the files matching the prefixes are deleted when the
	 * engine already has its data, and onPrepared is called unless the files are incomplete.
	 */
	public static void downloadVoiceData(final Context context, final UnzipListener l) {
		final String[] dataName = getDataNames();
		final String[] dataPrefix = getDataPrefixes();
		DownloadListener listener = new DownloadListener() {
			@Override
			public void onDownloaded(int result, String data) {
				l.onResult(result);
				switch (result) {
				case -10000:
					Toast.makeText(context, StringIds.downloadCanceled, Toast.LENGTH_SHORT).show();
					break;
				case 0:
					if (engine.hasVoiceData(context)) {
						ArrayList<String> files = listVoiceFiles(context, dataPrefix);
						if (!files.isEmpty()) {
							for (String f : files) {
								FileUtils.deleteFile(new File(f));
							}
						}
						l.onPrepared();
					} else if (!isVoiceDataReady(context)) {
						Toast.makeText(context, StringIds.downloadFailed, Toast.LENGTH_SHORT).show();
					} else {
						l.onPrepared();
					}
					break;
				default:
					Toast.makeText(context, StringIds.downloadFailed, Toast.LENGTH_SHORT).show();
					break;
				}
				downloadTask = null;
			}
		};
		ServerConfig config = new ServerConfig(VoiceTextEngine.VOICE_BASE_URL, -1, "YOUR_USERNAME", "YOUR_PASSWORD");
		// Each key pairs a data name with the path joined from that name and its prefix.
		Object[] keys = new Object[dataName.length];
		for (int i = 0; i < dataName.length; i++) {
			String f = FileUtils.joinPath(dataName[i], dataPrefix[i]);
			keys[i] = new Pair<String, String>(dataName[i], f);
		}
		downloadTask = new DownloadTask(config, getTemporaryDir(context), listener);
		HttpUtils.execute(downloadTask, keys);
	}
	
	public static void setListener(SpeechCallback l) {
		if (isInitialized()) {
			engine.setListener(l);
		}
	}
	
	public static void setDisabled(boolean disabled) {
		SpeechManager.disabled = disabled;
	}
	
	/**
	 * An empty language falls back to "ja". An unsupported one leaves the previous engine in
	 * place, and the return value still reports whether any engine exists. An exception while
	 * applying settings is swallowed after the engine is created, leaving later settings
	 * unapplied.
	 */
	public static boolean initialize(Context context, String language, BookSettings.TtsSettings settings, EngineListener l) {
		language = (TextUtils.isEmpty(language) ? "ja" : language);
		if (isSupportedLanguage(language)) {
			// The open book's controller, not the one there was when this class was loaded.
			SpeechManager.settings = ReaderController.getInstance();
			currentLanguage = language;
			File dir = new File(getTemporaryDir(context));
			if (!dir.exists()) dir.mkdirs();
			try {
				if (isDownloadableLanguage()) {
					engine = new AndroidTtsEngine(language, l);
					engine.resolveDelimiter(context);
				} else {
					// A user dictionary is used only for Japanese and only when the book names
					// one; the path is resolved through the controller.
					String dict = !TextUtils.isEmpty(settings.getUserDictionary()) && language.equals("ja") ?
							SpeechManager.settings.resolvePath(settings.getUserDictionary()) : null;
					engine = new VoiceTextEngine(context, getTemporaryDir(context), dict, language, l);
				}
				// The settings come as strings; a value that is not a number throws and ends the
				// settings step.
				engine.setPitch(Double.valueOf(settings.getPitch()));
				engine.setSpeed(Double.valueOf(settings.getSpeed()));
				engine.setPhrasePause(Integer.valueOf(settings.getCommaPause()));
				engine.setSentencePause(Integer.valueOf(settings.getEndPause()));
				
				// 再生設定の適用
				if (SpeechManager.settings.getPreferences().getSpeechPlaybackRate() > 0) {
					// The stored playback rate is applied as the engine volume, and only when it
					// is positive.
					setVolume(SpeechManager.settings.getPreferences().getSpeechPlaybackRate());
				}
				int id = SpeechManager.settings.getPreferences().getSpeechSpeaker();
				// Speaker: the book default when the speaker cannot be changed or no preference is
				// stored (-1), otherwise the stored id.
				setSpeakerId(!settings.getChangeableSpeaker() ? Integer.valueOf(settings.getDefaultSpeaker()) : id == -1 ? Integer.valueOf(settings.getDefaultSpeaker()) : id);
			} catch (Exception e) {
				// the result below only reflects whether an engine was created
			}
		}
		return engine != null;
	}
	
	/**
	 * Always returns false; data files are deleted only when an engine exists.
	 */
	public static boolean handleFailure(Context context, FailureListener l) {
		if (isInitialized()) {
			ArrayList<String> items = listDataFiles(context);
			for (String item : items) {
				FileUtils.deleteFile(new File(item));
			}
		}
		if (l != null) {
			l.onFailure();
		}
		Toast.makeText(context, StringIds.speechFailed, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	/**
	 * A null name array counts as complete; dataPrefix must be at least as long as dataName.
	 */
	private static boolean hasAllFiles(Context context, String[] dataName, final String[] dataPrefix) {
		if (dataName != null) {
			for (int i = 0; i < dataName.length; i++) {
				String f = FileUtils.joinPath(dataName[i], dataPrefix[i]);
				File file = new File(getTemporaryDir(context), f);
				if (!file.exists()) {
					return false;
				}
			}
		}
		return true;
	}
	
	private static boolean isSupportedLanguage(String language) {
		boolean result = false;
		for (String lang : supportedLanguages) {
			if (language.equalsIgnoreCase(lang)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	private static ArrayList<String> listVoiceFiles(Context context, final String[] dataPrefix) {
		ArrayList<String> result = new ArrayList<String>();
		for (String p : dataPrefix) {
			File[] files = FileUtils.findFiles(getTemporaryDir(context), p);
			for (File f : files) {
				result.add(f.getAbsolutePath());
			}
		}
		return result;
	}
	
	public static void release() {
		if (engine != null) {
			engine.releaseTrack();
		}
	}
	
	/**
	 * Deleting the data files needs an initialized engine for its prefixes, even when no download
	 * is running.
	 */
	public static void cancelDownload(Context context) {
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		ArrayList<String> items = listDataFiles(context);
		for (String item : items) {
			FileUtils.deleteFile(new File(item));
		}
	}
	
	/**
	 * -1 means no stored choice, so the reader's style default is parsed instead.
	 */
	public static int getSpeakerId() {
		int speakerId = settings.getPreferences().getSpeechSpeaker();
		return speakerId == -1 ? Integer.valueOf(settings.getReader().getStyleSettings().getDefaultSpeaker()) : speakerId;
	}
	
	/**
	 * Downloadable languages always report false here.
	 */
	public static boolean isVoiceDataReady(Context context) {
		return isDownloadableLanguage() ? false : hasAllFiles(context, getDataNames(), getDataPrefixes());
	}
	
	/**
	 * Both Chinese variants map to the same name; an unset language gives "".
	 */
	public static String getLanguageName(Context context) {
		if (!TextUtils.isEmpty(currentLanguage)) {
			int res = -1;
			if (currentLanguage.equalsIgnoreCase("ja")) res = StringIds.languageJapanese;
			else if (currentLanguage.equalsIgnoreCase("en")) res = StringIds.languageEnglish;
			else if (currentLanguage.equalsIgnoreCase("ko")) res = StringIds.languageKorean;
			else if (currentLanguage.equalsIgnoreCase("zh-Hans") || currentLanguage.equalsIgnoreCase("zh-Hant")) res = StringIds.languageChinese;
			else if (currentLanguage.equalsIgnoreCase("th")) res = StringIds.languageThai;
			else if (currentLanguage.equalsIgnoreCase("pt-BR")) res = StringIds.languagePortuguese;
			else if (currentLanguage.equalsIgnoreCase("es")) res = StringIds.languageSpanish;
			else if (currentLanguage.equalsIgnoreCase("id")) res = StringIds.languageIndonesian;
			else if (currentLanguage.equalsIgnoreCase("vi")) res = StringIds.languageVietnamese;
			else return "";
			return context.getString(res);
		}
		return "";
	}
	
	private static String[] getDataNames() {
		return engine.getDataNames();
	}
	
	public static ArrayList<String> listDataFiles(Context context) {
		return listVoiceFiles(context, getDataPrefixes());
	}
	
	private static String[] getDataPrefixes() {
		return engine.getDataPrefixes();
	}
	
	public static double getPitch() {
		return isInitialized() ? engine.getPitch() : 1;
	}
	
	/**
	 * Speakers that are neither female nor male are left out; null when uninitialized or the
	 * engine lists no speakers.
	 */
	public static ArrayList<String> getSpeakerNames(Context context) {
		if (isInitialized()) {
			ArrayList<String> result = new ArrayList<String>();
			VoiceInfo.Speaker[] speakers = engine.getSpeakers();
			if (speakers != null) {
				for (VoiceInfo.Speaker s : speakers) {
					int id = s.isFemale() ? StringIds.speakerFemale : s.isMale() ? StringIds.speakerMale : -1;
					if (id != -1) {
						result.add(context.getString(id));
					}
				}
				return result;
			}
		}
		return null;
	}
	
	public static double getSpeed() {
		return isInitialized() ? engine.getSpeed() : 1;
	}
	
}
