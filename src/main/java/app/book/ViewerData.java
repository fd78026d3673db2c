/*
 * Holds the viewer state of one item: its path, display flags, a list of item ids with the current
 * selection, and optional thumbnail params and bounds. Most members are plain getters and setters;
 * selectMatching, reset, clone and getHighlightColor carry the logic. Some accessors return fixed
 * values: getCallback and getSizeListener return null, and isOverlay returns false. The class is
 * Serializable and Cloneable, and a clone shares the items list with the original.
 */
package app.book;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.IssueUri;
import app.model.PlaceholderData;
import app.model.ThumbnailInfo;
import jp.co.dalvozo.library.ThemeColors;

public class ViewerData implements Serializable, Cloneable {
    private String path = null;
    private boolean enabled = true;
    private boolean locked = false;
    private boolean skipped = false;
    private boolean multiple = false;
    
    private String current = "";
    private String selectedId = null;
    private ArrayList<String> items = new ArrayList<String>();
    
	private ThumbnailInfo params = null;
	private boolean pending = false;
	private IssueUri bounds = null;
	
	private String subtitle = null;
	private String remark = null;
	private String caption = null;
	
    private int sortOrder = -1;
    private boolean hidden = false;
    private boolean flipped = false;
    private boolean visible = true;
    private boolean alternateViewer = false;
    
    /**
     * Integer.MIN_VALUE marks that no color is held; while it does, getHighlightColor resolves a
     * color from the theme on each call.
     */
    private int initialized = Integer.MIN_VALUE;
    
    public ViewerData(String path) {
        this.path = path;
    }
    
	public void setBounds(IssueUri uri) {
		bounds = uri;
	}
	
    public boolean hasBounds() {
    	// Both checks are needed, because a non-null but disabled bounds counts as absent.
    	return (bounds != null && bounds.isEnabled());
    }
    
    public void setListener(PlaceholderData listener) {
        // do nothing
    }
    
    public void setParams(ThumbnailInfo params) {
        this.params = params;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setSelectedId(String id) {
    	this.selectedId = id;
    }
    
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    
    public void setMultiple(boolean multiple) {
    	this.multiple = multiple;
    }
    
    public void setSkipped(boolean skipped) {
    	this.skipped = skipped;
    }
    
    /**
     * Set from the book's viewer type: a speech book opens in the speech reader.
     */
    public void setAlternateViewer(boolean alternateViewer) {
        this.alternateViewer = alternateViewer;
    }
    
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    
    public void setPending(boolean pending) {
        this.pending = pending;
    }
    
    /**
     * Clears the per-display inputs (params, bounds and pending) while the path, flags, items and
     * selection survive.
     */
    public void reset() {
        this.setListener(null);
        this.setParams(null);
        this.setBounds(null);
        this.setPending(false);
    }
    
    @Override
    public ViewerData clone() {
        try {
            // Object.clone copies fields shallowly, so the items ArrayList and the params and
            // bounds objects are shared; adding to one copy's items changes the other. The catch
            // cannot run because the class implements Cloneable.
            return (ViewerData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
    
    // Picks the selected id if set, else the first item that is in the comma-separated value
    public String selectMatching(String value) {
		// A null or empty value skips all matching and falls through to the end, which clears both
		// current and selectedId.
		if (!TextUtils.isEmpty(value)) {
			String tmp = getSelectedId();
			if (!TextUtils.isEmpty(tmp)) {
				current = tmp;
				// A pending selected id is used once and then cleared, so the next call matches
				// against value instead.
				setSelectedId(null);
				return tmp;
			} else {
				List<String> keys = Arrays.asList(value.split(","));
				// The outer loop walks items, so item order beats the order in value: items ["A",
				// "B"] with value "b,a" returns "A". Parts are not trimmed, so " a" does not match
				// "A".
				for (String key : getItems()) {
					for (String item : keys) {
						if (key.equalsIgnoreCase(item)) {
							current = key;
							return key;
						}
					}
				}
			}
		}
		
		current = "";
		setSelectedId(null);
		return "";
    }
    
	public IssueUri getBounds() {
		return bounds;
	}
	
	public String getPath() {
		return path;
	}
    
    public PlaceholderData getCallback() {
        return null;
    }

    public ArrayList<String> getItems() {
    	return items;
    }
    
    public int getHighlightColor(Context ctx, int theme) {
    	if (initialized == Integer.MIN_VALUE) {
    		int resId = ThemeColors.highlightDefault;
    		
	    	// Themes 1 and 3 get their own resource, and every other theme keeps the default. The
	    	// color is not stored, so initialized stays at its sentinel.
	    	switch (theme) {
	    	case 1: resId = ThemeColors.highlightTheme1; break;
	    	case 3: resId = ThemeColors.highlightTheme3; break;
	    	}
	    	
	    	return ContextCompat.getColor(ctx, resId);
    	}
    	
    	return initialized;
    }
    
    public String getSubtitle() {
    	return subtitle;
    }
    
    public String getRemark() {
    	return remark;
    }
    
    public String getCaption() {
    	return caption;
    }
    
    public String getSelectedId() {
    	return selectedId;
    }
    
    public int getSortOrder() {
        return sortOrder;
    }
    
    public SizeListener getSizeListener() {
        return null;
    }
    
    /**
     * Type of getSizeListener, which never hands one out.
     */
    public interface SizeListener {
    }
    
    public String getCurrent() {
        return current;
    }
    
    public ThumbnailInfo getParams() {
        return params;
    }

    public boolean hasParams() {
    	return (params != null && params.isEnabled());
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isOverlay() {
        return false;
    }

    public boolean isAlternateViewer() {
        return alternateViewer;
    }
    
    public boolean isFlipped() {
    	return flipped;
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public boolean isHidden() {
        return hidden;
    }
    
    public boolean isLocked() {
        return locked;
    }
    
    public boolean isMultiline() {
        return multiple;
    }
    
    public boolean isSkipped() {
        return skipped;
    }
    
    public boolean isPending() {
        return pending;
    }
}
