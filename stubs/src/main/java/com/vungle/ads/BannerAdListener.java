// Stand-in for the Vungle SDK's callback interface com.vungle.ads.BannerAdListener.
package com.vungle.ads;

public interface BannerAdListener extends BaseAdListener
{
}
