package com.cyreno.mwx2;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import com.cyreno.mwx2.internal.AdRequestUrlBuilder;
import com.cyreno.mwx2.internal.AdResponse;
import com.cyreno.mwx2.internal.AdResponseHandler;
import com.cyreno.mwx2.internal.DefaultRequestHandler;
import com.cyreno.mwx2.internal.MWX2BannerBidder;
import com.cyreno.mwx2.internal.MWXFullScreenBidder;
import com.cyreno.mwx2.internal.RequestData;
import com.cyreno.mwx2.internal.util.MWXContextualParamsUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A banner from the exchange, and the view it shows in: loadAd asks the exchange and the network
 * that won the bid fills this view. precacheAd only asks, so the bid's price is known first;
 * precacheLoad then fills the view with that bid. width and height are in dp.
 */
public class MWXBanner extends FrameLayout implements AdResponseHandler
{
	public Activity activity;
	public int width;
	public int height;

	private final String unitId;
	private final HashMap<String, String> params;
	private final ArrayList<MWXBidderInfo> bidderInfo = new ArrayList<>();
	private String hostname;
	private MWXBannerListener listener;
	private DefaultRequestHandler request;
	private AdResponse adResponse;
	private MWX2BannerBidder bidder;
	private boolean precaching;
	private boolean clicksAllowed;

	private MWXBanner(Activity activity, String unitId, int width, HashMap<String, String> params)
	{
		super(activity);
		this.activity = activity;
		this.unitId = unitId;
		this.width = width;
		this.params = params;
	}

	public static MWXBanner getBanner(Activity activity, String unitId, int width, HashMap<String, String> params)
	{
		return new MWXBanner(activity, unitId, width, params);
	}

	public void setListener(MWXBannerListener listener)
	{
		this.listener = listener;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public void addBidderInfo(MWXBidderInfo info)
	{
		bidderInfo.add(info);
	}

	public AdResponse getAdResponse()
	{
		return adResponse;
	}

	/** Asks the exchange for a banner and shows it here; the listener hears loaded or failed. */
	public void loadAd()
	{
		precaching = false;
		request();
	}

	/** Asks the exchange for a banner without showing it; the listener hears precache loaded or failed. */
	public void precacheAd()
	{
		precaching = true;
		request();
	}

	/** Shows the banner precacheAd brought. */
	public void precacheLoad()
	{
		precaching = false;
		if (adResponse == null || adResponse.getErrorCode() != null)
		{
			if (listener != null)
				listener.onBannerFailed(this);
			return;
		}
		render();
	}

	private void request()
	{
		if (request != null)
			request.cancel(false);
		adResponse = null;
		request = new DefaultRequestHandler(new AdRequestUrlBuilder(activity, hostname, unitId, MWXFullScreenAd.keywords(params)),
				this, MWXContextualParamsUtil.AdType.MWX_BANNER);
		request.setBidderInfo(bidderInfo);
		request.execute(RequestData.getInstance(activity));
	}

	private void render()
	{
		clearBanner();
		bidder = MWX2BannerBidder.forResponse(adResponse);
		if (bidder == null)
		{
			bidderError("no renderer for bidder " + MWXFullScreenBidder.bidderName(adResponse));
			return;
		}
		if (!bidder.load(this, adResponse))
			bidderError("renderer failed to start");
	}

	/** Clicks count only once the banner has been shown a while. */
	public void allowClicks()
	{
		clicksAllowed = true;
	}

	/** Removes the network's banner from this view. */
	public void clearBanner()
	{
		if (bidder != null)
			bidder.clearBanner();
		bidder = null;
		removeAllViews();
	}

	public void processResponse(AdResponse response)
	{
		adResponse = response;
		request = null;
		if (precaching)
		{
			if (listener != null)
				listener.onPrecacheLoaded(this);
			return;
		}
		render();
	}

	public void processError(AdResponse response)
	{
		adResponse = response;
		request = null;
		Log.i("MWX2", "banner request failed: " + response.getErrorCode().getDescription());
		if (listener == null)
			return;
		if (precaching)
			listener.onPrecacheFailed(this);
		else
			listener.onBannerFailed(this);
	}

	/** The renderer filled this view. */
	public void bidderLoaded()
	{
		MWXContextualParamsUtil.setImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER, MWXContextualParamsUtil.getImpDepth(MWXContextualParamsUtil.AdType.MWX_BANNER) + 1);
		MWXFullScreenAd.track(activity, adResponse.getImpressionTrackingUrl());
		MWXFullScreenAd.track(activity, adResponse.getMWX2TrackerUrl());
		if (listener != null)
			listener.onBannerLoaded(this);
	}

	public void bidderError(String message)
	{
		Log.e("MWX2", "banner bidder failed: " + message);
		clearBanner();
		MWXFullScreenAd.track(activity, adResponse.getMWX2FailUrl());
		if (listener != null)
			listener.onBannerFailed(this);
	}

	public void bidderClicked()
	{
		if (!clicksAllowed)
			return;
		MWXContextualParamsUtil.incClick(MWXContextualParamsUtil.AdType.MWX_BANNER);
		MWXFullScreenAd.track(activity, adResponse.getClickTrackingUrl());
		if (listener != null)
			listener.onBannerClicked(this);
	}
}
