// Stand-in for the Tapdaq ad SDK's error report.
package com.tapdaq.sdk.common;

public class TMAdError
{
	private final int code;
	private final String message;

	public TMAdError(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public int getErrorCode()
	{
		return code;
	}

	public String getErrorMessage()
	{
		return message;
	}
}
