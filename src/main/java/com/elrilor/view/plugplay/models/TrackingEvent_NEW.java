package com.elrilor.view.plugplay.models;

/**
 * Tracking events a creative carries urls for.
 */
public class TrackingEvent_NEW {
    public enum Events {
        Impression
    }
}
