package com.cyreno.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.cyreno.sfl.common.MessageBox;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The messages the table shows: what's new with its theme preview, the holiday theme message and
 * the background reminder open and close.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class MessagesTest
{
	private HttpServer server;
	private Solitaire game;
	private MWView view;

	@Before
	public void start() throws Exception
	{
		server = LocalServers.start();
		game = Robolectric.buildActivity(Solitaire.class).setup().get();
		idle(10000);
		view = Solitaire.mwview;
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private static void idle(long millis)
	{
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	private static void collect(View v, List<View> out)
	{
		out.add(v);
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Taps the button with this label in the top window. */
	private void tap(int labelID)
	{
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		List<View> views = new ArrayList<View>();
		collect(windows.get(windows.size() - 1), views);
		for (View v : views)
		{
			if (v instanceof TextView && game.getString(labelID).contentEquals(((TextView) v).getText()))
			{
				v.performClick();
				idle(1000);
				return;
			}
		}
		throw new AssertionError("no button " + game.getString(labelID));
	}

	@Test
	public void whatsNewPreviewsTheNewThemeAndApplyTakesIt()
	{
		view.showWhatsNewMessage(true);
		idle(1000);
		Dialog whatsNew = ShadowDialog.getLatestDialog();
		assertTrue(whatsNew instanceof WhatsNewDialog);
		assertTrue(whatsNew.isShowing());

		tap(R.string.preview);
		assertFalse(whatsNew.isShowing());
		assertTrue(PreviewScreen.isShowing());

		tap(R.string.apply);
		assertFalse(PreviewScreen.isShowing());
		assertEquals(ImageManager.BG_RAIN, Solitaire.settings.getInt("Background", 0));
		assertEquals(ImageManager.CB_RAIN, Solitaire.settings.getInt("CardBacks", 0));
	}

	@Test
	public void themeAndReminderMessagesOpenAndClose()
	{
		int before = MessageBox.numShowing();
		view.showHolidayThemeMessage("Winter", ImageManager.BG_WINTER, ImageManager.CB_WINTER);
		idle(1000);
		assertEquals(before + 1, MessageBox.numShowing());
		tap(R.string.later);
		assertEquals(before, MessageBox.numShowing());

		view.showBackgroundCardBackReminderMessage();
		idle(1000);
		assertEquals(before + 1, MessageBox.numShowing());
		tap(R.string.ok);
		assertEquals(before, MessageBox.numShowing());
	}
}
