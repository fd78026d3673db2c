/*
 * Builds the purchase panel for the issue named by the "issueId" argument, with sections for
 * subscriptions, a single-issue purchase, restoring earlier purchases and digital ID entry. Each
 * section is shown or hidden according to PolicyManager, the issue's dates and product ID, whether
 * the issue is already on the shelf, and the digital ID auth type. Purchase clicks go to the host
 * activity as a UserSession, captured in onAttach. Restore, digital ID and free-download clicks go
 * to the parent PurchaseDialogFragment and are ignored when the parent is of any other type.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.config.AppConfig;
import app.config.PolicyManager;
import app.download.BillingHelper;
import app.issue.Issue;
import app.issue2.DigitalIdAuthHelper;
import app.shelf2.ShelfRepository;
import app.util.DateTimeUtils;
import common.UserSession;
import dialog.PurchaseDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PurchaseActionDialog extends Fragment {
    /**
     * Null unless the host context implements UserSession; each purchase click checks it, so
     * clicks do nothing without such a host.
     */
    private UserSession listener = null;

    public static PurchaseActionDialog newInstance(Bundle arguments) {
        PurchaseActionDialog fragment = new PurchaseActionDialog();
        fragment.setArguments(arguments);
        return fragment;
    }

    // サブスクリプションの購入ボタンを作成する
    private List<AppCompatButton> createPurchaseButtons() {
        // Creates one styled button per product, in the map's insertion order, and returns an
        // empty list when the map is null or every product is skipped.
        List<AppCompatButton> list = new ArrayList<AppCompatButton>();

        PolicyManager policyManager = PolicyManager.getInstance();
        int padding = getResources().getDimensionPixelSize(R.dimen.button_purchase_padding);

        LinkedHashMap<String, AppConfig.Products.Product> products = policyManager.getItems();
        if (products != null) {
            for (final AppConfig.Products.Product item : products.values()) {
                final String productId = item.getProductId();
                final String expireDate = item.getExpiration();
                // Products without an expiration are skipped, as are those for which
                // isWithinPeriod is true.
                if (expireDate == null)
                    continue;
                if (policyManager.isWithinPeriod(expireDate))
                    continue;

                // The style comes from the purchaseButtonStyle theme attribute, and the same
                // padding dimension is used on all four sides.
                AppCompatButton b = new AppCompatButton(getContext(), null, R.attr.purchaseButtonStyle);
                b.setPadding(padding, padding, padding, padding);

                // Unlimited products show only the title and optional description, with no price,
                // and pass the expiration on click.
                if (item.isUnlimited()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(item.getTitle());
                    if (!TextUtils.isEmpty(item.getDescription()))
                        sb.append("(").append(item.getDescription()).append(")");
                    b.setText(sb.toString());

                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null)
                                listener.onSubscriptionRequested(productId, expireDate);
                        }
                    });
                } else {
                    // An empty billing price shows a placeholder string, and a click then passes
                    // null instead of the expiration.
                    String priceText = BillingHelper.getPrice(productId);
                    if (TextUtils.isEmpty(priceText)) {
                        priceText = getString(R.string.annotation_empty);

                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null)
                                    listener.onSubscriptionRequested(productId, null);
                            }
                        });
                    } else {
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null)
                                    listener.onSubscriptionRequested(productId, expireDate);
                            }
                        });
                    }

                    // Label example: title "Monthly", description "auto" and price "$1" give
                    // "Monthly(auto) $1"; an empty description drops the parentheses.
                    StringBuilder sb = new StringBuilder();
                    sb.append(item.getTitle());
                    if (!TextUtils.isEmpty(item.getDescription()))
                        sb.append("(").append(item.getDescription()).append(")");
                    sb.append(" ").append(priceText);

                    b.setText(sb.toString());
                }

                list.add(b);
            }
        }

        return list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context != null) {
            if (context instanceof UserSession) {
                listener = (UserSession) context;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_purchase_action, container, false);

        PolicyManager policyManager = PolicyManager.getInstance();
        Bundle extras = getArguments();
        // The arguments bundle is read without a null check, so it must be set through
        // newInstance.
        final String issueId = extras.getString("issueId");

        View subscriptionLayout = view.findViewById(R.id.layout_subscription);
        // The subscription section appears only when the policy has a date and the issue is
        // selected; otherwise the whole section is hidden.
        if (policyManager.hasDate() && policyManager.isSelected(issueId)) {
            LinearLayout priceLayout = subscriptionLayout.findViewById(R.id.layout_subscription_price);

            // One LayoutParams object, with margins equal to the button padding, is shared by
            // every view added to the price layout.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = getResources().getDimensionPixelSize(R.dimen.button_purchase_padding);
            lp.setMargins(margin, margin, margin, margin);

            List<AppCompatButton> buttonList = createPurchaseButtons();
            // With no buttons, a centered message takes their place; which message depends on
            // whether the user is already subscribed.
            if (buttonList.isEmpty()) {
                TextView t = new TextView(getContext());
                if (PolicyManager.getInstance().isSubscribed())
                    t.setText(getString(R.string.message_subscription_subscribed5));
                else
                    t.setText(getString(R.string.message_subscription_subscribed3));
                t.setGravity(Gravity.CENTER_HORIZONTAL);
                priceLayout.addView(t, lp);
            } else {
                for (AppCompatButton b : buttonList) {
                    priceLayout.addView(b, lp);
                }
            }
        } else {
            subscriptionLayout.setVisibility(View.GONE);
        }

        // 単号購入
        View singlePurchaseLayout = view.findViewById(R.id.layout_single_purchase);
        Issue issue = policyManager.findAnyPage(issueId);
        // Single purchase is offered only when the issue exists, has a Google Play product ID, has
        // an enable date already past and a disable date still ahead, and is not on the shelf;
        // failing any one of these hides the section.
        if (!(issue != null && !TextUtils.isEmpty(issue.getGooglePlayProductId()) && DateTimeUtils.isPast(issue.getEnableDate()) && DateTimeUtils.isFuture(issue.getDisableDate()) && !ShelfRepository.isOnShelf(issue.getId()))) {
            singlePurchaseLayout.setVisibility(View.GONE);
        } else {
            // Captured as final for the click listener: free issues skip billing and ask the
            // parent to complete the download, while paid ones go to the host through
            // onPurchaseRequested.
            final boolean isFree = issue.isFree();

            Button priceButton = (Button) singlePurchaseLayout.findViewById(R.id.text_price);
            priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFree) {
                        if (getParentFragment() instanceof PurchaseDialogFragment) {
                            ((PurchaseDialogFragment) getParentFragment()).completeDownload(issueId);
                        }
                    } else {
                        if (listener != null)
                            listener.onPurchaseRequested(issueId);
                    }
                }
            });
            if (isFree)
                priceButton.setText(R.string.annotation_free);
            else
                priceButton.setText(issue.getPriceText());
        }

        // 前回の購入履歴の復元
        View restoreLayout = view.findViewById(R.id.layout_restore);
        // Restoring moves the parent dialog to step 1.
        restoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getParentFragment() instanceof PurchaseDialogFragment) {
                    ((PurchaseDialogFragment) getParentFragment()).showStep(1);
                }
            }
        });

        // DigitalId
        switch (DigitalIdAuthHelper.getAuthType()) {
            // Auth type 0 moves the parent dialog to step 2.
            case 0:
                view.findViewById(R.id.layout_digital_id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getParentFragment() instanceof PurchaseDialogFragment) {
                            ((PurchaseDialogFragment) getParentFragment()).showStep(2);
                        }
                    }
                });
                break;
            // Auth type 1 starts the parent's login flow instead of a step change.
            case 1:
                view.findViewById(R.id.layout_digital_id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getParentFragment() instanceof PurchaseDialogFragment) {
                            ((PurchaseDialogFragment) getParentFragment()).requestLogin();
                        }
                    }
                });
                break;
            // Any other auth type hides the digital ID entry.
            default:
                view.findViewById(R.id.layout_digital_id).setVisibility(View.GONE);
                break;
        }

        return view;
    }
}
