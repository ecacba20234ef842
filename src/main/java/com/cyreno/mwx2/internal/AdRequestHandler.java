/*
 * Runs one ad request off the main thread as an AsyncTask: doInBackground posts the first
 * RequestData to the URL from the builder through the subclass's httpPost, and onPostExecute, on
 * the UI thread, passes the response to the handler's processResponse when it has no error code or
 * to processError when it has one. A missing builder, empty params or any throwable gives a null
 * response, which reaches neither handler method.
 */
package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

/**
 * AdRequestHandler handles the http request to load an ad asynchronously
 */
public abstract class AdRequestHandler extends AsyncTask<RequestData, Void, AdResponse> {

    private AdRequestUrlBuilder adRequestUrlBuilder;
    private AdResponseHandler adResponseHandler;

    public AdRequestHandler(AdRequestUrlBuilder adRequestUrlBuilder, AdResponseHandler adResponseHandler) {
        this.adRequestUrlBuilder = adRequestUrlBuilder;
        this.adResponseHandler = adResponseHandler;
    }

    /*
     * Executes long network operation on a worker thread.
     */
    public abstract AdResponse httpGet(RequestData requestData, String url);

    /*
     * Executes long network operation on a worker thread.
     */
    public abstract AdResponse httpPost(RequestData requestData, String url);

    public long fcaStartTime;
    /**
     * Read at the start of doInBackground on the worker thread; when true, the thread's priority
     * is raised before the request is made.
     */
    public boolean FCA;

    @Override
    protected AdResponse doInBackground(RequestData... params) {
        AdResponse adResponse = null;

        if (FCA) {
            // boost priority of thread
            try {
                // setPriority can throw SecurityException; it is caught, so the request still goes
                // ahead at normal priority.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Only params[0] is used; any further RequestData arguments are ignored.
        if (adRequestUrlBuilder == null || params.length <= 0) {
            return adResponse;
        }

        try {
            adResponse = httpPost(params[0], adRequestUrlBuilder.getAdRequestUrl());
        }
        catch(Throwable t) {
            t.printStackTrace();
        }

        return adResponse;
    }

    @Override
    protected void onPostExecute(AdResponse adResponse) {
        // Hand the result to the response handler on the UI thread
        try {
            if (adResponseHandler == null || adResponse == null) {
                return;
            }

            if (adResponse.getErrorCode() == null) {
                adResponseHandler.processResponse(adResponse);
            }
            else {
                adResponseHandler.processError(adResponse);
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    protected AdResponseHandler getResponseHandler() {
        return adResponseHandler;
    }


}
