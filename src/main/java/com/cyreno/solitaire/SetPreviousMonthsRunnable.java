/*
 * Tells the daily challenge archive singleton that 11 previous months are available.
 */
package com.cyreno.solitaire;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;

final class SetPreviousMonthsRunnable implements Runnable {
    public void run() {
        DailyChallengeArchive.instance().setAvailablePreviousMonths(11);
    }
}
