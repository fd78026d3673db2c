/*
 * Groups per-book reader settings into one object: image references, a text display flag, an
 * ordered page table, an ordered alias table, text-to-speech values, reading flags, and two
 * further sections of types ContentInfo and Document. The constructor creates every section. Only
 * tts and reading have setters, so the other sections stay fixed for the life of the object and
 * are edited through their getters. The nested tables return their live maps, and clone copies
 * shallowly, so a clone shares all sections until tts or reading is replaced on it.
 */
package app.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.util2.StringUtils;

public class BookSettings extends SettingsBase implements Cloneable {

    private ImageMap images;
    private TextSettings text;
    private PageTable pageTable;
    private AliasTable extraSettings;
    private TtsSettings tts;
    private ReadingFlags reading;
    private ContentInfo viewer;
    private Document other;

    /**
     * Replaces the whole section; on a clone this is how to get reading flags that no longer
     * follow the original, for example clone.setReading(original.getReading().clone()).
     */
    public void setReading(ReadingFlags value) {
        this.reading = value;
    }

    public void setTts(TtsSettings value) {
        this.tts = value;
    }

    /**
     * Shallow copy through Object.clone: every section object is shared with the original. The
     * catch is unreachable because the class implements Cloneable.
     */
    @Override
    public BookSettings clone() {
        try {
            return (BookSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public ContentInfo getViewer() {
        return this.viewer;
    }

    public AliasTable getExtraSettings() {
        return this.extraSettings;
    }

    public TextSettings getText() {
        return this.text;
    }

    public ReadingFlags getReading() {
        return this.reading;
    }

    public Document getOther() {
        return this.other;
    }

    public PageTable getPageTable() {
        return this.pageTable;
    }

    public TtsSettings getTts() {
        return this.tts;
    }

    public ImageMap getImages() {
        return this.images;
    }

    public BookSettings() {
        this.images = new ImageMap();
        this.text = new TextSettings();
        this.pageTable = new PageTable();
        this.extraSettings = new AliasTable();
        this.tts = new TtsSettings();
        this.reading = new ReadingFlags();
        this.viewer = new ContentInfo();
        this.other = new Document();
    }

    /**
     * Four independent booleans, all false after construction; nothing here ties them together.
     */
    public static class ReadingFlags implements Serializable, Cloneable {
        private boolean enabled;
        private boolean changeableDirection;
        private boolean changeableRubyVisibility;
        private boolean verticalText;

        public void setChangeableDirection(boolean value) {
            this.changeableDirection = value;
        }

        public void setChangeableRubyVisibility(boolean value) {
            this.changeableRubyVisibility = value;
        }

        public boolean getChangeableDirection() {
            return this.changeableDirection;
        }

        public void setEnabled(boolean value) {
            this.enabled = value;
        }

        public boolean getChangeableRubyVisibility() {
            return this.changeableRubyVisibility;
        }

        public void setVerticalText(boolean value) {
            this.verticalText = value;
        }

        public boolean getEnabled() {
            return this.enabled;
        }

        /**
         * verticalText is not included in this string.
         */
        @Override
        public String toString() {
            return "{ enabled=" + getEnabled() + ", changeableDirection=" + getChangeableDirection() + ", changeableRubyVisibility=" + getChangeableRubyVisibility() + " }";
        }

        public boolean getVerticalText() {
            return verticalText;
        }

        public ReadingFlags() {
            this.enabled = false;
            this.verticalText = false;
            this.changeableDirection = false;
            this.changeableRubyVisibility = false;
        }

        /**
         * All fields are primitives, so the copy is fully independent of the original.
         */
        @Override
        public ReadingFlags clone() {
            try {
                return (ReadingFlags) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new InternalError(ex.toString());
            }
        }
    }

    /**
     * Numeric-looking settings are held as strings and are not parsed or range-checked here; any
     * conversion is left to whoever reads them.
     */
    public static class TtsSettings implements Serializable, Cloneable {
        private boolean enabled;
        private boolean changeableSpeaker;
        private String defaultSpeaker;
        private String speed;
        private String pitch;
        private String volume;
        private String commaPause;
        private String endPause;
        private String userDictionary;
        private boolean sentenceBreak;
        private String ttsTextPtr;

        public void setCommaPause(String value) {
            this.commaPause = value;
        }

        public void setChangeableSpeaker(boolean value) {
            this.changeableSpeaker = value;
        }

        public String getCommaPause() {
            return this.commaPause;
        }

        public void setDefaultSpeaker(String value) {
            this.defaultSpeaker = value;
        }

        public void setEnabled(boolean value) {
            this.enabled = value;
        }

        public String getDefaultSpeaker() {
            return this.defaultSpeaker;
        }

        public void setEndPause(String value) {
            this.endPause = value;
        }

        public void setSentenceBreak(boolean value) {
            this.sentenceBreak = value;
        }

        public String getEndPause() {
            return this.endPause;
        }

        public void setPitch(String value) {
            this.pitch = value;
        }

        public String getPitch() {
            return this.pitch;
        }

        public void setSpeed(String value) {
            this.speed = value;
        }

        public String getSpeed() {
            return this.speed;
        }

        public void setTtsTextPtr(String value) {
            this.ttsTextPtr = value;
        }

        public String getTtsTextPtr() {
            return this.ttsTextPtr;
        }

        public boolean getChangeableSpeaker() {
            return this.changeableSpeaker;
        }

        public void setUserDictionary(String value) {
            this.userDictionary = value;
        }

        public String getUserDictionary() {
            return this.userDictionary;
        }

        public boolean getEnabled() {
            return this.enabled;
        }

        public void setVolume(String value) {
            this.volume = value;
        }

        public boolean getSentenceBreak() {
            return this.sentenceBreak;
        }

        public String getVolume() {
            return this.volume;
        }

        /**
         * sentenceBreak is left out of this string.
         */
        @Override
        public String toString() {
            return "{ enabled=" + getEnabled() + ", speed=" + getSpeed() + ", pitch=" + getPitch() + ", volume=" + getVolume() + ", commaPause=" + getCommaPause() + ", endPause=" + getEndPause() + ", userDictionary=" + getUserDictionary() + ", changeableSpeaker=" + getChangeableSpeaker() + ", defaultSpeaker=" + getDefaultSpeaker() + ", ttsTextPtr=" + getTtsTextPtr() + " }";
        }

        /**
         * The getters return these fields as they are, so userDictionary and ttsTextPtr read as
         * null until set, unlike the nullToEmpty getters used elsewhere in this package.
         */
        public TtsSettings() {
            this.enabled = false;
            this.changeableSpeaker = false;
            this.speed = "1.0";
            this.pitch = "1.0";
            this.volume = "1.0";
            this.commaPause = "300";
            this.endPause = "800";
            this.userDictionary = null;
            this.defaultSpeaker = "0";
            this.ttsTextPtr = null;
            this.sentenceBreak = false;
        }

        /**
         * Every field is a primitive or an immutable String, so the shallow copy shares no mutable
         * state.
         */
        @Override
        public TtsSettings clone() {
            try {
                return (TtsSettings) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new InternalError(ex.toString());
            }
        }
    }

    /**
     * Aliases keyed by name in a LinkedHashMap, so iteration follows the order in which names were
     * first added.
     */
    public static class AliasTable implements Serializable {
        private LinkedHashMap<String, Alias> aliases;

        /**
         * Returns the live map, so callers can add or remove entries directly without going
         * through addAlias.
         */
        public LinkedHashMap<String, Alias> getAliases() {
            return this.aliases;
        }

        /**
         * Re-adding an existing name replaces its Alias but keeps the name's original position,
         * because LinkedHashMap insertion order ignores re-insertion. The key is not compared with
         * anything inside the Alias.
         */
        public void addAlias(String name, Alias value) {
            this.aliases.put(name, value);
        }

        public AliasTable() {
            this.aliases = new LinkedHashMap<>();
        }

        public static class Alias implements Serializable, Cloneable {
            private String src;
            private String alias;

            public void setAlias(String value) {
                this.alias = value;
            }

            public String getAlias() {
                return StringUtils.nullToEmpty(this.alias);
            }

            public void setSrc(String value) {
                this.src = value;
            }

            public String getSrc() {
                return StringUtils.nullToEmpty(this.src);
            }

            @Override
            public String toString() {
                return "{ src=" + getSrc() + ", alias=" + getAlias() + " }";
            }

            public Alias() {
                this.src = null;
                this.alias = null;
            }

            /**
             * Both fields are Strings, so the shallow copy is independent.
             */
            @Override
            public Alias clone() {
                try {
                    return (Alias) super.clone();
                } catch (CloneNotSupportedException ex) {
                    throw new InternalError(ex.toString());
                }
            }
        }
    }

    /**
     * Pages keyed by id in insertion order; the map key is passed in separately from PageInfo.id,
     * and the two are not compared here.
     */
    public static class PageTable implements Serializable {
        private LinkedHashMap<String, PageInfo> pages;

        public LinkedHashMap<String, PageInfo> getPages() {
            return this.pages;
        }

        public void putPage(String id, PageInfo page) {
            this.pages.put(id, page);
        }

        /**
         * Returns null for an id that was never put.
         */
        public PageInfo getPage(String id) {
            return this.pages.get(id);
        }

        public PageTable() {
            this.pages = new LinkedHashMap<>();
        }

        /**
         * parentId and depth are stored as given; nothing here checks that parentId names a page
         * in the table or that depth agrees with it.
         */
        public static class PageInfo implements Serializable, Cloneable {
            private String id;
            private String title;
            private String color;
            private String backgroundColor;
            private String page;
            private String parentId;
            private int depth;

            public void setDepth(int value) {
                this.depth = value;
            }

            public void setBackgroundColor(String value) {
                this.backgroundColor = value;
            }

            public String getBackgroundColor() {
                return StringUtils.nullToEmpty(this.backgroundColor);
            }

            public void setColor(String value) {
                this.color = value;
            }

            public String getColor() {
                return StringUtils.nullToEmpty(this.color);
            }

            public void setId(String value) {
                this.id = value;
            }

            public int getDepth() {
                return this.depth;
            }

            public void setPage(String value) {
                this.page = value;
            }

            public String getId() {
                return StringUtils.nullToEmpty(this.id);
            }

            public void setParentId(String value) {
                this.parentId = value;
            }

            public String getPage() {
                return StringUtils.nullToEmpty(this.page);
            }

            public void setTitle(String value) {
                this.title = value;
            }

            public String getParentId() {
                return StringUtils.nullToEmpty(this.parentId);
            }

            public String getTitle() {
                return StringUtils.nullToEmpty(this.title);
            }

            @Override
            public String toString() {
                return "{ id=" + getId() + ", title=" + getTitle() + ", color=" + getColor() + ", backgroundColor=" + getBackgroundColor() + ", page=" + getPage() + ", parentId=" + getParentId() + ", depth=" + getDepth() + " }";
            }

            public PageInfo() {
                this.id = null;
                this.title = null;
                this.color = null;
                this.backgroundColor = null;
                this.page = null;
                this.parentId = null;
                this.depth = 0;
            }

            /**
             * All fields are Strings or an int, so the copy shares no mutable state.
             */
            @Override
            public PageInfo clone() {
                try {
                    return (PageInfo) super.clone();
                } catch (CloneNotSupportedException ex) {
                    throw new InternalError(ex.toString());
                }
            }
        }
    }

    public static class TextSettings implements Serializable {
        private boolean disableTextLightnessAdjustment;

        public void setDisableTextLightnessAdjustment(boolean value) {
            this.disableTextLightnessAdjustment = value;
        }

        public boolean getDisableTextLightnessAdjustment() {
            return this.disableTextLightnessAdjustment;
        }

        @Override
        public String toString() {
            return "{ disableTextLightnessAdjustment=" + getDisableTextLightnessAdjustment() + " }";
        }

        public TextSettings() {
            this.disableTextLightnessAdjustment = false;
        }
    }

    /**
     * Images keyed by id in a HashMap. Unlike the page and alias tables it has no iteration order,
     * and no getter exposes the map itself.
     */
    public static class ImageMap implements Serializable {
        private HashMap<String, ImageRef> images;

        /**
         * Returns null when no image was put under this id.
         */
        public ImageRef getImage(String id) {
            return this.images.get(id);
        }

        public void putImage(String id, ImageRef image) {
            this.images.put(id, image);
        }

        public ImageMap() {
            this.images = new HashMap<>();
        }

        public static class ImageRef implements Serializable, Cloneable {
            private String id;
            private String src;

            public void setId(String value) {
                this.id = value;
            }

            public String getId() {
                return StringUtils.nullToEmpty(this.id);
            }

            public void setSrc(String value) {
                this.src = value;
            }

            public String getSrc() {
                return StringUtils.nullToEmpty(this.src);
            }

            @Override
            public String toString() {
                return "{ id=" + getId() + ", src=" + getSrc() + " }";
            }

            public ImageRef() {
                this.id = null;
                this.src = null;
            }

            @Override
            public ImageRef clone() {
                try {
                    return (ImageRef) super.clone();
                } catch (CloneNotSupportedException ex) {
                    throw new InternalError(ex.toString());
                }
            }
        }
    }
}
