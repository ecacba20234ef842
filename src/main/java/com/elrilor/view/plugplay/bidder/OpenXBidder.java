/*
 * Requests one bid through an AdLoadManager, optionally bounds the wait with a client timeout, and
 * turns the returned creative into a BidderResponse for the registered BidderResponseHandler.
 * sendRequest reads domain, ad unit, timeout, ad server type and size from the constructor's
 * dictionary and calls load, which builds an AdIdentifier, UserParameters and OXAdRequest, starts
 * the manager and arms a ClientTimeoutTask. The manager answers through adReadyForDisplay or
 * failedToLoadAd. The inProgress flag is shared by load, the timeout callback and both callbacks:
 * it blocks overlapping loads, and whichever of timeout or response clears it first decides what
 * is reported. Bid outcome tracking calls for no-fill, timeout and priced results go back through
 * the same manager.
 */
package com.elrilor.view.plugplay.bidder;

import android.text.TextUtils;
import android.util.Base64;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.loading.AdLoadManager;
import com.elrilor.view.plugplay.loading.AdLoadManagerListener;
import com.elrilor.view.plugplay.models.AdConfiguration;
import com.elrilor.view.plugplay.models.AdForms;
import com.elrilor.view.plugplay.models.AdIdentifier;
import com.elrilor.view.plugplay.models.CreativeModel;
import com.elrilor.view.plugplay.models.OXAdRequest;
import com.elrilor.view.plugplay.models.TrackingEvent_NEW;
import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.elrilor.view.plugplay.networking.parameters.BidOutcomeParameterBuilder;
import com.elrilor.view.plugplay.networking.parameters.UserParameters;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.elrilor.view.plugplay.utils.helpers.ClientTimeoutTask;
import com.elrilor.view.plugplay.utils.helpers.ClientTimeoutTriggered;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class OpenXBidder extends Bidder implements AdLoadManagerListener {

    private static String TAG = "OpenXBidder";

    private AdLoadManager adLoadManager;
    private String adHTML;
    private int adWidth;
    private int adHeight;
    private ClientTimeoutTask clientTimeoutTask;
    private int roundedPubRev;
    private boolean inProgress = false;
    private CreativeModel model;
    private BidderResponseHandler bidderResponseHandler;
    private HashMap<String, Object> mDictionary;

    public OpenXBidder(HashMap<String, Object> dictionary, BidderResponseHandler responseHandler) {
        super(dictionary);

        // Without a handler the dictionary is also left unset, so a later sendRequest only logs a
        // warning and never loads.
        if (responseHandler == null) {
            BFALogger.warn(TAG, "Please specify a BidderResponseHandler!");
        } else {
            bidderResponseHandler = responseHandler;
            mDictionary = dictionary;
        }
    }

    @Override
    public void sendRequest(AdCallParams adCallParameters) {
        if (mDictionary != null) {
            bidderDomain = (String) mDictionary.get("domain");
            bidderAdUnit = (String) mDictionary.get("adUnit");
            clientTimeout = (Integer) mDictionary.get("clientTimeout");
            // adServer has to be assigned before load, because load hands it to AdIdentifier and
            // getBidderAdHtml later switches on it.
            adServer = (BFAConfiguration.AdUnitIdentifierType) mDictionary.get("adServer");
            adSize = (String)mDictionary.get("adsize");

            load(bidderDomain, bidderAdUnit, clientTimeout, adCallParameters);
        } else {
            BFALogger.warn(TAG, "Please specify the bidder details(domain, adunit & clientimeout!");
        }
    }

    public void load(String inDomain, String inAdUnit, int inClientTimeout, AdCallParams adCallParameters) {

        UserParameters up = null;

        // A second load while one is pending is ignored rather than queued; the flag is cleared by
        // a response, a failure, the timeout callback or destroy.
        if (inProgress) {
            BFALogger.info(TAG, "Bid Attempt already in progress. Please try again later.");
        } else {
            inProgress = true;
            // Stops the timer of an earlier attempt so it cannot fire into this one and report a
            // timeout for the wrong request.
            if (this.clientTimeoutTask != null) {
                this.clientTimeoutTask.destroy();
            }
            try {
                adLoadManager = new AdLoadManager(this);
            } catch (AdError error) {
                error.printStackTrace();
                BFALogger.warn(TAG, "Failed to start ad request: " + error.getMessage());
                // inProgress is already true here, so failedToLoadAd reports the error to the
                // handler and clears the flag for the next attempt.
                this.failedToLoadAd(error);
                return;
            }

            AdIdentifier adIdentifier = null;
            try {
                adIdentifier = new AdIdentifier(adServer);
            } catch (AdError error) {
                error.printStackTrace();
                BFALogger.warn(TAG, "Failed to create AdIdentifier: " + error.getMessage());
                this.failedToLoadAd(error);
                return;
            }

            if (adIdentifier != null) {
                adIdentifier.domain = inDomain;
                adIdentifier.id = inAdUnit;

                up = new UserParameters();

                try {
                    if (adCallParameters != null) {
                        up.setBidderLiteOpenRTBParameters(adCallParameters);
                    }else{
                        // With no caller parameters an empty AdCallParams is used; a JSON failure
                        // while copying them is only logged and the request still goes out.
                        adCallParameters = new AdCallParams();
                        up.setBidderLiteOpenRTBParameters(adCallParameters);
                    }

                } catch (JSONException e) {
                    BFALogger.info(TAG, "Error in setting ORTB fields passed from pubs");
                    e.printStackTrace();
                }
                Hashtable<String, String> params = new Hashtable<String, String>();

                // The size is sent under the "aus" key only when the dictionary supplied one.
                if(adSize != null) {
                    params.put("aus", adSize);
                }
                up.setParameters(params);

            }

            OXAdRequest request = null;
            try {
                request = new OXAdRequest(adIdentifier, up, AdConfiguration.LoadType.ViewType);
            }
            catch (AdError error) {
                error.printStackTrace();
                BFALogger.warn(TAG, "Failed to create OXAdRequest: " + error.getMessage());
                this.failedToLoadAd(error);
                return;
            }
            // The request must sit on the manager's configuration before load() is called, since
            // load() works from that configuration.
            this.adLoadManager.adConfiguration.request = request;

            this.adLoadManager.load();

            // A zero or negative timeout schedules no timer, so the attempt waits for the
            // manager's callback alone.
            if (inClientTimeout > 0) {
                this.clientTimeoutTask = new ClientTimeoutTask(new ClientTimeoutTriggered() {
                    @Override
                    public void handleRefresh() {
                        // Firing after a response has already cleared inProgress does nothing;
                        // firing first tells the handler and clears the flag, so a late response
                        // is logged as a Timeout outcome instead of being delivered.
                        if (inProgress) {
                            BFALogger.info(TAG, "Did not receive bid before Client Timeout");
                            if (bidderResponseHandler != null) {
                                bidderResponseHandler.onFailedRequestWithTimeout("Did not receive bid before Client Timeout ");
                            }
                            inProgress = false;
                        }
                    }
                });
                this.clientTimeoutTask.scheduleRefreshTask(inClientTimeout);
            }
        }

    }

    @Override
    public int getRoundedBidValue() {
        return this.roundedPubRev;

    }

    @Override
    public String getBidderAdHtml() {

        String str = adHTML;

        // For the DFP ad server the markup is returned unchanged; for any other value the helper
        // scripts are prepended in a head block, e.g. "<div>ad</div>" becomes "<head>" + scripts +
        // "</head><div>ad</div>".
        switch(adServer) {
            case DFP:
                break;
            default:
                str = "<head>" + this.injectMopubFinishedScheme() + "</head>" + adHTML;
                break;
        }

        return str;
    }

    @Override
    public int getBidderAdWidth() {
        return this.adWidth;
    }

    @Override
    public int getBidderAdHeight() {
        return this.adHeight;
    }

    /**
     * The scripts define a finish function that, after a zero-delay timeout, navigates
     * window.location to a custom-scheme URL; close and appear hooks that forward only when the
     * page defines the matching helper; a load handler that gives every link target _blank; and
     * window.onload set to the finish function unless the page sets htmlWillCallFinishLoad truthy.
     */
    private String injectMopubFinishedScheme() {
        String injectionScripts = " <script type=\"text/javascript\">\n" +
                "         function mopubFinishLoad()\n" +
                "         { setTimeout( function() { window.location = 'mopub://finishLoad' }, 0 ); }\n" +
                "         </script>\n" +
                "\n" +
                "         <script type=\"text/javascript\"> function webviewDidClose(){ if (typeof webviewDidCloseHelper == 'function') { webviewDidCloseHelper(); } } function webviewDidAppear(){  if(typeof webviewDidAppearHelper == 'function') { webviewDidAppearHelper(); } } window.addEventListener(\"load\", function() { var links = document.getElementsByTagName('a'); for(var i=0; i < links.length; i++) { links[i].setAttribute('target','_blank'); } }, false);\n" +
                "         </script>\n" +
                "\n" +
                "        <script type=\"text/javascript\"> if (typeof htmlWillCallFinishLoad == \"undefined\" || !htmlWillCallFinishLoad) { if(typeof mopubFinishLoad == 'function') { window.onload = mopubFinishLoad; } }\n" +
                "        </script>";

        return injectionScripts;
    }

    @Override
    public String getBidderImpressionUrl() {
        String impURL = getUrl(transactionURL, "ri");
        return impURL;
    }

    @Override
    public String getBidderClickUrl() {
        String clickURL = getUrl(transactionURL, "rc");
        return clickURL;
    }

    /**
     * Every "{rtype}" placeholder is replaced, e.g. "...?t={rtype}" with "ri" gives "...?t=ri"; a
     * null or empty transaction URL yields null.
     */
    private String getUrl(String inTranURL, String rtype) {
        String impUrl = null;
        if (!TextUtils.isEmpty(inTranURL)) {
            impUrl = inTranURL.replace("{rtype}", rtype);
        }
        return impUrl;
    }

    @Override
    public boolean isMRAID() {
        // Matches a script tag whose src is exactly mraid.js wrapped in the same quote on both
        // sides (the \1 backreference), followed by its closing tag, ignoring case; src='mraid.js'
        // matches, but "mraid.js' or "/js/mraid.js" do not.
        Pattern patter = Pattern.compile("<script\\s+[^>]*\\bsrc\\s*=\\s*([\\\"\\'])mraid\\.js\\1[^>]*>\\s*</script>\\n*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = patter.matcher(getBidderAdHtml());
        return matcher.find();
    }


    /**
     * Clears the stored bid and the inProgress flag and stops the timer, so after this the object
     * accepts a new load.
     */
    private void nullifyResponse() {
        this.bidderDelta = 0;
        this.roundedPubRev = 0;
        this.impressionURL = null;
        this.adHTML = null;
        this.clientTimeout = 0;
        this.transactionState = null;
        this.inProgress = false;
        this.adWidth = 0;
        this.adHeight = 0;
        if (this.clientTimeoutTask != null)
            this.clientTimeoutTask.destroy();
    }

    public void destroy() {
        nullifyResponse();
        if (this.adLoadManager != null) {
            this.adLoadManager.destroy();
        }
    }

    @Override
    public void adReadyForDisplay(AdForms adForms) {

        // Only the first entry of the pod is read.
        model = adForms.pod.get(0).model;

        if (model == null) {
            this.bidderResponseHandler.onFailedBidResponse("Bad server response - [No JSON Dict in response!]");
            this.inProgress = false;
            return;
        }

        // Parsed before the checks so every no-fill tracking call below carries the delta.
        this.bidderDelta = Long.parseLong(model.creativeData.get("bidderDelta"));

        String strPreBidValue = model.creativeData.get("revenue");
        // An empty revenue value is recorded as a no-fill with price "0"; in this branch only the
        // tracking call is made.
        if (TextUtils.isEmpty(strPreBidValue)) {
            this.adLoadManager.registerAndCallBidOutcomeTrackingCall(model, this.bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, "0", this.bidderDelta, this.clientTimeout);
            this.inProgress = false;
            return;
        }

        this.roundedPubRev = Integer.parseInt(strPreBidValue);
        // A negative bid, e.g. "-1", is recorded as a no-fill with the raw value as price.
        if (this.roundedPubRev < 0) {
            this.adLoadManager.registerAndCallBidOutcomeTrackingCall(model, this.bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, strPreBidValue, this.bidderDelta, this.clientTimeout);
            this.inProgress = false;
            return;
        }

        //Get Impression URL
        impressionURL = (model.trackingURLs.get(TrackingEvent_NEW.Events.Impression) != null
                && !model.trackingURLs.get(TrackingEvent_NEW.Events.Impression).isEmpty())
                ? model.trackingURLs.get(TrackingEvent_NEW.Events.Impression).get(0)
                : null;
        // A creative without a first impression tracking URL is reported to the handler as a
        // failed bid and tracked as a no-fill.
        if (TextUtils.isEmpty(impressionURL)) {
            this.bidderResponseHandler.onFailedBidResponse("No Impression URL on creative!");
            this.adLoadManager.registerAndCallBidOutcomeTrackingCall(model, this.bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, strPreBidValue, this.bidderDelta, this.clientTimeout);
            this.inProgress = false;
            return;
        }

        //Get HTML
        adHTML = model.creativeData.get("html");
        // Empty markup, and in the two checks below a width or height of zero or less, end the
        // attempt as a no-fill with the parsed price.
        if (TextUtils.isEmpty(adHTML)) {
            this.adLoadManager.registerAndCallBidOutcomeTrackingCall(model, this.bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, strPreBidValue, this.bidderDelta, this.clientTimeout);
            this.inProgress = false;
            return;
        }

        //Get Width and Height
        adWidth = model.width;
        if (this.adWidth <= 0) {
            this.adLoadManager.registerAndCallBidOutcomeTrackingCall(model, this.bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, strPreBidValue, this.bidderDelta, this.clientTimeout);
            this.inProgress = false;
            return;
        }

        adHeight = model.height;
        if (this.adHeight <= 0) {
            this.adLoadManager.registerAndCallBidOutcomeTrackingCall(model, this.bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.NoFill, strPreBidValue, this.bidderDelta, this.clientTimeout);
            this.inProgress = false;
            return;
        }

        //Get Client Timeout from Response
        String tempTimeout = model.creativeData.get("clientTimeout");
        // A timeout sent in the response overrides the configured one and is what the
        // BidderResponse and tracking calls carry.
        this.clientTimeout = TextUtils.isEmpty(tempTimeout) ? this.clientTimeout : Integer.parseInt(tempTimeout);

        this.transactionState = model.creativeData.get("transactionState");

        this.transactionURL = model.creativeData.get("transactionURL");

        // A cleared flag at this point means the client timeout callback (or destroy) ran first,
        // so the bid is only tracked as a Timeout and not delivered.
        if (!this.inProgress) {
            BFALogger.info(TAG, "Client timed out.");
            this.adLoadManager.registerAndCallBidOutcomeTrackingCall(model, this.bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.Timeout, strPreBidValue, this.bidderDelta, this.clientTimeout);
            return;
        }

        // Cleared before the handler is called so the handler may start the next load straight
        // away.
        this.inProgress = false;

        BidderResponse responseToSend = new BidderResponse();
        BidderResponseContainer container = new BidderResponseContainer();

        //Fill out the Bidder Response
        responseToSend.clientTimeout = clientTimeout;
        responseToSend.currentTransactionState = transactionState;
        responseToSend.bidderDeltaAfterResponse = bidderDelta;

        //Fill out the bidder response container
        container.preBidValue = roundedPubRev;
        container.cacheKey = transactionState;
        container.adHTML = getBidderAdHtml();
        container.width = getBidderAdWidth();
        container.height = getBidderAdHeight();
        container.impressionURL = getBidderImpressionUrl();
        container.clickURL = getBidderClickUrl();
        container.isMRAID = isMRAID();
        // Example: a bid value of 150 and cache key "abc" give the keywords
        // "m_ox:150,m_cache_key:abc".
        container.keywords = String.format("m_ox:%s,m_cache_key:%s", container.preBidValue, container.cacheKey);
        container.createdOn = System.currentTimeMillis();
        container.impressed = false;
        container.clicked = false;
        String queryParams = model.creativeData.get("queryparams");
        // The query string is passed as unpadded, unwrapped Base64 of its UTF-8 bytes, or null
        // when absent.
        container.acjArgs = queryParams != null ? getEncodedPostData(queryParams) : null;
        // The response gives the interval in milliseconds; integer division turns "30000" into 30
        // seconds and "1500" into 1.
        container.refreshIntervalInSecs = model.creativeData.get("refreshInterval") != null
                ? Integer.parseInt(model.creativeData.get("refreshInterval")) / 1000
                : BFAConfiguration.default_refresh_interval;

        //Add container to response
        responseToSend.bidderResponseContainer = container;

        // The handler receives the bid before the PriceDetermined outcome is tracked.
        this.bidderResponseHandler.onSuccessfulBidResponse(responseToSend);

        BFALogger.info(TAG, "Bid Received");

        //Fire the bid outcome tracking event 'PriceDetermined'
        this.adLoadManager.registerAndCallBidOutcomeTrackingCall(model, this.bidderDomain, BidOutcomeParameterBuilder.BidOutcomeResult.PriceDetermined, strPreBidValue, this.bidderDelta, this.clientTimeout);


    }

    private String getEncodedPostData(String postData) {

        // Stays null only if UTF-8 encoding is reported as unsupported.
        String ret = null;
        try {
            ret = Base64.encodeToString(postData.getBytes("utf-8"), Base64.NO_PADDING | Base64.NO_WRAP);
        }catch (UnsupportedEncodingException e) {
            BFALogger.warn(TAG, "error in encoding acj post data");
        }
        return ret;
    }


    @Override
    public void failedToLoadAd(AdError error) {

        String errorMessage = error.getMessage();

        // Errors arriving after the attempt ended, by timeout or an earlier result, are ignored;
        // otherwise the first character of the message picks the text, e.g. "404 ..." becomes the
        // ad unit mapping message, "5..." the internal server message, anything else is passed
        // through.
        if (this.inProgress) {
            switch (error.getMessage().charAt(0)) {
                case '4':
                    errorMessage = String.format("Ad unit mapping failed. Please make sure your delivery domain (%s), Bundle ID (%s) and third party ad unit (%s) are correct", this.bidderDomain, BFAConfiguration.getPackageName(), this.bidderAdUnit);
                    break;
                case '5':
                    errorMessage = "OpenX Internal Server Error";
                    break;
            }

            this.inProgress = false;
            BFALogger.warn(TAG, errorMessage);
            this.bidderResponseHandler.onFailedBidResponse(errorMessage);
        }
    }
}
