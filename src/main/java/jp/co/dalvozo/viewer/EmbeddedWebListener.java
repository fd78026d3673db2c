/*
 * Declares the callbacks through which the embedded web views pass touch gestures, and
 * EmbeddedWebView passes load error codes, to whatever owns them.
 */
package jp.co.dalvozo.viewer;

import android.view.MotionEvent;

public interface EmbeddedWebListener {
    public void onProgress(int progress);
    public boolean onDown(MotionEvent e);
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    public boolean onGestureEnd();
    public boolean onSingleTapUp(MotionEvent e);
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
}
