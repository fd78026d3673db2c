/*
 * Holds one process-wide Context in a static instance. init must set it before any call to
 * getInstance. The getters build a resource URI and a store-page URI from that context's package
 * name.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * アプリケーションコンテキストを保持するシングルトンクラスです。
 */
public class AppContext {
    private static AppContext instance;
    private Context context;

    private AppContext(Context context) {
        this.context = context;
    }

    public static AppContext getInstance() {
        if (instance == null) {
            // Calling getInstance before init fails here instead of returning null.
            throw new RuntimeException("AppContext should be initialized!");
        }
        return instance;
    }

    public static void init(Context ctx) {
        // Each call replaces the earlier instance, so the context passed last wins.
        instance = new AppContext(ctx);
    }

    public Uri getIconUri() {
        return Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        context.getPackageName() + "/mipmap/2131623936");
    }

    public Context getContext() {
        return context;
    }

    public Uri getStoreUri() {
        return Uri.parse(
                "https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }
}
