// Stand-in for AndroidX Credential Manager's CredentialOption (served only as an AAR from Google's repository).
package androidx.credentials;

public abstract class CredentialOption
{
	private final String type;

	protected CredentialOption(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}
}
