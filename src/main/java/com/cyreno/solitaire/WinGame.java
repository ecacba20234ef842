/*
 * Builds a popup that shows the player's result for a won deal or daily challenge next to three
 * leaderboards: first play, best score and fewest moves. The constructors copy the score lists and
 * the current score from either a just-finished Deck or a browsed WinDeal, then call initViews to
 * create every view and layoutViews to size them, in that order. Gaining focus on a tab calls
 * leaderboardChanged, which records the board, toggles the time row, saves the choice and lays out
 * again. Each layout ends by filling the player row and rebuilding the table, and rank lookups
 * share getPlayerLeaderboardEntry.
 */
package com.cyreno.solitaire;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyreno.sfl.common.DeviceLanguage;
import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;

import java.util.List;

public class WinGame extends DailyStyleScreen {

	/**
	 * Read from the "Sounds" preference, defaulting to true, and applied to the click sound
	 * effects of the three bottom buttons.
	 */
	private boolean sounds;

    private MWRoundedView showWinButton;
    private MWRoundedView aliasButton;
    private MWRoundedView doneButton;
    private TextView gameNumberText;
    private MWRoundedView firstPlayTab;
    private MWRoundedView bestScoreTab;
    private MWRoundedView fewestMovesTab;
    /**
     * Translucent white used for tab text, the tabs' pressed background and their borders; it must
     * be set before initTabButton runs.
     */
    private int tabsColor;
    private MWRoundedView yourScoreBackground;
    private TextView scoreOrMovesLabel;
    private TextView scoreOrMovesText;
    private MWRoundedView scoresBackground;
    private TableLayout tableLayout;
    private ScrollView scrollView;
    /**
     * Horizontal inset for the score rows, recomputed on each layout. dispLeaderboard rounds it
     * for row margins, so it is only meaningful after layoutViews has run.
     */
    private float scoresMargin;
    private MWRoundedView yourTimeBackground;
    private TextView yourTimeText;
    private TextView bestTimeText;

	/**
	 * Tab indices, also used as the tab views' tags, as indexes into badges and as the value saved
	 * under "WinDealsBoardSelected".
	 */
	private static final int LEADERBOARD_FIRST = 0;
	private static final int LEADERBOARD_SCORE = 1;
	private static final int LEADERBOARD_MOVES = 2;
	/**
	 * Starts at -1 so the first leaderboardChanged call always counts as a change and sets up the
	 * time row and label.
	 */
	private int currLeaderboard = -1;
	/**
	 * Set when getInitialLeaderboard picks a board automatically, so that one selection is not
	 * saved as the user's preference; leaderboardChanged clears it after skipping a single save.
	 */
	private boolean dontSaveLeaderboardPref = false;
    /**
     * One slot per tab; a slot stays null when the player has no entry on that board.
     */
    private ImageView[] badges = new ImageView[3];
    /**
     * Prevents focus-driven relayouts before the first layout, and limits the banner icon swap to
     * the first layout.
     */
    private boolean initialLayoutPerformed = false;

	private String displayGid;
	/**
	 * isArbitraryLeaderboard is true when opened from a WinDeal: the show-win button is not added,
	 * the ineligible notice is skipped and portrait uses a single bottom row.
	 */
	private boolean isDailyChallenge, isArbitraryLeaderboard;
    private List<WinDealScore> firstPlays;
    private List<WinDealScore> bestScores;
    private List<WinDealScore> fewestMovesScores;
	private WinDealScore currScore;
	/**
	 * When false, the first-play board shows the notFirstPlay label in place of a score.
	 */
	private boolean currScoreFirstPlay;

	/**
	 * Opened after playing, so the current score and its first-play flag are available for the
	 * player rows.
	 */
	public WinGame(Deck deck) {
		isDailyChallenge = deck.isPlayingDailyChallenge();
		displayGid = deck.getDisplayGid();
		firstPlays = deck.getFirstPlays();
		bestScores = deck.getBestScores();
		fewestMovesScores = deck.getFewestMoveScores();
		currScore = deck.currentScore;
		currScoreFirstPlay = deck.currentScoreFirstPlay;
		isArbitraryLeaderboard = false;
		initViews();
		layoutViews();
	}

	/**
	 * A non-null date marks a daily challenge, whose display id is derived from that date.
	 * currScore is null, so the player rows show "--" placeholders.
	 */
	public WinGame(WinDeal winDeal) {
		isDailyChallenge = winDeal.getDate() != null;
		displayGid = isDailyChallenge ? Deck.getDisplayGid(winDeal.getDate()) : winDeal.getGid();
		firstPlays = winDeal.getFirstPlays();
		bestScores = winDeal.getBestScores();
		fewestMovesScores = winDeal.getFewestMoves();

		currScore = null;
		isArbitraryLeaderboard = true;
		initViews();
		layoutViews();
	}

	/**
	 * Each tab is focusable in touch mode and takes focus when pressed, so a tap moves focus and
	 * fires the listener; that focus change is what selects a board. The tag carries the
	 * leaderboard index back to the listener.
	 */
	private MWRoundedView initTabButton(int textID, float textSize, int tag,
			View.OnFocusChangeListener listener) {
		MWRoundedView tab = new MWRoundedView(main);
		tab.setText(textID);
		tab.setBackgroundColors(Color.argb(0, 0, 0, 0), tabsColor);
		tab.setTextColors(tabsColor, GREEN_FELT_GREEN, 0);
		tab.setTextSizePercentage(textSize);
		tab.setTag(tag);
		tab.setOnFocusChangeListener(listener);
		tab.setFocusableInTouchMode(true);
		tab.setRequestFocusOnPressed(true);
		rootLayout.addView(tab);
		return tab;
	}

	private Solitaire main;
	private void initViews() {
		try {
			// Daily challenges use the leaderboards title and daily icon; other deals use the win
			// title and Google Play icon.
			int titleID = isDailyChallenge ? R.string.leaderboards : R.string.menu_win;
			int iconID = isDailyChallenge ? R.drawable.dailytool100 : R.drawable.googleplaywininghandsicon_146;
			super.initViews(titleID, iconID, R.style.DailyStyleScreenPopup, true, false);
			main = Solitaire.appInstance;
			
			AliasConfig.fromSettings = false; //set this before starting alias popup

	        // get the preferences
	        SharedPreferences settings = Solitaire.settings;
			sounds = settings.getBoolean("Sounds", true);

			gameNumberText = new TextView(main);
			gameNumberText.setTextColor(Color.WHITE);
			gameNumberText.setIncludeFontPadding(false);
			rootLayout.addView(gameNumberText);

			// Daily challenges show "Game: <id>" while other deals show "Game #<id>".
			String gameNumberLabel = String.format(isDailyChallenge ? "%s: %s" : "%s #%s", main.getString(R.string.game), displayGid);
			gameNumberText.setText(gameNumberLabel);

            // Only gaining focus matters. The tag is cast back to the board index, and true
            // requests a relayout so the time row and table update.
            View.OnFocusChangeListener tabListener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						try {
							leaderboardChanged((Integer) v.getTag(), true);
						} catch (Throwable ignored_t) {}
					}
				}
            };
			tabsColor = Color.argb(215, 255, 255, 255);
            float tabsTextPercentage;
            // Non-English labels get slightly smaller tab text (40% instead of 45%).
            if (DeviceLanguage.isEnglish()) {
            	tabsTextPercentage = 0.45f;
            } else {
            	tabsTextPercentage = 0.4f;
            }
			firstPlayTab = initTabButton(R.string.firstPlay, tabsTextPercentage, LEADERBOARD_FIRST, tabListener);
			bestScoreTab = initTabButton(R.string.bestScore, tabsTextPercentage, LEADERBOARD_SCORE, tabListener);
			fewestMovesTab = initTabButton(R.string.fewestMoves, tabsTextPercentage, LEADERBOARD_MOVES, tabListener);

			yourScoreBackground = new MWRoundedView(main);
			yourScoreBackground.setRounded(0, true);
			yourScoreBackground.setClickable(false);
			yourScoreBackground.setBackgroundColor(DETAIL_BACKGROUND_COLOR);
			rootLayout.addView(yourScoreBackground);
			scoreOrMovesLabel = new TextView(main);
			scoreOrMovesLabel.setTextColor(SOLITAIRE_YELLOW);
			scoreOrMovesLabel.setIncludeFontPadding(false);
			scoreOrMovesLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			rootLayout.addView(scoreOrMovesLabel);
			scoreOrMovesText = new TextView(main);
			scoreOrMovesText.setTextColor(SOLITAIRE_YELLOW);
			scoreOrMovesText.setIncludeFontPadding(false);
			scoreOrMovesText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			rootLayout.addView(scoreOrMovesText);

			scoresBackground = new MWRoundedView(main);
			scoresBackground.setRounded(0, true);
			scoresBackground.setClickable(false);
			scoresBackground.setBackgroundColor(MAIN_CONTENT_BACKGROUND_COLOR);
			rootLayout.addView(scoresBackground);
			scrollView = new ScrollView(main);
			scrollView.setVerticalFadingEdgeEnabled(false);
			scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
			rootLayout.addView(scrollView);
			tableLayout = new TableLayout(main);
			tableLayout.setColumnShrinkable(1, true);
			tableLayout.setColumnStretchable(1, true);
			scrollView.addView(tableLayout, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

			yourTimeBackground = new MWRoundedView(main);
			yourTimeBackground.setRounded(0, true);
			yourTimeBackground.setClickable(false);
			yourTimeBackground.setBackgroundColor(DETAIL_BACKGROUND_COLOR);
			rootLayout.addView(yourTimeBackground);
			yourTimeText = new TextView(main);
			yourTimeText.setTextColor(SOLITAIRE_YELLOW);
			yourTimeText.setIncludeFontPadding(false);
			yourTimeText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			rootLayout.addView(yourTimeText);
			bestTimeText = new TextView(main);
			bestTimeText.setTextColor(SOLITAIRE_YELLOW);
			bestTimeText.setIncludeFontPadding(false);
			bestTimeText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			rootLayout.addView(bestTimeText);
			
			doneButton = createDoneButton();
					
			aliasButton = new MWRoundedView(main);
			// This text is replaced below by the update or create alias label, depending on the
			// saved alias.
			aliasButton.setText(R.string.done);
			aliasButton.setRounded(0, true);
			aliasButton.setBackgroundColors(DONE_BUTTON_BLUE, Color.WHITE, 0);
			aliasButton.setTextColors(Color.WHITE, DONE_BUTTON_BLUE, 0);
			aliasButton.setTextSizePercentage(0.4f);
			aliasButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				
					if (main != null) {
						main.displayAliasConfig(null);
					}
				}
			});
			rootLayout.addView(aliasButton);

			String userAlias = Solitaire.settings.getString("Alias", null);
			if (userAlias != null) {
				aliasButton.setText(main.getString(R.string.updateAlias));
			} else {
				aliasButton.setText(main.getString(R.string.createalias));
			}

			// When the draw number was changed, the solution is refused: the button is drawn
			// darker with faded white, and a tap shows cant_view_solution.
			final boolean disableSolution = Solitaire.mwview.wasDrawNumberChanged();
			
			showWinButton = new MWRoundedView(main);
			showWinButton.setText(R.string.showwin);
			showWinButton.setRounded(0, true);
			int upColor = disableSolution ? Color.rgb(140,42,5): DAILY_CHALLENGE_RED;
			int downColor = Shared.getColorWithAlpha(Color.WHITE, disableSolution ? 80 : 255);
			showWinButton.setBackgroundColors(upColor, downColor);
			showWinButton.setTextColors(downColor, upColor, 0);
			showWinButton.setTextSizePercentage(0.45f);
			showWinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!disableSolution && main != null) {
						main.showHowToWin();
					} else if (disableSolution) {
						Solitaire.showDialogMessage(R.string.cant_view_solution);
					}
				}
			});
			// The show-win button is always created but only added for a just-played game.
			if (!isArbitraryLeaderboard) {
				rootLayout.addView(showWinButton);
			}

			showWinButton.setSoundEffectsEnabled(sounds);
			aliasButton.setSoundEffectsEnabled(sounds);
			doneButton.setSoundEffectsEnabled(sounds);

			// Because currLeaderboard starts at -1, this always applies the starting board.
			// Passing false skips the relayout, which the constructor performs next.
			leaderboardChanged(getInitialLeaderboard(), false);

			// Creates a badge for every board where the player has an entry; their positions are
			// set in layoutViews.
			badges[LEADERBOARD_FIRST] = checkForAndAddBadge(firstPlays, firstPlayTab);
			badges[LEADERBOARD_SCORE] = checkForAndAddBadge(bestScores, bestScoreTab);
			badges[LEADERBOARD_MOVES] = checkForAndAddBadge(fewestMovesScores, fewestMovesTab);
			
			// Focusing the already-selected tab highlights it; its focus callback does nothing
			// because leaderboardChanged ignores a repeated index.
			if (currLeaderboard == LEADERBOARD_FIRST) {
				firstPlayTab.requestFocus();
			} else if (currLeaderboard == LEADERBOARD_SCORE) {
				bestScoreTab.requestFocus();
			} else {
				fewestMovesTab.requestFocus();
			}
			if (Solitaire.mwview != null) {
				// Hides the toolbar's winning badge after one second; any failure there is
				// ignored.
				Solitaire.mwview.postDelayed(new Runnable() {
					public void run() {
						try {
							Solitaire.mwview.getToolbar().hideWinningBadge();
						} catch (Throwable ignored_t) {}
					}
				}, 1000L);

				// The flag is cleared before posting so the notice appears once. The 700 ms delay
				// lets it appear after the popup.
				if (Solitaire.mwview.placedLeaderboardIneligibleNotify && !isArbitraryLeaderboard) {
					Solitaire.mwview.placedLeaderboardIneligibleNotify = false;
					rootLayout.postDelayed(new Runnable() {
						public void run() {
							Solitaire.showDialogMessage(R.string.cant_post_to_leaderboard);
						}
					}, 700L);
				}
			}

			// One-shot guide flag: clearing it and flashing the show-win button points the player
			// to the solution once.
			if (DailyCalendar.showViewSolutionGuide) {
				DailyCalendar.showViewSolutionGuide = false;
				showWinButton.startFlashing(700, 0.3f, Color.argb(160, 255, 255, 255));
			}
		} catch (Throwable t) {
			Log.e("WinGame", "Exception", t);
		}
	}

	/**
	 * Returns a new badge view only when the player has a rank in the list, otherwise null. The
	 * badge is added to the root layout unpositioned.
	 */
	private ImageView checkForAndAddBadge(List<WinDealScore> scores, TextView button) {
		ImageView badge = null;
		int rank = getPlayerRank(scores);
		if (rank != Integer.MAX_VALUE) {
			badge = new ImageView(main);
			badge.setImageResource(R.drawable.winning_deals_badge);
			badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
			rootLayout.addView(badge);
		}
		return badge;
	}

	@Override
	public void layoutViews() {
		super.layoutViews();

		float width;
		float height;
		float x;
		float y;

		try {
			// On the first layout of a non-daily deal, swaps the banner icon for the variant (52,
			// 82, 116 or 146) that best fits the icon's height.
			if (!isDailyChallenge && !initialLayoutPerformed) {
				int iconHeight = bannerIcon.getLayoutParams().height;
				bannerIcon.setImage(Shared.getDrawableIDBestForSize(main, "googleplaywininghandsicon_",
																	new int[]{ 52, 82, 116, 146 }, iconHeight));
				bannerIcon.setImageZoom(0f);
			}

			// Row inset is 5% of the width in portrait and 8% in landscape.
			scoresMargin = layoutWidth * (isPortrait ? 0.05f : 0.08f);

			width = layoutWidth;
			height = maxDimension * 0.055f;
			// In portrait the game number spans the width, centered; in landscape it is
			// left-aligned, with the tabs on the right of the same row.
			x = isPortrait ? 0f : horizSpacing;
			y = bannerHeight + (isPortrait ? 0f : vertSpacing);
			setFrame(gameNumberText, x, y, width, height);
			gameNumberText.setGravity(isPortrait ? (Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL) : (Gravity.CENTER_VERTICAL | Gravity.LEFT));

			float tabsHeight = height;
			// Three equal tabs share the short dimension minus two spacings; for example a 1080
			// short side with 30 spacing gives 340 per tab.
			float tabsWidth = (minDimension - horizSpacing * 2) / 3;
			float tabsX = isPortrait ? horizSpacing : layoutWidth - horizSpacing - tabsWidth * 3;
			float tabsY = isPortrait ? y + height : bannerHeight + vertSpacing;
			setFrame(firstPlayTab, tabsX, tabsY, tabsWidth, tabsHeight);
			setFrame(bestScoreTab, tabsX + tabsWidth, tabsY, tabsWidth, tabsHeight);
			setFrame(fewestMovesTab, tabsX + tabsWidth*2, tabsY, tabsWidth, tabsHeight);
			float borderWidth = minDimension * 0.003f;
			firstPlayTab.setBorder(borderWidth, tabsColor);
			bestScoreTab.setBorder(borderWidth, tabsColor);
			bestScoreTab.setForceBorderAntiAlias(true);
			fewestMovesTab.setBorder(borderWidth, tabsColor);
			// Only the outer tabs get rounded outer sides, so the three tabs read as one segmented
			// control.
			firstPlayTab.setRounded(0, true, MWRoundedView.RoundType.LEFT_SIDE_ONLY);
			fewestMovesTab.setRounded(0, true, MWRoundedView.RoundType.RIGHT_SIDE_ONLY);

			// The time row is hidden on the moves board, which gives the score table one more
			// row's height.
			boolean showTime = (currLeaderboard != LEADERBOARD_MOVES);
			float yourScoreHeight = 0.9f * tabsHeight;
			float yourScoreY = tabsY + tabsHeight + vertSpacing;
			width = layoutWidth - horizSpacing * 2;
			float yourScoreTextWidth = width - scoresMargin * 2;
			setFrame(yourScoreBackground, horizSpacing, yourScoreY, width, yourScoreHeight);
			setFrame(scoreOrMovesLabel, horizSpacing + scoresMargin, yourScoreY, yourScoreTextWidth, yourScoreHeight);
			setFrame(scoreOrMovesText, horizSpacing + scoresMargin, yourScoreY, yourScoreTextWidth, yourScoreHeight);

			// Portrait with a show-win button stacks it above the alias and done buttons;
			// otherwise all bottom buttons share one row.
			int lastRow = isPortrait && !isArbitraryLeaderboard ? 2 : 1;
			float bottomY = layoutHeight - lastRow * (bottomButtonsHeight + vertSpacing);
			// The table fills what is left between the score row and the bottom buttons. Example
			// with the time row: bottomY 1600, yourScoreY 300, row height 90, spacing 20 gives
			// 1600 - 300 - 180 - 60 = 1060.
			float scoresHeight = bottomY - yourScoreY - (showTime ? 2 : 1) * yourScoreHeight - (showTime ? 3 : 2) * vertSpacing;
			float scoresY = yourScoreY + yourScoreHeight + vertSpacing;
			float scrollMargin = MWRoundedView.getGlobalRoundedRadius();
			setFrame(scoresBackground, horizSpacing, scoresY, width, scoresHeight);
			// The scroll view is inset by the rounded-corner radius top and bottom, keeping rows
			// inside the background's rounded corners.
			setFrame(scrollView, horizSpacing, scoresY + scrollMargin, width, scoresHeight - 2 * scrollMargin);
			float yourTimeY = scoresY + scoresHeight + vertSpacing;
			
			setFrame(yourTimeBackground, horizSpacing, yourTimeY, width, yourScoreHeight);
			setFrame(yourTimeText, horizSpacing + scoresMargin, yourTimeY, yourScoreTextWidth, yourScoreHeight);
			setFrame(bestTimeText, horizSpacing + scoresMargin, yourTimeY, yourScoreTextWidth, yourScoreHeight);

			float lastRowWidth = minDimension * 0.35f;
			float bottomMostY = bottomY;
			if (lastRow == 2) {
				bottomMostY += bottomButtonsHeight + vertSpacing;
			}

			// In portrait show-win spans the width above the row of alias and done buttons; in
			// landscape it fills the gap between them on the same row.
			width = isPortrait ? layoutWidth - horizSpacing * 2 : layoutWidth - 2 * lastRowWidth - horizSpacing * 4;
			x = (layoutWidth - width) / 2;
			setFrame(showWinButton, x, bottomY, width, bottomButtonsHeight);
			setFrame(aliasButton, horizSpacing, bottomMostY, lastRowWidth, bottomButtonsHeight);
			setFrame(doneButton, layoutWidth - horizSpacing - lastRowWidth, bottomMostY, lastRowWidth, bottomButtonsHeight);
			int horizPadding = (int)(0.075f * lastRowWidth);
			showWinButton.setPadding(horizPadding, 0, horizPadding, 0);

			float bigTextSize = yourScoreHeight * 0.6f;
			float smallTextSize = bigTextSize;

			gameNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.57f * height);
			scoreOrMovesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
			scoreOrMovesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bigTextSize);
			for (int i = 0; i < 3; i++) {
				if (badges[i] != null) {
					float badgeHeight = tabsHeight * 0.70f;
					float badgeWidth = badgeHeight;
					// For i = 1 the badge sits over the best-score tab, its right edge 1.3 badge
					// widths left of that tab's right edge.
					float badgeX = tabsX + (i + 1) * tabsWidth - badgeWidth * 1.3f; // near the tab's top right corner
					// Raised by 45% of its height so the badge overhangs the tab's top edge.
					float badgeY = tabsY - badgeHeight * 0.45f;
					setFrame(badges[i], badgeX, badgeY, badgeWidth, badgeHeight);
				}
			}

			// Set before filling the rows so later tab changes may relayout.
			initialLayoutPerformed = true;
			// Both time texts must hold their final strings before the measuring loop below.
			dispPlayerScore();
			dispLeaderboard();

			// shrink the time texts until both fit on one line
			int count = 0;
			// The first pass uses the full size; each later pass shrinks by 5%, at most ten times,
			// ending near 60% of the start. measure(0, 0) gives each text its natural
			// unconstrained width.
			do {
				if (count > 0) {
					smallTextSize *= 0.95f;
				}
				yourTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
				bestTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
				yourTimeText.measure(0, 0);
				bestTimeText.measure(0, 0);
			} while (count++ < 10 && yourTimeText.getMeasuredWidth() + bestTimeText.getMeasuredWidth() >= yourScoreTextWidth);

		} catch (Throwable t) {
			Log.e("WinGame", "Exception", t);
		}
	}

	/**
	 * Starts from the saved board, defaulting to best score. When the congratulations popup is
	 * showing and the player is ranked anywhere, the best rank wins, with ties going to first
	 * play, then best score. Example: ranks 5, 2 and 7 choose best score. Any exception falls back
	 * to best score.
	 */
	private int getInitialLeaderboard() {
		int ret = LEADERBOARD_SCORE;
		try {
			ret = Solitaire.settings.getInt("WinDealsBoardSelected", LEADERBOARD_SCORE);
			boolean fromCongrats = main.congratsPopup.isShowing();
			if (fromCongrats) {
				int firstPlayRank = getPlayerRank(firstPlays);
				int bestScoreRank = getPlayerRank(bestScores);
				int fewestMovesRank = getPlayerRank(fewestMovesScores);
				if (firstPlayRank < Integer.MAX_VALUE ||
						bestScoreRank < Integer.MAX_VALUE ||
						fewestMovesRank < Integer.MAX_VALUE) {
					dontSaveLeaderboardPref = true;
					if (firstPlayRank <= bestScoreRank && firstPlayRank <= fewestMovesRank) {
						ret = LEADERBOARD_FIRST;
					} else if (bestScoreRank <= fewestMovesRank) {
						ret = LEADERBOARD_SCORE;
					} else {
						ret = LEADERBOARD_MOVES;
					}
				}
			}
		} catch (Throwable t) {
			ret = LEADERBOARD_SCORE;
		}
		return ret;
	}

    /**
     * Does nothing when the board is unchanged. The moves board swaps the label to moves and hides
     * the time row.
     */
    private void leaderboardChanged(int newLeaderboard, boolean layoutViewsAndResetScroll) {
		if (currLeaderboard != newLeaderboard) {
        	currLeaderboard = newLeaderboard;
            try {
				if (currLeaderboard != LEADERBOARD_MOVES) {
					scoreOrMovesLabel.setText(main.getString(R.string.yourscore));
					yourTimeBackground.setVisibility(View.VISIBLE);
					yourTimeText.setVisibility(View.VISIBLE);
					bestTimeText.setVisibility(View.VISIBLE);
				} else {
					scoreOrMovesLabel.setText(main.getString(R.string.yourMoves));
					yourTimeBackground.setVisibility(View.GONE);
					yourTimeText.setVisibility(View.GONE);
					bestTimeText.setVisibility(View.GONE);
				}
				
				if (!dontSaveLeaderboardPref) {
					SharedPreferences.Editor editor = Solitaire.settings.edit();
					editor.putInt("WinDealsBoardSelected", currLeaderboard);
					editor.commit();
				} else {
					dontSaveLeaderboardPref = false;
				}
			} catch (Throwable t) {}

            // The relayout also refreshes the player row and rebuilds the table for the new board.
            if (layoutViewsAndResetScroll && initialLayoutPerformed) {
            	layoutViews();
            }
        }
    }

	/**
	 * 1-based position of the player's first matching entry, or Integer.MAX_VALUE when there is
	 * none.
	 */
	public static int getPlayerRank(List<WinDealScore> scores) {
		return getPlayerLeaderboardEntry(scores).rank;
	}

	private void dispLeaderboard() {
        try {
        	List<WinDealScore> scores;

            if (currLeaderboard == LEADERBOARD_FIRST) {
                scores = firstPlays;
            } else if (currLeaderboard == LEADERBOARD_SCORE) {
                scores = bestScores;
            } else {
            	scores = fewestMovesScores;
            }

			// The scroll view holds either the table or the no-scores text, so the previous
			// content is removed first.
			scrollView.removeAllViews();

			int margin = Math.round(scoresMargin);
			float textScoreSize = minDimension * 0.05f;
			if (scores != null && !scores.isEmpty()) {
				tableLayout.removeAllViews();
				// Tracks the smallest play time across all rows, shown as m:ss; 125 seconds
				// displays as " 2:05".
				int bestTime = Integer.MAX_VALUE;
				TextView rank, name, score;
				int rankCount = 1;
				int playerRank = -1;
				String currAlias = Solitaire.settings.getString("Alias", null);
	        	for(WinDealScore wds : scores) {
	        		TableRow row = new TableRow(main);

					rank = new TextView(main);
					rank.setText(Integer.toString(rankCount));
					rank.setTextColor(SOLITAIRE_YELLOW);
					rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScoreSize);
					row.addView(rank);
					Shared.setViewMargins(rank, -1, -1, margin, margin);
	        		
					name = new TextView(main);
					name.setTextColor(Color.WHITE);
					name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScoreSize);
					name.setSingleLine();
					name.setEllipsize(TextUtils.TruncateAt.END);
					name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					boolean isHighlightedRow = false;
					ImageView infoButton = null;
					name.setText(wds.alias);
					// A null or "." alias marks the player's own anonymous entry. It shows the
					// saved alias if one is set, otherwise the anonymous name with an info button.
					// When several rows match, the last match sets playerRank.
					if (wds.alias == null || wds.alias.equals(".")) {
						playerRank = rankCount;
						isHighlightedRow = true;
						if (currAlias != null && !currAlias.equals(".")) {
							name.setText(currAlias);
						} else {
							name.setText(main.getResources().getString(R.string.anon));
							// info button explaining the anonymous name
							infoButton = createAnonymousInfoButton(name);
						}
					} else if (currAlias != null && currAlias.equals(wds.alias)) {
						playerRank = rankCount;
						isHighlightedRow = true;
					}
					// Name and info button are wrapped in one horizontal layout so the row keeps
					// three cells.
					if (infoButton == null) {
						row.addView(name);
					} else {
						LinearLayout layout = new LinearLayout(main);
						layout.setOrientation(LinearLayout.HORIZONTAL);
						layout.addView(name);
						layout.addView(infoButton);
						row.addView(layout);
					}

					score = new TextView(main);
					// The moves board shows move counts; the other boards show scores.
					int scoreOrMoves = currLeaderboard != LEADERBOARD_MOVES ? wds.score : wds.moves; 
						score.setText(Integer.toString(scoreOrMoves));
					score.setTextColor(SOLITAIRE_YELLOW);
					score.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScoreSize);
					row.addView(score);
					Shared.setViewMargins(score, -1, -1, -1, margin);

					if (isHighlightedRow) {
						rank.setTextColor(Color.WHITE);
						name.setTextColor(Color.BLACK);
						score.setTextColor(Color.WHITE);
						row.setBackgroundColor(DAILY_CHALLENGE_ORANGE);
					}

					if (wds.playTime < bestTime) {
						bestTime = wds.playTime;
					}
					tableLayout.addView(row);

					rankCount++;
				}
				scrollView.addView(tableLayout);
				bestTimeText.setText(String.format("%s %2d:%02d", main.getString(R.string.bestTime), bestTime / 60, bestTime % 60));
				
				if (playerRank > 0) {
		        	final int finalPlayerRank = playerRank;
					final int numScores = scores.size();
					
					// Posted so it runs after layout has given real heights. It centers the
					// player's row, assuming equal row heights: rank 3 of 10 in a 1000-pixel table
					// with a 400-pixel viewport scrolls to 2.5/10*1000 - 200 = 50.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							int scrollViewHeight = scrollView.getHeight();
							int tableHeight = tableLayout.getHeight();
							scrollView.scrollTo(0, (int) ((finalPlayerRank - 0.5f) / numScores * tableHeight - scrollViewHeight / 2f));
						}
			   		});
				}
			} else {
				// With a null or empty list only this message is shown, and bestTimeText keeps its
				// previous text.
				TextView text = new TextView(main);
				text.setText(main.getString(R.string.noscores));
				text.setTextColor(Color.WHITE);
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textScoreSize);
				text.setGravity(Gravity.CENTER);
				scrollView.addView(text);
			}
        } catch (Throwable t) {
        	Log.e("WinGame", "Exception in dispLeaderboard() : ", t);
        }        
	}

	/**
	 * True when the deck's player has an entry on at least one of the three boards.
	 */
	public static boolean isPlayerOnAnyLeaderboard(Deck deck) {
		return getPlayerRank(deck.getFirstPlays()) != Integer.MAX_VALUE ||
				getPlayerRank(deck.getBestScores()) != Integer.MAX_VALUE ||
					getPlayerRank(deck.getFewestMoveScores()) != Integer.MAX_VALUE;
	}

	/**
	 * Pairs a 1-based rank with the score row it refers to.
	 */
	public static class LeaderboardEntry {
		public int rank;
		public WinDealScore wds;

		public LeaderboardEntry(int rank, WinDealScore wds) {
			this.rank = rank;
			this.wds = wds;
		}
    }

	/**
	 * Returns the first row whose alias is null, "." or equal to the saved alias. When none
	 * matches, the rank is Integer.MAX_VALUE and a fresh WinDealScore is used, so callers can read
	 * fields without a null check.
	 */
	public static LeaderboardEntry getPlayerLeaderboardEntry(List<WinDealScore> scores) {
		LeaderboardEntry entry;
		int count = 1;
		String currAlias = Solitaire.settings.getString("Alias", null);
    	for(WinDealScore wds : scores) {
    		if (wds.alias == null || wds.alias.equals(".") || wds.alias.equals(currAlias)) {
    			entry = new LeaderboardEntry(count, wds);
    			return entry;
    		}
    		count++;
    	}
    	entry = new LeaderboardEntry(Integer.MAX_VALUE, new WinDealScore());
    	return entry;
	}

    private ImageView createAnonymousInfoButton(TextView name) {
        // Sized at 1.2 times the time text's current size, so the button follows the text size
        // from the latest layout.
        int buttonDim = Math.round(yourTimeText.getTextSize() * 1.2f);

    	ImageView infoButton = new ImageView(main);
		infoButton.setImageResource(R.drawable.daily_info_button_up);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonDim, buttonDim);
		params.gravity = Gravity.CENTER_VERTICAL;
		infoButton.setLayoutParams(params);
		infoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		infoButton.setClickable(true);
		// Shared by the button and the name text. The dialog's OK closes it, and its other button
		// opens the alias setup.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(main);

				builder.setMessage(R.string.mustCreateNickname)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
						.setNegativeButton(R.string.createalias, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								main.displayAliasConfig(null);
							}
						});

				try {
					AlertDialog alert = builder.create();
					Shared.showDialog(alert);
				} catch (Throwable t) {
				}
			}
		};
		infoButton.setOnClickListener(clickListener);
		name.setClickable(true);
		name.setOnClickListener(clickListener);
		return infoButton;
	}

    /**
     * A relayout rebuilds the table, so rows matching the saved alias reflect the new name.
     */
    public void onAliasChanged() {
        layoutViews();
    }

    /**
     * A null currScore shows placeholders. On the first-play board a score that was not a first
     * play replaces the label and blanks the value. The moves board overwrites the score text with
     * the move count.
     */
    private void dispPlayerScore() {
    	try {
    		if (currScore == null) {
    			scoreOrMovesText.setText("--");
    			yourTimeText.setText(main.getString(R.string.yourTime) + " --:--");
    		} else {
    			if (currLeaderboard == LEADERBOARD_FIRST && !currScoreFirstPlay) {
    				scoreOrMovesLabel.setText(main.getString(R.string.notFirstPlay));
    				scoreOrMovesText.setText("");
    			} else {
    				scoreOrMovesText.setText(String.valueOf(currScore.score));
    			}
    			if (currLeaderboard != LEADERBOARD_MOVES) {
    				int currTime = currScore.playTime;
    				yourTimeText.setText(String.format("%s %2d:%02d", main.getString(R.string.yourTime), currTime / 60, currTime % 60));
    			} else {
    				scoreOrMovesText.setText(String.valueOf(currScore.moves));
    			}
    		}
    	} catch (Throwable t) {
    		Log.e("WinGame", "Exception in dispPlayerScore() : ", t);
    	}
    }
    
	/**
	 * While the winning flow is showing, main closes it through winGameDone; otherwise the popup
	 * simply dismisses.
	 */
	@Override
	public void onDoneClicked() {
		if (main != null && main.isWinningShowing()) {
			main.winGameDone();
		} else {
			dismiss();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();

		if (showWinButton != null) {
			showWinButton.stopFlashing();
		}
	}

}
