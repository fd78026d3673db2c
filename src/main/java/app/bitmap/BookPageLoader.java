/*
 * Fetches and verifies the files named in a book's page list, up to ten at a time, and records
 * progress through CacheHelper. open loads the list into pages and the pendingPages queue, then
 * startLoading gives each slot an entry. Each slot's loadSlot runs on the main looper, accepts a
 * file already on disk whose cached hash matches, and otherwise starts a DownloadTask or
 * FileVerifyTask chosen by mode. After each success dispatchNext hands the slot its next entry,
 * and donePageMask records retired slots until all ten end the run. requestPage adds prioritised
 * entries to the same queue, while fetchFile, used by fetchBitmap, fetches single files outside
 * the slots but updates the same loaded flags and counter.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.dalvozo.library.ReaderController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.async.DownloadTask;
import app.async.FileVerifyTask;
import app.async.HttpUtils;
import app.callback.BitmapCallback;
import app.callback.DownloadListener;
import app.callback.IntCallback;
import app.callback.LoadCallback;
import app.callback.PageCallback;
import app.data.store.DownloadInfo;
import app.document.BookSettings;
import app.model2.ServerConfig;
import app.store.CacheHelper;
import app.util2.FileUtils;
import app.util2.NetworkUtils;
import app.util2.StringUtils;

public class BookPageLoader {
	/**
	 * Static, so shared by every instance. flagFalse, once set by cancelLoading, stops
	 * refreshCacheState from writing forward progress.
	 */
	private static Boolean flagTrue  = Boolean.TRUE;
	private static Boolean flagFalse = Boolean.FALSE;

	private static final int slotSize = 10;

	// one bit per slot; all ten bits set (0x3FF) means every slot is idle
	private static final int[] bitMasks = {
		0x001, 0x002, 0x004, 0x008, 0x010,
		0x020, 0x040, 0x080, 0x100, 0x200
	};

	private final Context context;
	private final String contentId;
	private final String baseDir;
	private final ServerConfig source;

	private String bookId;
	private int mode = 0;

	/**
	 * This is 0 with the four-argument constructor, and 1 or 2 with the five-argument one
	 * depending on its flag; it is stored with each progress record.
	 */
	private int trialMode = 0;

	private ArrayList<PageEntry> pages = null;
	private HashMap<String, Integer> pageIndexByName = null; // name -> pageIndex
	private int totalPages = 0;
	private int loadedPages = 0;

	/**
	 * Queue of entries waiting for a slot, kept in ascending priority order; it is also the lock
	 * for queue changes and slot creation.
	 */
	private ArrayList<PageEntry> pendingPages = null;
	// 0 idle, 1 loading, 2 aborted, 16 finished
	private int state = 0;

	private ArrayList<Slot> slots = null;
	private byte[][] buffers = new byte[slotSize][];
	private int donePageMask = 0;

	private PageCallback progressListener = null;

	private JSONObject propertiesJson = null; // page name -> properties
	private Handler mainHandler;

	/**
	 * With a null source, mode stays 0, so downloads other than alias files report -20223 instead
	 * of starting a task.
	 */
	public BookPageLoader(Context context, String contentId, String baseDir, ServerConfig source) {
		this.context = context;
		mainHandler = new Handler(Looper.getMainLooper());
		this.contentId = contentId;
		this.baseDir = baseDir;
		this.source = source;
		if (source != null)
			this.mode = FileUtils.getUrlKind(source.getUrl());
	}

	public BookPageLoader(Context context, String contentId, String baseDir, ServerConfig source, boolean trialMode) {
		this(context, contentId, baseDir, source);
		this.trialMode = 1;
		if (trialMode)
			this.trialMode = 2;
	}

	public void abort() {
		state = 2;
		onLoadFinished(-10000);
	}

	public void allowRetry() {
		this.flagTrue = Boolean.TRUE;
	}

	/**
	 * Reports -10000 to the listener but leaves state unchanged, so slots already running
	 * continue.
	 */
	public void cancelLoading() {
		this.flagFalse = Boolean.TRUE;
		if (this.progressListener != null)
			this.progressListener.onFinished(-10000);
	}

	/**
	 * When the loader is idle or aborted, slot index retires without loading, and true tells
	 * loadSlot to stop. During a run (1) or after one finishes (16) it returns false.
	 */
	private boolean markSlotDone(int index) {
		if (state == 2 || state == 0) {
			releaseBuffer(index);
			donePageMask = donePageMask | bitMasks[index];
			return true;
		}
		return false;
	}

	private String getIssueListStamp() {
		return String.valueOf(new File(resolvePath("issuelist")).lastModified());
	}

	private void releaseBuffer(int index) {
		if (this.buffers[index] != null) {
			this.buffers[index] = null;
		}
	}

	/**
	 * Writes progress when the stored page count differs from totalPages. When the counts match,
	 * it writes only if flagFalse is unset and loadedPages exceeds the stored progress. Example:
	 * stored progress 12 with loadedPages 15 writes; with loadedPages 10 it does not. bookId must
	 * already be set.
	 */
	private synchronized void refreshCacheState() {
		int bookid = DownloadInfo.hashOf(bookId);
		int maxCount = CacheHelper.getFileCountMax(context, contentId, bookid);

		if (this.totalPages != maxCount) {
			notifyStatus(this.totalPages, this.loadedPages, bookid);
			return;
		}

		int progress = CacheHelper.getFileCountProgress(context, contentId, bookid);
		if (this.flagFalse || progress >= this.loadedPages) return;

		notifyStatus(this.totalPages, this.loadedPages, bookid);
	}

	/**
	 * Creates min(pending, 10) slots, each taking its first entry through dispatchNext, and marks
	 * the unused slots retired in advance; for example, 3 pending entries create slots 0 to 2 and
	 * leave the mask at 0x3F8. Slots are added in index order, so slots.get(i) is slot i as
	 * loadSlot expects. With nothing pending no slot is made and state is left unchanged.
	 */
	private void startLoading() {
		this.donePageMask = 0;

		synchronized (this.pendingPages) {
			int pending = pendingPages.size();
			if (pending > 0)
				this.state = 1;

			slots = new ArrayList<Slot>();

			for (int i = 0; i < slotSize; ++i) {
				if (i < pending) {
					synchronized (slots) {
						Slot slot = new Slot(i);
						slots.add(slot);
						dispatchNext(slot);
					}
				} else {
					this.donePageMask = this.donePageMask | bitMasks[i];
				}
			}
		}
	}

	private void onLoadFinished(int result) {
		refreshCacheState();
		if (this.mode == 2) {
			FileVerifyTask.closeZipFile();
		}
	}

	private synchronized void notifyStatus(int total, int done, int bookid) {
		CacheHelper.insertContentFile(context, contentId, "", 0L, total, done, getIssueListStamp(), trialMode, bookid);
	}

	/**
	 * The first choice is the earliest pending entry whose name no other slot holds, and it is
	 * removed from the queue. Failing that, the slot takes the first list page not yet loaded and
	 * not held elsewhere, as a copy with default priority and no callback. When neither exists the
	 * slot retires; once its bit completes the mask, state becomes 16, progress is written, and
	 * onFinished(0) fires only if every list page loaded.
	 */
	private void dispatchNext(final Slot slot) {
		boolean accepted = false;

		synchronized (this.pendingPages) {
			Iterator<PageEntry> iter = this.pendingPages.iterator();
			while (iter.hasNext()) {
				PageEntry entry = iter.next();

				boolean inuse = false;
				Iterator<Slot> siter = slots.iterator();
				while (siter.hasNext()) {
					Slot candidate = siter.next();
					if (candidate.entry == null) continue;
					if (candidate.index == slot.index) continue;
					if (TextUtils.equals(entry.name, candidate.entry.name)) {
						inuse = true;
						break;
					}
				}
				if (inuse) continue;

				slot.entry = entry;
				this.pendingPages.remove(slot.entry);

				// Posting defers loadSlot to the main looper, so it runs after this method returns
				// rather than nested inside it.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						BookPageLoader.this.loadSlot(slot.index);
					}
				});
				accepted = true;
				break;
			}
		}

		if (!accepted) {
			Iterator<PageEntry> iter = this.pages.iterator();
			while (iter.hasNext()) {
				PageEntry entry = iter.next();
				if (entry.loaded) continue;

				boolean inuse = false;
				Iterator<Slot> siter = this.slots.iterator();
				while (siter.hasNext()) {
					Slot candidate = siter.next();
					if (candidate.index == slot.index) continue;
					if (TextUtils.equals(entry.name, candidate.entry.name)) {
						inuse = true;
						break;
					}
				}
				if (inuse) continue;

				slot.entry = new PageEntry(entry.name, entry.hash, entry.pageIndex);

				accepted = true;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						BookPageLoader.this.loadSlot(slot.index);
					}
				});
				break;
			}
		}

		if (!accepted) {
			releaseBuffer(slot.index);
			this.donePageMask = this.donePageMask | bitMasks[slot.index];

			if (this.donePageMask == 0x3FF) {
				this.state = 16;
				onLoadFinished(0);
				if (this.totalPages == this.loadedPages && this.progressListener != null) {
					this.progressListener.onFinished(0);
				}
			}
		}
	}

	/**
	 * True only when the hash cached by saveHash for pageName equals expectedHash; expectedHash
	 * must not be null.
	 */
	private synchronized boolean verifyHash(String pageName, String expectedHash) {
		return expectedHash.equals(CacheHelper.getHash(context, contentId, pageName));
	}

	private String resolvePath(String relativePath) {
		return FileUtils.joinPath(this.baseDir, relativePath);
	}

	/**
	 * Runs on the main looper and first retires the slot if the loader is idle or aborted. A file
	 * on disk with a matching cached hash is accepted without download. Otherwise names under a
	 * font alias go through FileVerifyTask, and the rest go to the task chosen by mode.
	 */
	private void loadSlot(int index) {
		final Slot slot = slots.get(index);
		final PageEntry entry = slot.entry;

		if (markSlotDone(index)) {
			return;
		}

		if (FileUtils.pathExists(resolvePath(entry.name)) && verifyHash(entry.name, entry.hash)) {
			if (entry.callback != null) {
				entry.callback.onLoaded(entry.name, entry.priority, 0);
			}
			if (this.progressListener != null) {
				this.progressListener.onProgress(this.loadedPages);
			}
			// Entries with pageIndex -1 come from requestPage for names outside the list and never
			// count toward loadedPages; the loaded check stops a page from being counted twice.
			if (entry.pageIndex != -1 && !pages.get(entry.pageIndex).loaded) {
				pages.get(entry.pageIndex).loaded = true;
				loadedPages += 1;
			}
			dispatchNext(slot);
			return;
		}

		// On success the slot moves on first, then the hash is saved and the page counted. On
		// failure the slot retires instead; if it was the last, state returns to 0 and progress is
		// written. In both cases the requester and the progress listener then receive the result.
		DownloadListener onResult = new DownloadListener() {
			@Override
			public void onDownloaded(int result, String path) {
				if (result == 0) {
					dispatchNext(slot);
					flagTrue = Boolean.TRUE;
					saveHash(entry.name, entry.hash);
					if (entry.pageIndex != -1 && !pages.get(entry.pageIndex).loaded) {
						pages.get(entry.pageIndex).loaded = true;
						loadedPages += 1;
					}
				} else {
					// Only the first -20222 passes through while flagTrue is set; repeats become
					// -20223 until a success or allowRetry sets it again.
					if (result == -20222) {
						if (flagTrue) {
							flagTrue = Boolean.FALSE;
						} else {
							result = -20223;
						}
					}

					releaseBuffer(slot.index);
					donePageMask = donePageMask | bitMasks[slot.index];
					if (donePageMask == 0x3FF) {
						state = 0;
						onLoadFinished(result);
					}
				}

				if (entry.callback != null) {
					entry.callback.onLoaded(entry.name, entry.priority, result);
				}

				if (progressListener != null) {
					progressListener.onProgress(loadedPages);
				}
			}
		};

		if (ReaderController.getInstance() != null && ReaderController.getInstance().getReader() != null) {
			for (BookSettings.AliasTable.Alias alias : ReaderController.getInstance().getReader().getFontMap().values()) {
				// Example: alias fnt with entry fnt/a.otf gives name a.otf, fetched from the
				// alias's src file under baseDir as a file URL. replace removes every occurrence
				// of the alias, not only the prefix.
				if (entry.name.startsWith(alias.getAlias())) {
					String filePath = FileUtils.joinPath(this.baseDir, alias.getSrc());
					filePath = FileUtils.toFileUrl(filePath);
					String name = entry.name.replace(alias.getAlias(), "");
					if (name.startsWith(File.separator)) {
						name = name.substring(1);
					}

					HttpUtils.execute(new FileVerifyTask(filePath, this.baseDir, onResult), new String[]{name, entry.name});
					return;
				}
			}
		}

		// Each slot keeps one 32 KiB buffer across its downloads until it retires and
		// releaseBuffer drops it.
		if (buffers[index] == null)
			this.buffers[index] = new byte[32768];

		if (this.mode == 1) {
			HttpUtils.execute(new DownloadTask(this.source, this.baseDir, onResult, this.buffers[index]), entry.name);
		} else if (this.mode == 2) {
			HttpUtils.execute(new FileVerifyTask(this.source.getUrl(), this.baseDir, onResult, this.buffers[index]), entry.name);
		} else {
			// With an unsupported mode the slot fails at once through onResult, and if that
			// retired the last slot the listener also gets onFinished.
			onResult.onDownloaded(-20223, resolvePath(entry.name));
			if (donePageMask == 0x3FF && progressListener != null) {
				progressListener.onFinished(-20223);
			}
		}
	}

	private synchronized void saveHash(String name, String hash) {
		if (!"issuelist".equals(name)) {
			CacheHelper.insertHash(this.context, contentId, name, hash);
		}
	}

	/**
	 * Returns 0 on success, -20221 when the list file is missing, and -20223 on a read or parse
	 * error. When the stream is null the collections stay empty, the totals keep their old values,
	 * and 0 is still returned.
	 */
	public int loadPageList(String name, int storageType, String bookId, boolean ignoreMask, boolean allowUncensored) {
		this.pendingPages = new ArrayList<PageEntry>();
		this.pages = new ArrayList<PageEntry>();
		this.pageIndexByName = new HashMap<String, Integer>();

		InputStream inputStream = null;
		BufferedReader reader = null;

		try {
			inputStream = ResourceLoader.openStream(resolvePath(name), storageType);
			if (inputStream != null) {
				reader = new BufferedReader(new InputStreamReader(inputStream));

				if (name.endsWith(".json")) {
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null)
						sb.append(line);

					JSONObject root = new JSONObject(sb.toString());
					// Expected shape: lists.<bookId, or default when empty>.<trial when
					// ignoreMask, else standard> is an array of page names, and properties maps
					// each name to an object with hash and optional unused and uncensored fields.
					JSONArray array = root.getJSONObject("lists")
							.getJSONObject(StringUtils.defaultIfEmpty(bookId, "default"))
							.getJSONArray(ignoreMask ? "trial" : "standard");
					propertiesJson = root.getJSONObject("properties");

					int pageIndex = 0;
					for (int i = 0; i < array.length(); ++i) {
						String pageName = array.getString(i);
						JSONObject item = propertiesJson.getJSONObject(pageName);
						if (item.has("unused") && item.getBoolean("unused"))
							continue;

						String hash = item.getString("hash");

						// The substitute name is used for download and lookup, while the hash
						// still comes from the original name's properties.
						if (allowUncensored && item.has("uncensored")) {
							pageName = item.getString("uncensored");
						}

						PageEntry entry = new PageEntry(pageName, hash, pageIndex);
						pendingPages.add(entry);
						pages.add(entry);
						pageIndexByName.put(pageName, pageIndex);
						pageIndex += 1;
					}
				} else {
					String line = null;
					int pageIndex = 0;
					while ((line = reader.readLine()) != null) {
						// pageIndex stays 0 until the first page is kept, so the BOM is stripped
						// from every line up to and including that one.
						if (pageIndex == 0) {
							line = FileUtils.removeBom(line);
						}

						String[] parts = line.split("\t", 2);
						if (parts.length == 2) {
							PageEntry entry = new PageEntry(parts[0], parts[1], pageIndex);
							if (entry.isNonPageFile()) {
								continue;
							}
							pendingPages.add(entry);
							pages.add(entry);
							pageIndexByName.put(parts[0], pageIndex);
							pageIndex += 1;
							continue;
						}

						// A line without a tab, including an empty one, aborts the whole list;
						// finally still closes both streams.
						return -20223;
					}
				}

				totalPages = pendingPages.size();
				loadedPages = 0;

				if (this.progressListener != null)
					this.progressListener.onPageCount(this.totalPages);
			}
		} catch (FileNotFoundException e) {
			return -20221;
		} catch (IOException e) {
			return -20223;
		} catch (JSONException e) {
			return -20223;
		} finally {
			FileUtils.closeQuietly(inputStream);
			FileUtils.closeQuietly(reader);
		}

		refreshCacheState();
		return 0;
	}

	/**
	 * bookId is stored before loadPageList because refreshCacheState, called at its end, hashes
	 * it. Any list failure, including a missing file, reaches the listener as -20223.
	 */
	public void open(String name, int storageType, String bookId, boolean ignoreMask, boolean allowUncensored, PageCallback progressListener) {
		this.progressListener = progressListener;
		this.bookId = bookId;

		if (loadPageList(name, storageType, bookId, ignoreMask, allowUncensored)==0) {
			startLoading();
		} else if (progressListener != null) {
			progressListener.onFinished(-20223);
		}
	}

	/**
	 * Does nothing before a list is loaded. A list page already loaded, or on disk with a matching
	 * hash, is answered at once with 0. Otherwise a new entry carrying priority and callback is
	 * queued, even if the name is already pending, because dispatchNext keeps two slots from
	 * holding one name at a time.
	 */
	public void requestPage(final String name, int priority, LoadCallback callback) {
		if (pendingPages == null) {
			return;
		}

		PageEntry entry;

		if (pageIndexByName.containsKey(name)) {
			int pageIndex = (Integer) pageIndexByName.get(name);
			PageEntry page = pages.get(pageIndex);

			if (page.loaded) {
				callback.onLoaded(name, priority, 0);
				return;
			}

			if (FileUtils.pathExists(resolvePath(name)) && verifyHash(page.name, page.hash)) {
				page.loaded = true;
				loadedPages += 1;
				callback.onLoaded(name, priority, 0);
				if (progressListener != null)
					progressListener.onProgress(loadedPages);
				return;
			}

			entry = new PageEntry(name, page.hash, page.pageIndex, priority, callback);
		} else {
			String hash = null;
			// Names outside the list get pageIndex -1, plus a hash from properties when a JSON
			// list supplied one; a missing name only logs the JSONException.
			if (propertiesJson != null) {
				try {
					hash = propertiesJson.getJSONObject(name).getString("hash");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (TextUtils.isEmpty(hash)) {
				entry = new PageEntry(name, priority, callback);
			} else {
				entry = new PageEntry(name, hash, priority, callback);
			}
		}

		synchronized (pendingPages) {
			int size = pendingPages.size();
			int index = 0;
			// The entry goes after all equal values: with priorities 10, 20, 20, 70000 a new 20
			// lands at index 3, ahead of list entries at the default 70000.
			while (index < size) {
				if (priority >= ((PageEntry) pendingPages.get(index)).priority)
					index += 1;
				else
					break;
			}
			pendingPages.add(index, entry);
		}

		// A run starts only when idle or finished; during a run the next dispatchNext picks the
		// entry up, and after abort nothing starts. In mode 1, alias files start without a network
		// check, while other names fail with -20212 when offline but stay queued. Modes other than
		// 1 and 2 never start a run here.
		if (state == 0 || state == 16) {
			if (mode == 1) {
				if (ReaderController.getInstance() != null && ReaderController.getInstance().getReader() != null) {
					for (BookSettings.AliasTable.Alias alias : ReaderController.getInstance().getReader().getFontMap().values()) {
						if (entry.name.startsWith(alias.getAlias())) {
							startLoading();
							return;
						}
					}
				}
				if (!NetworkUtils.isOnline(this.context)) {
					callback.onLoaded(name, priority, -20212);
					return;
				}
			} else if (mode != 2) {
				return;
			}
			startLoading();
		}
	}

	/**
	 * Only entries still waiting are removed; one already held by a slot will still call callback.
	 */
	public void removeListener(LoadCallback callback) {
		if (pendingPages == null)
			return;

		synchronized (pendingPages) {
			Iterator<PageEntry> iter = this.pendingPages.iterator();
			while (iter.hasNext()) {
				PageEntry entry = iter.next();
				if ((entry.callback != null) && entry.callback.equals(callback)) {
					iter.remove();
				}
			}
		}
	}

	public boolean hasPage(String name) {
		if (this.pageIndexByName == null)
			return false;

		return this.pageIndexByName.containsKey(name);
	}

	/**
	 * For a list page it answers 0 at once when the page is loaded or verified on disk, otherwise
	 * it downloads and on success saves the hash and counts the page. Other names are downloaded
	 * straight to listener and get no cached hash. Modes other than 1 and 2 report -20223.
	 */
	public void fetchFile(final String name, final DownloadListener listener) {
		String path = resolvePath(name);

		if ((pages != null) && pageIndexByName.containsKey(name)) {
			int pageIndex = (Integer) pageIndexByName.get(name);
			final PageEntry entry = pages.get(pageIndex);

			if (entry.loaded) {
				listener.onDownloaded(0, path);
				return;
			}

			if (FileUtils.pathExists(path) && verifyHash(entry.name, entry.hash)) {
				entry.loaded = true;
				loadedPages += 1;
				listener.onDownloaded(0, path);
				return;
			}

			DownloadListener onResult = new DownloadListener() {
				@Override
				public void onDownloaded(int result, String path) {
					if (result == 0) {
						saveHash(entry.name, entry.hash);
						if (entry.pageIndex != -1 && !pages.get(entry.pageIndex).loaded) {
							pages.get(entry.pageIndex).loaded = true;
							loadedPages += 1;
						}
					}
					listener.onDownloaded(result, path);
				}
			};

			if (this.mode == 1) {
				HttpUtils.execute(new DownloadTask(this.source, this.baseDir, onResult), name);
			} else if (this.mode == 2) {
				HttpUtils.execute(new FileVerifyTask(this.source.getUrl(), this.baseDir, onResult), name);
			} else {
				listener.onDownloaded(-20223, path);
			}

			return;
		}

		if (this.mode == 1) {
			HttpUtils.execute(new DownloadTask(this.source, this.baseDir, listener), name);
		} else if (this.mode == 2) {
			HttpUtils.execute(new FileVerifyTask(this.source.getUrl(), this.baseDir, listener), name);
		} else {
			listener.onDownloaded(-20223, path);
		}
	}

	/**
	 * An unreadable format gives -20103, and a missing mimetype file after result 0 or -20221 is
	 * reported as success with type 0.
	 */
	public void fetchMimeType(final IntCallback callback) {
		resolvePath("mimetype");

		DownloadListener onResult = new DownloadListener() {
			@Override
			public void onDownloaded(int result, String path) {
				if (FileUtils.pathExists(path)) {
					int mimeType = ResourceLoader.getFileFormat(path);
					if (mimeType != -1) {
						callback.onResult(0, mimeType);
					} else {
						callback.onResult(-20103, -1);
					}
				} else if (result == -20221 || result == 0) {
					callback.onResult(0, 0);
				} else {
					callback.onResult(result, -1);
				}
			}
		};

		if (this.mode == 1) {
			HttpUtils.execute(new DownloadTask(this.source, this.baseDir, onResult), "mimetype");
		} else if (this.mode == 2) {
			HttpUtils.execute(new FileVerifyTask(this.source.getUrl(), this.baseDir, onResult), "mimetype");
		} else {
			callback.onResult(-20223, -1);
		}
	}

	/**
	 * When the mimetype file is present, its format is read first and the image is decoded scaled
	 * to reqWidth by reqHeight. Otherwise the format is fetched first and the image is decoded
	 * through decodeBitmap without the requested size. A missing file passes the download result
	 * on, and a failed decode gives -20223.
	 */
	public void fetchBitmap(final String name, final int reqWidth, final int reqHeight, final BitmapCallback callback) {
		String path = resolvePath("mimetype");

		if (FileUtils.pathExists(path)) {
			final int format = ResourceLoader.getFileFormat(path);
			fetchFile(name, new DownloadListener() {
				@Override
				public void onDownloaded(int result, String path) {
					if (FileUtils.pathExists(path)) {
						Bitmap bitmap = ResourceLoader.decodeSampledBitmap(path, format, reqWidth, reqHeight);
						if (bitmap != null) {
							callback.onBitmap(0, bitmap);
						} else {
							callback.onBitmap(-20223, null);
						}
					} else {
						callback.onBitmap(result, null);
					}
				}
			});
		} else {
			fetchMimeType(new IntCallback() {
				@Override
				public void onResult(int result, final int type) {
					if (result == 0) {
						DownloadListener onResult = new DownloadListener() {
							@Override
							public void onDownloaded(int result, String path) {
								if (FileUtils.pathExists(path)) {
									Bitmap bitmap = ResourceLoader.decodeBitmap(path, type);
									if (bitmap != null) {
										callback.onBitmap(0, bitmap);
									} else {
										callback.onBitmap(-20223, null);
									}
								} else {
									callback.onBitmap(result, null);
								}
							}
						};
						fetchFile(name, onResult);
					} else {
						callback.onBitmap(result, null);
					}
				}
			});
		}
	}

	public void fetchDefault(String name, BitmapCallback callback) {
		fetchBitmap(name, 0, 0, callback);
	}

	/**
	 * List entries get priority 70000, so any request with a lower value is served first; loaded
	 * is tracked only on entries held in pages.
	 */
	private class PageEntry {
		private boolean loaded;
		private String name;
		private String hash;
		private int pageIndex;
		private int priority;
		private LoadCallback callback;

		public PageEntry(String name, String hash, int pageIndex) {
			this.priority = 70000;
			this.loaded = false;
			this.name = name;
			this.hash = hash;
			this.pageIndex = pageIndex;
		}

		public PageEntry(String name, String hash, int pageIndex, int priority, LoadCallback callback) {
			this.loaded = false;
			this.name = name;
			this.hash = hash;
			this.pageIndex = pageIndex;
			this.priority = priority;
			this.callback = callback;
		}

		public PageEntry(String name, String hash, int priority, LoadCallback callback) {
			this.loaded = false;
			this.name = name;
			this.hash = hash;
			this.pageIndex = -1;
			this.priority = priority;
			this.callback = callback;
		}

		public PageEntry(String name, int priority, LoadCallback callback) {
			this.loaded = false;
			this.name = name;
			this.hash = "0000000000";
			this.pageIndex = -1;
			this.priority = priority;
			this.callback = callback;
		}

		/**
		 * Names with these four extensions are dropped from a tab-separated list before they
		 * receive a page index.
		 */
		public boolean isNonPageFile() {
			if (name.endsWith(".dat"))
				return true;

			if (name.endsWith(".tmh"))
				return true;

			if (name.endsWith(".tmv"))
				return true;

			if (name.endsWith(".pit"))
				return true;

			return false;
		}

	}

	/**
	 * index matches the slot's position in slots, its bit in bitMasks and its row in buffers,
	 * while entry changes with each dispatchNext.
	 */
	private class Slot {
		private PageEntry entry;
		private int index;

		public Slot(int index) {
			this.index = index;
		}
	}
}
