/*
 * Carries the items found by one search together with the query string and a byte payload, each
 * set through its own setter.
 */
package app.model2;

// 检索结果
public class SearchResponse
{
    private SearchItem[] items;

    private byte[] data;
    private String query;

    public SearchItem[] getItems()
    {
        return items;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public void setItems(SearchItem[] items)
    {
        this.items = items;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }
}
