package com.cyreno.advertising;

import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * One price level of the waterfall: the adapters of the sources that share a tier, in config
 * order. A request asks them one after another until one loads; the tier fails when all fail.
 */
public class MWAdNetTier {

	final MWAdNetController controller;
	final double price;
	final boolean normal;
	final ArrayList<MWAdNetAdapter> adapters = new ArrayList<>();
	private int current = -1;			// index of the adapter asked last
	boolean requesting;
	public ViewGroup appBannerView;		// where banner adapters bind their views
	private MWAdNetAdapter bannerAdapter;

	MWAdNetTier(MWAdNetController controller, double price, boolean normal) {
		this.controller = controller;
		this.price = price;
		this.normal = normal;
	}

	public boolean isNormalTier() {
		return normal;
	}

	/**
	 * The adapter holding this tier's ad, or the one asked last.
	 */
	public MWAdNetAdapter getActiveAdapter() {
		for (MWAdNetAdapter a : adapters)
			if (a.enabled && a.isAdReady())
				return a;
		return (current >= 0 && current < adapters.size()) ? adapters.get(current) : null;
	}

	public double getActiveAdPrice() {
		MWAdNetAdapter a = getActiveAdapter();
		if (a == null || !a.isAdReady())
			return 0;
		return a.getAdPrice();
	}

	MWAdNetAdapter getReadyAdapter() {
		for (MWAdNetAdapter a : adapters)
			if (a.enabled && !a.requestInProgress && a.isAdReady())
				return a;
		return null;
	}

	/**
	 * Asks the first adapter; the next ones are asked as earlier ones fail.
	 */
	boolean request() {
		current = -1;
		requesting = true;
		return requestNext();
	}

	private boolean requestNext() {
		while (++current < adapters.size()) {
			MWAdNetAdapter a = adapters.get(current);
			if (!a.enabled || a.unusable || controller.isNetDisabled(a.netName))
				continue;
			if (a.preRequest(this))
				return true;
		}
		requesting = false;
		return false;
	}

	void adapterLoaded(MWAdNetAdapter adapter) {
		requesting = false;
	}

	/**
	 * The adapter asked last failed: ask the next one, or tell the controller the tier failed.
	 */
	void adapterFailed(MWAdNetAdapter adapter) {
		if (!requesting || current < 0 || current >= adapters.size() || adapters.get(current) != adapter)
			return;
		if (!requestNext())
			controller.tierFailed(this);
	}

	// banners

	public void bannerLoaded(MWAdNetAdapter adapter) {
		bannerAdapter = adapter;
	}

	public void bannerLoadFailed(MWAdNetAdapter adapter) {
		if (bannerAdapter == adapter)
			bannerAdapter = null;
	}
}
