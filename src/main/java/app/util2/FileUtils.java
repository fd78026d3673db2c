/*
 * Static file helpers built on java.io and a few Android utilities: text read and write, stream
 * copying, zip entry extraction, recursive delete and size, path joining and existence checks, and
 * BOM stripping. Write paths create missing parent directories through the ensure* methods, which
 * report failure as negative int codes instead of exceptions. closeQuietly is the shared cleanup
 * step that every stream-owning method calls from finally.
 */
package app.util2;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils{

	public static String readTextFile(String path, String fileName){
		return readText(new File(path, fileName));
	}

	public static File[] findFiles(String path, String extension){
		FileSearcher searcher = new FileSearcher();
		// For example, extension ".txt" becomes "*.txt", which FileSearcher turns into the regex
		// ".*\.txt".
		String pattern = "*" + extension;
		return searcher.findFiles(path, pattern);
	}

	public static void copyStreamToFile(InputStream in, String path, byte[] buf, int bufSize) throws IOException{
		File parent = new File(path).getParentFile();
		if(null != parent){
			parent.mkdirs();
		}
		BufferedInputStream buffIn = new BufferedInputStream(in, bufSize);
		BufferedOutputStream buffOut = null;
		try{
			// Opened with append false, so an existing file is overwritten.
			buffOut = new BufferedOutputStream(new FileOutputStream(path, false), bufSize);
			// The caller's buf sets the chunk size of each read; the loop ends when read returns
			// -1.
			for(int l; -1 != (l = buffIn.read(buf));){
				buffOut.write(buf, 0, l);
			}
			buffOut.flush();
		}finally{
			// Closing buffIn also closes the caller's input stream.
			closeQuietly(buffIn);
			closeQuietly(buffOut);
		}
	}

	public static boolean extractZipEntry(String zipFilePath, String entryName, String outputPath){
		InputStream zipIn = null;
		ZipInputStream zipEntryIn = null;
		boolean result = false;
		try{
			zipIn = new FileInputStream(zipFilePath);
			zipEntryIn = new ZipInputStream(new BufferedInputStream(zipIn));

			byte[] buffer = new byte[32768];

			for(;;){
				ZipEntry entry = zipEntryIn.getNextEntry();
				if(null == entry){
					break;
				}

				// Entry names are compared case-insensitively, and only the first match is
				// extracted before the loop stops.
				if(entryName.equalsIgnoreCase(entry.getName())){
                    if(entry.isDirectory()){
                        File dir = new File(outputPath);
                        dir.mkdirs();
                    }
					FileOutputStream out = new FileOutputStream(outputPath);
					for(int l; -1 != (l = zipEntryIn.read(buffer));){
						out.write(buffer, 0, l);
					}
					closeQuietly(out);
					zipEntryIn.closeEntry();
					result = true;
					break;
				}
			}
		}catch(IOException e){
			// Any IOException is printed and swallowed, so the caller only sees result false.
			e.printStackTrace();
		}finally{
			if(null != zipIn){
				closeQuietly(zipIn);
			}
			if(null != zipEntryIn){
				closeQuietly(zipEntryIn);
			}
		}
		return result;
	}
	
	public static void writeStreamToFile(InputStream imageStream, String perpath, byte[] imageData)
			throws IOException {
		// Overwrites perpath; imageData is the caller's read buffer, and its length sets the chunk
		// size.
		FileOutputStream out = new FileOutputStream(perpath);
		try {
			while (true) {
				// ストリームから読み込む
				int size = imageStream.read(imageData);
				if (size == -1) {
					break;
				}
				// ディスクに書き込む
				out.write(imageData, 0, size);
			}
		} finally {
			closeQuietly(out);
		}
	}

	public static String joinPath(String basePath, String fileName){
		String sep = File.separator;
		// Adds a separator only when one is missing; for example "/a" and "b" give "/a/b", and
		// "/a/" and "b" also give "/a/b".
		return String.format("%s%s", basePath.endsWith(sep) ? basePath : String.format("%s%s", basePath, sep), fileName);
	}

	private static long getFileSize(File target) {
		long size = 0;
		// ファイルのディレクトリ判定
		if (target.isFile()) {
			// ファイルの容量をそのまま足す
			size += target.length();
		} else {
			// 指定ファイル以下の一覧を取得
			File[] subFile = target.listFiles();
			// Unreadable directories contribute 0 instead of failing the whole sum.
			if (null == subFile) {
				return size;
			}
			for (File tmpTarget : subFile) {
				// 取得した一覧をファイルかディレクトリで分岐
				if (tmpTarget.isFile()) {
					// ファイルの容量を足す
					size += tmpTarget.length();
				} else {
					// 再帰処理を行い、この関数を呼び出す
					size += getFileSize(tmpTarget);
				}
			}
		}
		return size;
	}

	private static String readText(File file){
		BufferedReader br = null;
		FileReader fr = null;
		StringBuilder text = new StringBuilder();
		try{
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String line = br.readLine();
			// Lines are joined with "\n" and no trailing newline, so "\r\n" endings come back as
			// "\n". On an exception, whatever was read so far is returned.
			for(;;){
				if(null == line){
					break;
				}
				text.append(line);
				line = br.readLine();
				if(null != line){
					text.append("\n");
				}else{
					break;
				}
			}
		}catch(Exception e){
			// そのまま
		}finally{
			closeQuietly(br);
			closeQuietly(fr);
		}
		return text.toString();
	}

	public static void closeQuietly(Closeable c){
		try{
			// A null argument throws NullPointerException here, which the catch absorbs, so
			// passing null is harmless.
			c.close();
		}catch(Exception e){
			// do nothing
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException{
		final int DEFAULT_BUFFER_SIZE = 1024 * 8;
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		for(;;){
			int len = in.read(buffer, 0, DEFAULT_BUFFER_SIZE);
			// read returns -1 at end of stream; a return of 0 just loops again.
			if(0 > len){
				break;
			}
			out.write(buffer, 0, len);
		}
	}

	public static int writeTextFile(String path, String name, String text, boolean append){
		String writePath = FileUtils.joinPath(path, name);
		return writeText(writePath, text, append);
	}

	public static int writeText(String path, String text, boolean append){
		// A failed parent-directory creation returns its -20223 code without touching the file.
		int valid = ensureParentDirectory(path);
		if(0 != valid){
			return valid;
		}
		BufferedWriter w = null;
		try{
			// Text is encoded as UTF-8; with append true it goes after the existing content.
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8"));
			w.append(text);
			w.flush();
		}catch(IOException ex){
			// The device-full message maps to -20222, and every other IOException maps to -20223.
			if(ex.getMessage().equals("No space left on device")){
				return -20222;
			}else{
				return -20223;
			}
		}finally{
			closeQuietly(w);
		}
		return 0;
	}

	public static void deleteRecursively(String parent, String target){
		deleteRecursively(new File(parent, target));
	}

	public static void deleteRecursively(File target){
		if(!target.exists()){
			return;
		}
		if(target.isFile()){
			return;
		}
		if(target.isDirectory()){
			// Subdirectories are emptied first so that the delete of each child and then of the
			// target can succeed.
			File[] files = target.listFiles();
			for(int i = 0; null != files && i < files.length; i++){
				if(files[i].isDirectory()){
					deleteRecursively(files[i]);
				}
				files[i].delete();
			}
		}
		target.delete();
	}

	public static boolean deleteFile(File path){
		return path.delete();
	}

	public static String toFileUrl(String path){
		if(!TextUtils.isEmpty(path)){
			return String.format("%s%s", "file://", path);
		}
		return null;
	}

	public static boolean fileExists(File path){ // File
		if(path.exists()){
			return true;
		}
		return false;
	}

	public static boolean pathExists(String path){ // String
		if(TextUtils.isEmpty(path)){
			return false;
		}
		return fileExists(new File(path));
	}

	public static boolean childExists(String basePath, String filePath){
		if(TextUtils.isEmpty(basePath) || TextUtils.isEmpty(filePath)){
			return false;
		}
		return fileExists(new File(basePath, filePath));
	}

	public static byte[] stripBom(byte[] source, int length){
		byte[] buffer = source;
		if(3 <= buffer.length){
			// EF BB BF is the UTF-8 byte order mark; when present, the copy keeps the bytes after
			// it, up to length.
			if((byte)0xEF == buffer[0] && (byte)0xBB == buffer[1] && (byte)0xBF == buffer[2]){
				buffer = new byte[length - 3];
				System.arraycopy(source, 3, buffer, 0, buffer.length);
			}
		}
		return buffer;
	}

	public static String getParentDir(String path){
		if(!TextUtils.isEmpty(path)){
			// For example "/a/b/c.txt" gives "/a/b" and "/a" gives ""; a path with no separator
			// gives null.
			int index = path.lastIndexOf(File.separator); // Separator of UNIX
			if(-1 != index){
				return path.substring(0, index);
			}
		}
		return null;
	}

	public static String getExternalFilesDirPath(Context context, String type){
		context.getExternalCacheDir();
		File externalDir = context.getExternalFilesDir(type);

		if(null != externalDir){
			return externalDir.getAbsolutePath();
		}
		return null;
	}

	public static String getFileSizeString(File file){
		if(fileExists(file)){
			return Long.toString(getFileSize(file));
		}
		// A missing path reports "0", the same text as an empty file.
		return "0";
	}

	public static String getPathSizeString(String path){
		return getFileSizeString(new File(path));
	}

	public static String getInternalFilePath(Context context, String name){
		return joinPath(context.getFilesDir().getPath(), name);
	}

	public static String removeBom(String text){
		String result = null;
		if(!TextUtils.isEmpty(text)){
			result = text;
			// getBytes uses the platform default charset, and the rest of the bytes are decoded
			// back with that same charset.
			byte[] buffer = text.getBytes();
			if(3 <= buffer.length){
				if((byte)0xEF == buffer[0] && (byte)0xBB == buffer[1] && (byte)0xBF == buffer[2]){
					result = new String(buffer, 3, buffer.length - 3);
				}
			}
		}
		return result;
	}

	public static int getUrlKind(String url){
		// Returns 1 for http/https, 2 for file URLs and 0 for anything else, including null.
		if(URLUtil.isNetworkUrl(url)){ // http:, https:
			return 1;
		}else if(URLUtil.isFileUrl(url)){ // file:
			return 2;
		}
		// その他
		return 0;
	}

	public static int ensureDirectory(File path){
		// An existing path of any kind, even a plain file, counts as success and returns 0.
		if(!path.exists()){ // exists = true : ディレクトリ、ファイル、デバイスノード etc
			if(!path.mkdirs()){
				return -20223;
			}
		}
		return 0;
	}

	public static int ensureDirectoryPath(String path){
		return ensureDirectory(new File(path));
	}

	public static int ensureParentDirectory(String filePath){
		File file = new File(filePath);
		return ensureDirectoryPath(file.getParent());
	}

	public static int ensureParentDirectoryOf(String base, String filePath){
		File file = new File(base, filePath);
		return ensureDirectoryPath(file.getParent());
	}

}
