/*
 * Keeps one shared store of annotation sheets with an undo/redo history and the state of three
 * drawing tools. Sheets are read lazily from AnnotationXmlStore into entryCache, keyed by sheet
 * id, and loadEntry hands out copies of them. pushEntry records a new working snapshot,
 * previousEntry and nextEntry move through the snapshots and write the chosen one back into the
 * cache, and saveHistory writes the cache to disk and resets the history. Tool state is reached by
 * an int request type: 1 for markerState, 2 for toggleState and 3 for penState. entryCache exists
 * only after loadEntry has run with a directory set, or after pushEntry.
 */
package app.annotation;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import jp.co.dalvozo.library.ColorResources;
import jp.co.dalvozo.library.IntegerResources;

public class AnnotationManager {
	/**
	 * pushEntry keeps at most HISTORY_LIMIT + 1 snapshots, which is 51, and drops the oldest
	 * first.
	 */
	private static final int HISTORY_LIMIT = 50;

	private static AnnotationManager instance = null;
	/**
	 * Static, so it applies to the singleton. While it is empty, loadEntry never reads the store
	 * and hands out new sheets.
	 */
	private static String annotationDir = null;

	private int currentPage = 0;
	/**
	 * Null until loadEntry reads the store or pushEntry creates it. removeItems, putEntry,
	 * previousEntry, nextEntry and saveHistory use it without a null check, so one of those two
	 * must run first.
	 */
	private HashMap<String, Sheet> entryCache = null;
	private Map<Integer, Boolean> flagMap = new HashMap<>();
	private ArrayList<Sheet> history = new ArrayList<>();
	/**
	 * Index of the current snapshot in history, or -1 while history is empty.
	 */
	private int historyIndex = -1;
	/**
	 * Sheet id given to the most recent pushEntry. Only pushEntry sets it and clearHistory resets
	 * it, so it is non-null only after a push.
	 */
	private String lastKey = null;
	// 状態
	private PenState markerState = new PenState();
	private ToggleState toggleState = new ToggleState();
	/**
	 * markerState holds a PenState (colors 11–13) and penState holds a MarkerState (colors 1–6).
	 * Every state method below sends type 1 to markerState, type 2 to toggleState and type 3 to
	 * penState.
	 */
	private MarkerState penState = new MarkerState();

	/**
	 * Tool state holding a size mode (0–2), a color index (1–6) and a dirty flag. The defaults are
	 * mode 1 and color 1.
	 */
	protected static final class MarkerState {
		private int mode = 1;
		private int colorIndex = 1;
		private boolean dirty = false;

		public int getColorIndex() {
			return colorIndex;
		}

		/**
		 * Maps the index to a color resource and resolves it through ContextCompat. Any index
		 * outside 1–6 returns 0 without touching resources.
		 */
		public int getColor(Context context) {
			int color = 0;
			switch(colorIndex) {
			case 1:
				color = ColorResources.markerColor1;
				break;
				
			case 2:
				color = ColorResources.markerColor2;
				break;
				
			case 3:
				color = ColorResources.markerColor3;
				break;
				
			case 4:
				color = ColorResources.markerColor4;
				break;
	
			case 5:
				color = ColorResources.markerColor5;
				break;
	
			case 6:
				color = ColorResources.markerColor6;
				break;
				
			default:
				return 0;
			}
			return ContextCompat.getColor(context, color);
		}

		public void setColorIndex(int colorIndex) {
			this.colorIndex = colorIndex;
			// Picking a color resets dirty, so isStateEnabled reports false until setStateFlag
			// sets it again.
			this.dirty = false;
		}

		public void setDirty(boolean dirty) {
			this.dirty = dirty;
		}

		/**
		 * Modes 0, 1 and 2 read the matching integer resource, widened to float. Any other mode
		 * returns 0.
		 */
		public float getSize(Context context) {
			Resources resources;
			int resId;
			
			switch(mode) {
			case 0:
				resources = context.getResources();
				resId = IntegerResources.markerSize0;
				break;
				
			case 1:
				resources = context.getResources();
				resId = IntegerResources.markerSize1;
				break;
				
			case 2:
				resources = context.getResources();
				resId = IntegerResources.markerSize2;
				break;
				
			default:
				return 0;
			}
			
			return resources.getInteger(resId); 
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		public boolean isDirty() {
			return dirty;
		}
	}

	/**
	 * Same shape as MarkerState, but with color indices 11–13, the pen size resources and a
	 * default color of 11.
	 */
	protected static final class PenState {
		private int mode = 1;
		private int colorIndex = 11;
		private boolean dirty = false;

		public int getColorIndex() {
			return colorIndex;
		}

		public int getColor(Context context) {
			int color = 0;
			switch(colorIndex) {
			case 11:
				color = ColorResources.penColor11;
				break;
				
			case 12:
				color = ColorResources.penColor12;
				break;
				
			case 13:
				color = ColorResources.penColor13;
				break;
				
			default:
				return 0;
			}
			return ContextCompat.getColor(context, color);
		}

		public void setColorIndex(int index) {
			this.colorIndex = index;
			this.dirty = false;
		}

		public void setDirty(boolean dirty) {
			this.dirty = dirty;
		}

		public float getSize(Context context) {
			Resources resources;
			int resId;
			
			switch(mode) {
			case 2:
				resources = context.getResources();
				resId = IntegerResources.penSize2;
				break;
				
			case 0:
				resources = context.getResources();
				resId = IntegerResources.penSize0;
				break;
				
			case 1:
				resources = context.getResources();
				resId = IntegerResources.penSize1;
				break;
			
			default:
				return 0;
			}
			
			return resources.getInteger(resId); 
		}

		public int getMode() {
			return mode;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		public boolean isDirty() {
			return dirty;
		}
	}

	/**
	 * Holds an index and a flag with no range checks. Only request type 2 reaches it.
	 */
	protected static final class ToggleState {
		private int index = 1;
		private boolean flag = false;

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		public boolean isFlag() {
			return flag;
		}
	}

	/**
	 * Clearing lastKey as well makes getEntryCached go back to loadEntry until the next pushEntry.
	 */
	private void clearHistory() {
		this.history.clear();
		this.historyIndex = -1;
		this.lastKey = null;
	}

	public static void setAnnotationDir(String dir) {
		annotationDir = dir;
	}


	/**
	 * With no directory set, it returns a copy of a fresh Sheet and leaves the cache alone. The
	 * first call with a directory loads the whole file into entryCache, and later calls only read
	 * the cache. Returning a copy keeps caller edits out of the cached sheet.
	 */
	private synchronized Sheet loadEntry(Context context, String key) {
		Sheet sheet = null;
		
		if(TextUtils.isEmpty(annotationDir)) {
			sheet = new Sheet(key);
		} else if(entryCache == null) {
			entryCache = AnnotationXmlStore.getInstance().load(context, annotationDir);
			if(entryCache != null)
				sheet = entryCache.get(key);
			if(sheet == null)
				sheet = new Sheet(key);
		} else if((sheet = entryCache.get(key)) == null) {
			sheet = new Sheet(key);
		}
		
		return sheet.copy();
	}


	/**
	 * Lazy singleton. It is synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AnnotationManager getInstance() {
		if (instance == null)
			instance = new AnnotationManager();

		return instance;
	}

	/**
	 * An unknown request type returns 0.
	 */
	public int getStateIndex(int requestType) {
		int index = 0;
		switch(requestType) {
		case 1:
			index = markerState.getColorIndex();
			break;
			
		case 2:
			index = toggleState.getIndex();
			break;
			
		case 3:
			index = penState.getColorIndex();
			break;
		}
		
		return index;
	}

	public int getStateColor(Context context, int requestType) {
		int color = 0;
		
		switch(requestType) {
		case 1:
			color = markerState.getColor(context);
			break;
			
		case 3:
			color = penState.getColor(context);
			break;
		}
		
		return color;
	}

	public Sheet getEntry(Context context, String key) {
		return getEntryCached(context, key, false);
	}


	
	/**
	 * If release is true, or no sheet has been pushed, or key differs from lastKey, the result
	 * comes from loadEntry as a copy. If key matches lastKey, the current history snapshot itself
	 * is returned and stored in entryCache, so edits to it show in the history too.
	 */
	public Sheet getEntryCached(Context context, String key, boolean release) {
		Sheet result = null;
		
		if(release) {
			result = loadEntry(context, key);
		} else if(TextUtils.isEmpty(lastKey)) {
			result = loadEntry(context, key);
		} else if(lastKey.equals(key) && historyIndex >= 0) {
			result = history.get(historyIndex);
			// entryCache is non-null here, because lastKey is only set by pushEntry, which creates
			// the cache.
			entryCache.put(key, result);
		} else {
			result = loadEntry(context, key);
		}
		
		return result;
	}

	/**
	 * Unknown request types are ignored, as they are in setStateFlag and setStateMode.
	 */
	public void setStateValue(int requestType, int value) {
		switch(requestType) {
		case 1:
			markerState.setColorIndex(value);
			break;
			
		case 2:
			toggleState.setIndex(value);
			break;
			
		case 3:
			penState.setColorIndex(value);
			break;
		}
		
	}

	public void setStateFlag(int requestType, boolean flag) {
		switch(requestType) {
		case 1:
			markerState.setDirty(flag);
			break;
			
		case 2:
			toggleState.setFlag(flag);
			break;
			
		case 3:
			penState.setDirty(flag);
			break;
		}
	}

	public void saveHistory(Context context) {
		// The TreeMap sorts the sheets by id, so the XML lists them in a fixed order. The history
		// is cleared after writing, whatever the result.
		TreeMap<String,Sheet> map = new TreeMap<String,Sheet>(entryCache);
		AnnotationXmlStore.save(context, annotationDir, map);
		this.clearHistory();
	}


	/**
	 * Removes annotations of the given type from the cached sheet, in place. With removeAll set,
	 * every annotation of that type goes. Otherwise, lines (3) and notes (2) go if overlapsX hits
	 * the origin point, and freehand (1) is never removed. Nothing happens if the key is not
	 * cached.
	 */
	public void removeItems(String key, int type, boolean removeAll, int originX, int originY) {
		Sheet sheet;
		ArrayList<Annotation> list;
		
		if((sheet = entryCache.get(key)) == null)
			return;
		
		// Matches are collected first because removing from the list while the for-each walks it
		// would throw ConcurrentModificationException.
		list = new ArrayList<Annotation>();			
		for(Annotation a : sheet.getAnnotations()) {
			if(a.getType() != type)
				continue;
				
			if(removeAll) {
				list.add(a);
			} else {
				boolean overlaps = false;
				switch(type) {
				case 1:
					// フリーハンドでは，フリーハンドの消去はしない．
					break;
					
				case 3:
					overlaps = ((LineAnnotation)a).overlapsX(originX, originY);
					break;
					
				case 2:
					overlaps = ((NoteAnnotation)a).overlapsX(originX, originY);
					break;
				}
				
				if(overlaps)
					list.add(a);
			}
		}
		
		// 重複しているアノテーション削除
		for(Annotation a : list) {
			sheet.getAnnotations().remove(a);
		}
		
		entryCache.put(key, sheet);
		
		// Erasing notes keeps the undo history. Erasing any other type clears it.
		if(type != 2)
			clearHistory();
	}

	/**
	 * A null sheet is ignored. A non-null sheet is stored under its own id, replacing any earlier
	 * one.
	 */
	public void putEntry(Sheet sheet) {
		if (sheet != null)
			entryCache.put(sheet.getSheetId(), sheet);
	}

	public float getStateSize(Context context, int requestType) {
		float size = 0;
		
		switch(requestType) {
		case 1:
			size = markerState.getSize(context);
			break;
			
		case 3:
			size = penState.getSize(context);
			break;
		}
		
		return size;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Types other than 1 and 3 return 1, not 0.
	 */
	public int getStateMode(int requestType) {
		int mode = 1;
		
		switch(requestType) {
		case 1:
			mode = markerState.getMode();
			break;
			
		case 3:
			mode = penState.getMode();
			break;
		}
		
		return mode;
	}

	/**
	 * Moves one step forward and clamps at the last snapshot. With an empty history the index goes
	 * from -1 to 0, is clamped back to -1, and the method returns null. The snapshot goes into
	 * entryCache as is, not copied.
	 */
	public Sheet nextEntry(String key) {
		historyIndex++;
		if (historyIndex >= this.history.size() - 1)
			historyIndex = this.history.size() - 1;

		if(historyIndex < 0)
			return null;
		
		Sheet sheet = this.history.get(historyIndex);
		entryCache.put(key, sheet);

		return sheet;
	}

	public void setStateMode(int requestType, int mode) {
		switch(requestType) {
		case 1:
			markerState.setMode(mode);
			break;
			
		case 3:
			penState.setMode(mode);
			break;
		}
	}

	public void setFlag(int key, boolean value) {
		// getFlag returns false for any key that was never set.
		flagMap.put(Integer.valueOf(key), Boolean.valueOf(value));
	}

	/**
	 * Records a new working snapshot for sheetId and returns it. On the first push the loaded
	 * sheet is stored once as a baseline at index 0 and then added again as a separate working
	 * copy, so history becomes [baseline, working] and historyIndex is 1. Later pushes copy the
	 * current snapshot if it has the same id, or load the sheet again if it does not.
	 */
	public Sheet pushEntry(Context context, String sheetId) {
		Sheet sheet = null;
		
		if(history.size() == 0) {
			sheet = loadEntry(context, sheetId);
			if(sheet == null)
				sheet = new Sheet(sheetId);
			
			history.clear();
			history.add(sheet.copy());
			historyIndex = 0;
		} else {
			Sheet oldSheet = history.get(historyIndex);
			if(oldSheet.getSheetId().equals(sheetId)) {
				sheet = oldSheet.copy();
			} else {
				sheet = loadEntry(context, sheetId);
				if(sheet == null)
					sheet = new Sheet(sheetId);
				else
					sheet = sheet.copy();
			}
		}
		
		if(historyIndex >= 0) {
			// 戻るの後に新しくデータが追加されたら，historyIndexより後の履歴は破棄
			int len = history.size();
			// Drops the redo tail after an undo. For example, with size 5 and index 2 the loop
			// runs twice, removing position 3 each time, which leaves 3 entries.
			for(int i = historyIndex + 1; i < len; i++)
				history.remove(historyIndex + 1);
		}
		
		history.add(sheet);
		
		// 履歴の長さ制限
		int size = history.size();
		int limit = HISTORY_LIMIT + 1;
		// Trims from the front. For example, a size of 53 against a limit of 51 removes the two
		// oldest snapshots.
		for(int i = size; i > limit; i--)
			history.remove(0);
		
		lastKey = sheetId;
		historyIndex = history.size() - 1;
		if(entryCache == null)
			entryCache = new HashMap<>();
		// The cache and the history's last entry are the same object, so drawing on the returned
		// sheet updates both.
		entryCache.put(sheetId, sheet);
		
		return sheet;
	}

	/**
	 * Steps back one snapshot and clamps at index 0, so the baseline is never passed. An empty
	 * history returns null.
	 */
	public Sheet previousEntry(String key) {
		if (this.history.size() == 0)
			return null;

		historyIndex--;
		if (historyIndex < 0)
			historyIndex = 0;

		Sheet sheet = this.history.get(historyIndex);
		entryCache.put(key, sheet);

		return sheet;
	}

	public boolean isStateEnabled(int requestType) {
		boolean enable = false;
		
		switch(requestType) {
		case 1:
			enable = markerState.isDirty();
			break;
			
		case 2:
			enable = toggleState.isFlag();
			break;
			
		case 3:
			enable = penState.isDirty();
			break;
		}
		
		return enable;
	}

	public boolean hasNext() {
		// Both operands are always evaluated because & is not short-circuit. Neither has side
		// effects.
		return (history.size() > 0) & (historyIndex < this.history.size() - 1);
	}


	public boolean getFlag(int key) {
		if (!flagMap.containsKey(key))
			return false;

		return flagMap.get(key).booleanValue();
	}

	public void setCurrentPage(int index) {
		this.currentPage = index;
	}

	public boolean hasPrevious() {
		// Index 0 is the oldest snapshot, so undo is only offered from index 1 upward.
		return (history.size() > 0) & (historyIndex > 0);
	}
}
