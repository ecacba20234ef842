package com.cyreno.sflnativeandroidutils;

/**
 * Result of a SFLGoogleSignIn flow: on success the account id and its id token, otherwise the
 * error (id and token empty).
 */
public interface SFLGoogleSignInCallbackInterface
{
	void OnCallback(boolean argSuccess, String argId, String argIdToken, String argError);
}
