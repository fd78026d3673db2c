package app.beacon;

import java.util.UUID;

/**
 * Identifies beacons by uuid, major and minor; Beacon3 extends it.
 */
class BeaconFilter {

    private static final String logPrefix = BeaconFilter.class.getSimpleName() + ".";
    protected final UUID uuid;
    // concatenation of major and minor into a long
    // if the minor can be set anywhere
    // then the key equals (major * 2^32 | 0xffffffff)
    protected final long key;
    // also kept separately
    protected final int major;
    protected final int minor;

    BeaconFilter(UUID indetifier, int major, int minor) {
        this.uuid = indetifier;
        // Major fills the high 32 bits and minor the low 32 bits. Masking keeps a negative minor
        // from spreading into the high half. Major 1 with minor 2 gives 0x0000000100000002. Minor
        // -1 makes the low half all ones, and major -1 with minor -1 gives -1.
        this.key = ((long)major << 32) | (minor & 0xffffffffL);
        this.major = major;
        this.minor = minor;
    }

    /**
     * Used for BeaconFilter-s where only minor is set to wildcard.
     * This is very specific for this case and uses internal fields.
     */
    static boolean isMinorWildcard(long key) {
        // 4294967295 is 0xffffffff, meaning the minor half was -1.
        return (key & 0x00000000ffffffffL) == 4294967295L;
    }

    /**
     * Returns true if this filter covers the other one
     */
    boolean matches(BeaconFilter another) {
        if (another == null || uuid.equals(another.uuid) == false) {
            return false;
        }

        // Covers the same key, a minor wildcard with the same major, or the full wildcard -1. Key
        // (1 << 32 | 0xffffffff) matches major 1 with any minor.
        return key == another.key // equal
            || key == (another.key | 0x00000000ffffffffL) // registered key is wildcard & any other is not
            || key == -1; // me:wildcard all
    }

    int getMajor() {
        return major;
    }

    int getMinor() {
        return minor;
    }

    UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o != null && o instanceof BeaconFilter) {
            BeaconFilter s = (BeaconFilter)o;
            // Only uuid and key are compared, since major and minor are both encoded in key.
            if (uuid.equals(s.uuid)
                && key == s.key
                ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * uuid.hashCode() + (int)(key ^ (key >>> 32));
    }

}
