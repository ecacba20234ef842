package com.elrilor.view.plugplay.sdk.deviceData.listeners;

/**
 * Told when the bidder SDK is ready.
 */
public interface SDKInitListener {
    void onSDKInit();
}
