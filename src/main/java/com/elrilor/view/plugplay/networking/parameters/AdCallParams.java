package com.elrilor.view.plugplay.networking.parameters;

/**
 * What the publisher tells the bid server about the ad call: the ad sizes the slot takes, e.g.
 * "320x50,300x250".
 */
public class AdCallParams {
    private String flexAdSize;

    public String getFlexAdSize() {
        return flexAdSize;
    }

    public void setFlexAdSize(String flexAdSize) {
        this.flexAdSize = flexAdSize;
    }
}
