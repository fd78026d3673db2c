package com.socdm.d.adgeneration;

/**
 * Stand-in for the AdGeneration SDK's ad listener (see ADG): the three callbacks the app overrides.
 */
public abstract class ADGListener {

    public abstract void onReceiveAd();

    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
    }

    public void onOpenUrl() {
    }
}
