/*
 * Callback for one thumbnail request. It resolves the loaded source to a file path, then decodes
 * the bitmap, scales it and places it in the view. If the file is missing or decoding fails on a
 * first attempt, it posts a ThumbnailRetryTask. allowRetry is false on the first attempt and true
 * on the retry, so a second failure ends the chain.
 */
package app.util2;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.bitmap.BitmapLoader;
import app.callback.LoadCallback;

import jp.co.dalvozo.library.ReaderController;

class ThumbnailLoadListener implements LoadCallback
{
    final boolean allowRetry;
    final int height;
    final String name;
    final ReaderController controller;
    final ImageView view;
    final int width;
    ThumbnailLoadListener(ReaderController controller,String name,int width,int height,ImageView view,boolean allowRetry)
    {
        this.controller = controller;
        this.name = name;
        this.width = width;
        this.height = height;
        this.view = view;
        this.allowRetry = allowRetry;
    }

    @Override
    public void onLoaded(String source, int priority, int errorCode) {
        String path = this.controller.resolvePath(source);
        if(FileUtils.pathExists(path))
        {
            Bitmap bitmap = BitmapLoader.getInstance().loadResized(path,this.width,this.height);
            // A null bitmap is handled like a missing file and falls through to the retry check.
            if(bitmap!=null)
            {
                this.view.setImageBitmap(BitmapScaler.scale(bitmap,this.width,this.height));
                this.view.setVisibility(View.VISIBLE);
                if(CompatUtils.isNougatOrLater())
                {
                    bitmap.recycle();
                }
                // Returning here skips the retry branch once the view holds an image.
                return;
            }
        }
        // Only an attempt with allowRetry false schedules another, and that one runs with true, so
        // each chain started by showThumbnail makes at most two loads.
        if(this.allowRetry==false) {
            ThumbnailRetryTask task = new ThumbnailRetryTask(this);
            // The delay is the controller's mediumAnimTime, taken by postDelayed as milliseconds.
            this.view.postDelayed(task,this.controller.mediumAnimTime);
        }
    }
}
