// Stand-in for the MoPub SDK's MoPubView (com.mopub.mobileads): a banner.
// loadAd reports loaded on the main looper (failed with NO_FILL when no ad unit id is set); shows a plain grey block.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout
{
	public interface BannerAdListener
	{
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	private String adUnitId;
	private String keywords;
	private BannerAdListener listener;
	private boolean autorefresh = true;
	private boolean destroyed;

	public MoPubView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener)
	{
		this.listener = listener;
	}

	public void setKeywords(String keywords)
	{
		this.keywords = keywords;
	}

	public void setAutorefreshEnabled(boolean enabled)
	{
		autorefresh = enabled;
	}

	public void loadAd()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (destroyed || listener == null)
					return;
				if (adUnitId == null || adUnitId.length() == 0) {
					listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
					return;
				}
				// In this stub a loaded banner is just a light grey block at least 50 dp tall, and
				// autorefresh is stored but never acts, unlike the MoPub SDK, which fetches and
				// renders creatives.
				setBackgroundColor(Color.LTGRAY);
				setMinimumHeight(Math.round(50 * getResources().getDisplayMetrics().density));
				listener.onBannerLoaded(MoPubView.this);
			}
		});
	}

	public void destroy()
	{
		destroyed = true;
		listener = null;
	}
}
