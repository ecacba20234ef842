package com.cyreno.mwx2.internal;

import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

/**
 * Banner bidder built on an ad spot. This class is also the view events listener, but the only
 * event it forwards is a click.
 */
public class MWX2DigitalTurbineBanner extends MWX2BannerBidder implements InneractiveAdViewEventsListener {
    private InneractiveAdViewUnitController bannerView;
    private InneractiveAdSpot bannerAdSpot;

    /**
     * True means the request was started; the result comes later as bidderLoaded or bidderError.
     * False only if the setup itself threw.
     */
    @Override
    public boolean processPayload() {
        try {
            bannerView = new InneractiveAdViewUnitController();
            bannerView.setEventsListener(this);


            // The unit controller goes on the spot before loadAd, so it is already in place when
            // the success callback binds it to the banner.
            bannerAdSpot = InneractiveAdSpotManager.get().createSpot();
            bannerAdSpot.addUnitController(bannerView);
            bannerAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
                @Override
                public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot) {
                    // clearBanner has already run, so the spot is destroyed and there is no view.
                    if (bannerView == null) {
                        return;
                    }
                    // Keeps the spot passed to the callback, so clearBanner destroys that
                    // instance.
                    bannerAdSpot = adSpot;

                    // bind the unit controller and the view
                    bannerView.bindView(banner);

                    // now you can show your banner view
                    banner.bidderLoaded();
                }
                @Override
                public void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode) {
                    // Destroying and nulling the spot here means clearBanner will not destroy it a
                    // second time. The null check covers a clear that has already run.
                    if (bannerAdSpot != null) {
                        bannerAdSpot.destroy();
                        bannerAdSpot = null;
                    }
                    // report the error code
                    banner.bidderError(errorCode.toString());
                }
            });
            // perform the ad request
            bannerAdSpot.loadAd(payload);

            return true;
        }
        catch(Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public void clearBanner() {
        // bannerView is dropped even if destroy throws, so the next processPayload starts from a
        // new controller.
        try {
            if (bannerAdSpot != null) {
                bannerAdSpot.destroy();
                bannerAdSpot = null;
            }
            bannerView = null;
        }
        catch (Throwable t) {
            t.printStackTrace();
            bannerView = null;
        }
    }

    @Override
    public void onAdCollapsed(InneractiveAdSpot adSpot) {

    }

    /**
     * Called when an ad has been clicked
     *
     * @param adSpot The connected {@link InneractiveAdSpot}
     */
    @Override
    public void onAdClicked(InneractiveAdSpot adSpot) {
        banner.bidderClicked();
    }

    /** Called when an ad starts impression
     *
     * @param adSpot The connected {@link InneractiveAdSpot}
     */
    @Override
    public void onAdImpression(InneractiveAdSpot adSpot) {

    }

    /**
     * Called when ad is expanded
     *
     * @param adSpot {@link InneractiveAdSpot}
     */
    @Override
    public void onAdExpanded(InneractiveAdSpot adSpot) {

    }

    /**
     * Called when an ad was resized
     *
     * @param adSpot {@link InneractiveAdSpot}
     */
    @Override
    public void onAdResized(InneractiveAdSpot adSpot) {

    }

    /**
     * Called when an ad enters an error state
     * in which it cannot be displayed.
     *
     * @param adSpot The connected {@link InneractiveAdSpot}
     * @param errorCode value derived from {@link com.fyber.inneractive.sdk.external.InneractiveUnitController.AdDisplayError} source
     */
    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot adSpot,
                                      InneractiveUnitController.AdDisplayError errorCode) {

    }

    /**
     * Called before internal browser of the sdk is closed.
     *
     * @param adSpot The connected {@link InneractiveAdSpot}
     */
    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) {

    }

    /**
     * Called before leaving the application for an external app.
     *
     * @param adSpot The connected {@link InneractiveAdSpot}
     */
    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) {

    }
}
