// Stand-in for Digital Turbine (Fyber) Marketplace's InneractiveErrorCode (com.fyber.inneractive.sdk.external).
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode
{
	NO_FILL, INVALID_INPUT, SPOT_DISABLED
}
