/*
 * Stop, release and toggle operations that MovieView implements for playback control.
 */
package jp.co.dalvozo.viewer;

interface PlaybackControl {
    public abstract boolean stop();

    public abstract void release();

    public abstract boolean togglePlayback();
}
