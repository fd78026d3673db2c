package jp.co.dalvozo.opensles;

import java.io.IOException;

/**
 * The audio service's player: one audio file at a time, with a playback rate, completion and
 * error callbacks. Times are in milliseconds.
 */
public interface AudioPlayer {

    interface CompletionListener {
        void onCompletion(AudioPlayer player);
    }

    interface ErrorListener {
        /**
         * Returns true when the error has been handled.
         */
        boolean onError(AudioPlayer player, int what, int extra);
    }

    void setDataSource(String path) throws IOException;

    void prepare() throws IOException;

    void start();

    void pause();

    void seekTo(int milliseconds);

    void reset();

    void release();

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    float getPlaybackRate();

    /**
     * The player reports its own rate bounds, so a caller can keep the value passed to
     * setPlaybackRate within them.
     */
    float getMinPlaybackRate();

    float getMaxPlaybackRate();

    void setPlaybackRate(float rate);

    void setOnCompletionListener(CompletionListener listener);

    void setOnErrorListener(ErrorListener listener);
}
