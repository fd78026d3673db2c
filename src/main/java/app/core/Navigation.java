/*
 * Static helpers for moving between screens. They cover fragment transactions on the support
 * FragmentManager, Custom Tabs browsing, and intents for system app settings, a URL or the app's
 * store page. Each fragment helper commits with state loss allowed and then runs
 * executePendingTransactions, so the change is applied before the method returns.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.util.ScreenUtils;
import android.support.customtabs.CustomTabsIntent;

public final class Navigation {

    /**
     * Adds the fragment into layout_add_fragment without a back-stack entry. The tag only names
     * the fragment, and popFragment uses it to find the fragment later.
     */
    public static void addFragment(FragmentManager fragmentManager,
                                   Fragment fragment, String backStackTag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.layout_add_fragment, fragment, backStackTag);
        // commitAllowingStateLoss avoids the exception for commits after state is saved, but the
        // change may then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public static Point getScreenSize(Activity activity) {
        return ScreenUtils.getScreenSize(activity);
    }

    public static void openCustomTab(Context context, Uri uri) {
        openCustomTabWithOptions(context, uri, true);
    }

    /**
     * Toolbar colors always come from primary and primary_dark. The flag only decides whether the
     * close button uses the white back-arrow icon or the library default.
     */
    public static void openCustomTabWithOptions(Context context, Uri uri, boolean useDefaultColor) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        builder.setToolbarColor(ContextCompat.getColor(context, R.color.primary));
        builder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.primary_dark));
        if (useDefaultColor) {
            builder.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back_white));
        }
        builder.setShowTitle(true);

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(context, uri);
    }

    public static void openAppSettings(Context context) {
        Uri appUri = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri);
        // NEW_TASK lets this intent start from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Throws ActivityNotFoundException if no installed app handles the URL.
        context.startActivity(intent);
    }

    public static void openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                AppContext.getInstance().getStoreUri());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void replaceFragment(FragmentManager fragmentManager,
                                       Fragment fragment, String backStackTag) {
        replaceFragmentWithAnimation(fragmentManager, fragment, backStackTag, false);
    }

    /**
     * Replaces the contents of container and pushes an entry named backStackTag, so Back restores
     * the previous fragment. The four animations cover enter, exit, pop-enter and pop-exit in that
     * order.
     */
    public static void replaceFragmentWithAnimation(FragmentManager fragmentManager,
                                                    Fragment fragment, String backStackTag, boolean addAnimation) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (addAnimation) {
            transaction.setCustomAnimations(
                    R.anim.mrsw_slide_in_from_right, R.anim.mrsw_slide_out_to_left,
                    R.anim.mrsw_slide_in_from_left, R.anim.mrsw_slide_out_to_right
            );
        }

        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(backStackTag);
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Removes the fragment found by tag, but leaves the back stack untouched.
     */
    public static void popFragment(FragmentManager fragmentManager, String backStackTag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.remove(fragmentManager.findFragmentByTag(backStackTag));
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }
}
