/*
 * Checks that SFLProcessKiller finishes its activity only when a single pause lasts the whole
 * timeout, given as 5 and matched by the seconds idled. A 4-second pause followed by a resume
 * leaves the activity running even 10 seconds later. A fresh 5-second pause finishes it.
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SFLProcessKillerTest
{
	@Test
	public void finishesActivitiesOnlyAfterTheLastPauseOutlastsTheTimeout()
	{
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = controller.get();
		new SFLProcessKiller(activity, 5, false);

		controller.pause();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		controller.resume();
		// The resume must have dropped the earlier countdown, or its remaining second would run
		// out during this idle.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertFalse(activity.isFinishing());

		controller.pause();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
	}
}
