/*
 * Methods a host activity provides to shared code: sound state, device flavour, free storage and
 * an ad-skip handler.
 */
package com.cyreno.solitaire;

import android.view.View;

public interface MWActivity
{
    public boolean isSoundOn();
    public void setNoStartStop();
    public boolean isTV();
    public boolean isAmazon();
    public long availFSSpace();
    public void internalAdSkipAction(View v);
}
