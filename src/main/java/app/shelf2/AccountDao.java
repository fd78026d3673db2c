/*
 * Declares account storage: query all or by account, save, delete.
 */
package app.shelf2;

import android.database.Cursor;

interface AccountDao {
    Cursor queryAll();
    int deleteByAccount(String account);
    void saveAccount(AccountRow newRow);
    Cursor queryByAccount(String account);
}
