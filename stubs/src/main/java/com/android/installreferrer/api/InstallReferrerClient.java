// Stand-in for the Play Install Referrer library's client (the library is an AAR and asks the Play
// Store): it connects on the main thread and reports an organic Play install, begun at the app's
// first install time.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient
{
	public static final class InstallReferrerResponse
	{
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int SERVICE_UNAVAILABLE = 1;
		public static final int FEATURE_NOT_SUPPORTED = 2;
		public static final int DEVELOPER_ERROR = 3;
		public static final int PERMISSION_ERROR = 4;
	}

	public static final class Builder
	{
		private final Context context;

		Builder(Context context)
		{
			this.context = context;
		}

		public InstallReferrerClient build()
		{
			return new InstallReferrerClient(context);
		}
	}

	private final Context context;
	private boolean connected;

	private InstallReferrerClient(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder(context);
	}

	public void startConnection(InstallReferrerStateListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			connected = true;
			listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
		});
	}

	public boolean isReady()
	{
		return connected;
	}

	public ReferrerDetails getInstallReferrer() throws RemoteException
	{
		if (!connected)
			throw new RemoteException("not connected");
		long installed = 0;
		try
		{
			installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
		}
		catch (Exception ignored)
		{
		}
		return new ReferrerDetails("utm_source=google-play&utm_medium=organic", installed);
	}

	public void endConnection()
	{
		connected = false;
	}
}
