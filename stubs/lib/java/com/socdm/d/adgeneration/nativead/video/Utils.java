package com.socdm.d.adgeneration.nativead.video;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the AdGeneration SDK's helpers (see com.socdm.d.adgeneration.ADG): the SHA-1 that
 * ADGVideoView names its cache files with.
 */
class Utils {

    /** Lowercase hex SHA-1 of the UTF-8 text. */
    static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
