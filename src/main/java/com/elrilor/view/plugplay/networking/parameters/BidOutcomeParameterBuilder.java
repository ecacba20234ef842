package com.elrilor.view.plugplay.networking.parameters;

import android.net.Uri;

/**
 * Builds the query of a bid outcome report: what became of a bid (no fill, client timeout, or a
 * price) and the figures that go with it.
 */
public class BidOutcomeParameterBuilder {

    public enum BidOutcomeResult {
        NoFill,
        Timeout,
        PriceDetermined
    }

    public static String build(String transactionState, BidOutcomeResult result, String value,
                               long bidderDelta, int clientTimeout) {
        return "ts=" + Uri.encode(transactionState != null ? transactionState : "")
                + "&r=" + result.name()
                + "&bp=" + Uri.encode(value != null ? value : "")
                + "&bd=" + bidderDelta
                + "&ct=" + clientTimeout;
    }
}
