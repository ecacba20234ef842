// Stand-in for AndroidX Credential Manager's GetCredentialRequest (served only as an AAR from Google's repository).
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest
{
	private final List<CredentialOption> credentialOptions;

	private GetCredentialRequest(List<CredentialOption> options)
	{
		credentialOptions = options;
	}

	public List<CredentialOption> getCredentialOptions()
	{
		return credentialOptions;
	}

	public static final class Builder
	{
		private final List<CredentialOption> options = new ArrayList<>();

		public Builder addCredentialOption(CredentialOption option)
		{
			options.add(option);
			return this;
		}

		/**
		 * Builds with no option; AndroidX throws IllegalArgumentException on an empty option list.
		 */
		public GetCredentialRequest build()
		{
			return new GetCredentialRequest(new ArrayList<>(options));
		}
	}
}
