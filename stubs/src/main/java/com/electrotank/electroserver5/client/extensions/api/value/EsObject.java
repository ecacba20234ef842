/*
 * Stand-in for the ElectroServer 5 client's EsObject: a map of named, typed values carried by
 * messages. Reading a name that holds no value of that type throws.
 */
package com.electrotank.electroserver5.client.extensions.api.value;

import java.util.HashMap;
import java.util.Map;

public class EsObject
{
	private final Map<String, Object> values = new HashMap<String, Object>();

	public EsObject()
	{
	}

	/**
	 * A copy, so that a message sent is not changed by its sender afterwards.
	 */
	public EsObject(EsObject other)
	{
		for (Map.Entry<String, Object> e : other.values.entrySet())
		{
			Object v = e.getValue();
			values.put(e.getKey(), v instanceof byte[] ? ((byte[]) v).clone() : v);
		}
	}

	public boolean variableExists(String name)
	{
		return values.containsKey(name);
	}

	private <T> T get(String name, Class<T> type)
	{
		Object v = values.get(name);
		if (!type.isInstance(v))
		{
			throw new IllegalArgumentException("no " + type.getSimpleName() + " named " + name);
		}
		return type.cast(v);
	}

	public void setInteger(String name, int value)
	{
		values.put(name, value);
	}

	public int getInteger(String name)
	{
		return get(name, Integer.class);
	}

	public void setBoolean(String name, boolean value)
	{
		values.put(name, value);
	}

	public boolean getBoolean(String name)
	{
		return get(name, Boolean.class);
	}

	public void setString(String name, String value)
	{
		values.put(name, value);
	}

	public String getString(String name)
	{
		return get(name, String.class);
	}

	public void setByteArray(String name, byte[] value)
	{
		values.put(name, value);
	}

	public byte[] getByteArray(String name)
	{
		return get(name, byte[].class);
	}

	@Override
	public String toString()
	{
		return values.toString();
	}
}
