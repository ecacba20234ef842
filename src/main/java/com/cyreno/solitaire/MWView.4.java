package com.cyreno.solitaire;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/*
*
* The application's main View.
*/
public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener {
    private static int LABEL_OVERFLOW_LIMIT = 99999;
    private static String LABEL_OVERFLOW_TEXT = "-----";

    /**
     * The first 28 cards are dealt row by row: row r puts one card on each tableau from r to 6.
     * Card index 7, for example, lands on tableau 1.
     */
    private final static int[] CARD_INDEX_TO_STACK_INDEX = {
            0, 1, 2, 3, 4, 5, 6,
            1, 2, 3, 4, 5, 6,
            2, 3, 4, 5, 6,
            3, 4, 5, 6,
            4, 5, 6,
            5, 6,
            6,
    };
    /**
     * This gives the position of each of those 28 cards within its tableau. Card index 7 is
     * position 1 of tableau 1.
     */
    private final static int[] CARD_INDEX_TO_CARD_IN_STACK_INDEX = {
            0, 0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 1, 1,
            2, 2, 2, 2, 2,
            3, 3, 3, 3,
            4, 4, 4,
            5, 5,
            6,
    };
    /**
     * Only the first card of each row is face up, so tableau s ends with a face-up card at
     * position s and s hidden cards beneath it.
     */
    private final static int[] CARD_INDEX_FRONT_SHOWING = {
            1, 0, 0, 0, 0, 0, 0,
            1, 0, 0, 0, 0, 0,
            1, 0, 0, 0, 0,
            1, 0, 0, 0,
            1, 0, 0,
            1, 0,
            1,
    };

    private enum ShuffleType {
        RANDOM, WINNING, DAILY, MULTI, REPLAY;

        public String toString() {
            String shuffleType = null;

            switch (this) {
                case WINNING:
                    shuffleType = "Winning";
                    break;
                case DAILY:
                    shuffleType = "Daily";
                    break;
                case MULTI:
                    shuffleType = "Multi";
                    break;
                case REPLAY:
                    shuffleType = "Replay";
                    break;
                // RANDOM is handled by the default branch.
                default:
                    shuffleType = "Random";
                    break;
            }
            return shuffleType;
        }
    }

    ImageButton solStop, solPause, solPlay, solFwd, solFastFwd;
    private Context context;
    private Card[] cards;
    protected Deck deck;
    private Foundation[] foundations;
    private Tableau[] tableaus;
    private Waste waste;
    private Stock stock;
    private Stack<Move> undos;
    private CardStack[] allStacks;
    private boolean gameOver;

    private int moves;
    private long gameTimeStarted;
    private long gameTimeElapsed;
    private boolean timeMoves;

    private boolean dealing = false;
    private boolean multiMatchEnded = false;
    private AlertDialog askAlert;
    private ShuffleType prevDealShuffle;
    public boolean completing = false;

    private boolean reopenDealMenu = false;
    private boolean autoCompleteAsked;

    private boolean paused = false;
    private boolean timerPaused;
    private boolean skipFirstAd;
    private boolean drawThree;
    private boolean drawThreeChanged;
    private int cycleStartWasteSize;
    private boolean seenValidMove;
    private boolean cycledThroughEntireStock;
    private boolean multi;
    private boolean terminating;
    private boolean replay;

    public boolean replayed = false;
    public Statistics stats;
    private Score score;

    private ViewGroup main;

    private TextView msgLabel;
    private TextView scoreLabel;
    private TextView timeLabel;
    private TextView movesLabel;

    private String moveString;

    private CharSequence replayItems[];
    public Resources resources;

    private Toolbar toolbar;

    private SolutionPlayer solutionPlayer;


    public void playSolution() {
        if ((!completing) && (deck.solutionReady())) {

            toolbar.hide(false); // hide the toolbar

            // clean any strategy victory messages
            msgLabel.setText("");

            clearCards();

            // dealing is set before the layout so that saveGame records the dealt positions from
            // the tables rather than the current stacks.
            dealing = true;

            layoutCardsForSolution();
            // A game abandoned to watch the solution is recorded as lost once. The gameOver flag
            // stops a second count.
            if (!gameOver) {

                statsGameLost();

                gameOver = true;
            }

            solutionPlayer = new SolutionPlayer(this, deck, allStacks);
            setupSolutionControls();

            solutionPlayer.start();

            // log KPI
            Map<String, String> params = new HashMap<String, String>();
            params.put("dealType", (this.deck.isPlayingDailyChallenge() ? "daily" : "winning"));
            params.put("drawType", (this.drawThree ? "draw3" : "draw1"));
            Solitaire.logEvent("SMHTW", params, true);
        }
    }

    public void solutionComplete() {
        // The null check and the reset make this run only once for each solution played.
        if (solutionPlayer != null) {
            solutionPlayer = null;

            // remove the controls
            main.removeView(solStop);
            main.removeView(solPause);
            main.removeView(solPlay);
            main.removeView(solFwd);
            main.removeView(solFastFwd);

            // clear the references
            solStop = null;
            solPause = null;
            solPlay = null;
            solFwd = null;
            solFastFwd = null;
            toggleToolbarAndMultiScore();

            //if daily
            if (deck.isPlayingDailyChallenge() && Solitaire.appInstance != null && Solitaire.appInstance.showCrownGetAnimation)
                Solitaire.appInstance.onWinGameFlowFinished();
            else
                solutionReplay();
        }
    }

    private void solutionReplay() {
        try {
            // setup the new game / replay options
            replayItems = new CharSequence[2];
            replayItems[0] = resources.getString(R.string.solu_replay_new_game);
            replayItems[1] = resources.getString(R.string.solu_replay);

            final CharSequence[] items = replayItems;
            AlertDialog.Builder builder = new AlertDialog.Builder(Solitaire.appInstance);
            builder.setTitle(deck.isPlayingDailyChallenge() ? R.string.solu_replay_title_daily : R.string.solu_replay_title);

            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The item indices follow the order of replayItems above.
                    switch (item) {
                        case 0: //new game
                            clearCards();
                            askDealType();
                            break;
                        case 1: // replay
                            // The replay flag must be set before deal so that the deal repeats the
                            // same game.
                            replay = true;
                            deal(false);
                            break;
                    }
                }
            });
            AlertDialog solutionReplayDialog = builder.create();
            Shared.showDialog(solutionReplayDialog);

        } catch (Throwable p) {
            Log.e("Solitaire", "Exception", p);
        }

    }

    public boolean checkGame() {
        Card c = null;
        boolean hitHiddenCards;

        for (int i = 0; i < 7; i++) {
            if (tableaus[i].size() > 0) {
                c = tableaus[i].getLastCard();
                if (c == null) {
                    Log.d("checkGame", "null tableau card");
                    return false;
                }
                // This forces the top card of each tableau face up, so checkGame changes cards as
                // well as testing them.
                if (c.getShowFront() == false)
                    c.setShowFront(true);
                hitHiddenCards = false;
                // The tableau is scanned from the top down. A face-up card found below a hidden
                // one means the saved layout is inconsistent.
                for (int j = tableaus[i].size() - 1; j >= 0; j--) {
                    if (tableaus[i].get(j).getShowFront() && hitHiddenCards) {
                        Log.d("checkGame", "hidden card on top of face up card");
                        return false;
                    }
                    if (tableaus[i].get(j).getShowFront() == false)
                        hitHiddenCards = true;
                }
            }
        }
        return true;
    }

    private void deleteSaveGame(GameDB gameDB) {
        try {
            gameDB.deleteSaveGame();
            gameDB.deleteUndos();
            clearCards();
        } catch (Throwable e) {
        }
    }

    public void loadGame() {
        GameDB gameDB = new GameDB(context);
        gameDB.open();
        if (GameDB.newDB)
            skipFirstAd = true;

        ArrayList<SaveGameCard> scards = gameDB.loadGame();
        // A save that is missing or not exactly 52 cards is thrown away. The labels of the last
        // game are restored from the preferences instead.
        if (scards == null || scards.size() != 52) {
            deleteSaveGame(gameDB);
            gameDB.close();
            boolean showScore = Solitaire.settings.getBoolean("WasScoreLabelShowing", false);
            if (showScore)
                updateScoreLabel();
            boolean showTime = Solitaire.settings.getBoolean("WasTimeLabelShowing", false);
            if (showTime) {
                gameTimeElapsed = Solitaire.settings.getLong("Elapsed", 0);
                updateTimeLabel();
            }
            boolean showMoves = Solitaire.settings.getBoolean("WasMovesLabelShowing", false);
            if (showMoves) {
                moves = Solitaire.settings.getInt("Moves", 0);
                updateMovesLabel();
            }
            gameOver = true;
            return;
        }
        try {
            deck.orderCards(scards);
        } catch (Throwable e) {
            deleteSaveGame(gameDB);
            gameDB.close();
            gameOver = true;
            return;
        }
        // Score.loadingGame stays true only while stacks are rebuilt and is reset on every exit,
        // including failures.
        Score.loadingGame = true;
        int[] indexes;
        for (int i = 0; i < 13; i++) {
            try {
                indexes = gameDB.getCardIndexesForStack(i);
            } catch (Throwable e) {
                deleteSaveGame(gameDB);
                gameDB.close();
                gameOver = true;
                Score.loadingGame = false;
                return;
            }

            if (indexes != null)
                for (int idx : indexes)
                    allStacks[i].add(cards[idx]);

            allStacks[i].repaint();
        }
        Score.loadingGame = false;

        loadUndos(gameDB);

        //check game for correctness
        if (!checkGame()) {
            deleteSaveGame(gameDB);
            gameDB.close();
            gameOver = true;
            return;
        }

        gameDB.close();

        moves = Solitaire.settings.getInt("Moves", 0);
        gameTimeElapsed = Solitaire.settings.getLong("Elapsed", 0);
        gameTimeStarted = 0;
        replayed = Solitaire.settings.getBoolean("Replay", replayed);
        boolean prefDrawThree = Solitaire.settings.getBoolean("DrawThree", false);
        // Without a saved value for the current game, the draw mode falls back to the DrawThree
        // preference.
        drawThree = Solitaire.settings.getBoolean("CurrDrawThree", prefDrawThree);
        drawThreeChanged = Solitaire.settings.getBoolean("CurrDrawThreeChanged", prefDrawThree);
        cycleStartWasteSize = Solitaire.settings.getInt("CycleStartWasteSize", 0);
        seenValidMove = Solitaire.settings.getBoolean("SeenValidMove", false);
        cycledThroughEntireStock = Solitaire.settings.getBoolean("CycledThroughEntireStock", false);
        if (timeMoves) {
            // Counts above 99999 show the overflow text, which keeps the label width bounded. For
            // example, 100000 moves shows "-----".
            if (moves > LABEL_OVERFLOW_LIMIT)
                 movesLabel.setText(moveString + " " + LABEL_OVERFLOW_TEXT);
            else movesLabel.setText(moveString + " " + moves);
            updateTimeLabel();
        }
        else movesLabel.setText(""); // no moves or time label in Solitaire
        score.gameInProgress = true;
        updateScoreLabel();
        if (deck.isPlayingDailyChallenge()) {
            DailyCalendar.startRequestingServerTime(false);
            prevDealShuffle = ShuffleType.DAILY;
        }
        deck.show();
        gameOver = false;
    }

    // add the saved undos to the Stack
    private void loadUndos(GameDB gameDB) {
        ArrayList<Move> moves = gameDB.loadUndos();
        if (moves != null) {
            for (Move m : moves) {
                undos.push(m);
            }
        }
    }

    public void pause() {

        // Multi games are not paused.
        if (!multi) {
            stopHintsIfActive();
            if (solutionPlayer != null) {
                solutionPlayer.stop();
                setSolutionButtonsColor();
                solPause.setBackgroundColor(0xff1e90ff); //highlight pause button

            }
            // The deal menu is closed while paused and reopened by resume.
            if (isDealAlertShowing()) {
                askAlert.dismiss();
                reopenDealMenu = true;
            }
            stopTimer();
            paused = true;
            // The running time is folded into gameTimeElapsed. A gameTimeStarted of 0 marks the
            // timer as not running.
            if ((gameOver == false) && (gameTimeStarted != 0)) {
                gameTimeElapsed += SystemClock.uptimeMillis() - gameTimeStarted;
                gameTimeStarted = 0;
            }
        }
    }

    public void resume() {

        stopHintsIfActive();
        resetAutoHintTimer();
        if (!multi && paused) {
            paused = false;
            // The timer is restarted only for a game already under way that has elapsed time.
            if ((gameOver == false) && (gameTimeElapsed > 0)) {

                if (timerPaused) {
                    gameTimeStarted = 0; // the timer is paused
                    resumeTimer();
                } else {
                    gameTimeStarted = SystemClock.uptimeMillis();
                }
                startTimer();
            }
            if (reopenDealMenu) {
                reopenDealMenu = false;
                askDealType();
            }
            // start flashing the buttons
            if (toolbar != null) {
                toolbar.startFlashingButtons();
            }
        }
    }


    public boolean saveGamePrefs() {
        boolean result = false;
        try {
            SharedPreferences.Editor editor = Solitaire.settings.edit();
            editor.putInt("Moves", moves);
            editor.putLong("Elapsed", gameTimeElapsed);
            editor.putBoolean("CurrDrawThree", drawThree);
            editor.putBoolean("CurrDrawThreeChanged", drawThreeChanged);
            editor.putInt("CycleStartWasteSize", cycleStartWasteSize);
            editor.putBoolean("SeenValidMove", seenValidMove);
            editor.putBoolean("CycledThroughEntireStock", cycledThroughEntireStock);
            editor.putBoolean("Replay", replayed);

            editor.putBoolean("WasScoreLabelShowing", checkTextViewVisiblity(scoreLabel));
            editor.putBoolean("WasTimeLabelShowing", checkTextViewVisiblity(timeLabel));
            editor.putBoolean("WasMovesLabelShowing", checkTextViewVisiblity(movesLabel));

            // commit writes synchronously. Any exception leaves the result false, and saveGame
            // then retries once.
            editor.commit();
            result = true;
        } catch (Throwable e) {

        }

        return result;
    }

    private boolean checkTextViewVisiblity(TextView textView) {
        if (textView == null) return false;
        if (textView.getText() == null) return false;
        // A label counts as showing only if it has text and is VISIBLE.
        if (textView.getText().length() <= 0) return false;
        return textView.getVisibility() == View.VISIBLE;
    }

    public void saveGame() {
        // The score is saved before the card check, so it is stored even when there are no cards.
        if (score != null)
            score.saveScore();

        if ((cards == null) || (cards[0] == null))
            return;
        if (deck != null)
            deck.save();
        ArrayList<SaveGameCard> scards = new ArrayList<SaveGameCard>(52);
        int stackIndex;
        int cardIndexInStack;
        int cardIndex = 0;
        boolean front = false;
        GameDB gameDB = new GameDB(context);
        gameDB.open();
        // A finished game keeps no board or undos, but the preferences are still written.
        if (gameOver) {
            gameDB.deleteSaveGame();
            gameDB.deleteUndos();
            gameDB.close();
            saveGamePrefs();
        }
        else {
            // If the transaction cannot begin, neither the board nor the preferences are saved.
            if (gameDB.beginTransaction()) {
                for (Card c : cards) {
                    if (!dealing) {
                        // A card with no stack stops the loop early. The save then has fewer than
                        // 52 cards, so it is discarded below rather than stored in part.
                        if (c.getStack() == null) break;
                        stackIndex = c.getStack().getIndex();
                        cardIndexInStack = c.getStackIndex();
                        front = c.getShowFront();
                    } else {
                        if (cardIndex < 28) {
                            stackIndex = MWView.CARD_INDEX_TO_STACK_INDEX[cardIndex];
                            cardIndexInStack = MWView.CARD_INDEX_TO_CARD_IN_STACK_INDEX[cardIndex];
                            front = (MWView.CARD_INDEX_FRONT_SHOWING[cardIndex] == 1) ? true : false;
                        } else {
                            stackIndex = 11;
                            // Cards 28 to 51 go to stack 11 in reverse order. Card 28 gets
                            // position 23 and card 51 gets position 0.
                            cardIndexInStack = 52 - cardIndex - 1;
                            front = false;
                        }
                    }
                    scards.add(new SaveGameCard(cardIndex, c.getSuit(), c.getRank(), stackIndex, cardIndexInStack, front ? 1 : 0));
                    cardIndex++;
                }
                if (scards.size() == 52) {
                    gameDB.saveGame(scards);
                    saveUndos(gameDB);
                } else {
                    gameDB.deleteSaveGame();
                    gameDB.deleteUndos();
                }
                gameDB.endTransaction();
                gameDB.close();

                if (!saveGamePrefs()) {   // if failed, try again.
                    saveGamePrefs();
                }
            }
        }
    }


    private void saveUndos(GameDB gameDB) {
        Move m;
        if ((undos == null) || (undos.empty())) {
            gameDB.deleteUndos();
            return;
        }
        ArrayList<Move> u = new ArrayList<Move>();
        // Popping and inserting at 0 builds the list oldest first. Undos [a,b,c] with c on top
        // give [a,b,c]. Pushing them back in that order restores the stack, and loadUndos pushes
        // in the same order.
        while (!undos.empty()) {
            m = undos.pop();
            u.add(0, m);
        }
        gameDB.saveUndos(u);
        for (Move m2 : u) {
            undos.push(m2);
        }
    }

    public void clearCards() {
        // Nothing is touched while terminating. Failures while clearing are ignored.
        if (terminating) return;

        try {
            for (int i = 0; i < 4; i++) {
                foundations[i].clear();
            }
            for (int i = 0; i < 7; i++)
                tableaus[i].clear();
            waste.clear();
            stock.clear();
            deck.hide();
            if (gameOver && !dealing)
                toolbar.startFlashingPlayButton();
        } catch (Throwable t) {
            // ignore
        }
    }

    public boolean isGameOver() {
        if (gameOver == true)
            return true;
        // The game is also over when all four foundations hold 13 cards.
        for (Foundation f : foundations) {
            if (f.size() != 13)
                return false;
        }
        return true;
    }

    private void setGameOver() {
        stopTimer();
        gameOver = true;
        updateTimeLabel();
    }

    public boolean isGameDealt() {
        return !gameOver;
    }

    public void undo() {


        if (gameOver || completing || dealing || (multi && multiMatchEnded))
            return;

        stopHintsIfActive();

        if (playingSolution())
            return;

        if (!isGameOver() && (undos != null) && (!undos.empty())) {
            if (autoCompleteAsked) {
                toolbar.removeAutoComplete();
                autoCompleteAsked = false;
            }

            playUndoSound();
            // A game with its timer stopped starts timing again once an undo is made.
            if ((gameTimeStarted == 0) && (!gameOver)) {
                startTimer();
                resumeTimer(false);
            }

            // Score and undo statistics change only when incMoves reports that this undo was
            // counted.
            boolean moveWasCounted = incMoves(true);

            Move move = undos.pop();

            if (moveWasCounted) {
                stats.incUndos();

                // Undoing a move from stack 11 to 12 while stack 11 is empty restores the score
                // lost by that move and clears the red X.
                if ((move.toStack == 12) && (move.fromStack == 11) && (stock.size() == 0)) {
                    score.undoThru(); // add back loss
                    stock.noRedX();
                }

                if ((move.toStack < 7) && (move.fromStack == 12))
                    Score.undoFromTableau();

                score.undo(); // add back loss
            }

            // A flip is recorded right after the move that exposed the card. Undoing the flip also
            // pops that earlier move, so both are reverted in one step.
            if (move.toStack == move.fromStack) // this was a card flip
            {
                // Nothing to unflip means the history no longer matches the table, so it is
                // dropped.
                if (allStacks[move.toStack].size() == 0) {
                    undos.clear();
                    Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
                    return;
                } else if (undos.empty()) {
                    Log.d("undo", "corrupted undos,missing undo after card flip");
                    return;
                } else {
                    allStacks[move.toStack].unflipCard();
                    move = undos.pop();
                }
            }

            int ssize = allStacks[move.toStack].size();
            // The target stack holds fewer cards than the move claims, so the history cannot be
            // trusted and is cleared.
            if (ssize < move.count) {
                undos.clear();
                Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
            } else {
                ArrayList<Card> cardsToMove = new ArrayList<Card>(ssize);
                // Inserting at 0 while walking down from the top keeps the cards in their order.
                // With ssize 10 and count 3, the list is cards 9, 8 and 7 read back as [7,8,9].
                for (int i = 0; i < move.count; i++) {
                    cardsToMove.add(0, allStacks[move.toStack].get(ssize - 1 - i));
                }
                if ((move.count == 1) || (move.fromStack == 11)) {
                    allStacks[move.fromStack].undoAdd(cardsToMove);
                } else {
                    allStacks[move.fromStack].undoAdd(cardsToMove);
                }
                // Stacks 7 to 10 are the foundations.
                if ((move.toStack >= 7) && (move.toStack < 11)) // from foundation.
                {
                    decrementCelebrationIntensityLevel();
                }
                Solitaire.logEvent("ToolbarUndo");
            }
        }

    }

    public boolean isDealAlertShowing() {
        if ((askAlert == null) || (!askAlert.isShowing()))
            return false;
        return true;
    }

}
