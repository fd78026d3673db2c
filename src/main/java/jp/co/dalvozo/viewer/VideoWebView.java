/*
 * Shows video content, starts the page's first video after each load, and turns touches into
 * listener gestures unless page script claims them. The injected script wraps
 * Event.prototype.preventDefault so that a touchstart or touchmove that prevents its default sets
 * the HostBridge flag. Each ACTION_DOWN clears that flag and arms touchActive only 100 ms later.
 * Scrolls, and taps (checked 150 ms after release), reach the listener only when armed and not
 * prevented. Flings reach it only when no drag was reported, and onGestureEnd follows the up that
 * ends a reported drag. Link navigations go to MrswActivityMain.openUrl when the context is that
 * activity.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util2.CompatUtils;
import jp.co.dalvozo.library.MrswActivityMain;

class VideoWebView extends WebView {

    /**
     * False from each down until armTouch runs 100 ms later; drags reported before then are
     * dropped.
     */
    private boolean touchActive = false;

    /**
     * Set when a drag is reported and cleared by the up that ends it, which also fires
     * onGestureEnd.
     */
    private boolean dragging = false;

    private EmbeddedWebListener listener = null;

    /**
     * One flag shared by Java and page script; the script reaches it as the global Host.
     */
    private HostBridge bridge = new HostBridge();

    private GestureDetector gestureDetector = null;

    private String injectedJs = null;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(17)
    public VideoWebView(Context context) {
        super(context);

        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        // With the vertical scrollbar disabled, onTouchEvent withholds ACTION_MOVE from the
        // WebView.
        setVerticalScrollBarEnabled(false);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        if (CompatUtils.isJellyBeanMr1OrLater()) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        settings.setDomStorageEnabled(true);
        settings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        addJavascriptInterface(bridge, "Host");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl(injectedJs);
                // Starts the first video element every time a page finishes loading.
                view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Marks the gesture as prevented, so a delayed tap checked after a link navigation
                // is not reported.
                bridge.setDefaultPrevented(true);
                // In any other context the URL is dropped; returning true still keeps the WebView
                // on the current page.
                if (getContext() instanceof MrswActivityMain) {
                    ((MrswActivityMain) getContext()).openUrl(url);
                }
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient());

        // The marker property makes the patch install only once per Event prototype;
        // defineProperty, where available, adds it as non-enumerable. The wrapper still calls the
        // original preventDefault.
        injectedJs = "javascript"
            + ":"
            + "(function()"
            + "{"
            + "var e; "
            + "try {e = document.createEvent(\"Event\");} "
            + "catch(e) {e = {};} "
            + "if (!(\"_hasInstalledDefaultPreventedNotification\" in e)) "
            + "{"
            + "var _prototype = Event.prototype; "
            + "if (\"defineProperty\" in Object) "
            + "{"
            + "Object.defineProperty(_prototype, \"_hasInstalledDefaultPreventedNotification\", {\"value\" : true});"
            + "} "
            + "else "
            + "{"
            + "_prototype[\"_hasInstalledDefaultPreventedNotification\"] = true;"
            + "} "
            + "var _super = "
            + "{"
            + "preventDefault: _prototype.preventDefault"
            + "}; "
            + "_prototype.preventDefault = function() "
            + "{"
            + "var eventType = this.type.toLowerCase(); "
            + "switch (eventType) "
            + "{"
            + "case \"touchstart\": "
            + "case \"touchmove\": "
            + "Host.setDefaultPrevented(true); "
            + "break; "
            + "default: "
            + "break;"
            + "} "
            + "_super.preventDefault.apply(this, arguments);"
            + "};"
            + "}"
            + "})();";

        // Installs the patch on the initial document; onPageFinished reinstalls it for loaded
        // pages.
        loadUrl(injectedJs);

        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    public void setListener(EmbeddedWebListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first, so on ACTION_UP onFling and onSingleTapUp see dragging before
        // it is cleared.
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchActive = false;
                // Each gesture starts unprevented; the page's touchstart handlers may set the flag
                // again.
                bridge.setDefaultPrevented(false);
                postDelayed(armTouch, 100);
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (listener != null) {
                        listener.onGestureEnd();
                    }
                }
                break;
        }

        // With the scrollbar off, as the constructor sets it, an ACTION_MOVE returns false without
        // reaching the WebView; downs, ups and other actions still do.
        return isVerticalScrollBarEnabled() || event.getActionMasked() != MotionEvent.ACTION_MOVE ? super.onTouchEvent(event) : false;
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        public boolean onDown(MotionEvent e) {
            if (listener != null) {
                listener.onDown(e);
            }
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }

        public boolean onSingleTapUp(final MotionEvent event) {
            // armTouch fires 100 ms after down, so by the check at release + 150 ms it has run. In
            // practice the tap fails only if the page prevented it or a new down reset touchActive
            // in between.
            postDelayed(new Runnable() {
                public void run() {
                    if (touchActive && !bridge.getDefaultPrevented() && listener != null) {
                        listener.onSingleTapUp(event);
                    }
                }
            }, 150);
            return false;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A drag on a touch the page prevented is left to the page.
            if (touchActive && !bridge.getDefaultPrevented()) {
                dragging = true;
                if (listener != null) {
                    return listener.onScroll(e1, e2, distanceX, distanceY);
                }
            }
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Checked during the up, before dragging is cleared, so a gesture that reported drags
            // never also reports a fling.
            if (!dragging && listener != null) {
                return listener.onFling(e1, e2, velocityX, velocityY);
            }
            return false;
        }
    };

    private final Runnable armTouch = new Runnable() {
        public void run() {
            touchActive = true;
        }
    };

    /**
     * Both methods are callable from page script, which runs them on WebView's background thread.
     */
    private class HostBridge {

        private boolean defaultPrevented = false;

        @JavascriptInterface
        public void setDefaultPrevented(boolean value) {
            defaultPrevented = value;
        }

        @JavascriptInterface
        public boolean getDefaultPrevented() {
            return defaultPrevented;
        }
    }
}
