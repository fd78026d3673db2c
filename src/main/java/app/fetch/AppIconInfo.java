/*
 * Holds an app name with its icon resource ID and pixel size. loadAppIcon reads only the image
 * bounds, so no bitmap is allocated, and returns null when the name is null or any exception is
 * thrown, logging the exception.
 */
package app.fetch;

import android.content.Context;
import android.graphics.BitmapFactory;

import app.common.AppUtils;
import app.sdk.Sdk;

public class AppIconInfo {
    public final String appName;
    public final int iconId;
    public final int width;
    public final int height;

    public AppIconInfo(String appName, int iconId, int width, int height) {
        this.appName = appName;
        this.iconId = iconId;
        this.width = width;
        this.height = height;
    }

    public static AppIconInfo loadAppIcon(Context context, String appName) {
        if (appName == null) {
            return null;
        } else {
            try {
                int applicationIcon = AppUtils.getAppIconResourceId(context);
                Sdk.getLogger().debug("Fabric", "App icon resource ID is " + applicationIcon);

                // 画像サイズだけを読み込む
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes only the header, so the call returns no bitmap and only fills outWidth
                // and outHeight.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeResource(context.getResources(), applicationIcon, options);

                return new AppIconInfo(appName, applicationIcon, options.outWidth, options.outHeight);
            } catch (Exception e) {
                Sdk.getLogger().error("Fabric", "Failed to load icon", e);
                return null;
            }
        }
    }
}
