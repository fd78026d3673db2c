/*
 * Describes a beacon region as a UUID, a major and a minor, where -1 acts as a wildcard, plus a
 * uniqueId label. The public constructor validates these values; instances are also parcelled and
 * cloned. equals compares major, minor, uniqueId and UUID but not the three enabled flags.
 * RegionState lists the states a monitored region can report.
 */
package app.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class Beacon2 implements Cloneable, Parcelable {

    private static final String TAG = Beacon2.class.getSimpleName() + ".";
    public static final Parcelable.Creator<Beacon2> CREATOR = new Parcelable.Creator<Beacon2>() {
        public Beacon2 createFromParcel(Parcel in) {
            return new Beacon2(in);
        }

        public Beacon2[] newArray(int size) {
            return new Beacon2[size];
        }
    };
    private final UUID identifier;
    // Major and minor go between 0 and 65535, or -1
    private final int major;
    private final int minor;
    /**
     * The public constructor rejects null, but the Parcel constructor takes whatever readString
     * returns; equals tolerates a null here.
     */
    private final String uniqueId;
    /**
     * The public constructor leaves these defaults in place (major and minor on, identifier off);
     * only the Parcel constructor overwrites them.
     */
    private boolean majorEnabled = true;
    private boolean minorEnabled = true;
    private boolean identifierEnabled = false;

    /**
     * The read order mirrors writeToParcel. Each flag is one byte, and any nonzero byte reads as
     * true.
     */
    protected Beacon2(Parcel in) {
        identifier = (UUID) in.readSerializable();
        major = in.readInt();
        minor = in.readInt();
        uniqueId = in.readString();
        majorEnabled = in.readByte() != 0;
        minorEnabled = in.readByte() != 0;
        identifierEnabled = in.readByte() != 0;
    }

    /**
     * Constructs a new immutable Region.
     *
     * @param identifier A 16-byte UUID
     * @param major   A value between 0 and 65535, or -1
     * @param minor   A value between 0 and 65535, or -1
     * @param uniqueId A String identifier to associate with this region
     */
    public Beacon2(UUID identifier, int major, int minor, String uniqueId) {
        if (identifier == null || uniqueId == null) {
            // throw null raises a NullPointerException.
            throw null;
        }
        // A wildcard major forces a wildcard minor: (-1, -1) and (3, -1) are accepted, (-1, 5) is
        // rejected.
        if (major == -1) {
            if (minor != -1) {
                throw new IllegalArgumentException("invalid minor for implicit major");
            }
        }
        else if (major < 0 || 0xFFFF < major) {
            throw new IllegalArgumentException("invalid major value");
        }
        else if (minor != -1 && (minor < 0 || 0xFFFF < minor)) {
            throw new IllegalArgumentException("invalid minor value");
        }
        this.identifier = identifier;
        this.major = major;
        this.minor = minor;
        this.uniqueId = uniqueId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public int getMajor() {
        return major;
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy that shares the UUID and String instances. The class is Cloneable, so
            // the catch only turns an impossible checked exception into an AssertionError.
            return (Beacon2) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getMinor() {
        return minor;
    }

    @Override public int describeContents() {
        return 0;
    }

    public boolean isIdentifierEnabled() {
        return identifierEnabled;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (this == object) {
            return true;
        }
        if (!(object instanceof Beacon2)) {
            return false;
        }
        Beacon2 region = (Beacon2) object;

        // Regions that differ only in their enabled flags still compare equal.
        boolean result = major == region.major
            && minor == region.minor;
        // Null-tolerant comparison, since parcelled instances can carry a null uniqueId or
        // identifier.
        if (uniqueId != null) {
            result = result && uniqueId.equals(region.uniqueId);
        } else {
            result = result
                && region.uniqueId == null;
        }
        if (identifier != null) {
            result = result && identifier.equals(region.identifier);
        } else {
            result = result
                && region.identifier == null;
        }
        return result;
    }

    public boolean isMajorEnabled() {
        return majorEnabled;
    }

    public boolean isMinorEnabled() {
        return minorEnabled;
    }

    public UUID getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        // A wildcard minor prints as -0001 under %05d; the flags print as 1 or 0 in the order
        // major, minor, identifier.
        return String.format("Region[%s:%05d:%05d]%d,%d,%d:%s",
            getIdentifier(), getMajor(), getMinor(), isMajorEnabled() ? 1 : 0, isMinorEnabled() ? 1 : 0, isIdentifierEnabled() ? 1 : 0, getUniqueId());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(identifier);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeString(uniqueId);
        dest.writeByte((byte) (majorEnabled ? 1 : 0));
        dest.writeByte((byte) (minorEnabled ? 1 : 0));
        dest.writeByte((byte) (identifierEnabled ? 1 : 0));
    }

    public enum RegionState {Unknown, Inside, Outside}
}
