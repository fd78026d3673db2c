/*
 * Answers lookups on one book's data that is loaded once and held for the life of the instance.
 * The data has two index spaces. Page indexes are checked against getPageTotal and resolve to Page
 * objects. Element indexes are checked against getPageCount and resolve to MediaObject entries,
 * whose sheet number maps an element to its page index. Methods taking a pageMode or spread flag
 * choose between the two spaces. Content sections are found by id in the viewer's map, and the
 * ranges on a section's first object carry the "byte" and "identifier" values. setOptions and
 * setFlag change the shared book in place, so every later read through this instance sees the
 * change.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.document.BookSettings;
import app.document.BookSettings.ReadingFlags;
import app.document.BookSettings.TextSettings;
import app.document.BookSettings.TtsSettings;
import app.document.ContentInfo;
import app.document.ContentInfo.ObjectProperty;
import app.document.Document;
import app.document.Document.Page;
import app.document.Document.Page.Annotation;
import app.document.Document.Page.DestinationLink;
import app.document.Document.Page.Layout.MediaObject;
import app.document.Document.Page.MediaLink;
import app.document.Document.Page.PageLink;
import app.document.Document.Page.Region;
import app.book.MediaModes;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.mecl.MeCLTables;

public class BookAccessor {

  /**
   * Loaded once by the constructor and never replaced; setOptions and setFlag mutate what it holds
   * instead of swapping it.
   */
  private final BookSettings book;

  /**
   * Every other method dereferences book without a null check, so the load here has to yield a
   * usable object before any query is made.
   */
  public BookAccessor(String dir, String fileName, int i) {
    this.book = ResourceLoader.loadBinaryData(dir, fileName, i);
  }

  private ContentInfo.ViewerSettings viewerSettings() {
    return book.getViewer().getSettings();
  }

  private LinkedHashMap<String, BookSettings.PageTable.PageInfo> getSectionMap() {
    return pageTable().getPages();
  }
  private BookSettings.ImageMap.ImageRef findTemplate(String type) {
    return getTemplateTable().getImage(type);
  }

  /**
   * Bounds an element index by the object count. With 10 objects, 0 to 9 pass and -1 or 10 fail.
   */
  private boolean isValidPage(int pageIndex) {
    return pageIndex >= 0 && pageIndex < getPageCount();
  }

  /**
   * Returns the region id of the first annotation on page i whose asset and range both match. It
   * returns null when the page index is invalid or nothing matches. assetId and rangeId must be
   * non-null because equals is called on them.
   */
  private String findItemValue(int i, String assetId, String rangeId) {
    ArrayList<Document.Page.Annotation> list = getPageLinks(i);
    if (list != null) {
      for (int i2 = 0; i2 < list.size(); i2++) {
        if (assetId.equals(list.get(i2).getAsset()) && rangeId.equals(list.get(i2).getRange())) {
          return list.get(i2).getRegion();
        }
      }

    }
    return null;
  }
  private BookSettings.PageTable pageTable() {
    return book.getPageTable();
  }

  /**
   * An index of 0 means no type filter and returns every object; any other value is passed to
   * getObjectsByType. Returns null when no section has this id.
   */
  private ArrayList<ContentInfo.PageInfo.PageObject> findObjects(String pageId, int index) {
    ContentInfo.PageInfo pageInfo = getSection(pageId);
    if (pageInfo != null) {
      if (index != 0) {
        return pageInfo.getObjectsByType(index);
      }
      return pageInfo.getObjects();
    }
    return null;
  }

  private BookSettings.ImageMap getTemplateTable() {
    return book.getImages();
  }
  /**
   * Bounds a page index by getPageTotal, which is a different count from the element count used by
   * isValidPage.
   */
  private boolean isValidSpread(int spreadIndex) {
    return spreadIndex >= 0 && spreadIndex < getPageTotal();
  }
  /**
   * Resolves the section, takes its first object, and picks either the range whose id equals
   * mediaId or, when mediaId is null, the last range. Only a "byte" range yields its end value.
   * With ranges a (byte, end 120) and b (byte, end 300) and a null mediaId, the result is 300.
   */
  public int getByteValue(String sectionId, String mediaId) {
    ContentInfo.PageInfo sectionInfo = getSection(sectionId);
    if (sectionInfo != null) {
      // The first object is looked up again by the section's own id, so this goes through
      // findObjects with no type filter.
      ContentInfo.PageInfo.PageObject firstItem = findFirstItem(sectionInfo.getId());
      if (firstItem != null) {
        ArrayList<ContentInfo.ObjectProperty> ranges = firstItem.getRanges();
        int size = ranges.size();
        ObjectProperty objectProperty = null;
        if (mediaId != null) {
          for (int i = 0; i < size; i++) {
            if (mediaId.equals(ranges.get(i).getId())) {
              objectProperty = ranges.get(i);
              break;
            }
          }
        } else if (size > 0) {
          objectProperty = ranges.get(size - 1);
        }
        // Zero stands for no match, a missing range or a non-byte type, so callers can't tell
        // these apart from a real end value of 0.
        if (objectProperty == null || !objectProperty.getType().equals("byte")) {
          return 0;
        }
        // The stored end value is a string; a non-numeric one makes Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf(objectProperty.getValueEnd());
      }
    }
    return 0;
  }

  /**
   * In spread mode the index is already a page index. Otherwise the element at that index is
   * found, and its id is turned into a page index through the sheet number from getElementNumber.
   */
  public String getPageId(int index, boolean spread) {
    if (spread) {
      if (!isValidSpread(index)) {
        return null;
      }
    } else {
      MediaObject element = getElementAt(index);
      if (element == null) {
        return null;
      }
      index = getElementNumber(element.getId());
    }
    return getPage(index).getId();
  }

  public String getFirstValue(String id, int i) {
    ArrayList<ContentInfo.PageInfo.PageObject> findObjects = findObjects(id, i);
    if (findObjects != null) {
      // Expects a non-empty list, since get(0) throws on an empty one.
      return findObjects.get(0).getId();
    }
    return null;
  }

  public ArrayList<Region> getPageFragments(int pageNumber) {
    Page page = getPage(pageNumber);
    return page != null ? page.getRegions() : null;
  }

  public TextSettings getMetadata() {
    return book.getText();
  }

  /**
   * Type 0 means the first object of any type.
   */
  public ContentInfo.PageInfo.PageObject findFirstItem(String pageId) {
    return findFirstItemAt(pageId, 0);
  }

  /**
   * Spread mode returns the index unchanged once it is in range; element mode returns the
   * element's sheet number. In both modes -1 marks an index out of range.
   */
  public int getPageIndex(int index, boolean spread) {
    int sheetNumber;
    if (spread) {
      if (isValidSpread(index)) {
        return index;
      }
    } else {
      MediaObject element = getElementAt(index);
      if (element != null) {
        sheetNumber = element.getSheetNumber();
        return sheetNumber;
      }
    }
    sheetNumber = -1;
    return sheetNumber;
  }

  public String getValue(String sectionId) {
    return getFirstValue(sectionId, 0);
  }

  /**
   * The element id in pageNumber picks the page through its sheet number. The method returns the
   * range of the first annotation on that page with the same page and region, and null or empty
   * inputs return null before any lookup.
   */
  public String getItemId(String pageNumber, String fragmentId) {
    if (!TextUtils.isEmpty(pageNumber) && !TextUtils.isEmpty(fragmentId)) {
      ArrayList<Annotation> pageLinks = getPageLinks(getElementNumber(pageNumber));
      if (pageLinks != null) {
        int size = pageLinks.size();
        for (int i = 0; i < size; i++) {
          if (pageNumber.equals(pageLinks.get(i).getPage()) && fragmentId.equals(pageLinks.get(i).getRegion())) {
            return pageLinks.get(i).getRange();
          }
        }
      }
    }
    return null;
  }

  public ArrayList<Annotation> getPageLinks(int pageNumber) {
    Page page = getPage(pageNumber);
    return page != null ? page.getAnnotations() : null;
  }

  public ReadingFlags getPageOptions() {
    return book.getReading();
  }

  /**
   * Matches only "identifier" ranges, comparing after a round trip through Integer. This drops
   * leading zeros, so a stored value "007" matches type "7". The matching range's id is returned.
   */
  public String getIdentifierValue(String sectionId, String type) {
    ContentInfo.PageInfo section = getSection(sectionId);
    if (section != null) {
      ContentInfo.PageInfo.PageObject firstItem = findFirstItem(section.getId());
      if (firstItem != null) {
        ArrayList<ContentInfo.ObjectProperty> ranges = firstItem.getRanges();
        int size = ranges.size();
        for (int i = 0; i < size; i++) {
          ContentInfo.ObjectProperty objectProperty = ranges.get(i);
          if (objectProperty.getType().equals("identifier") && TextUtils.equals(type, String.valueOf(Integer.valueOf(objectProperty.getValue())))) {
            return objectProperty.getId();
          }
        }
      }
    }
    return null;
  }

  public ArrayList<PageLink> getPageHotspots(int pageNumber) {
    Page page = getPage(pageNumber);
    return page != null ? page.getPageLinks() : null;
  }

  /**
   * Guards against a missing page table, returning null instead of throwing.
   */
  public BookSettings.PageTable.PageInfo findSection(String sectionName) {
    if (pageTable() != null) {
      return pageTable().getPage(sectionName);
    }
    return null;

  }
  /**
   * pageMode takes every object on the page, while element mode wraps the single element in a
   * one-item list. The result holds src values, not ids, and is null when nothing is found.
   */
  public String[] getItemNames(int pageNumber, boolean pageMode) {
    ArrayList<MediaObject> list = pageMode ? getPageElements(pageNumber) : null;
    if (!pageMode) {
      MediaObject element = getElementAt(pageNumber);
      if (element != null) {
        list = new ArrayList<>();
        list.add(element);
      }
    }
    return toStringArray(list);
  }

  /**
   * Unlike getByteValue, mediaId is required because equals is called on it. Both "byte" and
   * "identifier" ranges are accepted, and the start value (getValue) is returned rather than the
   * end.
   */
  public int getByteOrIdValue(String sectionId, String mediaId) {
    ContentInfo.PageInfo pageInfo = getSection(sectionId);
    if (pageInfo != null) {
      ContentInfo.PageInfo.PageObject firstItem = findFirstItem(pageInfo.getId());
      if (firstItem != null) {
        ArrayList<ContentInfo.ObjectProperty> ranges = firstItem.getRanges();
        int size = ranges.size();
        ObjectProperty objectProperty = null;
        for (int i = 0; i < size; i++) {
          if (mediaId.equals(ranges.get(i).getId())) {
            objectProperty = ranges.get(i);
            break;
          }
        }
        if (objectProperty != null && (objectProperty.getType().equals("byte") || objectProperty.getType().equals("identifier"))) {
          return Integer.valueOf(objectProperty.getValue());
        }
      }
    }
    return 0;
  }

  /**
   * Walks the sections in map order and keeps the title of the last one whose start page is at or
   * below pageNumber. With starts 1 "A", 5 "B", 9 "C" and input "6", A and B are taken, C stops
   * the loop, and the result is "B". This relies on the map being in ascending page order, and it
   * returns "" when the first start is already greater.
   */
  public String getPageNameForNumber(String pageNumber) {
    String name = "";
    for (BookSettings.PageTable.PageInfo pageInfo : getSectionMap().values()) {
      // Both values are parsed on each pass, so a non-numeric page string throws
      // NumberFormatException.
      if (Integer.parseInt(pageNumber) < Integer.parseInt(pageInfo.getPage())) {
        break;
      }
      name = pageInfo.getTitle();
    }
    return name;
  }

  public ArrayList<MediaLink> getMediaLinks(int pageNumber) {
    Page page = getPage(pageNumber);
    return page != null ? page.getMediaLinks() : null;
  }

  /**
   * Builds the full MeCLTables from the viewer settings; getLayoutTables is the variant without
   * font data.
   */
  public MeCLTables getFontTables() {
    return viewerSettings().toMeclTables();
  }

  public ArrayList<DestinationLink> getPageLayers(int pageNumber) {
    Page page = getPage(pageNumber);
    return page != null ? page.getDestinationLinks() : null;
  }

  public MediaObject findElement(String src) {
    return book.getOther().getObject(src);
  }

  /**
   * Copies the section values into a new list, so adding or removing items leaves the map
   * untouched, though the entries themselves are shared.
   */
  public ArrayList<BookSettings.PageTable.PageInfo> getAllSections() {
    ArrayList<BookSettings.PageTable.PageInfo> list = new ArrayList<>();
    for (BookSettings.PageTable.PageInfo pageInfo: getSectionMap().values()) {
      list.add(pageInfo);
    }
    return list;
  }

  public ArrayList<MediaObject> getElements(String id) {
    Page pageByName = getPageByName(id);
    if (pageByName != null) {
      return pageByName.getObjects();
    }
    return null;
  }

  public MediaObject getElementAt(int pageIndex) {
    return isValidPage(pageIndex) ? book.getOther().getObjectAt(pageIndex) : null;
  }

  /**
   * Gives the element's page number, or 0 when the id is unknown, which can't be told apart from
   * the first page.
   */
  public int getElementIndex(String id) {
    MediaObject obj = findElement(id);
    return obj != null ? obj.getPageNumber() : 0;
  }

  /**
   * Hit-tests the point against each object's rect in list order and returns the page number of
   * the first hit. Android's Rect.contains includes the left and top edges but excludes the right
   * and bottom ones. Returns -1 when the page is invalid or nothing contains the point.
   */
  public int findElementIndexAt(int page, int x, int y) {
    int pageNumber = -1;
    if (isValidSpread(page)) {
      Page spreadPage = getPage(page);
      if (spreadPage != null) {
        Iterator<MediaObject> it = spreadPage.getObjects().iterator();
        while (true) {
          if (!it.hasNext()) {
            break;
          }
          MediaObject next = it.next();
          if (next.getRect().contains(x, y)) {
            pageNumber = next.getPageNumber();
            break;
          }
        }
      }
    }
    return pageNumber;
  }

  public String getElementName(int index) {
    MediaObject element = getElementAt(index);
    return element != null ? element.getId() : null;
  }

  /**
   * true gives the sheet number (a page index) and false gives the element's page number; both
   * fall back to 0 for an unknown id.
   */
  public int getIndexOf(String id, boolean isSheetNumberSuit) {
    int i = 0;
    if (isSheetNumberSuit) {
      i = getElementNumber(id);
    } else {
      i = getElementIndex(id);
    }
    return i;
  }

  /**
   * pageMode counts pages and element mode counts objects, matching the two validity checks.
   */
  public int getCount(boolean pageMode) {
    return pageMode ? getPageTotal() : getPageCount();
  }

  public ArrayList<MediaObject> getPageElements(int pageIndex) {
    Page page = getPage(pageIndex);
    if (page != null) {
      return page.getObjects();
    }
    return null;
  }

  /**
   * In pageMode only the first object's id is returned, so a page with several objects reports
   * just one.
   */
  public String getElementId(int pageIndex, boolean pageMode) {
    MediaObject element;
    String id = null;
    if (pageMode) {
      ArrayList<MediaObject> elements = getPageElements(pageIndex);
      if (elements != null && elements.size() > 0) {
        element = elements.get(0);
      } else {
        return null;
      }
    } else {
      element = getElementAt(pageIndex);
      if (element == null) {
        return null;
      }
    }
    id = element.getId();
    return id;
  }

  public MeCLTables getLayoutTables() {
    return viewerSettings().toMeclTablesWithoutFont();
  }
  /**
   * The delimiter goes between ids and never after the last, so "p1" and "p2" with "," give
   * "p1,p2". A missing page or element gives an empty string, not null.
   */
  public String joinElementIds(int pageIndex, boolean pageMode, String delimiter) {
    StringBuilder sb = new StringBuilder();
    if (pageMode) {
      ArrayList<MediaObject> pageElements = getPageElements(pageIndex);
      if (pageElements != null) {
        int size = pageElements.size();
        for (int i = 0; i < size; i++) {
          sb.append(pageElements.get(i).getId());
          if (i != size - 1) {
            sb.append(delimiter);
          }
        }
      }
    } else {
      MediaObject element = getElementAt(pageIndex);
      if (element != null) {
        sb.append(element.getId());
      }
    }
    return sb.toString();
  }

  public Page getPageByName(String id) {
    return book.getOther().getPage(id);
  }
  /**
   * Page numbers are shown one-based. Objects with numbers 4 and 5 and delimiter "-" give "5-6",
   * which is formatted with multiPageLabel because there are two or more. Fewer than two use
   * singlePageLabel.
   */
  public String getPageNumberLabel(Context context, int pageNumber, boolean pageMode, String delimiter) {
    String pageLabel;

    StringBuilder sb = new StringBuilder();
    if (pageMode) {
      ArrayList<MediaObject> pageElements = getPageElements(pageNumber);
      if (pageElements != null) {
        int size = pageElements.size();
        for (int i = 0; i < size; i++) {
          sb.append(pageElements.get(i).getPageNumber() + 1);
          if (i != size - 1) {
            sb.append(delimiter);
          }
        }
        if (size < 2) {
          pageLabel = context.getString(StringIds.singlePageLabel, sb.toString());
        } else {
          pageLabel = context.getString(StringIds.multiPageLabel, sb.toString());
        }
      } else {
        // Only pageMode returns null for a missing page; element mode formats singlePageLabel with
        // an empty number instead.
        return null;
      }
    } else {
      MediaObject element = getElementAt(pageNumber);
      if (element != null) {
        sb.append(element.getPageNumber() + 1);
      }
      pageLabel = context.getString(StringIds.singlePageLabel, sb.toString());
    }
    return pageLabel;
  }

  public int getPageCount() {
    return book.getOther().getObjectCount();
  }
  public String getItemValue(String pageNumber, String fragmentId) {
    if (!TextUtils.isEmpty(pageNumber) && !TextUtils.isEmpty(fragmentId)) {
      ArrayList<Annotation> pageLinks = getPageLinks(getElementNumber(pageNumber));
      if (pageLinks != null) {
        int size = pageLinks.size();
        for (int i = 0; i < size; i++) {
          if (pageNumber.equals(pageLinks.get(i).getPage()) && fragmentId.equals(pageLinks.get(i).getRegion())) {
            return pageLinks.get(i).getAsset();
          }
        }
      }
    }
    return null;
  }
  /**
   * Maps an element id to its sheet number, the page index it sits on; an unknown id gives 0.
   */
  public int getElementNumber(String src) {
    MediaObject obj = findElement(src);
    return obj != null ? obj.getSheetNumber() : 0;
  }

  // Fills "@@(key)@@" placeholders from the URL query and "@@(date:...)@@" placeholders with the current date.
  public String resolveUrlTemplate(URL url) {
    String convertDemo = null;
    // The URL authority selects the template, and null is returned when no template is registered
    // for it.
    BookSettings.ImageMap.ImageRef findTemplate = findTemplate(url.getAuthority());
    if (findTemplate != null) {
      String src = findTemplate.getSrc();
      // A URL with no query has no pairs to substitute, so only the date placeholders are filled.
      String[] split = url.getQuery() != null ? url.getQuery().split("&") : new String[0];
      int i = 0;
      while (true) {
        if (i >= split.length) {
          break;
        }
        // A pair with no "=" blanks its placeholder, so query "id=42&x" turns "@@(id)@@" into "42"
        // and "@@(x)@@" into "". A value that itself contains "=" is cut at it: "a=b=c" fills
        // "@@(a)@@" with "b".
        String[] keyValue = split[i].split("=");
        src = src.replace(String.format("@@(%s)@@", new Object[]{keyValue[0]}), keyValue.length > 1 ? keyValue[1] : "");
        i++;
      }
      // One Date serves every pattern, so all fields come from the same instant in the default
      // time zone.
      Date date = new Date();
      convertDemo = src;
      // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. Each placeholder is a
      // distinct literal, so the order of these replacements does not change the result; in March
      // "@@(date:M)@@" gives "3" and "@@(date:MM)@@" gives "03".
      convertDemo = convertDemo.replace("@@(date:yyyy)@@", new SimpleDateFormat("yyyy", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:yy)@@", new SimpleDateFormat("yy", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:MM)@@", new SimpleDateFormat("MM", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:M)@@", new SimpleDateFormat("M", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:dd)@@", new SimpleDateFormat("dd", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:d)@@", new SimpleDateFormat("d", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:HH)@@", new SimpleDateFormat("HH", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:H)@@", new SimpleDateFormat("H", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:mm)@@", new SimpleDateFormat("mm", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:m)@@", new SimpleDateFormat("m", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:ss)@@", new SimpleDateFormat("ss", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:s)@@", new SimpleDateFormat("s", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:SSS)@@", new SimpleDateFormat("SSS", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:SS)@@", new SimpleDateFormat("SS", Locale.ENGLISH).format(date));
      convertDemo = convertDemo.replace("@@(date:S)@@", new SimpleDateFormat("S", Locale.ENGLISH).format(date));
    }
    return convertDemo;
  }

  /**
   * Always returns a new Rect, which stays all zero when the element is missing. set copies the
   * values, so changing the result leaves the element's rect alone.
   */
  public Rect getElementBounds(int pageIndex) {
    Rect rect = new Rect();
    MediaObject element = getElementAt(pageIndex);
    if (element != null) {
      rect.set(element.getRect());
    }
    return rect;
  }

  /**
   * Keeps the ids of "byte" ranges that overlap the inclusive window [startIndex, endIndex]. With
   * ranges a 0..99 and b 100..199, a query of 50..100 returns both, while 200..250 returns an
   * empty list.
   */
  public ArrayList<String> findByteItems(String pageId, int startIndex, int endIndex) {
    ArrayList<String> list = new ArrayList<>();
    ContentInfo.PageInfo.PageObject firstItem = findFirstItem(pageId);
    if (firstItem != null) {
      ArrayList<ObjectProperty> ranges = firstItem.getRanges();
      for (int i = 0; i < ranges.size(); i++) {
        ObjectProperty objectProperty = ranges.get(i);
        if (objectProperty.getType().equals("byte")) {
          int value = Integer.valueOf(objectProperty.getValue());
          if (startIndex <= Integer.valueOf(objectProperty.getValueEnd()) && endIndex >= value) {
            list.add(objectProperty.getId());
          }
        }
      }
    }
    return list;
  }
  public String getElementLabel(String id) {
    MediaObject obj = findElement(id);
    return obj != null ? obj.getThumbnail() : null;
  }

  public LinkedHashMap<String, ContentInfo.PageInfo> getSectionsMap() {
    return book.getViewer().getPages();
  }

  public HashMap<String, Region> getPageFragmentMap(int pageNumber) {
    Page page = getPage(pageNumber);
    return page != null ? page.getRegionsById() : null;
  }

  /**
   * Shares getFirstValue's precondition that any list found is non-empty.
   */
  public ContentInfo.PageInfo.PageObject findFirstItemAt(String pageId, int type) {
    ArrayList<ContentInfo.PageInfo.PageObject> findObjects = findObjects(pageId, type);
    return findObjects != null ? findObjects.get(0) : null;
  }

  public LinkedHashMap<String, Page> getPages() {
    return book.getOther().getPages();
  }

  /**
   * A null regionId, as passed by getFragmentFor when no annotation matches, is looked up like any
   * other key.
   */
  public Region getPageFragment(int pageNumber, String regionId) {
    Page page = getPage(pageNumber);
    return page != null ? page.getRegionsById().get(regionId) : null;
  }

  public int getPageTotal() {
    return book.getOther().getPageCount();
  }

  /**
   * Chains two lookups: the annotation matching pageId and itemId gives a region id, and that id
   * picks the Region from the same page.
   */
  public Region getFragmentFor(int pageNumber, String pageId, String itemId) {
    return getPageFragment(pageNumber, findItemValue(pageNumber, pageId, itemId));
  }

  /**
   * Replaces the reading flags on the shared book, so getPageOptions returns these from now on.
   */
  public void setOptions(ReadingFlags readingFlags) {
    book.setReading(readingFlags);
  }

  /**
   * Gives null for an index out of range and never throws for one.
   */
  public Page getPage(int pageIndex) {
    return isValidSpread(pageIndex) ? book.getOther().getPageAt(pageIndex) : null;
  }

  /**
   * Maps the direction string as left 0, right 1, top 2, bottom 3, and any other value also gives
   * 0. The string must be non-null because equals is called on it.
   */
  public int getTextAlignmentCode() {
    String pageDirection = book.getOther().getPageDirection();
    int code = 0;
    if (pageDirection.equals("left"))
      code = 0;
    else if (pageDirection.equals("top"))
      code = 2;
    else if (pageDirection.equals("right"))
      code = 1;
    else if (pageDirection.equals("bottom"))
      code = 3;
    return code;
  }
  public boolean hasElement(String pageId) {
    return book.getOther().hasObject(pageId);
  }
  public String getPageName(int pageIndex) {
    return isValidSpread(pageIndex) ? getPage(pageIndex).getId() : null;
  }

  /**
   * Collects src values. A null or empty list gives null, not an empty array.
   */
  public String[] toStringArray(ArrayList<MediaObject> list) {
    if (list == null || list.size() <= 0) {
      return null;
    }
    int size = list.size();
    String[] names = new String[size];
    for (int i = 0; i < size; i++) {
      names[i] = list.get(i).getSrc();
    }
    return names;
  }

  /**
   * Sizes are reported only when controlZoom parses as true, which Boolean.parseBoolean grants
   * just for "true" in any case. The width and height strings lose their "pt" suffix first, so
   * "595pt" becomes 595.0. Every other case gives (FALSE, null).
   */
  public Pair<Boolean, PointF> getPageSize(int pageNumber) {
    Page page = getPage(pageNumber);
    if (page != null) {
      boolean controlZoom = Boolean.parseBoolean(page.getControlZoom());
      if (controlZoom) {
        return new Pair<>(controlZoom, new PointF(Float.parseFloat(page.getPaperWidth().replace("pt", "")), Float.parseFloat(page.getPaperHeight().replace("pt", ""))));
      }
    }
    return new Pair<>(Boolean.FALSE, null);
  }

  /**
   * Returns ids, selecting objects the same way as getItemNames. A page with no objects gives an
   * empty list, while a missing page or element gives null.
   */
  public ArrayList<String> getElementLabels(int pageNumber, boolean pageMode) {
    ArrayList<MediaObject> list = (pageMode) ? getPageElements(pageNumber) : null;
    if (!pageMode) {
      MediaObject element = getElementAt(pageNumber);
      if (element != null) {
        list = new ArrayList<>();
        list.add(element);
      }
    }
    if (list == null) {
      return null;
    }
    ArrayList<String> arrayList = new ArrayList<>();
    Iterator<MediaObject> it = list.iterator();
    while (it.hasNext()) {
      arrayList.add(it.next().getId());
    }
    return arrayList;
  }

  /**
   * Like getElementBounds, this returns a zeroed Rect rather than null for an invalid page.
   */
  public Rect getPageBounds(int pageIndex) {
    Rect rect = new Rect();
    Page page = getPage(pageIndex);
    if (page != null) {
      rect.set(page.getBounds());
    }
    return rect;
  }

  public TtsSettings getStyleSettings() {
    return book.getTts();
  }

  /**
   * Searches the annotations on every page, not just one, for a matching asset and range, and
   * gathers the element named by each hit's page. contains keeps each element once, and the result
   * is null rather than empty when nothing matches.
   */
  public ArrayList<MediaObject> findElementsByItem(String pageId, String pageNumber) {
    ArrayList<MediaObject> list = null;
    for (Page page : getPages().values()) {
      ArrayList<Annotation> annotations = page.getAnnotations();
      if (annotations != null) {
        for (Annotation annotation : annotations) {
          if (annotation.getAsset().equals(pageId) && annotation.getRange().equals(pageNumber)) {
            MediaObject media = findElement(annotation.getPage());
            if (list == null) {
              list = new ArrayList<>();
            }
            if (!list.contains(media)) {
              list.add(media);
            }
          }
        }
      }
    }
    return list;
  }

  public LinkedHashMap<String, BookSettings.AliasTable.Alias> getFontMap() {
    return book.getExtraSettings().getAliases();
  }

  /**
   * For each media link on the page, the link's asset is used as a section id, and the result is
   * true as soon as any object in that section has a type MediaModes.isSpecialMode accepts. An
   * invalid page or unknown sections give false.
   */
  public boolean hasSpecialContent(int pageNumber) {
    Page page = getPage(pageNumber);
    if (page != null) {
      ArrayList<MediaLink> mediaLinks = page.getMediaLinks();
      if (mediaLinks != null) {
        Iterator<MediaLink> it = mediaLinks.iterator();
        while (it.hasNext()) {
          ContentInfo.PageInfo section = getSection(it.next().getAsset());
          if (section != null) {
            ArrayList<ContentInfo.PageInfo.PageObject> objects = section.getObjects();
            if (objects != null) {
              Iterator<ContentInfo.PageInfo.PageObject> it2 = objects.iterator();
              while (it2.hasNext()) {
                if (MediaModes.isSpecialMode(it2.next().getType())) {
                  return true;
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  public ContentInfo.PageInfo getSection(String sectionId) {
    return getSectionsMap().get(sectionId);
  }

  /**
   * Returns true on the first section reporting a marked object; an empty section map gives false.
   */
  public boolean hasFlaggedSection() {
    for (Map.Entry<String, ContentInfo.PageInfo> obj : getSectionsMap().entrySet()) {
      if (obj.getValue().hasMarkedObject()) {
        return true;
      }
    }
    return false;
  }
  /**
   * Writes the sentence-break setting into the shared TTS settings that getStyleSettings returns.
   */
  public void setFlag(boolean flag) {
    book.getTts().setSentenceBreak(flag);
  }

  /**
   * Same walk as hasSpecialContent, testing for an audio type instead.
   */
  public boolean hasRestrictedContent(int pageNumber) {
    // An invalid page index, like a page without media links, gives false.
    Page page = getPage(pageNumber);
    if (page != null) {
      ArrayList<MediaLink> mediaLinks = page.getMediaLinks();
      if (mediaLinks != null) {
        Iterator<MediaLink> it = mediaLinks.iterator();
        while (it.hasNext()) {
          ContentInfo.PageInfo section = getSection(it.next().getAsset());
          if (section != null) {
            ArrayList<ContentInfo.PageInfo.PageObject> objects = section.getObjects();
            if (objects != null) {
              Iterator<ContentInfo.PageInfo.PageObject> it2 = objects.iterator();
              while (it2.hasNext()) {
                if (MediaModes.isAudioType(it2.next().getType())) {
                  return true;
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Compares each object's type against one exact string, so case or parameter differences don't
   * match. An invalid page gives false.
   */
  public boolean isSlicePage(int pageNumber) {
    ArrayList<MediaObject> pageElements = getPageElements(pageNumber);
    if (pageElements != null) {
      Iterator<MediaObject> it = pageElements.iterator();
      while (it.hasNext()) {
        if (it.next().getType().equals("application/x-vnd.dalvozo.morissue.slices")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Like toStringArray but collects thumbnails, again giving null for an empty or null list.
   */
  public String[] toLabelArray(ArrayList<MediaObject> list) {
    if (list == null || list.size() <= 0) {
      return null;
    }
    int size = list.size();
    String[] sources = new String[size];
    for (int i = 0; i < size; i++) {
      sources[i] = list.get(i).getThumbnail();
    }
    return sources;
  }

  /**
   * The size must equal "viewport" exactly; an invalid page gives false.
   */
  public boolean isViewportPage(int pageNumber) {
    Page page = getPage(pageNumber);
    return page != null ? page.getSize().equals("viewport") : false;
  }
}
