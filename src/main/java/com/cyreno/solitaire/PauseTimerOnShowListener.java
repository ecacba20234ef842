/*
 * Pauses the shared game timer whenever the dialog this listener is attached to appears.
 */
package com.cyreno.solitaire;

import android.content.DialogInterface;

import com.cyreno.sfl.common.SFLApp;

final class PauseTimerOnShowListener implements DialogInterface.OnShowListener {
    public void onShow(DialogInterface dialog) {
        SFLApp.pauseGameTimer();
    }
}
