package app.base;

import android.os.Bundle;
import android.view.View;

/**
 * The host a shelf, detail, article or search fragment reports to (BaseMainActivity): requests by
 * code (1 trial, 2 read, 3 download, 5 get a free issue, 6 category tab, 7 article list,
 * 8 purchase dialog, 10 share, 31 bookmarks, 32 filter settings, 33/34 open at a page), detail
 * screens by type (0 cover, 1 shelf issue, 3 back issue, 5 article) and a refresh of the tabs.
 */
public interface FragmentCallbacks {
    /**
     * code is one of the request codes listed above; what args holds depends on the code.
     */
    void handleRequest(int code, Bundle args);

    /**
     * type is one of the detail screen types listed above.
     */
    void openDetailActivity(int type, Bundle args, View focusView);

    void refreshMainFragment();
}
