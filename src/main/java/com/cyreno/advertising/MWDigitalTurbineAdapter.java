/*
 * Connects the Inneractive SDK to the MWAdNetAdapter contract for interstitial, rewarded and
 * banner ads. startNet starts SDK initialization once per process, except in bidding mode. The
 * init callback applies GDPR and US privacy settings and sets MWAdNetController.dtInitialized,
 * which request and getBanner check before they create ad spots. Fullscreen requests run on the UI
 * thread and are retried once after one second while init is still pending; per-request listeners
 * keep the loaded spot. Banners pass a loaded spot from the banner fields to the display fields
 * until clearBanner destroys it, and impression callbacks feed the event and domain reporting
 * methods.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.fyber.inneractive.sdk.external.ImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;
import com.fyber.inneractive.sdk.external.VideoContentListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The class itself is the fullscreen, video, reward, banner-request and banner-event listener, so
 * one instance receives every SDK callback and all of them share the fields below.
 */
@SuppressWarnings("deprecation")
public class MWDigitalTurbineAdapter extends MWAdNetAdapter implements
	InneractiveFullscreenAdEventsListenerWithImpressionData,
	VideoContentListener,
	InneractiveFullScreenAdRewardedListener,
	InneractiveAdSpot.RequestListener,
	InneractiveAdViewEventsListener
{
	/**
	 * Static, so it is shared by every instance in the process. It becomes true as soon as
	 * initialize is called, before the callback runs, so it means init was started; dtInitialized
	 * means init succeeded.
	 */
	private static boolean isInitialized = false;
	/**
	 * Set by the first onAdEnteredErrorState so its cleanup runs once, and checked by
	 * onAdDismissed to skip a second cleanup; request clears it.
	 */
	private boolean errorState;
	/**
	 * True from display until onAdDismissed; displayError reports nothing unless it is set.
	 */
	private boolean displaying;
	private ImpressionData impressionData;
	/**
	 * Filled by onAdImpression in banner mode with the impression data held before the new
	 * impression replaced it.
	 */
	private ImpressionData bannerImpressionData;
	/**
	 * Built by addInfoToEvent and returned as is by getAdResponseInfo.
	 */
	private String impressionDataString;
	/**
	 * Assigned only at the end of adapterInit, so it stays null when the zone id is missing;
	 * banner callbacks pass it to the tier and to click events.
	 */
	private MWAdNetAdapter instance;
	/**
	 * Failed banner requests since adapterInit; once it exceeds attempts the adapter is disabled.
	 */
	private int bannerErrors;

	@Override
	public void adapterInit(JSONObject config) {
		netName = "DigitalTurbine";
		tdPlacementID = netID;
		bannerErrors = 0;

		// Without a zone id, no request can be built, so the adapter is marked unusable and skips
		// the rest of setup.
		if (zoneID == null) {
			unusable = true;
			controller.logConfigError("zoneid missing source=" + sourceName);
			return;
		}

		instance = this;
	}

	public void initializeDT() {
		try {
			if (!isInitialized) {
				log("initializeDigitalTurbine");
				// Both fields start as the current time; the callback turns sdkInitTime into
				// elapsed time, e.g. a start at 1000 ms and a callback at 1350 ms gives 350.
				sdkStartTime = sdkInitTime = System.currentTimeMillis();
				InneractiveAdManager.initialize(activity, netID,
					status -> {
						if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
							log("DT initialization complete");
							InneractiveAdManager.useSecureConnections(true);
							if (controller.subjectToGDPR) {
								MWDigitalTurbineAdapter.setGdprConsent(
									controller.consentObtained);
								// The TCF consent string is forwarded only when consent was
								// obtained and a string exists; otherwise only the boolean consent
								// is set.
								if (controller.consentObtained &&
									(controller.tcfString != null))
									MWDigitalTurbineAdapter.
										setGdprConsentString(
										controller.tcfString);
							}
							String ccpaString = controller.getCCPAPrivacyString();
							// Only a privacy string of exactly four characters is passed on; null
							// or other lengths leave the SDK setting untouched.
							if ((ccpaString != null) && (ccpaString.length() == 4))
								setUSPrivacyString(ccpaString);
							sdkInitTime = System.currentTimeMillis() - sdkInitTime;
							controller.addSWSDKInitEvent(this, null, netName, getSDKVersion());
							// Set only on success, so after a failed init every deferred request
							// ends in requestError and getBanner keeps returning false.
							MWAdNetController.dtInitialized = true;
						} else {
							sdkInitTime = System.currentTimeMillis() - sdkInitTime;
							String reason = "Failed";
							if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID)
								reason = "Invalid app id";
							controller.addSWSDKInitEvent(this, reason, netName, getSDKVersion());
							log("Failed to initialized Digital Turbine SDK");
						}
					});
				// Set right after the call, not in the callback, so a second startNet during a
				// slow init does not call initialize again.
				isInitialized = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getSDKVersion() {
		return InneractiveAdManager.getVersion();
	}

	@Override
	public boolean startNet() {
		// Bidding mode skips SDK initialization here but marks it as started, so later
		// initializeDT calls do nothing; dtInitialized is not touched.
		if (controller.digitalTurbineBidding) {
			isInitialized = true;
			return true;
		}
		initializeDT();
		return true;
	}
 
	private InneractiveAdSpot interstitialAdSpot;
	private InneractiveAdSpot rewardedAdSpot;

	private InneractiveAdSpot bannerAdSpot;
	private InneractiveAdViewUnitController bannerView;
	private InneractiveAdViewUnitController displayView;
	private InneractiveAdSpot displayAdSpot;
	// Deferred request, posted while the SDK is still initializing
	private final Runnable DelayRequestTask = new Runnable() {
			@Override
			public void run() {
				try {
					// Clears any other pending posts of this same runnable, e.g. when request was
					// called twice during init, so realRequest runs only once.
					controller.getHandler().removeCallbacks(DelayRequestTask);
					if (!MWAdNetController.dtInitialized) {
						requestError();
						return;
					}
					realRequest();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};

	/**
	 * Clears both fullscreen spots, then wires one fullscreen unit controller, with a video
	 * content controller, to this adapter. It creates a single spot of the kind chosen by
	 * rewarded. The result always comes back through the spot's listener as requestSuccess or
	 * requestError, and the return value is always true.
	 */
	private boolean realRequest() {
		try {
			interstitialAdSpot = null;
			rewardedAdSpot = null;
			resetImpressionDataVariables();

			controller.updateSounds();
			// Videos are muted when sounds are off and unmuted when on; interstitial display sets
			// the mute again from the current setting.
			InneractiveAdManager.setMuteVideo(!controller.sounds);

			InneractiveAdRequest request = new InneractiveAdRequest(zoneID);
			InneractiveFullscreenUnitController fullscreenUnitController = new InneractiveFullscreenUnitController();
			InneractiveFullscreenVideoContentController mVideoController = new InneractiveFullscreenVideoContentController();
			fullscreenUnitController.addContentController(mVideoController);
			fullscreenUnitController.setRewardedListener(this);
			mVideoController.setEventsListener(this);

			if (rewarded) {
				rewardedAdSpot = InneractiveAdSpotManager.get().createSpot();
				rewardedAdSpot.addUnitController(fullscreenUnitController);
				rewardedAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
						@Override
						public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot ias) {
							// Keeps the spot handed to the callback, which isAdReady and display
							// then use.
							rewardedAdSpot = ias;
							requestSuccess();
						}
						
						@Override
						public void onInneractiveFailedAdRequest(InneractiveAdSpot ias, InneractiveErrorCode iec) {
							try {
								log("onInneractiveFailedAdRequest REWARDED: " + iec.toString());
								// The failed spot is destroyed and cleared so isAdReady reports
								// false.
								if (rewardedAdSpot != null) {
									rewardedAdSpot.destroy();
									rewardedAdSpot = null;
								}
								requestError();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}				
					});
				rewardedAdSpot.requestAd(request);
			} else {
				interstitialAdSpot = InneractiveAdSpotManager.get().createSpot();
				interstitialAdSpot.addUnitController(fullscreenUnitController);
				interstitialAdSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
						@Override
						public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot ias) {
							interstitialAdSpot = ias;
							requestSuccess();
						}

						@Override
						public void onInneractiveFailedAdRequest(InneractiveAdSpot ias, InneractiveErrorCode iec) {
							try {
								log("onInneractiveFailedAdRequest " + iec.toString());
								if (interstitialAdSpot != null) {
									interstitialAdSpot.destroy();
									interstitialAdSpot = null;
								}
								requestError();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}				
					});
				interstitialAdSpot.requestAd(request);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean request() {
		// Clears state left from the previous ad, so a stale error flag or creative id cannot leak
		// into this one.
		adID = null;
		errorState = false;
		displaying = false;
		// On the main thread the request runs directly and returns realRequest's result; from
		// other threads it is posted to the UI thread and true is returned at once.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			if (!MWAdNetController.dtInitialized) {
				log("Request delayed, not yet initialized");
				controller.getHandler().postDelayed(DelayRequestTask, 1000);
				return true;
			} else
				return realRequest();
		}

		activity.runOnUiThread(() -> {
				try {
					if (!MWAdNetController.dtInitialized) {
						log("Request delayed, not yet initialized");
						controller.getHandler().postDelayed(DelayRequestTask, 1000);
						return;
					}
					
					realRequest();
				} catch (Throwable t) {
					// An exception in the posted task fails this request and disables the adapter.
					controller.logCriticalError("* exception in request for " +
						netName, t);
					requestError();
					disableAdapter();
				}
			});
		
		return true;
	}

	@Override
	public boolean isAdReady() {
		// Ready only when the spot for the current mode exists and the SDK reports it ready; both
		// spots are null until a request succeeds.
		if (rewarded)
			return ((rewardedAdSpot != null) && rewardedAdSpot.isReady());
		else
			return ((interstitialAdSpot != null) && interstitialAdSpot.isReady());
		}
	
	/**
	 * The reward and dismiss callbacks can come in either order. These two flags make adRewarded
	 * always follow adDismissed: an early reward is held in needReward and paid out on dismissal.
	 */
	private boolean needReward;
	private boolean rewardDismissed;

	@Override
	public boolean display() {
		if (!isAdReady())
			return false;

		try {
			displaying = true;
			rewardDismissed = false;
			needReward = false;
			// The readiness check above ran on the calling thread; from any other thread, the show
			// itself is posted by displayOnUIThread.
			controller.setNoStartStop();
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				if (rewarded)	{
					// The local named controller hides the adapter's controller field only from
					// here to the end of the block, so calls made before this declaration still
					// reach the field.
					InneractiveFullscreenUnitController controller =
						(InneractiveFullscreenUnitController) rewardedAdSpot.getSelectedUnitController();
					controller.setEventsListener(this);
					controller.show(activity);
				} else {
					// Only interstitials silence other audio and reapply the mute setting, because
					// sounds may have changed since the request.
					controller.silenceForDSP(netName, null);
					InneractiveAdManager.setMuteVideo(!controller.sounds);
					InneractiveFullscreenUnitController controller =
						(InneractiveFullscreenUnitController) interstitialAdSpot.getSelectedUnitController();
					controller.setEventsListener(this);
					controller.show(activity);
				}

			} else
				displayOnUIThread();
		} catch (Throwable t) {
			// A failed show is only printed, and display still returns true.
			t.printStackTrace();
		}
		return true;
	}

	/**
	 * Repeats the main-thread branch of display inside a UI-thread post; the ad spot is read again
	 * when the post runs.
	 */
	private void displayOnUIThread() {
		activity.runOnUiThread(() -> {
				try {
					if (rewarded) {
						InneractiveFullscreenUnitController controller =
							(InneractiveFullscreenUnitController) rewardedAdSpot.getSelectedUnitController();
						controller.setEventsListener(this);
						controller.show(activity);
					} else {
						controller.silenceForDSP(netName, null);
						InneractiveAdManager.setMuteVideo(!controller.sounds);
						InneractiveFullscreenUnitController controller =
							(InneractiveFullscreenUnitController) interstitialAdSpot.getSelectedUnitController();
						controller.setEventsListener(this);
						controller.show(activity);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			});
	}

	@Override
	public void addInfoToEvent(HashMap<String,Object> data) {
		// In banner mode with stored banner data, that data is swapped in for the build and the
		// previous value is put back at the end.
		ImpressionData tempData = impressionData;
		if (banners && (bannerImpressionData != null)) {
			impressionData = bannerImpressionData;
		}
		if (impressionData == null) return;
		impressionDataString = "";
		if (impressionData.getDemandSource() != null) {
			data.put("bidder", impressionData.getDemandSource());
			impressionDataString += "bidder = " + impressionData.getDemandSource();
		}
		if (impressionData.getAdvertiserDomain() != null) {
			data.put("advertiser", impressionData.getAdvertiserDomain());
			impressionDataString += "\nadvertiser = " + impressionData.getAdvertiserDomain();
		}
		if ((impressionData.getPricing() != null) &&
			(impressionData.getPricing().getValue() > 0)) {
			// The SDK price is scaled by 1000 before reporting, e.g. a value of 0.0025 is reported
			// as 2.5; zero or negative prices are left out.
			double CPM = impressionData.getPricing().getValue() * 1000;
			data.put("price", String.valueOf(CPM));
			impressionDataString += "\nprice = " + CPM;
		}
		// When no bidder was found, the string would start with a newline, so that one leading
		// newline is removed.
		impressionDataString = impressionDataString.replaceFirst("^\n", "");
		impressionData = tempData;
	}

	@Override
	public String getAdResponseInfo() {
		return impressionDataString;
	}

	private void resetImpressionDataVariables() {
		// In banner mode with saved banner data, only that saved data is cleared and the current
		// impression data and string are kept; otherwise both are cleared.
		if (banners) {
			if (bannerImpressionData != null) {
				bannerImpressionData = null;
				return;
			}
		}
		impressionData = null;
		impressionDataString = null;
	}

	@Override
	public String addomain() {
		if (impressionData != null)
			return impressionData.getAdvertiserDomain();
		else
			return null;
	}

	@Override
	public View getBannerView() {
		try {
			if (bannerAdSpot.isReady()) {
				displayTime = System.currentTimeMillis();
				displayView = bannerView;
				bannerView = null;
				displayAdSpot = bannerAdSpot;
				bannerAdSpot = null;
				displayView.bindView(activeTier.appBannerView);
				return displayView.c;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			log("Unable to get banner view");
		}
		return null;
	}

	@Override
	public boolean getBanner(Activity activity) {
		log("getBanner");
		try {
			if (Looper.getMainLooper().getThread() != Thread.currentThread())
				controller.logCriticalError("getBanner should be called on main thread", null);

			if (!MWAdNetController.dtInitialized) {
				log("Digital Turbine getBanner not yet initialized");
				return false;
			}

			resetImpressionDataVariables();
			requestStartTime = System.currentTimeMillis();

			// A banner that loaded but was never taken by getBannerView is destroyed before its
			// spot is replaced.
			if (bannerAdSpot != null)
				bannerAdSpot.destroy();
			bannerAdSpot = InneractiveAdSpotManager.get().createSpot();			
			bannerView = new InneractiveAdViewUnitController();
			bannerView.setEventsListener(this);
			bannerAdSpot.addUnitController(bannerView);

        	InneractiveAdRequest request = new InneractiveAdRequest(zoneID);        	
        	bannerAdSpot.setRequestListener(this);
        	bannerAdSpot.requestAd(request);
		} catch (Throwable e) {}
		return true;
	}

	@Override
    public void clearBanner() {
		try {
			if (displayView != null) {
				displayView.unbindView(activeTier.appBannerView);
				displayView.setEventsListener(null);
				displayView.destroy();
				displayView = null;
				if (displayAdSpot != null) {
					displayAdSpot.destroy();
					displayAdSpot = null;
				}
				dismissTime = System.currentTimeMillis();
				controller.adDisplayEvent(this);
				resetImpressionDataVariables();
				clicked = false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			displayView = null;			
		}
	}

	/**
	 * Reports fullscreen display errors only while an ad is showing, and fills in a default text
	 * when the SDK gives no message.
	 */
	private void displayError(String error) {
		if (!displaying)
			return;

		if (error == null)
			error = "error not supplied";
		
		if (rewarded)
			controller.addSWDisplayErrorEvent("rewarded", this, error);
		else
			controller.addSWDisplayErrorEvent("interstitial", this, error);
	}

	@Override
	public boolean supportsBanners() {return true;}

	public static void setGdprConsent(boolean consent) {
		InneractiveAdManager.setGdprConsent(consent);
	}

	public static void setGdprConsentString(String consent) {
		InneractiveAdManager.setGdprConsentString(consent);
	}

	public static void setUSPrivacyString(String ccpaPrivacyString) {
		InneractiveAdManager.setUSPrivacyString(ccpaPrivacyString);
	}

	@Override
	public void onAdImpression(InneractiveAdSpot ias, ImpressionData id) {
		if (banners)
			bannerImpressionData = impressionData;
		impressionData = id;
		adID = impressionData.getCreativeId();
	}

	@Override
	public void onAdImpression(InneractiveAdSpot ias) {
    }
    
	@Override
	public void onProgress(int totalDurationMillis, int offsetMillis) {}

	@Override
	public void onCompleted() {}

	@Override
	public void onPlayerError() {}

	@Override
	public void onAdClicked(InneractiveAdSpot ias) {
		if (banners) {
			if (!clicked)
				controller.addSWClickEvent("banner", instance);
			clicked = true;
		} else
			reportClick();
	}

	@Override
    public boolean doesNotifyOfReward() {
        return true;
    }

	@Override
	public void onAdWillCloseInternalBrowser(InneractiveAdSpot ias) {}

	@Override
	public void onAdWillOpenExternalApp(InneractiveAdSpot ias) {}

	@Override
	public void onAdEnteredErrorState(InneractiveAdSpot ias, InneractiveUnitController.AdDisplayError ade) {
		try {
			log("onAdEnteredErrorState");
			if (errorState)
				return;

			errorState = true;
			displayError(ade.getMessage());

			if (interstitialAdSpot != null) {
				interstitialAdSpot.destroy();
				interstitialAdSpot = null;
			}

			if (rewardedAdSpot != null) {
				rewardedAdSpot.destroy();
				rewardedAdSpot = null;
			}

			if (bannerAdSpot != null) {
				bannerAdSpot.destroy();
				bannerAdSpot = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onAdDismissed(InneractiveAdSpot ias) {
		try {
			displaying = false;
			adDismissed();
			if (rewarded) {
				rewardDismissed = true;
				if (needReward)
					adRewarded();
			}

			if (errorState)
				return;

			if (rewardedAdSpot != null) {
				rewardedAdSpot.destroy();
				rewardedAdSpot = null;
			}

			if (interstitialAdSpot != null) {
				interstitialAdSpot.destroy();
				interstitialAdSpot = null;
			}
			
			if (bannerAdSpot != null) {
				bannerAdSpot.destroy();
				bannerAdSpot = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onAdRewarded(InneractiveAdSpot ias) {
		if (rewardDismissed)
			adRewarded();
		else
			needReward = true;
	}

	@Override
	public void onAdResized(InneractiveAdSpot ias) {}

	@Override
	public void onAdExpanded(InneractiveAdSpot ias) {}

	@Override
	public void onAdCollapsed(InneractiveAdSpot ias) {}

	@Override
	public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot ias) {
		try {
			bannerAdSpot = ias;
			responseTime = System.currentTimeMillis() - requestStartTime;
			if (activeTier != null)
				activeTier.bannerLoaded(instance);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onInneractiveFailedAdRequest(InneractiveAdSpot ias, InneractiveErrorCode iec) {
		try {
			log("onInneractiveFailedAdRequest " + iec.toString());
			responseTime = System.currentTimeMillis() - requestStartTime;
			// The count only grows after adapterInit, e.g. with attempts at 3 the fourth failure
			// disables the adapter; the tier is still notified of each failure.
			if (++bannerErrors > attempts)
				disableAdapter();
			if (activeTier != null)
				activeTier.bannerLoadFailed(instance);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}				
}
