/*
 * Adapts Google AdMob interstitial, rewarded and banner ads to the MWAdNetAdapter contract driven
 * by the controller. startNet starts SDK initialization once per controller, and request and
 * getBanner hold back until controller.admobInitialized is set by the init callback. request
 * builds an AdRequest with consent and hybrid extras, then loads the full-screen ad; the load
 * callbacks set adReady and report success or failure. display shows the loaded ad on the UI
 * thread, and admobDelegate turns SDK callbacks into dismiss, reward, click and error events.
 * Banners are loaded into bannerView, handed to the caller by getBannerView, and torn down by
 * clearBanner.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Google AdMob adapter for MWAdNetController.
 * <p>
 * Supports interstitial, rewarded and banner ads served via the AdMob SDK.
 * <p>
 * If the controller's admobBackgroundInit is set, the SDK is initialized on a background thread.
 * If the controller's admobHybrid is set, "is_hybrid_setup" is passed as "true" in addNetworkExtrasBundle().
 */
public class MWAdMobAdapter extends MWAdNetAdapter {

    /**
     * Read from the "appid" key of the config; stays null when the key is missing or unreadable.
     */
    private String appID;
    /**
     * Loaded interstitial; null until a load succeeds and reset to null at the start of each
     * interstitial request or on failure.
     */
    private InterstitialAd ad;
    private RewardedAd rewardedAd;
    /**
     * bannerView holds a banner being loaded; getBannerView moves it into displayView, which is
     * the one on screen and the one clearBanner destroys.
     */
    private AdView bannerView, displayView;
    private AdRequest adRequest;

    /**
     * Set by the paid-event listeners only when the SDK reports a known precision and a USD
     * currency code; otherwise reset to 0.
     */
    private long adPrice;       // USD as adValue micros
    /**
     * Set only by a successful load callback and cleared by request, realRequest and display, so
     * one loaded ad is shown at most once.
     */
    private boolean adReady;    // have a valid ad

    /**
     * Compared against attempts in the banner failure callback to decide when to disable the
     * adapter.
     */
    private int bannerErrors; // number of failed banner requests

    /**
     * needReward and rewardDismissed together let the reward be granted exactly once whether the
     * SDK reports the reward before or after the dismiss callback.
     */
    private boolean needReward; // reward when dismissed
    private boolean rewardDismissed; // dismissed view
    private boolean adShowing;
    /**
     * Holds this adapter so anonymous SDK callbacks can pass it to controller and tier methods.
     */
    private MWAdNetAdapter instance;
    private admobDelegate displayCallback;


    @Override
    public void adapterInit(JSONObject config){
        netName="AdMob";
        tdPlacementID=netID;
        instance=this;
        bannerErrors=0;

        // Check on the placement id length - expect 38 characters
        if (netID.length()!=38 && !netID.startsWith("/")) {
            controller.logConfigError("netid may be the wrong length source: "+sourceName);
        }

        try {
            appID = config.getString("appid");
        }
        catch (Throwable err) {
            appID=null;
        }
    }

    @Override
    public String getSDKVersion() {
        String retver;

        // Any failure while asking the SDK for its version is reported as the string "error"
        // instead of being thrown.
        try {
            retver=MobileAds.getVersion().toString();
        }
        catch (Throwable err) {
            return "error";
        }
        return retver;
    }

    @Override
    public double getRealPrice() {
        if (adPrice==0)
            return 0;
        return (double)adPrice/1000.0;
    }

    @Override
    public void addInfoToEvent(HashMap<String,Object>eventMap) {
        double adPrice;

        adPrice=getRealPrice();
        if (adPrice<=0)
            return;
        eventMap.put("price",String.valueOf(adPrice));
    }

    /**
     * Wraps initializeAdmob for the background-thread start so an exception is printed rather than
     * ending the thread uncaught.
     */
    private Runnable InitializeAdmobTask=new Runnable() {
        @Override
        public void run() {
            try {
                initializeAdmob();
            }
            catch (Throwable err) {
                err.printStackTrace();
            }
        }
    };

    private void initializeAdmob() {
        // sdkInitTime starts as a timestamp and the completion callback turns it into the elapsed
        // milliseconds; admobInitialized, which gates every request, is set only in that callback.
        log("initializeAdmob");
        sdkStartTime=sdkInitTime=System.currentTimeMillis();

        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                log("AdMob initialization complete");
                controller.admobInitialized=true;
                sdkInitTime=System.currentTimeMillis()-sdkInitTime;
                controller.addSWSDKInitEvent(instance,null,netName, getSDKVersion());
            }
        });
    }

    @Override
    public boolean startNet() {
        displayCallback = new admobDelegate();

        if (!controller.admobHybrid) {
            if (rewarded) {
                // Are rewarded useable?
                if (controller.admobRwdBlocked) return false;
            } else {
                // Are interstitials useable?
                if (controller.admobIntBlocked && !banners) return false;
            }
        }

        // admobStarted lives on the shared controller, so only the first adapter to start triggers
        // SDK initialization and later ones return true without re-initializing.
        if (!controller.admobStarted) {
            controller.admobStarted=true;
            // Initialize the Google Mobile Ads SDK if needed.

            if (controller.admobBackgroundInit) {
                // Initialize on a background thread
                Thread startThread;
                startThread=new Thread(InitializeAdmobTask);
                // The background thread runs at maximum priority; MobileAds.initialize is then
                // called off the UI thread.
                startThread.setPriority(Thread.MAX_PRIORITY);
                startThread.start();
            }
            else {
                // Initialize on the calling thread
                initializeAdmob();
            }
        }
        return true;
    }

    /**
     * Performs the load itself and must run after initialization; it always returns true because
     * success or failure arrives later through the load callbacks.
     */
    private boolean realRequest() {
        adReady=false;

        // Refreshes controller.sounds before muting the SDK so the mute state matches the current
        // sound setting.
        controller.updateSounds();
        // Sets the mute state here. Interstitials set the mute state again at display time to match the
        // current sound setting.
        if (!controller.sounds) {
            // Mute ads when app sounds are off
            MobileAds.setAppMuted(true);
        }
        else {
            MobileAds.setAppMuted(false);
        }

        // Without GDPR consent the request carries "npa" set to "1"; the hybrid flag is added to
        // the same bundle, because a single extras bundle is attached per adapter class.
        if (controller.subjectToGDPR && !controller.consentObtained) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            // For hybrid support
            if (controller.admobHybrid)
                extras.putString("is_hybrid_setup","true");

            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        else {
            // For hybrid support
            if (controller.admobHybrid) {
                Bundle extras = new Bundle();
                extras.putString("is_hybrid_setup","true");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }
            else          adRequest = new AdRequest.Builder().build();
        }


        if (rewarded) {
            // Rewarded
            rewardedAd=null;
            // The rewarded object is cleared before loading so isAdReady reports false until this
            // load succeeds.
            RewardedAd.load(activity, netID,
                    adRequest, new RewardedAdLoadCallback() {

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            log("onAdFailedToLoad "+loadAdError.getMessage());
                            rewardedAd = null;
                            requestError();
                        }

                        @Override
                        public void onAdLoaded(RewardedAd loadedRewardedAd) {
                            rewardedAd=loadedRewardedAd;
                            // The paid listener is attached at load time so the price is captured
                            // when the SDK reports the impression value.
                            rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(AdValue adValue) {
                                    adPrice=0;
                                    if (adValue.getPrecisionType() != AdValue.PrecisionType.UNKNOWN) {
                                        // request succeeded AND returned adValue in USD
                                        if (adValue.getCurrencyCode() != null &&
                                                adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
                                            adPrice = adValue.getValueMicros();
                                        }
                                    }
                                }
                            });
                            try {
                                // The response id is optional; if the SDK cannot provide it, adID
                                // keeps its previous value.
                                adID=loadedRewardedAd.getResponseInfo().getResponseId();
                            }
                            catch (Throwable err) {
                                // might not be supported, that's ok
                            }
                            // adReady is set before requestSuccess so the controller sees the ad
                            // as ready when notified.
                            adReady = true;
                            requestSuccess();
                        }

                    });
        }
        else {
            // Interstitial
            ad=null;
            // Same flow as the rewarded branch: clear the old ad, load, then on success record
            // price listener, response id, readiness and report success.
            InterstitialAd.load(activity, netID, adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd loadAd) {
                            ad = loadAd;
                            ad.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(AdValue adValue) {
                                    adPrice=0;
                                    if (adValue.getPrecisionType() != AdValue.PrecisionType.UNKNOWN) {
                                        // request succeeded AND returned adValue in USD
                                        if (adValue.getCurrencyCode() != null &&
                                                adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
                                            adPrice = adValue.getValueMicros();
                                        }
                                    }
                                }
                            });
                            try {
                                adID=loadAd.getResponseInfo().getResponseId();
                            }
                            catch (Throwable err) {
                                // might not be supported, that's ok
                            }

                            adReady = true;
                            requestSuccess();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error
                            log("onAdFailedToLoad "+loadAdError.getMessage());
                            ad = null;
                            requestError();
                        }
                    });
        }

        return true;
    }

    @Override
    public boolean request() {

        adReady=false;
        adPrice=0;

        if (!controller.admobHybrid) {
            if (rewarded) {
                // Are rewarded useable?
                if (controller.admobRwdBlocked) return false;
            } else {
                // Are interstitials useable?
                if (controller.admobIntBlocked) return false;
            }
        }


        // Off the main thread the work is posted to the UI thread and true is returned at once, so
        // exceptions there are reported through requestError and disableAdapter rather than the
        // return value.
        if (Looper.getMainLooper().getThread()!=Thread.currentThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!controller.admobInitialized) {
                            // Initialization not yet completed, try again soon.
                            log("Request delayed, not yet initialized");
                            // Until SDK init completes the request is retried after 1000 ms
                            // through DelayRequestTask.
                            controller.getHandler().postDelayed(DelayRequestTask, 1000);
                            return;
                        }

                        realRequest();
                    } catch (Throwable err) {
                        controller.logCriticalError("* exception in request for " + netName, err);
                        requestError();
                        disableAdapter();
                    }
                }
            });
            return true;
        }

        if (!controller.admobInitialized) {
            // Initialization not yet completed, try again soon.
            log("Request delayed, not yet initialized");
            // Same one-second delay when already on the main thread; true is returned because the
            // request is still pending.
            controller.getHandler().postDelayed(DelayRequestTask, 1000);
            return true;
        }

        // On the main thread with the SDK ready, the load starts directly.
        return realRequest();
    }

    /**
     * Runs once after the delay and calls realRequest directly, without checking admobInitialized
     * again.
     */
    private Runnable DelayRequestTask=new Runnable() {
        @Override
        public void run() {
            try {
                // Removing any other queued copies collapses several delayed requests into one;
                // for example two early calls posting this task twice produce a single
                // realRequest.
                controller.getHandler().removeCallbacks(DelayRequestTask);
            }
            catch (Throwable err){}

            try {
                realRequest();
            }
            catch (Throwable err) {
                err.printStackTrace();
            }
        }
    };

    @Override
    public boolean isAdReady() {
        if (rewarded) {
            if (rewardedAd==null) return false;
        }
        else {
            if (ad==null) return false;
        }
        return adReady;
    }

    /**
     * UI-thread copy of the show logic in display, used when display is called from another
     * thread; errors are only logged, since display has already returned true.
     */
    private void displayOnUIThread() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    adShowing=true;
                    if (rewarded) {
                        rewardedAd.setFullScreenContentCallback(displayCallback);
                        // The reward may arrive before or after dismissal; if dismissal came first
                        // the reward is granted now, otherwise needReward defers it to the dismiss
                        // callback.
                        rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                if (rewardDismissed)
                                    adRewarded();
                                else
                                    needReward=true;
                            }
                        });
                    }
                    else {
                        // Interstitials silence the app and set the SDK mute state again at show
                        // time because sounds may have changed since the request.
                        controller.silenceForDSP(netName,null);

                        // Make certain sounds is set correctly in the Google ad library
                        if (controller.sounds) {
                            MobileAds.setAppMuted(false);
                        }
                        else {
                            MobileAds.setAppMuted(true);
                        }
                        ad.setFullScreenContentCallback(displayCallback);
                        ad.show(activity);
                    }
                }
                catch (Throwable err) {
                    controller.logCriticalError("Exception showing AdMob", err);
                }
            }
        });

    }

    @Override
    public boolean display() {

        if (!isAdReady())
            return false;

        adReady=false;
        rewardDismissed=false;
        needReward=false;

        // Called before the ad takes the screen, ahead of both the main-thread and posted show
        // paths.
        controller.setNoStartStop();
        if (Looper.getMainLooper().getThread()==Thread.currentThread()) {
            adShowing=true;
            if (rewarded) {
                rewardedAd.setFullScreenContentCallback(displayCallback);
                rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        if (rewardDismissed)
                            adRewarded();
                        else
                            needReward=true;
                    }
                });
            }
            else {
                controller.silenceForDSP(netName,null);

                // Make certain sounds is set correctly in the Google ad library
                if (controller.sounds) {
                    MobileAds.setAppMuted(false);
                }
                else {
                    MobileAds.setAppMuted(true);
                }
                ad.setFullScreenContentCallback(displayCallback);
                ad.show(activity);
            }
        }
        else {
            displayOnUIThread();
        }
        return true;
    }



    /**
     * Reports a display error event labelled with the ad type of this adapter.
     */
    private void displayError(){

        if ( rewarded )
            controller.addSWDisplayErrorEvent("rewarded",this,"ERROR");
        else
            controller.addSWDisplayErrorEvent("interstitial",this,"ERROR");
    }

    /**
     * AdMobDelegate
     * <p>
     * Receives the full screen content callbacks from AdMob
     * and associates them with the parent AdMobAdapter
     */
    private class admobDelegate extends FullScreenContentCallback {
        @Override
        public void onAdDismissedFullScreenContent() {
            adShowing=false;
            // Always do the standard dismissed processing
            adDismissed();

            if ( rewarded ) {
                if (needReward) {
                    adRewarded();
                }
                else {
                    rewardDismissed=true;
                }
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            log("onAdFailedToShowFullScreenContent");

            displayError();
            return;
        }

        @Override
        public void onAdClicked() {
            // Full-screen clicks are passed to reportClick, unlike banners, which report clicks
            // directly to the controller.
            reportClick();
        }

        // Not used
        @Override
        public void onAdShowedFullScreenContent() { }
    }

    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }


    // Banners
    @Override
    public View getBannerView() {
        displayTime=System.currentTimeMillis();
        displayView=bannerView;
        bannerView=null;
        return displayView;
    }

    @Override
    public boolean getBanner(Activity activity) {

        AdRequest ar;

        try {
            log("getBanner");
            adPrice = 0;

            // Make certain we are on the main thread for banners
            try {
                // Calling from another thread is logged as a critical error, but the banner load
                // still proceeds.
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    controller.logCriticalError("getBanner should be called on main thread", null);
                }
            } catch (Throwable err) {
                // ignore
            }


            // Make sure the SDK is initialized
            if (!controller.admobInitialized) {
                log("getBanner not yet initialized");
                return false;
            }


            requestStartTime = System.currentTimeMillis();

            bannerView = new AdView(activity);

            // Tablets get the leaderboard size and other devices the standard banner size.
            if (controller.tablet)
                bannerView.setAdSize(AdSize.LEADERBOARD);
            else
                bannerView.setAdSize(AdSize.BANNER);

            bannerView.setAdUnitId(netID);

            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Successful request - record the response time
                    try {
                        responseTime = System.currentTimeMillis() - requestStartTime;
                        // Get the ad id
                        try {
                            adID = bannerView.getResponseInfo().getResponseId();
                        } catch (Throwable err) {
                            // Must not be supported, that's ok.
                        }

                        if (activeTier != null)
                            activeTier.bannerLoaded(instance);
                    }
                    catch (Throwable err) {
                        err.printStackTrace();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    try {
                        log("onAdFailedToLoad " + adError.getMessage());

                        responseTime = System.currentTimeMillis() - requestStartTime;
                        bannerErrors++;
                        // disable network if too many failures
                        if (bannerErrors > attempts)
                            disableAdapter();
                        if (activeTier != null)
                            activeTier.bannerLoadFailed(instance);
                    }
                    catch (Throwable err) {
                        err.printStackTrace();
                    }
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                    if (! clicked)
                        controller.addSWClickEvent("banner",instance);
                    clicked = true;
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }

            });

            bannerView.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    // The banner impression event is sent on every paid event, even when the price
                    // is left at 0 because the value was not in USD or of unknown precision.
                    adPrice=0;
                    if (adValue.getPrecisionType() != AdValue.PrecisionType.UNKNOWN) {
                        // request succeeded AND returned adValue in USD
                        if (adValue.getCurrencyCode()!=null && adValue.getCurrencyCode().equalsIgnoreCase("USD")) {
                            adPrice = adValue.getValueMicros();
                        }
                    }
                    // Fire the banner impression event
                    controller.addSWImpressionEvent("banner",instance);
                }
            });


            // Builds the banner request with the same consent and hybrid extras as realRequest.
            if (controller.subjectToGDPR && !controller.consentObtained) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                // For hybrid support
                if (controller.admobHybrid)
                    extras.putString("is_hybrid_setup","true");

                ar = new AdRequest.Builder().addNetworkExtrasBundle(
                        AdMobAdapter.class, extras).build();
            } else {
                // For hybrid support
                if (controller.admobHybrid) {
                    Bundle extras = new Bundle();
                    extras.putString("is_hybrid_setup","true");
                    ar=new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,extras).build();
                }
                else
                    ar = new AdRequest.Builder().build();
            }
            bannerView.loadAd(ar);
        }catch (Throwable err){
            err.printStackTrace();
            return false;
        }

        // Request was successful. Now waiting for banner loaded callback
        return true;
    }

    @Override
    public void clearBanner() {

        try {
            log("clearBanner");

            if (displayView!=null) {
                // Do we have a valid view
                ViewGroup parent=(ViewGroup)displayView.getParent();
                if (parent!=null) {
                    // View parent yet valid
                    parent.removeView(displayView);
                }

                displayView.setAdListener(null);
                displayView.destroy();
                displayView = null;

                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
                clicked=false; // reset click
            }
        }
        catch (Throwable err) {
            // no problem
            err.printStackTrace();
            // When teardown throws, any banner still waiting to be taken by getBannerView is
            // dropped as well.
            bannerView=null;
        }
    }

    @Override
    public boolean supportsBanners() {
        return true;
    }

}
