// Stand-in for AndroidX Credential Manager's exception GetCredentialException (served only as an AAR from Google's repository).
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception
{
	private final String type;

	protected GetCredentialException(String type, String message)
	{
		super(message);
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + ": " + type + " " + getMessage();
	}
}
