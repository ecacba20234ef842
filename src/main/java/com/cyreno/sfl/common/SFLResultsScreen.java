/*
 * Builds the end-of-game results popup: a header, a game-number line, a 4 x 3 grid of this-game
 * and best values with star or rank markers, an optional title, an optional leaderboard button
 * with a count badge, and cross-promo, next-deal and menu buttons. Each view is created once in
 * setupViews from data pulled from the listener, and is positioned and drawn only when layoutViews
 * sees a size change, using element names from one shared XML layout. The listener supplies all
 * content and receives every click. The next-deal button starts flashing when the show animation
 * ends and stops when the popup is removed.
 */
package com.cyreno.sfl.common;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp.Resource;

/**
 * Class to provide the common results screen for SFL games.
 * 
 */
public class SFLResultsScreen extends SFLPopupView {
    private static final String TAG = "SFLResultsScreen";

    // results layout types
    public static final String LAYOUT_DEFAULT = "Default";
    public static final String LAYOUT_SHORT = "Short";
    public static final String LAYOUT_TALL = "Tall";

    /**
     * Results grid is 3 columns x 4 rows.
     */
    public static final int RESULT_COLS = 3;
    /**
     * Row 0 holds the column headings and column 0 the row labels, so cell [0][0] is never created
     * and stays null.
     */
    public static final int RESULT_ROWS = 4;

    /**
     * Badge font size in pixels is this ratio times the indicator rect height; a 20 px tall rect
     * gives 14 px text.
     */
    private static final float BADGE_TEXT_SIZE_RATIO_OF_HEIGHT = 0.7F;
    private static final float BADGE_TEXT_PADDING_RATIO = 1.3F;

    /**
     * FLASH_CYCLE is the flash period in milliseconds; FLASH_LENGTH is the fraction of that period
     * at which the flash peaks.
     */
    private static final int FLASH_CYCLE = 1000;
    private static final float FLASH_LENGTH = 0.2F;
    /**
     * The flash colour's own alpha (230) is the strongest overlay; FlashTask scales it down from
     * there.
     */
    private static final int FLASH_COLOR = Color.argb(230, 255, 255, 255);
    /**
     * Set by startFlashing and cleared by stopFlashing; FlashTask keeps rescheduling itself only
     * while this is true.
     */
    private boolean isFlashing;

    /**
     * Static, so the XML layout is read by the first instance and reused by every later results
     * screen.
     */
    private static SFLXmlLayout xmlLayout = null;

    // Listener Interface

    public interface SFLResultsScreenListener{
        void onShowAnimationFinished();

        /**
         * Each getter here is called only while the views are being built, so later changes in the
         * listener's data do not reach a screen already built.
         */
        String getMainTextString();
        /**
         * When non-null, the array must be at least 4 x 3, because setupViews reads [row][col] for
         * every grid cell except [0][0].
         */
        String[][] getResultsStrings();
        /**
         * When non-null, it needs at least 4 entries. Index 0 is ignored; for rows 1 to 3, 0 shows
         * a star, a positive n shows the text "#n", and a negative value shows nothing.
         */
        int[] getResultsRankings();
        String getResultsLayout();      // one of LAYOUT_XXX constants
        String getResultsTitle();       // gets the main results screen title

        String getNextDealButtonString();

        void onCrossPromoButtonClicked(CrossPromoButtonData data);
        void onNextDealButtonClicked();
        void onMenuButtonClicked();

        // for leaderboard winning deals
        boolean isWinningDeal();        // true if the leaderboard button should be shown
        int getWinningDealBadgeCount(); // count of items shown in badge on leaderboard button, a number, 0 = do not show badge
        void onLeaderboardButtonClicked();  // called when leaderboard button is clicked
    }
    
    /**
     * May be null; every callback and getter call below checks it first, and the screen then shows
     * empty texts.
     */
    private SFLResultsScreenListener listener;

    // END Listener Interface
    
    private ImageView backgroundView;
    private ImageView headerView;
    private ImageView starsView;
    private ImageView starsSparkleView;
    private ImageView footerView;
    private SFLFancyTextView resultsTitleText;
    private TextView headerText;
    private TextView mainText;
    private TextView[][] resultsTextViews;      // get number of rows/columns from here
    private ImageView[] resultsStars;    // one per row, this is to display stars in leftmost column
    private SFLFancyTextView[] resultsTextRanks;        // one per row, this is to display any rank text like #1

    private ImageView leaderboardButton;
    private TextView leaderboardButtonBadge;

    private CrossPromoButtonData crossPromoButtonData;
    private ImageView crossPromoButtonBackground;
    private ImageView crossPromoButtonIcon;
    private TextView crossPromoButtonText;

    private TextView nextDealButton;
    private TextView menuButton;

    /**
     * Overwritten by the listener's layout value in setupViews; it chooses the title styling and
     * the layout name suffix used in layoutViews.
     */
    private String resultsLayout = LAYOUT_DEFAULT;
    /**
     * Becomes true when any row 1 to 3 has a positive ranking; in the short layout it picks gold
     * title styling instead of silver.
     */
    private boolean isTopTen = false;

    /**
     * setupViews must run before setSounds, because setSounds uses the buttons that setupViews
     * creates.
     */
    public SFLResultsScreen(Context context, SFLResultsScreenListener listener) {
        super(context);
        this.listener = listener;
        setupViews();
        setSounds(SFLApp.isSoundsEnabled());
    }

    /**
     * Creates every child view and fills in its text and click handlers, but gives none of them a
     * size or position; layoutViews does that later. Views are added back to front, so the
     * background comes first and the sparkle is added before the stars and drawn beneath them.
     */
    protected void setupViews() {
        if (xmlLayout == null) {
            xmlLayout = new SFLXmlLayout();
            xmlLayout.readXMLLayout(SFLApp.Resource.XML_RESULTS_SCREEN.getID());
        }

        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ScaleType.FIT_XY);
        addView(backgroundView);

        footerView = new ImageView(context);
        footerView.setScaleType(ScaleType.FIT_XY);
        addView(footerView);

        starsSparkleView = new ImageView(context);
        starsSparkleView.setScaleType(ScaleType.FIT_XY);
        addView(starsSparkleView);

        starsView = new ImageView(context);
        starsView.setScaleType(ScaleType.FIT_XY);
        addView(starsView);

        headerView = new ImageView(context);
        headerView.setScaleType(ScaleType.FIT_XY);
        addView(headerView);

        headerText = new TextView(context);
        headerText.setSingleLine();
        headerText.setText(Resource.STRING_RESULTS.getString());
        addView(headerText);

        // leaderboard button if this is a winning deal
        if (listener != null && listener.isWinningDeal()) {
            // Created only for a winning deal, so later code must allow for a null leaderboard
            // button.
            leaderboardButton = new ImageView(context);
            leaderboardButton.setScaleType(ScaleType.FIT_XY);

            leaderboardButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Passes the click on to the listener first, then removes the badge
                            // and sets it to null so that later layouts no longer size or draw it.
                            if (listener != null) {
                                listener.onLeaderboardButtonClicked();
                            }
                            // clear the badge
                            if (leaderboardButtonBadge != null) {
                                removeView(leaderboardButtonBadge);
                                leaderboardButtonBadge = null;
                            }
                        }
                    });
            addView(leaderboardButton);

            // A count of 0 or less means no badge, and the badge field stays null.
            if (listener.getWinningDealBadgeCount() > 0) {
                leaderboardButtonBadge = new TextView(context);
                leaderboardButtonBadge.setSingleLine();
                leaderboardButtonBadge.setTextColor(Color.WHITE);
                leaderboardButtonBadge.setGravity(Gravity.CENTER);
                leaderboardButtonBadge.setTypeface(Typeface.DEFAULT_BOLD);
                leaderboardButtonBadge.setIncludeFontPadding(false);
                leaderboardButtonBadge.setText(Integer.toString(listener.getWinningDealBadgeCount()));
                addView(leaderboardButtonBadge);
            }
        }
        
        mainText = new TextView(context);
        mainText.setSingleLine();
        if (listener != null) {
	        mainText.setText(listener.getMainTextString());
        }
        
        addView(mainText);

        // With no listener these stay null, which leaves the grid cells blank and adds no stars or
        // rank texts.
        String[][] resultsStrings = null;
        int[] resultsRankings = null;
        if (listener != null) {
        	resultsStrings = listener.getResultsStrings();
	        resultsRankings = listener.getResultsRankings();
	        resultsLayout = listener.getResultsLayout();
        }

        resultsTextViews = new TextView[RESULT_ROWS][RESULT_COLS];

        for (int row = 0; row < RESULT_ROWS; ++row) {
            for (int col = 0; col < RESULT_COLS; ++col) {
                // Skips the unused corner cell [0][0].
                if (row != 0 || col != 0) {
                    TextView textView = new TextView(context);
                    textView.setSingleLine();
                    if (resultsStrings != null) {
                    	textView.setText(resultsStrings[row][col]);
                    }
                    addView(textView);
                    resultsTextViews[row][col] = textView;
                }
            }
        }

        resultsStars = new ImageView[RESULT_ROWS];
        resultsTextRanks = new SFLFancyTextView[RESULT_ROWS];
        // if resultsRankings are supplied, then show stars in first column or #<rank> or no star
        if (resultsRankings != null) {
            // Row 0 is the heading row and never gets a marker, so the loop acts only on rows 1 to
            // 3.
            for (int row = 0; row < RESULT_ROWS; ++row) {
	            if (row != 0) {
                    if (resultsRankings[row] == 0) {
                        // if ranking is 0, show a star
                        ImageView imageView = new ImageView(context);
                        imageView.setScaleType(ScaleType.FIT_XY);
                        addView(imageView);
                        resultsStars[row] = imageView;
                    } else if (resultsRankings[row] > 0) {
                        // if ranking is > 0, show ranking
                        SFLFancyTextView textView = new SFLFancyTextView(context);
                        textView.setText("#" + Integer.toString(resultsRankings[row]));
                        addView(textView);
                        resultsTextRanks[row] = textView;
       					// Any positive rank makes the short layout's title gold.
       					isTopTen = true;
                    }
                }
            }
        }
        
        //
        // Now add the long/short versions
        //
        if (resultsLayout != LAYOUT_DEFAULT) {
            // The fancy title is only created when the layout is not the default, so layoutViews
            // checks it for null before use.
            resultsTitleText = new SFLFancyTextView(context);
	        if (listener != null) {
	        	resultsTitleText.setText(listener.getResultsTitle());
	        }
            addView(resultsTitleText);
        }
        
        crossPromoButtonBackground = new ImageView(context);
        crossPromoButtonBackground.setScaleType(ScaleType.FIT_XY);
        // The handler reads crossPromoButtonData when it is clicked, not when it is created, so it
        // sees the value assigned just below; the listener gets null when there is no promo.
        crossPromoButtonBackground.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	    		if (listener != null) {
	    			listener.onCrossPromoButtonClicked(crossPromoButtonData);
	    		}
            }
        });
        addView(crossPromoButtonBackground);

        // May be null. In that case no icon view is made, the text reads "tell a friend", and
        // layoutViews uses the blue button graphic.
        crossPromoButtonData = CrossPromo.instance().getCongratsButton();
        if (crossPromoButtonData != null) {
            crossPromoButtonIcon = new ImageView(context);
            crossPromoButtonIcon.setScaleType(ScaleType.FIT_XY);
			addView(crossPromoButtonIcon);
        }

        crossPromoButtonText = new TextView(context);
        if (crossPromoButtonData != null) {
            String appNameString = SFLApp.getString(crossPromoButtonData.getAppDisplayNameID());
            crossPromoButtonText.setText(Resource.STRING_CROSS_PROMO_PLAY_APP.getString(appNameString));
        } else {
            crossPromoButtonText.setText(Resource.STRING_TELL_A_FRIEND.getString());
        }
        addView(crossPromoButtonText);

        nextDealButton = new TextView(context);
        if (listener != null) {
        	nextDealButton.setText(listener.getNextDealButtonString());
        }
        nextDealButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	    		if (listener != null) {
	    			listener.onNextDealButtonClicked();
	    		}
            }
        });
        addView(nextDealButton);

        menuButton = new TextView(context);
        menuButton.setText(Resource.STRING_MENU.getString());
        // A menu click, like the back key, only notifies the listener; the popup does nothing else
        // itself.
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
	    		if (listener != null) {
	    			listener.onMenuButtonClicked();
	    		}
            }
        });
        addView(menuButton);
    }

    /**
     * The leaderboard button is the only optional view here; the other three buttons always exist
     * once setupViews has run.
     */
    public void setSounds(boolean enabled) {
        // restore our sounds effects setting
        if (leaderboardButton != null) {
            leaderboardButton.setSoundEffectsEnabled(enabled);
        }
        crossPromoButtonBackground.setSoundEffectsEnabled(enabled);
        menuButton.setSoundEffectsEnabled(enabled);
        nextDealButton.setSoundEffectsEnabled(enabled);
    }

    /**
     * Sizes, places and styles every view from the shared XML layout. Work happens only when the
     * size has changed, so a plain re-layout keeps every position and effect as they are.
     */
    @Override
    protected void layoutViews(int w, int h, boolean sizeChanged) {
        if (sizeChanged) {
            // The layout needs the new screen size before any rect or view params are read from
            // it.
            xmlLayout.updateScreenDimensions(w, h);
            // Added to the names of the size-dependent elements: "" for the default layout, "2"
            // for short and "3" for tall, so "Text_Game_Number_" becomes "Text_Game_Number_2" in
            // the short layout.
            String layoutContainerIndex = ""; // layout name suffix, blank for the default layout

            xmlLayout.setImageViewParams(backgroundView, "Img_Results_PopUp_BG_");
            xmlLayout.setImageViewParams(headerView, "Img_Results_PopUp_Header_");
            xmlLayout.setImageViewParams(footerView, "Img_Results_PopUp_Footer_");

            xmlLayout.setTextViewParams(headerText, "Text_Popup_Header_", true);

            if (resultsTitleText != null) {
                // Clears the title's earlier pre-render before its frame and layers are applied
                // again for the new size.
                resultsTitleText.clearPreRender();
            }
            // Short layout: the title frame is widened, placed, given its text attributes and then
            // styled gold or silver depending on isTopTen.
            if (resultsLayout == LAYOUT_SHORT) {
                layoutContainerIndex = "2";
                Rect textFrame = xmlLayout.getRect("Text_Short_");
                Shared.insetRectByPercent(textFrame, -0.5F); // extend the textFrame for the fancy pants
                Shared.setAbsParams(resultsTitleText, textFrame);
                xmlLayout.setTextAttributes(resultsTitleText, "Text_Short_");
                if (isTopTen) { // this will trigger Gold Fancy Pants text
                    applyGoldFancyPantsText(resultsTitleText);
                } else {        // this will trigger silver Fancy Pants
                    applySilverFancyPantsText(resultsTitleText);
                }
            } else if (resultsLayout == LAYOUT_TALL) {
                // The tall layout always uses gold styling, whatever the rankings are.
                layoutContainerIndex = "3";
                Rect textFrame = xmlLayout.getRect("Text_Tall_");
                Shared.insetRectByPercent(textFrame, -0.5F); // extend the textFrame for the fancy pants
                Shared.setAbsParams(resultsTitleText, textFrame);
                xmlLayout.setTextAttributes(resultsTitleText, "Text_Tall_");
                applyGoldFancyPantsText(resultsTitleText);
            }
            // else is default layout, no need to apply fancy pants
            
            xmlLayout.setViewParams(starsView, "Img_Results_PopUp_Star_" + layoutContainerIndex);
            // The view's position comes from the suffixed name, but the drawable always uses the
            // unsuffixed name, so every layout shows the same star image.
            starsView.setImageDrawable(SFLFancyPants.getDrawable("Img_Results_PopUp_Star_", 
            								       				 isPortrait, 
            								       				 starsView));

            xmlLayout.setViewParams(starsSparkleView, "Img_Results_PopUp_Star_Sparkle_" + layoutContainerIndex);
            starsSparkleView.setImageDrawable(SFLFancyPants.getDrawable("Img_Results_PopUp_Star_Sparkle_", 
            								       				   		isPortrait, 
            								       				   		starsView));

            xmlLayout.setTextViewParams(mainText, "Text_Game_Number_" + layoutContainerIndex, true);

            // Cells are mapped one by one: row 0 holds the this and best headings, and rows 1 to 3
            // hold score, time and moves with their label, this-game value and best value.
            xmlLayout.setTextViewParams(resultsTextViews[0][1], "Text_This_", true);
            xmlLayout.setTextViewParams(resultsTextViews[0][2], "Text_Best_", true);
            xmlLayout.setTextViewParams(resultsTextViews[1][0], "Text_Score_", true);
            xmlLayout.setTextViewParams(resultsTextViews[1][1], "Text_This_Score_Value_", true);
            xmlLayout.setTextViewParams(resultsTextViews[1][2], "Text_Best_Score_Value_", true);
            xmlLayout.setTextViewParams(resultsTextViews[2][0], "Text_Time_", true);
            xmlLayout.setTextViewParams(resultsTextViews[2][1], "Text_This_Time_Value_", true);
            xmlLayout.setTextViewParams(resultsTextViews[2][2], "Text_Best_Time_Value_", true);
            xmlLayout.setTextViewParams(resultsTextViews[3][0], "Text_Moves_", true);
            xmlLayout.setTextViewParams(resultsTextViews[3][1], "Text_This_Moves_Value_", true);
            xmlLayout.setTextViewParams(resultsTextViews[3][2], "Text_Best_Moves_Value_", true);

            // Only rows that got a star in setupViews are laid out. Rows 2 and 3 use suffixed
            // position names but share the row 1 drawable.
            if (resultsStars[1] != null) {
            	xmlLayout.setViewParams(resultsStars[1], "Img_Global_Star_Small_White_");
            	resultsStars[1].setImageDrawable(SFLFancyPants.getDrawable("Img_Global_Star_Small_White_", isPortrait, resultsStars[1]));
			}
            if (resultsStars[2] != null) {
            	xmlLayout.setViewParams(resultsStars[2], "Img_Global_Star_Small_White_2");
            	resultsStars[2].setImageDrawable(SFLFancyPants.getDrawable("Img_Global_Star_Small_White_", isPortrait, resultsStars[2]));
			}
            if (resultsStars[3] != null) {
            	xmlLayout.setViewParams(resultsStars[3], "Img_Global_Star_Small_White_3");
            	resultsStars[3].setImageDrawable(SFLFancyPants.getDrawable("Img_Global_Star_Small_White_", isPortrait, resultsStars[3]));
			}
                
           if (resultsTextRanks[1] != null) {
				// The rank texts get the same gold styling as a tall title. By the convention
				// noted at the cross-promo text below, the last two flags mean styled text and
				// keep the current color.
				xmlLayout.setTextViewParams(resultsTextRanks[1], "Text_Score_Best_", true, false);
				applyGoldFancyPantsText(resultsTextRanks[1]);
			}
            if (resultsTextRanks[2] != null) {
				xmlLayout.setTextViewParams(resultsTextRanks[2], "Text_Time_Best_", true, false);
				applyGoldFancyPantsText(resultsTextRanks[2]);
			}
            if (resultsTextRanks[3] != null) {
				xmlLayout.setTextViewParams(resultsTextRanks[3], "Text_Moves_Best_", true, false);
				applyGoldFancyPantsText(resultsTextRanks[3]);
			}

			xmlLayout.setButtonParams(menuButton, "Container_btn_1_", "Btn_Global_Blue_", "Text_Btn_");
            xmlLayout.setButtonParams(nextDealButton, "Container_btn_2_", "Btn_Global_Green_", "Text_Btn_2");

            xmlLayout.setViewParams(crossPromoButtonBackground, "Btn_Results_Crosspromo_BG_");
            // With no promo data the background falls back to the blue button graphic, and the
            // text uses the unsuffixed element name.
            String imageName = crossPromoButtonData == null ? "btn_global_blue_" : "Btn_Results_Crosspromo_BG_";
            crossPromoButtonBackground.setImageDrawable(
            		SFLFancyPants.getButtonDrawables(crossPromoButtonBackground, 
            										 imageName, 
            										 isPortrait,
            										 false));
            xmlLayout.setTextViewParams(crossPromoButtonText, 
					"Text_Btn_CrossPromo_" + ( crossPromoButtonData == null ? "" : "2"),
					false,              	 	// don't fancy pants
					false);						// don't set color
            // stretch the text vertically to the button bounds
			Rect textBounds = Shared.getAbsParamsRect(crossPromoButtonText);
			Rect bgRect =Shared.getAbsParamsRect(crossPromoButtonBackground);
			textBounds.top = bgRect.top;
			textBounds.bottom = bgRect.bottom;
			Shared.setAbsParams(crossPromoButtonText, textBounds);
            
            // Starts a fresh endless rotation, one full turn every 60000 ms, starting from angle
            // 0.
            rotateImageAnim(starsSparkleView, 60000, 0);        // rotate once per minute
            
            if (crossPromoButtonIcon != null) {
                // The icon exists only when promo data was found, so crossPromoButtonData is
                // non-null here.
                xmlLayout.setViewParams(crossPromoButtonIcon, "OMIT_Btn_Results_Crosspromo_");
                crossPromoButtonIcon.setImageDrawable(
                         SFLFancyPants.getDrawable(crossPromoButtonData.getButtonGraphicFancyString(), 
									   			   isPortrait, 
									   			   crossPromoButtonIcon));
            }

			if (leaderboardButton != null) {
	            xmlLayout.setViewParams(leaderboardButton, "omit_btn_");
	            leaderboardButton.setImageDrawable(
	            		SFLFancyPants.getButtonDrawables(leaderboardButton, 
	            				 "btn_results_header_leader_", 
	            				 isPortrait));
        	}

        	// The badge is sized from the indicator rect and pinned to the top-right corner of the
        	// leaderboard button. This relies on the leaderboard button having been placed just
        	// above.
        	if (leaderboardButtonBadge != null) {
	            Rect badgeRect = xmlLayout.getRect("Img_Global_Indicator_");

        		Rect buttonBadgeRect = Shared.getAbsParamsRect(leaderboardButton);
        		String text = leaderboardButtonBadge.getText().toString();
        		leaderboardButtonBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeRect.height() * BADGE_TEXT_SIZE_RATIO_OF_HEIGHT);

	            // Height is 1.2 times the indicator height and the width is never less than the
	            // height. With a 20 px rect, badgeHeight is 24; a 10 px wide text gives round(13)
	            // = 13, so the width is 24, a circle, while a 30 px text gives 39 and a wider
	            // pill.
	            int badgeHeight = (int) (badgeRect.height() * 1.2F);
        		float textWidth = leaderboardButtonBadge.getPaint().measureText(text);
	            int badgeWidth = Math.max(Math.round(textWidth * BADGE_TEXT_PADDING_RATIO), badgeHeight);
	            // The x position is the button's right edge minus the badge width, so the badge
	            // grows leftward as the count gets longer.
	            setAbsParams(leaderboardButtonBadge, buttonBadgeRect.right - badgeWidth, buttonBadgeRect.top, badgeWidth, badgeHeight);
	            leaderboardButtonBadge.setBackgroundDrawable(
	                    SFLFancyPants.getDrawable("img_global_indicator_",
	                            				  isPortrait,
	                            				  leaderboardButtonBadge));
        	}
		}
    } // end layoutViews

    /**
     * Flashing starts only after the show animation, so the next-deal button stays steady while
     * the popup appears.
     */
    @Override
    protected void onShowAnimationFinished() {
        if (listener != null) {
            listener.onShowAnimationFinished();
        }
        startFlashing();
    }

    /**
     * Ends the flash loop and clears any tint left on the button when the popup goes away.
     */
    @Override
    protected void onRemovePopupViewFinished() {
        stopFlashing();
    }
    
    /**
     * The back key acts like the menu button, and returning true reports that the press was
     * handled.
     */
    @Override
    protected boolean onBackPressed() {
        if (listener != null) {
            listener.onMenuButtonClicked();
        }
        return true;
    }

    /**
     * Runs on the view's message queue and reposts itself every 15 ms. It stops rescheduling as
     * soon as flashing is off or the view is not shown.
     */
    private Runnable FlashTask = new Runnable() {
        public void run() {
            if (isFlashing && isShown()) {
                // Progress is the position within the current 1000 ms cycle, from 0 to just under
                // 1, taken from the wall clock so that each frame follows real time.
                float progress = (System.currentTimeMillis() % FLASH_CYCLE) / (float) FLASH_CYCLE;

                // peaks at FLASH_LENGTH into the cycle, off after twice that
                progress = (progress > 0.4f) ? 0.0f : 1.0f - Math.abs(FLASH_LENGTH - progress)
                        * (1 / FLASH_LENGTH);
                try {
                    // The overlay alpha is progress times 230. For a cycle position of 0.1, 1 -
                    // |0.2 - 0.1| * 5 = 0.5, which gives alpha 115; 0.2 gives the full 230;
                    // anything after 0.4 gives 0. The catch absorbs failures such as a button with
                    // no background yet.
                    nextDealButton.getBackground().setColorFilter(
                            Shared.getColorWithAlpha(FLASH_COLOR, (int) (progress * Color.alpha(FLASH_COLOR))),
                            PorterDuff.Mode.SRC_ATOP);
                    nextDealButton.invalidate();
                } catch (Throwable e) {
                    // do nothing
                }

                postDelayed(FlashTask, 15);
            }
        }
    };

    /**
     * The guard keeps a second call from posting a second copy of the task, which would double the
     * update rate.
     */
    public void startFlashing() {
        if (!isFlashing) {
            isFlashing = true;
            post(FlashTask);
        }
    }

    /**
     * The tint is cleared before the flag drops, so the button never keeps a half-faded overlay.
     */
    public void stopFlashing() {
    	clearColorFilter();
        isFlashing = false;
    }

    /**
     * Failures such as a missing background are ignored, so this can be called before layout.
     */
    public void clearColorFilter() {
        try {
            nextDealButton.getBackground().clearColorFilter();
            nextDealButton.invalidate();
        } catch (Throwable e) {
            // do nothing
        }
    }

    // Gold Fancy Pants
    private void applyGoldFancyPantsText(SFLFancyTextView fancyTextView){
        // Adds seven layers in this order and then pre-renders them. It is called after the view's
        // frame and text attributes are set in layoutViews.
        fancyTextView.addLayer(Color.parseColor("#271906"), 70, 0, Color.parseColor("#271906"), 0, .08f);
        fancyTextView.addLayer(Color.parseColor("#994e00"), 70, 0, Color.parseColor("#994e00"), 0, 0f);
        fancyTextView.addLayer(Color.parseColor("#673400"), 28, 0, 0, 0, .01f);
        fancyTextView.addLayer(Color.parseColor("#fffcf1"), 14, 0, Color.parseColor("#fffcf1"), 0, -.02f);
        fancyTextView.addLayer(0, 0, 0, Color.parseColor("#eabf37"), 0, 0);
        fancyTextView.addLayer(Color.parseColor("#efe23f"), 14, 0, 0, 0, 0);
        fancyTextView.addLayer(Color.parseColor("#fcfb9b"), 3.5f, 0, 0, 0, 0);
        fancyTextView.preRender();
    }
    
    // Silver Fancy Pants
    private void applySilverFancyPantsText(SFLFancyTextView fancyTextView){
        // Adds nine layers in this order and then pre-renders them; it is used only for the short
        // layout's title when no row is ranked.
        fancyTextView.addLayer(Color.parseColor("#0f2e44"), 50, 0, Color.parseColor("#0f2e44"), 0, .088f);
        fancyTextView.addLayer(Color.parseColor("#153e5b"), 50, 0, Color.parseColor("#153e5b"), 0, .056f);
        fancyTextView.addLayer(Color.parseColor("#3c72a5"), 50, 0, Color.parseColor("#3c72a5"), 0, .014f);
        fancyTextView.addLayer(Color.parseColor("#d8d8fe"), 50, 0, Color.parseColor("#d8d8fe"), 0, -.006f);
        fancyTextView.addLayer(Color.parseColor("#0a1c40"), 50, 0, Color.parseColor("#0a1c40"), 0, .004f);
        fancyTextView.addLayer(Color.parseColor("#061127"), 25, 0, 0, 0, .012f);
        fancyTextView.addLayer(Color.parseColor("#6e7278"), 13, 0, 0, 0, .006f);
        fancyTextView.addLayer(0, 0, 0, Color.parseColor("#eff4ef"), 0, 0);
        fancyTextView.addLayer(Color.parseColor("#c1c6cd"), 8, 0, 0, 0, 0);
        fancyTextView.preRender();
    }

    // Continuous rotation Animator
    private void rotateImageAnim(ImageView imageView, long animTime, long currentPlayTime) {
        // Each call builds and starts a new animator that turns the view through a full 360
        // degrees at constant speed and repeats forever. currentPlayTime sets how far into the
        // first turn it starts.
        ObjectAnimator anim = ObjectAnimator.ofFloat(imageView, "rotation", 0f,360.f);
        anim.setDuration(animTime);
        anim.setCurrentPlayTime(currentPlayTime);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.start();
    }
}
