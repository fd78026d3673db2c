/*
 * Manages extra font downloading. A switch stores whether downloads are enabled and, when turned
 * on, starts a download after a delay; a delete button asks the parent ToolbarDialog to show alert
 * 501. deleteFontData and startDownload wrap the MrswFontManager calls. The saved flag is restored
 * before the listener is set, so opening the page neither stores it again nor starts a download.
 */
package app.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;
import app.util2.ColorUtils;
import jp.co.dalvozo.mecl.font.MrswFontManager;

public class FontDownloadFragment extends Fragment {

    protected static final String TAG = "l";

    /**
     * Assigned in onViewCreated; the row click handler checks it for null.
     */
    SwitchCompat downloadSwitch = null;

    public static FontDownloadFragment newInstance() {
        return new FontDownloadFragment();
    }

    // フォントデータを削除します
    protected void deleteFontData() {
        MrswFontManager.deleteAllDownloadFontData(getContext(), true);
    }

    // フォント追加ダウンロードを開始します
    protected void startDownload() {
        MrswFontManager.tryExecuteDownload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fontSettings, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ReaderController rCtrl = ReaderController.getInstance();

        // 追加フォントダウンロードの有無
        downloadSwitch = (SwitchCompat) view.findViewById(ViewIds.fontDownloadSwitch);

        boolean isOn = rCtrl.getPreferences().isFontDownloadEnabled();
        downloadSwitch.setChecked(isOn);

        downloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final ReaderController rCtrl = ReaderController.getInstance();
                if(isChecked == true) {
                    // The Handler binds to the looper of the thread running this listener, the UI
                    // thread, so startDownload runs there after rCtrl.longAnimTime milliseconds.
                    // Turning the switch off schedules nothing and does not cancel a download
                    // already posted.
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startDownload();
                        }
                    }, rCtrl.longAnimTime);
                }
                // The flag is saved at once for either state, before any posted download starts.
                rCtrl.setFontDownloadEnabled(isChecked);
            }
        });
        view.findViewById(ViewIds.fontDownloadRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the switch, which runs the listener above.
                if(downloadSwitch != null) downloadSwitch.toggle();
            }
        });

        Button btn = (Button) view.findViewById(ViewIds.fontDeleteButton);
        // The tap does not delete anything here; it only asks the parent ToolbarDialog for alert
        // 501 and does nothing under another parent.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getParentFragment() instanceof ToolbarDialog) {
                    ((ToolbarDialog) getParentFragment()).showAlert(501);
                }
            }
        });
        // The arrow icon is tinted with ColorUtils' default and placed as the button's right-hand
        // drawable at its intrinsic size.
        Drawable backArrow = ContextCompat.getDrawable(getContext(), DrawableIds.arrowIcon);
        ColorUtils.tintDrawableDefault(getContext(), backArrow);
        btn.setCompoundDrawablesWithIntrinsicBounds(null, null, backArrow, null);
    }

}
