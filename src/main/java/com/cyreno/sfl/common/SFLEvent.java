/*
 * A topic string with an optional map of values, which handlers read by key.
 */
package com.cyreno.sfl.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An event published through SFLEventManager: a topic such as "SFL.GameWon" and optional values.
 */
public class SFLEvent
{
	private final String topic;
	private final Map<String, Object> data;

	public SFLEvent(String topic)
	{
		this(topic, null);
	}

	public SFLEvent(String topic, Map<String, Object> data)
	{
		this.topic = topic;
		// Copies the caller's map, so later changes to it don't reach handlers; with no map, an
		// empty one makes get return null and toString print only the topic.
		this.data = data == null ? Collections.<String, Object>emptyMap() : new HashMap<>(data);
	}

	public String getTopic()
	{
		return topic;
	}

	public boolean isTopic(String name)
	{
		return topic.equals(name);
	}

	public Object get(String key)
	{
		return data.get(key);
	}

	@Override
	public String toString()
	{
		return topic + (data.isEmpty() ? "" : " " + data);
	}
}
