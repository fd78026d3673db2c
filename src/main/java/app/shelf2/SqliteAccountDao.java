/*
 * Stores subscription accounts in SQLite with the account and password kept as encrypted blobs.
 * Lookups and deletes encrypt the given plain account through AccountRow and compare the result
 * with the stored blob, written as a hex literal. Insert and update each run in their own
 * transaction, and saveAccount falls back from insert to update.
 */
package app.shelf2;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

class SqliteAccountDao implements AccountDao {
    /**
     * Lower-case digits, so an account hex literal always uses lower-case letters.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private SQLiteDatabase database;

    SqliteAccountDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Turns each byte into two hex digits. The mask stops a negative byte from sign-extending, so
     * 0xAB (-85) becomes v = 171, giving 'a' from 171 >>> 4 = 10 and 'b' from 171 & 0x0f = 11.
     */
    private String toHex(byte[] bytes) {
        char[] chars = new char[2 * bytes.length];
        for (int j = 0; j < bytes.length; ++j) {
            int v = bytes[j] & 0xff;
            chars[j * 2    ] = HEX_DIGITS[v >>> 4]; // extract four high bits
            chars[j * 2 + 1] = HEX_DIGITS[v & 0x0f]; // extract four low bits
        }
        return new String(chars);
    }

    @Override
    public Cursor queryAll() {
        String[] columns = new String[] {
                "_id", "_account", "_password"
        };
        // Returns the stored account and password as ciphertext. Decrypting them is left to the
        // caller.
        return this.database.query("subscriptionAccount", columns, null, null, null, null, null);
    }

    @Override
    public int deleteByAccount(String account) {
        AccountRow deleteRow = new AccountRow();
        deleteRow.setAccount(account);
        // The match works only if encrypting the same account again yields exactly the stored
        // bytes.
        String hexAccount = toHex(deleteRow.getEncryptedAccount());
        // The hex text holds only hex digits, so it fits inside the x'...' blob literal.
        String selection = String.format("%s = x'%s'", "_account", hexAccount);
        return database.delete("subscriptionAccount", selection, null);
    }

    // Inserts the account, or updates it when it is already stored
    @Override
    public void saveAccount(AccountRow row) {
        try {
            insertAccount(row);
        } catch (SQLiteConstraintException e) {
            // The update matches on the encrypted account, so it changes the password and extras
            // of the row stored under that same ciphertext.
            updateAccount(row);
        }
    }

    @Override
    public Cursor queryByAccount(String account) {
        String[] columns = new String[] { "_id", "_account", "_password" };
        AccountRow queryRow = new AccountRow();
        queryRow.setAccount(account);
        // Builds the hex literal the same way as deleteByAccount.
        String hexAccount = toHex(queryRow.getEncryptedAccount());
        String selection = String.format("%s = x'%s'", "_account", hexAccount);
        return database.query("subscriptionAccount", columns, selection, null, null, null, null);
    }

    public long insertAccount(AccountRow row) {
        database.beginTransaction();
        try {
            String sql =
                    "INSERT INTO subscriptionAccount " +
                            "(_account, _password, _extra_string1, _extra_integer1) " +
                            "VALUES (?, ?, ?, ?);";
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindBlob(1, row.getEncryptedAccount());
            statement.bindBlob(2, row.getEncryptedPassword());
            statement.bindString(3, row.getExtraString());
            statement.bindLong(4, row.getExtraInteger());

            long result = statement.executeInsert(); // returns the row ID of the inserted row
            statement.close();
            // Marked successful only after the insert returns. A throw before this line makes
            // endTransaction roll the insert back.
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    public void updateAccount(AccountRow row) {
        database.beginTransaction();
        try {
            // The account blob identifies the row and is not changed. The id and account type are
            // not written.
            String sql = "UPDATE subscriptionAccount SET "
                    + "_password=?,"
                    + "_extra_string1=?,"
                    + "_extra_integer1=? WHERE "
                    + "_account = ?";
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindBlob(1, row.getEncryptedPassword());
            statement.bindString(2, row.getExtraString());
            statement.bindLong(3, row.getExtraInteger());
            statement.bindBlob(4, row.getEncryptedAccount());
            statement.executeUpdateDelete(); // returns the # of affected rows
            statement.close();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
