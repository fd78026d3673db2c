/*
 * Holds one row of the bookmarks table as a Serializable bean that SqliteBookmarkDao reads when
 * inserting and updating. String getters pass their field through StringUtils.nullToEmpty, whereas
 * the three Integer getters return the raw field, which stays null until its setter runs.
 * insertBookmark unboxes page number, type and enabled, so those three must be set before an
 * insert.
 */
package app.data.store;

import android.provider.BaseColumns;

import java.io.Serializable;

import app.util2.StringUtils;

public class Bookmark implements Serializable, BaseColumns {
	private String _content_id = null;
	private String _page_id = null;
	private Integer _page_number = null;
	private String _page_image = null;
	private String _asset_id = null;
	/**
	 * The DAO lists type 1 rows per content, and reads type 0 rows for the last opened page and
	 * asset. updateBookmark branches on this value, so it must be non-null there.
	 */
	private Integer _type = null;
	private String _label = null;
	private String _comment = null;
	private String _device_type = null;
	/**
	 * Exposed as getEnabled/setEnabled but stored and written under the _validity column.
	 */
	private Integer _validity = null;
	private String _update_date = null;
	private String _registration_date = null;
	
	public Bookmark() {
	}
	
	public void setContentId(String contentId) {
		_content_id = contentId;
	}
	public String getContentId() {
		return StringUtils.nullToEmpty(_content_id);
	}
	
	public void setPageId(String pageId) {
		_page_id = pageId;
	}
	public String getPageId() {
		return StringUtils.nullToEmpty(_page_id);
	}
	
	public void setPageNumber(Integer pageNumber) {
		_page_number = pageNumber;
	}
	public Integer getPageNumber() {
		return _page_number;
	}
	
	public void setPageImage(String pageImage) {
		_page_image = pageImage;
	}
	public String getPageImage() {
		return StringUtils.nullToEmpty(_page_image);
	}
	
	public void setAssetId(String assetId) {
		_asset_id = assetId;
	}
	public String getAssetId() {
		return StringUtils.nullToEmpty(_asset_id);
	}
	
	public void setType(Integer type) {
		_type = type;
	}
	public Integer getType() {
		return _type;
	}
	
	public void setLabel(String label) {
		_label = label;
	}
	public String getLabel() {
		return StringUtils.nullToEmpty(_label);
	}
	
	public void setComment(String comment) {
		_comment = comment;
	}
	public String getComment() {
		return StringUtils.nullToEmpty(_comment);
	}
	
	public void setDeviceType(String deviceType) {
		_device_type = deviceType;
	}
	public String getDeviceType() {
		return StringUtils.nullToEmpty(_device_type);
	}
	
	public void setEnabled(Integer enabled) {
		_validity = enabled;
	}
	public Integer getEnabled() {
		return _validity;
	}
	
	public void setUpdateDate(String updateDate) {
		_update_date = updateDate;
	}
	public String getUpdateDate() {
		return StringUtils.nullToEmpty(_update_date);
	}
	
	public void setRegistrationDate(String registrationDate) {
		_registration_date = registrationDate;
	}
	public String getRegistrationDate() {
		return StringUtils.nullToEmpty(_registration_date);
	}
	
	/**
	 * @return 各フィールド名と値を含んだ文字列
	 */
	@Override
	public String toString() {
		// Builds through the getters, so a null Integer appends as the text "null" while string
		// fields show whatever nullToEmpty returns; type is labelled mType and the asset id is not
		// included.
		StringBuilder buff = new StringBuilder();
		buff.append("{");
		buff.append(" contentId=");
		buff.append(getContentId());
		buff.append(", pageId=");
		buff.append(getPageId());
		buff.append(", pageNumber=");
		buff.append(getPageNumber());
		buff.append(", pageImage=");
		buff.append(getPageImage());
		buff.append(", mType=");
		buff.append(getType());
		buff.append(", label=");
		buff.append(getLabel());
		buff.append(", comment=");
		buff.append(getComment());
		buff.append(", deviceType=");
		buff.append(getDeviceType());
		buff.append(", enabled=");
		buff.append(getEnabled());
		buff.append(", updateDate=");
		buff.append(getUpdateDate());
		buff.append(", registrationDate=");
		buff.append(getRegistrationDate());
		buff.append(" }");
		return buff.toString();
	}
}
