/*
 * Connects the MWX ad SDK to the MWAdNetAdapter contract for interstitial, rewarded and banner
 * ads, and acts as a bidder that attaches partner SDK tokens. adapterInit turns config into
 * per-network switches. startNet starts those partner SDKs and the MWX session, each once per
 * process through static flags. request schedules finishRequest, which computes the floor, builds
 * a fresh MWX ad object with bidder parameters and tokens, and loads it, sometimes after an
 * asynchronous Google query. Load and failure callbacks report to the controller, and a refresh
 * may park the old ad in save fields until it is replaced or restored.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXBanner;
import com.cyreno.mwx2.MWXBannerListener;
import com.cyreno.mwx2.MWXBidderInfo;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXReward;
import com.cyreno.mwx2.MWXRewardable;
import com.cyreno.mwx2.MWXRewardableListener;
import com.cyreno.mwx2.MWXSettings;
import com.cyreno.mwx2.internal.MWX2IronSourceBanner;
import com.cyreno.mwx2.internal.MWX2IronSourceCallbackManager;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;
import com.vungle.ads.VunglePrivacySettings;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implements the listeners of the MWX banner, interstitial and rewardable objects it creates, plus
 * the Unity Ads init listener, so every load, failure, click, dismiss and Unity init result comes
 * back to this instance.
 */
public class MWMWX2Adapter extends MWAdNetAdapter implements MWXBannerListener, MWXInterstitialListener, MWXRewardableListener, IUnityAdsInitializationListener {
    /**
     * Banner that is loading, or loaded but not yet taken. getBannerView moves it to displayView
     * and clears this field.
     */
    private MWXBanner bannerView;
    /**
     * Banner handed out for display. AllowClickTask enables its clicks, and clearBanner detaches
     * and releases it.
     */
    private MWXBanner displayView;
    private MWXInterstitial interstitial;
    private MWXRewardable rewardedAd;
    /**
     * These fields, with saveRewardedAd and saveInfo, hold the previous ad while a refresh with
     * refreshOpt 2 or 3 runs. saveAdState fills them, restoreAdState puts them back and
     * clearSavedState releases them.
     */
    private MWXInterstitial saveInterstitial;
    private MWXRewardable saveRewardedAd;
    private MWMoPubAdInfo saveInfo;
    /**
     * Each Start/Init pair is set to the same moment when an SDK is started. The Init value is
     * later subtracted from the completion time to give sdkInitTime, and the Start value is copied
     * into sdkStartTime.
     */
    protected long UnitySdkInitTime, UnitySdkStartTime, VungleSdkInitTime, VungleSdkStartTime, IronSourceSdkInitTime, IronSourceStartTime, GoogleSdkInitTime, GoogleSdkStartTime;
    /**
     * True until the first request, which is deferred by 200 ms instead of running at once.
     */
    private boolean firstRequest;
    private String primaryHost;

    /**
     * Set by getBidFloor only when a post-bid delay is on and a competing adapter was found.
     * finishRequest hands it to the interstitial, so the floor must be computed before the
     * interstitial is built.
     */
    private JSONObject postbidInfo;

    private String appID;
    private String appSignature;
    /**
     * Used as a 0/1 flag, where 1 means FAN tokens are attached to requests. supportsRVBidder and
     * finishRequest only test it for a value above zero.
     */
    private int sendFBToken;

    private String unityGameID;
    private String unityPlacement;
    private int sendUnityToken;
    /**
     * Static, so one successful Unity init is seen by every instance. request() keeps delaying
     * while this is false and Unity tokens are wanted.
     */
    private static boolean UnityInitialized;

    private String vungleAppID;
    private String vunglePlacement;
    private boolean sendVungleToken;
    private static boolean VungleInitialized;

    private String ironSourceAppID;
    private String ironSourcePlacement;
    private boolean sendIronSourceToken;
    private static boolean ironSourceInitialized;

    private String googlePlacement;
    private boolean sendGoogleToken;

    /**
     * Static guards that make the MWX session and each partner SDK start only once per process,
     * however many adapter instances call startNet.
     */
    protected static boolean initialized, mwxUnityStarted, mwxVungleStarted, mwxIronSourceStarted;

    /**
     * Set when a refresh produced a new ad, so the next display logs that it shows a refreshed ad.
     */
    private boolean refreshed;
    /**
     * True while a refresh runs that keeps the previous ad in the save fields. isAdReady returns
     * false throughout, and the load or fail callbacks end it.
     */
    private boolean refreshInProgressRetainOld;
    /**
     * Set once an interstitial or rewarded ad loads. A later failure callback with no request in
     * progress is then treated as expiry of that ad rather than as a request error.
     */
    private boolean adReceived;
    /**
     * Set to this instance by each SDK start method and passed with the SDK-init events.
     */
    private MWAdNetAdapter initInstance = null;
    /**
     * Counts banner load and precache failures. Once the count exceeds attempts, the adapter
     * disables itself.
     */
    private int bannerErrors;
    /**
     * Response info of the precached banner, kept apart from info until that banner is shown. A
     * null value makes getPrecachePrice return 0.
     */
    private MWMoPubAdInfo precacheInfo;
    private MWXBanner precacheView;
    /**
     * True between startBannerPrecache and stopBannerPrecache. It routes the banner callbacks and
     * the Google banner query to precacheView instead of bannerView.
     */
    private boolean precachingBanners;
    /**
     * Number of precache failures, capped at 15, which lengthens the retry delay. Only startNet
     * resets it.
     */
    private int precacheFails;

    @Override
    public void adapterInit(JSONObject config) {
        netName = "MWX2";
        tdPlacementID = netID;
        firstRequest = true;

        // JSONObject.getString throws when a key is absent, so a missing primaryhost leaves the
        // field null and the adapter unusable.
        try {
            primaryHost = config.getString("primaryhost");
        } catch (Throwable ignored) { primaryHost = null;}
        if (primaryHost == null) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
            unusable = true;
        }

        // A wrong netid length is only logged, and the adapter stays usable.
        if (netID.length() != 36) controller.logConfigError("Source=" + sourceName + ", netid should be 36 characters");

        sendFBToken = 0;
        // If appid is present but appsignature is not, the second call throws after appID was
        // already set. appID is then kept and appSignature stays null, which the request code
        // tolerates.
        try {
            appID = config.getString("appid");
            appSignature = config.getString("appsignature");
        } catch (Throwable ignored) { }
        // zoneID and appid must come together. Either one alone still turns FAN tokens on but
        // marks the adapter unusable, so startNet never fetches the FAN token.
        if (zoneID != null || appID != null) {
            sendFBToken = 1;
            if (zoneID == null) {controller.logConfigError("Source=" + sourceName + " zoneid must be configured if appid is configured"); unusable = true;}
            if (appID == null) {controller.logConfigError("Source=" + sourceName + " appid must be configured if zoneid is configured"); unusable = true;}
        }

        sendUnityToken = 0;
        try {
            unityGameID = config.getString("unitygameid");
            unityPlacement = config.getString("unityplacement");
        } catch (Throwable ignored) { }
        // Unity, Vungle and IronSource each need both an id and a placement. If either is missing,
        // that network's tokens stay off.
        if (unityGameID != null && unityPlacement != null) sendUnityToken = 1;

        // Vungle
        sendVungleToken = false;
        try {
            vungleAppID = config.getString("vungleappid");
            vunglePlacement = config.getString("vungleplacement");
        } catch (Throwable ignored) { }
        if (vungleAppID != null && vunglePlacement != null) sendVungleToken = true;
        // Vungle bidding is also switched off below API level 21, whatever the config says.
        if (Build.VERSION.SDK_INT < 21) sendVungleToken = false;

        // IronSource
        sendIronSourceToken = false;
        try {
            ironSourceAppID = config.getString("ironsourceappid");
            ironSourcePlacement = config.getString("ironsourceplacement");
        } catch (Throwable ignored) { }
        if (ironSourceAppID != null && ironSourcePlacement != null) sendIronSourceToken = true;


        // Google
        sendGoogleToken = false;
        try {
            googlePlacement = config.getString("googleplacement");
        } catch (Throwable ignored) { }
        if (googlePlacement != null) sendGoogleToken = true;


        // Disable params are applied after the config, so they override any network turned on
        // above.
        if (controller.isNetDisabled("Vungle")) {
            sendVungleToken = false;
            log("Vungle bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("IronSource")) {
            sendIronSourceToken = false;
            log("IronSource bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("FAN")) {
            sendFBToken = 0;
            log("FAN bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("Unity")) {
            sendUnityToken = 0;
            log("Unity bidding disabled by Disable param");
        }
        if (controller.isNetDisabled("AdMob")) {
            sendGoogleToken = false;
            log("Google bidding disabled by Disable param");
        }

        // The controller flags are only ever moved from false to true here. An unusable adapter
        // leaves them untouched.
        if (!unusable) {
            if (sendUnityToken > 0) controller.unityBidding = true;
            if (sendVungleToken) controller.vungleBidding = true;
            if (sendGoogleToken) controller.googleBidding = true;
            if (sendIronSourceToken) controller.ironSourceBidding = true;
        }
    }

    @Override
    public boolean supportsBidder() {return true;}

    @Override
    public boolean supportsBanners() {return true;}

    @Override
    public boolean supportsBannerPrecache() {return true;}

    @Override
    public int supportsRVBidder() {
        if (priceFloor >= 0.020) return 0;
        int rv = 0;
        if (sendFBToken > 0) rv++;
        if (sendUnityToken > 0) rv++;
        if (sendVungleToken) rv++;
        if (sendIronSourceToken) rv++;
        if (sendGoogleToken) rv++;
        if (rv > 0) rv++;
        return rv;
    }

    @Override
    public void revokeConsent() {
        if (mwxUnityStarted) {
            MetaData metaData = new MetaData(activity);
            if (controller.subjectToGDPR) {
                metaData.set("gdpr.consent", false);
                metaData.commit();
            }
            String ccpaPrivacyString = controller.getCCPAPrivacyString();
            if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4 && ccpaPrivacyString.equals("1YYN")) {
                metaData.set("privacy.consent", false);
                metaData.commit();
            }
        }
    }

    @Override
    public String getSDKVersion() {
        return MWXSettings.getSDKVersion();
    }

    /**
     * Starts Unity Ads once per process. The result comes back through onInitializationComplete or
     * onInitializationFailed on this instance.
     */
    private void startUnity() {
        if (mwxUnityStarted) return;
        mwxUnityStarted = true;

        UnitySdkStartTime = UnitySdkInitTime = System.currentTimeMillis();

        initInstance = this;

        // Consent metadata is committed before UnityAds.initialize. When the user is subject to
        // GDPR but consent is missing, control falls to the CCPA branch and no gdpr.consent value
        // is written.
        if (controller.subjectToGDPR && controller.consentObtained) {
            MetaData metaData = new MetaData(activity);
            metaData.set("gdpr.consent", true);
            metaData.commit();
        } else {
            // CCPA privacy string
            String ccpaPrivacyString = controller.getCCPAPrivacyString();

            // Only 1YYN and 1YNN change privacy.consent. Any other four-character string, or a
            // string of another length, writes nothing.
            if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4) {
                MetaData metaData = new MetaData(activity);
                if (ccpaPrivacyString.equals("1YYN")) {
                    metaData.set("privacy.consent", false);
                    metaData.commit();
                } else if (ccpaPrivacyString.equals("1YNN")) {
                    metaData.set("privacy.consent", true);
                    metaData.commit();
                }
            }
        }
        UnityAds.initialize(activity, unityGameID, false, this);
    }

    /**
     * Starts Vungle once per process. Privacy status is applied only after init succeeds, inside
     * onSuccess.
     */
    private void startVungle() {
        if (mwxVungleStarted) return;
        mwxVungleStarted = true;

        VungleSdkStartTime = VungleSdkInitTime = System.currentTimeMillis();

        initInstance = this;

        VunglePrivacySettings.setPublishAndroidId(false);

        VungleAds.init(activity.getApplicationContext(), vungleAppID, new InitializationListener(){
            @Override
            public void onSuccess() {
                log("Vungle initialized");
                // Static flag that finishRequest and prepareBannerView check before asking Vungle
                // for a bidding token.
                VungleInitialized = true;

                if (controller.subjectToGDPR) {
                    if (controller.consentObtained)
                        VunglePrivacySettings.setGDPRStatus(true, "1.0.0");
                    else
                        VunglePrivacySettings.setGDPRStatus(false, "1.0.0");
                } else {
                    // CCPA - use privacy string
                    String ccpaPrivacyString = controller.getCCPAPrivacyString();

                    if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4) {
                        if (ccpaPrivacyString.equals("1YYN")) {
                            // Only 1YYN and 1YNN set a CCPA status. Other values leave Vungle's
                            // default in place.
                            VunglePrivacySettings.setCCPAStatus(false);
                        } else if (ccpaPrivacyString.equals("1YNN")) {
                            VunglePrivacySettings.setCCPAStatus(true);
                        }
                    }
                }

                sdkStartTime = VungleSdkStartTime;
                sdkInitTime = System.currentTimeMillis() - VungleSdkInitTime;
                controller.addSWSDKInitEvent(initInstance,null, "Vungle",
                        VungleAds.getSdkVersion());
            }

            @Override
            public void onError(VungleError exception) {
                log("Vungle init failed: " + exception.getLocalizedMessage());

                // don't try Vungle again
                sendVungleToken = false;

                // Init time is reported on failure too, with the error message in place of null.
                sdkStartTime = VungleSdkStartTime;
                sdkInitTime = System.currentTimeMillis() - VungleSdkInitTime;
                controller.addSWSDKInitEvent(initInstance,exception.getMessage(), "Vungle",
                        VungleAds.getSdkVersion());
            }
        });
    }

    /**
     * Starts IronSource in demand-only mode once per process. The init call takes no callback
     * here, so the adapter marks IronSource initialized and reports the init event straight away.
     */
    private void startIronSource() {
        if (mwxIronSourceStarted) return;
        mwxIronSourceStarted = true;

        IronSourceSdkInitTime = IronSourceStartTime = System.currentTimeMillis();

        initInstance = this;

        // The returned instance is not kept, so this call only makes the callback manager exist
        // before IronSource init.
        MWX2IronSourceCallbackManager.getInstance();

        IronSource.setMediationType("CyreNo");

        IronSource.initISDemandOnly(activity.getApplicationContext(), ironSourceAppID, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER);
        log("IronSource initialized");
        ironSourceInitialized = true;
        // With GDPR, the consent flag is passed directly. Otherwise 1YNN maps to do_not_sell false
        // and 1YYN to true, and any other value sets nothing.
        if (controller.subjectToGDPR) {
            IronSource.setConsent(controller.consentObtained);
        } else {
            String ccpaPrivacyString = controller.getCCPAPrivacyString();
            if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4) {
                if (ccpaPrivacyString.equals("1YNN")) IronSource.setMetaData("do_not_sell", "false");
                else if (ccpaPrivacyString.equals("1YYN")) IronSource.setMetaData("do_not_sell", "true");
            }
        }

        sdkStartTime = IronSourceStartTime;
        sdkInitTime = System.currentTimeMillis() - IronSourceSdkInitTime;
        controller.addSWSDKInitEvent(initInstance,null, "IronSource",
                IronSourceUtils.getSDKVersion());
    }

    /**
     * Wraps initializeAdmob for the background-thread option. Errors are printed rather than
     * rethrown, so the thread ends quietly.
     */
    private Runnable InitializeAdmobTask = new Runnable()
    {
        public void run()
        {
            try {
                log("InitializeAdmobTask");
                initializeAdmob();
            } catch (Throwable e) {e.printStackTrace();}
        }
    };

    /**
     * The controller's admobInitialized flag and the Google init event are set only when MobileAds
     * reports completion.
     */
    private void initializeAdmob() {
        log("initializeAdmob");
        GoogleSdkStartTime = GoogleSdkInitTime = System.currentTimeMillis();
        initInstance = this;

        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                log("AdMob initialization complete");
                controller.admobInitialized = true;
                sdkStartTime = GoogleSdkStartTime;
                sdkInitTime = System.currentTimeMillis() - GoogleSdkInitTime;
                controller.addSWSDKInitEvent(initInstance,null, "Google",
                        MobileAds.getVersion().toString());
            }
        });
    }

    public void startGoogle() {
        // The blocked flags are recorded before the started check, so every instance marks its
        // format even when another instance already started AdMob. An instance with neither
        // banners nor rewarded counts as interstitial.
        if (!banners && !rewarded) controller.admobIntBlocked = true;
        if (rewarded) controller.admobRwdBlocked = true;

        if (controller.admobStarted) return;
        controller.admobStarted = true;

        // With admobBackgroundInit set, init runs on a new max-priority thread. Otherwise it runs
        // on the calling thread.
        if (controller.admobBackgroundInit) {
            Thread initThread = new Thread(InitializeAdmobTask);
            initThread.setPriority(Thread.MAX_PRIORITY);
            initThread.start();
        } else {
            initializeAdmob();
        }
    }

    @Override
    public boolean startNet() {
        // Precache back-off restarts from zero each time the network starts.
        precacheFails = 0;
        // FAN
        if (sendFBToken == 1 && !unusable && controller.FBToken == null) controller.getFBToken();

        //AdMob
        if (sendGoogleToken) startGoogle();

        // Unity
        if (sendUnityToken == 1) startUnity();

        // Vungle
        if (sendVungleToken) startVungle();

        // IronSource
        if (sendIronSourceToken) startIronSource();

        if (initialized) return true;

        MWXSettings.startSession(activity, primaryHost);
        initialized = true;
        return true;
    }

    @Override
    public String bidderName() {
        if (isAdReady() && info != null && info.bidderName != null) {
            return info.bidderName;
        } else {
            return "";
        }
    }

    @Override
    public void addInfoToSWEvent(HashMap<String, Object> parms) {
        if (info != null) {
            if (info.partnerID != 0) parms.put("mwx_did", info.partnerID);
            if (info.campaignID != 0) parms.put("mwx_cid", info.campaignID);
        }
    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> parms) {
        if (info == null) return;
        if (info.adDomain != null) parms.put("advertiser", info.adDomain);
        if (info.bidderName != null) parms.put("bidder", info.bidderName);
        if (info.bidPrice != null) parms.put("bid", info.bidPrice);
        if (info.chargePrice != null) parms.put("price", info.chargePrice);
        if (info.adType != null) parms.put("adtype", info.adType);
    }

    @Override
    public String getAdResponseInfo() {
        if (info == null) return null;
        return info.toString();
    }

    @Override
    public double getRealPrice() {
        if (info == null) return 0.0;
        if (info.chargePrice == null) return 0.0;
        double price;
        try {
            price = Double.parseDouble(info.chargePrice);
        } catch (Throwable ig) {return 0.0;}

        return price;
    }

    @Override
    public double getAdPrice() {
        if (info == null) return super.getAdPrice();
        if (info.chargePrice == null) return super.getAdPrice();
        if (!isAdReady()) return(0);

        double price;
        try {
            price = Double.parseDouble(info.chargePrice);
        } catch (Throwable ig) {return super.getAdPrice();}

        return price;
    }

    /**
     * Generates a Google query for the current format and loads the interstitial or rewarded ad
     * only when the query finishes, because finishRequest returns early whenever Google tokens are
     * on. On success the query is attached as a google bidder entry. On failure the load goes
     * ahead without it, and Google tokens are switched off for this instance's later requests.
     */
    private void sendSCARRequest() {
        final long st = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putString("query_info_type", "requester_type_2");
        AdRequest adRequest1 =
                new AdRequest.Builder()
                        .setRequestAgent("gbid_for_inhouse")
                        .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                        .build();

        AdFormat format = rewarded ? AdFormat.REWARDED : AdFormat.INTERSTITIAL;
        QueryInfo.generate(activity.getApplicationContext(), format, adRequest1, new QueryInfoGenerationCallback() {
            @Override
            public void onSuccess(QueryInfo queryInfo) {
                log("queryInfo request time=" + (System.currentTimeMillis() - st));
                // If the adapter was disabled while the query ran, nothing is loaded.
                if (!enabled) return;
                if (rewarded) {
                    MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                    bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                    rewardedAd.addBidderInfo(bidderInfo);
                    // loadAd runs directly on the main thread. From any other thread, the activity
                    // is passed to loadAdFromActivity instead.
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        rewardedAd.loadAd();
                    } else {
                        rewardedAd.loadAdFromActivity(activity);
                    }
                } else {
                    MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                    bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                    interstitial.addBidderInfo(bidderInfo);
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        interstitial.loadAd();
                    } else {
                        interstitial.loadAdFromActivity(activity);
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                log("SCAR error: " + error);
                sendGoogleToken = false;
                // sendGoogleToken is cleared even when the adapter is disabled, so later requests
                // skip the query.
                if (!enabled) return;
                if (rewarded) {
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        rewardedAd.loadAd();
                    } else {
                        rewardedAd.loadAdFromActivity(activity);
                    }
                } else {
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        interstitial.loadAd();
                    } else {
                        interstitial.loadAdFromActivity(activity);
                    }
                }
            }
        });
    }

    /**
     * Same query step for banners. precachingBanners is read when the callback fires, not when the
     * query started, and it chooses between precacheView.precacheAd and bannerView.loadAd. A null
     * target view means that banner was dropped meanwhile, so nothing is loaded.
     */
    private void sendSCARBannerRequest() {
        final long st = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putString("query_info_type", "requester_type_2");
        AdRequest adRequest1 =
                new AdRequest.Builder()
                        .setRequestAgent("gbid_for_inhouse")
                        .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                        .build();

        AdFormat format = AdFormat.BANNER;
        QueryInfo.generate(activity.getApplicationContext(), format, adRequest1, new QueryInfoGenerationCallback() {
            @Override
            public void onSuccess(QueryInfo queryInfo) {
                log("queryInfo request time=" + (System.currentTimeMillis() - st));
                if (precachingBanners) {
                    if (!enabled || precacheView == null) return;
                    MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                    bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                    precacheView.addBidderInfo(bidderInfo);
                    precacheView.precacheAd();
                } else {
                    if (!enabled || bannerView == null) return;
                    MWXBidderInfo bidderInfo = new MWXBidderInfo("google", queryInfo.getQuery(), googlePlacement, null);
                    bidderInfo.add("is_hybrid_setup", controller.admobHybrid);
                    bannerView.addBidderInfo(bidderInfo);
                    bannerView.loadAd();
                }
            }

            @Override
            public void onFailure(String error) {
                log("SCAR error: " + error);
                sendGoogleToken = false;
                if (precachingBanners) {
                    if (!enabled || precacheView == null) return;
                    precacheView.precacheAd();
                } else {
                    if (!enabled || bannerView == null) return;
                    bannerView.loadAd();
                }
            }
        });
    }

    /**
     * Finds the best competing price from the controller's bid price, the normal tiers, a ready
     * fast ad, the below-floor module and, during a retain-old refresh, the saved ad. It tracks
     * which adapter holds that price in wp, then raises the price by the margin. An exception
     * keeps the best value found so far.
     */
    private double getBidFloor() {
        double bidFloor = 0;
        MWAdNetAdapter wp = null;

        try {
            bidFloor = controller.getBidPrice();
            // wp starts as the bidder tier's active adapter only when a bid price exists. Each
            // higher price found later replaces both the value and wp.
            if (bidFloor > 0.0) wp = controller.bidderTier.getActiveAdapter();
            if (controller.tiers != null) {
                for (MWAdNetTier tier : controller.tiers) {
                    if (!tier.isNormalTier()) continue;
                    double adPrice = tier.getActiveAdPrice();
                    if (adPrice > bidFloor) {
                        bidFloor = adPrice;
                        wp = tier.getActiveAdapter();
                    }
                }
            }

            // send the FastAd price if better
            if (controller.fastAd != null && controller.fastAd.isAdReady()) {
                double adPrice = controller.fastAd.getAdPrice();
                if (adPrice > bidFloor) {
                    bidFloor = adPrice;
                    wp = controller.fastAd;
                }
            }

            // handle below-floor ad
            if (controller.belowFloorModule != null) {
                double pb = controller.belowFloorModule.getAdPrice();
                // A below-floor price wins when no floor has been found yet or when it is higher.
                if (pb > 0.0 && (bidFloor == 0.0 || pb > bidFloor)) {
                    bidFloor = pb;
                    wp = controller.belowFloorModule;
                }
            }

            // during a refresh, send the price of the ad we're going to continue to show if higher
            if (refreshInProgressRetainOld && saveInfo != null && saveInfo.chargePrice != null) {
                double refreshBid = Double.parseDouble(saveInfo.chargePrice);
                if (refreshBid > bidFloor) {
                    bidFloor = refreshBid;
                    // The saved ad belongs to this adapter, so no competitor is recorded and no
                    // post-bid info is built for it.
                    wp = null;
                }
            }

        } catch (Throwable t) {t.printStackTrace();}

        // always bump floor
        double newFloor;
        // With postBidMargin 10 and a best price of 1.50, the floor is 1.50 + 0.10 × 1.50 = 1.65.
        // With no margin it is 1.51. A best price of 0 stays 0 under a margin and is then not
        // sent, but becomes 0.01 without a margin.
        if (postBidMargin > 0) {
            newFloor = bidFloor + ((double)postBidMargin / 100) * bidFloor;
        } else {
            newFloor = bidFloor + 0.01;
        }
        bidFloor = newFloor;

        postbidInfo = null;
        try {
            // Post-bid info is built only for bidders with a post-bid delay and a known competing
            // adapter. When that adapter is another MWX2 adapter, its partner, campaign and
            // request ids are added if present.
            if (postBidDelay > 0 && bidder && wp != null) {
                postbidInfo = new JSONObject();
                postbidInfo.put("cbpsrc", wp.sourceName);
                String wpName = wp.getClass().getSimpleName();
                postbidInfo.put("cbpclass", wpName);
                if (wp.netName.equals("MWX2") && wp.info != null) {
                    if (wp.info.partnerID > 0) {
                        postbidInfo.put("cbpmwdid", wp.info.partnerID);
                    }
                    if (wp.info.campaignID > 0) {
                        postbidInfo.put("cbpmwcid", wp.info.campaignID);
                    }
                    if (wp.info.ad_request_id != null) {
                        postbidInfo.put("ad_request_id", wp.info.ad_request_id);
                    }
                }
            }
        } catch (Throwable t) {t.printStackTrace();}

        return bidFloor;
    }

    /**
     * Builds the bidder parameters, replaces the previous MWX interstitial or rewarded object with
     * a new one, attaches partner tokens and starts the load. It runs after request() has cleared
     * info. With Google tokens on, the load is left to sendSCARRequest's callback.
     */
    private void finishRequest() {
        HashMap<String, String> bidderParms = new HashMap<>();

        if (rewarded) {
            // mwadslot is the next ad position. With 2 ads shown, an interstitial sends 3, while
            // rewarded ads count from the rewarded impression depth instead.
            bidderParms.put("mwadslot", String.valueOf(MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_REWARDED) + 1));
        } else {
            bidderParms.put("mwadslot", String.valueOf(controller.getAdsShown() + 1));
        }

        if (controller.subjectToGDPR) bidderParms.put("gdpr", "1");
        else bidderParms.put("gdpr", "0");

        if (controller.consentObtained) bidderParms.put("consent", "1");
        else bidderParms.put("consent", "0");

        if (bidder && controller.winloss > 0) {
            bidderParms.put("winloss", "1");
        }

        // Storage sizes are sent only when both are positive.
        long totalSpace = controller.getTotalDiskSpace(), availSpace = controller.getAvailableDiskSpace();
        if (totalSpace > 0 && availSpace > 0) {
            bidderParms.put("totstorage", String.valueOf(totalSpace));
            bidderParms.put("availstorage", String.valueOf(availSpace));
        }

        if (sendFBToken > 0) {
            // On a refresh with refreshOpt 3 whose saved interstitial holds a FAN ad, FAN is left
            // out so the new ad must come from another source. The same rule is applied per
            // network below, against the saved rewarded or interstitial object.
            if (!(refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null && saveInterstitial.getAdResponse().isFANAd() && refreshOpt == 3)) {
                if (controller.FBToken != null) {
                    bidderParms.put("fbtoken", controller.FBToken);
                    bidderParms.put("fbappid", appID);
                    if (appSignature != null) bidderParms.put("fbbusinessid", appSignature);
                    bidderParms.put("fbplacement", zoneID);
                }
            } else {
                log("refresh request excluding FAN ads");
            }
        }

        String ccpaPrivacyString = controller.getCCPAPrivacyString();
        if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4) {
            bidderParms.put("us_privacy", ccpaPrivacyString);
        }

        // consentDate is in milliseconds and sent as whole seconds, so 90500 becomes 90.
        bidderParms.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));

        // Reset on each request. It is set only for a bidder refresh, and sendWin falls back to it
        // as the runner-up price when nothing else is known.
        swAdRequestFloor = 0.0;
        double bidFloor;
        // Bidders send the computed floor, and non-bidders send their fixed priceFloor when it is
        // positive. getBidFloor also sets postbidInfo, which the interstitial branch uses below.
        if (bidder) {
            bidFloor = getBidFloor();
            if (bidFloor > 0.0) {
                bidderParms.put("mwbidprice", String.valueOf(bidFloor));
                if (refreshing) {
                    swAdRequestFloor = bidFloor;
                    log("requesting refreshed ad with floor " + bidFloor);
                }
            }
        } else if (priceFloor > 0.0) {
            bidderParms.put("mwbidprice", String.valueOf(priceFloor));
        }

        if (rewarded) {
            // The old rewarded object is cleaned up before its replacement is created. During a
            // retain-old refresh the field is already null, because saveAdState moved the object
            // away.
            if (rewardedAd != null) rewardedAd.cleanup();
            rewardedAd = MWXRewardable.getRewardable(activity, netID, bidderParms);
            rewardedAd.unityActivity = activity;
            rewardedAd.setListener(this);
            rewardedAd.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");

            // Each partner token is added only when that SDK reports itself initialized and
            // returns a non-null token.
            if (sendUnityToken == 1 && UnityInitialized) {
                if (!(refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null && saveRewardedAd.getAdResponse().isUnityAd() && refreshOpt == 3)) {
                    String unityToken = UnityAds.getToken();
                    if (unityToken != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("unity", unityToken, unityPlacement, unityGameID);
                        rewardedAd.addBidderInfo(bidderInfo);
                    }
                } else {
                    log("refresh request excluding Unity ads");
                }
            }

            if (sendVungleToken && VungleInitialized) {
                if (!(refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null && saveRewardedAd.getAdResponse().isVungleAd() && refreshOpt == 3)) {
                    String vungleToken = VungleAds.getBiddingToken(activity);
                    if (vungleToken != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("vungle", vungleToken, vunglePlacement, vungleAppID);
                        bidderInfo.add("sdkver", VungleAds.getSdkVersion());
                        rewardedAd.addBidderInfo(bidderInfo);
                    }
                } else {
                    log("refresh request excluding Vungle ads");
                }
            }

            if (sendIronSourceToken && ironSourceInitialized) {
                if (!(refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null && saveRewardedAd.getAdResponse().isIronSourceAd() && refreshOpt == 3)) {
                    String ironsourceToken = IronSource.getISDemandOnlyBiddingData(activity);
                    if (ironsourceToken != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("ironsource", ironsourceToken, ironSourcePlacement, ironSourceAppID);
                        bidderInfo.add("sdkver", IronSourceUtils.getSDKVersion());
                        rewardedAd.addBidderInfo(bidderInfo);
                    }
                } else {
                    log("refresh request excluding IronSource ads");
                }
            }

            // Returning here hands the load to the query callback. Without Google tokens, or when
            // Google is excluded on refresh, the load happens directly below.
            if (sendGoogleToken) {
                if (!(refreshing && saveRewardedAd != null && saveRewardedAd.getAdResponse() != null && saveRewardedAd.getAdResponse().isGoogleAd() && refreshOpt == 3)) {
                    sendSCARRequest();
                    return;
                } else {
                    log("refresh request excluding Google ads");
                }
            }

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                rewardedAd.loadAd();
            } else {
                rewardedAd.loadAdFromActivity(activity);
            }
        } else {
            if (interstitial != null) interstitial.cleanup();
            // Only interstitial requests carry below_floor, and only they can come back as
            // below-floor ads that are handed to the controller's module.
            bidderParms.put("below_floor", "1");
            interstitial = MWXInterstitial.getInterstitial(activity, netID, bidderParms);
            interstitial.unityActivity = activity;
            interstitial.setListener(this);
            interstitial.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
            // Post-bid info is cleared when there is no post-bid delay, so a stale value from an
            // earlier request is never sent.
            if (postBidDelay > 0) {
                interstitial.setPostbidInfo(postbidInfo);
            } else {
                interstitial.setPostbidInfo(null);
            }

            if (sendUnityToken == 1 && UnityInitialized) {
                if (!(refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null && saveInterstitial.getAdResponse().isUnityAd() && refreshOpt == 3)) {
                    String unityToken = UnityAds.getToken();
                    if (unityToken != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("unity", unityToken, unityPlacement, unityGameID);
                        interstitial.addBidderInfo(bidderInfo);
                    }
                } else {
                    log("refresh request excluding Unity ads");
                }
            }

            if (sendVungleToken && VungleInitialized) {
                if (!(refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null && saveInterstitial.getAdResponse().isVungleAd() && refreshOpt == 3)) {
                    String vungleToken = VungleAds.getBiddingToken(activity);
                    if (vungleToken != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("vungle", vungleToken, vunglePlacement, vungleAppID);
                        bidderInfo.add("sdkver", VungleAds.getSdkVersion());
                        interstitial.addBidderInfo(bidderInfo);
                    }
                } else {
                    log("refresh request excluding Vungle ads");
                }
            }

            if (sendIronSourceToken && ironSourceInitialized) {
                if (!(refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null && saveInterstitial.getAdResponse().isIronSourceAd() && refreshOpt == 3)) {
                    String ironsourceToken = IronSource.getISDemandOnlyBiddingData(activity);
                    if (ironsourceToken != null) {
                        MWXBidderInfo bidderInfo = new MWXBidderInfo("ironsource", ironsourceToken, ironSourcePlacement, ironSourceAppID);
                        bidderInfo.add("sdkver", IronSourceUtils.getSDKVersion());
                        interstitial.addBidderInfo(bidderInfo);
                    }
                } else {
                    log("refresh request excluding IronSource ads");
                }
            }

            if (sendGoogleToken) {
                if (!(refreshing && saveInterstitial != null && saveInterstitial.getAdResponse() != null && saveInterstitial.getAdResponse().isGoogleAd() && refreshOpt == 3)) {
                    sendSCARRequest();
                    return;
                } else {
                    log("refresh request excluding Google ads");
                }
            }

            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                interstitial.loadAd();
            } else {
                interstitial.loadAdFromActivity(activity);
            }
        }
    }

    /**
     * Removes any other pending copies of itself before running, so several delayed request()
     * calls lead to a single finishRequest.
     */
    private Runnable RequestTask = new Runnable()
    {
        public void run()
        {
            try {
                controller.getHandler().removeCallbacks(RequestTask);
            } catch (Throwable e) {}
            try {
                finishRequest();
            } catch (Throwable e) {e.printStackTrace();}
        }
    };

    @Override
    public boolean request() {
        if (!initialized) return(false);

        // Global MWX settings are refreshed on every request, so the session uses the current ids
        // and TCF string.
        MWXSettings.mwid = MWESController.getMWID();
        MWXSettings.tcfString = controller.tcfString;

        adReceived = false;
        // Clearing info makes price and bidder queries fall back to base values until the new ad
        // loads.
        info = null;

        if (sendUnityToken == 1 && !UnityInitialized) {
            log("Unity not yet initialized, delaying");
            controller.getHandler().postDelayed(RequestTask, 2000);
            return true;
        }

        if (sendFBToken > 0 && controller.FBToken == null) {
            log("FAN token not ready, delaying");
            controller.getHandler().postDelayed(RequestTask, 2000);
            return true;
        }

        if (firstRequest) {
            // the first request is delayed briefly
            firstRequest = false;
            controller.getHandler().postDelayed(RequestTask, 200);
        } else {
            finishRequest();
        }
        return true;
    }

    /**
     * Moves the current ad into the save fields and clears the live fields, so finishRequest
     * builds on empty state while the old ad waits.
     */
    private void saveAdState() {
        saveInterstitial = interstitial;
        saveRewardedAd = rewardedAd;
        saveInfo = info;
        interstitial = null;
        rewardedAd = null;
        info = null;
    }

    /**
     * Reverses saveAdState when a retain-old refresh brings no new ad.
     */
    private void restoreAdState() {
        interstitial = saveInterstitial;
        rewardedAd = saveRewardedAd;
        info = saveInfo;
    }

    /**
     * Releases the saved ad once a refresh has found a replacement. With win/loss reporting on,
     * the saved interstitial is first told it lost, at the controller's highest price when that is
     * positive or with an empty price otherwise.
     */
    private void clearSavedState() {
        if (saveInterstitial != null) {
            if (controller.winloss > 0) {
                if (controller.highestAdPrice > 0.0) {
                    saveInterstitial.sendLoss(String.valueOf(controller.highestAdPrice));
                } else {
                    saveInterstitial.sendLoss("");
                }
            }
            saveInterstitial.setListener(null);
            saveInterstitial.cleanup();
            saveInterstitial = null;
        }
        if (saveRewardedAd != null) {
            saveRewardedAd.setListener(null);
            saveRewardedAd.cleanup();
            saveRewardedAd = null;
        }
        saveInfo = null;
    }

    @Override
    public void refresh() {
        log("refresh");
        if (refreshInProgressRetainOld ||refreshing) return;

        // attempts drops only when a retain-old refresh fails, so with 2 attempts, two such
        // failures stop further refreshes.
        if (attempts < 1) {
            log("no refresh attempts exceeded");
            return;
        }

        refreshed = false;
        refreshing = true;

        if (refreshOpt == 1) {
            if (isAdReady()) {
                // Recorded before info is cleared, since getRealPrice reads info.
                swRefreshOldPrice = getRealPrice();
                if (info != null && info.chargePrice != null) log("refresh discarding ad worth " + info.chargePrice + " from " + bidderName());
                if (controller.winloss != 0 && interstitial != null) {
                    if (controller.highestAdPrice > 0.0) {
                        interstitial.sendLoss(String.valueOf(controller.highestAdPrice));
                    } else {
                        interstitial.sendLoss("");
                    }
                }
                info = null;
                if (interstitial != null) {
                    interstitial.setListener(null);
                    interstitial.cleanup();
                    interstitial = null;
                }
                if (rewardedAd != null) {
                    rewardedAd.setListener(null);
                    rewardedAd.cleanup();
                    rewardedAd = null;
                }
                adExpired();
            }
            request();
        } else {
            if (refreshOpt == 2 || refreshOpt == 3) {
                if (isAdReady()) {
                    swRefreshOldPrice = getRealPrice();
                    // The flag is set before saveAdState, so isAdReady returns false from here
                    // until a callback ends the refresh.
                    refreshInProgressRetainOld = true;
                    saveAdState();
                }
                request();
            } else {
                refreshing = false;
            }
        }
    }

    @Override
    public boolean isAdReady() {
        if (refreshInProgressRetainOld) return(false);

        if (rewarded) {
            if (rewardedAd == null) return(false);
            try {
                return (rewardedAd.isAdReady());
            } catch (Throwable ig) {return(false);}
        } else {
            if (interstitial == null) return(false);
            try {
                return (interstitial.isAdReady());
            } catch (Throwable ig) {return(false);}
        }
    }

    /**
     * Must run on the main thread, which display() arranges.
     */
    private void mainDisplay() {
        if (rewarded) {
            rewardedAd.showAd();
        } else {
            interstitial.showAd();
        }
    }

    /**
     * Reports the win with this ad's price and a runner-up price chosen from the MWX min-to-win
     * value, the controller's second-highest tier price and the request floor. With myBid 2.0,
     * min-to-win 1.2 and second-highest 1.5, it sends 1.5. If second-highest is 2.5, above the
     * win, it sends an empty string. With neither value and a floor of 0.8, it sends 0.8.
     */
    private void sendWin() {
        try {
            if (controller.winloss == 0 || interstitial == null) return;

            String runnerUp;

            double myBid = getAdPrice();
            runnerUp = interstitial.getMinToWin();
            if (runnerUp != null) {
                // get highest bidder tier price
                double tierLoser = controller.secondHighestAdPrice;
                double abovePrice = Double.parseDouble(runnerUp);
                // The min-to-win value is kept when no tier price exists or when it is higher than
                // the tier price.
                if (tierLoser == 0 || abovePrice > tierLoser) {
                    // nothing from tier or above price is higher, use above price
                } else {
                    if (tierLoser > myBid) {
                        // stale price from tier is higher than winning price
                        runnerUp = "";
                    } else {
                        // normal case, tier price is lower than win price
                        runnerUp = String.valueOf(controller.secondHighestAdPrice);
                    }
                }
            } else {
                if (controller.secondHighestAdPrice > 0) {
                    if (controller.secondHighestAdPrice > myBid) {
                        // stale price from tier is higher than winning price
                        runnerUp = "";
                    } else {
                        // normal case, tier price is lower than win price
                        runnerUp = String.valueOf(controller.secondHighestAdPrice);
                    }
                } else {
                    if (swAdRequestFloor > 0) {
                        runnerUp = String.valueOf(swAdRequestFloor);
                    } else {
                        runnerUp = "";
                    }
                }
            }

            String myBidStr = String.valueOf(myBid);
            interstitial.sendWin(myBidStr, runnerUp);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean display() {
        log("display()");

        belowFloor = false;

        if (!isAdReady()) return(false);

        controller.setNoStartStop();

        controller.silenceForDSP(netName, null);

        if (refreshed) {
            log("display of refreshed ad");
            refreshed = false;
        }

        sendWin();

        // show the ad on the main thread
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            mainDisplay();
        } else {
            log("switching to main thread for display");
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    mainDisplay();
                }
            });
        }

        return(true);
    }

    /**
     * Enables clicks on the displayed banner one second after getBannerView hands it out. Removing
     * its own callbacks drops any duplicate pending copies.
     */
    private Runnable AllowClickTask = new Runnable()
    {
        public void run()
        {
            try {
                controller.getHandler().removeCallbacks(AllowClickTask);
            } catch (Throwable e) {}
            try {
                if (displayView != null) displayView.allowClicks();
            } catch (Throwable e) { e.printStackTrace(); }
        }
    };

    @Override
    public View getBannerView() {
        displayTime = System.currentTimeMillis();
        displayView = bannerView;
        bannerView = null;
        controller.getHandler().postDelayed(AllowClickTask, 1000);
        return(displayView);
    }

    /**
     * Uses the system display density and truncates the fraction, so 320 dp at density 2.0 gives
     * 640 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public double getBannerPrice() {
        if (info == null) return super.getBannerPrice();
        if (info.chargePrice == null) return super.getBannerPrice();
        double price;
        try {
            price = Double.parseDouble(info.chargePrice);
        } catch (Throwable ig) {return super.getAdPrice();}

        return price;
    }

    /**
     * Reruns startBannerPrecache after a delay to keep one banner precached. The precache and
     * banner callbacks schedule it.
     */
    private Runnable PrecacheTask = new Runnable()
    {
        public void run()
        {
            try {
                startBannerPrecache();
            } catch (Throwable e) {e.printStackTrace();}
        }
    };

    @Override
    public void startBannerPrecache() {
        log("startBannerPrecache");

        try {
            controller.getHandler().removeCallbacks(PrecacheTask);
        } catch (Throwable e) {}

        precacheInfo = null;
        if (precacheView != null) {
            precacheView.setListener(null);
            precacheView = null;
        }

        if (!enabled) {
            precachingBanners = false;
            return;
        }

        precachingBanners = true;

        precacheView = prepareBannerView(controller.activity);

        if (sendGoogleToken) {
            sendSCARBannerRequest();
        } else {
            precacheView.precacheAd();
        }
    }

    @Override
    public void stopBannerPrecache() {
        log("stopBannerPrecache");

        precachingBanners = false;

        try {
            controller.getHandler().removeCallbacks(PrecacheTask);
        } catch (Throwable e) {}

        precacheInfo = null;
        if (precacheView != null) {
            precacheView.setListener(null);
            precacheView = null;
        }
    }

    @Override
    public double getPrecachePrice() {
        if (precacheInfo == null) return 0.0;
        if (precacheInfo.chargePrice == null) return 0.0;
        double price;
        try {
            price = Double.parseDouble(precacheInfo.chargePrice);
        } catch (Throwable ig) {return 0.0;}

        return price;
    }

    /**
     * Builds an MWX banner with the consent and floor parameters, the FAN token when it is ready,
     * and Vungle and IronSource tokens. Unity tokens are not added for banners, and Google's entry
     * is added later by the query step. The size is 728×90 on tablets and 320×50 elsewhere.
     */
    public MWXBanner prepareBannerView(Activity activity) {
        HashMap<String, String> bidderParms = new HashMap<>();

        if (controller.subjectToGDPR) bidderParms.put("gdpr", "1");
        else bidderParms.put("gdpr", "0");

        if (controller.consentObtained) bidderParms.put("consent", "1");
        else bidderParms.put("consent", "0");

        bidderParms.put("consentdate", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(controller.consentDate)));

        String ccpaPrivacyString = controller.getCCPAPrivacyString();
        if (ccpaPrivacyString != null && ccpaPrivacyString.length() == 4) {
            bidderParms.put("us_privacy", ccpaPrivacyString);
        }

        // Banners use the fixed priceFloor, not the floor that getBidFloor computes.
        if (priceFloor > 0.0) {
            bidderParms.put("mwbidprice", String.valueOf(priceFloor));
        }

        LinearLayout.LayoutParams params;
        if (controller.isTablet()) {
            // Layout params take pixels, while the banner's own width and height fields set below
            // are in dp.
            params = new LinearLayout.LayoutParams(dpToPx(728), dpToPx(90));
        } else {
            params = new LinearLayout.LayoutParams(dpToPx(320), dpToPx(50));
        }
        params.gravity = 1;

        final MWXBanner localBannerView;

        if (sendFBToken > 0 && controller.FBToken != null) {
            bidderParms.put("fbtoken", controller.FBToken);
            bidderParms.put("fbappid", appID);
            if (appSignature != null) bidderParms.put("fbbusinessid", appSignature);
            bidderParms.put("fbplacement", zoneID);
        }

        localBannerView = MWXBanner.getBanner(activity, netID, 0, bidderParms);
        if (controller.isTablet()) {
            localBannerView.height = 90;
            localBannerView.width = 728;
        } else {
            localBannerView.height = 50;
            localBannerView.width = 320;
        }

        if (sendVungleToken && VungleInitialized) {
            String vungleToken = VungleAds.getBiddingToken(this.activity);
            if (vungleToken != null) {
                MWXBidderInfo bidderInfo = new MWXBidderInfo("vungle", vungleToken, vunglePlacement, vungleAppID);
                bidderInfo.add("sdkver", VungleAds.getSdkVersion());
                localBannerView.addBidderInfo(bidderInfo);
            }
        }

        // IronSource is left out while an IronSource banner is already showing.
        if (sendIronSourceToken && ironSourceInitialized && !MWX2IronSourceBanner.isISBannerAdShowing) {
            String ironsourceToken = IronSource.getISDemandOnlyBiddingData(this.activity);
            if (ironsourceToken != null) {
                MWXBidderInfo bidderInfo = new MWXBidderInfo("ironsource", ironsourceToken, ironSourcePlacement, ironSourceAppID);
                bidderInfo.add("sdkver", IronSourceUtils.getSDKVersion());
                localBannerView.addBidderInfo(bidderInfo);
            }
        }

        localBannerView.activity = activity;
        localBannerView.setLayoutParams(params);
        localBannerView.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");
        localBannerView.setListener(this);
        return(localBannerView);
    }

    // run on main thread
    @Override
    public boolean getBanner(Activity activity) {
        try {
            MWXSettings.mwid = MWESController.getMWID();
            MWXSettings.tcfString = controller.tcfString;

            log("getBanner");

            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                controller.logCriticalError("getBanner should be called on main thread", null);
            }

            // Clearing info makes getBannerPrice fall back to the base price until this banner
            // loads.
            info = null;

            if (precachingBanners) {
                if (precacheView == null) return false;
                log("loading precache banner");
                // precacheLoad hands over the already fetched ad, and onBannerLoaded then takes
                // info from precacheInfo.
                bannerView = precacheView;
                bannerView.precacheLoad();
                precacheView = null;
                return(true);
            }

            bannerView = prepareBannerView(activity);

            if (sendGoogleToken) {
                sendSCARBannerRequest();
            } else {
                bannerView.loadAd();
            }
            return true;
        } catch (Throwable t) {
            log("Exception in getBanner");
            t.printStackTrace();
            return false;
        }
    }

    // run on main thread
    @Override
    public void clearBanner() {
        try {
            log("clearBanner");

            if (displayView != null) {
                ViewGroup parent = (ViewGroup) displayView.getParent();
                if (parent != null) parent.removeView(displayView);
                displayView.setListener(null);
                displayView.clearBanner();
                displayView = null;
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
                clicked = false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            bannerView = null;
        }
    }

    @Override
    public boolean doesNotifyOfReward() {return(true);}

    @Override
    public void onPrecacheLoaded(MWXBanner banner) {
        try {
            MWAdTrackMoPub.trackResponse(banner.getAdResponse());
            precacheInfo = MWAdTrackMoPub.getResponse(netID);

            if (!precachingBanners) {
                precacheInfo = null;
                return;
            }

            double price = getPrecachePrice();
            if (price <= 0.0) {
                precacheInfo = null;
                log("onPrecacheLoaded no price");
                return;
            }
            log("onPrecacheLoaded price=" + price);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onPrecacheFailed(MWXBanner banner) {
        log("onPrecacheFailed");

        precacheInfo = null;
        bannerErrors++;
        // With attempts 3, the fourth failure disables the adapter.
        if (bannerErrors > attempts) disableAdapter();

        if (enabled && precachingBanners) {
            // back off repeating the precache process on failure
            if (precacheFails < 15) precacheFails++;
            // The delay is (4 + failures) seconds: 5 s after the first failure, growing by one
            // second each time, up to 19 s once the count reaches 15.
            controller.getHandler().postDelayed(PrecacheTask, ((4 + precacheFails) * 1000));
        }
    }

    @Override
    public void onBannerLoaded(MWXBanner banner) {
        try {
            responseTime = System.currentTimeMillis() - requestStartTime;

            if (precachingBanners) {
                info = precacheInfo;
                precacheInfo = null;
            } else {
                MWAdTrackMoPub.trackResponse(banner.getAdResponse());
                info = MWAdTrackMoPub.getResponse(netID);
            }

            if (info != null && info.bidderName != null) {
                log("onBannerLoaded bidder=" + info.bidderName);
            } else {
                log("onBannerLoaded");
            }

            if (activeTier != null) activeTier.bannerLoaded(this);

            if (enabled) {
                if (precachingBanners) {
                    controller.getHandler().postDelayed(PrecacheTask, 5000);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onBannerFailed(MWXBanner banner) {
        try {
            log("onBannerFailed");
            responseTime = System.currentTimeMillis() - requestStartTime;

            precacheInfo = null;
            if (precacheView != null) {
                precacheView.setListener(null);
                precacheView = null;
            }

            bannerErrors++;
            if (bannerErrors > attempts) disableAdapter();

            if (activeTier != null) activeTier.bannerLoadFailed(this);

            if (enabled) {
                if (precachingBanners) {
                    controller.getHandler().postDelayed(PrecacheTask, 2000);
                }
            }
        } catch (Throwable t) {
            log("onBannerFailed catch");
            t.printStackTrace();
        }
    }

    @Override
    public void onBannerClicked(MWXBanner banner) {
        if (!clicked) controller.addSWClickEvent("banner", this);
        clicked = true;
        controller.setNoStartStop();
    }

    @Override
    public void onBannerExpanded(MWXBanner banner) {
        log("onBannerExpanded");
    }


    @Override
    public void onBannerCollapsed(MWXBanner banner)
    {
        log("onBannerCollapsed");
    }

    @Override
    public void onInterstitialShow(MWXInterstitial interstitial) {}

    @Override
    public void onInterstitialShown(MWXInterstitial interstitial) {}

    @Override
    public void onInterstitialLoaded(MWXInterstitial interstitial) {
        log("onInterstitialLoaded");

        try {
            adReceived = true;
            MWAdTrackMoPub.trackResponse(interstitial.getAdResponse());

            String imp = interstitial.getAdResponse().getCreativeId();
            if (imp != null && !imp.isEmpty()) {
                log("creativeId="+imp);
                adID = imp;
            }
        } catch (Throwable t) {t.printStackTrace();}

        info = MWAdTrackMoPub.getResponse(netID);

        if (interstitial.isBelowFloor()) {
            responseTime = System.currentTimeMillis() - requestStartTime;
            belowFloor = true;
            // The field is cleared before onInterstitialFailed runs, so the handed-off
            // interstitial is not cleaned up there. belowFloor also keeps a retain-old refresh
            // from adding a request event on that path.
            controller.belowFloorModule.handOffAd(this, interstitial, info);
            this.interstitial = null;
            onInterstitialFailed(interstitial);
        } else {
            if (refreshing) {
                swRefresh = true;
                refreshed = true;
                if (info != null && info.chargePrice != null) {
                    if (info.bidderName != null) {
                        log("refresh obtained new ad worth " + info.chargePrice + " from " + info.bidderName);
                    } else {
                        log("refresh obtained new ad worth " + info.chargePrice);
                    }
                } else {
                    log("refresh obtained new ad");
                }
                // Refresh results are marked as a request in progress before requestSuccess
                // reports them.
                requestInProgress = true;
            } else {
                refreshed = false;
            }
            refreshing = false;

            // The retained ad is released only after a replacement has loaded, and an interstitial
            // also gets its loss report.
            if (refreshInProgressRetainOld) {
                clearSavedState();
                refreshInProgressRetainOld = false;
            }

            requestSuccess();
        }
    }

    @Override
    public void onInterstitialFailed(MWXInterstitial interstitial) {
        if (refreshing) {
            swRefresh = true;
            if (!refreshInProgressRetainOld) log("refresh threw away ad with no replacement");
            requestInProgress = true;
        }

        refreshed = false;
        refreshing = false;
        if (refreshInProgressRetainOld) {
            log("refresh no new ad, restore old ad");
            // The failing object's listener is cleared so it reports nothing more once the saved
            // ad is back.
            if (interstitial != null) interstitial.setListener(null);
            restoreAdState();
            refreshInProgressRetainOld = false;
            controller.refreshBidderPrices();
            attempts--;
            requestInProgress = false;
            responseTime = System.currentTimeMillis() - requestStartTime;
            requestMsg = "NO_FILL";
            if (!belowFloor) {
                if (rewarded) {
                    controller.addSWRequestEvent(true, "rewarded", this);
                } else {
                    controller.addSWRequestEvent(true, "interstitial", this);
                }
            }
        } else {
            if (adReceived && !requestInProgress) {
                log("onInterstitialFailed not in progress");
                adReceived = false;
                if (this.interstitial != null) {
                    this.interstitial.setListener(null);
                    this.interstitial.cleanup();
                    this.interstitial = null;
                }
                adExpired();
                return;
            }
            adReceived = false;
            requestError();
        }
    }

    @Override
    public void onInterstitialClicked(MWXInterstitial interstitial)
    {
        reportClick();
    }

    @Override
    public void onInterstitialDismissed(MWXInterstitial interstitial) {
        adDismissed();
    }

    @Override
    public void onRewardableShow(MWXRewardable rewardable) {}

    @Override
    public void onRewardableShown(MWXRewardable rewardable) {}

    @Override
    public void onRewardableLoaded(MWXRewardable rewardable) {
        try {
            adReceived = true;
            MWAdTrackMoPub.trackResponse(rewardable.getAdResponse());

            String imp = rewardable.getAdResponse().getCreativeId();
            if (imp != null && !imp.isEmpty()) {
                log("creativeId="+imp);
                adID = imp;
            }

            info = MWAdTrackMoPub.getResponse(netID);
            if (refreshing) {
                swRefresh = true;
                refreshed = true;
                if (info != null && info.chargePrice != null) {
                    log("refresh obtained new ad worth " + info.chargePrice);
                } else {
                    log("refresh obtained new ad");
                }
                requestInProgress = true;
            } else {
                refreshed = false;
            }
            refreshing = false;

            if (refreshInProgressRetainOld) {
                clearSavedState();
                refreshInProgressRetainOld = false;
            }

        } catch (Throwable t) {t.printStackTrace();}
        requestSuccess();
    }

    @Override
    public void onRewardableFailed(MWXRewardable rewardable) {
        if (refreshing) {
            swRefresh = true;
            if (!refreshInProgressRetainOld) log("refresh threw away ad with no replacement");
            requestInProgress = true;
        }

        refreshed = false;
        refreshing = false;
        if (refreshInProgressRetainOld) {
            log("refresh no new ad, restore old ad");

            if (rewardedAd != null) {
                rewardedAd.setListener(null);
                rewardedAd = null;
            }
            restoreAdState();
            refreshInProgressRetainOld = false;
            controller.refreshBidderPrices();
            attempts--;
            requestInProgress = false;
            responseTime = System.currentTimeMillis() - requestStartTime;
            requestMsg = "NO_FILL";
            if (rewarded) {
                controller.addSWRequestEvent(true, "rewarded", this);
            } else {
                controller.addSWRequestEvent(true, "interstitial", this);
            }

        } else {
            if (adReceived && !requestInProgress) {
                log("onRewardableFailed not in progress");
                adReceived = false;
                rewardedAd = null;
                interstitial = null;
                adExpired();
                return;
            }
            adReceived = false;
            requestError();
        }
    }

    @Override
    public void onRewardableClicked(MWXRewardable rewardable) {
        reportClick();
    }

    @Override
    public void onRewardableDismissed(MWXRewardable rewardable) {
        adDismissed();
    }

    @Override
    public void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward) {
        if (reward.getType() != null) {
            adRewarded();
        }
    }

    @Override
    public void onInitializationComplete() {
        log("Unity ads init complete");
        UnityInitialized = true;

        sdkStartTime = UnitySdkStartTime;
        sdkInitTime = System.currentTimeMillis() - UnitySdkInitTime;
        controller.addSWSDKInitEvent(initInstance,null, "Unity",
                UnityAds.getVersion());
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        log("Unity ads initialization failed: " + message);

        // don't try Unity again
        sendUnityToken = 0;

        sdkStartTime = UnitySdkStartTime;
        sdkInitTime = System.currentTimeMillis() - UnitySdkInitTime;
        controller.addSWSDKInitEvent(initInstance,message, "Unity",
                UnityAds.getVersion());
    }
}
