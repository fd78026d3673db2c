/*
 * Shows the details of one issue, found by the "issueId" argument, and turns user actions into
 * requests to the hosting activity. onCreate reads the id, and onCreateView looks the issue up
 * through PolicyManager and builds either the detail layout or a layout with an error message.
 * onViewCreated then sets up the sub button, which needs the finished view. Button clicks and menu
 * choices pass a numeric request code plus the fragment's own arguments to the FragmentCallbacks
 * listener taken in onAttach, while a cover tap opens a detail activity with a bundle built from
 * the issue. An orientation change reapplies the spacer and cover sizing to the existing view.
 */
package app.shelf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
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
import app.config.AppConfig;
import app.config.PolicyManager;
import app.issue.Issue;
import app.main.BaseMainActivity;
import app.main.ConfigUtils;
import app.shelf2.ShelfRepository;
import app.core.Navigation;
import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;

public class IssueDetailFragment extends Fragment
{
	/**
	 * Host activity, set in onAttach; it stays null when the context is not a BaseMainActivity,
	 * which is why the read, cover and share handlers check it first.
	 */
	private FragmentCallbacks listener;
	private String issueId;


	/**
	 * The bundle must carry an "issueId" string, since onCreate reads it without a check, and this
	 * same bundle is forwarded unchanged with the read, sub and share requests.
	 */
	public static IssueDetailFragment newInstance(Bundle bundle)
	{
		IssueDetailFragment fragment = new IssueDetailFragment();
		fragment.setArguments(bundle);
		return fragment;
	}


	/**
	 * Shows the sub button with its click handler only while the data store does not report the
	 * issue as complete, and hides it once it does. It relies on getView, so a call before
	 * onViewCreated returns at the first check. On the error layout it also returns early, because
	 * that layout has no such button.
	 */
	public void setupSubscribeButton()
	{
		// Return if root-view is null.
		View rootView = getView();
		if(rootView == null) {
			return;
		}

		// Return if action-button is null.
		AppCompatButton action = (AppCompatButton)rootView.findViewById(R.id.button_action_sub);
		if(action == null) {
			return;
		}

		// Return if issue is null.
		Issue issue = PolicyManager.getInstance().findAnyPage(issueId);
		if(issue == null) {
			return;
		}

		// Hide action-button if issue is downloaded.
		if(AppApplication.getDataStore().isComplete(issue.getId())) {
			action.setVisibility(View.GONE);
		}
		else {
			action.setVisibility(View.VISIBLE);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.handleRequest(3, getArguments());
				}
			});
		}
	}


	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Set activity as listener.
		if(context instanceof BaseMainActivity) {
			listener = (FragmentCallbacks)context;
		}
	}


	@Override
	public void onConfigurationChanged(Configuration config)
	{
		// Update spacing and cover size for the new orientation if root-view holds the detail layout.
		View rootView = getView();
		// The cover view tells the detail layout apart from the error-message layout, which has
		// none of these views, so the error screen is left as it is.
		if(rootView != null && rootView.findViewById(R.id.image_cover) != null) {
			Point sc = Navigation.getScreenSize(getActivity());
			// Wider than tall counts as landscape: on a 1920 x 1080 screen both side spacers show,
			// and on 1080 x 1920 they are removed. onCreateView runs the same test, so both paths
			// agree.
			if(sc.x > sc.y) {
				rootView.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
			}
			else {
				rootView.findViewById(R.id.view_space_left).setVisibility(View.GONE);
				rootView.findViewById(R.id.view_space_right).setVisibility(View.GONE);
			}
			ConfigUtils.resizeCover(sc.x, sc.y, rootView.findViewById(R.id.image_cover));
		}

		super.onConfigurationChanged(config);
	}


	/**
	 * The id is read here, before onCreateView runs, because onCreateView and setupSubscribeButton
	 * both look the issue up by it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Apply settings.
		setHasOptionsMenu(true);

		// Set initial value.
		issueId = getArguments().getString("issueId");
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.bar_shelf_content, menu);

		// Hide share and favorite items.
		menu.findItem(R.id.action_share).setVisible(false);
		menu.findItem(R.id.action_favorite).setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A null issue switches the whole view to the message layout, so none of the detail views
		// below are looked up in that case.
		Issue issue = PolicyManager.getInstance().findAnyPage(issueId);
		View rootView;

		if(issue != null) {
			// Create root-view if issue is not null.
			rootView = inflater.inflate(R.layout.fragment_main_shelf, container, false);

			// Set title.
			TextView label = (TextView)rootView.findViewById(R.id.text_title);
			label.setText(issue.getTitle());

			// Set read-button.
			AppCompatButton action = (AppCompatButton)rootView.findViewById(R.id.button_action_main);
			action.setText(R.string.action_read);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null) {
						listener.handleRequest(2, getArguments());
					}
				}
			});

			// Set download-button.
			action = (AppCompatButton)rootView.findViewById(R.id.button_action_sub);
			// Only the label is set here; visibility and the click handler come from
			// setupSubscribeButton once the view exists.
			action.setText(R.string.action_download);

			// Set cover.
			ImageView image = (ImageView)rootView.findViewById(R.id.image_cover);
			Point sc = Navigation.getScreenSize(getActivity());
			if(sc.x > sc.y) {
				rootView.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
			}
			else {
				rootView.findViewById(R.id.view_space_left).setVisibility(View.GONE);
				rootView.findViewById(R.id.view_space_right).setVisibility(View.GONE);
			}
			// The handler holds the issue found when the view was built, so a tap sends that
			// object's title, cover URL and updated value.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null) {
						Bundle bundle = new Bundle();
						bundle.putString("parentName", getString(R.string.tab_name_shelf));
						bundle.putString("issueTitle", issue.getTitle());
						bundle.putString("url", issue.getCoverArtUrl());
						bundle.putString("date", issue.getUpdated());
						listener.openDetailActivity(0, bundle, v);
					}
				}
			});
			// The cover is sized from the same screen size used for the spacers, and the thumbnail
			// then loads into the resized view.
			ConfigUtils.resizeCover(sc.x, sc.y, image);
			AppApplication.getStorageHelper().loadThumbnail(issue.getCoverArtUrl(), issue.getUpdated(), image);

			// Set category and sale-type.
			TextView categoryText = (TextView)rootView.findViewById(R.id.text_category);
			TextView saleTypeText = (TextView)rootView.findViewById(R.id.text_purchase_type);
			int saleType = ShelfRepository.getPurchaseType(issue.getId());
			// Type 32 shows the subscription label and never a category. Every other type shows a
			// category if one resolves and then picks its own label; a type such as 4 that matches
			// no case hides the label.
			switch(saleType) {
			case 32:
				{
					categoryText.setVisibility(View.GONE);
					saleTypeText.setText(R.string.purchase_type_subscription);
				}
				break;
			default:
				{
					String categoryId = issue.getCategoryId();
					// An empty id or "-1" means no category, and only an articles issue still gets
					// a label. Any other id must resolve through PolicyManager, or the field is
					// hidden.
					if(TextUtils.isEmpty(categoryId) || categoryId.equals("-1")) {
						if(issue.isArticles()) {
							categoryText.setText(R.string.category_articles);
						}
						else {
							categoryText.setVisibility(View.GONE);
						}
					}
					else {
						AppConfig.Categories.Category category = PolicyManager.getInstance().getSection(categoryId);
						if(category != null) {
							categoryText.setText(category.getName());
						}
						else {
							categoryText.setVisibility(View.GONE);
						}
					}

					switch(saleType) {
					case 1:
						saleTypeText.setText(R.string.purchase_type_free);
						break;
					case 2:
						saleTypeText.setText(R.string.purchase_type_special);
						break;
					case 16:
						saleTypeText.setText(R.string.purchase_type_single_purchase);
						break;
					case 64:
						saleTypeText.setText(R.string.purchase_type_digital_id);
						break;
					default:
						saleTypeText.setVisibility(View.GONE);
						break;
					}
				}
				break;
			}

			// Set summary.
			TextView textView = (TextView)rootView.findViewById(R.id.text_summary);
			textView.setText(issue.getSummary());

			// Set description.
			textView = (TextView)rootView.findViewById(R.id.text_description);
			textView.setText(issue.buildInfoText(getContext()));

			// Set chapters.
			String chapters = issue.getDescriptionText();
			// A null or empty chapter text hides the whole chapters block instead of showing an
			// empty text view.
			if(TextUtils.isEmpty(chapters)) {
				rootView.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
			}
			else {
				textView = (TextView)rootView.findViewById(R.id.text_chapters);
				textView.setText(chapters);
			}

			// Initialize elements which are able to expand and collapse.
			ConfigUtils.setupExpandable((ExtendedExpandableLayout)rootView.findViewById(R.id.layout_expandable), (AppCompatButton)rootView.findViewById(R.id.button_expand_collapse), true);
		}
		else {
			rootView = inflater.inflate(R.layout.fragment_empty_with_text, container, false);

			TextView text = (TextView)rootView.findViewById(R.id.empty_view_text);
			text.setText(R.string.message_failed_load_item);
		}

		return rootView;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Home finishes through ActivityCompat so a shared-element return transition can run;
		// share and favorite fall through to the superclass result.
		if(id == android.R.id.home) {
			android.support.v4.app.ActivityCompat.finishAfterTransition(getActivity());
			return true;
		}
		else if(id == R.id.action_share) {
			if(listener != null) {
				listener.handleRequest(10, getArguments());
			}
		}
		else if(id == R.id.action_favorite) {
			// Favorite works as a toggle decided by the stored state, so an issue not yet
			// favorited gets the filled star and is stored as true.
			if(ShelfRepository.isFavorite(issueId)) {
				item.setIcon(R.drawable.ic_action_star_border);
				ShelfRepository.setFavorite(issueId, false);
			}
			else {
				item.setIcon(R.drawable.ic_action_star);
				ShelfRepository.setFavorite(issueId, true);
			}
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Runs after onCreateView has returned and getView is set, which setupSubscribeButton depends
	 * on.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Setup download-button.
		setupSubscribeButton();
	}
}
