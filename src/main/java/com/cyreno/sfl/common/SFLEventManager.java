/*
 * One lazily made shared instance keeps, for each topic, its handlers in the order they were
 * registered.
 */
package com.cyreno.sfl.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands published events to the handlers registered for their topic, in registration order. A
 * handler answering CONSUMED stops the event there.
 */
public class SFLEventManager
{
	public enum EventStatus
	{
		DONT_CARE,
		CONSUMED
	}

	public interface EventHandler
	{
		EventStatus handleEvent(SFLEvent event);
	}

	private static SFLEventManager self;

	private final Map<String, List<EventHandler>> handlers = new HashMap<>();

	public static synchronized SFLEventManager instance()
	{
		if (self == null)
		{
			self = new SFLEventManager();
		}
		return self;
	}

	private SFLEventManager()
	{
	}

	/**
	 * Registering the same handler twice for a topic makes it run twice per event; a topic with no
	 * handler has no list.
	 */
	public synchronized void registerEventTopics(EventHandler handler, String... topics)
	{
		for (String topic : topics)
		{
			List<EventHandler> list = handlers.get(topic);
			if (list == null)
			{
				list = new ArrayList<>();
				handlers.put(topic, list);
			}
			list.add(handler);
		}
	}

	public void publishEvent(SFLEvent event)
	{
		List<EventHandler> list;
		synchronized (this)
		{
			// The handler list is copied under the lock and run outside it, so a handler may
			// register new handlers without disturbing this dispatch; those take effect from the
			// next event.
			List<EventHandler> registered = handlers.get(event.getTopic());
			if (registered == null)
			{
				return;
			}
			list = new ArrayList<>(registered);
		}
		for (EventHandler handler : list)
		{
			if (handler.handleEvent(event) == EventStatus.CONSUMED)
			{
				return;
			}
		}
	}
}
