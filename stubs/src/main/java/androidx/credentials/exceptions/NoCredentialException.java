// Stand-in for AndroidX Credential Manager's exception NoCredentialException (served only as an AAR from Google's repository).
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException
{
	public NoCredentialException(String message)
	{
		super("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", message);
	}
}
