/*
 * Connects the IronSource demand-only SDK to the controller's MWAdNetAdapter contract, with
 * optional Amazon bid requests whose results are handed to IronSource as network data. adapterInit
 * reads the config. startNet registers Amazon and creates the single static MWISMManager that
 * every instance of this adapter shares. request, display and getBanner forward to that manager,
 * which calls back into loadSuccess, loadError, bannerLoaded, bannerFailed, didClose, didReward,
 * didClick and impressionData. The latest ImpressionData is kept per instance and feeds pricing
 * and event fields until the next request, getBanner or clearBanner clears it.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.SDKUtilities;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class MWISMAdapter extends MWAdNetAdapter implements DTBAdCallback
{
    /**
     * One manager shared by all adapter instances and created lazily in startNet, so request,
     * display and getBanner depend on startNet having run first.
     */
    private static MWISMManager ISM;
    /**
     * Static, so pause and resume reach IronSource once across all instances; onPause and onResume
     * flip it and ignore repeated calls in the same direction.
     */
    private static boolean paused;

    private String appID;
    /**
     * Set by didReward when the reward arrives before the ad is dismissed, and consumed by
     * didClose so the reward is granted only after dismissal.
     */
    private boolean needReward;
    private String amazonApp;
    private String amazonSlot;
    /**
     * Cumulative count of Amazon bid failures, reset only in adapterInit; once it passes attempts,
     * the Amazon fields are cleared and requestAmazon stops issuing bids.
     */
    private int amazonFails;
    /**
     * Cumulative count of banner load failures; once it passes attempts, bannerFailed disables the
     * adapter.
     */
    private int bannerErrors;
    /**
     * Pending Amazon interstitial bid keyed by the IronSource ad unit name; while it is non-null,
     * requestAmazon issues no new bid, and request hands it to IronSource and clears it.
     */
    private JSONObject apsDataJson;
    ImpressionData impressionData;
    ISDemandOnlyBannerLayout bannerView;


	// get the config parameters and any initialization needed
	@Override
    public void adapterInit(JSONObject json) {
        netName = "ISM";
        // getString throws on a missing key and the throwable is swallowed, so appID stays null
        // and the check below marks the adapter unusable.
        try {
            appID = json.getString("appid");
        } catch (Throwable t) {}
        tdPlacementID = appID;

        if (appID == null) {
            unusable = true;
            controller.logConfigError("appid missing source="+sourceName);
            return;
        }

        // If amazonapp is missing, the throw skips reading amazonslot, so both stay null and
        // bidding is silently off with no error logged.
        try {
            amazonApp = json.getString("amazonapp");
            amazonSlot = json.getString("amazonslot");
        } catch (Throwable t) {}

        // The error fires only when exactly one field was read, for example amazonapp and
        // amazonslot both present in JSON but amazonslot failing; both fields are then cleared so
        // bidding is off.
        if ((amazonApp != null || amazonSlot != null) && (amazonApp == null || amazonSlot == null)) {
            controller.logConfigError("amazonApp and amazonSlot must both be configured");
            amazonApp = null;
            amazonSlot = null;
        }

        // The controller's Disable setting overrides any Amazon config.
        if (controller.isNetDisabled("Amazon")) {
            amazonApp = null;
            amazonSlot = null;
            log("Amazon bidding disabled by Disable param");
        }

        bannerErrors = 0;
        amazonFails = 0;
    }

    // ask adapter to not collect any user info
    @Override
    public void revokeConsent () {
        IronSource.setConsent(false);
    }

    // get adapter's SDK version
    @Override
    public String getSDKVersion () {
        return IronSourceUtils.getSDKVersion();
    }

    // start adapter's net SDK
    @Override
    public boolean startNet() {
        // Amazon is registered only when its app id survived adapterInit; the consent status
        // mirrors the controller's state and is set only when GDPR applies.
        if (amazonApp != null) {
            AdRegistration.getInstance(amazonApp, activity);
            if (controller.subjectToGDPR) {
                AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP);
                if (controller.consentObtained) {
                    AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
                } else {
                    AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_NO);
                }
            }
        }

        // The bid does not need the manager, so it can start before the manager exists;
        // requestAmazon returns early when Amazon is off.
        requestAmazon();
        // The first adapter to start creates the manager with its own appID; later instances reuse
        // it, so their appID plays no part in SDK init.
        if (ISM == null) {
            ISM = new MWISMManager(appID, controller);
        }

        return true;
    }

    @Override
    public double getRealPrice () {
        // Returns 0 when revenue or precision is absent. RATE or BID precision is scaled by 1000,
        // so a revenue of 0.0025 with precision BID gives 2.5; any other precision is returned
        // unscaled.
        double price = 0.0;

        if (impressionData == null || impressionData.getRevenue() == null) {
            return 0.0;
        }
        price = impressionData.getRevenue();
        if (impressionData.getPrecision() == null) {
            return 0.0;
        }

        String precision = impressionData.getPrecision();
        if (precision.equalsIgnoreCase("RATE") || precision.equalsIgnoreCase("BID")) {
            price *= 1000;
        }

        return price;
    }

    @Override
    public String getAdResponseInfo() {
        if (impressionData == null) {
            return null;
        }
        return impressionData.getAdNetwork();
    }

    /**
     * Price is added only when both revenue and precision exist, scaled like getRealPrice and
     * stored as a string; null or empty strings are skipped.
     */
    @Override
    public void addInfoToEvent (HashMap<String,Object> eventMap) {
        if (impressionData == null) {
            return;
        }

        if (impressionData.getAdNetwork() != null) {
            eventMap.put("network", impressionData.getAdNetwork());
        }
        if (impressionData.getRevenue() != null) {
            Double price = impressionData.getRevenue();
            if (impressionData.getPrecision() != null) {
                String precision = impressionData.getPrecision();
                if (precision.equalsIgnoreCase("RATE") || precision.equalsIgnoreCase("BID")) {
                    price *= 1000;
                }
                eventMap.put("price", String.valueOf(price));
            }
        }
        if (impressionData.getAb() != null && impressionData.getAb().length() > 0) {
            eventMap.put("isab", impressionData.getAb());
        }
        if (impressionData.getSegmentName() != null && impressionData.getSegmentName().length() > 0) {
            eventMap.put("issegment", impressionData.getSegmentName());
        }
        if (impressionData.getInstanceName() != null && impressionData.getInstanceName().length() > 0) {
            eventMap.put("isinstancename", impressionData.getInstanceName());
        }
        if (impressionData.getInstanceId() != null && impressionData.getInstanceId().length() > 0) {
            eventMap.put("isinstanceid", impressionData.getInstanceId());
        }
    }
    /**
     * Adds the same ImpressionData fields under irnsrc_ keys, plus the auction id, ad unit and
     * precision; revenue is not included here.
     */
    @Override
    public void addInfoToSWEvent (HashMap<String,Object> eventMap) {
        if (impressionData == null) {
            return;
        }
        if (impressionData.getAdNetwork() != null) {
            eventMap.put("irnsrc_ad_network", impressionData.getAdNetwork());
        }
        if (impressionData.getAb() != null && impressionData.getAb().length() > 0) {
            eventMap.put("irnsrc_ab", impressionData.getAb());
        }
        if (impressionData.getSegmentName() != null && impressionData.getSegmentName().length() > 0) {
            eventMap.put("irnsrc_segment_name", impressionData.getSegmentName());
        }
        if (impressionData.getInstanceName() != null && impressionData.getInstanceName().length() > 0) {
            eventMap.put("irnsrc_instance_name", impressionData.getInstanceName());
        }
        if (impressionData.getInstanceId() != null && impressionData.getInstanceId().length() > 0) {
            eventMap.put("irnsrc_instance_id", impressionData.getInstanceId());
        }
        if (impressionData.getAuctionId() != null && impressionData.getAuctionId().length() > 0) {
            eventMap.put("irnsrc_auction_id", impressionData.getAuctionId());
        }
        if (impressionData.getAdUnit() != null && impressionData.getAdUnit().length() > 0) {
            eventMap.put("irnsrc_ad_unit", impressionData.getAdUnit());
        }
        if (impressionData.getPrecision() != null && impressionData.getPrecision().length() > 0) {
            eventMap.put("irnsrc_precision", impressionData.getPrecision());
        }
    }

    /**
     * Issues no bid when Amazon is off, for rewarded ads, or while an interstitial bid is still
     * pending. The result arrives in onSuccess or onFailure on this object, and any exception is
     * swallowed.
     */
    private void requestAmazon() {
        try {
            if (amazonSlot == null) {
                return;
            }

            if (rewarded) {
                return;
            }

            if (apsDataJson != null) {
                return;
            }

            DTBAdRequest loader = new DTBAdRequest();

            String privacyString = controller.getCCPAPrivacyString();
            // The privacy string is passed only when it has the four characters of the US privacy
            // format.
            if (privacyString != null && privacyString.length() == 4) {
                try {
                    loader.putCustomTarget("us_privacy", privacyString);
                } catch (Throwable t) {
                    System.out.println(t.getMessage());
                }
            }

            if (banners) {
                DTBAdSize size;
                // The size follows the controller's tablet flag: 728x90 on tablets, otherwise
                // 320x50.
                if (MWAdNetController.tablet) {
                    log("TABLET");
                    size = new DTBAdSize(728, 90, amazonSlot);
                }
                else {
                    size = new DTBAdSize(320, 50, amazonSlot);
                }

                loader.setSizes(size);
            }
            else {
                loader.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlot));
            }

            loader.loadAd(this);
        }
        catch (Throwable t) {
        }
    }


    /**
     * With attempts at 2, the third failure clears the Amazon fields, so every later requestAmazon
     * returns at once.
     */
    @Override
    public void onFailure(AdError error) {
        log("Amazon onFailure: "+error.getMessage());
        amazonFails++;
        if (amazonFails > attempts) {
            log("Amazon disabled");
            amazonSlot = null;
            amazonApp = null;
        }
    }

    /**
     * A banner bid goes to IronSource at once, with the size of the first returned ad, and
     * apsDataJson is cleared. An interstitial bid is held in apsDataJson until request. Any
     * exception, such as an empty ad list, drops the bid.
     */
    @Override
    public void onSuccess(DTBAdResponse response) {
        log("Amazon onSuccess");
        try {
            JSONObject j;
            if (banners) {
                j = new JSONObject();
                j.put("bidInfo", SDKUtilities.getBidInfo(response));
                j.put("pricePointEncoded", SDKUtilities.getPricePoint(response));
                j.put("uuid", amazonSlot);
                j.put("width", response.getDTBAds().get(0).getWidth());
                j.put("height", response.getDTBAds().get(0).getHeight());
                apsDataJson = new JSONObject();
                apsDataJson.put(IronSource.AD_UNIT.BANNER.toString(), j);

                IronSource.setNetworkData("APS", apsDataJson);
                apsDataJson = null;
            }
            else {
                j = new JSONObject();
                j.put("bidInfo", SDKUtilities.getBidInfo(response));
                j.put("pricePointEncoded", SDKUtilities.getPricePoint(response));
                j.put("uuid", amazonSlot);
                apsDataJson = new JSONObject();
                apsDataJson.put(IronSource.AD_UNIT.INTERSTITIAL.toString(),j);
            }
        }
        catch (Throwable t) {
        }
    }

    // return whether ad is ready to display (or play)
    @Override
    public boolean isAdReady () {
        // Readiness is asked of the SDK by this adapter's netID, using the call that matches the
        // ad type.
        if (rewarded) {
            return IronSource.isISDemandOnlyRewardedVideoAvailable(netID);
        }
        else {
            return IronSource.isISDemandOnlyInterstitialReady(netID);
        }
    }


    // request an ad
    @Override
    public boolean request() {
        // Cleared so that impression data from an earlier ad cannot price or describe the new one.
        impressionData = null;

        if (rewarded) {
            ISM.requestRewarded(this);
        }
        else {
            // The pending Amazon bid is set before the load starts so that the load can use it; it
            // is consumed once.
            if (apsDataJson != null) {
                IronSource.setNetworkData("APS", apsDataJson);
                apsDataJson = null;
            }
            ISM.requestInterstitial(this);
        }

        return true;
    }


    // display ad (or play)
    @Override
    public boolean display () {
        log("display");
        // Reset so that a deferred reward from an earlier show cannot carry over into this one.
        needReward = false;
        controller.setNoStartStop();

        if (rewarded) {
            return ISM.displayRewarded(this);
        }
        else {
            return ISM.displayInterstitial(this);
        }
    }


    // return View for the banner
    @Override
    public View getBannerView() {
        // Each call records the display time used by the base class.
        displayTime = System.currentTimeMillis();
        return bannerView;
    }


    // get a banner ad to display
    @Override
    public boolean getBanner(Activity activity) {
        try {
            log("getBanner");
            controller.setBannerRefreshTime(99999);

            impressionData = null;
            // The outcome arrives later through bannerLoaded or bannerFailed, called by the
            // manager.
            ISM.requestBanner(this);

            return true;
        }
        catch (Throwable t) {
            log("Exception in getBanner");
            t.printStackTrace();
            return false;
        }
    }


    // clear out the banner
    @Override
    public void clearBanner() {
        try {
            log("clearBanner");
            impressionData = null;
            // Only acts when a view is held: it detaches the view from its parent, then has the
            // manager free the shared layout so the next getBanner creates a new one.
            if (bannerView != null) {
                ViewGroup vg = (ViewGroup) bannerView.getParent();
                if (vg != null) {
                    vg.removeView(bannerView);
                }

                bannerView = null;
                dismissTime = System.currentTimeMillis();
                clicked = false;
                ISM.destroyBanner();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            bannerView = null;
        }
    }


    /**
     * The view is always stored, but the tier is told and the view made visible only when a tier
     * is active.
     */
    protected void bannerLoaded(ISDemandOnlyBannerLayout bannerView) {
        this.bannerView = bannerView;
        if (activeTier != null) {
            activeTier.bannerLoaded(this);

            bannerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * With attempts at 3, the fourth failure disables the adapter; before that, a fresh Amazon
     * banner bid is requested for the retry. The active tier is notified in both cases.
     */
    protected void bannerFailed() {
        bannerErrors++;
        if (bannerErrors > attempts) {
            disableAdapter();
        }
        else {
            requestAmazon();
        }

        if (activeTier != null) {
            activeTier.bannerLoadFailed(this);
        }
    }


    @Override
    public void onResume() {
        if (!paused) {
            return;
        }
        paused = false;
        try {
            IronSource.onResume(activity);
        } catch (Throwable t) {}
    }


    @Override
    public void onPause() {
        if (paused) {
            return;
        }
        paused = true;
        try {
            IronSource.onPause(activity);
        } catch (Throwable t) {}
    }


    protected void loadSuccess () {
        requestSuccess();
    }


    protected void loadError () {
        requestError();
    }


    /**
     * The event type comes from banners first and then rewarded, so a banner adapter always
     * reports "banner".
     */
    protected void displayFail (String errString) {
        if (banners) {
            controller.addSWDisplayErrorEvent("banner", this, errString);
        }
        else {
            if (rewarded) {
                controller.addSWDisplayErrorEvent("rewarded", this, errString);
            }
            else {
                controller.addSWDisplayErrorEvent("interstitial", this, errString);
            }
        }
    }


    /**
     * Dismissal is reported before the reward, so a reward that arrived during the show is granted
     * after adDismissed.
     */
    protected void didClose () {
        if (impressionData != null && impressionData.getAdNetwork() != null) {
            log("didClose "+impressionData.getAdNetwork());
        }

        adDismissed();
        if (rewarded && needReward) {
            adRewarded();
            needReward = false;
        }
    }


    protected void didClick () {
        reportClick();
    }


    /**
     * If the close already came, the reward is granted now; otherwise it is deferred to didClose
     * through needReward.
     */
    protected void didReward () {
        if (dismissed) {
            adRewarded();
        }
        else {
            needReward = true;
        }
    }


    /**
     * For banners, the impression itself counts as the display, so display and impression events
     * are logged here and the next Amazon bid is requested. Interstitial and rewarded impressions
     * only store the data.
     */
    protected void impressionData (ImpressionData impressionData) {
        impressionData.toString();
        log("impressionData: "+impressionData.toString());

        this.impressionData = impressionData;

        if (banners) {
            controller.adDisplayEvent(this);
            controller.addSWImpressionEvent("banner", this);

            requestAmazon();
        }
    }


    // does the adapter get rewarded for playing a vid ad
    @Override
    public boolean doesNotifyOfReward() {
        return true;
    }


    // return true if you must use adapter SDK to monitor for deadman
    @Override
    public boolean preemptDeadman() {
        return true;
    }


    // return true if adapter supports banners
    @Override
    public boolean supportsBanners() {
        return true;
    }

}
