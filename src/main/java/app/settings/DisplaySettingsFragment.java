/*
 * Shows the display options: a composition switch, text direction, ruby visibility, line spacing,
 * character spacing and a reset button. The book's page options decide which of these can be used.
 * The direction and ruby sections are hidden when not changeable, and the composition switch is
 * disabled when composition is not enabled. A touch-blocking panel is visible whenever composition
 * is off. Direction and reset open dialogs through a parent ToolbarDialog, and loadSettings
 * refreshes the widgets from the preferences after resetting them.
 */
package app.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.document.BookSettings;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;
import jp.co.dalvozo.library.ViewerPreferences;

public class DisplaySettingsFragment extends Fragment {

    protected static final String TAG = "k";

    private View touchBlocker = null;
    /**
     * This and toggleSwitch stay null when the book does not allow changing direction or ruby,
     * which is why the code that touches them checks for null.
     */
    private TextView fontNameText = null;
    private SwitchCompat toggleSwitch = null;
    private SeekBar spacingBar = null, marginBar = null;
    private TextView spacingValue = null, marginValue = null;

    public static DisplaySettingsFragment newInstance() {
        return new DisplaySettingsFragment();
    }

    // 選択肢をロードします
    protected void loadSettings() {
        // resetPreferences runs first, so the values read below are the ones after the reset. The
        // spacing bars are not null checked, so this must run after onViewCreated. Setting a
        // switch or bar to a new value also fires its listener, which writes that value back to
        // the ReaderController and, for the bars, refreshes the value label.
        ReaderController rCtrl = ReaderController.getInstance();
        rCtrl.resetPreferences();
        if(fontNameText != null) fontNameText.setText(rCtrl.getPreferences().getDirectionLabel(getContext()));
        if(toggleSwitch != null) toggleSwitch.setChecked(rCtrl.getPreferences().isRubyEnabled());
        spacingBar.setProgress(rCtrl.getPreferences().getCompositionLineSpacing());
        marginBar.setProgress(rCtrl.getPreferences().getCompositionCharSpacing());
    }

    // 横書き/縦書き表示を更新します
    protected void updateFontName() {
        // Null when the direction section was hidden, in which case there is no label to refresh.
        if(fontNameText != null) {
            ReaderController rCtrl = ReaderController.getInstance();
            fontNameText.setText(rCtrl.getPreferences().getDirectionLabel(getContext()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.displaySettings, container, false);

        ((TextView) view.findViewById(ViewIds.midRatioText)).setText(String.format("%s", ViewerPreferences.getDefaultMidRatio()));
        ((TextView) view.findViewById(ViewIds.highRatioText)).setText(String.format("%s", ViewerPreferences.getDefaultHighRatio()));
        ((TextView) view.findViewById(ViewIds.zeroRatioText)).setText(String.format("%s", ViewerPreferences.getDefaultZeroRatio()));
        ((TextView) view.findViewById(ViewIds.lowRatioText)).setText(String.format("%s", ViewerPreferences.getDefaultLowRatio()));

        // タッチトラップを設定する
        touchBlocker = view.findViewById(ViewIds.touchBlocker);
        // Consuming every touch keeps touches that land on the blocker from going further.
        touchBlocker.setOnTouchListener(new View.OnTouchListener() {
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
        // rf holds the book's page options; each section below is enabled, shown or hidden
        // according to one of its flags.
        BookSettings.ReadingFlags rf = rCtrl.getReader().getPageOptions();

        final SwitchCompat compSwitch = (SwitchCompat) view.findViewById(ViewIds.compositionSwitch);
        // The switch is restored before its listener is set, so restoring does not write back. The
        // blocker follows the switch: gone when composition is on, visible when it is off.
        if(rf.getEnabled() == true) {
            boolean isEnabled = rCtrl.getPreferences().isJapaneseWithComposition();
            compSwitch.setChecked(isEnabled);
            compSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    ReaderController rCtrl = ReaderController.getInstance();
                    rCtrl.setCompositionEnabled(isChecked);
                    touchBlocker.setVisibility(isChecked ? View.GONE:View.VISIBLE);
                }
            });
            if(isEnabled == true) {
                touchBlocker.setVisibility(View.GONE);
            } else {
                touchBlocker.setVisibility(View.VISIBLE);
            }
        } else {
            // Books without composition get a disabled switch shown as off, and the blocker stays
            // visible.
            compSwitch.setEnabled(false);
            compSwitch.setChecked(false);
            touchBlocker.setVisibility(View.VISIBLE);
        }

        if(rf.getChangeableDirection() == true) {
            // 横書き縦書きを選択
            fontNameText = (TextView) view.findViewById(ViewIds.directionText);
            fontNameText.setText(rCtrl.getPreferences().getDirectionLabel(getContext()));
            // Tapping the row asks the parent ToolbarDialog to show options dialog 611; with any
            // other parent the tap does nothing.
            view.findViewById(ViewIds.directionRow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // オプション表示
                    if(getParentFragment() instanceof ToolbarDialog) {
                        ((ToolbarDialog) getParentFragment()).showOptionsDialog(611);
                    }
                }
            });
        } else {
            // 横書き縦書き選択部分そのものを非表示にする
            view.findViewById(ViewIds.directionContainer).setVisibility(View.GONE);
        }

        if(rf.getChangeableRubyVisibility() == true) {
            // ルビ表示のオン・オフ
            toggleSwitch = (SwitchCompat) view.findViewById(ViewIds.rubySwitch);
            toggleSwitch.setChecked(rCtrl.getPreferences().isRubyEnabled());
            toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ReaderController rCtrl = ReaderController.getInstance();
                    rCtrl.setRubyEnabled(isChecked);
                }
            });
            // The whole row toggles the switch, whose listener then stores the new ruby state.
            view.findViewById(ViewIds.rubyRow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(toggleSwitch != null) toggleSwitch.toggle();
                }
            });
        } else {
            // ルビ選択部分そのものを非表示にする
            view.findViewById(ViewIds.rubyRow).setVisibility(View.GONE);
        }

        // 行間
        spacingBar = (SeekBar) view.findViewById(ViewIds.lineSpacingBar);
        // A max of 4 gives five steps, 0 to 4, and the saved step is set before the listener is
        // added. The label shows the preferences' line spacing value formatted with valueFormat.
        spacingBar.setMax(4);
        spacingBar.setProgress(rCtrl.getPreferences().getCompositionLineSpacing());
        spacingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ReaderController rCtrl = ReaderController.getInstance();
                rCtrl.setCompositionLineSpacing(progress);
                spacingValue.setText(getString(StringIds.valueFormat, rCtrl.getPreferences().getLineSpacingValue()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        spacingValue = (TextView) view.findViewById(ViewIds.lineSpacingText);
        spacingValue.setText(getString(StringIds.valueFormat, rCtrl.getPreferences().getLineSpacingValue()));

        // マージン
        marginBar = (SeekBar) view.findViewById(ViewIds.charSpacingBar);
        // Character spacing uses the same five steps; its listener stores the step through
        // setCharSpacing and refreshes the label from the preferences.
        marginBar.setMax(4);
        marginBar.setProgress(rCtrl.getPreferences().getCompositionCharSpacing());
        marginBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ReaderController rCtrl = ReaderController.getInstance();
                rCtrl.setCharSpacing(progress);
                marginValue.setText(getString(StringIds.valueFormat, rCtrl.getPreferences().getLineSpacingRatio()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        marginValue = (TextView) view.findViewById(ViewIds.charSpacingText);
        marginValue.setText(getString(StringIds.valueFormat, rCtrl.getPreferences().getLineSpacingRatio()));

        // リセットボタン
        ((Button) view.findViewById(ViewIds.resetButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getParentFragment() instanceof ToolbarDialog) {
                    ((ToolbarDialog) getParentFragment()).showAlert(502);
                }
            }
        });
    }

}
