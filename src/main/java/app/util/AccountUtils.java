/*
 * Lists the names of the device accounts of one fixed type, in the order AccountManager returns
 * them.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class AccountUtils {

    public static List<String> getAccountNames(final AccountManager accountManager) {
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        // Sized to the account count; the list is empty when no account of that type exists.
        List<String> accountNames = new ArrayList<>(accounts.length);
        for (final Account account : accounts) {
            accountNames.add(account.name);
        }
        return accountNames;
    }
}
