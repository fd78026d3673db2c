/*
 * Drives the home-screen widget, which shows the cover of the selected issue and opens
 * MainActivity when tapped. onUpdate first draws a default thumbnail with the tap action on every
 * widget id. fetchCover then loads the server info and the stored issue list and asks Glide,
 * through the shared StorageHelper, for the cover bitmap. When the bitmap arrives, the
 * SimpleTarget callback calls updateWidgets, which rebuilds each widget with the image. If the
 * issue list does not load, or no issue is selected, or an IOException occurs, the widgets keep
 * the default thumbnail.
 */
package jp.co.dalvozo.newsstand.app;

import app.core.AppContext;
import app.config.PolicyManager;
import app.issue.Issue;
import app.util.FileUtils;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.io.IOException;

import jp.co.dalvozo.newsstand.main.MainActivity;

public class WidgetProvider extends AppWidgetProvider
{
    @Override
    public void onUpdate(final Context context,
                         final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // 表紙画像を引いて来る
        final SimpleTarget<Bitmap> coverImageCallback = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // ウィジェットを更新する
                updateWidgets(context, appWidgetManager, appWidgetIds, resource);
            }
        };

        // スタブを表示
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            // Placeholder that shows until the cover bitmap arrives, and that stays if it never
            // arrives.
            remoteViews.setImageViewResource(R.id.image_cover, R.drawable.thumbnail_default);

            Intent startActivityIntent = new Intent(context,
                    MainActivity.class);
            // NEW_TASK is required because the activity is started from outside an activity
            // context.
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the widget id as the request code gives each widget its own PendingIntent.
            // FLAG_IMMUTABLE stops the holder from filling in the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    appWidgetId, startActivityIntent, PendingIntent.FLAG_IMMUTABLE);

            remoteViews.setOnClickPendingIntent(R.id.layout_widget, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        // Runs after every widget has its placeholder and tap action, so the widgets work even
        // when no cover arrives.
        fetchCover(coverImageCallback);
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds){
        super.onDeleted(context,appWidgetIds);
    }

    /**
     * フェッチした画像を貼り、クリック時のアクションを定義します。
     * @param appWidgetManager ウィジェットを更新するマネージャー
     * @param appWidgetIds このウィジェットのID
     * @param resource フェッチしたbitmap
     */
    public static void updateWidgets(final Context context,
                                     final AppWidgetManager appWidgetManager, final int[] appWidgetIds, Bitmap resource) {

        // updateAppWidget replaces the whole view set, so the tap action is attached again along
        // with the bitmap.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget);

            remoteViews.setImageViewBitmap(R.id.image_cover, resource);

            Intent startActivityIntent = new Intent(context,
                    MainActivity.class);
            startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    appWidgetId, startActivityIntent, PendingIntent.FLAG_IMMUTABLE);

            remoteViews.setOnClickPendingIntent(R.id.layout_widget, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

    }

    /**
     * 表紙画像を取得します。
     * @param callback フェッチ完了後に実行するコールバック
     */
    private static void fetchCover(final Target<Bitmap> callback) {
        // A fresh ServerInfoStore is loaded on each call, separate from the one AppApplication
        // creates. Here it only supplies the book id for the path.
        ServerInfoStore serverInfoStore = new ServerInfoStore();
        // Read failures are caught and dropped, leaving the placeholder. Unchecked failures from
        // loading info.dat still propagate.
        try {
            Context context = AppContext.getInstance().getContext();
            serverInfoStore.loadFromAssets(context);
            // The issue list path is the app's files directory, then the book id, then
            // IssueList.xml, for example files/<bookId>/IssueList.xml.
            String issueListPath = FileUtils.joinPath(FileUtils.joinPath(context.getFilesDir().getAbsolutePath(), serverInfoStore.getBookId()), "IssueList.xml");
            PolicyManager policy = PolicyManager.getInstance();

            // A request is made only after a successful load and a non-null selected issue.
            // Otherwise the callback is never called.
            if(policy.loadPrimary(issueListPath)){
                Issue latestIssue = policy.getSelectedPage();
                if(latestIssue != null){
                    // The cover URL and the issue's updated value go to buildBitmapRequest, and
                    // Glide delivers the bitmap to onResourceReady. This relies on
                    // AppApplication.onCreate having created the storage helper.
                    AppApplication.getStorageHelper().buildBitmapRequest(latestIssue.getCoverArtUrl(), latestIssue.getUpdated()).into(callback);
                }
            }

        } catch (IOException e) {
            // ignored
        }
    }

}
