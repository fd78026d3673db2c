package listener;

import android.os.Bundle;

/**
 * A host that a fragment reports a result or a change to, e.g. the EULA's "result" (1 agreed,
 * 0 declined, -1 no text) under request code 0.
 */
public interface DataChangeListener {
    /**
     * What args holds depends on requestCode and on the fragment reporting it.
     */
    void onResult(int requestCode, Bundle args);
}
