package com.elrilor.view.plugplay.loading;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.models.AdForms;

/**
 * Told when a bid answer came back or the request failed.
 */
public interface AdLoadManagerListener {
    void adReadyForDisplay(AdForms adForms);

    void failedToLoadAd(AdError error);
}
