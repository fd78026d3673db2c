/*
 * Searches the issues on the user's shelf for a keyword, one issue at a time, and lists each issue
 * with a hit. startSearch records the keyword and starts an OwnedSearchTask, which shows a
 * progress dialog and walks allIssues by index. searchNext skips issues without searchable strings
 * and passes the next one to the data store's fetchList. Hits come back through onPagesLoaded, and
 * the end of each issue through onSearchFinished, which advances the index and calls searchNext
 * again until the list ends or a requested cancel is seen. Tapping a hit opens
 * OwnedSearchDetailsActivity with the issue's id, title, url, the keyword and its sort order.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.dalvozo.newsstand.app.AppApplication;
import app.issue.Issue;
import app.main.ConfigUtils;
import app.search.ResultsCallback;
import app.shelf2.ShelfRepository;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.util.ArrayList;

public class OwnedSearchFragment extends BaseSearchFragment   {

    public static OwnedSearchFragment newInstance() {
        return new OwnedSearchFragment();
    }

    @Override
    public void onIssueClick(Issue issue) {
    	openingDetails = true;
        Bundle bundle = new Bundle();
        bundle.putString("issueId", issue.getId());
        bundle.putString("issueTitle", issue.getTitle());
        bundle.putString("url", issue.getExtractedUrl());
        bundle.putString("SearchWords", searchWords);
        // "spine" carries the sort order that onPagesLoaded overwrote with the value read from the
        // hit's pages.
        bundle.putInt("spine", issue.getSortOrder());
        OwnedSearchDetailsActivity.start(getActivity(), bundle);
    }

    @Override
    protected void startSearch(String keyword) {
        searchWords = keyword;
        ((SearchActivity)getActivity()).onSearchStarted();
        // Each search builds a new task with its own dialog, index and cancel flag.
        new OwnedSearchTask(keyword).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_recyclerview, container, false);
        View emptyView = inflater.inflate(R.layout.fragment_empty_with_image, container, false);
        ((FrameLayout) view.findViewById(R.id.emptyView)).addView(emptyView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An empty shelf shows the empty view with search texts and creates no adapter or layout
        // manager, so both stay null; a later start() only shows the empty toast.
        allIssues = ShelfRepository.getAllShelfItems();
        if (allIssues.isEmpty()) {
            view.findViewById(R.id.widget_recyclerview).setVisibility(View.GONE);
            View emptyView = view.findViewById(R.id.emptyView);
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                ((TextView) emptyView.findViewById(R.id.text_title)).setText(R.string.empty_search_title);
                ((TextView) emptyView.findViewById(R.id.text_description)).setText(R.string.empty_search_description);
            }
        } else {
            view.findViewById(R.id.emptyView).setVisibility(View.GONE);
            view.findViewById(R.id.widget_recyclerview).setVisibility(View.VISIBLE);
            // The adapter is kept across view recreation, since it wraps the same results list.
            if (adapter == null) {
            	adapter = new SearchResultAdapter(results, this);
            }
            int spanCount = ConfigUtils.getColumnCount(getResources().getConfiguration());
            layoutManager = new GridLayoutManager(getActivity(), spanCount);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.widget_recyclerview);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    private class OwnedSearchTask implements ResultsCallback {

        private ProgressDialog progressDialog;

        private String keyword;

        /**
         * Position in allIssues of the issue being searched; it is also the value shown by the
         * progress bar.
         */
        private int index = 0;

        private boolean cancelRequested;

        OwnedSearchTask(String keyword) {
            this.keyword = keyword;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.progress_search);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // One progress step per shelf issue.
            progressDialog.setMax(allIssues.size());
            // The dialog can only be left through the suspend button or the back key, and both
            // call cancel().
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_suspend),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel();
                        }
                    });
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        cancel();
                        return true;
                    }
                    return false;
                }
            });
        }

        private void cancel() {
            // Flag read in onSearchFinished to tell an abort we asked for apart from an ordinary
            // end.
            cancelRequested = true;
            AppApplication.getDataStore().cancelTask();
        }

        /**
         * Dismisses the dialog, then shows the empty-result toast on the UI thread when no issue
         * matched.
         */
        private void finish() {
            progressDialog.dismiss();

            if (results.isEmpty()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	AppApplication.showToastFromResource(R.string.message_search_result_is_empty, Toast.LENGTH_SHORT);
                    }
                });
            }
        }

        private void searchNext() {
        	boolean found = false;                
            // The loop stops at the end of the list or at a null entry. Example with [A without
            // strings, null, B with strings]: A moves index to 1; the null exits the loop unfound;
            // ++index makes it 2; searchNext then sends B to fetchList.
            while ( (index < allIssues.size()) && ((allIssues.get(index))!=null) ) {
            	Issue issue = allIssues.get(index);
            	// Only issues with searchable strings are sent to fetchList; the others just
            	// advance the progress.
            	if(issue.isStringsIncluded()){
            		AppApplication.getDataStore().fetchList(issue.getId(), issue.getExtractedUrl(), keyword, this);
            		found = true;
            		// The break leaves index on the issue being fetched; onSearchFinished moves it
            		// on.
            		break;
            	}
                index++;
                // The posted runnable reads index when it runs, so it may show a later value.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setProgress(index);
                    }
                });
            }
            if (!found) {
	            // Steps past a null entry, or past the end when every remaining issue was skipped;
	            // in that case index ends one past the list size and the search completes.
	            progressDialog.setProgress(++index);
	
	            if (index < allIssues.size()) {
	                searchNext();
	            } else {
	                status = SearchStatus.Completion;
	                finish();
	            }
            }
        }

        /**
         * Tells the adapter that a row was appended at the end of results, on the UI thread.
         */
        private void updateProgress() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.notifyItemInserted(results.size() - 1);
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        public void onSearchFinished(int resultCode) {
        	// -10000 is reported when the running search was aborted
        	if( resultCode == -10000 && cancelRequested ) {
        		// The flag is cleared, and the index is not advanced, so no further issue is
        		// searched.
        		cancelRequested = false;
        		status = SearchStatus.Canceled;
        	} else {
	        	// Any other result code, including -10000 while cancelRequested is false, ends one
	        	// issue. The next one is searched while the index is still inside the list.
	        	progressDialog.setProgress(++index);
	            if (index < allIssues.size()) {
					searchNext();
					return;
				}
	            status = SearchStatus.Completion;
        	}
            finish();
        }

        @Override
        public void onPagesLoaded(String bookId, ArrayList pages) {
            // Matched by id over all issues, so each issue sharing the id is added.
            for (Issue issue : allIssues) {
                if (bookId.equals(issue.getId())) {
                    // The value read from the pages becomes the issue's sort order and is later
                    // passed as "spine".
                    int spineNo = AppApplication.getDataStore().readResultCode(pages);
                    issue.setSortOrder(spineNo);
                    results.add(issue);
                    updateProgress();
                    // One hit per issue is enough, so the rest of this issue's search is stopped;
                    // the searcher then reports through onSearchFinished.
                    AppApplication.getDataStore().cancelTask();
                }
            }
        }

        public void start() {
        	
            // With nothing on the shelf, only the toast is shown: no dialog, and the status is
            // left unchanged.
            if (allIssues.size() < 1) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	AppApplication.showToastFromResource(R.string.message_search_result_is_empty, Toast.LENGTH_SHORT);
                    }
                });
            } else {
                // Index and results are reset before the dialog appears. The adapter is not
                // notified of the clear.
                index = 0;
                results.clear();
                progressDialog.show();
                searchNext();
            }
        }
    }
}
