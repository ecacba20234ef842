package com.manage.managesdk;

/**
 * Callbacks of an {@link InterstitialAd}: loaded, shown, failed, reward earned and closed.
 */
public interface InterstitialAdListener {

    enum DisappearReason {
        UserClicked,
        UserClosed
    }

    void didCacheInterstitial();

    void willAppear();

    void popoverDidFailToLoadWithError(Exception e);

    void onRewardedAdFinished();

    void willDisappear(DisappearReason reason);
}
