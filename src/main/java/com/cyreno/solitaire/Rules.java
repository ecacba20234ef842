/*
 * Shows the rules layout without a title bar; its Done button closes the screen.
 */
package com.cyreno.solitaire;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * The rules of Klondike solitaire, opened from the settings screen.
 */
public class Rules extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rules);

		findViewById(R.id.rulesDone).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
