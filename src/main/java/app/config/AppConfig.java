/*
 * Holds an app's configuration as a tree of mutable objects: a mode string, one Book describing
 * the publication, shelves, groups, categories, products, localizations, an ad schedule, app keys,
 * links and two URLs. Many getters and setters are package-private, so only code in app.config can
 * call them, while the rest of the app reads through the public ones. Each collection is a keyed
 * LinkedHashMap, so iteration follows insertion order. Many string getters pass their field
 * through StringUtils.emptyIfBlank, and the name, title and description getters choose Japanese or
 * English text by comparing the default locale with Locale.JAPAN. The clone methods rely on
 * Object.clone, so a copy shares its nested objects and maps with the original.
 */
package app.config;

import android.text.TextUtils;

import app.core.AppContext;
import app.core.MagazineType;
import app.issue.Issue;
import main.KeyUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Implements Cloneable so that super.clone() in clone() succeeds; every field except mode and the
 * two URL strings refers to a mutable nested object.
 */
public class AppConfig implements Cloneable{

    /**
     * Set to "single" by reset; isModeActive treats only the exact string "none" as inactive.
     */
    private String mode;
    private Book book;
    private Shelves shelves;
    /**
     * Maps a group id to its Groups in insertion order. No method here adds to it, so callers
     * change it through the live map that getGroups returns.
     */
    private LinkedHashMap<String, AppConfig.Groups> groups;
    private AppConfig.Categories categories;
    private AppConfig.Products products;
    private AppConfig.Localizations localizations;
    private AppConfig.AdSchedule adSchedule;
    private AppConfig.AppKeys appKeys;
    /**
     * Null until its setter is called. The getter passes it through emptyIfBlank, while the field
     * keeps whatever was set.
     */
    private String privacyPolicyUrl;
    private String asctUrl;
    private AppConfig.Link links;

    public AppConfig() {
        this.reset();
    }

    /**
     * Restores every field to its default: mode "single", empty maps and new nested objects. The
     * privacy policy and ASCT URLs are not touched, so they keep their old values across a reset. The
     * constructor relies on this method to set up all state.
     */
    public void reset() {
        this.mode = "single";
        this.book = new AppConfig.Book();
        this.shelves = new AppConfig.Shelves();
        this.groups = new LinkedHashMap();
        this.categories = new AppConfig.Categories();
        this.products = new AppConfig.Products();
        this.localizations = new AppConfig.Localizations();
        this.adSchedule = new AppConfig.AdSchedule();
        this.appKeys = new AppConfig.AppKeys();
        this.links = new AppConfig.Link();
    }

    /**
     * Object.clone copies field references only, so the copy and the original share the same Book,
     * Shelves, groups map and other nested objects: editing a shelf through one is visible through
     * the other, but calling a setter on one replaces that field only in that object. The catch
     * branch returns a fresh default config instead of throwing, unlike the nested classes, which
     * throw InternalError.
     */
    public AppConfig clone() {
        try {
            return (AppConfig)super.clone();
        } catch (CloneNotSupportedException e) {
            return new AppConfig();
        }
    }

    AppConfig.AdSchedule getAdSchedule() {
        return this.adSchedule;
    }

    /**
     * Returns null when no group is stored under groupId.
     */
    public AppConfig.Groups getGroup(String groupId) {
        return this.groups.get(groupId);
    }

    /**
     * Returns the live map, not a copy, so a put or remove on the result changes this config.
     */
    public LinkedHashMap<String, AppConfig.Groups> getGroups() {
        return this.groups;
    }

    String getAsctUrl() {
        return StringUtils.emptyIfBlank(this.asctUrl);
    }

    public AppConfig.Categories getCategories() {
        return this.categories;
    }

    AppConfig.Localizations getLocalizations() {
        return this.localizations;
    }

    AppConfig.Link getLinks() {
        return this.links;
    }

    public AppConfig.Shelves getShelves() {
        return this.shelves;
    }

    AppConfig.AppKeys getAppKeys() {
        return this.appKeys;
    }

    String getPrivacyPolicyUrl() {
        return StringUtils.emptyIfBlank(this.privacyPolicyUrl);
    }

    public AppConfig.Book getBook() {
        return this.book;
    }

    AppConfig.Products getProducts() {
        return this.products;
    }

    /**
     * Example: mode "single" gives true and "none" gives false; "None" also gives true because the
     * match is exact and case-sensitive. The check calls equals on mode, so after setMode(null) it
     * throws NullPointerException.
     */
    public boolean isModeActive() {
        return !this.mode.equals("none");
    }

    void setAdSchedule(AppConfig.AdSchedule adSchedule) {
        this.adSchedule = adSchedule;
    }

    void setAsctUrl(String asctUrl) {
        this.asctUrl = asctUrl;
    }

    void setLinks(AppConfig.Link links) {
        this.links = links;
    }

    public void setShelves(AppConfig.Shelves shelves) {
        this.shelves = shelves;
    }

    void setAppKeys(AppConfig.AppKeys appKeys) {
        this.appKeys = appKeys;
    }

    void setPrivacyPolicyUrl(String privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public void setBook(AppConfig.Book book) {
        this.book = book;
    }

    /**
     * Accepts any string without checking it; only isModeActive interprets the value.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * A label and URL pair with an id. The id is written by setId, but this class has no getter
     * for it and toString leaves it out.
     */
    public static class Link implements Cloneable {
        private String id;
        private String label;
        private String url;

        Link() {
        }

        /**
         * The class implements Cloneable, so Object.clone does not throw here and the
         * InternalError branch is not expected to run.
         */
        public AppConfig.Link clone() {
            try {
                return (AppConfig.Link)super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        public String getLabel() {
            return this.label;
        }

        public String getUrl() {
            return this.url;
        }

        void setLabel(String label) {
            this.label = label;
        }

        void setId(String id) {
            this.id = id;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String toString() {
            return "{ label=" + this.getLabel() + ", url=" + this.getUrl() + " }";
        }
    }

    /**
     * Pairs a numeric app id with a stored key string. The key is not returned as stored;
     * getAppKey passes it through KeyUtils.transform.
     */
    public static class AppKeys implements Cloneable {
        private int appId;
        private String appKey;

        public AppKeys() {
        }

        public AppConfig.AppKeys clone() {
            try {
                return (AppConfig.AppKeys)super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        public int getAppId() {
            return this.appId;
        }

        public String getAppKey() {
            // TextUtils.isEmpty is true for both null and "", so either one makes this return null
            // without calling the transform.
            if (TextUtils.isEmpty(this.appKey)) {
                return null;
            } else {
                // Otherwise the stored key goes to KeyUtils.transform together with this fixed
                // string, and its result is returned, so this getter never hands out the stored
                // value itself.
                String transformKey = "KEY_PLACEHOLDER";
                return KeyUtils.transform(transformKey, this.appKey);
            }
        }

        public void setAppId(int appId) {
            this.appId = appId;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        /**
         * Calls getAppKey, so the printed key is either the transformed value or "null", never the
         * stored field.
         */
        public String toString() {
            return "{ appId=" + this.getAppId() + ", appKey=" + this.getAppKey() + " }";
        }
    }

    /**
     * Stores shelves by id, plus two ids that select the default and the current shelf. Neither id
     * is checked against the map when it is set, so the lookups can miss.
     */
    public static class Shelves implements Cloneable {
        private String defaultId;
        private String currentId;
        private LinkedHashMap<String, AppConfig.Shelves.Shelf> shelves = new LinkedHashMap();

        public Shelves() {
        }

        /**
         * Returns null when no shelf is stored under currentId, for example before setCurrentId is
         * called or after it is set to an id that was never put.
         */
        public AppConfig.Shelves.Shelf getCurrentShelf() {
            return this.shelves.get(this.currentId);
        }

        public LinkedHashMap<String, AppConfig.Shelves.Shelf> getShelves() {
            return this.shelves;
        }

        public AppConfig.Shelves.Shelf getShelf(String id) {
            return this.shelves.get(id);
        }

        public AppConfig.Shelves.Shelf getDefaultShelf() {
            return this.shelves.get(this.defaultId);
        }

        /**
         * Walks the shelves in insertion order and stops at the first one whose isStringsIncluded
         * is true. Example: with shelves A (false), B (true) and C, it returns true after checking
         * B and never looks at C. An empty map returns false on the first check.
         */
        public boolean hasEnabledShelf() {
            Iterator iterator = this.shelves.values().iterator();

            AppConfig.Shelves.Shelf shelf;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                shelf = (AppConfig.Shelves.Shelf)iterator.next();
            } while(!shelf.isStringsIncluded());

            return true;
        }

        public void setCurrentId(String currentId) {
            this.currentId = currentId;
        }

        /**
         * LinkedHashMap.put with an existing id replaces the shelf but keeps that id's first
         * insertion position, so the order seen by getShelves and hasEnabledShelf does not change.
         */
        public void putShelf(String id, AppConfig.Shelves.Shelf shelf) {
            this.shelves.put(id, shelf);
        }

        public void setDefaultId(String defaultId) {
            this.defaultId = defaultId;
        }

        /**
         * An Issue subtype whose constructor sets the category id to "-1" through Issue's setter,
         * so each new shelf starts with that value until a caller changes it.
         */
        public static class Shelf extends Issue implements Cloneable {
            public Shelf() {
                this.setCategoryId("-1");
            }

            public AppConfig.Shelves.Shelf clone() {
                try {
                    return (AppConfig.Shelves.Shelf)super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }
        }
    }

    /**
     * Holds group items keyed by issue id, in insertion order; a duplicate id replaces the earlier
     * item.
     */
    public static class Groups implements Cloneable {
        private LinkedHashMap<String, AppConfig.Groups.GroupItem> items = new LinkedHashMap();

        public Groups() {
        }

        /**
         * The copy shares the same items map as the original, so a putItem on either one is seen
         * by both.
         */
        public AppConfig.Groups clone() {
            try {
                return (AppConfig.Groups)super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        public LinkedHashMap<String, AppConfig.Groups.GroupItem> getItems() {
            return this.items;
        }

        public AppConfig.Groups.GroupItem getItem(String issueId) {
            return this.items.get(issueId);
        }

        public void putItem(String id, AppConfig.Groups.GroupItem groupItem) {
            this.items.put(id, groupItem);
        }

        /**
         * An Issue subtype that starts with setArticles(true) and keeps it until a caller changes
         * it.
         */
        public static class GroupItem extends Issue implements Cloneable {
            public GroupItem() {
                this.setArticles(true);
            }

            public AppConfig.Groups.GroupItem clone() {
                try {
                    return (AppConfig.Groups.GroupItem)super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }
        }
    }

    /**
     * Maps category ids to Category objects in insertion order; it has no lookup by id, so callers
     * go through the map that getCategories returns.
     */
    public static class Categories implements Cloneable {
        private LinkedHashMap<String, AppConfig.Categories.Category> categories = new LinkedHashMap();

        public Categories() {
        }

        public LinkedHashMap<String, AppConfig.Categories.Category> getCategories() {
            return this.categories;
        }

        public void putCategory(String id, AppConfig.Categories.Category item) {
            this.categories.put(id, item);
        }

        public static class Category implements Cloneable {
            private String id;
            private String nameJa;
            private String nameEn;
            private boolean enabled;
            /**
             * Defaults to 0 until setIndex is called; nothing here checks its range or makes it
             * unique.
             */
            private int index = 0;

            public Category() {
            }

            private String getNameJa() {
                return StringUtils.emptyIfBlank(this.nameJa);
            }

            private String getNameEn() {
                return StringUtils.emptyIfBlank(this.nameEn);
            }

            public AppConfig.Categories.Category clone() {
                try {
                    return (AppConfig.Categories.Category)super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }

            public String getId() {
                return StringUtils.emptyIfBlank(this.id);
            }

            /**
             * Example: with a default locale of ja_JP this returns nameJa; with plain "ja" (no
             * country) or en_US it returns nameEn, because Locale.equals compares language,
             * country and variant.
             */
            public String getName() {
                return Locale.JAPAN.equals(Locale.getDefault()) ? this.getNameJa() : this.getNameEn();
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public int getIndex() {
                return this.index;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            public void setNameJa(String nameJa) {
                this.nameJa = nameJa;
            }

            public void setNameEn(String nameEn) {
                this.nameEn = nameEn;
            }

            /**
             * Prints both language variants regardless of the default locale, unlike getName.
             */
            public String toString() {
                return "{ id=" + this.getId() + ", name=" + this.getNameJa() + ", name_EN=" + this.getNameEn() + " }";
            }
        }
    }

    /**
     * Maps a key to a LocalizedEntry in insertion order; getLocalization returns null for a key
     * that was never put.
     */
    public static class Localizations implements Cloneable {
        private LinkedHashMap<String, AppConfig.Localizations.LocalizedEntry> localizations = null;

        public Localizations() {
            this.localizations = new LinkedHashMap();
        }

        public AppConfig.Localizations.LocalizedEntry getLocalization(String key) {
            return this.localizations.get(key);
        }

        public void putLocalization(String key, AppConfig.Localizations.LocalizedEntry entry) {
            this.localizations.put(key, entry);
        }

        /**
         * Stores a language, an updated value and a URL as plain strings; updated is not parsed
         * here, and each getter passes its field through emptyIfBlank.
         */
        public static class LocalizedEntry implements Cloneable {
            private String lang;
            private String updated;
            private String url;

            public LocalizedEntry() {
            }

            public AppConfig.Localizations.LocalizedEntry clone() {
                try {
                    return (AppConfig.Localizations.LocalizedEntry)super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }

            public String getLang() {
                return StringUtils.emptyIfBlank(this.lang);
            }

            public String getUpdated() {
                return StringUtils.emptyIfBlank(this.updated);
            }

            public String getUrl() {
                return StringUtils.emptyIfBlank(this.url);
            }

            public void setLang(String lang) {
                this.lang = lang;
            }

            public void setUpdated(String updated) {
                this.updated = updated;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String toString() {
                return "{ lang=" + this.getLang() + ", updated=" + this.getUpdated() + ", url=" + this.getUrl() + " }";
            }
        }
    }

    public static class Products implements Cloneable {
        private LinkedHashMap<String, AppConfig.Products.Product> products = null;

        public Products() {
            this.products = new LinkedHashMap();
        }

        public LinkedHashMap<String, AppConfig.Products.Product> getProducts() {
            return this.products;
        }

        public void putProduct(String id, AppConfig.Products.Product item) {
            this.products.put(id, item);
        }

        /**
         * A purchasable item with titles and descriptions in two languages and an expiration
         * string. getTitle and getDescription choose the language the same way Category.getName
         * does.
         */
        public static class Product implements Cloneable {
            private String productId;
            private String titleJa;
            private String titleEn;
            private String descriptionJa;
            private String descriptionEn;
            private String expiration;

            public Product() {
            }

            private String getTitleJa() {
                return StringUtils.emptyIfBlank(this.titleJa);
            }

            private String getTitleEn() {
                return StringUtils.emptyIfBlank(this.titleEn);
            }

            /**
             * Public, unlike the private title getters, so callers can read one language directly
             * whatever the device locale.
             */
            public String getDescriptionJa() {
                return StringUtils.emptyIfBlank(this.descriptionJa);
            }

            public String getDescriptionEn() {
                return StringUtils.emptyIfBlank(this.descriptionEn);
            }

            /**
             * Kept as a string and not parsed; only isUnlimitedValue gives it meaning, by
             * comparing it with "-1".
             */
            public String getExpiration() {
                return StringUtils.emptyIfBlank(this.expiration);
            }

            public String getDescription() {
                return Locale.JAPAN.equals(Locale.getDefault()) ? this.getDescriptionJa() : this.getDescriptionEn();
            }

            public String getTitle() {
                return Locale.JAPAN.equals(Locale.getDefault()) ? this.getTitleJa() : this.getTitleEn();
            }

            public String getProductId() {
                return StringUtils.emptyIfBlank(this.productId);
            }

            /**
             * Example: expiration "-1" gives true, while "30" or "" gives false.
             */
            public boolean isUnlimited() {
                return isUnlimitedValue(this.getExpiration());
            }

            /**
             * The match is exact: " -1" or "-1.0" gives false. It calls equals on the argument, so
             * passing null directly throws NullPointerException.
             */
            public static boolean isUnlimitedValue(String expiration) {
                return expiration.equals("-1");
            }

            public void setDescriptionJa(String descriptionJa) {
                this.descriptionJa = descriptionJa;
            }

            public void setDescriptionEn(String descriptionEn) {
                this.descriptionEn = descriptionEn;
            }

            public void setExpiration(String expiration) {
                this.expiration = expiration;
            }

            public void setProductId(String productId) {
                this.productId = productId;
            }

            public void setTitleJa(String titleJa) {
                this.titleJa = titleJa;
            }

            public void setTitleEn(String titleEn) {
                this.titleEn = titleEn;
            }

            /**
             * Prints both language variants of the title and description, whatever the default
             * locale.
             */
            public String toString() {
                return "{ productId=" + this.getProductId() + ", title=" + this.getTitleJa() + ", title_EN=" + this.getTitleEn() + ", description=" + this.getDescriptionJa() + ", description_EN=" + this.getDescriptionEn() + ", expiration=" + this.getExpiration() + " }";
            }
        }
    }

    /**
     * Holds enable and disable dates as strings, a display time that defaults to 0, and ad tags
     * keyed by the strings that getCurrentAdTag looks up.
     */
    public static class AdSchedule implements Cloneable {
        private String enableDate2;
        private String disableDate2;
        private int displayTime = 0;
        private LinkedHashMap<String, AppConfig.AdSchedule.AdTag> tags = new LinkedHashMap();

        public AdSchedule() {
        }

        private AppConfig.AdSchedule.AdTag findTag(String key) {
            return this.tags.get(key);
        }

        public AppConfig.AdSchedule clone() {
            try {
                return (AppConfig.AdSchedule)super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        // Extra-large screens use the "728" tag, all others the "320" tag.
        public AppConfig.AdSchedule.AdTag getCurrentAdTag() {
            // AppContext.getInstance() must already hold a context. The result is null when
            // nothing was put under the chosen key, even if the other key is present: with only
            // "320" stored, an extra-large screen gets null.
            return this.findTag(ScreenUtils.isXLargeScreen(AppContext.getInstance().getContext()) ? "728" : "320");
        }

        public LinkedHashMap<String, AppConfig.AdSchedule.AdTag> getAdTags() {
            return this.tags;
        }

        /**
         * Reads the field that setDisableDate2 writes; the getter and setter names differ, and the
         * same holds for the enable date.
         */
        public String getDisableDate() {
            return StringUtils.emptyIfBlank(this.disableDate2);
        }

        public int getDisplayTime() {
            return this.displayTime;
        }

        public String getEnableDate() {
            return StringUtils.emptyIfBlank(this.enableDate2);
        }

        public void putTag(String key, AppConfig.AdSchedule.AdTag tag) {
            this.tags.put(key, tag);
        }

        public void setDisableDate2(String disableDate2) {
            this.disableDate2 = disableDate2;
        }

        public void setDisplayTime(int displayTime) {
            this.displayTime = displayTime;
        }

        public void setEnableDate2(String enableDate2) {
            this.enableDate2 = enableDate2;
        }

        /**
         * Reports only how many tags there are, not their contents.
         */
        public String toString() {
            return "{ displayTime=" + this.getDisplayTime() + ", enableDate=" + this.getEnableDate() + ", disableDate=" + this.getDisableDate() + ", adtagMap.size=" + this.getAdTags().size() + " }";
        }

        /**
         * Describes one ad slot by type, URL and size. Width and height stay 0 until they are set.
         */
        public static class AdTag implements Cloneable {
            private String type;
            private String url;
            private int width = 0;
            private int height = 0;

            public AdTag() {
            }

            public AppConfig.AdSchedule.AdTag clone() {
                try {
                    return (AppConfig.AdSchedule.AdTag)super.clone();
                } catch (CloneNotSupportedException e) {
                    throw new InternalError(e.toString());
                }
            }

            public int getHeight() {
                return this.height;
            }

            public String getType() {
                return StringUtils.emptyIfBlank(this.type);
            }

            public String getUrl() {
                return StringUtils.emptyIfBlank(this.url);
            }

            public int getWidth() {
                return this.width;
            }

            public void setHeight(int height) {
                this.height = height;
            }

            public void setType(String type) {
                this.type = type;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public void setWidth(int width) {
                this.width = width;
            }

            public String toString() {
                return "{ type=" + this.getType() + ", width=" + this.getWidth() + ", height=" + this.getHeight() + ", url=" + this.getUrl() + " }";
            }
        }
    }


    /**
     * Describes the publication: identity, publisher, content type, feature flags, minimum app
     * versions and two toggle objects.
     */
    public static class Book implements Cloneable {
        private String id;
        private String title;
        /**
         * Created with the field, so getPublisher returns a non-null object unless
         * setPublisher(null) is called.
         */
        private AppConfig.Book.Publisher publisher = new AppConfig.Book.Publisher();
        private MagazineType contentType;
        private String publishCycle;
        private String discontinuanceDate;
        private boolean recommendPage;
        /**
         * The draw and notification toggles are objects separate from the boolean flags below. For
         * example, setDraw changes isDraw but not getDrawSetting().isEnabled(), and the reverse
         * also holds.
         */
        private AppConfig.Book.DrawToggle drawSetting;
        private AppConfig.Book.NotificationToggle notification;
        private boolean draw;
        private boolean tweet;
        private boolean tts;
        private String externalUrl;
        private String iosAppMinVersion;
        private String androidAppMinVersion;

        /**
         * Starts with contentType Unknown and tts true, while recommendPage, draw and tweet start
         * false.
         */
        public Book() {
            this.contentType = MagazineType.Unknown;
            this.recommendPage = false;
            this.drawSetting = new AppConfig.Book.DrawToggle();
            this.notification = new AppConfig.Book.NotificationToggle();
            this.draw = false;
            this.tweet = false;
            this.tts = true;
        }

        void setTweet(boolean tweet) {
            this.tweet = tweet;
        }

        String getAndroidAppMinVersion() {
            return StringUtils.emptyIfBlank(this.androidAppMinVersion);
        }

        public AppConfig.Book.NotificationToggle getNotification() {
            return this.notification;
        }

        MagazineType getContentType() {
            return this.contentType;
        }

        String getDiscontinuanceDate() {
            return StringUtils.emptyIfBlank(this.discontinuanceDate);
        }

        String getExternalUrl() {
            return StringUtils.emptyIfBlank(this.externalUrl);
        }

        public String getId() {
            return StringUtils.emptyIfBlank(this.id);
        }

        /**
         * Marked deprecated but still read by toString, so the value still appears in its output.
         */
        @Deprecated
        String getIosAppMinVersion() {
            return StringUtils.emptyIfBlank(this.iosAppMinVersion);
        }

        public AppConfig.Book.DrawToggle getDrawSetting() {
            return this.drawSetting;
        }

        String getPublishCycle() {
            return StringUtils.emptyIfBlank(this.publishCycle);
        }

        AppConfig.Book.Publisher getPublisher() {
            return this.publisher;
        }

        public String getTitle() {
            return StringUtils.emptyIfBlank(this.title);
        }

        boolean isDraw() {
            return this.draw;
        }

        boolean isRecommendPage() {
            return this.recommendPage;
        }

        boolean isTts() {
            return this.tts;
        }

        boolean isTweet() {
            return this.tweet;
        }

        void setAndroidAppMinVersion(String androidAppMinVersion) {
            this.androidAppMinVersion = androidAppMinVersion;
        }

        /**
         * Takes a code string and stores what MagazineType.fromCode returns, so getContentType
         * gives back the enum value, not the code.
         */
        void setContentType(String contentType) {
            this.contentType = MagazineType.fromCode(contentType);
        }

        void setDiscontinuanceDate(String discontinuanceDate) {
            this.discontinuanceDate = discontinuanceDate;
        }

        void setDraw(boolean draw) {
            this.draw = draw;
        }

        public void setId(String id) {
            this.id = id;
        }

        void setPublishCycle(String publishCycle) {
            this.publishCycle = publishCycle;
        }

        void setPublisher(AppConfig.Book.Publisher publisher) {
            this.publisher = publisher;
        }

        void setRecommendPage(boolean recommendPage) {
            this.recommendPage = recommendPage;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        void setTts(boolean tts) {
            this.tts = tts;
        }

        public String toString() {
            // Calls getPublisher().toString() directly, so after setPublisher(null) this throws
            // NullPointerException.
            return "{ id=" + this.getId() + ", title=" + this.getTitle() + ", publisher=" + this.getPublisher().toString() + ", contentType=" + this.getContentType() + ", publishCycle=" + this.getPublishCycle() + ", discontinuanceDate=" + this.getDiscontinuanceDate() + ", recommendPage=" + this.isRecommendPage() + ", draw=" + this.isDraw() + ", tweet=" + this.isTweet() + ", tts=" + this.isTts() + ", externalURL=" + this.getExternalUrl() + ", iosAppMinVersion=" + this.getIosAppMinVersion() + ", androidAppMinVersion=" + this.getAndroidAppMinVersion() + " }";
        }

        /**
         * Package-private and without a clone method. Its getName chooses between the two name
         * fields by the default locale, like Category.getName.
         */
        static class Publisher {
            private String id;
            private String nameJa;
            private String nameEn;

            public Publisher() {
            }

            private String getNameJa() {
                return StringUtils.emptyIfBlank(this.nameJa);
            }

            private String getNameEn() {
                return StringUtils.emptyIfBlank(this.nameEn);
            }

            public String getId() {
                return StringUtils.emptyIfBlank(this.id);
            }

            String getName() {
                return Locale.JAPAN.equals(Locale.getDefault()) ? this.getNameJa() : this.getNameEn();
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setNameJa(String nameJa) {
                this.nameJa = nameJa;
            }

            public void setNameEn(String nameEn) {
                this.nameEn = nameEn;
            }

            public String toString() {
                // Prints both names whatever the default locale, unlike getName.
                return "{ id=" + this.getId() + ", name=" + this.getNameJa() + ", name_EN=" + this.getNameEn() + " }";
            }
        }

        /**
         * Wraps a single flag that starts false; the Book constructor gives each Book its own
         * instance.
         */
        public static class NotificationToggle {
            private boolean enabled = false;

            public NotificationToggle() {
            }

            public boolean isEnabled() {
                return this.enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public String toString() {
                return "{ enabled=" + this.isEnabled() + " }";
            }
        }

        /**
         * Wraps a single flag that starts false. It is independent of Book's draw boolean even
         * though both concern drawing.
         */
        public static class DrawToggle {
            private boolean enabled = false;

            public DrawToggle() {
            }

            public boolean isEnabled() {
                return this.enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public String toString() {
                return "{ enabled=" + this.isEnabled() + " }";
            }
        }
    }
}
