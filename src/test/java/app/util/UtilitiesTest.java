/*
 * Checks the static helpers in app.util and app.util2 against fixed inputs. The inputs cover date
 * parsing with UTC offsets, path joining, stream writing and size formatting, text files
 * round-tripped with a byte order mark, MD5 hashing and number recognition.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void datesWithOffsetsAreComparedWithNow() {
        assertTrue(DateTimeUtils.isPast("2001-02-03T04:05:06+09:00"));
        assertTrue(DateTimeUtils.isFuture("2999-02-03T04:05:06Z"));
        // 04:05:06 at +09:00 is 19:05:06 UTC on the previous day, which is 981140706 seconds after
        // the epoch; the next line checks the same instant written in UTC.
        assertEquals(981140706000L, DateTimeUtils.parseToMillis("2001-02-03T04:05:06+09:00"));
        assertEquals(DateTimeUtils.parseToMillis("2001-02-02T19:05:06Z"), DateTimeUtils.parseToMillis("2001-02-03T04:05:06+09:00"));
        // The check passes with two equal arguments, so the bound is inclusive.
        assertTrue(DateTimeUtils.isInRange(5, 5, 9));
    }

    @Test public void unreadableDatesCountAsNeitherPastNorFuture() {
        assertFalse(DateTimeUtils.isPast("yesterday"));
        // A date without a time part is unreadable, like "yesterday", and counts as neither past
        // nor future.
        assertFalse(DateTimeUtils.isFuture("2999-02-03"));
        assertEquals(0L, DateTimeUtils.parseToMillis("not a date"));
    }

    @Test public void filesAreJoinedWrittenAndSized() throws Exception {
        String dir = FileUtils.joinPath(tmp.getRoot().getPath(), "a/b");
        // Joining gives the same path whether or not the base ends in '/', so no doubled separator
        // appears.
        assertEquals(FileUtils.joinPath(tmp.getRoot().getPath() + "/", "a/b"), dir);
        String path = FileUtils.joinPath(dir, "c.txt");
        FileUtils.writeStreamToFile(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)), path);
        assertTrue(FileUtils.fileExists(path));
        assertEquals(5, new File(path).length());
        assertFalse(FileUtils.fileExists(""));
        assertEquals("1023B", FileUtils.formatFileSize(1023));
        // 1048575 is one byte short of 1024 KB; it prints as 1023KB, so the value is cut down, not
        // rounded up.
        assertEquals("1023KB", FileUtils.formatFileSize(1048575));
        // 2L << 30 is 2 × 1024³ bytes, so the size units step by 1024.
        assertEquals("2GB", FileUtils.formatFileSize(2L << 30));
    }

    @Test public void viewerTextFilesReportTheirResult() throws Exception {
        String base = tmp.getRoot().getPath();
        // The first write replaces the file and the second appends to it; each returns 0 on
        // success.
        assertEquals(0, app.util2.FileUtils.writeTextFile(base + "/x", "t.txt", "\uFEFFline", false));
        assertEquals(0, app.util2.FileUtils.writeTextFile(base + "/x", "t.txt", "2", true));
        // The text read back is the BOM followed by "line2", and removeBom strips the leading
        // mark.
        assertEquals("line2", app.util2.FileUtils.removeBom(app.util2.FileUtils.readTextFile(base + "/x", "t.txt")));
        app.util2.FileUtils.deleteRecursively(base, "x");
        assertFalse(new File(base, "x").exists());
    }

    @Test public void stringsAreHashedAndNumbersRecognised() {
        // This is the standard MD5 test digest of "abc", as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", app.util2.StringUtils.md5("abc"));
        // Signs, decimals, signed exponents, a float suffix and hex all count as numbers, but "0x"
        // with no digits and an exponent with no digits do not.
        assertTrue(app.util2.StringUtils.isNumber("-1.5e-3f"));
        assertTrue(app.util2.StringUtils.isNumber("0x1F"));
        assertFalse(app.util2.StringUtils.isNumber("0x"));
        assertFalse(app.util2.StringUtils.isNumber("1E"));
        assertEquals("fallback", StringUtils.defaultIfEmpty("", "fallback"));
    }
}
