/*
 * Buffers Flurry analytics events in a static thread-safe queue and sends them in FIFO order
 * through FlurryAgent.logEvent. queueFlurryEvent only adds to the queue, and nothing is sent until
 * sendQueuedEvents runs. That method peeks at the head, removes it only after a successful send,
 * and stops at the first failure, leaving that event and all later ones for the next call.
 */
package com.cyreno.sfl.common;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SFLFlurryEventQueue {

	private static ConcurrentLinkedQueue<SFLFlurryEvent> flurryEventQueue = new ConcurrentLinkedQueue<SFLFlurryEvent>();
	
	/**
	 * Only kFlurryEventFailed counts as a failure. Any status other than recorded or failed is
	 * logged as a warning but treated as sent, so the caller drops the event from the queue.
	 */
	public static boolean logEventFailed(FlurryEventRecordStatus status)
	{
		boolean failed = false;
		
		switch (status) {
			case kFlurryEventFailed:
				failed = true;
				break;
			case kFlurryEventRecorded:
				// event was recorded successfully, no warning required
				break;
			default:
				String eventLogStatus = status.toString();
				Log.w("SFLFlurryEventQueue", eventLogStatus);
		}
		
		return failed;
	}
	
	public static void queueFlurryEvent(String eventName)
	{
		queueFlurryEvent(eventName, null);
	}

	public static void queueFlurryEvent(String eventName, Map<String, String> params)
	{
		flurryEventQueue.add(new SFLFlurryEvent(eventName, params));
	}
	
	public static void sendQueuedEvents()
	{
		boolean failed = false;
		
		while (!flurryEventQueue.isEmpty() && !failed) {
			// Using peek rather than poll keeps the event at the head if sending it fails.
			SFLFlurryEvent event = flurryEventQueue.peek();
			if (sendFlurryEvent(event))
				flurryEventQueue.poll(); // we're done, remove it
			else
				failed = true; // stop processing, we'll retry this event next time
		}
	}

	private static boolean sendFlurryEvent(SFLFlurryEvent stashedEvent)
	{
		boolean success = false;

		if (stashedEvent != null) {
			try {
				FlurryEventRecordStatus eventStatus = null;

				if (stashedEvent.eventParams == null)
					eventStatus = FlurryAgent.logEvent(stashedEvent.eventName);
				else
					eventStatus = FlurryAgent.logEvent(stashedEvent.eventName, stashedEvent.eventParams);

				success = !logEventFailed(eventStatus);

				if (SFLApp.isDebugOn())
					Log.i("SFLFlurryEventQueue", "logEvent Flurry " + (success ? "Success: " : "Failed: ") + stashedEvent.eventName
							+ ", params = \n" + (stashedEvent.eventParams != null ? stashedEvent.eventParams.toString() : ""));
			}
			catch (Throwable t) {
				// A thrown exception also counts as a failure, so the event stays queued and is
				// retried on the next call.
				success = false;

				Log.i("SFLFlurryEventQueue", "Exception sending event", t);
			}
		}

		return success;
	}

	private static class SFLFlurryEvent {
		private String eventName;
		private Map<String, String> eventParams;
		
		/**
		 * A null params map makes sendFlurryEvent use the one-argument logEvent overload.
		 */
		public SFLFlurryEvent(String name, Map p) {
			eventName = name;
			eventParams = p;
		}
	}
}
