/*
 * Exercises MeCL's Java side against the shadow engine. openEngine builds an engine rooted in the
 * temporary folder, updates its font info, sets a 200x100 document at 160 and hands back the
 * bookform the engine loads. That order is kept in every test. The first test composes a sheet
 * from a text file and draws it with a red range, then checks pixels at the character centres. The
 * second test checks the errors raised before an article is set and for a missing file, and shows
 * sheet numbers clamping to the article's range.
 */
package jp.co.dalvozo.mecl;

import static org.junit.Assert.assertEquals;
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

/**
 * MeCL's Java side and SheetDrawUtils as the float text window and the speech reader use them, on
 * libmecl's stand-in (stubs.shadows.ShadowMeCL): what the project's code does with the layout the
 * engine hands it, not the layout's own figures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeCLTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Enough text for several sheets of a 200x100 area. */
    private static final String TEXT = new String(new char[10]).replace("\0", "abcdefghij");

    private MeCL openEngine() throws Exception {
        // The engine's working directory is the test's temporary root, so nothing it writes
        // outlives the test.
        MeCL mecl = new MeCL(folder.getRoot().getPath(), 160, 1, 0, new MeCLTables());
        new ViewerInfo(mecl).updateFontInfo();
        // 200x100 matches the bitmap in the drawing test, so character positions fall inside it.
        mecl.initializeDoc(200, 100, 160);
        mecl.updateBookform(new Bookform(mecl.loadMccBookform()));
        return mecl;
    }

    @Test public void drawsASheetWithItsRangeColours() throws Exception {
        File article = folder.newFile("article.txt");
        Files.write(article.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
        MeCL mecl = openEngine();
        mecl.setDataSourceMag(article.getPath());
        SheetInfo sheet = mecl.compositeByTextNo(100);

        // the sheet's first two characters in red, the rest in the text colour on white
        RangeColor red = new RangeColor();
        // The range runs from character 0's text number to character 1's, and character 1 is
        // expected red, so the end is drawn inclusively.
        red.mStart = sheet.getCharInfo(0).getTextNo();
        red.mEnd = sheet.getCharInfo(1).getTextNo();
        red.mColor = Color.RED;
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        SheetDrawUtils.SheetDrawParams params = new SheetDrawUtils.SheetDrawParams();
        // Scale 1.0 and zero offsets make sheet coordinates equal bitmap pixels, which is what
        // pixelIn relies on.
        params.set(200, 100, 0, 0, 1.0f);
        // The background is drawn before the foreground, so the text lands on top of it.
        SheetDrawUtils.drawSheetBackgroundElements(canvas, sheet, 200, 100, false, params, null);
        SheetDrawUtils.drawSheetForegroundElements(canvas, sheet, 200, 100, new RangeColor[] {red}, false, params, null);

        assertEquals(Color.RED, pixelIn(bitmap, sheet.getCharInfo(1)));
        assertEquals(Color.BLACK, pixelIn(bitmap, sheet.getCharInfo(2)));
    }

    private static int pixelIn(Bitmap bitmap, SheetCharInfo info) {
        // This samples the middle of the character box with integer division, for example posX 10
        // and width 15 give x 17.
        return bitmap.getPixel(info.posX + info.getCharSizeW() / 2, info.posY + info.getCharSizeH() / 2);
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
        int last = mecl.getSheetCount();
        assertTrue(last > 1);
        // last + 4 is past the end, and the engine composes the last sheet and also makes it
        // current.
        SheetInfo beyond = mecl.compositeBySheetNo(last + 4);
        assertEquals(last, beyond.getSheetNo());
        assertEquals(last, mecl.getSheetNo());
        assertTrue(beyond.isLastPage());
        // Sheet number 0 also gives the last sheet, while text number -5 gives sheet 1.
        assertEquals(last, mecl.compositeBySheetNo(0).getSheetNo());
        assertEquals(1, mecl.compositeByTextNo(-5).getSheetNo());
    }
}
