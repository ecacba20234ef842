// Stand-in for Meta Audience Network's NativeAd (com.facebook.ads): a native ad's parts (title, call to action, icon).
// loadAd reports loaded on the main looper (an error when the placement is empty). The stand-in ad is its own:
// title "Stand-in Ad", call to action "Open", and a plain grey icon drawn here.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.EnumSet;
import java.util.List;

public class NativeAd implements Ad
{
	public enum MediaCacheFlag { NONE, ICON, IMAGE, VIDEO, ALL }

	public static class Image
	{
		private final int width, height;

		public Image(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}
	}

	private final Context context;
	private final String placementId;
	private AdListener listener;
	private boolean loaded, destroyed;
	private View registered;
	private List<View> clickables;

	public NativeAd(Context context, String placementId)
	{
		this.context = context;
		this.placementId = placementId;
	}

	public String getPlacementId()
	{
		return placementId;
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(EnumSet<MediaCacheFlag> flags)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (destroyed || listener == null)
					return;
				if (placementId == null || placementId.length() == 0) {
					listener.onError(NativeAd.this, AdError.noFill());
					return;
				}
				loaded = true;
				listener.onAdLoaded(NativeAd.this);
			}
		});
	}

	public boolean isAdLoaded()
	{
		return loaded;
	}

	public boolean isAdInvalidated()
	{
		return destroyed;
	}

	public String getAdTitle()
	{
		return loaded ? "Stand-in Ad" : null;
	}

	public String getAdCallToAction()
	{
		return loaded ? "Open" : null;
	}

	public Image getAdIcon()
	{
		return loaded ? new Image(64, 64) : null;
	}

	public static void downloadAndDisplayImage(Image image, ImageView view)
	{
		if (image == null || view == null)
			return;
		// A grey square stands in for the icon; the SDK downloads the ad's image into the view.
		Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		view.setImageBitmap(bitmap);
	}

	public void registerViewForInteraction(View view, List<View> clickableViews)
	{
		registered = view;
		clickables = clickableViews;
		View.OnClickListener click = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
					listener.onAdClicked(NativeAd.this);
			}
		};
		for (View v : clickableViews)
			v.setOnClickListener(click);
		// The impression is logged at once on registering; the SDK logs it when the ad is seen on
		// screen.
		if (listener != null)
			listener.onLoggingImpression(this);
	}

	public void unregisterView()
	{
		if (clickables != null)
			for (View v : clickables)
				v.setOnClickListener(null);
		registered = null;
		clickables = null;
	}

	public void destroy()
	{
		unregisterView();
		destroyed = true;
	}
}
