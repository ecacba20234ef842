/*
 * Fetches Play install referrer details once per call and hands them, or a failure reason, to an
 * SFLInstallReferrerCB. Each call builds and connects a new client. The listener maps the setup
 * response code to a reason string, passes ReferrerDetails only on OK, and then ends the
 * connection. The mFinished flag makes the first of the setup and disconnect notifications the
 * only one acted on.
 */
package com.cyreno.sflnativeandroidutils;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class SFLInstallReferrer
{
    //--------------------------------------------------------------------------------------------
    //
    // getInstallReferrer
    //
    //--------------------------------------------------------------------------------------------
    public static void getInstallReferrer(Context context, SFLInstallReferrerCB argCB)
    {
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener()
        {
            // Shared by both listener methods; it is set before any work, so later notifications
            // are ignored.
            private boolean mFinished = false;

            @Override
            public void onInstallReferrerSetupFinished(int responseCode)
            {
                if (mFinished) return;
                mFinished = true;
                switch (responseCode)
                {
                    // Only this case reads details, which needs a live connection; that is why
                    // endConnection comes after the switch.
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                    {
                        try
                        {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            argCB.OnInstallReferrerDataReceived( response, responseCode, "OK");
                        }
                        catch (RemoteException e)
                        {
                            e.printStackTrace();
                            // A RemoteException still reaches the callback, with null details and
                            // the exception message as the reason.
                            argCB.OnInstallReferrerDataReceived(null, responseCode, e.getMessage());
                        }
                        break;
                    }
                    case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        onInstallReferrerDataRequestFailed(responseCode, "FEATURE_NOT_SUPPORTED");
                        break;
                    case InstallReferrerResponse.PERMISSION_ERROR:
                        onInstallReferrerDataRequestFailed(responseCode, "PERMISSION_ERROR");
                        break;
                    case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        onInstallReferrerDataRequestFailed(responseCode, "SERVICE_UNAVAILABLE");
                        break;
                    // A code of -1 is reported with the same reason text that the disconnect
                    // handler uses.
                    case -1:
                        onInstallReferrerDataRequestFailed(responseCode, "SERVICE_DISCONNECTED");
                        break;
                    default:
                        onInstallReferrerDataRequestFailed(responseCode, "UNKNOWN_ERROR");
                }
                // Reached from every case, so the connection is closed whether the query succeeded
                // or failed.
                referrerClient.endConnection();
            }

            // Each failure path logs a warning and then passes null details with the numeric code
            // and the reason.
            private void onInstallReferrerDataRequestFailed(int responseCode, String reason)
            {
                Log.w("SFLInstallReferrer", "Failed to retrieve install referrer data: "
                                                                 + reason + " (" + responseCode + ")");
                argCB.OnInstallReferrerDataReceived(null, responseCode, reason);
            }

            @Override
            public void onInstallReferrerServiceDisconnected()
            {
                // Only reported when no earlier result reached argCB, so argCB is called once per
                // query.
                if (mFinished) return;
                mFinished = true;
                onInstallReferrerDataRequestFailed(-1, "SERVICE_DISCONNECTED");
                referrerClient.endConnection();
            }
        });
    }
}
