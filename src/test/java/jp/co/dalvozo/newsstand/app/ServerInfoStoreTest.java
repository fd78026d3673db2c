/*
 * Tests how ServerInfoStore reads its encrypted settings, both from the app's assets and from
 * streams the test encrypts itself with the store's own key. JUnit creates a new instance for each
 * test method, so each test gets its own store and no loaded values carry over.
 */
package jp.co.dalvozo.newsstand.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import app.core.AppContext;
import crypto.BlowfishCipher;
import crypto.InitVector;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerInfoStoreTest {
    private final ServerInfoStore store = new ServerInfoStore();

    @Test public void shippedSettingsPointAtTheLocalServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppContext.init(context);
        store.loadFromAssets(context);
        // These are the values the other tests pass to StubServer, so the shipped assets and the
        // test server agree.
        assertEquals("http://127.0.0.1:18080", store.getServerAuthority());
        assertEquals("reader", store.getAccount());
        assertEquals("stubpass", store.getPassword());
        assertEquals("sample", store.getBookId());
        assertFalse(store.isHashEnabled());
    }

    @Test public void hashSettingsAndDefaultsAreRead() throws Exception {
        // The XML has no stretch count and no bookId. The store therefore gives 80 as its default,
        // and the missing bookId reads back as an empty string rather than null. The upper-case
        // "TRUE" still counts as enabled.
        store.loadFromStream(encrypted("<info version=\"3.1\"><server>h</server><hash enabled=\"TRUE\" fixedSalt=\"s\"/></info>"));
        assertEquals(true, store.isHashEnabled());
        assertEquals(80, store.getStretchCount());
        assertEquals("s", store.getFixedSalt());
        assertEquals("", store.getBookId());
    }

    /**
     * Both refusals surface as IllegalStateException. One is a well-formed, encrypted file whose
     * version is too old; the other is plain bytes that were never encrypted.
     */
    @Test public void oldOrDamagedFilesAreRefused() throws Exception {
        try {
            store.loadFromStream(encrypted("<info version=\"1.9\"><bookId>b</bookId></info>"));
            // fail throws AssertionError, which the IllegalStateException handler below does not
            // catch, so an accepted file ends the test.
            fail("version 1 accepted");
        } catch (IllegalStateException expected) {
        }
        try {
            store.loadFromStream(new ByteArrayInputStream("plain text, not encrypted".getBytes(StandardCharsets.UTF_8)));
            fail("unencrypted file accepted");
        } catch (IllegalStateException expected) {
        }
    }

    private InputStream encrypted(String xml) throws Exception {
        // Uses PKCS5 padding and the store's deriveKey, so the store can decrypt what the test
        // writes.
        BlowfishCipher cipher = new BlowfishCipher(InitVector.of(new byte[8]), BlowfishCipher.Padding.PKCS5, store.deriveKey());
        return new ByteArrayInputStream(cipher.encrypt(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
