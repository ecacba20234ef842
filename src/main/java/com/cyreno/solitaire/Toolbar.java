/*
 * A bottom toolbar drawn as a scaled background bitmap. It sizes itself from the screen in dp and
 * places image buttons with text labels into a shared AbsoluteLayout at absolute coordinates. The
 * constructor works out the bar height, the button size, the drawable suffix and the label size.
 * setupButtons then builds buttons whose clicks go to the ToolbarListener, and setSize lays them
 * out in numbered slots counted from the left or right edge, mirrored when mwview is not
 * right-handed. Showing and hiding slide the whole parent layout with a Handler-posted runnable. A
 * second runnable tints the play or auto-complete button in timed flashes.
 */
package com.cyreno.solitaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.DeviceLanguage;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;

/**
 * Only the background bitmap is painted by this View; the buttons, labels and badges are its
 * siblings in the same parent layout, not children.
 */
public class Toolbar extends View {
	private final Paint paint = new Paint();
	/**
	 * Set by showToolbar and hideToolbar as soon as they start, even while an animation is still
	 * running; toggle reads it.
	 */
	public boolean visible;
	private float density;
	/**
	 * True unless both the screen width and the toolbar height passed in exceed 240 px. When true,
	 * labels are never attached and the winning badge is never made visible.
	 */
	private boolean smallScreen;
	private boolean sounds;
	private MWView mwview;
	private int width;
	/**
	 * A two-entry bitmap cache kept by switchBackground; sw/sh and bw/bh record the width and
	 * screenHeight each bitmap was rendered for.
	 */
	private Bitmap savedBackground;
	private Bitmap background;
	private ViewGroup layout;
	/**
	 * Suffix appended to drawable names to pick the 30, 45, 64 or 100 image set for the computed
	 * button size.
	 */
	private String resString;
	private ImageButton settings, undo, hints, play, winning, daily, complete, gaming;
	private ImageView winningBadge, crossPromoBadge;
	private ImageView settingsBadge;
	private boolean isGoogleButtonGray;

	private TextView settingsText, undoText, hintsText, playText, winningText, dailyText, completeText, gamingText;

	/**
	 * Slide-animation state: locY steps by direction pixels toward destY, and inMotion blocks show
	 * and hide until the slide ends.
	 */
	private int direction, locY, destY, screenHeight;
	private boolean inMotion;
	private Handler handler;
	private ToolbarListener listener;
	private Context context;
	private int height;
	private int buttonWidth;
	private int bottomOffset;
	private float ts;

	/**
	 * Same value as ViewGroup.LayoutParams.WRAP_CONTENT, used for label heights.
	 */
	private final static int WRAP_CONTENT = -2;

	private int buttonHeight;
	/**
	 * Static, so every new Toolbar overwrites it for all instances; it is the unit for most gaps
	 * and paddings.
	 */
	private static int yOffset;

	/**
	 * Slot indices that depend on whether a gaming button exists; setupButtons sets them and
	 * setSize reads them.
	 */
	private static int playButtonPosition;
	private static int winningOrDailyButtonPosition;

	private int sw, sh, bw, bh;

	public boolean crossPromoBadgeShown;
	public boolean settingsBadgeShown;

	/**
	 * Static flags reset by each constructor; FlashTask reads autoCompleteShown to decide which
	 * button to flash.
	 */
	public static boolean autoCompleteShown;
	public static boolean winningShown;
	public static boolean dailyShown;

	private Handler animHandler;
	private boolean playFlashing;
	/**
	 * One flash cycle is 1000 ms. The tint rises over the first 20% and falls over the next 20%,
	 * at most 230 of 255 alpha.
	 */
	private final static int FLASH_CYCLE = 1000;
	private final static float FLASH_LENGTH = 0.2f;
	private final static int FLASH_OPACITY = 230;

	public Toolbar(Context context, ViewGroup layout, int toolbarHeight, int screenWidth, ToolbarListener listener, MWView mwview, int dpi){
		super(context);
		this.context = context;
		this.layout  = layout;
		this.width = screenWidth;
		this.listener = listener;
		this.mwview = mwview;

		autoCompleteShown = false;
		winningShown = false;
		dailyShown = false;

		density = dpi/160.0f;

		// Example: a 240 px wide screen fails the strict > 240 test, so it counts as small even if
		// its height is large.
		if((screenWidth > 240) && (toolbarHeight > 240)){
			smallScreen = false;
		} else {
			smallScreen = true;
		}

		// Control Size of toolbar
		float dpWidth;
		float dpHeight;
		// In portrait, 13% of the width and 10% of the height are used; in landscape, the reverse.
		// Example: at dpi 320 (density 2) on 720x1280 px, that is 46.8 and 64 dp, giving an
		// average of 55.4 dp and a height of round(110.8) = 111 px.
		if (screenWidth < toolbarHeight) {
			dpWidth = 0.13f * convertToDp(screenWidth);
			dpHeight = 0.1f * convertToDp(toolbarHeight);
		} else {
			dpWidth = 0.1f * convertToDp(screenWidth);
			dpHeight = 0.13f * convertToDp(toolbarHeight);
		}
		float avg = Math.min(((dpWidth + dpHeight) / 2), 70);
		avg = Math.max(avg, smallScreen ? 44 : 50);
		this.height = convertToPixel(avg);

		float pcntButtonHeight;
		// Continuing the example: the button is 0.6 × 55.4 = 33.24 dp, which is 66 px, and yOffset
		// is round(6.648) = 7 px.
		if (!smallScreen) {
			pcntButtonHeight = 0.6f * avg;
			yOffset = convertToPixel(0.06f * avg);
		} else {
			pcntButtonHeight = 0.8f * avg;
			yOffset = convertToPixel(0.1f * avg);
		}

		buttonWidth = this.convertToPixel(pcntButtonHeight);
        buttonHeight = buttonWidth;

		// These thresholds are compared in pixels, so the 66 px example button picks the "100"
		// image set.
		if(buttonHeight <= 30){
			resString = "30"; //RES_30x30
		} else if (buttonHeight <= 45){
            resString = "45"; //RES_45x45
        } else if (buttonHeight <= 64) {
            resString = "64"; //RES_64x64
        } else {
            resString = "100"; //RES_100x100
        }

        // Label size in dp; the example gives 0.23 × 55.4 ≈ 12.7. resizeText may shrink it later.
        ts = 0.23f * avg;

		// Top of the labels, just below the buttons. Example: 66 + 28/3 = 66 + 9 = 75 in integer
		// division.
		bottomOffset = buttonHeight + (yOffset*4/3);

		if (DeviceLanguage.isJapanese()) {
			ts -= 2;
		}

		// Adding this view before the buttons puts it first in the child order, so the buttons
		// draw above the background.
		layout.addView(this, new AbsoluteLayout.LayoutParams(screenWidth, this.height, 0,0));

		setupButtons();
		// screenHeight stays 0 until a later setSize supplies the real height.
		setSize(screenWidth, 0);		
	}

	public int getToolbarHeight(){
		return this.height;
	}
	
	private float convertToDp(float pixelValue){
		return (pixelValue / density);
	}

	private int convertToPixel(float dp){
		float px = (density * dp);
		return Math.round(px);
	}

    /**
     * Only the settings label is measured. Its size shrinks 5% per step, up to 10 steps (about 61%
     * of the start), until it fits maxSize. Every other label then gets the same ts. Because ts is
     * a field, the shrink carries over to later calls and never grows back.
     */
    private void resizeText(int maxSize){
        settingsText.measure(0, 0);
        int i = 0;

        while ((i < 10) && (settingsText.getMeasuredWidth() > maxSize)) {
        	ts /= 1.05;
            settingsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        	settingsText.measure(0, 0);
            i++;
        }
        undoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        playText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        winningText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        dailyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        hintsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        if (complete != null)
        	completeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        if (gaming != null) {
            gamingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        }
    }

	/**
	 * Both buttons and labels get the flag because both have click listeners. complete and gaming
	 * may not exist yet.
	 */
	public void setSounds(boolean isOn){
			sounds = isOn;
			settings.setSoundEffectsEnabled(sounds);
			undo.setSoundEffectsEnabled(sounds);
			play.setSoundEffectsEnabled(sounds);
			winning.setSoundEffectsEnabled(sounds);
			daily.setSoundEffectsEnabled(sounds);
			hints.setSoundEffectsEnabled(sounds);

			settingsText.setSoundEffectsEnabled(sounds);
			undoText.setSoundEffectsEnabled(sounds);
			playText.setSoundEffectsEnabled(sounds);
			winningText.setSoundEffectsEnabled(sounds);
			dailyText.setSoundEffectsEnabled(sounds);
			hintsText.setSoundEffectsEnabled(sounds);
			
			if (complete != null) {
				complete.setSoundEffectsEnabled(sounds);
				completeText.setSoundEffectsEnabled(sounds);
			}
			
			if (gaming != null) {
				gaming.setSoundEffectsEnabled(sounds);
				gamingText.setSoundEffectsEnabled(sounds);
			}
			
	}
	
	/**
	 * Buttons are created in the order settings, hints, undo, play, gaming, winning, daily. The
	 * winning and daily buttons are built but not attached; showWinningButton and showDailyButton
	 * attach them. The gaming branch decides the slots: with a gaming button at left slot 1, play
	 * moves to slot 2 and winning or daily to slot 3.
	 */
	private void setupButtons(){

		OnClickListener onClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.settings();
			}
		};

		settings = initToolbarButton("settingstool", onClickListener, true);
		settingsText = initToolbarButtonText(R.string.menu_settings, onClickListener, true);

		onClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.hints();

            	// Tapping a toolbar action closes the cross promo tray if one exists.
            	if(Solitaire.mwview!=null && Solitaire.mwview.getCrossPromoTray()!=null){
                	MWView.hideCrossPromoTray();
         	   }
            }
		};
		hints = initToolbarButton("hinttool", onClickListener, true);
		hintsText = initToolbarButtonText(R.string.menu_hints, onClickListener, true);

		onClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.undo();

            	if(Solitaire.mwview!=null && Solitaire.mwview.getCrossPromoTray()!=null){
                	MWView.hideCrossPromoTray();
         	   }
            }
		};
		undo = initToolbarButton("undotool", onClickListener, true);
		undoText = initToolbarButtonText(R.string.menu_undo, onClickListener, true);

		onClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.play();

            	if(Solitaire.mwview!=null && Solitaire.mwview.getCrossPromoTray()!=null){
                	MWView.hideCrossPromoTray();
         	   }
            }
		};
		play = initToolbarButton("playtool", onClickListener, true);
		playText = initToolbarButtonText(R.string.menu_play, onClickListener, true);

		// Gaming button: cross promo tray if enabled, otherwise Google Play games
		if (CrossPromo.instance().isTrayEnabled() && CrossPromo.instance().getTrayButtons().size() > 0) {
			onClickListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(listener != null)
						listener.crossPromo();
				}
			};
			gaming = initToolbarButton("cross_promo_toolbar_button_", onClickListener, true);
			gamingText = initToolbarButtonText(R.string.menu_games, onClickListener, true);
			playButtonPosition = 2;
			winningOrDailyButtonPosition = 3;

			// crossPromoBadge is created only in this branch. Later code treats a non-null badge
			// as meaning the gaming button is the cross promo button.
			crossPromoBadge = new ImageView(getContext());
			crossPromoBadge.setImageResource(R.drawable.badge_red_1);
			crossPromoBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
			crossPromoBadge.setVisibility(View.INVISIBLE);

			layout.addView(crossPromoBadge);
		}
		else if(Solitaire.playServices != null && Solitaire.playServices.isAvailableWithUpdate()) {
			onClickListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(listener != null) {
						listener.google();
					}
				}
			};
			// The image is left unset here; the call below sets it.
			gaming = initToolbarButton(null, onClickListener, true);
			gamingText = initToolbarButtonText(R.string.menu_google, onClickListener, true);
			// isGoogleButtonGray is set to the connection state and then the method is called with
			// its negation. The two always differ, so the guard in setGoogleButtonGrayedOut passes
			// and the googletool image is loaded, grayed when not connected.
			isGoogleButtonGray = Solitaire.playServices.isConnected();
			setGoogleButtonGrayedOut(!isGoogleButtonGray);
			playButtonPosition = 2;
			winningOrDailyButtonPosition = 3;
		}
		else {
			gaming = null;
			gamingText = null;
			playButtonPosition = 1;
			winningOrDailyButtonPosition = 2;
		}

		onClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.winning();

            	if(Solitaire.mwview!=null && Solitaire.mwview.getCrossPromoTray()!=null){
                	MWView.hideCrossPromoTray();
         	   }
            }
		};

		winning = initToolbarButton("goldstartool", onClickListener, false);
		winningText = initToolbarButtonText(R.string.menu_winning, onClickListener, false);

		// This badge is attached only by showWinningButton, together with the winning button.
		winningBadge = new ImageView(getContext());
		winningBadge.setImageResource(R.drawable.winning_deals_badge);
		winningBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
		winningBadge.setVisibility(View.INVISIBLE);

		settingsBadge = new ImageView(getContext());
		settingsBadge.setImageResource(R.drawable.badge_red_1);
		settingsBadge.setScaleType(ImageView.ScaleType.FIT_CENTER);
		settingsBadge.setVisibility(View.INVISIBLE);

		// The settings badge is attached after the first buttons, so it draws above the settings
		// button.
		layout.addView(settingsBadge);

		onClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.daily();

            	if(Solitaire.mwview!=null && Solitaire.mwview.getCrossPromoTray()!=null){
                	MWView.hideCrossPromoTray();
         	   }
            }
		};

		daily = initToolbarButton("dailytool", onClickListener, false);
		dailyText = initToolbarButtonText(R.string.menu_daily, onClickListener, false);

	}

	private ImageButton initToolbarButton(String imageName, OnClickListener listener, boolean addView) {
		ImageButton button = new ImageButton(getContext());

		if (imageName != null) {
			button.setImageDrawable(drawableFromName(imageName + resString));
		}

		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		button.setPadding(0, 0, 0, 0);
		// 0xFFFFFF has a zero alpha byte, so the button background is transparent.
		button.setBackgroundColor(0xFFFFFF);

		if (addView)
			layout.addView(button);

		button.setOnClickListener(listener);

		return button;
	}

	private TextView initToolbarButtonText(int textStringID, OnClickListener listener, boolean addView) {
		TextView textView = new TextView(getContext());

		textView.setText(textStringID);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);

		// On small screens the label is still created so that layout and sizing code can measure
		// it, but it is never attached.
		if (addView && !smallScreen)
			layout.addView(textView);

		textView.setOnClickListener(listener);
		textView.setTextColor(0xFFB9BAB9);

		return textView;
	}

	public void showCompleteButton() {
        try {
            // The static flag makes repeated calls no-ops until removeAutoComplete clears it.
            if (!autoCompleteShown) {
                autoCompleteShown = true;

                if (complete == null) {
                    OnClickListener onClickListener = new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            if(listener != null)
                                listener.autoComplete();
                        }
                    };

                    complete = initToolbarButton("completetool", onClickListener, true);
                    completeText = initToolbarButtonText(R.string.menu_complete, onClickListener, true);
                } else {
                    // A later call re-attaches the views kept from the first call instead of
                    // building new ones.
                    layout.addView(complete);

                    if (!smallScreen)
                        layout.addView(completeText);
                }

                // Slot 0 on the right side, the same slot undo uses.
                setupButton(complete, completeText, 0, false);

                // FlashTask flashes complete only while the play button is not flashing.
                startFlashingButtons();
            }
        } catch (Throwable t) {

        }
	}

	public void removeAutoComplete(){
        try {
			layout.removeView(complete);
			autoCompleteShown = false;
			if(!smallScreen){
				layout.removeView(completeText);
			}
        } catch(Throwable t) {

        }
	}

	public void showWinningButton() {
		// Winning and daily share one slot, so the daily button is taken off first.
		removeDailyButton();
		winningShown = true;

		// The views are added only if not already attached, which avoids adding a child twice.
		if (winning.getParent() == null) {
			layout.addView(winning);

			if (!smallScreen)
				layout.addView(winningText);

			// Add the badge
			layout.addView(winningBadge);
			
			setupButton(winning, winningText, winningOrDailyButtonPosition, true);
		}
	}

	public void removeWinningButton(){
		if(winningShown){
			winningShown = false;
			layout.removeView(winning);
			if(!smallScreen)
				layout.removeView(winningText);

			if (winningBadge.getParent() != null)
				layout.removeView(winningBadge);
		}
	}

	public void showWinningBadge() {
		if (winningBadge != null) {
			// On small screens the badge is never made visible.
			if (!smallScreen)
				winningBadge.setVisibility(View.VISIBLE);
		}
	}

	public void hideWinningBadge() {
		if (winningBadge != null)
			winningBadge.setVisibility(View.INVISIBLE);
	}

	public void showCrossPromoBadge() {
		if (crossPromoBadge != null) {
			// The flag skips redundant visibility changes. On the Google or no-gaming path
			// crossPromoBadge is null, so this does nothing.
			if (!crossPromoBadgeShown ) {
				crossPromoBadge.setVisibility(View.VISIBLE);
				crossPromoBadgeShown = true;
			}
		}
	}

	public void hideCrossPromoBadge() {
		if (crossPromoBadge != null){
			if (crossPromoBadgeShown) {
				crossPromoBadge.setVisibility(View.INVISIBLE);
				crossPromoBadgeShown = false;
			}
		}
	}

	public void showSettingsBadge() {
		if (settingsBadge != null) {
			if (!settingsBadgeShown) {
				settingsBadge.setVisibility(View.VISIBLE);
				settingsBadgeShown = true;
			}
		}
	}

	public void hideSettingsBadge() {
		if (settingsBadge != null){
			if (settingsBadgeShown) {
				settingsBadge.setVisibility(View.INVISIBLE);
				settingsBadgeShown = false;
			}
		}
	}

	public void showDailyButton() {
		removeWinningButton();
		dailyShown = true;
		
		if (daily.getParent() == null) {
			layout.addView(daily);
			
			if (!smallScreen)
				layout.addView(dailyText);
			
			setupButton(daily, dailyText, winningOrDailyButtonPosition, true);
		}
	}

	public void removeDailyButton() {
		if (dailyShown) {
			dailyShown = false;
			layout.removeView(daily);
			
			if (!smallScreen)
				layout.removeView(dailyText);
		}
	}

	public void showUndo(){
		if (undo.getParent() == null){
			layout.addView(undo);
			if (!smallScreen && undoText.getParent() == null)
				layout.addView(undoText);
			// Re-lays out everything at the current size so the restored undo button gets its
			// position.
			setSize(width, screenHeight);
		}
	}

	public void removeUndo(){
		if (undo != null && layout != null && undo.getParent() != null) {
			layout.removeView(undo);
			if (!smallScreen && undoText.getParent() != null)
				layout.removeView(undoText);
		}
	}

	public void toggle(){
		if (visible) {
			hide(true);
		} else {
			show(true);
		}
	}

	/**
	 * Keeps the current and previous background bitmaps, keyed by (width, screenHeight), although
	 * each is rendered at width x height. Example: after rotating to landscape, the portrait
	 * bitmap is saved and a new one is drawn. Rotating back matches the saved key, so the two are
	 * swapped without rendering.
	 */
	private void switchBackground(){

		if(background == null){
			background = bitmapFromName("toolbar", width, height);
			bw = width;
			bh = screenHeight;
		} else if ((bw != width) || (bh != screenHeight)) {
			if((savedBackground != null) && (sw == width) && (sh == screenHeight)) {
				Bitmap temp = background;
				int tw = bw;
				int th = bh;
				background = savedBackground;
				bw = sw;
				bh = sh;
				savedBackground = temp;
				sw = tw;
				sh = th;
			} else {
				savedBackground = background;
				sw = bw;
				sh = bh;
				background = bitmapFromName("toolbar", width, height);
				bw = width;
				bh = screenHeight;
			}
		}
	}

	/**
	 * Recursive slot offset. On normal screens, left slot n starts at n × (buttonWidth +
	 * 6·yOffset) + 5·yOffset. From the right it returns the distance from the right edge to the
	 * button's left edge. Example with 66 and 7: left slot 2 is 2 × 108 + 35 = 251, and right slot
	 * 1 gives startX = width − (108 + 101) = width − 209.
	 */
	private int buttonPadding(int buttons, boolean fromLeft){

		if (smallScreen) {
			if (fromLeft) {
				return buttons == 0 ? (yOffset*2) : buttonWidth + (yOffset*5) + buttonPadding(buttons-1, fromLeft);
			}
			return buttons == 0 ? buttonWidth + (yOffset*2) : buttonWidth + (yOffset*5) + buttonPadding(buttons-1, fromLeft);
		}

		if (fromLeft) {
			return buttons == 0 ? (yOffset*5) : buttonWidth + (yOffset*6) + buttonPadding(buttons-1, fromLeft);
		}
		
		return buttons == 0 ? buttonWidth + (yOffset*5) : buttonWidth + (yOffset*6) + buttonPadding(buttons-1, fromLeft);
	}

	public void setSize(int w, int h){

		width  = w;
		screenHeight = h;

		switchBackground();

		setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, 0));

        // The label width limit in pixels. Example: 66 × 1.5 = 99, or 108 with the Russian factor.
        int maxTextSize = (int)(buttonWidth * 1.50f);
        if (DeviceLanguage.isRussian()) {
        	maxTextSize = (int)(buttonWidth * 1.65f);
        }

        resizeText(maxTextSize);

        // setupButton returns at once for a null complete or gaming. Winning and daily are
        // positioned even while detached, so they are ready when attached.
        setupButton(settings, settingsText, 0, true);
        setupButton(play, playText, playButtonPosition, true);
        setupButton(undo, undoText, 0, false);
        setupButton(hints, hintsText, 1, false);
        setupButton(complete, completeText, 0, false);
        setupButton(winning, winningText, winningOrDailyButtonPosition, true);
        setupButton(daily, dailyText, winningOrDailyButtonPosition, true);
		setupButton(gaming, gamingText, 1, true);

		invalidate();
	}

	public void setGoogleButtonGrayedOut(boolean grayButton) {
		// Returns when there is no gaming button or the state is unchanged, so the drawable is
		// only reloaded on a real change.
		if (gaming == null || isGoogleButtonGray == grayButton) {
			return;
		}

		// When the button was built for the cross promo tray, it shows the cross promo image and
		// is left as it is.
		if (crossPromoBadge != null) {
			return;
		}

		gaming.setImageDrawable(drawableFromName("googletool" + resString, grayButton));
		isGoogleButtonGray = grayButton;
	}

    private void setupButton(ImageButton button, TextView textView, int position, boolean leftJustified){

    	int startX;
    	// Returns without placing anything if mwview is absent.
    	if (mwview == null || button == null || textView == null) return;
    	textView.measure(0, 0);
    	// The label box is its measured width plus 5·yOffset, so half the difference centers it
    	// under the button. Example: (66 − 60 − 35) / 2 = −14 in Java's truncating division.
    	int offset = buttonWidth - textView.getMeasuredWidth() - (yOffset*5);
    	offset /= 2;

        // For left-handed play the sides swap, mirroring the whole bar.
        if (!mwview.rightHand) {
        	leftJustified = !leftJustified;
        }

    	if (leftJustified) {
    		startX = buttonPadding(position, true);
    	} else {
    		startX = width - buttonPadding(position, false);
    	}

		button.setLayoutParams(new AbsoluteLayout.LayoutParams(
				buttonWidth, buttonHeight+yOffset, startX, yOffset));

		textView.setLayoutParams(new AbsoluteLayout.LayoutParams(textView.getMeasuredWidth()+(yOffset*5),
				WRAP_CONTENT, startX + offset, bottomOffset));

        // Each badge is two thirds of the button box, centered on the button's right edge and
        // raised by size/14. Example: (66 + 7) × 2 / 3 = 48, placed at x = startX + 42, y = −3.
        if(button == winning) {
			int size = ((buttonHeight + yOffset) * 2) / 3;

			winningBadge.setLayoutParams(new AbsoluteLayout.LayoutParams(
					size, size, startX + buttonWidth - size / 2,
					-(size / 14)));
		}
		else if(button == gaming && crossPromoBadge != null) {
			int size = ((buttonHeight + yOffset) * 2) / 3;

			crossPromoBadge.setLayoutParams(new AbsoluteLayout.LayoutParams(
					size, size, startX + buttonWidth - size / 2,
					-(size / 14)));
        }
		else if(button == settings){
			int size = ((buttonHeight + yOffset) * 2) / 3;

			settingsBadge.setLayoutParams(new AbsoluteLayout.LayoutParams(
					size, size, startX + buttonWidth - size / 2,
					-(size / 14)));
		}
    }

    private Bitmap bitmapFromName(String name, int w, int h){
		// Resolves the drawable by name at run time so that the resString suffix can select an
		// image set.
		int identifier = context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
		Drawable drawable = context.getResources().getDrawable(identifier);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	private Drawable drawableFromName(String name) {
		return drawableFromName(name, false);
	}

	private Drawable drawableFromName(String name, boolean grayed) {
		int identifier = context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
		Drawable drawable = context.getResources().getDrawable(identifier);

		// Zero saturation turns the image grayscale. The else branch removes any filter the
		// returned drawable may still carry.
		if (grayed) {
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
			drawable.setColorFilter(filter);
		}
		else {
			drawable.clearColorFilter();
		}

		return drawable;
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		canvas.drawBitmap(background, 0, 0, paint);
	}

	public void animateToDest(int start, int end, int delta){
		destY = end;
		locY  = start;
		// delta is in dp per 15 ms step; the handler is created on first use.
		direction = convertToPixel(delta);
		inMotion = true;
		if (handler == null) {
			handler = new Handler();
		}
		// Removing pending steps first keeps only one animation chain running.
		handler.removeCallbacks(AnimateToolbarTask);
		handler.post(AnimateToolbarTask);
	}

	private Runnable AnimateToolbarTask = new Runnable(){
		public void run(){

			// Example: 4 dp at density 2 is 8 px per step, so a 111 px bar takes 14 steps, about
			// 210 ms. The last step is clamped to destY.
			locY += direction;
			if(((direction > 0) && (locY > destY)) || ((direction < 0) && (locY < destY))){
				locY = destY;
			}

			// Moves the parent layout, not this view, so the buttons slide with the bar.
			layout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, locY));

			if(locY != destY){
				handler.postDelayed(AnimateToolbarTask, 15);
			} else {
				handler.removeCallbacks(AnimateToolbarTask);
				inMotion = false;
				// Clearing the handler makes the next animateToDest create a new one.
				handler = null;
			}			
		}
	};
    
    // Any touch on the toolbar hides the cross promo tray.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	MWView.hideCrossPromoTray();
        return super.onTouchEvent(event);
    }
    
	private void hideToolbar(boolean animate){
		if(animate && visible){
			
			CrossPromoTray cross_promo_tray = null;
			if (mwview != null) {
				cross_promo_tray = mwview.getCrossPromoTray();
			}
			
			// If the tray is open or still moving, the slide waits until its hide finishes.
			if (cross_promo_tray != null && (cross_promo_tray.isShowing() || cross_promo_tray.isAnimating())) {
				mwview.getCrossPromoTray().hide();
				mwview.getCrossPromoTray().setOnHidingFinishedAction(new Runnable() {
					@Override
					public void run() {
						// screenHeight + 1 places the bar just below the bottom edge.
						animateToDest(screenHeight - height, screenHeight + 1, 4);						
					}
				});
			} else {
				animateToDest(screenHeight - height, screenHeight + 1, 4);
			}
		} else {
			// Used when not animating or already hidden: the bar jumps straight to its off-screen
			// position.
			layout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, screenHeight + 1));
		}
		visible = false;
	}

	private void showToolbar(boolean animate){
		if(animate && !visible) {
			animateToDest(screenHeight+1, screenHeight - height, -4);
		} else {
			layout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, screenHeight - height));
		}
	    // The layout is raised and then the dim overlay is raised above it, so the dim still
	    // covers the toolbar.
	    layout.bringToFront();
		if ((Solitaire.appInstance != null)){
			Solitaire.appInstance.adDisplayHandler.getInputBlocker().bringDimToFront();
		}
		visible = true;
    }

	public void showOnRotation(boolean animate) {
		// Cancels any pending slide step and clears inMotion, so the rotation show is never
		// blocked. With animate true on a visible bar, it just jumps into place.
		if(handler == null){
			handler = new Handler();
		} else {
			try {
				handler.removeCallbacks(AnimateToolbarTask);
			} catch (Throwable t) {

			}
		}
		inMotion = false;
		showToolbar(animate);
    }

	public void hideOnRotation(boolean animate) {
		if(handler == null) {
			handler = new Handler();
		} else {
            try {
			    handler.removeCallbacks(AnimateToolbarTask);
            } catch (Throwable t) {

            }
		}
		inMotion = false;
		hideToolbar(animate);
	}
	
	public void show(boolean animated){
        // Requests made mid-slide are ignored, not queued.
        if(!inMotion){
        	showToolbar(animated);
        }
	}

	public void hide(boolean animated){
		if(!inMotion){
			hideToolbar(animated);
		}
	}

	public void startFlashingPlayButton() {
		playFlashing = true;
		startFlashingButtons();
	}

	public void stopFlashingPlayButton() {
		playFlashing = false;

		// The tint is cleared at once. On its next run FlashTask switches to the complete button
		// or stops.
		play.getDrawable().clearColorFilter();
		play.invalidate();
	}

	public void startFlashingButtons() {
		if (animHandler == null) {
			animHandler = new Handler();
		} else {
			// Removing every pending callback keeps a single flash chain when this is called
			// repeatedly.
			animHandler.removeCallbacksAndMessages(null);
		}

		animHandler.post(FlashTask);
	}

	private Runnable FlashTask = new Runnable() {
		public void run () {
			float alpha;
			// fract is the position within the one-second cycle. Example: at fract 0.1, alpha = 1
			// − |0.2 − 0.1| × 5 = 0.5, a tint alpha of 115. Past 0.4 the alpha is 0.
			float fract = (float)(System.currentTimeMillis() % FLASH_CYCLE) / (float)FLASH_CYCLE;
			if (fract > FLASH_LENGTH*2) {
				alpha = 0.0f;
			} else {
				alpha = 1f - (Math.abs(FLASH_LENGTH - fract) * (1 / FLASH_LENGTH));
			}
			ImageButton button = null;
			if (playFlashing) {
				button = play;
			} else if (autoCompleteShown) {
				button = complete;
			} else {
				// With nothing to flash, the chain stops and the handler is dropped, so the next
				// start creates a new one.
				animHandler = null;
				return;
			}
            try {
			    // The flash is hidden while a daily screen is active.
			    if (DailyStyleScreen.isAnyScreenActive()) {
				    alpha = 0.0f;
			    }
                
			    if ((button == play) && (Solitaire.mwview != null) && (Solitaire.mwview.isDealAlertShowing()))
			    {
				    button.getDrawable().clearColorFilter();
			    }
			    else
			    {
				    // SRC_ATOP paints white only over the drawable's own opaque pixels.
				    button.getDrawable().setColorFilter(
				    		Color.argb((int)(alpha * FLASH_OPACITY), 0xFF, 0xFF, 0xFF), PorterDuff.Mode.SRC_ATOP);
			
			    }
			    button.invalidate();
            } catch(Throwable t) {

            }

			// The chain is re-posted every 15 ms only while the app exists and is not paused;
			// otherwise it ends until startFlashingButtons runs again.
			if ((Solitaire.appInstance != null) && !Solitaire.isPaused()) {
				animHandler.postDelayed(FlashTask, 15);
			}
		}
	};

}
