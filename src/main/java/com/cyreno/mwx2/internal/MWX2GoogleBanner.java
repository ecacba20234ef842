/*
 * Shows a Google Mobile Ads banner for a winning bid. processPayload builds an AdView sized from
 * the inherited width, with the placement as its ad unit id, and loads a request carrying the
 * payload as its ad string. The listener adds the view to the banner container and reports load,
 * failure and click. clearBanner detaches the listener and destroys the view.
 */
package com.cyreno.mwx2.internal;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class MWX2GoogleBanner extends MWX2BannerBidder {
    private AdView bannerView;

    @Override
    public boolean processPayload() {
        try {
            // configure AdView
            bannerView = new AdView(banner.activity);

            // Exactly 728 selects LEADERBOARD (728x90); any other width falls back to BANNER
            // (320x50).
            if (width == 728) {
                bannerView.setAdSize(AdSize.LEADERBOARD);
            }
            else {
                bannerView.setAdSize(AdSize.BANNER);
            }

            bannerView.setAdUnitId(placement);
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                    banner.bidderError(errorCode.getMessage());
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLoaded() {
                    // Added before bidderLoaded, so the container holds the view when it is
                    // notified.
                    banner.addView(bannerView);
                    banner.bidderLoaded();
                }

                @Override
                public void onAdClicked() {
                    banner.bidderClicked();
                }
            });

            // build request with the winning bid
            AdRequest request = new AdRequest.Builder()
                    .setAdString(payload)
                    .setRequestAgent("gbid_for_inhouse")
                    .build();
            bannerView.loadAd(request);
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
            if (bannerView != null) {
                // The listener is removed before destroy, so no later event from this view reaches
                // the banner.
                bannerView.setAdListener(null);
                bannerView.destroy();
                bannerView = null;
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }
}
