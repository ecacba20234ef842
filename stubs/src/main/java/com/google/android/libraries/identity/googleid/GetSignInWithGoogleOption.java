// Stand-in for Google Identity's GetSignInWithGoogleOption (served only as an AAR from Google's repository).
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/**
 * Unlike the library, the nonce and hosted domain have no getters here.
 */
public class GetSignInWithGoogleOption extends CredentialOption
{
	private final String serverClientId;
	private final String nonce;
	private final String hostedDomainFilter;

	public GetSignInWithGoogleOption(String serverClientId, String hostedDomainFilter, String nonce)
	{
		super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL);
		this.serverClientId = serverClientId;
		this.hostedDomainFilter = hostedDomainFilter;
		this.nonce = nonce;
	}

	public String getServerClientId()
	{
		return serverClientId;
	}
}
