/*
 * Builds the help screen as a list of collapsible sections and links, hiding the sections that the
 * current policy and settings do not apply to. onCreateView decides which sections stay visible.
 * onViewCreated wires each title: section titles flip a stored expanded flag through
 * toggleSection, while other titles push a cached WidgetHelpFragment, EulaFragment or
 * LicenseFragment, show the about dialog, or open a URL in a custom tab. updateSectionIndicator
 * re-applies the flags each time the view is rebuilt, so the arrows and visibility match them.
 */
package app.help;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.main.ConfigUtils;
import app.core.AppSettings;
import app.core.Navigation;
import app.config.PolicyManager;
import app.config.AppConfig;
import dialog.AboutThisAppDialog;

import com.SeibundoShinkosha.android.tenmonguide.R;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.feature.help.HelpActivity;

public class HelpFragment extends Fragment {

	public static HelpFragment newInstance() {
		return new HelpFragment();
	}
	
	/**
	 * There is one expanded flag per collapsible section. They are reset only in onCreate, so they
	 * outlive a rebuilt view and are re-applied by updateSectionIndicator.
	 */
	private boolean freeSubscriptionExpanded;
	private boolean subscriptionExpanded;
	private boolean singlePurchaseExpanded;
	private boolean purchaseInfoExpanded;
	private boolean widgetExpanded;
	private boolean appShortcutExpanded;

	/**
	 * Each child fragment is created on the first tap and reused on later taps, so each child
	 * screen is built at most once per HelpFragment instance.
	 */
	private WidgetHelpFragment widgetFragment;
	private EulaFragment eulaFragment;
	private LicenseFragment licenseFragment;

	/**
	 * Takes the state from before the tap and inverts it on screen; the caller flips the flag
	 * afterwards. Example: with false, the arrow becomes expand-less and the layout is shown, then
	 * the flag turns true. It does nothing when the view is gone.
	 */
	private void toggleSection(int textViewId, int expandableLayouId, boolean isExpanded) {
		if (getView() != null) {
			final View viewLayout = getView().findViewById(expandableLayouId);
			if (isExpanded) {
				((TextView)getView().findViewById(textViewId)).setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_action_expand_more, 0, 0, 0);
				ConfigUtils.hide(viewLayout);
			} else {
				((TextView)getView().findViewById(textViewId)).setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_action_expand_less, 0, 0, 0);
				ConfigUtils.show(viewLayout);
			}
		}
	}

	/**
	 * Unlike toggleSection, this draws the given state as it is: true makes the layout visible
	 * with the expand-less arrow, and false makes it gone with the expand-more arrow.
	 */
	private void updateSectionIndicator(int textViewId, int expandableLayouId, boolean isExpanded) {
		if (getView() != null) {
			final View viewLayout = getView().findViewById(expandableLayouId);
			if (isExpanded) {
				viewLayout.setVisibility(View.VISIBLE);
				((TextView)getView().findViewById(textViewId)).setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_action_expand_less, 0, 0, 0);
			} else {
				viewLayout.setVisibility(View.GONE);
				((TextView)getView().findViewById(textViewId)).setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_action_expand_more, 0, 0, 0);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every section starts collapsed for a new fragment.
		freeSubscriptionExpanded = false;
		subscriptionExpanded = false;
		singlePurchaseExpanded = false;
		purchaseInfoExpanded = false;
		widgetExpanded = false;
		appShortcutExpanded = false;
		
		if (getActivity() != null && getActivity() instanceof HelpActivity) {
			((HelpActivity)getActivity()).setActionBarTitle(getString(R.string.feature_help));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed for onPrepareOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		final View root = inflater.inflate(R.layout.fragment_activity_help, container, false);

		// Primary with a default hides the paid subscription section and keeps the free one;
		// primary without a default does the reverse; otherwise both subscription sections and the
		// widget section are hidden.
		if (PolicyManager.getInstance().isPrimary()) {
			if (PolicyManager.getInstance().hasDefault()) {
				root.findViewById(R.id.layout_subscription).setVisibility(View.GONE);
			} else {
				root.findViewById(R.id.layout_free_subscription).setVisibility(View.GONE);
			}
		} else {
			root.findViewById(R.id.layout_subscription).setVisibility(View.GONE);
			root.findViewById(R.id.layout_free_subscription).setVisibility(View.GONE);
			root.findViewById(R.id.layout_widget).setVisibility(View.GONE);
		}

		((TextView)root.findViewById(R.id.text_help_subscription_cancellation)).setMovementMethod(LinkMovementMethod.getInstance());

		// Single purchase help is kept only when hasContent(true) reports content.
		if (!PolicyManager.getInstance().hasContent(true)) {
			root.findViewById(R.id.layout_single_purchase).setVisibility(View.GONE);
		}

		// The app shortcut section is hidden in every case.
		root.findViewById(R.id.layout_app_shortcut).setVisibility(View.GONE);

		if (!AppSettings.getInstance().isSubscriptionAccountEnabled()) {
			root.findViewById(R.id.layout_digital_id).setVisibility(View.GONE);
		}

		// The privacy policy, asct and extra link rows are hidden when their URL is empty;
		// onViewCreated attaches their click handlers under the same test.
		if (TextUtils.isEmpty(PolicyManager.getInstance().getPrivacyPolicyUrl())) {
			root.findViewById(R.id.layout_privacy_policy).setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(PolicyManager.getInstance().getAsctUrl())) {
			root.findViewById(R.id.layout_asct).setVisibility(View.GONE);
		}

		final AppConfig.Link link = PolicyManager.getInstance().getSettings();
		// A null link is treated the same as an empty URL.
		if (link == null || TextUtils.isEmpty(link.getUrl())) {
			root.findViewById(R.id.layout_ex_link).setVisibility(View.GONE);
		}

		return root;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// findItem returns null if the menu lacks this item, so the host's menu must include
		// action_go_store.
		menu.findItem(R.id.action_go_store).setVisible(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		view.findViewById(R.id.text_title_free_subscription).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSection(v.getId(), R.id.expandable_layout_free_subscription, freeSubscriptionExpanded);
				// The flag is flipped only after toggleSection, which needs the old value.
				freeSubscriptionExpanded = (freeSubscriptionExpanded) ? false : true;
			}
		});
		// Applied right after wiring so that a rebuilt view shows the stored state; on first
		// creation every flag is false, so each section starts gone.
		updateSectionIndicator(R.id.text_title_free_subscription, R.id.expandable_layout_free_subscription, freeSubscriptionExpanded);
		
		view.findViewById(R.id.text_title_subscription).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSection(v.getId(), R.id.expandable_layout_subscription, subscriptionExpanded);
				subscriptionExpanded = (subscriptionExpanded) ? false : true;
			}
		});
		updateSectionIndicator(R.id.text_title_subscription, R.id.expandable_layout_subscription, subscriptionExpanded);
		
		view.findViewById(R.id.text_title_single_purchase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSection(v.getId(), R.id.expandable_layout_single_purchase, singlePurchaseExpanded);
				singlePurchaseExpanded = (singlePurchaseExpanded) ? false : true;
			}
		});
		updateSectionIndicator(R.id.text_title_single_purchase, R.id.expandable_layout_single_purchase, singlePurchaseExpanded);
		
		view.findViewById(R.id.text_title_purchase_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSection(v.getId(), R.id.layout_purchase_info, purchaseInfoExpanded);
				purchaseInfoExpanded = (purchaseInfoExpanded) ? false : true;
			}
		});
		updateSectionIndicator(R.id.text_title_purchase_info, R.id.layout_purchase_info, purchaseInfoExpanded);
		
		view.findViewById(R.id.text_title_widget).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSection(v.getId(), R.id.expandable_layout_widget, widgetExpanded);
				widgetExpanded = (widgetExpanded) ? false : true;
			}
		});
		updateSectionIndicator(R.id.text_title_widget, R.id.expandable_layout_widget, widgetExpanded);
		
		view.findViewById(R.id.text_title_how_to_add_widgets).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (widgetFragment == null) {
					widgetFragment = WidgetHelpFragment.newInstance();
				}
				Navigation.replaceFragment(getFragmentManager(), widgetFragment, WidgetHelpFragment.FRAGMENT_TAG);
			}
		});
		
		view.findViewById(R.id.text_title_app_shortcut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSection(v.getId(), R.id.expandable_layout_app_shortcut, appShortcutExpanded);
				appShortcutExpanded = (appShortcutExpanded) ? false : true;
			}
		});
		updateSectionIndicator(R.id.text_title_app_shortcut, R.id.expandable_layout_app_shortcut, appShortcutExpanded);
		
		view.findViewById(R.id.text_title_about_this_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutThisAppDialog.newInstance().show(getFragmentManager(), "DialogAboutThisApp");
			}
		});
		
		view.findViewById(R.id.text_title_eula).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// EulaFragment uses the localized text value as its download URL, so that screen
				// opens only when the value is non-empty; otherwise a short toast appears.
				if (!TextUtils.isEmpty(PolicyManager.getInstance().getLocalizedText())) {
					if (eulaFragment == null) {
						Bundle args = new Bundle();
						// showButton false makes EulaFragment hide its agree button and rely on
						// the home item instead.
						args.putBoolean("showButton", false);
						eulaFragment = EulaFragment.newInstance(args);
					}
					Navigation.replaceFragment(getFragmentManager(), eulaFragment, "EulaFragment");
				} else {
					AppApplication.showToast("not exist EULA.", Toast.LENGTH_SHORT);
				}
			}
		});
		
		view.findViewById(R.id.text_title_license).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (licenseFragment == null) {
					licenseFragment = LicenseFragment.newInstance();
				}
				Navigation.replaceFragment(getFragmentManager(), licenseFragment, LicenseFragment.FRAGMENT_TAG);
			}
		});

		// The anonymous listener captures this final value and parses it into a Uri only when
		// tapped.
		final String privacyPolicyUrl = PolicyManager.getInstance().getPrivacyPolicyUrl();
		if (!TextUtils.isEmpty(privacyPolicyUrl)) {
			view.findViewById(R.id.text_title_privacy_policy).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Uri url = Uri.parse(privacyPolicyUrl);
					Navigation.openCustomTab(getContext(), url);
				}
			});
		}
		
		final String asctUrl = PolicyManager.getInstance().getAsctUrl();
		if (!TextUtils.isEmpty(asctUrl)) {
			view.findViewById(R.id.text_title_asct).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Uri url = Uri.parse(asctUrl);
					Navigation.openCustomTab(getContext(), url);
				}
			});
		}
		
		final AppConfig.Link link = PolicyManager.getInstance().getSettings();
		if (link != null && !TextUtils.isEmpty(link.getUrl())) {
			TextView exLink = (TextView)view.findViewById(R.id.text_title_ex_link);
			// The row text comes from the link label, and the URL is read from the link again on
			// each tap.
			exLink.setText(link.getLabel());
			exLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Uri url = Uri.parse(link.getUrl());
					Navigation.openCustomTab(getContext(), url);
				}
			});
		}

		view.findViewById(R.id.text_title_google_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store address comes from a string resource and opens in a custom tab, like
				// the other links.
				final Uri googlePlay = Uri.parse(getString(R.string.help_google_play_url));
				Navigation.openCustomTab(getContext(), googlePlay);
			}
		});
	}
}
