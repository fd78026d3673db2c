/*
 * Offers three text direction choices as radio buttons and keeps the checked one in step with the
 * ReaderController's composition direction, stored as 0, 1 or 2. The saved value is checked before
 * the change listener exists, so opening the page does not write it back; only later taps do.
 */
package app.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.StringIds;
import jp.co.dalvozo.library.ViewIds;

public class DirectionSettingsFragment extends Fragment {

    public static final String TAG = "n";

    /**
     * Set in onCreateView and read in onViewCreated, so the two callbacks must run in that order,
     * which the fragment lifecycle provides.
     */
    private RadioGroup directionGroup;

    public static DirectionSettingsFragment newInstance() {
        return new DirectionSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.choiceList, container, false);

        // 方向の選択肢を表示
        directionGroup = (RadioGroup) view.findViewById(ViewIds.choiceGroup);
        // Each button takes a fixed id from ViewIds. The switch and the listener below map those
        // ids to 0, 1 and 2 in the order the buttons are added.
        RadioButton rb = new RadioButton(getContext());
        rb.setLayoutParams(new RelativeLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        rb.setText(StringIds.directionFirstChoice);
        rb.setId(ViewIds.directionFirstChoice);
        directionGroup.addView(rb);

        rb = new RadioButton(getContext());
        rb.setLayoutParams(new RelativeLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        rb.setText(StringIds.directionSecondChoice);
        rb.setId(ViewIds.directionSecondChoice);
        directionGroup.addView(rb);

        rb = new RadioButton(getContext());
        rb.setLayoutParams(new RelativeLayout.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        rb.setText(StringIds.directionThirdChoice);
        rb.setId(ViewIds.directionThirdChoice);
        directionGroup.addView(rb);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ReaderController rCtrl = ReaderController.getInstance();
        // Example: a stored direction of 1 checks the second button. Any value outside 0 to 2
        // leaves the group with nothing checked.
        switch(rCtrl.getPreferences().getCompositionDirection()) {
            case 0:
                directionGroup.check(ViewIds.directionFirstChoice);
                break;
            case 1:
                directionGroup.check(ViewIds.directionSecondChoice);
                break;
            case 2:
                directionGroup.check(ViewIds.directionThirdChoice);
                break;
        }

        directionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ReaderController rCtrl = ReaderController.getInstance();
                // Maps the checked id back to the same 0, 1 or 2 index used when loading. A
                // checked id that matches none of the three leaves the setting as it was.
                if(checkedId == ViewIds.directionFirstChoice) {
                    rCtrl.setCompositionDirection(0);
                }
                if(checkedId == ViewIds.directionSecondChoice) {
                    rCtrl.setCompositionDirection(1);
                }
                if(checkedId == ViewIds.directionThirdChoice) {
                    rCtrl.setCompositionDirection(2);
                }
            }
        });
    }

}
