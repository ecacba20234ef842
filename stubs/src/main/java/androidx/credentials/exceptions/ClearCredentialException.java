// Stand-in for AndroidX Credential Manager's exception ClearCredentialException (served only as an AAR from Google's repository).
package androidx.credentials.exceptions;

public class ClearCredentialException extends Exception
{
	public ClearCredentialException(String message)
	{
		super(message);
	}
}
