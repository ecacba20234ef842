/*
 * Steps the debug win animation index down by one through Solitaire.Debug, handing it the ID field
 * this runnable was built with.
 */
package com.cyreno.solitaire;

import android.widget.EditText;

final class WinAnimIndexDecreaseRunnable implements Runnable {
    final EditText specificWinAnimID;

    WinAnimIndexDecreaseRunnable(EditText winAnimID) {
        specificWinAnimID = winAnimID;
    }

    public void run() {
        Solitaire.Debug.changeWinningAnimationIndex(-1, specificWinAnimID);
    }
}
