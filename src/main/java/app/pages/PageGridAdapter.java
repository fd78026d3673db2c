/*
 * Shows a grid of page thumbnails for search results. Each entry in pages pairs a page key with
 * the ids of the hit images on that page. Binding looks the key up in the reader's BookAccessor
 * and shows a single image or a two-image spread, plus a label and markers on hit images. In
 * layout mode 1 each row is mirrored and the item count is padded to full rows. That mode
 * therefore needs setLayout to supply a nonzero column count before binding. Touching an image
 * highlights it, and on release the image's tag goes to the listener.
 */
package app.pages;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.bitmap.BookAccessor;
import app.document.Document;
import app.util2.ColumnCalculator;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

class PageGridAdapter
  extends RecyclerView.Adapter<PageGridAdapter.PageViewHolder>
{
  private int cellHeight;
  private int cellWidth;
  private int columns;
  private final int layoutMode;
  private final ColumnCalculator.PageListener listener;
  /**
   * Each entry pairs a page key with the hit ids found in that page; list order is the grid order
   * before any mirroring.
   */
  private final ArrayList<Pair<String, ArrayList<String>>> pages;
  private final BookAccessor repository;
  
  PageGridAdapter(ColumnCalculator.PageListener paramPageListener)
  {
    ReaderController localReaderController = ReaderController.getInstance();
    // The reader and the layout mode are read once here, so a later mode change needs a new
    // adapter.
    this.repository = localReaderController.getReader();
    this.layoutMode = localReaderController.getLayoutMode();
    this.listener = paramPageListener;
    this.pages = new ArrayList();
  }
  
  private ArrayList<Document.Page.Layout.MediaObject> findImages(String paramString)
  {
    return this.repository.getElements(paramString);
  }
  
  private int getPageCount()
  {
    return this.pages.size();
  }
  
  private Pair<String, ArrayList<String>> getPageAt(int paramInt)
  {
    // in layout mode 1 the position is mirrored within its row
    if (this.layoutMode == 1)
    {
      int i = this.columns;
      // With 3 columns, positions 3, 4, 5 map to 5, 4, 3; positions that land past the last page
      // return null below.
      paramInt = paramInt / i * i + (i - paramInt % i - 1);
    }
    if (paramInt >= getPageCount()) {
      return null;
    }
    return this.pages.get(paramInt);
  }
  
  public void addPage(Pair<String, ArrayList<String>> paramPair)
  {
    this.pages.add(paramPair);
  }
  
  public void clearPages()
  {
    this.pages.clear();
  }
  
  @Override
  public int getItemCount()
  {
    int j = getPageCount();
    int i = j;
    if (this.layoutMode == 1)
    {
      i = j;
      // Pads to whole rows: 7 pages over 3 columns gives 7 + (3 - 1) = 9 cells. Positions 6 and 7
      // map to 8 and 7, past the end, and position 8 maps to page 6. The last page therefore sits
      // at the row's right end.
      if (j % this.columns != 0)
      {
        j = getPageCount();
        i = this.columns;
        i = j + (i - j % i);
      }
    }
    return i;
  }
  
  @Override
  public PageGridAdapter.PageViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt)
  {
    View localView = LayoutInflater.from(paramViewGroup.getContext()).inflate(LayoutIds.pageGridItem, paramViewGroup, false);
    return new PageGridAdapter.PageViewHolder(localView);
  }
  
  @Override
  public void onBindViewHolder(PageViewHolder paramPageViewHolder, int paramInt)
  {
    paramPageViewHolder.bindPage(paramInt);
  }
  
  /**
   * Clearing runs before super, so a reused holder starts without the previous page's images;
   * bindPage sets only what it shows.
   */
  @Override
  public void onViewRecycled(PageGridAdapter.PageViewHolder paramPageViewHolder)
  {
    paramPageViewHolder.resetViews();
    super.onViewRecycled(paramPageViewHolder);
  }
  
  /**
   * Markers are set on attach, not on bind, from the holder's current adapter position.
   */
  @Override
  public void onViewAttachedToWindow(PageViewHolder paramPageViewHolder)
  {
    paramPageViewHolder.showBadges();
    super.onViewAttachedToWindow(paramPageViewHolder);
  }
  
  /**
   * The column count drives mirroring and padding; width and height are passed to every thumbnail
   * load.
   */
  public void setLayout(int paramInt1, int paramInt2, int paramInt3)
  {
    this.columns = paramInt1;
    this.cellWidth = paramInt2;
    this.cellHeight = paramInt3;
  }
  
  public class PageViewHolder
    extends RecyclerView.ViewHolder
    implements View.OnTouchListener
  {
    private Bitmap cachedBitmap = null;
    private ImageView mainImage;
    private ImageView topImage;
    private ImageView bottomImage;
    private LinearLayout spreadLayout;
    private ImageView leftImage;
    private ImageView rightImage;
    private ImageView badgeTop;
    private ImageView badgeBottom;
    private TextView pageLabel;
    
    public PageViewHolder(View paramView)
    {
      super(paramView);
      this.mainImage = ((ImageView)paramView.findViewById(ViewIds.pageImage));
      this.mainImage.setOnTouchListener(this);
      this.topImage = ((ImageView)paramView.findViewById(ViewIds.topImage));
      this.bottomImage = ((ImageView)paramView.findViewById(ViewIds.bottomImage));
      this.spreadLayout = ((LinearLayout)paramView.findViewById(ViewIds.spreadLayout));
      this.leftImage = ((ImageView)paramView.findViewById(ViewIds.leftImage));
      this.leftImage.setOnTouchListener(this);
      this.rightImage = ((ImageView)paramView.findViewById(ViewIds.rightImage));
      this.rightImage.setOnTouchListener(this);
      this.badgeTop = ((ImageView)paramView.findViewById(ViewIds.badgeTop));
      this.badgeBottom = ((ImageView)paramView.findViewById(ViewIds.badgeBottom));
      this.pageLabel = ((TextView)paramView.findViewById(ViewIds.pageLabel));
      // A new holder starts with images cleared and all markers hidden.
      resetViews();
      hideImages();
    }
    
    public void bindPage(int paramInt)
    {
      Pair<String, ArrayList<String>> localPair = PageGridAdapter.this.getPageAt(paramInt);
      if (localPair == null)
      {
        // 4 is INVISIBLE: padding cells keep their grid space but show nothing.
        this.itemView.setVisibility(4);
        return;
      }
      this.itemView.setVisibility(0);
      ArrayList<Document.Page.Layout.MediaObject> localList = PageGridAdapter.this.findImages(localPair.first);
      if (localList != null)
      {
        int i = localList.size();
        // A list of any other size shows no image but still gets a label; a null list leaves the
        // cell as reset.
        if (i == 1)
        {
          ColumnCalculator.showThumbnail(localList.get(0).getId(), this.mainImage, PageGridAdapter.this.cellWidth, PageGridAdapter.this.cellHeight);
        }
        else if (i == 2)
        {
          // In layout mode 1 the first image goes on the right, so a spread reads right to left.
          if (PageGridAdapter.this.layoutMode == 1)
          {
            ColumnCalculator.showThumbnail(localList.get(0).getId(), this.rightImage, PageGridAdapter.this.cellWidth, PageGridAdapter.this.cellHeight);
            ColumnCalculator.showThumbnail(localList.get(1).getId(), this.leftImage, PageGridAdapter.this.cellWidth, PageGridAdapter.this.cellHeight);
          }
          else
          {
            ColumnCalculator.showThumbnail(localList.get(0).getId(), this.leftImage, PageGridAdapter.this.cellWidth, PageGridAdapter.this.cellHeight);
            ColumnCalculator.showThumbnail(localList.get(1).getId(), this.rightImage, PageGridAdapter.this.cellWidth, PageGridAdapter.this.cellHeight);
          }
          this.spreadLayout.setVisibility(0);
        }
        this.pageLabel.setText(ColumnCalculator.buildPageLabel(PageGridAdapter.this.layoutMode, localList));
      }
    }
    
    public void hideImages()
    {
      this.topImage.setVisibility(8);
      this.bottomImage.setVisibility(8);
      this.badgeTop.setVisibility(8);
      this.badgeBottom.setVisibility(8);
    }
    
    public void resetViews()
    {
      this.mainImage.setImageDrawable(null);
      this.mainImage.setVisibility(8);
      this.leftImage.setImageDrawable(null);
      this.rightImage.setImageDrawable(null);
      this.spreadLayout.setVisibility(8);
      this.pageLabel.setText(null);
    }
    
    public void showBadges()
    {
      // Hides all four markers first, so a reused holder drops the ones it showed before.
      hideImages();
      Pair<String, ArrayList<String>> localPair = PageGridAdapter.this.getPageAt(getAdapterPosition());
      if (localPair == null) {
        return;
      }
      ArrayList<Document.Page.Layout.MediaObject> localList = PageGridAdapter.this.findImages(localPair.first);
      if (localList != null)
      {
        ImageView localImageView;
        switch (localList.size())
        {
        // Pages with other than one or two images get no marker.
        default: 
          return;
        case 1: 
          // A single page shows its marker at the bottom in layout mode 1 and at the top
          // otherwise, when the page is among the hit pages.
          if (!localPair.second.contains(localList.get(0).getId())) {
            return;
          }
          localImageView = PageGridAdapter.this.layoutMode == 1 ? this.bottomImage : this.topImage;
          break;
        case 2: 
          // In both modes badgeTop marks the left image of a spread and badgeBottom the right one;
          // mode 1 puts object 1 on the left, other modes put object 0 there.
          if (PageGridAdapter.this.layoutMode == 1)
          {
            if (localPair.second.contains(localList.get(1).getId())) {
              this.badgeTop.setVisibility(0);
            }
            if (!localPair.second.contains(localList.get(0).getId())) {
              return;
            }
          }
          else
          {
            if (localPair.second.contains(localList.get(0).getId())) {
              this.badgeTop.setVisibility(0);
            }
            if (!localPair.second.contains(localList.get(1).getId())) {
              return;
            }
          }
          localImageView = this.badgeBottom;
        }
        localImageView.setVisibility(0);
      }
    }
    
    /**
     * Returns true for every event, so the touched view consumes the whole gesture. cachedBitmap
     * belongs to the holder and is shared by its three touchable images. It keeps the original
     * bitmap from the first event of a gesture until release or another ending action. The
     * drawable must be a BitmapDrawable or null, since only OutOfMemoryError is caught around the
     * cast.
     */
    @Override
    public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
    {
      ImageView localImageView = (ImageView)paramView;
      Bitmap localBitmap = null;
      try
      {
        if (this.cachedBitmap == null)
        {
          BitmapDrawable localBitmapDrawable = (BitmapDrawable)localImageView.getDrawable();
          if (localBitmapDrawable != null) {
            this.cachedBitmap = localBitmapDrawable.getBitmap();
          }
        }
        if (this.cachedBitmap != null)
        {
          // A new mutable RGB_565 copy is made on every event, each move included. If memory runs
          // out, the copy is null or left without the highlight fill.
          localBitmap = this.cachedBitmap.copy(Bitmap.Config.RGB_565, true);
          // paint the pressed copy over with the highlight color
          try
          {
            Canvas localCanvas = new Canvas(localBitmap);
            Rect localRect = new Rect(0, 0, localBitmap.getWidth(), localBitmap.getHeight());
            Paint localPaint = new Paint();
            localPaint.setColor(ContextCompat.getColor(paramView.getContext(), ColorIds.touchHighlight));
            localPaint.setStyle(Paint.Style.FILL);
            localCanvas.drawRect(localRect, localPaint);
          }
          catch (OutOfMemoryError localOutOfMemoryError) {}
        }
      }
      catch (OutOfMemoryError localOutOfMemoryError) {}
      switch (paramMotionEvent.getActionMasked())
      {
      // 0 is ACTION_DOWN and 2 is ACTION_MOVE: show the highlighted copy when one was made.
      case 0: 
      case 2: 
        if (localBitmap != null) {
          localImageView.setImageBitmap(localBitmap);
        }
        return true;
      // 1 is ACTION_UP: restore the original and report the tapped image; String.valueOf yields
      // "null" when the view has no tag.
      case 1: 
        localImageView.setImageBitmap(this.cachedBitmap);
        this.cachedBitmap = null;
        if (PageGridAdapter.this.listener != null)
        {
          Bundle localBundle = new Bundle();
          localBundle.putInt("fragmentId", 4354);
          localBundle.putString("pageId", String.valueOf(localImageView.getTag()));
          PageGridAdapter.this.listener.onResult(localBundle);
        }
        return true;
      // Any other action, such as cancel, restores the original image without reporting.
      default: 
        localImageView.setImageBitmap(this.cachedBitmap);
        this.cachedBitmap = null;
        return true;
      }
    }
  }
}
