// Stand-in for the Vungle SDK's banner sizes (com.vungle.ads.BannerAdSize), in dp.
package com.vungle.ads;

public enum BannerAdSize
{
	BANNER(320, 50),
	BANNER_LEADERBOARD(728, 90);

	public final int width;
	public final int height;

	BannerAdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
