/*
 * Fills the about screen by inflating its layout and setting four text views from the reader
 * controller singleton. These hold the trimmed app id, an info line picked by color mode, a fixed
 * version line and a UID encoded from the platform value. Nothing is kept in fields, so each view
 * creation reads the controller again.
 */
package app.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

public class AboutFragment extends Fragment {
    public final static String TAG = "j";

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReaderController controller = ReaderController.getInstance();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(LayoutIds.aboutFragment, container, false);

        String viewerInformation = "Sampleworks Viewer Library\nCopyright Sampleworks Inc. All rights reserved.";
        // Color modes 3 and 1 replace the default info text; any other mode keeps it.
        switch (controller.getColorMode()) {
            case 3:
                viewerInformation = "MCCatalog+ Viewer (by Sampleworks Inc.)";
                break;

            case 1:
                viewerInformation = "MCMagazine Viewer (by Sampleworks Inc.)";
                break;
        }

        TextView textView = view.findViewById(ViewIds.appIdText);
        textView.setText(controller.getAppId().trim());

        textView = view.findViewById(ViewIds.viewerInfoText);
        textView.setText(viewerInformation);

        textView = view.findViewById(ViewIds.viewerVersionText);
        textView.setText("Viewer Version 3.5.8");

        textView = view.findViewById(ViewIds.uidText);
        textView.setText(MrswMeCLSupporter.encodeUID(controller.getPlatform()));

        return view;
    }
}
