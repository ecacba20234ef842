package com.cyreno.solitaire;

/**
 * Debug menu action that runs the cross promo check first and then closes the debug menu.
 */
final class CrossPromoMessageDismissRunnable implements Runnable {
    public void run() {
        //show the cross promo message, if needed
        CrossPromoAppMessage.showCrossPromoMessageIfNeeded();
        Solitaire.Debug.menuDialog.dismiss();
    }
}
