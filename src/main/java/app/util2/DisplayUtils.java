/*
 * Static helpers that read screen size, density and layout class from an Activity's default
 * display or a Context's resources. They also hold plain rectangle math: edge-inclusive overlap
 * tests and scaling a rectangle with an offset. Every method is stateless, and the few that call
 * each other only chain classification steps, as in isNormalScreenLowDpi building on isLargeScreen
 * and getDensityDpi.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;

public final class DisplayUtils{

	/**
	 * Single source of DisplayMetrics for the density and pixel-size helpers below.
	 */
	private static DisplayMetrics getDisplayMetrics3(Context context){
		return context.getResources().getDisplayMetrics();
	}

	public static Rect getScreenRect(Activity activity){
		Display disp = activity.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		disp.getSize(point);
		return new Rect(0, 0, point.x, point.y);
	}

	public static Point getScreenSize(Activity activity){
		Display disp = activity.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		disp.getSize(point);
		return point;
	}

	public static int getDensityDpi(Context context){
		return getDisplayMetrics3(context).densityDpi;
	}

	public static Point getDisplayMetricsSize(Context context){
		DisplayMetrics metrics = getDisplayMetrics3(context);
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	// 2: small or normal screen in portrait
	// 3: small or normal screen otherwise, or larger screen in portrait
	// 4: larger screen otherwise
	public static int getScreenLayoutType(Configuration config){
		int ret;

		// Keeps only the size bits of screenLayout, so the long/short and other flags do not
		// affect the switch.
		int mask = Configuration.SCREENLAYOUT_SIZE_MASK & config.screenLayout;
		switch(mask){
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
					ret = 2;
				}else{
					ret = 3;
				}
				break;
			// Large, xlarge and an undefined size all land here; for example a normal screen in
			// landscape gives 3, while an xlarge tablet in landscape gives 4.
			default:
				if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
					ret = 3;
				}else{
					ret = 4;
				}
				break;
		}
		return ret;
	}

	public static int getScreenLayoutSize(Context context){
	    Configuration config = context.getResources().getConfiguration();
	    return Configuration.SCREENLAYOUT_SIZE_MASK & config.screenLayout;
	}
	
	
	public static boolean isGreaterThan(int target, int base){
		return (target > base);
	}

	public static boolean isLandscape(Configuration config){
		return (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	public static int getStatusBarHeight(Context context){
		int height = 0;
		// getIdentifier returns 0 when the resource is not found, so the method then returns 0
		// instead of calling getDimensionPixelSize.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if(0 < id){
			height = context.getResources().getDimensionPixelSize(id);
		}
		return height;
	}

	public static boolean isLargeScreen(Context context){
		int screenLayoutSize = DisplayUtils.getScreenLayoutSize(context);
		// Anything other than small or normal counts as large, which includes the undefined size
		// value.
		if(Configuration.SCREENLAYOUT_SIZE_SMALL != screenLayoutSize
				&& Configuration.SCREENLAYOUT_SIZE_NORMAL != screenLayoutSize){
			return true;
		}else{
			return false;
		}
	}

	public static boolean isNormalScreenLowDpi(Context context){
		if(!DisplayUtils.isLargeScreen(context)){
			int densityDpi = DisplayUtils.getDensityDpi(context);
			// True only for small or normal screens whose densityDpi is at most DENSITY_HIGH
			// (240); for example 240 dpi passes and 320 dpi does not.
			if(DisplayMetrics.DENSITY_HIGH >= densityDpi){
				return true;
			}
		}else{
			return false;
		}
		return false;
	}

	public static boolean isRectInRange(Rect r, int minX, int minY, int maxX, int maxY){
		// All edges are inclusive, so a rectangle that only touches the range boundary counts as
		// in range; for example left equal to maxX still returns true.
		return (r.left <= maxX) && (r.right >= minX) && (r.top <= maxY) && (r.bottom >= minY);
	}

	public static boolean rectsIntersect(Rect a, Rect b){
		// Same inclusive test as isRectInRange, so rectangles sharing only an edge are reported as
		// intersecting.
		return (a.left <= b.right) && (a.right >= b.left) && (a.top <= b.bottom) && (a.bottom >= b.top);
	}

	// src を scale 倍して dst に設定し、(-dx, -dy) だけずらす
	public static void scaleRect(Rect dst, Rect src, float scale, int dx, int dy){
		// Each edge is scaled and then rounded separately; for example src (10,20,30,40), scale 2,
		// dx 5, dy 10 gives (20,40,60,80) and then (15,30,55,70) after the offset.
		dst.set(Math.round(src.left * scale),
				Math.round(src.top * scale),
				Math.round(src.right * scale),
				Math.round(src.bottom * scale));
		dst.offset(-dx, -dy);
	}

	public static void scaleRectF(RectF dst, Rect src, float scale, int dx, int dy){
		// Same as scaleRect but keeps the fractional edges, since RectF holds floats.
		dst.set(src.left * scale, src.top * scale, src.right * scale, src.bottom * scale);
		dst.offset(-dx, -dy);
	}
}
