/*
 * Pairs a title with an ordered list of item strings; getItems returns the live list, and the
 * title stays null until set.
 */
package app.document;

import java.util.ArrayList;

public class ItemGroup {
    private String title;
    private ArrayList<String> items;

    public ItemGroup() {
        this.items = new ArrayList<>();
    }

    public String getTitle() {
        return this.title;
    }

    public void addItem(String item) {
        this.items.add(item);
    }

    public ArrayList<String> getItems() {
        return this.items;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
