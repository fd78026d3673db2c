/*
 * Adapter for a RecyclerView that lists search hits, one row per hit, showing a page thumbnail (a
 * single image or a pair) and the hit text styled as prefix, main text and suffix. Rows are filled
 * from the items list, and images are looked up through the reader store taken from the
 * ReaderController singleton. setImageSize should be called before rows are bound, because every
 * thumbnail uses the stored width and height. addItems and clearItems change the list without
 * notifying the RecyclerView. A click sends the PageLocation that bindItem stored as the row's tag
 * to the listener inside a Bundle.
 */
package app.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.bitmap.BookAccessor;
import app.document.Document.Page.Layout.MediaObject;
import app.model2.PageLocation;
import app.model2.SearchHit;
import app.util2.ColumnCalculator;
import jp.co.dalvozo.library.StyleIds;
import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ReaderController;
import jp.co.dalvozo.library.ViewIds;

class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultHolder> {

	/**
	 * Row holder that is its own click listener, so onClick gets the row view whose tag bindItem
	 * set.
	 */
	public class ResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private ImageView primaryImage;
		private ImageView leftImage;
		private ImageView rightImage;
		private LinearLayout imageContainer;
		private TextView infoText;

		public ResultHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            primaryImage = (ImageView) itemView.findViewById(ViewIds.resultImage);
            imageContainer = (LinearLayout) itemView.findViewById(ViewIds.resultImagePair);
            leftImage = (ImageView) itemView.findViewById(ViewIds.resultImageLeft);
            rightImage = (ImageView) itemView.findViewById(ViewIds.resultImageRight);
            infoText = (TextView) itemView.findViewById(ViewIds.resultText);

            // Starts each new row blank, in the same state a recycled row is reset to.
            resetViews();
        }

		/**
		 * Restores the default background, clears and hides both the single-image view and the
		 * pair container, and clears the text, so a reused row shows nothing from its previous
		 * hit.
		 */
		public void resetViews() {
            Context context = this.itemView.getContext();
            this.itemView.setBackgroundColor(ContextCompat.getColor(context, ColorIds.listItemBackground));

            primaryImage.setImageDrawable(null);
            primaryImage.setVisibility(View.GONE);

            leftImage.setImageDrawable(null);
            rightImage.setImageDrawable(null);
            imageContainer.setVisibility(View.GONE);

            infoText.setText(null);
        }

        public void bindItem(int position) {
			SearchHit item = getItem(position);

			// Maps the hit's page id to an element number and fetches that page's media objects; a
			// null list, or a count other than 1 or 2, leaves the row without images.
			int number = store.getElementNumber(item.getLocation().getPageId());
			ArrayList<MediaObject> array = store.getPageElements(number);
			if (array != null) {
				int count = array.size();
				if (count == 1) {
					String path = array.get(0).getId();
					// Only the pair container is made visible below; the single image's visibility
					// is left to showThumbnail.
					ColumnCalculator.showThumbnail(path, primaryImage, imageWidth, imageHeight);
				} else
				if (count == 2) {
					imageContainer.setVisibility(View.VISIBLE);
					// With layoutStyle 1 the first element goes in the right slot and the second
					// in the left; any other value fills them left to right.
					if (layoutStyle == 1) {
						String path = array.get(0).getId();
						ColumnCalculator.showThumbnail(path, rightImage, imageWidth, imageHeight);
						path = array.get(1).getId();
						ColumnCalculator.showThumbnail(path, leftImage, imageWidth, imageHeight);
					} else {
						String path = array.get(0).getId();
						ColumnCalculator.showThumbnail(path, leftImage, imageWidth, imageHeight);
						path = array.get(1).getId();
						ColumnCalculator.showThumbnail(path, rightImage, imageWidth, imageHeight);
					}
				}
			}

			// Each part gets its own span over just its characters: prefix "ab", main "cd", suffix
			// "ef" gives the prefix style on 0–2, the main style on 2–4 and the suffix style on
			// 4–6. An empty prefix or suffix is skipped, so the main text may start at 0.
			SpannableStringBuilder string = new SpannableStringBuilder();
			if (!TextUtils.isEmpty(item.getPrefixText())) {
				int start = string.length();
				string.append(item.getPrefixText());
				string.setSpan(prefixSpan, start, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			int s = string.length();
			string.append(item.getMainText());
			string.setSpan(textSpan, s, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (!TextUtils.isEmpty(item.getSuffixText())) {
				int _s = string.length();
				string.append(item.getSuffixText());
				string.setSpan(suffixSpan, _s, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			infoText.setText(string);

			//set tag
			this.itemView.setTag(item.getLocation());
		}

        @Override
        public void onClick(View v) {
            // The tag is the PageLocation that bindItem stored; the bundle pairs it with a fixed
            // fragment id under the keys the listener reads. With no listener, clicks do nothing.
            if (listener != null) {
                Bundle arguments = new Bundle();
                arguments.putInt("fragmentId", 4353);
                arguments.putSerializable("documentState", (PageLocation) v.getTag());
                listener.onResult(arguments);
            }
        }
    }

	/**
	 * Read once from ReaderController in the constructor, so a later change of reader or layout
	 * mode does not reach an existing adapter.
	 */
	private final BookAccessor store;
	private final int layoutStyle;

	private final ArrayList<SearchHit> items;

	private final TextAppearanceSpan prefixSpan;
	private final TextAppearanceSpan textSpan;
	private final TextAppearanceSpan suffixSpan;
	private final ColumnCalculator.PageListener listener;

	/**
	 * Zero until setImageSize is called.
	 */
	private int imageWidth;
	private int imageHeight;

	ResultAdapter(Context context, ColumnCalculator.PageListener listener) {
		ReaderController ctrl = ReaderController.getInstance();
		this.store = ctrl.getReader();
		this.layoutStyle = ctrl.getLayoutMode();

		this.textSpan = new TextAppearanceSpan(context, StyleIds.searchResultText);
		// The prefix and suffix share a style but each has its own span instance.
		this.prefixSpan = new TextAppearanceSpan(context, StyleIds.searchResultSubText);
		this.suffixSpan = new TextAppearanceSpan(context, StyleIds.searchResultSubText);

		this.listener = listener;
		this.items = new ArrayList<SearchHit>();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setImageSize(int width, int height) {
		this.imageWidth = width;
		this.imageHeight = height;
	}

	private SearchHit getItem(int position) {
		return items.get(position);
	}

	/**
	 * Appends after existing hits; duplicates are kept.
	 */
	public void addItems(ArrayList<SearchHit> items) {
		this.items.addAll(items);
	}

	public void clearItems() {
		this.items.clear();
	}

	@Override
	public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(LayoutIds.searchResultItem, parent, false);
		return new ResultHolder(view);
	}

	@Override
	public void onBindViewHolder(ResultHolder holder, int position) {
		holder.bindItem(position);
	}

	@Override
	public void onViewRecycled(ResultHolder holder) {
		// The row is cleared before the RecyclerView base class handles the recycle.
		holder.resetViews();
		super.onViewRecycled(holder);
	}

}
