// Stand-in for the TreasureData Android SDK (the real one is an AAR that sends events to
// TreasureData's servers): it keeps the events added, per table, and an upload moves the pending
// ones to the uploaded list; nothing leaves the device.
package com.treasuredata.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TreasureData
{
	public static final class Event
	{
		public final String table;
		public final Map<String, Object> record;

		Event(String table, Map<String, Object> record)
		{
			this.table = table;
			this.record = record;
		}
	}

	private static TreasureData sharedInstance;
	private static String sessionId;

	private final String uuid = UUID.randomUUID().toString();
	private final List<Event> pending = new ArrayList<Event>();
	private final List<Event> uploaded = new ArrayList<Event>();

	public static synchronized TreasureData sharedInstance()
	{
		if (sharedInstance == null)
			sharedInstance = new TreasureData();
		return sharedInstance;
	}

	/** The id of the current session, made when first asked for. */
	public static synchronized String getSessionId(Context context)
	{
		if (sessionId == null)
			sessionId = UUID.randomUUID().toString();
		return sessionId;
	}

	public String getUUID()
	{
		return uuid;
	}

	public synchronized void addEvent(String table, Map<String, Object> record)
	{
		pending.add(new Event(table, new HashMap<String, Object>(record)));
	}

	public synchronized void uploadEvents()
	{
		uploaded.addAll(pending);
		pending.clear();
	}

	public synchronized List<Event> getPendingEvents()
	{
		return Collections.unmodifiableList(new ArrayList<Event>(pending));
	}

	public synchronized List<Event> getUploadedEvents()
	{
		return Collections.unmodifiableList(new ArrayList<Event>(uploaded));
	}
}
