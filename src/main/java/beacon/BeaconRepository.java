/*
 * Loads beacon groups from a UTF-8 JSON file at the path FilePaths gives and keeps them in one
 * process-wide instance reached through getInstance. load reads the whole file, builds a
 * BeaconGroup for each entry of its "beacons" array and stores the list in a fresh BeaconStore,
 * and getBeacons then hands out that list. Until load has run, getBeacons yields an empty list.
 */
package beacon;

import app.core.FilePaths;

import app.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconRepository {

    private BeaconStore config = null;

    private BeaconRepository() {
    }

    public static BeaconRepository getInstance() {
        return Holder.INSTANCE;
    }

    public ArrayList<BeaconStore.BeaconGroup> getBeacons() {
        if (this.config != null)
            return this.config.getBeacons();

        return new ArrayList<>();
    }

    public synchronized boolean load() {
        String filePath = FilePaths.getBeaconsPath();
        // The store is replaced before reading, so a missing file or any failure while parsing
        // leaves an empty beacon list rather than the one from an earlier load.
        config = new BeaconStore();
        boolean ok = false;

        if (FileUtils.fileExists(filePath)) {
            BufferedReader reader = null;
            BufferedInputStream fis = null;

            try {
                fis = new BufferedInputStream(new FileInputStream(filePath));
                reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

                StringBuilder text = new StringBuilder();
                String line;

                // Lines are joined without separators, which JSON accepts because line breaks
                // between tokens are only whitespace.
                while ((line = reader.readLine()) != null)
                    text.append(line);

                JSONObject jsonConfig = new JSONObject(text.toString());
                JSONArray jsonArrayBeacons = jsonConfig.getJSONArray("beacons");

                ArrayList<BeaconStore.BeaconGroup> beacons = new ArrayList<>();

                for (int a = 0; a < jsonArrayBeacons.length(); a++) {
                    JSONObject jsonBeacon = jsonArrayBeacons.getJSONObject(a);
                    beacons.add(new BeaconStore.BeaconGroup(jsonBeacon));
                }

                this.config.setBeacons(beacons);

                ok = true;
            } catch (Exception ignore) {
            } finally {
                FileUtils.closeQuietly(reader);
                FileUtils.closeQuietly(fis);
            }
        }

        return ok;
    }

    /**
     * The instance is built when Holder is first initialized, which the JVM does once, on the
     * first getInstance call.
     */
    private static class Holder {
        static final BeaconRepository INSTANCE = new BeaconRepository();
    }
}
