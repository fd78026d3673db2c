/*
 * Holds the search state shared by the owned and unowned search fragments: the results list the
 * grid adapter shows, the issue list being searched, the current keyword and a search status. It
 * also holds the grid layout manager, whose column count is updated on configuration change.
 * Subclasses fill allIssues during view setup and implement startSearch.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;

import app.issue.Issue;
import app.main.ConfigUtils;

import java.util.ArrayList;

public abstract class BaseSearchFragment extends Fragment implements SearchResultAdapter.OnIssueClickListener {

	protected enum SearchStatus {
		Normal(0),
		Canceled(2),
		Completion(3);

		private int code;
		private SearchStatus(int code){
			this.code = code;
		}
    };

    protected SearchResultAdapter adapter;
    protected GridLayoutManager layoutManager;

    protected String searchWords;

    protected SearchStatus status = SearchStatus.Normal;
    protected boolean openingDetails = false;

    /**
     * Final, so an adapter built over this list keeps seeing it; searches clear and refill it
     * instead of replacing it.
     */
    protected final ArrayList<Issue> results = new ArrayList<Issue>();
    protected ArrayList<Issue> allIssues = null;

    abstract void startSearch(String keyword);

    protected void resetSearch() {
        status = SearchStatus.Normal;
        if (adapter != null) {
            adapter.clearItems();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (layoutManager != null) {
        	// The column count comes from the resources' current configuration, not from
        	// newConfig.
        	int spanCount = ConfigUtils.getColumnCount(getResources().getConfiguration());
            layoutManager.setSpanCount(spanCount);
        }
    }

}
