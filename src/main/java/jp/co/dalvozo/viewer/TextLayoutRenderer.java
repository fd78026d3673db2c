/*
 * Wraps and draws the text captions of a page's text media items inside their mapped regions.
 * layoutCaptions fetches each item's readable text through a lazily created MeCL instance and
 * breaks it into lines that fit the region, putting an ellipsis on a truncated last line. It
 * stores each line's position as a fraction of the region's size in the caller's map. drawCaptions
 * then reads that map and paints a white box, at the given alpha, with the lines in black at the
 * current zoom. Both methods lock the shared static Paint, which also guards the shared RectF, and
 * release frees the MeCL instance so the next layout rebuilds it.
 */
package jp.co.dalvozo.viewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.document.ContentInfo;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.MeCLTables;
import app.book.MediaModes;

public class TextLayoutRenderer {

    /**
     * One wrapped caption line. Its offsets are fractions of the region's width and height rather
     * than pixels, so they stay valid when drawCaptions maps the region again at another scale.
     * Layout always sets xFraction to 0.
     */
    public static class TextLine {
        public char[] chars;

        public float xFraction;
        public float yFraction;

        public TextLine(char[] chars, float xFrac, float yFrac) {
            this.chars = chars;
            this.xFraction = xFrac;
            this.yFraction = yFrac;
        }
    }

    /**
     * Both public methods do all their work inside synchronized blocks on this object, so the
     * static bounds rect is used by one thread at a time.
     */
    private static final Paint textPaint = new Paint();
    private static final RectF bounds = new RectF();
    /**
     * Created on demand by getMeCl and cleared by release or by a failed initialization.
     */
    private static MeCL meCl = null;
    private static boolean useZoomScale = true;

    /**
     * Adds an entry to outLines for each text item that has none yet. Font size is 13.333334 ×
     * density × current view scale, times fontScale when useZoomScale is set. For example, density
     * 2, scale 1 and fontScale 1 give 26.67 px, with a line height of 33.33 px.
     */
    public static void layoutCaptions(float density, float fontScale, Map<MediaModes, List<TextLine>> outLines, PageView pageView) {
        ReaderController controller = ReaderController.getInstance();
        synchronized (textPaint) {
            List<MediaModes> pageItems = pageView.pageItems;
            if (pageItems == null) return;

            float viewScale = pageView.getCurrentScale();

            float fontSize = getFontSize() * density * viewScale;
            if (useZoomScale)
                fontSize *= fontScale;

            float lineHeight = 1.25f * fontSize;

            textPaint.reset();
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(fontSize);

            float[] ellipsisWidth = new float[1];
            // Width of the ellipsis character, kept free when choosing where a truncated last line
            // is cut.
            textPaint.getTextWidths(new String(new char[]{0x2026}), ellipsisWidth);

            Rect mediaRect = new Rect();

            for (MediaModes media : pageItems) {
                if (media == null || !isTextItem(media)) continue;
                // An existing entry means this item is already laid out, so outLines acts as a
                // cache across calls.
                if (outLines.get(media) != null) continue;

                ContentInfo.PageInfo.PageObject pageObject = controller.getReader().findFirstItem(media.getAssetId());
                String readableText = null;
                if (pageObject != null) {
                    // Equal start and end values yield an empty string; otherwise both offsets are
                    // passed to getReadableText shifted by 2.
                    int start = controller.getReader().getByteOrIdValue(media.getAssetId(), media.getRangeId());
                    int end = controller.getReader().getByteValue(media.getAssetId(), media.getRangeId());

                    MeCL mecl = getMeCl();
                    // The MeCL instance is shared, so it is locked while its data source is
                    // switched and read. Any exception leaves readableText null, and the item then
                    // gets no map entry, so a later call tries it again.
                    if (mecl != null) synchronized (mecl) {
                        try {
                            mecl.setDataSourceMag(pageObject.getId());
                            if (start == end) readableText = "";
                            else readableText = mecl.getReadableText(start + 2, end + 2, false, null);
                        } catch (Exception ignored) {}
                    }
                }
                if (readableText == null) continue;

                List<TextLine> lines = new ArrayList<>();
                // The list goes into the map before it is filled, so text that yields no lines
                // still records an empty list and is not fetched again.
                outLines.put(media, lines);

                pageView.mapRect(mediaRect, media.getRegionRect());
                RectF textBounds = bounds;
                textBounds.set(mediaRect.left, mediaRect.top, mediaRect.right, mediaRect.bottom);
                // Wrapping uses the region after it is lifted to at least one font size tall,
                // matching what drawCaptions draws.
                expandToMinHeight(textBounds, fontSize);
                float rectWidth = textBounds.width();
                float rectHeight = textBounds.height();

                int textLength = readableText.length();
                char[] srcChars = new char[textLength];
                readableText.getChars(0, textLength, srcChars, 0);

                float[] charWidths = new float[textLength];
                textPaint.getTextWidths(readableText, charWidths);

                float lineTopY = 0;
                int processedText = 0;
                int lineCount = 0;
                int breakPos = -1;

                // The first line is always attempted, even in a region shorter than the font. Each
                // later line needs its top plus the font size to stay within the height.
                while (processedText < textLength && (lineCount == 0 || lineTopY + fontSize < rectHeight)) {
                    int line = lineCount + 1;
                    // true when no further line fits below this one
                    boolean latinLastLine = lineTopY + lineHeight + fontSize >= rectHeight;

                    // Ends up as the last index at which the line so far plus an ellipsis still
                    // fits. The truncated last line is cut there.
                    int currentPosLine = processedText;
                    float lineWidth = 0;
                    int word = currentPosLine;

                    while (word < textLength) {
                        char currentChar = srcChars[word];
                        // A newline forces a break. It is included as the last char of the line
                        // and is consumed with it.
                        if (currentChar == '\n') {
                            breakPos = word;
                            break;
                        }
                        if (lineWidth + ellipsisWidth[0] < rectWidth) {
                            currentPosLine = word;
                        }
                        lineWidth += charWidths[word];
                        // space may overflow to next line
                        if (currentChar != ' ' && lineWidth >= rectWidth) {
                            // On overflow, the line breaks hard just before the overflowing char
                            // only when this line has found no break point yet or it is the last
                            // line. Otherwise the earlier break opportunity is kept.
                            if (processedText > breakPos || latinLastLine) breakPos = word - 1;
                            break;
                        }
                        // Records a break opportunity after this char whenever canBreakBetween
                        // allows a break before the next one.
                        if (word < textLength - 1) {
                            char nextCh = srcChars[word + 1];
                            if (canBreakBetween(currentChar, nextCh))
                                breakPos = word;
                        }
                        word++;
                    }

                    // The scan reached the end of the text, so the rest of the text fits and ends
                    // this line.
                    if (word == textLength) breakPos = textLength - 1;
                    // On the last line, with text still left, the line is cut at currentPosLine
                    // and an ellipsis is appended. For example, processedText 10 and
                    // currentPosLine 17 copy chars 10–16, giving an 8-char line with the ellipsis
                    // at index 7.
                    boolean trimUnfinishedWord = latinLastLine && breakPos != textLength - 1 && currentPosLine >= processedText;
                    char[] lineChars;
                    // When neither case applies, this slot adds no line but still advances
                    // lineTopY, so the height check eventually ends the loop.
                    if (processedText <= breakPos || trimUnfinishedWord) {
                        if (trimUnfinishedWord) {
                            int ellipsisLen = (currentPosLine - processedText) + 1;
                            lineChars = new char[ellipsisLen];
                            System.arraycopy(srcChars, processedText, lineChars, 0, ellipsisLen - 1);
                            lineChars[ellipsisLen - 1] = (char) 0x2026;
                        } else {
                            int len = (breakPos - processedText) + 1;
                            lineChars = new char[len];
                            System.arraycopy(srcChars, processedText, lineChars, 0, len);
                        }
                        lines.add(new TextLine(lineChars, 0, (lineTopY / rectHeight)));
                        processedText = breakPos + 1;
                    }
                    lineTopY += lineHeight;
                    lineCount = line;
                }

                // Centers the block vertically. With 3 line slots, fontSize 20, lineHeight 25 and
                // a rect height of 100, the total is 70, and 30 / 2 / 100 = 0.15 is added to every
                // yFraction.
                float totalHeight = (lineCount - 1) * lineHeight + fontSize;
                float verticalPadding = (rectHeight - totalHeight) / 2 / rectHeight;
                for (TextLine textLine : lines) {
                    textLine.yFraction += verticalPadding;
                }
            }
        }
    }

    /**
     * Every text item gets the translucent white box. Lines are drawn only for items that have a
     * map entry, so items not yet laid out show an empty box.
     */
    public static void drawCaptions(Canvas canvas, float density, float fontScale, PageView pageView, Map<MediaModes, List<TextLine>> lines, int alpha) {
        synchronized (textPaint) {
            List<MediaModes> pageItems = pageView.pageItems;
            if (pageItems == null) return;

            textPaint.reset();
            textPaint.setAntiAlias(true);

            // text is sized for a quantized scale and the canvas scales it to the actual zoom
            float currentScale = pageView.getCurrentScale();
            float b = currentScale <= 0.5f ? 0.5f : currentScale <= 1.0f ? 1.0f : currentScale <= 2.0f ? 2.0f : 4f;
            // For example, scale 1.5 falls in bucket b = 2, so text is sized for 2× and the canvas
            // is scaled by s = 0.75.
            float s = currentScale / b;

            canvas.save();
            canvas.scale(s, s);

            Rect mediaRect = new Rect();
            for (MediaModes media : pageItems) {
                if (media == null || !isTextItem(media)) continue;

                // This size uses bucket b, not the actual scale that layout used. Positions still
                // line up because lines are placed by fraction of the region.
                float fontSize = getFontSize() * density * b;
                if (useZoomScale) fontSize *= fontScale;

                pageView.mapRect(mediaRect, media.getRegionRect());
                RectF bounds = TextLayoutRenderer.bounds;
                // Dividing by s cancels the canvas scale, so the box lands on the mapped region in
                // view coordinates.
                bounds.set(mediaRect.left / s, mediaRect.top / s, mediaRect.right / s, mediaRect.bottom / s);

                expandToMinHeight(bounds, fontSize);
                float width = bounds.width();
                float height = bounds.height();

                textPaint.setColor(Color.argb(alpha, 255, 255, 255));
                textPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(bounds, textPaint);

                List<TextLine> textLines = lines.get(media);
                if (textLines != null) {
                    canvas.save();
                    // The clip keeps glyphs that overrun the region inside the box.
                    canvas.clipRect(bounds);

                    textPaint.setTextSize(fontSize);
                    textPaint.setColor(Color.BLACK);
                    float ascent = textPaint.ascent();

                    for (TextLine textLine : textLines) {
                        if (textLine == null) {
                            continue;
                        }
                        int length = textLine.chars.length;
                        float textX = bounds.left + textLine.xFraction * width;
                        // ascent is negative, so subtracting it moves the baseline down one ascent
                        // and puts the glyph tops at the line's fractional top.
                        float textY = bounds.top + textLine.yFraction * height - ascent;

                        canvas.drawText(textLine.chars, 0, length, textX, textY, textPaint);
                    }
                    canvas.restore();
                }
            }
            canvas.restore();
        }
    }

    /**
     * Base size before density, view scale and fontScale are applied.
     */
    private static float getFontSize() {
        return 13.333334f;
    }

    /**
     * Builds and initializes the shared instance on first use. If any step throws, a partly built
     * instance is released and null is returned, so the next call starts over. The method has no
     * lock of its own; layoutCaptions calls it while holding the textPaint lock.
     */
    private static MeCL getMeCl() {
        if (meCl == null)
        try {
            String fontRoot = ReaderController.getInstance().getContentDir();
            int colorMode = ReaderController.getInstance().getColorMode();
            int orientation = ReaderController.getInstance().getOrientation();
            MeCLTables tables = ReaderController.getInstance().getReader().getFontTables();
            meCl = new MeCL(fontRoot, 320, colorMode, orientation, tables);
            meCl.initializeDoc();
            Bookform bookform = new Bookform(meCl.loadMccBookform());
            meCl.updateBookform(bookform);
        } catch (Exception ignored) {
            // release a partially initialized instance
            if (meCl != null) {
                meCl.release();
                meCl = null;
            }
        }
        return meCl;
    }

    /**
     * The next layoutCaptions call creates a new instance through getMeCl.
     */
    public static void release() {
        if (meCl != null) {
            meCl.release();
            meCl = null;
        }
    }

    /**
     * Only items with type 1 and a true isMecl result are laid out and drawn as captions.
     */
    public static boolean isTextItem(MediaModes media) {
        return media.getType() == 1 && media.isMecl();
    }

    /**
     * Grows a too-short rect to exactly one font size, keeping its center. For example, top 100,
     * bottom 110 and font 20 give a gap of 10, so the rect becomes top 95, bottom 115.
     */
    private static void expandToMinHeight(RectF rect, float fontSize) {
        float rectHeight = rect.height();
        if (rectHeight < fontSize) {
            float gap = fontSize - rectHeight;
            rect.top -= gap / 2f;
            rect.bottom = rect.top + fontSize;
        }
    }

    private static boolean isCombiningMark(char ch) {
        if (ch >= 0x0300 && ch <= 0x036F) return true;
        if (ch >= 0x1AB0 && ch <= 0x1AFF) return true;
        if (ch >= 0x1DC0 && ch <= 0x1DFF) return true;
        if (ch >= 0x20D0 && ch <= 0x20FF) return true;
        if (ch >= 0xFE20 && ch <= 0xFE2F) return true;
        if (ch == 0x032A) return true;
        if (ch >= 0x0346 && ch <= 0x034A) return true;
        if (ch >= 0x034B && ch <= 0x034E) return true;
        if (ch >= 0x035C && ch <= 0x0362) return true;
        if (ch >= 0x0363 && ch <= 0x036F) return true;
        return false;
    }

    /**
     * Latin-script letters and related ranges, including fullwidth A–Z and a–z. A pair of word
     * chars is never split.
     */
    private static boolean isLetter(char ch) {
        if (ch >= 0x0041 && ch <= 0x005A) return true; // A-Z
        if (ch >= 0x0061 && ch <= 0x007A) return true; // a-z
        if (ch == 0x00AA || ch == 0x00BA) return true;
        if (ch >= 0x00C0 && ch <= 0x00D6) return true;
        if (ch >= 0x00D8 && ch <= 0x00F6) return true;
        if (ch >= 0x00F8 && ch <= 0x00FF) return true;
        if (ch >= 0x0100 && ch <= 0x017F) return true;
        if (ch >= 0x0180 && ch <= 0x024F) return true;
        if (ch >= 0x0250 && ch <= 0x02AF) return true;
        if (ch >= 0x02B0 && ch <= 0x02B8) return true;
        if (ch >= 0x02E0 && ch <= 0x02E4) return true;
        if ((ch >= 0x1D00 && ch <= 0x1D25) || (ch >= 0x1D2C && ch <= 0x1D5C)
                || (ch >= 0x1D62 && ch <= 0x1D65) || (ch >= 0x1D6B && ch <= 0x1D77)
                || (ch >= 0x1D79 && ch <= 0x1D7F)) return true;
        if (ch >= 0x1D80 && ch <= 0x1DBE) return true;
        if (ch >= 0x1E00 && ch <= 0x1EFF) return true;
        if (ch == 0x2071 || ch == 0x207F || (ch >= 0x2090 && ch <= 0x209C)) return true;
        if ((ch >= 0x212A && ch <= 0x212B) || ch == 0x2132 || ch == 0x214E) return true;
        if (ch >= 0x2160 && ch <= 0x2188) return true;
        if (ch >= 0x2C60 && ch <= 0x2C7F) return true;
        if ((ch >= 0xA722 && ch <= 0xA787) || (ch >= 0xA78B && ch <= 0xA7AE)
                || (ch >= 0xA7B0 && ch <= 0xA7B7) || (ch >= 0xA7F7 && ch <= 0xA7FF)) return true;
        if ((ch >= 0xAB30 && ch <= 0xAB5A) || (ch >= 0xAB5C && ch <= 0xAB64)) return true;
        if (ch >= 0xFB00 && ch <= 0xFB06) return true;
        if ((ch >= 0xFF21 && ch <= 0xFF3A) || (ch >= 0xFF41 && ch <= 0xFF5A)) return true;
        return false;
    }

    private static boolean isDigit(char ch) {
        return ch >= 0x0030 && ch <= 0x0039; // 0-9
    }

    /**
     * Digits and their separators, so a sequence such as 3.14 or 1,000 stays on one line.
     */
    private static boolean isNumberPart(char ch) {
        return isDigit(ch) || ch == '.' || ch == ',' || ch == '\'';
    }

    private static boolean isWordChar(char ch) {
        return isLetter(ch) || isCombiningMark(ch) || isDigit(ch);
    }

    /**
     * Thai block characters. A break is never allowed between two of them, so Thai text breaks
     * only next to other characters.
     */
    private static boolean isThaiChar(char ch) {
        if (ch >= 0x0E01 && ch <= 0x0E3A) return true;
        return ch >= 0x0E3F && ch <= 0x0E5B;
    }

    /**
     * Dash, ellipsis and repeat marks. Two identical ones in a row are kept together.
     */
    private static boolean isDashOrRepeat(char ch) {
        if (ch == 0x2014 || ch == 0x2025 || ch == 0x2026) return true;
        switch (ch) {
            case '\u3033':
            case '\u3034':
            case '\u3035':
                return true;
            default:
                return false;
        }
    }

    /**
     * Opening brackets and quotes. No break is allowed right after one.
     */
    private static boolean isOpeningBracket(char ch) {
        switch (ch) {
            case '\u3008':
            case '\u300A':
            case '\u300C':
            case '\u300E':
            case '\u3010':
            case '\u3014':
            case '\u3016':
            case '\u3018':
            case '\u301D':
            case '(':
            case '[':
                return true;
            default:
                switch (ch) {
                    case '\uFF5B':
                    case '\uFF5F':
                    case '\u00AB':
                    case '\u2018':
                    case '\u201C':
                        return true;
                    default:
                        return false;
                }
        }
    }

    /**
     * Closing brackets, quotes and punctuation. No break is allowed right before one.
     */
    private static boolean isClosingPunct(char ch) {
        switch (ch) {
            case '\u3009':
            case '\u300B':
            case '\u300D':
            case '\u300F':
            case '\u3011':
            case '\u3015':
            case '\u3019':
            case '\u3017':
            case '\u301c':
            case '\u301F':
            case '\u3002':
            case '\u30a0':
            case '\u30fb':
            case '\u3001':
            case '\uFF60':
            case '\uFF5E':
            case '\uFF5F':
                return true;
        }
        switch (ch) {
            case '\u2049':
            case '\u203C':
            case '\u2047':
            case '\u2048':
            case '\u00BB':
            case '\u2019':
            case '\u201D':
            case '.':
            case ',':
            case ';':
            case ':':
            case '?':
            case '!':
            case '/':
            case '_':
            case ')':
            case '\u2013':
            case '\u2010':
                return true;
            default:
                return false;
        }
    }

    /**
     * A break between ch and ch2 is allowed only when no rule forbids it. For example, "a,"
     * returns false because the comma is closing punctuation, "ab" returns false because both are
     * word chars, and "a " returns true.
     */
    private static boolean canBreakBetween(char ch, char ch2) {
        return !isClosingPunct(ch2) && !isOpeningBracket(ch)
                && (ch != ch2 || !isDashOrRepeat(ch))
                && (!isWordChar(ch) || !isWordChar(ch2))
                && (!isNumberPart(ch) || !isNumberPart(ch2))
                && (!isThaiChar(ch) || !isThaiChar(ch2));
    }
}
