/*
 * Builds a snippet around one keyword match in a page's text. The constructor cuts the text into a
 * prefix before the match, the matched main text and a suffix after it, each trimmed to a fixed
 * context length with an ellipsis marking the cut. It also assembles a full display string and
 * keeps the PageLocation of the match. Getters return empty strings for unset text.
 */
package app.model2;

import static app.util2.StringUtils.nullToEmpty;

// 关键字命中结果
public class SearchHit
{
    /**
     * Number of characters of context kept on each side of a match, shared by every instance and
     * never reassigned in this class.
     */
    private static int contextLength = 30;

    private String fullText;
    private String prefixText;
    private String mainText;
    private String suffixText;
    private PageLocation location;
    
    /**
     * Requires 0 <= pStart <= pEnd <= pText.length(), or substring throws. Example with
     * contextLength 30, a 100-character text, query "apple" and a match at 40..45: the prefix is
     * "…" plus characters 10..40, and the main text is characters 40..45. The remaining 55
     * characters exceed 5+30, so the suffix is characters 45..75 plus "…". A match at 10 instead
     * keeps the whole prefix, characters 0..10, with no ellipsis.
     */
    public SearchHit(String pQuery, String pText, int pStart, int pEnd, PageLocation pLocation)
    {
        StringBuilder sbText = new StringBuilder();
        String prefixText;
        String suffixText;
        
        if (pStart > contextLength)
        {
            sbText.append("\u2026").append(pText.substring(pStart - contextLength, pStart));
            prefixText = "\u2026" + pText.substring(pStart - contextLength, pStart);
        }
        else
        {
            sbText.append(pText.substring(0, pStart));
            prefixText = pText.substring(0, pStart);
        }
        
        setPrefixText(prefixText);
        setMainText(pText.substring(pStart, pEnd));
        
        // In this branch more than query length plus 30 characters follow pEnd. So pEnd+30, and
        // pStart+30 with it, stay inside the text, and both substrings below are in range.
        if (pText.substring(pEnd).length() > pQuery.length() + contextLength)
        {
            int i = pStart + contextLength;

            // fullText repeats the prefix and then, counting from pStart rather than pEnd, adds
            // either 30 characters and an ellipsis or the rest of the text.
            sbText.append(pText.substring(pStart, i)).append("\u2026");
            suffixText = pText.substring(pEnd, contextLength + pEnd) + "\u2026";
        }
        else
        {
            sbText.append(pText.substring(pStart));
            suffixText = pText.substring(pEnd);
        }
        
        setSuffixText(suffixText);
        setFullText(sbText.toString());
        setLocation(pLocation);
    }
    
    @Deprecated
    public SearchHit(PageLocation pLocation, String pFullText, String pMainText, String pPrefixText, String pSuffixText)
    {
    }
    
    protected void setFullText(String pFullText)
    {
        fullText = pFullText;
    }

    protected void setMainText(String pMainText)
    {
        mainText = pMainText;
    }

    protected void setPrefixText(String pPrefixText)
    {
        prefixText = pPrefixText;
    }

    protected void setSuffixText(String pSuffixText)
    {
        suffixText = pSuffixText;
    }

    public PageLocation getLocation()
    {
        return location;
    }
    
    public String getFullText()
    {
        return nullToEmpty(fullText);
    }
    
    public String getMainText()
    {
        return nullToEmpty(mainText);
    }
    
    public String getPrefixText()
    {
        return nullToEmpty(prefixText);
    }
    
    public String getSuffixText()
    {
        return nullToEmpty(suffixText);
    }

    public void setLocation(PageLocation pLocation)
    {
        location = pLocation;
    }
    
    /**
     * getLocation() must have been set to a non-null value, or this throws a NullPointerException.
     */
    @Override
    public String toString()
    {
        return "{ sheetNumber=" + getLocation().getSheetNumber()
                + ", pageNumber=" + getLocation().getPageNumber()
                + ", resultTextPrefix=" + getPrefixText()
                + ", resultTextMain=" + getMainText()
                + ", resultTextSuffix=" + getSuffixText() + " }";
    }
}
