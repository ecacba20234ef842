// Stand-in for ironSource's ISDemandOnlyBannerLayout (com.ironsource.mediationsdk.demandOnly): a banner view.
// It holds the instance it was last loaded for and shows a plain grey block once loaded.
package com.ironsource.mediationsdk.demandOnly;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;

public class ISDemandOnlyBannerLayout extends FrameLayout
{
	private final ISBannerSize size;
	private ISDemandOnlyBannerListener listener;
	private String placementName;

	public ISDemandOnlyBannerLayout(Activity activity, ISBannerSize size)
	{
		super(activity);
		this.size = size;
	}

	public ISBannerSize getSize()
	{
		return size;
	}

	public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener)
	{
		this.listener = listener;
	}

	public ISDemandOnlyBannerListener getBannerDemandOnlyListener()
	{
		return listener;
	}

	public String getPlacementName()
	{
		return placementName;
	}

	public void setPlacementName(String name)
	{
		placementName = name;
	}
}
