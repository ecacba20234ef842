// Stand-in for the Helpshift support SDK's ApiConfig (an outside support service): holds the
// options the game passes to Support.showFAQs.
package com.helpshift.support;

public class ApiConfig
{
	public final boolean requireEmail;
	public final Metadata customMetadata;

	private ApiConfig(Builder builder)
	{
		requireEmail = builder.requireEmail;
		customMetadata = builder.customMetadata;
	}

	public static class Builder
	{
		private boolean requireEmail;
		private Metadata customMetadata;

		public Builder setRequireEmail(boolean require)
		{
			requireEmail = require;
			return this;
		}

		public Builder setCustomMetadata(Metadata metadata)
		{
			customMetadata = metadata;
			return this;
		}

		public ApiConfig build()
		{
			return new ApiConfig(this);
		}
	}
}
