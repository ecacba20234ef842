/*
 * Covers three parts of the shared game code on a Robolectric activity whose content is a bare
 * FrameLayout, handed to SFLApp as its root: the queued analytics events, the results screen
 * popup, and a view rounded on one side. setUp also resets the CrossPromo singleton so that no
 * promo buttons appear on the results screen. The queue test relies on the FlurryAgent used here
 * exposing its logged events and a reachability switch.
 */
package com.cyreno.sfl.common;

import static com.cyreno.sfl.common.TestViews.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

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
		// Gives SFLApp a 480 by 800 size before any test builds a screen.
		SFLApp.setSize(480, 800, 0);
		// no cross promo apps (a singleton: earlier tests in this process may have set some)
		CrossPromo.instance().init(false, false, "", "", new ArrayList<CrossPromoButtonData>());
	}

	@Test
	public void queuedAnalyticsEventsAreSentInOrderAndFailedOnesRetried()
	{
		// The agent's event log is shared across tests, so it is cleared before this one starts
		// counting.
		FlurryAgent.clearLoggedEvents();
		SFLFlurryEventQueue.queueFlurryEvent("A");
		// While the agent is reachable, "A" is sent and leaves the queue.
		SFLFlurryEventQueue.sendQueuedEvents();

		FlurryAgent.setReachable(false);
		SFLFlurryEventQueue.queueFlurryEvent("B", Collections.singletonMap("k", "v"));
		SFLFlurryEventQueue.queueFlurryEvent("C");
		SFLFlurryEventQueue.sendQueuedEvents();
		// While the agent is unreachable, B and C stay queued; only A is in the log.
		assertEquals(1, FlurryAgent.getLoggedEvents().size());

		FlurryAgent.setReachable(true);
		SFLFlurryEventQueue.sendQueuedEvents();
		List<String> names = new ArrayList<>();
		for (FlurryAgent.Event e : FlurryAgent.getLoggedEvents())
			names.add(e.name);
		// Once the agent is reachable again, the held events go out in queue order after A, and B
		// keeps its parameter map.
		assertEquals(List.of("A", "B", "C"), names);
		assertEquals("v", FlurryAgent.getLoggedEvents().get(1).params.get("k"));
		SFLFlurryEventQueue.sendQueuedEvents();
		// A further send logs nothing, so events already sent have left the queue and are not sent
		// twice.
		assertEquals(3, FlurryAgent.getLoggedEvents().size());
	}

	@Test
	public void resultsScreenOpensLaidOutAndClosesFromItsMenuButton()
	{
		List<String> calls = new ArrayList<>();
		// A one-element array lets the anonymous listener reach the screen it belongs to: the
		// screen is created after the listener, and a captured local must be effectively final.
		SFLResultsScreen[] screen = new SFLResultsScreen[1];
		screen[0] = new SFLResultsScreen(activity, new SFLResultsScreen.SFLResultsScreenListener()
		{
			public void onShowAnimationFinished()
			{
				calls.add("shown");
			}

			public String getMainTextString()
			{
				return "Game #42";
			}

			public String[][] getResultsStrings()
			{
				// The first row is the header; each later row holds a label, this game's value and
				// the best value.
				return new String[][] { { "", "This", "Best" }, { "Score", "120", "150" }, { "Time", "3:10", "2:55" },
					{ "Moves", "98", "90" } };
			}

			public int[] getResultsRankings()
			{
				// Four rankings, one for each row of the results strings.
				return new int[] { 0, 0, 3, -1 };
			}

			public String getResultsLayout()
			{
				return SFLResultsScreen.LAYOUT_SHORT;
			}

			public String getResultsTitle()
			{
				return "Well done";
			}

			public String getNextDealButtonString()
			{
				return "Next Deal";
			}

			public void onCrossPromoButtonClicked(CrossPromoButtonData data)
			{
			}

			public void onNextDealButtonClicked()
			{
			}

			public void onMenuButtonClicked()
			{
				calls.add("menu");
				// Removing the popup from the menu callback is what leaves the root with no
				// children, as checked below.
				screen[0].removePopupView();
			}

			public boolean isWinningDeal()
			{
				return false;
			}

			public int getWinningDealBadgeCount()
			{
				return 0;
			}

			public void onLeaderboardButtonClicked()
			{
			}
		});
		screen[0].show();
		// Runs the posted main-looper work, including the callback that reports the show animation
		// finished.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("shown"), calls);
		assertTrue(screen[0].isShown());
		TextView score = findText(screen[0], "120");
		// The score cell is placed with absolute layout parameters and must have been given a
		// non-zero width by layout.
		assertTrue(score.getLayoutParams() instanceof android.widget.AbsoluteLayout.LayoutParams);
		assertTrue(score.getWidth() > 0);
		assertTrue(findText(screen[0], "Next Deal").getBackground() != null);
		assertTrue(findText(screen[0], activity.getString(com.cyreno.solitaire.R.string.tell_a_friend)) != null);

		// The menu button is found by its localized text and clicked.
		findText(screen[0], activity.getString(com.cyreno.solitaire.R.string.menu)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("shown", "menu"), calls);
		assertEquals(0, root.getChildCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aViewRoundedOnOneSideDraws()
	{
		MWRoundedView tab = new MWRoundedView(activity);
		tab.setBackgroundColors(Color.BLUE, Color.RED);
		// Radius 10 on the left side only, so the right edge keeps square corners.
		tab.setRounded(10, false, MWRoundedView.RoundType.LEFT_SIDE_ONLY);
		tab.layout(0, 0, 100, 40);
		// a device holds the app to the clip rules of its manifest's targetSdkVersion, 34
		ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", ReflectionHelpers.ClassParameter.from(int.class, 34));
		// The bitmap is 100 by 40, the same as the bounds the view was laid out to.
		Bitmap b = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
		tab.draw(new Canvas(b));
		// Pixel (90, 20) lies near the right, unrounded edge, where the first background colour
		// given is expected.
		assertEquals(Color.BLUE, b.getPixel(90, 20));
	}
}
