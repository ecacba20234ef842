package com.cyreno.solitaire;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import com.electrotank.electroserver5.client.extensions.api.value.EsObject;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

@SuppressWarnings("deprecation")
public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener{

    protected Deck deck;
    private CardStack[] allStacks;

    public int orientation;

    private Card cards[];

    private boolean drawThree, drawThreeChanged;

    private Stock stock;

    private Tableau[] tableaus;
    private Foundation[] foundations;
    private Stack<Move> undos;
    private WinningAnimation winAnim;

    private boolean orientationChanged;
    private boolean gameOver;

    private static boolean delaySettingsMapSetup = true;
    /**
     * Static, so every MWView instance writes to and reads the same maps.
     */
    private static Map<String, String> userSettingsMap1 = new HashMap<String, String>(), userSettingsMap2 = new HashMap<String, String>();
    private static Map<String, Object> treasureDataSettingsMap = new HashMap<String, Object>();

    public static boolean sounds;

    private static int animationsAndSounds;
    private boolean tapMove;
    public boolean backUndo, rightHand;
    private boolean useAutoHints;
    private boolean timeMoves;
    private long gameTimeStarted;
    private int moves;
    public boolean completing;
    private boolean terminating;
    private boolean dealing;

    private TextView scoreLabel, movesLabel, timeLabel;
    private String scoreString, timeString, moveString;

    public Statistics stats;

    private boolean multi, multiMatchStarted, multiMatchEnded, multiFinishedDealingHand;
    private int multiTheirScore;
    private MWEsServer electroServer;
    private MWProgressBar multiProgressBar;
    private Handler handler2;

    private String alias;

    private Toolbar toolbar;

    private static float LABEL_MIN_RATIO = 0.6f;
    private static int LABEL_MIN_SIZE = 8;
    private static int LABEL_OVERFLOW_LIMIT = 99999;
    private static String LABEL_OVERFLOW_TEXT = "-----";

    public void updateSettingsMaps() {
        // Runs only when the app instance exists and map setup is no longer delayed. Otherwise the
        // static maps keep their previous values.
        if ((Solitaire.appInstance != null)&&(delaySettingsMapSetup == false)) {
            String orientationValue = "Auto";
            if (orientation == 1) {
                orientationValue = "Portrait";
            } else if (orientation == 2) {
                orientationValue = "Landscape";
            }

            String googlePlayValue = "Unknown";

            if(Solitaire.playServices == null) {
                googlePlayValue = "Unknown";
            }else if(Solitaire.playServices.isAvailable() == false) {
                googlePlayValue = "Unavailable";
            }else if(Solitaire.playServices.isConnected() == true) {
                googlePlayValue = "LoggedIn";
            }else {
                googlePlayValue = "LoggedOut";
            }

            int background = Solitaire.settings.getInt("Background", 0);
            String backgroundValue = Integer.toString(background);
            // Background index 3 and card-back index 999 are reported as "Custom" rather than as a
            // number.
            if(background == 3) {
                backgroundValue = "Custom";
            }
            int cardBack = Solitaire.settings.getInt("CardBacks", 0);
            String cardBackValue = Integer.toString(cardBack);
            if(cardBack == 999) {
                cardBackValue = "Custom";
            }
            String fullscreenValue = "";
            if(Shared.isImmersiveModeNeeded(Solitaire.appInstance)) {
                if(Solitaire.appInstance.isFullscreenImmersive()) {
                    fullscreenValue = "NewOn";
                } else if(Solitaire.appInstance.isFullscreen()) {
                    fullscreenValue = "NewNavBarOnly";
                } else {
                    fullscreenValue = "NewOff";
                }
            } else {
                if(Solitaire.appInstance.isFullscreen()) {
                    fullscreenValue = "OldOn";
                } else {
                    fullscreenValue = "OldOff";
                }
            }

            String drawThreeSetting = "3";
            if (drawThree == false) {
                drawThreeSetting = "1";
            }

            String scoring = "Standard";

            // Scoring type 2 reports Vegas or Vegas Cumulative, 0 reports None, and any other
            // value reports Standard.
            switch (Score.getConfiguredScoring()) {
                default:
                    scoring = "Standard";
                    break;
                case 2:
                    if(Score.isVegasCumulative()) {
                        scoring = "Vegas Cumulative";
                    }else {
                        scoring = "Vegas";
                    }
                    break;
                case 0:
                    scoring = "None";
                    break;
            }

            userSettingsMap1.put("orientation", orientationValue);
            userSettingsMap1.put("sounds", (sounds ? "On" : "Off"));
            userSettingsMap1.put("animAndSounds", (animationsAndSounds == 1) ? "Many" : "Fewer");
            userSettingsMap1.put("congratsScreen", (Solitaire.congratsOff ? "Off" : "On"));
            userSettingsMap1.put("tapToMove", (tapMove ? "On" : "Off"));
            userSettingsMap1.put("backButtonUndo", (backUndo ? "On" : "Off"));
            userSettingsMap1.put("autoHints", (useAutoHints ? "On" : "Off"));
            userSettingsMap1.put("showTimeMoves", (timeMoves ? "On" : "Off"));
            userSettingsMap1.put("draw", drawThreeSetting);
            userSettingsMap1.put("scoring", scoring);
            userSettingsMap2.put("rightHanded", (rightHand ? "On" : "Off"));
            userSettingsMap2.put("fullscreen", fullscreenValue);
            userSettingsMap2.put("backgroundIndex", backgroundValue);
            userSettingsMap2.put("cardBackIndex", cardBackValue);
            userSettingsMap2.put("cardFaceIndex", Solitaire.settings.getString("cfValue", "STD_BOLD"));
            userSettingsMap2.put("notifications", (DailyCalendar.notificationsEnabled ? "On" : "Off"));
            // A nickname counts as created only when it is longer than one character.
            userSettingsMap2.put("nicknameCreated", ((alias == null || alias.length() <= 1) ? "No" : "Yes"));
            userSettingsMap2.put("googlePlayLoggedIn", googlePlayValue);
            userSettingsMap2.put("dontKeepActivities", (Solitaire.isDontKeepActivitiesOptionSet(Solitaire.appInstance) ? "On" : "Off"));


            treasureDataSettingsMap.put("setting_animAndSounds", ((animationsAndSounds == 1) ? "Many" : "Fewer") );
            treasureDataSettingsMap.put("setting_autoHints", (useAutoHints ? "On" : "Off") );
            treasureDataSettingsMap.put("setting_backButtonUndo", (backUndo ? "On" : "Off") );
            treasureDataSettingsMap.put("setting_backgroundIndex", backgroundValue);
            treasureDataSettingsMap.put("setting_cardBackIndex", cardBackValue);
            treasureDataSettingsMap.put("setting_cardFaceIndex", Solitaire.settings.getString("cfValue", "STD_BOLD"));
            treasureDataSettingsMap.put("setting_congratsScreen", (Solitaire.congratsOff ? "Off" : "On"));
            treasureDataSettingsMap.put("setting_dailyNotifications", (DailyCalendar.notificationsEnabled ? "On" : "Off"));
            treasureDataSettingsMap.put("setting_dontKeepActivities", (Solitaire.isDontKeepActivitiesOptionSet(Solitaire.appInstance) ? "On" : "Off"));
            treasureDataSettingsMap.put("setting_draw", drawThreeSetting);
            treasureDataSettingsMap.put("setting_fullscreen", fullscreenValue);
            treasureDataSettingsMap.put("setting_googlePlayLoggedIn", googlePlayValue);
            treasureDataSettingsMap.put("setting_nicknameCreated", ((alias == null || alias.length() <= 1) ? "No" : "Yes"));
            treasureDataSettingsMap.put("setting_orientation", orientationValue);
            treasureDataSettingsMap.put("setting_rightHanded", (rightHand ? "On" : "Off") );
            treasureDataSettingsMap.put("setting_showTimeMoves", (timeMoves ? "On" : "Off") );
            treasureDataSettingsMap.put("setting_scoring", scoring);
            treasureDataSettingsMap.put("setting_sounds", (sounds ? "On" : "Off") );
            treasureDataSettingsMap.put("setting_tapToMove", (tapMove ? "On" : "Off") );

            treasureDataSettingsMap.put("setting_adNet", Solitaire.appInstance.adControl.getLastAdNets());
            treasureDataSettingsMap.put("setting_adVersion", "2.5.1");
        }
    }

    /**
     * Returns the live shared map, so callers see later updates.
     */
    public Map<String, Object> getTreasureDataSettingsMap() {
        return treasureDataSettingsMap;
    }

    private void askIfNoWinningAvailable() {
        if (Solitaire.appInstance == null)
            return;

        try {
            AlertDialog noWinDealDialog = new AlertDialog.Builder(Solitaire.appInstance)
                    .setMessage(R.string.playrandominstead)
                    .setTitle(R.string.app_name)
                    .setNegativeButton(R.string.menu_deal,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    MWView.this.deal(false);
                                }
                            })
                    .setPositiveButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
            // The dialog can only be closed through its buttons. The dismiss listener resumes the
            // timer after either choice.
            noWinDealDialog.setCanceledOnTouchOutside(false);
            noWinDealDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    MWView.this.pauseTimer();
                }
            });
            noWinDealDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MWView.this.resumeTimer();
                }
            });

            // Any failure while building or showing the dialog is swallowed and no dialog appears.
            Shared.showDialog(noWinDealDialog);
        } catch (Throwable t) {
        }
    }

    private void statsGameLost() {
        statsGameLost(deck.getDailyChallengeDate());
    }

    private void statsGameLost(DailyChallengeArchive.DailyDate dcd) {
        // A game with no moves is never recorded as lost.
        if (moves <= 0)
            return;

        // The daily archive records the deck's draw mode. The stats use the view's drawThree and
        // drawThreeChanged.
        if (dcd != null)
            DailyChallengeArchive.instance().recordDayLost(dcd, getDailyArchiveGameType(deck.drawThree));

        int tot = getGameTime();
        stats.gameLost(drawThree, drawThreeChanged, false, moves, tot);
    }

    private void multiUpdateScoreLabel(EsObject data) {
        try {
            // If "S" cannot be read, the previous opponent score is kept.
            multiTheirScore = data.getInteger("S");
        } catch (Throwable t) {
        }

        if (multiMatchEnded) {
            // Posted to the UI thread because the label may only be changed there.
            Solitaire.appInstance.runOnUiThread(new Runnable() {
                public void run() {
                    MWView.this.updateScoreLabel();
                }
            });
        }
    }

    public void refreshLabels() {
        // After game over the labels are left as they are, keeping the final values.
        if (!gameOver) {
            updateScoreLabel();
            updateTimeLabel();
            updateMovesLabel();
        }
    }

    private void updateScoreLabel() {
        try {
            if (multi) {
                // Before the match starts both sides show 0.
                multiProgressBar.setLeftText(electroServer.getTheirName() + ": " + (multiMatchStarted ? multiTheirScore : "0"), false);
                multiProgressBar.setRightText(electroServer.getMyName() + ": " + (multiMatchStarted ? Score.stdScore : "0"), true);
                scoreLabel.setText("");
            } else {
                // With scoring switched off the score label is blanked.
                if(Score.getScoring() > 0) {
                    resizeValueLabel(scoreLabel, scoreString, Score.score);
                } else {
                    scoreLabel.setText("");
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Shrinks the text 1 dip at a time until it fits, but never below minTs. Example: ts 20 gives
     * minTs 12; ts 12 gives max(7.2, 8) = 8. If it still does not fit, the original size returns
     * and the value is replaced by the overflow text.
     */
    private void resizeValueLabel(TextView label, String prompt, int value) {
        float ts = labelTextSize();
        float newTs = ts;
        float minTs = Math.max(LABEL_MIN_RATIO * ts, LABEL_MIN_SIZE);

        // Available width is the score column minus width/22, which keeps a margin before the time
        // label.
        int labelMaxSize = calcScoreLabelWidth(Solitaire.width, Solitaire.height) - (int) convertToDp(Solitaire.width / 22);

        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        Paint paint = new Paint();
        paint.setTextSize(ts);

        String text = prompt + " " + value;

        // shrink the text until it fits, but not below the minimum size
        while ((convertToPixel(paint.measureText(text)) > labelMaxSize) && (newTs >= minTs)) {
            newTs--;
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newTs);
            paint.setTextSize(newTs);
        }

        if (newTs >= minTs) {
            label.setText(text);
        } else {
            label.setTextSize(ts);
            label.setText(prompt + " " + LABEL_OVERFLOW_TEXT);
        }

        setScoreLabelDimensions(Solitaire.width, Solitaire.height);
    }

    /**
     * Lays out the same 28-card triangle as layoutCards, all at once. The card dealt when k == i
     * is the last one tableau i receives, so only that card is face up. Cards 28..51 go to the
     * stock.
     */
    private void layoutCardsForSolution() {
        int count = 0;

        deck.stack();

        for (int i = 0; i < 7; i++) {
            for (int k = i; k < 7; k++) {
                if (k == i)
                    cards[count].setShowFront(true);
                else
                    cards[count].setShowFront(false);
                int newY = tableaus[k].newCardY();
                tableaus[k].add(cards[count]);
                cards[count].animateToDest(tableaus[k].getStackX(), newY);
                cards[count].notifyWhenAnimateFinish(this);
                count++;
            }
        }

        for (int i = count; i < 52; i++) {
            stock.addFromDeal(cards[count]);
            cards[count].animateToDest(stock.getStackX(), stock.getStackY());
            cards[count].notifyWhenAnimateFinish(this);
            count++;
        }

        // Undo history is cleared so no move can step back into the previous layout.
        undos.clear();

    }

    private Handler handler;
    private Runnable HintTimerTask;

    /**
     * Deal progress carried between layoutCards calls. layoutCards never resets these, so they
     * must be zeroed before each new deal.
     */
    int layouti = 0;
    int layoutk = 0;
    int layoutCount = 0;

    int tempnum;

    public boolean isDealing() {
        return dealing;
    }

    /**
     * Deals one tableau card per call for the first 28 cards. A call where layoutk has passed 6
     * deals nothing and only moves to the next row. Row i covers tableaus i..6, so 7+6+...+1 = 28
     * cards. The remaining 24 go to the stock in a single call.
     */
    public void layoutCards() {

        if (tempnum < 28) {
            if (layouti < 7) {
                if (layoutk < 7) {
                    // Cards are dealt face down. animationFinished turns up a card whose stack
                    // index equals its stack's index.
                    cards[layoutCount].setShowFront(false);
                    int newY = tableaus[layoutk].newCardY();
                    tableaus[layoutk].add(cards[layoutCount]);
                    cards[layoutCount].animateToDest(tableaus[layoutk].getStackX(), newY);
                    cards[layoutCount].notifyWhenAnimateFinish(this);
                    layoutCount++;
                    tempnum++;
                    layoutk++;
                } else {
                    layouti += 1;
                    layoutk = layouti;
                }
            }
        } else if ((tempnum < 52) && (tempnum > 27)) {
            for (int i = tempnum; i < 52; i++) {
                stock.addFromDeal(cards[layoutCount]);
                cards[layoutCount].animateToDest(stock.getStackX(), stock.getStackY());
                cards[layoutCount].notifyWhenAnimateFinish(this);
                layoutCount++;
                tempnum++;
            }
        }
        // At 52 the repeating deal task is cancelled and its handler dropped. Only then are
        // dealing and Score.loadingGame cleared and the hint timer restarted.
        if (tempnum == 52) {
            if (handler2 != null) {
                try {
                    handler2.removeCallbacks(DealTask);
                } catch (Throwable t) {
                }
                handler2 = null;
            }
            dealing = false;
            Score.loadingGame = false;
            resetAutoHintTimer();
        }
    }

    private Runnable DealTask;

    private void resetTimeAndMovesLabel() {
        if (multi) {
            // A match always shows a 5:00 start time and no move count.
            timeLabel.setText(timeString + " 5:" + String.format("%02d", 0));
            movesLabel.setText("");
            return;
        }

        if (timeMoves) {
            timeLabel.setText(timeString + " 0:00");

            // Counts above 99999 show the overflow text instead.
            if (moves > LABEL_OVERFLOW_LIMIT)
                movesLabel.setText(moveString + " " + LABEL_OVERFLOW_TEXT);
            else
                movesLabel.setText(moveString + " " + moves);
        } else {
            timeLabel.setText("");
            movesLabel.setText("");
        }
    }

    private void refresh() {
        for (int i = 0; i < allStacks.length; i++) {
            allStacks[i].refreshLocation();
        }
    }

    private int cardCount;

    @Override
    public void animationFinished(Card c) {
        // Hint animations are not counted toward the deal: the flag is cleared and the next hint
        // is scheduled 650 ms later.
        if ((c != null) && c.hint) {
            c.hint = false;
            if (handler == null)
                handler = new Handler();
            handler.postDelayed(HintTimerTask, 650L);
        } else {
            // If c is null the first test fails and execution lands here, where c is dereferenced
            // at once.
            if ((c.getStack() != null) && c.getStack().getClass().equals(Tableau.class) && c.getStackIndex() == c.getStack().getIndex())
                c.setShowFrontAnimate(true);
            if ((c.getStack() != null) && c.getStack().getClass().equals(Foundation.class) && c.movingToFoundation) {
                finishFoundationAnimation(c);
                c.movingToFoundation = false;
            }
            // Every other finished animation is counted, and 52 of them mark the end of a deal.
            // The listener is detached so the same card is not counted twice.
            cardCount++;
            c.notifyWhenAnimateFinish(null);
            if (cardCount >= 52) {
                dealing = false;
                cardCount = 0;
                if (orientationChanged) {
                    orientationChanged = false;
                    refresh();
                }
                if (cards != null) {
                    // A second pass turns up the top card of each tableau, in case an individual
                    // animation finished before its card was the top card.
                    for (Card c2 : cards) {
                        // make sure tableaus are showing correctly
                        if ((c2.getStack() != null) && c2.getStack().getClass().equals(Tableau.class) && (c2.getStackIndex() == c2.getStack().getIndex())) {
                            c2.setShowFront(true);
                        }
                    }
                }

                // In a match the clock starts only once all 52 cards have landed, and not at all
                // if the match has ended or the game is auto-completing.
                if (multi) {
                    if (multiMatchEnded == false)
                        if (completing == false) {
                            multiMatchStarted = true;
                            gameTimeStarted = SystemClock.uptimeMillis();
                            startTimer();
                        }

                    multiFinishedDealingHand = true;
                }
            }
        }
    }

    private void finishDeal() {
        // No deal task is posted once the view is terminating. A fresh handler is created for
        // every deal.
        if (terminating)
            return;
        handler2 = new Handler();
        handler2.post(DealTask);
        playDealSound();
        toolbar.showUndo();
    }

    public void killWinningAnimation() {
        if (Solitaire.blocked) {
            // Stops the win animation only when the app is blocked and a kill is not already in
            // progress.
            if ((winAnim != null) && winAnim.killingWinAnimation() == false)
                winAnim.stopAnimation();
        }
    }

    /**
     * Portrait spreads the width left over by 7 cards across 8 gaps. Example: w 720, card 90 gives
     * (720 - 630) / 8 = 11. Landscape uses a ninth of a foundation width.
     */
    private int calcCardGap(int w, int h) {
        if (h > w) {
            return (w - tableaus[0].getW() * 7) / 8;
        }
        return foundations[0].getW() / 9;
    }

    /**
     * Left offset that centres 7 cards and 6 gaps. With the figures above, (720 - 630 - 66) / 2 =
     * 12.
     */
    private int calcLocationXPort(int w, int h) {
        return (w - (tableaus[0].getW() * 7) - (calcCardGap(w, h) * 6)) / 2;
    }

    private int calcScoreX(int w, int h) {
        if (h > w) {
            return Math.max(calcCardGap(w, h), calcLocationXPort(w, h));
        }
        return w / 6;
    }

    private int calcTimeX(int w, int h) {
        if (h > w) {
            return w / 3;
        }
        return w * 42 / 100;
    }

    /**
     * Score label width runs from its x to the time label's x. Example, landscape w 1280: 537 -
     * 213 = 324.
     */
    private int calcScoreLabelWidth(int w, int h) {
        return calcTimeX(w, h) - calcScoreX(w, h);
    }

    private int calcLabelY(int w, int h) {
        if (h > w) {
            return 0;
        }
        // Landscape puts the labels along the bottom edge. Example: h 720 and text size 40 give y
        // 664.
        return (h - (int) (1.4 * movesLabel.getTextSize()));
    }

    private void setScoreLabelDimensions(int w, int h) {
        int yAdjust = 0;

        // vertically align a smaller score label with the time label
        if (Math.ceil(scoreLabel.getTextSize()) < Math.floor(timeLabel.getTextSize())) {
            Paint paint = new Paint();
            paint.setTextSize(timeLabel.getTextSize());
            Rect bounds = new Rect();
            paint.getTextBounds("i", 0, 1, bounds);
            int timesHeight = (int) bounds.height();
            Paint paint1 = new Paint();
            paint1.setTextSize(scoreLabel.getTextSize());
            Rect bounds1 = new Rect();
            paint1.getTextBounds("9", 0, 1, bounds1);
            int scoreHeight = (int) bounds1.height();
            int diff = Math.max((int) Math.ceil((timesHeight - scoreHeight) / 2.0f), 0);
            yAdjust = diff + ((h >= w) ? convertToPixel(1) : 0);
        }

        scoreLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, calcScoreX(w, h), calcLabelY(w, h) + yAdjust));
    }

}
