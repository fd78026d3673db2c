/*
 * Shows interactive web content and passes a touch to the page only when it lands on a link, media
 * or form element; other touches feed a gesture detector whose downs, scrolls and flings go to the
 * EmbeddedWebListener. On each ACTION_DOWN a JavaScript hit test runs through the injected
 * Dalvozo.MCMagazine.interactives object, and the page answers through the android bridge, which
 * sets elementHit. The UI thread waits up to 500 ms for that answer under the view's own monitor.
 * After each layout, a delayed runnable sends a synthetic down and up straight to the base
 * WebView, and postpones itself while a finger rests on an element.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util2.CompatUtils;

import java.util.Locale;

class InteractiveWebView extends WebView {

	/**
	 * Result of the latest hit test, written by the bridge under the view's lock. It decides
	 * whether a touch reaches the WebView and whether drags are reported.
	 */
	private boolean elementHit = false;
	/**
	 * Reset before each hit test and set by the bridge, so that onTouchEvent skips waiting if the
	 * answer came back quickly.
	 */
	private boolean jsResponded = false;

    /**
     * Set only by a down on an element and cleared by any up; the replay runnable keeps postponing
     * while it is set.
     */
    private boolean touchDown = false;
    /**
     * Set when a drag off elements is reported; the matching up clears it and fires onGestureEnd
     * once.
     */
    private boolean scrolling = false;

    private final Runnable tapReplayRunnable = new Runnable() {
        @Override
        public void run() {
            if (touchDown) {
                // Tries again every 400 ms until the finger lifts, rather than injecting events
                // into a touch in progress.
                postDelayed(tapReplayRunnable, 400);
            } else {
                long time = SystemClock.uptimeMillis();
                // Both events share one timestamp and use Float.MAX_VALUE coordinates; calling
                // super skips this class's hit test and gesture detector.
                InteractiveWebView.super.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, Float.MAX_VALUE, Float.MAX_VALUE, 0));
                InteractiveWebView.super.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, Float.MAX_VALUE, Float.MAX_VALUE, 0));
            }
        }
    };

    private EmbeddedWebListener listener = null;

    private GestureDetector gestureDetector = null;

    /**
     * A javascript: URL that installs the hit-test object. It is loaded at construction and again
     * after each page finishes, because a new page starts with a fresh script context.
     */
    private String injectedJs = null;

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(17)
	public InteractiveWebView(Context context) {
		super(context);

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (CompatUtils.isJellyBeanMr1OrLater()) {
            // Lets media start without a user gesture; this setting exists only from API 17, hence
            // the version check.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        settings.setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				view.loadUrl(injectedJs);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation the page starts goes to the system as an ACTION_VIEW intent;
				// NEW_TASK is required when the context is not an activity. A failed launch is
				// ignored, and returning true keeps the WebView on the current page.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					getContext().startActivity(intent);
				}
				catch (Exception e) {
				}

				return true;
			}
		});

		setWebChromeClient(new WebChromeClient());

		// Defines Dalvozo.MCMagazine.interactives, which tags links, media and form controls with
		// a UUID attribute so a point can be tested for hitting one of them or their descendants.
		injectedJs = "javascript"
				  + ":"
				  + "(function()"
				  + "{"
					  + "\"undefined\"==typeof Dalvozo&&(Dalvozo={});"
					  + "if(!Dalvozo.MCMagazine)Dalvozo.MCMagazine={};"
					  + "if(!Dalvozo.MCMagazine.Classes)Dalvozo.MCMagazine.Classes={};"
					  + "if(!Dalvozo.MCMagazine.alert)Dalvozo.MCMagazine.alert=function(a){alert(a)};"
					  + "if(!Dalvozo.MCMagazine.getUUID)Dalvozo.MCMagazine.getUUID=function()"
						  + "{var a=function(){return(65536*(1+Math.random())|0).toString(16).substring(1)};"
						  + "return a()+a()+\"-\"+a()+\"-\"+a()+\"-\"+a()+\"-\"+a()+a()+a()};"
					  + "Dalvozo.MCMagazine.Classes.Interactives=function(){this.initialize.apply(this, arguments)};"
					  + "Dalvozo.MCMagazine.Classes.Interactives.prototype="
					  + "{"
						  + "elements:[],"
						  + "arrayIndexesForElements:{},"
						  + "initialize:function(){this.elements=[];this.arrayIndexesForElements={}},"
						  + "isElementRegistered:function(a)"
						  + "{for(;\"undefined\"!=typeof a;){if(\"undefined\"!=typeof this.arrayIndexesForElements[a.getAttribute(\"x-dalvozo-uuid\")])return!0;if(a==document.documentElement)break;a=a.parentNode}return!1},"
						  + "registerElement:function(a)"
						  + "{if(!this.isElementRegistered(a)){var b=a.getAttribute(\"x-dalvozo-uuid\");b||(b=Dalvozo.MCMagazine.getUUID(),a.setAttribute(\"x-dalvozo-uuid\",b));this.elements.push(a);this.arrayIndexesForElements[b]=this.elements.length-1}},"
						  + "registerElementsWithTagNameInDocument:function(a)"
						  + "{for(var a=document.getElementsByTagName(a),b=0;b<a.length;++b)this.registerElement(a[b])},"
						  + "registerDefaultElementsInDocument:function()"
						  + "{for(var a=\"a,video,audio,embed,object,form,fieldset,select,input,textarea,button,area\".split(\",\"),b=0;b<a.length;++b)this.registerElementsWithTagNameInDocument(a[b])},"
						  + "removeElement:function(a)"
						  + "{this.isElementRegistered(a)&&(a=a.getAttribute(\"x-dalvozo-uuid\"),this.elements.splice(this.arrayIndexesForElements[a],1),delete this.arrayIndexesForElements[a])},"
						  + "removeAllElements:function()"
						  + "{for(var a=0;a<this.elements.length;++a)this.elements[a].removeAttribute(\"x-dalvozo-uuid\");this.elements=[];this.arrayIndexesForElements={}},"
						  + "elementExistsFromPoint:function(a,b)"
						  + "{return this.isElementRegistered(document.elementFromPoint(a,b))}"
					  + "};"
					  + "Dalvozo.MCMagazine.interactives=new Dalvozo.MCMagazine.Classes.Interactives"
				  + "})();";
						
		// Installs the object on the initial document; the reinstall in onPageFinished covers
		// content loaded later.
		loadUrl(injectedJs);

		// Exposes AndroidBridge to page script as the global android, which the hit-test call
		// reports back to.
		addJavascriptInterface(new AndroidBridge(), "android");

        gestureDetector = new GestureDetector(getContext(), gestureListener);
	}

	private synchronized void signal() {
		notify();
	}

	private synchronized void awaitJsResponse() {
		try {
			// Bounded at 500 ms: if no answer arrives in time, the touch goes on with the previous
			// elementHit, since nothing resets it at down. Interrupts are ignored.
			wait(500);
		}
		catch (InterruptedException e) {
		}
	}

    public void setListener(EmbeddedWebListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each layout restarts the 400 ms timer; removing the callback first keeps only one replay
        // pending.
        removeCallbacks(tapReplayRunnable);
        postDelayed(tapReplayRunnable, 400);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				jsResponded = false;

				int[] location = new int[2];
				getLocationInWindow(location);

				// The page offsets cancel, leaving x/scale + round(windowLeft/scale); for example
				// x 300, scale 2.0 and window left 100 give 150 + 50 = 200 CSS pixels. Locale.US
				// keeps %f printing a decimal point rather than a comma, which the script could
				// not parse.
				String js = String.format(Locale.US, "android.elementExistsFromPoint("
										+ "Dalvozo.MCMagazine.interactives.elementExistsFromPoint("
											+ "(%d)/(%f)+((window.pageXOffset)+(%d))-(window.pageXOffset), "
											+ "(%d)/(%f)+((window.pageYOffset)+(%d))-(window.pageYOffset)"
										+ ")"
										+ ")"
										, Math.round(event.getX()), getScale(), Math.round(location[0]/getScale())
										, Math.round(event.getY()), getScale(), Math.round(location[1]/getScale()));

				// Runs asynchronously; the answer arrives on the bridge as the string form of the
				// boolean.
				loadUrl("javascript:" + js);

				boolean needsWait = false;
				synchronized (this) {
					needsWait = !jsResponded;
				}
				if (needsWait) {
					awaitJsResponse();
				}
				break;
		}

        // The detector sees every event, including those that never reach the WebView.
        gestureDetector.onTouchEvent(event);

		// elementHit is read per event, so a whole gesture follows the answer to its own down.
		if (elementHit) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					touchDown = true;
					break;
				case MotionEvent.ACTION_UP:
                    touchDown = false;
					if (scrolling) {
                        scrolling = false;
						if (listener != null) {
							listener.onGestureEnd();
						}
					}
					break;
			}
            result = super.onTouchEvent(event);
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            touchDown = false;
			if (scrolling) {
                scrolling = false;
				if (listener != null) {
					listener.onGestureEnd();
				}
			}
		}
		return result;
	}

	/**
	 * WebView calls these methods from its own background thread, not the UI thread.
	 */
	private class AndroidBridge {
		@JavascriptInterface
		public void elementExistsFromPoint(String result) {
			synchronized (InteractiveWebView.this) {
                // Boolean.parseBoolean accepts only a case-insensitive true; false, undefined or
                // null all count as a miss.
                if (Boolean.parseBoolean(result)) {
                    elementHit = true;
                } else {
                    elementHit = false;
                }

                jsResponded = true;
			}
			// Wakes the UI thread waiting in awaitJsResponse.
			signal();
		}

		@JavascriptInterface
		public void putLog(String a_Msg, String a_TagValue) {
		}
	}

	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        public boolean onDown(MotionEvent e) {
            if (listener != null) {
                listener.onDown(e);
            }
            return false;
        }

        public void onShowPress(MotionEvent e) {}

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags that start on an element belong to the page and are not reported.
            if (!elementHit) {
                scrolling = true;
                if (listener != null) {
                    listener.onScroll(e1, e2, distanceX, distanceY);
                }
            }
            return false;
        }

        public void onLongPress(MotionEvent e) {}

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The detector raises onFling while handling ACTION_UP, before onTouchEvent clears
            // scrolling, so a gesture that reported drags never also reports a fling.
            if (!scrolling && listener != null) {
                return listener.onFling(e1, e2, velocityX, velocityY);
            }
            return false;
        }
    };
}
