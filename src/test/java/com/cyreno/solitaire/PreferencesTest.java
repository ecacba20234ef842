/*
 * Opens the game for each test, presses the toolbar's settings button, and builds the Preferences
 * screen from the intent the game started. Rows are clicked through the screen's root adapter, and
 * list choices go through each row's change listener. The checks then read the game's image
 * manager, its window flags, the activities each row starts and the banner's view. A local server
 * answers every request in place of the network.
 */
package com.cyreno.solitaire;

import static com.cyreno.solitaire.GameDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyreno.sfl.common.MWImage;
import com.cyreno.sfl.common.SFLBannerAdManager;
import com.cyreno.sfl.tools.CropActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/**
 * The settings screen as the player reaches it from the game's toolbar: its rows change the game
 * and open their screens, and stay as chosen; the banner at its foot falls back to the in-house one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PreferencesTest
{
	@Rule
	public final LocalServers servers = new LocalServers();

	private ActivityController<Solitaire> controller;
	private Solitaire game;
	private MWView view;

	@Before
	public void start() throws Exception
	{
		controller = GameDriver.open();
		game = controller.get();
		view = Solitaire.mwview;
	}

	/** The settings button of the toolbar, then the screen it starts. */
	private Preferences openSettings()
	{
		GameDriver.toolbar(game, R.string.menu_settings, 1000);
		// The game starts Preferences with an intent instead of showing it itself, so the test
		// builds the activity from that same intent.
		Intent intent = Shadows.shadowOf(game).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Preferences.class, intent).setup().get();
	}

	private static void click(Preferences p, String key)
	{
		// The row's position in the root adapter is where a tap would land, and onItemClick at
		// that position reacts as it would to a real touch, toggling a checkbox or starting a
		// screen.
		PreferenceScreen screen = (PreferenceScreen) p.findPreference("preferenceScreen");
		ListAdapter adapter = screen.getRootAdapter();
		Preference target = p.findPreference(key);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i) == target)
			{
				screen.onItemClick(null, null, i, 0);
				idle(500);
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Picks a choice of a list row, as its dialog does. */
	private static void choose(Preferences p, String key, String value)
	{
		ListPreference list = (ListPreference) p.findPreference(key);
		// The value is stored only when the listener accepts it, as a ListPreference's own dialog
		// would do.
		if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value))
			list.setValue(value);
		idle(500);
	}

	@Test
	public void settingsChangeTheGameAndOpenTheirScreens()
	{
		// The drawable and bitmap from before the changes are kept, so the test can check
		// afterward that new ones took their place.
		Drawable background = view.getImageManager().getBackground();
		Bitmap cardBack = view.getImageManager().getCardBack();

		Preferences p = openSettings();
		// The click toggles draw three, and the next deal then draws three cards at a time.
		click(p, "drawThreeCheckBox");
		choose(p, "scorePref", "3");
		choose(p, "bgPref", "2");
		choose(p, "cbPref", "5");

		// These rows only start their activities, so each check reads the next intent the settings
		// screen started.
		click(p, "statsScreen");
		assertEquals(Statistics.class.getName(), Shadows.shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		click(p, "rulesPref");
		assertEquals(Rules.class.getName(), Shadows.shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		p.findViewById(R.id.settings_done).performClick();
		assertTrue(p.isFinishing());

		// back in the game: the table and the backs changed at once
		assertNotSame(background, view.getImageManager().getBackground());
		assertNotSame(cardBack, view.getImageManager().getCardBack());

		// the next deal draws three and keeps a Vegas score
		view.deal(false);
		idle(10000);
		String score = ((TextView) game.findViewById(R.id.score)).getText().toString();
		assertTrue(score, score.contains("-52"));
		Stock stock = view.getStock();
		GameDriver.tap(game, stock.getStackX() + stock.getW() / 2, stock.getStackY() + stock.getH() / 2, 2000);
		// One tap on the stock draws three of its 24 cards, leaving 21.
		assertEquals(21, stock.size());
	}

	private static int centre(Bitmap b)
	{
		// The pixel at the centre of a bitmap serves as its sample, for comparing designs and for
		// finding the photo's colour.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fullScreenCardBacksAndAPickedPhotoStayAsChosen() throws Exception
	{
		Preferences p = openSettings();
		// Design 2's centre is kept, so design 28 can be shown to draw a different back.
		choose(p, "cbPref", "2");
		int bluePattern = centre(view.getImageManager().getCardBack());
		choose(p, "cbPref", "28");
		assertNotEquals("each design draws its own back", bluePattern, centre(view.getImageManager().getCardBack()));

		// a photo picked for the card back is cropped, and the cards show it
		File photo = new File(game.getCacheDir(), "photo.png");
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.MAGENTA);
		try (FileOutputStream out = new FileOutputStream(photo))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		choose(p, "cbPref", "999");
		Intent pick = Shadows.shadowOf(p).getNextStartedActivityForResult().intent;
		// The picker's result is handed back as if the player picked the saved file, and the
		// screen then starts cropping.
		Shadows.shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = Shadows.shadowOf(p).getNextStartedActivity();
		// Pressing OK in the crop screen stores the photo as the card back, so the back's centre
		// reads magenta.
		Robolectric.buildActivity(CropActivity.class, crop).setup().get().findViewById(R.id.cropOk).performClick();
		assertEquals(Color.MAGENTA, centre(view.getImageManager().getCardBack()));

		// full screen turned off stays off after leaving the game and coming back
		click(p, Preferences.FULLSCREEN_CHECKBOX);
		p.findViewById(R.id.settings_done).performClick();
		// Leaving the game and coming back runs the activity's lifecycle again, which must read
		// the stored setting and keep full screen off.
		controller.pause().stop().restart().resume();
		idle(1000);
		assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void aFailedBannerShowsTheInHouseBanner()
	{
		Preferences p = openSettings();
		LinearLayout root = (LinearLayout) p.findViewById(R.id.toolbarLayout);
		// An ad request that no network fills (no ad unit).
		SFLBannerAdManager.instance().addBannerAd(p, root, "", Collections.singletonList(
				new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_spider_", 320, 640, 1280), "com.cyreno.spider", "")));
		idle(1000);
		// With no ad unit, no network can fill the request, so the in-house banner's image is
		// placed first in the layout.
		assertTrue(root.getChildAt(0) instanceof ImageView);
	}
}
