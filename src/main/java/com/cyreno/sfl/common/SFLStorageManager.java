/*
 * One shared instance reads straight from the app's preferences and collects puts in a lazily
 * opened editor. Because of that, the getters only see a put after commit() writes it.
 */
package com.cyreno.sfl.common;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's local storage over the app's settings file (SFLApp.getSharedPreferences()). Puts
 * are chained and kept in one pending edit until commit(); int lists are stored as comma
 * separated text.
 */
public class SFLStorageManager
{
	private static SFLStorageManager self;

	private SharedPreferences.Editor editor;

	public static synchronized SFLStorageManager instance()
	{
		if (self == null)
		{
			self = new SFLStorageManager();
		}
		return self;
	}

	private SFLStorageManager()
	{
	}

	private SharedPreferences prefs()
	{
		return SFLApp.getSharedPreferences();
	}

	/**
	 * Synchronized so puts from several threads land in the same pending editor.
	 */
	private synchronized SharedPreferences.Editor edit()
	{
		if (editor == null)
		{
			editor = prefs().edit();
		}
		return editor;
	}

	public String getString(String key, String defValue)
	{
		return prefs().getString(key, defValue);
	}

	public int getInt(String key, int defValue)
	{
		return prefs().getInt(key, defValue);
	}

	public long getLong(String key, long defValue)
	{
		return prefs().getLong(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue)
	{
		return prefs().getBoolean(key, defValue);
	}

	public List<Integer> getIntList(String key)
	{
		List<Integer> list = new ArrayList<>();
		String text = prefs().getString(key, "");
		// An unset key gives an empty list; empty items, as in "3,,5", are skipped, and an item
		// that is not a number throws NumberFormatException.
		for (String item : text.split(","))
		{
			if (!item.isEmpty())
			{
				list.add(Integer.parseInt(item));
			}
		}
		return list;
	}

	public SFLStorageManager putString(String key, String value)
	{
		edit().putString(key, value);
		return this;
	}

	public SFLStorageManager putInt(String key, int value)
	{
		edit().putInt(key, value);
		return this;
	}

	public SFLStorageManager putLong(String key, long value)
	{
		edit().putLong(key, value);
		return this;
	}

	public SFLStorageManager putBoolean(String key, boolean value)
	{
		edit().putBoolean(key, value);
		return this;
	}

	public SFLStorageManager putIntList(String key, List<Integer> list)
	{
		StringBuilder text = new StringBuilder();
		// A list [3, 7, 12] is stored as "3,7,12"; an empty list stores "", which reads back as an
		// empty list.
		for (Integer value : list)
		{
			if (text.length() > 0)
			{
				text.append(',');
			}
			text.append(value);
		}
		edit().putString(key, text.toString());
		return this;
	}

	public synchronized void commit()
	{
		if (editor != null)
		{
			// Writes synchronously and drops the editor, so the next put opens a fresh edit; with
			// no pending puts nothing is written.
			editor.commit();
			editor = null;
		}
	}
}
