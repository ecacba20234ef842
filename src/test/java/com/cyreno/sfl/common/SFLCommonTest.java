package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyreno.advertising.AdParams2;
import com.flurry.android.FlurryAgent;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SFLCommonTest
{
	private Activity activity;
	private FrameLayout root;

	@Before
	public void setUp()
	{
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		root = new FrameLayout(activity);
		activity.setContentView(root);
		SFLApp.init(activity, root, activity.getSharedPreferences("sfl", Context.MODE_PRIVATE));
		SFLApp.setSize(480, 800, 0);
	}

	@Test
	public void queuedAnalyticsEventsAreSentInOrderAndFailedOnesRetried()
	{
		FlurryAgent.clearLoggedEvents();
		SFLFlurryEventQueue.queueFlurryEvent("A");
		SFLFlurryEventQueue.sendQueuedEvents();

		FlurryAgent.setReachable(false);
		SFLFlurryEventQueue.queueFlurryEvent("B", Collections.singletonMap("k", "v"));
		SFLFlurryEventQueue.queueFlurryEvent("C");
		SFLFlurryEventQueue.sendQueuedEvents();
		assertEquals(1, FlurryAgent.getLoggedEvents().size());

		FlurryAgent.setReachable(true);
		SFLFlurryEventQueue.sendQueuedEvents();
		List<String> names = new ArrayList<>();
		for (FlurryAgent.Event e : FlurryAgent.getLoggedEvents())
			names.add(e.name);
		assertEquals(List.of("A", "B", "C"), names);
		assertEquals("v", FlurryAgent.getLoggedEvents().get(1).params.get("k"));
		SFLFlurryEventQueue.sendQueuedEvents();
		assertEquals(3, FlurryAgent.getLoggedEvents().size());
	}

	@Test
	public void surveyPromptOpensTheSurveyOnceAndCloses() throws Exception
	{
		try (FileOutputStream out = activity.openFileOutput(AdParams2.FILE_NAME, Context.MODE_PRIVATE))
		{
			out.write("{\"Params\":{\"surveyUrl\":\"https://survey.example/s\",\"surveyVersion\":\"3\",\"surveyMinDays\":\"2\"}}".getBytes("UTF-8"));
		}
		SFLApp.setAdParams(new AdParams2(activity, "solitaire", true));
		SFLSurveyPrompter prompter = SFLSurveyPrompter.instance();
		prompter.init(System.currentTimeMillis() - Shared.MILLIS_IN_A_DAY, null, 1);
		assertFalse(prompter.attemptShowSurveyPrompt());

		prompter.init(System.currentTimeMillis() - 3 * Shared.MILLIS_IN_A_DAY, null, 1);
		assertTrue(prompter.attemptShowSurveyPrompt());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prompter.isSurveyPromptShowing());

		findText(root, activity.getString(com.cyreno.solitaire.R.string.take_survey)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompter.isSurveyPromptShowing());
		assertEquals(0, root.getChildCount());
		Intent survey = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://survey.example/s", survey.getStringExtra("SFLSurveyActivity.Url"));

		SFLSurveyActivity page = Robolectric.buildActivity(SFLSurveyActivity.class, survey).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://survey.example/s", shadowOf(web).getLastLoadedUrl());
		page.onBackPressed();
		assertTrue(page.isFinishing());

		prompter.init(0, null, 1);
		assertFalse(prompter.attemptShowSurveyPrompt());
	}

	private static TextView findText(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
