// Stand-in for Digital Turbine (Fyber) Marketplace's OnFyberMarketplaceInitializedListener (com.fyber.inneractive.sdk.external).
package com.fyber.inneractive.sdk.external;

public interface OnFyberMarketplaceInitializedListener
{
	enum FyberInitStatus { SUCCESSFULLY, FAILED, INVALID_APP_ID }

	void onFyberMarketplaceInitialized(FyberInitStatus status);
}
