/*
 * Keeps a user's email in private preferences and uses it to obtain a UID2 advertising token. The
 * email is stored Base64-encoded under one key. activate records the subscription ID and public
 * key, sets the activated flag and asks for a token if an email is stored. Every UID2 call goes
 * through the UID2Manager singleton, which initialize sets up once per instance, and the
 * generation callback reads the new token into uid2Token. Until activate is called, email changes
 * are only saved, not sent.
 */
package com.cyreno.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.uid2.UID2Manager;
import com.uid2.data.IdentityRequest;
import com.uid2.data.IdentityStatus;

public class MWUID2Manager {

    /**
     * Set only after UID2Manager.init returns, so a failed init is tried again on the next call.
     */
    private boolean initialized;
    protected boolean activated;
    /**
     * Last advertising token read; it is null after the email is cleared or before any identity
     * exists.
     */
    protected String uid2Token;

    private String subID, pubKey;

    private Context context;

    private static String EMAILKEY = "MWAC2Info1";

    public MWUID2Manager(Context context) {
        this.context = context;
    }

    private String base64Encode(String in) {
        try {
            return Base64.encodeToString(in.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // On failure the input comes back unchanged rather than null.
        return in;
    }

    private String base64Decode(String in) {
        try {
            return new String(Base64.decode(in, Base64.DEFAULT));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return in;
    }

    private boolean isEmailStored() {
        try {
            SharedPreferences prefs = context.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            return prefs.getString(EMAILKEY, null) != null;
        } catch (Throwable e) {

        }

        return false;
    }

    public void setUserEmail(String rawEmail) {
        // Null or fewer than three characters counts as clearing. The stored email is removed, and
        // once activated the UID2 identity is also reset.
        if (rawEmail == null || rawEmail.length() < 3) {
            uid2Token = null;

            try {

                SharedPreferences prefs = context.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(EMAILKEY);
                editor.commit();

                if (activated) {
                    // initialize runs first so resetIdentity reaches an initialized manager.
                    initialize();
                    UID2Manager.getInstance().resetIdentity();
                    Log.e("UID2", "UID2 reset complete");
                }

            } catch (Throwable e) {
            }
            return;
        }

        String email = base64Encode(rawEmail);

        if (email == null) {
            uid2Token = null;
            return;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Stored encoded; generateNewIdentity decodes it again before sending it.
            editor.putString(EMAILKEY, email);
            editor.commit();
        } catch (Throwable e) {

        }

        // Sends only once activate has been called; before that the email waits in preferences.
        generateNewIdentity();
    }

    private void generateNewIdentity() {

        if (!activated) {
            return;
        }

        try {
            initialize();

            SharedPreferences prefs = context.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
            String email = prefs.getString(EMAILKEY, null);
            if (email == null) {
                return;
            }
            email = base64Decode(email);
            if (email == null)
                return;

            // The callback ignores the returned identity and reads the token through
            // getToken(false), which cannot start another generation and so cannot loop back here.
            UID2Manager.getInstance().generateIdentity(new IdentityRequest.Email(email), subID, pubKey, identity -> {
                getToken(false);
                return null;
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void getToken(boolean generateIfNeeded) {
        if (!activated) {
            return;
        }

        try {
            initialize();

            uid2Token = UID2Manager.getInstance().getAdvertisingToken();

            if (uid2Token == null && generateIfNeeded) {

                // Generation is skipped when the current status is OPT_OUT, so an opted-out
                // identity is not replaced.
                if (UID2Manager.getInstance().getCurrentIdentityStatus() != IdentityStatus.OPT_OUT) {
                    generateNewIdentity();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void initialize() {
        try {
            if (initialized) {
                return;
            }
            UID2Manager.init(context);
            initialized = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void activate(String subID, String pubKey) {
        this.subID = subID;
        this.pubKey = pubKey;

        try {
            activated = true;
            // With no stored email nothing is requested; a later setUserEmail starts generation.
            if (isEmailStored())
                getToken(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

}
