package app.beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Maps each uuid to its registered keys. The full wildcard -1 comes first, then minor wildcards,
 * then exact keys.
 */
class RequestQueue extends HashMap<UUID, ArrayList<Long>> {

    private static final String TAG = RequestQueue.class.getSimpleName() + ".";

    /**
     * Adds a key (BeaconFilter.key) for the uuid
     * @param heading The uuid
     * @param key The key
     * @return true if added
     */
    synchronized boolean addKey(UUID heading, long key) {
        ArrayList<Long> keysForUuid = get(heading);
        if (keysForUuid == null) {
            // first subscribe for this uuid
            keysForUuid = new ArrayList<>();
            keysForUuid.add(key);
            put(heading, keysForUuid);
            return true;
        }
        // already subscribed to this major-minor
        if (keysForUuid.contains(key)) {
            // A duplicate key is not added twice.
            return false;
        }
        // full wildcard goes first
        if (key == -1) {
            // The full wildcard always goes to the front.
            keysForUuid.add(0, key);
        }
        else if (BeaconFilter.isMinorWildcard(key) == false) {
            // not minor wildcard
            keysForUuid.add(key);
        }
        // minorWildcard
        else if (keysForUuid.get(0) == (long)-1) {
            // Comparing with a primitive long unboxes, so this compares values. The list is never
            // empty here because empty lists are removed. A minor wildcard goes right after -1, or
            // to the front when -1 is absent.
            keysForUuid.add(1, key);
        }
        else {
            keysForUuid.add(0, key);
        }
        return true;
    }

    /**
     * Uses a BeaconFilter to add its key
     * @param identity
     */
    boolean addIdentity(BeaconFilter identity) {
        return addKey(identity.uuid, identity.key);
    }

    /**
     * Returns true if the specified Region or a more generic one is registered
     * @param beaconFilter The beacon region to search for
     */
    synchronized boolean containsIdentity(BeaconFilter beaconFilter) {
        ArrayList<Long> keysForUuid = get(beaconFilter.uuid);
        if (keysForUuid != null) {
            // The filter's major with an all-ones minor, which matches a minor-wildcard
            // registration for that major.
            long wildcard = beaconFilter.key | 0x00000000ffffffffL;
            for (long presentKey:keysForUuid) {
                if (presentKey == beaconFilter.key
                    || presentKey == wildcard // wildcard
                    || presentKey == -1
                    ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Remove the marking for listening to the specified filter
     * @param filter The filter to remove
     * @return true if found and removed
     */
    synchronized boolean removeIdentity(BeaconFilter filter) {
        UUID uuid = filter.uuid;
        ArrayList<Long> keysForUuid = get(uuid);
        if (keysForUuid != null) {
            // Long.valueOf selects remove(Object). Passing a bare long would call remove(int
            // index) instead.
            if (keysForUuid.remove(Long.valueOf(filter.key))) {
                // clean up the empty entry
                if (keysForUuid.isEmpty()) {
                    // An empty list is dropped, so get returns null for a uuid with no keys.
                    remove(uuid);
                }
                return true;
            }
        }
        return false;
    }

}
