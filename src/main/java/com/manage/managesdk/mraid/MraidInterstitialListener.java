package com.manage.managesdk.mraid;

/**
 * Life of an MRAID interstitial: loaded, shown, hidden.
 */
public interface MraidInterstitialListener {
    void mraidInterstitialLoaded(MraidInterstitial mraidInterstitial);

    void mraidInterstitialShow(MraidInterstitial mraidInterstitial);

    void mraidInterstitialHide(MraidInterstitial mraidInterstitial);
}
