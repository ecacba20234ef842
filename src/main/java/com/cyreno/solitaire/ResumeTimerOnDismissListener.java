/*
 * Resumes the shared game timer when the dialog closes, pairing with the pause-on-show listener.
 */
package com.cyreno.solitaire;

import android.content.DialogInterface;

import com.cyreno.sfl.common.SFLApp;

final class ResumeTimerOnDismissListener implements DialogInterface.OnDismissListener {
    public void onDismiss(DialogInterface dialog) {
        SFLApp.resumeGameTimer();
    }
}
