/*
 * Builds a colour page with three theme choices (black on white, white on black, custom) and two
 * palettes, one for character colour and one for background colour. The presets fix both palette
 * selections and show a panel that consumes every touch landing on it; custom hides the panel and
 * restores the saved colours. Palette picks write straight to the ReaderController and trigger a
 * contrast check that shows or cancels a short toast. The saved colour type is checked only after
 * all listeners exist, so restoring it runs through the same listener as a user tap.
 */
package app.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.util2.ColorUtils;
import jp.co.dalvozo.common.widgets.colorpicker.MrswColorPalette;
import jp.co.dalvozo.library.ArrayIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

public class ColorSettingsFragment extends Fragment {

    public static final String TAG = "m";

    private MrswColorPalette foregroundPalette = null;
    private MrswColorPalette backgroundPalette = null;
    private RadioGroup themeGroup;
    private View customPanel;
    /**
     * Holds the latest warning toast so that a later pick with enough contrast can cancel it.
     */
    private Toast toast;

    public static ColorSettingsFragment newInstance() {
        return new ColorSettingsFragment();
    }

    /**
     * Reads both palettes' current selections. When ColorUtils reports too little contrast, it
     * shows a fresh warning toast; otherwise it cancels any earlier warning. It reads both
     * palettes, and in this file it is reached only from their colour listeners.
     */
    private void warnIfSameColor() {
        int foreground = foregroundPalette.getSelectedColor();
        int background = backgroundPalette.getSelectedColor();
        if (ColorUtils.hasEnoughContrast(foreground, background)) {
            if (toast != null) {
                toast.cancel();
            }
        } else {
            toast = Toast.makeText(getContext(), StringIds.sameColorWarning, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.colorSettings, container, false);

        // テーマの表示
        themeGroup = (RadioGroup) view.findViewById(ViewIds.choiceGroup);
        // Each button takes a fixed id from ViewIds so the change listener and the saved-type
        // switch can match it. The order in which the buttons are added is the order in which they
        // are shown.
        RadioButton rb = new RadioButton(getContext());
        rb.setLayoutParams(new RelativeLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        rb.setText(StringIds.colorTypeBlackOnWhite);
        rb.setId(ViewIds.colorTypeBlackOnWhite);
        themeGroup.addView(rb);

        rb = new RadioButton(getContext());
        rb.setLayoutParams(new RelativeLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        rb.setText(StringIds.colorTypeWhiteOnBlack);
        rb.setId(ViewIds.colorTypeWhiteOnBlack);
        themeGroup.addView(rb);

        rb = new RadioButton(getContext());
        rb.setLayoutParams(new RelativeLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        rb.setText(StringIds.colorTypeCustom);
        rb.setId(ViewIds.colorTypeCustom);
        themeGroup.addView(rb);

        // タッチトラップを設定する
        customPanel = view.findViewById(ViewIds.touchBlocker);
        // Returning true marks every touch as handled, so touches that land on the panel go no
        // further.
        customPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ReaderController rCtrl = ReaderController.getInstance();
        // Both palettes offer the same preset colour list, read from the resource array.
        int[] presetColors = getResources().getIntArray(ArrayIds.paletteColors);

        foregroundPalette = (MrswColorPalette) view.findViewById(ViewIds.charColorPalette);
        if(foregroundPalette != null) {
            foregroundPalette.setColors(presetColors);
            foregroundPalette.setOnColorSelectedListener(new MrswColorPalette.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    ReaderController rCtrl = ReaderController.getInstance();
                    // Stores the character colour, then marks it in the palette, then checks
                    // contrast against the background palette's current selection.
                    rCtrl.setCompositionCharColor(color);
                    foregroundPalette.setSelectedColor(color);
                    warnIfSameColor();
                }
            });
        }
        backgroundPalette = (MrswColorPalette) view.findViewById(ViewIds.backColorPalette);
        if(backgroundPalette != null) {
            backgroundPalette.setColors(presetColors);
            backgroundPalette.setOnColorSelectedListener(new MrswColorPalette.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    ReaderController rCtrl = ReaderController.getInstance();
                    rCtrl.setCompositionBackColor(color);
                    backgroundPalette.setSelectedColor(color);
                    warnIfSameColor();
                }
            });
        }

        themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ReaderController rCtrl = ReaderController.getInstance();
                // Colour type values are 0 for black on white, 1 for white on black and 2 for
                // custom, the same values read back in the switch below. The presets select opaque
                // ARGB black 0xff000000 and white 0xffffffff and show the touch panel.
                if(checkedId == ViewIds.colorTypeBlackOnWhite) {
                    rCtrl.setColorType(0);
                    // 白地に黒の配色を設定
                    foregroundPalette.setSelectedColor(0xff000000);
                    backgroundPalette.setSelectedColor(0xffffffff);
                    customPanel.setVisibility(View.VISIBLE);
                }
                if(checkedId == ViewIds.colorTypeWhiteOnBlack) {
                    rCtrl.setColorType(1);
                    // 黒地に白の配色を設定
                    foregroundPalette.setSelectedColor(0xffffffff);
                    backgroundPalette.setSelectedColor(0xff000000);
                    customPanel.setVisibility(View.VISIBLE);
                }
                if(checkedId == ViewIds.colorTypeCustom) {
                    rCtrl.setColorType(2);
                    // Custom reloads the saved colours from preferences and hides the panel so the
                    // palettes can be used.
                    foregroundPalette.setSelectedColor(rCtrl.getPreferences().getCompositionCharColor());
                    backgroundPalette.setSelectedColor(rCtrl.getPreferences().getCompositionBackColor());
                    customPanel.setVisibility(View.GONE);
                }
            }
        });

        // 保存済みの配色タイプを選択する
        switch(rCtrl.getPreferences().getCompositionColorType()) {
            case 0:
                themeGroup.check(ViewIds.colorTypeBlackOnWhite);
                break;
            case 1:
                themeGroup.check(ViewIds.colorTypeWhiteOnBlack);
                break;
            case 2:
                themeGroup.check(ViewIds.colorTypeCustom);
                break;
        }
    }

}
