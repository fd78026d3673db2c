package app.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import app.book.DownloadItem;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.TestBook;
import jp.co.dalvozo.library.ViewIds;

/**
 * Opens the viewer the way ContentLoader.launchViewer does and clicks its drawer menu, for the
 * tests of the dialogs MrswActivityMain shows.
 */
public final class ViewerLaunch {
    private ViewerLaunch() {
    }

    /** Adds elements after the root tag of the test book's issue.xml (reading options, speech). */
    static void addToIssue(File base, String elements) throws IOException {
        File issue = new File(new File(base, TestBook.BOOK_ROOT), "issue.xml");
        String xml = new String(Files.readAllBytes(issue.toPath()), StandardCharsets.UTF_8);
        // Inserts just after the '>' that closes the opening morissue tag, so the new elements
        // become its first children. The file must contain "<morissue"; the rest of the XML is
        // kept byte for byte.
        int end = xml.indexOf('>', xml.indexOf("<morissue")) + 1;
        Files.write(issue.toPath(), (xml.substring(0, end) + "\n" + elements + xml.substring(end)).getBytes(StandardCharsets.UTF_8));
    }

    static MrswActivityMain open(Context context, File base) {
        return open(context, base, TestBook.content(base));
    }

    /** As ContentLoader.launchViewer: content id, the content item and the viewer data. */
    static MrswActivityMain open(Context context, File base, DownloadItem content) {
        Intent intent = new Intent(context, MrswActivityMain.class);
        intent.putExtra("CONTENT_ID", TestBook.BOOK_ROOT);
        intent.putExtra("DATASET_CONTENT", content);
        intent.putExtra("DATASET_VIEWER", TestBook.viewerData(base));
        try {
            // ViewerPreferences keeps one instance per process; each start reads the stored values
            java.lang.reflect.Field instance = jp.co.dalvozo.library.ViewerPreferences.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // A static field is cleared by setting null with a null receiver; any reflection
            // failure ends the test rather than running with stale preferences.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        MrswActivityMain main = Robolectric.buildActivity(MrswActivityMain.class, intent).setup().get();
        // Runs the work posted during setup and advances the looper clock by one second, so
        // delayed startup tasks have run before the caller looks at the viewer.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    /** Clicks the drawer row whose view id is the menu id (101 ... 702), as a tap on it does. */
    public static void clickDrawer(MrswActivityMain main, int id) {
        ListView list = (ListView) main.getWindow().getDecorView().findViewById(ViewIds.drawerList);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView builds a fresh row each time; the row's view id carries the menu
            // id being matched.
            View row = adapter.getView(i, null, list);
            if (row.getId() == id) {
                list.performItemClick(row, i, adapter.getItemId(i));
                // Lets the click's posted work, such as showing a dialog fragment, run before the
                // caller looks for it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no row in the adapter has this id.
        throw new AssertionError("no drawer item " + id);
    }

    static Fragment find(MrswActivityMain main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
