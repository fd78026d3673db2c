/*
 * Mutable record of where a search result or page sits in a document: ids for the page, asset and
 * range, an info file path, a spine value, page and sheet numbers, and start and end offsets.
 * Callers fill it through setters, and SearchHit and SearchItem keep one as their location. String
 * getters turn null into empty, so readers never get null text from it.
 */
package app.model2;

import java.io.Serializable;

import static app.util2.StringUtils.nullToEmpty;

// 页位置
public class PageLocation implements Serializable
{
    private String assetId;
    private int endPosition;
    private String id;
    private String infoFilePath;
    private String pageId;
    private int pageNumber;
    private String rangeId;
    private int sheetNumber;
    private int spine;
    private int startPosition;

    /**
     * Page and sheet numbers start at -1 here, while spine and the start and end offsets keep
     * Java's default of 0. An instance whose numbers were never set can therefore be told apart
     * from page 0 by a negative value.
     */
    public PageLocation()
    {
        sheetNumber = -1;
        pageNumber = -1;
    }

    public String getAssetId()
    {
        // Every String getter in this class goes through nullToEmpty, so an unset id, path or
        // range reads as "" rather than null.
        return nullToEmpty(assetId);
    }

    public int getEndPosition()
    {
        return endPosition;
    }

    public String getId()
    {
        return nullToEmpty(id);
    }

    public String getInfoFilePath()
    {
        return nullToEmpty(infoFilePath);
    }

    public String getPageId()
    {
        return nullToEmpty(pageId);
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public String getRangeId()
    {
        return nullToEmpty(rangeId);
    }

    public int getSheetNumber()
    {
        return sheetNumber;
    }

    public int getSpine()
    {
        return spine;
    }

    public int getStartPosition()
    {
        return startPosition;
    }

    public void setAssetId(String assetId)
    {
        this.assetId = assetId;
    }

    public void setEndPosition(int endPosition)
    {
        this.endPosition = endPosition;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setInfoFilePath(String infoFilePath)
    {
        this.infoFilePath = infoFilePath;
    }

    public void setPageId(String pageId)
    {
        this.pageId = pageId;
    }

    public void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    public void setRangeId(String rangeId)
    {
        this.rangeId = rangeId;
    }

    public void setSheetNumber(int sheetNumber)
    {
        this.sheetNumber = sheetNumber;
    }

    public void setSpine(int spine)
    {
        this.spine = spine;
    }

    public void setStartPosition(int startPosition)
    {
        this.startPosition = startPosition;
    }

    /**
     * Lists all fields but sheetNumber, in the order shown. Because the getters are used, unset
     * strings print as empty, for example "pageId=,".
     */
    @Override
    public String toString()
    {
        return "{ id=" + this.getId()
                + ", spine=" + this.getSpine()
                + ", pageId=" + this.getPageId()
                + ", pageNumber=" + this.getPageNumber()
                + ", assetId=" + this.getAssetId()
                + ", rangeId=" + this.getRangeId()
                + ", startPosition=" + this.getStartPosition()
                + ", endPosition=" + this.getEndPosition()
                + ", infoFilePath=" + this.getInfoFilePath() + " }";
    }
}
