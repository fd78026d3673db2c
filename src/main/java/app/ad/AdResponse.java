/*
 * Models a parsed ad feed: one optional AdSlot with its banner frames, and a list of
 * RecommendItems, each with start and end strings, links and width-tagged images. The parser
 * builds an instance through addItem and setSlot and hands out a clone of it. AdManager then reads
 * the slot and the items. The lists are created empty in the constructors, so the add methods need
 * no null checks.
 */
package app.ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AdResponse
  implements Cloneable
{
  private List<RecommendItem> items;
  private AdResponse.AdSlot slot;
  
  public AdResponse()
  {
    reset();
  }
  
  public void addItem(AdResponse.RecommendItem paramRecommendItem)
  {
    this.items.add(paramRecommendItem);
  }
  
  /**
   * Object.clone copies field references only, so the clone shares the items list and the slot
   * with this object; Object.clone throws this exception only for classes without Cloneable, which
   * this class has.
   */
  @Override
  public AdResponse clone()
  {
    try
    {
      AdResponse localAdResponse = (AdResponse)super.clone();
      return localAdResponse;
    }
    catch (CloneNotSupportedException localCloneNotSupportedException) {}
    return new AdResponse();
  }
  
  public AdResponse.AdSlot getSlot()
  {
    return this.slot;
  }
  
  /**
   * Returns the live list, not a copy; a caller that filters must copy first, as
   * AdManager.getItems does.
   */
  public List<RecommendItem> getItems()
  {
    return this.items;
  }
  
  /**
   * Assigns a new list instead of clearing the old one, so a list already returned by getItems, or
   * shared with a clone, keeps its items.
   */
  public void reset()
  {
    this.items = new ArrayList();
    this.slot = null;
  }
  
  public void setSlot(AdResponse.AdSlot paramAdSlot)
  {
    this.slot = paramAdSlot;
  }
  
  public static class AdSlot
  {
    private List<AdResponse.AdSlot.AdFrame> frames;
    private String type;
    
    /**
     * The type defaults to "unknown", so isAdGeneration is false for a slot whose Ad element had
     * no type attribute.
     */
    public AdSlot()
    {
      this.type = "unknown";
      this.frames = new ArrayList();
    }
    
    public void addFrame(AdFrame paramAdFrame)
    {
      this.frames.add(paramAdFrame);
    }
    
    /**
     * Scans in insertion order and returns the first frame whose size string equals the argument
     * exactly, or null if none does; every frame needs a non-null size, since equals is called on
     * it.
     */
    public AdResponse.AdSlot.AdFrame findFrame(String paramString)
    {
      Iterator localIterator = this.frames.iterator();
      while (localIterator.hasNext())
      {
        AdResponse.AdSlot.AdFrame localAdFrame = (AdResponse.AdSlot.AdFrame)localIterator.next();
        if (localAdFrame.getAdFrameSize().equals(paramString)) {
          return localAdFrame;
        }
      }
      return null;
    }
    
    public boolean isAdGeneration()
    {
      return this.type.equals("AdGeneration");
    }
    
    public void setType(String paramString)
    {
      this.type = paramString;
    }
    
    public static class AdFrame
    {
      private String adFrameSize;
      private String id;
      
      public String getAdFrameSize()
      {
        return this.adFrameSize;
      }
      
      public String getId()
      {
        return this.id;
      }
      
      public void setAdFrameSize(String paramString)
      {
        this.adFrameSize = paramString;
      }
      
      public void setId(String paramString)
      {
        this.id = paramString;
      }
    }
  }
  
  public static class RecommendItem
  {
    private int duration;
    private String end;
    private String href;
    private List<AdResponse.RecommendItem.ItemImage> images;
    /**
     * Stays -1 when the feed gives no id, or gives one that fails to parse.
     */
    private int id = -1;
    private String overrideUrl;
    private String start;
    /**
     * Has no default; isExternal and isInternal call equals on it, so setType must have run before
     * either is called.
     */
    private String type;
    
    public RecommendItem()
    {
      this.images = new ArrayList();
    }
    
    public void addImage(ItemImage paramItemImage)
    {
      this.images.add(paramItemImage);
    }
    
    public int getDuration()
    {
      return this.duration;
    }
    
    public String getEnd()
    {
      return this.end;
    }
    
    public String getHref()
    {
      return this.href;
    }
    
    public int getId()
    {
      return this.id;
    }
    
    // widest image not wider than paramInt, else the narrowest one
    public String pickImage(int paramInt)
    {
      // Sorting reorders this item's own list by ascending width. The loop takes the first image
      // unconditionally and then each later one whose width is at most paramInt. With widths 320,
      // 640, 1024 and paramInt 700 it returns the 640 source. With paramInt 200 it returns the 320
      // one, and with no images it returns null.
      Collections.sort(this.images, new ImageWidthComparator());
      String localString = null;
      Iterator localIterator = this.images.iterator();
      while (localIterator.hasNext())
      {
        AdResponse.RecommendItem.ItemImage localItemImage = (AdResponse.RecommendItem.ItemImage)localIterator.next();
        if ((localString != null) && (paramInt < localItemImage.getWidth())) {
          continue;
        }
        localString = localItemImage.getSrc();
      }
      return localString;
    }
    
    public String getOverrideUrl()
    {
      return this.overrideUrl;
    }
    
    public String getStart()
    {
      return this.start;
    }
    
    public boolean isExternal()
    {
      return this.type.equals("external");
    }
    
    public boolean isInternal()
    {
      return this.type.equals("internal");
    }
    
    public void setDuration(int paramInt)
    {
      this.duration = paramInt;
    }
    
    public void setEnd(String paramString)
    {
      this.end = paramString;
    }
    
    public void setHref(String paramString)
    {
      this.href = paramString;
    }
    
    public void setId(int paramInt)
    {
      this.id = paramInt;
    }
    
    public void setOverrideUrl(String paramString)
    {
      this.overrideUrl = paramString;
    }
    
    public void setStart(String paramString)
    {
      this.start = paramString;
    }
    
    public void setType(String paramString)
    {
      this.type = paramString;
    }
    
    static class ItemImage
    {
      private int height;
      private String src;
      private int width;
      
      public String getSrc()
      {
        return this.src;
      }
      
      public int getWidth()
      {
        return this.width;
      }
      
      public void setHeight(int paramInt)
      {
        this.height = paramInt;
      }
      
      public void setSrc(String paramString)
      {
        this.src = paramString;
      }
      
      public void setWidth(int paramInt)
      {
        this.width = paramInt;
      }
    }
    
    /**
     * Orders images by ascending width, which pickImage's loop relies on to end at the widest
     * image that fits.
     */
    public class ImageWidthComparator
      implements Comparator<AdResponse.RecommendItem.ItemImage>
    {
      public ImageWidthComparator() {}
      
      @Override
      public int compare(AdResponse.RecommendItem.ItemImage paramItemImage1, AdResponse.RecommendItem.ItemImage paramItemImage2)
      {
        return paramItemImage1.getWidth() - paramItemImage2.getWidth();
      }
    }
  }
}
