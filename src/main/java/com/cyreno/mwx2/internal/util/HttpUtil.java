package com.cyreno.mwx2.internal.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the GET connections of the ad SDK: the user agent set, redirects followed, 10 s timeouts.
 */
public class HttpUtil
{
	private static final int TIMEOUT = 10000;

	public static HttpURLConnection getHttpUrlConnection(String url, String userAgent) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}
}
