/*
 * Combines a seek bar and a position mark from an inflated layout and keeps them in step. setMax
 * and setProgress forward each value to both views. The wrapped listener shows the mark only while
 * the user drags. setSpine can mirror the whole layout horizontally.
 */
package jp.co.dalvozo.common.widgets.pageselector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ViewIds;

public class MrswPositionSelector extends RelativeLayout {
    private MrswPositionMarkView markView;
    private MrswPositionSeekBar seekBar;
    private boolean spineFlipped = false;

    public MrswPositionSelector(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MrswPositionSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Because attachToRoot is true, the children join this layout and can be found by id right
        // away. The casts throw if those ids name views of other types.
        LayoutInflater.from(getContext()).inflate(LayoutIds.positionSelector, this, true);
        seekBar = (MrswPositionSeekBar) findViewById(ViewIds.positionSeekBar);
        markView = (MrswPositionMarkView) findViewById(ViewIds.positionMarkView);
    }

    /**
     * Replaces any earlier listener on the seek bar. The given listener must be non-null, because
     * every callback invokes it.
     */
    public void setSeekBarListener(int spine, final SeekBar.OnSeekBarChangeListener listener) {
        setSpine(spine);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the listener hears about drag progress; the mark moves only when
                // setProgress is called.
                listener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                markView.setVisibility(View.VISIBLE);
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                markView.setVisibility(View.INVISIBLE);
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    public void setMax(int max) {
        seekBar.setMax(max);
        // Giving both views the same maximum keeps the mark's fraction aligned with the seek bar.
        markView.setMaxValue(max);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Touches are observed on the seek bar, not on this layout.
        seekBar.setOnTouchListener(listener);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
        markView.setCurrentValue(progress);
    }

    // Spine 0 keeps the normal orientation; 1 to 3 mirror the selector horizontally
    public void setSpine(int spine) {
        // Any other spine value leaves the rotation and spineFlipped unchanged.
        switch (spine) {
            case 0:
                setRotationY(0.0f);
                spineFlipped = false;
                break;
            case 1:
            case 2:
            case 3:
                // Rotating 180 degrees about the Y axis mirrors every child, so the mark follows
                // the flipped bar.
                setRotationY(180.0f);
                spineFlipped = true;
                break;
            default:
        }
    }
}
