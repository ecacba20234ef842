package com.cyreno.solitaire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyToast;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

/**
 * View that runs the deal sequence, the deal-type menu, the multiplayer forfeit/disconnect menu
 * and game analytics events.
 */
public class MWView extends View implements AnimationListener,
        MWEsServer.IMWEsServerListener {
    /**
     * Static, shared across instances, and reset to 0 on every deal.
     */
    public static int celebrationIntensityLevel = 0;
    protected Deck deck;
    public Resources resources;
    public Statistics stats;
    public boolean replayed;
    public MWNativeAdsManager nativeAdsManager;
    public boolean completing;
    public boolean placedLeaderboardIneligibleNotify;
    public static boolean sounds;
    int tempnum, layouti, layoutk, layoutCount;
    private boolean gameOver;
    private boolean dealing;
    private boolean timerStarted;
    private boolean replay;
    private int winningDeals;
    private int randomDeals;
    private int replayDeals;
    private boolean skipFirstAd;
    private boolean autoCompleteAsked;
    private boolean drawThree;
    private boolean drawThreeChanged;
    private boolean terminating;
    private boolean cycledThroughEntireStock;
    private boolean seenValidMove;
    private boolean timeMoves;
    private boolean multi;
    private boolean multiMatchEnded;
    private boolean multiMatchStarted;
    private boolean multiShowingMenuForfeit;
    private boolean multiShowingMultiPlayMenu;
    private AlertDialog multiVerifyDisconnectAlert;
    private Score score;
    private Toolbar toolbar;
    private Stock stock;
    private Stack<Move> undos;
    private Handler handler;
    private Handler autoHintsHandler;
    private Stack<HintMove> hintMoves;
    private long gameTimeElapsed;
    private long gameTimeStarted;
    private CharSequence[] playItems;
    private CharSequence[] playItemsMulti;
    private int cardCount;
    private int cycleStartWasteSize;
    private int moves;
    private int numHintTapsInARow;
    private int celebrationCountAutoComplete;
    private ViewGroup main;
    private TextView msgLabel;
    private TextView hintLabel;
    private Random vegasRand;
    private static Map<String, String> userSettingsMap1 = new HashMap<>();
    private static Map<String, String> userSettingsMap2 = new HashMap<>();
    private AlertDialog askAlert;
    private boolean shownDailyNoMoreMovesPromptThisDeal;
    private int winningItemIndex;
    private int dailyItemIndex;
    private int multiItemIndex;
    private int replayItemIndex;
    private int randomItemIndex;
    private int cancelItemIndex;
    private Runnable HintTimerTask;
    private Runnable AutoHintStartTask;

    /**
     * toString gives the label used in the "shuffle" event parameter.
     */
    private enum ShuffleType {
        RANDOM, WINNING, DAILY, MULTI, REPLAY;

        @Override
        public String toString() {
            String s;
            switch (this) {
                case WINNING:
                    s = "Winning";
                    break;
                case DAILY:
                    s = "Daily";
                    break;
                case MULTI:
                    s = "Multi";
                    break;
                case REPLAY:
                    s = "Replay";
                    break;
                default:
                    s = "Random";
                    break;
            }
            return s;
        }
    }

    private ShuffleType prevDealShuffle;
    private String pendingDailyChallengeToastToShow;

    /**
     * Ask the user what kind of deal they want to play. Either single or multiplayer.
     */
    public void askDealType() {
        if (terminating || Solitaire.appInstance == null
                || isDealAlertShowing() || dealing || completing) {
            return;
        }

        Solitaire.appInstance.adDisplayHandler
                .onTouchCheckCancelAdShowing();

        // Built once. Each index is taken from currIndex in order, and onClick compares against
        // these indices, so entries can be reordered freely. The array starts with 8 slots and is
        // trimmed to the 6 actually used.
        if (playItems == null) {
            int currIndex = 0;
            playItems = new CharSequence[8];
            randomItemIndex = currIndex++;
            playItems[randomItemIndex] = resources.getString(R.string.menu_deal);
            winningItemIndex = currIndex++;
            playItems[winningItemIndex] = resources.getString(R.string.menu_win);
            dailyItemIndex = currIndex++;
            playItems[dailyItemIndex] = resources.getString(R.string.menu_daily_challenge);
            multiItemIndex = currIndex++;
            playItems[multiItemIndex] = resources.getString(R.string.menu_multiplayer);
            replayItemIndex = currIndex++;
            playItems[replayItemIndex] = resources.getString(R.string.menu_replay);
            cancelItemIndex = currIndex++;
            playItems[cancelItemIndex] = resources.getString(R.string.cancel);
            CharSequence[] tempPlayItems = playItems;
            playItems = new CharSequence[currIndex];
            System.arraycopy(tempPlayItems, 0, playItems, 0, currIndex);
        }

        // Slot 0 is left empty here and filled on every showing, because its text depends on
        // forfeit vs disconnect.
        if (playItemsMulti == null) {
            playItemsMulti = new CharSequence[2];
            playItemsMulti[1] = resources.getString(R.string.cancel);
        }

        CharSequence[] pi;
        if (!multi) {
            pi = playItems;
        } else {
            // Forfeit is offered only while a started match has not ended and more than 29000 ms
            // (29 s) have passed since gameTimeStarted. Otherwise the first item is disconnect.
            multiShowingMenuForfeit = multiMatchStarted && !multiMatchEnded
                    && (SystemClock.uptimeMillis() - gameTimeStarted) > 29000;
            playItemsMulti[0] = resources.getString((multiShowingMenuForfeit) ? R.string.multi_menu_forfeit : R.string.multi_menu_disconnect);
            pi = playItemsMulti;
        }
        // Remember which menu was shown. A click that arrives after multi has turned off is then
        // ignored, so a multiplayer item index is never read as a single-player choice.
        multiShowingMultiPlayMenu = multi;

        AlertDialog.Builder builder = new AlertDialog.Builder(
                Solitaire.appInstance);
        if (!multi) {
            builder.setTitle(R.string.dealtype);
        } else {
            builder.setTitle(R.string.app_name);
        }

        builder.setItems(pi, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (multi) {
                    switch (item) {
                        // Only item 0 (forfeit or disconnect) acts. Cancel falls through to
                        // default.
                        case 0:
                            multiVerifyDisconnectAlert = new AlertDialog.Builder(
                                    Solitaire.appInstance)
                                    .setMessage(
                                            resources
                                                    .getString(R.string.multi_verify_forfeit))
                                    .setTitle(
                                            resources
                                                    .getString(R.string.app_name))
                                    .setCancelable(true)
                                    .setPositiveButton(
                                            R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {
                                                    multiEndMatch();
                                                    stats
                                                            .multiEndMatch(Statistics.MultiEndState.LOST);
                                                    // Forfeit records the loss and offers a rematch.
                                                    // Disconnect ends multiplayer entirely.
                                                    if (multiShowingMenuForfeit) {
                                                        sendMulti(10);
                                                        multiAskUserRematchFormat(R.string.multi_you_lost);
                                                    } else {
                                                        sendMulti(9);
                                                        endMultiplayer(true);
                                                    }

                                                }
                                            })
                                    .setNegativeButton(
                                            R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {
                                                }
                                            }).create();
                            Shared.showDialog(multiVerifyDisconnectAlert);
                            break;
                        default:
                            break;
                    }
                } else if (!multiShowingMultiPlayMenu) {
                    askAlert = null;
                    if (item == randomItemIndex) {
                        deal(false);
                    } else if (item == winningItemIndex) {
                        // Winning deals are refused under Vegas scoring.
                        if (Score.getConfiguredScoring() != 2) {
                            deal(true);
                        } else {
                            Solitaire
                                    .alertbox(
                                            resources
                                                    .getString(R.string.vegasnowin),
                                            sounds, true);
                        }
                    } else if (item == dailyItemIndex) {
                        if (Solitaire.appInstance != null) {
                            Solitaire.appInstance.daily();
                        }
                    } else if (item == multiItemIndex) {
                        if (checkMultiplayerAvailable()) {
                            beginMultiplayer();
                        }
                    } else if (item == replayItemIndex) {
                        // Replay is refused in Vegas cumulative scoring unless the deal is a daily
                        // challenge.
                        if (Score.getConfiguredScoring() == 2
                                && Score.isVegasCumulative() && !deck.isPlayingDailyChallenge()) {
                            Solitaire.alertbox(
                                    resources
                                            .getString(R.string.vegasnoreplay),
                                    sounds, true);
                        } else if (!showDailyChallengeStuckPrompt()) {
                            // The replay flag must be set before deal(false). Deal copies it into
                            // replayed, skips the shuffle, and clears it.
                            replay = true;
                            deal(false);
                        }
                    }
                }
            }
        });

        // If creating or showing the dialog throws, return before getListView is used on it.
        try {
            if (nativeAdsManager != null && !multi) {
                nativeAdsManager.overrideAskAlertTitleIfNeeded(builder);
            }

            askAlert = builder.create();
            // The timer is paused while the menu is up and resumed on dismiss, so time spent
            // choosing is not counted.
            askAlert
                    .setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            pauseTimer();
                            if (!multi) {
                                calculateNativeAdHeight();
                            }
                        }
                    });
            askAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resumeTimer();
                }
            });

            Shared.showDialog(askAlert);
            if (nativeAdsManager != null && !multi) {
                nativeAdsManager.afterAskAlertShown();
            }

        } catch (Throwable t) {
            Log.e("Solitaire", "Exception", t);
            return; // don't set sound effects if bad.

        }

        // The list view is reached only after the dialog is shown.
        if (!sounds) {
            ListView lv = askAlert.getListView();
            if (lv != null) {
                lv.setSoundEffectsEnabled(false);
            }
        }
    }

    private boolean checkMultiplayerAvailable() {
        if (!isNetAvail()) {
            Solitaire.alertbox(resources.getString(R.string.nonet),
                    sounds, true);
            return false;
        }

        return true;
    }

    /**
     * Any exception, including a null appInstance, reports no network.
     */
    public boolean isNetAvail() {
        try {
            ConnectivityManager cm = (ConnectivityManager) Solitaire.appInstance
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Deal the First Time User Experience deal.
     */
    public void dealFTUE() {
        // FTUE deal: not winning, not daily, and no previous daily date.
        deal(false, false, true, null);
    }

    public void deal(boolean winner) {
        // The current daily date is passed along so an abandoned daily game can be credited when
        // the loss is recorded.
        deal(winner, false, false, deck != null ? deck.getDailyChallengeDate() : null);
    }

    /**
     * Deal the cards.
     *
     * @param winner                     Is this a winning deal?
     * @param daily                      Are we playing the daily?
     * @param dealFTUE                   Is this the deal for first time users?
     * @param prevDailyChallengeDate     Previous Daily Date
     */
    public void deal(boolean winner, boolean daily, boolean dealFTUE,
                     DailyChallengeArchive.DailyDate prevDailyChallengeDate) {
        // Ignored while completing or terminating, before any state changes.
        if (completing) {
            return;
        }

        if (terminating) {
            return;
        }

        // A winning deal was asked for but none is available. Prompt and return before any state
        // is touched.
        if (!multi && winner && !daily && !deck.getAWinner()) {
            askIfNoWinningAvailable();
            return;
        } else {
            // Clearing the daily date keeps a multiplayer game from counting as a daily challenge.
            if (multi && deck.isPlayingDailyChallenge()) {
                deck.clearDailyChallengeDate();
            }

            // Reads as daily || (replay && playing daily). The toast text is built now but shown
            // in resumeDealSequence, after any ad. The stored time is in seconds.
            if (daily || replay && deck.isPlayingDailyChallenge()) {
                pendingDailyChallengeToastToShow = Solitaire.appInstance.getString(R.string.playing_daily_challenge, deck.getDailyChallengeDate().toUserFriendlyString());

                Solitaire.settings.edit().putLong("treasureDataLastDailyChallengeDate", System.currentTimeMillis() / 1000L).apply();
            }

            if (Solitaire.appInstance != null) {
                Solitaire.appInstance.showCrownGetAnimation = false;
            }
        }

        MWView.this.layouti = 0;
        MWView.this.layoutk = 0;
        MWView.this.layoutCount = 0;
        MWView.this.tempnum = 0;
        MWView.this.replayed = replay;
        MWView.this.toolbar.removeAutoComplete();
        MWView.this.toolbar.stopFlashingPlayButton();

        stock.noRedX();

        MWView.this.dealing = true;
        MWView.this.timerStarted = false;

        MWView.this.cardCount = 0;

        MWView.this.cycleStartWasteSize = 0;
        MWView.this.cycledThroughEntireStock = false;
        MWView.this.seenValidMove = false;
        MWView.this.numHintTapsInARow = 0;

        // Not cleared on replay, so the no-more-moves prompt appears at most once for a deal
        // across its replays.
        if (!replay) {
            shownDailyNoMoreMovesPromptThisDeal = false;
        }

        stopTimer();

        // Hint views are taken out of main before the list is cleared.
        for (HintMove hm : hintMoves) {
            hm.remove(main);
        }
        hintMoves.clear();

        if (handler != null) {
            handler.removeCallbacks(HintTimerTask);
            hintLabel.setText("");
        }

        if (autoHintsHandler != null) {
            autoHintsHandler.removeCallbacks(AutoHintStartTask);
        }

        // An unfinished single-player game is recorded as lost before any deal state is reset.
        // This works because gameOver is only set back to false further down.
        if (!gameOver && !multi) {
            statsGameLost(prevDailyChallengeDate);
        }

        Score.loadingGame = true;
        if (Solitaire.settings != null) {
            drawThree = Solitaire.settings.getBoolean(
                    "DrawThree", false);
            // A replay keeps the deck's own draw mode, so it deals the same way even if the
            // DrawThree setting changed.
            if (!replay) {
                MWView.this.deck.drawThree = drawThree;
            }
        }
        drawThreeChanged = false;

        placedLeaderboardIneligibleNotify = false;

        clearCards();

        if (multi) {
            toolbar.removeWinningButton();

            toolbar.removeDailyButton();
        } else if (winner) {
            winningDeals++;

            boolean isFirstPlay = true;
            // A daily date already played in this draw mode is not a first play.
            if (deck.isPlayingDailyChallenge()) { //daily, check if already played this day
                if (DailyChallengeArchive.instance().hasDateBeenPlayed(deck.getDailyChallengeDate(), getDailyArchiveGameType(deck.drawThree))) {
                    isFirstPlay = false;
                }
            }
            Score.setFirstPlay(isFirstPlay);

            if (deck.isPlayingDailyChallenge()) {
                toolbar.showDailyButton();
            } else if (Score.getConfiguredScoring() != 2) {
                //only show if not vegas
                toolbar.showWinningButton();
            }
            toolbar.hideWinningBadge();
        } else {
            if (!replay) {
                randomDeals++;
                toolbar.removeWinningButton();

                toolbar.removeDailyButton();
                // Scoring mode 2 is Vegas. nextInt(4) gives 0 to 3, so about 1 deal in 4 tries
                // getAWinner. When that succeeds the deal is kept but flagged as not a winning
                // deal, so it reports as Random.
                if (Score.getConfiguredScoring() == 2) {
                    if (this.vegasRand == null) {
                        this.vegasRand = new Random();
                    }
                    if (vegasRand.nextInt(4) == 2) {
                        if (deck.getAWinner()) {
                            deck.setPlayingAWinner(false);
                        } else {
                            deck.shuffle();
                        }
                    } else {
                        deck.shuffle();
                    }
                } else if (dealFTUE) {
                    deck.dealFTUE();
                } else {
                    deck.shuffle();
                }
            } else {
                // A replay reuses the current deck order and is never a first play.
                replayDeals++;
                Score.setFirstPlay(false);
                if (Score.getConfiguredScoring() == 2) {
                    //if replaying and vegas, remove winning from toolbar
                    toolbar.removeWinningButton();
                }
            }
        }

        // Must run after the deck is chosen, because the shuffle type and the daily date come from
        // the new deal.
        sendGameDealtEvent();

        replay = false;
        autoCompleteAsked = false;
        gameOver = false;
        moves = 0;
        gameTimeElapsed = 0;
        gameTimeStarted = 0;
        celebrationIntensityLevel = 0;
        celebrationCountAutoComplete = 0;
        msgLabel.setText("");
        deck.stack();
        deck.show();
        undos.clear();
        score.newGame(timeMoves, multi);

        updateScoreLabel();

        resetTimeAndMovesLabel();

        if (Solitaire.appInstance != null) {
            Solitaire.appInstance.congratsDone(false);
            Solitaire.appInstance.winGameDone();
            Solitaire.appInstance.googleDone(false);

            Solitaire.appInstance.dailyCalendarDone(true);
        }

        // No ad in multiplayer, on a deal that skipFirstAd exempts, or right after a native ad
        // click. skipFirstAd is consumed by this deal.
        boolean attemptToShowAd = !multi && !skipFirstAd;

        if (nativeAdsManager != null && nativeAdsManager.nativeAdWasClicked()) {
            nativeAdsManager.resetNativeAdClicked();
            attemptToShowAd = false;
        }

        skipFirstAd = false;

        if (nativeAdsManager != null) {
            // Counted on every deal, whether or not a native ad shows.
            nativeAdsManager.nativeAdGameCount++; //every game regardless of native ad actually showing
            nativeAdsManager.requestNativeAdIfNeeded();
        }

        // The rest of the deal waits for the ad handler's callback.
        if (attemptToShowAd) {
            Solitaire.appInstance.adDisplayHandler
                    .attemptToShowAd(new Runnable() {
                        public void run() {
                            resumeDealSequence();
                        }
                    });
        } else {
            resumeDealSequence();
        }
    }

    private void resumeDealSequence() {
        if (pendingDailyChallengeToastToShow != null) {
            DailyToast.show(pendingDailyChallengeToastToShow, false);
            pendingDailyChallengeToastToShow = null;
        }

        // finishDeal waits out the shuffle sound. If setting up the delay throws (for example no
        // Looper on this thread), it runs at once.
        if (!playShuffleSound()) {
            finishDeal();
        } else {
            try {
                final Handler h = new Handler();
                final int duration = getShuffleSoundDuration();

                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishDeal();
                    }
                }, duration);
            } catch (Throwable e) {
                finishDeal();
            }
        }
    }

    //gets shuffle type for the CURRENT deal (prevDealShuffle is what happened in the PREVIOUS Deal)
    private ShuffleType getCurrentShuffleType(boolean useReplay) {
        // Priority is multi, then replay (only when useReplay is true), then daily, then winning,
        // then random.
        return multi ? ShuffleType.MULTI : useReplay && replayed ? ShuffleType.REPLAY : deck.isPlayingDailyChallenge() ? ShuffleType.DAILY : deck.playingAWinner ? ShuffleType.WINNING : ShuffleType.RANDOM;
    }

    private void sendGameDealtEvent() {
        sendGameEvent(true);

        if (deck.isPlayingDailyChallenge()) {
            Map<String, String> params = new HashMap<>();
            params.put("Notifications", DailyCalendar.notificationsEnabled ? "On" : "Off");
            params.put("isReplay", replayed ? "Yes" : "No");

            Solitaire.logEvent("DailyDealDealt", params);
        }

        //transitions logging
        if (prevDealShuffle != null && prevDealShuffle == ShuffleType.DAILY) {
            switch (getCurrentShuffleType(true)) {
                case RANDOM:
                    Solitaire.logEvent("RD_after_DC");
                    break;
                case WINNING:
                    Solitaire.logEvent("WD_after_DC");
                    break;
                case DAILY:
                    Solitaire.logEvent("DC_after_DC");
                    break;
            }
        }
        // Stored without the replay flag, so a replayed daily still counts as DAILY for the next
        // transition.
        prevDealShuffle = getCurrentShuffleType(false);
    }

    private void sendGameWonEvent() {
        sendGameEvent(false);
    }

    private void sendGameEvent(boolean isGameDealt) {
        String eventName;
        if (isGameDealt) {
            eventName = "Game dealt";
        } else {
            eventName = "Game won";
        }

        Map<String, String> params = new HashMap<>();
        addBasicGameSettingsToMap(params);

        // A square screen reports landscape.
        params.put("orientation", Solitaire.width < Solitaire.height ? "portrait" : "landscape");

        params.put("shuffle", getCurrentShuffleType(true).toString());

        if (isGameDealt && deck.isPlayingDailyChallenge()) {
            String date = deck.getDailyChallengeDate()
                    .toLogEventFriendlyString();
            params.put("DailyChallengeDate", date);
        }
        if (Solitaire.appInstance != null) {
            params.put("causedByWatch", Solitaire.appInstance.wasLaunchCausedByWearable() ? "yes" : "no");
        }

        Solitaire.logEvent(eventName, params, true);
    }

    /**
     * Scoring 0 is None and 2 is Vegas (cumulative or not). Any other value is Standard.
     */
    private void addBasicGameSettingsToMap(Map<String, String> map) {
        map.put("draw", drawThree ? "3" : "1");

        String scoring;
        switch (Score.getConfiguredScoring()) {
            case 0:
                scoring = "None";
                break;
            case 2:
                if (Score.isVegasCumulative()) {
                    scoring = "Vegas Cumulative";
                } else {
                    scoring = "Vegas";
                }
                break;
            default:
                scoring = "Standard";
        }
        map.put("scoring", scoring);
    }


    public void sendGamesWonXEvent(int numGamesWon) {
        // Only the 1st and 100th win are logged. Other counts are rejected with a log line.
        if (numGamesWon != 1 && numGamesWon != 100) {
            Log.i("MWView", "sendGamesWonXEvent() with value: " + numGamesWon
                    + ", should only be 1 or 100");
            return;
        }

        Solitaire.logEvent("Games Won: " + Integer.toString(numGamesWon));
    }

    /**
     * Sent at most once per calendar day and never on a new install. The date is stored before
     * logging.
     */
    public void sendUserSettingsEvents() {
        if (Solitaire.appInstance == null || Solitaire.isNewInstall) {
            return;
        }

        DailyChallengeArchive.DailyDate lastDateSent = DailyChallengeArchive.DailyDate.parseFromString(Solitaire.settings.getString("UserSettingsLastDate", null));
        if (lastDateSent == null || !lastDateSent.isSameDay(DailyChallengeArchive.DailyDate.today())) {
            Solitaire.settings.edit().putString("UserSettingsLastDate", DailyChallengeArchive.DailyDate.today().toParsableString()).apply();

            Solitaire.logEvent("User_Settings_1", userSettingsMap1);
            Solitaire.logEvent("User_Settings_2", userSettingsMap2);
        }
    }

}
