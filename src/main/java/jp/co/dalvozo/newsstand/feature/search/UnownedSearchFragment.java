/*
 * Searches the issues in PolicyManager's visible list over the network, one request per issue, and
 * lists each issue whose response matches. startSearch records the keyword and starts an
 * UnownedSearchTask. The task checks connectivity, copies the issue list into a queue and, for
 * each issue, posts its id and the keyword to GetSearchIssue.php. Each response body is checked
 * with SearchIndex, and hits are added to the shared results on the UI thread. Every response or
 * failure advances the progress and takes the next queued issue until the queue is empty. Tapping
 * a hit opens UnownedSearchDetailsActivity.
 */
package jp.co.dalvozo.newsstand.feature.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import jp.co.dalvozo.newsstand.app.AppApplication;
import index.SearchIndex;
import app.issue.Issue;
import app.main.ConfigUtils;
import app.config.PolicyManager;
import app.core.AppContext;
import app.util2.NetworkUtils;
import app.download.HttpDownloader;
import app.util.FileUtils;
import subscription.Strings;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class UnownedSearchFragment extends BaseSearchFragment {

    /**
     * SearchIndex instance fetched on the first search and cleared on later ones.
     */
    private SearchIndex filter;
    /**
     * Points to the same copied list the task uses as its queue.
     */
    private ArrayList<Issue> pendingIssues = null;

    public static UnownedSearchFragment newInstance() {
        return new UnownedSearchFragment();
    }

    @Override
    public void onIssueClick(Issue issue) {
    	openingDetails = true;
        Bundle bundle = new Bundle();
        bundle.putString("issueId", issue.getId());
        bundle.putString("issueTitle", issue.getTitle());
        bundle.putString("url", issue.getExtractedUrl());
        bundle.putString("SearchWords", searchWords);
        bundle.putInt("spine", issue.getSortOrder());
        UnownedSearchDetailsActivity.start2(getActivity(), bundle);
    }

    @Override
    protected void startSearch(String keyword) {
        searchWords = keyword;
        ((SearchActivity)getActivity()).onSearchStarted();
        new UnownedSearchTask(keyword).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_common_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        if (adapter == null) {
            adapter = new SearchResultAdapter(results, this);
        }
        int spanCount = ConfigUtils.getColumnCount(getResources().getConfiguration());
        layoutManager = new GridLayoutManager(getActivity(), spanCount);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.widget_recyclerview);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // Read after the list is set up; a null or empty list makes start() complete at once.
        allIssues = PolicyManager.getInstance().getVisiblePages();
    }

    private class UnownedSearchTask {
        private ProgressDialog progressDialog;

        private String keyword;

        private int index = 0;

        /**
         * Taken from by the download callback and cleared by cancel(), so every access is
         * synchronized on it.
         */
        private ArrayList<Issue> queue = new ArrayList<Issue>();
        
        UnownedSearchTask(String keyword) {
            this.keyword = keyword;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.progress_search);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(allIssues.size());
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

        private void searchNextIssue() {
            Issue next = null;
            // Taking the head under the lock keeps a concurrent cancel() from clearing the queue
            // midway.
            synchronized (queue) {
                if (queue.size() > 0) {
                    next = queue.remove(0);
                }
            }
            if (next != null) {
                searchIssue(next);
            } else if (status != SearchStatus.Canceled) {
                status = SearchStatus.Completion;
                finish();
            }
        }

        private void searchIssue(final Issue issue) {

            final HttpDownloader.LoadCallback callback = new HttpDownloader.LoadCallback() {
                @Override
                public void onLoaded(InputStream in) {
                    BufferedReader reader = null;
                    try {
                        // The whole body is read into one string, with line breaks dropped.
                        reader = new BufferedReader( new InputStreamReader(in) );
                        StringBuilder stringBuilder = new StringBuilder();
                        String line = null;
                        while( (line = reader.readLine()) != null ) {
                            stringBuilder.append(line);
                        }
                        String xml = stringBuilder.toString();
                        if (filter.matches(xml)) {
                            updateProgress(issue);
                        }
                    } catch (IOException e) {
                    } finally {
                        // Runs on a match, a miss or a read error alike, so each issue advances
                        // the progress by one and the next is started.
                        FileUtils.closeQuietly(reader);
                        index++;
                        progressDialog.setProgress(index);
                        searchNextIssue();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // A failed request counts as searched, so the search moves on.
                    index++;
                    progressDialog.setProgress(index);
                    searchNextIssue();
                }
            };

            // Each request sends the issue id and the keyword as parameters.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("issue_id", issue.getId());
            params.put("search", keyword);
            String url = FileUtils.joinPath(Strings.get(11), "GetSearchIssue.php");
            AppApplication.getFileCache().downloadWithParams(url, params, callback);
        }

        private void cancel() {
            synchronized (queue) {
                // Emptying the queue makes searchNextIssue find nothing when the in-flight request
                // returns.
                queue.clear();
            }
            status = SearchStatus.Canceled;
            // The in-flight request still returns through searchNextIssue, which leaves a
            // cancelled search finished once.
            finish();
        }
        
        private void finish() {
            progressDialog.dismiss();

            // Checked on the UI thread, after the hits that updateProgress posted there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Results are checked on the UI thread, after any hit posts queued ahead of
                    // this one.
                    if (results.isEmpty()) {
                        AppApplication.showToastFromResource(R.string.message_search_result_is_empty, Toast.LENGTH_SHORT);
                    }
                }
            });
        }

        private void updateProgress(final Issue issue) {
            // The hit is added on the UI thread, where the list reads the results.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        results.add(issue);
                        adapter.notifyItemInserted(results.size() - 1);
                    } catch (Exception e) {
                    }
                }
            });
        }

        public void start() {
            Context context = AppContext.getInstance().getContext();
            // When offline, only an error toast is shown: no dialog, and the status is left
            // unchanged.
            if (!NetworkUtils.isOnline(context)) {
            	AppApplication.showToastFromResource(R.string.message_error_search, Toast.LENGTH_SHORT);
                return;
            }
            progressDialog.show();
            index = 0;
            // The results list is only cleared from the second search of this fragment onward.
            if (filter == null) {
                filter = SearchIndex.getInstance();
            } else {
                filter.clear();
                results.clear();
            }
            if (allIssues != null && allIssues.size() > 0) {
                // A clone, so removing from the queue leaves allIssues intact.
                queue = pendingIssues = (ArrayList<Issue>) allIssues.clone();
                searchNextIssue();
            } else {
                // With no issues the search completes at once, and finish() shows the empty-result
                // toast.
                status = SearchStatus.Completion;
                finish();
            }
        }
    }
}
