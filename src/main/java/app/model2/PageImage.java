/*
 * Holds one page's image entry. The constructor copies the id, thumbnail path, page number and
 * sheet number out of a document media object, and no setter changes them afterwards. The getters
 * return null strings as empty ones.
 */
package app.model2;

import java.io.Serializable;

import app.document.Document;

import static app.util2.StringUtils.nullToEmpty;

// 页图片
public class PageImage implements Serializable
{
    private String id;
    private String imagePath;
    private int pageNumber;
    private int sheetNumber;

    /**
     * The -1 defaults are replaced at once by the media object's values. pMediaObject must not be
     * null, because the first getter call on it would throw before any field is set.
     */
    public PageImage(Document.Page.Layout.MediaObject pMediaObject)
    {
        this.pageNumber = -1;
        this.sheetNumber = -1;
        
        this.id       = pMediaObject.getId();
        this.imagePath= pMediaObject.getThumbnail();
        this.pageNumber = pMediaObject.getPageNumber();
        this.sheetNumber= pMediaObject.getSheetNumber();
    }

    public String getId()
    {
        return nullToEmpty(id);
    }

    public String getImagePath()
    {
        return nullToEmpty(imagePath);
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public int getSheetNumber()
    {
        return sheetNumber;
    }

    @Override
    public String toString()
    {
        return "{ id=" + this.getId()
                + ", imagePath=" + this.getImagePath()
                + ", pageNumber=" + this.getPageNumber()
                + ", sheetNumber=" + this.getSheetNumber() + " }";
    }
}
