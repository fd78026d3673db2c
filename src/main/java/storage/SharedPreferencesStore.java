/*
 * Implements PreferenceStore over a single private SharedPreferences file opened by name in the
 * constructor; edit returns a new editor on that file, and apply saves it.
 */
package storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import sdk.Kit;

public class SharedPreferencesStore implements PreferenceStore {

    private final Context context;
    private final String prefsName;
    private final SharedPreferences preferences;

    public SharedPreferencesStore( Context context, String prefsName ) {
        super();

        // A null context is rejected here instead of failing later inside getSharedPreferences.
        if ( context == null ) {
            throw new IllegalStateException("Cannot get directory before context has been set. Call Fabric.with() first");
        }

        this.context = context;
        this.prefsName = prefsName;
        this.preferences = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
    }

    @Deprecated
    public SharedPreferencesStore( Kit kit ) {
        // This older constructor names the file after the kit's fully qualified class name.
        this( kit.getContext(), kit.getClass().getName() );
    }

    @Override
    @TargetApi(9)
    public boolean apply( SharedPreferences.Editor editor ) {
        // apply queues the write and returns before it reaches disk; it gives no result, so true
        // is always returned.
        editor.apply();
        return true;
    }

    @Override
    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    @Override
    public SharedPreferences get() {
        return preferences;
    }
}
