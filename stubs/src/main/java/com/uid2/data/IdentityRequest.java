// Stand-in for the UID2 SDK's IdentityRequest (UID2 is an ad-identity service; the SDK is an AAR).
package com.uid2.data;

public abstract class IdentityRequest
{
	public abstract String getValue();

	public static class Email extends IdentityRequest
	{
		private final String email;

		public Email(String email)
		{
			this.email = email;
		}

		@Override
		public String getValue()
		{
			return email;
		}
	}
}
