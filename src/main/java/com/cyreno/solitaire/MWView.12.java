package com.cyreno.solitaire;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyreno.ElectroClient.MWEsServer;
import com.cyreno.sfl.animation.MWViewPropertyAnimator;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Game view that also owns the sound pool, hint display and foundation celebration effects;
 * terminate() drops its references so the view can no longer be used afterwards.
 */
public class MWView extends View implements AnimationListener, MWEsServer.IMWEsServerListener
{
    //------------------------------------------------------------------------------------------
    //	Sound Fields
    //------------------------------------------------------------------------------------------

    public static boolean sounds;
    public boolean soundsLoaded = false;
    private boolean newSoundsLoaded = false;
    private boolean loadingSounds = false;

    private int victorySound;
    private int shakeSound;

    public static boolean useNewSounds;

    private MediaPlayer oldShuffleSound;
    private int classicCardMoveSound;

    private int NUM_SCORE_SOUNDS = 10;
    private int autoCompleteSound;
    private int[] scoreSounds = new int[NUM_SCORE_SOUNDS];
    private int lastStreamPlayed;
    private int lastAutoCompleteStreamPlayed;
    public static int celebrationIntensityLevel;
    long lastIntensityChangeTime;
    public boolean highestIntensity;

    //------------------------------------------------------------------------------------------
    //	Animation Fields
    //------------------------------------------------------------------------------------------

    private int undoSound;

    private static int animationsAndSounds;

    private boolean particlesAndGlowsLoaded;

    private Drawable spadeParticleDrawable;
    private Drawable diamondParticleDrawable;
    private Drawable heartParticleDrawable;
    private Drawable clubParticleDrawable;
    private Drawable redGlowDrawable;
    private Drawable blackGlowDrawable;
    private ArrayList<ImageView> spadeParticles;
    private ArrayList<ImageView> diamondParticles;
    private ArrayList<ImageView> heartParticles;
    private ArrayList<ImageView> clubParticles;

    public boolean completing;
    private int celebrationCountAutoComplete;
    private boolean gameOver;

    //------------------------------------------------------------------------------------------
    //	New Sound Fields
    //------------------------------------------------------------------------------------------

    private int dropCardSound;
    private int tapMoveSound;

    private SoundPool soundPool;
    private MediaPlayer shuffleSound;
    private MediaPlayer newDealSound;

    private int[] stockFlipSounds;
    private int currStockFlipSound;

    //------------------------------------------------------------------------------------------
    //	Game Fields
    //------------------------------------------------------------------------------------------

    private ViewGroup main;

    private int moves;

    private long gameTimeStarted;

    private Stack<HintMove> hintMoves;

    private int hintNum;
    private int numHintTapsInARow;

    private boolean shownDailyNoMoreMovesPromptThisDeal; // set once the daily challenge no-more-moves prompt has been shown

    private TextView hintLabel;
    private ObjectAnimator hintLabelAnimator;

    protected Deck deck;
    private Card[] cards;

    private ImageManager imageManager;
    private Stack<Move> undos;
    private Stock stock;
    private Waste waste;
    private Foundation[] foundations;
    private Tableau[] tableaus;
    private CardStack[] allStacks;
    private Score score;
    public Statistics stats;
    private boolean multi;

    private Handler handler;

    private Runnable HintTextTask;

    private Handler autoHintsHandler;

    private Runnable AutoHintStartTask;

    public Resources resources;

    public int mw;
    public int mh;

    public boolean replayed;
    private boolean terminating;

    private Context context;
    private boolean hintsActive;

    public void debugWin()
    {
        stopHintsIfActive();

        // Animations and sounds are switched off while cards are forced onto the foundations, and
        // the previous setting is restored below.
        int oldAnimSetting = animationsAndSounds;
        animationsAndSounds = 0;

        int cardsLeft;
        // Each pass moves at most one card per non-foundation stack and repeats until those stacks
        // are empty. This relies on every remaining card eventually fitting some foundation.
        do
        {
            cardsLeft = 0;

            for (CardStack cs : allStacks)
            {
                if (!cs.getClass().equals(Foundation.class))
                {
                    cardsLeft += cs.cards.size();

                    for (int i = 0; i < cs.cards.size(); i++)
                    {
                        boolean breakOut = false;

                        for (Foundation f : foundations)
                        {
                            if (f.add(new CardGroup(cs.cards.get(i)), true))
                            {
                                breakOut = true;

                                break;
                            }
                        }

                        if (breakOut)
                        {
                            break;
                        }
                    }
                }
            }
        } while (cardsLeft > 0);

        // Fixed stats for the forced win: 150 moves, a start time 90 s ago, and a random bonus of
        // 0..299 points.
        moves = 150;
        gameTimeStarted = SystemClock.uptimeMillis() - 90000;
        Score.stdScore += (int)(Math.random() * 300);
        Score.score = Score.stdScore;

        animationsAndSounds = oldAnimSetting;
        // Holding gameOver true suppresses foundation celebrations until the delayed check runs
        // 750 ms later.
        gameOver = true;

        Shared.postDelayed(new Runnable() {
            public void run()
            {
                gameOver = false;
                checkGameOver();
            }
        }, 750);
    }

    public void showMove(HintMove hm)
    {
        try
        {
            if (hm.sourceStack.getClass().equals(Stock.class) && hm.destStack.getClass().equals(Waste.class))
            {
                // Draw
                displayHintMessage(context.getString(R.string.draw), 1300, false);
            }
            else if (hm.isRecycleHint)
            {
                // Recycle Deck
                displayHintMessage(context.getString(R.string.recycleDeck), 1300, false);
            }
            else if (hm.destStack != hm.sourceStack)
            {
                // Move
                String moveText = "";

                moveText += context.getString(R.string.move);
                // One-based for display; with hintNum 1 and five hints this reads "2 of 5".
                moveText += " " + (hintNum + 1) + " ";
                moveText += context.getString(R.string.of);
                moveText += " " + hintMoves.size();

                displayHintMessage(moveText, 1300, false);
            }

            hm.animateHint();
        }
        catch (Throwable t) {}

        // Advanced even when showing the hint threw.
        hintNum++;
    }

    public void showNoMoves()
    {
        try
        {
            displayHintMessage(resources.getString(R.string.nomoremoves), 2600, true);
        }
        catch (Throwable t) {}
    }

    public boolean checkForNoMoreMovesPrompt()
    {
        // A streak of 3 or more hint taps is passed as the flag. When the prompt shows, the streak
        // resets and the deal is marked as prompted.
        final boolean showingNoMoreMovesPrompt =  DailyCalendar.showDailyChallengesNoMoreMovesPromptIfNeeded(numHintTapsInARow >= 3, 500);

        if(showingNoMoreMovesPrompt)
        {
            numHintTapsInARow = 0;
            shownDailyNoMoreMovesPromptThisDeal = true;
        }

        return showingNoMoreMovesPrompt;
    }

    public void hintTimer()
    {
        if (hintMoves != null)
        {
            if (handler == null)
            {
                handler = new Handler();
            }

            if (hintMoves.size() == 0)
            {
                checkForNoMoreMovesPrompt();

                showNoMoves();
            }

            if (hintMoves.size() > 0)
            {
                hintsActive = true;

                // Index 0 is the bottom of the Stack, not its top.
                HintMove hm = hintMoves.get(0);

                showMove(hm);
            }
        }
    }

    private void displayHintMessage(String s, int duration, boolean delay)
    {
        Paint p = new Paint();

        p.setTextSize(hintLabel.getTextSize());

        // Centres the text horizontally and clamps at 0 for text wider than the view. For example,
        // with mw 1000 and 400 px of text, msgx is 300, giving width 700 at x 150 and y at two
        // thirds of mh.
        float msgx = mw/2 - p.measureText(s)/2f;

        if (msgx < 0)
        {
            msgx = 0;
        }

        hintLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(mw - (int)msgx, ViewGroup.LayoutParams.WRAP_CONTENT, (int)msgx/2, mh*2/3));
        hintLabel.setText(s);

        hintLabel.bringToFront();

        // Stops a fade still in progress so the new message appears at full opacity.
        if (hintLabelAnimator != null)
        {
            hintLabelAnimator.cancel();
            hintLabelAnimator = null;
        }

        hintLabel.setAlpha(1);

        // Only delayed messages schedule HintTextTask; the others stay until something else hides
        // them.
        if (delay)
        {
            setHintTextLength(duration);
        }
    }

    public void setHintTextLength(int duration)
    {
        if (handler == null)
        {
            handler = new Handler();
        }

        handler.postDelayed(HintTextTask, duration);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void fadeOutHintText()
    {
        // Kept in the field so displayHintMessage can cancel the fade when a new message arrives.
        hintLabelAnimator = ObjectAnimator.ofFloat(hintLabel, "alpha", 0);
        hintLabelAnimator.setDuration(200);
        hintLabelAnimator.start();
    }

    public void resetAutoHintTimer()
    {
        try
        {
            if (autoHintsHandler == null)
            {
                autoHintsHandler = new Handler();
            }

            // Removing first keeps a single pending auto-hint, so every call restarts the full
            // 15-second countdown.
            autoHintsHandler.removeCallbacks(AutoHintStartTask);
            autoHintsHandler.postDelayed(AutoHintStartTask, 15 * 1000L); // 15 seconds
        }
        catch (Throwable t) {}
    }

    public void terminate()
    {
        terminating = true;

        // Multiplayer is ended before the cards and stacks it may use are cleared.
        if (multi)
        {
            endMultiplayer(false);
        }

        if (cards != null)
        {
            for (int i = 0; i < cards.length; i++)
            {
                if (cards[i] != null)
                {
                    cards[i].terminate();
                }

                // Every slot is nulled, including ones that were already null.
                cards[i] = null;
            }
        }

        if (allStacks != null)
        {
            // Each entry of allStacks is expected to be non-null here.
            for (int i = 0; i < allStacks.length; i++)
            {
                allStacks[i].clear();
                allStacks[i].terminate();
            }
        }

        if (deck != null)
        {
            deck.clear();
        }

        cards = null;

        if (imageManager != null)
        {
            imageManager.clear();
        }

        imageManager = null;
        deck = null;

        if (undos != null)
        {
            undos.clear();
        }

        undos = null;
        stock = null;
        waste = null;
        allStacks = null;
        foundations = null;
        tableaus = null;
        stats = null;
        context = null;
    }

    //------------------------------------------------------------------------------------------
    //	Particles and Glows
    //------------------------------------------------------------------------------------------

    private void loadParticlesAndGlows()
    {
        // Built only once, and only when animations are enabled.
        if (animationsAndSounds != 0 && !particlesAndGlowsLoaded)
        {
            try
            {
                spadeParticleDrawable = resources.getDrawable(R.drawable.spadeparticle);
                diamondParticleDrawable = resources.getDrawable(R.drawable.diamondparticle);
                heartParticleDrawable = resources.getDrawable(R.drawable.heartparticle);
                clubParticleDrawable = resources.getDrawable(R.drawable.clubparticle);
                redGlowDrawable = resources.getDrawable(R.drawable.foundationglowred);
                blackGlowDrawable = resources.getDrawable(R.drawable.foundationglowblack);

                spadeParticles = new ArrayList<ImageView>();
                diamondParticles = new ArrayList<ImageView>();
                heartParticles = new ArrayList<ImageView>();
                clubParticles = new ArrayList<ImageView>();

                // Pools 16 invisible, zero-size views per suit (64 in total) in main, created up
                // front so bursts can reuse them.
                for (int ii = 0; ii < 16; ii++)
                {
                    ImageView spadePart = new ImageView(getContext());
                    spadePart.setImageDrawable(spadeParticleDrawable);
                    spadePart.setVisibility(View.INVISIBLE);
                    main.addView(spadePart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
                    spadeParticles.add(spadePart);

                    ImageView diamondPart = new ImageView(getContext());
                    diamondPart.setImageDrawable(diamondParticleDrawable);
                    diamondPart.setVisibility(View.INVISIBLE);
                    main.addView(diamondPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
                    diamondParticles.add(diamondPart);

                    ImageView heartPart = new ImageView(getContext());
                    heartPart.setImageDrawable(heartParticleDrawable);
                    heartPart.setVisibility(View.INVISIBLE);
                    main.addView(heartPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
                    heartParticles.add(heartPart);

                    ImageView clubPart = new ImageView(getContext());
                    clubPart.setImageDrawable(clubParticleDrawable);
                    clubPart.setVisibility(View.INVISIBLE);
                    main.addView(clubPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
                    clubParticles.add(clubPart);
                }

                // Set only after every drawable and view is created. A failure partway leaves the
                // flag false, so a later call builds fresh lists and adds new views.
                particlesAndGlowsLoaded = true;
            }
            catch (Throwable t) {}
        }
    }

    //------------------------------------------------------------------------------------------
    //	Sound Methods
    //------------------------------------------------------------------------------------------

    private void loadSounds()
    {
        if ((sounds) && (!loadingSounds))
        {
            // Load only while the new set is not yet loaded and either nothing is loaded or the
            // new set is requested; the classic set is loaded at most once.
            if ((!newSoundsLoaded) && (!soundsLoaded || useNewSounds))
            {
                loadingSounds = true;

                new Thread(new Runnable() {
                    public void run()
                    {
                        try
                        {
                            // The flags are checked again on the worker thread, because a loaded
                            // state or useNewSounds may have changed between scheduling and
                            // running.
                            if ((loadingSounds) && ((!soundsLoaded) || ((!newSoundsLoaded) && (useNewSounds))))
                            {
                                if (!soundsLoaded)
                                {
                                    oldShuffleSound = MediaPlayer.create(getContext(), R.raw.shuffle1);
                                    classicCardMoveSound = soundPool.load(getContext(), R.raw.classiccardmovesound, 1);
                                }

                                if (useNewSounds)
                                {
                                    shuffleSound = MediaPlayer.create(getContext(), R.raw.newshuffle1);
                                    newDealSound = MediaPlayer.create(getContext(), R.raw.newdeal);
                                    tapMoveSound = soundPool.load(getContext(), R.raw.flingcard1, 1);
                                    dropCardSound = soundPool.load(getContext(), R.raw.dropcard, 1);
                                    undoSound = soundPool.load(getContext(), R.raw.undo, 1);
                                    victorySound = soundPool.load(getContext(), R.raw.victory, 1);
                                    shakeSound = soundPool.load(getContext(), R.raw.error, 1);

                                    autoCompleteSound = soundPool.load(getContext(), R.raw.harp_flourish_1, 1);

                                    scoreSounds[0] = soundPool.load(getContext(), R.raw.score1, 1);
                                    scoreSounds[1] = soundPool.load(getContext(), R.raw.score2, 1);
                                    scoreSounds[2] = soundPool.load(getContext(), R.raw.score3, 1);
                                    scoreSounds[3] = soundPool.load(getContext(), R.raw.score4, 1);
                                    scoreSounds[4] = soundPool.load(getContext(), R.raw.score5, 1);
                                    scoreSounds[5] = soundPool.load(getContext(), R.raw.score6, 1);
                                    scoreSounds[6] = soundPool.load(getContext(), R.raw.score7, 1);
                                    scoreSounds[7] = soundPool.load(getContext(), R.raw.score8, 1);
                                    scoreSounds[8] = soundPool.load(getContext(), R.raw.score9, 1);
                                    scoreSounds[9] = soundPool.load(getContext(), R.raw.score10, 1);

                                    stockFlipSounds[0] = soundPool.load(getContext(), R.raw.flingcard1, 1);
                                    stockFlipSounds[1] = soundPool.load(getContext(), R.raw.flingcard2, 1);
                                    currStockFlipSound = 0;

                                    newSoundsLoaded = true;
                                }

                                soundsLoaded = true;
                            }
                        }
                        catch (Throwable t) {}

                        // Cleared even after a failure, so a later loadSounds() call can start
                        // another attempt.
                        loadingSounds = false;
                    }
                }).start();
            }
        }
    }

    public int loadSoundPoolSound(int resourceID)
    {
        // Priority 1, the same value loadSounds passes.
        return soundPool.load(getContext(), resourceID, 1);
    }

    public boolean playMediaPlayerSound(MediaPlayer sound, String logTag)
    {
        boolean played = false;

        if (sounds)
        {
            try
            {
                // Rewind first so a repeated play starts from the beginning rather than resuming.
                sound.seekTo(0);
                sound.start();

                played = true;
            }
            catch (Exception ex)
            {
                Log.e(logTag, "Exception", ex);
            }
        }

        return played;
    }

    public boolean playSoundPoolSound(int sound, float volume, int numberOfLoops)
    {
        boolean played = false;

        if (sounds)
        {
            try
            {
                // Same volume on both channels, priority 1, normal rate; numberOfLoops 0 plays the
                // sound once.
                int streamID = soundPool.play(sound, volume, volume, 1, numberOfLoops, 1);

                // SoundPool returns stream 0 when playback could not start, so that case reports
                // false and leaves lastStreamPlayed unchanged.
                if (streamID == 0)
                {
                    return played;
                }
                else
                {
                    lastStreamPlayed = streamID;
                }
            }
            catch (Throwable t) {}

            played = true;
        }

        return played;
    }

    public boolean playDealSound()
    {
        boolean played = false;

        // Only the new set has a deal sound; otherwise this returns false.
        if (useNewSounds)
        {
            played = playMediaPlayerSound(newDealSound, "newDealSound");
        }

        return played;
    }

    private boolean playShuffleSound()
    {
        // Replayed deals skip the shuffle sound.
        if (replayed)
        {
            return false;
        }

        boolean played = false;

        if (useNewSounds)
        {
            played = playMediaPlayerSound(shuffleSound, "shuffleSound");
        }
        else
        {
            played = playMediaPlayerSound(oldShuffleSound, "oldShuffleSound");
        }

        return played;
    }

    private boolean playStockFlipSound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            // Keeps the index in 0..1 before use, so the two flip sounds alternate: 0, 1, 0, 1.
            currStockFlipSound = currStockFlipSound % 2;
            played = playSoundPoolSound(stockFlipSounds[currStockFlipSound++], 1f, 0);
        }
        else
        {
            played = playSoundPoolSound(classicCardMoveSound, 1f, 0);
        }

        return played;
    }

    public boolean playScoreSound(boolean duringAutocomplete)
    {
        boolean played = false;

        if (useNewSounds)
        {
            int soundToPlay = getScoreSoundToPlay();
            played = playSoundPoolSound(soundToPlay, 1f, 0);

            // Remembers the stream so cancelAutocompleteSound can stop it; highestIntensity was
            // just set by getScoreSoundToPlay.
            if (highestIntensity)
            {
                lastAutoCompleteStreamPlayed = lastStreamPlayed;
            }
        }
        else
        {
            if (duringAutocomplete)
            {
                played = playSoundPoolSound(classicCardMoveSound, 1f, 0);
            }
        }

        return played;
    }

    public boolean playDropCardSound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            played = playSoundPoolSound(dropCardSound, 1f, 0);
        }
        else
        {
            played = playSoundPoolSound(classicCardMoveSound, 1f, 0);
        }

        return played;
    }

    public boolean playShakeSound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            played = playSoundPoolSound(shakeSound, 1f, 0);
        }

        return played;
    }

    public boolean playTapMoveSound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            played = playSoundPoolSound(tapMoveSound, 1f, 0);
        }
        else
        {
            played = playSoundPoolSound(classicCardMoveSound, 1f, 0);
        }

        return played;
    }

    public boolean playUndoSound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            played = playSoundPoolSound(undoSound, 1f, 0);
        }
        else
        {
            played = playSoundPoolSound(classicCardMoveSound, 1f, 0);
        }

        return played;
    }

    public boolean playVictorySound()
    {
        boolean played = false;

        if (useNewSounds)
        {
            played = playSoundPoolSound(victorySound, 1f, 0);
        }

        return played;
    }

    private int getShuffleSoundDuration()
    {
        int duration = 0;

        // Fixed lengths of 650 ms (new) and 800 ms (classic); 0 when the matching player is not
        // created.
        if (useNewSounds)
        {
            if (shuffleSound != null)
            {
                duration = 650;
            }
        }
        else
        {
            if (oldShuffleSound != null)
            {
                duration = 800;
            }
        }

        return duration;
    }

    private int getScoreSoundToPlay()
    {
        // Level 9 (the cap) marks the highest intensity; playScoreSound reads the flag right after
        // this call.
        if (celebrationIntensityLevel < 9) {
            highestIntensity = false;
        }
        else {
            highestIntensity = true;
        }

        // Autocomplete at top intensity uses the harp sound. Otherwise levels 1..10 map to
        // scoreSounds[level-1] (level 3 gives scoreSounds[2]), and level 0 or any out-of-range
        // level falls back to scoreSounds[0].
        return ((completing) && (highestIntensity))
                ? autoCompleteSound
                : ((celebrationIntensityLevel >= 1) && (celebrationIntensityLevel <= NUM_SCORE_SOUNDS))
                ? scoreSounds[celebrationIntensityLevel - 1]
                : scoreSounds[0];
    }

    private void cancelAutocompleteSound()
    {
        try
        {
            if ((sounds) && (useNewSounds))
            {
                // Stops only the stream recorded at highest intensity during autocomplete.
                soundPool.stop(lastAutoCompleteStreamPlayed);
            }
        }
        catch (Throwable t) {}
    }

    //------------------------------------------------------------------------------------------
    //	Animations
    //------------------------------------------------------------------------------------------

    public void incrementCelebrationIntensityLevel()
    {
        long now = SystemClock.elapsedRealtime();

        // A gap of more than 8 seconds since the last change restarts the streak. For example,
        // level 4 followed by a score 9 s later becomes 0 and then 1.
        if (now - lastIntensityChangeTime > 8000) // 8 Seconds in milliseconds
        {
            celebrationIntensityLevel = 0;
        }

        lastIntensityChangeTime = now;
        // Capped at 9. For example, level 8 goes to 9, and level 9 stays at 9.
        celebrationIntensityLevel = (celebrationIntensityLevel + 1 <= 9)
                ? celebrationIntensityLevel + 1
                : 9;
    }

    public void decrementCelebrationIntensityLevel()
    {
        lastIntensityChangeTime = SystemClock.elapsedRealtime();
        // Floors at 0. This also refreshes the timestamp, so the 8-second reset window restarts.
        celebrationIntensityLevel = (celebrationIntensityLevel - 1 < 0)
                ? 0
                : celebrationIntensityLevel - 1;
    }

    private void finishFoundationAnimation(Card c)
    {
        // Celebrations are skipped while a solution plays, after game over, and unless
        // animationsAndSounds is exactly 1.
        if (!playingSolution())
        {
            if (!gameOver)
            {
                if (animationsAndSounds == 1)
                {
                    // Post-increment means the first card during autocomplete (count 0)
                    // celebrates, then every other one: counts 0, 2, 4 and so on.
                    if ((!completing) || (celebrationCountAutoComplete++ % 2 == 0)) // celebrate only every other card during autocomplete
                    {
                        incrementCelebrationIntensityLevel();

                        try
                        {
                            makeGlowBehindCard(c);
                            generateParticleBurst(c);
                        }
                        catch (Throwable t) {}

                        // During autocomplete the score sound is left to the caller.
                        if (!completing)
                        {
                            playScoreSound(false);
                        }
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void makeGlowBehindCard(final Card c)
    {
        try
        {
            Drawable imageDrawable;

            // Any suit value other than 2 or 4 gets the black glow.
            switch (c.getSuit())
            {
                // red suits
                case 2:
                case 4:
                    imageDrawable = redGlowDrawable;
                    break;

                default:
                    imageDrawable = blackGlowDrawable;
                    break;
            }

            final ImageView glow = new ImageView(main.getContext());
            glow.setImageDrawable(imageDrawable);

            int dominantCardDimensionSize = Math.max(c.getW(), c.getH());
            // The margin is 15% of the larger card side. A 100x140 card gives a margin of 21, so
            // the glow is 142x182 placed at (x-21, y-21).
            final int glowMargin = (int) (0.15 * dominantCardDimensionSize);

            main.addView(glow, new AbsoluteLayout.LayoutParams(c.getW() + 2 * glowMargin, c.getH() + 2 * glowMargin, c.getCardX() - glowMargin, c.getCardY() - glowMargin));

            // Lifts the card above the new glow. If it is not the top card, the top card is lifted
            // again so the stack still draws in order.
            c.bringToFront();

            if (c.getStack().getLastCard() != c)
            {
                c.getStack().getLastCard().bringToFront();
            }

            MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();

            // Starting alpha lies between 0.5 and 1, taken from the slice of 10 that the current
            // intensity level selects.
            float initialAlpha = RandomUtil.getRandomFloatFromSlice(0.5f, 1f, 10, celebrationIntensityLevel);

            // The fallback animator does not get its starting alpha set on the view.
            if (!MWViewPropertyAnimatorManager.useFallback)
            {
                glow.setAlpha(initialAlpha);
            }

            MWViewPropertyAnimator fade = am.makeAnimation(glow, null, "")
                    .setDuration(1000)
                    .alpha(0, initialAlpha)
                    .onCompletion(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Removing the glow on completion stops finished glows from piling up
                            // in main.
                            main.removeView(glow);
                        }
                    });

            fade.start();
        }
        catch (Throwable t)
        {
            Log.i("MWView", "Exception", t);
        }
    }
}
