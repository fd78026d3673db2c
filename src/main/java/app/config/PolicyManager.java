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
 * Holds one instance through Holder, but all state is in two static fields shared by every caller.
 * config is the primary policy file and remoteConfig the remote one; each stays null until
 * loadConfigFile parses that kind of file successfully.
 */
public class PolicyManager {
    private static NewsstandData config = null; //設定(policy)
    private static NewsstandData remoteConfig = null; //設定(remote)

    private PolicyManager() {

    }

    public static PolicyManager getInstance() {
        return Holder.INSTANCE;
    }

    public boolean hasItems(String subPageKey) {
        int count = countSubPages(subPageKey);
        return (count > 0);
    }

    /**
     * True if any page has a non-empty C(), or, when needsGuest is set, any page for which J()
     * holds.
     */
    public boolean hasContent(boolean needsGuest) {
        LinkedHashMap<String, NewsstandData.IssueList.IssueItem> issues = copyPages();

        if (issues != null) {
            for (Issue item : issues.values()) {
                if (!TextUtils.isEmpty(item.C())) {
                    return true;
                } else if (needsGuest && item.J()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only "0", "1" and "2" pass. Any other value, including the empty string returned when
     * nothing is loaded, gives false.
     */
    public boolean isLevelOk() {
        String ok = getCurrentVersion();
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
            ok = config.n().j();
        }
        return ok;
    }

    public boolean hasDate() {
        return (config != null && !TextUtils.isEmpty(config.n().e()));
    }

    public boolean isEnabledFlag() {
        return (config != null && config.n().m());
    }

    public NewsstandData.ExLink getSettings() {
        return (config != null) ? config.j() : null;
    }

    /**
     * The key "-1" marks the default entry.
     */
    public boolean hasDefault() {
        LinkedHashMap<String, NewsstandData.SubscriptionList.Subscription> items = getItems();
        return (items != null && items.containsKey("-1"));
    }

    public String getName() {
        return (config != null) ? config.g() : null;
    }

    public String getTitle() {
        return StringUtils.emptyIfBlank((config != null) ?
                config.n().g() : null);
    }

    public String getSubtitle() {
        return StringUtils.emptyIfBlank((config != null) ?
                config.n().l() : null);
    }

    /**
     * Picks "ja" only for the exact Locale.JAPAN and "en" for everything else.
     */
    public String getLocalizedText() {
        String key = (Locale.JAPAN.equals(Locale.getDefault())) ? "ja" : "en";
        NewsstandData.LanguageList.Language item = getTextByLanguage(key);
        return (item != null) ? item.e() : null;
    }

    public NewsstandData.VersionInfo getVersionInfo() {
        return (config != null) ? config.l() : null;
    }

    private String getAppId() {
        return (config != null) ? config.n().a() : "";
    }

    public String getAppId2() {
        return (config != null) ? config.m() : null;
    }

    /**
     * Returns true once now has reached the configured date moved back by period. For example,
     * with period "3", the result turns true three months before the configured date and stays
     * true afterwards. An unknown period compares against the date itself, and a date that does
     * not parse gives false.
     */
    public boolean isWithinPeriod(String period) {
        if (config == null) {
            return false;
        }
        String dateText = config.n().e();
        // The date must be in yyyy-MM-dd format and is read in the default time zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = format.parse(dateText);
        } catch (ParseException e) {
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
        return calendar.getTime().compareTo(now) <= 0;
    }

    /**
     * True only when an earlier agreement is stored and differs from the current text. A first run
     * with nothing stored gives false.
     */
    public boolean needsUpdate() {
        boolean ok = false;

        String key = (Locale.JAPAN.equals(Locale.getDefault())) ? "ja" : "en";
        NewsstandData.LanguageList.Language item = getTextByLanguage(key);

        if (item != null) {
            String prev = AppSettings.getInstance().r(key);
            if (!TextUtils.isEmpty(prev)) {
                ok = (!item.d().equals(prev) && !prev.equals(item.d()));
            }
        }

        return ok;
    }

    /**
     * Matches on language only, while saveConsent and needsUpdate compare the full default Locale
     * with Locale.JAPAN. A Japanese locale with another region therefore reads the "ja" key here.
     */
    public boolean needsConsent() {
        String key = (Locale.JAPAN.getLanguage().equals(Locale.getDefault().getLanguage())) ?
                "ja" : "en";
        //Check if user agreed
        String agreed = AppSettings.getInstance().r(key);

        if (!TextUtils.isEmpty(agreed)) {
            //Check if it is same
            NewsstandData.LanguageList.Language item = getTextByLanguage(key);

            if (item != null) {
                if (agreed.equals(item.d())) {
                    return false;
                }
            }
        }

        // Consent is needed unless the stored text equals the current text for the language. This
        // includes the case where no language text is loaded.
        return true;
    }

    private NewsstandData.LanguageList.Language getTextByLanguage(String key) {
        return (config != null) ? config.i().a(key) : null;
    }

    public void saveConsent() {
        //Get language(user)
        String key = (Locale.JAPAN.equals(Locale.getDefault())) ? "ja" : "en";
        NewsstandData.LanguageList.Language item = getTextByLanguage(key);
        if (item != null) {
            //Remember what user agreed
            AppSettings.getInstance().O(key, item.d());
        } else {
            // With no language text loaded, a fixed marker is stored instead. needsConsent will
            // keep returning true until that marker equals a loaded text.
            AppSettings.getInstance().O(key, "Agree.");
        }
    }

    public boolean isHidden() {
        return (config != null && config.n().o());
    }

    /**
     * A null config therefore makes getSelectedPage read from config and return null.
     */
    public boolean isPrimary() {
        //Defaults to true when nothing is loaded
        return (config != null) ? config.p() : true;
    }

    public boolean isLocked() {
        return (config != null && config.n().p());
    }

    public String getFooter() {
        return StringUtils.emptyIfBlank((config != null) ?
                config.n().k().b() : null);
    }

    public boolean isTrial() {
        return (config != null && config.n().i().a());
    }

    public boolean isSubscribed() {
        return (config != null && config.n().c().a());
    }

    public NewsstandData.Advertisement getRoot() {
        return (config != null) ? config.d() : null;
    }

    public NewsstandData.SubscriptionList.Subscription getItem(String key) {
        LinkedHashMap<String, NewsstandData.SubscriptionList.Subscription> items = getItems();
        return (items != null) ? items.get(key) : null;
    }

    /**
     * Returns the d() of the first entry whose g() equals tag, or "" rather than null when none
     * matches.
     */
    public String getValueByKey(String tag) {
        LinkedHashMap<String, NewsstandData.SubscriptionList.Subscription> items = getItems();

        if (items != null) {
            for (NewsstandData.SubscriptionList.Subscription item : items.values()) {
                if (item.g().equals(tag)) {
                    return item.d();
                }
            }
        }

        return "";
    }

    public LinkedHashMap<String, NewsstandData.IssueList.IssueItem> getPages() {
        return (config != null) ? config.k().c() : null;
    }

    public int countSubPages(String key) {
        ArrayList<NewsstandData.ArticleMap.Article> items = getSortedSubPages(key);
        return items.size();
    }

    /**
     * Returns the sub-pages of key that pass the same kind of path-specific checks, sorted.
     * Returns an empty list, never null, when the pack is absent or has no entries.
     */
    public ArrayList<NewsstandData.ArticleMap.Article> getSortedSubPages(String key) {
        ArrayList<NewsstandData.ArticleMap.Article> results = new ArrayList<>();
        NewsstandData.ArticleMap map = getPackageConfig(key);

        if (map != null && !map.c().isEmpty()) {
            for (NewsstandData.ArticleMap.Article item : map.c().values()) {
                if(item.G()) continue;

                String path = item.r();
                if (!TextUtils.isEmpty(path)) {

                    if (Issue.K(path)) {
                        boolean ok = DateTimeUtils.d(item.i()) && DateTimeUtils.g(item.h());
                        if (ok) {
                            results.add(item);
                        }
                    } else if (Issue.O(path)) {
                        // For this path kind, ShelfRepository.g bypasses the date window and C()
                        // checks.
                        boolean ok = ShelfRepository.g(item.l());

                        if (!ok) {
                            ok = DateTimeUtils.d(item.i()) && DateTimeUtils.g(item.h()) && !TextUtils.isEmpty(item.C());
                        }

                        if (ok) {
                            results.add(item);
                        }
                    } else {
                        boolean ok = DateTimeUtils.d(item.i()) && DateTimeUtils.g(item.h());
                        if (ok) {
                            results.add(item);
                        }
                    }
                }
            }

            Collections.sort(results, new ShelfItemComparator(11, -1));
        }
        return results;
    }

    /**
     * Collects visible pages and, for every page including hidden ones, the visible articles under
     * it. Everything is sorted together at the end. Returns an empty list when no remote file is
     * loaded.
     */
    public ArrayList<Issue> getVisiblePages() {
        ArrayList<Issue> results = new ArrayList<>();
        LinkedHashMap<String, NewsstandData.IssueList.IssueItem> issueMap = copyPages();

        if (issueMap != null) {
            for (Issue item : issueMap.values()) {
                if (item.E()) {
                    String path = item.r();
                    if (!TextUtils.isEmpty(path)) {
                        boolean ok = item.N();

                        if (ok) {
                            ok = !ShelfRepository.g(item.l())
                                    && DateTimeUtils.d(item.i())
                                    && DateTimeUtils.g(item.h())
                                    && !TextUtils.isEmpty(item.C());
                        } else {
                            ok = DateTimeUtils.d(item.i()) && DateTimeUtils.g(item.h())
                                    && !ShelfRepository.g(item.l());
                        }

                        if (ok) {
                            results.add(item);
                        }
                    }
                }

                NewsstandData.ArticleMap map = getPackageConfig(item.l());
                if (map != null) {
                    //Articles under this page
                    for (Issue i : map.c().values()) {
                        if (i.E()) {
                            String path = i.r();
                            if (!TextUtils.isEmpty(path)) {
                                boolean ok = DateTimeUtils.d(i.i()) && DateTimeUtils.g(i.h());

                                if (ok) {
                                    //Checked against the parent page
                                    ok = !ShelfRepository.g(item.l());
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
     * Includes every page and article with a non-empty r(), with no date or visibility checks. The
     * result is sorted even when empty.
     */
    public ArrayList<Issue> getAllPages() {
        ArrayList<Issue> results = new ArrayList<>();
        LinkedHashMap<String, NewsstandData.IssueList.IssueItem> map = copyPages();

        if (map != null) {
            for (Issue item : map.values()) {
                if (!TextUtils.isEmpty(item.r())) {
                    results.add(item);
                }

                NewsstandData.ArticleMap map0 = getPackageConfig(item.l());
                if (map0 != null) {
                    //Articles under this page
                    for (Issue i : map0.c().values()) {
                        String articlePath = i.r();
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

    public ArrayList<NewsstandData.IssueList.IssueItem> getPagesFor(String packId) {
        return getFilteredPages(packId, true);
    }

    /**
     * An empty packId takes all pages, and any other value takes only the pages whose d() matches
     * it. Unlike the page and article lists, which sort with (11, -1), the result is sorted with
     * (20, 1).
     */
    public ArrayList<NewsstandData.IssueList.IssueItem> getFilteredPages(String packId, boolean addFreePages) {
        ArrayList<NewsstandData.IssueList.IssueItem> results = new ArrayList<>();
        LinkedHashMap<String, NewsstandData.IssueList.IssueItem> map = (TextUtils.isEmpty(packId)) ? copyPages() : filterPagesByKey(packId);

        if (map != null) {
            //Check selected page
            NewsstandData.IssueList.IssueItem selectedPage = getSelectedPage();

            for (NewsstandData.IssueList.IssueItem item : map.values()) {
                // The selected page is left out only when addFreePages is false. getPagesFor
                // passes true, so it keeps that page.
                if (!addFreePages && selectedPage != null && selectedPage.l().equals(item.l())) {
                    //Skip the selected page unless it is included
                    continue;
                }

                if(item.G()) continue;

                String path = item.r();
                if (!TextUtils.isEmpty(path)) {

                    boolean ok = false;

                    if (Issue.K(path)) {
                        ok = DateTimeUtils.d(item.i()) && DateTimeUtils.g(item.h());
                    } else if (Issue.O(path)) {
                        // When ShelfRepository.g holds, the date window is not checked, and a
                        // non-empty C() alone decides.
                        ok = (ShelfRepository.g(item.l()) == false);
                        if (ok) {
                            ok = DateTimeUtils.d(item.i()) && DateTimeUtils.g(item.h()) && !TextUtils.isEmpty(item.C());
                        } else {
                            ok = !TextUtils.isEmpty(item.C());
                        }
                    } else {
                        ok = DateTimeUtils.d(item.i()) && DateTimeUtils.g(item.h());
                        // Items of other path kinds that fall outside the date window are still
                        // kept when ShelfRepository.g holds.
                        if (!ok) {
                            ok = ShelfRepository.g(item.l());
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

    /**
     * Returns the position of pageId in the article map's insertion order, or -1 when the pack or
     * the page is absent. pageId must not be null.
     */
    public int indexOfKey(String packKey, String pageId) {
        NewsstandData.ArticleMap map = getPackageConfig(packKey);
        if (map != null) {
            List<String> items = new ArrayList<>(map.c().keySet());
            for (int i = 0; i < items.size(); i++) {
                if (pageId.equals(items.get(i))) {
                    return i;
                }
            }
        }

        return -1;
    }

    private NewsstandData.ArticleMap getPackageConfig(String packId) {
        return (remoteConfig != null) ? remoteConfig.e(packId) : null;
    }

    public boolean isSelected(String key) {
        boolean ok = false;
        Issue selectedPage = getSelectedPage();

        if (selectedPage != null) {
            ok = key.equals(selectedPage.l());
        }
        return ok;
    }

    /**
     * Which file provides the selected page depends on isPrimary. When no primary file is loaded,
     * isPrimary is true and config is null, so the result is null.
     */
    public NewsstandData.IssueList.IssueItem getSelectedPage() {
        if (isPrimary()) {
            return (config != null) ? config.k().e() : null;
        } else {
            return (remoteConfig != null) ? remoteConfig.k().a() : null;
        }
    }

    public boolean hasPage(String packId) {
        LinkedHashMap<String, NewsstandData.IssueList.IssueItem> map = copyPages();
        return (map != null && map.containsKey(packId));
    }

    /**
     * Keeps only pages whose d() equals packId. Works on a copy, so the loaded map is left
     * untouched.
     */
    private LinkedHashMap<String, NewsstandData.IssueList.IssueItem> filterPagesByKey(String packId) {
        LinkedHashMap<String, NewsstandData.IssueList.IssueItem> results = copyPages();

        if (results != null) {
            for (Iterator<Map.Entry<String, NewsstandData.IssueList.IssueItem>> iterator = results.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, NewsstandData.IssueList.IssueItem> entry = iterator.next();
                if (!entry.getValue().d().equals(packId)) {
                    iterator.remove();
                }
            }
        }
        return results;
    }

    public boolean isReady() {
        return (config != null && config.n().n());
    }

    /**
     * True if either loaded file reports the flag. The remote file is consulted only when the
     * primary one does not report it.
     */
    public boolean hasAnyFlag() {
        boolean mayHaveFlag = (config != null) && config.k().f();
        if (!mayHaveFlag && remoteConfig != null) {
            mayHaveFlag = remoteConfig.k().f();
        }
        return mayHaveFlag;
    }

    public String getPageName(String packId) {
        Issue item = findPage(packId);
        return (item != null) ? item.r() : null;
    }

    public String getPageTitle(String packId) {
        Issue item = findPage(packId);
        return (item != null) ? item.d() : null;
    }

    public MagazineType getPageStatus(String packId) {
        Issue item = findAnyPage(packId);
        return (item != null) ? item.e() : MagazineType.Unknown;
    }

    /**
     * Uses the primary status first and falls back to the remote one only while the status is
     * still Unknown.
     */
    public MagazineType getStatus() {
        MagazineType type = MagazineType.Unknown;

        if (config != null) {
            type = config.n().d();
        }

        if (type == MagazineType.Unknown && remoteConfig != null) {
            type = remoteConfig.n().d();
        }

        return type;
    }

    /**
     * Returns c() of the first category in insertion order, or null when there are none or no
     * remote file is loaded.
     */
    public String getFirstValue() {
        //Returns first category
        String value = null;

        LinkedHashMap<String, NewsstandData.CategoryList.Category> items = copySections();

        if (items != null && 1 <= items.size()) {
            //Has at least 1 item
            for (NewsstandData.CategoryList.Category item : items.values()) {
                //Return first item
                value = item.c();
                break;
            }

        }

        return value;
    }

    public LinkedHashMap<String, NewsstandData.SubscriptionList.Subscription> getItems() {
        return (config != null) ? config.o().a() : null;
    }

    public LinkedHashMap<String, NewsstandData.CategoryList.Category> copySections() {
        return (remoteConfig != null) ? remoteConfig.h().a() : null;
    }

    public NewsstandData.CategoryList.Category getSection(String key) {
        LinkedHashMap<String, NewsstandData.CategoryList.Category> map = copySections();
        return (map != null) ? map.get(key) : null;
    }

    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, NewsstandData.IssueList.IssueItem> copyPages() {
        return (remoteConfig != null) ? (LinkedHashMap<String, NewsstandData.IssueList.IssueItem>) remoteConfig.k().c().clone() : null;
    }

    public NewsstandData.IssueList.IssueItem findPage(String packId) {
        return (remoteConfig != null) ? remoteConfig.k().d(packId) : null;
    }

    /**
     * An empty path and "0" both count as no path and give null. Otherwise the first page whose
     * r() matches is returned.
     */
    public NewsstandData.IssueList.IssueItem findPageByPath(String path) {
        //Returns the page by path
        NewsstandData.IssueList.IssueItem item = null;

        if (!TextUtils.isEmpty(path) && !TextUtils.equals(path, "0")) {
            if (remoteConfig != null) {
                LinkedHashMap<String, NewsstandData.IssueList.IssueItem> items = remoteConfig.k().c();
                for (NewsstandData.IssueList.IssueItem issue : items.values()) {
                    if (TextUtils.equals(path, issue.r())) {
                        item = issue;
                        break;
                    }
                }
            }
        }

        return item;
    }

    /**
     * pos is an index in the article map's insertion order, the same order indexOfKey counts in.
     * It must lie within the map's size, or the list lookup throws.
     */
    public NewsstandData.ArticleMap.Article getSubPageAt(String key, int pos) {
        NewsstandData.ArticleMap map = getPackageConfig(key);
        NewsstandData.ArticleMap.Article item = null;

        if (map != null) {
            List<String> items = new ArrayList<>(map.c().keySet());
            item = map.d(items.get(pos));
        }

        return item;
    }

    public boolean isEmpty2() {
        return getVisiblePages().isEmpty();
    }

    /**
     * Search order is remote pages, then every remote article map, then the primary file's pages.
     * A match found earlier wins over a later one with the same id.
     */
    public Issue findAnyPage(String packId) {
        Issue item = null;

        if (remoteConfig != null) {
            item = remoteConfig.k().d(packId);
            if (item != null) {
                return item;
            } else {
                //Look in the article maps
                for (NewsstandData.ArticleMap map : remoteConfig.f().values()) {
                    item = map.d(packId);
                    if (item != null) {
                        return item;
                    }
                }
            }
        }

        if (config != null) {
            return config.k().d(packId);
        }

        return item;
    }

    /**
     * Returns true when no app id is configured, when either string has a non-numeric part, or
     * when the argument runs out of parts first. Parts are compared as integers from the left.
     * With id "2.4": "2.5" gives true (4 < 5), "2.3" gives false, "2.4" gives true, and "2" gives
     * true.
     */
    public boolean isVersionAtLeast(String version) {
        String id = getAppId();
        if (TextUtils.isEmpty(id)) {
            //Without restrictions
            return true;
        } else {
            // A limit of 0 drops trailing empty strings, so "2.4." splits into the same two parts
            // as "2.4".
            String[] ver1 = version.split("\\.", 0);
            String[] ver2 = id.split("\\.", 0);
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
                return true;
            }

            return true;
        }
    }

    public boolean loadPrimary(String path) {
        return loadConfigFile(path, false);
    }

    /**
     * Synchronized so that two loads cannot interleave. A file that fails FileUtils.c returns
     * false and leaves the current data as it was.
     */
    public synchronized boolean loadConfigFile(String path, boolean isRemote) {
        boolean ok = false;
        if (FileUtils.c(path)) {
            BufferedInputStream is = null;

            try {
                is = new BufferedInputStream(new FileInputStream(path));

                if (isRemote) {
                    // The field is only replaced when parsing returns normally. Any exception
                    // leaves the earlier remoteConfig in place and returns false.
                    remoteConfig = new NewsstandXmlParser().b(is);
                } else {
                    config = new NewsstandXmlParser().b(is);
                }

                ok = true;
            } catch (Exception e) {
                // Returning from the catch still runs the finally block, so the stream is closed
                // on failure too.
                return false;
            } finally {
                // Runs even when the stream was never opened, so is may be null here.
                FileUtils.b(is);
            }
        }

        return ok;
    }

    private static class Holder {
        static final PolicyManager INSTANCE = new PolicyManager();
    }
}
