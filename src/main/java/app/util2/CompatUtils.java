/*
 * Static helpers that report whether the running Android SDK level is at least a given release and
 * forward layout-listener removal and background setting straight to the platform calls.
 */
package app.util2;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public final class CompatUtils{

	public static boolean isJellyBeanMr1OrLater(){
		// Compares the running SDK_INT against a release constant, so the result is true on that
		// release and on every later one; the two checks below work the same way.
		return (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT);
	}

	public static boolean isLollipopOrLater(){
		return (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT);
	}

	public static boolean isNougatOrLater(){
		return (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT);
	}

	public static void removeGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener){
		observer.removeOnGlobalLayoutListener(listener);
	}

	public static void setViewBackground(View view, Drawable drawable){
		view.setBackground(drawable);
	}

}
