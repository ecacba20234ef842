/*
 * Sends a bid request as a single HTTP GET on a new background thread and turns the JSON reply
 * into a one-creative AdForms through parse. The result, or an AdError, goes to the listener
 * through a main-looper Handler. The caller must fill adConfiguration.request before load. After
 * destroy, any result not yet delivered is dropped. A separate fire-and-forget GET reports the
 * bid's outcome to the same server, carrying the creative's transactionState.
 */
package com.elrilor.view.plugplay.loading;

import android.os.Handler;
import android.os.Looper;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.models.AdConfiguration;
import com.elrilor.view.plugplay.models.AdForms;
import com.elrilor.view.plugplay.models.CreativeModel;
import com.elrilor.view.plugplay.models.OXAdRequest;
import com.elrilor.view.plugplay.models.TrackingEvent_NEW;
import com.elrilor.view.plugplay.networking.parameters.BidOutcomeParameterBuilder;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sends the bid request of adConfiguration on a background thread and tells the listener on the
 * main thread. The bid server answers one creative as a JSON object: its values go to creativeData
 * by name, "width" and "height" to the size, "impressionUrl" to the impression tracking url.
 * "bidderDelta" (ms the request took) and "queryparams" (the request's query) are added. An HTTP
 * error fails with a message starting with its status; an empty answer (e.g. 204) fails as no bid.
 */
public class AdLoadManager {
    private static final String TAG = "AdLoadManager";
    /**
     * Used as both the connect and the read timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /**
     * Must have its request set before load; with a null request load returns without ever calling
     * the listener.
     */
    public AdConfiguration adConfiguration = new AdConfiguration();

    private final AdLoadManagerListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because destroy may run on another thread than the one reading the flag; it is
     * checked only when a posted result runs.
     */
    private volatile boolean mDestroyed;

    public AdLoadManager(AdLoadManagerListener listener) throws AdError {
        if (listener == null) {
            throw new AdError("No AdLoadManagerListener given");
        }
        mListener = listener;
    }

    public void load() {
        final OXAdRequest request = adConfiguration.request;
        if (request == null) {
            return;
        }
        // Each load gets its own thread, so overlapping loads each report separately to the same
        // listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Taken before the GET, so bidderDelta covers connecting, reading and JSON
                // parsing, e.g. 350 for a reply that arrives 350 ms later.
                long start = System.currentTimeMillis();
                try {
                    String body = get(request.getUrl());
                    // get returns "" for a 204, and a body of only whitespace also counts as no
                    // bid.
                    if (body.trim().isEmpty()) {
                        fail(new AdError("No bid"));
                        return;
                    }
                    // A body that is not a JSON object throws JSONException and fails as "Bad
                    // server response".
                    CreativeModel model = parse(new JSONObject(body));
                    // Put after parse, so these two values replace any keys of the same name in
                    // the server's reply.
                    model.creativeData.put("bidderDelta", String.valueOf(System.currentTimeMillis() - start));
                    model.creativeData.put("queryparams", request.getQuery());
                    final AdForms forms = new AdForms();
                    forms.pod.add(new AdForms.AdForm(model));
                    // Delivered on the main looper; mDestroyed is read at delivery time, so a
                    // destroy between fetch and delivery drops the result.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mDestroyed) {
                                mListener.adReadyForDisplay(forms);
                            }
                        }
                    });
                } catch (AdError e) {
                    // An AdError from get carries the HTTP status at the start of its message.
                    fail(e);
                } catch (JSONException e) {
                    fail(new AdError("Bad server response - " + e.getMessage()));
                } catch (IOException e) {
                    fail(new AdError("Network error - " + e.getMessage()));
                }
            }
        }).start();
    }

    /**
     * A 204 gives "", any status of 400 or more throws, and every other status has its body read
     * and decoded as UTF-8 whatever charset the reply declares.
     */
    private static String get(String url) throws IOException, AdError {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return "";
            }
            if (code >= 400) {
                // E.g. a 503 gives an AdError whose message begins "503".
                throw new AdError(code + " " + connection.getResponseMessage());
            }
            InputStream input = connection.getInputStream();
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }
                return output.toString("UTF-8");
            } finally {
                input.close();
            }
        } finally {
            // Runs on every path, including the AdError thrown for an error status.
            connection.disconnect();
        }
    }

    /**
     * Copies each top-level value as a string, skipping nested objects and JSON null. Arrays are
     * kept as their JSON text, and a number such as 2.5 becomes "2.5". A missing or non-numeric
     * width or height becomes 0, and a missing impressionUrl puts one empty string in the list.
     */
    private static CreativeModel parse(JSONObject json) {
        CreativeModel model = new CreativeModel();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (!(value instanceof JSONObject) && value != JSONObject.NULL) {
                model.creativeData.put(key, String.valueOf(value));
            }
        }
        model.width = json.optInt("width");
        model.height = json.optInt("height");
        List<String> impressions = new ArrayList<String>();
        impressions.add(json.optString("impressionUrl"));
        model.trackingURLs.put(TrackingEvent_NEW.Events.Impression, impressions);
        return model;
    }

    /**
     * Like a success, a failure is posted to the main looper and dropped if destroy ran first.
     */
    private void fail(final AdError error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    mListener.failedToLoadAd(error);
                }
            }
        });
    }

    /**
     * Reports to the bid server what became of the bid: GET &lt;domain&gt;/outcome?ts=..&amp;r=..
     * &amp;bp=..&amp;bd=..&amp;ct=.., sent in the background; its answer is not read.
     */
    public void registerAndCallBidOutcomeTrackingCall(CreativeModel model, String domain,
            BidOutcomeParameterBuilder.BidOutcomeResult result, String value, long bidderDelta, int clientTimeout) {
        // With no domain nothing is sent.
        if (domain == null) {
            return;
        }
        // transactionState comes from the creative's data, that is, from the bid reply's own field
        // of that name.
        final String url = OXAdRequest.baseUrl(domain) + "/outcome?" + BidOutcomeParameterBuilder.build(
                model.creativeData.get("transactionState"), result, value, bidderDelta, clientTimeout);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                        connection.setReadTimeout(CONNECT_TIMEOUT_MS);
                        // Calling getResponseCode sends the request and waits for the status; the
                        // body is never read.
                        connection.getResponseCode();
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // A failed report is only logged: it is not retried and the listener is not
                    // told.
                    BFALogger.warn(TAG, "Bid outcome report failed: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Only sets the flag: threads already running finish their requests, but their results are not
     * delivered.
     */
    public void destroy() {
        mDestroyed = true;
    }
}
