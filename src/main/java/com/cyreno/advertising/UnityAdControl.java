package com.cyreno.advertising;

/**
 * The ad control of a Unity-hosted game. Only one exists; adapters tell it of banner results.
 */
public class UnityAdControl {

	public static UnityAdControl instance;
	public boolean bannerLoaded;

	public UnityAdControl() {
		instance = this;
	}

	public void onBannerLoaded() {
		bannerLoaded = true;
	}

	public void onBannerFailed() {
		bannerLoaded = false;
	}
}
