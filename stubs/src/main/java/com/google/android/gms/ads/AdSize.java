// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads): banner sizes in dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize
{
	/** Width/height of -1/-2 mean full width and a height chosen from the screen height. */
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int width, height;

	public AdSize(int width, int height)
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

	public int getHeightInPixels(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int dp = height;
		if (height == -2) {
			float screenDp = dm.heightPixels / dm.density;
			dp = screenDp <= 400 ? 32 : (screenDp <= 720 ? 50 : 90);
		}
		return Math.round(dp * dm.density);
	}
}
