// Stand-in for the Vungle SDK's per-ad options (com.vungle.ads.AdConfig).
package com.vungle.ads;

public class AdConfig
{
	public boolean backButtonImmediatelyEnabled;

	public void setBackButtonImmediatelyEnabled(boolean enabled)
	{
		backButtonImmediatelyEnabled = enabled;
	}
}
