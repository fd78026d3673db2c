package jp.co.dalvozo.mecl.font;

import java.io.IOException;

import app.core.AppContext;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.ServerInfoStore;

/**
 * Where the downloadable font parts are fetched from: SERVER_URL/&lt;md5 of the font name&gt;.chk,
 * .dat, .tmh, .tmv, .pit. The fonts folder of the content server named in the app's settings
 * (info.dat); the viewer runs in its own process, so the settings are read here.
 */
public class MrswFontConstants {

    /**
     * Set once when the class loads; if the settings couldn't be read, it is "/fonts" alone, with
     * no host.
     */
    static final String SERVER_URL = contentServerUrl() + "/fonts";

    /**
     * The content server that the app's settings name, as "http://host:port"; "" when they can't
     * be read.
     */
    public static String contentServerUrl() {
        ServerInfoStore store = AppApplication.getServerInfoStore();
        try {
            store.loadFromAssets(AppContext.getInstance().getContext());
        } catch (IOException e) {
            // An unreadable info.dat gives "" instead of an exception, so an IOException never
            // stops class loading.
            return "";
        }
        return store.getServerAuthority();
    }
}
