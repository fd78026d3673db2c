/*
 * Builds alpha fades whose listeners drive the target view's visibility: fadeIn shows the view
 * when it starts, and fadeOut shows it while fading and hides it at the end. The returned
 * animation is only configured, not started, so the caller must start it on the view.
 */
package app.util2;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class Animations {
    public static AlphaAnimation createFade(View view,float from,float to,long duration,Animation.AnimationListener listener)
    {
        AlphaAnimation animation = new AlphaAnimation(from,to);
        animation.setDuration(duration);
        animation.setAnimationListener(listener);
        return animation;
    }
    public static AlphaAnimation fadeIn(View view,long duration) {
        return createFade(view,0.0f,1.0f,duration,new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation){
                // The view stays shown once the fade-in has finished.
                view.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                // Shown at the start so the fade up from alpha 0 is drawn; an INVISIBLE or GONE
                // view would not draw at all.
                view.setVisibility(View.VISIBLE);
            }
        });
    }
    public static AlphaAnimation fadeOut(View view,long duration) {
        return createFade(view,1.0f,0.0f,duration,new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter the view returns to full alpha when the animation ends, so
                // hiding it here keeps it out of sight; INVISIBLE, unlike GONE, keeps its layout
                // space.
                view.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                // A hidden view has to be shown for the fade-out to be drawn.
                view.setVisibility(View.VISIBLE);
            }
        });
    }
}
