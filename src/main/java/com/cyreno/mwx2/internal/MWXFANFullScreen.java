/*
 * Loads and shows an Audience Network rewarded video or interstitial, chosen by the inherited
 * rewarded flag, with the payload as the bid, and forwards SDK callbacks to the base class. The
 * first load callback decides the result, so each processPayload yields at most one loadSuccess or
 * loadError. An error that arrives after that result but before display is reported as expire.
 * display sets adShown, then refuses invalidated ads and show calls that return false.
 */
package com.cyreno.mwx2.internal;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class MWXFANFullScreen extends MWXFullScreenBidder implements RewardedVideoAdListener, InterstitialAdListener {
    private RewardedVideoAd rewardedAd;
    private InterstitialAd interstitialAd;

    /**
     * Guards the load outcome: whichever of onAdLoaded and onError arrives first reports it, and
     * later ones are either ignored or treated as expiry.
     */
    private boolean resultReported;
    /**
     * Set at the start of display, even if showing then fails.
     */
    private boolean adShown;

    @Override
    public boolean processPayload() {
        try {
            resultReported = false;
            adShown = false;
            if (rewarded) {
                rewardedAd = new RewardedVideoAd(activity, placement);
                rewardedAd.loadAd(rewardedAd.buildLoadAdConfig()
                        .withAdListener(this)
                        .withBid(payload)
                        .build());
            }
            else {
                interstitialAd = new InterstitialAd(activity, placement);
                interstitialAd.loadAd(interstitialAd.buildLoadAdConfig()
                        .withAdListener(this)
                        .withBid(payload)
                        .build());
            }
            return true;
        }
        catch(Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean display() {
        try {
            // Set before any check, so after a failed display a later onError no longer calls
            // expire.
            adShown = true;
            if (rewarded) {
                if (rewardedAd.isAdInvalidated()) {
                    Log.e("MWX2", "FAN ad invalidated");
                    return false;
                }

                if (!rewardedAd.show()) {
                    Log.e("MWX2", "FAN show returned false");
                    return false;
                }
            }
            else {
                if (interstitialAd.isAdInvalidated()) {
                    Log.e("MWX2", "FAN ad invalidated");
                    return false;
                }

                if (!interstitialAd.show()) {
                    Log.e("MWX2", "FAN show returned false");
                    return false;
                }
            }
            return true;
        }
        catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public void cleanup() {
        try {
            // The base cleanup runs first; the catch still drops both ad references if destroy
            // throws.
            super.cleanup();
            if (rewardedAd != null) {
                rewardedAd.destroy();
                rewardedAd = null;
            }

            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }
        }
        catch(Throwable t) {
            rewardedAd = null;
            interstitialAd = null;
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        dismiss();
    }

    // rewarded ads
    @Override
    public void onRewardedVideoCompleted() {
        grantReward();
    }

    @Override
    public void onRewardedVideoClosed() {
        dismiss();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Example: onAdLoaded then onError before display gives loadSuccess then expire; two
        // onError calls before display give loadError then expire; any onError after display is
        // dropped.
        if (resultReported) {
            if (!adShown) {
                expire();
            }
            return;
        }

        resultReported = true;
        loadError("FAN:" + adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // A duplicate or late load notice after the result is reported does nothing.
        if (resultReported) {
            return;
        }

        resultReported = true;
        loadSuccess();
    }

    @Override
    public void onAdClicked(Ad ad) {
        click();
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }
}
