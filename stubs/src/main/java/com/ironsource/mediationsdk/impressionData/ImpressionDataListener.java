// Stand-in for ironSource's ImpressionDataListener (com.ironsource.mediationsdk.impressionData).
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener
{
	void onImpressionSuccess(ImpressionData impressionData);
}
