// Stand-in for AndroidX Credential Manager (served only as an AAR; the real one asks the device's
// credential providers). It answers the Google id options from the stand-in device account
// ACCOUNT_ID: a request filtered by authorized accounts finds it only after the user picked it once
// in this app; an unfiltered request or "Sign in with Google" is the user picking it (which
// authorizes it); clearing the credential state signs out (forgets the authorization).
package androidx.credentials;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.UUID;
import java.util.concurrent.Executor;

public class CredentialManager
{
	public static final String ACCOUNT_ID = "player@example.com";

	private final SharedPreferences prefs;

	private CredentialManager(Context context)
	{
		prefs = context.getApplicationContext().getSharedPreferences("standin_credentials", Context.MODE_PRIVATE);
	}

	public static CredentialManager create(Context context)
	{
		return new CredentialManager(context);
	}

	public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
								   Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback)
	{
		for (CredentialOption option : request.getCredentialOptions())
		{
			String serverClientId = null;
			boolean filter = false;
			if (option instanceof GetGoogleIdOption)
			{
				serverClientId = ((GetGoogleIdOption) option).getServerClientId();
				filter = ((GetGoogleIdOption) option).getFilterByAuthorizedAccounts();
			}
			else if (option instanceof GetSignInWithGoogleOption)
				serverClientId = ((GetSignInWithGoogleOption) option).getServerClientId();
			else
				continue;

			if (filter && !prefs.getBoolean(ACCOUNT_ID, false))
				continue;
			prefs.edit().putBoolean(ACCOUNT_ID, true).commit();
			String token = "idtoken." + serverClientId + "." + UUID.randomUUID();
			final GetCredentialResponse response = new GetCredentialResponse(
				new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
					GoogleIdTokenCredential.toBundle(ACCOUNT_ID, token)));
			executor.execute(() -> callback.onResult(response));
			return;
		}
		executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
	}

	public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
										  Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback)
	{
		prefs.edit().clear().commit();
		executor.execute(() -> callback.onResult(null));
	}
}
