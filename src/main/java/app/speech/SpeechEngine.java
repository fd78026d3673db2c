/*
 * Plays text-to-speech over the text held by the MrswMeCLSupporter singleton. startSpeech launches
 * a background thread running playbackRunnable, which walks the text in segments bounded by the
 * language's sentence delimiter. It hands each segment to the subclass's speakChunk and uses the
 * returned code to choose the next step. Listener callbacks are posted to the Handler created with
 * the engine, so they run on that Handler's thread. The started, paused and stopped flags are
 * shared between that thread and the playback thread. While unbounded playback runs, a poll every
 * 200 reports a character position estimated from the AudioTrack's playback head; subclasses
 * supply synthesis, voice data and speakers.
 */
package app.speech;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.text.TextUtils;

import jp.co.dalvozo.mecl.MrswMeCLSupporter;

abstract class SpeechEngine {
	
	EngineListener config = null;
	
	double volume = 1.0;
	double pitch = 1.0;
	double speed = 1.0;
	
	/**
	 * Passed to speakChunk with every normal segment (a shortened retry passes 0 instead);
	 * setSentencePause keeps it within 0..5000.
	 */
	int sentencePause = 800;
	int phrasePause = 300;

	String language;
	AudioTrack audioTrack = null;

	/**
	 * started is set when the playback thread is launched and cleared, together with paused and
	 * stopped, only by resetState or the end-of-playback runnable the thread posts.
	 */
	private boolean started = false;
	protected boolean paused = false;
	protected boolean stopped = false;
	/**
	 * Set by setVolume; the playback loop checks it after each chunk and restarts from the
	 * estimated current position.
	 */
	protected boolean settingsChanged = false;
	
	/**
	 * Filled by resolveDelimiter, which startSpeech calls before the thread starts, because
	 * findText needs it.
	 */
	private String sentenceDelimiter = null;
	
	/**
	 * Set by startSpeech: endIndex is the requested end plus 2, and bounded (the loop flag) makes
	 * the loop stop once the next segment passes endIndex and clip segment ends to it.
	 */
	private int startIndex = -1;
	private int endIndex = -1;
	private boolean bounded = false;
	
	/**
	 * markStart and lastCharPos decide the mark reported with prosody changes; currentIndex and
	 * currentLength describe the segment being spoken.
	 */
	private int markStart = -1;
	private int lastCharPos = -1;
	private int currentIndex = -1;
	private int currentLength = -1;
	/**
	 * Playback head at the start of the current segment; -1 when no segment is timed.
	 */
	private int playbackOffset = -1;
	/**
	 * Stays -1 until a subclass records the spoken length of the segment; getCurrentCharPosition
	 * uses it to interpolate.
	 */
	protected int currentDurationMs = -1;
	
	private SpeechCallback listener = null;
	private Handler handler = new Handler();
	private DelayedStart pendingTask = null;
	private Thread playbackThread = null;
	private final Runnable playbackRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioTrack != null) {
				audioTrack.flush();
				audioTrack.play();
			}
			int start = startIndex;
			int searchFrom = startIndex;

			int[] range = new int[2];
			int[] buffer = new int[1];
			int end = 0;
			int next = -1;
			boolean shortening = false;
			boolean plainText = false;
			boolean firstSpeech = true;
			// Speaks the text segment by segment; depending on the result of speakChunk a segment
			// is retried shorter, re-read without substitution handling, or the next one follows.
			while (true) {
				String text = null;
				int textLen = 0;
				while (true) {
					segment: {
						// When the range is exhausted (a negative start, or next past endIndex
						// while bounded), the block is skipped and control drops to the stop
						// sequence below.
						if ((!bounded || next <= endIndex) && start >= 0) {
							if (shortening) {
								// Shortens the segment by about a quarter, rounded down to an even
								// step of at least 2. Example: start 100, end 130 gives 30/2/2*2 =
								// 14, so end becomes 116. With a gap of 3, the step 0 is raised to
								// 2.
								int step = (end - start) / 2 / 2 * 2;
								if (step < 2) step = 2;
								end -= step;
								next = end;
							} else {
								range[0] = -1;
								range[1] = -1;
								// findText searches for the delimiter from searchFrom, fills range
								// with the bounds it found and returns the position used as the
								// next segment's start.
								next = MrswMeCLSupporter.getInstance().findText(sentenceDelimiter, searchFrom, range);
								String readableText = MrswMeCLSupporter.getInstance().getReadableText(start, range[1], firstSpeech, null);
								// A segment with nothing readable is skipped without being spoken.
								if (readableText == null) {
									start = next;
									searchFrom = start;
									continue;
								}
								int prosodyEnd = readableText.length();
								// A trailing space is left out of the length given to getCharPos.
								if (readableText.endsWith(" ")) prosodyEnd--;
								int charPos = MrswMeCLSupporter.getInstance().getCharPos(start, prosodyEnd);
								if (charPos != -1) {
									// The mark only moves forward when this segment's position
									// lies beyond the end of the previously handled segment.
									if (lastCharPos < charPos) {
										markStart = start;
									}
									if (listener != null) {
										final int markPos = markStart;
										final int prosodyPos = charPos;
										handler.post(new Runnable() {
											@Override
											public void run() {
												if (listener != null) {
													listener.onProsodyChanged(markPos, prosodyPos);
												}
											}
										});
									}
								}
								end = range[1];
								if (bounded && (end < 0 || end > endIndex)) end = endIndex;
								// A segment reaching limitIndex leaves the block without text,
								// which ends playback; a negative limitIndex disables the check.
								if (limitIndex >= 0 && end >= limitIndex) {
									break segment;
								}
							}
							if (!plainText) {
								range[0] = start;
								range[1] = end;
								// Keeps the next start at least 2 past the segment end. Example:
								// end 50 with next 49 makes next 52.
								if (next >= 0 && next < end + 2) {
									next = end + 2;
								}
								// The variant that takes buffer returns the length to record in
								// buffer[0], and textLen takes that value.
								text = MrswMeCLSupporter.getInstance().getReadableText(range[0], range[1], firstSpeech, buffer);
								textLen = buffer[0];
								if (text != null) {
									int subStart = text.indexOf("<VTML_SUB ");
									int subEnd = text.indexOf("</VTML_SUB>");
									// A closing substitution tag before any opening one makes the
									// marked-up text unusable, so the segment is fetched again
									// without the buffer and measured by its string length.
									boolean mismatch = subEnd >= 0 && (subStart < 0 || subStart > subEnd);
									if (mismatch) {
										text = MrswMeCLSupporter.getInstance().getReadableText(range[0], range[1], firstSpeech, null);
										textLen = text.length();
									} else {
										int openPos = text.lastIndexOf("<VTML_SUB ");
										if (openPos >= 0 && text.indexOf("</VTML_SUB>", openPos + 10) < 0) {
											// the substitution tag is not closed yet; search further
											searchFrom = next;
											continue;
										}
									}
								}
							} else {
								// Plain-text mode (set after speakChunk returned 2) always fetches
								// without the buffer.
								text = MrswMeCLSupporter.getInstance().getReadableText(start, end, firstSpeech, null);
								textLen = text != null ? text.length() : 0;
							}
							lastCharPos = end;
							// An empty segment is skipped, and firstSpeech is cleared anyway so
							// later fetches are not treated as the first.
							if (TextUtils.isEmpty(text)) {
								start = next;
								searchFrom = start;
								firstSpeech = false;
								continue;
							}
							firstSpeech = false;
						}
					}
					if (text != null) {
						currentIndex = start;
						currentLength = textLen;
						if (audioTrack != null) {
							playbackOffset = audioTrack.getPlaybackHeadPosition();
						}
						currentDurationMs = -1;
						// Blocks until the chunk is handled; a shortened retry gets no trailing
						// pause.
						int speakResult = speakChunk(text, shortening ? 0 : sentencePause);
						if (!stopped) {
							// After a settings change, speech resumes from the estimated spoken
							// position with every retry mode reset.
							if (settingsChanged) {
								next = getCurrentCharPosition();
								shortening = false;
								plainText = false;
								firstSpeech = true;
								startIndex = next;
								start = next;
								searchFrom = start;
								break;
							}
							boolean proceed = true;
							// Result codes: 0 moves to the next segment; 1 retries the same start
							// with a shorter end; 2 retries once in plain-text mode and then skips
							// the segment; any other code ends playback.
							switch (speakResult) {
							case 0:
								start = next;
								shortening = false;
								plainText = false;
								break;
							case 1:
								shortening = true;
								firstSpeech = true;
								break;
							case 2:
								if (!plainText) {
									plainText = true;
									firstSpeech = true;
								} else {
									start = next;
								}
								break;
							default:
								start = next;
								proceed = false;
								break;
							}
							// startIndex follows each new segment start, so position estimates and
							// progress reports count from it; breaking out also resets text for
							// the next segment.
							if (proceed) {
								next = start;
								startIndex = next;
								searchFrom = start;
								break;
							}
						}
					}
					// Reached when stopped is set, when speakChunk returns an unknown code, or
					// when the range is exhausted.
					if (audioTrack != null) {
						audioTrack.flush();
						audioTrack.stop();
					}
					// The flags are reset on the Handler's thread, so the listener's stop callback
					// and the next startSpeech see a consistent state.
					handler.post(new Runnable() {
						@Override
						public void run() {
							playbackOffset = -1;
							currentDurationMs = -1;
							started = false;
							paused = false;
							stopped = false;
							notifyStopped();
						}
					});
					return;
				}
			}
		}
	};
	
	private boolean polling = false;
	/**
	 * Reschedules itself every 200 until polling is cleared, reporting progress each time.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			reportProgress();
			if (polling) {
				handler.postDelayed(pollRunnable, 200);
			}
		}
	};
	
	/**
	 * Holds the arguments of a startSpeech call that had to wait for a stop to finish.
	 */
	private class DelayedStart implements Runnable {
		private final Context context;
		private final int startIndex;
		private final int endIndex;
		private final boolean loop;
		
		public DelayedStart(Context context, int start, int end, boolean loop) {
			this.context = context;
			this.startIndex = start;
			this.endIndex = end;
			this.loop = loop;
		}

		@Override
		public void run() {
			startSpeech(context, startIndex, endIndex, loop);
		}
	}
	
	private int limitIndex = -1;

	SpeechEngine(EngineListener config) {
		this.config = config;
	}
	
	/**
	 * Polling is stopped without removing the queued poll, so one more progress report can still
	 * run.
	 */
	private void notifyReady() {
		stopPolling(false);
		if (listener != null) {
			listener.onReady();
		}
	}
	
	/**
	 * Progress polling runs only for unbounded playback.
	 */
	private void notifyStarted() {
		if (!bounded) {
			startPolling();
		}
		if (listener != null) {
			listener.onDone();
		}
	}
	
	private void notifyStopped() {
		stopPolling(true);
		resetState();
		if (listener != null) {
			listener.onUnavailable();
		}
	}
	
	private void cancelPendingTask() {
		if (pendingTask != null) {
			handler.removeCallbacks(pendingTask);
			pendingTask = null;
		}
	}
	
	private void startPolling() {
		polling = true;
		handler.removeCallbacks(pollRunnable);
		handler.post(pollRunnable);
	}
	
	/**
	 * With an AudioTrack, a report is sent only once the head has moved since the segment began
	 * and a valid position is known; without one, the segment start is reported.
	 */
	private void reportProgress() {
		if (listener != null) {
			if (audioTrack != null) {
				if (audioTrack.getPlaybackHeadPosition() != playbackOffset) {
					int position = getCurrentCharPosition();
					if (position >= 0) {
						listener.onErrorCode(position);
					}
				}
			} else {
				listener.onErrorCode(startIndex);
			}
		}
	}
	
	private void resetState() {
		markStart = -1;
		lastCharPos = -1;
		playbackOffset = -1;
		currentDurationMs = -1;
		started = false;
		paused = false;
		stopped = false;
	}
	
	private void stopPolling(boolean remove) {
		polling = false;
		if (remove) {
			handler.removeCallbacks(pollRunnable);
		}
	}
	
	/**
	 * Retries the start after 200 while a stop is still finishing; cancelPendingTask drops it.
	 */
	private void scheduleRestart(Context context, int start, int end, boolean loop) {
		pendingTask = new DelayedStart(context, start, end, loop);
		handler.postDelayed(pendingTask, 200);
	}
	
	public abstract double getSpeed();

	public abstract double getPitch();

	/**
	 * Before the segment duration is known, the position is currentIndex minus 2, or -1 if that
	 * falls before startIndex. Otherwise the elapsed time is (head - playbackOffset) * 1000 /
	 * 16000 + 100, and the offset scales currentLength by elapsed / duration. Example: 8000
	 * samples gives 600; with a duration of 1200 and length 40, the offset is 20 and
	 * getCharPos(currentIndex, 20) is returned.
	 */
	public int getCurrentCharPosition() {
		if (currentDurationMs < 0) {
			int pos = currentIndex - 2;
			if (pos >= startIndex) return pos;
			return -1;
		}
		long sampleCount = 0;
		int rate = 16000;
		if (audioTrack != null && playbackOffset != -1) {
			int head = audioTrack.getPlaybackHeadPosition();
			sampleCount = (head - playbackOffset) * 1000 / rate + 100;
		}
		if (sampleCount < 0) sampleCount = 0;
		int offset = 0;
		if (currentDurationMs > 0) {
			if (sampleCount < currentDurationMs) {
				offset = (int) (currentLength * sampleCount / currentDurationMs);
			} else {
				offset = currentLength;
			}
		}
		int result = currentIndex;
		if (offset > 0) {
			result = MrswMeCLSupporter.getInstance().getCharPos(currentIndex, offset);
		}
		return result;
	}

	abstract VoiceInfo.Speaker[] getSpeakers();

	public double getVolume() {
		return volume;
	}
	
	protected abstract boolean isSpeechActive();

	public boolean isPaused() {
		return paused;
	}

	public boolean isPlaying() {
		return started && !paused;
	}

	/**
	 * Cancels any delayed start first; it has effect only while started and not already stopping.
	 */
	public void pauseSpeech() {
		cancelPendingTask();
		if (stopped) return;
		if (started) {
			paused = true;
			notifyReady();
		}
	}
	
	void releaseTrack() {
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
		playbackThread = null;
	}

	/**
	 * Only raises stopped; the playback thread sees it after the current chunk and runs its stop
	 * sequence.
	 */
	public void stopSpeech() {
		cancelPendingTask();
		if (stopped) return;
		if (started) {
			stopped = true;
			notifyReady();
		}
	}

	/**
	 * Picks the sentence delimiter from language, for example "ja" gives "。", and returns 0.
	 * language must be set, because a switch on a null string throws.
	 */
	int resolveDelimiter(Context context) {
		String delimiter = null;
		switch (language) {
		case "zh-Hans":
		case "zh-Hant":
		case "ja":
			delimiter = "。";
			break;
		case "th":
			delimiter = " ";
			break;
		default:
			delimiter = ". ";
			break;
		}
		sentenceDelimiter = delimiter;
		return 0;
	}

	abstract int speakChunk(String text, int sentencePause);

	void setPitch(double pitch) {
		this.pitch = pitch;
	}

	void setPhrasePause(int pause) {
		phrasePause = pause;
	}

	/**
	 * While a stop is pending, the request is retried later. While playing, it only resumes a
	 * pause. Otherwise it starts a new playback thread.
	 */
	public void startSpeech(Context context, int start, int end, boolean loop) {
		cancelPendingTask();
		if (stopped) {
			scheduleRestart(context, start, end, loop);
		} else if (started) {
			if (paused) {
				paused = false;
				notifyStarted();
			}
		} else {
			if (resolveDelimiter(context) == 0) {
				// 再生開始
				startIndex = start;
				endIndex = end + 2;
				bounded = loop;
				currentIndex = start;
				started = true;
				paused = false;
				notifyStarted();
				playbackThread = new Thread(playbackRunnable);
				playbackThread.start();
			} else {
				notifyStopped();
			}
		}
	}

	void setListener(SpeechCallback listener) {
		this.listener = listener;
	}

	/**
	 * Only an actual change flags the running loop to restart.
	 */
	void setVolume(double volume) {
		if (this.volume != volume) {
			this.volume = volume;
			settingsChanged = true;
		}
	}

	/**
	 * Example: 7000 is stored as 5000 and -5 as 0.
	 */
	void setSentencePause(int pause) {
		sentencePause = pause;
		if (sentencePause < 0) {
			sentencePause = 0;
		} else if (sentencePause > 5000) {
			sentencePause = 5000;
		}
	}

	abstract boolean hasVoiceData(Context context);

	abstract String[] getDataNames();

	void setSpeed(double speed) {
		this.speed = speed;
	}

	abstract void setSpeakerId(int speakerId);

	abstract String[] getDataPrefixes();
}
