package com.syredor.androidsdk;

import android.content.Context;

/**
 * An ad request. fetch() first reads the advertising id in the background (AdIdTask), then
 * justFetch() hands the request, with that id, to the delegate that loads it.
 */
public class Ad {

    public interface Delegate {
        Context getAdActivity();

        void fetchAd(Ad ad);
    }

    private final Delegate delegate;
    private AdIdTask idTask;

    public Ad(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void fetch() {
        idTask = new AdIdTask();
        idTask.setAd(this);
        idTask.execute();
    }

    public void justFetch() {
        delegate.fetchAd(this);
    }

    public String getAdId() {
        return idTask != null ? idTask.adId : null;
    }

    public boolean isLimitAdTrackingEnabled() {
        return idTask != null && idTask.isLimitAdTrackingEnabled;
    }
}
