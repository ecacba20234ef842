package com.cyreno.solitaire;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.electrotank.electroserver5.client.api.EsMessageType;
import com.electrotank.electroserver5.client.api.EsPrivateMessageEvent;
import com.electrotank.electroserver5.client.api.EsUserUpdateAction;
import com.electrotank.electroserver5.client.api.EsUserUpdateEvent;
import com.electrotank.electroserver5.client.extensions.api.value.EsObject;
import com.cyreno.ElectroClient.MWEsConstants;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.common.Shared;

/**
 * Game view that also drives online matches through MWEsServer notifications and the private
 * message and user update callbacks.
 */
public class MWView extends View implements AnimationListener,
        MWEsServer.IMWEsServerListener {

    public Resources resources;
    public Statistics stats;
    private Context context;
    private Solitaire activity;
    private String alias;
    protected Deck deck;
    private Score score;
    public int mw;
    public int mh;
    private boolean dealing;
    private long gameTimeStarted;
    private long gameTimeElapsed;

    // multiplayer
    private boolean multi;

    private boolean terminating;

    private boolean multiReceivedWinConfirmation;
    private boolean multiReceivedForfeitWhileCompleting;
    private boolean multiReceivedDisconnectWhileCompleting;
    private Handler handlerMultiConnect;
    public boolean completing;

    private boolean gameOver;
    private boolean multiConnected;
    private boolean multiFoundOpponent;
    private boolean multiConnectFailed;
    private volatile long multiStatsLastTimeReceived;
    private String timeString;
    private TextView timeLabel;
    private int moves;
    private boolean drawThree;
    private Toolbar toolbar;

    private Runnable multiConnectProgressTask;

    private long multiConnectTimeStarted;
    private ProgressDialog multiConnectProgress;
    private AlertDialog multiVerifyDisconnectAlert;
    private AlertDialog multiAskRematchAlert;
    private AlertDialog askAlert;
    private AlertDialog askAutoCompleteAlert;
    private boolean multiAskedUserRematch;
    private boolean multiWantRematch;
    private boolean multiReceivedRematch;
    private boolean multiSentConfirmRematch;

    private Runnable RematchTimerTask;

    /**
     * Closes every multiplayer dialog that exists. Ones never created are skipped.
     */
    private void multiDismissAlerts() {

        if (multiConnectProgress != null) {
            multiConnectProgress.dismiss();
        }

        if (askAlert != null) {
            askAlert.dismiss();
        }

        if (multiVerifyDisconnectAlert != null) {
            multiVerifyDisconnectAlert.dismiss();
        }

        if (multiAskRematchAlert != null) {
            multiAskRematchAlert.dismiss();
        }

        if (askAutoCompleteAlert != null) {
            askAutoCompleteAlert.dismiss();
        }

    }

    private boolean aliasIsEmpty() {
        // A lone "." counts as no alias, the same as null or "".
        return alias == null || alias.equals("") || alias.equals(".");
    }

    private Intent multiAliasConfig;
    private boolean multiDealtFirstHand;
    private boolean multiDealtHand;
    private boolean multiFinishedDealingHand;
    private boolean multiExchangedGameInfo;
    private MWProgressBar multiProgressBar;
    private int multiProgressHeight;
    private int multiTheirScore;
    private boolean multiMatchEnded;
    private boolean multiMatchStarted;
    private boolean multiShowedNotifyEnd;

    private void beginMultiplayer() {
        // obtain alias
        if (aliasIsEmpty()) {
            multiAliasConfig = new Intent(context, AliasConfig.class);
            multiAliasConfig.putExtra("MULTI_ALIAS_REQUEST", true);
            // Multiplayer does not start here. The alias screen is opened with request code 10101,
            // and the result must be matched on that code.
            activity.startActivityForResult(multiAliasConfig, 10101);
        }
        // begin game
        else {
            // end current game
            if (!gameOver) {
                // Leaving an unfinished game to go online counts as a loss.
                statsGameLost();
            }

            // Tears down any earlier session before the flags below are reset.
            endMultiplayer(false);
            multi = true;

            stopTimer();

            multiConnected = false;
            multiConnectFailed = false;
            multiFoundOpponent = false;
            multiDealtFirstHand = false;
            multiShowedNotifyEnd = false;

            multiResetMatch();
            multiResetRematch();

            // show progress notification
            multiConnectProgress = new ProgressDialog(getContext());
            multiConnectProgress.setTitle(resources.getString(R.string.app_name));
            multiConnectProgress.setMessage(resources.getString(R.string.multi_connecting));
            multiConnectProgress.setCancelable(true);
            multiConnectProgress.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            endMultiplayer(false);
                        }
                    });
            multiConnectProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    endMultiplayer(false);
                }
            });
            multiConnectProgress.setIndeterminate(true);
            // The pending progress task on the old handler is removed first, or two copies would
            // keep running.
            if (handlerMultiConnect != null) {
                handlerMultiConnect.removeCallbacks(multiConnectProgressTask);
            }
            handlerMultiConnect = new Handler();
            multiConnectTimeStarted = SystemClock.uptimeMillis();

            Shared.showDialog(multiConnectProgress);
            // The progress task first runs 100 ms after the dialog is shown.
            handlerMultiConnect.postDelayed(multiConnectProgressTask, 100);

            // connect
            connectElectroServer();
        }
    }

    private void layoutMultiScore() {

        // Skipped while the bar animates so its position does not jump mid-animation.
        if (multiProgressBar != null && !multiProgressBar.isInMotion()) {

            float scale = getResources().getDisplayMetrics().density;

            // The bar is 32 dp high and 360 dp wide, capped at the view width and centred. At
            // density 2.0 that is 64 px by 720 px.
            multiProgressHeight = (int) (32 * scale + 0.5);
            int multiProgressWidth = Math.min(mw, (int) (360 * scale + 0.5));
            AbsoluteLayout.LayoutParams layoutProgress = new AbsoluteLayout.LayoutParams(multiProgressWidth, multiProgressHeight, mw / 2 - multiProgressWidth / 2, toolbar.visible ? getMultiScoreHighPosition() : getMultiScoreLowPosition());
            multiProgressBar.setLayoutParams(layoutProgress);
            multiProgressBar.bringToFront();
        }
    }

    private int getMultiScoreLowPosition() {
        // In landscape (mw > mh) the bar sits above the time label plus 2 px.
        return mh - multiProgressHeight - (mw > mh ? timeLabel.getHeight() + 2 : 0);
    }

    private int getMultiScoreHighPosition() {
        // Sits directly above the toolbar.
        return mh - toolbar.getHeight() - multiProgressHeight;
    }

    private MWEsServer electroServer;

    private void connectElectroServer() {
        // Each attempt, including every retry, uses a new client, and the previous one is closed
        // first.
        if (electroServer != null) {
            electroServer.close();
        }
        String s = drawThree ? "SD3" : "SD1";
        // The room names come from the draw mode. Draw three gives "SD3L" and "SD3", and draw one
        // gives "SD1L" and "SD1".
        electroServer = new MWEsServer(s + "L", s);
        electroServer.clearListeners();
        electroServer.addListener(this);
        if (!aliasIsEmpty()) {
            // For example, alias "Bob" logs in as "A_Bob". This is skipped when the alias is
            // empty.
            electroServer.setUserName("A_" + alias);
        }
        electroServer.connect();
    }

    public void onMWEsServerNotification(MWEsConstants.MWEsNotification n) {
        if (multi) {
            if (n == MWEsConstants.MWEsNotification.Connected) {

                // Repeated Connected notifications update the dialog only once.
                if (!multiConnected) {
                    multiConnected = true;
                    multiConnectTimeStarted = SystemClock.uptimeMillis();

                    // Dialog changes are posted to the UI thread because this callback is handled
                    // off it.
                    Solitaire.appInstance.runOnUiThread(new Runnable() {
                        public void run() {
                            multiConnectProgress.setMessage(resources.getString(R.string.multi_connected_login));
                        }
                    });
                }
            } else if (n == MWEsConstants.MWEsNotification.LoggedIn) {
                multiConnectTimeStarted = SystemClock.uptimeMillis();

                Solitaire.appInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        multiConnectProgress.setMessage(resources.getString(R.string.multi_connected_joining));
                    }
                });
            } else if (n == MWEsConstants.MWEsNotification.JoinedRoom) {
                multiConnectTimeStarted = SystemClock.uptimeMillis();

                Solitaire.appInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        multiConnectProgress.setMessage(resources.getString(R.string.multi_connected_waiting));
                    }
                });
            } else if (n == MWEsConstants.MWEsNotification.MatchCreated) {

                if (!multiFoundOpponent) {
                    multiFoundOpponent = true;
                    multiConnectTimeStarted = SystemClock.uptimeMillis();

                    Solitaire.appInstance.runOnUiThread(new Runnable() {
                        public void run() {
                            multiConnectProgress.setMessage(resources.getString(R.string.multi_connected_setup));
                        }
                    });

                    // Listeners are bound by method name through reflection, so renaming
                    // onEsPrivateMessage or onEsUserUpdate silently stops delivery. The
                    // multiFoundOpponent guard registers them only once per session, and rematches
                    // reuse them.
                    electroServer.getElectroServer().getEngine().addEventListener(EsMessageType.PrivateMessageEvent, this, "onEsPrivateMessage", EsPrivateMessageEvent.class);
                    electroServer.getElectroServer().getEngine().addEventListener(EsMessageType.UserUpdateEvent, this, "onEsUserUpdate", EsUserUpdateEvent.class);

                    multiStartMatch();
                }
            } else if (n == MWEsConstants.MWEsNotification.ConnectFailed) {
                // Retries every 1000 ms while under 45 s have passed since
                // multiConnectTimeStarted. Each progress step (Connected, LoggedIn, JoinedRoom,
                // MatchCreated) resets that time, so the window counts from the last step reached,
                // not from the first attempt.
                if (SystemClock.uptimeMillis() - multiConnectTimeStarted < 45 * 1000) {
                    handlerMultiConnect.postDelayed(new Runnable() {
                        public void run() {
                            connectElectroServer();
                        }
                    }, 1000);
                } else {
                    multiConnectFailed = true;
                }
            } else if (n == MWEsConstants.MWEsNotification.Disconnected) {
                multiEndNotify(R.string.multi_lost_network);
            } else if (n == MWEsConstants.MWEsNotification.ProtocolOutdated) {
                multiEndNotifyUpdate(R.string.multi_protocol_outdated);
            }
        }
    }

    private void multiStartMatch() {
        // A pending rematch timeout must not fire once a new match starts.
        removeCallbacks(RematchTimerTask);

        multiResetMatch();

        // host sends game to joiner
        if (electroServer.hostIsMe()) {
            multiExchangedGameInfo = true;
            Solitaire.appInstance.runOnUiThread(new Runnable() {
                public void run() {
                    setMsg("");
                    // Shuffles only when deck.getAWinner() is false.
                    if (!deck.getAWinner()) {
                        deck.shuffle();
                    }
                    multiResetRematch();
                    sendMultiGame();
                }
            });
        }
    }

    public void onEsUserUpdate(EsUserUpdateEvent e) {
        if (multi) {
            if (e.getRoomId() == electroServer.getRoomId()) {
                if (e.getAction() == EsUserUpdateAction.DeleteUser) {
                    // A disconnect during completion is only recorded. confirmMultiWin reads the
                    // flag later to choose the end message.
                    if (completing) {
                        multiReceivedDisconnectWhileCompleting = true;
                    } else {
                        multiEndMatch();

                        // give a hand that is being dealt up to 5 seconds to finish
                        final int sleepTime = 100;
                        int timeWaited = 0;
                        // Waits at most 5000 ms in 100 ms steps, and only while a hand has been
                        // dealt but has not finished dealing. This blocks the calling thread. An
                        // interrupted sleep does not count toward the limit.
                        while (multiDealtHand && !multiFinishedDealingHand && timeWaited < 5000) {
                            try {
                                Thread.sleep(sleepTime);
                                timeWaited += sleepTime;
                            } catch (InterruptedException ignored) {
                            }
                        }

                        multiEndNotify(R.string.multi_opponent_disconnected);
                    }
                }
            }
        }
    }

    private String getMultiTimesUpString() {
        String s = resources.getString(R.string.multi_timesup) + "  ";
        // Their score below Score.stdScore is a local win, and equal is a tie. This also records
        // the result in stats, so call it once per match end.
        if (multiTheirScore < Score.stdScore) {
            s += resources.getString(R.string.multi_you_won);
            stats.multiEndMatch(Statistics.MultiEndState.WON_TIMESUP);
        } else if (multiTheirScore == Score.stdScore) {
            s += resources.getString(R.string.multi_you_tied);
            stats.multiEndMatch(Statistics.MultiEndState.TIED);
        } else {
            s += resources.getString(R.string.multi_you_lost);
            stats.multiEndMatch(Statistics.MultiEndState.LOST);
        }
        return String.format(s, electroServer.getTheirName());
    }

    public void onEsPrivateMessage(EsPrivateMessageEvent e) {
        try {
            // Snapshot taken before any branch runs. Branch 5 calls multiEndMatch() itself, so the
            // later checks must see the state from before this message; otherwise one win message
            // would also be handled as its own confirmation.
            final boolean matchHasAlreadyEnded = multiMatchEnded;

            if (multi) {
                // Messages from anyone but the current opponent, or for another room, are ignored.
                if (e.getUserName().equals(electroServer.getTheirNameRaw())) {
                    EsObject o = e.getEsObject();
                    if (o != null) {
                        int roomId = o.getInteger("rI");
                        if (roomId == electroServer.getRoomId()) {

                            int msgType = o.getInteger("t");

                            // joiner gets game from host
                            if (msgType == 2) {
                                if (!multiExchangedGameInfo) {

                                    multiExchangedGameInfo = true;
                                    setMsgOnUIThread("");

                                    int gid = o.getInteger("GI");
                                    // A draw mode mismatch is only logged. Play continues with the
                                    // local drawThree.
                                    if (o.getBoolean("D3") != drawThree) {
                                        Log.d("SolitaireMulti", "host sent incorrect drawThree");
                                    }
                                    byte[] deckBytes = o.getByteArray("D");
                                    // The received deck is kept if it decodes. If it does not,
                                    // getThisWinner(gid, false) is tried, and it is accepted only
                                    // when the resulting gid string equals the sent one. Any other
                                    // outcome gives a random shuffle.
                                    if (!deck.decodeDeckCompact(deckBytes) && (!deck.getThisWinner(gid, false) || deck.getGid() == null || !deck.getGid().equals("" + gid))) {
                                        Log.d("SolitaireMulti", "replaced corrupt deck with random shuffle");
                                        deck.shuffle();
                                    }

                                    // joiner acknowledges game received
                                    sendMulti(4);

                                    multiResetRematch();
                                    multiDeal();
                                }
                            }
                            // joiner acknowledged the game, deal if not dealt yet
                            else if (msgType == 4) {
                                // The host deals only after the joiner's acknowledgement arrives.
                                // The flag keeps a repeated acknowledgement from dealing twice.
                                if (!multiDealtHand) {
                                    multiDeal();
                                }
                            }
                            // update opponent's score
                            else if (msgType == 3) {
                                multiStatsLastTimeReceived = SystemClock.uptimeMillis();
                                multiUpdateScoreLabel(o);
                            }
                            // process win notification
                            else if (msgType == 5) {
                                // After the match has ended, a win message counts only as
                                // confirmation, and only once the local game is over.
                                if (matchHasAlreadyEnded) {
                                    if (gameOver) {
                                        confirmMultiWin(o);
                                    }
                                } else {
                                    multiEndMatch();
                                    checkMultiWin(o);
                                }
                            }
                            // process confirmation notification
                            else if (msgType == 6) {
                                if (matchHasAlreadyEnded) {
                                    confirmMultiWin(o);
                                }
                            }
                            // process tie notification
                            else if (msgType == 7) {
                                if (matchHasAlreadyEnded) {
                                    confirmMultiWin(o);
                                }
                            }
                            // process confirmation notification
                            else if (msgType == 13) {
                                if (matchHasAlreadyEnded) {
                                    confirmMultiWin(o);
                                }
                            }
                            // process times up notification
                            else if (msgType == 8) {
                                multiEndMatch();
                                multiUpdateScoreLabel(o);

                                Solitaire.appInstance.runOnUiThread(new Runnable() {
                                    public void run() {
                                        timeLabel.setText(timeString + " 0:00");
                                    }
                                });

                                if (matchHasAlreadyEnded) {
                                    if (gameOver) {
                                        confirmMultiWin(o);
                                    }
                                } else {
                                    multiAskUserRematch(getMultiTimesUpString());
                                }
                            }
                            // opponent forfeited and left
                            else if (msgType == 9) {
                                if (completing) {
                                    multiReceivedDisconnectWhileCompleting = true;
                                } else {
                                    multiEndMatch();
                                    stats.multiEndMatch(Statistics.MultiEndState.WON_FORFEIT);
                                    multiEndNotify(String.format(resources.getString(R.string.multi_opponent_forfeited), electroServer.getTheirName()) + "\n\n" + String.format(resources.getString(R.string.multi_opponent_disconnected), electroServer.getTheirName()));
                                }
                            }
                            // opponent forfeited
                            else if (msgType == 10) {
                                if (matchHasAlreadyEnded) {
                                    if (gameOver) {
                                        confirmMultiWin(o);
                                    }
                                } else if (completing) {
                                    multiReceivedForfeitWhileCompleting = true;
                                } else {
                                    multiEndMatch();
                                    stats.multiEndMatch(Statistics.MultiEndState.WON_FORFEIT);
                                    multiAskUserRematchFormat(R.string.multi_opponent_forfeited);
                                }
                            }
                            // opponent requests rematch
                            else if (msgType == 11) {
                                // Both conditions can hold. A request seen during auto-complete is
                                // remembered so the later yes in the rematch prompt can answer it.
                                if (completing) {
                                    multiReceivedRematch = true;
                                }
                                if (matchHasAlreadyEnded) {
                                    multiReceivedRematch = true;
                                    multiRespondRematch();
                                }
                            }
                            // opponent accepts rematch
                            else if (msgType == 12) {
                                // Accepted when this match has ended or when the local player
                                // already chose yes.
                                if (matchHasAlreadyEnded || multiWantRematch) {
                                    multiStartMatch();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.d("SolitaireMulti", "exception on EsPrivateMessage, ending multiplayer");
            multiEndNotify(R.string.multi_opponent_disconnected);
        }
    }

    private void multiRespondRematch() {
        // The confirmation is sent at most once per rematch round. It needs both the local yes and
        // the opponent's request, whichever arrives last.
        if (!multiSentConfirmRematch) {
            if (multiWantRematch && multiReceivedRematch) {
                multiSentConfirmRematch = true;
                sendMulti(12);
                multiStartMatch();
            }
        }
    }

    private void multiResetMatch() {
        completing = false;
        dealing = false;
        score.newGame(false, true);
        // Clears any recorded result for the new match.
        if (stats != null) stats.multiEndMatch(Statistics.MultiEndState.NULL);
        multiExchangedGameInfo = false;
        multiDealtHand = false;
        multiFinishedDealingHand = false;
        multiMatchStarted = false;
        multiMatchEnded = false;
        multiReceivedWinConfirmation = false;
        multiReceivedForfeitWhileCompleting = false;
        multiReceivedDisconnectWhileCompleting = false;
        multiTheirScore = 0;
        // -1 means no opponent score has been received in this match.
        multiStatsLastTimeReceived = -1;
        gameTimeStarted = 0;
        gameTimeElapsed = 0;

        // The bar is reset on the UI thread and skipped while terminating.
        Solitaire.appInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (!terminating) {
                    if (multiProgressBar != null) {
                        multiProgressBar.reset();
                    }
                }
            }
        });
    }

    private void multiAskUserRematchFormat(int msgStringId) {
        multiAskUserRematch(String.format(resources.getString(msgStringId), electroServer.getTheirName()));
    }

    private void multiAskUserRematch(final String message) {
        removeCallbacks(RematchTimerTask);

        if (multi) {

            // Only one rematch prompt per match. multiResetRematch clears this.
            if (!multiAskedUserRematch) {
                multiAskedUserRematch = true;
                // Other dialogs are closed so the rematch prompt is the only one showing.
                multiDismissAlerts();

                Solitaire.appInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        multiAskRematchAlert = new AlertDialog.Builder(Solitaire.appInstance).setTitle(R.string.app_name).setMessage(message + "\n\n" + String.format(resources.getString(R.string.multi_rematch), electroServer.getTheirName())).setCancelable(true).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeCallbacks(RematchTimerTask);

                                // A yes counts only while still connected. Otherwise the session
                                // ends.
                                multiWantRematch = electroServer.isConnected();

                                clearCards();
                                timeLabel.setText(timeString + " 0:00");

                                if (multiWantRematch) {
                                    setMsg(String.format(resources.getString(R.string.multi_rematch_waiting), electroServer.getTheirName()));

                                    // host sends rematch request
                                    if (electroServer.hostIsMe()) {
                                        sendMulti(11);
                                    }
                                    // joiner responds to rematch request
                                    else {
                                        multiRespondRematch();
                                    }

                                    // Restarts the 45 s timeout for the opponent's answer.
                                    postDelayed(RematchTimerTask, 45 * 1000);
                                } else {
                                    multiEndNotify(R.string.multi_opponent_disconnected);
                                }
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeCallbacks(RematchTimerTask);
                                endMultiplayer(true);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                removeCallbacks(RematchTimerTask);
                                endMultiplayer(true);
                            }
                        }).create();
                        // A touch outside does not close the prompt. Back still cancels it, which
                        // counts as no.
                        multiAskRematchAlert.setCanceledOnTouchOutside(false);

                        Shared.showDialog(multiAskRematchAlert);

                        //  start the rematch timeout of 45 seconds
                        postDelayed(RematchTimerTask, 45 * 1000);
                    }
                });

            }
        }
    }

    private void multiResetRematch() {
        multiAskedUserRematch = false;
        multiWantRematch = false;
        multiReceivedRematch = false;
        multiSentConfirmRematch = false;
    }

    private void confirmMultiWin(EsObject o) {
        // Only the first confirmation is handled, and only after the match has ended.
        if (!multiReceivedWinConfirmation) {
            if (multiMatchEnded) {

                multiReceivedWinConfirmation = true;

                multiUpdateScoreLabel(o);

                setMsgOnUIThread("");

                final int type = o.getInteger("t");
                if (type == 5 || type == 13) {
                    int theirTime = o.getInteger("T");
                    int theirMoves = o.getInteger("M");
                    int theirHints = o.getInteger("H");
                    int theirUndos = o.getInteger("U");

                    String alertMsg;
                    // Longer time for them, or equal time with more moves, is a local win. For
                    // example, both at 300 s with 120 moves against our 100 is a win, and 300 s
                    // with equal moves is a tie. For the loss text their time is split into
                    // minutes and seconds, so 125 becomes 2:05.
                    if (theirTime > Score.endTime || (theirTime == Score.endTime && theirMoves > moves)) {
                        alertMsg = String.format(resources.getString(R.string.multi_win_confirmed), electroServer.getTheirName());
                        stats.multiEndMatch(Statistics.MultiEndState.WON_CONFIRMED);
                    } else if (theirTime == Score.endTime && theirMoves == moves) {
                        alertMsg = String.format(resources.getString(R.string.multi_you_tied), electroServer.getTheirName());
                        stats.multiEndMatch(Statistics.MultiEndState.TIED);
                    } else {
                        alertMsg = String.format(resources.getString(R.string.multi_you_lost_detailed), electroServer.getTheirName(), theirMoves, theirTime / 60, theirTime % 60, theirHints, theirUndos);
                        stats.multiEndMatch(Statistics.MultiEndState.LOST);
                    }

                    multiAskUserRematch(alertMsg);
                } else if (type == 7) {
                    stats.multiEndMatch(Statistics.MultiEndState.TIED);
                    multiAskUserRematchFormat(R.string.multi_you_tied);
                } else if (type == 8 || type == 10 || type == 6) {
                    stats.multiEndMatch(Statistics.MultiEndState.WON_CONFIRMED);

                    if (multiReceivedDisconnectWhileCompleting) {
                        multiEndNotify(String.format(resources.getString(R.string.multi_win_confirmed), electroServer.getTheirName()) + "\n\n" + String.format(resources.getString(R.string.multi_opponent_disconnected), electroServer.getTheirName()));
                    } else {
                        multiAskUserRematchFormat(R.string.multi_win_confirmed);
                    }
                } else {
                    multiEndNotify(R.string.multi_opponent_disconnected);
                }
            }
        }
    }
}
