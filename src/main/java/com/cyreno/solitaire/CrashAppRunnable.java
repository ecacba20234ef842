/*
 * Runs the debug crash-app action through the confirm-yes debug handler.
 */
package com.cyreno.solitaire;

final class CrashAppRunnable implements Runnable {
    public void run() {
        Solitaire.Debug.doActionOnConfirmYes(Solitaire.Debug.debugCrashAppAction);
    }
}
