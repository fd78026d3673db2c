/*
 * Builds the book's files on disk and the objects that point the reader at them. write lays out
 * every file under base/BOOK_ROOT and lists each one, except issue.xml and filelist.txt itself,
 * with a hash string both in filelist.txt and through CacheHelper. viewerData and content describe
 * the same base folder, so tests call write first, in setUp, before creating the ReaderController.
 * Every file is generated in code: UTF-8 text, solid-colour PNGs, a WAV with a hand-built header
 * and zip packages.
 */
package jp.co.dalvozo.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.book.DownloadItem;
import app.book.ViewerData;
import app.model2.ServerConfig;
import app.store.CacheHelper;

/**
 * A small speech and media book written the way ContentLoader leaves a book for the viewers:
 * <base>/<content id>/ with issue.xml, filelist.txt and the listed files, their hashes recorded in
 * the cache database. Sheet s1 (page p1) has a MeCL text item (asset text1, range1) and an audio
 * object; sheet s2 (page p2) a second text item. The media folder holds a 1 s silent WAV, the
 * web folder an HTML package and an HTML video package.
 */
public final class MediaBook {
    /**
     * Serves as the content id, the book's folder name and the key under which CacheHelper stores
     * the hashes.
     */
    public static final String BOOK_ROOT = "speech1";
    /** The text engine's stand-in numbers characters by twos and the viewer reads from 2 on. */
    public static final String TEXT1 = "#Vega, Deneb and Altair.";
    public static final String TEXT2 = "#The Milky Way.";

    /**
     * The src paths here must match the files write creates. text1 and text2 declare byte ranges
     * 0-46 and 0-28, and the overlays tie them to rectangles r1 on s1 and r5 on s2, with sound1
     * tied to r2.
     */
    static final String ISSUE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<morissue version=\"1.0\" type=\"magazine\">\n"
            + " <tts enabled=\"true\" speed=\"1.0\" pitch=\"1.0\" volume=\"1.0\" commaPause=\"300\" endPause=\"800\" defaultSpeaker=\"0\" changeableSpeaker=\"true\"/>\n"
            + " <assets>\n"
            + "  <tables view=\"mecl/viewer.xml\" form=\"mecl/form.xml\" composition=\"mecl/comp.xml\" paragraphStyle=\"mecl/parag.xml\" characterStyle=\"mecl/char.xml\" fonts=\"mecl/fonts.txt\"/>\n"
            + "  <asset id=\"text1\"><source src=\"text/t1.txt\" type=\"application/x-vnd.dalvozo.morissue.mecl.text\"><tables view=\"mecl/viewer.xml\" form=\"mecl/form.xml\"/><range id=\"range1\" type=\"byte\">0-46</range></source></asset>\n"
            + "  <asset id=\"text2\"><source src=\"text/t2.txt\" type=\"application/x-vnd.dalvozo.morissue.mecl.text\"><tables view=\"mecl/viewer.xml\" form=\"mecl/form.xml\"/><range id=\"range1\" type=\"byte\">0-28</range></source></asset>\n"
            + "  <asset id=\"sound1\"><source src=\"media/a.wav\" type=\"audio/wav\"/></asset>\n"
            + " </assets>\n"
            + " <sheets spine=\"right\">\n"
            + "  <sheet id=\"s1\" width=\"120\" height=\"160\">\n"
            + "   <pages width=\"120\" height=\"160\"><page id=\"p1\" src=\"pages/p1.png\" thumbnail=\"thumbs/p1.png\" type=\"image/png\" x=\"0\" y=\"0\"/></pages>\n"
            + "   <region><rectangle id=\"r1\" x=\"10\" y=\"10\" width=\"100\" height=\"60\"/><rectangle id=\"r2\" x=\"10\" y=\"90\" width=\"100\" height=\"60\"/></region>\n"
            + "   <overlay><a asset=\"text1\" range=\"range1\" region=\"r1\"/><object asset=\"sound1\" region=\"r2\"/></overlay>\n"
            + "  </sheet>\n"
            + "  <sheet id=\"s2\" width=\"120\" height=\"160\">\n"
            + "   <pages width=\"120\" height=\"160\"><page id=\"p2\" src=\"pages/p2.png\" thumbnail=\"thumbs/p2.png\" type=\"image/png\" x=\"0\" y=\"0\"/></pages>\n"
            + "   <region><rectangle id=\"r5\" x=\"10\" y=\"10\" width=\"100\" height=\"60\"/></region>\n"
            + "   <overlay><a asset=\"text2\" range=\"range1\" region=\"r5\"/></overlay>\n"
            + "  </sheet>\n"
            + " </sheets>\n"
            + "</morissue>\n";

    /**
     * Both zip packages carry this page as index.html.
     */
    static final String INDEX = "<html><body><p>Star chart</p></body></html>";

    private MediaBook() {
    }

    /** Writes the book under base and returns its folder. */
    public static File write(Context context, File base) throws IOException {
        File root = new File(base, BOOK_ROOT);
        text(new File(root, "issue.xml"), ISSUE);
        text(new File(root, "text/t1.txt"), TEXT1);
        text(new File(root, "text/t2.txt"), TEXT2);
        png(new File(root, "pages/p1.png"), Color.BLUE);
        png(new File(root, "pages/p2.png"), Color.BLACK);
        png(new File(root, "thumbs/p1.png"), Color.BLUE);
        png(new File(root, "thumbs/p2.png"), Color.BLACK);
        // 1000 ms at 8 bytes per millisecond gives 8000 data bytes.
        wav(new File(root, "media/a.wav"), 1000);
        // The video files hold 64 zero bytes each; they only need to exist and be listed.
        bytes(new File(root, "media/v.mp4"), new byte[64]);
        bytes(new File(root, "media/v.m4v"), new byte[64]);
        // Passing null omits the mimetype entry, so only video.zip carries it.
        zip(new File(root, "web/pkg.zip"), null);
        zip(new File(root, "web/video.zip"), "application/x-vnd.dalvozo.morissue.htmlpackage");
        // Every file written above except issue.xml, and filelist.txt itself, which is written
        // after this list.
        String[] files = {"text/t1.txt", "text/t2.txt", "pages/p1.png", "pages/p2.png", "thumbs/p1.png",
                "thumbs/p2.png", "media/a.wav", "media/v.mp4", "media/v.m4v", "web/pkg.zip", "web/video.zip"};
        StringBuilder list = new StringBuilder();
        for (String name : files) {
            // Each line is name, a tab and "hash-" plus the name, and the same string goes into
            // the database, so the list and the stored hashes agree.
            list.append(name).append('\t').append("hash-").append(name).append('\n');
            CacheHelper.insertHash(context, BOOK_ROOT, name, "hash-" + name);
        }
        // The file list is written last, once all its lines are built.
        text(new File(root, "filelist.txt"), list.toString());
        return root;
    }

    public static ViewerData viewerData(File base) {
        return new ViewerData(base.getPath());
    }

    /**
     * The content item as the loader fills it: the issue file, page list and strings file, the
     * metadata (the book language last) and the flag set once the MeCL settings have arrived.
     */
    public static DownloadItem content(File base, String language) {
        DownloadItem item = new DownloadItem(BOOK_ROOT, new ServerConfig("file://" + base.getPath(), 0, "", ""), false);
        // Whatever the setter names suggest, these three calls carry file names relative to the
        // book folder.
        item.setPath("issue.xml");
        item.setUrl("filelist.txt");
        item.setLabel("strings.xml");
        item.setMetadata("Summer triangle", "thumbs/p1.png", "Sample", BOOK_ROOT, language);
        item.setDeleted(true);
        return item;
    }

    /** A silent 8 kHz 8-bit mono WAV file of the given length. */
    public static void wav(File file, int milliseconds) throws IOException {
        // 8000 one-byte mono samples per second is 8 bytes per millisecond.
        int size = 8 * milliseconds;
        // 44 header bytes come first; the sample bytes keep the zeros that ByteBuffer.allocate
        // gives them.
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + data size, the file length less 8. The fmt chunk is 16 bytes: PCM
        // format 1, one channel, 8000 Hz, a byte rate of 8000 (8000 × 1 × 1), block align 1 and 8
        // bits.
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + size).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes("US-ASCII")).putInt(size);
        bytes(file, b.array());
    }

    private static void zip(File file, String mimetype) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // root.txt holds the name index.html, and the mimetype entry, when given, is added
            // after the page.
            entry(out, "root.txt", "index.html");
            entry(out, "index.html", INDEX);
            if (mimetype != null) {
                entry(out, "mimetype", mimetype);
            }
        }
    }

    private static void entry(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    private static void text(File file, String text) throws IOException {
        bytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void bytes(File file, byte[] data) throws IOException {
        // Parent folders are created first so that nested paths such as text/t1.txt can be opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static void png(File file, int color) throws IOException {
        file.getParentFile().mkdirs();
        // 30×40 keeps the same 3:4 shape as the 120×160 pages and sheets in the issue.
        Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
