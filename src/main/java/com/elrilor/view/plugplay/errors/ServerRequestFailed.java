package com.elrilor.view.plugplay.errors;

/**
 * The bid server did not answer in time.
 */
public class ServerRequestFailed extends AdError {
    public ServerRequestFailed(String message) {
        super(message);
    }
}
