/*
 * Declares a seek bar type with no added behavior over AppCompatSeekBar. Its two-argument
 * constructor passes the platform seekBarStyle default attribute.
 */
package jp.co.dalvozo.common.widgets.pageselector;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

public class MrswPositionSeekBar extends AppCompatSeekBar {
    public MrswPositionSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MrswPositionSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
