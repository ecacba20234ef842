/*
 * Puts a banner at the top of a vertical LinearLayout: a Google Mobile Ads SMART_BANNER AdView
 * when the store check and ad params allow it, or otherwise an in-house cross-promotion image
 * taken in turn from a caller-supplied list. addBannerAd stores the context, layout and list in
 * the singleton's fields. addInternalBannerAd and addBannerSeparator read those fields later, so
 * addBannerAd must run first. Each call bumps currRequestId, so a failure callback from an older
 * AdView is ignored once a newer request exists. The banner goes at child index 0 and a colored
 * separator at index 1.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.List;

public class SFLBannerAdManager {
	// Singleton interface
	private static SFLBannerAdManager self = null;

	/**
	 * Lazily creates the single shared instance; synchronized so two threads cannot each create
	 * one.
	 */
	public static synchronized SFLBannerAdManager instance()
	{
		if (self == null)
			self = new SFLBannerAdManager();

		return self;
	}

	/**
	 * One cross-promo entry: the image to show, the package name used either to launch the app or
	 * to open its store page, and an optional kochavaUrl that is triggered before the store page
	 * when isStoreAmazon is false.
	 */
	public static class InternalBannerAdInfo {
		public MWImage image;
		public String appPackageName;
		public String kochavaUrl;

		public InternalBannerAdInfo(MWImage img, String packageName, String kochava) {
			image = img;
			appPackageName = packageName;
			kochavaUrl = kochava;
		}
	}

	private static final String BANNER_ON_ADPARAMS_KEY = "SettingsBannerOn";	// banners will be on if this is missing
	private static final int BANNER_AD_SEPARATOR_COLOR = Color.rgb(0x33, 0xB5, 0xE4);
	private static final float BANNER_AD_SEPARATOR_HEIGHT_DP = 3.66666f;
	/**
	 * Equals 6.4, so a banner 50 px tall asks for an image 320 px wide.
	 */
	private static final float BANNER_INTERNAL_ASPECT = 320.0f / 50.0f;	// aspect ratio of internal banners

	private Context context = null;
	private LinearLayout layoutRoot = null;
	/**
	 * Entries are used in order through internalBannerAdIndex modulo the list size, so the list
	 * must be non-empty whenever an internal banner is shown in portrait.
	 */
	private List<InternalBannerAdInfo> internalBannerAdInfoList;
	private View bannerSeparator = null;
	/**
	 * Bumped on every addBannerAd call and compared against the id each AdView listener captured
	 * when it was created.
	 */
	private int currRequestId = 0;
	private int internalBannerAdIndex = 0;

	public void addBannerAd(Context context, LinearLayout layoutRoot, String adUnitID, List<InternalBannerAdInfo> adInfoList)
	{
		this.context = context;
		this.layoutRoot = layoutRoot;
		this.internalBannerAdInfoList = adInfoList;
		this.bannerSeparator = null;

		// Real ads are used only when isStoreAmazon is false and either no ad params are loaded or
		// SettingsBannerOn is not false.
		if (!SFLApp.isStoreAmazon() && (SFLApp.getAdParams() == null || SFLApp.getAdParams().getBool(BANNER_ON_ADPARAMS_KEY, true)))
		{
			// show real banner ad
			try {
				// must capture the id for the given request because ad may be showing from previous request when a new one is issued
				final int requestId = ++currRequestId;

				final AdView bannerAdView = new AdView(context);
				bannerAdView.setAdSize(AdSize.SMART_BANNER);
				bannerAdView.setAdUnitId(adUnitID);

				bannerAdView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad (LoadAdError error)
					{
						// Only the latest request may swap in an internal banner; otherwise a late
						// failure from an earlier AdView would remove its view and add a second
						// banner.
						if (currRequestId == requestId) {

							// remove failed ad

							SFLBannerAdManager.this.layoutRoot.removeView(bannerAdView);

							// add internal ad instead

							addInternalBannerAd();
						}
					}
				});

				AdRequest adRequest = new AdRequest.Builder().build();
				bannerAdView.loadAd(adRequest);

				// Index 0 keeps the banner above the layout's existing children, and the separator
				// is then inserted at index 1, just below it.
				layoutRoot.addView(bannerAdView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				addBannerSeparator();
			}
			catch (Throwable t) {
				// failed to load google banner ad, add internal instead

				addInternalBannerAd();

				// Any throwable while building or loading the AdView falls back to the internal
				// banner, and the exception is logged after the fallback is added.
				Log.e("SFLBannerAdManager", "Exception", t);
			}
		}
		else {
			// use internal banner

			currRequestId++;
			// The id was bumped just before this call, so a pending failure listener from an
			// earlier AdView can no longer add a second internal banner.
			addInternalBannerAd();
		}
	}

	private void addBannerSeparator()
	{
		// addBannerAd resets this field to null, so each addBannerAd call gets at most one new
		// separator.
		if (bannerSeparator == null) {
			bannerSeparator = new View(context);
			bannerSeparator.setBackgroundColor(BANNER_AD_SEPARATOR_COLOR);

			int separatorHeight = Math.round(Shared.convertDpToPixel(BANNER_AD_SEPARATOR_HEIGHT_DP));

			// The height is at least 1 pixel even when the rounded conversion comes out as 0.
			layoutRoot.addView(bannerSeparator, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, separatorHeight)));
		}
	}

	private void addInternalBannerAd()
	{
		// Internal banners appear only in portrait; in landscape nothing is added, and any
		// separator this manager placed is removed.
		if (Shared.isPortrait()) {
			// Uses the pixel height a smart banner takes on this device, so both kinds of banner
			// fill the same row height.
			int height = AdSize.SMART_BANNER.getHeightInPixels(context);

			// select cross promo ad to display

			final InternalBannerAdInfo adInfo = internalBannerAdInfoList.get(internalBannerAdIndex % internalBannerAdInfoList.size());

			// display cross promo ad

			ImageView imageView = new ImageView(context);
			// The requested width is height times 6.4, truncated; for example, a 50 px high banner
			// asks for 320.
			imageView.setImageResource(adInfo.image.getResourceID((int)(height * BANNER_INTERNAL_ASPECT)));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap launches the app if it is installed; otherwise it opens the store
					// page, first triggering kochavaUrl when one is set and isStoreAmazon is
					// false.
					if (Shared.isAppInstalled(SFLApp.getContext(), adInfo.appPackageName)) {
						Shared.launchApp(SFLApp.getContext(), adInfo.appPackageName);
					}
					else {
						if (!SFLApp.isStoreAmazon()) {
							if (adInfo.kochavaUrl != null) {
								Shared.triggerKochavaLink(SFLApp.getAdvertisingId(), adInfo.kochavaUrl);
							}
						}

						Shared.launchAppStorePage(SFLApp.getContext(), adInfo.appPackageName, SFLApp.isStoreAmazon());
					}
				}
			});

			layoutRoot.addView(imageView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

			addBannerSeparator();

			// bump index for next time

			internalBannerAdIndex++;
		}
		else {
			// remove the banner separator

			if (bannerSeparator != null) {
				layoutRoot.removeView(bannerSeparator);
				bannerSeparator = null;
			}
		}
	}
}
