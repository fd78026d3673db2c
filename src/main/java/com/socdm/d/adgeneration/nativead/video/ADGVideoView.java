/*
 * Plays a muted video in a TextureView hosted by a FrameLayout, using MediaPlayer, and sizes the
 * view to keep the video's aspect ratio. setVideo uses the disk-cached file for the media URL when
 * there is one. Otherwise a background task downloads the file into the app cache dir, and a
 * player is created from the partly written file once enough bytes are ahead of playback.
 * playerState holds the player's actual state and targetState the last requested one; listener
 * callbacks, surface callbacks and start/pause/seekTo move both. After preparation the view starts
 * itself after one second when autoPlay is set. It replays from the start on completion, and after
 * an error it reloads the source every second for up to ten seconds.
 */
package com.socdm.d.adgeneration.nativead.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.socdm.d.adgeneration.nativead.ADGVideo;
import com.socdm.d.adgeneration.utils.LogUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements MediaPlayerControl so a MediaController can drive it; canPause and both seek checks
 * always return true.
 */
@TargetApi(16)
public class ADGVideoView extends FrameLayout implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {

    /**
     * Non-null only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; a player
     * created without it gets its surface later in onSurfaceTextureAvailable.
     */
    private SurfaceTexture surfaceTexture;
    private TextureView textureView;
    /**
     * Null while no player exists: releasePlayer clears it and prepareMediaPlayer replaces it,
     * always releasing the old one first.
     */
    MediaPlayer mediaPlayer;

    /**
     * Last value from the buffering callback; prepareMediaPlayer resets it to 0, and
     * getBufferPercentage reports 0 when there is no player.
     */
    private int bufferPercent;
    /**
     * Natural size read from the player; 0 means not yet known, and onMeasure applies aspect-ratio
     * logic only when both sizes are positive.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Seek target held while the player cannot seek; applied on preparation or when the surface
     * size matches. The value 0 means no pending seek, so a request to seek to 0 before
     * preparation is the same as none.
     */
    private int pendingSeekPosition;
    /**
     * Counts fallback prepares after a download IOException; the fallback runs only while this is
     * 0, and loadSource resets it.
     */
    private int retryCount;

    /**
     * Once the surface exists, onSurfaceTextureSizeChanged and seekCompleteListener resume
     * playback when targetState is PLAYING; onSurfaceTextureAvailable resumes when playerState is
     * PLAYING but the player is stopped.
     */
    int playerState = STATE_IDLE;
    int targetState = STATE_IDLE;
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    /**
     * Bound to the looper of the thread that builds the view; Timer and download threads post
     * player work to it so that work runs there.
     */
    private Handler handler;
    private Context context;
    ADGVideo video;
    /**
     * At most one task is kept; loadSource and start create a new one only while this is null, and
     * stopAndRelease cancels and clears it.
     */
    private ResourceLoaderTask loaderTask;

    private String sourcePath;
    private VideoViewListener listener;
    /**
     * Set by stopAndRelease and cleared by loadSource. While it is set, the download keeps writing
     * but posts no player updates.
     */
    private boolean playbackStopped;
    boolean autoPlay;

    /**
     * Reads the size from the player rather than from the callback arguments, and relayouts only
     * when both sizes are known, so onMeasure can fit the new aspect ratio.
     */
    private MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();

            if (videoWidth != 0 && videoHeight != 0) {
                requestLayout();
            }
        }
    };

    /**
     * Marks the player PREPARED and notifies listener.onPrepared, which schedules the autoplay
     * start; this callback does not itself leave the player playing.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaPlayer) {
            playerState = STATE_PREPARED;

            if (listener != null) {
                listener.onPrepared();
            }

            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();

            // Runs start and then pause at once, so the prepared player ends up paused; playback
            // begins only when start() is called.
            mediaPlayer.start();
            mediaPlayer.pause();

            // Applies a seek requested before preparation; seekTo now finds the player playable
            // and clears the pending value.
            if (pendingSeekPosition != 0) {
                seekTo(pendingSeekPosition);
            }

            if (videoWidth != 0 && videoHeight != 0) {
                requestLayout();
            }
        }
    };

    /**
     * Runs the completion handling at most once per COMPLETED or ERROR state; the replay in
     * listener.onCompletion moves playerState back to PLAYING, so a later completion fires again.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            if (playerState != STATE_COMPLETED && playerState != STATE_ERROR) {
                playerState = STATE_COMPLETED;
                targetState = STATE_COMPLETED;

                if (listener != null) {
                    listener.onCompletion();
                }
            }
        }
    };

    /**
     * handleMediaError returns false, so every error sets both states to ERROR and calls
     * listener.onError. Returning false makes MediaPlayer also call the completion listener, which
     * skips its work because the state is already ERROR.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer player, int window, int extra) {
            if (ADGVideoView.this.handleMediaError(player, window, extra)) {
                return true;
            } else {
                playerState = STATE_ERROR;
                targetState = STATE_ERROR;

                if (listener != null) {
                    listener.onError();
                }

                return false;
            }
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercent = percent;
        }
    };

    /**
     * A seek requested while playback was wanted resumes through start(), which marks playerState
     * PLAYING again.
     */
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
            if (targetState == STATE_PLAYING) {
                ADGVideoView.this.start();
            }
        }
    };

    /**
     * Every constructor stores the context before initView, which needs it to build the
     * TextureView.
     */
    public ADGVideoView(Context context) {
        super(context);
        this.context = context;
        this.initView();
    }

    public ADGVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initView();
    }

    public ADGVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.initView();
    }

    @TargetApi(21)
    public ADGVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        this.initView();
    }

    /**
     * Returns the disk-cache file path when CacheService has an entry for the URL, otherwise the
     * URL itself, which loadSource then hands to the download task.
     */
    private static String getPlayablePath(String url) {
        if (CacheService.containsKeyDiskCache(url)) {
            LogUtils.d("Use cache file");
            return CacheService.getFilePathDiskCache(url);
        } else {
            LogUtils.d("No cache file");
            return url;
        }
    }

    /**
     * Both states start IDLE and autoPlay starts true; setVideo(video, autoPlay) can override
     * autoPlay before loading.
     */
    private void initView() {
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.playerState = STATE_IDLE;
        this.targetState = STATE_IDLE;
        this.handler = new Handler();
        this.playbackStopped = false;
        this.autoPlay = true;

        // The view takes focus itself rather than passing it to the TextureView.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        this.textureView = new TextureView(context);
        this.textureView.setSurfaceTextureListener(this);

        // The TextureView fills the view and is centered; onMeasure then measures it smaller to
        // the video's aspect ratio, so it sits letterboxed in the middle.
        FrameLayout.LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER;

        addView(this.textureView, layoutParams);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Cancels any download and releases the player. The flag is passed on as releasePlayer's
     * resetState: surface destruction passes true and clears targetState, while stopPlayback
     * passes false and keeps it.
     */
    private void stopAndRelease(boolean saveTime) {
        if (this.loaderTask != null) {
            this.loaderTask.cancel(true);
            this.loaderTask = null;
        }

        this.releasePlayer(saveTime);
        this.playbackStopped = true;
    }

    private boolean handleMediaError(MediaPlayer player, int window, int extra) {
        return false;
    }

    /**
     * Does nothing without a source. The player is built muted on the music stream and prepared
     * asynchronously; preparedListener reports when it is ready.
     */
    private void prepareMediaPlayer() {
        if (this.sourcePath == null) {
            return;
        }

        // Releases any previous player first but keeps targetState, so a wanted play state
        // survives a reload.
        this.releasePlayer(false);

        try {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setDataSource(this.sourcePath);
            this.mediaPlayer.setOnBufferingUpdateListener(this.bufferingListener);
            this.mediaPlayer.setOnCompletionListener(this.completionListener);
            this.mediaPlayer.setOnPreparedListener(this.preparedListener);
            this.mediaPlayer.setOnSeekCompleteListener(this.seekCompleteListener);
            this.mediaPlayer.setOnVideoSizeChangedListener(this.sizeChangedListener);
            this.mediaPlayer.setOnErrorListener(this.errorListener);

            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // With no surface yet, onSurfaceTextureAvailable attaches one later.
            if (this.surfaceTexture != null) {
                this.mediaPlayer.setSurface(new Surface(this.surfaceTexture));
            }

            this.mediaPlayer.setVolume(0, 0);
            this.mediaPlayer.prepareAsync();
            this.bufferPercent = 0;
            this.playerState = STATE_PREPARING;
        } catch (Exception exception) {
            this.playerState = STATE_ERROR;
            this.targetState = STATE_ERROR;
            this.errorListener.onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Resets the pending seek, the retry count and the stop flag for the new source. An existing
     * local file, such as a cached file or a partial download, is prepared at once; any other path
     * goes to the download task unless one already exists.
     */
    private void loadSource(String path) {
        this.sourcePath = path;
        this.pendingSeekPosition = 0;
        this.retryCount = 0;
        this.playbackStopped = false;

        File localPath = new File(this.sourcePath);

        if (localPath.exists()) {
            this.prepareMediaPlayer();
        } else {
            if (this.loaderTask == null) {
                this.loaderTask = new ResourceLoaderTask(this.sourcePath);
                this.loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Does nothing when there is no player. Exceptions from reset or release are logged so the
     * field is still cleared and playerState returns to IDLE.
     */
    private void releasePlayer(boolean resetState) {
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
            } catch (Exception exception) {
                LogUtils.w("catch exception.", exception);
            }

            this.mediaPlayer = null;
            this.playerState = STATE_IDLE;

            if (resetState) {
                this.targetState = STATE_IDLE;
            }
        }
    }

    /**
     * True only in PREPARED, PLAYING, PAUSED or COMPLETED, the states in which the position,
     * duration and seek calls are made on the player.
     */
    private boolean isPlayable() {
        return this.mediaPlayer != null
                && this.playerState != STATE_ERROR
                && this.playerState != STATE_IDLE
                && this.playerState != STATE_PREPARING;
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getAudioSessionId() {
        return this.mediaPlayer.getAudioSessionId();
    }

    /**
     * Percent is reported only while a player exists.
     */
    public int getBufferPercentage() {
        return this.mediaPlayer != null ? this.bufferPercent : 0;
    }

    /**
     * Returns 0 and -1 when the player is not playable; hasEnoughBuffered uses the -1 duration to
     * choose its byte-count rule.
     */
    public int getCurrentPosition() {
        return this.isPlayable() ? this.mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return this.isPlayable() ? this.mediaPlayer.getDuration() : -1;
    }

    public ADGVideo getVideo() {
        return video;
    }

    public boolean isPlaying() {
        return this.isPlayable() && this.mediaPlayer.isPlaying();
    }

    /**
     * Measures the view from the specs and the video's aspect ratio. The local videoHeight shadows
     * the field: this.videoHeight is the video's height, the bare name is the measured height.
     * Example: a 1280x720 video with width EXACTLY 640 and height AT_MOST 480 gets height
     * 640*720/1280 = 360, so the view measures 640x360.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unknown video size the default sizes from the specs are used unchanged.
        int videoWeight = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int videoHeight = getDefaultSize(this.videoHeight, heightMeasureSpec);

        if (this.videoWidth > 0 && this.videoHeight > 0) {
            int videoWeightMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            videoWeight = widthSize;

            int videoHeightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            videoHeight = heightSize;

            // With both sides fixed, the side that is too long for the ratio shrinks. Example:
            // 640x360 video in 1000x1000 gives 640*1000 > 1000*360, so height = 1000*360/640 =
            // 562.
            if (videoWeightMode == MeasureSpec.EXACTLY && videoHeightMode == MeasureSpec.EXACTLY) {
                if (this.videoWidth * videoHeight < videoWeight * this.videoHeight) {
                    videoWeight = videoHeight * this.videoWidth / this.videoHeight;
                } else if (this.videoWidth * videoHeight > videoWeight * this.videoHeight) {
                    videoHeight = videoWeight * this.videoHeight / this.videoWidth;
                }
            } else if (videoWeightMode == MeasureSpec.EXACTLY) {
                videoHeight = videoWeight * this.videoHeight / this.videoWidth;

                if (videoHeightMode == MeasureSpec.AT_MOST && videoHeight > heightSize) {
                    videoHeight = heightSize;
                }
            } else if (videoHeightMode == MeasureSpec.EXACTLY) {
                videoWeight = videoHeight * this.videoWidth / this.videoHeight;

                if (videoWeightMode == MeasureSpec.AT_MOST && videoWeight > widthSize) {
                    videoWeight = widthSize;
                }
            } else {
                // With neither side fixed, starts from the natural size and scales down under each
                // AT_MOST limit, height first and then width, keeping the ratio.
                int widthByHeight = this.videoWidth;
                int heightByWidth = this.videoHeight;

                if (videoHeightMode == MeasureSpec.AT_MOST && heightByWidth > videoHeight) {
                    heightByWidth = videoHeight;
                    widthByHeight = videoHeight * this.videoWidth / this.videoHeight;
                }

                if (videoWeightMode == MeasureSpec.AT_MOST && widthByHeight > videoWeight) {
                    widthByHeight = videoWeight;
                    heightByWidth = videoWeight * this.videoHeight / this.videoWidth;
                }

                videoWeight = widthByHeight;
                videoHeight = heightByWidth;
            }
        }

        setMeasuredDimension(videoWeight, videoHeight);

        // Measures the TextureView inside the final size with the video's ratio. Example: with
        // proportion 0.5625 in an 800x800 view, 0.5625 < 1.0, so the texture is 800x450 and the
        // centered gravity letterboxes it.
        if (this.videoWidth > 0 && this.videoHeight > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            float videoProportion = (float) this.videoHeight / (float) this.videoWidth;
            float viewProportion = (float) height / (float) width;

            if (videoProportion < viewProportion) {
                videoHeight = (int) ((float) width * videoProportion);
            } else if (videoProportion > viewProportion) {
                videoWeight = (int) ((float) height / videoProportion);
            }

            int makeMeasureWidth = MeasureSpec.makeMeasureSpec(videoWeight, MeasureSpec.EXACTLY);
            int makeMeasureHeight = MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY);
            this.textureView.measure(makeMeasureWidth, makeMeasureHeight);
        }
    }

    /**
     * Attaches the new surface to an existing player and restarts it if it was marked PLAYING
     * while it could not render.
     */
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surfaceTexture = surface;

        if (this.mediaPlayer != null) {
            this.mediaPlayer.setSurface(new Surface(this.surfaceTexture));

            if (this.playerState == STATE_PLAYING && !this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.start();
            }
        }
    }

    /**
     * Losing the surface stops any download and drops the player with targetState reset; a new
     * surface does not recreate the player, but a later start() or setVideo does.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        this.surfaceTexture = null;
        this.stopAndRelease(true);
        return false;
    }

    /**
     * Resumes only when playback is wanted and the surface matches the video's own size, applying
     * any pending seek first.
     */
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        boolean isPlaying = this.targetState == STATE_PLAYING;
        boolean hasSameSize = this.videoWidth == width && this.videoHeight == height;

        if (this.mediaPlayer != null && isPlaying && hasSameSize) {
            if (this.pendingSeekPosition != 0) {
                this.seekTo(this.pendingSeekPosition);
            }

            this.start();
        }
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * targetState becomes PAUSED even when the player was not playing, so a later seek completion
     * or surface change does not resume.
     */
    public void pause() {
        LogUtils.d("Pause video.");

        if (this.isPlayable() && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.playerState = STATE_PAUSED;
        }

        this.targetState = STATE_PAUSED;
    }

    /**
     * When the player cannot seek yet, the position is stored and applied by preparedListener.
     */
    public void seekTo(int position) {
        if (this.isPlayable()) {
            this.mediaPlayer.seekTo(position);
            this.pendingSeekPosition = 0;
        } else {
            this.pendingSeekPosition = position;
        }
    }

    /**
     * A null or invalid video stores the reference but leaves the previous source and listener in
     * place. Otherwise the source is loaded and a new listener replaces the old one.
     */
    public void setVideo(ADGVideo adgVideo) {
        this.video = adgVideo;

        if (adgVideo != null && adgVideo.isValid()) {
            String path = getPlayablePath(adgVideo.getMediaFile().toString());
            this.loadSource(path);

            this.listener = new VideoViewListener() {
                @Override
                public void onCompletion() {
                    LogUtils.d("VideoView is completed.");

                    // Loops the video. In COMPLETED, pause() only sets targetState because the
                    // player is not playing, seekTo(0) runs at once since COMPLETED is playable,
                    // and start() restarts it. The tracker fires on every loop.
                    if (mediaPlayer != null && playerState == STATE_COMPLETED) {
                        video.callCompleteEventTracker();

                        LogUtils.d("Replay VideoView.");
                        pause();
                        seekTo(0);
                        start();
                    }
                }

                @Override
                public void onError() {
                    LogUtils.d("An error occurred in VideoView.");

                    // Each error starts its own one-second timer. It reloads the source on every
                    // tick until the player reaches PREPARED or ten seconds pass from the error,
                    // whichever comes first.
                    final long startTime = System.currentTimeMillis();
                    final Timer reloadTimer = new Timer();
                    reloadTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (System.currentTimeMillis() >= startTime + 10 * 1000) {
                                LogUtils.d("Retry timeout exceeded.");
                                reloadTimer.cancel();
                            } else if (mediaPlayer != null && playerState == STATE_PREPARED) {
                                LogUtils.d("MediaPlayer is prepared. A Timer is canceled.");
                                reloadTimer.cancel();
                            } else {
                                // The Timer thread posts the reload to the handler so that player
                                // and view calls run on the handler's thread.
                                ADGVideoView.this.handler.post(new Runnable() {
                                    public void run() {
                                        // The cached path is looked up again on each tick, so a
                                        // download moved into the disk cache in the meantime is
                                        // used.
                                        String path = getPlayablePath(video.getMediaFile().toString());
                                        loadSource(path);

                                        if (autoPlay) {
                                            LogUtils.d("Trying delay start of VideoView after error.");
                                            start();
                                        }
                                    }
                                });
                            }
                        }
                    }, 1000, 1000);
                }

                @Override
                public void onPrepared() {
                    LogUtils.d("VideoView is prepared.");

                    // The start is delayed by one second after preparation and skipped when
                    // autoPlay is false.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (autoPlay) {
                                LogUtils.d("Trying delay start of VideoView after prepared.");
                                start();
                            }
                        }
                    }, 1000);
                }
            };
        }
    }

    /**
     * Sets autoPlay before loading so the prepared and error callbacks see the new value.
     */
    public void setVideo(ADGVideo adgVideo, boolean autoPlay) {
        this.autoPlay = autoPlay;
        setVideo(adgVideo);
    }

    /**
     * When playable, the player starts only once a surface exists; playerState still becomes
     * PLAYING so onSurfaceTextureAvailable can start it later. When not playable, a download of
     * the current source begins if none is running.
     */
    public void start() {
        LogUtils.d("Start video.");

        if (this.isPlayable()) {
            if (this.surfaceTexture != null) {
                this.mediaPlayer.start();
            }

            this.playerState = STATE_PLAYING;
        } else {
            if (this.loaderTask == null && this.sourcePath != null) {
                this.loaderTask = new ResourceLoaderTask(this.sourcePath);
                this.loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        this.targetState = STATE_PLAYING;
    }

    /**
     * Keeps targetState, unlike surface destruction.
     */
    public void stopPlayback() {
        this.stopAndRelease(false);
    }

    /**
     * Callbacks fired by the player listeners; setVideo installs the only implementation here.
     */
    interface VideoViewListener {
        void onCompletion();
        void onError();
        void onPrepared();
    }

    /**
     * Downloads the source URL to a file in the app cache dir and, on success, hands it to
     * CacheService. It also feeds the partial file to the player while writing.
     */
    protected class ResourceLoaderTask extends AsyncTask {

        private String sourceUrl;
        private File cacheFile;
        private long contentLength;
        /**
         * Written by the download thread and read by hasEnoughBuffered on the handler's thread.
         */
        private volatile long bytesDownloaded;

        ResourceLoaderTask(String url) {
            this.sourceUrl = url;
        }

        private ADGVideoView getVideoView() {
            return ADGVideoView.this;
        }

        private Boolean downloadToCache() {
            URLConnection urlConnection = null;
            InputStream inputStream = null;
            RandomAccessFile accessFile = null;
            try {
                // When the source is already a local file, loading it is posted to the handler and
                // the download below still runs.
                File fileUrl = new File(this.sourceUrl);
                if (fileUrl.exists()) {
                    final ResourceLoaderTask task = this;
                    ADGVideoView.this.handler.post(new Runnable() {
                        public void run() {
                            task.getVideoView().loadSource(task.sourceUrl);
                        }
                    });
                }

                URL url = new URL(this.sourceUrl);
                urlConnection = url.openConnection();
                urlConnection.connect();

                inputStream = urlConnection.getInputStream();
                if (inputStream == null) {
                    return false;
                }

                // The name is the SHA-1 of the URL plus .mp4, so a repeated download of the same
                // URL replaces the old partial file.
                this.cacheFile = new File(ADGVideoView.this.context.getCacheDir(), Utils.sha1(this.sourceUrl) + ".mp4");
                if (this.cacheFile.exists()) {
                    this.cacheFile.delete();
                }
                this.cacheFile.createNewFile();

                // Sets the file to the reported content length before writing.
                this.contentLength = (long) urlConnection.getContentLength();
                accessFile = new RandomAccessFile(this.cacheFile, "rw");
                accessFile.setLength(this.contentLength);
                accessFile.seek(0L);

                byte[] buf = new byte[16384];
                this.bytesDownloaded = 0L;

                while (true) {
                    // Checked once per chunk, so cancel(true) from stopAndRelease stops the loop
                    // within one read.
                    if (this.isCancelled()) {
                        return false;
                    }

                    int bytesRead = inputStream.read(buf);
                    // End of stream closes both streams and reports success; the finally block
                    // closes them again quietly.
                    if (bytesRead <= 0) {
                        accessFile.close();
                        inputStream.close();
                        return true;
                    }

                    // Writes each chunk at the running offset and syncs it to disk so the player,
                    // reading the same file, sees the bytes.
                    accessFile.seek(this.bytesDownloaded);
                    accessFile.write(buf, 0, bytesRead);
                    accessFile.getFD().sync();
                    this.bytesDownloaded += (long) bytesRead;

                    final File loadFile = this.cacheFile;
                    // After stopAndRelease the download still finishes and can still reach the
                    // cache, but no player updates are posted.
                    if (ADGVideoView.this.playbackStopped) {
                        continue;
                    }

                    // With no player yet, the player is created from the partial cache file only
                    // after enough data has been buffered. This check repeats for every chunk and
                    // runs on the UI thread, where the player is created and released.
                    ADGVideoView.this.handler.post(new Runnable() {
                        public void run() {
                            if (ADGVideoView.this.playbackStopped) {
                                return;
                            }
                            if (ADGVideoView.this.mediaPlayer == null) {
                                if (ResourceLoaderTask.this.hasEnoughBuffered()) {
                                    try {
                                        ADGVideoView.this.loadSource(loadFile.getAbsolutePath());
                                    } catch (Exception ignored) {
                                    }
                                }
                            } else if (ADGVideoView.this.isPlayable()) {
                                // With a playable player, each chunk sets the stream type and the
                                // zero volume again, and attaches the current surface once
                                // buffering is enough.
                                if (ResourceLoaderTask.this.hasEnoughBuffered()) {
                                    try {
                                        ADGVideoView.this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        if (ADGVideoView.this.surfaceTexture != null) {
                                            ADGVideoView.this.mediaPlayer.setSurface(new Surface(ADGVideoView.this.surfaceTexture));
                                        }
                                        ADGVideoView.this.mediaPlayer.setVolume(0, 0);
                                    } catch (Exception ignored) {
                                    }
                                } else {
                                    try {
                                        ADGVideoView.this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        ADGVideoView.this.mediaPlayer.setVolume(0, 0);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    });
                }
            } catch (IOException exception) {
                // On any I/O failure the partial file is removed. The player is then prepared once
                // from the current source on the handler's thread, guarded by retryCount.
                if (this.cacheFile != null && this.cacheFile.exists()) {
                    this.cacheFile.delete();
                }

                final ResourceLoaderTask task = this;
                ADGVideoView.this.handler.post(new Runnable() {
                    public void run() {
                        if (task.getVideoView().retryCount <= 0) {
                            task.getVideoView().prepareMediaPlayer();
                            task.getVideoView().requestLayout();
                            task.getVideoView().invalidate();
                            task.getVideoView().retryCount = task.getVideoView().retryCount + 1;
                        }
                    }
                });
            } finally {
                closeQuietly(accessFile);
                closeQuietly(inputStream);
                if (urlConnection instanceof HttpURLConnection) {
                    ((HttpURLConnection) urlConnection).disconnect();
                }
            }

            // Reached after the IOException branch; a failed download reports false, so
            // onPostExecute skips caching.
            return false;
        }

        /**
         * Closes and ignores failures, so cleanup in the finally block cannot hide the method's
         * result.
         */
        private void closeQuietly(Closeable closeable) {
            if (closeable == null) {
                return;
            }
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }

        // Whether the download is far enough ahead of the playback position.
        private boolean hasEnoughBuffered() {
            // A finished download is always enough.
            if (this.contentLength <= this.bytesDownloaded) {
                return true;
            }

            // With a known duration the downloaded fraction must lead the played fraction by more
            // than 0.25. Example: 600000 of 1000000 bytes at 9000 of 30000 gives 0.6 - 0.3 = 0.3,
            // which is enough.
            double seconds = (double) ADGVideoView.this.getDuration();
            double progress = (double) ADGVideoView.this.getCurrentPosition();

            if (seconds > -1.0D) {
                return (double) this.bytesDownloaded / (double) this.contentLength - progress / seconds > 0.25D;
            } else {
                // With no duration yet (getDuration returned -1), enough means more than 25% of
                // the length or 192000 bytes, whichever is smaller; for 2000000 bytes the bar is
                // 192000.
                return (double) this.bytesDownloaded > Math.min((double) this.contentLength * 0.25D, 192000.0D);
            }
        }

        protected Object doInBackground(Object[] params) {
            return this.downloadToCache();
        }

        /**
         * Removes the partial file when the task is cancelled.
         */
        protected void onCancelled() {
            if (this.cacheFile != null && this.cacheFile.exists()) {
                this.cacheFile.delete();
            }
        }

        /**
         * Runs only after a successful download of an existing regular file. The file is copied
         * into the disk cache and the temporary copy deleted; if the cache cannot be initialized,
         * the file is left in place.
         */
        protected void onPostExecute(Object result) {
            if ((boolean) (Boolean) result && this.cacheFile.exists() && this.cacheFile.isFile()) {
                try {
                    if (CacheService.initializeDiskCache(ADGVideoView.this.context)) {
                        CacheService.putToDiskCache(this.sourceUrl, new FileInputStream(this.cacheFile));
                        this.cacheFile.delete();
                    } else {
                        return;
                    }
                } catch (FileNotFoundException ignored) {
                }
            }
        }
    }
}
