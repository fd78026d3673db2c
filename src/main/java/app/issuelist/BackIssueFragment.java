/*
 * Shows the detail screen for the single issue whose id arrives in the "issueId" argument, and
 * hands every user action to the host activity. onCreate reads the id, creates the shared item
 * list and postpones the enter transition. onCreateView builds the grid around that list, and
 * onViewCreated fills the screen through reload and populateViews. populateViews looks the page up
 * in PolicyManager and binds the title, cover, summary and chapters. It then picks the two button
 * actions from shelf, download and free state, and adds a section header plus up to one row of
 * featured sub-pages. A configuration change recomputes the column count, swaps in a new layout
 * manager and repopulates.
 */
package app.issuelist;

import app.shelf2.ShelfRepository;
import app.base.FragmentCallbacks;
import app.config.AppConfig;
import app.config.PolicyManager;
import app.core.Navigation;
import app.issue.Issue;
import com.bumptech.glide.load.engine.GlideException;
import app.main.BaseMainActivity;
import app.main.ConfigUtils;
import app.shelf.BaseIssueListFragment;
import com.bumptech.glide.request.target.Target;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import java.util.ArrayList;
import java.util.List;

import jp.co.dalvozo.common.layout.ExtendedExpandableLayout;
import jp.co.dalvozo.newsstand.app.AppApplication;

public class BackIssueFragment extends BaseIssueListFragment {

	/*#FIELDS*/

	private FragmentCallbacks listener;

	/**
	 * Read once in onCreate; used both for the PolicyManager page lookup and for the shelf check
	 * in onViewCreated.
	 */
	private String issueId;

	/**
	 * Column count from ConfigUtils. It sets the grid width, the full-row span of non-featured
	 * items and the cap on featured items in populateViews.
	 */
	private int spanCount;

	/**
	 * Created once in onCreate and handed to IssueAdapter; populateViews clears and refills this
	 * same instance, then notifies the adapter.
	 */
	private List<ListItem> items;
	private IssueAdapter adapter;

	private void populateViews(View contentView) {
		View scrollView = contentView.findViewById(R.id.scrollView);
		// Brings the screen back to the top, since this method also runs again on reload and
		// rotation.
		scrollView.scrollTo(0, 0);

		items.clear();
		AppConfig.Shelves.Shelf page = PolicyManager.getInstance().findPage(issueId);
		// With no page no cover request is made, so the transition postponed in onCreate has to be
		// released here or it would stay pending.
		if (page == null) {
			startPostponedEnterTransition();
		}
		if (page != null) {
			TextView titleView = (TextView) contentView.findViewById(R.id.text_title);
			titleView.setText(page.getTitle());
			ImageView coverView = (ImageView) contentView.findViewById(R.id.image_cover);
			coverView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						// The page is looked up again at click time instead of reusing the page
						// bound above.
						Issue item = PolicyManager.getInstance().findPage(issueId);
						if (item != null) {
							Bundle bundle = new Bundle();
							bundle.putString("parentName", getArguments().getString("parentName"));
							bundle.putString("issueTitle", item.getTitle());
							bundle.putString("url", item.getCoverArtUrl());
							bundle.putString("date", item.getUpdated());
							listener.openDetailActivity(0, bundle, view);
						}
					}
				}
			});

			Point screenSize = Navigation.getScreenSize(getActivity());
			// Width greater than height is treated as landscape, which shows the side spacers.
			if (screenSize.x > screenSize.y) {
				contentView.findViewById(R.id.view_space_left).setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.view_space_right).setVisibility(View.VISIBLE);
			} else {
				contentView.findViewById(R.id.view_space_left).setVisibility(View.GONE);
				contentView.findViewById(R.id.view_space_right).setVisibility(View.GONE);
			}

			ConfigUtils.resizeCover(screenSize.x, screenSize.y, coverView);
			// Either outcome releases the postponed transition. Returning false leaves Glide's
			// normal handling in place, so the drawable or error still reaches coverView.
			AppApplication.getStorageHelper().buildDrawableRequest(page.getCoverArtUrl(), page.getUpdated()).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
					startPostponedEnterTransition();
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
					startPostponedEnterTransition();
					return false;
				}
			}).into(coverView);

			TextView summaryView = (TextView) contentView.findViewById(R.id.text_summary);
			summaryView.setText(page.getSummary());
			TextView descriptionView = (TextView) contentView.findViewById(R.id.text_description);
			descriptionView.setText(page.buildInfoText(getContext()));

			String chapters = page.getDescriptionText();
			// isEmpty covers both null and "", and either one hides the whole chapters block.
			if (TextUtils.isEmpty(chapters)) {
				contentView.findViewById(R.id.layout_chapters).setVisibility(View.GONE);
			} else {
				contentView.findViewById(R.id.layout_chapters).setVisibility(View.VISIBLE);
				TextView chaptersView = (TextView) contentView.findViewById(R.id.text_chapters);
				chaptersView.setText(chapters);
			}

			AppCompatButton trialButton = (AppCompatButton) contentView.findViewById(R.id.button_action_main);
			AppCompatButton purchaseButton = (AppCompatButton) contentView.findViewById(R.id.button_action_sub);
			// Reset to visible because an earlier pass may have hidden it when the download was
			// complete.
			purchaseButton.setVisibility(View.VISIBLE);

			// Three button states follow. On shelf, main reads and sub downloads. Off shelf and
			// free, sub reads and main gets. Otherwise sub opens a trial and main purchases. Each
			// handler forwards the fragment arguments with its own request code.
			if (ShelfRepository.isOnShelf(page.getId())) {
				// 読む
				trialButton.setText(R.string.action_read);
				trialButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.handleRequest(2, getArguments());
						}
					}
				});

				// 書籍を取得し、取得が未完了の場合にのみ [ダウンロード]を表示.
				purchaseButton.setText(R.string.action_download);
				// Once the download is complete, the sub button is hidden rather than left without
				// a handler.
				if (!AppApplication.getDataStore().isComplete(page.getId())) {
					purchaseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.handleRequest(3, getArguments());
							}
						}
					});
				} else {
					purchaseButton.setVisibility(View.GONE);
				}
			} else {
				// not on shelf.
				if (page.isFree()) {
					// 読む
					purchaseButton.setText(R.string.action_read);
					purchaseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.handleRequest(2, getArguments());
							}
						}
					});

					trialButton.setText(R.string.action_get);
					trialButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.handleRequest(5, getArguments());
							}
						}
					});
				} else {
					// 試し読み
					purchaseButton.setText(R.string.action_read_trial);
					purchaseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.handleRequest(1, getArguments());
							}
						}
					});

					// [購入]
					trialButton.setText(R.string.action_purchase);
					trialButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.handleRequest(8, getArguments());
							}
						}
					});
				}
			}

			List<AppConfig.Groups.GroupItem> featureItems = PolicyManager.getInstance().getSortedSubPages(page.getId());
			// For example, with spanCount 3 and 5 sub-pages, count is 3, so one full-width header
			// and 3 featured cells are added: exactly one row. With no sub-pages, no header is
			// added.
			int count = Math.min(spanCount, featureItems.size());
			if (count > 0) {
				items.add(new ListItem(ItemType.Section, page));
				// count is reused as the loop counter, and the loop stops after spanCount items.
				count = 0;
				for (AppConfig.Groups.GroupItem item : featureItems) {
					items.add(new ListItem(ItemType.FeaturedItems, item));
					if (++count >= spanCount) {
						break;
					}
				}
			}

			adapter.setScreenSize(screenSize);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Creates a new instance of the {@link BackIssueFragment}.
	 *
	 * @param args The arguments.
	 * @return Returns a new {@link BackIssueFragment} instance.
	 */
	public static BackIssueFragment newInstance(Bundle args) {
		BackIssueFragment fragment = new BackIssueFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Featured items take one column and every other type spans the full row. The lookup reads
	 * items at layout time, so it must match the list the adapter shows.
	 */
	private GridLayoutManager createLayoutManager() {
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				ItemType type = items.get(position).getType();
				if (ItemType.isFeatured(type.getValue())) {
					return 1;
				}
				return spanCount;
			}
		});
		return layoutManager;
	}

	/*#PUBLIC-METHODS*/

	@Override
	public void reload() {
		// A no-op before the view exists or after it is gone.
		View view = getView();
		if (view != null) {
			populateViews(view);
		}
	}

	/*#ANDROID-CALLBACKS*/

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The listener is only set for a BaseMainActivity host. Otherwise it stays null and every
		// click handler does nothing.
		if (context instanceof BaseMainActivity) {
			listener = (FragmentCallbacks) context;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		View view = getView();
		if (view != null) {
			// Updated before createLayoutManager and populateViews, because both read it.
			spanCount = ConfigUtils.getColumnCount(newConfig);
			RecyclerView listView = (RecyclerView) view.findViewById(R.id.widget_recyclerview);
			listView.setLayoutManager(createLayoutManager());
			populateViews(view);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 共有ボタンは一旦利用しない、、、
		setHasOptionsMenu(true);

		// Depends on arguments having been set, as newInstance does.
		issueId = getArguments().getString("issueId");
		items = new ArrayList<>();

		// カバー画像の読み込みが終わるまで遷移を延期.
		postponeEnterTransition();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.bar_common_share, menu);

		MenuItem item = menu.findItem(R.id.action_share);
		// The share entry is inflated but kept hidden, so the action_share branch below is only
		// reached if something makes it visible.
		item.setVisible(false);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_main_back_issue, container, false);
		// Must be set before createLayoutManager below.
		spanCount = ConfigUtils.getColumnCount(getResources().getConfiguration());
		// The listener is already known here, because onAttach runs before onCreateView.
		adapter = new IssueAdapter(getContext(), items, listener);
		RecyclerView listView = (RecyclerView) contentView.findViewById(R.id.widget_recyclerview);
		listView.setAdapter(adapter);
		listView.setLayoutManager(createLayoutManager());
		listView.setItemAnimator(new DefaultItemAnimator());
		listView.setNestedScrollingEnabled(false);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// Return the content view.
		return contentView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Finishes the activity and runs the reverse shared-element transition.
			android.support.v4.app.ActivityCompat.finishAfterTransition(getActivity());
			return true;
		} else if (itemId == R.id.action_share) {
			if (listener != null) {
				listener.handleRequest(10, getArguments());
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Update the adapter.
		if (adapter != null) {
			// Rebinds existing rows only; the button states are not recomputed here, only in
			// populateViews.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getView() already returns this view at this point, so reload fills it.
		reload();

		final View container = view.findViewById(R.id.layout_expandable);
		ExtendedExpandableLayout expandableLayout = (ExtendedExpandableLayout) container;
		AppCompatButton toggle = (AppCompatButton) view.findViewById(R.id.button_expand_collapse);
		// Starts expanded when the issue is on the shelf or has no sub-items. For example, a paid
		// issue that is not on the shelf and has sub-pages starts collapsed.
		boolean isOpen = (ShelfRepository.isOnShelf(issueId) || !PolicyManager.getInstance().hasItems(issueId));
		ConfigUtils.setupExpandable(expandableLayout, toggle, isOpen);
	}
}
