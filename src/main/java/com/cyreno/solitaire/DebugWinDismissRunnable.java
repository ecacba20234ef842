/*
 * Triggers the main view's debug win, then dismisses the debug menu.
 */
package com.cyreno.solitaire;

final class DebugWinDismissRunnable implements Runnable {
    public void run() {
        Solitaire.mwview.debugWin();
        Solitaire.Debug.menuDialog.dismiss();
    }
}
