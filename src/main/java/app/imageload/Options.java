package app.imageload;

import java.security.MessageDigest;

public final class Options implements Key
{
    private final android.support.v4.util.a_2<Option<?>, Object> values = new t1.b_2<>();

    /**
     * The unchecked cast relies on set() having stored a value of the option's own type.
     */
    private static <T> void applyUpdate(Option<T> options,Object value,MessageDigest messageDigest)
    {
        options.update((T)value,messageDigest);
    }

    @Override
    public void update(MessageDigest messageDigest) {
        // Each stored option adds its key bytes and value to the digest, in map order.
        for(int i = 0;i<values.size();i++)
        {
            applyUpdate(values.i(i),this.values.m(i),messageDigest);
        }
    }
    public <T> T get(Option<T> option)
    {
        // Presence is tested rather than a null result, so a stored null is returned instead of
        // the default.
        return (T)(this.values.containsKey(option)?this.values.get(option):option.getValue());
    }
    public void putAll(Options options)
    {
        this.values.j(options.values);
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
