/*
 * Three failure reasons, each carrying the readable text that the ad classes log through
 * getDescription.
 */
package com.cyreno.mwx2;

/**
 * Why an ad request brought no ad.
 */
public enum MWXErrorCode
{
	NO_FILL("No ads found."),
	SERVER_ERROR("Unable to connect to the ad server."),
	INTERNAL_ERROR("Unable to serve ad due to invalid internal state.");

	private final String description;

	MWXErrorCode(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}
}
