/*
 * Resets the cross-promo message timer each time it is run.
 */
package com.cyreno.solitaire;

final class ResetCrossPromoTimerRunnable implements Runnable {
    public void run() {
        CrossPromoAppMessage.resetCrossPromoMessageTimer();
    }
}
