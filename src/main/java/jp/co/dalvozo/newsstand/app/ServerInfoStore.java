/*
 * Loads connection and hashing settings from the encrypted asset info.dat and exposes them through
 * getters. loadFromStream reads the whole stream and decrypts it with Blowfish, using the key from
 * deriveKey. It then parses the resulting XML into the single ServerInfo held in info and rejects
 * files whose major version is below 2. Each load first resets info to its defaults, so no value
 * carries over from an earlier load. Loading is the only synchronized step; the getters read info
 * without locking and return whatever the last load left there.
 */
package jp.co.dalvozo.newsstand.app;

import app.core.AppContext;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.util.StringUtils;

import crypto.BlowfishCipher;
import crypto.InitVector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerInfoStore {
    /**
     * Mutable holder for one parsed info.dat. Its field defaults match reset(), so a new store and
     * a reloaded one start from the same values: port 80, stretch count 80, hashing off.
     */
    private class ServerInfo {
        private String version;
        private String server;
        private int portNo = 80;
        private String account;
        private String password;
        private String senderId;
        private String bookId;
        private String base64PublicKey;
        private boolean hashEnabled = false;
        private int stretchCount = 80;
        private String fixedSalt;

        void reset() {
            version = null;
            server = null;
            portNo = 80;
            account = null;
            password = null;
            senderId = null;
            bookId = null;
            base64PublicKey = null;
            hashEnabled = false;
            stretchCount = 80;
            fixedSalt = null;
        }
    }

    private final ServerInfo info = new ServerInfo();

    ServerInfoStore() {
    }

    public void loadFromAssets(Context context) throws IOException {
        AssetManager assets = context.getAssets();
        InputStream in = assets.open("info.dat");
        loadFromStream(in);
    }

    /**
     * Synchronized so that two loads running at once cannot interleave their reset and parse on
     * the shared info object.
     */
    synchronized void loadFromStream(InputStream in) throws IOException {
        info.reset();

        // Returns an in-memory stream of the plain XML. Decryption failures come out as
        // IllegalStateException.
        InputStream xmlStream = decrypt(in);

        try {
            parseXml(xmlStream);

            // バージョンチェック
            int version = Integer.parseInt(info.version.substring(0, info.version.indexOf(".")));
            if (version < 2) {
                throw new IllegalStateException("info.dat has older version than 2");
            }
        } catch (XmlPullParserException e) {
            // Parser errors are rethrown unchecked. An IOException from parsing still propagates
            // as declared.
            throw new IllegalStateException("failed to parse info.dat");
        } finally {
            // The nested finally closes the decrypted stream even if closing the source stream
            // throws.
            try {
                in.close();
            } finally {
                xmlStream.close();
            }
        }
    }

    public String getAccount() {
        // Blank values pass through StringUtils.emptyIfBlank. getFixedSalt does not do this and
        // returns null when the attribute was absent.
        return StringUtils.emptyIfBlank(info.account);
    }

    public String getServerAuthority() {
        String server = StringUtils.emptyIfBlank(info.server);
        // Puts the string resource server_authority_prefix in front of the server text. Needs
        // AppContext to be initialized.
        return AppContext.getInstance().getContext().getString(R.string.server_authority_prefix) + server;
    }

    public String getPassword() {
        return StringUtils.emptyIfBlank(info.password);
    }

    public String getBookId() {
        return StringUtils.emptyIfBlank(info.bookId);
    }

    public boolean isHashEnabled() {
        return info.hashEnabled;
    }

    public int getStretchCount() {
        return info.stretchCount;
    }

    public String getFixedSalt() {
        return info.fixedSalt;
    }

    /**
     * Joins the decoded salt bytes and the ASCII bytes of the code, salt first, and hashes them
     * with SHA-256. The result is a 32-byte key that is the same on every call.
     */
    byte[] deriveKey() {
        byte[] salt = Base64.decode(
                "FPHTiYUe6oq4Tz6cDhIHaqLG0kApC7av/S+zNHMU1C4NlDGHfuWh+FL0maxjLNn4xoxTx9kkipPWjKMfHnw2JA==", 0);
        byte[] code = null;
        try {
            code = "10195".getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        byte[] args = new byte[salt.length + code.length];
        System.arraycopy(salt, 0, args, 0, salt.length);
        System.arraycopy(code, 0, args, salt.length, code.length);

        // Every Java platform must support US-ASCII and SHA-256, so the rethrow paths here and
        // above are not expected to run.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] key = md.digest(args);

        return key;
    }

    /**
     * Walks the pull-parser events once. level0 holds the name of the last event that named one of
     * the six known elements, and it selects which attributes a START_TAG reads. level2 holds the
     * tag just opened, and it selects which field the following text fills.
     */
    private void parseXml(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        if (parser == null) return;
        String level0 = null;
        String level2 = null;
        parser.setInput(in, "UTF-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            // This also runs for END_TAG, because getName returns the element name there. TEXT
            // events give null and leave level0 unchanged. As a result, an unknown child tag has
            // its attributes read under the last known element.
            if (INFO.equals(name) || SERVER.equals(name) || SENDER_ID.equals(name)
                    || BOOK_ID.equals(name) || BASE64_PUBLIC_KEY.equals(name) || HASH.equals(name)) {
                level0 = parser.getName();
            }

            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    if (INFO.equals(level0)) {
                        int count = parser.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            if ("version".equals(parser.getAttributeName(i))) {
                                info.version = parser.getAttributeValue(i);
                            }
                        }
                    } else if (SERVER.equals(level0)) {
                        int count = parser.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String attrName = parser.getAttributeName(i);
                            if ("portNo".equals(attrName)) {
                                // A non-numeric portNo or stretchCount throws
                                // NumberFormatException out of the load, unwrapped.
                                info.portNo = Integer.valueOf(parser.getAttributeValue(i));
                            } else if ("account".equals(attrName)) {
                                info.account = parser.getAttributeValue(i);
                            } else if ("password".equals(attrName)) {
                                info.password = parser.getAttributeValue(i);
                            }
                        }
                    } else if (HASH.equals(level0)) {
                        int count = parser.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String attrName = parser.getAttributeName(i);
                            if ("enabled".equals(attrName)) {
                                String enabled = parser.getAttributeValue(i);
                                // Only "true", in any letter case, turns hashing on. Any other
                                // value leaves the default of false from reset.
                                if ("true".equals(enabled.toLowerCase())) {
                                    info.hashEnabled = true;
                                }
                            } else if ("stretchCount".equals(attrName)) {
                                info.stretchCount = Integer.valueOf(parser.getAttributeValue(i));
                            } else if ("fixedSalt".equals(attrName)) {
                                info.fixedSalt = parser.getAttributeValue(i);
                            }
                        }
                    }
                    // Remembers the tag just opened, known or not, so the next text event can be
                    // routed to it.
                    level2 = name;
                    break;
                }
                case XmlPullParser.TEXT: {
                    // Whitespace-only text is skipped, but the value stored is the untrimmed text,
                    // so " host " keeps its spaces. Example: <server>host</server> sets server to
                    // host.
                    if (!TextUtils.isEmpty(parser.getText().trim())) {
                        if (SERVER.equals(level2)) {
                            info.server = parser.getText();
                        } else if (SENDER_ID.equals(level2)) {
                            info.senderId = parser.getText();
                        } else if (BOOK_ID.equals(level2)) {
                            info.bookId = parser.getText();
                        } else if (BASE64_PUBLIC_KEY.equals(level2)) {
                            info.base64PublicKey = parser.getText();
                        }
                    }
                    // Cleared after every text event, so only the first text right after a start
                    // tag is stored.
                    level2 = "";
                    break;
                }
            }
            eventType = parser.next();
        }
    }

    private InputStream decrypt(InputStream in) throws IOException {
        try {
            byte[] array = readAllBytes(in);
            // Blowfish with PKCS5 padding and a fixed 8-byte initialization vector, matching
            // Blowfish's 8-byte block.
            InitVector invi = InitVector.of(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            byte[] key = deriveKey();
            BlowfishCipher cipher = new BlowfishCipher(invi, BlowfishCipher.Padding.PKCS5, key);
            byte[] decoded = cipher.decrypt(array);
            return new ByteArrayInputStream(decoded);
        } catch (BadPaddingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalBlockSizeException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads in 4 KB chunks until read returns -1 and leaves the input open for the caller to
     * close. Closing a ByteArrayOutputStream has no effect, so its bytes can still be read
     * afterwards.
     */
    private byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int bufferSize = 1024 * 4;
        byte[] buffer = new byte[bufferSize];
        try {
            for (; ; ) {
                int count = in.read(buffer, 0, bufferSize);
                if (count == -1) {
                    break;
                }
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }

        return out.toByteArray();
    }

    /**
     * Element names that parseXml recognizes.
     */
    private static final String INFO = "info";
    private static final String SERVER = "server";
    private static final String SENDER_ID = "senderId";
    private static final String BOOK_ID = "bookId";
    private static final String BASE64_PUBLIC_KEY = "base64PublicKey";
    private static final String HASH = "hash";
}
