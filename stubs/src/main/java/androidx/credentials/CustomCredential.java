// Stand-in for AndroidX Credential Manager's CustomCredential (served only as an AAR from Google's repository).
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential
{
	public CustomCredential(String type, Bundle data)
	{
		super(type, data);
	}
}
