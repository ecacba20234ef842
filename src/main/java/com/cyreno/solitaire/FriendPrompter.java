package com.cyreno.solitaire;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the player, once they play often, to tell a friend about the game by e-mail (the same
 * message as the settings screen's "tell a friend").
 */
public class FriendPrompter extends AppRater
{
	public FriendPrompter(Activity activity)
	{
		super(activity, "FriendPrompter");
		minDays = 7;
		minEvents = 20;
	}

	@Override protected int getTitle() { return R.string.tellFriend; }
	@Override protected int getMessage() { return R.string.friend_prompt_message; }
	@Override protected int getYes() { return R.string.tellFriend; }

	@Override
	protected Intent getYesIntent()
	{
		return getTellFriendIntent(activity);
	}

	/** The e-mail chooser with the tell-a-friend message (also used by the win popup). */
	public static Intent getTellFriendIntent(Context context)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.friendEmailSubject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.friendEmailBody, context.getString(R.string.app_name), context.getString(R.string.webAddress) + " "));
		Intent chooser = Intent.createChooser(emailIntent, context.getString(R.string.tellFriend));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return chooser;
	}
}
