// Stand-in for the MoPub SDK's MoPubErrorCode (com.mopub.mobileads).
package com.mopub.mobileads;

public enum MoPubErrorCode
{
	NO_FILL, EXPIRED, VIDEO_NOT_AVAILABLE, INTERNAL_ERROR
}
