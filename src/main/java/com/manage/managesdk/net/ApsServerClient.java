/*
 * Sends a bid request to the ad server and keeps the raw response in an AdMetadata object. load
 * builds a POST whose body is the parameter map serialized as a JSON object, sends it with
 * HttpURLConnection, stores the response text and the elapsed milliseconds, then parses the
 * response's external args to record the VAST media file. isLoaded and getAdMetadataResponse read
 * back the stored response. isCacheRequired combines the stored request time with the current
 * Wi-Fi state.
 */
package com.manage.managesdk.net;

import tracking.AdTrackingHelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.manage.managesdk.json.AdMetadataObject;
import com.manage.managesdk.json.ExternalArgsObject;
import com.manage.managesdk.json.JsonResponseFactory;
import com.manage.managesdk.json.ParseException;
import com.manage.managesdk.model.AdMetadata;
import com.manage.managesdk.settings.SettingsManagerFactory;
import com.manage.managesdk.utils.IOUtils;

import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ApsServerClient {
    private static final String TAG = "ADSDK." + ApsServerClient.class.getSimpleName();
    /**
     * Default host, used only when the public settings supply no server URL. The final URL is
     * "<base>/2/bid".
     */
    private static final String MNG_HOSTNAME = "ads-bidder.example";
    private static final String MNG_AD_PATH = "2/bid";


    public static final String URL_PREFIX = "managesdk://loadURL?url=";
    public static final String URL_APPSTORE_PREFIX = "managesdk://loadAppStoreURL?url=";

    private Context mContext;
    private JsonResponseFactory mJsonResponseFactory;
    /**
     * State shared between load and the accessors. Each successful load overwrites its response
     * and timing.
     */
    private AdMetadata mAdMetadata;

    public AdMetadata getAdMetadata() {
        return mAdMetadata;
    }

    public ApsServerClient(Context context) {
        mContext = context;
        mJsonResponseFactory = new JsonResponseFactory();
        mAdMetadata = new AdMetadata();
    }


    /**
     * The HttpPost only carries the URI and the JSON body; createResponseResult does the actual
     * sending. If building the body fails, the stack trace is printed and the request is returned
     * without an entity.
     */
    private HttpPost createServerRequest(Map<String, String> parameters) {
        String hostURL = String.format("%s/%s", SettingsManagerFactory.getPublicSettingsManager(mContext)
                .getAdServerUrl("https://" + MNG_HOSTNAME), MNG_AD_PATH);
        HttpPost httpPost = new HttpPost(hostURL);

        try {
            JSONObject jsonObject = new JSONObject(parameters);
            StringEntity jsonContents = new StringEntity(jsonObject.toString(), "UTF-8");
            httpPost.setEntity(jsonContents);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpPost;

    }

    public AdMetadataObject getAdMetadataResponse() throws ParseException {
        return mJsonResponseFactory.parseCachedResponse(getAdMetadata().getAdResponse());
    }


    /**
     * Exceptions propagate to the caller. A failed request throws before setAdResponse, so the
     * previously stored response stays in place. The measured time covers building the request,
     * the network round trip and reading the whole body, truncated to int milliseconds.
     */
    public void load(Map<String, String> requestParameters) throws Exception {
        AdTrackingHelper.isAdTrackingLimited();
        long startTime = System.currentTimeMillis();
        HttpPost httpPost = createServerRequest(requestParameters);
        String adResponse = createResponseResult(httpPost);
        getAdMetadata().setAdResponse(adResponse);
        getAdMetadata().setRequestUsedTime((int) (System.currentTimeMillis() - startTime));

        AdTrackingHelper.isAdTrackingLimited();

        setupExternalArgs(getAdMetadataResponse().getExternalArgs());
    }

    /**
     * True only for a non-null, non-empty stored response.
     */
    public boolean isLoaded() {
        return getAdMetadata().getAdResponse() != null && !getAdMetadata().getAdResponse().isEmpty();
    }


    private void setupExternalArgs(String externalArgs) throws ParseException {
        ExternalArgsObject externalArgsObject = mJsonResponseFactory.parseExternalArgs(externalArgs);
        getAdMetadata().setVastMediaFile(externalArgsObject.getVastMediaFile());
    }

    /**
     * Uses 10-second connect and read timeouts and reads the whole response into a string. The
     * request body is also written to System.out. For 4xx and 5xx responses getInputStream throws
     * IOException. The connection is disconnected in finally whether or not the call succeeds.
     */
    private String createResponseResult(HttpPost httpPost) throws Exception {
        HttpURLConnection connection = null;
        String result = "";
        try {
            connection = (HttpURLConnection) httpPost.getURI().toURL().openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            httpPost.getEntity().writeTo(connection.getOutputStream());
            httpPost.getEntity().writeTo(System.out);
            result = IOUtils.toString(connection.getInputStream());

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }


    /*returns true if aps and video need to be cached*/
    public boolean isCacheRequired(int vastMaxNetworkLatencyMilliSec) {
        // Worked example with a 500 ms limit: not on Wi-Fi and last request 800 ms gives true,
        // while a 300 ms last request, or being on Wi-Fi, gives false. A limit of 0 or less gives
        // true regardless of network.
        ConnectivityManager connManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return vastMaxNetworkLatencyMilliSec <= 0 || // no latency limit configured
                         !(mWifi != null && mWifi.isConnected() ||  // on wifi
                                   getAdMetadata().getRequestUsedTime() < vastMaxNetworkLatencyMilliSec); // last request was faster than the limit

    }
}
