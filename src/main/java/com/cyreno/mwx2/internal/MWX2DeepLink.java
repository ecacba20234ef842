/*
 * Parses a deeplink+ URI into a primary URL, an optional fallback URL and their tracking URL
 * lists. The host must be navigate and primaryUrl must be present, or the constructor throws.
 * open() launches the primary URL with an ACTION_VIEW intent and launches the fallback only if
 * that throws. The tracking URLs of whichever launch succeeded are then sent through
 * TrackerRequestHandler with the shared user agent.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class MWX2DeepLink {

    Context context;

    String primaryUrl;
    List<String> primaryTrackingUrls;
    String fallbackUrl;
    List<String> fallbackTrackingUrls;

    public MWX2DeepLink(Context context, Uri deepLinkUri) throws Exception {
        // The constant is the receiver, so a URI without a host fails the check and throws this
        // exception rather than a NullPointerException.
        if (!"navigate".equalsIgnoreCase(deepLinkUri.getHost())) {
            throw new Exception("deeplink+ URL did not have 'navigate'");
        }

        this.context = context;
        primaryUrl = deepLinkUri.getQueryParameter("primaryUrl");
        // Repeated parameters are all kept: two primaryTrackingUrl entries give a two-element
        // list.
        primaryTrackingUrls = deepLinkUri.getQueryParameters("primaryTrackingUrl");
        fallbackUrl = deepLinkUri.getQueryParameter("fallbackUrl");
        fallbackTrackingUrls = deepLinkUri.getQueryParameters("fallbackTrackingUrl");

        if(primaryUrl == null) {
            throw new Exception("deeplink+ missing primaryUrl");
        }

        // Empty lists become null, which fireTrackers treats as having nothing to fire.
        if (primaryTrackingUrls != null && primaryTrackingUrls.size() == 0) {
            primaryTrackingUrls = null;
        }

        if (fallbackTrackingUrls != null && fallbackTrackingUrls.size() == 0) {
            fallbackTrackingUrls = null;
        }
    }

    public void fireTrackers(List<String> trackers) {
        try {
            // fire any tracking URLs
            if (trackers != null) {
                for (String track : trackers) {
                    // Successful tracker responses are ignored and failures are only logged; track
                    // is captured per loop iteration, so each log line names its own URL.
                    TrackerRequestHandler.track(track, RequestData.getInstance(context).getUserAgent(), new TrackerResponseHandler() {
                        @Override
                        public void processTrackerResponse(String response) {
                        }

                        @Override
                        public void processTrackerError(Throwable throwable) {
                            Log.d("MWX2", String.format(Locale.US, "failed to log click tracker %s", track));
                        }
                    });
                }
            }
        }
        catch(Throwable t) {

        }
    }
    public void open() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUrl));
            context.startActivity(intent);

            // Trackers fire only after startActivity returns, and fireTrackers catches its own
            // throwables, so a tracker failure cannot send open() into the fallback branch.
            fireTrackers(primaryTrackingUrls);
        }
        catch(Throwable t) {
            // fallback
            Log.e("MWX2", "deeplink primaryurl fail");
            try {
                // With no fallbackUrl, a failed primary launch is only logged.
                if (fallbackUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                    context.startActivity(intent);
                    fireTrackers(fallbackTrackingUrls);
                }
            }
            catch(Throwable t1) {
                Log.e("MWX2", "deeplink fallbackurl fail");
            }

        }
    }
}
