/*
 * Round-trips bytes through BlowfishCipher with an explicit vector and zero padding, and with
 * InitVector.ecb() and PKCS5 padding, and checks that a vector shorter than one block is refused.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class BlowfishCipherTest {
    /**
     * The key is 16 ASCII bytes.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Test public void zeroPaddedCbcRoundTrip() throws Exception {
        byte[] plain = "server=127.0.0.1".getBytes(StandardCharsets.UTF_8);
        BlowfishCipher cipher = new BlowfishCipher(InitVector.of(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}), BlowfishCipher.Padding.ZERO, KEY);
        byte[] encrypted = cipher.encrypt(plain);
        // The ciphertext may be longer after padding, so only its first plain.length bytes are
        // compared with the plaintext.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(encrypted, plain.length)));
        assertArrayEquals(plain, cipher.decrypt(encrypted));
    }

    @Test public void pkcs5EcbRoundTrip() throws Exception {
        byte[] plain = "abc".getBytes(StandardCharsets.UTF_8);
        BlowfishCipher cipher = new BlowfishCipher(InitVector.ecb(), BlowfishCipher.Padding.PKCS5, KEY);
        assertArrayEquals(plain, cipher.decrypt(cipher.encrypt(plain)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void initVectorMustBeOneBlock() {
        // Four bytes is shorter than Blowfish's 8-byte block, so the vector is refused.
        InitVector.of(new byte[4]);
    }
}
