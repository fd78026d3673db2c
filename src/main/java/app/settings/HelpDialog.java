/*
 * Shows a paged help dialog whose pages depend on the "type" argument. onCreateDialog builds
 * pageData from that type, and onCreateView then gives it to PageAdapter, which appends one
 * closing page after the listed ones. The dots and the skip and next buttons follow the selected
 * page. The isTablet flag set in onCreate chooses between a no-title themed style and a width cap.
 * When the view is torn down, the type is sent back to the host callback.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.util2.DisplayUtils;
import jp.co.dalvozo.common.widgets.MrswOverScrollViewPager;
import jp.co.dalvozo.common.widgets.MrswPositionDot;
import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.StyleIds;
import jp.co.dalvozo.library.ViewIds;

public class HelpDialog extends BaseDialogFragment {
    /**
     * Set in onCreate from DisplayUtils.isNormalScreenLowDpi and false until then.
     */
    private boolean isTablet = false;
    /**
     * Kept from onCreateDialog so that onDestroyView can echo it back to the host.
     */
    private int dialogType;
    private ViewPager viewPager;
    private MrswPositionDot positionDot;
    private Button skipButton;
    private Button nextButton;
    /**
     * Built in onCreateDialog; PageAdapter reads it, so it must exist before onCreateView sets the
     * adapter.
     */
    private PageData pageData;

    public static HelpDialog newInstance(Bundle args) {
        HelpDialog fragment = new HelpDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The width is capped only when isTablet is false; the themed case from onCreate is not
        // resized here or in onConfigurationChanged.
        if (!isTablet) {
            // Limit the dialog width
            int dialogMaxWidth = getResources().getDimensionPixelSize(DimenIds.helpDialogWidth);
            applyDialogSize(getDialog(), dialogMaxWidth);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isTablet) {
            // Limit the dialog width
            int dialogMaxWidth = getResources().getDimensionPixelSize(DimenIds.helpDialogWidth);
            applyDialogSize(getDialog(), dialogMaxWidth);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = DisplayUtils.isNormalScreenLowDpi(getContext());
        // True selects the no-title style with the help theme; false keeps the default style and
        // relies on the width cap.
        if (isTablet) {
            final int theme = StyleIds.helpDialogTheme;
            setStyle(DialogFragment.STYLE_NO_TITLE, theme);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Initialize page list
        List<PageItem> items = new ArrayList<>();

        // Fill up the items
        dialogType = getArguments().getInt("type", 0);
        // A missing type reads as 0, which, like any other unlisted value, leaves the list empty,
        // so the pager shows only the closing page. Type 1 gives three pages, or four when color
        // mode is 3 (the extra one first), and type 2 gives two; each count grows by one for the
        // closing page.
        switch (dialogType) {
            case 1:
                if (ReaderController.getInstance().getColorMode() == 3) {
                    items.add(new PageItem(DrawableIds.helpImage3, StringIds.helpTitle3, StringIds.helpText3));
                }
                items.add(new PageItem(DrawableIds.helpImage4, StringIds.helpTitle4, StringIds.helpText4));
                items.add(new PageItem(DrawableIds.helpImage5, StringIds.helpTitle5, StringIds.helpText5));
                items.add(new PageItem(DrawableIds.helpImage6, StringIds.helpTitle6, StringIds.helpText6));
                break;

            case 2:
                items.add(new PageItem(DrawableIds.helpImage1, StringIds.helpTitle1, StringIds.helpText1));
                items.add(new PageItem(DrawableIds.helpImage2, StringIds.helpTitle2, StringIds.helpText2));
                break;
        }

        // The closing page takes its title and button label from this pair rather than from a
        // PageItem.
        final ButtonText buttonText = new ButtonText(StringIds.helpLastPageTitle, StringIds.helpLastPageButton);
        pageData = new PageData(items, buttonText);

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Outside touches are ignored here and back is consumed below, so the buttons wired to
        // dismissListener are the exits this class sets up.
        dialog.setCanceledOnTouchOutside(false);

        // The feature is requested before any content is set on the dialog, as Window requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Consume the back key so that the dialog stays open
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The dialog acts on back at key up, so consuming only ACTION_UP stops the cancel
                // while the down event passes through.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                else
                    return false;
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.helpDialog, container);

        // Set view pager
        PageAdapter pageAdapter = new PageAdapter();

        MrswOverScrollViewPager overScrollViewPager = view.findViewById(ViewIds.helpPager);

        // The wrapper holds the real pager, and the cast expects it to be a ViewPager; the adapter
        // and page listener go on that inner view.
        viewPager = (ViewPager) overScrollViewPager.getOverScrollView();

        viewPager.setAdapter(pageAdapter);

        // Set position dots to indicate the current page
        positionDot = view.findViewById(ViewIds.helpPositionDot);

        positionDot.setCount(pageAdapter.getCount());

        // Set skip button
        skipButton = view.findViewById(ViewIds.skipButton);
        skipButton.setOnClickListener(dismissListener);

        // Set next page button
        nextButton = view.findViewById(ViewIds.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one page forward with animation; ViewPager clamps an index past the end.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });

        // Register the view pager page change listener
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                positionDot.setCurrentPosition(position);
                // The last page is judged from the dot view's child count. If that count is one
                // dot per page, position 2 of 3 hides both buttons and leaves the closing page's
                // own button.
                final boolean isLastPage = position == positionDot.getChildCount() - 1;
                skipButton.setVisibility(isLastPage? View.INVISIBLE : View.VISIBLE);
                nextButton.setVisibility(isLastPage? View.INVISIBLE : View.VISIBLE);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Runs on every teardown of the view, not only after a button press; with no callback
        // nothing is sent.
        if (callback != null) {
            Bundle arguments = new Bundle();
            arguments.putInt("type", dialogType);

            callback.onDialogResult(arguments, Activity.RESULT_OK);
        }

        super.onDestroyView();
    }

    /**
     * pages holds the listed items, and buttons holds the text for the closing page that follows
     * them.
     */
    public static class PageData {
        private List<PageItem> pages;
        private ButtonText buttons;

        public PageData(List<PageItem> pages, ButtonText buttons) {
            this.pages = pages;
            this.buttons = buttons;
        }
    }

    /**
     * Resource ids for one listed page's image, title and body text.
     */
    public static class PageItem {
        private int imageRes;
        private int titleRes;
        private int textRes;

        public PageItem(int imageRes, int titleRes, int textRes) {
            this.imageRes = imageRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
        }
    }

    /**
     * Resource ids for the closing page's title and its button's label.
     */
    public static class ButtonText {
        private int titleRes;
        private int buttonRes;

        public ButtonText(int titleRes, int buttonRes) {
            this.titleRes = titleRes;
            this.buttonRes = buttonRes;
        }
    }

    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The count is one more than the list size to include the closing page, so an empty
            // list still yields one page.
            return pageData.pages.size() + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the page view itself as its key, so an identity check is the
            // match.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions from the list size upward get the closing layout; with two items, position
            // 2 is the closing page.
            int layout = position >= pageData.pages.size()?
                    LayoutIds.helpLastPage : LayoutIds.helpPage;

            // Inflated without a parent so it can be added to the pager container below.
            View view = View.inflate(getContext(), layout, null);

            if (position >= pageData.pages.size()) {
                // Fill the final page
                TextView title = view.findViewById(ViewIds.helpPageTitle);
                title.setText(pageData.buttons.titleRes);

                Button button = view.findViewById(ViewIds.helpCloseButton);
                button.setOnClickListener(dismissListener);
                button.setText(pageData.buttons.buttonRes);
            } else {
                // Fill up the contents of the view page
                PageItem item = getItem(position);

                ImageView image = view.findViewById(ViewIds.helpPageImage);
                image.setImageResource(item.imageRes);

                TextView title  = view.findViewById(ViewIds.helpPageTitle);
                title.setText(item.titleRes);

                TextView text   = view.findViewById(ViewIds.helpPageText);
                text.setText(item.textRes);
            }

            container.addView(view);
            return view;
        }

        public PageItem getItem(int position) {
            // Throws for positions outside the list; instantiateItem only calls it below the list
            // size.
            return pageData.pages.get(position);
        }
    }
}
