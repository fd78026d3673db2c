/*
 * Parses beacon configuration JSON into groups, each with an identity, an optional validity window
 * and optional per-proximity entries, and derives from them the Beacon2 regions the group stands
 * for. BeaconRepository builds each BeaconGroup from one JSON object and hands the list to the
 * store through setBeacons. Every constructor swallows JSONException, so a missing required key
 * leaves that object and the fields read after it at their defaults instead of failing the whole
 * load.
 */
package beacon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.beacon.Beacon2;
import app.util.DateTimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconStore implements Cloneable {

    private ArrayList<BeaconGroup> beacons;

    BeaconStore() {
        this.reset();
    }

    public void reset() {
        this.beacons = new ArrayList<>();
    }

    ArrayList<BeaconGroup> getBeacons() {
        return beacons;
    }

    void setBeacons(ArrayList<BeaconGroup> beacons) {
        this.beacons = beacons;
    }

    public static class ValidDate {
        private String from;
        private String until;

        /**
         * getString throws on a missing key, so without "from" neither bound is set, and without
         * "until" only from is.
         */
        ValidDate(JSONObject config) {
            try {
                this.from = config.getString("from");
                this.until = config.getString("until");
            } catch (JSONException ignored) {
            }
        }

        /**
         * Compares the current time against both parsed bounds; what a null bound means is left to
         * DateTimeUtils.
         */
        public boolean isValidNow() {
            return DateTimeUtils.isInRange(
                    new Date().getTime(),
                    DateTimeUtils.parseToMillis(this.from),
                    DateTimeUtils.parseToMillis(this.until));
        }
    }

    private static class BeaconId {

        private String uuid;
        private String major;
        private String minor;

        /**
         * Each key is optional and kept as text; major and minor are parsed as numbers later, in
         * BeaconGroup.
         */
        BeaconId(JSONObject config) {
            try {
                if (config.has("uuid"))
                    this.uuid = config.getString("uuid");

                if (config.has("major"))
                    this.major = config.getString("major");

                if (config.has("minor"))
                    this.minor = config.getString("minor");
            } catch (JSONException ignored) {
            }
        }
    }

    private static class ProximityConfig {

        private String identifier;
        private String description;
        private boolean enabled = true;
        private BeaconId beacon;

        /**
         * identifier is read first and is required: if it is missing, beacon stays null, which
         * BeaconGroup checks before using an entry.
         */
        ProximityConfig(JSONObject config) {
            try {
                this.identifier = config.getString("identifier");

                if (config.has("description"))
                    this.description = config.getString("description");

                if (config.has("enabled"))
                    this.enabled = config.getBoolean("enabled");

                this.beacon = new BeaconId(config.getJSONObject("beacon"));
            } catch (JSONException ignored) {
            }
        }
    }

    public static class BeaconGroup {

        private String identifier;
        private String description;
        private boolean enabled = true;
        private ValidDate validDate;
        private BeaconId beacon;
        private List<ProximityConfig> proximities;

        private List<Beacon2> regions;

        /**
         * identifier and beacon are required; if either is missing, the rest is skipped and
         * proximities and regions stay null.
         */
        public BeaconGroup(JSONObject config) {
            try {
                this.identifier = config.getString("identifier");

                if (config.has("description"))
                    this.description = config.getString("description");

                if (config.has("enabled"))
                    this.enabled = config.getBoolean("enabled");

                if (config.has("valid_date"))
                    this.validDate = new ValidDate(config.getJSONObject("valid_date"));

                this.beacon = new BeaconId(config.getJSONObject("beacon"));

                this.proximities = new ArrayList<>();

                if (config.has("proximities")) {
                    JSONArray proximitiesConfig = config.getJSONArray("proximities");

                    for (int a = 0; a < proximitiesConfig.length(); a++) {
                        ProximityConfig proximity = new ProximityConfig(proximitiesConfig.getJSONObject(a));
                        this.proximities.add(proximity);
                    }
                }

                // Validation
                // ----------
                UUID parsedUUID = null;
                // An absent or malformed uuid leaves parsedUUID null, so the group gets no
                // regions.
                try {
                    if (this.beacon.uuid != null)
                        parsedUUID = UUID.fromString(this.beacon.uuid);
                } catch (IllegalArgumentException ignore) {
                }

                if (parsedUUID != null && this.beacon.major != null) {
                    // A non-numeric major throws NumberFormatException, which the outer handler
                    // catches, also leaving regions null.
                    int parsedMajor = Integer.parseInt(this.beacon.major);

                    // With proximities, each entry becomes its own region that shares the group's
                    // UUID and major, and the group's own minor is ignored. Example: major "10"
                    // with proximity minors "1" and "x" gives one region (uuid, 10, 1, that
                    // proximity's identifier).
                    if (this.proximities != null && this.proximities.size() > 0) {
                        for (int a = 0; a < this.proximities.size(); a++) {
                            ProximityConfig proximityConfig = this.proximities.get(a);
                            if (proximityConfig.beacon == null)
                                continue;

                            try {
                                // A missing minor reaches parseInt as null and throws
                                // NumberFormatException just as a malformed one does, so that
                                // entry is skipped and the others still count.
                                int parsedMinor = Integer.parseInt(proximityConfig.beacon.minor);

                                // Created lazily, so regions stays null when no entry has a usable
                                // minor.
                                if (this.regions == null)
                                    this.regions = new ArrayList<>();

                                this.regions.add(
                                        new Beacon2(parsedUUID, parsedMajor, parsedMinor, proximityConfig.identifier)
                                );

                            } catch (NumberFormatException ignored) {
                            }
                        }

                    } else
                        // UUID e MAJOR definidas, MINOR encontrado
                        if (this.beacon.minor != null) {
                        // Without proximities, one region is built from the group's own minor and
                        // identifier; a malformed minor leaves regions null.
                        try {
                            int parsedMinor = Integer.parseInt(this.beacon.minor);
                            this.regions = new ArrayList<>();
                            this.regions.add(new Beacon2(parsedUUID, parsedMajor, parsedMinor, this.identifier));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

            } catch (JSONException | NumberFormatException ignored) {
            }
        }

        /**
         * Returns null, not an empty list, when no region could be derived.
         */
        public List<Beacon2> getRegions() {
            return regions;
        }

        public String getIdentifier() {
            return identifier;
        }

        public List<ProximityConfig> getProximities() {
            return proximities;
        }

        public ValidDate getValidDate() {
            return validDate;
        }
    }
}
