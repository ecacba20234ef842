// STAND-IN for the Google Mobile Ads SDK's Ad Manager ad request (an ad service's type): it only carries the custom targeting key-values a request is sent with.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

/**
 * STAND-IN for the Google Mobile Ads SDK's Ad Manager ad request (an ad service's type): it only
 * carries the custom targeting key-values a request is sent with.
 */
public class PublisherAdRequest {
    private final Bundle customTargeting = new Bundle();

    public Bundle getCustomTargeting() {
        return customTargeting;
    }
}
