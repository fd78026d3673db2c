/*
 * Keeps text regions in a LinkedHashMap keyed by caller-chosen strings, preserving insertion
 * order, with count and emptiness checks over it. Each TextRegion holds page, region and text
 * strings, and the map key is not checked against them.
 */
package app.document;

import java.util.LinkedHashMap;

import app.util2.StringUtils;

public class TextRegions extends SettingsBase implements Cloneable {

    private LinkedHashMap<String, TextRegion> regions;

    public void putRegion(String key, TextRegion value) {
        this.regions.put(key, value);
    }

    /**
     * Shallow copy: the clone shares the regions map, so putRegion on either object changes both.
     */
    @Override
    public TextRegions clone() {
        try {
            return (TextRegions) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    public LinkedHashMap<String, TextRegion> getRegions() {
        return this.regions;
    }

    public int getRegionCount() {
        return this.regions.size();
    }

    public boolean hasRegions() {
        return !this.regions.isEmpty();
    }

    @Override
    public String toString() {
        // Reports only the number of regions, not their contents.
        return "{ stringMap.size=" + this.getRegionCount() + " }";
    }

    public TextRegions() {
        this.regions = new LinkedHashMap<>();
    }

    public static class TextRegion implements Cloneable {

        private String page;
        private String region;
        private String text;

        public TextRegion() {
            this.page = null;
            this.region = null;
            this.text = null;
        }

        @Override
        public TextRegion clone() {
            try {
                return (TextRegion) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new InternalError(ex.toString());
            }
        }

        public void setPage(String value) {
            this.page = value;
        }

        public String getPage() {
            return StringUtils.nullToEmpty(this.page);
        }

        public void setRegion(String value) {
            this.region = value;
        }

        public String getRegion() {
            return StringUtils.nullToEmpty(this.region);
        }

        public void setText(String value) {
            this.text = value;
        }

        public String getText() {
            return StringUtils.nullToEmpty(this.text);
        }

        @Override
        public String toString() {
            return "{ page=" + this.getPage() + ", region=" + this.getRegion() + ", text=" + this.getText() + " }";
        }
    }
}
