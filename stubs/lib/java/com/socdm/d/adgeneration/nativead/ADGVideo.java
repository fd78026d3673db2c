package com.socdm.d.adgeneration.nativead;

/**
 * Stand-in for the AdGeneration SDK's native video ad (see com.socdm.d.adgeneration.ADG): the
 * members ADGVideoView calls. No ad is ever filled, so a video holds no media file and is never
 * valid.
 */
public class ADGVideo {

    public boolean isValid() {
        return false;
    }

    public String getMediaFile() {
        return null;
    }

    /** Reports a completed view to the ad server; there is none here. */
    public void callCompleteEventTracker() {
    }
}
