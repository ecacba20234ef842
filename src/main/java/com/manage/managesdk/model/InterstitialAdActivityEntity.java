/*
 * Carries the HTML interstitial's markup, size and orientation to its screen through plain getters
 * and setters.
 */
package com.manage.managesdk.model;

/**
 * What the HTML interstitial screen shows: the markup, its size and the screen orientation.
 */
public class InterstitialAdActivityEntity extends AdActivityEntity {
    /**
     * The orientation is stored as an int, unlike the ad's orientation string, so that string has
     * to be mapped to a number before it is set.
     */
    private int orientation;
    private int width;
    private int height;
    private String html;

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
