// Stand-in for Google Identity's GetGoogleIdOption (served only as an AAR from Google's repository).
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/**
 * Keeps just the server client id and two account flags; unlike the library's builder, this stub
 * has no setNonce or other settings.
 */
public class GetGoogleIdOption extends CredentialOption
{
	private final String serverClientId;
	private final boolean filterByAuthorizedAccounts;
	private final boolean autoSelectEnabled;

	private GetGoogleIdOption(String serverClientId, boolean filterByAuthorizedAccounts, boolean autoSelectEnabled)
	{
		super(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL);
		this.serverClientId = serverClientId;
		this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
		this.autoSelectEnabled = autoSelectEnabled;
	}

	public String getServerClientId()
	{
		return serverClientId;
	}

	public boolean getFilterByAuthorizedAccounts()
	{
		return filterByAuthorizedAccounts;
	}

	public boolean getAutoSelectEnabled()
	{
		return autoSelectEnabled;
	}

	public static final class Builder
	{
		private String serverClientId;
		private boolean filter = true;
		private boolean autoSelect;

		public Builder setServerClientId(String id)
		{
			serverClientId = id;
			return this;
		}

		public Builder setFilterByAuthorizedAccounts(boolean value)
		{
			filter = value;
			return this;
		}

		public Builder setAutoSelectEnabled(boolean value)
		{
			autoSelect = value;
			return this;
		}

		public GetGoogleIdOption build()
		{
			return new GetGoogleIdOption(serverClientId, filter, autoSelect);
		}
	}
}
