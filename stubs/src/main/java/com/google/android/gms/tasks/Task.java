// Stand-in for Google Play services' Task (only served as an AAR): a task that completes with a
// result; success listeners run on the main thread, as with the real one.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T>
{
	private boolean complete;
	private T result;
	private final List<OnSuccessListener<? super T>> listeners = new ArrayList<>();

	public synchronized void setResult(T value)
	{
		result = value;
		complete = true;
		for (OnSuccessListener<? super T> l : listeners)
			post(l);
		listeners.clear();
	}

	public synchronized boolean isComplete()
	{
		return complete;
	}

	public synchronized T getResult()
	{
		return result;
	}

	public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener)
	{
		if (complete)
			post(listener);
		else
			listeners.add(listener);
		return this;
	}

	// This stand-in's tasks never fail, so a failure listener is never called.
	public Task<T> addOnFailureListener(OnFailureListener listener)
	{
		return this;
	}

	private void post(OnSuccessListener<? super T> listener)
	{
		final T value = result;
		new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(value));
	}
}
