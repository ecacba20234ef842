// Stand-in for AndroidX Credential Manager's GetCredentialResponse (served only as an AAR from Google's repository).
package androidx.credentials;

public class GetCredentialResponse
{
	private final Credential credential;

	public GetCredentialResponse(Credential credential)
	{
		this.credential = credential;
	}

	public Credential getCredential()
	{
		return credential;
	}
}
