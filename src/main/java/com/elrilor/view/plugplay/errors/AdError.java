package com.elrilor.view.plugplay.errors;

/**
 * A bid request that could not be made or answered. A message starting with an HTTP status (4xx,
 * 5xx) comes from the bid server.
 */
public class AdError extends Exception {
    public AdError(String message) {
        super(message);
    }
}
