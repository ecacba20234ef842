package com.cyreno.solitaire;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The player's alias (nickname) shown on the winning-deal and daily leaderboards and in
 * multiplayer. Saved under "Alias"; the game is told through MWView.aliasChanged(). Returns
 * RESULT_OK once an alias is saved (MWView starts multiplayer on that).
 */
public class AliasConfig extends Activity
{
	/** Set by the opener: true from the settings screen, false from a leaderboard. */
	public static boolean fromSettings = false;

	private EditText aliasEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alias_config);

		if (!fromSettings)
			((TextView) findViewById(R.id.aliasPromptText)).setText(R.string.aliasLeaderboardPrompt);

		final SharedPreferences settings = getSharedPreferences("MWSolitaire", 0);
		aliasEdit = (EditText) findViewById(R.id.aliasEdit);
		String alias = settings.getString("Alias", null);
		// "." stands for no alias.
		if (alias != null && !alias.equals("."))
			aliasEdit.setText(alias);

		findViewById(R.id.aliasOk).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String newAlias = aliasEdit.getText().toString().trim();
				if (newAlias.length() == 0 || newAlias.equals("."))
				{
					Toast.makeText(AliasConfig.this, R.string.aliasEmpty, Toast.LENGTH_SHORT).show();
					return;
				}

				settings.edit().putString("Alias", newAlias).commit();
				if (Solitaire.mwview != null)
					Solitaire.mwview.aliasChanged();

				setResult(RESULT_OK);
				finish();
			}
		});

		findViewById(R.id.aliasCancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
