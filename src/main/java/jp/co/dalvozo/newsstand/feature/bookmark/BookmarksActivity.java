/*
 * Builds a flat list by walking every shelf issue and querying the page DAO for its bookmarks.
 * Each kept row becomes a map of issue id, page id, issue title and a formatted page text. The
 * rows list is shared between loadBookmarks, which refills it, and the click listener set up in
 * onCreate, which reads the row at the tapped position. A tap passes issueId and pageId in a
 * bundle.
 */
package jp.co.dalvozo.newsstand.feature.bookmark;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.issue.Issue;
import app.main.BaseMainActivity;
import app.shelf2.ShelfRepository;
import app.store.CacheStore;

/**
 * Lists the bookmarks the viewer keeps in its cache database (valid type 1 rows of the bookmarks
 * table, whose content id is the issue id) for every issue on the shelf (BaseMainActivity
 * handleRequest 31). A tap opens the viewer at that page through handleRequest 33.
 */
public class BookmarksActivity extends BaseMainActivity {

    /**
     * Its order matches the list positions, because the adapter is rebuilt from this list after
     * every refill.
     */
    private final ArrayList<Map<String, String>> rows = new ArrayList<>();

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, BookmarksActivity.class));
    }

    /**
     * Reads the rows again; called on every resume, so bookmarks set in the viewer show on return.
     */
    private void loadBookmarks() {
        // Clearing first keeps rows from appearing twice after repeated resumes.
        rows.clear();
        for (Issue issue : ShelfRepository.getShelfItems()) {
            Cursor cursor = null;
            try {
                cursor = CacheStore.getPageDao(this).getBookmarks(issue.getId());
                // moveToFirst returns false on an empty cursor, so an issue with no bookmarks adds
                // no row.
                for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
                    // Rows whose _validity is anything other than 1 are skipped.
                    if (cursor.getInt(cursor.getColumnIndex("_validity")) != 1) {
                        continue;
                    }
                    Map<String, String> row = new HashMap<>();
                    row.put("issueId", issue.getId());
                    row.put("pageId", cursor.getString(cursor.getColumnIndex("_page_id")));
                    row.put("title", issue.getTitle());
                    // The second text line comes from the bookmark_page_format string resource,
                    // filled with the page number and then the label.
                    row.put("page", getString(R.string.bookmark_page_format,
                            cursor.getInt(cursor.getColumnIndex("_page_number")),
                            cursor.getString(cursor.getColumnIndex("_label"))));
                    rows.add(row);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        ListView listView = (ListView) findViewById(R.id.list_bookmarks);
        // A fresh adapter over the rebuilt rows: key "title" feeds text1 and key "page" feeds
        // text2 of the stock two-line item.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] { "title", "page" }, new int[] { android.R.id.text1, android.R.id.text2 }));
        // With no rows the list hides and the empty text shows; otherwise it is the other way
        // round.
        listView.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.empty_view_text).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookmarks);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.app_name);
            actionBar.setSubtitle(R.string.title_bookmarks);
        }

        ((ListView) findViewById(R.id.list_bookmarks)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes rows directly, because the adapter was built from this same
                // list.
                Map<String, String> row = rows.get(position);
                Bundle args = new Bundle();
                args.putString("issueId", row.get("issueId"));
                args.putString("pageId", row.get("pageId"));
                handleRequest(33, args);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadBookmarks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow only closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
