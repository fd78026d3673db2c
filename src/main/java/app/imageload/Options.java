/*
 * Holds values chosen for Option keys and serves as a Glide Key. updateDiskCacheKey walks each
 * stored entry and lets that entry's Option write its key bytes and value into the digest. get
 * falls back to the option's own default when nothing is stored, and set returns this so calls can
 * be chained.
 */
package app.imageload;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

public final class Options implements Key
{
    private final android.support.v4.util.ArrayMap<Option<?>, Object> values = new com.bumptech.glide.util.CachedHashCodeArrayMap<>();

    private static <T> void applyUpdate(Option<T> options,Object value,MessageDigest messageDigest)
    {
        // Unchecked cast; set ties each stored value's type to its option, so the types agree.
        options.update((T)value,messageDigest);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Only stored entries reach the digest; an option left at its default contributes nothing.
        for(int i = 0;i<values.size();i++)
        {
            applyUpdate(values.keyAt(i),this.values.valueAt(i),messageDigest);
        }
    }
    public <T> T get(Option<T> option)
    {
        // containsKey rather than a null check, so an explicitly stored null is returned instead
        // of the default.
        return (T)(this.values.containsKey(option)?this.values.get(option):option.getValue());
    }
    public void putAll(Options options)
    {
        // Copies every entry of the other set; where keys are equal, its values replace the ones
        // held here.
        this.values.putAll((android.support.v4.util.SimpleArrayMap<Option<?>, Object>) options.values);
    }

    public <T> Options set(Option<T> option,T value)
    {
        this.values.put(option,value);
        return this;
    }
    public boolean equals(Object o) {
        if(o instanceof Options) {
            Options other = (Options)o;
            return this.values.equals(other.values);
        } else {
            return false;
        }
    }
    public int hashCode() {
        return this.values.hashCode();
    }

    public String toString() {
        return "Options{values=" + this.values + '}';
    }
}
