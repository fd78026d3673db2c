/*
 * Runnable, posted after a failed first thumbnail load, that calls loadThumbnail again with the
 * same name, view and size and with retry set to true.
 */
package app.util2;

class ThumbnailRetryTask implements Runnable {
    final ThumbnailLoadListener listener;
    ThumbnailRetryTask(ThumbnailLoadListener listener)
    {
        this.listener = listener;
    }
    public void run() {
        ThumbnailLoadListener l = this.listener;
        ColumnCalculator.loadThumbnail(l.name,l.view,l.width,l.height,true);
    }
}
