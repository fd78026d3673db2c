/*
 * Wires the reader screen's top and bottom bars: toolbar, load progress bar, position seek bar,
 * chapter and page labels, and a fading panel that holds a PageStripView. User actions become
 * ChromeListener calls. The owner pushes state back through setPage, setThumbnailPage, setPosition
 * and the label and progress methods. spreadMode is shared by all callbacks and is replaced on
 * each setPage. panelVisible records whether the user pinned the panel with the toggle button,
 * apart from the temporary display while the seek bar is dragged; chromeVisible and
 * chromeAnimating govern sliding the bars in and out.
 */
package jp.co.dalvozo.viewer;

import android.animation.Animator;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util2.ColorUtils;
import jp.co.dalvozo.common.widgets.pageselector.MrswPositionSelector;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

public class ViewerChrome
{
    private final Handler handler = new Handler();
    private final ChromeListener listener;

    private final View topPanel;
    private final Toolbar toolbar;
    private final TextView pageLabel;
    private final TextView chapterLabel;
    private final MrswPositionSelector positionSelector;
    private final PageStripView thumbnailStrip;
    private final View bottomPanel;
    private final ViewGroup thumbPanel;
    private final ImageButton panelToggleButton;
    private final ReaderController library = ReaderController.getInstance();

    /**
     * Read at call time by every callback below, so they follow later setPage updates.
     */
    private boolean spreadMode;
    /**
     * Set to null once hidden; every use checks for null.
     */
    private ProgressBar progressBar;
    private boolean panelVisible = false;
    /**
     * chromeVisible is the target state of the bars; chromeAnimating is true while the bottom
     * bar's slide runs and blocks toggleChrome and animated progress hiding.
     */
    private boolean chromeVisible = true;
    private boolean chromeAnimating = false;

    public ViewerChrome(View rootView, int startPos, int startPage, boolean spreadMode, ChromeListener listener)
    {
        this.listener = listener;
        this.spreadMode = spreadMode;

        topPanel = rootView.findViewById(ViewIds.topBar);

        // 戻るボタンアイコンを代入する
        toolbar = topPanel.findViewById(ViewIds.toolbar);
        toolbar.setNavigationIcon(ColorUtils.loadTintedDrawable(rootView.getContext(), DrawableIds.ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                listener.onNavigationClick();
            }
        });

        progressBar = topPanel.findViewById(ViewIds.progressBar);
        bottomPanel = rootView.findViewById(ViewIds.bottomBar);
        // View.OnTouchListenerを設定しておくことで下の要素が押される事を防止する
        bottomPanel.findViewById(ViewIds.bottomBarBackground).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        thumbPanel = bottomPanel.findViewById(ViewIds.thumbnailPanel);
        // panelVisible is false here, so the panel starts invisible and fully transparent, ready
        // for showPanel's fade-in.
        if (!panelVisible) {
            thumbPanel.setVisibility(View.INVISIBLE);
            thumbPanel.setAlpha(0f);
        }
        ImageButton imgbutton = bottomPanel.findViewById(ViewIds.leadingButton);
        ColorUtils.tintImageButtonDefault(rootView.getContext(), imgbutton);
        imgbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                listener.onLeadingButtonClick();
            }
        });

        final ImageButton platButton = bottomPanel.findViewById(ViewIds.thumbnailButton);
        panelToggleButton = platButton;
        platButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Before showing, the strip is snapped to its current page and an update is posted
                // so visible thumbnails start loading.
                if (panelVisible) {
                    hidePanel();
                    panelVisible = false;
                }
                else {
                    thumbnailStrip.scrollToPage(false);
                    thumbnailStrip.scheduleUpdate();
                    showPanel();
                    panelVisible = true;
                }

                // The tint follows the new pinned state.
                ColorUtils.tintImageButtonByFlag(topPanel.getContext(), panelToggleButton, panelVisible);
            }
        });
        ColorUtils.tintImageButtonByFlag(rootView.getContext(), platButton, panelVisible);

        positionSelector = bottomPanel.findViewById(ViewIds.positionSelector);
        positionSelector.setSeekBarListener(startPos, new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The strip is created after this listener is set, hence the null check; only user
                // drags move the strip highlight.
                if (fromUser && thumbnailStrip != null)
                    thumbnailStrip.setPage(progress, ViewerChrome.this.spreadMode);
            }

            // Shows the panel temporarily during a drag when it is not pinned.
            private Runnable showPanelRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    thumbnailStrip.scrollToPage(false);
                    thumbnailStrip.scheduleUpdate();
                    showPanel();
                }
            };

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Posted through the handler so onStopTrackingTouch can still cancel it.
                if (!panelVisible)
                    handler.post(showPanelRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int pos = seekBar.getProgress();
                // Cancels a show that has not run yet and fades out a temporary panel, leaving a
                // pinned panel open; the position is then reported with the third flag true and
                // the fourth false.
                if (!panelVisible)
                    handler.removeCallbacks(showPanelRunnable);
                if (!panelVisible && thumbPanel.getVisibility() == View.VISIBLE)
                    hidePanel();
                listener.onPageSelected(pos, ViewerChrome.this.spreadMode, true, false);
            }}
        );

        thumbnailStrip = new PageStripView(rootView.getContext(), startPage, new PageEventListener()
        {
            @Override
            public boolean onPageTap(int pageIndex, int posX, int posY)
            {
                // In single-page mode the tap point is resolved to an element index within the
                // tapped page. A negative result means no element is there, and the tap is
                // consumed without a selection. In spread mode the page index is passed on as is.
                if(!ViewerChrome.this.spreadMode) {
                    pageIndex = library.getReader().findElementIndexAt(pageIndex, posX, posY);
                    if(pageIndex <= -1) {
                        return true;
                    }
                }

                listener.onPageSelected(pageIndex, ViewerChrome.this.spreadMode, true, false);
                return true;
            }

            @Override
            public void onPageChanged(int selectedPage)
            {
                // Forwards the thumbnail's notice unchanged.
                listener.onPagePreview(selectedPage);
            }
        });
        thumbPanel.addView(thumbnailStrip, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pageLabel = bottomPanel.findViewById(ViewIds.pageLabel);

        chapterLabel = bottomPanel.findViewById(ViewIds.chapterLabel);
        chapterLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // The tag is the element id stored by updateChapterLabel. It is resolved to an
                // index in the current mode and selected with both flags false, and then the label
                // is hidden.
                String chapterName = (String) view.getTag();
                int index = library.getReader().getIndexOf(chapterName, ViewerChrome.this.spreadMode);
                listener.onPageSelected(index, ViewerChrome.this.spreadMode, false, false);
                updateChapterLabel(-1, false, false);
            }
        });

        // Runs last because it needs positionSelector and pageLabel assigned.
        setPage(startPage, spreadMode);
    }

    /**
     * Fades out only a visible panel; hideAnimatorListener sets INVISIBLE when the fade ends.
     */
    private void hidePanel()
    {
        if(thumbPanel.getVisibility() == View.VISIBLE) {
            thumbPanel.animate().alpha(0f).setDuration(100).setListener(hideAnimatorListener);
        }
    }

    private void showPanel()
    {
        if(thumbPanel.getVisibility() != View.VISIBLE) {
            thumbPanel.setVisibility(View.VISIBLE);
            // setListener(null) detaches hideAnimatorListener, so the end of this fade-in cannot
            // set the panel invisible.
            thumbPanel.animate().alpha(1f).setDuration(100).setListener(null);
        }
    }

    private final Animator.AnimatorListener hideAnimatorListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation) { }

        @Override
        public void onAnimationRepeat(Animator animation) { }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            thumbPanel.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) { }
    };

    /**
     * When the bars are hidden, moves the top bar off screen by its own height without animating.
     */
    public void hideTopPanelInstantly()
    {
        if(!chromeVisible)
            topPanel.setTranslationY(-topPanel.getHeight());
    }

    public Toolbar getToolbar()
    {
        return toolbar;
    }

    public void setPosition(int pos)
    {
        positionSelector.setProgress(pos);
    }

    public void updateProgressBar(int current, int max)
    {
        if(progressBar != null) {
            progressBar.setMax(max);
            progressBar.setProgress(current);
        }
    }

    /**
     * Updates the mode, the seek bar range and the label. The range is the item count minus one,
     * so 10 spreads give positions 0 to 9.
     */
    public void setPage(int pageIndex, boolean spreadMode)
    {
        this.spreadMode = spreadMode;
        int max = library.getReader().getCount(spreadMode) - 1;
        positionSelector.setMax(max);
        setPosition(pageIndex);
        updatePageLabel(pageIndex, spreadMode);
    }

    /**
     * With showLabel, the text uses the element index plus one as the chapter number, and the
     * element id is stored as the tag for the click handler; otherwise the label is removed from
     * layout.
     */
    public void updateChapterLabel(int pageIndex, boolean spreadMode, boolean showLabel)
    {
        if (showLabel) {
            chapterLabel.setVisibility(View.VISIBLE);
            String albumName = library.getReader().getElementId(pageIndex, spreadMode);
            int number = library.getReader().getElementIndex(albumName) + 1;
            String text = topPanel.getResources().getString(StringIds.chapterNumber, number);
            chapterLabel.setText(text);
            chapterLabel.setTag(albumName);
        }
        else {
            chapterLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the bar out only when animation is asked for and the bars are not sliding; otherwise
     * it hides at once. Both paths end with the bar GONE and the field null, so later progress
     * updates are ignored.
     */
    public void hideProgressBar(boolean animation)
    {
        if (!chromeAnimating && animation && progressBar != null) {
            progressBar.animate().alpha(0f).setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        progressBar = null;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) { }
            });
        }

        else if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar = null;
        }

    }

    /**
     * Slides the top bar up and the bottom bar down by their heights; only the bottom animation
     * carries chromeAnimatorListener. onChromeHidden is called even when the bars were already
     * hidden.
     */
    public void hideChrome()
    {
        if(chromeVisible) {
            chromeVisible = false;
            topPanel.animate().translationY(-topPanel.getHeight());
            bottomPanel.animate().translationY(bottomPanel.getHeight()).setListener(chromeAnimatorListener);
        }
        listener.onChromeHidden();
    }

    public void refreshThumbnail(int pageIndex)
    {
        thumbnailStrip.refreshThumbnail(pageIndex);
    }

    public void updatePageLabel(int pageIndex, boolean spreadMode)
    {
        pageLabel.setText(library.getReader().getPageNumberLabel(topPanel.getContext(), pageIndex, spreadMode, " - "));
    }

    public void setThumbnailPage(int pageIndex, boolean spreadMode)
    {
        thumbnailStrip.setPage(pageIndex, spreadMode);
    }

    public boolean isChromeVisible()
    {
        return chromeVisible;
    }

    /**
     * Makes both bars visible before sliding them back to zero offset, since a finished hide left
     * them INVISIBLE.
     */
    public void showChrome()
    {
        chromeVisible = true;
        topPanel.setVisibility(View.VISIBLE);
        topPanel.animate().translationY(0f);
        bottomPanel.setVisibility(View.VISIBLE);
        bottomPanel.animate().translationY(0f).setListener(chromeAnimatorListener);
        listener.onChromeShown();
    }

    /**
     * Ignored while a slide is in progress.
     */
    public void toggleChrome()
    {
        if (!chromeAnimating) {
            if(chromeVisible) {
                hideChrome();
            } else {
                showChrome();
            }
        }
    }
    
    /**
     * Tracks the bottom bar's slide. When it ends in the hidden state, both bars turn INVISIBLE; a
     * cancel only clears the flag.
     */
    private final Animator.AnimatorListener chromeAnimatorListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation)
        {
            chromeAnimating = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) { }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            chromeAnimating = false;
            if(!chromeVisible) {
                topPanel.setVisibility(View.INVISIBLE);
                bottomPanel.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
            chromeAnimating = false;
        }
    };

    /**
     * Callbacks to the screen owner; onPageSelected carries the index, the mode in effect and two
     * flags.
     */
    public interface ChromeListener
    {
        void onChromeHidden();

        void onLeadingButtonClick();

        void onPagePreview(int previewIndex);

        void onNavigationClick();

        void onPageSelected(int pageIndex, boolean spreadMode, boolean navigate, boolean animate);

        void onChromeShown();
    }
}
