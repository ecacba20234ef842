/*
 * Opens the debug win-cheat dialog through Solitaire.Debug when run.
 */
package com.cyreno.solitaire;

final class ShowWinCheatDialogRunnable implements Runnable {
    public void run() {
        Solitaire.Debug.showWinCheatDialog();
    }
}
