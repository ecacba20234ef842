package com.cyreno.advertising;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.mwx2.internal.Native;

/**
 * A native ad request: the layout to show the ad in and the ids of its views (0 for a part not
 * shown). AdControl2.getNative loads the ad from the exchange; nativeAdReady or nativeAdError
 * tells the result, getViewForDisplay builds the view, and clicks on it open the ad.
 */
public class ACNativeAdRequest implements View.OnClickListener {

	private final int layoutId, titleId, textId, ctaId, mainImageId, iconImageId, privacyIconId;
	private Native nativeAd;
	private boolean ready;

	public ACNativeAdRequest(int layoutId, int titleId, int textId, int ctaId, int mainImageId, int iconImageId, int privacyIconId) {
		this.layoutId = layoutId;
		this.titleId = titleId;
		this.textId = textId;
		this.ctaId = ctaId;
		this.mainImageId = mainImageId;
		this.iconImageId = iconImageId;
		this.privacyIconId = privacyIconId;
	}

	void load(Activity activity, String unitId, String host) {
		ready = false;
		nativeAd = new Native(activity, unitId, new Native.NativeAdListener() {
			@Override
			public void nativeAdLoaded() {
				nativeAdReady();
			}

			@Override
			public void nativeAdError() {
				ACNativeAdRequest.this.nativeAdError();
			}
		});
		nativeAd.setHostname(host);
		nativeAd.loadAd();
	}

	public void nativeAdReady() {
		ready = true;
	}

	public void nativeAdError() {
		ready = false;
	}

	/**
	 * The ad's view, built from the layout in the parent's context, or null while no ad is loaded.
	 * Building it counts the impression.
	 */
	public View getViewForDisplay(AbsoluteLayout parent) {
		if (!ready || nativeAd == null)
			return null;
		View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		setText(view, titleId, nativeAd.getTitleText());
		setText(view, textId, nativeAd.getMainText());
		setText(view, ctaId, nativeAd.getCallToActionText());
		setImage(view, mainImageId, nativeAd.getMainImage());
		setImage(view, iconImageId, nativeAd.getIconImage());
		setImage(view, privacyIconId, nativeAd.getPrivacyImage());
		for (int id : new int[] { titleId, textId, ctaId, mainImageId, iconImageId, privacyIconId }) {
			View v = (id != 0) ? view.findViewById(id) : null;
			if (v != null)
				v.setOnClickListener(this);
		}
		nativeAd.impression();
		return view;
	}

	private static void setText(View root, int id, String text) {
		View v = (id != 0) ? root.findViewById(id) : null;
		if (v instanceof TextView && text != null)
			((TextView) v).setText(text);
	}

	private static void setImage(View root, int id, byte[] image) {
		View v = (id != 0) ? root.findViewById(id) : null;
		if (!(v instanceof ImageView) || image == null)
			return;
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		if (bitmap != null)
			((ImageView) v).setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		if (nativeAd == null)
			return;
		if (privacyIconId != 0 && v.getId() == privacyIconId)
			nativeAd.privacyClick();
		else
			nativeAd.click();
	}

	public void displayFinished() {
		if (nativeAd != null)
			nativeAd.displayFinished();
		nativeAd = null;
		ready = false;
	}
}
