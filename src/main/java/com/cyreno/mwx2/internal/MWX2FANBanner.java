/*
 * Shows an Audience Network banner for a winning bid. processPayload creates an AdView sized from
 * the inherited width and loads it with the payload as the bid. Its listener adds the view to the
 * inherited banner container and reports load, error and click back to it. clearBanner destroys
 * the view.
 */
package com.cyreno.mwx2.internal;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class MWX2FANBanner extends MWX2BannerBidder {
    /**
     * Created by processPayload and set to null by clearBanner, so a second clearBanner does
     * nothing.
     */
    private AdView bannerView;

    @Override
    public boolean processPayload() {
        try {
            // Only a width of exactly 728 gets the 90-high size; any other width, such as 320,
            // gets the 50-high one.
            if (width == 728) {
                bannerView = new AdView(banner.activity,
                        placement,
                        AdSize.BANNER_HEIGHT_90);
            }
            else {
                bannerView = new AdView(banner.activity,
                        placement,
                        AdSize.BANNER_HEIGHT_50);
            }
            AdListener adListener = new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    try {
                        banner.bidderError(adError.getErrorMessage());
                    }
                    catch(Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Ad loaded callback
                    try {
                        // The view is attached before bidderLoaded, so the container already holds
                        // it when it is notified.
                        banner.addView(bannerView);
                        banner.bidderLoaded();
                    }
                    catch(Throwable t) {
                        t.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    banner.bidderClicked();
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            };

            // Request an ad
            AdView.AdViewLoadConfigBuilder adViewLoadConfigBuilder = bannerView.buildLoadAdConfig().withAdListener(adListener).withBid(payload);
            // Returning true means only that the load started; the outcome arrives later through
            // the listener.
            bannerView.loadAd(adViewLoadConfigBuilder.build());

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
                bannerView.destroy();
                bannerView = null;
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }
}
