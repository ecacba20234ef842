// Stand-in for Google Identity's GoogleIdTokenCredential (served only as an AAR from Google's repository).
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

/**
 * Carries only id and token; the library's credential also gives display, given and family names,
 * picture and phone.
 */
public class GoogleIdTokenCredential extends CustomCredential
{
	public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
	private static final String KEY_ID = "id";
	private static final String KEY_ID_TOKEN = "idToken";

	private GoogleIdTokenCredential(Bundle data)
	{
		super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
	}

	public static Bundle toBundle(String id, String idToken)
	{
		Bundle b = new Bundle();
		b.putString(KEY_ID, id);
		b.putString(KEY_ID_TOKEN, idToken);
		return b;
	}

	public static GoogleIdTokenCredential createFrom(Bundle data)
	{
		if (data == null || data.getString(KEY_ID_TOKEN) == null)
			throw new IllegalArgumentException("not a Google id token credential");
		return new GoogleIdTokenCredential(data);
	}

	public String getId()
	{
		return getData().getString(KEY_ID);
	}

	public String getIdToken()
	{
		return getData().getString(KEY_ID_TOKEN);
	}
}
