/*
 * Hides one SharedPreferences file behind calls that edit, save and read it.
 */
package storage;

import android.content.SharedPreferences;

public interface PreferenceStore {

    SharedPreferences.Editor edit();

    boolean apply(SharedPreferences.Editor editor);

    SharedPreferences get();
}
