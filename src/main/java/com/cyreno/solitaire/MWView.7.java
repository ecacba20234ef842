package com.cyreno.solitaire;

import android.content.res.Resources;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import com.electrotank.electroserver5.client.extensions.api.value.EsObject;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.DeviceLanguage;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyChallengePrompt;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;
import com.cyreno.sfl.dailychallenge.DailyStyleTutorial;
import com.cyreno.sfl.dailychallenge.DailyToast;
import java.util.Stack;

public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener
{
    private Score score;
    
    private static WhatsNewDialog wnd = null;
    
    public int mw, mh;
    
    private String alias;

    private int backgroundIndex;
    private String moveString;
    
    private boolean gameOver;
    private boolean terminating;
    private boolean dealing;
    
    private int tolerance;
    private int moves;
    protected Deck deck;
    
    private TextView msgLabel;
    private TextView scoreLabel;
    private TextView movesLabel;
    
    public boolean rightHand;
    private TextView timeLabel;
    private long gameTimeElapsed;
    private long gameTimeStarted;
    private int randomWins;
    private int winningWins;
    private int randomReplayedWins;
    private int winningReplayedWins;
    
    private boolean drawThreeChanged;
    private boolean cycledThroughEntireStock;
    private boolean avoidLoadingCustomBackground;
    
    private Stack<Move> undos; 
    
    // Solitaire game stuff: tableaus, foundations, waste, stock, etc.
    private Stock stock;
    private Waste waste;
    private Foundation foundations[];
    private Tableau tableaus[];
    private CardStack allStacks[];
    private Card cards[];
    
    private boolean drawThree;

    public int dpi;
    
    public Resources resources;
    
    public boolean replayed;
    public Statistics stats;
    
    private String winText;
    private int congratsTime;
    public boolean placedLeaderboardIneligibleNotify;
    private boolean placedLeaderboard;
    
    private String uuid;
    
    private WinningAnimation winAnim;
    
    private ImageManager imageManager;
    
    private static String LABEL_OVERFLOW_TEXT = "-----";
    private static int LABEL_OVERFLOW_LIMIT = 99999;
    
    private CrossPromoTray crossPromoTray;
    
    private boolean orientationChanged;
    
    private int numHintTapsInARow;

    private SolutionPlayer solutionPlayer;
    
    private Toolbar toolbar;
    private ViewGroup toolbarLayout;
    
    private boolean multi;
    
    private MWProgressBar multiProgressBar;
    private boolean timeMoves;
    private boolean multiReceivedForfeitWhileCompleting;
    private boolean multiReceivedDisconnectWhileCompleting;
    
    private Runnable RematchTimerTask;

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        // Layout is skipped while terminating or before msgLabel exists.
        if(!terminating && msgLabel != null)
        {
            Solitaire.animationManager.stopAnimations();
            // Only the flag is conditional on dealing. All the relayout below runs on every size
            // change, whatever the indentation suggests.
            if (dealing)
                orientationChanged = true;
                
                Solitaire.width = w;
                Solitaire.height = h;
    
                mw = w;
                mh = h;
    
                // Tolerance is 3% of the shorter side, capped at 20 px. For example, 600x1000
                // gives 18, and 1080x1920 gives 32, which is capped to 20.
                if (mw > mh)
                    tolerance = (mh * 3) / 100;
                else
                    tolerance = (mw * 3) / 100;
    
                if (tolerance > 20)
                    tolerance = 20;
    
                Log.d("Solitaire.MWView", "w=" + w + " h=" + h + " oldw=" + oldw + " oldh=" + oldh + " tolerance=" + tolerance);
    
                Paint p = new Paint();
                p.setTextSize(msgLabel.getTextSize());
    
                if (mw / 2 - p.measureText(msgLabel.getText().toString()) / 2.0f < 0.0f)
                {
                }
    
                if (h > w) // Portrait
                {
                    int fLocX;
                    final int fLocY;
                    int tLocX;
                    final int tLocY;
                    int wLocX;
                    int wLocY;
                    int sLocX;
                    int sLocY;
                    int timeX;
                    int movesX;
                    final int labelY;
                    final int tCardGap;
                    int fCardGap;
                    int wasteX;
    
                    // The tableau row starts below the label row (1.5 x text size) plus half that
                    // again plus one foundation height. For example, text size 20 gives 30*3/2 =
                    // 45 + card height. Foundations, waste and stock sit at y=30, just under the
                    // labels at y=0.
                    tLocY = (int) (movesLabel.getTextSize() * 3 / 2) * 3 / 2 + foundations[0].getH();
                    labelY = 0;
                    
                    fLocY = wLocY = sLocY = (int)(movesLabel.getTextSize() * 3 / 2);
                    
                    tCardGap = calcCardGap(w, h);
                    fCardGap = tCardGap;
                    // This centres 7 tableau columns and 6 gaps. For example, mw=720, width 90 and
                    // gap 10 give (720-630-60)/2 = 15.
                    tLocX = (mw - (tableaus[0].getW() * 7) - (tCardGap * 6)) / 2;
                    
                    // wasteX is 20% of a card width: 90 - 72 = 18. The waste is then nudged right
                    // by 2/3 of that, which is 12 px.
                    wasteX = tableaus[0].getW() - (tableaus[0].getW() * 2 * 40 / 100);
                    
                    if (rightHand)
                    {
                        fLocX = tLocX;
                        sLocX = tCardGap * 7 + tableaus[0].getW() * 6;
                        wLocX = tLocX + tCardGap * 4 + tableaus[0].getW() * 4 + (wasteX * 2 / 3);
                    }
                    else
                    {
                        sLocX = tLocX;
                        fLocX = (tCardGap * 4) + (tableaus[0].getW() * 3);
                        wLocX = tableaus[0].getW() + (tCardGap * 2) + (wasteX * 2 / 3);
                    }
                    
                    timeX = calcTimeX(w, h);
                    
                    movesX = mw * 2 / 3;
                    // In Portuguese the moves label starts at 62% of the width instead of 2/3.
                    if (DeviceLanguage.isPortuguese())
                        movesX = (int) (mw * 0.62f);
                    
                    for (int i = 0; i < 4; i++)
                    {
                        foundations[i].setLocation(fLocX, fLocY);
                        foundations[i].invalidate();
                        fLocX += foundations[i].getW() + fCardGap;
                    }
                    
                    for (int i = 0; i < 7; i++)
                    {
                        tableaus[i].setLocation(tLocX, tLocY);
                        tableaus[i].invalidate();
                        tLocX += tableaus[i].getW() + tCardGap;
                    }
                    
                    stock.setLocation(sLocX, sLocY);
                    stock.invalidate();
                    waste.setLocation(wLocX, wLocY);
                    
                    setScoreLabelDimensions(w, h);
                    timeLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, timeX,
                            labelY));
                    movesLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, movesX,
                            labelY));
                }
                else
                // Landscape
                {
                    int fLocX;
                    int fLocY;
                    int tLocX;
                    int tLocY;
                    final int wLocX;
                    final int wLocY;
                    int sLocX;
                    final int sLocY;
                    int timeX;
                    final int movesX;
                    final int labelY;
    
                    final int tCardGap;
                    final int fCardGap;
    
                    // Waste sits at 1/20 of the height and foundations at half of that. Stock sits
                    // 1.5x the waste offset plus a card height down. For example, mh=1080 gives
                    // waste y=54, foundations y=27 and stock y=81+height. The 5 dp value doubles
                    // as the side margin.
                    wLocY = mh / 20;
                    tLocY = convertToPixel(5.0f);
                    sLocY = wLocY * 3 / 2 + foundations[0].getH();
    
                    fLocY = wLocY / 2;
    
                    tCardGap = calcCardGap(w, h);
                    fCardGap = convertToPixel(2.0f);
    
                    // This is half the width left after 10 card widths and 7 gaps: 7 tableau
                    // columns, a foundation column, a stock column and one spare width. For
                    // example, mw=1920, width 120 and gap 20 give (1920-1200-140)/2 = 290.
                    int midpoint = (mw - foundations[0].getW() * 10 - tCardGap * 7) / 2;
    
                    if (rightHand)
                    {
                        fLocX = tLocY;
                        sLocX = mw - foundations[0].getW() - fLocX;
                        tLocX = foundations[0].getW() + fLocX + midpoint;
                        wLocX = mw - foundations[0].getW() * 2;
                    }
                    else
                    {
                        sLocX = tLocY;
                        fLocX = mw - foundations[0].getW() - sLocX;
                        tLocX = foundations[0].getW() * 2 + midpoint;
                        wLocX = foundations[0].getW() / 4;
                    }
    
                    // Time and moves labels run along the bottom edge, 1.4 text heights above it.
                    labelY = mh - (int) (1.4 * movesLabel.getTextSize());
                    
                    timeX = calcTimeX(w, h);
    
                    movesX = mw * 7 / 10;
    
                    // In landscape, foundations stack vertically in one column. In portrait they
                    // run horizontally.
                    for (int i = 0; i < 4; i++)
                    {
                        foundations[i].setLocation(fLocX, fLocY);
                        foundations[i].invalidate();
                        fLocY += foundations[i].getH() + fCardGap;
                    }
    
                    for (int i = 0; i < 7; i++)
                    {
                        tableaus[i].setLocation(tLocX, tLocY);
                        tableaus[i].invalidate();
                        tLocX += tableaus[i].getW() + tCardGap;
                    }
                    
                    stock.setLocation(sLocX, sLocY);
                    stock.invalidate();
                    waste.setLocation(wLocX, wLocY);
                    
                    setScoreLabelDimensions(w, h);
                    timeLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, timeX,
                            labelY));
                    movesLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, movesX,
                            labelY));
                }
                
                String msg = msgLabel.getText().toString();
                // Only a non-empty message is re-set after the relayout.
                if (msg != null && !msg.equals(""))
                {
                    setMsg(msg);
                }
                msgLabel.bringToFront();
                
                // congratsDim may not be available here. Any failure to raise it is ignored.
                try
                {
                    Solitaire.congratsDim.bringToFront();
                }
                catch(Throwable e) { }
                
                if (solutionPlayer != null)
                    positionSolutionControls();
                    
                if (winAnim != null)
                    winAnim.stopAnimation();
                
                // Hide the labels and toolbar until they are shown again
                // by the posted runnable below
                if(mw > mh)
                {
                    timeLabel.setVisibility(View.INVISIBLE);
                    scoreLabel.setVisibility(View.INVISIBLE);
                    movesLabel.setVisibility(View.INVISIBLE);
                }
                toolbarLayout.setVisibility(View.INVISIBLE);
                
                // Place this at the end of the message queue so 
                // that all the cards are placed before trying to 
                // stop the hints.
                postDelayed(new Runnable()
                {
                    public void run()
                    {
                        stopHintsIfActive();
                    }
                }, 0);
                
                // Lay out the toolbar and show the labels again once
                // the cards have been placed
                postDelayed(new Runnable()
                {
                    public void run()
                    {
                        if(!terminating)
                        {
                            // The labels and toolbar layout become visible again only when toolbar
                            // is non-null and the view is not terminating. Otherwise they stay
                            // hidden from the step above.
                            if(toolbar != null)
                            {
                                toolbar.setSize(mw, mh);
                                if(!toolbar.visible)
                                    toolbar.hideOnRotation(false);
                                else
                                    toolbar.showOnRotation(false);
                                
                                if(crossPromoTray != null)
                                    crossPromoTray.bringToFront();
                                
                                refreshTray();
                                
                                // Show the toolbar and other view elements now
                                // that we are done placing all the others
                                toolbarLayout.setVisibility(View.VISIBLE);
                                timeLabel.setVisibility(View.VISIBLE);
                                scoreLabel.setVisibility(View.VISIBLE);
                                movesLabel.setVisibility(View.VISIBLE);
                            }                            
                        }
                    }
                }, 0);
                
                resetAutoHintTimer();
                
                if (wnd != null)
                    wnd.onSizeChanged(mw, mh);
                
                if (multiProgressBar != null)
                {
                    // Visibility is captured before hiding so the posted relayout restores the bar
                    // only if it was showing.
                    boolean scoreWasVisible = (multiProgressBar.getVisibility() == VISIBLE ? true : false);
                    if (scoreWasVisible)
                        multiProgressBar.setVisibility(INVISIBLE);
                    
                    // Post a message to re-layout the multi score after 
                    // we have changed orientations
                    postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if(!terminating)
                            {
                                layoutMultiScore();
                                if (scoreWasVisible)
                                    multiProgressBar.setVisibility(VISIBLE);
                            }
                        }
                    }, 0);
                }
                
                DailyStyleScreen.onSizeChanged();
                DailyChallengePrompt.onSizeChanged();
                DailyStyleTutorial.onSizeChanged();
                DailyToast.onSizeChanged();
                MessageBox.onSizeChanged();
                PreviewScreen.onSizeChanged();
                if(isDealAlertShowing())
                    refreshPlayMenuNativeAd();
                
                if(Solitaire.appInstance != null && Solitaire.appInstance.congratsPopup != null)
                    Solitaire.appInstance.congratsPopup.updatePopup();
                
                // Background index 3 is reloaded at the new size. Every other index, or any index
                // when the one-shot skip flag is set, is only cropped to fit. The flag is cleared
                // after every size change.
                if((!avoidLoadingCustomBackground && imageManager != null && backgroundIndex == 3))
                {
                    imageManager.setBackground(backgroundIndex, mw, mh);
                    updateBackground();
                }
                else
                {
                    if(imageManager.cropToFitBackground(backgroundIndex))
                        updateBackground();
                }
                avoidLoadingCustomBackground = false;
                
                verifyOrientationIsSet();
            }
    }
    
    private boolean moveToFoundation(CardGroup cg)
    {
        boolean moved = false;
        for (int i = 0; i < 4; i++)
        {
            // if this foundation will accept, just put it there
            if ((moved = foundations[i].add(cg, true)))
            {
                // ensure we are completely on top of the animation
                if (i == 3 && mw > mh && toolbar.visible)
                    toolbarLayout.bringToFront();
                
                // ensure we are completely on top of the animation
                if (multi && multiProgressBar != null)
                    multiProgressBar.bringToFront();
      
                break;
            }
        }
    
        return moved;
    }
    
    private boolean dropCardGroup(CardGroup cg)
    {
        boolean intersectedAnyStack = false;
        CardStack cardStack = cg.getStack();
        
        // Foundations are tried before tableaus, each tested against the first card's rect. The
        // first stack that accepts the group wins.
        for (int i = 0; i < 4; i++)
        {
            if (foundations[i].intersects(cg.getFirst().getRect()))
            {
                // Overlapping the group's own stack does not count, so dropping it back where it
                // came from is silent.
                if(foundations[i] != cardStack)
                    intersectedAnyStack = true;
                
                if (foundations[i].add(cg, true))
                {
                    // ensure we are completely on top of the animation
                    if (i == 3 && mw > mh && toolbar.visible)
                        toolbarLayout.bringToFront();
                    
                    // ensure we are completely on top of the animation
                    if (multi && multiProgressBar != null)
                        multiProgressBar.bringToFront();
                    return true;
                }
            }
        }

        for (int i = 0; i < 7; i++)
        {
            if (tableaus[i].intersects(cg.getFirst().getRect()))
            {
                if(tableaus[i] != cardStack)
                    intersectedAnyStack = true;
                
                if (tableaus[i].add(cg, true))
                    return true;
            }
        }
        
        // only shake when the group was dropped over a stack other than its own
        if(intersectedAnyStack)
            playShakeSound();

        return false;
    }
    
    private boolean incMoves()
    {
        return incMoves(false);
    }
    
    private boolean incMoves(boolean isUndo)
    {
        Move m;
        
        checkAllFaceUpAchievement();
        checkAllAcesAchievement();
        
        // if any move is made, assume user is not trying to access any Hints
        numHintTapsInARow = 0;
            
        // This is latched once per game, the first time the deck's draw mode differs from the mode
        // the game started in. Going back to the original mode does not clear it, and it later
        // bars the win from the leaderboard.
        if (!drawThreeChanged && deck.drawThree != drawThree)
        {
            if (!drawThree)
                cycledThroughEntireStock = false;
            drawThreeChanged = true;
            
            Solitaire.logEvent("DrawNumChanged");
        }
        
        updateHintsAfterMoveMade(undos.peek(), isUndo);

        // Moves are counted only after they have been pushed, so the undo stack must not be empty
        // here. Stack indices 0-6 are tableaus and 7-10 are foundations, as the range checks below
        // assume.
        m = undos.peek();

        // ignore moves between foundations
        if (m.fromStack >= 7 && m.fromStack < 11 && m.toStack >= 7 && m.toStack < 11)
            return false;
        // ignore play of a king into an empty tableau
        else if (m.fromStack >= 0 && m.fromStack < 7 && m.toStack >= 0 && m.toStack < 7 && (allStacks[m.fromStack].size() == 0 && allStacks[m.toStack].get(0).getRank() == 13))
            return false;
        // ignore play of a king into an empty tableau
        else if (m.fromStack >= 0 && m.fromStack < 7 && m.toStack >= 0 && m.toStack < 7 && (allStacks[m.toStack].size() == 0 && allStacks[m.fromStack].get(0).getRank() == 13))
            return false;
        else
        {
        	moves++;
        	try
            {
                if(multi)
                    movesLabel.setText("");
                else if (timeMoves)
                {
                    // Counts above 99999 show dashes instead of digits. In multiplayer, or when
                    // time and moves are off, the label is blank.
                    if (moves > LABEL_OVERFLOW_LIMIT)
                        movesLabel.setText(moveString + " " + LABEL_OVERFLOW_TEXT);
                    else
                        movesLabel.setText(moveString + " " + moves);
                    
                    updateTimeLabel();
                }
                else
                    movesLabel.setText("");
            }
            catch (Throwable t) { }
        }
        
        return true;
    }

    private void updateMovesLabel()
    {
        try
        {
            if(multi)
                movesLabel.setText("");
            else if (timeMoves)
            {
                if (moves > LABEL_OVERFLOW_LIMIT)
                    movesLabel.setText(moveString + " " + LABEL_OVERFLOW_TEXT);
                else
                    movesLabel.setText(moveString + " " + moves);
                
                updateTimeLabel();
            }
            else
                movesLabel.setText("");
        }
        catch (Throwable t) { }
    }

    public void resetMsg()
    {
        setMsg("");
    }
    
    public int getGameTime()
    {
         // A start of 0 means the clock is paused, so only the banked time is used. For example,
         // 61000 ms banked plus 5000 ms running gives 66 s.
         return (gameTimeStarted == 0) ? (int) gameTimeElapsed / 1000 : (int) (gameTimeElapsed + (SystemClock.uptimeMillis() - gameTimeStarted)) / 1000;
    }
    
    private void checkGameOver()
    {
        if(terminating || gameOver)
            return;

        int time;

        if (isGameOver())
        {
            // end match if multiplayer
            if(multi)
                multiEndMatch();
            
            cancelAutocompleteSound();
            
            playVictorySound();
            
            // mark the game as over
            setGameOver();
            toolbar.removeAutoComplete();
            toolbar.startFlashingPlayButton();
                
            time = getGameTime();
            
            score.endGame(time);

            // Win counters are split by winning-deal versus random deal, and by replayed versus
            // first play.
            if(deck.playingAWinner)
            {
                if (replayed)
                    winningReplayedWins++;
                else
                    winningWins++;
            }
            else
            {
                if (replayed)
                    randomReplayedWins++;
                else
                    randomWins++;
            }

            checkBetterSolution();
            
            if(!multi)
            {
                placedLeaderboard = deck.reportWinner(stats.undos, stats.hints, uuid, new WinDealScore(alias, Score.stdScore, moves, time), Score.isFirstPlay());
                
                // games where the draw count was changed are not eligible for the leaderboard
                if(placedLeaderboard && drawThreeChanged)
                {
                    placedLeaderboard = false;
                    
                    placedLeaderboardIneligibleNotify = true;
                }
    
                stats.gameWon(drawThree, drawThreeChanged, moves, time);
    
                // unlock the leaderboard achievement
                if (placedLeaderboard)
                {
                    if (Solitaire.playServices != null)
                    {
                        Solitaire.playServices.unlockAchievement(R.string.achievement_ontheboard);
                    }
                }
                
                if (Solitaire.appRater != null)
                    Solitaire.appRater.newSignificantEvent();
                
                if (Solitaire.friendPrompter != null)
                    Solitaire.friendPrompter.newSignificantEvent();
            }
            else
            {
                stats.gameWonMulti(drawThree);
            }
            
            updateScoreLabel();
            
            sendGameWonEvent();
                // report the 1st and the 100th win
                int totalWins = stats.getTotalWinsNoMulti();
                if(totalWins == 1 || totalWins == 100)
                    sendGamesWonXEvent(totalWins);
            
            congratsTime = time;

            if (!multi) // no customized congrats messages for multi-player puzzles
            {
                // Pick a personal-best message
                int bestScore = stats.getBestScore();
                int bestTime = stats.getBestTime();
                int bestMoves = stats.getBestMoves();

                // A stored best of zero or less means no record yet. Any time or move count then
                // counts as a personal best.
                if (bestTime <= 0)
                    bestTime = Integer.MAX_VALUE;
                
                if (bestMoves <= 0)
                    bestMoves = Integer.MAX_VALUE;

                // Messages are checked from most to fewest categories beaten. Score takes priority
                // over moves, and moves over time.
                if (Score.stdScore >= bestScore && congratsTime <= bestTime && moves <= bestMoves)
                {
                    winText = resources.getString(R.string.personalscoretimemoves);
                }
                else if (Score.stdScore >= bestScore && moves <= bestMoves)
                {
                    winText = resources.getString(R.string.personalscoremoves);
                }
                else if (Score.stdScore >= bestScore && congratsTime <= bestTime)
                {
                    winText = resources.getString(R.string.personalscoretime);
                }
                else if (Score.stdScore >= bestScore)
                {
                    winText = resources.getString(R.string.personalscore);
                }
                else if (congratsTime <= bestTime && moves <= bestMoves)
                {
                    winText = resources.getString(R.string.personaltimemoves);
                }
                else if (congratsTime <= bestTime)
                {
                    winText = resources.getString(R.string.personaltime);
                }
                else if (moves <= bestMoves)
                {
                    winText = resources.getString(R.string.personalmoves);
                }
                else
                    winText = "";

                // A leaderboard placement replaces the personal-best text. Ties in rank go to
                // first play, then best score, then fewest moves. A board is used only if its
                // entry's score equals this win's score.
                if (deck.playingAWinner && dpi > 120 && placedLeaderboard)
                {
                    // show the leaderboard rank this win reached in the congrats message
                    WinGame.LeaderboardEntry leFirst = WinGame.getPlayerLeaderboardEntry(deck.getFirstPlays());
                    WinGame.LeaderboardEntry leBest = WinGame.getPlayerLeaderboardEntry(deck.getBestScores());
                    WinGame.LeaderboardEntry leFewest = WinGame.getPlayerLeaderboardEntry(deck.getFewestMoveScores());
                    
                    // if ranks are equal, ties go to: first, score, moves.
                    if (leFirst.rank <= leBest.rank && leFirst.rank <= leFewest.rank && leFirst.wds.score == Score.stdScore)
                        winText = resources.getString(R.string.leaderboardRanked, leFirst.rank, resources.getString(R.string.firstPlay));
                    else if (leBest.rank <= leFewest.rank && leBest.wds.score == Score.stdScore)
                        winText = resources.getString(R.string.leaderboardRanked, leBest.rank, resources.getString(R.string.bestScore));
                    else
                        winText = resources.getString(R.string.leaderboardRanked, leFewest.rank, resources.getString(R.string.fewestMoves));

                    toolbar.showWinningBadge();
                }
                
                // remember winning Daily Challenge games for the Daily Calendar panel
                if (deck.isPlayingDailyChallenge())
                {
                    // recordDayWon's result for this day sets the crown animation flag.
                    boolean first = DailyChallengeArchive.instance().recordDayWon(deck.getDailyChallengeDate(), Score.stdScore, time, moves, getDailyArchiveGameType(deck.drawThree));
                    
                    if (first && Solitaire.appInstance != null)
                        Solitaire.appInstance.showCrownGetAnimation = true;
                }
                
                // The personal text is shown in the message label only when congrats are off or
                // dpi is at most 120. Otherwise the plain win message is used.
                if (Solitaire.congratsOff || dpi <= 120)
                {
                    if (winText.length() == 0)
                        setMsg(resources.getString(R.string.you_won));
                    else
                        setMsg(winText);
                }
                else
                    setMsg(resources.getString(R.string.you_won));
                
                // Any failure creating the winning animation or hiding the toolbar is ignored.
                try
                {
                    winAnim = WinningAnimation.generateRandomAnimation(cards, foundations);
                    toolbar.hide(true);
                }
                catch (Exception e){}
            }
            else
            {
                // inform player (immediately)
                setMsgOnUIThread(resources.getString(R.string.multi_win_waiting));

                // send final match stats to server
                sendMultiStats();
                
                // If a forfeit or disconnect arrived while completing,
                // confirm the win directly; otherwise report the win
                // to the server.
                if(multiReceivedForfeitWhileCompleting || multiReceivedDisconnectWhileCompleting)
                {
                    EsObject o = new EsObject();
                    o.setInteger("t", 6);
                    confirmMultiWin(o);
                }
                else
                {
                    sendMultiWin();
                }
                
                // long timer to wait for next deal
                postDelayed(RematchTimerTask, 45000L);
            }
            
            if (!multi && !toolbar.visible)
            {
                layoutAndToggleMultiScore();
            }
        }
        else if(!Toolbar.autoCompleteShown && (useAggressiveAutoComplete() || (stock.size() == 0 && waste.size() <= 1)))
        {
            // only offer auto-complete once every tableau card is face up
            for (Tableau t : tableaus)
            {
                if(!t.allCardsShowingFront())
                    return;
            }
            
            askAutoComplete();
        }
        
    }

    private boolean useAggressiveAutoComplete()
    {
        // aggressive auto-complete only for Draw One games outside scoring mode 2
        return (!drawThree && Score.getScoring() != 2);
    }
    
    /**
     * Draw Three is stored as 1 and Draw One as 0.
     */
    public static int getDailyArchiveGameType(boolean drawThree)
    {
        return drawThree ? 1 : 0;
    }
    
    public void showTryDailyChallengePrompt()
    {
        DailyChallengePrompt.show();
        DailyCalendar.setLastTryPromptDateToToday();
        
        Solitaire.logEvent("DailyPromptFirstTime", true);
    }
}
