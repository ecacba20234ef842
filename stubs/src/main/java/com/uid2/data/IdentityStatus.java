// Stand-in for the UID2 SDK's IdentityStatus (UID2 is an ad-identity service; the SDK is an AAR).
package com.uid2.data;

public enum IdentityStatus
{
	NO_IDENTITY,
	ESTABLISHED,
	OPT_OUT
}
