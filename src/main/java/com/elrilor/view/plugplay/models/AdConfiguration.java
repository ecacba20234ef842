package com.elrilor.view.plugplay.models;

/**
 * How an ad is loaded: the request to send.
 */
public class AdConfiguration {

    public enum LoadType {
        ViewType
    }

    public OXAdRequest request;
}
