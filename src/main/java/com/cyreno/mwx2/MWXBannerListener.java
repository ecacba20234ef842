/*
 * Callbacks an MWXBanner makes to its owner; each passes the banner so one listener can serve
 * several.
 */
package com.cyreno.mwx2;

public interface MWXBannerListener
{
	void onPrecacheLoaded(MWXBanner banner);

	void onPrecacheFailed(MWXBanner banner);

	void onBannerLoaded(MWXBanner banner);

	void onBannerFailed(MWXBanner banner);

	void onBannerClicked(MWXBanner banner);

	void onBannerExpanded(MWXBanner banner);

	void onBannerCollapsed(MWXBanner banner);
}
