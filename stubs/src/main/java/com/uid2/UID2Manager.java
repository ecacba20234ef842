// Stand-in for the UID2 SDK's UID2Manager (UID2 is an ad-identity service; the SDK is an AAR and
// talks to the UID2 servers). It makes a local identity: an advertising token derived from the
// request, kept until resetIdentity().
package com.uid2;

import android.content.Context;

import com.uid2.data.IdentityRequest;
import com.uid2.data.IdentityStatus;

import java.util.UUID;

public class UID2Manager
{
	public interface ResultCallback
	{
		Object invoke(IdentityStatus status);
	}

	private static UID2Manager instance;

	private String advertisingToken;
	private IdentityStatus status = IdentityStatus.NO_IDENTITY;

	public static synchronized void init(Context context)
	{
		if (instance == null)
			instance = new UID2Manager();
	}

	public static synchronized UID2Manager getInstance()
	{
		if (instance == null)
			throw new IllegalStateException("UID2Manager.init not called");
		return instance;
	}

	public synchronized void generateIdentity(IdentityRequest request, String subscriptionId, String publicKey, ResultCallback onResult)
	{
		advertisingToken = "UID2-" + UUID.nameUUIDFromBytes((subscriptionId + ":" + request.getValue()).getBytes());
		status = IdentityStatus.ESTABLISHED;
		onResult.invoke(status);
	}

	public synchronized void resetIdentity()
	{
		advertisingToken = null;
		status = IdentityStatus.NO_IDENTITY;
	}

	public synchronized String getAdvertisingToken()
	{
		return advertisingToken;
	}

	public synchronized IdentityStatus getCurrentIdentityStatus()
	{
		return status;
	}
}
