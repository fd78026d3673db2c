/*
 * Abstract base view for one displayed page, either a whole page or one element of a spread,
 * holding its geometry, zoom, scroll and image state. The constructor reads bounds, elements and
 * page metadata from the reader. requestTileImages then asks the controller for images, and
 * PageLoadListener answers by building a TileSet for sliced pages or by combining a single bitmap.
 * PageTileView draws the images and scrollbars, AnnotationRefreshView draws captions,
 * AnnotationEditLayer draws and edits annotations, and PageOverlay places item views. A frame loop
 * posted on the UI thread advances scroll and zoom, while tile decoding runs on a loader thread
 * that locks the TileSet.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.annotation.Annotation;
import app.annotation.AnnotationManager;
import app.annotation.FreehandAnnotation;
import app.annotation.NoteAnnotation;
import app.annotation.Sheet;
import app.bitmap.BitmapLoader;
import app.bitmap.BookAccessor;
import app.document.ContentInfo.PageInfo;
import app.document.ContentInfo.PageInfo.PageObject;
import app.document.Document;
import app.document.Document.Page.DestinationLink;
import app.document.Document.Page.Layout.MediaObject;
import app.document.Document.Page.MediaLink;
import app.document.Document.Page.PageLink;
import app.document.Document.Page.Region;
import app.document.TileMap;
import app.document.TileMap.Layer;
import app.document.TileMap.Layer.LayerImage;
import jp.co.dalvozo.library.R;
import jp.co.dalvozo.library.ReaderController;
import app.callback.LoadCallback;
import app.book.MediaModes;
import page.TileSet;
import app.util2.ColorUtils;
import app.util2.DensityUtil;
import app.util2.DisplayUtils;
import app.util2.FileUtils;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class PageView extends RelativeLayout {
  /**
   * Receives search-result and release calls from the annotation edit layer; every use checks it
   * for null first.
   */
  protected final ViewerController listener;
  protected final int index;
  /**
   * True shows the whole page; false shows one element of the page, positioned by offsetX and
   * offsetY.
   */
  protected final boolean singlePage;
  /**
   * The offsets are the element's left and top on the page (0 for single pages) and are subtracted
   * from page coordinates. The content size comes from the document page and is 0 when the page is
   * missing.
   */
  protected final int offsetX, offsetY, contentWidth, contentHeight;
  /**
   * Page id from reader.getPageIndex, used as the key for every per-page lookup below.
   */
  protected final int contentId;
  /**
   * Key for this page's annotation entries; null when the reader has no page for contentId.
   */
  protected final String pageName;
  final ThumbnailImages thumbnails;
  /**
   * Elements whose images make up this view: all elements for a single page, and at most one
   * otherwise.
   */
  protected final ArrayList<MediaObject> pageInfos;
  final PageImages pageImages;
  /**
   * Sliced pages are drawn from a TileSet built by buildTiles; the others from one combined
   * bitmap.
   */
  final boolean useTiles;
  protected final boolean fixedSize;
  protected AnnotationManager annotations = null;
  protected final LayoutParams fullLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  /**
   * Page bounds in page units; their width and height drive fitting, clamping and hit tests.
   */
  protected final Rect pageSize = new Rect();
  /**
   * Empty until setViewport is called; fitScale, clampScroll and percent-based regions all read
   * it.
   */
  protected final Rect viewport = new Rect();
  protected ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
  /**
   * currentScale is the user zoom applied on top of pageImages.scale, so 1.0 means the page is
   * fitted. The animator eases currentScale toward targetScale.
   */
  protected float currentScale = 1.0f;
  protected float targetScale = 1.0f;
  protected float maxScale = 3.0f;
  protected float minScale = 1.0f;
  /**
   * Overwritten by updateZoomLevels with three geometric steps from minScale to maxScale.
   */
  protected float[] zoomLevels = { 1.0f, 2.0f, 3.0f };
  protected ArrayList<MediaModes> pageItems = null;
  protected ArrayList<PageOverlay> itemViews = null;
  /**
   * Top-left of the viewport within the scaled page, in screen pixels. It is negative when a page
   * smaller than the view is centred or end-aligned.
   */
  protected final PointF scrollPosition = new PointF();
  protected boolean isDragging = false;
  /**
   * TOUCH_ACTION_* codes. The animator branches on touchAction, while onTouchUp branches on
   * lastAction.
   */
  protected int touchAction = 0;
  protected int lastAction = 0;
  protected final PointF touchDownPoint = new PointF();
  protected float fingerDistance = 0.0f;
  protected final PointF flingVelocity = new PointF();
  /**
   * Screen point held still while the animator eases the zoom.
   */
  protected final PointF zoomFocus = new PointF();
  /**
   * Milliseconds carried over between animator runs. A zero lastFrameTime means no run is in
   * progress.
   */
  private int elapsedTime = 0;
  private long lastFrameTime = 0;
  protected final ReaderController library = ReaderController.getInstance();
  /**
   * Null until a subclass assigns it. updateFade, showScrollbars and AnnotationRefreshView.onDraw
   * dereference it.
   */
  protected PageTileView tileOverlay = null;
  /**
   * Gates PageLoadListener and PageTileView.onDraw; nothing is drawn or combined while it is
   * false.
   */
  protected boolean ready = false;

  /**
   * One shared instance, so unregisterPageListener can remove exactly the callback passed to every
   * loadContent call.
   */
  final LoadCallback loadListener = new PageLoadListener(this);

  public PageView(Context context, int pageIndex, boolean singlePage, ViewerController listener) {
    super(context);
    this.listener = listener;
    index = pageIndex;
    this.singlePage = singlePage;
    final BookAccessor reader = this.library.getReader();
    // A single page takes the whole page bounds and all its elements. An element view takes that
    // element's bounds and remembers its top-left as the offset.
    if (singlePage) {
      pageSize.set(reader.getPageBounds(pageIndex));
      pageInfos = this.library.getReader().getPageElements(pageIndex);
      offsetX = offsetY = 0;
    } else {
      pageSize.set(reader.getElementBounds(pageIndex));
      pageInfos = new ArrayList<MediaObject>();
      final MediaObject info = this.library.getReader().getElementAt(pageIndex);

      if (info != null) {
        pageInfos.add(info);
        offsetX = info.getLeft();
        offsetY = info.getTop();
      } else {
        offsetX = offsetY = 0;
      }
    }
    // Content size falls back to 0 when the page is missing; the move and resize clamps in
    // AnnotationEditLayer use this size.
    contentId = this.library.getReader().getPageIndex(pageIndex, singlePage);
    final Document.Page page = this.library.getReader().getPage(contentId);

    if (page != null) {
      pageName = page.getId();
      contentWidth = page.getWidth();
      contentHeight = page.getHeight();
    } else {
      pageName = null;
      contentWidth = contentHeight = 0;
    }
    useTiles = this.library.getReader().isSlicePage(contentId);
    fixedSize = this.library.getReader().isViewportPage(contentId);
    // These arrays fix how many load results must arrive before PageLoadListener combines the
    // images.
    thumbnails = new ThumbnailImages(this.library.getReader().toLabelArray(pageInfos));
    pageImages = new PageImages(this.library.getReader().toStringArray(pageInfos));
  }

  protected abstract void onScrollChanged(boolean isAnimating);

  protected abstract void onPageReady();

  protected abstract void onStatusChanged(int code);

  protected void onDrawPage(Canvas canvas) {
  }

  protected int getViewMargin() {
    return 0;
  }

  protected void onItemsReady() {
  }

  protected void onScrollEnd() {
  }

  protected void onSwipeEnd() {
  }

  protected void onAnnotationEditEnd() {
  }

  public void onPageChanged(int message) {
  }

  protected void onPageUnloaded() {
  }

  /**
   * Clears per-gesture state and stops any running animation. Setting touchAction to PINCHING
   * makes the next animator run decay the fling velocity instead of easing the zoom.
   */
  protected void onTouchDown(MotionEvent event) {
    isDragging = false;
    touchAction = TOUCH_ACTION_PINCHING;
    lastAction = TOUCH_ACTION_NONE;
    flingVelocity.set(0, 0);
    stopAnimation();
  }

  /**
   * Returns whether the release was handled. It decides from lastAction whether to start the
   * settle animation, and resets lastAction for the next gesture.
   */
  protected boolean onTouchUp(MotionEvent event) {
    boolean ret = true;

    // SCROLLING and SWIPING fall through into default: they return false and still start the
    // animation. Other recorded actions return true and animate.
    switch (lastAction) {
      case TOUCH_ACTION_SCROLLING:
      case TOUCH_ACTION_SWIPING:
        ret = false;

      default:
        startAnimation();
        break;

      // No movement was recorded. It ends a swipe when touchAction is SCROLLING and returns true;
      // otherwise it returns false without animating.
      case TOUCH_ACTION_NONE:
        if (touchAction == TOUCH_ACTION_SCROLLING) {
          onSwipeEnd();
          ret = true;
        } else {
          ret = false;
        }
    }
    lastAction = TOUCH_ACTION_NONE;
    return ret;
  }

  /**
   * Builds pageItems from links, media, hotspots and layers in that order, keeping only those
   * whose region intersects the page. It then puts visible fragments that none of them referenced
   * at the front, and posts onItemsReady.
   */
  public void buildPageItems() {
    pageItems = new ArrayList<MediaModes>();
    // Starts as a copy of all fragment keys. Each region used by a link, medium, hotspot or layer
    // is removed, so only unreferenced fragments remain at the end.
    HashMap<String, Region> fragments = new HashMap<String, Region>();
    final HashMap<String, Region> pageFragments = this.library.getReader().getPageFragmentMap(contentId);

    if (pageFragments != null) {
      for (String text : pageFragments.keySet()) {
        fragments.put(text, null);
      }
    }
    // Page rectangle at the origin in page units. getAnnotationRect already subtracts the element
    // offset, so both are in the same space.
    Rect pageRect = new Rect(0, 0, pageSize.width(), pageSize.height());
    final ArrayList<Document.Page.Annotation> links = this.library.getReader().getPageLinks(contentId);

    if (links != null) {
      for (Document.Page.Annotation link : links) {
        final PageInfo assetInfo = this.library.getReader().getSection(link.getAsset());
        if (assetInfo != null) {
          final Rect rect = getAnnotationRect(link.getRegion());
          if (DisplayUtils.rectsIntersect(pageRect, rect)) {
            MediaModes item = new MediaModes();
            item.setType(TYPE_LINK);
            item.setAssetId(link.getAsset());
            item.setRangeId(link.getRange());
            item.setRegionId(link.getRegion());
            item.setRegionRect(rect);
            item.setDestinationRect(getAnnotationRect(link.getDestination()));
            item.setTarget(link.getTarget());
            final ArrayList<PageObject> assets = assetInfo.getObjects();

            if (assets != null) {
              // Each asset's type is tried in turn on the same item, and the first type that is
              // not unknown decides whether the item is added. An item whose type tests as Mecl is
              // added only on first launch; otherwise the next asset is tried.
              for (PageObject asset : assets) {
                item.setSourceType(asset.getType());
                if (item.isMecl()) {
                  if (!this.library.isFirstLaunch()) continue;
                  pageItems.add(item);
                  break;
                }
                if (item.isUnknown()) continue;
                pageItems.add(item);
                break;
              }
            }
          }
          // The region is consumed even when it missed the page or had no usable asset, so it is
          // not turned into a layer later. Links and media consume a region only when their asset
          // section exists.
          if (fragments.containsKey(link.getRegion())) {
            fragments.remove(link.getRegion());
          }
        }
      }
    }
    final ArrayList<MediaLink> media = this.library.getReader().getMediaLinks(contentId);
    if (media != null) {
      for (MediaLink medium : media) {
        final PageInfo assetInfo = this.library.getReader().getSection(medium.getAsset());
        if (assetInfo != null) {
          final Rect rect = getAnnotationRect(medium.getRegion());
          if (DisplayUtils.rectsIntersect(pageRect, rect)) {
            MediaModes item = new MediaModes();
            item.setType(TYPE_MEDIA);
            item.setAssetId(medium.getAsset());
            item.setRegionId(medium.getRegion());
            item.setRegionRect(rect);
            final ArrayList<PageObject> assets = assetInfo.getObjects();
            if (assets != null) {
              for (PageObject asset : assets) {
                item.setSourceType(asset.getType());
                if (item.isUnknown()) continue;
                pageItems.add(item);
                break;
              }
            }
          }
          if (fragments.containsKey(medium.getRegion())) {
            fragments.remove(medium.getRegion());
          }
        }
      }
    }
    final ArrayList<PageLink> hotspots = this.library.getReader().getPageHotspots(contentId);
    if (hotspots != null) {
      for (PageLink hotspot : hotspots) {
        if (DisplayUtils.rectsIntersect(pageRect, getAnnotationRect(hotspot.getRegion()))) {
          MediaModes item = new MediaModes();
          item.setType(TYPE_HOTSPOT);
          item.setPageId(hotspot.getPage());
          item.setRegionId(hotspot.getRegion());
          item.setRegionRect(getAnnotationRect(hotspot.getRegion()));
          pageItems.add(item);
        }
        if (fragments.containsKey(hotspot.getRegion())) {
          fragments.remove(hotspot.getRegion());
        }
      }
    }
    final ArrayList<DestinationLink> destinations = this.library.getReader().getPageLayers(contentId);
    if (destinations != null) {
      for (DestinationLink destination : destinations) {
        if (DisplayUtils.rectsIntersect(pageRect, getAnnotationRect(destination.getRegion()))) {
          MediaModes item = new MediaModes();
          item.setType(TYPE_LAYER);
          item.setRegionId(destination.getRegion());
          item.setRegionRect(getAnnotationRect(destination.getRegion()));
          item.setDestinationRect(getAnnotationRect(destination.getDestination()));
          pageItems.add(item);
        }
        if (fragments.containsKey(destination.getRegion())) {
          fragments.remove(destination.getRegion());
        }
      }
    }
    // Leftover fragments that are visible become TYPE_LAYER items. They are inserted in order at
    // indices 0, 1, 2 and so on, so they come before every item added above, in HashMap key order.
    if (pageFragments != null) {
      int count = 0;
      for (String text : fragments.keySet()) {
        final Region fragment = pageFragments.get(text);
        if (fragment.isVisible()) {
          MediaModes item = new MediaModes();
          item.setType(TYPE_LAYER);
          item.setRegionId(text);
          item.setRegionRect(getAnnotationRect(text));
          pageItems.add(count++, item);
        }
      }
    }
    // Posted to the view's message queue so the subclass hook runs on the UI thread after the list
    // is complete.
    post(new Runnable() {
      public void run() {
        onItemsReady();
      }
    });
  }

  /**
   * Returns a region's rectangle in this view's page coordinates, or null for an empty key or an
   * unknown fragment. Absolute regions are shifted by the element offset. Percent regions are
   * resolved against an area with the viewport's aspect ratio fitted around the page and centred
   * on it.
   */
  private Rect getAnnotationRect(String key) {
    if (TextUtils.isEmpty(key)) return null;
    Region fragment = library.getReader().getPageFragment(contentId, key);
    if (fragment != null) {
      Rect rect;
      // 1: coordinates are given in percent of the fitted page
      if (fragment.getZIndex() != 1) {
        rect = fragment.getRect();
        if (!singlePage) {
          rect.offset(-offsetX, -offsetY);
        }
      } else {
        // Example: page 1000x1500 and viewport 1080x1920 give ratio min(1.08, 1.28) = 1.08 and an
        // area of 1000x1778. A fragment at left 10% with width 20% then spans x 100 to 300, and y
        // is shifted by (1500 - 1778) / 2 = -139.
        float ratio = Math.min((float) viewport.width() / pageSize.width(), (float) viewport.height() / pageSize.height());
        int width = Math.round(viewport.width() / ratio);
        int height = Math.round(viewport.height() / ratio);
        rect = new Rect(
            Math.round(fragment.getLeft() * (float) width / 100.0f), Math.round(fragment.getTop() * (float) height / 100.0f), Math.round((float) width * (fragment.getLeft() + fragment.getWidth()) / 100.0f),
            Math.round((float) height * (fragment.getTop() + fragment.getHeight()) / 100.0f));
        if (!singlePage) {
          rect.offset(-offsetX, -offsetY);
        }
        rect.offset((pageSize.width() - width) / 2, (pageSize.height() - height) / 2);
      }
      return rect;
    }
    return null;
  }

  /**
   * Frame loop posted on the UI thread. It turns elapsed wall time into whole 10 ms frames and
   * applies one step per frame. It reposts itself while the scrollbar fade reports activity, or
   * when no whole frame has passed yet; otherwise it resets timing and reports the end.
   */
  private final Runnable animator = new Runnable() {
    public void run() {
      onFrameStart();

      final long currentTime = System.currentTimeMillis();
      // The first run after a start counts as exactly one frame.
      if (lastFrameTime == 0) {
        elapsedTime = DURATION_PER_FRAME;
      } else {
        elapsedTime += (int) (currentTime - lastFrameTime);
      }
      // Example: 7 ms carried plus 25 ms since the last run gives 32, so 3 frames are stepped and
      // 2 ms are carried.
      final int totalFrames = elapsedTime / DURATION_PER_FRAME;
      elapsedTime = elapsedTime % DURATION_PER_FRAME;
      lastFrameTime = currentTime;

      boolean posted = false;
      boolean wasScrolled = false;
      boolean wasZoomed = false;
      // With no whole frame elapsed, nothing is stepped and the loop simply reposts.
      boolean isAnimating = totalFrames == 0;

      for (int i = 0; i < totalFrames; ++i) {
        switch (touchAction) {
          default:
            break;

          case TOUCH_ACTION_SCROLLING:
            // Eases the zoom toward targetScale while keeping zoomFocus fixed on screen. For
            // example, a step from 1.0 to 1.1 gives zoom 1.1, and with focus (100, 50) it moves
            // the scroll by (10, 5).
            if (Math.abs(currentScale - targetScale) > 0.0005f) {
              float zoom = DensityUtil.lerp(currentScale, targetScale, 0.1f);

              zoom /= currentScale;
              scrollPosition.offset(zoomFocus.x * (zoom - 1.0f), zoomFocus.y * (zoom - 1.0f));
              zoomFocus.set(zoomFocus.x * zoom, zoomFocus.y * zoom);
              currentScale *= zoom;
              clampScroll(scrollPosition);
              wasZoomed = true;
              wasScrolled = true;
            } else if (Math.abs(currentScale - targetScale) != 0.0f) {
              currentScale = targetScale;
              clampScroll(scrollPosition);
              wasZoomed = true;
              wasScrolled = true;
            }
            break;

          case TOUCH_ACTION_PINCHING:
            // The fling slows by 4% per frame and moves the page only while either component is at
            // least 0.05.
            flingVelocity.x *= 0.96f;
            flingVelocity.y *= 0.96f;

            if (Math.abs(flingVelocity.x) >= 0.05f || Math.abs(flingVelocity.y) >= 0.05f) {
              scrollPosition.offset(flingVelocity.x, flingVelocity.y);
              wasScrolled = true;
            }
            // clampScroll writes into scrollPosition and returns that same object.
            PointF current = clampScroll(scrollPosition);

            float limitX = current.x;
            float limitY = current.y;

            if (Math.round(limitX - scrollPosition.x) != 0) {
              scrollPosition.x = wasZoomed ? limitX : DensityUtil.lerp(scrollPosition.x, limitX, 0.1f);
              flingVelocity.x = 0.0f;
              wasScrolled = true;
            }
            if (Math.round(limitY - scrollPosition.y) != 0) {
              scrollPosition.y = wasZoomed ? limitY : DensityUtil.lerp(scrollPosition.y, limitY, 0.1f);
              flingVelocity.y = 0.0f;
              wasScrolled = true;
            }
            break;
        }
        // Every scroll or zoom step restarts the scrollbar timer. As a result, the loop keeps
        // running during movement and then until the bars have faded out.
        if (wasScrolled) {
          showScrollbars();
        }
        isAnimating = updateFade();
      }

      // Once stopped, the timing is reset so the next start counts a fresh first frame, and the
      // subclass is told through the animation_end resource value and onScrollEnd.
      if (isAnimating) {
        postDelayed(this, DURATION_PER_FRAME);
        posted = true;
      } else {
        elapsedTime = 0;
        lastFrameTime = 0;
        onPageChanged(getResources().getInteger(R.integer.animation_end));
        onScrollEnd();
      }
      // onScrollChanged(true) is sent only for frames that scheduled another run.
      if (posted) {
        onScrollChanged(true);
      }
    }
  };

  /**
   * onScrollEnd fires only if a run was in progress, which a nonzero lastFrameTime marks.
   */
  void stopAnimation() {
    if (lastFrameTime != 0) {
      onScrollEnd();
    }
    removeCallbacks(animator);
    elapsedTime = 0;
    lastFrameTime = 0;
  }

  /**
   * Removing pending callbacks first keeps at most one animator run queued.
   */
  void startAnimation() {
    removeCallbacks(animator);
    post(animator);
  }

  /**
   * Switches the animator to its zoom-easing branch before starting it.
   */
  void startBounce() {
    touchAction = TOUCH_ACTION_SCROLLING;
    startAnimation();
  }

  protected void unregisterPageListener() {
    library.unregisterCallback(loadListener);
  }

  /**
   * Thumbnails are requested at THUMBNAIL_BASE_INDEX and page images at PAGE_BASE_INDEX.
   * PageLoadListener tells the two groups apart by these priorities.
   */
  protected void requestTileImages() {
    if (thumbnails != null && thumbnails.paths != null) {
      for (String path : thumbnails.paths) {
        library.loadContent(path, THUMBNAIL_BASE_INDEX, loadListener);
      }
    }
    if (pageImages != null && pageImages.paths != null) {
      for (String path : pageImages.paths) {
        library.loadContent(path, PAGE_BASE_INDEX, loadListener);
      }
    }
  }

  /**
   * Merges the tile metadata of each element side by side into one TileSet. Widths add up and
   * heights take the maximum, and each layer's tiles are appended to the level with the same
   * index.
   */
  void buildTiles() {
    pageImages.tileSet = new TileSet();
    int offset = 0;

    for (MediaObject pageInfo : pageInfos) {
      final String imagePath = pageInfo.getSrc();
      final TileMap pageMeta = BitmapLoader.getInstance().getMeta(library.resolvePath(imagePath));
      if (pageMeta != null) {
        final String basePath = StringUtils.nullToEmpty(FileUtils.getParentDir(imagePath));
        pageImages.tileSet.setWidth(pageImages.tileSet.getWidth() + pageMeta.getWidth());
        pageImages.tileSet.setHeight(Math.max(pageImages.tileSet.getHeight(), pageMeta.getHeight()));
        if (singlePage) {
          // Single pages shift an element's tiles by its left edge converted to image pixels. For
          // example, left 500 in an element 1000 wide with an image 2000 wide gives an offset of
          // 1000. Element views keep the offset at 0.
          offset = pageInfo.getLeft() * pageMeta.getWidth() / pageInfo.getWidth();
        }
        final ArrayList<Layer> layers = pageMeta.getLayers();
        final int layerCount = layers.size();

        // The levels array is created once, sized by the first element that has metadata. Later
        // elements add to these levels by index.
        TileSet.Level[] pageTiles = pageImages.tileSet.getLevels();
        if (pageTiles == null) {
          pageTiles = new TileSet.Level[layerCount];
          for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
            pageTiles[layerIndex] = new TileSet.Level();
          }
          pageImages.tileSet.setLevels(pageTiles);
        }
        for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
          final Layer layer = layers.get(layerIndex);
          final TileSet.Level pageTile = pageTiles[layerIndex];

          // Layer level L is 1/2^(L-1) of full size. For example, a 2000 px image is 2000 at level
          // 1 and 500 at level 3.
          final int layerWidth = pageMeta.getWidth() / (int) Math.pow(2.0, layer.getLevel() - 1);
          final int layerHeight = pageMeta.getHeight() / (int) Math.pow(2.0, layer.getLevel() - 1);

          pageTile.setWidth(pageTile.getWidth() + layerWidth);
          pageTile.setHeight(Math.max(pageTile.getHeight(), layerHeight));
          final ArrayList<LayerImage> sourceTiles = layer.getImages();
          final int tileCount = sourceTiles.size();
          final TileSet.Tile[] newTiles = new TileSet.Tile[tileCount];
          for (int tileIndex = 0; tileIndex < tileCount; ++tileIndex) {
            final LayerImage tileInfo = sourceTiles.get(tileIndex);
            final TileSet.Tile newTile = new TileSet.Tile();
            newTiles[tileIndex] = newTile;

            newTile.setPath(FileUtils.joinPath(basePath, tileInfo.getSrc()));
            // Columns round up: a 500 px layer with 256 px tiles has (499 / 256) + 1 = 2 columns.
            final int columnCount = (layerWidth - 1) / pageMeta.getTileWidth() + 1;
            // Tiles are laid out row by row. With 2 columns, index 3 is column 1, row 1, so x =
            // 256 + offset / 4 at level 3 and y = 256.
            final int posX = (tileIndex % columnCount) * pageMeta.getTileWidth() + offset / (int) Math.pow(2.0, layer.getLevel() - 1);
            final int posY = (tileIndex / columnCount) * pageMeta.getTileHeight();
            // A tile that would pass the element's right edge (plus offset) or its bottom is cut
            // back to that edge.
            newTile.setRect(posX, posY, (pageMeta.getTileWidth() + posX > pageInfo.getWidth() + offset ? pageInfo.getWidth() + offset - posX : pageMeta.getTileWidth()) + posX,
                (pageMeta.getTileHeight() + posY > pageInfo.getHeight() ? pageInfo.getHeight() - posY : pageMeta.getTileHeight()) + posY);
          }
          // Tiles from earlier elements at the same level are kept and the new ones are appended
          // after them.
          final TileSet.Tile[] oldTiles = pageTile.getTiles();
          final TileSet.Tile[] allTiles = oldTiles != null ? new TileSet.Tile[oldTiles.length + tileCount] : newTiles;

          if (oldTiles != null) {
            System.arraycopy(oldTiles, 0, allTiles, 0, oldTiles.length);
            System.arraycopy(newTiles, 0, allTiles, oldTiles.length, tileCount);
          }
          pageTile.setTiles(allTiles);
        }
      }
    }
  }

  public int getIndex() {
    return index;
  }

  /**
   * The fit scale of the combined page depends on the viewport, so it is recomputed here.
   */
  protected void setViewport(Rect viewport) {
    this.viewport.set(viewport);
    pageImages.scale = fitScale(pageSize.width(), pageSize.height());
  }

  /**
   * Frees the tile bitmaps, the combined page bitmap and the thumbnail, and clears the two bitmap
   * fields so the draw code skips them.
   */
  protected void recycleBitmaps() {
    if (pageImages.tileSet != null) {
      pageImages.tileSet.recycle();
    }
    if (pageImages.pageBitmap != null) {
      pageImages.pageBitmap.recycle();
      pageImages.pageBitmap = null;
    }
    if (thumbnails.thumbnailBitmap != null) {
      thumbnails.thumbnailBitmap.recycle();
      thumbnails.thumbnailBitmap = null;
    }
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Advances the scrollbar fade one frame; the result decides whether the animator keeps running.
   */
  protected boolean updateFade() {
    return tileOverlay.stepFade();
  }

  /**
   * Takes page-unit coordinates relative to this view's top-left; the right and bottom edges are
   * excluded.
   */
  boolean isInside(int x, int y) {
    return containsPoint(0, 0, pageSize.width(), pageSize.height(), x, y);
  }

  protected boolean forwardTouch(MotionEvent event) {
    return onTouchEvent(event);
  }

  protected void showScrollbars() {
    tileOverlay.startFadeIn();
  }

  public void onFrameStart() {
  }

  /**
   * Scale that fits the given size inside the viewport minus the margin on each side. The smaller
   * of the horizontal and vertical ratios wins, so the tighter dimension decides.
   */
  float fitScale(int pageWidth, int pageHeight) {
    float scaleX = DensityUtil.ratio(pageWidth, viewport.width() - getViewMargin() * 2);
    float scaleY = DensityUtil.ratio(pageHeight, viewport.height() - getViewMargin() * 2);
    return Math.min(scaleX, scaleY);
  }

  float getCurrentScale() {
    return currentScale;
  }

  /**
   * Screen pixels per page unit: the user zoom times the fit scale.
   */
  float getFineScale() {
    return currentScale * pageImages.scale;
  }

  /**
   * Multiplies the fine scale by 2^level, which enlarges tiles stored at a reduced level size.
   * Level 0 uses the fine scale and level 2 uses four times it.
   */
  float getPageScale(int level) {
    return currentScale * pageImages.scale * (int) Math.pow(2.0, level);
  }

  float getThumbnailScale() {
    return currentScale * thumbnails.scale;
  }

  /**
   * Average of the horizontal and vertical viewport-to-page ratios; updateZoomLevels uses it as
   * the fitted zoom.
   */
  float getZoomScale() {
    return (DensityUtil.ratio(viewport.width(), pageSize.width()) + DensityUtil.ratio(viewport.height(), pageSize.height())) / 2.0f;
  }

  boolean isDefaultScale() {
    return currentScale == 1.0f;
  }

  /**
   * Converts a touch point to page units using the current scroll and fine scale. With
   * adjustOffset, element views add their offset so the point matches annotation coordinates
   * stored for the whole page.
   */
  Point screenToPage(float screenX, float screenY, boolean adjustOffset) {
    Point point = new Point();
    float scale = getFineScale();
    point.x = DensityUtil.toPageCoordinate(screenX, getScrollPositionX(), scale);
    point.y = DensityUtil.toPageCoordinate(screenY, getScrollPositionY(), scale);
    if (adjustOffset && !singlePage) {
      point.offset(offsetX, offsetY);
    }
    return point;
  }

  /**
   * Writes the clamped position into the given object and returns that same object. A page larger
   * than the view is kept inside [0, scaled - view].
   */
  protected PointF clampScroll(PointF position) {
    int viewWidth = viewport.width();
    int viewHeight = viewport.height();
    float fineScale = getFineScale();
    int scaledWidth = Math.round(pageSize.width() * fineScale);
    int scaledHeight = Math.round(pageSize.height() * fineScale);

    // A narrow page is placed by scaleType. For example, scaled 800 in a view 1000 wide gives x =
    // -100 for FIT_CENTER, 0 for FIT_START and -200 for FIT_END; other scale types leave x
    // unchanged.
    if (scaledWidth <= viewWidth) {
      final ImageView.ScaleType type = scaleType;
      if (type == ImageView.ScaleType.FIT_CENTER) {
        position.x = (scaledWidth - viewWidth) / 2;
      } else if (type == ImageView.ScaleType.FIT_START) {
        position.x = 0;
      } else if (type == ImageView.ScaleType.FIT_END) {
        position.x = scaledWidth - viewWidth;
      }
    } else {
      position.x = position.x <= 0 ? 0 : (position.x > scaledWidth - viewWidth ? scaledWidth - viewWidth : position.x);
    }

    // Vertically, a short page is always centred.
    if (scaledHeight <= viewHeight) {
      position.y = (scaledHeight - viewHeight) / 2;
    } else {
      position.y = position.y <= 0 ? 0 : (position.y > scaledHeight - viewHeight ? scaledHeight - viewHeight : position.y);
    }

    return position;
  }

  public ImageView.ScaleType getScaleType() {
    return scaleType;
  }

  int getScrollPositionX() {
    return (int) scrollPosition.x;
  }

  int getScrollPositionY() {
    return (int) scrollPosition.y;
  }

  void mapRect(Rect dst, Rect src) {
    DisplayUtils.scaleRect(dst, src, getFineScale(), getScrollPositionX(), getScrollPositionY());
  }

  void mapRectF(RectF dst, Rect src) {
    DisplayUtils.scaleRectF(dst, src, getFineScale(), getScrollPositionX(), getScrollPositionY());
  }

  /**
   * Returns the name of lastAction, or its number when the code is not one of the five known
   * actions.
   */
  String getStringAction() {
    String name = "";

    switch (lastAction) {
      case TOUCH_ACTION_NONE:
        name = "TOUCH_ACTION_NONE";
        break;

      case TOUCH_ACTION_SCROLLING:
        name = "TOUCH_ACTION_SCROLLING";
        break;

      case TOUCH_ACTION_PINCHING:
        name = "TOUCH_ACTION_PINCHING";
        break;

      case TOUCH_ACTION_SWIPING:
        name = "TOUCH_ACTION_SWIPING";
        break;

      case TOUCH_ACTION_FLING:
        name = "TOUCH_ACTION_FLING";
        break;

      default:
        name = String.valueOf(lastAction);
        break;
    }
    return name;
  }

  /**
   * Resets the zoom to fitted and the tile level to 0, then recomputes maxScale and the three zoom
   * steps.
   */
  protected void updateZoomLevels() {
    currentScale = 1.0f;
    pageImages.level = 0;
    clampScroll(scrollPosition);

    float fitScale = getZoomScale();
    float maxLevel = 3.0f;

    // The local pageSize shadows the field, which is why the field is written as this.pageSize
    // below.
    final Pair<Boolean, PointF> pageSize = library.getReader().getPageSize(contentId);

    // When the reader supplies the page's size in dp, that size is converted to pixels and scaled
    // to this view's share of the content. The average viewport-to-page ratio then becomes the
    // zoom limit; otherwise the limit is 3.
    if (pageSize.first.booleanValue()) {
      int orgWidth = DensityUtil.dpToPixels(getContext(), pageSize.second.x);
      int orgHeight = DensityUtil.dpToPixels(getContext(), pageSize.second.y);
      int pageWidth = Math.round(orgWidth * DensityUtil.ratio(contentWidth, this.pageSize.width()));
      int pageHeight = Math.round(orgHeight * DensityUtil.ratio(contentHeight, this.pageSize.height()));
      float pageScale = (DensityUtil.ratio(viewport.width(), pageWidth) + DensityUtil.ratio(viewport.height(), pageHeight)) / 2.0f;
      maxLevel = pageScale;
    }
    // maxScale is the smaller of the limit and max(fitted zoom, 3).
    maxScale = Math.min(maxLevel, Math.max(fitScale, 3.0f));
    float stepScale = maxScale / minScale;
    // Geometric steps: minScale, minScale * sqrt(maxScale / minScale) and maxScale. For example, 1
    // and 4 give 1, 2, 4.
    for (int index = 0; index < 3; ++index) {
      zoomLevels[index] = (float) Math.pow(stepScale, index / 2.0f) * minScale;
    }
  }

  /**
   * Chooses the horizontal alignment for one page index.
   */
  static class PageScaleInfo {
    public final int position;
    public final ImageView.ScaleType scaleType;

    PageScaleInfo(int pageIndex, boolean singlePage, int position) {
      this.position = position;
      final ReaderController reader = ReaderController.getInstance();
      final int pageId = reader.getReader().getPageIndex(pageIndex, singlePage);
      ArrayList<MediaObject> infos;
      ImageView.ScaleType ret;

      // An element view on a page with more than one element aligns to the start when the
      // element's left is above 0, and to the end otherwise. All other cases are centred.
      if (!singlePage && (infos = reader.getReader().getPageElements(pageId)) != null && infos.size() > 1) {
        final MediaObject info = reader.getReader().getElementAt(pageIndex);

        if (info != null && info.getLeft() > 0) {
          ret = ImageView.ScaleType.FIT_START;
        } else {
          ret = ImageView.ScaleType.FIT_END;
        }
      } else {
        ret = ImageView.ScaleType.FIT_CENTER;
      }
      scaleType = ret;
    }
  }

  /**
   * Draws the page: the thumbnail as a backdrop, then tiles of every level or the combined bitmap,
   * the subclass overlay and the scrollbars. tileUpdater picks visible tiles and requests them.
   * Load callbacks queue the results for a loader thread, which decodes them and passes them to
   * setTileBitmap. fadeUpdater then fades tiles in or out and frees tiles that reach zero alpha.
   * The tile passes lock pageImages.tileSet.
   */
  final class PageTileView extends View {
    private final Paint paint = new Paint();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final RectF barRect = new RectF();
    /**
     * The timer counts down by 40 per animator frame while the bars fade in, and the alpha is 0 to
     * 255.
     */
    private int scrollbarTimer = 0;
    private int scrollbarAlpha = 0;
    /**
     * Shared by the load callbacks and the loader thread; every access locks the list itself.
     */
    private final LinkedList<TileRequest> requestQueue = new LinkedList<TileRequest>();
    private final Runnable tileUpdater = new Runnable() {
      public void run() {
        if (pageImages == null || pageImages.tileSet == null) return;
        if (pageImages.tileSet.getLevels() == null) return;
        synchronized (pageImages.tileSet) {
          removeCallbacks(tileUpdater);

          // Halves the detail until the zoom reaches at least 0.8. For example, currentScale 0.3
          // gives 0.6, then 1.2, which is level 2, and currentScale 1 gives level 0. The result is
          // capped at the last level.
          float zoomStage = currentScale;
          int level = 0;
          while (zoomStage < 0.8f) {
            zoomStage *= 2.0f;
            level++;
          }
          if (level > pageImages.tileSet.getLevels().length - 1) {
            level = pageImages.tileSet.getLevels().length - 1;
          }
          if (level < 0) {
            level = 0;
          }
          pageImages.level = level;
          float pageScale = getPageScale(level);
          PointF scrollPos = clampScroll(scrollPosition);
          int scrollX = Math.round(scrollPos.x);
          int scrollY = Math.round(scrollPos.y);

          Rect tileRect = new Rect();
          Rect viewRect = new Rect(viewport);

          // The visible area in scaled-page pixels is the viewport moved by the clamped scroll.
          viewRect.offset(scrollX, scrollY);
          TileSet.Level pageTiles = pageImages.tileSet.getLevel(level);

          for (int tileIndex = 0; tileIndex < pageTiles.getTiles().length; ++tileIndex) {
            TileSet.Tile tile = pageTiles.getTiles()[tileIndex];

            tileRect.set(
                Math.round(tile.getRect().left * pageScale), Math.round(tile.getRect().top * pageScale),
                Math.round(tile.getRect().right * pageScale), Math.round(tile.getRect().bottom * pageScale));

            // Tiles outside the view become HIDDEN. Hidden tiles that come back into view return
            // to IDLE, and visible IDLE tiles are requested.
            if (Rect.intersects(viewRect, tileRect)) {
              if (tile.getState() == TILE_HIDDEN) {
                tile.setState(TILE_IDLE);
              }
            } else {
              tile.setState(TILE_HIDDEN);
            }
            if (tile.getState() == TILE_IDLE) {
              requestTile(level, tileIndex);
            }
          }
          scheduleTileUpdate();
        }
      }
    };
    /**
     * Cancels any pending fade pass and queues a fresh one.
     */
    private void scheduleTileUpdate() { removeCallbacks(fadeUpdater); post(fadeUpdater); }
    /**
     * Runs every 50 ms while any tile's alpha changed. Active tiles fade in by 141 per pass, so 0
     * reaches 255 in two passes. Other tiles fade out by 70, so 255 reaches zero in four passes,
     * or they drop to zero at once when hidden. A tile at zero has its bitmap recycled and
     * cleared, so it must be loaded again.
     */
    private final Runnable fadeUpdater = new Runnable() {
      public void run() {
        if (pageImages == null || pageImages.tileSet == null) return;
        if (pageImages.tileSet.getLevels() == null) return;
        synchronized (pageImages.tileSet) {
          boolean isDirty = false;

          for (int level = 0; level <= pageImages.tileSet.getLevels().length - 1; ++level) {
            TileSet.Level pageImage = pageImages.tileSet.getLevel(level);

            for (int tileIndex = 0; tileIndex < pageImage.getTiles().length; ++tileIndex) {
              TileSet.Tile tile = pageImage.getTiles()[tileIndex];

              if (tile.getBitmap() != null) {
                if (tile.getState() == TILE_ACTIVE) {
                  if (tile.getAlpha() < 255) {
                    tile.addAlpha(141);
                    if (tile.getAlpha() >= 255) {
                      tile.setAlpha(255);
                    }
                    isDirty = true;
                  }
                } else {
                  if (tile.getAlpha() > 0) {
                    if (tile.getState() == TILE_HIDDEN) {
                      tile.setAlpha(0);
                    } else {
                      tile.addAlpha(-70);
                    }
                    isDirty = true;
                  }
                  // This also catches a non-active tile that was just given a bitmap at alpha 0,
                  // so that bitmap is freed in the same pass.
                  if (tile.getAlpha() <= 0) {
                    tile.setAlpha(0);
                    tile.getBitmap().recycle();
                    tile.setBitmap(null);
                  }
                }
              }
            }
          }
          if (isDirty) {
            invalidate();
            postDelayed(fadeUpdater, 50);
          }
        }
      }
    };
    /**
     * Carries the level and tile index of a finished load to the loader thread.
     */
    private final class TileRequest {
      private final int page;
      private final int tileIndex;

      TileRequest(int page, int tileIndex, int code) {
        this.page = page;
        this.tileIndex = tileIndex;
      }
    }

    /**
     * Marks the tile ACTIVE before asking for it, so repeated calls while the load is pending
     * return early. The page parameter is a level index.
     */
    private void requestTile(final int page, final int tileIndex) {
      if (pageImages == null || pageImages.tileSet == null) return;
      synchronized (pageImages.tileSet) {
        final TileSet.Tile tile = pageImages.tileSet.getLevel(page).getTiles()[tileIndex];

        if (tile.getState() == TILE_ACTIVE) return;
        tile.setState(TILE_ACTIVE);

        // Only a result with stage 0 is queued. The loader thread is created when none exists, and
        // it is started only while it is still NEW, so one thread drains the queue at a time.
        library.loadContent(tile.getPath(), PAGE_BASE_INDEX, new LoadCallback() {
          public void onLoaded(String path, int code, int stage) {
            if (stage != 0) return;
            synchronized (requestQueue) {
              final TileRequest request = new TileRequest(page, tileIndex, code);

              requestQueue.add(request);
              if (loaderThread == null) {
                loaderThread = new Thread(loader);
              }
              synchronized (loaderThread) {
                if (loaderThread.getState() == Thread.State.NEW) {
                  loaderThread.start();
                }
              }
            }
          }
        });
      }
    }

    private Thread loaderThread = null;
    /**
     * Drains the queue from the front. Each request stays in the queue until it has been handled.
     * A request for a level that is no longer current, or for a tile that is no longer ACTIVE,
     * only resets an active tile to IDLE. Otherwise the bitmap is decoded on this thread.
     */
    private final Runnable loader = new Runnable() {
      public void run() {
        while (true) {
          TileRequest request = null;

          synchronized (requestQueue) {
            if (requestQueue.size() > 0) {
              request = requestQueue.getFirst();
            } else {
              // Clearing the thread under the queue lock lets the next load result start a new
              // loader.
              loaderThread = null;
              break;
            }
          }
          if (request == null) break;
          if (pageImages == null || pageImages.tileSet == null || pageImages.tileSet.getLevel(request.page) == null) return;
          final TileSet.Tile tile = pageImages.tileSet.getLevel(request.page).getTiles()[request.tileIndex];
          if (tile == null) return;
          if (request.page != pageImages.level || tile.getState() != TILE_ACTIVE) {
            synchronized (pageImages.tileSet) {
              if (tile.getState() == TILE_ACTIVE) {
                tile.setState(TILE_IDLE);
              }
            }
          } else {
            // A tile that already holds a bitmap is left as it is.
            if (tile.getBitmap() == null) {
              final Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(library.resolvePath(tile.getPath()));
              if (bitmap != null) {
                setTileBitmap(request.page, request.tileIndex, bitmap);
              } else {
                // re-request if not yet available
                tile.setState(TILE_IDLE);
                requestTile(request.page, request.tileIndex);
              }
            }
          }
          synchronized (requestQueue) {
            requestQueue.remove(request);
          }
        }
      }
    };
    public PageTileView(Context context) { super(context); }
    /**
     * While the timer runs, it drops by 40 per frame and the alpha rises by 51 up to 255.
     * Afterwards the alpha falls by 51 per frame. It returns true while either changes; for
     * example, the fade-in timer of 50 lasts two frames and the fade-out timer of 200 lasts five.
     */
    protected boolean stepFade() {
      if (scrollbarTimer > 0) {
        scrollbarTimer -= 40;
        if (scrollbarAlpha < 255) {
          scrollbarAlpha += 51;
          if (scrollbarAlpha > 255) {
            scrollbarAlpha = 255;
          }
        }
        return true;
      } else if (scrollbarAlpha > 0) {
        scrollbarAlpha -= 51;
        if (scrollbarAlpha < 0) {
          scrollbarAlpha = 0;
        }
        return true;
      }
      return false;
    }
    /**
     * Stores a decoded bitmap at alpha 0 so fadeUpdater fades it in. A pending fade pass is
     * cancelled here and queued again at the end.
     */
    public void setTileBitmap(int page, int tileIndex, Bitmap bitmap) {
      removeCallbacks(fadeUpdater);
      if (pageImages == null || pageImages.tileSet == null) return;
      if (pageImages.tileSet.getLevel(page) == null) return;
      final TileSet.Tile tile = pageImages.tileSet.getLevel(page).getTiles()[tileIndex];

      if (tile != null) {
        tile.setBitmap(bitmap);
        tile.setAlpha(0);

        // Only a tile on the current level that is still wanted makes overlapping tiles on other
        // levels fade out.
        if (page == pageImages.level && tile.getState() == TILE_ACTIVE) {
          resetNeighborTiles(page, tileIndex);
        }
      }
      post(fadeUpdater);
    }
    /**
     * Walks every higher level, then every lower level, and sets each tile whose rectangle
     * intersects the given tile's rectangle to IDLE. fadeUpdater then fades those tiles out and
     * frees them.
     */
    private void resetNeighborTiles(int page, int tileIndex) {
      if (pageImages == null || pageImages.tileSet == null) return;
      synchronized (pageImages.tileSet) {
        final TileSet.Tile tile = pageImages.tileSet.getLevel(page).getTiles()[tileIndex];

        for (int i = page + 1; i < pageImages.tileSet.getLevels().length; ++i) {
          final TileSet.Level pageImage = pageImages.tileSet.getLevel(i);
          if (pageImage == null) continue;
          final TileSet.Tile[] pageTiles = pageImage.getTiles();
          if (pageTiles == null) continue;
          for (int j = 0; j < pageTiles.length; ++j) {
            final TileSet.Tile tile2 = pageTiles[j];
            if (tile2 == null) continue;
            if (Rect.intersects(tile.getRect(), tile2.getRect())) {
              tile2.setState(TILE_IDLE);
            }
          }
        }
        for (int i = page - 1; i >= 0; i--) {
          final TileSet.Level pageImage = pageImages.tileSet.getLevel(i);
          if (pageImage == null) continue;
          final TileSet.Tile[] pageTiles = pageImage.getTiles();
          if (pageTiles == null) continue;
          for (int j = 0; j < pageTiles.length; ++j) {
            final TileSet.Tile tile2 = pageTiles[j];
            if (tile2 == null) continue;
            if (Rect.intersects(tile.getRect(), tile2.getRect())) {
              tile2.setState(TILE_IDLE);
            }
          }
        }
      }
    }
    /**
     * The short timer keeps the bars up for two frames after each movement step.
     */
    protected void startFadeIn() {
      scrollbarTimer = DURATION_FADE_IN;
    }
    /**
     * Keeps the bars fully shown for five frames before they fade.
     */
    protected void startFadeOut() {
      scrollbarTimer = DURATION_FADE_OUT;
    }
    /**
     * Queues a visibility pass after 20 ms.
     */
    protected void requestTilesDelayed() {
      postDelayed(tileUpdater, 20);
    }
    protected void requestTiles() {
      post(tileUpdater);
    }
    /**
     * Sizes are in dp converted with the screen density. A bar is drawn only when the scaled page
     * exceeds the view by more than about 5%.
     */
    protected void drawScrollbars(Canvas canvas) {
      if (scrollbarAlpha <= 0) return;

      final float screenDensity = getContext().getResources().getDisplayMetrics().density;
      final int minLength = (int) (24 * screenDensity);
      final int inset = (int) (4 * screenDensity);
      final int radius = (int) (2 * screenDensity);
      final int strokeWidth = (int) (1 * screenDensity);

      paint.reset();
      paint.setAntiAlias(true);
      paint.setStrokeWidth(strokeWidth);

      final float fineScale = getFineScale();
      final int viewWidth = viewport.width();
      final int viewHeight = viewport.height();
      final int scaledWidth = Math.round(pageSize.width() * fineScale);
      final int scaledHeight = Math.round(pageSize.height() * fineScale);

      // draw horizontal scroll bar
      if (Math.round(scaledWidth * 0.95f) > viewWidth) {
        // Example: view 1000, scaled page 2000 and scroll 500 give a ratio of 0.5 and a thumb 1000
        // * 1000 / 2000 = 500 long. With a 4 px radius, the thumb starts at round(0.5 * 492) =
        // 246.
        float ratio = scrollPosition.x / (scaledWidth - viewWidth);

        ratio = ratio > 1.0f ? 1.0f : (ratio < 0.0f ? 0.0f : ratio);
        int length = viewWidth * viewWidth / scaledWidth;
        length = length < minLength ? minLength : length;
        int offset = Math.round(ratio * (viewWidth - radius * 2 - length));

        barRect.set(offset + radius, viewHeight - (inset + strokeWidth * 2), offset + radius + length, viewHeight - strokeWidth);
        paint.setStyle(Paint.Style.FILL);
        // Both colour constants have zero alpha, so shifting scrollbarAlpha into the top byte
        // supplies the bar's alpha.
        paint.setColor((scrollbarAlpha << 24) | PageView.FILL_COLOR);
        canvas.drawRoundRect(barRect, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor((scrollbarAlpha << 24) | PageView.STROKE_COLOR);
        canvas.drawRoundRect(barRect, radius, radius, paint);
      }
      // draw vertical scroll bar
      if (Math.round(scaledHeight * 0.95f) > viewHeight) {
        float ratio = scrollPosition.y / (scaledHeight - viewHeight);

        ratio = ratio > 1.0f ? 1.0f : (ratio < 0.0f ? 0.0f : ratio);

        int length = viewHeight * viewHeight / scaledHeight;
        length = length < minLength ? minLength : length;
        int offset = Math.round(ratio * (viewHeight - radius * 2 - length));

        barRect.set(viewWidth - (inset + strokeWidth * 2), offset + radius, viewWidth - strokeWidth, offset + radius + length);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor((scrollbarAlpha << 24) | PageView.FILL_COLOR);
        canvas.drawRoundRect(barRect, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor((scrollbarAlpha << 24) | PageView.STROKE_COLOR);
        canvas.drawRoundRect(barRect, radius, radius, paint);
      }
    }
    /**
     * Draws nothing until the view is ready.
     */
    @Override
    protected void onDraw(Canvas canvas) {
      if (!ready) return;

      final int scrollX = getScrollPositionX();
      final int scrollY = getScrollPositionY();

      paint.reset();
      paint.setFilterBitmap(true);
      // The thumbnail is drawn first, at its own fit scale times the zoom, so tiles and the page
      // bitmap cover it once they arrive.
      if (thumbnails != null && thumbnails.thumbnailBitmap != null) {
        final float pageScale = getThumbnailScale();
        srcRect.set(0, 0, thumbnails.thumbnailBitmap.getWidth(), thumbnails.thumbnailBitmap.getHeight());
        paint.setColor(Color.argb(255, 0x00, 0x00, 0x00));
        dstRect.set(0, 0, Math.round(srcRect.width() * pageScale), Math.round(srcRect.height() * pageScale));
        dstRect.offset(-scrollX, -scrollY);
        canvas.drawBitmap(thumbnails.thumbnailBitmap, srcRect, dstRect, paint);
      }
      // Tiles of every level are drawn from level 0 upward, so tiles of higher levels are painted
      // over lower ones.
      if (useTiles) {
        if (pageImages != null && pageImages.tileSet != null && pageImages.tileSet.getLevels() != null) {
          synchronized (pageImages.tileSet) {
            for (int level = 0; level < pageImages.tileSet.getLevels().length; ++level) {
              final TileSet.Level pageTiles = pageImages.tileSet.getLevel(level);
              final float pageScale = getPageScale(level);

              for (int tileIndex = 0; tileIndex < pageTiles.getTiles().length; ++tileIndex) {
                final TileSet.Tile tile = pageTiles.getTiles()[tileIndex];
                final Bitmap bitmap = tile.getBitmap();
                if (bitmap == null) continue;
                int alpha = tile.getAlpha();
                // IDLE tiles, which are fading out, are drawn at twice their alpha, capped at 255.
                if (tile.getState() == TILE_IDLE) {
                  alpha = Math.min(tile.getAlpha() * 2, 255);
                }
                paint.setColor(Color.argb(alpha, 0x00, 0x00, 0x00));
                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The destination size comes from the bitmap's own size rather than the tile
                // rectangle.
                dstRect.set(
                    Math.round(tile.getRect().left * pageScale), Math.round(tile.getRect().top * pageScale),
                    Math.round((tile.getRect().left + bitmap.getWidth()) * pageScale), Math.round((tile.getRect().top + bitmap.getHeight()) * pageScale));
                dstRect.offset(-scrollX, -scrollY);
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
              }
            }
          }
        }
      } else {
        if (pageImages.pageBitmap != null) {
          final float pageScale = getFineScale();
          srcRect.set(0, 0, pageImages.pageBitmap.getWidth(), pageImages.pageBitmap.getHeight());
          paint.setColor(Color.argb(255, 0x00, 0x00, 0x00));
          dstRect.set(0, 0, Math.round(srcRect.width() * pageScale), Math.round(srcRect.height() * pageScale));
          dstRect.offset(-scrollX, -scrollY);
          canvas.drawBitmap(pageImages.pageBitmap, srcRect, dstRect, paint);
        }
      }
      // The subclass hook and the scrollbars are drawn over the page image.
      onDrawPage(canvas);
      drawScrollbars(canvas);
    }
  }

  /**
   * Draws caption overlays prepared by TextLayoutRenderer. It requests the images of text items,
   * rebuilds the layout after each one loads, and draws it with the preferred overlay alpha.
   */
  protected final class AnnotationRefreshView extends View {
    private final Map<MediaModes, List<TextLayoutRenderer.TextLine>> overlayCache = new HashMap<MediaModes, List<TextLayoutRenderer.TextLine>>();

    /**
     * Retries every second until pageItems exists, then requests the item images once.
     */
    private final Runnable refreshRunnable = new Runnable() {
      public void run() {
        if (pageItems == null) {
          removeCallbacks(refreshRunnable);
          postDelayed(refreshRunnable, 1000);
        } else {
          requestAnnotationImages();
        }
      }
    };

    /**
     * Each text item's first object is loaded at PAGE_BASE_INDEX + PAGE_INCREMENT through
     * imageListener, so these results never reach PageLoadListener.
     */
    private void requestAnnotationImages() {
      if (pageItems == null) return;
      for (MediaModes menu : pageItems) {
        if (menu == null || !TextLayoutRenderer.isTextItem(menu)) continue;
        final PageObject item = library.getReader().findFirstItem(menu.getAssetId());
        if (item != null) {
          library.loadContent(item.getId(), PAGE_BASE_INDEX + PAGE_INCREMENT, imageListener);
        }
      }
    }

    /**
     * Any finished load (stage 0) cancels a pending refresh and posts one, so a burst of results
     * leads to a single refresh.
     */
    private final LoadCallback imageListener = new LoadCallback() {
      public void onLoaded(String path, int code, int stage) {
        if (stage == 0) {
          removeCallbacks(refreshAction);
          post(refreshAction);
        }
      }
    };

    private final Runnable refreshAction = new Runnable() {
      public void run() {
        refreshOverlay();
      }
    };

    public AnnotationRefreshView(Context context) {
      super(context);
    }

    /**
     * Recomputes caption layouts into overlayCache for the current density and font scale, then
     * invalidates from any thread.
     */
    protected void refreshOverlay() {
      final DisplayMetrics metrics = getResources().getDisplayMetrics();
      final Configuration config = getResources().getConfiguration();
      TextLayoutRenderer.layoutCaptions(metrics.density, config.fontScale, overlayCache, PageView.this);
      postInvalidate();
    }

    /**
     * Starts the one-second wait before the first image request.
     */
    public void scheduleRefresh() {
      removeCallbacks(refreshRunnable);
      postDelayed(refreshRunnable, 1000);
    }

    /**
     * Stops the retry and unregisters the image callback from the controller.
     */
    public void cancelRefresh() {
      removeCallbacks(refreshRunnable);
      library.unregisterCallback(imageListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // The preference is a percentage. For example, 50 gives 50 * 255 / 100 = 127.
      final int alpha = library.getPreferences().getFloatAlpha() * 255 / 100;
      final DisplayMetrics metrics = getResources().getDisplayMetrics();
      final Configuration config = getResources().getConfiguration();
      TextLayoutRenderer.drawCaptions(canvas, metrics.density, config.fontScale, PageView.this, overlayCache, alpha);
      onDrawPage(canvas);
      tileOverlay.drawScrollbars(canvas);
    }
  }

  /**
   * Draws this page's annotations (freehand paths, note boxes and lines) clipped to the page. When
   * editable, it lets the user hit-test notes to move, resize, flag or open them. Changes are
   * stored through AnnotationManager.
   */
  protected class AnnotationEditLayer extends RelativeLayout {
    protected final Paint paint = new Paint();
    protected final Rect tempRect = new Rect();
    protected Rect srcRect = null;
    protected Rect dstRect = null;
    protected Path path = null;
    protected CornerPathEffect pathEffect = null;
    /**
     * Loaded lazily from AnnotationManager by pageName. annotationList is rebuilt from it on every
     * draw.
     */
    protected Sheet annotationPage = null;
    protected List<Annotation> annotationList = null;
    protected Annotation selectedAnnotation = null;
    protected NoteAnnotation selectedItem = null;
    /**
     * Holds a DRAG_* code for the current note gesture. dragStart and dragRect keep the touch
     * point and the note bounds at the moment of touch.
     */
    protected int dragMode = 0;
    protected Point dragStart = null;
    protected Rect dragRect = null;
    protected boolean isEditing = false;
    private final boolean editable;
    private final GestureDetector gestureDetector;

    private class AnnotationGestureListener implements android.view.GestureDetector.OnGestureListener {
      @Override
      public void onLongPress(MotionEvent e) {
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
      }

      @Override
      public boolean onDown(MotionEvent e) {
        return false;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
      }

      @Override
      public void onShowPress(MotionEvent e) {
      }

      /**
       * Acts only on a tap during a note gesture. The content mode reports the note to the
       * controller. The flag modes set or clear the note's flag, then bring it to the front and
       * save. It returns false in every case.
       */
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        if (selectedItem == null) return false;
        switch (dragMode) {
          case DRAG_CONTENT:
            if (listener != null) {
              listener.markSearchResult(selectedItem.getAnnotationId(), selectedItem.getText());
            }
            return false;

          case DRAG_FLAG_ON:
            annotations.setFlag(selectedItem.getAnnotationId(), true);
            break;

          case DRAG_FLAG_OFF:
            annotations.setFlag(selectedItem.getAnnotationId(), false);
            break;

          default:
            return false;
        }
        annotationPage.bringToFront(selectedItem.getAnnotationId());
        saveAnnotationPage(annotationPage);
        return false;
      }
    }

    /**
     * Marks the controller as reserved before storing the sheet and saving the history.
     */
    protected void saveAnnotationPage(Sheet annotationPage) {
      library.setReserved(true);
      annotations.putEntry(annotationPage);
      annotations.saveHistory(getContext());
    }

    public AnnotationEditLayer(Context context, boolean editable) {
      super(context);
      setBackgroundColor(Color.TRANSPARENT);
      // Sets the outer view's annotations field, which the whole PageView then uses.
      annotations = AnnotationManager.getInstance();
      this.editable = editable;
      gestureDetector = new GestureDetector(getContext(), new AnnotationGestureListener());
    }

    /**
     * Clears the gesture state, releases the controller and notifies the subclass.
     */
    protected void endEdit() {
      dragMode = DRAG_NONE;
      selectedItem = null;
      dragStart = null;
      dragRect = null;
      if (listener != null) {
        listener.release();
      }
      onAnnotationEditEnd();
    }

    /**
     * Looks up the note by id in this page's sheet.
     */
    protected void renameAnnotation(int annotationId, String text) {
      final Sheet annotationPage = annotations.getEntry(getContext(), pageName);

      if (annotationPage != null) {
        final NoteAnnotation item = annotationPage.findNoteById(annotationId);
        if (item != null) {
          // Text and timestamp change only when the text differs, but the sheet is saved and the
          // controller released whenever the note exists.
          if (!text.equals(item.getText())) {
            item.setText(text);
            item.setTitle(new Date());
            annotationPage.bringToFront(item.getAnnotationId());
          }
          saveAnnotationPage(annotationPage);
          if (listener != null) {
            listener.release();
          }
        }
      }
    }

    protected void drawLineAnnotation(Canvas canvas, Annotation item, float scale) {
      paint.reset();
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(item.getColor());
      paint.setStrokeWidth(item.getStroke() * scale);

      final Point startPoint = item.getStartPoint();
      final Point endPoint = item.getEndPoint();

      // Start and end are kept as a rectangle's two corners, and the line runs from the mapped
      // top-left to the mapped bottom-right.
      tempRect.set(startPoint.x, startPoint.y, endPoint.x, endPoint.y);

      // Element views subtract their element's position so the stored page coordinates line up
      // with this view.
      if (!singlePage) {
        final MediaObject info = library.getReader().getElementAt(index);

        if (info != null) {
          tempRect.offset(-info.getLeft(), -info.getTop());
        }
      }
      mapRect(tempRect, tempRect);
      canvas.drawLine(tempRect.left, tempRect.top, tempRect.right, tempRect.bottom, paint);
    }

    protected void clearSelection() {
      annotationPage = null;
      annotationList = null;
      selectedAnnotation = null;
      selectedItem = null;
      dragStart = null;
      dragRect = null;
    }

    /**
     * Resizes the selected note from the touch-down snapshot. The bottom-right corner follows the
     * finger while the top-left stays fixed.
     */
    protected void onResizeTouch(MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        default:
          break;

        case MotionEvent.ACTION_MOVE:
          if (this.selectedItem != null) {
            int newWidth, newHeight;
            Point pos = screenToPage(event.getX(), event.getY(), true);

            // The size grows by the finger's movement in page units, then is held to at least 400
            // and to at most what fits in the content. For example, 500 wide at left 300 in
            // content 1000 wide, dragged 300 right, gives 800, capped to 700.
            newWidth = dragRect.width() + pos.x - dragStart.x;
            newHeight = dragRect.height() + pos.y - dragStart.y;
            newWidth = Math.max(newWidth, 400);
            newHeight = Math.max(newHeight, 400);
            newWidth = Math.min(newWidth, PageView.this.contentWidth - dragRect.left);
            newHeight = Math.min(newHeight, PageView.this.contentHeight - dragRect.top);
            selectedItem.setBounds(dragRect.left, dragRect.top, dragRect.left + newWidth, dragRect.top + newHeight);
            invalidate();
          }
          break;

        // Releasing saves the sheet and ends the gesture.
        case MotionEvent.ACTION_UP:
          if (this.selectedItem != null && annotationPage != null) {
            saveAnnotationPage(annotationPage);
            invalidate();
          }
          endEdit();
          break;
      }
    }

    /**
     * Moves the selected note by the finger's movement in page units, keeping its size.
     */
    protected void onMoveTouch(MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        default:
          break;

        case MotionEvent.ACTION_MOVE:
          if (selectedItem != null) {
            int newWidth, newHeight, newLeft, newTop;
            Point pos = screenToPage(event.getX(), event.getY(), true);

            newWidth = dragRect.width();
            newHeight = dragRect.height();
            newLeft = dragRect.left + pos.x - dragStart.x;
            newTop = dragRect.top + pos.y - dragStart.y;
            // The new position is kept inside the content. For example, left 100 and width 300 in
            // content 1000 wide, dragged 800 right, gives 900, capped to 700.
            newLeft = Math.max(newLeft, 0);
            newTop = Math.max(newTop, 0);
            newLeft = Math.min(newLeft, PageView.this.contentWidth - newWidth);
            newTop = Math.min(newTop, PageView.this.contentHeight - newHeight);
            selectedItem.setBounds(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
            invalidate();
          }
          break;

        case MotionEvent.ACTION_UP:
          if (selectedItem != null && annotationPage != null) {
            saveAnnotationPage(annotationPage);
            invalidate();
          }
          endEdit();
          break;
      }
    }

    /**
     * Draws one note box. A flagged note shows only its stamp bitmap. Otherwise it shows the
     * coloured background, a header with the date and a search icon, a tinted cancel icon in the
     * corner, and the wrapped body text.
     */
    protected void drawBoxAnnotation(Canvas canvas, Annotation annotation, float scale) {
      if (srcRect == null) {
        srcRect = new Rect();
      }
      if (dstRect == null) {
        dstRect = new Rect();
      }
      Bitmap stamp;

      // The stamp is placed at the note's top-left, scaled by the current scale, and recycled
      // after drawing.
      if (annotations.getFlag(annotation.getAnnotationId())) {
        stamp = annotation.getBitmap(getContext());
        if (stamp == null) return;

        tempRect.set(annotation.getBounds().left, annotation.getBounds().top, annotation.getBounds().left + stamp.getWidth(), annotation.getBounds().top + stamp.getHeight());
        tempRect.offset(-offsetX, -offsetY);
        mapRect(tempRect, tempRect);
        srcRect.set(0, 0, stamp.getWidth(), stamp.getHeight());
        dstRect.set(tempRect.left, tempRect.top, tempRect.left + (int) (stamp.getWidth() * scale), tempRect.top + (int) (stamp.getHeight() * scale));
        canvas.drawBitmap(stamp, srcRect, dstRect, null);
        stamp.recycle();
        return;
      }
      tempRect.set(annotation.getBounds().left, annotation.getBounds().top, annotation.getBounds().right, annotation.getBounds().bottom);
      tempRect.offset(-offsetX, -offsetY);
      mapRect(tempRect, tempRect);

      Drawable icon = ContextCompat.getDrawable(getContext(), annotation.getColorResId());

      icon.setBounds(tempRect);
      icon.draw(canvas);

      // Screen width of the note divided by its page width. For example, at 0.5 the header text is
      // 10 px and the body text is 20 px.
      final double headerRatio = ((float) tempRect.right - tempRect.left) / ((float) annotation.getBounds().right - annotation.getBounds().left);
      final int baseSize = (int) (headerRatio * 20.0);
      String dateText = annotation.getDateTimeText(getContext());

      paint.reset();
      paint.setTextSize(baseSize);
      paint.setColor(Color.WHITE);

      // Text width leaves room for the header icon.
      final int textWidth = tempRect.right - tempRect.left - (baseSize + 4);

      icon = ContextCompat.getDrawable(getContext(), R.drawable.note_top3);
      icon.setBounds(tempRect.left, tempRect.top, tempRect.right, tempRect.top + baseSize + 25);
      icon.draw(canvas);

      // The date is cut to what fits in the text width minus 100.
      int count = paint.breakText(dateText, true, textWidth - 100, null);
      canvas.drawText(dateText.substring(0, count), tempRect.left + 5, tempRect.top + baseSize + 5, paint);

      stamp = decodeBitmap(getResources(), R.drawable.note_search);
      srcRect.set(0, 0, stamp.getWidth(), stamp.getHeight());
      // Search icon at the top right of the header, 20 px in from the edge.
      dstRect.set(tempRect.right - (baseSize + 20 * 2), tempRect.top, tempRect.right - 20, tempRect.top + baseSize + 20);
      canvas.drawBitmap(stamp, srcRect, dstRect, null);

      int padding = DensityUtil.dpToPx(getContext(), 4);

      stamp = decodeBitmap(getResources(), R.drawable.note_cancel);
      paint.reset();
      paint.setColorFilter(ColorUtils.createTintFilter(getContext()));
      srcRect.set(0, 0, stamp.getWidth(), stamp.getHeight());
      // Cancel icon at the bottom right, sized by the scale and inset by 4 dp.
      dstRect.set(tempRect.right - (int) (stamp.getWidth() * scale + padding), tempRect.bottom - (int) (stamp.getWidth() * scale + padding), tempRect.right - padding, tempRect.bottom - padding);
      canvas.drawBitmap(stamp, srcRect, dstRect, paint);

      final double bodyRatio = ((float) tempRect.right - tempRect.left) / ((float) annotation.getBounds().right - annotation.getBounds().left);
      final int fontSize = (int) (bodyRatio * 40.0);

      String text = annotation.getText();

      paint.reset();
      paint.setTextSize(fontSize);
      paint.setColor(Color.BLACK);

      int lineCount = Integer.MAX_VALUE;
      int lineHeight = fontSize;
      int position = 0;

      nextLine:
      while (true) {
        // set after a leading line break so that a second one adds an empty line
        boolean afterBreak = false;

        while (lineCount != 0) {
          // Drawing stops once the next line would come within 40 px of the box bottom.
          if (tempRect.top + lineHeight + fontSize > tempRect.bottom - 40) return;

          String remaining = text.substring(position);

          // count is how many characters of the rest fit the width, and lineCount is the distance
          // to the next newline. The line ends at whichever comes first.
          count = paint.breakText(remaining, true, textWidth, null);

          lineCount = remaining.indexOf("\n");
          if (lineCount == 0) {
            position++;
            if (afterBreak) {
              lineHeight += fontSize;
            } else {
              afterBreak = true;
            }
            lineCount = count;
            continue;
          }
          // When no newline follows, or it lies at or past what fits, the line is as many
          // characters as fit.
          if (lineCount <= 0 || count <= lineCount) {
            lineCount = count;
          }
          if (lineCount != 0) {
            final int end = position + lineCount;
            remaining = text.substring(position, end);
            int pos = 0;

            // The chunk holds no newline, so it is drawn once and lineHeight advances by one font
            // size.
            while (pos <= remaining.length()) {
              String segment = remaining.substring(pos, remaining.length());
              final int newline = segment.indexOf("\n");
              if (newline == 0) {
                if (tempRect.top + lineHeight + fontSize > tempRect.bottom - 40) break;
                pos++;
                continue;
              }
              if (newline >= 0) {
                segment = segment.substring(0, newline);
              }
              if (segment.length() == 0) break;

              canvas.drawText(segment, tempRect.left + 10, tempRect.top + lineHeight + (baseSize + 15), paint);
              lineHeight += fontSize;
              if (tempRect.top + lineHeight + fontSize > tempRect.bottom - 40) break;
              if (newline < 0) break;
              pos += newline;
            }
            // Moving past the chunk and restarting the outer loop resets afterBreak. When nothing
            // fits or the text is used up, lineCount becomes 0 and the method returns.
            position = end;
          }
          continue nextLine;
        }
        return;
      }
    }

    /**
     * Draws a freehand annotation as one path per stroke. Each segment from point j to j + 1 is
     * mapped to the screen. An erase flag at j ends the current stroke and starts a new subpath.
     * Fewer than two points draws nothing, and every path returns false, so onDraw never stops
     * early.
     */
    protected boolean drawPathAnnotation(Canvas canvas, Annotation annotation, float scale) {
      final ArrayList<Point> points = annotation.getPoints();
      final ArrayList<Boolean> eraseFlags = annotation.getEraseFlags();
      boolean isStart = true;

      if (points.size() <= 1) return false;

      paint.reset();
      paint.setAntiAlias(true);
      paint.setFilterBitmap(true);
      if (pathEffect == null) {
        pathEffect = new CornerPathEffect(20);
      }
      paint.setPathEffect(pathEffect);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setColor(annotation.getColor());
      paint.setStrokeWidth(annotation.getStroke() * scale);

      if (path == null) {
        path = new Path();
      }
      path.reset();

      for (int j = 0; j < points.size() - 1; ++j) {
        if (eraseFlags.get(j)) {
          canvas.drawPath(path, paint);
          path.reset();
          isStart = true;
        } else {
          Point pos = points.get(j);
          Point next = points.get(j + 1);

          tempRect.set(pos.x, pos.y, next.x, next.y);
          tempRect.offset(-offsetX, -offsetY);
          mapRect(tempRect, tempRect);
          if (isStart) {
            path.moveTo(tempRect.left, tempRect.top);
            isStart = false;
          }
          path.lineTo(tempRect.right, tempRect.bottom);
        }
      }
      canvas.drawPath(path, paint);
      return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      final float scale = getFineScale();

      // Clips to the scaled page at its scrolled position, so annotations never draw outside the
      // page.
      this.tempRect.set(0, 0, Math.round(pageSize.width() * scale), Math.round(pageSize.height() * scale));
      this.tempRect.offset(-getScrollPositionX(), -getScrollPositionY());

      canvas.save();
      canvas.clipRect(this.tempRect);

      // The sheet is fetched once and reused until clearSelection.
      if (annotationPage == null) {
        annotationPage = annotations.getEntry(getContext(), pageName);
      }
      if (annotationList == null) {
        annotationList = new ArrayList<Annotation>();
      } else {
        annotationList.clear();
      }
      annotationList.addAll(annotationPage.getAnnotations());
      // annotation types: 1 freehand, 2 note, 3 line
      if (selectedAnnotation != null) {
        // A selected freehand annotation moves to the front so it is drawn first, beneath the
        // rest. With nothing selected, an empty FreehandAnnotation is put first when the list does
        // not start with one.
        if (selectedAnnotation.getType() == 1) {
          if (annotationList.contains(selectedAnnotation)) {
            annotationList.remove(selectedAnnotation);
            annotationList.add(0, selectedAnnotation);
          }
        }
      } else {
        if (!annotationList.isEmpty()) {
          final Annotation annotation = annotationList.get(0);
          if (annotation.getType() != 1) {
            annotationList.add(0, new FreehandAnnotation(getContext()));
          }
        }
      }
      // Annotations are drawn in list order, so later entries cover earlier ones.
      for (Annotation annotation : annotationList) {
        final int type = annotation.getType();

        if (type == 1) {
          if (drawPathAnnotation(canvas, annotation, scale)) break;
        } else if (type == 2) {
          drawBoxAnnotation(canvas, annotation, scale);
        } else if (type == 3) {
          drawLineAnnotation(canvas, annotation, scale);
        }
      }
      canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      final int action = event.getActionMasked();

      // Down and up always go to the page handlers, so gesture state is reset and the settle
      // animation starts even while a note is being edited.
      if (MotionEvent.ACTION_DOWN == action) {
        onTouchDown(event);
      }
      if (MotionEvent.ACTION_UP == action) {
        onTouchUp(event);
      }
      // A layer that is not editable hands every event to the page and consumes it.
      if (!editable) {
        forwardTouch(event);
      } else {
        Point point;
        ArrayList<NoteAnnotation> notes;

        if (action == MotionEvent.ACTION_DOWN) {
          if (annotationPage == null) {
            annotationPage = annotations.getEntry(getContext(), pageName);
          }
          if (annotationPage != null) {
            notes = annotationPage.getNotes();

            // Notes are hit-tested only while the manager's current page value is 0 or 2.
            if (annotations.getCurrentPage() == 0 || annotations.getCurrentPage() == 2) {
              point = screenToPage(event.getX(), event.getY(), true);

              // Notes are tested from last to first, so the topmost note wins and the first hit
              // ends the search.
              for (int i = notes.size() - 1; i >= 0; --i) {
                final NoteAnnotation item = notes.get(i);
                final int hitCode = item.hitTest(point.x, point.y, currentScale);

                // -1: nothing hit
                if (hitCode != -1) {
                  selectedItem = item;
                  switch (hitCode) {
                    case 1: // note body
                      dragMode = DRAG_MOVE;
                      dragStart = new Point(point.x, point.y);
                      dragRect = new Rect(selectedItem.getBounds());
                      annotationPage.bringToFront(selectedItem.getAnnotationId());
                      saveAnnotationPage(annotationPage);
                      break;

                    case 2: // content button
                      dragMode = DRAG_CONTENT;
                      break;

                    case 3: // resize handle
                      dragMode = DRAG_RESIZE;
                      dragStart = new Point(point.x, point.y);
                      dragRect = new Rect(selectedItem.getBounds());
                      annotationPage.bringToFront(selectedItem.getAnnotationId());
                      saveAnnotationPage(annotationPage);
                      break;

                    // Hit code 5 selects flag-on and code 10 selects flag-off; the tap handler
                    // applies them on release.
                    case 5:
                      dragMode = DRAG_FLAG_ON;
                      break;

                    case 10:
                      dragMode = DRAG_FLAG_OFF;
                      break;

                    default:
                      break;
                  }
                  invalidate();
                  break;
                }
              }
            }
          }
        }
        // During a note gesture, the tap detector sees each event before the move or resize
        // handler. Modes without a handler end the edit on release.
        if (dragMode != DRAG_NONE) {
          gestureDetector.onTouchEvent(event);
          switch (dragMode) {
            case DRAG_MOVE:
              onMoveTouch(event);
              break;

            case DRAG_RESIZE:
              onResizeTouch(event);
              break;

            default:
              if (action == MotionEvent.ACTION_UP) {
                endEdit();
              }
              break;
          }
          return true;
        }
        // With no note gesture the event is not consumed here.
        return false;
      }
      return true;
    }
  }

  /**
   * Ties a page item to its view and its playback control.
   */
  protected class PageOverlay {
    private final int kind;
    private final View view;
    private final MediaModes item;
    private final PlaybackControl owner;

    PageOverlay(int type, View view, MediaModes menu, PlaybackControl owner) {
      this.kind = type;
      this.view = view;
      this.item = menu;
      this.owner = owner;
    }

    /**
     * Stops the control and returns its result; false when there is no control.
     */
    protected boolean isActive() {
      return owner != null ? owner.stop() : false;
    }

    private void bringViewToFront() {
      if (view != null) {
        view.bringToFront();
      }
    }

    /**
     * Toggles playback and returns its result. Media views are also raised above their siblings.
     */
    boolean updateState() {
      boolean isProcessed = false;

      if (owner != null) {
        isProcessed = owner.togglePlayback();
        if (kind == TYPE_MEDIA) {
          bringViewToFront();
        }
      }
      return isProcessed;
    }

    /**
     * Places the view over the item's region. The region in page units is scaled and shifted by
     * the scroll offset into viewport coordinates.
     */
    void layoutView(int offsetX, int offsetY, float scale) {
      if (view == null) return;

      final Rect itemRect = item.getRegionRect();
      final Rect bounds = new Rect((int) (itemRect.left * scale - offsetX), (int) (itemRect.top * scale - offsetY), (int) (itemRect.right * scale - offsetX), (int) (itemRect.bottom * scale - offsetY));

      final MarginLayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

      // The margins make the full-size layout parameters cover exactly that box inside the
      // viewport.
      params.setMargins(bounds.left, bounds.top, viewport.width() - bounds.right, viewport.height() - bounds.bottom);
      view.setLayoutParams(params);
      view.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

      if (kind != TYPE_HOTSPOT) {
        // Player thumbnail height is 1/18 of the scaled content height. For example, 1800 at scale
        // 0.5 gives 50.
        int playerHeight = (int) (contentHeight * scale / 18.0f);

        // On phones every non-hotspot view gets the size, and on tablets only media views do; the
        // cast requires such views to be a MovieView.
        if (!library.isTablet() || kind == TYPE_MEDIA) {
          ((MovieView) view).setThumbnailSize(playerHeight);
        }
      }
      // A relayout is queued after the current pass so the new parameters take effect.
      post(new Runnable() {
        public void run() {
          if (view != null) {
            view.requestLayout();
          }
        }
      });
    }

    protected MediaModes getItem() {
      return item;
    }

    protected int getKind() {
      return kind;
    }

    protected View getView() {
      return view;
    }

    /**
     * Releases the playback control when the overlay is removed.
     */
    protected void onDetached() {
      if (owner != null) {
        owner.release();
      }
    }
  }

  /**
   * State for the page's main images: paths and loaded are parallel arrays filled by
   * PageLoadListener, and loaded is null when paths is null.
   */
  static class PageImages {
    /**
     * Fit scale of the combined page bitmap, recomputed by setViewport and PageBitmapSetter.
     */
    float scale = 1.0f;
    final String[] paths;
    final boolean[] loaded;
    /**
     * Tile level chosen by tileUpdater; the loader drops requests for any other level.
     */
    private int level = 0;
    private TileSet tileSet = null;
    protected Bitmap pageBitmap = null;

    private PageImages(String[] paths) {
      this.paths = paths;
      loaded = paths != null ? new boolean[paths.length] : null;
    }
  }

  /**
   * Same layout as PageImages for the placeholder thumbnail images.
   */
  static class ThumbnailImages {
    float scale = 1.0f;
    final String[] paths;
    final boolean[] loaded;
    Bitmap thumbnailBitmap = null;

    private ThumbnailImages(String[] paths) {
      this.paths = paths;
      loaded = paths != null ? new boolean[paths.length] : null;
    }
  }

  /**
   * Item kinds stored in MediaModes by buildPageItems and read by PageOverlay.
   */
  static final int TYPE_LINK = 1;
  static final int TYPE_MEDIA = 2;
  static final int TYPE_HOTSPOT = 3;
  static final int TYPE_LAYER = 4;
  /**
   * Note gesture modes held in dragMode.
   */
  static final int DRAG_NONE = 0;
  static final int DRAG_MOVE = 11;
  static final int DRAG_RESIZE = 12;
  static final int DRAG_CONTENT = 13;
  static final int DRAG_FLAG_ON = 14;
  static final int DRAG_FLAG_OFF = 15;
  /**
   * Tile lifecycle: HIDDEN outside the view, IDLE when visible but not loaded or no longer wanted,
   * and ACTIVE once requested.
   */
  static final int TILE_IDLE = 0;
  static final int TILE_ACTIVE = 1;
  static final int TILE_HIDDEN = 2;
  /**
   * Colours with zero alpha; drawScrollbars ORs the current scrollbar alpha into the top byte.
   */
  private static final int STROKE_COLOR = Color.argb(0, 0xC0, 0xC0, 0xC0);
  private static final int FILL_COLOR = Color.argb(0, 0x40, 0x40, 0x40);
  static final int TOUCH_ACTION_NONE = 0;
  static final int TOUCH_ACTION_PINCHING = 1;
  static final int TOUCH_ACTION_SCROLLING = 2;
  static final int TOUCH_ACTION_SWIPING = 3;
  static final int TOUCH_ACTION_FLING = 4;
  /**
   * Frame length in milliseconds for the animator loop.
   */
  private static final int DURATION_PER_FRAME = 10;
  /**
   * Scrollbar timer values, counted down by 40 per frame.
   */
  private static final int DURATION_FADE_IN = 50;
  private static final int DURATION_FADE_OUT = 200;
  /**
   * Load priority bands: 10000 to 19999 are thumbnails, 20000 and above are page images.
   */
  static final int THUMBNAIL_BASE_INDEX = 10000;
  static final int PAGE_BASE_INDEX = 20000;
  private static final int PAGE_INCREMENT = 10000;

  /**
   * Half-open test: left and top are inside, right and bottom are not.
   */
  static public boolean containsPoint(int left, int top, int right, int bottom, int x, int y) {
    return x < right && x >= left && y < bottom && y >= top;
  }

  /**
   * Decodes the resource on each call; nothing is cached.
   */
  static public Bitmap decodeBitmap(Resources res, int id) {
    return BitmapFactory.decodeResource(res, id);
  }
}
