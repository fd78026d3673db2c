package jp.co.dalvozo.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.book.DownloadItem;
import app.book.ViewerData;
import app.model2.ServerConfig;
import app.store.CacheHelper;

/**
 * The sample book of src/test/resources/book (issue.xml, strings.xml, metadata.xml, the slices
 * of p3) laid out in a folder the way ContentLoader leaves it for the viewer, with plain PNGs for
 * its page images, thumbnails and tiles, a filelist.txt and the file hashes in the cache
 * database. Right-to-left spine; sheet s1 = page p1, sheet s2 = pages p2 and p3 (p3 tiled), with
 * the text blocks b1 and b2; a table of contents Cover (p1), Feature (p2) > Star map (p3).
 */
public final class SampleBook {
    /**
     * The folder name is also the content id under which the hashes are recorded.
     */
    public static final String ROOT = "issue001";

    private static final String[] XML = {"issue.xml", "strings.xml", "metadata.xml", "issuelist", "pages/p3/slices.xml"};
    private static final String[] IMAGES = {
            "pages/p1.png", "pages/p2.png", "thumbs/p1.png", "thumbs/p2.png", "thumbs/p3.png",
            "pages/p3/1/0.png", "pages/p3/1/1.png", "pages/p3/1/2.png", "pages/p3/1/3.png",
            "pages/p3/1/4.png", "pages/p3/1/5.png", "pages/p3/2/0.png", "pages/p3/2/1.png"};

    private SampleBook() {
    }

    /** Writes the book under base/ROOT and returns that folder. */
    public static File write(Context context, File base) throws IOException {
        File root = new File(base, ROOT);
        StringBuilder list = new StringBuilder();
        for (String name : XML) {
            copy("/book/" + name, new File(root, name));
            // issue.xml and issuelist are copied but left out of filelist.txt and get no hash; the
            // other XML files and every image are listed.
            if (name.endsWith(".xml") && !name.equals("issue.xml")) {
                list(context, list, name);
            }
        }
        for (String name : IMAGES) {
            boolean tile = name.startsWith("pages/p3/");
            boolean thumb = name.startsWith("thumbs/");
            // Tiles are 128x128, thumbnails 30x40 and green, pages 120x160; tiles and pages are
            // gray.
            png(new File(root, name), tile ? 128 : thumb ? 30 : 120, tile ? 128 : thumb ? 40 : 160,
                    thumb ? Color.GREEN : Color.GRAY);
            list(context, list, name);
        }
        write(new File(root, "filelist.txt"), list.toString().getBytes("UTF-8"));
        return root;
    }

    /** Opens the reader session over the book as MrswActivityMain does, for the sub-screens. */
    public static ReaderController open(Context context, File base) {
        // The same fields TestBook.content fills: issue file, page list and strings file.
        DownloadItem item = new DownloadItem(ROOT, new ServerConfig("file://" + base.getPath(), 0, "", ""), false);
        item.setPath("issue.xml");
        item.setUrl("filelist.txt");
        item.setLabel("strings.xml");
        ReaderController controller = ReaderController.create(context, new ViewerData(base.getPath()), item);
        // The controller also becomes BaseActivity.sharedLicenseManager; a later open replaces it.
        BaseActivity.sharedLicenseManager = controller;
        return controller;
    }

    private static void list(Context context, StringBuilder list, String name) {
        // One "name<TAB>hash-name" line per file, and the same hash goes into the database, so the
        // list and the record agree.
        list.append(name).append('\t').append("hash-").append(name).append('\n');
        CacheHelper.insertHash(context, ROOT, name, "hash-" + name);
    }

    private static void copy(String resource, File file) throws IOException {
        // A resource missing under /book gives a null stream, and the copy stops with an
        // exception.
        try (InputStream in = SampleBook.class.getResourceAsStream(resource)) {
            byte[] buffer = new byte[8192];
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }

    private static void png(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
