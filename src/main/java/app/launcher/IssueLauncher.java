package app.launcher;

import android.app.Activity;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.core.AppContext;
import app.issue.Issue;
import share.ShareHelper;

/**
 * Shares an issue (the share item of the shelf and detail screens): its title with the app's
 * store page.
 */
public final class IssueLauncher {

    private IssueLauncher() {
    }

    public static void launch(Activity activity, Issue issue) {
        String appName = activity.getString(R.string.app_name);
        // Builds "<app name> <title>: <store uri>", one line of text.
        String text = appName + " " + issue.getTitle() + ": " + AppContext.getInstance().getStoreUri();
        // The chooser title is fixed English text.
        ShareHelper.share(activity, "Choose Share App", appName, text, AppContext.getInstance().getIconUri());
    }
}
