package com.manage.managesdk.model;

/**
 * What an ad was asked for: its options.
 */
public class AdContext {
    private final InterstitialAdOptions interstitialAdOptions = new InterstitialAdOptions();

    public InterstitialAdOptions getInterstitialAdOptions() {
        return interstitialAdOptions;
    }
}
