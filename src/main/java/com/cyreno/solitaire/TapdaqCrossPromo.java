/*
 * Fills a five-slot cross-promo tray with Tapdaq native adverts and reports when the tray is
 * ready. initTapdaqCrossPromo marks cross-promo live values as not ready and registers one
 * placement tag per slot. It then either initializes the SDK, whose listener loads each slot and
 * routes results back here, or fetches every slot directly if the SDK is already initialised. Each
 * slot attempt, whether loaded, empty or failed, increments the shared tapdaqAdCount. When that
 * count reaches five and Tapdaq use is enabled, the tray buttons are sorted, the live status is
 * set true and the stored ready action runs.
 */
package com.cyreno.solitaire;

import android.graphics.Bitmap;
import android.util.Log;

import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoButtonData;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TapdaqCrossPromo {
	/**
	 * Slots are numbered 1 to this value, giving the tags tray-position-1 to tray-position-5, and
	 * readiness needs exactly this many completed slot attempts.
	 */
	private static final int TAPDAQ_TRAY_SLOT_COUNT = 5;
	private static final String ADPARAMS_CROSS_PROMO_TAPDAQ_SETTING = "CrossPromoTapdaqSetting";

	private Runnable tapdaqReadyAction;
	/**
	 * Counts finished slot attempts, whether loaded or failed; it is only ever incremented, in
	 * tapdaqAdAdded.
	 */
	private int tapdaqAdCount = 0;

	public void initTapdaqCrossPromo(String appID, String clientID, Runnable tapdaqReadyAction) {
		this.tapdaqReadyAction = tapdaqReadyAction;

		// Set back to true only in tapdaqAdAdded, once every slot has been counted.
		CrossPromo.instance().setCrossPromoLiveValuesStatus(false);

		List<TapdaqPlacement> enabledPlacements = new ArrayList<>();
		// Each slot uses one square size: medium when the main view reports 240 dpi or less,
		// otherwise small, including when the view is null.
		for (int i = 1; i <= TAPDAQ_TRAY_SLOT_COUNT; i++) {
			String trayPositionID = "tray-position-" + i;

			// for devices 240 dpi or less, use medium
			// for higher dpi, use small
			if (Solitaire.mwview != null && Solitaire.mwview.dpi <= 240) {
				enabledPlacements.add(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.SQUARE_MEDIUM), trayPositionID));
			}
			else {
				enabledPlacements.add(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.SQUARE_SMALL), trayPositionID));
			}
		}
		TapdaqConfig config = new TapdaqConfig(Solitaire.appInstance);
		// Registers all five placement tags with the config before initialization.
		config.withPlacementTagSupport(enabledPlacements.toArray(new TapdaqPlacement[enabledPlacements.size()]));

		// On first use the adverts are requested only after the SDK reports initialization;
		// otherwise each slot's advert is fetched at once.
		if (!Tapdaq.getInstance().IsInitialised()) {
			Tapdaq.getInstance().initialize(Solitaire.appInstance, appID, clientID, config, new TapdaqInitListener());
		}
		else {
			for (int i = 1; i <= TAPDAQ_TRAY_SLOT_COUNT; i++) {
				addTapdaqCrossPromoAd(i);
			}
		}
	}

	/**
	 * Requests one native advert per slot once the SDK is ready; if the main view is null nothing
	 * is requested, so the count cannot reach five through this path.
	 */
	private class TapdaqInitListener extends TMInitListener {
		@Override
		public void didInitialise() {
			if (Solitaire.mwview != null) {
				super.didInitialise();

				for (int i = 1; i <= TAPDAQ_TRAY_SLOT_COUNT; i++) {
					String trayPositionID = "tray-position-" + i;

					// for devices 240 dpi or less, use medium
					// for higher dpi, use small
					if (Solitaire.mwview.dpi <= 240) {
						Tapdaq.getInstance().loadNativeAdvert(Solitaire.appInstance, CreativeType.SQUARE_MEDIUM, trayPositionID,
								new TapdaqCrossPromoAdListener(i));
					}
					else {
						Tapdaq.getInstance().loadNativeAdvert(Solitaire.appInstance, CreativeType.SQUARE_SMALL, trayPositionID,
								new TapdaqCrossPromoAdListener(i));
					}
				}
			}
		}
	}

	/**
	 * A button is added only when the advert has an image and a non-empty name, but the slot is
	 * counted in every case, so a missing or incomplete advert does not hold back readiness.
	 */
	private void addTapdaqCrossPromoAd(final int trayPosition) {
		TMNativeAd cpAdTD;
		String trayPositionID = "tray-position-" + String.valueOf(trayPosition);

		// for devices 240 dpi or less, use medium
		// for higher dpi, use small
		if (Solitaire.mwview != null && Solitaire.mwview.dpi <= 240) {
			cpAdTD = Tapdaq.getInstance().getNativeAdvert(Solitaire.appInstance, CreativeType.SQUARE_MEDIUM, trayPositionID,
					new TMAdListener());
		}
		else {
			cpAdTD = Tapdaq.getInstance().getNativeAdvert(Solitaire.appInstance, CreativeType.SQUARE_SMALL, trayPositionID,
					new TMAdListener());
		}


		if (cpAdTD != null) {
			String appName = cpAdTD.getAppName();
			Bitmap appImage = cpAdTD.getImage(Solitaire.appInstance);

			// A final copy so the impression and click runnables can capture the advert.
			final TMNativeAd ad = cpAdTD;

			Runnable appImpressionAction = new Runnable() {
				public void run() {
					ad.triggerDisplay(Solitaire.appInstance);
					Log.d("TAPDAQ", "Tapdaq Impression: Slot " + String.valueOf(trayPosition));
				}
			};

			Runnable appClickAction = new Runnable() {
				public void run() {
					ad.triggerClick(Solitaire.appInstance);
					Log.d("TAPDAQ", "Tapdaq Click: Slot " + String.valueOf(trayPosition));
				}
			};

			if (appImage != null && appName != null && !appName.equals("")) {
				CrossPromoButtonData buttonData = new CrossPromoButtonData(trayPositionID, appName, appImage, appImpressionAction,
						appClickAction, trayPosition);
				CrossPromo.instance().addTapdaqCrossPromoButton(buttonData);
			}
		}
		else {
			Log.d("TAPDAQ", "Ad Not Loaded " + String.valueOf(trayPosition));
		}

		tapdaqAdAdded();
	}

	/**
	 * Example: slots 1, 2, 3 and 5 load and slot 4 fails; whichever callback comes fifth raises
	 * the count to 5, and if Tapdaq use is enabled, sorting, going live and the ready action
	 * follow.
	 */
	private void tapdaqAdAdded() {
		tapdaqAdCount++;

		if (tapdaqCrossPromoIconsReady()) {
			CrossPromo.instance().sortTapdaqTrayButtons();
			CrossPromo.instance().setCrossPromoLiveValuesStatus(true);

			if (tapdaqReadyAction != null) {
				tapdaqReadyAction.run();
			}
		}
	}

	/**
	 * Carries its slot number so that load results reach the matching tray position.
	 */
	private class TapdaqCrossPromoAdListener extends TMAdListener {

		int trayPosition;

		public TapdaqCrossPromoAdListener(int trayPosition) {
			this.trayPosition = trayPosition;
		}

		@Override
		public void didLoad() {
			super.didLoad();
			addTapdaqCrossPromoAd(trayPosition);
		}

		@Override
		public void didFailToLoad(TMAdError error) {
			super.didFailToLoad(error);
			tapdaqAdAdded(); //increase cross promo counter
			Log.d("TAPDAQ", "TapdaqCrossPromoAdListener.didFailToLoad() " + String.valueOf(trayPosition));
		}
	}

	/**
	 * True only when Tapdaq use is enabled and exactly five slot attempts have been counted.
	 */
	public boolean tapdaqCrossPromoIconsReady() {
		return shouldUseTapdaqCrossPromo() && tapdaqAdCount == TAPDAQ_TRAY_SLOT_COUNT;
	}

	public boolean shouldUseTapdaqCrossPromo() {
		// A store value of 1 or null ad parameters give false; otherwise the ad parameter setting
		// decides, with true passed as its default.
		if (Solitaire.STORE != 1 && Solitaire.getAdParams() != null) {
			return Solitaire.getAdParams().getBool(ADPARAMS_CROSS_PROMO_TAPDAQ_SETTING, true);
		}

		return false;
	}

}
