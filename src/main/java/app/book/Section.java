/*
 * Groups a section's pages, each page holding an array of images with a bitmap, text, bounds and
 * an offset. Release cascades downward: releasePages calls releaseImages on each page, which
 * recycles each image's bitmap and drops the reference. The arrays and the other fields stay in
 * place. totalPages and position are plain values set independently of the pages array.
 */
package app.book;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Section {
	public static class Page {
		private int width = 0;
		private int height = 0;
		private int number = 0;
		private PageImage[] images = null;
		
		public void releaseImages() {
			if (images != null) {
				for (PageImage pg : images) {
					if (pg != null)
						pg.recycleBitmap();
				}
			}
		}
		
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}
		
		public PageImage[] getImages() {
			return images;
		}
		
		public int getNumber() {
			return number;
		}
		
		public boolean isComplete() {
			// A page is complete only when its images array exists and its length equals height;
			// for example, height 3 with three entries counts as complete even if some entries are
			// null.
			return (images != null && height == images.length);
		}
		
		public void setWidth(int width) {
			this.width = width;
		}
		
		public void setHeight(int height) {
			this.height = height;
		}
		
		public void setImages(PageImage[] images) {
			this.images = images;
		}
		
		public void setNumber(int number) {
			this.number = number;
		}
	}
	
	public static class PageImage {
		private Bitmap bitmap = null;
		private String text = "";
		/**
		 * Final and changed in place by setBounds; getBounds hands out this same Rect, so edits
		 * through it alter the image's bounds.
		 */
		private final Rect bounds = new Rect();
		private int index = 0;
		private int offset = 0;
		
		public void addOffset(int delta) {
			this.offset += delta;
		}
		
		public void recycleBitmap() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		
		public int getOffset() {
			return offset;
		}
		
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public String getText() {
			return text;
		}
		
		public Rect getBounds() {
			return bounds;
		}
		
		public int getIndex() {
			return index;
		}
		
		public void setOffset(int offset) {
			this.offset = offset;
		}
		
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		
		public void setText(String text) {
			this.text = text;
		}
		
		public void setBounds(int left, int top, int right, int bottom) {
			bounds.set(left, top, right, bottom);
		}
		
		public void setIndex(int index) {
			this.index = index;
		}
	}
		
	private int position = 0;
	private int totalPages = 0;
	private Page[] pages = null;
	
	public void releasePages() {
		if (pages != null) {
			for (Page pg : pages) {
				if (pg != null) 
					pg.releaseImages();
			}
		}
	}
	
	public int getPosition() {
		return position;
	}
	
	public Page getFirstPage() {
		// Expects a non-empty array once pages is set: an empty array throws
		// ArrayIndexOutOfBoundsException here, as an out-of-range index does in getPage.
		return (pages != null) ? pages[0] : null;
	}
	
	public PageImage[] getFirstPageImages() {
		return (pages != null) ? pages[0].getImages() : null;
	}
	
	public Page getPage(int index) {
		return (pages != null) ? pages[index] : null;
	}
	
	public Page[] getPages() {
		return pages;
	}
	
	public int getTotalPages() {
		return totalPages;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public void setPages(Page[] pages) {
		this.pages = pages;
	}
	
	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}
}
