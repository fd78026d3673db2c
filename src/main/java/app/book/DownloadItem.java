/*
 * Holds one download entry on top of StoredItem's server settings. It has a fixed resumable flag,
 * mutable deleted and paused flags, and descriptive strings that start as null and are filled in
 * by setters after construction.
 */
package app.book;

import app.model2.ServerConfig;

public class DownloadItem extends StoredItem {
	/**
	 * Fixed at construction with no setter, so a change in resumability needs a new item.
	 */
	private final boolean resumable;

	private boolean deleted = false; 
	private boolean paused = false;
	
	private String title = null;
    private String author = null;
    private String genre = null;
    private String description = null;
    private String language = null;
    private String label = null;
    private String path = null;
    /**
     * Separate from the url StoredItem captures from the ServerConfig; getUrl returns only this
     * field, which stays null until setUrl is called.
     */
    private String url = null;
    
    public DownloadItem(String name, ServerConfig conf, boolean resumable) {
    	super(name, conf);

		this.resumable = resumable;
    }

    public String getUrl() {
    	return url;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }
    
    public String getAuthor() {
        return author;
    }

    public String getGenre() {
        return genre;
    }

    public String getLanguage() {
        return language;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
    	return description;
	}

    public boolean isDeleted() {
        return deleted;
    }
    
    public boolean isResumable() {
    	return resumable;
    }
    
    public boolean isPaused() {
        return paused;
    }
    
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setUrl(String url) {
    	this.url = url;
    }

    public void setLabel(String label) {
    	this.label = label;
    }

    public void setPath(String path) {
    	this.path = path;
    }

    /**
     * Overwrites all five metadata fields in one call, so passing null for any of them clears that
     * field instead of keeping the old value.
     */
    public void setMetadata(String title, String author, String genre, String description, String language) {
        this.title = title;
        this.author = author;
        this.genre = genre;
        this.description = description;
        this.language = language;
    }
    
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
