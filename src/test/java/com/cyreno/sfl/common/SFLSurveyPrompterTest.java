/*
 * Checks the survey prompt from start to finish. Survey parameters are written into the file that
 * AdParams2 reads, and the prompter is initialised with different first-use times to test its
 * minimum-days rule. Clicking the prompt's button starts SFLSurveyActivity, which loads the survey
 * URL in a WebView and finishes on back. A last init checks that the prompt is not offered again.
 */
package com.cyreno.sfl.common;

import static com.cyreno.sfl.common.TestViews.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cyreno.advertising.AdParams2;
import com.cyreno.solitaire.SFLAppListener;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SFLSurveyPrompterTest
{
	@Test
	public void surveyPromptOpensTheSurveyOnceAndCloses() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		SFLApp.init(activity, root, activity.getSharedPreferences("sfl", Context.MODE_PRIVATE));
		// The params file is written before AdParams2 is built, so the constructor can read the
		// survey URL, version and minimum days from it.
		try (FileOutputStream out = activity.openFileOutput(AdParams2.FILE_NAME, Context.MODE_PRIVATE))
		{
			out.write("{\"Params\":{\"surveyUrl\":\"https://survey.example/s\",\"surveyVersion\":\"3\",\"surveyMinDays\":\"2\"}}".getBytes("UTF-8"));
		}
		final AdParams2 params = new AdParams2(activity, "solitaire", true);
		SFLApp.setListener(new SFLAppListener()
		{
			@Override
			public AdParams2 getAdParams()
			{
				return params;
			}
		});
		SFLSurveyPrompter prompter = SFLSurveyPrompter.instance();
		// A first use 1 day ago is under surveyMinDays of 2, so no prompt is shown.
		prompter.init(System.currentTimeMillis() - Shared.MILLIS_IN_A_DAY, null, 1);
		assertFalse(prompter.attemptShowSurveyPrompt());

		// A first use 3 days ago passes the 2-day minimum, and the prompt shows once the looper
		// runs.
		prompter.init(System.currentTimeMillis() - 3 * Shared.MILLIS_IN_A_DAY, null, 1);
		assertTrue(prompter.attemptShowSurveyPrompt());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prompter.isSurveyPromptShowing());

		// Clicking take-survey must close the prompt, empty the root and start the survey activity
		// with the URL as an extra.
		findText(root, activity.getString(com.cyreno.solitaire.R.string.take_survey)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompter.isSurveyPromptShowing());
		assertEquals(0, root.getChildCount());
		Intent survey = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://survey.example/s", survey.getStringExtra("SFLSurveyActivity.Url"));

		// The page is built from the captured intent, so it receives the same URL extra.
		SFLSurveyActivity page = Robolectric.buildActivity(SFLSurveyActivity.class, survey).setup().get();
		// The WebView is the first child of the page's content view.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://survey.example/s", shadowOf(web).getLastLoadedUrl());
		page.onBackPressed();
		assertTrue(page.isFinishing());

		// A first use of 0 is long past the minimum, yet after the survey has been opened the
		// prompt is not offered again.
		prompter.init(0, null, 1);
		assertFalse(prompter.attemptShowSurveyPrompt());
	}
}
