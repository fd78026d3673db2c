/*
 * Lists SpeechManager's speaker names as radio buttons whose view ids equal their list positions,
 * so a checked id is directly a speaker index. A new pick is applied at once when nothing is
 * playing or paused. Otherwise the parent OptionsDialogFragment is asked to show a message dialog
 * carrying that index, and the speaker stays unchanged here.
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

import java.util.ArrayList;

import app.speech.SpeechManager;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

public class ChoiceListFragment extends Fragment {

    public static final String TAG = "o";

    private RadioGroup choiceGroup;

    public static ChoiceListFragment newInstance() {
        return new ChoiceListFragment();
    }

    // 選択肢を適用します
    protected void applyChoice(int index) {
        SpeechManager.setSpeakerId(index);
        ReaderController rCtrl = ReaderController.getInstance();
        rCtrl.setSpeechSpeaker(index);
    }

    // 選択肢をロードします
    protected void selectSaved() {
        // Button ids are list positions, so the stored speaker id checks the matching button. The
        // change listener then sees an index equal to the current speaker and does nothing.
        choiceGroup.check(SpeechManager.getSpeakerId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.choiceList, container, false);

        choiceGroup = (RadioGroup) view.findViewById(ViewIds.choiceGroup);

        int nowIndex = SpeechManager.getSpeakerId();
        ArrayList<String> names = SpeechManager.getSpeakerNames(getContext());
        // With a null name list the group stays empty and no button is checked.
        if(names != null) {
            for(int i=0; i<names.size(); i++) {
                RadioButton rb = new RadioButton(getContext());
                rb.setLayoutParams(new RelativeLayout.LayoutParams( RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                rb.setText(names.get(i));
                rb.setId(i);
                // For example, with three names and a stored speaker id of 1, the second button
                // starts checked. It is marked before the change listener is registered, so this
                // initial state is not applied again.
                if(i == nowIndex) rb.setChecked(true);
                choiceGroup.addView(rb);
            }
        }
        choiceGroup.invalidate();

        choiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, int checkedId) {
                RadioButton rbt = (RadioButton) group.findViewById(checkedId);
                if(rbt.isChecked() == true) {
                    final int index = checkedId;
                    // Picks equal to the current speaker are skipped; playback state is consulted
                    // only for a real change.
                    if(index != SpeechManager.getSpeakerId()) {
                        boolean noSpeaking = !(SpeechManager.isPlaying() || SpeechManager.isPaused());
                        if(noSpeaking == true) {
                            applyChoice(index);
                        } else {
                            // While speech is playing or paused, the group posts a request to the
                            // parent dialog after 200 ms instead. With a parent of any other type
                            // nothing happens.
                            group.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (getParentFragment() instanceof OptionsDialogFragment) {
                                        Bundle arguments = new Bundle();
                                        arguments.putInt("index", index);
                                        ((OptionsDialogFragment) getParentFragment()).showMessageDialog(222, arguments);
                                    }
                                }
                            }, 200);
                        }
                    }
                }
            }
        });

        return view;
    }

}
