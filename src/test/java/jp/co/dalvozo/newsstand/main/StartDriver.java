package jp.co.dalvozo.newsstand.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.core.AppSettings;
import app.shelf.MainTabFragment;
import dialog.ConfirmPermissionsDialogFragment;

/**
 * Starts the app the way the launcher does (the manifest's MAIN/LAUNCHER activity with the intent
 * a launcher sends) and plays the user through its start: it reads the EULA and agrees, agrees to
 * the permission notice, allows the permissions asked for, picks the device's Google account in
 * the account chooser, starts with the first-run settings and confirms every message. What the
 * user saw and did goes to {@link #log}. Each answer can be turned the other way.
 */
public final class StartDriver {
    /**
     * The same name is put on the device and returned by the chooser, so the chosen account
     * exists.
     */
    public static final String ACCOUNT = "reader@example.com";

    public boolean agreeToEula = true;
    public boolean agreeToPermissions = true;
    public boolean allowPermissions = true;
    public boolean startAfterSettings = true;

    public final List<String> log = new ArrayList<>();
    /** Activities the app started for other things than the account chooser (e.g. the viewer). */
    public final List<Intent> started = new ArrayList<>();
    public FragmentActivity activity;

    private final Set<Dialog> answered = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());
    /**
     * getLastRequestedPermission keeps returning the same request until the app makes another.
     * Comparing by reference answers each request once instead of every round.
     */
    private ShadowActivity.PermissionsRequest lastRequest;
    private boolean eulaAnswered;

    /** A device as the app expects one: a Google account and mounted storage. */
    public static void prepareDevice() {
        Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(ACCOUNT, "com.google"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A new process for the app: Robolectric keeps the classes (and their static fields) from one
     * test to the next while the Application, its files and preferences are new, so the app's
     * singletons are emptied and the shelf database is opened on this test's files.
     */
    public static void freshProcess() throws Exception {
        // Emptied singletons are rebuilt on next use against the new Application.
        setStatic(AppSettings.class, "instance", null);
        setStatic(app.notification.NotificationPrefs.class, "instance", null);
        setStatic(app.config.PolicyManager.class, "config", null);
        setStatic(app.config.PolicyManager.class, "remoteConfig", null);
        setStatic(app.download.BillingHelper.class, "billingClient", null);
        setStatic(app.download2.MagazineEngine.class, "instance", null);
        setStatic(jp.co.dalvozo.newsstand.app.AppApplication.class, "firstLaunch", true);
        setStatic(jp.co.dalvozo.newsstand.app.AppApplication.class, "accountSession", null);
        setStatic(jp.co.dalvozo.newsstand.app.AppApplication.class, "settings", null);
        setStatic(Class.forName("app.shelf.HomeAdapter"), "expandDefault", true);
        // The previous test's database is closed before the DAO fields are emptied. Reopening then
        // binds new DAOs to this test's files.
        app.shelf2.ShelfRepository.closeDatabase();
        for (String dao : new String[] { "shelfDao", "locationDao", "accountDao" }) {
            setStatic(Class.forName("app.shelf2.ShelfDatabase"), dao, null);
        }
        app.shelf2.ShelfRepository.openDatabase(RuntimeEnvironment.getApplication());
        // The viewer's cache database (downloads, bookmarks) and preferences.
        for (String field : new String[] { "pageDao", "hashDao", "fileDao", "logDao", "database" }) {
            setStatic(app.store.CacheStore.class, field, null);
        }
        setStatic(jp.co.dalvozo.library.ViewerPreferences.class, "instance", null);
        setStatic(jp.co.dalvozo.library.ReaderController.class, "instance", null);
        // The viewer's process state: a cancel there stops later progress updates of every loader.
        setStatic(app.bitmap.BookPageLoader.class, "flagFalse", Boolean.FALSE);
        // The speech reader's text engine, which lives until its process ends.
        setStatic(jp.co.dalvozo.viewer.SpeechNavigationView.class, "meclInstance", null);
        // Robolectric's external storage outlives the test: a new device has nothing downloaded.
        deleteContents(RuntimeEnvironment.getApplication().getExternalCacheDir());
    }

    private static void deleteContents(java.io.File dir) {
        // dir is null when no external storage is available. listFiles gives null for a plain
        // file, which ends the recursion.
        java.io.File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (java.io.File file : files) {
                deleteContents(file);
                // A directory can be deleted only once it is empty, so its contents go first. A
                // failed delete is ignored.
                file.delete();
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The field must be static and not final. A boxed true or FALSE is unboxed into a
        // primitive boolean field.
        field.set(null, value);
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new AssertionError("the manifest names no MAIN/LAUNCHER activity");
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    public FragmentActivity launch() throws Exception {
        return launch(launcherIntent());
    }

    /** Starts the activity that the package manager resolves the intent to (a link, say). */
    @SuppressWarnings("unchecked")
    public FragmentActivity launch(Intent intent) throws Exception {
        // The intent must name a component; an intent without one fails here with a
        // NullPointerException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible before any answers
        // are given.
        activity = (FragmentActivity) Robolectric.buildActivity(type, intent).setup().get();
        log.add("launched " + type.getName());
        return activity;
    }

    /** Runs the main thread, its clock moved on by the step (delayed posts, frames). */
    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }

    private static final long STEP_MS = 50;

    /** Condition the start is awaited for. */
    public interface Until {
        boolean reached(StartDriver driver);
    }

    /**
     * Runs the main thread, answering as the user, until the condition holds with nothing left to
     * answer, the activity finishes, or the time runs out. Returns whether the condition held.
     */
    public boolean runUntil(Until until, long timeoutMs) throws Exception {
        // The timeout runs on the wall clock, not the looper clock. Each pass also moves the
        // looper on by two 50 ms steps, so a pass covers about 100 ms of app time plus 30 ms of
        // real sleep.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            boolean acted = answer();
            // The second idle runs what the answers just posted before finishing and the condition
            // are checked.
            idle();
            if (activity.isFinishing()) {
                log.add("the activity finished");
                return until.reached(this);
            }
            // The condition is accepted only after a round that answered nothing. A click made
            // just now may open the next dialog, which must be seen before the start counts as
            // done.
            if (!acted && until.reached(this)) {
                return true;
            }
            // The real sleep lets background threads (network, database) make progress between
            // looper steps.
            Thread.sleep(30);
        }
        return until.reached(this);
    }

    /** Keeps the main thread running for a while (images, late replies). */
    public void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            answer();
            Thread.sleep(30);
        }
        idle();
    }

    /** True once the shelf tabs are loaded and the first run is over, with no dialog open. */
    public static final Until SHELF_SHOWN = new Until() {
        @Override
        public boolean reached(StartDriver d) {
            TabLayout tabs = (TabLayout) d.activity.findViewById(R.id.widget_tablayout);
            View progress = d.activity.findViewById(R.id.progress_indicator);
            // A missing progress indicator counts as not shown.
            return tabs != null && tabs.getTabCount() > 0
                    && AppSettings.getInstance().isInitialConfigDone()
                    && (progress == null || progress.getVisibility() != View.VISIBLE)
                    && d.openDialogs().isEmpty();
        }
    };

    /** The dialogs this activity shows. */
    public List<Dialog> openDialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dismissed dialogs and those of earlier activities, so
            // both are filtered out.
            if (dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                open.add(dialog);
            }
        }
        return open;
    }

    /** One round of user answers; true when something was answered. */
    private boolean answer() {
        boolean acted = false;
        ShadowActivity shadow = Shadows.shadowOf(activity);

        // The permissions the app asked for.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != lastRequest) {
            lastRequest = request;
            // The results have the same length and order as the requested permissions.
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                if (allowPermissions) {
                    // Permissions are granted before the result is delivered, so
                    // checkSelfPermission agrees with what the app is told.
                    Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
                }
                results[i] = allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            log.add((allowPermissions ? "allowed " : "denied ") + String.join(", ", request.requestedPermissions)
                    + " (request " + request.requestCode + ")");
            answerPermissions(request.requestCode, request.requestedPermissions, results);
            acted = true;
        }

        // Activities started for a result: the account chooser is answered, the rest recorded.
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
            // Skipping this does not set acted; the request itself is answered above.
            if (PERMISSION_REQUEST.equals(forResult.intent.getAction())) {
                // The system's permission screen: answered above.
                continue;
            }
            // The account chooser is recognised only by request code 7001.
            if (forResult.requestCode == 7001) {
                Intent data = new Intent()
                        .putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)
                        .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
                log.add("chose the account " + ACCOUNT);
                shadow.receiveResult(forResult.intent, Activity.RESULT_OK, data);
            } else if (forResult.requestCode >= 0) {
                log.add("the app started " + forResult.intent.getComponent() + " (request " + forResult.requestCode + ")");
                started.add(forResult.intent);
            }
            acted = true;
        }

        // The EULA, once its text is there.
        Fragment eula = activity.getSupportFragmentManager().findFragmentByTag("EulaFragment");
        // The fragment's view exists before its text does. The EULA is answered only once some
        // text has loaded, and never a second time.
        if (!eulaAnswered && eula != null && eula.getView() != null) {
            TextView text = (TextView) eula.getView().findViewById(R.id.text_eula);
            if (text != null && text.getText().length() > 0) {
                eulaAnswered = true;
                log.add("EULA: " + firstLine(text.getText().toString()));
                if (agreeToEula) {
                    log.add("agreed to the EULA");
                    eula.getView().findViewById(R.id.button_agree).performClick();
                } else {
                    log.add("left the EULA (back)");
                    activity.onBackPressed();
                }
                acted = true;
            }
        }

        // Dialogs: the permission notice, the first-run settings, messages.
        for (Dialog dialog : openDialogs()) {
            if (answered.contains(dialog) || !(dialog instanceof AlertDialog)) {
                continue;
            }
            // The dialog is recorded before its button is clicked, so one that stays shown is
            // never clicked twice. The identity set keeps two equal-looking dialogs apart.
            answered.add(dialog);
            AlertDialog alert = (AlertDialog) dialog;
            String shown = dialogText(alert);
            // ProgressDialog is an AlertDialog, so it gets past the check above. Because it is
            // already in answered, its text is logged once.
            if (dialog instanceof ProgressDialog) {
                // Progress is watched, not answered.
                log.add("progress: " + shown);
                continue;
            }
            // Any other dialog is confirmed with its positive button.
            int button = DialogInterface.BUTTON_POSITIVE;
            if (isDialogOf(alert, ConfirmPermissionsDialogFragment.TAG)) {
                button = agreeToPermissions ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
            } else if (isDialogOf(alert, "DialogStartUp")) {
                button = startAfterSettings ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
            }
            View view = alert.getButton(button);
            log.add("dialog: " + shown + " -> " + (view instanceof TextView ? ((TextView) view).getText() : "(no button)"));
            // A missing or hidden button still counts as acted on, so the loop does not wait on
            // that dialog.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                view.performClick();
            }
            acted = true;
        }
        return acted;
    }

    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    /**
     * The system's answer to a permission request, delivered the way the platform does (as the
     * result of its permission screen), so the activity can ask again afterwards.
     */
    private void answerPermissions(int requestCode, String[] permissions, int[] results) {
        Intent data = new Intent(PERMISSION_REQUEST)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        try {
            java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                    String.class, int.class, int.class, Intent.class, String.class);
            dispatch.setAccessible(true);
            // The who string "@android:requestPermissions:" makes Activity treat this as a
            // permission result and pass it to onRequestPermissionsResult, as the platform does.
            // The five-argument dispatchActivityResult must exist on the Android level Robolectric
            // runs; if it doesn't, this throws an AssertionError.
            dispatch.invoke(activity, "@android:requestPermissions:", requestCode, Activity.RESULT_OK, data, "permissions");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private boolean isDialogOf(Dialog dialog, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A dialog belongs to a tag only if it is that tag's DialogFragment's own dialog instance.
        return fragment instanceof android.support.v4.app.DialogFragment
                && ((android.support.v4.app.DialogFragment) fragment).getDialog() == dialog;
    }

    private static String dialogText(AlertDialog dialog) {
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    private static String firstLine(String text) {
        String line = text.trim();
        int end = line.indexOf('\n');
        return end < 0 ? line : line.substring(0, end);
    }

    /** The texts of the shown views, in layout order. */
    public static void collectTexts(View view, List<String> out) {
        collectTexts(view, out, false);
    }

    /** With onScreen, only views inside the window (not the pages beside the current tab). */
    public static void collectTexts(View view, List<String> out, boolean onScreen) {
        if (view == null || view.getVisibility() != View.VISIBLE
                || (onScreen && !view.getGlobalVisibleRect(new android.graphics.Rect()))) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Newlines become spaces so each view gives one entry.
                out.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out, onScreen);
            }
        }
    }

    public List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts, true);
        return texts;
    }

    public List<String> tabTitles() {
        List<String> titles = new ArrayList<>();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.widget_tablayout);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            View custom = tab.getCustomView();
            CharSequence title = custom != null
                    ? ((TextView) custom.findViewById(R.id.text_title)).getText() : tab.getText();
            titles.add(String.valueOf(title));
        }
        return titles;
    }

    /** The drawer's visible items. */
    public List<String> drawerItems() {
        List<String> items = new ArrayList<>();
        NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_view);
        Menu menu = navigation.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(String.valueOf(menu.getItem(i).getTitle()));
            }
        }
        return items;
    }

    public MainTabFragment mainTabs() {
        return (MainTabFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    /**
     * Lays out and draws the window once, as the screen would: views added since the last pass
     * get their size, and animations that advance while drawn (a pager's scroll to the tab just
     * chosen) come to their end once their time has passed.
     */
    public void drawFrame() throws Exception {
        View root = activity.getWindow().getDecorView();
        // Marking every view makes the whole tree measure again, not only the root.
        forceLayout(root);
        root.requestLayout();
        settle(500);
        // createBitmap rejects a zero width or height, which the window has before its first
        // layout.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        settle(300);
    }

    private static void forceLayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                forceLayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Draws the window (needs @GraphicsMode(NATIVE)) and writes it as a PNG. */
    public void screenshot(String path, int width, int height) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY sizes the window to the given pixels whatever the display is.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
