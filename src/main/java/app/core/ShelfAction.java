/*
 * Lists the two shelf actions: purchase and updateTab.
 */
package app.core;

public enum ShelfAction {
    purchase,
    updateTab
}
