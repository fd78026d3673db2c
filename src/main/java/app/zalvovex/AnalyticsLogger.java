/*
 * Writes reading-activity events through CacheHelper.insertLog, and every such call is guarded by
 * library.isLandscape(). A shared static state pairs start events with end events. Start methods
 * move the state from idle to ready and then into their span before logging. End methods log only
 * from their own span, return the state to ready, and when log is true go back to idle. The get
 * methods map event codes and indexes to text labels.
 */
package app.zalvovex;

import android.content.Context;

import app.book.NormalizedRect;

import app.store.CacheHelper;

import java.util.Locale;

import jp.co.dalvozo.library.ReaderController;

public class AnalyticsLogger {
	private static ReaderController library = ReaderController.getInstance();
	/**
	 * -1 idle, 0 ready; the end methods check 11 for page, 12 for menu, 13 for edit and 14 for
	 * crop.
	 */
	private static int state = -1;

	public static void initEdit(Context nomal,String memo)
	{
		// Only queries the flag; nothing is logged here.
		library.isLandscape();
	}
	public static int toInt(boolean b)
	{
		return b?1:0;
	}
	public static void logEditEnd(Context context,String name,boolean log)
	{
		boolean immediate = library.isLandscape();
		// Logs code 89 only from state 13; from any other state the call does nothing.
		if(immediate&&state==13)
		{
			state = 0;
			CacheHelper.insertLog(context,89,0,null,name);
			if(log)
			{
				resetState(context);
			}
		}
	}

	private static void startIfIdle(Context context) {
		// Leaves any open span untouched, so a start call made during one fails the following
		// state==0 check and logs nothing.
		if(library.isLandscape()&&state==-1)
		{
			state = 0;
		}
	}

	public static void logMenuStart(Context context,String action)
	{
		boolean immediate = library.isLandscape();
		if (immediate){
			startIfIdle(context);
			if(state==0)
			{
				state = 12;
				CacheHelper.insertLog(context,49,0,null,action);
			}
		}
	}

	public static void logMenuEnd(Context context,String action,boolean log)
	{
		boolean immediate = library.isLandscape();
		if(immediate&&state==12)
		{
			state = 0;
			CacheHelper.insertLog(context,57,0,null,action);
			if(log)
			{
				resetState(context);
			}
		}
	}
	private static void resetState(Context context)
	{
		// Only ready drops to idle; end methods call this just after setting 0, so with log true
		// the state finishes at -1.
		if(ReaderController.getInstance().isLandscape()&&state==0)
		{
			state = -1;
		}
	}


	private static String getOrientationName(boolean landscape)
	{
		return landscape?"horizontal":"vertical";
	}
	public static void logPageStart(Context context,int page,boolean  landscape)
	{
		boolean immediate = library.isLandscape();
		if(immediate)
		{
			startIfIdle(context);
			if(state==0)
			{
				state = 11;
			// Logs the page's element ids joined with "-", plus "horizontal" or "vertical".
			CacheHelper.insertLog(context,33,0,library.getReader().joinElementIds(page,landscape,"-"),getOrientationName(landscape));

			}
		}
	}

	public static void logPageEnd(Context context,int page,boolean landscape,boolean log)
	{
		boolean immediate = library.isLandscape();
		if(immediate&&state==11)
		{
			state = 0;
			CacheHelper.insertLog(context,41,0,library.getReader().joinElementIds(page,landscape,"-"),null);
			if(log)
			{
				resetState(context);
			}
		}
	}
	/**
	 * Goes through logTap with act 89, so it logs whenever landscape holds, whatever the state.
	 */
	public static void logEditRect(Context context,NormalizedRect rect,int page,boolean horizontal)
	{
		// Left 0.1, top 0.25, width 0.5, height 0.3 gives "0.1000_0.2500_0.5000_0.3000".
		// Locale.US keeps the decimal mark a period whatever the device locale.
		logTap(context,89,page,horizontal,String.format(Locale.US,"%.4f_%.4f_%.4f_%.4f",Float.valueOf(rect.getLeftTop().x),Float.valueOf(rect.getLeftTop().y),Float.valueOf(rect.getWidth()),Float.valueOf(rect.getHeight())));
	}
	public static void logCropEnd(Context context,boolean log)
	{
		boolean immediate = library.isLandscape();
		if(immediate&&state==14)
		{
			state = 0;
			CacheHelper.insertLog(context,105,0,null,null);
			if(log)
			{
				resetState(context);
			}
		}
	}
	public static void logOpen(Context context)
	{
		boolean immediate = library.isLandscape();
		if(immediate)
		{
			// Code 112 is logged on every landscape call, independent of the state.
			CacheHelper.insertLog(context,112,0,null,null);
		}
	}
	public static void logTap(Context context,int act,int page,boolean landscape,String memo)
	{
		boolean immediate = library.isLandscape();
		if(immediate)
		{
			// Event 64 carries the caller's act code as its second field.
			CacheHelper.insertLog(context,64,act,library.getReader().joinElementIds(page,landscape,"-"),memo);
		}
	}
	public static void logMenu(Context context, int act, String name)
	{
		boolean immediate = library.isLandscape();
		// Only act 65 is written, under event 48; other acts are dropped.
		if (immediate&&act == 65)
		{
			CacheHelper.insertLog(context,48,act,null,name);
		}
	}
	/**
	 * Start and end codes share a category, e.g. 33 and 41 both give "page"; unlisted codes give
	 * null.
	 */
	public static String getCategory(int act)
	{
		switch(act)
		{
			case 112:
				return "open";
			case 64:
				return "tap";
			case 17:
			case 25:
				return "viewer";
			case 33:
			case 41:
				return "page";
			case 48:
			case 49:
			case 57:
				return "menu";
			case 81:
			case 89:
				return "edit";
			case 97:
			case 105:
				return "crop";
			default:
				return null;
		}
	}
	/**
	 * Returns null for codes not listed, such as 57.
	 */
	public static String getActionName(int act)
	{
		switch(act)
		{
			case 49:
				return "select_page";
			case 50:
				return "select_toc";
			case 65:
				return "search";
			case 81:
				return "text";
			case 82:
				return "slideshow";
			case 83:
				return "movie";
			case 84:
				return "sound";
			case 85:
				return "html";
			case 86:
				return "link";
			case 87:
				return "mag";
			case 88:
				return "jump";
			case 89:
				return "clip";
			default:
				return null;
		}
	}
	/**
	 * 17, 33, 49, 81 and 97 are starts, and 25, 41, 57, 89 and 105 are their ends; a page span
	 * logs 33 and then 41.
	 */
	public static String getPhase(int act)
	{
		switch(act)
		{
			case 17:
				return "start";
			case 25:
				return "end";
			case 33:
				return "start";
			case 41:
				return "end";
			case 49:
				return "start";
			case 57:
				return "end";
			case 81:
				return "start";
			case 89:
				return "end";
			case 97:
				return "start";
			case 105:
				return "end";
			default:
				return null;
		}
	}
	/**
	 * Returns null outside 0 to 3.
	 */
	public static String getListName(int i)
	{
		switch(i)
		{
			case 0:
				return "thumbnail";
			case 1:
				return "toc";
			case 2:
				return "bookmark";
			case 3:
				return "note";
			default:
				return null;
		}

	}
	/**
	 * Returns null outside 0 to 2.
	 */
	public static String getPenName(int mode)
	{
		switch(mode)
		{
			case 0:
				return "pen";
			case 1:
				return "note";
			case 2:
				return "highlight";
			default:
				return null;
		}

	}
	public static void init(Context context)
	{
		// Only queries the flag; nothing is logged here.
		library.isLandscape();
	}
}
