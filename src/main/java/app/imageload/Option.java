/*
 * A named option that holds a default value and an updater, which feeds the option's key bytes and
 * a chosen value into a MessageDigest. Identity rests on the key string alone: equals and hashCode
 * ignore the value and updater, so two options with the same key count as one map key. The key's
 * bytes are built lazily in getKeyBytes and reused by every later update call.
 */
package app.imageload;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

public final class Option<T> {
	public interface Updater<T>
	{
		void update(byte[] keyBytes,T newValue,MessageDigest messageDigest);
	}
	private final String key;
	private final Updater<T> updater;
	private final T value;
	/**
	 * volatile so another thread sees the fully built array; two threads racing in getKeyBytes may
	 * each build it, but both get equal bytes from the same key.
	 */
	private volatile byte[] cachedKeyBytes;
	/**
	 * Shared no-op updater: options built with it add nothing to the digest.
	 */
	private static final Updater<Object> EMPTY_UPDATER = new Updater<Object>() {
		@Override
		public void update(byte[] keyBytes, Object newValue, MessageDigest messageDigest) {

		}
	};

	private Option(String key,T value,Updater<T> updater)
	{
		// A null or empty key and a null updater are rejected at construction.
		this.key = Preconditions.checkNotEmpty(key);
		this.value = value;
		this.updater = Preconditions.checkNotNull(updater);
	}

	private static <T> Updater<T> emptyUpdater() {
		// The cast holds for any T because the no-op never touches the value.
		return (Updater<T>)EMPTY_UPDATER;
	}

	private byte[] getKeyBytes() {
		if (this.cachedKeyBytes == null) {
			this.cachedKeyBytes = this.key.getBytes(Key.CHARSET);
		}

		return this.cachedKeyBytes;
	}

	public static <T> Option<T> ofKey(String key)
	{
		return new Option<>(key,  null, emptyUpdater());
	}

	public static <T> Option<T> withValue(String key, T value)
	{
		return new Option<>(key, value, Option.emptyUpdater());
	}

	public static <T> Option<T> of(String key,T value,Updater<T> updater)
	{
		return new Option<T>(key,value,updater);
	}

	public T getValue() {

		return this.value;
	}

	public boolean equals(Object o) {
		if(o instanceof Option){
			Option<?> other = (Option)o;
			return this.key.equals(other.key);
		} else {
			return false;
		}
	}

	public void update(T o, MessageDigest messageDigest)
	{
		this.updater.update(this.getKeyBytes(), o, messageDigest);
	}

	public int hashCode() {
		return this.key.hashCode();
	}

	public String toString() {
		return "Option{key=\'" + this.key + '\'' + '}';
	}
}
