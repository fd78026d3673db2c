/*
 * Keeps the viewer's settings in memory and mirrors them to one SharedPreferences file. The
 * constructor loads each field from its stored key, usually the uppercased form of a camel-case
 * name, and otherwise falls back to a built-in default; getInstance() builds the single instance
 * once. Each setter updates its field and, only when its persist argument is true, writes the key
 * through one shared Editor and commits. ReaderController passes false in restricted mode. Derived
 * getters turn the raw values into ARGB colours, spacing ratios, pixel offsets and localized
 * labels.
 */
package jp.co.dalvozo.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

public class ViewerPreferences {

    private static final String preferencesName;
    private static final String defaultTweetId;
    private static final String defaultTweetScreenName;
    private static final String defaultTweetAvatarUrl;

    private static ViewerPreferences instance;
    /**
     * Static, but every construction sets it from the integer resource before charSize is loaded;
     * resetSettings() restores charSize to it.
     */
    private static int defaultCharSize;

    private SharedPreferences prefs;
    /**
     * One Editor is made in the constructor and shared by every setter. Each commit() also writes
     * any other puts still pending on it.
     */
    private SharedPreferences.Editor editor;
    private boolean turningPageOnTap;
    private boolean quickViewEnabled;
    private boolean tutorialStartUp;
    private boolean tutorialEdit;
    private int textMode;
    private boolean fontDownloadEnabled;
    private boolean compositionSettingsEnabled;
    private int compositionDirection;
    /**
     * Stored as an int: 1 means ruby on, as isRubyEnabled() checks, and setCompositionRuby() maps
     * true to 1 and false to 0.
     */
    private int compositionRuby;
    private int compositionLineSpacing;
    private int compositionCharSpacing;
    /**
     * 1 selects black and 2 a custom colour built from the back colour. Any other value falls back
     * to white in getCompositionColor() and getColorTypeLabel().
     */
    private int compositionColorType;
    private int compositionCharColor;
    private int compositionBackColor;
    /**
     * Treated as a percentage when scaled by *255/100, so the default 95 gives alpha 242 after
     * integer division. The range is not enforced.
     */
    private int floatAlpha;
    /**
     * 0 means no fixed position; only then does parseFloatPosition() map a position word to a
     * number.
     */
    private int floatPosition;
    private boolean displayTapArea;
    private boolean verticalScroll;
    private float speechPlaybackRate;
    private int speechSpeaker;
    private boolean speechHighlightEnabled;
    private boolean speechViewerAutoPlayEnabled;
    private boolean audioLooping;
    private int audioReplaySec;
    private float audioPlaybackRate;
    private int charSize;

    /**
     * Each field first gets its default and is then overwritten by the stored value, using the
     * same default as the fallback in most cases.
     */
    private ViewerPreferences(Context context) {
        this.prefs = null;
        this.editor = null;
        this.turningPageOnTap = false;
        this.quickViewEnabled = true;
        this.tutorialStartUp = false;
        this.tutorialEdit = false;
        this.textMode = 1;
        this.fontDownloadEnabled = true;
        this.compositionSettingsEnabled = false;
        this.compositionDirection = 0;
        this.compositionRuby = 1;
        this.compositionLineSpacing = 0;
        this.compositionCharSpacing = 0;
        this.compositionColorType = 0;
        this.floatAlpha = 95;
        this.floatPosition = 0;
        this.displayTapArea = true;
        this.verticalScroll = false;
        this.speechPlaybackRate = 0.0f;
        this.speechSpeaker = -1;
        this.speechHighlightEnabled = false;
        this.speechViewerAutoPlayEnabled = true;
        this.audioLooping = false;
        this.audioReplaySec = 3;
        this.audioPlaybackRate = 1.0f;
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        this.prefs = context.getSharedPreferences(preferencesName, 0);
        this.editor = this.prefs.edit();

        // Keys are uppercased before use, so "TutorialStartUp" is stored as "TUTORIALSTARTUP".
        // Each matching setter applies the same transform, or its write would land under a
        // different key.
        this.tutorialStartUp = this.prefs.getBoolean("TutorialStartUp".toUpperCase(), false);
        this.tutorialEdit = this.prefs.getBoolean("TutorialEdit".toUpperCase(), false);
        this.prefs.getBoolean("TutorialTweet".toUpperCase(), false);
        this.textMode = this.prefs.getInt("TextMode".toUpperCase(), 1);
        // Read before charSize so that it can serve as charSize's fallback on a first run.
        defaultCharSize = context.getResources().getInteger(IntegerIds.defaultCharSize);
        this.charSize = this.prefs.getInt("CharSize".toUpperCase(), defaultCharSize);
        this.fontDownloadEnabled = this.prefs.getBoolean("mFontDownloadSettingsEnabled".toUpperCase(), true);
        this.compositionSettingsEnabled = this.prefs.getBoolean("CompositionSettingsEnabled".toUpperCase(), false);
        this.compositionDirection = this.prefs.getInt("CompositionDirection".toUpperCase(), 0);
        this.compositionRuby = this.prefs.getInt("CompositionRuby".toUpperCase(), 1);
        this.compositionLineSpacing = this.prefs.getInt("CompositionLineSpacing".toUpperCase(), 0);
        this.compositionCharSpacing = this.prefs.getInt("CompositionCharSpacing".toUpperCase(), 0);
        this.compositionColorType = this.prefs.getInt("CompositionColorType".toUpperCase(), 0);
        // -16777216 is 0xFF000000, opaque black in Android ARGB ints; the -1 default below is
        // 0xFFFFFFFF, opaque white.
        this.compositionCharColor = this.prefs.getInt("CompositionCharColor".toUpperCase(), -16777216);
        this.compositionBackColor = this.prefs.getInt("CompositionBackColor".toUpperCase(), -1);
        this.floatAlpha = this.prefs.getInt("FloatAlpha".toUpperCase(), 95);
        this.floatPosition = this.prefs.getInt("FloatPosition".toUpperCase(), 0);
        this.turningPageOnTap = this.prefs.getBoolean("TurningPageOnTapEnabled".toUpperCase(), false);
        this.displayTapArea = this.prefs.getBoolean("DisplayTapArea".toUpperCase(), true);
        this.speechPlaybackRate = this.prefs.getFloat("SpeechPlaybackRate".toUpperCase(), 0.0f);
        this.speechSpeaker = this.prefs.getInt("SpeechSpeaker".toUpperCase(), -1);
        this.speechHighlightEnabled = this.prefs.getBoolean("SpeechHighlightEnabled".toUpperCase(), false);
        this.audioLooping = this.prefs.getBoolean("AudioIsLooping".toUpperCase(), false);
        this.audioReplaySec = this.prefs.getInt("AudioReplaySec".toUpperCase(), 3);
        this.audioPlaybackRate = this.prefs.getFloat("AudioPlaybackRate".toUpperCase(), 1.0f);
        this.prefs.getBoolean("TweetEnabled".toUpperCase(), true);
        this.prefs.getString("TweetMortweetId", defaultTweetId);
        this.prefs.getString("TweetScreenName", defaultTweetScreenName);
        this.prefs.getString("TweetAvatarUrl", defaultTweetAvatarUrl);
        this.verticalScroll = this.prefs.getBoolean("VerticalScrollEnabled".toUpperCase(), false);
        // These two keys are used exactly as written, without uppercasing, and their setters use
        // the same raw names.
        this.quickViewEnabled = this.prefs.getBoolean("QuickViewEnabled", true);
        this.speechViewerAutoPlayEnabled = this.prefs.getBoolean("SpeechViewerAutoPlayEnabled", true);
    }

    /**
     * The method lock and the inner block both lock the class, so only one instance is ever built.
     * The context passed on the first call is the one used, and later contexts are ignored.
     */
    public static synchronized ViewerPreferences getInstance(Context context) {
        synchronized (ViewerPreferences.class) {
            if (instance == null) {
                instance = new ViewerPreferences(context);
            }
            ViewerPreferences result = instance;
            return result;
        }
    }

    /**
     * Shared by setCompositionRuby(); it writes the int form under the same uppercased key the
     * constructor reads.
     */
    private void applyRuby(int ruby, boolean persist) {
        this.compositionRuby = ruby;
        if (persist) {
            this.editor.putInt("CompositionRuby".toUpperCase(), this.compositionRuby);
            this.editor.commit();
        }
    }

    /**
     * These four ratio helpers return fixed constants and are never stored or changed.
     */
    public static float getDefaultLowRatio() {
        return 0.4f;
    }

    public static float getDefaultZeroRatio() {
        return 0.0f;
    }

    public static float getDefaultHighRatio() {
        return 0.9f;
    }

    public static float getDefaultMidRatio() {
        return 0.5f;
    }

    public void setSpeechPlaybackRate(float rate, boolean persist) {
        this.speechPlaybackRate = rate;
        if (persist) {
            this.editor.putFloat("SpeechPlaybackRate".toUpperCase(), this.speechPlaybackRate);
            // commit() writes to storage synchronously on the calling thread, unlike apply().
            this.editor.commit();
        }
    }

    public void setCompositionBackColor(int color, boolean persist) {
        this.compositionBackColor = color;
        if (persist) {
            this.editor.putInt("CompositionBackColor".toUpperCase(), this.compositionBackColor);
            this.editor.commit();
        }
    }

    /**
     * Keeps no tweet values in memory; with persist true it writes the three defaults, and with
     * persist false, as resetSettings() passes, nothing changes.
     */
    public void clearTweetInfo(boolean persist) {
        String tweetId = defaultTweetId;
        String tweetScreenName = defaultTweetScreenName;
        String tweetAvatarUrl = defaultTweetAvatarUrl;
        if (persist) {
            this.editor.putString("TweetMortweetId", tweetId);
            this.editor.putString("TweetScreenName", tweetScreenName);
            this.editor.putString("TweetAvatarUrl", tweetAvatarUrl);
            this.editor.commit();
        }
    }

    public void setCompositionRuby(boolean enabled, boolean persist) {
        // Maps true to 1 and false to 0, the values isRubyEnabled() compares against.
        applyRuby(enabled ? 1 : 0, persist);
    }

    public boolean isFontDownloadEnabled() {
        return this.fontDownloadEnabled;
    }

    public void setCompositionCharColor(int color, boolean persist) {
        this.compositionCharColor = color;
        if (persist) {
            this.editor.putInt("CompositionCharColor".toUpperCase(), this.compositionCharColor);
            this.editor.commit();
        }
    }

    public void setDisplayTapArea(boolean display, boolean persist) {
        this.displayTapArea = display;
        if (persist) {
            this.editor.putBoolean("DisplayTapArea".toUpperCase(), this.displayTapArea);
            this.editor.commit();
        }
    }

    public boolean isQuickViewEnabled() {
        return this.quickViewEnabled;
    }

    public void setCompositionCharSpacing(int spacing, boolean persist) {
        this.compositionCharSpacing = spacing;
        if (persist) {
            this.editor.putInt("CompositionCharSpacing".toUpperCase(), this.compositionCharSpacing);
            this.editor.commit();
        }
    }

    public void setCompositionSettingsEnabled(boolean enabled, boolean persist) {
        this.compositionSettingsEnabled = enabled;
        if (persist) {
            this.editor.putBoolean("CompositionSettingsEnabled".toUpperCase(), this.compositionSettingsEnabled);
            this.editor.commit();
        }
    }

    public boolean isSpeechHighlightEnabled() {
        return this.speechHighlightEnabled;
    }

    public void setCompositionColorType(int type, boolean persist) {
        this.compositionColorType = type;
        if (persist) {
            this.editor.putInt("CompositionColorType".toUpperCase(), this.compositionColorType);
            this.editor.commit();
        }
    }

    public void setFontDownloadEnabled(boolean enabled, boolean persist) {
        this.fontDownloadEnabled = enabled;
        if (persist) {
            this.editor.putBoolean("mFontDownloadSettingsEnabled".toUpperCase(), this.fontDownloadEnabled);
            this.editor.commit();
        }
    }

    public boolean isSpeechViewerAutoPlayEnabled() {
        return this.speechViewerAutoPlayEnabled;
    }

    public void setCompositionDirection(int direction, boolean persist) {
        this.compositionDirection = direction;
        if (persist) {
            this.editor.putInt("CompositionDirection".toUpperCase(), this.compositionDirection);
            this.editor.commit();
        }
    }

    public void setQuickViewEnabled(boolean enabled, boolean persist) {
        this.quickViewEnabled = enabled;
        if (persist) {
            this.editor.putBoolean("QuickViewEnabled", this.quickViewEnabled);
            this.editor.commit();
        }
    }

    public boolean isTurningPageOnTap() {
        return this.turningPageOnTap;
    }

    public void setCompositionLineSpacing(int spacing, boolean persist) {
        this.compositionLineSpacing = spacing;
        if (persist) {
            this.editor.putInt("CompositionLineSpacing".toUpperCase(), this.compositionLineSpacing);
            this.editor.commit();
        }
    }

    public void setSpeechHighlightEnabled(boolean enabled, boolean persist) {
        this.speechHighlightEnabled = enabled;
        if (persist) {
            this.editor.putBoolean("SpeechHighlightEnabled".toUpperCase(), this.speechHighlightEnabled);
            this.editor.commit();
        }
    }

    public boolean isReserved() {
        return false;
    }

    public float getAudioPlaybackRate() {
        return this.audioPlaybackRate;
    }

    public void setSpeechViewerAutoPlay(boolean enabled, boolean persist) {
        this.speechViewerAutoPlayEnabled = enabled;
        if (persist) {
            this.editor.putBoolean("SpeechViewerAutoPlayEnabled", this.speechViewerAutoPlayEnabled);
            this.editor.commit();
        }
    }

    public int getAudioReplaySec() {
        return this.audioReplaySec;
    }

    public void setFloatAlpha(int alpha, boolean persist) {
        this.floatAlpha = alpha;
        if (persist) {
            this.editor.putInt("FloatAlpha".toUpperCase(), this.floatAlpha);
            this.editor.commit();
        }
    }

    public int getFloatAlpha() {
        return this.floatAlpha;
    }

    public void setTurningPageOnTap(boolean enabled, boolean persist) {
        this.turningPageOnTap = enabled;
        if (persist) {
            this.editor.putBoolean("TurningPageOnTapEnabled".toUpperCase(), this.turningPageOnTap);
            this.editor.commit();
        }
    }

    public int getFloatBackground() {
        // Opaque-white base with the float alpha applied: floatAlpha 95 gives Color.argb(242, 255,
        // 255, 255).
        return Color.argb(getFloatAlpha() * 255 / 100, 255, 255, 255);
    }

    public int getCharSize() {
        return this.charSize;
    }

    public int getFloatPosition() {
        return this.floatPosition;
    }

    public void setFloatPosition(int position, boolean persist) {
        this.floatPosition = position;
        if (persist) {
            this.editor.putInt("FloatPosition".toUpperCase(), this.floatPosition);
            this.editor.commit();
        }
    }

    /**
     * Alpha always comes from floatAlpha. Type 1 gives black, type 2 takes the RGB bytes of the
     * back colour and drops its own alpha, and anything else gives white.
     */
    public int getCompositionColor() {
        if (getCompositionColorType() == 1) {
            return Color.argb(getFloatAlpha() * 255 / 100, 0, 0, 0);
        }
        if (getCompositionColorType() == 2) {
            int backColor = getCompositionBackColor();
            // Example: back colour 0xFF336699 with floatAlpha 95 gives argb(242, 0x33, 0x66,
            // 0x99).
            return Color.argb(getFloatAlpha() * 255 / 100, backColor >> 16 & 0xFF, backColor >> 8 & 0xFF, backColor >> 0 & 0xFF);
        }
        return Color.argb(getFloatAlpha() * 255 / 100, 255, 255, 255);
    }

    public void setVerticalScroll(boolean enabled, boolean persist) {
        this.verticalScroll = enabled;
        if (persist) {
            this.editor.putBoolean("VerticalScrollEnabled".toUpperCase(), this.verticalScroll);
            this.editor.commit();
        }
    }

    public boolean isVerticalScroll() {
        return this.verticalScroll;
    }

    public float getSpeechPlaybackRate() {
        return this.speechPlaybackRate;
    }

    public int getCompositionBackColor() {
        return this.compositionBackColor;
    }

    public int getSpeechSpeaker() {
        return this.speechSpeaker;
    }

    public void setSpeechSpeaker(int speaker, boolean persist) {
        this.speechSpeaker = speaker;
        if (persist) {
            this.editor.putInt("SpeechSpeaker".toUpperCase(), this.speechSpeaker);
            this.editor.commit();
        }
    }

    public boolean isColorTypeCustom() {
        return getCompositionColorType() == 2;
    }

    public void setTutorialEdit(boolean shown, boolean persist) {
        this.tutorialEdit = shown;
        if (persist) {
            this.editor.putBoolean("TutorialEdit".toUpperCase(), shown);
            this.editor.commit();
        }
    }

    /**
     * True only for exactly 0, although getDirectionLabel() shows the horizontal label for any
     * value other than 1 or 2.
     */
    public boolean isHorizontalDirection() {
        return getCompositionDirection() == 0;
    }

    public int getCompositionCharColor() {
        return this.compositionCharColor;
    }

    public boolean isDisplayTapArea() {
        return this.displayTapArea;
    }

    public void setTextMode(int mode, boolean persist) {
        this.textMode = mode;
        if (persist) {
            this.editor.putInt("TextMode".toUpperCase(), this.textMode);
            this.editor.commit();
        }
    }

    public boolean isAudioLooping() {
        return this.audioLooping;
    }

    public void setTutorialStartUp(boolean shown, boolean persist) {
        this.tutorialStartUp = shown;
        if (persist) {
            this.editor.putBoolean("TutorialStartUp".toUpperCase(), shown);
            this.editor.commit();
        }
    }

    public boolean isColorTypeBlack() {
        return getCompositionColorType() == 1;
    }

    /**
     * Divides the character spacing by 10, so 3 gives 0.3 and -2 gives -0.2.
     */
    public float getLineSpacingRatio() {
        return (getCompositionCharSpacing() + 0) / 10.0f;
    }

    /**
     * Text mode is an int; these three checks test for exactly 0, 1 and 2, and 1 is the default.
     */
    public boolean isTextModeZero() {
        return this.textMode == 0;
    }

    public boolean isTextModeOne() {
        return this.textMode == 1;
    }

    public boolean isTextModeTwo() {
        return this.textMode == 2;
    }

    public int getCompositionCharSpacing() {
        return this.compositionCharSpacing;
    }

    public boolean isRubyEnabled() {
        return getCompositionRuby() == 1;
    }

    public int getCompositionColorType() {
        return this.compositionColorType;
    }

    public boolean isTutorialEdit() {
        return this.tutorialEdit;
    }

    public int getCompositionDirection() {
        return this.compositionDirection;
    }

    public boolean isTutorialStartUp() {
        return this.tutorialStartUp;
    }

    /**
     * Shifts the direction down by one: 0 gives -1, 1 gives 0 and 2 gives 1.
     */
    public int getDirectionIndex() {
        return getCompositionDirection() - 1;
    }

    /**
     * Changes memory only, since both helper calls pass false, so the stored values stay until a
     * persisting setter writes them. Colour type, char and back colours and speech auto-play are
     * left unchanged.
     */
    public void resetSettings() {
        this.tutorialStartUp = false;
        this.tutorialEdit = false;
        this.textMode = 1;
        this.charSize = defaultCharSize;
        this.fontDownloadEnabled = true;
        this.compositionSettingsEnabled = false;
        resetComposition(false);
        this.floatAlpha = 95;
        this.floatPosition = 0;
        this.turningPageOnTap = false;
        this.displayTapArea = true;
        this.verticalScroll = false;
        this.speechPlaybackRate = 0.0f;
        this.speechSpeaker = -1;
        this.speechHighlightEnabled = false;
        this.audioLooping = false;
        this.audioReplaySec = 3;
        this.audioPlaybackRate = 1.0f;
        clearTweetInfo(false);
        this.quickViewEnabled = true;
    }

    /**
     * Adds a fixed 15 to the line spacing: 0 gives 15 and 3 gives 18.
     */
    public int getLineSpacingPixels() {
        return getCompositionLineSpacing() + 5 + 10;
    }

    public int parseFloatPosition(String position) {
        // A stored non-zero position wins over the word: stored 2 returns 2 for any input. With
        // stored 0, "top" gives 4, "right" gives 7 and an unknown word gives 0. The word must not
        // be null in that case.
        int i = getFloatPosition();
        if (i == 0) {
            if (position.equals("popup")) {
                i = 1;
            } else if (position.equals("inline")) {
                i = 2;
            } else if (position.equals("center")) {
                i = 3;
            } else if (position.equals("left")) {
                i = 6;
            } else if (position.equals("right")) {
                i = 7;
            } else if ((position.equals("upper")) || (position.equals("top"))) {
                i = 4;
            } else if ((position.equals("lower")) || (position.equals("bottom"))) {
                i = 5;
            }
        }
        return i;
    }

    /**
     * Shifts by 5 and divides by 10: spacing 0 gives 0.5 and spacing 5 gives 1.0.
     */
    public float getLineSpacingValue() {
        return (getCompositionLineSpacing() + 5) / 10.0f;
    }

    public String getColorTypeLabel(Context context) {
        // 2 and 1 have their own labels; every other value, including 0, gets the white label.
        switch (getCompositionColorType()) {
            case 2:
                return context.getString(StringIds.colorTypeCustomLabel);
            case 1:
                return context.getString(StringIds.colorTypeBlackLabel);
        }
        return context.getString(StringIds.colorTypeWhiteLabel);
    }

    public void setAudioPlaybackRate(float rate, boolean persist) {
        this.audioPlaybackRate = rate;
        if (persist) {
            this.editor.putFloat("AudioPlaybackRate".toUpperCase(), this.audioPlaybackRate);
            this.editor.commit();
        }
    }

    public void setCharSize(int size, boolean persist) {
        this.charSize = size;
        if (persist) {
            this.editor.putInt("CharSize".toUpperCase(), this.charSize);
            this.editor.commit();
        }
    }

    public int getCompositionLineSpacing() {
        return this.compositionLineSpacing;
    }

    /**
     * Touches only the four layout fields, not the colour fields. With persist true, the four puts
     * share one commit so they are written together.
     */
    public void resetComposition(boolean persist) {
        this.compositionDirection = 0;
        this.compositionRuby = 1;
        this.compositionLineSpacing = 0;
        this.compositionCharSpacing = 0;
        if (persist) {
            this.editor.putInt("CompositionDirection".toUpperCase(), this.compositionDirection);
            this.editor.putInt("CompositionRuby".toUpperCase(), this.compositionRuby);
            this.editor.putInt("CompositionLineSpacing".toUpperCase(), this.compositionLineSpacing);
            this.editor.putInt("CompositionCharSpacing".toUpperCase(), this.compositionCharSpacing);
            this.editor.commit();
        }
    }

    public int getCompositionRuby() {
        return this.compositionRuby;
    }

    public void setAudioLooping(boolean looping, boolean persist) {
        this.audioLooping = looping;
        if (persist) {
            this.editor.putBoolean("AudioIsLooping".toUpperCase(), this.audioLooping);
            this.editor.commit();
        }
    }

    /**
     * Adds a fixed 10 to the character spacing: 0 gives 10 and -2 gives 8.
     */
    public int getCharSpacingPixels() {
        return getCompositionCharSpacing() + 0 + 10;
    }

    public boolean isJapaneseWithComposition() {
        // Requires ReaderController.create() to have run, because getInstance() is dereferenced
        // directly. An empty or "ja" language counts as Japanese, as in ReaderController's
        // constructor.
        String str = ReaderController.getInstance().getLanguage();
        return (TextUtils.isEmpty(str) || (str.equals("ja"))) && (this.compositionSettingsEnabled);
    }

    public String getDirectionLabel(Context context) {
        // 1 gives the vertical label and 2 the alternate label; any other value, 0 included, gives
        // the horizontal label.
        switch (getCompositionDirection()) {
            case 2:
                return context.getString(StringIds.directionAlternateLabel);
            case 1:
                return context.getString(StringIds.directionVerticalLabel);
        }
        return context.getString(StringIds.directionHorizontalLabel);
    }

    static {
        preferencesName = null;
        defaultTweetId = null;
        defaultTweetScreenName = null;
        defaultTweetAvatarUrl = null;
    }
}
