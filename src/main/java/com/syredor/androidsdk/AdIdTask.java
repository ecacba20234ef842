/*
 * Looks up the advertising ID on a background thread, then calls justFetch on the ad given through
 * setAd, which must be set before execution.
 */
package com.syredor.androidsdk;

import tracking.AdTrackingHelper;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdIdTask extends AsyncTask<Void, Void, Void> {
    Ad ad;
    public String adId;
    public boolean isLimitAdTrackingEnabled;

    public void setAd(Ad ad) { this.ad = ad; }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after the lookup even if it failed, since every Throwable is
        // caught.
        ad.justFetch();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try{
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ad.getDelegate().getAdActivity());
            adId = adInfo.getId();

            isLimitAdTrackingEnabled = AdTrackingHelper.isLimitAdTrackingEnabled();
        }catch (Throwable e){
            e.printStackTrace();
        }
        return null;
    }
}
