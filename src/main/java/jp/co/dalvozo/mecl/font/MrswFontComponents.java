/*
 * Tracks one downloadable font made of five files: a .chk size table plus .dat, .tmh, .tmv and
 * .pit data, all named from an MD5 hash of the font name under one directory. The setters fill a
 * MrswMeCLSupporter.DownloadFontComponents with joined paths, so setDownloadFontPath must come
 * before the file-name setters. executeDownload starts or skips each file, and a shared callback
 * counts completions. At five completions the sizes are checked against the .chk table, the font
 * is registered with MrswMeCLSupporter and the listener gets onFinish; before that it gets
 * onProgressUpdate. refresh and the retry counter let the manager run the cycle again.
 */
package jp.co.dalvozo.mecl.font;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.async.DownloadTask;
import app.async.HttpUtils;
import app.bitmap.BitmapLoader;
import app.callback.DownloadListener;
import app.model2.ServerConfig;
import app.util2.FileUtils;
import app.util2.StringUtils;

import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

public class MrswFontComponents {

	/**
	 * Directory for this font's files; joined with each file name in the setters below and also
	 * handed to every DownloadTask.
	 */
	private String downloadFontPath;

	/**
	 * Bare file names (hash plus extension) passed to HttpUtils.execute; the full paths are kept
	 * in downloadFontComponents.
	 */
	private String fileNameChk;
	private String fileNameDat;
	private String fileNameTmh;
	private String fileNameTmv;
	private String fileNamePit;
	
	/**
	 * MD5 of the font name, set by setName; MrswFontManager uses it as this font's directory name
	 * and file base name.
	 */
	private String hashName;
	
	/**
	 * Number of the five files the executeDownload callback has counted as done; five or more
	 * means complete.
	 */
	private int downloadedCount;
	/**
	 * 0 after refresh and 1 once a network download has been started; isProcessing treats 1 or 2
	 * as busy.
	 */
	private int status;
	/**
	 * Retries left: it starts at 1 and shouldRetry holds while it is 0 or more, so two retries are
	 * allowed (1 -> 0 -> -1).
	 */
	private int retryCount;
	
	private final MrswMeCLSupporter.DownloadFontComponents downloadFontComponents;

	private final MrswFontManager.DownloadListener downloadListener;
	
	/**
	 * refresh and resetRetryCount touch only the counters and status, so calling them before the
	 * final fields are assigned is fine.
	 */
	public MrswFontComponents(MrswFontManager.DownloadListener listener) {
		refresh();
		resetRetryCount();

		downloadFontComponents = new MrswMeCLSupporter.DownloadFontComponents();

		downloadListener = listener;
	}
	
	private void incrementDownloadedCount() {
		downloadedCount++;
	}
	
	private void resetDownloadedCount() {
		downloadedCount = 0;
	}
	
	private void resetRetryCount() {
		retryCount = 1;
	}

	/**
	 * Reads the downloaded .chk file as UTF-8 tab-separated text and skips its header line. Column
	 * 0 names an extension and column 1 the expected size string. Each data file with a non-empty
	 * path and size must match that size (ignoring case), or false is returned. Rows with fewer
	 * than two columns are skipped, an IOException gives false, and a null stream gives true.
	 */
	private boolean verifyDownloadedFiles() {
		BufferedReader reader = null;
		InputStream is = null;
		String line;
		String[] tokens;
		String extension;
		String verifyValue;
		String path;
		String size;
		int j;
		try {
			is = BitmapLoader.getInstance().openStream(downloadFontComponents.getPathChk());
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				reader = new BufferedReader(isr);
				
				for (int i = 0; (line = reader.readLine()) != null; i++) {
					// the first line is a header
					if (i < 1)
						continue;

					tokens = line.split("\t");
					extension = null;
					verifyValue = null;
					// Only the first two tokens are kept; any extra columns are ignored.
					for (j = 0; j < tokens.length; j++) {
						switch (j) {
						case 0:
							extension = tokens[j];
							break;
						case 1:
							verifyValue = tokens[j];
							break;
						}
					}

					if (extension == null || verifyValue == null)
						continue;

					path = null;
					// The test asks whether the column value is a suffix of the literal, so both
					// "dat" and ".dat" select the .dat path.
					if (".dat".endsWith(extension))
						path = downloadFontComponents.getPathDat();
					else if (".tmh".endsWith(extension))
						path = downloadFontComponents.getPathTmh();
					if (".tmv".endsWith(extension))
						path = downloadFontComponents.getPathTmv();
					if (".pit".endsWith(extension))
						path = downloadFontComponents.getPathPit();

					// A file with no path, or with an empty size string, is not checked and cannot
					// fail verification.
					if (!TextUtils.isEmpty(path)) {
						size = FileUtils.getPathSizeString(path);
						if (!TextUtils.isEmpty(size) && !size.equalsIgnoreCase(verifyValue))
							return false;
					}
				}
			}
		} catch (IOException e) {
			return false;
		} finally {
			FileUtils.closeQuietly(is);
			FileUtils.closeQuietly(reader);
		}

		return true;
	}

	/**
	 * MrswFontManager.retryExecuteDownload calls this before each retry, after checking
	 * shouldRetry.
	 */
	public void decreaseRetryCount() {
		retryCount--;
	}
	
	/**
	 * Handles the five files in a fixed order: chk, dat, tmh, tmv, pit. Each one either starts a
	 * DownloadTask through HttpUtils (cache enabled and file missing) or calls the callback at
	 * once. When nothing has to be fetched, the whole cycle, including onFinish, completes before
	 * this method returns.
	 */
	public void executeDownload() {
		final MrswFontComponents component = this;

		final boolean enableCache;
		ServerConfig config;
		DownloadListener callback;
		String path;

		// With downloads disabled in preferences, no file is fetched and every branch reports
		// result 0, which the callback counts as done.
		enableCache = ReaderController.getInstance().getPreferences().isFontDownloadEnabled();
		config = new ServerConfig(MrswFontConstants.SERVER_URL, -1, "", "");

		callback = new DownloadListener() {
			
			@Override
			public void onDownloaded(final int result, final String path) {
				// -10000 marks a file that is not needed and counts as done
				if (FileUtils.pathExists(path) || result == -10000 || (!enableCache && result == 0)) {
					incrementDownloadedCount();
					
					if (isAllDownloaded()) {
						// Verification runs only after the fifth file. A size mismatch reports
						// -20999, and the font is then not added to MrswMeCLSupporter.
						if (verifyDownloadedFiles()) {
							MrswMeCLSupporter.getInstance().addDownloadFont(getDownloadFontComponents());
							downloadListener.onFinish(component, result);
						} else {
							downloadListener.onFinish(component, -20999);
						}
					} else {
						downloadListener.onProgressUpdate(component, getDownloadedCount());
					}
				}
			}
			
		};
		
		path = downloadFontComponents.getPathChk();
		// Unlike the other four files, the .chk file is never treated as not needed: it is either
		// fetched when missing or reported with 0.
		if (enableCache && !FileUtils.pathExists(path)) {
			// Status 1 marks the component busy, so MrswFontManager.tryExecuteDownload skips it.
			setStatus(1);
			HttpUtils.execute(new DownloadTask(config, downloadFontPath, callback), fileNameChk);
		} else {
			callback.onDownloaded(0, path);
		}
		
		path = downloadFontComponents.getPathDat();
		// An empty path means this font has no .dat file; -10000 makes the callback count it as
		// done without a download.
		if (TextUtils.isEmpty(path)) {
			callback.onDownloaded(-10000, path);
		} else if (enableCache && !FileUtils.pathExists(path)) {
			setStatus(1);
			HttpUtils.execute(new DownloadTask(config, downloadFontPath, callback), fileNameDat);
		} else {
			callback.onDownloaded(0, path);
		}
		
		path = downloadFontComponents.getPathTmh();
		if (TextUtils.isEmpty(path)) {
			callback.onDownloaded(-10000, path);
		} else if (enableCache && !FileUtils.pathExists(path)) {
			setStatus(1);
			HttpUtils.execute(new DownloadTask(config, downloadFontPath, callback), fileNameTmh);
		} else {
			callback.onDownloaded(0, path);
		}
		
		path = downloadFontComponents.getPathTmv();
		if (TextUtils.isEmpty(path)) {
			callback.onDownloaded(-10000, path);
		} else if (enableCache && !FileUtils.pathExists(path)) {
			setStatus(1);
			HttpUtils.execute(new DownloadTask(config, downloadFontPath, callback), fileNameTmv);
		} else {
			callback.onDownloaded(0, path);
		}
		
		path = downloadFontComponents.getPathPit();
		if (TextUtils.isEmpty(path)) {
			callback.onDownloaded(-10000, path);
		} else if (enableCache && !FileUtils.pathExists(path)) {
			setStatus(1);
			HttpUtils.execute(new DownloadTask(config, downloadFontPath, callback), fileNamePit);
		} else {
			callback.onDownloaded(0, path);
		}
	}
	
	public MrswMeCLSupporter.DownloadFontComponents getDownloadFontComponents() {
		return downloadFontComponents;
	}

	public String getDownloadFontPath() {
		return downloadFontPath;
	}

	public int getDownloadedCount() {
		return downloadedCount;
	}

	public String getHashName() {
		return hashName;
	}

	public String getName() {
		return downloadFontComponents.getName();
	}

	/**
	 * True after five counted files; the >= keeps it true if more callbacks arrive, e.g. from a
	 * second executeDownload without refresh.
	 */
	public boolean isAllDownloaded() {
		return downloadedCount >= 5;
	}

	public boolean isProcessing() {
		return status == 1
				|| status == 2;
	}

	/**
	 * Resets to zero counted files and status 0 so executeDownload can run a full cycle again; the
	 * retry count is left alone.
	 */
	public void refresh() {
		resetDownloadedCount();
		setStatus(0);
	}

	public void setDownloadFontPath(String downloadFontPath) {
		this.downloadFontPath = downloadFontPath;
	}

	/**
	 * Stores downloadFontPath joined with the name, so setDownloadFontPath must be called first; a
	 * later directory change does not update paths already set.
	 */
	public void setFileNameChk(String fileNameChk) {
		this.fileNameChk = fileNameChk;
		downloadFontComponents.setPathChk(FileUtils.joinPath(downloadFontPath, fileNameChk));
	}

	public void setFileNameDat(String fileNameDat) {
		this.fileNameDat = fileNameDat;
		downloadFontComponents.setPathDat(FileUtils.joinPath(downloadFontPath, fileNameDat));
	}

	public void setFileNamePit(String fileNamePit) {
		this.fileNamePit = fileNamePit;
		downloadFontComponents.setPathPit(FileUtils.joinPath(downloadFontPath, fileNamePit));
	}

	public void setFileNameTmh(String fileNameTmh) {
		this.fileNameTmh = fileNameTmh;
		downloadFontComponents.setPathTmh(FileUtils.joinPath(downloadFontPath, fileNameTmh));
	}

	public void setFileNameTmv(String fileNameTmv) {
		this.fileNameTmv = fileNameTmv;
		downloadFontComponents.setPathTmv(FileUtils.joinPath(downloadFontPath, fileNameTmv));
	}

	/**
	 * hashName follows the name, and the manager builds the directory and every file name from it,
	 * so setName must come before those setters.
	 */
	public void setName(String name) {
		downloadFontComponents.setName(name);
		hashName = StringUtils.md5(name);
	}

	public void setNumber(int number) {
		downloadFontComponents.setNumber(number);
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		downloadFontComponents.setType(type);
	}

	public boolean shouldRetry() {
		return retryCount >= 0;
	}
	
}
