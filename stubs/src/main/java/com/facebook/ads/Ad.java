// Stand-in for Meta Audience Network's Ad (com.facebook.ads): what every ad object has.
package com.facebook.ads;

public interface Ad
{
	String getPlacementId();

	boolean isAdInvalidated();

	void destroy();
}
