/*
 * Opens book resource files and turns them into bitmaps or parsed document objects. openStream is
 * the shared entry point: with file type 0 it reads the file directly, and with any other type it
 * fetches decrypted bytes from the decryption supporter under a shared lock. Each decode and load
 * method opens a stream, hands it to BitmapFactory or a parser, and closes it in a finally block.
 * Every failure is swallowed, so callers see null, or an empty ItemGroup from loadIndex.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.document.BookMetadata;
import app.document.BookSettings;
import app.document.ItemGroup;
import app.document.Spread;
import app.document.TextRegions;
import app.document.TileMap;
import app.util2.FileUtils;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

public final class ResourceLoader {

    /**
     * Serializes every call into the decryption supporter singleton in openStream. It is a
     * separate lock from the class monitor that getFileFormat synchronizes on.
     */
    private static final Object LOCK = new Object();

    // Reads the marker file and maps its trailing tag to a format code (0 if missing, -1 on error)
    public static synchronized int getFileFormat(String filePath) {
        int type = 0;
        File file = new File(filePath);
        if (file.exists()) {
            InputStream in = null;
            try {
                in =  new FileInputStream(file);
                int size = in.available();
                byte[] buf = new byte[size];
                in.read(buf, 0, size);
                // Strips any byte-order mark before decoding as UTF-8, so the trailing tag check
                // is not disturbed by it.
                buf = FileUtils.stripBom(buf, size);
                String s = new String(buf, "UTF-8").trim();
                // Each tag is matched by its ending only, and none of the five tags is a suffix of
                // another, so the order of these checks does not change the result.
                if (s.endsWith("+municrypt2")) {
                    type = 3;
                } else if (s.endsWith("+municrypt")) {
                    type = 2;
                } else if (s.endsWith("+mcrypt")) {
                    type = 1;
                } else if (s.endsWith("htmlpackage")) {
                    type = 12;
                } else if (s.endsWith("htmlpackage.legacy")) {
                    type = 11;
                }
            } catch (Exception e) {
                type = -1;
            } finally {
                FileUtils.closeQuietly(in);
            }
        }
        return type;
    }

    public static Bitmap decodeBitmap(String filePath, int fileType) {
        return decodeBitmapWithOptions(filePath, fileType, null);
    }

    /**
     * Decodes a downscaled RGB_565 bitmap, using a bounds-only pass to choose the sample size. It
     * returns null on any failure.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int fileType, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream in = null;
        try {
            in = openStream(filePath, fileType);
            int inSampleSize = 1;
            // A zero or negative requested size skips the bounds pass and decodes at full size
            // with inSampleSize 1.
            if (reqWidth > 0 && reqHeight > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                int width = options.outWidth;
                int height = options.outHeight;
                // Scaling happens only when the image exceeds the request in at least one
                // dimension. For example, a 2000x1500 image requested at 500x500 gives h =
                // round(1500/500) = 3 and w = round(2000/500) = 4, so inSampleSize is 4. If the
                // bounds pass fails, outWidth and outHeight stay negative, this test is false, and
                // the size stays 1.
                if (reqWidth < width || reqHeight < height) {
                    final int h = Math.round((float) height / (float) reqHeight);
                    final int w = Math.round((float) width / (float) reqWidth);
                    inSampleSize = Math.max(h, w);
                }
                // The bounds pass has consumed the stream, so it is closed and reopened before the
                // real decode.
                FileUtils.closeQuietly(in);
                in = openStream(filePath, fileType);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(in);
        }
        return bitmap;
    }

    public static Bitmap decodeBitmapWithOptions(String filePath, int fileType, BitmapFactory.Options options) {
        // Only a null options argument gets the RGB_565 default. Options supplied by the caller
        // are passed through unchanged.
        if (options == null) {
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = openStream(filePath, fileType);
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(in);
        }
        return bitmap;
    }

    /**
     * Parses the stream with BookXmlParser, tagging the result with documentId. It returns null if
     * the stream cannot be opened or parsing throws.
     */
    public static BookSettings loadBinaryData(String documentId, String filePath, int fileType) {
        BookSettings object = null;
        InputStream in = null;
        try {
            in = openStream(filePath, fileType);
            if (in != null) {
                BookXmlParser parser = new BookXmlParser();
                object = parser.parse(documentId, in);
            }
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(in);
        }
        return object;
    }

    /**
     * Returns null when the path is missing, when decryption yields no data, or when opening
     * throws. For encrypted types the whole decrypted file is held in memory.
     */
    public static InputStream openStream(String filePath, int fileType) {
        InputStream in = null;
        if (FileUtils.pathExists(filePath)) {
            try {
                if (fileType == 0) {
                    in = new BufferedInputStream(new FileInputStream(filePath));
                } else {
                    // Holding the lock only around the decrypt call keeps concurrent callers from
                    // using the supporter singleton at the same time. The reading of the returned
                    // stream happens outside the lock.
                    synchronized (LOCK) {
                        MrswMeCLSupporter supporter = MrswMeCLSupporter.getInstance();
                        byte[] data = supporter.getDecryptFileBytes(filePath, fileType);
                        if (data != null) {
                            in = new BufferedInputStream(new ByteArrayInputStream(data));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return in;
    }

    /**
     * Unlike the other loaders, this never returns null: a missing file or a failure yields an
     * empty ItemGroup, and an error midway keeps the lines read so far.
     */
    public static ItemGroup loadIndex(String filePath, int fileType) {
        ItemGroup object = new ItemGroup();
        File file = new File(filePath);
        if (file.exists()) {
            InputStream in = null;
            try {
                in = openStream(filePath, fileType);
                if (in != null) {
                    int i = 0;
                    // InputStreamReader is built without a charset, so lines are decoded with the
                    // platform default.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // The first line is always taken as the title, with its byte-order mark
                        // removed.
                        if (i == 0) {
                            line = FileUtils.removeBom(line);
                            object.setTitle(line);
                        } else {
                            // Later lines are kept only if ".xml" appears anywhere in them, and
                            // blank lines are dropped.
                            if (line.contains(".xml")) {
                                object.addItem(line);
                            }
                        }
                        i++;
                    }
                }
            } catch (Exception e) {
            } finally {
                FileUtils.closeQuietly(in);
            }
        }
        return object;
    }

    /**
     * Parses the stream with MetadataParser into a BookMetadata, or returns null on failure.
     */
    public static BookMetadata loadRecord(String filePath, int fileType) {
        BookMetadata object = null;
        InputStream in = null;
        try {
            in = openStream(filePath, fileType);
            if (in != null) {
                MetadataParser parser = new MetadataParser();
                object = parser.parse(in);
            }
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(in);
        }
        return object;
    }

    /**
     * Parses the stream with SlicesParser into a TileMap, or returns null on failure.
     */
    public static TileMap loadMetadata(String filePath, int fileType) {
        TileMap object = null;
        InputStream in = null;
        try {
            in = openStream(filePath, fileType);
            if (in != null) {
                SlicesParser parser = new SlicesParser();
                object = parser.parse(in);
            }
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(in);
        }
        return object;
    }

    /**
     * Parses the stream with SlideshowParser into a Spread, or returns null on failure.
     */
    public static Spread loadTable(String filePath, int fileType) {
        Spread object = null;
        InputStream in = null;
        try {
            in = openStream(filePath, fileType);
            if (in != null) {
                SlideshowParser parser = new SlideshowParser();
                object = parser.parse(in);
            }
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(in);
        }
        return object;
    }

    /**
     * Parses the stream with StringsParser into a TextRegions object, or returns null on failure.
     */
    public static TextRegions loadLayout(String filePath, int fileType) {
        TextRegions object = null;
        InputStream in = null;
        try {
            in = openStream(filePath, fileType);
            if (in != null) {
                StringsParser parser = new StringsParser();
                object = parser.parse(in);
            }
        } catch (Exception e) {
        } finally {
            FileUtils.closeQuietly(in);
        }
        return object;
    }
}
