package com.cyreno.sflnativeandroidutils;

import com.android.installreferrer.api.ReferrerDetails;

/**
 * Result of SFLInstallReferrer.getInstallReferrer: the details (null on failure), the response
 * code and a reason.
 */
public interface SFLInstallReferrerCB
{
	void OnInstallReferrerDataReceived(ReferrerDetails argDetails, int argResponseCode, String argReason);
}
