package com.socdm.d.adgeneration.nativead.video;

import android.content.Context;

import java.io.InputStream;

/**
 * Stand-in for the AdGeneration SDK's disk cache of video files (see com.socdm.d.adgeneration.ADG):
 * the members ADGVideoView calls. The cache is not rebuilt: it never initializes and holds nothing,
 * so a video is always played from its URL or the downloaded temporary file.
 */
class CacheService {

    static boolean initializeDiskCache(Context context) {
        return false;
    }

    static boolean containsKeyDiskCache(String key) {
        return false;
    }

    static String getFilePathDiskCache(String key) {
        return null;
    }

    static void putToDiskCache(String key, InputStream stream) {
    }
}
