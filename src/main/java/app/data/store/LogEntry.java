/*
 * Mutable row holder that is filled through setters and read by SqliteLogDao.insertLog. That
 * method binds each string with bindString, which needs the non-null values these getters return.
 * Int fields start at 0 and string fields at null until they are set.
 */
package app.data.store;

import android.provider.BaseColumns;

import java.io.Serializable;

import app.util2.StringUtils;

/**
 * Row model for the logs table. String getters never return null; unset strings come back empty.
 */
public class LogEntry implements Serializable, BaseColumns {
	/**
	 * The field names mirror the logs table's column names that SqliteLogDao uses in its insert
	 * and its query.
	 */
	private String _content_id = null;
	private int _is_trial = 0;
	private String _date = null;
	private int _action_code = 0;
	private int _type_code = 0;
	private String _page_range = null;
	private String _info = null;
	private String _lang = null;

	public LogEntry() {
	}

	public void setContentId(String contentId) {
		_content_id = contentId;
	}
	public String getContentId() {
		// Because null becomes an empty string here, an unset content id is stored as an empty
		// string, not as SQL NULL.
		return StringUtils.nullToEmpty(_content_id);
	}

	public void setIsTrial(int isTrial) {
		_is_trial = isTrial;
	}
	public int getIsTrial() {
		return _is_trial;
	}

	public void setDate(String date) {
		_date = date;
	}
	public String getDate() {
		return StringUtils.nullToEmpty(_date);
	}

	public void setActionCode(int actionCode) {
		_action_code = actionCode;
	}
	public int getActionCode() {
		return _action_code;
	}

	public void setTypeCode(int typeCode) {
		_type_code = typeCode;
	}
	public int getTypeCode() {
		return _type_code;
	}

	public void setPageRange(String pageRange) {
		_page_range = pageRange;
	}
	public String getPageRange() {
		return StringUtils.nullToEmpty(_page_range);
	}

	public void setInfo(String info) {
		_info = info;
	}
	public String getInfo() {
		return StringUtils.nullToEmpty(_info);
	}

	public void setLang(String lang) {
		_lang = lang;
	}
	public String getLang() {
		return StringUtils.nullToEmpty(_lang);
	}
}
