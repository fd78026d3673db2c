package subscription;

import android.os.Bundle;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.core.AppContext;
import jp.co.dalvozo.newsstand.app.AppApplication;

/**
 * The server URL table, built from the server settings of info.dat. get: 3 beacon pages, 11 app
 * server API, 13 digital-ID API. format: 14 the MCM verification URL on the given "authority".
 * getBasePath: 1 catalogue files, 2 map page, 3 beacon settings.
 */
public final class Strings {
    private Strings() {
    }

    /**
     * Only keys 3, 11 and 13 have URLs; any other key throws IllegalArgumentException.
     */
    public static String get(int key) {
        switch (key) {
            case 3:
                return url("beacon");
            case 11:
                return url("api");
            case 13:
                return url("digitalid");
            default:
                throw new IllegalArgumentException("no URL for " + key);
        }
    }

    public static String format(int key, Bundle args) {
        if (key != 14) {
            throw new IllegalArgumentException("no URL template for " + key);
        }
        // Uses the "authority" from args, not the stored server authority. A missing one is joined
        // as the text "null".
        return AppContext.getInstance().getContext().getString(R.string.server_authority_prefix)
                + args.getString("authority") + "/mcm/verify.php";
    }

    public static String getBasePath(int key) {
        switch (key) {
            case 1:
                return url("catalog");
            case 2:
                return url("map");
            // Same URL as get(3).
            case 3:
                return url("beacon");
            default:
                throw new IllegalArgumentException("no base path for " + key);
        }
    }

    private static String url(String path) {
        // The authority is joined with a slash, so "beacon" gives "<authority>/beacon".
        return AppApplication.getServerInfoStore().getServerAuthority() + "/" + path;
    }
}
