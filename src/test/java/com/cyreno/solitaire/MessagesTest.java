/*
 * Opens the game on a small portrait screen for each test and shows its messages directly through
 * MWView, then presses their buttons by label in the window on top. The checks read whether the
 * dialogs are showing, how many message boxes are open, and what the settings hold after a theme
 * is applied.
 */
package com.cyreno.solitaire;

import static com.cyreno.sfl.common.TestViews.findText;
import static com.cyreno.solitaire.GameDriver.idle;
import static com.cyreno.solitaire.GameDriver.topWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.cyreno.sfl.common.MessageBox;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The messages the table shows: what's new with its theme preview, the holiday theme message and
 * the background reminder open and close.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class MessagesTest
{
	/**
	 * Every server address the game reads points at a local server that answers 404, so opening
	 * the game makes no network calls.
	 */
	@Rule
	public final LocalServers servers = new LocalServers();

	private Solitaire game;
	private MWView view;

	@Before
	public void start() throws Exception
	{
		// open() already lets 10 s run, so whatever the game does at startup has run before each
		// test begins.
		game = GameDriver.open().get();
		view = Solitaire.mwview;
	}

	/** Taps the button with this label in the top window. */
	private void tap(int labelID)
	{
		// Only the window on top is searched, so a label that appears again in a window underneath
		// can't be pressed by mistake.
		View v = findText(topWindow(), game.getString(labelID));
		if (v == null)
			throw new AssertionError("no button " + game.getString(labelID));
		v.performClick();
		idle(1000);
	}

	@Test
	public void whatsNewPreviewsTheNewThemeAndApplyTakesIt()
	{
		view.showWhatsNewMessage(true);
		idle(1000);
		// The latest dialog is taken after a second of looper time, by which point the shown
		// message is open.
		Dialog whatsNew = ShadowDialog.getLatestDialog();
		assertTrue(whatsNew instanceof WhatsNewDialog);
		assertTrue(whatsNew.isShowing());

		// Preview closes the what's-new dialog and opens the preview screen in its place.
		tap(R.string.preview);
		assertFalse(whatsNew.isShowing());
		assertTrue(PreviewScreen.isShowing());

		tap(R.string.apply);
		assertFalse(PreviewScreen.isShowing());
		// Apply stores the previewed theme as both the background and the card back settings.
		assertEquals(ImageManager.BG_RAIN, Solitaire.settings.getInt("Background", 0));
		assertEquals(ImageManager.CB_RAIN, Solitaire.settings.getInt("CardBacks", 0));
	}

	@Test
	public void themeAndReminderMessagesOpenAndClose()
	{
		// The count before is taken as the base, so messages still open after startup don't change
		// what the checks expect.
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
