// Stand-in for ironSource's InitializationListener (com.ironsource.mediationsdk.sdk).
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener
{
	void onInitializationComplete();
}
