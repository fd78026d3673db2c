/*
 * Sizes and loads page thumbnails and builds page-number labels. computeWidth derives a thumbnail
 * width from the screen width. showThumbnail asks the reader controller to fetch a named element,
 * and a ThumbnailLoadListener puts the bitmap into the view, scheduling at most one retry through
 * ThumbnailRetryTask. buildPageLabel joins one-based page numbers, either in list order or
 * reversed.
 */
package app.util2;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;

import app.document.Document;

import jp.co.dalvozo.library.ReaderController;

public final class ColumnCalculator {
    public interface PageListener {
        void onResult(Bundle bundle);
    }
    public static int computeWidth(Activity activity,int columns)
    {
        Point size = DisplayUtils.getScreenSize(activity);
        int margins = (int)(activity.getResources().getDimension(jp.co.dalvozo.library.DimenIds.screenMargin) * 2.0F);
        // Integer division happens before the scale: a 1080 px screen with 16 px margins leaves
        // 1048; at 2 columns that is 524, and 524 × 0.45 = 235.8, truncated to 235.
        return (int)((size.x - margins) / columns * 0.45F);
    }
	static void loadThumbnail(String name, ImageView v, int width, int height, boolean retry) {
		// The tag records which name this view was last asked to show.
		v.setTag(name);
		ReaderController controller = ReaderController.getInstance();
		String path = controller.getReader().getElementLabel(name);
		// An element with an empty label is skipped, so the view keeps its current image.
		if(!TextUtils.isEmpty(path))
		{
			try{
				controller.loadContent(path,10000,new ThumbnailLoadListener(controller,name,width,height,v,retry));
            } catch (Exception ex) {
                // Failures are ignored; the view keeps its current image.
            }
		}
	}
	public static void showThumbnail(String name,ImageView v, int width,int height){
		// The first attempt passes false, which lets the listener schedule one delayed retry.
		ColumnCalculator.loadThumbnail(name,v,width,height,false);
	}
	public static String buildPageLabel(int mode,ArrayList<Document.Page.Layout.MediaObject> pages)
	{
		StringBuilder str = new StringBuilder();
		int i = 0;

		for(Iterator iter = pages.iterator(); iter.hasNext(); ++i) {
			Document.Page.Layout.MediaObject page = (Document.Page.Layout.MediaObject)iter.next();
			// Mode 1 inserts each number at the front, so pages 0, 1, 2 give "3  -  2  -  1"; any
			// other mode appends them, giving "1  -  2  -  3". An empty list gives "".
			if(mode == 1) {
				if(i != 0) {
					str.insert(0, "  -  ");
				}

				str.insert(0, page.getPageNumber() + 1);
			} else {
				if(i != 0) {
					str.append("  -  ");
				}

				str.append(page.getPageNumber() + 1);
			}
		}

		return str.toString();
	}

}
