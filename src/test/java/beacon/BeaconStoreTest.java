package beacon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A beacon group's valid_date from beacons.json (BeaconActivity skips a group outside it): a date
 * with only one bound leaves the other side open.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconStoreTest {

    private static BeaconStore.BeaconGroup group(String validDate) throws Exception {
        return new BeaconStore.BeaconGroup(new JSONObject("{\"identifier\":\"observatory\",\"valid_date\":" + validDate
                + ",\"beacon\":{\"uuid\":\"7f1e6c2a-4b3d-4e5f-8a9b-0c1d2e3f4a5b\",\"major\":\"2\",\"minor\":\"1\"}}"));
    }

    @Test public void aValidDateWithOneBoundIsOpenOnTheOtherSide() throws Exception {
        assertTrue(group("{\"from\":\"2024-01-01T00:00:00+09:00\"}").getValidDate().isValidNow());
        assertFalse(group("{\"from\":\"2090-01-01T00:00:00+09:00\"}").getValidDate().isValidNow());
        assertTrue(group("{\"until\":\"2090-01-01T00:00:00+09:00\"}").getValidDate().isValidNow());
        assertFalse(group("{\"until\":\"2024-01-01T00:00:00+09:00\"}").getValidDate().isValidNow());
    }
}
