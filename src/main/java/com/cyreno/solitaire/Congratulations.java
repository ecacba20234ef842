/*
 * Shows the end-of-game congratulations popup over the main view and lays it out by hand for the
 * current screen. showCongrats inflates the layout into a full-screen PopupWindow, looks up its
 * widgets, fills in this game's and the best score, time and moves, wires the buttons, starts a
 * dim fade on Solitaire.congratsDim and then calls updatePopup. updatePopup computes a capped box
 * from Solitaire.width and Solitaire.height and places every child with absolute frames given as
 * fractions of that box, picking portrait or landscape and daily or normal art. A cross-promo
 * button, when one is offered, takes the tell-a-friend slot and slides its icon up with a
 * self-reposting runnable. Any failure while showing or laying out stops the fade and dismisses,
 * and every close resets the dim and brings the toolbar back after 500 ms.
 */
package com.cyreno.solitaire;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoButtonData;
import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DayArchive;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;

/**
 * Holds the popup and every widget reference from showCongrats until dismiss; popupWindow is
 * non-null exactly while the popup is up, which is what isShowing reports.
 */
@SuppressWarnings("deprecation")
public class Congratulations implements PopupWindow.OnDismissListener {
    /**
     * Same value as the platform's LayoutParams.WRAP_CONTENT; passed to setFrame so a view sizes
     * itself in that dimension, and Math.round in the float overload keeps it at -2.
     */
    private static final int WRAP_CONTENT = -2;

    /**
     * Largest long-to-short side ratio allowed; updatePopup shortens the long side to meet it,
     * e.g. a 2400x1080 landscape box has ratio 2.22, so width becomes 1080*1.5 = 1620.
     */
    private static final float ASPECT_LANDSCAPE = 1.5f;
    private static final float ASPECT_PORTRAIT = 1.4f;
    /**
     * The longest side of the box is held to 4.5*160 = 720 dp; see the scaling step in
     * updatePopup.
     */
    private static final float MAX_WIDTH_OR_HEIGHT_INCHES = 4.5f;
	/**
	 * Used in doAnimationFrame as the fraction of the icon height moved per 16.67 ms of elapsed
	 * time, e.g. 5% of a 140 px icon is 7 px per frame.
	 */
	private static final float ANIM_SPEED_FACTOR = 0.05f;	// Adjust for an appropriate animation speed.
	/**
	 * Gates only the about-deal button's flashing; the new-deal button is started and stopped
	 * without this check.
	 */
	private static final int FLASH_MIN_API_LEVEL = 16; // Api level of the flash functionality
	
	private Context context;
    /**
     * Pixels per dp, dpi/160; e.g. 320 dpi gives 2.0, so 100 dp is 200 px.
     */
    private float density;

    /**
     * Set only for a winner deal that placed on the leaderboard; updatePopup shows the badge while
     * it is true, and the about-deal click clears it one second after tapping.
     */
    private boolean showAboutBadge;
    
    /**
     * Fade step built in the instance initializer; each run raises alpha by 5 until 150, and it is
     * removed from handler on every failure and on dismiss.
     */
    private Runnable DimTask;
    private int alpha;
    
    /**
     * Created anew on each showCongrats, just before the fade is posted; it is null until the
     * first show gets that far, so every use is null-checked.
     */
    private Handler handler;

    private boolean isDaily;
    /**
     * Read only while isDaily is true, where it picks the jeweled or the plain crown.
     */
    private boolean isTodaysDeal;
    /**
     * Chooses the solved message, the column headers and whether the about-deal button is live.
     */
    private boolean playingAWinner;
    
    /**
     * Background bitmaps are cached per orientation and per daily/normal art at the exact box
     * size, and rebuilt only when the size no longer matches.
     */
    private Bitmap landscapeBg;
    private Bitmap portraitBg;

    private Bitmap landscapeDailyBg;
    private Bitmap portraitDailyBg;

    /**
     * Non-null while the popup is up; dismiss nulls it so later calls to dismiss or updatePopup do
     * nothing.
     */
    private PopupWindow popupWindow;

    private ImageView bgImage;
    private ImageView header1;
    private ImageView header2;

    private TextView congratsText;
    private TextView solvedText;
    private TextView winDetailsText;

    private TableLayout congratsTable;
    /**
     * Table text size in dp, set in updatePopup before setupTable uses it; also the size argument
     * given to Shared.shrinkTextToFit for the button labels.
     */
    private float tableTextSize;
    
    private TextView tellFriends;
    private MWRoundedView tellFriendsButton;
    private ImageView aboutDealBadge;
    private TextView aboutDeal;
    private MWRoundedView aboutDealButton;
    
    private MWRoundedView doneButton;
    private MWRoundedView newDealButton;
    
    private TextView congratsYouText;
    private TextView congratsScoreText;
    private TextView winScoreText;
    private TextView bestScoreText;
    private TextView congratsTimeText;
    private TextView winTimeText;
    private TextView bestTimeText;
    private TextView congratsBestText;
    private TextView congratsMovesText;
    private TextView winMovesText;
    private TextView bestMovesText;
    
    /**
     * Portrait means strictly taller than wide, so a square box is laid out as landscape.
     */
    private boolean isPortrait;
    /**
     * Size in pixels of the popup box after the aspect and size caps, not of the screen.
     */
    private int width;
    private int height;
    
    // Cross Promo
    private boolean crossPromoInitialized = false;
    /**
     * Static, set true by each showCongrats and cleared by doAnimationFrame once the icon reaches
     * the top; layoutCrossPromoButton starts the icon hidden and schedules the slide only while it
     * is true.
     */
    private static boolean animateCrossPromoButton = false;
    /**
     * Uptime in ms of the last animation frame; reset to 0 before the first frame, so that frame's
     * large delta is clamped to 2.
     */
    private long lastAnimFrameTime;
    /**
     * Button data from CrossPromo; null means no promo is offered or setupCrossPromoButton could
     * not build its views, and updatePopup then hides the promo button.
     */
    private CrossPromoButtonData crossPromoButtonData;
    private AbsoluteLayout crossPromoButton;
    private AbsoluteLayout crossPromoClipLayout;
    private ImageView crossPromoButtonView;
    private ImageView crossPromoIconView;
    private TextView crossPromoText;
    private ImageView crossPromoTabView;
    
    /**
     * Only stores the context and derives density; no views exist until showCongrats.
     */
    public Congratulations(Context parent, int dpi) {
        context = parent;
    	density = (float)dpi / 160.0f;
    }

    /**
     * Posts on Solitaire.mwview and checks it again when the runnable runs, because the view can
     * be gone by then.
     */
    public void showToolbarAfterDelay(int delay) {
    	if (Solitaire.mwview != null) {
    		Solitaire.mwview.postDelayed(new Runnable() {
    			public void run() {
    				if (Solitaire.mwview != null) {
    					Solitaire.mwview.showToolbar(true);
    				}
    			}
    		}, delay);
    	}
    }
    
    /**
     * Order matters: the popup and setupContent must come before any text is set, texts are set
     * before updatePopup so measuring sees the final strings, and the new-deal flash starts after
     * updatePopup because that is where the button's visibility is decided. Time values are
     * seconds shown as mm:ss.
     */
    public void showCongrats(int score, int bestScore, int time, int bestTime, int moves, int bestMoves, Deck deck, String winText, boolean placedLeaderboard) {
        // Per-show state is reset here so a repeat show starts with no badge, rebuilds the promo
        // once and replays its slide.
        showAboutBadge = false;
		crossPromoInitialized = false;
		animateCrossPromoButton = true;
		
    	try {

    		LayoutInflater inflater = (LayoutInflater)Solitaire.appInstance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The false argument makes the popup not focusable.
            popupWindow = new PopupWindow(inflater.inflate(R.layout.congratulations, null, false), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);

            popupWindow.setOnDismissListener(this);
     		popupWindow.setBackgroundDrawable(new BitmapDrawable()); 
     		popupWindow.setAnimationStyle(R.style.AnimationPopup);

     		popupWindow.showAtLocation((View) Solitaire.appInstance.findViewById(R.id.main_view), Gravity.CENTER, 0, 0);

            
            // pull out the widgets from our layout file
            setupContent();
             
     		winDetailsText.setText(winText);
            // For daily deals the archive entry for the deal's date decides whether the jeweled
            // crown is shown.
            isDaily = deck.isPlayingDailyChallenge();

            if (isDaily) {
                DayArchive dayArchive = DailyChallengeArchive.instance().getDayArchive(deck.getDailyChallengeDate());
                isTodaysDeal = dayArchive.wonOnFirstDayAvailable;
            }
            playingAWinner = deck.playingAWinner;
            
            // Winner deals get the numbered solved message and You/Best headers; any other deal
            // gets This deal/Your best.
            if (playingAWinner) {
                int message = isDaily ? R.string.yousolveddaily : R.string.yousolvedwinning;
                solvedText.setText(Solitaire.appInstance.getString(message, deck.getDisplayGid()));
                congratsYouText.setText(R.string.you);
                congratsBestText.setText(R.string.best);

                // The leaderboard result matters only for winner deals: it turns on the badge and
                // the button flashing.
                if (placedLeaderboard) {
                    showAboutBadge = true;
                    startFlashingWinningButton();
                }
            } else {
            	String draw;
            	if(deck.drawThree)
            		draw = "3";
            	else
            		draw = "1";
            	// When the draw number was changed, the random-deal message leaves out 1 or 3.
            	if (Solitaire.mwview != null && Solitaire.mwview.wasDrawNumberChanged()) {
            		//If picking a Random Solitaire game, and the Draw Number changed, don't say either 1 or 3 card...
            		solvedText.setText(Solitaire.appInstance.getString(R.string.yousolvedrandomnodrawnum));
            	} else {
            		solvedText.setText(Solitaire.appInstance.getString(R.string.yousolvedrandom, draw));
            	}
            	congratsYouText.setText(R.string.this_deal);
            	congratsBestText.setText(R.string.your_best);
            }
            
            if(playingAWinner) {
                // Shared by the button and its label: cancels the pending game-finished message,
                // opens the winning screen, and one second later stops the flashing and hides the
                // badge for good.
                OnClickListener aboutDealListener = new OnClickListener() {
                    public void onClick(View v) {
                    	if (Solitaire.mwview != null) {
                    		Solitaire.mwview.cancelGameFinishedMessage();
                    	}
                    	Solitaire.appInstance.winning();
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
								public void run() {
									stopFlashingWinningButton();
                                    if (aboutDealBadge != null) {
                                        aboutDealBadge.setVisibility(View.GONE);
                                    }
                                    showAboutBadge = false;
								}
							}, 1000);
                        }
                    }
                };
                aboutDealButton.setOnClickListener(aboutDealListener);
                aboutDeal.setOnClickListener(aboutDealListener);
            } else {
                // Non-winner deals hide both views, though updatePopup still gives them frames.
                aboutDealButton.setVisibility(View.INVISIBLE);
                aboutDeal.setVisibility(View.INVISIBLE);
            }
            winScoreText.setText(String.valueOf(score));
            bestScoreText.setText(String.valueOf(bestScore));   
            // Seconds are split into minutes and seconds, e.g. 125 gives "02:05" and 3725 gives
            // "62:05", since minutes are not capped at 59.
            winTimeText.setText(String.valueOf(String.format("%02d:%02d", time / 60, time % 60)));
            bestTimeText.setText(String.valueOf(String.format("%02d:%02d", bestTime / 60, bestTime % 60)));
            winMovesText.setText(String.valueOf(moves));
            bestMovesText.setText(String.valueOf(bestMoves));        

            // The dim starts fully clear and is brought in front before the fade; at 5 per step up
            // to 150 that is 30 runs about 15 ms apart, roughly half a second.
            handler = new Handler();
            alpha = 0;
            Solitaire.congratsDim.getBackground().setAlpha(alpha);
            Solitaire.congratsDim.bringToFront();
            handler.post(DimTask);
            
            updatePopup();
            
            // Runs after updatePopup because that call hides the new-deal button for the daily
            // challenge.
            if (isNewDealButtonShowing()) {
               	newDealButton.startFlashing();
            }
            
            Solitaire.logEvent("CongratsShown", true);
            
			// crossPromoInitialized is only true when updatePopup found promo data, so this logs
			// which app was shown.
			if (crossPromoInitialized && crossPromoButtonData != null && crossPromoButtonData.getAppNameKey() != null) {
				String appName = crossPromoButtonData.getAppNameKey();
				Solitaire.logEvent("CPCongratsShown", "appName", appName, true);                
			}
			
		} catch (Throwable e) {
			// On any failure the fade is stopped and the popup is closed; closing fires onDismiss,
			// which clears the dim.
			Log.i("Congratulations", "Congrats-THROWABLE: ", e);
			if (handler != null) {
				try { handler.removeCallbacks(DimTask); } catch (Throwable e2) {};
			}
			try { dismiss(); } catch (Throwable e2) {};
		}
     }

    /**
     * Called by the PopupWindow whenever it closes, including through dismiss: the dim is cleared
     * at once, a running fade is stopped so it cannot darken again, and the toolbar returns after
     * 500 ms. Exceptions are swallowed.
     */
    public void onDismiss() {
    	try {
	        Solitaire.congratsDim.getBackground().setAlpha(0);
	        Solitaire.congratsDim.invalidate();
	        
	    	if (handler != null) {
	    		handler.removeCallbacks(DimTask);
	    	}
	    	
	    	showToolbarAfterDelay(500);
    	} catch (Throwable e) {
    	}
    }

    /**
     * Pixels to dp, e.g. 1440 px at density 2 is 720 dp; convertToPixel is the reverse, rounded to
     * whole pixels.
     */
    private float convertToDp(float pixel) {
        return pixel / density;
    }

    private int convertToPixel(float dp) {
        return Math.round(dp * density);
    }
    
    /**
     * Needs popupWindow already created; every widget comes from its content view, and the button
     * listeners are attached as soon as those buttons are found.
     */
    private void setupContent() {
        // pull out the widgets from our layout file
        bgImage = (ImageView)popupWindow.getContentView().findViewById(R.id.congratsImage);
        header1 = (ImageView)popupWindow.getContentView().findViewById(R.id.congratsHeader1);
        header2 = (ImageView)popupWindow.getContentView().findViewById(R.id.congratsHeader2);
        congratsText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsText);
        solvedText = (TextView)popupWindow.getContentView().findViewById(R.id.solvedNumText);
        winDetailsText = (TextView)popupWindow.getContentView().findViewById(R.id.winDetailsText);
        congratsTable = (TableLayout)popupWindow.getContentView().findViewById(R.id.congratsTable);
        tellFriends = (TextView)popupWindow.getContentView().findViewById(R.id.tellFriends);        
        tellFriendsButton = (MWRoundedView)popupWindow.getContentView().findViewById(R.id.tellFriendsButton);        
        crossPromoButton = (AbsoluteLayout)popupWindow.getContentView().findViewById(R.id.crossPromoButton);
        aboutDeal = (TextView)popupWindow.getContentView().findViewById(R.id.aboutDeal);
        aboutDealButton = (MWRoundedView)popupWindow.getContentView().findViewById(R.id.aboutDealButton);
        aboutDealBadge = (ImageView)popupWindow.getContentView().findViewById(R.id.aboutDealBadge);
        doneButton = (MWRoundedView)popupWindow.getContentView().findViewById(R.id.congratsDone);
        newDealButton = (MWRoundedView)popupWindow.getContentView().findViewById(R.id.congratsNewDeal);
        setButtonListeners();

        congratsYouText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsYouText);
        congratsBestText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsBestText);
        
        congratsScoreText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsScoreText);
        winScoreText = (TextView)popupWindow.getContentView().findViewById(R.id.winScore);
        bestScoreText = (TextView)popupWindow.getContentView().findViewById(R.id.bestScore);
        
        congratsTimeText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsTimeText);
        winTimeText = (TextView)popupWindow.getContentView().findViewById(R.id.winTime);
        bestTimeText = (TextView)popupWindow.getContentView().findViewById(R.id.bestTime);
        
        congratsMovesText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsMovesText);
        winMovesText = (TextView)popupWindow.getContentView().findViewById(R.id.winMoves);
        bestMovesText = (TextView)popupWindow.getContentView().findViewById(R.id.bestMoves);
    }

    
    /**
     * Done closes the popup (the toolbar comes back as it closes) and ends the win flow, New Deal
     * closes it and opens the deal menu, and tell-a-friend offers the tell-a-friend e-mail.
     */
    private void setButtonListeners() {
        doneButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The popup is closed before the app is told the win flow is over.
                dismiss();
                Solitaire.appInstance.onWinGameFlowFinished();
            }
        });
        newDealButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (Solitaire.mwview != null) {
                    Solitaire.mwview.cancelGameFinishedMessage();
                }
                // Cancels the pending game-finished message, closes the popup, then starts a new
                // deal.
                dismiss();
                Solitaire.appInstance.play();
            }
        });
        OnClickListener tellFriendListener = new OnClickListener() {
            public void onClick(View v) {
                // If the tell-a-friend activity cannot be started, the tap does nothing.
                try { context.startActivity(FriendPrompter.getTellFriendIntent(context)); } catch (Throwable t) {}
            }
        };
        tellFriendsButton.setOnClickListener(tellFriendListener);
        tellFriends.setOnClickListener(tellFriendListener);
    }

    /**
     * The caller must have measured tv at maxTextSize first; the loop cuts the size by 5% and
     * remeasures until the natural width fits, e.g. 20 dp measuring 110 px against 100 px goes to
     * 19, then 18.05 and so on. Text that already fits is left alone.
     */
    private void resizeText(TextView tv, int allowedWidth, float maxTextSize) {
        // Shrink the text to fit its allotted size
        float shrinkSize = maxTextSize;
        while (tv.getMeasuredWidth() > allowedWidth){
            shrinkSize *= 0.95;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, shrinkSize);
            // A zero spec is UNSPECIFIED, so this measures the unwrapped width of the text.
            tv.measure(0, 0);
        }
    }
    
    /**
     * Gives every table cell tableTextSize, colours the header cells yellow, and pads the "this
     * game" column left and right by 3% of the smaller box side, e.g. 21 px for a 1000x700 box, to
     * keep the columns apart.
     */
    private void setupTable() {
        int padding = Math.round(Math.min(width, height) * 0.03f);
        
        congratsYouText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
        congratsYouText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);
        congratsYouText.setPadding(padding, 0, padding, 0);
        
        congratsBestText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
        congratsBestText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);

        congratsScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
        congratsScoreText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);

        winScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
        winScoreText.setPadding(padding, 0, padding, 0);
        
        bestScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);

        congratsTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
        congratsTimeText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);
        
        winTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
        winTimeText.setPadding(padding, 0, padding, 0);
        
        bestTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);

        congratsMovesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
        congratsMovesText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);

        winMovesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
        winMovesText.setPadding(padding, 0, padding, 0);
        
        bestMovesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
    }

    /**
     * Does nothing without a popup. It caps the box, then places the background, header art,
     * texts, table, bottom-row buttons, promo, badge and Done/New Deal in that order, each from
     * fractions of width and height. Any failure stops the fade and dismisses.
     */
    public void updatePopup() {
        if (popupWindow != null) {
            try
            {
                width = Solitaire.width;
                height = Solitaire.height;
                
                isPortrait = width < height;

                // Force a maximum aspect ratio
                if (isPortrait) {
                    if (((float)height / (float)width) > ASPECT_PORTRAIT) {
                        height = (int) (width * ASPECT_PORTRAIT);
                    }
                } else {
                    if (((float)width / (float)height) > ASPECT_LANDSCAPE) {
                        width = (int) (height * ASPECT_LANDSCAPE);
                    }                    
                }
           
                // Reduce the dimensions if they exceed the ideal size
                int longest = Math.max(width, height);
                // Example: a 1620x960 box at density 2 has a longest side of 810 dp, over 720, so
                // scalar = 1440/1620 = 0.889 and the box becomes 1440x853; the int fields are
                // truncated after scaling.
                float longestInches = convertToDp(longest);
                if (longestInches > (MAX_WIDTH_OR_HEIGHT_INCHES * 160.0f)) {
                    float scalar = convertToPixel(MAX_WIDTH_OR_HEIGHT_INCHES * 160f) / (float)longest;
                    width *= scalar;
                    height *= scalar;
                }
                // The content view must already have FrameLayout params; they are sized to the box
                // and centered.
                FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams)popupWindow.getContentView().getLayoutParams();
                lps.width = width;
                lps.height = height;
                lps.gravity = Gravity.CENTER;

                // Box size in dp, the base for the text sizes below.
                float widthInches = convertToDp(width);
                float heightInches = convertToDp(height);
                
                setBackgroundImage();
                
                // The background starts borderSize below the top, leaving room for the header art,
                // and its frame height runs it down to the bottom of the box.
                float borderSize = height * (isPortrait ? 0.06f : 0.1f);
                setFrame(bgImage, 0, borderSize, width, height - borderSize);

                // **** Setup the ornate around the header text
                
                if(isPortrait) {
                    header1.setImageResource(isDaily ? R.drawable.congrats_ornate_daily_p : R.drawable.congrats_ornate_normal_p);
                } else {
                    header1.setImageResource(isDaily ? R.drawable.congrats_ornate_daily_l : R.drawable.congrats_ornate_normal_l);
                }
                header1.setScaleType(ScaleType.FIT_XY);
                
                // header1XStart is passed as the y coordinate; the x margin centers the art, e.g.
                // landscape 1440x960 gives width 1224, margin 108, y 24 and height 211.
                float header1XBuffer = width * (isPortrait ? 1.0f : 0.85f);
                float header1YBuffer = height * (isPortrait ? 0.13f : 0.22f);
                float header1XStart = height * (isPortrait ? 0.06f : 0.025f);
                if(isDaily) {
                    header1XBuffer = width * (isPortrait ? 1.0f : 0.82f);
                    header1YBuffer = height * (isPortrait ? 0.17f : 0.22f);
                    header1XStart = height * (isPortrait ? 0.08f : 0.025f);
                }

                float header1Xmargin = (width - header1XBuffer) / 2f;
				setFrame(header1, header1Xmargin, header1XStart, header1XBuffer, header1YBuffer);
                
                
                // **** Setup the header art
                
                if(!isDaily) {
                    header2.setImageResource(R.drawable.congrats_stars);
                } else {
                    header2.setImageResource(isTodaysDeal ? R.drawable.congrats_crown_jeweled : R.drawable.congrats_crown_plain);
                }

                // The stars or crown span the full width at the top, 18-24% of the height tall.
                int header2Height = Math.round(height * (isPortrait ? 0.18f : 0.24f));
                if(isDaily) {
                    header2Height = Math.round(height * (isPortrait ? 0.20f : 0.24f));
                }
                
				setFrame(header2, 0, 0, width, header2Height);

                
                // **** Setup the Congrats Text
                
                int maxTextWidth = (int)(width * (isPortrait ? 0.8d : 0.6d));

                // Use bold, yellow text
                congratsText.setTypeface(null, Typeface.BOLD);
                congratsText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);

                // Choose a base size on the larger or longer dimension
                float baseSize = Math.max(widthInches, heightInches);
                float congratsTextSize = baseSize * 0.08f;
                congratsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, congratsTextSize);
                congratsText.measure(0, 0);

                // Shrink the text to fit its allotted size
                resizeText(congratsText, maxTextWidth, congratsTextSize);
                
                float congratsTextY = isPortrait ? 0.2f : 0.235f;
                if(isDaily) {
                    congratsTextY = isPortrait ? 0.24f : 0.235f;
                }
                
                setFrame(congratsText, 0, Math.round(height * congratsTextY), width, WRAP_CONTENT);

                
                // **** Setup the Win Details Text

                if (winDetailsText.length() == 0) {
                    winDetailsText.setText(R.string.youwon);
                }
                winDetailsText.setGravity(Gravity.CENTER);
                winDetailsText.setTextColor(Color.WHITE);
                winDetailsText.bringToFront();
                
                float winDetailsTextY = isPortrait ? 0.33f : 0.385f;
                if(isDaily) {
                    winDetailsTextY = isPortrait ? 0.345f : 0.385f;
                }
                
                setFrame(winDetailsText, 0, Math.round(height * winDetailsTextY), width, WRAP_CONTENT);

                // These two text sizes scale with the height only, e.g. 480 dp tall gives 20.6 dp
                // and 24 dp.
                float winDetailsTextSize = heightInches * 0.043f;
                winDetailsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, winDetailsTextSize);
                winDetailsText.measure(0, 0);

                // Shrink the text to fit its allotted size
                resizeText(winDetailsText, maxTextWidth, winDetailsTextSize);

                
                // **** Setup the Solved Text
                
                solvedText.setTypeface(null, Typeface.BOLD);
                solvedText.setTextColor(Color.WHITE);

				// The solved text sits a fixed gap below the top of the win-details text, not
				// below its bottom.
				float solvedTextStartY = winDetailsTextY * height;
				float distanceToY = height * (isPortrait ? 0.045f : 0.05f);
				    
				setFrame(solvedText, 0, solvedTextStartY + distanceToY, width, WRAP_CONTENT);

                float solvedTextSize = heightInches * 0.05f;
                solvedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, solvedTextSize);
                solvedText.measure(0, 0);

                // Shrink the text to fit its allotted size
                resizeText(solvedText, maxTextWidth, solvedTextSize);    
              
                
                // **** Setup the Table
                
                // Choose a base size on the larger or longer dimension
                baseSize = Math.max(widthInches, heightInches);
                // E.g. a 720 dp landscape box gives 720*0.029 = 20.88 dp.
                tableTextSize = baseSize * (isPortrait ? 0.031f : 0.029f);
                
                setupTable();
                
                // Measuring first is needed for the centering x below.
                congratsTable.measure(0, 0);
                // Center the table horizontally
                float x = (width - congratsTable.getMeasuredWidth()) / 2f;
                int y = Math.round(height * (isPortrait ? 0.46f : 0.54f));
                setFrame(congratsTable, x, y, WRAP_CONTENT, WRAP_CONTENT);

                
                // **** Setup the Bottom Row Buttons
                float bottomRowY = (isPortrait ? 0.63f : 0.565f);
                float buttonSize = (isPortrait ? 0.10f : 0.15f);
                
                // Height of the square bottom-row buttons, e.g. 15% of 960 = 144 px in landscape.
                float bottomRowPixelHeight = height * buttonSize;
                
                // **** Setup TellFriends or CrossPromo Button
                float tellFriendsBtnWidth = bottomRowPixelHeight;
                
                float tellFriendsY = height * bottomRowY;
                
                float tellFriendsX = width * (isPortrait ? 0.21f : 0.125f);
                if(isDaily) {
                    tellFriendsX = width * (isPortrait ? 0.21f : 0.155f);
                }

                // Create Tell a Friends Button
                tellFriendsButton.setImages(R.drawable.congrats_tellafriend_up,
                		R.drawable.congrats_tellafriend_down);
                tellFriendsButton.setKeepImageAspectRatio(true);
                
                // Find where the text belongs
                float maxTextWidthPercent = (isPortrait ? 2.5f : 1.8f);
                if(isDaily) {
                    maxTextWidthPercent = 2f;
                }
                // Labels may be wider than their buttons: 2.5x in portrait, 1.8x in landscape, 2x
                // for daily.
                float tellFriendsMaxTextWidth = tellFriendsBtnWidth * maxTextWidthPercent;
                
                setFrame(tellFriendsButton, tellFriendsX, tellFriendsY, tellFriendsBtnWidth, tellFriendsBtnWidth);
                			
                tellFriends.setSingleLine();
                tellFriends.setTextColor(Color.WHITE);

                float minTextSize = tableTextSize;
                Shared.shrinkTextToFit(TypedValue.COMPLEX_UNIT_DIP, minTextSize, tellFriendsMaxTextWidth * 0.98f, new TextView[]{tellFriends});
                
                // Label centered under its button and starting 85% of the way down it, e.g. button
                // x 180 and width 144 with a 259 px label gives x 122.5.
                setFrame(tellFriends, (tellFriendsX + (tellFriendsBtnWidth / 2f) - tellFriendsMaxTextWidth / 2f), 
                		tellFriendsY + 0.85f * bottomRowPixelHeight, tellFriendsMaxTextWidth, bottomRowPixelHeight * 0.4f);
 
                // Art is set only for winner deals; other deals keep the button invisible.
                if(playingAWinner) {
                    if(isDaily) {
                    	aboutDealButton.setImages(R.drawable.congrats_leaderboards_up,
                    			R.drawable.congrats_leaderboards_down);
                    } else {
                    	aboutDealButton.setImages(R.drawable.congrats_winning_button_up,
                    			R.drawable.congrats_winning_button_down);
                    	aboutDealButton.setImageZoom(-.2f);
                    }
                }
               
                aboutDealButton.setKeepImageAspectRatio(true);
                
                float aboutDealBtnX = width * (isPortrait ? 0.645f : 0.775f);
                if(isDaily) {
                    aboutDealBtnX = width * (isPortrait ? 0.645f : 0.745f);
                }
                
				setFrame(aboutDealButton, aboutDealBtnX, tellFriendsY, tellFriendsBtnWidth, tellFriendsBtnWidth);

                aboutDeal.setSingleLine();
                aboutDeal.setText(isDaily ? R.string.leaderboards : R.string.menu_winning);
                aboutDeal.setTextColor(Color.WHITE);
               
                Shared.shrinkTextToFit(TypedValue.COMPLEX_UNIT_DIP, minTextSize, tellFriendsMaxTextWidth * 0.98f, new TextView[]{aboutDeal});

				setFrame(aboutDeal, (aboutDealBtnX + (tellFriendsBtnWidth / 2f) - tellFriendsMaxTextWidth / 2f), tellFriendsY
						+ (0.85f * bottomRowPixelHeight), tellFriendsMaxTextWidth, bottomRowPixelHeight * 0.4f);

                // Cross Promo Button 
                if(!crossPromoInitialized) {
                	crossPromoButtonData = CrossPromo.instance().getCongratsButton();
                }
        		if(crossPromoButtonData != null) {
        			if(!crossPromoInitialized){
        				crossPromoInitialized = true;
        				setupCrossPromoButton();
        				crossPromoButton.setClickable(true);
        				// Tapping the promo cancels the pending game-finished message before
        				// launching.
        				crossPromoButton.setOnClickListener(new View.OnClickListener() {
        					public void onClick(View view) {
        						if (Solitaire.mwview != null) {
        							Solitaire.mwview.cancelGameFinishedMessage();
        						}
        						crossPromoButtonData.launch();
        					}
        				});
        			}
      
        		}
        		// Checked again because setupCrossPromoButton clears the data if it cannot build
        		// the views.
        		if(crossPromoButtonData != null) {
        			// The promo takes the tell-a-friend slot and hides it; normal landscape moves
        			// it a little left, and its height argument adds the label's text size in
        			// pixels to the button size.
        			float crossPromoX = tellFriendsX;
        			if(!SFLApp.isPlayingDailyChallenge() && !isPortrait) {
        				crossPromoX = width * 0.105f;
        			}
        				
        			layoutCrossPromoButton(crossPromoX, tellFriendsY, tellFriendsBtnWidth + tellFriends.getTextSize());
					crossPromoButton.setVisibility(View.VISIBLE);
					tellFriendsButton.setVisibility(View.GONE);
					tellFriends.setVisibility(View.GONE);

					
				} else {
					crossPromoButton.setVisibility(View.GONE);
				}
                
                // The badge overlaps the top-right corner of the about-deal button, e.g. row
                // height 144 gives a 74 px badge, 62.9 px in from the button's right edge and 9.6
                // px above it.
                if (showAboutBadge) {
                	aboutDealBadge.setVisibility (View.VISIBLE);
                	int badgeSize =  (int) (bottomRowPixelHeight * 0.52);
					setFrame(aboutDealBadge, (aboutDealBtnX + bottomRowPixelHeight
							- badgeSize * 0.85f), tellFriendsY - (badgeSize * 0.13f), badgeSize, badgeSize);
				} else {
					aboutDealBadge.setVisibility (View.GONE);
				}

                // Set the bottom buttons
                doneButton.setRounded(Math.min(width, height) * 0.02f, false);
                doneButton.setBackgroundColors(DailyStyleScreen.DONE_BUTTON_BLUE, Color.WHITE);
                doneButton.setTextColors(Color.WHITE,  DailyStyleScreen.DONE_BUTTON_BLUE, 0);
                
                // Example: smaller side 960 gives a 288x115.2 Done button; normal play uses a 57.6
                // px gap, so Done starts at (1440-57.6)/2-288 = 403.2 and New Deal at 748.8, both
                // 57.6 px apart around the center.
                float doneButtonWidth = Math.min(width, height) * 0.3f;
                float doneButtonHeight = doneButtonWidth * 0.4f;
                float doneButtonMargin = (width - doneButtonWidth) / 2.0f;

				float doneButtonStart = height * (isPortrait ? 0.81f : 0.78f);

				// If not daily, place the Done button left of center to make
				// room for the New Deal button
				float buttonBuffer = doneButtonWidth * 0.2f;
				// This check and the one below use SFLApp.isPlayingDailyChallenge, not isDaily;
				// during the daily challenge Done stays centered and New Deal is hidden.
				if (!SFLApp.isPlayingDailyChallenge()) {
					doneButtonMargin = ((width - buttonBuffer) / 2.0f) - doneButtonWidth;
				}

				setFrame(doneButton, doneButtonMargin, doneButtonStart, doneButtonWidth, doneButtonHeight);

                newDealButton.setRounded(Math.min(width, height) * 0.02f, false);
                newDealButton.setBackgroundColors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);
                newDealButton.setTextColors(Color.WHITE,  MessageBox.GREEN_BUTTON_COLOR, 0);

				float newDealButtonMargin = (width + buttonBuffer) / 2.0f;
				setFrame(newDealButton, newDealButtonMargin, doneButtonStart, doneButtonWidth, doneButtonHeight);

				if (SFLApp.isPlayingDailyChallenge()) {
					newDealButton.setVisibility(View.GONE);
					doneButton.setTextSizePercentage(0.6f);
				} else {
					newDealButton.setVisibility(View.VISIBLE);
					Shared.shrinkTextToFit(Typeface.NORMAL, doneButtonHeight * 0.6f, doneButtonWidth * 0.9f, new TextView[] { doneButton, newDealButton });
				}

                // Called last so it sees every frame set above.
                Shared.updatePopupWindow(popupWindow);
            }
            catch(Throwable e)
            {
            	Log.i("Congratulations", "Exception", e);
                if (handler != null) {
                    handler.removeCallbacks(DimTask);
                }
                dismiss();
            }
        }
    }

    /**
     * Each orientation has a normal and a daily bitmap, and only the one in use is rebuilt when
     * its size differs from the box. If rendering fails the popup is closed rather than shown
     * without a background.
     */
    private void setBackgroundImage() {
        try {
            if (isPortrait) {
                if (!isDaily && ((portraitBg == null) || (portraitBg.getWidth() != width) || (portraitBg.getHeight() != height))) {
                    portraitBg = bitmapFromName("congrats_shield_normal_p", width, height);
                } else if (isDaily && ((portraitDailyBg == null) || (portraitDailyBg.getWidth() != width) || (portraitDailyBg.getHeight() != height))) {
                    portraitDailyBg = bitmapFromName("congrats_shield_daily_p", width, height);
                }
                
                bgImage.setImageBitmap(isDaily ? portraitDailyBg : portraitBg);
            } else {
                if (!isDaily && ((landscapeBg == null) || (landscapeBg.getWidth() != width) || (landscapeBg.getHeight() != height))){
                    landscapeBg = bitmapFromName("congrats_shield_normal_l", width, height);
                } else if (isDaily && ((landscapeDailyBg == null) || (landscapeDailyBg.getWidth() != width) || (landscapeDailyBg.getHeight() != height))) {
                    landscapeDailyBg = bitmapFromName("congrats_shield_daily_l", width, height);
                }
                
                bgImage.setImageBitmap(isDaily ? landscapeDailyBg : landscapeBg);
            }
        } catch (Throwable e) {
            // Abort if the background can't be created
            Log.d("Congratulations", "Failed to set background image");
            if (handler != null) {
                handler.removeCallbacks(DimTask);
            }
            dismiss();
        }
    }
    
    /**
     * Stacks the button art, a clip layout holding the app icon, the tab and the name inside
     * crossPromoButton, in that order, so later views draw on top. Since the icon sits inside the
     * clip layout, it is cut off below clipHeight while it slides up. On failure the views are
     * removed and the data nulled so updatePopup hides the button.
     */
    private void setupCrossPromoButton() {
		try {
			Resources resources = context.getResources();

			crossPromoClipLayout = new AbsoluteLayout(context);
			crossPromoClipLayout.setVisibility(View.VISIBLE);

			crossPromoButtonView = new ImageView(context);
			crossPromoButtonView.setImageDrawable(resources.getDrawable(R.drawable.cross_promo_congrats_button));

			crossPromoIconView = new ImageView(context);
			crossPromoIconView.setImageDrawable(crossPromoButtonData.getButtonGraphic().getDrawable());

			crossPromoTabView = new ImageView(context);
			crossPromoTabView.setImageDrawable(resources.getDrawable(R.drawable.cross_promo_congrats_button_tab));
			crossPromoTabView.setScaleType(ScaleType.FIT_XY);
			
			crossPromoText = new TextView(context);
			crossPromoText.setText(crossPromoButtonData.getAppDisplayNameID());
			crossPromoText.setTextColor(Color.WHITE);
			crossPromoText.setSingleLine(true);
			crossPromoText.setGravity(Gravity.CENTER_HORIZONTAL);

			crossPromoClipLayout.addView(crossPromoIconView);
			crossPromoButton.addView(crossPromoButtonView);
			crossPromoButton.addView(crossPromoClipLayout);
			crossPromoButton.addView(crossPromoTabView);
			crossPromoButton.addView(crossPromoText);
		} catch (Throwable e) {
			Log.i("Congratulations", "Cross promo button setup failed", e);
			if (crossPromoButton != null) {
				crossPromoButton.removeAllViews();
			}
			crossPromoButtonData = null;
		}
    }
    
    /**
     * Every size comes from tafButtonHeight by fixed ratios, e.g. 150 gives content 206.4x150,
     * icon 143.5, button bar 94.9 tall at y 55.1, tab 172x26.1 at y 65.6, and clip height 90.7.
     */
    public void layoutCrossPromoButton(float x, float y, float tafButtonHeight) {
		float contentHeight = tafButtonHeight * 1.0f;
		float contentWidth = contentHeight * 1.37582f;

		float iconWidthHeight = contentWidth * 0.6954f;
		// While animating, the icon starts a full icon height down, below the clip, so it is
		// hidden until the slide starts.
		float iconY = animateCrossPromoButton ? iconWidthHeight : 0;

		float buttonHeight = contentWidth * 0.45972f;
		float buttonY = contentHeight - buttonHeight;
		
		float tabWidth = contentWidth * 0.8333f;
		float tabHeight = buttonHeight * 0.2752f;
		float tabY = buttonY + buttonHeight * 0.110f;

		float clipHeight = tabY + tabHeight - 1;
		
		float textSize = buttonHeight * 0.39433f;
		float textViewWidth = contentWidth * 0.88608f;
		
		Shared.shrinkTextToFit(Typeface.NORMAL, textSize, textViewWidth * 0.95f, new TextView[] { crossPromoText });
		// Reads back the size Shared.shrinkTextToFit left, in pixels; the text view is 1.5 lines
		// tall and centered on a point 46.6% down the button bar.
		textSize = crossPromoText.getTextSize();
		float textViewHeight = textSize * 1.5f;
		float textY = buttonY + 0.46631f * buttonHeight - textSize * 0.5f - (textViewHeight - textSize) * 0.5f;
		
		crossPromoText.setShadowLayer(0.75f * density, 1.25f * density, 1.25f * density, Color.BLACK);

		setFrame(crossPromoButton, x, y, contentWidth, contentHeight);

		setFrame(crossPromoClipLayout, (contentWidth - iconWidthHeight) * 0.5f, 0, iconWidthHeight, clipHeight);
		setFrame(crossPromoButtonView, 0, buttonY, contentWidth, buttonHeight);
		setFrame(crossPromoIconView, 0, iconY, iconWidthHeight, iconWidthHeight);
		setFrame(crossPromoTabView, (contentWidth - tabWidth) * 0.5f, tabY, tabWidth, tabHeight);
		setFrame(crossPromoText, (contentWidth - textViewWidth) * 0.5f, textY, textViewWidth, textViewHeight);
		
		// Any pending frame is removed first so relaying out never runs two animation chains; the
		// slide starts after 1.5 s.
		if (animateCrossPromoButton) {
			lastAnimFrameTime = 0;
			crossPromoIconView.removeCallbacks(CrossPromoAnimationRunnable);
			crossPromoIconView.postDelayed(CrossPromoAnimationRunnable, 1500);
		}
	}

    /**
     * Kept as one instance so removeCallbacks can find it.
     */
    private Runnable CrossPromoAnimationRunnable = new Runnable() {
		public void run() {
			doAnimationFrame();
		}
	};

	/**
	 * Moves the icon up by 5% of its height for each 16.67 ms elapsed, clamped to two frames, e.g.
	 * a 143 px icon moves about 7 px per frame and reaches the top in about 20 frames. At the top
	 * it snaps to 0 and clears the flag; otherwise it reposts itself 15 ms later.
	 */
	private void doAnimationFrame() {
		if (animateCrossPromoButton) {
			AbsoluteLayout.LayoutParams contentParams = (AbsoluteLayout.LayoutParams) crossPromoIconView.getLayoutParams();
			int destY = 0;
			int currY = contentParams.y;

			long currTime = SystemClock.uptimeMillis();
			float timeDelta = (currTime - lastAnimFrameTime) / 16.6667f;
			timeDelta = Math.min(timeDelta, 2);

			currY += Math.round(ANIM_SPEED_FACTOR * -1 * timeDelta * (float) contentParams.height);

			if (currY <= destY) {
				currY = destY;
				animateCrossPromoButton = false;
			} else {
				// Post a message to move again.
				lastAnimFrameTime = SystemClock.uptimeMillis();
				crossPromoIconView.postDelayed(CrossPromoAnimationRunnable, 15);
			}
			contentParams.y = currY;
			crossPromoIconView.setLayoutParams(contentParams);
		}
	}

    /**
     * Stops both flashes before closing; PopupWindow calls onDismiss as it closes, and nulling the
     * field makes repeat calls no-ops.
     */
    public void dismiss() {
        if (popupWindow != null) {
        	stopFlashingWinningButton();
        	stopFlashingNewDealButton();
            popupWindow.dismiss();
    		popupWindow = null;
        }
    }
    
    /**
     * Resolves the drawable by name at run time and stretches it into a w x h ARGB_8888 bitmap, 4
     * bytes per pixel, e.g. about 5.5 MB at 1440x960. An unknown name makes getDrawable throw,
     * which setBackgroundImage catches.
     */
    private Bitmap bitmapFromName(String name, int w, int h) {
        int id = context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
        Drawable drawable = context.getResources().getDrawable(id);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the drawable into the left half, then mirrors the canvas with x' = w - x so the second
     * draw fills the right half reversed, e.g. for w 100 the left edge maps to 100 and x 50 stays
     * at 50.
     */
    private Bitmap mirrorBitmapFromName(String name, int w, int h) {
        int id = context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
        Drawable drawable = context.getResources().getDrawable(id);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w / 2, h);
        drawable.draw(canvas);
        Matrix mirror = new Matrix();
        mirror.setScale(-1, 1);
        mirror.postTranslate((w / 2) + (w / 2), 0);
        canvas.setMatrix(mirror);

        drawable.draw(canvas);
        return bitmap;
    }

    {
        // Instance initializers run before the constructor body, so DimTask exists before any
        // show; 30 steps of 5 take alpha from 0 to 150.
        DimTask = new Runnable() {
            public void run() {
                alpha += 5;
                Solitaire.congratsDim.getBackground().setAlpha(alpha);
                Solitaire.congratsDim.invalidate();
                if (alpha < 150) {
                    handler.postDelayed(DimTask, 15);
                } else {
                    handler.removeCallbacks(DimTask);
                }
            }
        };
    }
    public boolean isShowing() {
        return popupWindow != null;
    }
    
    /**
     * Reflects the visibility updatePopup set, so it is false during the daily challenge and when
     * no popup has been laid out.
     */
    public boolean isNewDealButtonShowing() {
    	return (newDealButton != null && newDealButton.getVisibility() == View.VISIBLE);
    }
    
    public void stopFlashingNewDealButton() {
    	if (isNewDealButtonShowing()) {
        	newDealButton.stopFlashing();    		
    	}
    }
    
    private void stopFlashingWinningButton() {
		// The null check covers calls made before setupContent has run.
		if (Build.VERSION.SDK_INT >= FLASH_MIN_API_LEVEL && aboutDealButton != null) {
			aboutDealButton.stopFlashing();
		}
    }
    
	public void startFlashingWinningButton() {
		// Only winner deals flash, on SDK 16 and up, with a 1000 and 0.2 argument and white
		// colour.
		if (playingAWinner && Build.VERSION.SDK_INT >= FLASH_MIN_API_LEVEL && aboutDealButton != null) {
			aboutDealButton.startFlashing(1000, 0.2f, Color.WHITE);
		}
	}
    
    /**
     * The params only take effect under an AbsoluteLayout parent; null views are skipped.
     */
    protected void setFrame(View v, int x, int y, int width, int height) {
        if (v != null) {
        	v.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
 		}
	}
    /**
     * Rounds each float to the nearest pixel.
     */
    protected void setFrame(View v, float x, float y, float width, float height) {
        setFrame(v, Math.round(x), Math.round(y), Math.round(width), Math.round(height));
    }
}
