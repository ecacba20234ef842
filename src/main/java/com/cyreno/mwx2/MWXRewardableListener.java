/*
 * Callbacks an app implements to follow an MWXRewardable through loading, failure, showing, clicks
 * and dismissal, and to be handed the MWXReward it earned.
 */
package com.cyreno.mwx2;

public interface MWXRewardableListener
{
	void onRewardableLoaded(MWXRewardable rewardable);

	void onRewardableFailed(MWXRewardable rewardable);

	void onRewardableShow(MWXRewardable rewardable);

	void onRewardableShown(MWXRewardable rewardable);

	void onRewardableClicked(MWXRewardable rewardable);

	void onRewardableDismissed(MWXRewardable rewardable);

	void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward);
}
