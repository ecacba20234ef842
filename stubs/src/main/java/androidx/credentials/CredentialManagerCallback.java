// Stand-in for AndroidX Credential Manager's CredentialManagerCallback (served only as an AAR from Google's repository).
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable>
{
	void onResult(R result);

	void onError(E e);
}
