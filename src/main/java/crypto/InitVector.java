/*
 * Holds the IV for BlowfishCipher. of() requires exactly 8 bytes and gives CBC, while ecb()
 * returns one shared instance with no bytes; toString names the mode for the transformation.
 */
package crypto;

public final class InitVector {	
	private static final InitVector ecbMode = new InitVector(null);
	
	private final byte[] bytes;
	
	private InitVector(byte[] bytes) {
		this.bytes = bytes;
	}
	
	public static InitVector of(byte[] bytes) {
		
		if (bytes.length != 8) {
			throw new IllegalArgumentException("The length of initializationVector must be 8.");
		}
		
		return new InitVector(bytes);
	}
	
	public static InitVector ecb() {
		return ecbMode;
	}
	
	public byte[] getIv() {
		return bytes;
	}
	
	@Override
	public String toString() {
		return bytes == null ? "ECB" : "CBC";
	}
}
