package share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a text to the apps that share, through the system chooser.
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    /**
     * The icon goes along as the stream when given.
     */
    public static void share(Activity activity, String chooserTitle, String subject, String text, Uri icon) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Stays text/plain even when the icon stream is attached.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (icon != null) {
            intent.putExtra(Intent.EXTRA_STREAM, icon);
        }
        // The chooser shows the app list every time rather than using a remembered default.
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
