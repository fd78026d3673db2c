/*
 * Shelf tabs, each tied to a fixed int from 0 to 2 that getValue returns.
 */
package app.core;

public enum  ShelfTab {
    Shelf(0),
    Latest(1),
    BackNumber(2);

    private int value;

    ShelfTab(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean isBackNumber() {
        return this == BackNumber;
    }

    public boolean isShelf() {
        return this == Shelf;
    }
}
