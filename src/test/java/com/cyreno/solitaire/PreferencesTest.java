package com.cyreno.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen: its rows save what the game reads back and open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private static void click(Preferences p, String key)
	{
		PreferenceScreen screen = (PreferenceScreen) p.findPreference("preferenceScreen");
		ListAdapter adapter = screen.getRootAdapter();
		Preference target = p.findPreference(key);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i) == target)
			{
				screen.onItemClick(null, null, i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	@Test
	public void rowsSaveSettingsAndOpenTheirScreens()
	{
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();

		click(p, "drawThreeCheckBox");
		assertTrue(Preferences.settings.getBoolean("DrawThree", false));

		p.findPreference("scorePref").getOnPreferenceChangeListener().onPreferenceChange(p.findPreference("scorePref"), "3");
		assertEquals(2, Preferences.settings.getInt("Score", 1));

		click(p, "statsScreen");
		Intent next = Shadows.shadowOf(p).getNextStartedActivity();
		assertEquals(Statistics.class.getName(), next.getComponent().getClassName());

		click(p, "rulesPref");
		next = Shadows.shadowOf(p).getNextStartedActivity();
		assertEquals(Rules.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aFailedBannerShowsTheInHouseBanner()
	{
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		// As the game sets them at its start: a portrait screen.
		com.cyreno.sfl.common.SFLApp.setContext(p);
		com.cyreno.sfl.common.SFLApp.setSize(320, 480, 0);
		LinearLayout root = (LinearLayout) p.findViewById(R.id.toolbarLayout);
		com.cyreno.sfl.common.SFLBannerAdManager.instance().addBannerAd(p, root, "",
				java.util.Collections.singletonList(new com.cyreno.sfl.common.SFLBannerAdManager.InternalBannerAdInfo(
						new com.cyreno.sfl.common.MWImage("ad_banner_spider_", 320, 640, 1280), "com.cyreno.spider", "")));
		ShadowLooper.idleMainLooper();
		assertTrue(root.getChildAt(0) instanceof ImageView);
	}
}
