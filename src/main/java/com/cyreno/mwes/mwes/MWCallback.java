package com.cyreno.mwes.mwes;

/**
 * Results of the MWES services: the player id (MWID) once known, and the outcome of an event
 * upload.
 */
public interface MWCallback {

    void onMWIDReceived(String mwid);

    void onSuccess();

    void onError();
}
