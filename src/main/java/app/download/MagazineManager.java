/*
 * Routes the app's magazine operations to the MagazineEngine singleton, choosing a branch by
 * MagazineType: only MCMagazine reaches the engine, and other types mostly yield -10004.
 * initialize should run first, because it sets contentType and currentKey; ensureEngine then
 * prepares the engine with currentKey, and the methods that switch on contentType rely on both.
 * Methods that take an issue key look up its type through PolicyManager.getPageStatus, call
 * ensureEngine, and return -20102 if preparation fails. URLs reach the engine as ServerConfig
 * objects from buildRequest, which carry the port and any stored account.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.widget.ImageView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.cache.CacheEntry;
import app.model2.SearchResponse;
import app.model2.ServerConfig;
import app.model.PlaceholderData;
import app.config.AppConfig;
import app.config.PolicyManager;
import app.core.AppContext;
import app.core.AppSettings;
import app.core.FilePaths;
import app.core.MagazineType;
import app.download2.MagazineEngine;
import app.callback.BitmapCallback;
import app.engine.ResultHandler;
import app.callback.ViewerCallback;
import app.issue.Issue;
import app.list.ListItem;
import app.callback.DownloadCallback;
import app.search.ResultsCallback;
import app.search.SearchItem;
import app.shelf2.ShelfRepository;
import app.util.BitmapUtils;
import app.util.DateTimeUtils;

import jp.co.dalvozo.newsstand.app.AppApplication;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MagazineManager {
	/**
	 * Stays null until ensureEngine first handles an MCMagazine type; pause and cancelTask check
	 * for null, but most MCMagazine branches call it directly.
	 */
	private MagazineEngine engine = null;
	/**
	 * Cache directory path set by initialize and passed to engine.prepare; it stays null if
	 * contentType is not MCMagazine.
	 */
	private String currentKey = null;
	/**
	 * Unknown until initialize runs, so every method that switches on this field falls to its
	 * default branch before then.
	 */
	private MagazineType contentType = MagazineType.Unknown;
	private int status = -1;
	/**
	 * True only after engine.prepare has returned 0; ensureEngine keeps calling prepare while it
	 * is false.
	 */
	private boolean prepared = false;


	private void applyLoggingFor(MagazineType type) {
		Context context = AppContext.getInstance().getContext();
		Resources resources = context.getResources();

		boolean value = resources.getBoolean(R.bool.enabled_logging);
		applyLogging(type, value);
	}


	private void applyLogging(MagazineType type, boolean value) {
		if (type.isMCMagazine()) {
			engine.setEnabled(value);
		}
	}


	/**
	 * The attempt counter starts at 0 from loadImage, and each null bitmap retries with attempt +
	 * 1 while it stays at or below 2. So at most three requests are made, for attempts 0, 1 and 2.
	 * An OutOfMemoryError during scaling is swallowed, and the view keeps whatever image it had.
	 */
	private synchronized void loadImageInto(String specimenId, final String fileName, String value, final ImageView source, final int sample, final int attempt) {
		switch (contentType) {
			case MCMagazine:
				engine.requestImage(specimenId, buildRequest(value), fileName, new BitmapCallback() {
					@Override
					public void onBitmap(int result, Bitmap bitmap) {
						if (bitmap != null) {
							try {
								Bitmap resized = BitmapUtils.scaleBitmap(bitmap, sample);
								source.setImageBitmap(resized);

								// The original is recycled only after the scaled copy has been set
								// on the view.
								bitmap.recycle();
							} catch (OutOfMemoryError memory) {
							}
						} else {
							// no image yet: retry at most twice
							int retry = attempt + 1;
							if (retry <= 2) {
								loadImageInto(specimenId, fileName, value, source, sample, retry);
							}
						}
					}
				});
				break;
		}
	}


	private void applyTweetApi(MagazineType type, String target) {
		// The share endpoint is sent only while the policy reports a locked state; scheme and
		// authority come from string resources.
		if (PolicyManager.getInstance().isLocked()) {
			Context context = AppContext.getInstance().getContext();
			String scheme = context.getString(R.string.tweet_api_scheme);
			String host = context.getString(R.string.tweet_api_authority);

			if (type.isMCMagazine()) {
				engine.sendInfo(target, scheme, host);
			}
		}
	}


	/**
	 * Engine flags are set from resources and PolicyManager immediately before showIssue, so each
	 * open picks up the current policy. The local status shadows the field of the same name.
	 */
	private int openViewer(Activity activity, final int token, String cacheKey, MagazineType type, String extractedUrl, boolean trialMode, final app.callback.ViewerCallback listener) {
		int status = 0;

		switch (type) {
			case MCMagazine:
				boolean audioController = activity.getApplicationContext().getResources().getBoolean(R.bool.enabled_audio_controller);
				this.engine.setLogging(audioController);
				this.engine.setDebug(AppApplication.isDebugMode());
				this.engine.setAutoSync(PolicyManager.getInstance().isHidden());
				this.engine.setDrawEnabled(PolicyManager.getInstance().isEnabledFlag());

				status = this.engine.showIssue(activity, token, cacheKey, buildRequest(extractedUrl), trialMode, new ViewerCallback() {
					@Override
					public void onResult(int page) {
						listener.onResult(page);
					}
				});
				break;

			default:
				status = -10004;
				break;
		}

		// Only a 0 from showIssue switches the application into ViewerStart launch mode; error
		// codes leave it unchanged.
		if (status == 0) {
			AppApplication.setLaunchMode(AppApplication.LaunchMode.ViewerStart);
		}

		return status;
	}


	/**
	 * Walks recent issue ids in the order ShelfRepository returns them. Only issues with progress
	 * above 0 count toward the limit, and once the limit is reached every later id is removed.
	 * Example with limit 2 and ids A(50), B(0), C(100), D: A counts 1, B is skipped, C counts 2,
	 * and D is deleted. It returns 0 whether or not any deletion succeeded.
	 */
	private int trimCacheToHoldCount(boolean flag) {
		if (AppSettings.getInstance().isAutoDeleteCache()) {
			int limit = AppSettings.getInstance().getCacheHoldCount();
			int count = 0;

			// keep up to the hold count of issues with progress, remove the rest
			for (String cacheKey : ShelfRepository.getRecentIssueIds()) {
				if (count < limit) {
					int progress = queryStatus(cacheKey);
					if (progress > 0) {
						++count;
					}
				} else {
					removeByKey(cacheKey, flag);
				}
			}
		}

		return 0;
	}


	/**
	 * Synchronized, like clearCache and loadImageInto, so deletions and cache clears on this
	 * instance do not overlap.
	 */
	private synchronized int removeContent(String target, MagazineType type, boolean value) {
		int status = ensureEngine(type);
		if (status != 0) {
			return -20102;
		}

		switch (type) {
			case MCMagazine:
				status = engine.deleteIssue(target, value);
				break;

			default:
				status = -10004;
				break;
		}

		return status;
	}


	private int removeByKey(String cacheKey, boolean flag) {
		MagazineType type = PolicyManager.getInstance().getPageStatus(cacheKey);
		return removeContent(cacheKey, type, flag);
	}


	private int downloadContent(String specimen, MagazineType type, String request, boolean trial, final DownloadCallback callback) {
		int status = ensureEngine(type);
		if (status != 0) {
			return -20102;
		}

		switch (type) {
			case MCMagazine:
				// The wrapper forwards results and progress unchanged; the returned status only
				// says whether the download was started, and its outcome arrives through the
				// callback.
				DownloadCallback progress = new DownloadCallback() {
					@Override
					public void onResult(int status) {
						callback.onResult(status);
					}

					@Override
					public void onProgress(int code, int status, String message) {
						callback.onProgress(code, status, message);
					}
				};

				this.engine.startDownload(specimen, buildRequest(request), trial, progress);
				break;

			default:
				status = -10004;
				break;
		}

		return status;
	}


	private int downloadByKey(String cacheKey, String location, boolean flag, DownloadCallback listener) {
		MagazineType type = PolicyManager.getInstance().getPageStatus(cacheKey);
		return downloadContent(cacheKey, type, location, flag, listener);
	}


	/**
	 * The port is the URL's own, else comes from the scheme: 443 for https, 80 for http, -1 otherwise.
	 * Credentials are attached only when a user id is stored.
	 */
	private static ServerConfig buildRequest(String url) {
		ServerConfig request = new ServerConfig();
		request.setUrl(url);
		request.setPort(portForScheme(url));

		String userName = AppApplication.getServerInfoStore().getAccount();
		if  (!TextUtils.isEmpty(userName)) {
			request.setAccount(AppApplication.getServerInfoStore().getAccount());
			request.setPassword(AppApplication.getServerInfoStore().getPassword());
		}

		return request;
	}


	private static int portForScheme(String url) {
		int port = android.net.Uri.parse(url).getPort();

		if      (port != -1) return port;
		else if (url.startsWith("https://")) port = 443;
		else if (url.startsWith("http://")) port = 80;

		return port;
	}


	/**
	 * The engine is created on first use and prepared until prepare succeeds. Later calls return 0
	 * once it has.
	 */
	private int ensureEngine(MagazineType type) {
		// Types other than MCMagazine return 0 without creating an engine, so callers then reach
		// their own default branch.
		switch (type) {
			case MCMagazine:
				// If prepare fails, engine stays set and the next call prepares again.
				if (engine == null || !prepared) {
					engine = MagazineEngine.getInstance();
					int result = engine.prepare(AppContext.getInstance().getContext(), currentKey);
					prepared = (result == 0);
					return result;
				} else {
					return 0;
				}
		}

		return 0;
	}


	/**
	 * Returns false until initialize has set an MCMagazine contentType and the engine has been
	 * created.
	 */
	public boolean isAvailable() {
		switch (contentType) {
			case MCMagazine:
				if (engine != null) {
					return engine.isInitialized();
				}
				break;
		}

		return false;
	}


	public void bindSource(String specimen, String userId) {
		MagazineType type = PolicyManager.getInstance().getPageStatus(specimen);

		switch (type) {
			case MCMagazine:
				// The result of ensureEngine is not checked here, and the engine is bound to a
				// freshly created PlaceholderData.
				ensureEngine(type);
				PlaceholderData source = new PlaceholderData();
				engine.bindSource(specimen, source);
				break;
		}
	}


	public void loadImage(String specimenId, String fileName, String value, ImageView source, int sample) {
		loadImageInto(specimenId, fileName, value, source, sample, 0);
	}


	public int openContent(Activity activity, int token, Issue issue, boolean trialMode, app.callback.ViewerCallback listener) {
		int status = 0;
		String cacheKey = issue.getId();
		MagazineType type = issue.getAccessType();

		// Steps run in order: prepare the engine, verify the content unless in trial, apply
		// logging and the share endpoint, choose the URL, send the ad event, then open the viewer.
		status = ensureEngine(type);
		if (status != 0) {
			return -20102;
		}

		if (!trialMode) {
			status = verifyContent(cacheKey);
			if  (status != 0) {
				return status;
			}
		}

		applyLoggingFor(type);
		applyTweetApi(type, cacheKey);

		boolean trial = false;
		String url = null;
		// A trial open of a div-type issue uses the separate trial URL with the trial flag off, so
		// the engine treats it as a normal open. Any other open uses the extracted URL with the
		// caller's flag.
		if (trialMode && issue.isDivType()) {
			trial = false;
			url = issue.getTrialUrl();
		} else {
			trial = trialMode;
			url = issue.getExtractedUrl();
		}

		// The event is sent only when both schedule dates are non-empty, the enable date has
		// passed, the disable date is still ahead, and the open is a trial.
		AppConfig.AdSchedule root = PolicyManager.getInstance().getRoot();
		if (root != null) {
			if (!TextUtils.isEmpty(root.getEnableDate())) {
				if (!TextUtils.isEmpty(root.getDisableDate())) {
					if (DateTimeUtils.isPast(root.getEnableDate())) {
						if (DateTimeUtils.isFuture(root.getDisableDate()) && trialMode) {
							AppConfig.AdSchedule.AdTag banner = root.getCurrentAdTag();
							if (banner != null && type.isMCMagazine()) {
								engine.sendEvent(root.getDisplayTime(),  banner.getWidth(), banner.getHeight(), banner.getUrl());
							}
						}
					}
				}
			}
		}

		// The viewer branch follows the contentType field, while the preparation above used the
		// issue's own type.
		status = openViewer(activity, token, cacheKey, contentType, url, trial, listener);
		return status;
	}


	/**
	 * The payload must be JSON with "ContentType" and "URL" keys; a missing key, or any exception
	 * while parsing or opening, returns -20999.
	 */
	public int openPreflight(Activity activity, int token, String payload, boolean trialMode, final app.callback.ViewerCallback listener) {
		int status = -20999;

		try {
			final String cacheKey = "preflight";

			JSONObject root = new JSONObject(payload);
			if  (!root.has("ContentType") || !root.has("URL")) {
				return status;
			}

			MagazineType type = MagazineType.fromCode(root.optString("ContentType"));
			String url = root.getString("URL");

			if (ensureEngine(type) != 0) {
				return -20102;
			}

			// The fixed "preflight" key is deleted first, so each preflight opens without leftover
			// data from the previous one. The deletion's status is not checked.
			removeContent(cacheKey, type, true);

			applyLogging(type, false);
			status = openViewer(activity, token, cacheKey, type, url, trialMode, listener);
		} catch (Exception exception) {
			// malformed payload: the error code is returned
		}

		return status;
	}


	/**
	 * Always returns 0, so openContent never stops at this check.
	 */
	public int verifyContent(String cacheKey) {
		return 0;
	}


	public int trimCache() {
		return trimCacheToHoldCount(false);
	}


	public void pause() {
		if (engine != null) {
			engine.stopLoading();
		}
	}


	public void cancelTask() {
		if (engine != null) {
			engine.cancelTask();
		}
	}


	public synchronized int clearCache(Context context, boolean flag) {
		int status = 0;
		// Uses the contentType set by initialize, not a per-key type, and returns -20102 if the
		// engine cannot be prepared.
		int result = ensureEngine(contentType);

		if (result != 0) {
			return -20102;
		}

		switch (contentType) {
			case MCMagazine:
				status = engine.clearCache(flag);
				break;

			default:
				status = -10004;
				break;
		}

		return status;
	}


	public int deleteByKey(String cacheKey) {
		MagazineType type = PolicyManager.getInstance().getPageStatus(cacheKey);
		return removeContent(cacheKey, type, false);
	}


	/**
	 * Deletes the issue's logs; contentType decides the branch.
	 */
	public int deleteLogs(String cacheKey) {
		int status = 0;

		// ensureEngine is not called here, so the engine must already exist, for example from
		// initialize.
		switch (contentType) {
			case MCMagazine:
				engine.deleteLogs(cacheKey);
				break;

			default:
				status = -10004;
				break;
		}

		return status;
	}


	public int loadFor(Issue issue, boolean trialMode, DownloadCallback listener) {
		String url = issue.getExtractedUrl();
		return downloadByKey(issue.getId(), url, trialMode, listener);
	}


	/**
	 * Only items the engine marks as flagged are listed. Each one carries its info-file path,
	 * contentType, main text and the cacheKey given here. A null item array yields an empty list.
	 */
	public List<ListItem> listItems(String cacheKey, String keyword) {
		List<ListItem> list = new ArrayList<>();

		switch (contentType) {
			case MCMagazine:
				SearchResponse result = engine.searchIssue(keyword);

				if (result.getItems() != null) {
					for (int index = 0; index < result.getItems().length; ++index) {
						app.model2.SearchItem item = result.getItems()[index];

						if (item.isFlagged()) {
							String archivedUrl = item.getLocation().getInfoFilePath();
							MagazineType type = contentType;
							String header = item.getMainText();

							list.add(new ListItem(archivedUrl, type, header, cacheKey));
						}
					}
				}
				break;
		}

		return list;
	}


	/**
	 * Returns the engine's download percentage, or -1 when the engine cannot be prepared or the
	 * type is not MCMagazine; isComplete treats exactly 100 as done.
	 */
	public int queryStatus(String target) {
		int status = -1;
		MagazineType type = PolicyManager.getInstance().getPageStatus(target);

		if (ensureEngine(type) != 0) {
			return -1;
		}

		switch (type) {
			case MCMagazine:
				status = engine.getDownloadPercent(target);
				break;
		}

		return status;
	}


	public String readLog(String issueId) {
		String output = null;

		switch (contentType) {
			case MCMagazine:
				Pair<Integer, byte[]> result = engine.exportLogCsv(issueId);
				// A first value of 0 marks a successful export; the CSV bytes are decoded as
				// UTF-8, and any other code returns null.
				if (result.first == 0) {
					try {
						output = new String(result.second, "UTF-8");
					} catch (IOException e) {
					}
				}
				break;
		}

		return output;
	}


	public int readReturnCode(Bundle extras) {
		// A missing extra reads as 0.
		int status = extras.getInt("jp.co.dalvozo.library.intent.extra.RETURN_CODE", 0);
		return status;
	}


	public int readResultCode(ArrayList list) {
		int code = -1;

		switch (contentType) {
			case MCMagazine:
				// The list must hold at least one element, and its first element must be a
				// SearchItem.
				SearchItem item = (SearchItem) list.get(0);
				code = item.getSpineIndex();
				break;
		}

		return code;
	}


	public int fetchList(String cacheKey, String request, String text, final ResultsCallback callback) {
		int status = 0;
		MagazineType type = PolicyManager.getInstance().getPageStatus(cacheKey);

		switch (type) {
			case MCMagazine:
				ResultHandler handler = new ResultHandler() {
					@Override
					public void onSearchFinished(int resultCode) {
						callback.onSearchFinished(resultCode);
					}

					@Override
					public void onPagesLoaded(String keyword, ArrayList<CacheEntry> list) {
						// Each engine cache entry is wrapped in a SearchItem together with the
						// keyword it matched.
						ArrayList<SearchItem> items = new ArrayList<>();
						for (CacheEntry entry : list) {
							items.add(new SearchItem(keyword, entry));
						}

						callback.onPagesLoaded(keyword, items);
					}
				};

				engine.fetchPages(cacheKey, buildRequest(request), text, handler);
				break;

			// For an unsupported type, -10004 is both reported to the callback and returned, so
			// callers waiting on onSearchFinished still get a result.
			default:
				status = -10004;
				callback.onSearchFinished(-10004);
				break;
		}

		return status;
	}


	public ArrayList<String> listKeys() {
		switch (contentType) {
			case MCMagazine:
				return engine.listCachedFiles();
		}

		// Any type other than MCMagazine gets a new empty list instead of null.
		return new ArrayList<>();
	}


	public String getVersion() {
		String version = "";

		switch (contentType) {
			case MCMagazine:
				version = MagazineEngine.getVersionName();
				break;
		}

		return version;
	}


	/**
	 * The content type comes from the policy, and only MCMagazine sets the cache directory path.
	 * An empty or unset path returns -20106 before any engine is created; otherwise the status
	 * from preparing the engine is returned.
	 */
	public int initialize() {
		int status = 0;
		contentType = PolicyManager.getInstance().getStatus();

		switch (contentType) {
			case MCMagazine:
				currentKey = FilePaths.getCacheDirPath();
				break;
		}

		if  (TextUtils.isEmpty(currentKey)) {
			return -20106;
		}

		status = ensureEngine(contentType);
		return status;
	}


	public boolean isComplete(String target) {
		return (queryStatus(target) == 100);
	}
}
