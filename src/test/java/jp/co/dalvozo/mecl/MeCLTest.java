package jp.co.dalvozo.mecl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.shadows.ShadowMeCL;

/**
 * The engine lays out an article and SheetDrawUtils draws its sheets, as the float text window
 * and the speech reader use them (libmecl through its stand-in, stubs.shadows.ShadowMeCL:
 * 16 px characters at pitch 16 and line height 24).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeCLTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A 200x100 area holds 12 columns by 4 lines: 100 characters fill 3 sheets. */
    private static final String TEXT = new String(new char[10]).replace("\0", "abcdefghij");

    private MeCL openEngine() throws Exception {
        MeCL mecl = new MeCL(folder.getRoot().getPath(), 160, 1, 0, new MeCLTables());
        new ViewerInfo(mecl).updateFontInfo();
        mecl.initializeDoc(200, 100, 160);
        mecl.updateBookform(new Bookform(mecl.loadMccBookform()));
        return mecl;
    }

    @Test public void composesAnArticleAndDrawsItsSheet() throws Exception {
        File article = folder.newFile("article.txt");
        Files.write(article.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        MeCL mecl = openEngine();
        mecl.setDataSourceMag(article.getPath());

        assertEquals(3, mecl.getSheetCount());
        SheetInfo sheet = mecl.compositeByTextNo(100);
        assertEquals(2, sheet.getSheetNo());
        assertEquals(96, sheet.getTopTextNo());
        assertEquals(190, sheet.getLastTextNo());
        assertEquals(48, sheet.getCharCount());
        assertFalse(sheet.isLastPage());
        assertEquals('a' + 8, sheet.getCharInfo(0).code);
        assertEquals(16, sheet.getCharInfo(1).posX);

        // characters 48 and 49 (text numbers 96 and 98) in red
        RangeColor red = new RangeColor();
        red.mStart = 96;
        red.mEnd = 98;
        red.mColor = Color.RED;
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        SheetDrawUtils.SheetDrawParams params = new SheetDrawUtils.SheetDrawParams();
        params.set(200, 100, 0, 0, 1.0f);
        SheetDrawUtils.drawSheetBackgroundElements(canvas, sheet, 200, 100, false, params, null);
        SheetDrawUtils.drawSheetForegroundElements(canvas, sheet, 200, 100, new RangeColor[] {red}, false, params, null);

        assertEquals(Color.RED, bitmap.getPixel(20, 5));
        assertEquals(Color.BLACK, bitmap.getPixel(40, 5));
        assertEquals(Color.WHITE, bitmap.getPixel(40, 20));
        assertEquals(Color.WHITE, bitmap.getPixel(195, 5));
    }

    @Test public void sheetNumbersOutsideTheArticleComposeItsLastSheet() throws Exception {
        MeCL mecl = openEngine();
        try {
            mecl.compositeBySheetNo(1);
            fail("composed before any article was set");
        } catch (IllegalStateException expected) {
        }
        try {
            mecl.setDataSourceMag(new File(folder.getRoot(), "missing.txt").getPath());
            fail("set a missing article");
        } catch (FileNotFoundException expected) {
        }

        mecl.setDataSourceText("article", TEXT);
        SheetInfo last = mecl.compositeBySheetNo(7);
        assertEquals(3, last.getSheetNo());
        assertEquals(3, mecl.getSheetNo());
        assertTrue(last.isLastPage());
        assertEquals(4, last.getCharCount());
        assertEquals(3, mecl.compositeBySheetNo(0).getSheetNo());
        assertEquals(1, mecl.compositeByTextNo(-5).getSheetNo());
    }
}
