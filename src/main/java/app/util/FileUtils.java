/*
 * Provides path joining, an existence check and readable sizes, and copies an input stream into a
 * file. writeStreamToFile passes one 8192-byte size to copyStream, which creates missing parent
 * directories, overwrites the target and closes both streams through closeQuietly.
 */
package app.util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

	public static String joinPath(final String pathA, final String pathB) {
		final String format = "%s%s";
		final String sep = File.separator;
		// Adds a separator only when pathA lacks one; "a" and "b" give "a/b" with a "/" separator,
		// and pathB is appended unchanged.
		final String newPathA = pathA.endsWith(sep) ? pathA : String.format(format, pathA, sep);
		return String.format(format, newPathA, pathB);
	}

	@SuppressWarnings("deprecation")
	@Deprecated
    public static void closeQuietly(final Closeable closeable) {
		try {
			// A null closeable throws NullPointerException here, which is caught as well.
			closeable.close();
		} catch (final Exception ignored) {
			// ignore quietly
		}
	}

	public static boolean fileExists(final String filePath) {
		// A null or empty path is false without touching the file system.
		return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
	}

	public static String formatFileSize(final long byteKiloMega) {
		// Each step truncates: 1536 gives "1KB" and 1048575 gives "1023KB"; 1024 GB or more prints
		// in TB.
		if (byteKiloMega < 1024L) {
			return new StringBuilder().append(byteKiloMega).append("B").toString();
		}
		final long kilo = byteKiloMega / 1024L;
		if (kilo < 1024L) {
			return new StringBuilder().append(kilo).append("KB").toString();
		}
		final long mega = kilo / 1024L;
		if (mega < 1024L) {
			return new StringBuilder().append(mega).append("MB").toString();
		}
		final long giga = mega / 1024L;
		if (giga < 1024L) {
			return new StringBuilder().append(giga).append("GB").toString();
		}
		return new StringBuilder().append(giga / 1024L).append("TB").toString();
	}

	public static void writeStreamToFile(final InputStream stream, final String fileName) {
		final int bufferSize = 8192;
		copyStream(stream, fileName, new byte[bufferSize], bufferSize);
	}

	private static void copyStream(final InputStream inputStream, final String fileName, final byte[] bytes, final int bufferSize) {
		// The mkdirs result is ignored; if it fails, opening the output below throws and nothing
		// is copied.
		final File parentFile = new File(fileName).getParentFile();
		if (parentFile != null) {
			parentFile.mkdirs();
		}
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, bufferSize);
		BufferedOutputStream bufferedOutputStream = null;

		try {
			// false truncates an existing file instead of appending.
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fileName, false), bufferSize);
			// read returns -1 at end of stream; only the bytes actually read are written.
			for (int read = bufferedInputStream.read(bytes); -1 != read; read = bufferedInputStream.read(bytes)) {
				bufferedOutputStream.write(bytes, 0, read);
			}
			//Ensure that all bytes are written to the file
			bufferedOutputStream.flush();
		} catch (final IOException e) {
			// I/O failures are ignored
		} finally {
			// The caller's input stream is closed here too; the output is still null if opening it
			// failed.
			closeQuietly(bufferedInputStream);
			closeQuietly(bufferedOutputStream);
		}
	}
}
