package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdGeneration ad SDK's banner view (com.socdm.d.adgeneration, a closed SDK that
 * is not served): only the members the app calls. No ad network is reached and no ad is ever
 * filled, so the view stays empty. Each start() reports, on the main thread, what the SDK reports
 * when its server has no ad for the location: onFailedToReceiveAd(NO_AD). After MAX_FAILURES such
 * reports in a row it reports EXCEED_LIMIT instead, as the SDK does when errors pile up, and further
 * start() calls report nothing; this ends a listener's restart-on-failure loop.
 */
public class ADG extends FrameLayout {

    /** Failures in a row before EXCEED_LIMIT (the stand-in's own count). */
    static final int MAX_FAILURES = 3;

    /** The SDK's banner frame sizes in dp; FREE takes its size from setSize. */
    public enum AdFrameSize {
        SP(320, 50), TABLET(728, 90), FREE(0, 0);

        private int width;
        private int height;

        AdFrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public AdFrameSize setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ADGListener listener;
    private String locationId;
    private AdFrameSize adFrameSize = AdFrameSize.SP;
    private int failures = 0;
    private boolean reportPending = false;

    private final Runnable reportNoAd = new Runnable() {
        @Override
        public void run() {
            reportPending = false;
            failures++;
            if (listener != null) {
                listener.onFailedToReceiveAd(failures < MAX_FAILURES
                        ? ADGConsts.ADGErrorCode.NO_AD : ADGConsts.ADGErrorCode.EXCEED_LIMIT);
            }
        }
    };

    public ADG(Context context) {
        super(context);
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
        this.adFrameSize = adFrameSize;
    }

    public void setAdScale(double scale) {
    }

    public void setReloadWithVisibilityChanged(boolean reload) {
    }

    public void setFillerRetry(boolean retry) {
    }

    /** Requests an ad for the location; the answer is always "no ad" (see the class comment). */
    public void start() {
        if (reportPending || failures >= MAX_FAILURES) {
            return;
        }
        reportPending = true;
        handler.post(reportNoAd);
    }

    public void pause() {
        handler.removeCallbacks(reportNoAd);
        reportPending = false;
    }
}
