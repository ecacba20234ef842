// Stand-in for the Flurry analytics SDK's FlurryAgent (the real SDK is an AAR and sends to Flurry's
// servers): it records each logged event in order. While the service is set unreachable
// (setReachable(false)), logging fails and nothing is recorded.
package com.flurry.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent
{
	public static final class Event
	{
		public final String name;
		public final Map<String, String> params;

		Event(String name, Map<String, String> params)
		{
			this.name = name;
			this.params = params;
		}
	}

	private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
	private static volatile boolean reachable = true;

	public static FlurryEventRecordStatus logEvent(String eventName)
	{
		return logEvent(eventName, null);
	}

	public static FlurryEventRecordStatus logEvent(String eventName, Map<String, String> params)
	{
		if (!reachable || eventName == null)
			return FlurryEventRecordStatus.kFlurryEventFailed;
		events.add(new Event(eventName, params == null ? null : new HashMap<String, String>(params)));
		return FlurryEventRecordStatus.kFlurryEventRecorded;
	}

	public static void setReachable(boolean value)
	{
		reachable = value;
	}

	public static List<Event> getLoggedEvents()
	{
		synchronized (events)
		{
			return new ArrayList<Event>(events);
		}
	}

	public static void clearLoggedEvents()
	{
		events.clear();
	}
}
