/*
 * Provides a base for fragments that can refresh their list on demand, and the row model used by
 * the home list. ItemType maps each row kind to the int view type given to RecyclerView adapters.
 * ListItem pairs such a type with whichever entry that row shows.
 */
package app.shelf;

import android.support.v4.app.Fragment;

import app.config.AppConfig;

public abstract class BaseIssueListFragment extends Fragment {

    public abstract void reload();

    public enum ItemType {
        IssueDetails(0),
        Section(1),
        FeaturedItems(2),
        Footer(3);

        private int value;

        ItemType(int value) {
            this.value = value;
        }

        /**
         * These checks compare a raw view type with a constant's value. Footer has no check, so
         * HomeAdapter treats any remaining value as a footer.
         */
        public static boolean isFeatured(int value) {
            return value == FeaturedItems.getValue();
        }

        public static boolean isSection(int value) {
            return value == Section.getValue();
        }

        public static boolean isIssueDetails(int value) {
            return value == IssueDetails.getValue();
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Being a non-static inner class, each instance is created through an enclosing fragment
     * instance. Only the fields set by the chosen constructor are filled and the rest stay null.
     * Position stays 0 unless the type-and-position constructor is used.
     */
    public class ListItem {

        private ItemType type;
        private int position;

        private AppConfig.Shelves.Shelf issueEntry;
        private AppConfig.Categories.Category categoryEntry;
        private AppConfig.Groups.GroupItem featuredEntry;

        /**
         * HomeAdapter reads this position as the footer height in pixels.
         */
        public ListItem(ItemType type, int position) {
            this.type = type;
            this.position = position;
        }

        public ListItem(ItemType type, AppConfig.Groups.GroupItem entry) {
            this.type = type;
            this.featuredEntry = entry;
        }

        public ListItem(ItemType type, AppConfig.Categories.Category entry) {
            this.type = type;
            this.categoryEntry = entry;
        }

        public ListItem(ItemType type, AppConfig.Shelves.Shelf entry) {
            this.type = type;
            this.issueEntry = entry;
        }

        public ListItem(ItemType type, AppConfig.Shelves.Shelf entry, AppConfig.Categories.Category parentEntry) {
            this.type = type;
            this.issueEntry = entry;
            this.categoryEntry = parentEntry;
        }

        public AppConfig.Groups.GroupItem getFeaturedEntry() {
            return featuredEntry;
        }

        public AppConfig.Categories.Category getCategoryEntry() {
            return categoryEntry;
        }

        public AppConfig.Shelves.Shelf getIssueEntry() {
            return issueEntry;
        }

        public ItemType getType() {
            return type;
        }

        public int getPosition() {
            return position;
        }
    }
}
