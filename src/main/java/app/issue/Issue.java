package app.issue;

import static app.util.StringUtils.emptyIfBlank;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.SeibundoShinkosha.android.tenmonguide.R;

import app.config.PolicyManager;
import app.core.AppContext;
import app.core.MagazineType;
import app.download.BillingHelper;
import app.shelf2.ShelfRepository;
import app.util.DateTimeUtils;
import app.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * The base class for an issue.
 */
public abstract class Issue {

    private String previewUrl;
    private String summary;
    private String enableDate;
    private String extractedUrl;
    private String trialUrl;
    private String description;
    private String title;
    private String pages;
    private String disableDate;
    private String expandSize;
    private String released;
    private String updated;
    private String googlePlayProductId;
    private String productId;
    private String archivedUrl;
    private String coverArtUrl;
    private String trialType;
    private String categoryId;
    private String sortTitle;
    private String id;
    /**
     * Defaults to "0" and is returned as-is by getIndex, without the empty-string handling of
     * other getters.
     */
    private String index = "0";
    private int sortOrder = -1;
    private boolean available = false;
    private boolean articles = false;
    private boolean archived = false;
    private boolean bookmarked = false;
    private boolean stringsIncluded = false;
    /**
     * Descriptions are bulleted unless turned off.
     */
    private boolean bulleted = true;
    /**
     * Unknown makes getAccessType fall back to the policy status.
     */
    private MagazineType accessType = MagazineType.Unknown;

    public Issue() {
        sortOrder = -1;
    }

    /**
     * Extracts the path part of the specified product ID. A product ID
     * starting with "-" keeps only the part after the first "/".
     * @param path A product ID.
     * @return The path part of the specified product ID, or null if the
     *         ID is empty, "0" or has no such part.
     */
    static String extractPath(String path) {
        // isZero runs only after the empty check, so null never reaches equals.
        if (TextUtils.isEmpty(path) || isZero(path)) {
            return null;
        } else if (startsWithDash(path)) {
            int pos = path.indexOf("/");
            // Yields null when there is no "/"; pos is incremented to the index just after the
            // slash. Example: "-abc/x" gives "x", and "-abc/" gives an empty string.
            if (-1 >= pos || path.length() < ++pos) {
                return null;
            }
            return path.substring(pos);
        } else {
            return path;
        }
    }

    /**
     * Returns whether the product ID is "0".
     * @param path A product ID.
     * @return true if the product ID is "0".
     */
    public static boolean isZero(String path) {
        return path.equals("0");
    }

    /**
     * Returns whether the product ID starts with the package name
     * followed by ".free".
     * @param productId A product ID.
     * @return true if the product ID is a free product.
     */
    public static boolean isFreeProductId(String productId) {
        String packageName = AppContext.getInstance().getContext().getPackageName();
        // Builds "<package name>.free"; any product ID starting with it counts as free.
        String value = String.format("%s%s%s", packageName, ".", "free");
        return productId.startsWith(value);
    }

    /**
     * Returns whether the product ID starts with "-".
     * @param productId A product ID.
     * @return true if the product ID starts with "-".
     */
    public static boolean startsWithDash(String productId) {
        return productId.startsWith("-");
    }

    /**
     * Formats the expand size to make it more readable.
     * @return String The formatted expand size string.
     */
    private String formatExpandSize() {
        // Returns an empty string when expandSize is null or blank. Throws NumberFormatException
        // when it is not an integer, which also breaks buildInfoText and toString.
        if (expandSize == null || expandSize.trim().isEmpty()) {
            return "";
        }
        return FileUtils.formatFileSize(Integer.parseInt(expandSize));
    }

    private String getPages() {
        return emptyIfBlank(pages);
    }

    public String getTrialUrl() {
        return emptyIfBlank(trialUrl);
    }

    /**
     * Returns the last updated time of the issue.
     * @return The last updated time.
     */
    public String getUpdated() {
        return emptyIfBlank(updated);
    }

    /**
     * Returns the product path, which is the same as {@link #extractPath(String)}'s
     * return for this issue product ID.
     * @return The product path, which could also be <b>null</b>.
     */
    public String getProductPath() {
        // getGooglePlayProductId never returns null, so an unset ID yields null here through the
        // empty check.
        return extractPath(getGooglePlayProductId());
    }

    /**
     * Returns whether the issue is available for downloading or not.
     * @return boolean true if YES, false if NO.
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Returns whether the issue has strings.xml or not.
     * @return boolean true if YES, false if NO.
     */
    public boolean isStringsIncluded() {
        return stringsIncluded;
    }

    /**
     * Returns whether the issue is archived or not.
     * @return boolean true if YES, false if NO.
     */
    public boolean isArchived() {
        return archived;
    }

    /**
     * Returns whether the issue contains articles or not.
     * @return boolean true if YES, false if NO.
     */
    public boolean isArticles() {
        return articles;
    }

    /**
     * Returns whether the trial type is "div".
     * @return boolean true if it is a div type.
     */
    public boolean isDivType() {
        // Comparison is exact and case-sensitive.
        return getTrialType().equals("div");
    }

    public boolean isFree() {
        // Free means the product ID is exactly "0"; an ID of the package ".free" form is checked
        // separately by isFreeProduct.
        return isZero(getGooglePlayProductId());
    }

    public boolean isFreeProduct() {
        return isFreeProductId(getGooglePlayProductId());
    }

    public boolean hasDashPrefix() {
        return startsWithDash(getGooglePlayProductId());
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setArchivedUrl(String archivedUrl) {
        this.archivedUrl = archivedUrl;
    }

    public void setArticles(boolean articles) {
        this.articles = articles;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setAccessType(String value) {
        accessType = MagazineType.fromCode(value);
    }

    public void setCoverArtUrl(String coverArtUrl) {
        this.coverArtUrl = coverArtUrl;
    }

    public void setDisableDate(String disableDate) {
        this.disableDate = disableDate;
    }

    public void setEnableDate(String enableDate) {
        this.enableDate = enableDate;
    }

    public void setExpandSize(String expandSize) {
        this.expandSize = expandSize;
    }

    public void setExtractedUrl(String extractedUrl) {
        this.extractedUrl = extractedUrl;
    }

    public void applyStateStyle(View view, TextView annotationView, View graphicView){
        int graphicColor;
        // Order matters: an issue already on the shelf shows as owned even when free, and price
        // lookup happens only for issues neither owned nor free.
        if (ShelfRepository.isOnShelf(getId())) {
            view.setBackgroundResource(R.color.content_shelf_background);
            annotationView.setBackgroundResource(R.drawable.annotation_shelf);
            annotationView.setText(R.string.annotation_owned);
            graphicColor = R.color.content_shelf_accent;
        } else if (isFree()) {
            view.setBackgroundResource(R.color.content_free_background);
            annotationView.setBackgroundResource(R.drawable.annotation_free);
            annotationView.setText(R.string.annotation_free);
            graphicColor = R.color.content_free_accent;
        } else {
            view.setBackgroundResource(R.color.content_purchase_background);
            annotationView.setBackgroundResource(R.drawable.annotation_purchase);
            annotationView.setText(getPriceText());
            graphicColor = R.color.content_purchase_accent;
        }
        graphicView.setBackgroundResource(graphicColor);
    }


    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setStringsIncluded(boolean stringsIncluded) {
        this.stringsIncluded = stringsIncluded;
    }

    public String getArchivedUrl() {
        return emptyIfBlank(archivedUrl);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategoryId() {
        return emptyIfBlank(categoryId);
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public MagazineType getAccessType() {
        if (accessType.isUnknown()) {
            // The policy status is queried on every call rather than stored.
            return PolicyManager.getInstance().getStatus();
        }
        return accessType;
    }

    public void setBulleted(boolean bulleted) {
        this.bulleted = bulleted;
    }

    public String getCoverArtUrl() {
        return emptyIfBlank(coverArtUrl);
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    /**
     * Builds information string regarding this issue. The information
     * includes publish date, page count, and file size.
     * @return String Information string of this issue.
     */
    public String buildInfoText(Context context) {
    	StringBuilder sb = new StringBuilder();
        String formattedUtixTime = "";
        try {
            // A parse failure is swallowed and leaves the publish date empty in the text.
            formattedUtixTime = DateTimeUtils.formatParsedDateTime(context, released);
        } catch (ParseException e) {
	    }
        // The first line holds the publish date and the second the page count and formatted size.
        return sb.append(context.getString(R.string.issue_format_publish_date, formattedUtixTime))
                 .append(System.getProperty("line.separator"))
                 .append(context.getString(R.string.issue_format_page_and_file_size, getPages(), formatExpandSize()))
                 .toString();
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    public String getDisableDate() {
        return emptyIfBlank(disableDate);
    }

    public void setSortTitle(String sortTitle) {
        this.sortTitle = sortTitle;
    }

    public String getEnableDate() {
        return emptyIfBlank(enableDate);
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setGooglePlayProductId(String googlePlayProductId) {
        this.googlePlayProductId = googlePlayProductId;
    }

    public String getExtractedUrl() {
        return emptyIfBlank(extractedUrl);
    }

    @Deprecated
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getId() {
        return emptyIfBlank(id);
    }

    public void setReleased(String released) {
        this.released = released;
    }

    public String getIndex() {
        return index;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSortTitle() {
        return emptyIfBlank(sortTitle);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPreviewUrl() {
        return emptyIfBlank(previewUrl);
    }

    /**
     * Returns the item price text for displaying. If no product path or
     * no price is known, the empty annotation text is returned, or a zero
     * price for a free product.
     * @return The price text.
     */
    public String getPriceText() {
        String productPath = getProductPath();
        // Covers IDs that are empty, "0", or dash-prefixed without a part after "/".
        if (TextUtils.isEmpty(productPath)) {
            return AppContext.getInstance().getContext().getString(R.string.annotation_empty);
        }
        String value = BillingHelper.getPrice(productPath);
        if (TextUtils.isEmpty(value)) {
            // A missing price for a free product displays as zero in the default locale's
            // currency.
            if (Issue.isFreeProductId(productPath)) {
                return NumberFormat.getCurrencyInstance().format(0);
            }
            return AppContext.getInstance().getContext().getString(R.string.annotation_empty);
        }
        return value;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrialType(String trialType) {
        this.trialType = trialType;
    }

    /**
     * Returns the Google Play product ID.
     * @return The product ID.
     */
    public String getGooglePlayProductId() {
        return emptyIfBlank(googlePlayProductId);
    }

    public void setTrialUrl(String trialUrl) {
        this.trialUrl = trialUrl;
    }

    /**
     * Returns the product ID, which is different from the Google Play
     * product ID. Use the {@link #getGooglePlayProductId()} method instead.
     * @return The product ID.
     */
    @Deprecated
    public String getProductId() {
        return emptyIfBlank(productId);
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getReleased() {
        return emptyIfBlank(released);
    }

    /**
     * Formats the publish date so that it is suitable for shelf thumbnail.
     * The first four characters of the released date are the year, the first
     * seven the year and month.
     * @param with_month whether the month is included.
     * @return String formatted publish date, or "" if the date is too short.
     */
    public String formatReleasedDate(boolean with_month) {
        String formatReleased;
        try {
            if (with_month) {
                // get format with month
                formatReleased = getReleased().substring(0, 7);
            } else {
                // get format without month
                formatReleased = getReleased().substring(0, 4);
            }
        } catch (StringIndexOutOfBoundsException sioe) {
            formatReleased = "";
        }
        return formatReleased;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getSummary() {
        return emptyIfBlank(summary);
    }

    /**
     * Returns the description of this issue, with each line prefixed by
     * a bullet if bulleted.
     *
     * @return The description text or null if none at all.
     */
    public String getDescriptionText() {
        // Returns null instead of empty, unlike the other text getters.
        if (TextUtils.isEmpty(description)) {
            return null;
        }
        if (bulleted) {
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new StringReader(description));
                String line;
                // Every line, the last included, ends with the platform line separator.
                while ((line = br.readLine()) != null) {
                    sb.append("\u25a0 ").append(line)
                      .append(System.getProperty("line.separator"));
                }
            } catch (IOException e) {
            }
            return sb.toString();
        } else {
            // Non-bulleted text is returned unchanged, since emptiness was already ruled out
            // above.
            return emptyIfBlank(description);
        }
    }

    public String getTitle() {
        return emptyIfBlank(title);
    }

    public String getTrialType() {
        return emptyIfBlank(trialType);
    }

    @Override
    public String toString() {
        // Calls formatExpandSize, so a non-numeric expandSize makes toString throw.
        return "{ id=" + getId() + ", title=" + getTitle() + ", pages=" + getPages()
                + ", expandSize=" + formatExpandSize() + ", trialType=" + getTrialType()
                + ", hasStrings=" + isStringsIncluded()
                + ", categoryId=" + getCategoryId() + ", productId=" + getProductId()
                + ", googlePlayProductId=" + getGooglePlayProductId()
                + ", updated=" + getUpdated() + ", enableDate=" + getEnableDate()
                + ", disableDate=" + getDisableDate() + ", released=" + getReleased()
                + ", archivedUrl=" + getArchivedUrl() + ", extractedUrl=" + getExtractedUrl()
                + ", trialUrl=" + getTrialUrl() + ", coverArtUrl=" + getCoverArtUrl()
                + ", summary=" + getSummary() + ", isArticles=" + isArticles()
                + ", index=" + getIndex() +  " }";
    }
}
