/*
 * Owns the process-wide IronSource demand-only session. The constructor applies consent or
 * do-not-sell metadata, registers itself as listener for interstitials, rewarded videos and
 * impressions, then starts the SDK. One current adapter is kept per ad type, replaced on every
 * request or display call, and each SDK callback goes to the adapter current for that type. One
 * banner layout exists at a time; its state is held in bannerLoaded and bannerReady and reset by
 * destroyBanner.
 */
package com.cyreno.advertising;

import android.util.Log;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;

public class MWISMManager implements ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener,
        ISDemandOnlyBannerListener, ImpressionDataListener, InitializationListener {

    /**
     * True from layout creation in requestBanner until destroyBanner, whether the banner is still
     * loading or has loaded.
     */
    boolean bannerLoaded;
    /**
     * True once that banner has loaded, until destroyBanner.
     */
    boolean bannerReady;
    String appID;
    /**
     * Callbacks go to whichever adapter last requested or displayed that type; an earlier adapter
     * stops receiving them.
     */
    MWISMAdapter interstitialAdapter;
    MWISMAdapter rewardedAdapter;
    MWISMAdapter bannerAdapter;
    ISDemandOnlyBannerLayout banner;
    MWAdNetController controller;
    /**
     * Slot number last sent as the IronSource segment; it starts at 0, so the first setSegment
     * call always sends.
     */
    int segmentSlot;


    protected MWISMManager(String appID, MWAdNetController controller) {
        this.appID = appID;
        this.controller = controller;

        // GDPR consent takes precedence; do_not_sell is set only when GDPR does not apply, and it
        // is true only for the exact string "1YYN".
        if (this.controller.subjectToGDPR) {
            if (this.controller.consentObtained) {
                IronSource.setConsent(true);
            }
            else {
                IronSource.setConsent(false);
            }
        }
        else {
            String privacyString = this.controller.getCCPAPrivacyString();
            if (privacyString != null && privacyString.length() == 4 && privacyString.equals("1YYN")) {
                IronSource.setMetaData("do_not_sell", "true");
            }
            else {
                IronSource.setMetaData("do_not_sell", "false");
            }
        }

        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);

        if (MWAdNetController.logging) {
            IronSource.setAdaptersDebug(true);
        }

        // Listeners are registered before init; the banner listener is attached to each layout in
        // requestBanner instead.
        IronSource.setISDemandOnlyInterstitialListener(this);
        IronSource.setISDemandOnlyRewardedVideoListener(this);
        IronSource.addImpressionDataListener(this);

        IronSource.init(this.controller.activity, this.appID, this);
    }


    @Override
    public void onInitializationComplete() {
        Log.i("ISM", "onInitializationComplete");
    }


    /**
     * The slot is ads shown plus one, so 4 ads shown gives slot 5; it is resent only when it
     * changes, so repeated loads for the same slot keep the segment.
     */
    private void setSegment() {
        if (!controller.ismSegment) {
            return;
        }
        int currentSlot = controller.getAdsShown()+1;
        if (segmentSlot != currentSlot) {
            segmentSlot = currentSlot;
            IronSourceSegment is = new IronSourceSegment();
            is.setCustom("slot", String.valueOf(segmentSlot));
            IronSource.setSegment(is);
        }
    }


    /**
     * If an interstitial is already cached for netID, success is reported synchronously with no
     * load; otherwise the load result comes through onInterstitialAdReady or
     * onInterstitialAdLoadFailed.
     */
    protected void requestInterstitial(MWISMAdapter adapter) {
        interstitialAdapter = adapter;
        if (IronSource.isISDemandOnlyInterstitialReady(interstitialAdapter.netID)) {
            interstitialAdapter.loadSuccess();
        }
        else {
            setSegment();
            IronSource.setISDemandOnlyInterstitialListener(this);
            IronSource.loadISDemandOnlyInterstitial(controller.activity, interstitialAdapter.netID);
        }
    }


    /**
     * Returns false without showing when nothing is ready; true means only that the show started,
     * and the outcome comes through the close or show-failed callbacks.
     */
    protected boolean displayInterstitial(MWISMAdapter adapter) {
        interstitialAdapter = adapter;

        if (!IronSource.isISDemandOnlyInterstitialReady(interstitialAdapter.netID)) {
            return false;
        }

        IronSource.setISDemandOnlyInterstitialListener(this);
        IronSource.showISDemandOnlyInterstitial(interstitialAdapter.netID);

        return true;
    }


    /**
     * Rewarded counterpart of requestInterstitial: a cached video gives immediate success,
     * otherwise the load result comes through onRewardedVideoAdLoadSuccess or
     * onRewardedVideoAdLoadFailed.
     */
    protected void requestRewarded(MWISMAdapter adapter) {
        rewardedAdapter = adapter;
        if (IronSource.isISDemandOnlyRewardedVideoAvailable(rewardedAdapter.netID)) {
            rewardedAdapter.loadSuccess();
        }
        else {
            setSegment();
            IronSource.setISDemandOnlyRewardedVideoListener(this);
            IronSource.loadISDemandOnlyRewardedVideo(controller.activity, rewardedAdapter.netID);
        }
    }


    protected boolean displayRewarded(MWISMAdapter adapter) {
        rewardedAdapter = adapter;

        if (!IronSource.isISDemandOnlyRewardedVideoAvailable(rewardedAdapter.netID)) {
            return false;
        }

        IronSource.setISDemandOnlyRewardedVideoListener(this);
        IronSource.showISDemandOnlyRewardedVideo(rewardedAdapter.netID);

        return true;
    }


    protected void requestBanner(MWISMAdapter adapter) {
        bannerAdapter = adapter;
        // Only one banner layout exists at a time. A repeat request just retargets bannerAdapter,
        // and callbacks from the existing banner then go to the new adapter. A banner that has
        // already loaded is handed to it at once.
        if (bannerLoaded) {
            Log.i("ISM", "requestBanner banner already loaded");
            if (bannerReady) {
                bannerAdapter.bannerLoaded(banner);
            }
            return;
        }

        setSegment();

        // Set before the load starts so that a second request during loading reuses this layout
        // instead of creating another.
        bannerLoaded = true;
        if (controller.isTablet()) {
            // Tablets get the SMART size and other devices the BANNER size.
            banner = IronSource.createBannerForDemandOnly(controller.activity, ISBannerSize.SMART);
        }
        else {
            banner = IronSource.createBannerForDemandOnly(controller.activity, ISBannerSize.BANNER);
        }

        banner.setBannerDemandOnlyListener(this);
        IronSource.loadISDemandOnlyBanner(controller.activity,
                banner, bannerAdapter.netID);
    }


    /**
     * Does nothing when no layout was created; otherwise it frees the layout by its placement name
     * and resets both flags.
     */
    protected void destroyBanner() {
        if (!bannerLoaded) {
            Log.i("ISM", "destroyBanner banner not loaded");
            return;
        }

        if (banner != null) {
            IronSource.destroyISDemandOnlyBanner(banner.getPlacementName());
            banner = null;
        }

        bannerLoaded = false;
        bannerReady = false;
    }


    @Override
    public void onInterstitialAdClosed(String instanceId) {
        if (interstitialAdapter != null) {
            interstitialAdapter.didClose();
        }
    }


    @Override
    public void onInterstitialAdOpened(String instanceId) {
    }


    @Override
    public void onInterstitialAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        Log.e("ISM", "onInterstitialAdLoadFailed:"+ironSourceError.getErrorMessage());
        if (interstitialAdapter != null) {
            interstitialAdapter.loadError();
        }
    }


    @Override
    public void onInterstitialAdClicked(String instanceId) {
        if (interstitialAdapter != null) {
            interstitialAdapter.didClick();
        }
    }


    @Override
    public void onInterstitialAdReady(String instanceId) {
        if (interstitialAdapter != null) {
            interstitialAdapter.loadSuccess();
        }
    }


    /**
     * A failed show is reported and then handled as a close, so the adapter still runs its
     * dismissal path.
     */
    @Override
    public void onInterstitialAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        Log.e("ISM", "onInterstitialAdShowFailed:"+ironSourceError.getErrorMessage());
        if (interstitialAdapter != null) {
            interstitialAdapter.displayFail(ironSourceError.getErrorMessage());
            interstitialAdapter.didClose();
        }
    }


    @Override
    public void onRewardedVideoAdOpened(String instanceId) {
    }


    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        if (rewardedAdapter != null) {
            rewardedAdapter.didClose();
        }
    }


    @Override
    public void onRewardedVideoAdLoadSuccess(String instanceId) {
        if (rewardedAdapter != null) {
            rewardedAdapter.loadSuccess();
        }
    }


    @Override
    public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        if (rewardedAdapter != null) {
            rewardedAdapter.loadError();
        }
    }


    /**
     * Handled like an interstitial show failure: reported, then treated as a close.
     */
    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
        Log.e("ISM", "onRewardedVideoAdShowFailed:"+ironSourceError.getErrorMessage());
        if (rewardedAdapter != null) {
            rewardedAdapter.displayFail(ironSourceError.getErrorMessage());
            rewardedAdapter.didClose();
        }
    }


    @Override
    public void onRewardedVideoAdClicked(String instanceId) {
        if (rewardedAdapter != null) {
            rewardedAdapter.didClick();
        }
    }


    /**
     * Routed through didReward, which defers the reward until the close if the ad is still
     * showing.
     */
    @Override
    public void onRewardedVideoAdRewarded(String s) {
        if (rewardedAdapter != null) {
            rewardedAdapter.didReward();
        }
    }

    @Override
    public void onBannerAdLoaded(String instanceId) {
        // Set before notifying so that a later requestBanner can hand over the loaded layout at
        // once.
        bannerReady = true;
        if (bannerAdapter != null) {
            bannerAdapter.bannerLoaded(banner);
        }
    }


    @Override
    public void onBannerAdShown(String instanceId) {
    }


    @Override
    public void onBannerAdLoadFailed(String instanceId, IronSourceError ironSourceError) {
        Log.e("ISM", "onBannerAdLoadFailed:" + ironSourceError.getErrorMessage());
        // Destroyed and cleared so the next requestBanner creates a new layout.
        destroyBanner();
        // The adapter is notified only after the layout is freed, so any retry it triggers starts
        // from a clean state.
        if (bannerAdapter != null) {
            bannerAdapter.bannerFailed();
        }
    }


    @Override
    public void onBannerAdClicked(String instanceId) {
        if (bannerAdapter != null) {
            bannerAdapter.didClick();
        }
    }

    @Override
    public void onBannerAdLeftApplication(String instanceId) {
    }


    /**
     * Dispatch by ad unit name, ignoring case; an unknown unit name, or no current adapter for
     * that unit, drops the data.
     */
    @Override
    public void onImpressionSuccess(ImpressionData impressionData) {
        if (impressionData.getAdUnit().equalsIgnoreCase("banner") && bannerAdapter != null) {
            bannerAdapter.impressionData(impressionData);
        }
        else if (impressionData.getAdUnit().equalsIgnoreCase("interstitial") && interstitialAdapter != null) {
            interstitialAdapter.impressionData(impressionData);
        }
        else if (impressionData.getAdUnit().equalsIgnoreCase("rewarded_video") && rewardedAdapter != null) {
            rewardedAdapter.impressionData(impressionData);
        }
    }

}
