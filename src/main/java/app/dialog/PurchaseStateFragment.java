/*
 * Builds the subscription status panel of a purchase dialog and wires its rows to actions.
 * onCreateView fills the status text only when PolicyManager reports primary, attaches a store
 * link, a restore action and a digital ID action chosen by DigitalIdAuthHelper.getAuthType(), and
 * keeps the digital ID row in a field. onActivityCreated runs after onCreateView and can then tap
 * that row itself when the arguments ask for it. The restore and digital ID actions reach the
 * parent PurchaseDialogFragment through getParentFragment(), so they do nothing when the fragment
 * is hosted elsewhere.
 */
package app.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.PolicyManager;
import app.core.AppSettings;
import app.issue2.DigitalIdAuthHelper;

import com.SeibundoShinkosha.android.tenmonguide.R;

import dialog.PurchaseDialogFragment;

/**
 * Shows the subscription status and offers store, restore and digital ID actions. The restore and
 * digital ID actions only take effect when the parent fragment is a PurchaseDialogFragment.
 */
public class PurchaseStateFragment extends Fragment
{
    /**
     * Set by onCreateView so that onActivityCreated can trigger the row's click; it stays null
     * until the view is built.
     */
    private View digitalIdLayout = null;

    /**
     * The Bundle may carry an int "fragmentId"; a value of 2 makes the digital ID action fire as
     * soon as the activity is created.
     */
    public static PurchaseStateFragment newInstance(Bundle args)
    {
        PurchaseStateFragment fragment = new PurchaseStateFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_purchase_state, container, false);

        // When this is false, the whole status block is hidden and only the action rows remain.
        if( PolicyManager.getInstance().isPrimary() )
        {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append(this.getString(R.string.subscription_info_status));

            // The subscribed text and the expiration are shown when isSubscriptionUnpurchased()
            // returns true; any other result shows the non-subscribe text with no date.
            if( AppSettings.getInstance().isSubscriptionUnpurchased() )
            {
                stringBuilder.append(this.getString(R.string.subscription_info_status_subscribed));
                stringBuilder.append(AppSettings.getInstance().getSubscriptionExpiration());
            }
            else
            {
                stringBuilder.append(this.getString(R.string.subscription_info_status_non_subscribe));
            }

            ((TextView)view.findViewById(R.id.text_subscription_status)).setText(stringBuilder.toString());

            ((TextView)view.findViewById(R.id.text_purchase_date)).setText(AppSettings.getInstance().getSubscriptionPurchaseDateText());

            // With a default policy the valid-until row is removed instead of being filled.
            if( PolicyManager.getInstance().hasDefault() )
            {
                view.findViewById(R.id.layout_date).setVisibility(View.GONE);
            }
            else
            {
                ((TextView)view.findViewById(R.id.text_valid_until_date)).setText(AppSettings.getInstance().getSubscriptionValidUntilText());
            }

        }
        else
        {
            view.findViewById(R.id.layout_state).setVisibility(View.GONE);
        }

        view.findViewById(R.id.layout_subscription_center).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the Play Store's subscription management page; setPackage limits the
                // intent to the store app, so the link is not offered to a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
                intent.setPackage("com.android.vending");

                startActivity(intent);
            }
        });

        view.findViewById(R.id.layout_restore).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moves the parent dialog to step 1; the instanceof test is false for a null or
                // other parent, so the tap is then ignored.
                if( PurchaseStateFragment.this.getParentFragment() instanceof PurchaseDialogFragment )
                {
                    ((PurchaseDialogFragment)PurchaseStateFragment.this.getParentFragment()).showStep(1);
                }
            }
        });

        this.digitalIdLayout = view.findViewById(R.id.layout_digital_id);

        // Auth type 0 shows page 2 (digital ID), and type 1 calls requestLogin. Any other value
        // hides the row and sets no listener.
        switch (DigitalIdAuthHelper.getAuthType())
        {
            case 0:
            {
                this.digitalIdLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if( PurchaseStateFragment.this.getParentFragment() instanceof PurchaseDialogFragment )
                        {
                            ((PurchaseDialogFragment)PurchaseStateFragment.this.getParentFragment()).showStep(2);
                        }
                    }
                });
                break;
            }

            case 1:
            {
                this.digitalIdLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if( PurchaseStateFragment.this.getParentFragment() instanceof PurchaseDialogFragment )
                        {
                            ((PurchaseDialogFragment)PurchaseStateFragment.this.getParentFragment()).requestLogin();
                        }
                    }
                });
                break;
            }

            case 2:
            default:
            {
                this.digitalIdLayout.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A missing key yields -1, so only an explicit 2 auto-clicks the row. If the auth type hid
        // the row, no listener was set and callOnClick does nothing.
        int fragmentId = this.getArguments().getInt("fragmentId", -1);

        if( fragmentId == 2 && this.digitalIdLayout != null )
        {
            this.digitalIdLayout.callOnClick();
        }
    }
}
