/*
 * Background task that sends one push register or unregister request for a registration id
 * together with the current book id. On success it updates the enabled flag in NotificationPrefs
 * from the worker thread. It then reports 0 or 99 to an optional listener on the main thread.
 */
package app.notification;

import android.os.AsyncTask;

import java.util.Hashtable;

import jp.co.dalvozo.newsstand.app.AppApplication;

import callback.RegistrationCallback;

import subscription.SubscriptionApi;

class RegistrationTask extends AsyncTask<String, Void, Boolean> {

    private RegistrationCallback listener;

    @Override
    protected Boolean doInBackground(String... actions) {
        // Expects exactly two arguments, the action and then the id, as NotificationHelper passes
        // them. Fewer arguments make the array index throw.
        String action = actions[0];
        String regId = actions[1];
        String bookId = AppApplication.getServerInfoStore().getBookId();

        boolean ok = false;
        final Hashtable<String, String> params = new Hashtable<>();
        params.put("regId", regId);
        params.put("bookId", bookId);

        // An action other than "register" or "unregister" sends nothing and reports failure.
        switch (action) {
            case "register":
                ok = SubscriptionApi.pushRegister(params);
                if (ok) {
                    NotificationHelper.applyEnabled(true);
                }
                break;

            case "unregister":
                ok = SubscriptionApi.pushUnregister(params);
                if (ok) {
                    NotificationHelper.applyEnabled(false);
                }
                break;
        }

        return ok;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            // Maps true to 0 and false to 99, the same codes NotificationHelper passes to
            // callbacks when no id is stored.
            listener.onResult(result ? 0 : 99);
        }
    }

    void setListener(RegistrationCallback listener) {
        this.listener = listener;
    }
}
