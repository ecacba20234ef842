package com.elrilor.view.plugplay.utils.helpers;

/**
 * Told when a client timeout runs out.
 */
public interface ClientTimeoutTriggered {
    void handleRefresh();
}
