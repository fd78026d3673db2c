/*
 * Maps media mime strings to integer codes and describes one media placement on a page. A static
 * table, built on first use, translates between mime strings and codes in both directions. Static
 * predicates classify a code, and the instance predicates apply them to sourceType. Instances
 * carry page, range, region and asset ids, two Rects and a target, all set through setters. The
 * type field is stored separately from sourceType, and no shown predicate reads it.
 */
package app.book;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

import app.util2.StringUtils;

public class MediaModes {
	private static HashMap<String, Integer> mimeTypes;
	
	private int type = 0;
	private int sourceType = 0;
	/**
	 * Both Rects stay null until set, and their getters return the same objects that were passed
	 * in.
	 */
	private Rect destinationRect = null;
	private Rect regionRect = null;
	private String assetId = null;
	private String pageId = null;
	private String rangeId = null;
	private String regionId = null;
	private String target = null;

	/**
	 * Reverse lookup by scanning every entry, because the map is keyed by mime string. Codes are
	 * unique in the table, so at most one key matches; 0 or any unlisted code yields "unknown".
	 */
	private static String typeToMimeType(int type) {
		initMimeTypes();
		
		for (Map.Entry<String, Integer> e : mimeTypes.entrySet()) {
			if (e.getValue() == type)
				return e.getKey();
		}
		
		return "unknown";
	}	
	
	private static void initMimeTypes() {
		// Both lookups call this first, and the null check keeps the table from being rebuilt
		// after the first call.
		if (mimeTypes == null) {
			mimeTypes = new HashMap<String, Integer>();
			
			mimeTypes.put("text/url", 0x101);
			mimeTypes.put("image/bmp", 0x201);
			mimeTypes.put("image/jpeg", 0x202);
			mimeTypes.put("image/png", 0x203);
			mimeTypes.put("video/m4v", 0x301);
			mimeTypes.put("video/mp4", 0x302);
			mimeTypes.put("video/hls", 0x303);
			mimeTypes.put("audio/3gp", 0x401);
			mimeTypes.put("audio/m4a", 0x402);
			mimeTypes.put("audio/mp3", 0x403);
			mimeTypes.put("audio/wav", 0x404);
			mimeTypes.put("application/x-vnd.dalvozo.morissue.htmlpackage", 0x501);
			mimeTypes.put("application/x-vnd.dalvozo.morissue.mecl.text", 0x502);
			mimeTypes.put("application/x-vnd.dalvozo.morissue.slideshow", 0x503);
		}
	}
	
	public static int mimeTypeToType(String mimeType) {
		Integer type;
		
		initMimeTypes();
		
		// Unlisted mime strings and null both miss the HashMap and fall through to 0, the code
		// isUnknown tests for; for example, "image/png" returns 0x203.
		type = mimeTypes.get(mimeType);
		if (type != null)
			return type.intValue();
		
		return 0;
	}

	public static boolean isAudioType(int type) {
		switch (type) {
		case 0x401:
		case 0x402:
		case 0x403:
		case 0x404:
			return true;
			
		default:
			return false;
		}
	}

	/**
	 * The three 0x3xx video codes (m4v, mp4 and hls) from the table.
	 */
	public static boolean isSpecialMode(int type) {
		return type == 0x301 || isMp4Type(type) || isHlsType(type);
	}

	public static boolean isHlsType(int type) {
		return type == 0x303;
	}

	public static boolean isSlideshowType(int type) {
		return type == 0x503;
	}

	public static boolean isMp4Type(int type) {
		return type == 0x302;
	}

	public void setDestinationRect(Rect destinationRect) {
		this.destinationRect = destinationRect;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public void setRangeId(String rangeId) {
		this.rangeId = rangeId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public void setRegionRect(Rect regionRect) {
		this.regionRect = regionRect;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public String getAssetId() {
		return StringUtils.nullToEmpty(assetId);
	}

	public Rect getDestinationRect() {
		return destinationRect;
	}

	public String getPageId() {
		return StringUtils.nullToEmpty(pageId);
	}

	public String getRangeId() {
		return StringUtils.nullToEmpty(rangeId);
	}

	public String getRegionId() {
		return StringUtils.nullToEmpty(regionId);
	}

	public Rect getRegionRect() {
		return regionRect;
	}

	public int getSourceType() {
		return sourceType;
	}

	public String getTarget() {
		return StringUtils.nullToEmpty(target);
	}

	public int getType() {
		return type;
	}

	/**
	 * The instance predicates test sourceType, not type, so setType has no effect on any of them.
	 */
	public boolean isAudio() {
		return isAudioType(sourceType);
	}

	public boolean isHtmlPackage() {
		return sourceType == 0x501;
	}

	public boolean isImage() {
		switch (sourceType) {
		case 0x201:
		case 0x202:
		case 0x203:
			return true;
			
		default:
			return false;
		}
	}

	public boolean isMecl() {
		return sourceType == 0x502;
	}

	/**
	 * Only m4v (0x301) and hls (0x303) count here; mp4 (0x302) is reported by isMp4 instead.
	 */
	public boolean isVideo() {
		return sourceType == 0x301 || sourceType == 0x303;
	}

	public boolean isSlideshow() {
		return isSlideshowType(sourceType);
	}

	public boolean isText() {
		return sourceType == 0x101;
	}

	public boolean isUnknown() {
		return sourceType == 0;
	}

	public boolean isMp4() {
		return isMp4Type(sourceType);
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	@Override
	public String toString() {
		// Prints type as a raw number but sourceType as its mime string, using the reverse lookup.
		return "{ type=" + getType()
				+ ", pageId=" + getPageId()
				+ ", assetId=" + getAssetId()
				+ ", rangeId=" + getRangeId()
				+ ", regionId=" + getRegionId()
				+ ", regionRect=" + getRegionRect()
				+ ", destinationRect=" + getDestinationRect()
				+ ", target=" + getTarget()
				+ ", sourceType=" + typeToMimeType(getSourceType())
				+ " }";
	}
}
