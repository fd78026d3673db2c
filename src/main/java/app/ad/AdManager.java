/*
 * Holds one process-wide ad response. load parses an XML file into it, and getSlot and getItems
 * read from it. Until a load has succeeded, those return null and an empty list. A failed load
 * leaves the earlier response in place, so readers keep seeing the last good data.
 */
package app.ad;

import app.util.DateTimeUtils;
import app.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdManager
{
  /**
   * Null until the first successful load, then replaced whole by each later successful load and
   * never edited in place.
   */
  private AdResponse response = null;
  
  public static AdManager getInstance()
  {
    return AdManager.InstanceHolder.INSTANCE;
  }
  
  public AdResponse.AdSlot getSlot()
  {
    if (this.response != null) {
      return this.response.getSlot();
    }
    return null;
  }
  
  /**
   * Keeps only items for which DateTimeUtils.isPast(start) and DateTimeUtils.isFuture(end) both
   * return true; with no response yet the result is a new empty list.
   */
  public List<AdResponse.RecommendItem> getItems()
  {
    List<AdResponse.RecommendItem> localList = new ArrayList();
    if (this.response != null)
    {
      // The filter removes from a copy, so the response's own list keeps every item for later calls.
      localList = new ArrayList<AdResponse.RecommendItem>(this.response.getItems());
      Iterator localIterator = localList.iterator();
      while (localIterator.hasNext())
      {
        AdResponse.RecommendItem localRecommendItem = (AdResponse.RecommendItem)localIterator.next();
        if ((!DateTimeUtils.isPast(localRecommendItem.getStart())) || (!DateTimeUtils.isFuture(localRecommendItem.getEnd()))) {
          localIterator.remove();
        }
      }
    }
    return localList;
  }
  
  /**
   * Synchronized on the instance so two loads can't interleave their parse and assignment; returns
   * false without opening anything when FileUtils reports the path missing.
   */
  public synchronized boolean load(String paramString)
  {
    boolean bool2 = FileUtils.fileExists(paramString);
    boolean bool1 = false;
    if (!bool2) {
      return bool1;
    }
    BufferedInputStream localBufferedInputStream = null;
    try
    {
      localBufferedInputStream = new BufferedInputStream(new FileInputStream(paramString));
      // The parser throws on bad XML, so a malformed file returns false and keeps the previous
      // response.
      this.response = new AdXmlParser().parse(localBufferedInputStream);
      bool1 = true;
    }
    catch (Exception localException) {}
    finally
    {
      FileUtils.closeQuietly(localBufferedInputStream);
    }
    return bool1;
  }
  
  /**
   * The JVM runs this class's initializer once, on the first getInstance call, so the single
   * instance is created lazily.
   */
  private static class InstanceHolder
  {
    static final AdManager INSTANCE = new AdManager();
  }
}
