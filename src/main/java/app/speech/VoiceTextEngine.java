/*
 * Synthesizes speech with per-language native voice classes and streams the PCM through an
 * AudioTrack. The constructor builds the speaker list for the language, reads the encoded voice
 * resource into memory and creates a 16 kHz, mono, 16-bit stream track. resolveDelimiter must run
 * before speakChunk: whenever the chosen voice has changed, it loads that speaker's voice data and
 * an optional user dictionary. speakChunk synthesizes the text once to measure its length, then
 * again to write it to the track in slices, while honoring pause, stop and settings changes.
 * VoiceTextBackend routes every native call by language and, for Japanese, by voice id.
 */
package app.speech;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import app.bitmap.BitmapLoader;
import app.util2.FileUtils;
import jp.co.dalvozo.library.RawResources;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.mecl.font.MrswFontConstants;

import kr.co.voiceware.HIKARI;
import kr.co.voiceware.HONG;
import kr.co.voiceware.HYERYUN;
import kr.co.voiceware.JULIE;
import kr.co.voiceware.RYO;

class VoiceTextEngine extends SpeechEngine {

	// ボイスバイナリID
	private int voiceIndex = 0;
	/**
	 * -1 means nothing is loaded, so the first resolveDelimiter always loads voice data, and a
	 * failed load resets it to force a retry.
	 */
	private int loadedVoiceIndex = - 1;
	// ボイス設定
	private VoiceInfo config2 = null;
	// ユーザー辞書パス
	private String userDictPath;
	// ボイスデータ
	private byte[] voiceData = null;

	// VoiceText ベースURL: the voice folder of the content server that the app's settings name
	static final String VOICE_BASE_URL = MrswFontConstants.contentServerUrl() + "/voice";
    /**
     * Directory that resolvePath joins file names onto; the voice data paths and the user
     * dictionary copy are built there.
     */
    private final String language2;
    private final VoiceTextBackend backend;

    /**
     * Keeps the language code and the selected voice id; each method picks its class by language
     * and, for Japanese, by voice id 0 or 1. A Japanese voice id outside 0–1 falls through to the
     * default result: -4 from loadUserDict, 11 from loadTtsData, null from textToBuffer, -101 from
     * getSynthesisStatus.
     */
    private static class VoiceTextBackend {

        private int voiceId = - 1;
        private final String language;

        VoiceTextBackend(String language) {
            super();
            this.language = language;
        }

        int loadUserDict(int flag, String dict) {
            // Any dictionary already loaded under the same flag is released before the new one
            // loads.
            unloadUserDict(flag);
            if(language.equalsIgnoreCase("ja")) {
                switch (voiceId) {
                    case 0:
                        return HIKARI.LOADUserDict(flag, dict);
                    case 1:
                        return RYO.LOADUserDict(flag, dict);
                }
            } else if(language.equalsIgnoreCase("en")) {
                return JULIE.LOADUserDict(flag, dict);
            } else if(language.equalsIgnoreCase("ko")) {
                return HYERYUN.LOADUserDict(flag, dict);
            } else if(language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
                return HONG.LOADUserDict(flag, dict);
            }
            return -4;
        }

        /**
         * A result of 0 means the voice loaded, as checkVoiceModel reads it.
         */
        int loadTtsData(String voiceName, byte[] data) {
            if(language.equalsIgnoreCase("ja")) {
                switch (this.voiceId) {
                    case 0:
                        return HIKARI.LOADTTS(voiceName, data);
                    case 1:
                        return RYO.LOADTTS(voiceName, data);
                }
            } else if(language.equalsIgnoreCase("en")) {
                return JULIE.LOADTTS(voiceName, data);
            } else if(language.equalsIgnoreCase("ko")) {
                return HYERYUN.LOADTTS(voiceName, data);
            } else if(language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
                return HONG.LOADTTS(voiceName, data);
            }
            return 11;
        }

        void flushSynthesis() {
            // Passes null text with flag 2; speakChunk calls this only when its playback loop
            // exits on a stop or a settings change.
            textToBuffer(null, 2);
        }

        void setCommaPause(int commaPauseMsec) {
            if(language.equalsIgnoreCase("ja")) {
                switch (voiceId) {
                    case 0:
                        HIKARI.SetCommaPause(commaPauseMsec);
                        break;
                    case 1:
                        RYO.SetCommaPause(commaPauseMsec);
                }
            } else if(language.equalsIgnoreCase("en")) {
                JULIE.SetCommaPause(commaPauseMsec);
            } else if(language.equalsIgnoreCase("ko")) {
                HYERYUN.SetCommaPause(commaPauseMsec);
            } else if(language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
                HONG.SetCommaPause(commaPauseMsec);
            }
        }

        void setProsody(int pitch, int speed, int volume, int pause) {
            if(language.equalsIgnoreCase("ja")) {
                switch (voiceId) {
                    case 0:
                        HIKARI.SetPitchSpeedVolumePause(pitch, speed, volume, pause);
                        break;
                    case 1:
                        RYO.SetPitchSpeedVolumePause(pitch, speed, volume, pause);
                }
            } else if(language.equalsIgnoreCase("en")) {
                JULIE.SetPitchSpeedVolumePause(pitch, speed, volume, pause);
            } else if(language.equalsIgnoreCase("ko")) {
                HYERYUN.SetPitchSpeedVolumePause(pitch, speed, volume, pause);
            } else if(language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
                HONG.SetPitchSpeedVolumePause(pitch, speed, volume, pause);
            }
        }

        byte[] textToBuffer(String text, int flag) {
            if(language.equalsIgnoreCase("ja")) {
                switch (voiceId) {
                    case 0:
                        return HIKARI.TextToBuffer(HIKARI.e, text, flag, - 1, - 1, - 1, - 1, 1, - 1);
                    case 1:
                        return RYO.TextToBuffer(RYO.e, text, flag, - 1, - 1, - 1, - 1, 1, - 1);
                }
            } else if(language.equalsIgnoreCase("en")) {
                return JULIE.TextToBuffer(JULIE.e, text, flag, - 1, - 1, - 1, - 1, 1, - 1);
            } else if(language.equalsIgnoreCase("ko")) {
                return HYERYUN.TextToBuffer(HYERYUN.e, text, flag, - 1, - 1, - 1, - 1, 1, - 1);
            } else if(language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
                return HONG.TextToBuffer(HONG.e, text, flag, - 1, - 1, - 1, - 1, 1, - 1);
            }
            return null;
        }

        int getSynthesisStatus() {
            if(language.equalsIgnoreCase("ja")) {
                switch (voiceId) {
                    case 0:
                        return HIKARI.TextToBufferRTN();
                    case 1:
                        return RYO.TextToBufferRTN();
                }
            } else if(language.equalsIgnoreCase("en")) {
                return JULIE.TextToBufferRTN();
            } else if(language.equalsIgnoreCase("ko")) {
                return HYERYUN.TextToBufferRTN();
            } else if(language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
                return HONG.TextToBufferRTN();
            }
            return -101;
        }

        int unloadUserDict(int flag) {
            if(language.equalsIgnoreCase("ja")) {
                switch (voiceId) {
                    case 0:
                        return HIKARI.UNLOADUserDict(flag);
                    case 1:
                        return RYO.UNLOADUserDict(flag);
                }
            } else if(language.equalsIgnoreCase("en")) {
                return JULIE.UNLOADUserDict(flag);
            } else if(language.equalsIgnoreCase("ko")) {
                return HYERYUN.UNLOADUserDict(flag);
            } else if(language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
                return HONG.UNLOADUserDict(flag);
            }
            return -4;
        }

        void unloadTts() {
            if(language.equalsIgnoreCase("ja")) {
                switch (voiceId) {
                    case 0:
                        HIKARI.UNLOADTTS();
                        break;
                    case 1:
                        RYO.UNLOADTTS();
                }
            } else if(language.equalsIgnoreCase("en")) {
                JULIE.UNLOADTTS();
            } else if(language.equalsIgnoreCase("ko")) {
                HYERYUN.UNLOADTTS();
            } else if(language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
                HONG.UNLOADTTS();
            }
        }

        void setVoiceId(int index) {
            voiceId = index;
        }

        String getLanguageCode() {
            if(language.equalsIgnoreCase("ja")) {
                return "ja";
            }
            if(language.equalsIgnoreCase("en")) {
                return "en";
            }
            if(language.equalsIgnoreCase("ko")) {
                return "ko";
            }
            if(language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
                // Both Chinese variants share one code, which createConfigForLanguage expects as
                // "zh". Any other language yields "unknown", which gets a config with no speakers.
                return "zh";
            }
            return "unknown";
        }

        String[] getDataFileNames() {
            if (language.equalsIgnoreCase("ja")) {
                return new String[]{
                        "tts_single_db_hikari.vtdb",
                        "tts_single_db_ryo.vtdb"
                };
            } else if (language.equalsIgnoreCase("en")) {
                return new String[]{
                        "tts_single_db_julie.vtdb"
                };
            } else if (language.equalsIgnoreCase("ko")) {
                return new String[]{
                        "tts_single_db_hyeryun.vtdb"
                };
            } else if (language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
                return new String[]{
                        "tts_single_db_hong.vtdb"
                };
            }
            return null;
        }

        /**
         * Every supported language reads the same raw resource. 0 makes openRawResource throw
         * Resources.NotFoundException, which readRawResource turns into null.
         */
        int getVoiceResourceId() {
            if(language.equalsIgnoreCase("ja")) {
                return RawResources.voiceData;
            }
            if(language.equalsIgnoreCase("en")) {
                return RawResources.voiceData;
            }
            if(language.equalsIgnoreCase("ko")) {
                return RawResources.voiceData;
            }
            if(language.equalsIgnoreCase("zh-Hans") || language.equalsIgnoreCase("zh-Hant")) {
                return RawResources.voiceData;
            }
            return 0;
        }

    }
    // コンストラクタ
	VoiceTextEngine(Context context, String dataPathLang, String userdic, String languageCode, EngineListener listener) {
		super(listener);
        backend = new VoiceTextBackend(languageCode);
		language2 = dataPathLang;
		userDictPath = userdic;
		// createConfigForLanguage always returns a non-null config of the expected type.
		// Construction therefore stops early, without voice data or audioTrack, only when the
		// language has no speaker list.
		language = languageCode;
		// ボイス設定を作成
		if ((config2 = createConfigForLanguage(backendLanguage())) == null || ! TextUtils.equals(config2.type, "voicetext") || config2.speakers == null)
			return; // この言語は未対応
		// ボイスを設定
		if(config2.speakers.length > 0) {
			// Starts with the first speaker; setSpeakerId can change voiceIndex later.
			backend.setVoiceId(config2.speakers[0].index);
		}
		// 旧ボイス開放
		try {
			// Any Error from the native unload ends construction, leaving voiceData null and no
			// audio track.
			backend.unloadTts();
		} catch (Error e) {
			return;
		}
		// 新ボイスデータを読み込み
		if ((voiceData = readRawResource(context, backend.getVoiceResourceId())) == null)
			return; // ボイスデータが存在しない
		// AudioTrack を構築 (バッファは最低16000バイト)
		final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
		// The minimum buffer is raised to 16000 bytes, which is half a second at 16000 samples per
		// second × 2 bytes; for example, a reported minimum of 4096 becomes 16000.
		int bufferSizeInBytes = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AUDIO_FORMAT);
		if (bufferSizeInBytes < 16000)
			bufferSizeInBytes = 16000;
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AUDIO_FORMAT, bufferSizeInBytes, AudioTrack.MODE_STREAM);
	}

	// データパスを作成
	private String resolvePath(String fname) {
		return FileUtils.joinPath(language2, fname);
	}

	// リソースを読み取る
	private byte[] readRawResource(Context context, int resId) {
		InputStream stream = null;
		ByteArrayOutputStream output = null;
		try {
			// The resource is decoded through decodeMcryptStreamToStream into memory. An empty
			// result gives null; otherwise one 0 byte is appended after the decoded bytes.
			stream = context.getResources().openRawResource(resId);
			output = new ByteArrayOutputStream();
			MrswMeCLSupporter.decodeMcryptStreamToStream(stream, output);
			if (output.size() == 0)
				return null;
			output.write(0);
			return output.toByteArray();
		} catch (Resources.NotFoundException e) {
			return null;
		} finally {
			FileUtils.closeQuietly(output);
			FileUtils.closeQuietly(stream);
		}
	}

	// ボイスデータ設定を作成
	private static VoiceInfo createConfigForLanguage(String language) {
		// Always returns a config typed "voicetext"; for any language but ja, en, ko or zh,
		// speakers stays null.
		VoiceInfo config = new VoiceInfo();
		config.type = "voicetext";

		if (language.equals("ja")) {
			config.speakers = new VoiceInfo.Speaker[2];
			// A speaker index serves as the Japanese voice id and, in checkVoiceModel, as an array
			// position, so each index must equal its position here.
			config.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_ja01.dat", "Female", "HIKARI");
			config.speakers[1] = new VoiceInfo.Speaker(1, "3.11.15.0_ja02.dat", "Male", "RYO");
		}
		else if (language.equals("en")) {
			config.speakers = new VoiceInfo.Speaker[1];
			config.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_en01.dat", "Female", null);
		}
		else if (language.equals("ko")) {
			config.speakers = new VoiceInfo.Speaker[1];
			config.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_ko01.dat", "Female", null);
		}
		else if (language.equals("zh")) {
			config.speakers = new VoiceInfo.Speaker[1];
			config.speakers[0] = new VoiceInfo.Speaker(0, "3.11.15.0_zh01.dat", "Female", null);
		}
		return config;
	}

	// VoiceTextエラーコードを変換
	private int mapErrorCode(int code) {
		// Statuses -5, -4, 0 and 1 count as a normal end and map to 0; anything else, such as -101
		// for an unhandled language, maps to -1.
		switch (code) {
		case -5:
		case -4:
		case 0:
		case 1:
			return 0;
		default:
			return -1;
		}
	}

	// ボイスデータのロケール文字列を取得
	private String backendLanguage() {
		return backend.getLanguageCode();
	}

	// ボイスIDを取得 (VoiceText用)
	private int currentVoiceId() {
		// Returns the selected speaker's index, or -1 when there is no config or voiceIndex is out
		// of range.
		return ((config2 != null) && (config2.speakers != null) && (voiceIndex >= 0) && (voiceIndex < config2.speakers.length)) ?
					config2.speakers[voiceIndex].index : - 1;
	}

	private String userDictFileName() {
		// For example, "ja_userdictionary.csv" for Japanese and "zh_userdictionary.csv" for either
		// Chinese variant.
		return String.format("%s_%s", backendLanguage(), "userdictionary.csv");
	}
	private boolean checkVoiceModel() {
		try {
			// Returns true only when loadTtsData reports 0; any exception, such as a -1 speaker id
			// used as a position, gives false.
			String path = resolvePath(config2.speakers[currentVoiceId()].datFile);
			if (backend.loadTtsData(path, voiceData) == 0)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	// ユーザー辞書を読み込む
	private boolean loadUserDictionary() {
		if (! TextUtils.isEmpty(userDictPath)) {
			try {
				String path = resolvePath(userDictFileName());
				// Success here is a result of 1, unlike the 0 that loadTtsData uses; exceptions
				// count as failure.
				if (backend.loadUserDict(1, path) == 1)
					return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	// ユーザー辞書をコピー
	private boolean copyUserDictionary() {
		if (! TextUtils.isEmpty(userDictPath)) {
			InputStream input = null;
			FileOutputStream output = null;
			try {
				String path = resolvePath(userDictFileName());
				// Copies the source at userDictPath, opened through BitmapLoader, over the file in
				// the data directory.
				input = BitmapLoader.getInstance().openStream(userDictPath);
				output = new FileOutputStream(path);
				FileUtils.copyStream(input, output);
				return true;
			} catch (IOException e) {
				// コピーに失敗したらユーザー辞書を使わない
				userDictPath = null;
			} finally {
				FileUtils.closeQuietly(output);
				FileUtils.closeQuietly(input);
			}
		}
		return false;
	}


	@Override
	VoiceInfo.Speaker[] getSpeakers() {
		return (config2 != null) ? config2.speakers : null;
	}

	@Override
	boolean hasVoiceData(Context context) {
		return false;
	}

	@Override
	String[] getDataNames() {
		if ((config2 != null) && (config2.speakers != null)) {
			String[] names = new String[config2.speakers.length];
			for (int i = 0; i < config2.speakers.length; i++) {
				names[i] = config2.speakers[i].datFile;
			}
			return names;
		}
		return null;
	}

	@Override
	String[] getDataPrefixes() {
		// Gives the data file names for the language: two for Japanese, one for each other group,
		// and null otherwise.
		return backend.getDataFileNames();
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
		return true; // 常にアクティブ
	}

	@Override
	void releaseTrack() {
		super.releaseTrack();

		// データ解放
		try {
			// Runs after the base release; Errors from native unloading are ignored.
			backend.unloadTts();
			backend.unloadUserDict(1);
		} catch (Error e) {
		}
	}

	@Override
	int resolveDelimiter(Context context) {
		super.resolveDelimiter(context);

		// ボイス変更時は更新
		if (loadedVoiceIndex != voiceIndex) {
			// The old voice and dictionary are released before the voice id changes, since the
			// backend dispatches by the current id.
			backend.unloadTts();
			backend.unloadUserDict(1);

			// 新しいボイスを選択
			loadedVoiceIndex = voiceIndex;
			backend.setVoiceId(currentVoiceId());

			// ボイスデータをロード
			if (! checkVoiceModel()) {
				// Reset to -1 so the next call tries again; the caller receives -5.
				loadedVoiceIndex = - 1;
				return -5;
			} else if (copyUserDictionary()) { // 辞書を読み直し
				loadUserDictionary();
			}
		}
		return 0;
	}

	@Override
	int speakChunk(String text, int waitTime) {
		// Holds this object's lock for the whole synthesis and playback, so concurrent speakChunk
		// calls run one after another.
		synchronized (this) {
			// Japanese text is converted to Shift_JIS and back, dropping one trailing 0 byte if
			// the converter adds it. A null conversion or a missing charset ends the chunk with 0
			// and no sound.
			if (backend.language.equalsIgnoreCase("ja")) {
				byte[] bytes = MrswMeCLSupporter.unicodeToSJIS(text);
				if (bytes == null) {
					return 0;
				}
				try {
					int length = bytes.length;
					if (bytes[bytes.length - 1] == 0) {
						length -= 1;
					}
					text = new String(bytes, 0, length, "Shift_JIS");
				} catch (UnsupportedEncodingException e) {
					return 0;
				}
			}

			synchronized (this) {
				// 発声パラメータを適用
				settingsChanged = false;
				// Factors become percentages: pitch 1.0 → 100, volume 0.8 → 80, speed 1.25 → 125.
				// waitTime goes in as the pause and phrasePause as the comma pause.
				int intPitch = Math.round((float) pitch * 100);
				int intVolume = Math.round((float) volume * 100);
				int intSpeed = Math.round((float) speed * 100);
				backend.setProsody(intPitch, intSpeed, intVolume, waitTime);
				backend.setCommaPause(phrasePause);
				// 全体の発声時間を計算
				int state = 0;
				int totalDuration = 0;
				// The first textToBuffer call uses flag 0 and later calls use flag 1, looping
				// until the status reads 1; a null buffer returns the mapped status instead.
				int measureFlag = 0;
				byte[] audioData = null;
				while (state != 1) {
					audioData = backend.textToBuffer(text, measureFlag);
					state = backend.getSynthesisStatus();
					if (audioData == null) {
						return mapErrorCode(state); // エラーまたは停止
					}
					// Audio runs at 32000 bytes per second at 16 kHz, 16-bit mono, so an 8000-byte
					// buffer adds 250 ms. The division truncates per buffer, so a 31-byte buffer
					// adds 0.
					totalDuration += (audioData.length * 1000) / 32000;
					measureFlag = 1;
				}
				// Publishes the measured total in currentDurationMs; an empty result returns
				// before anything is written.
				currentDurationMs = totalDuration;
				if (totalDuration <= 0)
					return 0; // 即終了

				// Playback synthesizes the text again from the start, with flag 0 then 1,
				// refilling audioData each time the previous buffer has been fully written.
				int offset = 0;
				int length = 0;
				int writeSize = 0;
				int voiceState = 0; // 合成ステータス (1:終了)
				int playFlag = 0;
				while (! stopped) { // 停止リクエストされるまで
					// 設定が変わったらループを抜ける
					if (settingsChanged)
						break;

					// While paused, the loop sleeps 100 ms per pass without writing, so stop and
					// settings changes are still checked.
					if (paused) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						continue;
					}
					// バッファを使い切った
					if (offset >= length) {
						// The last buffer has already been written when this branch returns, after
						// a further waitTime pause.
						if (voiceState == 1) {
							try {
								Thread.sleep(waitTime);
							} catch (InterruptedException e) {
							}
							return 0; // 全発声完了
						} else {
							audioData = backend.textToBuffer(text, playFlag);
							voiceState = backend.getSynthesisStatus();
							if (audioData == null) {
								return mapErrorCode(voiceState); // 発声中断
							}
							offset = 0;
							length = audioData.length;
						}
					}
					writeSize = length - offset;
					// Writes at most 4000 bytes (125 ms of audio) per pass, so the flags are
					// rechecked often; a 10000-byte buffer goes out as 4000, 4000 and 2000.
					if (writeSize >= 4000) { // 4000ずつ書き込み
						writeSize = 4000;
					}
					if (audioTrack != null) {
						audioTrack.write(audioData, offset, writeSize);
					}
					offset += writeSize;
					playFlag = 1;
				}
				backend.flushSynthesis(); // 残りのバッファをクリア
				return 0;
			}
		}
	}

	@Override
	void setSpeakerId(int speakerId) {
		// Finds the speaker whose index equals speakerId. No match leaves voiceIndex unchanged; a
		// change is picked up by the next resolveDelimiter.
		if ((config2 != null) && (config2.speakers != null)) {
			for (int i = 0; i < config2.speakers.length; i++) {
				if (config2.speakers[i].index == speakerId) {
					voiceIndex = i;
					break;
				}
			}
		}
	}
}
