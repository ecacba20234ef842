package com.cyreno.mwx2.internal;

import android.os.AsyncTask;

import com.cyreno.mwx2.internal.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fires a tracking URL (impression, click, win, loss) with a GET in the background and hands the
 * reply body, or the failure, to the handler on the main thread. Any HTTP status of 400 or more is
 * a failure.
 */
public class TrackerRequestHandler extends AsyncTask<String, Void, Object>
{
	private final String userAgent;
	private final TrackerResponseHandler handler;

	private TrackerRequestHandler(String userAgent, TrackerResponseHandler handler)
	{
		this.userAgent = userAgent;
		this.handler = handler;
	}

	public static void track(String url, String userAgent, TrackerResponseHandler handler)
	{
		if (url == null || url.length() == 0)
			return;
		new TrackerRequestHandler(userAgent, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	@Override
	protected Object doInBackground(String... urls)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = HttpUtil.getHttpUrlConnection(urls[0], userAgent);
			int code = connection.getResponseCode();
			if (code >= 400)
				return new java.io.IOException("HTTP " + code + " from " + urls[0]);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				body.write(buffer, 0, n);
			in.close();
			return body.toString("utf-8");
		}
		catch (Throwable t)
		{
			return t;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (handler == null)
			return;
		if (result instanceof Throwable)
			handler.processTrackerError((Throwable) result);
		else
			handler.processTrackerResponse((String) result);
	}
}
