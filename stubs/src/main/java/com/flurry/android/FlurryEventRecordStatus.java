// Stand-in for the Flurry analytics SDK's FlurryEventRecordStatus (the real SDK is an AAR).
package com.flurry.android;

public enum FlurryEventRecordStatus
{
	kFlurryEventFailed,
	kFlurryEventRecorded
}
