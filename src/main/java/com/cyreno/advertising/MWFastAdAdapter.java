/*
 * Adapts an MWXInterstitial client to the MWAdNetAdapter base: it reads configuration, builds a
 * load request with slot and privacy options, and reports outcomes to the controller through the
 * listener callbacks. request() clears per-request state and calls finishRequest(), which replaces
 * any earlier interstitial and starts loading. onInterstitialLoaded stores the response info that
 * the pricing and event methods read, and display() shows the ad on the main thread. onResume
 * discards a stale ad or reloads after a long pause, using the shared fields adTime, pauseTime,
 * adReceived and requestInProgress.
 */
package com.cyreno.advertising;

import android.os.Looper;

import com.cyreno.mwes.MWESController;
import com.cyreno.mwx2.MWXInterstitial;
import com.cyreno.mwx2.MWXInterstitialListener;
import com.cyreno.mwx2.MWXSettings;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MWFastAdAdapter extends MWAdNetAdapter implements MWXInterstitialListener {

    /**
     * Replaced on each request and set to null after dismissal or expiry; isAdReady() treats null
     * as not ready.
     */
    private MWXInterstitial interstitial;
    /**
     * Wall-clock milliseconds when the last ad loaded; zero means no loaded ad is waiting, which
     * turns off the one-hour expiry check in onResume.
     */
    private long adTime;
    /**
     * Milliseconds of the last onPause; onResume resets it to zero on most paths.
     */
    private long pauseTime;
    /**
     * Lets onInterstitialFailed ignore a failure that arrives after a successful load when no
     * request is running.
     */
    private boolean adReceived;
    /**
     * Becomes part of the ad server URL in finishRequest(); null marks the adapter unusable.
     */
    private String primaryHost;

    @Override
    public void adapterInit(JSONObject jsonObj) {

        netName = "MWX2";
        tdPlacementID = netID;

        try {
            // getString throws when the key is missing, so the catch turns a missing key into
            // null.
            primaryHost = jsonObj.getString("primaryhost");
        } catch (Throwable ignore) {
            primaryHost = null;
        }
        if (primaryHost == null) {
            controller.logConfigError("Source="+sourceName+", primaryhost missing");
            unusable = true;
        }

        // A wrong length is only logged; unlike a missing host it does not set unusable.
        if (netID.length() != 36) {
            controller.logConfigError("Source="+sourceName+", netid should be 36 characters");
        }
    }

    @Override
    public boolean startNet() { return true; }

    @Override
    public String bidderName() {
        // Gives the bidder only while an ad is ready; otherwise it returns an empty string, never
        // null.
        if (isAdReady() && info != null && info.bidderName != null) {
            return info.bidderName;
        }

        return "";
    }

    @Override
    public void addInfoToSWEvent(HashMap<String, Object> params) {

        if (info != null) {
            // A zero id counts as absent and is not added.
            if (info.partnerID != 0) {
                params.put("mwx_did", info.partnerID);
            }
            if (info.campaignID != 0) {
                params.put("mwx_cid", info.campaignID);
            }
        }
    }

    @Override
    public void addInfoToEvent(HashMap<String, Object> params) {
        if (info == null) {
            return;
        }

        // Each field is added only when non-null, so absent values never appear as keys.
        if (info.adDomain != null) {
            params.put("advertiser", info.adDomain);
        }
        if (info.bidderName != null) {
            params.put("bidder", info.bidderName);
        }
        if (info.bidPrice != null) {
            params.put("bid", info.bidPrice);
        }
        if (info.chargePrice != null) {
            params.put("price", info.chargePrice);
        }
        if (info.adType != null) {
            params.put("adtype", info.adType);
        }
    }

    @Override
    public String getAdResponseInfo() {
        if (info == null) {
            return null;
        }
        return info.toString();
    }

    @Override
    public double getRealPrice() {
        // Parses the charge price whether or not an ad is ready; for example "1.25" gives 1.25,
        // while text that fails to parse gives 0.
        double priceVal = 0;

        if (info == null) {
            return 0;
        }
        if (info.chargePrice == null) {
            return 0;
        }

        try {
            priceVal = Double.parseDouble(info.chargePrice);
        } catch (Throwable ignore) {
            priceVal = 0;
        }

        return priceVal;
    }

    @Override
    public double getAdPrice() {
        // Unlike getRealPrice, this falls back to the base price when there is no info or charge
        // price, returns 0 when info exists but no ad is ready, and uses the base price if parsing
        // fails.
        double priceVal = 0;

        if (info == null) {
            return super.getAdPrice();
        }
        if (info.chargePrice == null) {
            return super.getAdPrice();
        }

        if (!isAdReady()) {
            return 0;
        }

        try {
            priceVal = Double.parseDouble(info.chargePrice);
        } catch (Throwable ignore) {
            priceVal = super.getAdPrice();
        }

        return priceVal;
    }

    private void finishRequest() {
        HashMap<String, String> options = null;

        options = new HashMap<String, String>();
        options.put("fca", "1");
        // The slot is the next ad to be shown: with 3 ads shown, mwadslot is "4".
        options.put("mwadslot", String.valueOf(controller.getAdsShown() + 1));

        if (controller.subjectToGDPR) {
            options.put("gdpr", "1");
        } else {
            options.put("gdpr", "0");
        }
        if (controller.consentObtained) {
            options.put("consent", "1");
        } else {
            options.put("consent", "0");
        }
        String str = controller.getCCPAPrivacyString();
        // The CCPA string is passed only when it is exactly four characters long.
        if (str != null && str.length() == 4) {
            options.put("us_privacy", str);
        }
        // Converts milliseconds to seconds, so 1500000 ms becomes "1500".
        long timeVal = TimeUnit.MILLISECONDS.toSeconds(controller.consentDate);
        options.put("consentdate", String.valueOf(timeVal));

        options.put("mwbidprice", "0.01");

        // The previous interstitial is cleaned up before the new one replaces the reference.
        if (interstitial != null) {
            interstitial.cleanup();
        }

        MWXSettings.countryISOCode = MWESController.getCountryISOCode(activity);
        interstitial = MWXInterstitial.getInterstitial(activity, netID, options);
        interstitial.unityActivity = activity;
        interstitial.setListener(this);
        interstitial.setHostname("https://" + primaryHost + "/ads/adserver/m/ad");

        interstitial.FCA = true;
        interstitial.fcaStartTime = MWAdNetController.startTime;

        // loadAd() runs directly on the main thread; other threads go through the activity.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            interstitial.loadAd();
        } else {
            interstitial.loadAdFromActivity(activity);
        }
    }

    @Override
    public boolean request() {
        // info is cleared so pricing and event data from the previous response are not used until
        // a new load fills it.
        adTime = 0;
        MWXSettings.mwid = MWESController.getMWID();
        MWXSettings.tcfString = controller.tcfString;
        adReceived = false;
        info = null;

        finishRequest();

        // Always returns true; success or failure arrives later through the listener callbacks.
        return true;
    }

    @Override
    public boolean preemptDeadman() {
        return true;
    }

    @Override
    public void onPause() {
        pauseTime = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        try {
            // Returns without clearing pauseTime while a request is running.
            if (requestInProgress) {
                return;
            }
            // A loaded ad older than 3600000 ms (one hour) is dropped, and its listener is
            // detached first so the old object stops calling back into this adapter before
            // preRequest starts a new load.
            if (adTime != 0 && isAdReady()) {
                long waitTime = System.currentTimeMillis() - adTime;
                if (waitTime > 3600000) {
                    log("FCA ad expired, get new one");
                    if (interstitial != null) {
                        interstitial.setListener(null);
                        interstitial.cleanup();
                        interstitial = null;
                    }
                    requestInProgress = false;
                    preRequest(null);
                }

                pauseTime = 0;
                return;
            } else if (pauseTime != 0) {
                long waitTime = System.currentTimeMillis() - pauseTime;
                if (waitTime > 3600000) {
                    log("FCA return from background");
                    if (interstitial != null) {
                        interstitial.setListener(null);
                        interstitial.cleanup();
                        interstitial = null;
                    }
                    requestInProgress = false;
                    preRequest(null);

                    pauseTime = 0;
                    return;
                }
            }
        } catch (Throwable t) {
            // Exceptions are only printed, and pauseTime is still cleared below.
            t.printStackTrace();
        }

        pauseTime = 0;
    }

    @Override
    public boolean isAdReady() {
        if (interstitial == null) {
            return false;
        }

        // An exception from the network object counts as not ready.
        try {
            return interstitial.isAdReady();
        } catch (Throwable ignore) {
            return false;
        }
    }

    private void mainDisplay() {
        interstitial.showAd();
    }

    @Override
    public boolean display() {
        log("display()");

        if (!isAdReady()) {
            return false;
        }

        // Clearing adTime keeps onResume's expiry check from replacing an ad that is being shown.
        adTime = 0;
        controller.setNoStartStop();
        controller.silenceForDSP(netName, null);

        // showAd() is called on the main thread, directly or posted through runOnUiThread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            mainDisplay();
        } else {
            log("switching to main thread for display");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainDisplay();
                }
            });
        }

        // True means the show was started or scheduled, not that it has appeared.
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Callbacks
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onInterstitialLoaded(MWXInterstitial view) {
        try {
            // Measured from requestStartTime, which is kept by the base adapter.
            responseTime = System.currentTimeMillis() - requestStartTime;
            adReceived = true;
            adTime = System.currentTimeMillis();

            // The response is recorded first, then its parsed info is read back by netID.
            MWAdTrackMoPub.trackResponse(view.getAdResponse());
            info = MWAdTrackMoPub.getResponse(netID);

            // adID is overwritten only by a non-empty creative id.
            String creativeId = view.getAdResponse().getCreativeId();
            if (creativeId != null && !creativeId.isEmpty()) {
                adID = creativeId;
            }

            controller.addSWRequestEvent(false, "interstitial", this);
            requestInProgress = false;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //Called if we failed to load an ad or if there was no fill
    @Override
    public void onInterstitialFailed(MWXInterstitial view) {
        try {
            // A failure after a successful load, with no request running, only resets adReceived
            // and logs no NO_FILL event.
            if (adReceived && !requestInProgress) {
                log("onInterstitialFailed not in progress");
                adReceived = false;
                return;
            }

            responseTime = System.currentTimeMillis() - requestStartTime;
            adTime = 0;
            requestInProgress = false;

            responseTime = System.currentTimeMillis() - requestStartTime;
            requestMsg = "NO_FILL";

            // The first argument is true on this failure path and false on the load path.
            controller.addSWRequestEvent(true, "interstitial", this);

            adReceived = false;
            requestInProgress = false;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onInterstitialShow(MWXInterstitial view) {
    }

    @Override
    public void onInterstitialShown(MWXInterstitial view) {
    }

    @Override
    public void onInterstitialClicked(MWXInterstitial view) {
        // Clicks are forwarded to the base adapter's reporting.
        reportClick();
    }

    @Override
    public void onInterstitialDismissed(MWXInterstitial view) {
        // Dropping the reference makes isAdReady() return false until the next request.
        adDismissed();
        interstitial = null;
    }

    @Override
    public String getSDKVersion() {
        // The version string is fixed here and not read from the network client.
        return "7.0.2.34";
    }
}
