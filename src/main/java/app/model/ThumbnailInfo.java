/*
 * Serializable value giving a thumbnail's display time, width, height and URL. Every field except
 * enabled is final and set once by the constructor.
 */
package app.model;

import java.io.Serializable;

import app.util2.StringUtils;

/** サムネイル情報 */
public class ThumbnailInfo implements Serializable {

    /** サムネイル表示時間 */
    private final int displayTime;

    /** サムネイルの横幅 */
    private final int width;

    /** サムネイルの縦幅 */
    private final int height;

    /** サムネイルURL */
    private final String url;

    /** サムネイルが有効かどうか */
    private boolean enabled = true;

    /** コンストラクタ */
    public ThumbnailInfo(int displayTime, int width, int height, String url) {
        this.displayTime = displayTime;
        this.width = width;
        this.height = height;
        this.url = url;
    }

    /** サムネイルの表示時間を取得する */
    public int getDisplayTime() {
        return displayTime;
    }

    /** サムネイルの高さを取得する */
    public int getHeight() {
        return height;
    }

    /** サムネイルURLを取得する */
    public String getUrl() {
        // Only the URL goes through StringUtils.nullToEmpty; the int getters return the stored
        // values as they are.
        return StringUtils.nullToEmpty(url);
    }

    /** サムネイルの横幅を取得する */
    public int getWidth() {
        return width;
    }

    /** サムネイルが有効ならtrue、無効ならfalse */
    public boolean isEnabled() {
        // No code in the class changes enabled, so this stays true for constructor-built
        // instances.
        return enabled;
    }

    @Override
    public String toString() {
        // Lists the four constructor values and omits enabled.
        return "{ displayTime=" + getDisplayTime() +
                ", width=" + getWidth() +
                ", height=" + getHeight() +
                ", url=" + getUrl() + " }";
    }
}
