/*
 * Mutable holder for one search result row: the result's prefix, highlighted and suffix text, a
 * main text, a label, an integer flag and the PageLocation it points to. String getters return
 * empty for unset text.
 */
package app.model2;

import static app.util2.StringUtils.nullToEmpty;

// 检索结果
public class SearchItem
{
    /**
     * Despite its name, this field holds the result's location; the highlighted words are kept in
     * highlightText.
     */
    private PageLocation highlight;

    private String mainText;
    private String prefixText;
    private String suffixText;
    private String highlightText;
    private String label;

    private int flag;

    public String getHighlight()
    {
        return nullToEmpty(highlightText);
    }

    public String getPrefix()
    {
        return nullToEmpty(prefixText);
    }

    public String getSuffix()
    {
        return nullToEmpty(suffixText);
    }

    public PageLocation getLocation()
    {
        return highlight;
    }

    public String getMainText()
    {
        return nullToEmpty(mainText);
    }

    /**
     * Only the value 1 counts as flagged. Any other value, including the default 0, reads as
     * false.
     */
    public boolean isFlagged()
    {
        return flag == 1;
    }

    public void setHighlight(String text)
    {
        highlightText = text;
    }

    public void setPrefix(String text)
    {
        prefixText = text;
    }

    public void setSuffix(String text)
    {
        suffixText = text;
    }

    public void setLocation(PageLocation location)
    {
        highlight = location;
    }

    public void setFlag(int flag)
    {
        this.flag = flag;
    }

    public void setMainText(String text)
    {
        mainText = text;
    }

    public void setLabel(String text)
    {
        label = text;
    }
}
