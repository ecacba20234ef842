// Stand-in for the Tapdaq ad SDK (an AAR serving cross-promotion ads from Tapdaq's servers): the
// native ad creative sizes.
package com.tapdaq.sdk;

public enum CreativeType
{
	SQUARE_SMALL,
	SQUARE_MEDIUM
}
