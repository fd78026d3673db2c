/*
 * Keeps two parsed configuration files in static fields, a primary one and a remote one, and
 * answers questions about them through a lazily created singleton. loadConfigFile parses a file
 * with NewsstandXmlParser into one field or the other. Each query then reads the field it needs
 * and falls back to null, false, an empty string or MagazineType.Unknown while that field is still
 * null. Book flags, products, links and consent texts come from the primary file, and pages,
 * articles grouped under a page and categories mostly come from the remote file. The page and
 * article lists filter entries by archive state, product id kind, the enable/disable date window
 * and ShelfRepository.isOnShelf, then sort with ShelfItemComparator, so files must be loaded
 * before any list is requested.
 */
package app.config;

import app.core.AppSettings;
import app.core.MagazineType;
import app.issue.Issue;
import app.main.ShelfItemComparator;
import app.shelf2.ShelfRepository;
import app.util.DateTimeUtils;
import app.util.FileUtils;
import app.util.StringUtils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All state lives in the two static fields, so every caller of getInstance sees the same loaded
 * files.
 */
public class PolicyManager {
    /**
     * Primary file, set by loadConfigFile when isRemote is false, as loadPrimary does; read by the
     * book, product, link, localization and version getters.
     */
    private static AppConfig config = null; //設定(policy)
    /**
     * Remote file, set by loadConfigFile when isRemote is true; source of pages through copyPages,
     * of article groups through getPackageConfig and of categories through copySections.
     */
    private static AppConfig remoteConfig = null; //設定(remote)

    /**
     * Only Holder calls this, so getInstance is the way to obtain the object.
     */
    private PolicyManager() {

    }

    public static PolicyManager getInstance() {
        return Holder.INSTANCE;
    }

    public boolean hasItems(String subPageKey) {
        // Builds the full filtered and sorted sub-page list just to take its size, so the cost
        // matches getSortedSubPages.
        int count = countSubPages(subPageKey);
        return (count > 0);
    }

    /**
     * True if any page has a non-empty getProductPath(), or, when needsGuest is set, any page for
     * which isFree() holds.
     */
    public boolean hasContent(boolean needsGuest) {
        // copyPages reads the remote file, so this returns false until that file is loaded,
        // whatever the primary file holds.
        LinkedHashMap<String, AppConfig.Shelves.Shelf> issues = copyPages();

        if (issues != null) {
            for (Issue item : issues.values()) {
                if (!TextUtils.isEmpty(item.getProductPath())) {
                    return true;
                } else if (needsGuest && item.isFree()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isLevelOk() {
        String ok = getCurrentVersion();
        // Only publish cycle codes "0", "1" and "2" give true; "3" to "6" and every other value,
        // including the "" returned for an unloaded primary file, give false.
        switch(ok){
            case "0":
            case "1":
            case "2":
                return true;
            case "3":
            case "4":
            case "5":
            case "6":
                return false;
        }
        return false;
    }

    private String getCurrentVersion() {
        String ok = "";
        if (config != null) {
            ok = config.getBook().getPublishCycle();
        }
        return ok;
    }

    public boolean hasDate() {
        return (config != null && !TextUtils.isEmpty(config.getBook().getDiscontinuanceDate()));
    }

    public boolean isEnabledFlag() {
        return (config != null && config.getBook().isDraw());
    }

    public AppConfig.Link getSettings() {
        return (config != null) ? config.getLinks() : null;
    }

    public boolean hasDefault() {
        LinkedHashMap<String, AppConfig.Products.Product> items = getItems();
        return (items != null && items.containsKey("-1"));
    }

    public String getAsctUrl() {
        return (config != null) ? config.getAsctUrl() : null;
    }

    public String getTitle() {
        return StringUtils.emptyIfBlank((config != null) ?
                config.getBook().getId() : null);
    }

    public String getSubtitle() {
        return StringUtils.emptyIfBlank((config != null) ?
                config.getBook().getTitle() : null);
    }

    public String getLocalizedText() {
        // Locale.JAPAN is ja_JP, so only that exact default locale picks "ja"; plain Japanese
        // without a country, or Japanese with another country, picks "en". needsUpdate,
        // needsConsent and saveConsent make the same choice.
        String key = (Locale.JAPAN.equals(Locale.getDefault())) ? "ja" : "en";
        AppConfig.Localizations.LocalizedEntry item = getTextByLanguage(key);
        return (item != null) ? item.getUrl() : null;
    }

    public AppConfig.AppKeys getVersionInfo() {
        return (config != null) ? config.getAppKeys() : null;
    }

    private String getAppId() {
        // Minimum app version used by isVersionAtLeast; an unloaded primary file gives "", which
        // there means no restriction.
        return (config != null) ? config.getBook().getAndroidAppMinVersion() : "";
    }

    public String getPrivacyPolicyUrl() {
        return (config != null) ? config.getPrivacyPolicyUrl() : null;
    }

    public boolean isWithinPeriod(String period) {
        if (config == null) {
            return false;
        }
        String dateText = config.getBook().getDiscontinuanceDate();
        // Parses in the default time zone, so the result is the start of that day in local time.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = format.parse(dateText);
        } catch (ParseException e) {
            // An unparseable date counts as outside the period.
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Date now = new Date();
        //Move the configured date back by the given period
        switch (period) {
            case "0":
                calendar.add(Calendar.MONTH, -1);
                break;
            case "1":
                calendar.add(Calendar.YEAR, -1);
                break;
            case "2":
                calendar.add(Calendar.DATE, -7);
                break;
            case "3":
                calendar.add(Calendar.MONTH, -3);
                break;
            case "4":
                calendar.add(Calendar.MONTH, -6);
                break;
            default:
                break;
        }
        // True once the current time has reached the shifted date. For example, with period "3" it
        // turns true three months before the discontinuance date and stays true after it; an
        // unknown code shifts nothing, so true begins only on the date itself.
        return calendar.getTime().compareTo(now) <= 0;
    }

    public boolean needsUpdate() {
        boolean ok = false;

        String key = (Locale.JAPAN.equals(Locale.getDefault())) ? "ja" : "en";
        AppConfig.Localizations.LocalizedEntry item = getTextByLanguage(key);

        if (item != null) {
            // The version the user last agreed to for this language, as stored by saveConsent.
            String prev = AppSettings.getInstance().getVersionUserPolicy(key);
            if (!TextUtils.isEmpty(prev)) {
                // True only when an agreement was stored and the file's getUpdated() now differs
                // from it; a user who never agreed gets false here, while needsConsent returns
                // true for the same user.
                ok = (!item.getUpdated().equals(prev) && !prev.equals(item.getUpdated()));
            }
        }

        return ok;
    }

    /**
     * Compares the full default Locale with Locale.JAPAN, as saveConsent and needsUpdate do, so
     * it reads the same key that saveConsent writes.
     */
    public boolean needsConsent() {
        String key = (Locale.JAPAN.equals(Locale.getDefault())) ?
                "ja" : "en";
        //Check if user agreed
        String agreed = AppSettings.getInstance().getVersionUserPolicy(key);

        if (!TextUtils.isEmpty(agreed)) {
            //Check if it is same
            AppConfig.Localizations.LocalizedEntry item = getTextByLanguage(key);

            if (item != null) {
                if (agreed.equals(item.getUpdated())) {
                    return false;
                }
            }
        }

        // Reached when nothing was stored, when the file has no entry for the language, or when
        // the stored version differs from getUpdated().
        return true;
    }

    private AppConfig.Localizations.LocalizedEntry getTextByLanguage(String key) {
        // Null when the primary file is not loaded or getLocalization has nothing for the key.
        return (config != null) ? config.getLocalizations().getLocalization(key) : null;
    }

    public void saveConsent() {
        //Get language(user)
        String key = (Locale.JAPAN.equals(Locale.getDefault())) ? "ja" : "en";
        AppConfig.Localizations.LocalizedEntry item = getTextByLanguage(key);
        if (item != null) {
            //Remember what user agreed
            AppSettings.getInstance().setVersionUserPolicy(key, item.getUpdated());
        } else {
            // Without an entry for the language, the fixed text "Agree." is stored, so
            // getVersionUserPolicy is no longer empty for this key.
            AppSettings.getInstance().setVersionUserPolicy(key, "Agree.");
        }
    }

    public boolean isHidden() {
        return (config != null && config.getBook().isTts());
    }

    /**
     * Decides which file getSelectedPage reads: the primary file's default shelf when true, the
     * remote file's current shelf when false.
     */
    public boolean isPrimary() {
        //Defaults to true when nothing is loaded
        return (config != null) ? config.isModeActive() : true;
    }

    public boolean isLocked() {
        return (config != null && config.getBook().isTweet());
    }

    public String getFooter() {
        return StringUtils.emptyIfBlank((config != null) ?
                config.getBook().getPublisher().getName() : null);
    }

    public boolean isTrial() {
        return (config != null && config.getBook().getDrawSetting().isEnabled());
    }

    public boolean isSubscribed() {
        return (config != null && config.getBook().getNotification().isEnabled());
    }

    public AppConfig.AdSchedule getRoot() {
        return (config != null) ? config.getAdSchedule() : null;
    }

    public AppConfig.Products.Product getItem(String key) {
        LinkedHashMap<String, AppConfig.Products.Product> items = getItems();
        return (items != null) ? items.get(key) : null;
    }

    /**
     * Returns the getExpiration() of the first entry whose getProductId() equals tag, or "" rather
     * than null when none matches.
     */
    public String getValueByKey(String tag) {
        LinkedHashMap<String, AppConfig.Products.Product> items = getItems();

        if (items != null) {
            for (AppConfig.Products.Product item : items.values()) {
                if (item.getProductId().equals(tag)) {
                    return item.getExpiration();
                }
            }
        }

        return "";
    }

    public LinkedHashMap<String, AppConfig.Shelves.Shelf> getPages() {
        // Reads shelves from the primary file, while copyPages reads the remote file and returns a
        // clone.
        return (config != null) ? config.getShelves().getShelves() : null;
    }

    public int countSubPages(String key) {
        ArrayList<AppConfig.Groups.GroupItem> items = getSortedSubPages(key);
        return items.size();
    }

    public ArrayList<AppConfig.Groups.GroupItem> getSortedSubPages(String key) {
        ArrayList<AppConfig.Groups.GroupItem> results = new ArrayList<>();
        // Article groups are keyed by page id and come from the remote file; with no group, or an
        // empty one, the result is an empty, unsorted list.
        AppConfig.Groups map = getPackageConfig(key);

        if (map != null && !map.getItems().isEmpty()) {
            for (AppConfig.Groups.GroupItem item : map.getItems().values()) {
                // Archived items are dropped whatever their dates.
                if(item.isArchived()) continue;

                String path = item.getGooglePlayProductId();
                // Items without a product id are dropped before any kind test.
                if (!TextUtils.isEmpty(path)) {

                    // Three kinds of product id are told apart: Issue.isZero and
                    // Issue.startsWithDash select the first two, and any other id takes the plain
                    // date window.
                    if (Issue.isZero(path)) {
                        // Inside the window means the enable date has passed and the disable date
                        // is still ahead.
                        boolean ok = DateTimeUtils.isPast(item.getEnableDate()) && DateTimeUtils.isFuture(item.getDisableDate());
                        if (ok) {
                            results.add(item);
                        }
                    } else if (Issue.startsWithDash(path)) {
                        // For this path kind, ShelfRepository.isOnShelf bypasses the date window and
                        // getProductPath() checks.
                        boolean ok = ShelfRepository.isOnShelf(item.getId());

                        if (!ok) {
                            ok = DateTimeUtils.isPast(item.getEnableDate()) && DateTimeUtils.isFuture(item.getDisableDate()) && !TextUtils.isEmpty(item.getProductPath());
                        }

                        if (ok) {
                            results.add(item);
                        }
                    } else {
                        boolean ok = DateTimeUtils.isPast(item.getEnableDate()) && DateTimeUtils.isFuture(item.getDisableDate());
                        if (ok) {
                            results.add(item);
                        }
                    }
                }
            }

            // Same comparator arguments as getVisiblePages and getAllPages, so the three lists
            // order items alike.
            Collections.sort(results, new ShelfItemComparator(11, -1));
        }
        return results;
    }

    public ArrayList<Issue> getVisiblePages() {
        ArrayList<Issue> results = new ArrayList<>();
        // Works on a clone of the remote page map; before the remote file is loaded this is null
        // and the result is an empty list.
        LinkedHashMap<String, AppConfig.Shelves.Shelf> issueMap = copyPages();

        if (issueMap != null) {
            for (Issue item : issueMap.values()) {
                // Only pages for which isAvailable() holds are checked for their own visibility.
                if (item.isAvailable()) {
                    String path = item.getGooglePlayProductId();
                    if (!TextUtils.isEmpty(path)) {
                        // Pages with hasDashPrefix must be off the shelf, in the date window and
                        // have a product path; other pages need the window and must be off the
                        // shelf. Being on the shelf excludes a page in both branches, the opposite
                        // of getSortedSubPages, where it admits one.
                        boolean ok = item.hasDashPrefix();

                        if (ok) {
                            ok = !ShelfRepository.isOnShelf(item.getId())
                                    && DateTimeUtils.isPast(item.getEnableDate())
                                    && DateTimeUtils.isFuture(item.getDisableDate())
                                    && !TextUtils.isEmpty(item.getProductPath());
                        } else {
                            ok = DateTimeUtils.isPast(item.getEnableDate()) && DateTimeUtils.isFuture(item.getDisableDate())
                                    && !ShelfRepository.isOnShelf(item.getId());
                        }

                        if (ok) {
                            results.add(item);
                        }
                    }
                }

                // Runs for every page, even one that is unavailable or failed the checks above, so
                // a page's articles can be listed without the page.
                AppConfig.Groups map = getPackageConfig(item.getId());
                if (map != null) {
                    //Articles under this page
                    for (Issue i : map.getItems().values()) {
                        if (i.isAvailable()) {
                            String path = i.getGooglePlayProductId();
                            if (!TextUtils.isEmpty(path)) {
                                // Articles need isAvailable(), a product id and the date window;
                                // no product id kind is distinguished here.
                                boolean ok = DateTimeUtils.isPast(i.getEnableDate()) && DateTimeUtils.isFuture(i.getDisableDate());

                                if (ok) {
                                    //Checked against the parent page
                                    ok = !ShelfRepository.isOnShelf(item.getId());
                                }

                                if (ok) {
                                    results.add(i);
                                }
                            }
                        }
                    }
                }
            }

            Collections.sort(results, new ShelfItemComparator(11, -1));
        }

        return results;
    }

    /**
     * Includes every page and article with a non-empty getGooglePlayProductId(), with no date or
     * visibility checks. The result is sorted even when empty.
     */
    public ArrayList<Issue> getAllPages() {
        ArrayList<Issue> results = new ArrayList<>();
        LinkedHashMap<String, AppConfig.Shelves.Shelf> map = copyPages();

        if (map != null) {
            for (Issue item : map.values()) {
                if (!TextUtils.isEmpty(item.getGooglePlayProductId())) {
                    results.add(item);
                }

                // Articles are looked up by the page id and kept on the same product-id-only rule;
                // isArchived and isAvailable are not consulted for pages or articles.
                AppConfig.Groups map0 = getPackageConfig(item.getId());
                if (map0 != null) {
                    //Articles under this page
                    for (Issue i : map0.getItems().values()) {
                        String articlePath = i.getGooglePlayProductId();
                        if (!TextUtils.isEmpty(articlePath)) {
                            results.add(i);
                        }
                    }
                }
            }
        }

        Collections.sort(results, new ShelfItemComparator(11, -1));
        return results;
    }

    public ArrayList<AppConfig.Shelves.Shelf> getPagesFor(String packId) {
        // Passes true, so the selected page stays in the result.
        return getFilteredPages(packId, true);
    }

    /**
     * An empty packId takes all pages, and any other value takes only the pages whose getCategoryId() matches
     * it. Unlike the page and article lists, which sort with (11, -1), the result is sorted with
     * (20, 1).
     */
    public ArrayList<AppConfig.Shelves.Shelf> getFilteredPages(String packId, boolean addFreePages) {
        ArrayList<AppConfig.Shelves.Shelf> results = new ArrayList<>();
        // Both branches work on a clone of the remote map, so nothing here changes the loaded
        // data.
        LinkedHashMap<String, AppConfig.Shelves.Shelf> map = (TextUtils.isEmpty(packId)) ? copyPages() : filterPagesByKey(packId);

        if (map != null) {
            //Check selected page
            AppConfig.Shelves.Shelf selectedPage = getSelectedPage();

            for (AppConfig.Shelves.Shelf item : map.values()) {
                // The selected page drops out only when addFreePages is false; a null selected
                // page skips nothing.
                if (!addFreePages && selectedPage != null && selectedPage.getId().equals(item.getId())) {
                    //Skip the selected page unless it is included
                    continue;
                }

                if(item.isArchived()) continue;

                String path = item.getGooglePlayProductId();
                if (!TextUtils.isEmpty(path)) {

                    boolean ok = false;

                    // Zero-kind ids use the date window alone.
                    if (Issue.isZero(path)) {
                        ok = DateTimeUtils.isPast(item.getEnableDate()) && DateTimeUtils.isFuture(item.getDisableDate());
                    } else if (Issue.startsWithDash(path)) {
                        // When ShelfRepository.isOnShelf holds, the date window is not checked, and a
                        // non-empty getProductPath() alone decides.
                        ok = (ShelfRepository.isOnShelf(item.getId()) == false);
                        if (ok) {
                            ok = DateTimeUtils.isPast(item.getEnableDate()) && DateTimeUtils.isFuture(item.getDisableDate()) && !TextUtils.isEmpty(item.getProductPath());
                        } else {
                            // Example: a page on the shelf whose disable date has passed is still
                            // kept when it has a product path.
                            ok = !TextUtils.isEmpty(item.getProductPath());
                        }
                    } else {
                        ok = DateTimeUtils.isPast(item.getEnableDate()) && DateTimeUtils.isFuture(item.getDisableDate());
                        // Items of other path kinds that fall outside the date window are still
                        // kept when ShelfRepository.isOnShelf holds.
                        if (!ok) {
                            ok = ShelfRepository.isOnShelf(item.getId());
                        }
                    }

                    if (ok) {
                        results.add(item);
                    }
                }
            }

            Collections.sort(results, new ShelfItemComparator(20, 1));
        }

        return results;
    }

    public int indexOfKey(String packKey, String pageId) {
        AppConfig.Groups map = getPackageConfig(packKey);
        if (map != null) {
            // Positions follow the group's key order, which getSubPageAt also uses: with keys a,
            // b, c, pageId "c" gives 2, and an absent id or missing group gives -1. pageId must be
            // non-null, since equals is called on it.
            List<String> items = new ArrayList<>(map.getItems().keySet());
            for (int i = 0; i < items.size(); i++) {
                if (pageId.equals(items.get(i))) {
                    return i;
                }
            }
        }

        return -1;
    }

    private AppConfig.Groups getPackageConfig(String packId) {
        // Article groups come only from the remote file, so this is null until that file is
        // loaded.
        return (remoteConfig != null) ? remoteConfig.getGroup(packId) : null;
    }

    public boolean isSelected(String key) {
        boolean ok = false;
        Issue selectedPage = getSelectedPage();

        if (selectedPage != null) {
            // key must be non-null, since equals is called on it; with no selected page the result
            // is false.
            ok = key.equals(selectedPage.getId());
        }
        return ok;
    }

    public AppConfig.Shelves.Shelf getSelectedPage() {
        if (isPrimary()) {
            return (config != null) ? config.getShelves().getDefaultShelf() : null;
        } else {
            return (remoteConfig != null) ? remoteConfig.getShelves().getCurrentShelf() : null;
        }
    }

    public boolean hasPage(String packId) {
        LinkedHashMap<String, AppConfig.Shelves.Shelf> map = copyPages();
        // Tests the keys of the remote page map, not product ids as findPageByPath does.
        return (map != null && map.containsKey(packId));
    }

    /**
     * Keeps only pages whose getCategoryId() equals packId. Works on a copy, so the loaded map is left
     * untouched.
     */
    private LinkedHashMap<String, AppConfig.Shelves.Shelf> filterPagesByKey(String packId) {
        LinkedHashMap<String, AppConfig.Shelves.Shelf> results = copyPages();

        if (results != null) {
            for (Iterator<Map.Entry<String, AppConfig.Shelves.Shelf>> iterator = results.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, AppConfig.Shelves.Shelf> entry = iterator.next();
                if (!entry.getValue().getCategoryId().equals(packId)) {
                    iterator.remove();
                }
            }
        }
        return results;
    }

    public boolean isReady() {
        return (config != null && config.getBook().isRecommendPage());
    }

    public boolean hasAnyFlag() {
        // The primary file is asked first; the remote file is asked only when the primary one is
        // absent or reports no enabled shelf.
        boolean mayHaveFlag = (config != null) && config.getShelves().hasEnabledShelf();
        if (!mayHaveFlag && remoteConfig != null) {
            mayHaveFlag = remoteConfig.getShelves().hasEnabledShelf();
        }
        return mayHaveFlag;
    }

    public String getPageName(String packId) {
        Issue item = findPage(packId);
        // Returns the page's getGooglePlayProductId(), the value findPageByPath matches on.
        return (item != null) ? item.getGooglePlayProductId() : null;
    }

    public String getPageTitle(String packId) {
        Issue item = findPage(packId);
        // Returns getCategoryId(), the value filterPagesByKey selects pages by.
        return (item != null) ? item.getCategoryId() : null;
    }

    public MagazineType getPageStatus(String packId) {
        // findAnyPage also searches articles and the primary file, so this covers more ids than
        // getPageName.
        Issue item = findAnyPage(packId);
        return (item != null) ? item.getAccessType() : MagazineType.Unknown;
    }

    public MagazineType getStatus() {
        MagazineType type = MagazineType.Unknown;

        if (config != null) {
            type = config.getBook().getContentType();
        }

        // The remote file is used only when the primary type is Unknown, which includes an
        // unloaded primary file.
        if (type == MagazineType.Unknown && remoteConfig != null) {
            type = remoteConfig.getBook().getContentType();
        }

        return type;
    }

    /**
     * Returns getId() of the first category in insertion order, or null when there are none or no
     * remote file is loaded.
     */
    public String getFirstValue() {
        //Returns first category
        String value = null;

        LinkedHashMap<String, AppConfig.Categories.Category> items = copySections();

        if (items != null && 1 <= items.size()) {
            //Has at least 1 item
            for (AppConfig.Categories.Category item : items.values()) {
                //Return first item
                value = item.getId();
                break;
            }

        }

        return value;
    }

    public LinkedHashMap<String, AppConfig.Products.Product> getItems() {
        return (config != null) ? config.getProducts().getProducts() : null;
    }

    public LinkedHashMap<String, AppConfig.Categories.Category> copySections() {
        // Categories come only from the remote file.
        return (remoteConfig != null) ? remoteConfig.getCategories().getCategories() : null;
    }

    public AppConfig.Categories.Category getSection(String key) {
        LinkedHashMap<String, AppConfig.Categories.Category> map = copySections();
        return (map != null) ? map.get(key) : null;
    }

    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, AppConfig.Shelves.Shelf> copyPages() {
        // HashMap.clone is shallow: callers may add or remove entries freely, but the Shelf
        // objects are the same ones the loaded file holds. The cast needs the suppression because
        // clone returns Object.
        return (remoteConfig != null) ? (LinkedHashMap<String, AppConfig.Shelves.Shelf>) remoteConfig.getShelves().getShelves().clone() : null;
    }

    public AppConfig.Shelves.Shelf findPage(String packId) {
        return (remoteConfig != null) ? remoteConfig.getShelves().getShelf(packId) : null;
    }

    /**
     * An empty path and "0" both count as no path and give null. Otherwise the first page whose
     * getGooglePlayProductId() matches is returned.
     */
    public AppConfig.Shelves.Shelf findPageByPath(String path) {
        //Returns the page by path
        AppConfig.Shelves.Shelf item = null;

        if (!TextUtils.isEmpty(path) && !TextUtils.equals(path, "0")) {
            if (remoteConfig != null) {
                // Scans the remote map directly, without cloning, in its iteration order, and
                // stops at the first match.
                LinkedHashMap<String, AppConfig.Shelves.Shelf> items = remoteConfig.getShelves().getShelves();
                for (AppConfig.Shelves.Shelf issue : items.values()) {
                    if (TextUtils.equals(path, issue.getGooglePlayProductId())) {
                        item = issue;
                        break;
                    }
                }
            }
        }

        return item;
    }

    public AppConfig.Groups.GroupItem getSubPageAt(String key, int pos) {
        AppConfig.Groups map = getPackageConfig(key);
        AppConfig.Groups.GroupItem item = null;

        if (map != null) {
            // pos indexes the same key order as indexOfKey and must lie between 0 and the group
            // size minus one, or ArrayList.get throws IndexOutOfBoundsException; with no group the
            // result is null.
            List<String> items = new ArrayList<>(map.getItems().keySet());
            item = map.getItem(items.get(pos));
        }

        return item;
    }

    public boolean isEmpty2() {
        return getVisiblePages().isEmpty();
    }

    public Issue findAnyPage(String packId) {
        Issue item = null;

        if (remoteConfig != null) {
            // Search order: remote pages, then each remote article group, then the primary file's
            // pages.
            item = remoteConfig.getShelves().getShelf(packId);
            if (item != null) {
                return item;
            } else {
                //Look in the article maps
                for (AppConfig.Groups map : remoteConfig.getGroups().values()) {
                    item = map.getItem(packId);
                    if (item != null) {
                        return item;
                    }
                }
            }
        }

        if (config != null) {
            // Also reached when the remote file is loaded but has no match; the primary file's
            // answer, possibly null, is returned as it is.
            return config.getShelves().getShelf(packId);
        }

        return item;
    }

    public boolean isVersionAtLeast(String version) {
        String id = getAppId();
        if (TextUtils.isEmpty(id)) {
            //Without restrictions
            return true;
        } else {
            // Compares dotted parts as integers from the left, over the length of the minimum
            // version. Example: minimum "2.5" and version "2.10" give 2 = 2, then 5 < 10, so true;
            // version "2.4" gives false; version "2" runs out of parts first and gives true.
            String[] ver1 = version.split("\\.", 0);
            String[] ver2 = id.split("\\.", 0);
            // A minimum made only of dots splits to no parts and sets no limit.
            if (ver2.length <= 0) {
                return true;
            }
            try {
                //Check each
                for (int i = 0; i < ver2.length; i++) {
                    if (ver1.length > i) {
                        //Check range
                        if (Integer.valueOf(ver2[i]) < Integer.valueOf(ver1[i])) {
                            //yes
                            return true;
                        } else if (Integer.valueOf(ver1[i]) < Integer.valueOf(ver2[i])) {
                            //no
                            return false;
                        }
                    } else {
                        return true;
                    }
                }
            } catch (NumberFormatException e) {
                // A non-numeric part in either string lets the check pass.
                return true;
            }

            // Reached when every compared part is equal, including when version has extra parts
            // beyond the minimum.
            return true;
        }
    }

    public boolean loadPrimary(String path) {
        // Fills the primary field; the remote field is filled only through loadConfigFile with
        // isRemote true.
        return loadConfigFile(path, false);
    }

    /**
     * Synchronized so that two loads cannot interleave. A file that fails FileUtils.fileExists returns
     * false and leaves the current data as it was.
     */
    public synchronized boolean loadConfigFile(String path, boolean isRemote) {
        boolean ok = false;
        if (FileUtils.fileExists(path)) {
            BufferedInputStream is = null;

            try {
                is = new BufferedInputStream(new FileInputStream(path));

                // The field is assigned only after parse returns, so a parse failure keeps the
                // data loaded before.
                if (isRemote) {
                    remoteConfig = new NewsstandXmlParser().parse(is);
                } else {
                    config = new NewsstandXmlParser().parse(is);
                }

                ok = true;
            } catch (Exception e) {
                // Any exception while opening or parsing gives false; the finally block still runs
                // closeQuietly, with is still null if opening failed.
                return false;
            } finally {
                FileUtils.closeQuietly(is);
            }
        }

        return ok;
    }

    private static class Holder {
        /**
         * The JVM initializes Holder on the first getInstance call and creates the one instance
         * then.
         */
        static final PolicyManager INSTANCE = new PolicyManager();
    }
}
