/*
 * Builds a navigation drawer list from the section headings in a string array, keeping only
 * sections whose features are switched on in ReaderController, and wraps the DrawerLayout calls
 * used to open, close and lock drawers. The constructor fills two parallel lists, headings and
 * per-section items. MenuAdapter flattens them into one row list that a ListView can show. The
 * adapter resolves every position through its rows list of (section, item) pairs, where item -1
 * marks a heading. getItem, getView, getItemViewType and isEnabled all use that mapping. The
 * drawer on the right edge is the one treated as the end drawer.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.library.ArrayIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.ViewIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ReaderController;

public class DrawerMenu {
    /**
     * Assigned before the list lookup, so it is set even when the constructor returns early
     * without building a menu.
     */
    private final DrawerLayout drawerLayout;

    /**
     * Builds the drawer list from the sections in ArrayIds.drawerSections, leaving out
     * sections whose feature is turned off in ReaderController.
     */
    public DrawerMenu(final View v, AdapterView.OnItemClickListener listener) {
        ReaderController config = ReaderController.getInstance();

        drawerLayout = (DrawerLayout) v.findViewById(ViewIds.drawerLayout);
        ListView drawerList = (ListView) v.findViewById(ViewIds.drawerList);
        // Without a list view, no adapter or click listener is attached.
        if (null == drawerList) {
            return;
        }

        // Kept parallel with itemsList: a skipped section adds to neither list. For example, with
        // speech off and night mode on, section 1's heading becomes headers[0] and its item list
        // becomes itemsList[0].
        List<String> headers = new ArrayList<>();
        List<List<MenuItem2>> itemsList = new ArrayList<>();
        Context context = v.getContext();
        String[] subTitles = context.getResources().getStringArray(ArrayIds.drawerSections);
        System.currentTimeMillis();

        // メニュー項目のリストを生成する。
        // 見出しを追加しないセクションは項目リストにも追加しない。
        for (int i = 0; i < subTitles.length; i++) {
            MenuItem2 item;
            List<MenuItem2> items = new ArrayList<>();

            // Sections are matched by their index in the string array, so the array's order must
            // line up with these cases.
            switch (i) {
                case 0:
                    if (config.isSpeechEnabled()) {
                        headers.add(subTitles[i]);

                        // The first argument later becomes the row view's id in getItemView, which
                        // lets the click listener tell entries apart.
                        item = new MenuItem2(201, DrawableIds.menuIcon201, context.getString(StringIds.menuLabel201));
                        items.add(item);

                        item = new MenuItem2(202, DrawableIds.menuIcon202, context.getString(StringIds.menuLabel202));
                        items.add(item);

                        item = new MenuItem2(203, DrawableIds.menuIcon203, context.getString(StringIds.menuLabel203));
                        items.add(item);
                        break;
                    }
                    // continue also skips adding to itemsList at the end of the loop, so the two
                    // lists stay aligned.
                    continue;

                case 1:
                    if (config.isNightMode()) {
                        headers.add(subTitles[i]);

                        item = new MenuItem2(301, DrawableIds.menuIcon301, context.getString(StringIds.menuLabel301));
                        items.add(item);
                        break;
                    }
                    continue;

                case 2:
                    // This section is never shown: it adds neither a heading nor an item list.
                    continue;

                case 3:
                    if (config.isSearchable()) {
                        headers.add(subTitles[i]);

                        item = new MenuItem2(101, DrawableIds.menuIcon101, context.getString(StringIds.menuLabel101));
                        items.add(item);
                        break;
                    }
                    continue;

                case 4:
                    headers.add(subTitles[i]);

                    item = new MenuItem2(501, DrawableIds.menuIcon501, context.getString(StringIds.menuLabel501));
                    items.add(item);

                    item = new MenuItem2(502, DrawableIds.menuIcon502, context.getString(StringIds.menuLabel502));
                    items.add(item);

                    item = new MenuItem2(503, DrawableIds.menuIcon503, context.getString(StringIds.menuLabel503));
                    items.add(item);

                    // Speech gates only this one entry here, whereas in section 0 it gates the
                    // whole section.
                    if (config.isSpeechEnabled()) {
                        item = new MenuItem2(504, DrawableIds.menuIcon504, context.getString(StringIds.menuLabel504));
                        items.add(item);
                    }
                    break;

                case 5:
                    headers.add(subTitles[i]);

                    item = new MenuItem2(601, DrawableIds.menuIcon601, context.getString(StringIds.menuLabel601));
                    items.add(item);
                    break;

                case 6:
                    headers.add(subTitles[i]);

                    item = new MenuItem2(701, DrawableIds.menuIcon701, context.getString(StringIds.menuLabel701));
                    items.add(item);

                    item = new MenuItem2(702, DrawableIds.menuIcon702, context.getString(StringIds.menuLabel702));
                    items.add(item);
                    break;
            }

            itemsList.add(items);
        }

        drawerList.setAdapter(new MenuAdapter(context, headers, itemsList));
        // Heading rows report themselves as disabled, so only item rows reach this listener.
        drawerList.setOnItemClickListener(listener);
    }

    public void closeDrawers() {
        drawerLayout.closeDrawers();
    }

    public void setLockMode(int lockmode) {
        drawerLayout.setDrawerLockMode(lockmode);
    }

    public boolean isEndDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    /**
     * Locks the drawers in their current state: an open end drawer stays locked open, and
     * otherwise they are locked closed. The single-argument setDrawerLockMode applies to all
     * drawer edges.
     */
    public void toggleEndDrawerLock() {
        drawerLayout.setDrawerLockMode(isEndDrawerOpen() ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void openEndDrawer() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Undoes the locks set by setLockMode and toggleEndDrawerLock.
     */
    public void unlockDrawers() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * The id becomes the row view's id, iconRes is the icon drawable resource, and label is the
     * text shown.
     */
    private static class MenuItem2 {
        private final int id;
        private final int iconRes;
        private final String label;

        MenuItem2(int id, int iconRes, String label) {
            this.id = id;
            this.iconRes = iconRes;
            this.label = label;
        }
    }

    private static class MenuAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        private final List<String> titles;
        /**
         * Indexed in step with titles: items.get(k) holds the entries shown under titles.get(k).
         */
        private final List<List<MenuItem2>> items;
        // (セクション番号, セクション内の項目番号) 見出し行の項目番号は -1
        private final List<Pair<Integer, Integer>> rows;

        private static class HeaderHolder {
            private TextView title;
        }

        private static class ItemHolder {
            private ImageView icon;
            private TextView title;
        }

        /**
         * Rows are built only for indices up to titles.size(), so items needs at least that many
         * lists or get(i) throws. Example: titles [A, B] and items [[x, y], [z]] give the rows
         * (0,-1), (0,0), (0,1), (1,-1), (1,0), for a count of 5.
         */
        MenuAdapter(Context context, List<String> titles, List<List<MenuItem2>> items) {
            inflater = LayoutInflater.from(context);

            this.titles = titles;
            this.items = items;

            rows = new ArrayList<>();
            for (int i = 0; i < titles.size(); i++) {
                rows.add(new Pair<>(i, -1));

                List<MenuItem2> group = items.get(i);
                for (int j = 0; j < group.size(); j++) {
                    rows.add(new Pair<>(i, j));
                }
            }
        }

        private View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderHolder holder;

            View v = convertView;
            // Reuses a recycled view only if its tag shows it was inflated as a heading; otherwise
            // a new heading view is inflated.
            if ((null != v) && (v.getTag() instanceof HeaderHolder)) {
                holder = (HeaderHolder) v.getTag();
            } else {
                int resId = LayoutIds.drawerHeader;
                v = inflater.inflate(resId, parent, false);

                holder = new HeaderHolder();
                holder.title = (TextView) v.findViewById(ViewIds.drawerHeaderTitle);

                v.setTag(holder);
            }

            // For heading positions, getItem returns the heading String.
            String title = (String) getItem(position);
            holder.title.setText(title);

            return v;
        }

        private boolean isHeaderPosition(int position) {
            return isHeaderEntry(rows.get(position));
        }

        private boolean isHeaderEntry(Pair<Integer, Integer> entry) {
            // entry.second is an Integer, and comparing it with the int -1 unboxes it, so this
            // compares values.
            return (-1 == entry.second);
        }

        private View getItemView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;

            View v = convertView;
            if ((null != v) && (v.getTag() instanceof ItemHolder)) {
                holder = (ItemHolder) v.getTag();
            } else {
                v = inflater.inflate(LayoutIds.drawerItem, parent, false);

                holder = new ItemHolder();
                holder.icon = (ImageView) v.findViewById(ViewIds.drawerItemIcon);
                holder.title = (TextView) v.findViewById(ViewIds.drawerItemTitle);

                v.setTag(holder);
            }

            // Safe to cast because getView sends only non-heading positions here.
            MenuItem2 item = (MenuItem2) getItem(position);

            // アイコンの表示
            holder.icon.setImageResource(item.iconRes);

            // 項目名の表示
            holder.title.setText(item.label);

            // Gives the row view the menu id, so a click listener can read it from the clicked
            // view.
            v.setId(item.id);

            return v;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            Object item;

            Pair<Integer, Integer> entry = rows.get(position);
            if (isHeaderEntry(entry)) {
                item = titles.get(entry.first);
            } else {
                List<MenuItem2> group = items.get(entry.first);
                item = group.get(entry.second);
            }

            return item;
        }

        @Override
        public long getItemId(int position) {
            // Returns the list position, not the menu id. The menu id is carried by the view's id.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Heading rows are type 0 and item rows type 1. Both must stay below getViewTypeCount
            // so ListView recycles each kind separately.
            return (isHeaderPosition(position)) ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Pair<Integer, Integer> row = rows.get(position);
            return isHeaderEntry(row) ? getHeaderView(position, convertView, parent) : getItemView(position, convertView, parent);
        }

        @Override
        public boolean isEnabled(int position) {
            // Headings can never be selected or clicked. Item rows follow the default from
            // BaseAdapter.
            return !isHeaderPosition(position) && super.isEnabled(position);
        }
    }
}
