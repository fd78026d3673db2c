/*
 * Turns an ad XML stream into an AdResponse using an Android pull parser. Each start tag is
 * handled according to the last of four section names seen. RecommendPage starts a new item and
 * BannerImage adds an image to it; Ad starts a new slot and Banner adds a frame to it. Closing
 * RecommendPage or Ad commits that item or slot to the result. BannerImage must therefore sit
 * inside a RecommendPage and Banner inside an Ad, or the null current object makes parse throw.
 */
package app.ad;

import android.util.Xml;

import app.main.BaseParser;

import java.io.InputStream;

class AdXmlParser
  extends BaseParser
{
  /**
   * The item being built between a RecommendPage start tag and its end tag; null outside one.
   */
  private AdResponse.RecommendItem currentItem;
  private AdResponse.AdSlot currentSlot;
  private AdResponse result;
  
  AdXmlParser()
  {
    this.currentItem = null;
    this.currentSlot = null;
    this.parser = Xml.newPullParser();
    this.result = new AdResponse();
  }
  
  /**
   * Each Ad element replaces the slot, so with several Ad elements the last one closed is kept.
   */
  private void endAd()
  {
    this.result.setSlot(this.currentSlot);
    this.currentSlot = null;
  }
  
  private void endRecommendPage()
  {
    this.result.addItem(this.currentItem);
    this.currentItem = null;
  }
  
  private void startAd()
  {
    this.currentSlot = new AdResponse.AdSlot();
    // Attributes other than type are ignored; without a type attribute the slot keeps its default
    // type.
    int j = this.parser.getAttributeCount();
    int i = 0;
    while (i < j)
    {
      String str = this.parser.getAttributeName(i);
      if ("type".equals(str)) {
        this.currentSlot.setType(this.parser.getAttributeValue(i));
      }
      i += 1;
    }
  }
  
  private void parseBanner()
  {
    AdResponse.AdSlot.AdFrame localAdFrame = new AdResponse.AdSlot.AdFrame();
    int j = this.parser.getAttributeCount();
    int i = 0;
    while (i < j)
    {
      String str = this.parser.getAttributeName(i);
      if ("id".equals(str)) {
        localAdFrame.setId(this.parser.getAttributeValue(i));
      } else if ("adFrameSize".equals(str)) {
        localAdFrame.setAdFrameSize(this.parser.getAttributeValue(i));
      }
      i += 1;
    }
    // Needs currentSlot, which an enclosing Ad start tag sets.
    this.currentSlot.addFrame(localAdFrame);
  }
  
  private void parseBannerImage()
  {
    AdResponse.RecommendItem.ItemImage localItemImage = new AdResponse.RecommendItem.ItemImage();
    int j = this.parser.getAttributeCount();
    int i = 0;
    while (i < j)
    {
      String str = this.parser.getAttributeName(i);
      if ("src".equals(str)) {
        localItemImage.setSrc(this.parser.getAttributeValue(i));
      } else if ("width".equals(str)) {
        // A non-numeric width throws NumberFormatException, which parse passes on.
        localItemImage.setWidth(Integer.valueOf(this.parser.getAttributeValue(i)).intValue());
      } else if ("height".equals(str)) {
        localItemImage.setHeight(Integer.valueOf(this.parser.getAttributeValue(i)).intValue());
      }
      i += 1;
    }
    // Needs currentItem, which an enclosing RecommendPage start tag sets.
    this.currentItem.addImage(localItemImage);
  }
  
  private void startRecommendPage()
  {
    this.currentItem = new AdResponse.RecommendItem();
    int j = this.parser.getAttributeCount();
    int i = 0;
    while (i < j)
    {
      // Names match case-sensitively, so only the lowercase overrideurl spelling is read; a
      // repeated attribute overwrites the earlier value.
      String str = this.parser.getAttributeName(i);
      if ("id".equals(str)) {
        // a malformed number leaves the default value
        try
        {
          this.currentItem.setId(Integer.valueOf(this.parser.getAttributeValue(i)).intValue());
        }
        catch (NumberFormatException localNumberFormatException) {}
      } else if ("type".equals(str)) {
        this.currentItem.setType(this.parser.getAttributeValue(i));
      } else if ("overrideurl".equals(str)) {
        this.currentItem.setOverrideUrl(this.parser.getAttributeValue(i));
      } else if ("href".equals(str)) {
        this.currentItem.setHref(this.parser.getAttributeValue(i));
      } else if ("start".equals(str)) {
        this.currentItem.setStart(this.parser.getAttributeValue(i));
      } else if ("end".equals(str)) {
        this.currentItem.setEnd(this.parser.getAttributeValue(i));
      } else if ("duration".equals(str)) {
        try
        {
          this.currentItem.setDuration(Integer.valueOf(this.parser.getAttributeValue(i)).intValue());
        }
        catch (NumberFormatException localNumberFormatException) {}
      }
      i += 1;
    }
  }
  
  public AdResponse parse(InputStream paramInputStream)
  {
    try
    {
      this.parser.setInput(paramInputStream, "UTF-8");
      // event types: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT
      for (int i = this.parser.getEventType(); i != 1; i = this.parser.next())
      {
        // getName is null for text events, so section keeps its value then. End tags also set
        // section, so after a BannerImage closes, any other start tag before the next of the four
        // names is still handled by parseBannerImage.
        String str = this.parser.getName();
        if (("RecommendPage".equals(str)) || ("BannerImage".equals(str)) || ("Ad".equals(str)) || ("Banner".equals(str))) {
          this.section = str;
        }
        switch (i)
        {
        default: 
          break;
        case 2: 
          this.currentTag = str;
          if ("RecommendPage".equals(this.section)) {
            startRecommendPage();
          } else if ("BannerImage".equals(this.section)) {
            parseBannerImage();
          } else if ("Ad".equals(this.section)) {
            startAd();
          } else if ("Banner".equals(this.section)) {
            parseBanner();
          }
          break;
        case 3: 
          if ("RecommendPage".equals(str)) {
            endRecommendPage();
          } else if ("Ad".equals(str)) {
            endAd();
          }
          break;
        case 4: 
          this.currentTag = "";
        }
      }
      // The clone shares its lists with result; result is dropped in finally, so the returned
      // object becomes their only holder.
      AdResponse localAdResponse = this.result.clone();
      return localAdResponse;
    }
    catch (Exception localException)
    {
      // Any failure, including a number format error, is passed on rather than a partial or
      // empty response, so the caller keeps the one it has.
      throw new IllegalStateException(localException);
    }
    finally
    {
      // The parser is cleared here, so a second parse call on the same object throws
      // IllegalStateException, wrapping the NullPointerException from setInput.
      this.parser = null;
      this.result = null;
      this.section = null;
    }
  }
}
