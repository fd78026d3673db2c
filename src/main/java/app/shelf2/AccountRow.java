/*
 * Holds one stored account in encrypted form. The setters encrypt plain text, the getters decrypt
 * it again, and the DAO reads and writes the ciphertext through the package-private accessors. A
 * new cipher is built on each call from the same key and init vector, so each row is handled the
 * same way. Checked cipher exceptions are rethrown as RuntimeException.
 */
package app.shelf2;

import android.provider.BaseColumns;
import android.util.Base64;

import java.io.Serializable;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import app.main.Rot13;
import app.util.StringUtils;
import crypto.BlowfishCipher;
import crypto.InitVector;

class AccountRow implements Serializable, BaseColumns {
    private int id;
    /**
     * Ciphertext of the account name. SqliteAccountDao binds it as a blob and also matches rows on
     * it.
     */
    private byte[] encryptedAccount = null;
    private byte[] encryptedPassword = null;
    private String extraString = null;
    private int extraInteger = 0;
    /**
     * Only set and read here; the shown DAO writes no column for it.
     */
    private int accountType;

    // Builds the cipher used to store the account and password encrypted
    private BlowfishCipher createCipher() {
        // The key text is Rot13-decoded and then Base64-decoded into the raw key bytes.
        String encodedKey = Rot13.decode("N2pCD8UezQPnpBI+N6w0BL22bUHfQkvQn60DCb9ARE38clcwO+egHN==");
        byte[] key = Base64.decode(encodedKey, Base64.DEFAULT);
        // Eight fixed bytes, the Blowfish block size, so the same IV is used for every value.
        InitVector initVector = InitVector.of("abcdefgh".getBytes());
        return new BlowfishCipher(initVector, BlowfishCipher.Padding.PKCS5, key);
    }

    public String getAccount() {
        BlowfishCipher cipher = createCipher();
        try {
            // The decrypted bytes become a String in the platform default charset, matching the
            // getBytes call in setAccount.
            return new String(cipher.decrypt(this.encryptedAccount));
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
    }

    public int getId() {
        return this.id;
    }

    byte[] getEncryptedAccount() {
        return this.encryptedAccount;
    }

    byte[] getEncryptedPassword() {
        return this.encryptedPassword;
    }

    public int getExtraInteger() {
        return this.extraInteger;
    }

    public String getExtraString() {
        // Passed through StringUtils.emptyIfBlank before being returned, and insertAccount and
        // updateAccount bind this value.
        return StringUtils.emptyIfBlank(extraString);
    }

    public int getAccountType() {
        return this.accountType;
    }

    public String getPassword() {
        BlowfishCipher cipher = createCipher();
        try {
            return new String(cipher.decrypt(this.encryptedPassword));
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
    }

    public void setAccount(String account) {
        BlowfishCipher cipher = createCipher();
        try {
            // Encrypts the account's platform-charset bytes. A null account throws
            // NullPointerException before the cipher is used.
            this.encryptedAccount = cipher.encrypt(account.getBytes());
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    void setEncryptedAccount(byte[] encryptedAccount) {
        this.encryptedAccount = encryptedAccount;
    }

    void setEncryptedPassword(byte[] encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setPassword(String password) {
        BlowfishCipher cipher = createCipher();
        try {
            // Same scheme as setAccount. The DAO stores this ciphertext as the password blob.
            this.encryptedPassword = cipher.encrypt(password.getBytes());
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Decrypts both fields on each call, so it fails in the same ways the two getters do.
        return "{" +
                " account=" + getAccount() +
                ", password=" + getPassword() +
                " }";
    }
}
