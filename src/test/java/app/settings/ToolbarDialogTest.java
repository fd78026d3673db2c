/*
 * Opens the viewer on a test book that allows recomposition and speech, and opens the settings
 * dialog from drawer item 601. It changes one setting at a time on each tab and inner page, idling
 * the main looper after each page switch or dialog change so the new views exist. It then drops
 * the ViewerPreferences singleton and checks every value through a newly built instance, which
 * proves the changes were stored and not only held in memory.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.dalvozo.common.widgets.colorpicker.MrswColorPalette;
import jp.co.dalvozo.library.MrswActivityMain;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.TestBook;
import jp.co.dalvozo.library.ViewIds;
import jp.co.dalvozo.library.ViewerPreferences;

/**
 * The viewer settings dialog as the drawer opens it (item 601): the page mode, reader settings and
 * toggle tabs, the text page (char size, colour picker 612), the display page (composition,
 * ruby, spacing, direction picker 611) and the font page (the speech page: SpeechReaderTest). Every
 * change is read back from a fresh ViewerPreferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarDialogTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private File base;

    @Before public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        base = folder.newFolder("cache");
        TestBook.write(context, base, "left");
        // a book whose text can be recomposed (page mode tab) and read aloud
        ViewerLaunch.addToIssue(base, "<customComposition enabled=\"true\" changeableDirection=\"true\" changeableRubyVisibility=\"true\"/>\n"
                + "<tts enabled=\"true\" changeableSpeaker=\"true\" defaultSpeaker=\"0\"/>");
    }

    /**
     * The message names the fragment and the id, so a missing view fails at the lookup and not
     * with a later NullPointerException.
     */
    private static View view(Fragment fragment, int id) {
        View view = fragment.getView().findViewById(id);
        assertNotNull(fragment + " " + id, view);
        return view;
    }

    /**
     * setProgress does not call onStopTrackingTouch, so the listener recorded by the shadow is
     * called by hand, as happens when a drag ends.
     */
    private static void stopTracking(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Clearing the static instance makes getInstance build a new object, not return the one the
     * dialog wrote through.
     */
    private static ViewerPreferences stored(Context context) throws Exception {
        Field instance = ViewerPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ViewerPreferences.getInstance(context);
    }

    @Test public void everySettingIsKeptAndReadBack() throws Exception {
        MrswActivityMain main = ViewerLaunch.open(context, base);
        ViewerLaunch.clickDrawer(main, 601);
        ToolbarDialog dialog = (ToolbarDialog) ViewerLaunch.find(main, ToolbarDialog.TAG);
        assertNotNull(dialog);
        assertEquals("Settings", ((Toolbar) view(dialog, ViewIds.toolbar)).getTitle().toString());

        // three tabs: page mode, reader settings, toggles
        ViewPager tabs = (ViewPager) view(dialog, ViewIds.viewIdViewPager);
        assertEquals(3, tabs.getAdapter().getCount());
        view(dialog, ViewIds.viewIdPageMode).performClick();

        tabs.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // The assertions expect progress 5 to be stored as a float alpha of 85.
        stopTracking((SeekBar) view(dialog, ViewIds.viewIdFloatAlphaSeekBar), 5);
        Spinner position = (Spinner) view(dialog, ViewIds.viewIdFloatPositionSpinner);
        // The listener is called directly with position 3, and that value is expected back as the
        // float position.
        position.getOnItemSelectedListener().onItemSelected(position, null, 3, 3);

        tabs.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        // The option check box is only enabled after the main switch row is clicked, so this order
        // is needed for the next click to count.
        view(dialog, ViewIds.viewIdMainSwitchRow).performClick();
        assertTrue(view(dialog, ViewIds.viewIdOptionCheckBox).isEnabled());
        view(dialog, ViewIds.viewIdOptionCheckBox).performClick();

        // page 4 from the page mode tab: character size and the colour picker (612)
        tabs.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        view(dialog, ViewIds.viewIdShowPageFour).performClick();
        ShadowLooper.idleMainLooper();
        // The assertions expect progress 4 to be stored as a character size of 10.
        stopTracking((SeekBar) view(dialog, ViewIds.viewIdLetterSpacingSeekBar), 4);
        view(dialog, ViewIds.viewIdCharFontSetting).performClick();
        ShadowLooper.idleMainLooper();
        OptionsDialogFragment colors = (OptionsDialogFragment) ViewerLaunch.find(main, OptionsDialogFragment.TAG);
        ((RadioGroup) view(colors, ViewIds.choiceGroup)).check(ViewIds.colorTypeCustom);
        MrswColorPalette palette = (MrswColorPalette) view(colors, ViewIds.charColorPalette);
        // The chosen colour is read back from the palette, so the check does not depend on which
        // colour the sixth swatch holds.
        palette.getChildAt(5).performClick();
        int chosen = palette.getSelectedColor();
        // Dismissing and then idling lets the page update its label, which must read "Custom"
        // afterwards.
        colors.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("Custom", ((TextView) view(dialog, ViewIds.viewIdSpacingLabel)).getText().toString());

        // page 1: composition, ruby, line spacing and the direction picker (611)
        view(dialog, ViewIds.viewIdShowPageOne).performClick();
        ShadowLooper.idleMainLooper();
        view(dialog, ViewIds.compositionSwitch).performClick();
        // With composition switched on, the touch blocker is gone and the rows below can take
        // clicks.
        assertEquals(View.GONE, view(dialog, ViewIds.touchBlocker).getVisibility());
        view(dialog, ViewIds.rubyRow).performClick();
        ((SeekBar) view(dialog, ViewIds.lineSpacingBar)).setProgress(3);
        // The direction picker is opened directly by its option id. Its third choice is expected
        // to be stored as direction 2.
        dialog.showOptionsDialog(611);
        ShadowLooper.idleMainLooper();
        OptionsDialogFragment direction = (OptionsDialogFragment) ViewerLaunch.find(main, OptionsDialogFragment.TAG);
        ((RadioGroup) view(direction, ViewIds.choiceGroup)).check(ViewIds.directionThirdChoice);
        direction.dismiss();
        ShadowLooper.idleMainLooper();

        // back to page 4, then page 2: no more font downloads
        dialog.navigateBack();
        ShadowLooper.idleMainLooper();
        view(dialog, ViewIds.viewIdShowPageTwo).performClick();
        ShadowLooper.idleMainLooper();
        // Clicking this row leaves font downloads turned off, as the last assertion expects.
        view(dialog, ViewIds.fontDownloadRow).performClick();

        // everything was written through ReaderController and a fresh instance reads it back
        ViewerPreferences preferences = stored(context);
        assertTrue(preferences.isTextModeZero());
        assertEquals(85, preferences.getFloatAlpha());
        assertEquals(3, preferences.getFloatPosition());
        assertTrue(preferences.isTurningPageOnTap());
        assertEquals(false, preferences.isDisplayTapArea());
        assertEquals(10, preferences.getCharSize());
        assertEquals(2, preferences.getCompositionColorType());
        assertEquals(chosen, preferences.getCompositionCharColor());
        assertTrue(preferences.isJapaneseWithComposition());
        assertEquals(false, preferences.isRubyEnabled());
        assertEquals(3, preferences.getCompositionLineSpacing());
        assertEquals(2, preferences.getCompositionDirection());
        assertEquals(false, preferences.isFontDownloadEnabled());
    }
}
