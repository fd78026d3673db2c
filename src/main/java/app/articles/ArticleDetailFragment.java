/*
 * Shows one sub-page of an issue: its title, cover, summary, info text, chapter text, and action
 * buttons that depend on shelf, download and free or paid state. onCreateView resolves the page
 * from the parent issue id and index in the arguments, records the page id in articleId, and
 * rewrites the arguments so they name the page. onViewCreated then binds the buttons and the
 * expandable section only when that lookup succeeded. The enter transition is postponed in
 * onCreate and released once the cover loads or fails, or at once when no page is found. Button
 * taps and menu actions go to the host's FragmentCallbacks as numbered requests carrying the
 * rewritten arguments.
 */
package app.articles;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.base.FragmentCallbacks;
import app.config.AppConfig.Groups;
import app.config.PolicyManager;
import app.core.Navigation;
import app.issue.Issue;
import app.main.BaseMainActivity;
import app.main.ConfigUtils;
import app.shelf2.ShelfRepository;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

public class ArticleDetailFragment extends Fragment
{
    private FragmentCallbacks listener;
    private String articleId;

    public static ArticleDetailFragment newInstance(Bundle args)
    {
        ArticleDetailFragment fragment = new ArticleDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void loadDetails(View view)
    {
        // articleId is set only in onCreateView when a page was found, so this does nothing
        // otherwise.
        if(!TextUtils.isEmpty(articleId))
        {
            PolicyManager manager = PolicyManager.getInstance();
            // The buttons are bound from the Issue that findAnyPage returns for the page id, not
            // from the GroupItem used for the texts; a null result leaves the buttons as inflated.
            Issue issue = manager.findAnyPage(articleId);
            if(issue != null)
                bindActionButtons(view, issue);
        }
    }

    private void bindActionButtons(View view, final Issue issue)
    {
        // スクロールビューを一番上にもっていく
        View content = view.findViewById(R.id.scrollView);
        content.scrollTo(0, 0);

        AppCompatButton actionMain = view.findViewById(R.id.button_action_main);
        AppCompatButton actionSub = view.findViewById(R.id.button_action_sub);
        // There are three states: on the shelf (read, plus download while incomplete), free but
        // not on the shelf (get, plus read), and paid (purchase only).
        if(ShelfRepository.isOnShelf(articleId))
        {
            actionMain.setText(R.string.action_read);
            actionMain.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // listener is read at click time, so a callback attached after binding is
                    // still used.
                    if(listener != null)
                        listener.handleRequest(2, getArguments());
                }
            });

            actionSub.setText(R.string.action_download);
            // The download button is hidden once the data store reports the issue's content
            // complete.
            if(!AppApplication.getDataStore().isComplete(issue.getId()))
            {
                actionSub.setVisibility(View.VISIBLE);
                actionSub.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                            listener.handleRequest(3, getArguments());
                    }
                });
            }
            else
            {
                actionSub.setVisibility(View.GONE);
            }
        }
        else
        {
            // This local shadows the listener field, so the anonymous classes below reach the
            // callbacks through ArticleDetailFragment.this.listener.
            View.OnClickListener listener;
            if(issue.isFree())
            {
                actionSub.setText(R.string.action_read);
                actionSub.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(ArticleDetailFragment.this.listener != null)
                            ArticleDetailFragment.this.listener.handleRequest(2, getArguments());
                    }
                });

                // 「入手」
                actionMain.setText(R.string.action_get);
                listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(ArticleDetailFragment.this.listener != null)
                            ArticleDetailFragment.this.listener.handleRequest(5, getArguments());
                    }
                };

            }
            else
            {
                actionSub.setVisibility(View.GONE);

                // 「購入する」
                actionMain.setText(R.string.action_purchase);
                listener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(ArticleDetailFragment.this.listener != null)
                            ArticleDetailFragment.this.listener.handleRequest(8, getArguments());
                    }
                };
            }
            // A single assignment covers both the free and the paid branch, because each one sets
            // the local listener.
            actionMain.setOnClickListener(listener);
        }
    }

    /**
     * Rebinds only the action buttons from the current shelf and download state and leaves the
     * texts and cover as they are; it does nothing while there is no view.
     */
    public void refreshDetails()
    {
        View view = getView();
        if(view != null)
            loadDetails(view);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The callbacks are kept only when the host is a BaseMainActivity, and the cast assumes
        // that class implements FragmentCallbacks; otherwise listener stays null and every request
        // is dropped.
        if(context instanceof BaseMainActivity)
            listener = (FragmentCallbacks) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        View root = getView();
        // The cover check skips any layout that has no image_cover view.
        if(root != null && root.findViewById(R.id.image_cover) != null)
        {
            Point size = Navigation.getScreenSize(getActivity());
            // Only a strictly wider screen counts as landscape: 1920x1080 shows the side spacers,
            // while a square 1080x1080 hides them as in portrait.
            if(size.x > size.y)
            {
                root.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
                root.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
            }
            else
            {
                root.findViewById(R.id.view_space_left).setVisibility(View.GONE);
                root.findViewById(R.id.view_space_right).setVisibility(View.GONE);
            }

            // The cover is resized to fit the new screen size.
            ConfigUtils.resizeCover(size.x, size.y,
                    root.findViewById(R.id.image_cover));
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Holds the shared-element entry until the cover is ready; each path in onCreateView must
        // call startPostponedEnterTransition, or the entry transition never starts.
        postponeEnterTransition();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.bar_common_share, menu);
        MenuItem item = menu.findItem(R.id.action_share);
        item.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view;

        // "sourceIssueId" wins over "issueId" because this method rewrites "issueId" below. For
        // example, a first run with issueId "A" and index 3 resolving to page "P" leaves
        // sourceIssueId "A" and issueId "P", so a recreated view still looks up index 3 of "A"
        // instead of issue "P".
        String issueId = getArguments().getString("sourceIssueId", getArguments().getString("issueId"));
        int index = getArguments().getInt("index");

        PolicyManager manager = PolicyManager.getInstance();
        final Groups.GroupItem item = manager.getSubPageAt(issueId, index);

        if(item != null)
        {
            articleId = item.getId();
            // From here the arguments name the page itself, and they are what every handleRequest
            // call in this class sends.
            getArguments().putString("sourceIssueId", issueId);
            getArguments().putString("issueId", articleId);
            view = inflater.inflate(R.layout.fragment_main_articles, container, false);

            TextView title = view.findViewById(R.id.text_title);
            title.setText(item.getTitle());

            final ImageView coverImage = view.findViewById(R.id.image_cover);

            Point size = Navigation.getScreenSize(getActivity());
            if(size.x > size.y)
            {
                view.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
                view.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
            }
            else
            {
                view.findViewById(R.id.view_space_left).setVisibility(View.GONE);
                view.findViewById(R.id.view_space_right).setVisibility(View.GONE);
            }

            // Tapping the cover opens another detail screen (request 0) with its own bundle of
            // parent name, title, cover URL and updated date, using the cover as the shared view.
            coverImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(listener != null)
                    {
                        Bundle args = new Bundle();
                        args.putString("parentName", getArguments()
                                .getString("parentName"));
                        args.putString("issueTitle", item.getTitle());
                        args.putString("url", item.getCoverArtUrl());
                        args.putString("date", item.getUpdated());
                        listener.openDetailActivity(0, args, v);
                    }
                }
            });
            ConfigUtils.resizeCover(size.x, size.y, coverImage);

            // Both callbacks release the postponed transition, so a failed load does not block it.
            // Both return false, so Glide still applies the image or the error to the view.
            AppApplication.getStorageHelper().buildDrawableRequest(item.getCoverArtUrl(), item.getUpdated()).listener(new RequestListener<Drawable>()
            {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                {
                    startPostponedEnterTransition();
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                {
                    startPostponedEnterTransition();
                    return false;
                }
            }).into(coverImage);

            TextView subTitle = view.findViewById(R.id.text_summary);
            subTitle.setText(item.getSummary());

            TextView description = view.findViewById(R.id.text_description);
            description.setText(item.buildInfoText(getContext()));

            String chapters = item.getDescriptionText();
            // When there is no chapter text, the whole chapters section is hidden, not just the
            // text view.
            if(TextUtils.isEmpty(chapters))
            {
                view.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
            }
            else
            {
                TextView curriculum = view.findViewById(R.id.text_chapters);
                curriculum.setText(chapters);
            }
        }
        else
        {
            // The transition is released at once here because no cover load will follow.
            startPostponedEnterTransition();
            view = inflater.inflate(R.layout.fragment_empty_with_text, container, false);
            TextView emptyViewWithText = view.findViewById(R.id.empty_view_text);
            emptyViewWithText.setText(R.string.message_failed_load_item);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            Activity activity = getActivity();
            // finishAfterTransition lets the shared element run its return transition before the
            // activity closes.
            android.support.v4.app.ActivityCompat.finishAfterTransition(activity);
            handled = true;
        }
        else if(id == R.id.action_share)
        {
            // The share request is sent, and the item still goes to super, whose result is
            // returned.
            if(listener != null)
                listener.handleRequest(10, getArguments());
            handled = super.onOptionsItemSelected(item);
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Skips binding and accordion setup when onCreateView found no page.
        if(articleId != null)
        {
            loadDetails(view);

            // アコーディオンのセット
            ExtendedExpandableLayout collapsibleLayout = view.findViewById(R.id.layout_expandable);
            AppCompatButton buttonAccordion = view.findViewById(R.id.button_expand_collapse);
            ConfigUtils.setupExpandable(collapsibleLayout, buttonAccordion, true);
        }
    }
}
