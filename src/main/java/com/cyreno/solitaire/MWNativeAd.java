/*
 * Native ad request that, after the base class handles each ready, error and click event, forwards
 * that event to the table view's native ads manager.
 */
package com.cyreno.solitaire;

import android.view.View;

import com.cyreno.advertising.ACNativeAdRequest;

public class MWNativeAd extends ACNativeAdRequest {
	public MWNativeAd(
			int layoutId,
			int titleId,
			int textId,
			int callToActionId,
			int mainImageId,
			int iconImageId,
			int privacyInformationIconImageId
	) {
		// text and main image views are not passed on
		super(layoutId, titleId, 0, callToActionId, 0, iconImageId, privacyInformationIconImageId);
	}

	@Override
	public void nativeAdReady() {
		super.nativeAdReady();

		// The view or its manager may be absent; the event is then dropped after the base
		// handling.
		if (Solitaire.mwview != null && Solitaire.mwview.nativeAdsManager != null) {
			Solitaire.mwview.nativeAdsManager.nativeAdReady();
		}
	}

	@Override
	public void nativeAdError() {
		super.nativeAdError();

		if (Solitaire.mwview != null && Solitaire.mwview.nativeAdsManager != null) {
			Solitaire.mwview.nativeAdsManager.nativeAdError();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (Solitaire.mwview != null && Solitaire.mwview.nativeAdsManager != null) {
			Solitaire.mwview.nativeAdsManager.nativeAdClicked();
		}
	}
}
