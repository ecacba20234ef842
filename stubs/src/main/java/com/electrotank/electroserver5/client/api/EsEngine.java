/*
 * Stand-in for the ElectroServer 5 client's engine: listeners are added per message type as a
 * target object and the name of its public method taking the event; events reach them one after
 * another on the client's own thread, as from a network connection.
 */
package com.electrotank.electroserver5.client.api;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EsEngine
{
	private static class Listener
	{
		final EsMessageType type;
		final Object target;
		final Method method;

		Listener(EsMessageType type, Object target, Method method)
		{
			this.type = type;
			this.target = target;
			this.method = method;
		}
	}

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final ExecutorService thread = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "EsEngine");
			t.setDaemon(true);
			return t;
		}
	});

	public void addEventListener(EsMessageType type, Object target, String methodName, Class<?> eventClass)
	{
		try
		{
			listeners.add(new Listener(type, target, target.getClass().getMethod(methodName, eventClass)));
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException(methodName, e);
		}
	}

	public void removeEventListeners(Object target)
	{
		for (Listener l : listeners)
		{
			if (l.target == target)
			{
				listeners.remove(l);
			}
		}
	}

	void dispatch(final EsMessageType type, final Object event)
	{
		thread.execute(new Runnable()
		{
			@Override
			public void run()
			{
				for (Listener l : listeners)
				{
					if (l.type == type)
					{
						try
						{
							l.method.invoke(l.target, event);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
}
