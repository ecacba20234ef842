// Stand-in for the Vungle SDK's callback interface com.vungle.ads.InterstitialAdListener.
package com.vungle.ads;

public interface InterstitialAdListener extends BaseAdListener
{
}
