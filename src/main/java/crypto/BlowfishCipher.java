/*
 * Wraps one javax.crypto Cipher for Blowfish, built from a transformation such as
 * "Blowfish/CBC/PKCS5Padding" that joins the InitVector's mode name and the Padding name. With
 * ZERO padding the provider pads nothing, so encrypt zero-fills the input to a whole block and
 * decrypt strips trailing zero bytes. Each encrypt or decrypt re-initializes the shared Cipher
 * with the stored key and, for CBC, the stored IV, so calls on one instance must not overlap.
 */
package crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BlowfishCipher {
	/**
	 * toString gives the JCA padding names that become the last part of the transformation.
	 */
	public enum Padding {
		ZERO,
		PKCS5;
		
		@Override
		public String toString() {
			switch (this) {
			case ZERO:
				return "NoPadding";
			case PKCS5:
				return "PKCS5Padding";
			default:
				throw new RuntimeException("Invalid padding."); // should never be reached
			}
		}
	}
	
	private SecretKeySpec keySpec;
	private IvParameterSpec ivSpec;
	private Cipher cipher;
	
	public BlowfishCipher(InitVector initVector, Padding padding, byte[] key) {
		
		keySpec = new SecretKeySpec(key, "Blowfish");
		
		String transformation = String.format("Blowfish/%s/%s", initVector, padding);
		
		// ECB vectors carry no bytes and leave ivSpec null, which is how encrypt and decrypt
		// choose an init without an IV.
		if (initVector.getIv() != null) {
			ivSpec = new IvParameterSpec(initVector.getIv());
		}
		
		try {
			cipher = Cipher.getInstance(transformation);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		}
	}
	
	private byte[] pad(byte[] source) {
		
		int blockSize = cipher.getBlockSize();
		// Blowfish blocks are 8 bytes, so a 13-byte input gives 13 % 8 = 5 and padding 3.
		// copyOfRange then extends it to 16 bytes and fills the new ones with zeros.
		int padding = blockSize - (source.length % blockSize);
		
		if (padding == 0) { // source doesn't need to be padded
			return source;
		}
		
		return Arrays.copyOfRange(source, 0, source.length + padding);
	}
	
	private byte[] unpad(byte[] source) {
		
		int len = source.length;
		
		if (len == 0) { // source doesn't need to be unpadded
			return source;
		}
		
		int i = len;
		
		// Walks back over every trailing zero byte: 16 bytes ending in three zeros return the
		// first 13, and an all-zero input yields an empty array.
		while (i > 0 && source[i - 1] == 0) {
			--i;
		}
		
		return Arrays.copyOfRange(source, 0, i);
	}
	
	public byte[] encrypt(byte[] plainTextBytes) throws InvalidKeyException, IllegalBlockSizeException {
		
		try {
			// getAlgorithm returns the transformation string, so a NoPadding suffix marks ZERO
			// mode.
			if (cipher.getAlgorithm().endsWith("NoPadding")) {
				plainTextBytes = pad(plainTextBytes);
			}
			
			if (ivSpec == null) {
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			}
			
			try {
				return cipher.doFinal(plainTextBytes);
			} catch (BadPaddingException e) {
				throw new RuntimeException(e); // should never be reached
			}
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] decrypt(byte[] cipherTextBytes) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		
		try {
			if (ivSpec == null) {
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			}
			
			byte[] plainTextBytes = cipher.doFinal(cipherTextBytes);
			
			if (cipher.getAlgorithm().endsWith("NoPadding")) {
				plainTextBytes = unpad(plainTextBytes);
			}
			
			return plainTextBytes;
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
