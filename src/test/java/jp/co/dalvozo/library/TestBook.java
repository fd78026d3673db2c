package jp.co.dalvozo.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.book.DownloadItem;
import app.book.ViewerData;
import app.model2.ServerConfig;
import app.store.CacheHelper;

/**
 * A tiny book written into a folder the way ContentLoader leaves it for the viewer:
 * <base>/<bookRoot>/ with issue.xml, filelist.txt, strings.xml and the page images, and the file
 * hashes recorded in the cache database. Two sheets: s1 holds page p1 (red) with a link region
 * g1 to p2, s2 holds page p2 (blue). Thumbnails are green.
 */
public final class TestBook {
    /**
     * Both the folder name and the content id under which the hashes are recorded.
     */
    public static final String BOOK_ROOT = "book1";
    public static final int PAGE1_COLOR = Color.RED;
    public static final int PAGE2_COLOR = Color.BLUE;
    public static final int THUMB_COLOR = Color.GREEN;

    /**
     * SPINE is replaced in write, so one template gives both layouts.
     */
    static final String ISSUE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<morissue version=\"1.0\" type=\"magazine\">\n"
            + " <assets><asset id=\"web\"><source src=\"http://localhost/map.html\" type=\"text/url\"/></asset></assets>\n"
            + " <sheets spine=\"SPINE\">\n"
            + "  <sheet id=\"s1\" width=\"120\" height=\"160\">\n"
            + "   <pages width=\"120\" height=\"160\"><page id=\"p1\" src=\"pages/p1.png\" thumbnail=\"thumbs/p1.png\" type=\"image/png\" x=\"0\" y=\"0\"/></pages>\n"
            + "   <region><rectangle id=\"g1\" x=\"10\" y=\"100\" width=\"100\" height=\"20\"/></region>\n"
            + "   <overlay><a asset=\"web\" region=\"g1\" target=\"popup\"/></overlay>\n"
            + "  </sheet>\n"
            + "  <sheet id=\"s2\" width=\"120\" height=\"160\">\n"
            + "   <pages width=\"120\" height=\"160\"><page id=\"p2\" src=\"pages/p2.png\" thumbnail=\"thumbs/p2.png\" type=\"image/png\" x=\"0\" y=\"0\"/></pages>\n"
            + "  </sheet>\n"
            + " </sheets>\n"
            + "</morissue>\n";

    static final String STRINGS =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<strings version=\"1.0\"><string page=\"p1\" region=\"g1\">Star map</string></strings>\n";

    static final String[] FILES = {"pages/p1.png", "pages/p2.png", "thumbs/p1.png", "thumbs/p2.png"};

    private TestBook() {
    }

    /**
     * Writes the book under base and returns the folder of the book; spine "left" gives the
     * horizontal layout, "top" the vertical one.
     */
    public static File write(Context context, File base, String spine) throws IOException {
        File root = new File(base, BOOK_ROOT);
        text(new File(root, "issue.xml"), ISSUE.replace("SPINE", spine));
        text(new File(root, "strings.xml"), STRINGS);
        StringBuilder list = new StringBuilder();
        for (String name : FILES) {
            // The thumbs test comes first, so thumbs/p1.png is green, not red.
            int color = name.startsWith("thumbs") ? THUMB_COLOR : (name.contains("p1") ? PAGE1_COLOR : PAGE2_COLOR);
            // Thumbnails are a quarter size: 30x40 against 120x160 pages, the sheet size in ISSUE.
            int scale = name.startsWith("thumbs") ? 4 : 1;
            png(new File(root, name), 120 / scale, 160 / scale, color);
            // One "name<TAB>hash-name" line per image in filelist.txt.
            list.append(name).append('\t').append("hash-").append(name).append('\n');
            // The same hash goes into the database, so a page already in the folder is reported
            // loaded with result 0.
            CacheHelper.insertHash(context, BOOK_ROOT, name, "hash-" + name);
        }
        // Written after the loop, once every image has its line.
        text(new File(root, "filelist.txt"), list.toString());
        return root;
    }

    public static ViewerData viewerData(File base) {
        return new ViewerData(base.getPath());
    }

    /**
     * The content item as the loader fills it: issue file, page list and strings file.
     */
    public static DownloadItem content(File base) {
        // The server URL points at base with the file scheme; the other server values are 0 and
        // empty.
        DownloadItem item = new DownloadItem(BOOK_ROOT, new ServerConfig("file://" + base.getPath(), 0, "", ""), false);
        item.setPath("issue.xml");
        item.setUrl("filelist.txt");
        item.setLabel("strings.xml");
        return item;
    }

    private static void text(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // UTF-8, as the XML declarations state.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void png(File file, int width, int height, int color) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
