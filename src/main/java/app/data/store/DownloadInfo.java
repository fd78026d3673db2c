/*
 * Carries one download's progress state keyed by content id: target URL, total size, file counts
 * and an issue hash, plus loading and format type codes. The id is fixed at construction and has
 * no setter, while every other field has both a setter and a getter. Fields default to null except
 * contentFormatType, which starts at 0. hashOf is a static helper independent of instance state.
 */
package app.data.store;

import android.provider.BaseColumns;
import android.text.TextUtils;

import java.io.Serializable;

public class DownloadInfo implements Serializable, BaseColumns {
	/**
	 * Returns 0 for null or empty text, otherwise String.hashCode; for example hashOf("a") is 97,
	 * and a non-empty string may also hash to 0, so 0 does not prove the value was empty.
	 */
	public static int hashOf(String value) {
		int hash = 0;
		if (!TextUtils.isEmpty(value)) {
			hash = value.hashCode();
		}
		else {
			hash = 0;
		}
		return hash;
	}
	
	private String contentId = null;
	private String url = null;
	private Long fileSize = null;
	private Integer fileCountMax = null;
	private Integer fileCountProgress = null;
	private String issueHash = null;
	private Integer loadingType = null;
	private Integer contentFormatType = 0;
	
	/**
	 * コンテンツIDを指定してインスタンスを構築する。<br>
	 * 
	 * @param contentId コンテンツID
	 */
	public DownloadInfo(String contentId) {
		this.contentId = contentId;
	}
	
	public Integer getContentFormatType() {
		return contentFormatType;
	}
	
	public void setContentFormatType(Integer contentFormatType) {
		this.contentFormatType = contentFormatType;
	}
	
	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}
	
	public String getContentId() {
		return contentId;
	}
	
	public void setFileCountMax(Integer fileCountMax) {
		this.fileCountMax = fileCountMax;
	}
	
	public void setIssueHash(String issueHash) {
		this.issueHash = issueHash;
	}
	
	public Integer getFileCountMax() {
		return fileCountMax;
	}
	
	public void setFileCountProgress(Integer fileCountProgress) {
		this.fileCountProgress = fileCountProgress;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public Integer getFileCountProgress() {
		return fileCountProgress;
	}
	
	public void setLoadingType(Integer loadingType) {
		this.loadingType = loadingType;
	}
	
	public Long getFileSize() {
		return fileSize;
	}
	
	public String getIssueHash() {
		return issueHash;
	}
	
	public Integer getLoadingType() {
		return loadingType;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * @return 各フィールド名と値を含んだ文字列
	 */
	@Override
	public String toString() {
		// Null fields append as the text "null" because StringBuilder.append(Object) renders null
		// that way.
		StringBuilder buff = new StringBuilder();
		buff.append("{");
		buff.append(" contentId=");
		buff.append(getContentId());
		buff.append(", url=");
		buff.append(getUrl());
		buff.append(", fileSize=");
		buff.append(getFileSize());
		buff.append(", fileCountMax=");
		buff.append(getFileCountMax());
		buff.append(", fileCountProgress=");
		buff.append(getFileCountProgress());
		buff.append(", issueHash=");
		buff.append(getIssueHash());
		buff.append(", loadingType=");
		buff.append(getLoadingType());
		buff.append(", contentFormatType=");
		buff.append(getContentFormatType());
		buff.append(" }");
		return buff.toString();
	}
}
