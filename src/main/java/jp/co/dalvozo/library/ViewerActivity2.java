/*
 * Runs a read-aloud book viewer. onCreate builds a SpeechNavigationView and registers an audio
 * broadcast receiver, then initViewer builds a ReaderController session from the launching
 * intent's extras, sets up speech and fonts, loads pages and checks the download cache. Navigation
 * callbacks from the view go to a SelectionController, which speaks an item now, queues it as
 * pendingPage, or first asks to download voice data. SheetHelper performs one playback: it waits
 * until the item content and any user dictionary have loaded, then hands text positions to
 * SpeechManager. Dialog answers come back through onDialogResult, keyed by the type and action
 * integers put into each dialog's arguments.
 */
package jp.co.dalvozo.library;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.bitmap.BitmapLoader;
import app.callback.LoadCallback;
import app.callback.PageCallback;
import app.callback.UnzipListener;
import app.document.ContentInfo;
import app.book.DownloadItem;
import app.book.MediaModes;
import app.book.ViewerData;
import app.settings.BaseDialogFragment;
import app.settings.ConfirmDialogFragment;
import app.settings.ProgressDialogFragment;
import app.speech.SpeechCallback;
import app.speech.SpeechManager;
import app.speech.EngineListener;
import app.store.CacheHelper;
import app.util2.ColorUtils;
import app.util2.NetworkUtils;
import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;
import jp.co.dalvozo.mecl.font.MrswFontComponents;
import jp.co.dalvozo.mecl.font.MrswFontManager;
import jp.co.dalvozo.viewer.SpeechNavigationView;

public class ViewerActivity2 extends BaseActivity implements BaseDialogFragment.DialogCallback
{
	/**
	 * Drives one spoken rendering of a MECL page item. The constructor starts the loads,
	 * sheetListener sets the two ready flags, and playback starts only once both flags are true.
	 * Outcomes go back to the SheetListener.
	 */
	private static class SheetHelper
	{
		/**
		 * Receives the helper's outcomes. Progress is 1 when speech is unavailable (followed by
		 * onSheetReady), 2 when ready and 4 when done.
		 */
		public interface SheetListener
		{
			void onSheetReady();
			void onSheetError(int errorCode);
			void onSheetProgress(int state);
		}

		private final Context context;
		private final MediaModes page;
		private final SheetListener listener;
		private final ReaderController controller;
		private final MrswMeCLSupporter meclSupporter;
		private final ContentInfo.PageInfo.PageObject sheetInfo;
		private final String settingKey;
		private final int sheetWidth;
		private final int sheetHeight;

		/**
		 * Text position of the item, set only when sheetInfo exists; it stays -1 otherwise.
		 */
		private int sheetPosition = -1;

		/**
		 * Playback needs both flags. secondaryReady is set up front when there is no user
		 * dictionary to wait for.
		 */
		private boolean primaryReady = false;
		private boolean secondaryReady = false;

		/**
		 * Filters load results by content id. A result for the item or for the dictionary sets
		 * that one's flag on success. Any other id is ignored. A non-zero error for either the
		 * item or the dictionary goes to onSheetError.
		 */
		private final LoadCallback sheetListener = new LoadCallback()
		{
			@Override
			public void onLoaded(String contentId, int trackIndex, int errorCode)
			{
				if (contentId.equals(sheetInfo.getId()))
				{
					if (errorCode == 0)
					{
						primaryReady = true;
						updateSheetIfReady();
						return;
					}
				}
				else {
					if (!contentId.equals(settingKey))
					{
						return;
					}

					if (errorCode == 0)
					{
						secondaryReady = true;
						updateSheetIfReady();
						return;
					}
				}

				listener.onSheetError(errorCode);
			}
		};

		/**
		 * Turns SpeechManager state changes into progress codes. Only onUnavailable also reports
		 * the sheet as ready, which makes the controller release this helper and go on to any
		 * queued page. Error codes and prosody changes are ignored.
		 */
		private final SpeechCallback stateListener = new SpeechCallback()
		{
			@Override
			public void onUnavailable()
			{
				if (listener != null)
				{
					listener.onSheetProgress(1);
					listener.onSheetReady();
				}
			}

			@Override
			public void onReady()
			{
				if (listener != null)
				{
					listener.onSheetProgress(2);
				}
			}

			@Override
			public void onErrorCode(int errorCode)
			{
			}

			@Override
			public void onDone()
			{
				if (listener != null)
				{
					listener.onSheetProgress(4);
				}
			}

			@Override
			public void onProsodyChanged(int pitch, int speed)
			{
			}
		};

		/**
		 * Both loads use a timeout of 30000. The dictionary load is issued before the item load.
		 * When the page has no first item, no item load is started from here.
		 */
		public SheetHelper(Context context, MediaModes page, SheetListener listener)
		{
			this.context = context;
			this.page = page;
			this.listener = listener;

			controller = ReaderController.getInstance();
			meclSupporter = MrswMeCLSupporter.getInstance();

			sheetInfo = controller.getReader().findFirstItem(page.getAssetId());
			settingKey = controller.getReader().getStyleSettings().getUserDictionary();

			sheetWidth = context.getResources().getDimensionPixelSize(DimenIds.sheetWidth);
			sheetHeight = context.getResources().getDimensionPixelSize(DimenIds.sheetHeight);

			// An empty dictionary name counts as already loaded, so only the item load is awaited.
			if (!TextUtils.isEmpty(settingKey))
			{
				controller.loadContent(settingKey, 30000, sheetListener);
			}
			else {
				secondaryReady = true;
			}

			if (sheetInfo != null)
			{
				sheetPosition = controller.getReader().getByteOrIdValue(page.getAssetId(), page.getRangeId());

				String contentId = sheetInfo.getId();
				// Speech is re-enabled and this helper's state listener is installed before the
				// item load is requested, so the playback that follows reports to this helper.
				SpeechManager.setDisabled(false);
				SpeechManager.setListener(stateListener);
				controller.loadContent(contentId, 30000, sheetListener);
			}
		}

		/**
		 * Runs after each successful load; the second success triggers the sheet lookup at the
		 * centre of the sheet, then playback. For example, a 600 by 800 sheet is queried at (300,
		 * 400).
		 */
		private void updateSheetIfReady()
		{
			if (primaryReady && secondaryReady)
			{
				meclSupporter.getSheetInfoByTextPosition(sheetInfo.getId(), sheetInfo.getMeclTables(), sheetWidth / 2, sheetHeight / 2, sheetPosition);
				openSheet();
			}
		}

		/**
		 * Unregisters the load callback, then stops any playing or paused speech.
		 */
		public void release()
		{
			controller.unregisterCallback(sheetListener);
			cancelSheet();
		}

		/**
		 * Plays from the item's text position (computed the same way as sheetPosition) and from
		 * the asset's byte value with a null range.
		 */
		public void openSheet()
		{
			int pageIndex = controller.getReader().getByteOrIdValue(page.getAssetId(), page.getRangeId());
			int itemIndex = controller.getReader().getByteValue(page.getAssetId(), null);
			SpeechManager.play(context, pageIndex, itemIndex);
		}

		/**
		 * Calls play with both positions at zero, instead of the item positions that openSheet
		 * uses.
		 */
		public void hideSheet()
		{
			SpeechManager.play(context, 0, 0);
		}

		/**
		 * Stops only when speech is playing or paused, so calling it while idle does nothing.
		 */
		public void cancelSheet()
		{
			if (SpeechManager.isPlaying() || SpeechManager.isPaused())
			{
				SpeechManager.stop();
			}
		}
	}

	/**
	 * Session for the opened book. It is created in initDataset, and the viewer methods below read
	 * it, so initDataset has to run first.
	 */
	private ReaderController viewerSession = null;

	/**
	 * Handler created with the activity, used to post the delayed advance and the queued
	 * selections.
	 */
	private Handler handler2 = new Handler();

	/**
	 * Converts the view's page index and spread flag to a page id and records that id.
	 */
	private void updateViewerState(int position, boolean isSpreadMode, String itemId)
	{
        String pageId = viewerSession.getReader().getElementId(position, isSpreadMode);
		reportPageView(pageId, itemId);
	}

	/**
	 * Records the page with a 1-based index, so element index 0 is stored as page 1.
	 */
	private void reportPageView(String pageId, String itemId)
	{
		int pageIndex = viewerSession.getReader().getElementIndex(pageId) + 1;
		String contentId = viewerSession.getStoreId();
        CacheHelper.addPage(getApplicationContext(), contentId, pageId, pageIndex, itemId);
	}

	/**
	 * The order matters: initDataset creates viewerSession, which every later step reads.
	 */
	private void initViewer()
	{
		initDataset();
		setupLicense();
		setupActionBar();

		initViewerPage();
		checkDownloadState();
	}

	private void setupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Replaces the default up indicator with a tinted back drawable.
			Drawable icon = ColorUtils.loadTintedDrawable(getApplicationContext(), DrawableIds.ic_action_back);
			actionBar.setHomeAsUpIndicator(icon);
			actionBar.setTitle(viewerSession.getTitle());
		}
	}

	/**
	 * Initialises the session engine, then starts loading with a callback that ignores every
	 * event. It then initialises SpeechManager with a listener that asks, through the error
	 * dialog, to install missing voice data.
	 */
	private void setupLicense()
	{
		viewerSession.initEngine(getApplicationContext());
		viewerSession.startLoad(new PageCallback()
		{
			@Override
			public void onPageCount(int pageIndex)
			{
			}

			@Override
			public void onProgress(int pageIndex)
			{
			}

			@Override
			public void onFinished(int pageIndex)
			{

			}
		});

		final EngineListener listener = new EngineListener()
		{
			@Override
			public void onMissingVoiceData()
			{
				Bundle args = new Bundle();
				args.putString("title", getString(StringIds.voiceDataMissingTitle));
				args.putString("message", getString(StringIds.voiceDataMissingMessage));

				// showErrorDialog tags this dialog as action 24, so a positive answer opens the
				// text-to-speech data installer.
				showErrorDialog(args);
			}
		};

		String language = viewerSession.getLanguage();
		// A non-empty book language (getUserId, the metadata's primary language) takes the place of
		// the session language when speech is initialised.
		if (!TextUtils.isEmpty(viewerSession.getPrimaryLanguage()))
		{
			language = viewerSession.getPrimaryLanguage();
		}

		SpeechManager.initialize(getApplicationContext(), language, viewerSession.getReader().getStyleSettings(), listener);
	}

	/**
	 * Reads the viewer and content objects from the intent extras and builds the session. The font
	 * manager is initialised only when the font tables name a viewer setting; its download
	 * listener ignores both progress and completion.
	 */
	private void initDataset()
	{
		ViewerData viewer = (ViewerData) getIntent().getSerializableExtra("DATASET_VIEWER");
		DownloadItem content = (DownloadItem) getIntent().getSerializableExtra("DATASET_CONTENT");

		viewerSession = ReaderController.create(getApplicationContext(), viewer, content);

		// Called only for its effect; the returned loader instance is not kept.
		BitmapLoader.getInstance(viewerSession.getOrientation());

		MeCLTables tables = viewerSession.getReader().getFontTables();
		if (!TextUtils.isEmpty(tables.getViewerSetting()))
		{
			int colorMode = viewerSession.getColorMode();
			// The orientation value is what is passed as the view width.
			int viewWidth = viewerSession.getOrientation();
			String language = viewerSession.getLanguage();
			String fontPath = viewerSession.resolvePath(tables.getFont());

			MrswFontManager.DownloadListener downloadListener = new MrswFontManager.DownloadListener()
			{
				@Override
				public void onProgressUpdate(MrswFontComponents components, int setting)
				{
				}

				@Override
				public void onFinish(MrswFontComponents components, int setting)
				{
				}
			};

			MrswFontManager.initialize(getApplicationContext(), colorMode, viewWidth, language, fontPath, downloadListener);
		}
	}

	/**
	 * Looks up the cached file name and path for the store id, finds the start page for that name
	 * and loads pages from the path. selectionController is created only after this, and the
	 * listener's null checks cover view callbacks that arrive earlier.
	 */
	private void initViewerPage()
	{
		String contentId = CacheHelper.getFileName(getApplicationContext(), viewerSession.getStoreId());
        String ebookPath = CacheHelper.getFilePath(getApplicationContext(), viewerSession.getStoreId());

        int pageIndex = viewerSession.getReader().getIndexOf(contentId, true);

		viewer.loadPages(pageIndex, true, ebookPath);

		selectionController = new SelectionController();
	}

	/**
	 * A complete download resumes the session. Otherwise a message is shown only when isPortrait
	 * is true and the device is offline.
	 */
	private void checkDownloadState()
	{
		String contentId = viewerSession.getStoreId();
		String language = viewerSession.getLanguage();
		boolean isComplete = CacheHelper.isDownloadComplete(getApplicationContext(), contentId, language);

		if (isComplete)
		{
			viewerSession.resume();
		}
		else {
			if (viewerSession.isPortrait() && !NetworkUtils.isOnline(getApplicationContext()))
			{
				showMessageDialog(getString(StringIds.offlineMessage));
			}
		}
	}

	/**
	 * Progress dialog shown while voice data downloads. It is dismissed by the unzip result or by
	 * a confirm dialog result.
	 */
	private ProgressDialogFragment dialogFragment;

	private SelectionController selectionController = null;

	/**
	 * The result dismisses the progress dialog with state loss allowed, so it can close even after
	 * the activity state is saved. onPrepared starts a page that was queued while voice data was
	 * missing, then clears the queue.
	 */
	private final UnzipListener downloadListener = new UnzipListener()
	{
		@Override
		public void onResult(int resultCode)
		{
			if (dialogFragment != null)
			{
				dialogFragment.dismissAllowingStateLoss();
			}
		}

		@Override
		public void onPrepared()
		{
			if (selectionController.hasPendingPage())
			{
				selectionController.startSelection(selectionController.pendingPage);
				selectionController.pendingPage = null;
			}
		}
	};

	/**
	 * Root view, created in onCreate before initViewer; its listener sends user actions to the
	 * selection controller.
	 */
	private SpeechNavigationView viewer = null;

	private final SpeechNavigationView.SpeechNavigationListener viewerListener = new SpeechNavigationView.SpeechNavigationListener()
	{
		@Override
		public void onSpeakItem(SpeechNavigationView view, MediaModes item)
		{
			if (selectionController != null)
			{
				selectionController.startSelection(item);
			}
		}

		@Override
		public void onSelectionChanged(SpeechNavigationView view)
		{
			updateViewerState(view.getCurrentPageIndex(), view.getSpreadMode(), view.getCurrentAssetId());
		}

		@Override
		public boolean onPlayRequested(SpeechNavigationView view)
		{
			return SpeechManager.isPaused();
		}

		// Returns false for a downloadable-language engine and true otherwise.
		@Override
		public boolean onPauseRequested(SpeechNavigationView view)
		{
			if (SpeechManager.isDownloadableLanguage())
			{
				return false;
			}

			return true;
		}

		// Play-start and pause-confirm both go through refreshSheet: playing speech is paused,
		// paused speech is played from zero, and idle speech reopens the item.
		@Override
		public void onPlayStarted(SpeechNavigationView view)
		{
			if (selectionController != null)
			{
				selectionController.refreshSheet();
			}
		}

		@Override
		public void onPauseConfirmed(SpeechNavigationView view)
		{
			if (selectionController != null)
			{
				selectionController.refreshSheet();
			}
		}

		// When playback ends, any queued page is dropped and the active helper is torn down.
		@Override
		public void onPlaybackEnded(SpeechNavigationView view, boolean finished)
		{
			if (selectionController != null)
			{
				selectionController.clearPendingPage();
			}
		}
	};

	/**
	 * Pauses current speech instead of stopping it; idle or paused speech is left as it is.
	 */
	private void dismissSheet()
	{
		if (SpeechManager.isPlaying())
		{
			SpeechManager.pause();
		}
	}

	/**
	 * Receiver for noisy-audio, media-button and running-state broadcasts. It is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private MrswReceiverAudioController audioReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		viewer = new SpeechNavigationView(this, viewerListener);
		setContentView(viewer);

		// On Android 9 and later the cutout mode field is set by reflection to 2. Any failure
		// leaves the attributes as they were before they are applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			WindowManager.LayoutParams lp = getWindow().getAttributes();

			// Keep the content out of the display cutout area.
			try
			{
				Field layoutInDisplayCutoutMode = WindowManager.LayoutParams.class.getField("layoutInDisplayCutoutMode");
				layoutInDisplayCutoutMode.setInt(lp, 2);
			}
			catch (Exception e)
			{
			}

			getWindow().setAttributes(lp);
		}

		// Unregisters any receiver left from an earlier registration before a new one is
		// registered.
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		audioReceiver = new MrswReceiverAudioController();

		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(Intent.ACTION_MEDIA_BUTTON);
		filter.addAction("action.UPDATE_RUNNING_STATE");

		registerReceiver(audioReceiver, filter);

		// Runs after the view exists, because initViewerPage loads pages into it.
		initViewer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	private static final int MENU_VOICE = MiscIds.speechViewerMenu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(MENU_VOICE, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// The speech-engine item asks for confirmation as action 23, and a positive answer calls
		// SpeechManager.handleFailure. The home item goes through hideToast, like the back key.
		if (itemId == ViewIds.menuSpeechEngine)
		{
			Bundle args = new Bundle();
			args.putInt("type", 100);
			args.putInt("action", 23);
			args.putString("title", getString(StringIds.speechEngineTitle, SpeechManager.getLanguageName(this)));
			args.putString("message", getString(StringIds.speechEngineMessage));

			args.putInt("positiveResourceId", StringIds.buttonOk);
			args.putInt("negativeResourceId", StringIds.buttonCancel);
			args.putBoolean("canceledOnTouchOutside", true);

			ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(args, null);
			dialog.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);

		}
		else if (itemId == android.R.id.home)
		{
			hideToast();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Does not call super; hideToast sets the result and finishes instead.
		hideToast();
	}

	/**
	 * Unregisters the receiver and releases pages, speech and the MeCL supporter. It then ends the
	 * whole process with killProcess before super.onDestroy is reached.
	 */
	@Override
	protected void onDestroy()
	{
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (viewer != null)
		{
			viewer.releasePages();
		}

		SpeechManager.release();

		MrswMeCLSupporter.getInstance().finalizeMeCL();
		android.os.Process.killProcess(android.os.Process.myPid());

		super.onDestroy();
	}

	/**
	 * Pauses speech, closes the session and returns RESULT_OK. Both return extras are set from the
	 * same isPendingFlagAllowed value.
	 */
	@Override
	protected void hideToast()
	{
		dismissSheet();

		if (viewerSession != null)
		{
			viewerSession.close();
		}

		Intent intent = new Intent();
		intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_BOOKMARK", viewerSession.isPendingFlagAllowed());
		intent.putExtra("jp.co.dalvozo.library.intent.extra.RETURN_UPDATE_EDITOR", viewerSession.isPendingFlagAllowed());

		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * A progress dialog result cancels the voice data download. A confirm dialog result dismisses
	 * the progress dialog if one exists.
	 */
	@Override
	public void onResult(String tag)
	{
        if (tag.equals(ProgressDialogFragment.TAG))
        {
			SpeechManager.cancelDownload(getApplicationContext());
        }

		if (tag.equals(ConfirmDialogFragment.TAG))
		{
			if (dialogFragment != null)
			{
				dialogFragment.dismiss();
			}
		}
	}

	/**
	 * Holds at most one SheetHelper and one queued page. A new MECL item that arrives while a
	 * helper exists is queued and current speech is stopped. The queued item starts later from
	 * onSheetReady, or from the download listener once voice data is prepared.
	 */
	private class SelectionController implements SheetHelper.SheetListener
	{
		private SheetHelper sheetHelper = null;
		private MediaModes pendingPage = null;

		/**
		 * Selects the view's next item; it is posted one second after a ready sheet while speaking
		 * goes on, and it does nothing once the activity is finishing.
		 */
		private final Runnable hideRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (isFinishing())
				{
					return;
				}

				viewer.selectNextItem();
			}
		};

		/**
		 * Cancels any pending advance first. Items with an empty asset id, or that are not MECL,
		 * are ignored. Without a helper, current speech is paused. A helper is then made when the
		 * language is downloadable or voice data is ready; otherwise the page is queued and the
		 * download dialog is shown.
		 */
		private void startSelection(MediaModes page)
		{
			handler2.removeCallbacks(hideRunnable);

			// Check for invalid page.
			if (TextUtils.isEmpty(page.getAssetId()))
			{
				return;
			}

			if (page.isMecl())
			{
				if (sheetHelper != null)
				{
					pendingPage = page;
					SpeechManager.stop();
				}
				else {
					dismissSheet();

					if (SpeechManager.isDownloadableLanguage())
					{
						sheetHelper = new SheetHelper(ViewerActivity2.this, page, this);
					}
					else if (SpeechManager.isVoiceDataReady(getApplicationContext()))
					{
						sheetHelper = new SheetHelper(ViewerActivity2.this, page, this);
					}
					else {
						pendingPage = page;
						showDownloadDialog();
					}
				}
			}
		}

		/**
		 * Disables speech, releases the helper and clears the field; a second call does nothing.
		 */
		private void releaseSheet()
		{
			if (sheetHelper != null)
			{
				SpeechManager.setDisabled(true);
				sheetHelper.release();
				sheetHelper = null;
			}
		}

		/**
		 * Stops playing or paused speech, then releases the helper; without a helper it does
		 * nothing.
		 */
		private void resetSelection()
		{
			if (sheetHelper != null)
			{
				if (SpeechManager.isPlaying() || SpeechManager.isPaused())
				{
					SpeechManager.stop();
				}

				releaseSheet();
			}
		}

		private boolean hasPendingPage()
		{
			return pendingPage != null;
		}

		private void refreshSheet()
		{
			if (sheetHelper != null)
			{
				if (SpeechManager.isPlaying())
				{
					SpeechManager.pause();
				}
				else if (SpeechManager.isPaused())
				{
					sheetHelper.hideSheet();
				}
				else {
					sheetHelper.openSheet();
				}
			}
		}

		private void clearPendingPage()
		{
			pendingPage = null;

			if (sheetHelper != null)
			{
				resetSelection();
			}
		}

		/**
		 * Asks to download voice data as action 22. The download message is used when
		 * listDataFiles returns an empty list, and the add message otherwise.
		 */
		private void showDownloadDialog()
		{
			Bundle args = new Bundle();
			args.putInt("type", 100);
			args.putInt("action", 22);

			ArrayList<String> languages = SpeechManager.listDataFiles(getApplicationContext());
			String title = getString(StringIds.speechEngineTitle, SpeechManager.getLanguageName(getApplicationContext()));
			String message = languages.isEmpty() ? getString(StringIds.voiceDataDownloadMessage) : getString(StringIds.voiceDataAddMessage);

			args.putString("title", title);
			args.putString("message", message);
			args.putInt("positiveResourceId", StringIds.buttonYes);
			args.putInt("negativeResourceId", StringIds.buttonNo);
			args.putBoolean("canceledOnTouchOutside", true);

			ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(args, null);
			dialog.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
		}

		/**
		 * Unless the activity is finishing, the current helper is torn down first. A queued page
		 * is taken and cleared, then started on a later handler turn after this callback returns.
		 * Otherwise, while both the view and the engine are speaking, the next item is selected
		 * after 1000 ms.
		 */
		@Override
		public void onSheetReady()
		{
			if (isFinishing())
			{
				return;
			}

			resetSelection();

			if (hasPendingPage())
			{
				final MediaModes page = pendingPage;
				pendingPage = null;

				handler2.post(new Runnable()
				{
					@Override
					public void run()
					{
						ArrayList<String> overlays = new ArrayList<String>();
						overlays.add(page.getRangeId());

						startSelection(page);
					}
				});
			}
			else if (viewer.isSpeaking() && SpeechManager.isSpeaking())
			{
				handler2.postDelayed(hideRunnable, 1000L);
			}
		}

		@Override
		public void onSheetError(int errorCode)
		{
			if (isFinishing())
			{
				return;
			}

			// Error -20212 shows a toast and drops the helper, so a later item can start a new
			// one. Other codes go to showErrorDialog with the code.
			if (errorCode == -20212)
			{
				Toast.makeText(ViewerActivity2.this, StringIds.speechErrorMessage, Toast.LENGTH_LONG).show();

				releaseSheet();
			}
			else {
				showErrorDialog(errorCode);
			}
		}

		@Override
		public void onSheetProgress(int progress)
		{
			if (isFinishing())
			{
				return;
			}
		}
	}

	/**
	 * Adds type 100, action 24 and yes/no buttons to the caller's title and message, so the answer
	 * reaches the installer branch of onDialogResult.
	 */
	protected void showErrorDialog(Bundle args)
	{
		args.putInt("type", 100);
		args.putInt("action", 24);
		args.putInt("positiveResourceId", StringIds.buttonYes);
		args.putInt("negativeResourceId", StringIds.buttonNo);
		args.putBoolean("canceledOnTouchOutside", true);

		ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(args, null);
		dialog.show(getSupportFragmentManager(), ConfirmDialogFragment.TAG);
	}

	@Override
	public void onDestroyDialog(View view)
	{
	}

	/**
	 * Only type 100 is handled. Action 22 with yes starts the voice data download behind a
	 * progress dialog. Action 23 hands off to handleFailure. Action 24 opens the text-to-speech
	 * data installer. Action 1 pauses the session whatever button was pressed.
	 */
	@Override
	public void onDialogResult(Bundle args, int which)
	{
		int type = args.getInt("type", 0);
		int action = args.getInt("action", 0);

		if (type == 100)
		{
			switch (action)
			{
			case 22:
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// On the UI thread runOnUiThread runs the block at once, so dialogFragment is
					// set before the download starts and the listener's onResult can dismiss it.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Bundle progressArgs = new Bundle();

							progressArgs.putString("message", getString(StringIds.downloadProgressMessage));
							progressArgs.putInt("negativeResourceId", StringIds.buttonCancel);

							dialogFragment = ProgressDialogFragment.newInstance(progressArgs);
							dialogFragment.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
						}
					});

					SpeechManager.downloadVoiceData(getApplicationContext(), downloadListener);
				}
				break;

			case 23:
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					SpeechManager.handleFailure(this, null);
				}
				break;

			case 24:
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					try
					{
						Intent launchTTS = new Intent();
						launchTTS.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
						launchTTS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(launchTTS);
					}
					catch (ActivityNotFoundException e)
					{
						// If no activity handles the installer intent, the store app is opened at
						// the speech engine's listing instead.
						Intent installIntent = new Intent(Intent.ACTION_VIEW);
						Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.tts");

						installIntent.setData(marketUri);
						installIntent.setPackage("com.android.vending");
						startActivity(installIntent);
					}
				}
				break;

			case 1:
				viewerSession.pause();
				break;

			default:
				break;
			}
		}
	}
}
