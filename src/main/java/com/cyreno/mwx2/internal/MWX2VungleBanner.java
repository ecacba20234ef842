/*
 * Loads a Vungle banner for a winning bid and reports its events to the inherited banner
 * container. processPayload creates a BannerAd sized from the width, registers this object as its
 * listener and loads the payload. onAdLoaded adds the banner view, while load failures and clicks
 * become bidderError and bidderClicked. clearBanner finishes the ad and detaches the listener.
 */
package com.cyreno.mwx2.internal;

import com.vungle.ads.BannerAd;
import com.vungle.ads.BannerAdListener;
import com.vungle.ads.BannerAdSize;
import com.vungle.ads.BaseAd;
import com.vungle.ads.VungleError;

public class MWX2VungleBanner extends MWX2BannerBidder implements BannerAdListener {

    private BannerAd bannerAd;

    @Override
    public boolean processPayload() {
        try {
            // Only width 728 gets the leaderboard size; every other width gets BANNER.
            if (width == 728) {
                bannerAd = new BannerAd(banner.activity, placement, BannerAdSize.BANNER_LEADERBOARD);
            }
            else {
                bannerAd = new BannerAd(banner.activity, placement, BannerAdSize.BANNER);
            }
            // The listener is attached before load, so the load result callbacks come to this
            // object.
            bannerAd.setAdListener(this);
            bannerAd.load(payload);
            return true;
        }
        catch(Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public void clearBanner() {
        try {
            // Clear the banner
            if (bannerAd == null) {
                return;
            }

            // The ad is finished before the listener is removed; once bannerAd is null, a late
            // onAdLoaded adds nothing.
            bannerAd.finishAd();
            bannerAd.setAdListener(null);
            bannerAd = null;
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onAdLoaded(BaseAd baseAd) {
        // make sure the ad object is not null before adding its view
        try {
            // A null bannerAd means clearBanner already ran, so the load is dropped with neither
            // bidderLoaded nor bidderError.
            if (bannerAd != null) {
                banner.addView(bannerAd.getBannerView());
                banner.bidderLoaded();
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
            // An exception while adding the view is reported as a load error carrying the
            // exception's message.
            banner.bidderError(t.getMessage());
        }
    }

    @Override
    public void onAdFailedToLoad(BaseAd baseAd, VungleError vungleError) {
        // ad load failure
        banner.bidderError(vungleError.getMessage());
    }

    @Override
    public void onAdFailedToPlay(BaseAd baseAd, VungleError vungleError) {
        // ad playing error
    }

    @Override
    public void onAdStart(BaseAd baseAd) {
        // Start ad/impression
    }

    @Override
    public void onAdImpression(BaseAd baseAd) {
        // impression fired
    }

    @Override
    public void onAdLeftApplication(BaseAd baseAd) {

    }

    @Override
    public void onAdClicked(BaseAd baseAd) {
        // ad clicked
        banner.bidderClicked();
    }

    @Override
    public void onAdEnd(BaseAd baseAd) {
        // ad end
    }

}
