/*
 * Seeds a saved alias in the MWSolitaire preferences and opens AliasConfig with
 * MULTI_ALIAS_REQUEST and fromSettings set, checking that the field shows the alias. Pressing OK
 * with only spaces keeps the screen open. A name padded with spaces finishes with RESULT_OK and is
 * saved trimmed.
 */
package com.cyreno.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The alias screen shows the saved alias and saves a new one; an empty alias is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AliasConfigTest
{
	@Test
	public void showsAndSavesTheAlias()
	{
		// Built without setup; this activity serves only as a Context for reading and writing the
		// preferences.
		Activity context = Robolectric.buildActivity(Activity.class).get();
		context.getSharedPreferences("MWSolitaire", 0).edit().putString("Alias", "Ann").commit();

		// fromSettings is a static flag, set before the activity is built so its setup sees it.
		AliasConfig.fromSettings = true;
		AliasConfig alias = Robolectric.buildActivity(AliasConfig.class, new Intent().putExtra("MULTI_ALIAS_REQUEST", true)).setup().get();
		EditText edit = (EditText) alias.findViewById(R.id.aliasEdit);
		assertEquals("Ann", edit.getText().toString());

		edit.setText("  ");
		alias.findViewById(R.id.aliasOk).performClick();
		assertTrue(!alias.isFinishing());

		edit.setText(" Bob ");
		alias.findViewById(R.id.aliasOk).performClick();
		assertTrue(alias.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(alias).getResultCode());
		assertEquals("Bob", context.getSharedPreferences("MWSolitaire", 0).getString("Alias", null));
	}
}
