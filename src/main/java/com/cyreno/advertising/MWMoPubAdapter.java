/*
 * Adapts the MoPub SDK to the MWAdNetAdapter lifecycle for interstitial, rewarded video and banner
 * ads, turning SDK callbacks into base-class calls such as requestSuccess, requestError,
 * adExpired, adDismissed, adRewarded and reportClick. The rewarded flag picks between static MoPub
 * rewarded-video calls keyed by netID and a MoPubInterstitial instance. startNet must run before a
 * rewarded request, since it sets up rewarded video and registers this adapter as the listener.
 * Each successful load stores the response from MWAdTrackMoPub in info, which later feeds
 * getAdPrice, getAdResponseInfo and addInfoToEvent. Banners follow a separate path: getBanner
 * builds and loads a view, and clearBanner tears it down.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.ExternalViewabilitySessionManager;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MWMoPubAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener, MoPubView.BannerAdListener {

	private MoPubInterstitial ad;
	private MoPubView banner;

	/**
	 * The two flags make adRewarded fire after adDismissed whatever order the SDK sends closed and
	 * completed in; request clears both before each load.
	 */
	private boolean rewardDismissed;
	private boolean needReward;

	/**
	 * Response details for the most recent successful load; request sets it back to null.
	 */
	private MWMoPubAdInfo info;

	@Override
	public void adapterInit(JSONObject config) {
	    netName = "MoPub";

		// A short netID only logs a config error; setup still continues.
		if (netID.length() < 32) controller.logConfigError("netid may be the wrong length source: " + sourceName);

		if (Build.VERSION.SDK_INT < 16) {
			// Not usable below API level 16
			unusable = true;
		} else {
			checkUnity();
		}
	}

	@SuppressWarnings("unused")
	@Override
	public String getSDKVersion() {
		String ver = "Unknown";
		try {
			// Reads the static SDK_VERSION field by reflection; any failure, such as the class
			// being absent, leaves the result as "Unknown".
			Class<?> moPubClass = Class.forName("com.mopub.common.MoPub");
			Field moPubClassField = moPubClass.getField("SDK_VERSION");
			ver = (String) moPubClassField.get(moPubClass);
		} catch (Throwable e) { }
		return ver;
	}

	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}

	@Override
	public boolean startNet() {

		// Each viewability vendor is switched off unless its controller flag is set.
		if (!controller.MoPubMOAT) {
			MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.MOAT);
		}

		if (!controller.MoPubAVID) {
			MoPub.disableViewability(ExternalViewabilitySessionManager.ViewabilityVendor.AVID);
		}
		
		// Only rewarded adapters register for rewarded-video callbacks; interstitials get their
		// listener in request.
		if (rewarded) {
		    MoPub.initializeRewardedVideo(activity);
		    MoPub.setRewardedVideoListener(this);
		}
		
		return true;
	}

	@Override
	public double getAdPrice() {
	    // Falls back to the base price when no load has stored info or no charge price came back;
	    // once info has a charge price, an ad that is no longer ready is worth 0.
	    if (info == null) {
	        return super.getAdPrice();
	    }
	    
	    if (info.chargePrice == null) {
	        return super.getAdPrice();
	    }
	    
	    if (!isAdReady()) {
	        return 0.0f;
	    }

	    double price;
	    try {
	        // For example, a chargePrice of "1.25" yields 1.25; a value that does not parse falls
	        // back to the base price.
	        price = Double.parseDouble(info.chargePrice);
	    } catch (Throwable e) {
	        price = super.getAdPrice();
	    }
	    
	    return price;
	}

	@Override
	public boolean request() {
		
		// Clears reward state and the old response, so a new load never reuses the previous ad's
		// price or reward flags.
		rewardDismissed = false;
		needReward = false;
		
		info = null;
		
		if (rewarded) {
		    MoPub.loadRewardedVideo(netID);
		} else {
		    // The interstitial is created once and reused for every later request; keywords are
		    // reapplied before each load.
		    if (ad == null) {
	            ad = new MoPubInterstitial(activity, netID);
	            ad.setInterstitialAdListener(this);
		    }
		    	
		    if (keywords != null) {
		        ad.setKeywords(keywords);
		    }
		    
		    ad.load();
		}
        		    
		return true;
	}

	@Override
	public boolean isAdReady() {

		if (rewarded) {
		    return MoPub.hasRewardedVideo(netID);
		}
		
		if (ad == null) {
			return false;
		}

		return ad.isReady();
	}

	@Override
	public boolean display() {

		boolean success = false;

		if (isAdReady()) {
		    controller.setNoStartStop();
		    
			if (rewarded) {
			    // A rewarded show counts as success without any result from the SDK, while an
			    // interstitial relies on show() returning true.
			    MoPub.showRewardedVideo(netID);
			    success = true;
			} else {
    			if (ad.show()) {
    				success = true;
    			}
			}
		}

		return success;
	}

	@Override
	public String getAdResponseInfo() {
		return (info == null) ? null : info.toString();
	}

	@Override
	public void addInfoToEvent(HashMap<String, Object> event) {
	    if (info != null) {
            
            if (info.adDomain != null) {
    	        event.put("advertiser", info.adDomain);
            }

            if (info.bidderName != null) {
    	        event.put("bidder", info.bidderName);
            }

	        if (info.bidPrice != null) {
	            event.put("bid", info.bidPrice);
	        }
	        
	        if (info.chargePrice != null) {
	            event.put("price", info.chargePrice);
	        }

	        // fullAdType takes priority, and adType is used only when it is null.
	        if (info.fullAdType != null) {
	            event.put("adtype", info.fullAdType);
	        } else if (info.adType != null) {
	            event.put("adtype", info.adType);
	        }

	        if (info.networkType != null) {
	            event.put("networktype", info.networkType);
	        }
	    }
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		log("onInterstitialLoaded");
		// The response is captured before requestSuccess, so price lookups made during that call
		// already see it.
		info = MWAdTrackMoPub.getResponse(netID);
		requestSuccess();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		log("onInterstitialFailed");
		// An expiry is not treated as a request error: it clears any pending request flag and
		// reports adExpired only when an interstitial exists.
		if (errorCode == MoPubErrorCode.EXPIRED) {
			if (requestInProgress) {
				// Expiration reported while a request is still pending
				log("expired with request in progress");
                requestInProgress = false;
			}
			if (ad != null) {
				adExpired();
			}
		} else {
			requestMsg = errorCode.toString();
			requestError();
		}
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		reportClick();
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		adDismissed();
	}

	@Override
	public void readCreativeId(String creativeId) {
		controller.logCriticalError("readCreativeId should not be called for this adapter type", null);
	}

    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId) {
        info = MWAdTrackMoPub.getResponse(netID);
        requestSuccess();
    }

    @Override
    public void onRewardedVideoClicked(String adUnitId) {
        reportClick();
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        requestMsg = errorCode.toString();
        requestError();
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId) {
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId) {
        // If completion arrived first, needReward is set, so the reward follows the dismissal
        // here.
        rewardDismissed = true;
        adDismissed();
        if (needReward) {
            adRewarded();
        }
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
        // Completion is ignored unless this adapter is configured as rewarded.
        if (!rewarded) {
            return;
        }
        
        // If the video was already closed, the reward is sent at once; otherwise it waits for
        // onRewardedVideoClosed.
        if (rewardDismissed) {
            adRewarded();
        } else {
            needReward = true;
        }
    }

    // banner ads

    @Override
    public boolean supportsBanners() {
        return true;
    }

    @Override
    public View getBannerView() {
        return banner;
    }

    @Override
    public boolean getBanner(Activity act) {
    	
    	try {
	        log("getBanner");
	
	        // Every call builds a new MoPubView and resets the click flag. Returns false if any
	        // step throws.
	        clicked = false;
	
	        banner = new MoPubView(act);
	        banner.setAdUnitId(netID);
	        banner.setBannerAdListener(this);
	        
	        if (keywords != null) {
	            banner.setKeywords(keywords);
	        }
	
	        // The start time is stamped before loadAd, so both onBannerLoaded and onBannerFailed
	        // can compute responseTime.
	        requestStartTime = System.currentTimeMillis();
	        banner.loadAd();
    	} catch (Throwable t) {
    		t.printStackTrace();
            return false;
    	}

        return true;
    }

    @Override
    public void clearBanner() {
    	
    	try {
	        log("clearBanner");
	
	        if (banner != null) {
	        	
	        	// Autorefresh and the listener are turned off before the view is detached and
	        	// destroyed, so the SDK stops loading into it and this adapter gets no further
	        	// banner callbacks.
	        	banner.setAutorefreshEnabled(false);
	        	
	        	banner.setBannerAdListener(null);
	        	
    			ViewGroup bannerParent = (ViewGroup) banner.getParent();
    			if (bannerParent != null) {
    			    bannerParent.removeView(banner);
    			}
	            
	            banner.destroy();
	            
	            // The dismiss time and display event are recorded only when a banner existed.
	            dismissTime = System.currentTimeMillis();
	            controller.adDisplayEvent(this);
	            
	            banner = null;
	        }
    	} catch (Throwable t) {
    		t.printStackTrace();
            // banner is nulled even when teardown throws, so the next getBanner starts from a
            // fresh view.
            banner = null;
    	}
    }

    /**
     * Reads the display density of the adapter's activity from the default display.
     */
    private float getScreenDensity() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.density;
    }
    
	@Override
	public void onBannerLoaded(MoPubView banner) {
		// Any exception here is swallowed so that it never propagates back into the SDK callback.
		try {
	        log("onBannerLoaded");
	        responseTime = System.currentTimeMillis() - requestStartTime;
	        info = MWAdTrackMoPub.getResponse(netID);
	        displayTime = System.currentTimeMillis();

	        // Unity hears of the load only while this adapter still holds a banner; clearBanner
	        // sets banner to null.
	        if (this.banner != null) {
		        if (controller.unity && UnityAdControl.instance != null) {
		        	UnityAdControl.instance.onBannerLoaded();
		        }
	        }
	        if (activeTier != null) {
	        	activeTier.bannerLoaded(this);
	        }
		} catch (Throwable t) {
		}
	}

	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
		try {
	        if (errorCode != null) {
	            log("onBannerFailed:" + errorCode.toString());
	        } else {
	            log ("onBannerFailed");
	        }
	        responseTime = System.currentTimeMillis() - requestStartTime;
	        
	        // A failed banner has autorefresh stopped; unlike the load path, the Unity notice here
	        // does not depend on a banner being held.
	        if (this.banner != null) {
	        	this.banner.setAutorefreshEnabled(false);
	        }
	        
	        if (controller.unity && UnityAdControl.instance != null) {
	        	UnityAdControl.instance.onBannerFailed();
	        }
	        if (activeTier != null) {
	        	activeTier.bannerLoadFailed(this);
	        }
		} catch (Throwable t) {
		}
	}

	@Override
	public void onBannerClicked(MoPubView banner) {
		clicked = true;
	}

	@Override
	public void onBannerExpanded(MoPubView banner) {
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {
	}
}
