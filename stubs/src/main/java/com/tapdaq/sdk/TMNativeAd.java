// Stand-in for the Tapdaq ad SDK's native ad: a placeholder app name and a plain square image;
// impressions and clicks are counted (the real SDK reports them to Tapdaq).
package com.tapdaq.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class TMNativeAd
{
	private final String appName;
	private final int size;
	private int displays;
	private int clicks;

	TMNativeAd(String appName, CreativeType type)
	{
		this.appName = appName;
		this.size = type == CreativeType.SQUARE_MEDIUM ? 150 : 100;
	}

	public String getAppName()
	{
		return appName;
	}

	public Bitmap getImage(Context context)
	{
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(0, 120, 200));
		return bitmap;
	}

	public void triggerDisplay(Context context)
	{
		displays++;
	}

	public void triggerClick(Context context)
	{
		clicks++;
	}
}
