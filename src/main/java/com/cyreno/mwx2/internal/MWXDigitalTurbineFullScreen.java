/*
 * Loads and shows a rewarded or interstitial full-screen ad through the Inneractive SDK.
 * processPayload wires one fullscreen unit controller, holding a video content controller, to a
 * new ad spot chosen by the inherited rewarded flag, then loads the payload. The spot's request
 * listener either records the load time and calls loadSuccess, or destroys the spot and calls
 * loadError. display shows the ad only while it is younger than 58 minutes. Reward, click and
 * dismiss events go to grantReward, click and dismiss, and dismissal and cleanup destroy whichever
 * spot is held.
 */
package com.cyreno.mwx2.internal;

import android.util.Log;

import com.fyber.inneractive.sdk.external.ImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;

public class MWXDigitalTurbineFullScreen extends MWXFullScreenBidder implements InneractiveFullscreenAdEventsListenerWithImpressionData, VideoContentListener, InneractiveFullScreenAdRewardedListener, InneractiveAdViewEventsListener {

    /**
     * One unit controller serves both kinds of ad; after a load starts, only one of the two spot
     * fields is non-null.
     */
    private InneractiveFullscreenUnitController displayView;
    private InneractiveAdSpot rewardedAdSpot;
    private InneractiveAdSpot interstitialAdSpot;
    private InneractiveFullscreenVideoContentController videoContentController;
    /**
     * Set only when a request succeeds; it stays 0 until then, which makes display refuse the ad.
     */
    private long adRequestTime;

    @Override
    public boolean processPayload() {
        try {
            // Both spots are cleared first, so only the kind being loaded is held.
            rewardedAdSpot = null;
            interstitialAdSpot = null;

            displayView = new InneractiveFullscreenUnitController();
            displayView.setEventsListener(this);

            videoContentController = new InneractiveFullscreenVideoContentController();
            displayView.addContentController(videoContentController);

            // This object receives unit events, reward events and video content events; the video
            // controller is added to the unit before either spot is created.
            displayView.setRewardedListener(this);
            videoContentController.setEventsListener(this);

            if (rewarded) {
                rewardedAdSpot = InneractiveAdSpotManager.get().createSpot();
                rewardedAdSpot.addUnitController(displayView);
                rewardedAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
                    @Override
                    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot) {
                        // The spot handed back by the SDK replaces the stored reference, and the
                        // success time is stamped before loadSuccess, so display measures age from
                        // this load.
                        rewardedAdSpot = adSpot;
                        adRequestTime = System.currentTimeMillis();
                        loadSuccess();
                    }

                    @Override
                    public void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode) {
                        // The failed spot is destroyed and cleared before loadError, so a later
                        // cleanup or dismissal finds nothing to destroy.
                        if (rewardedAdSpot != null) {
                            rewardedAdSpot.destroy();
                            rewardedAdSpot = null;
                        }
                        loadError(errorCode.toString());
                    }
                });

                rewardedAdSpot.loadAd(payload);
            }
            else {
                interstitialAdSpot = InneractiveAdSpotManager.get().createSpot();

                interstitialAdSpot.addUnitController(displayView);

                interstitialAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
                    @Override
                    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot) {
                        interstitialAdSpot = adSpot;
                        adRequestTime = System.currentTimeMillis();
                        loadSuccess();
                    }

                    @Override
                    public void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode) {
                        if (interstitialAdSpot != null) {
                            interstitialAdSpot.destroy();
                            interstitialAdSpot = null;
                        }
                        loadError(errorCode.toString());
                    }
                });

                interstitialAdSpot.loadAd(payload);
            }

            // True only means the request started; its result comes through the request listener.
            return true;
        }
        catch(Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean display() {
        // The limit is 58*60*1000 = 3,480,000 ms: an ad loaded at t can be shown until t+3,479,999
        // and is discarded from t+3,480,000. With adRequestTime still 0, the difference is the
        // whole epoch time, so display returns false before touching displayView.
        if ((System.currentTimeMillis() - adRequestTime) >= (58*60*1000)) {
            Log.d("MWX2:MWXDigitalTurbineFullScreen:display", "TLL elapsed; discarding ad");
            return false;
        }

        try {
            displayView.show(activity);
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
            // The base cleanup runs first; if destroying a spot throws, the catch still drops both
            // references.
            super.cleanup();
            if (rewardedAdSpot != null) {
                rewardedAdSpot.destroy();
                rewardedAdSpot = null;
            }

            if (interstitialAdSpot != null) {
                interstitialAdSpot.destroy();
                interstitialAdSpot = null;
            }
        }
        catch(Throwable t) {
            rewardedAdSpot = null;
            interstitialAdSpot = null;
        }
    }

    @Override
    public void onAdRewarded(InneractiveAdSpot adSpot) {
        // A reward reported for a load made with rewarded false is ignored.
        if (rewarded) {
            grantReward();
        }
    }

    /**
     * Video progress, completion and player errors produce no call to the base class.
     */
    @Override
    public void onProgress(int i, int i1) {

    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onPlayerError() {

    }

    /**
     * Called when an ad starts impression
     *
     * @param adSpot The connected {@link InneractiveAdSpot}
     */
    @Override
    public void onAdImpression(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdImpression(InneractiveAdSpot adSpot, ImpressionData impressionData) {

    }

    /**
     * Called when an ad has been clicked
     *
     * @param adSpot The connected {@link InneractiveAdSpot}
     */
    @Override
    public void onAdClicked(InneractiveAdSpot adSpot) {
        click();
    }

    /**
     * Called when a full screen ad is dismissed,
     * and the user is returning to the application
     *
     * @param adSpot The connected {@link InneractiveAdSpot}
     */
    @Override
    public void onAdDismissed(InneractiveAdSpot adSpot) {
        // The shown spot is destroyed before dismiss is reported.
        if (rewardedAdSpot != null) {
            rewardedAdSpot.destroy();
            rewardedAdSpot = null;
        }

        if (interstitialAdSpot != null) {
            interstitialAdSpot.destroy();
            interstitialAdSpot = null;
        }

        dismiss();
    }

    @Override
    public void onAdExpanded(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdCollapsed(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdResized(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) {

    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError adDisplayError) {

    }
}
