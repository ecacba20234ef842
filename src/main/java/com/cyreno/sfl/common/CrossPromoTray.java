/*
 * Builds and animates a promotional tray that slides up from just above the app's toolbar, showing
 * one tappable icon per entry from CrossPromo.instance().getTrayButtons() over a generated
 * background. The constructor creates a clipping layout with a sliding content layout inside it,
 * then runs setupAppButtons and layoutViews to create and place the views. show and hide only
 * change displayState; a Handler-driven frame loop moves the content layout's y between trayHeight
 * (out of sight below the clip) and 0. The background, including the title and app names, is drawn
 * once into a bitmap and cached per orientation until its size changes or the contents are
 * refreshed.
 */
package com.cyreno.sfl.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CrossPromoTray {

	/**
	 * The two ANIM_ states mean the content layout is still moving. isShowing treats ANIM_SHOWING
	 * as showing, so hide() can reverse a tray that is still sliding up.
	 */
	private enum DisplayState {
		HIDDEN, ANIM_SHOWING, SHOWING, ANIM_HIDING
	}

	private static final float ANIM_SPEED_FACTOR = 0.1f;

	private ImageView backgroundView;
	private MWRoundedView closeButton;

	/**
	 * Changed only through setDisplayState and by doAnimationFrame when a slide ends.
	 */
	private DisplayState displayState;

	private Handler animHandler;

	private AbsoluteLayout rootClipLayout;
	private AbsoluteLayout contentLayout;

	private ViewGroup parentLayout;

	/**
	 * Cached rendered backgrounds, one per orientation. layoutViews reuses one only if its size
	 * still equals trayWidth by trayHeight, and refreshTrayContents clears both.
	 */
	private Bitmap backgroundPortraitBitmap;
	private Bitmap backgroundLandscapeBitmap;

	private int trayHeight;

	/**
	 * Set by refreshTrayContentsOnNextShow and checked in show(), which then rebuilds the views
	 * before they become visible.
	 */
	private boolean refreshTray;

	private int trayWidth;

	private View.OnTouchListener gestureDetectorTouchListener;
	/**
	 * Uptime of the previous frame, used by doAnimationFrame to scale each step by the real time
	 * that has passed.
	 */
	private long lastAnimFrameTime;
	/**
	 * Holds at most one pending action; a later call to setOnHidingFinishedAction replaces it.
	 */
	private Runnable onHidingFinishedAction;

	private List<AppButton> appButtonList;

	private Bitmap freeBadgeBitmap;

	/**
	 * Captured in setupAppButtons and read by layoutViews to choose its size factors, so
	 * setupAppButtons has to run before layoutViews.
	 */
	private boolean usingTapdaqTray;

	private static class AppButton {
		public ImageView badgeView;
		public CrossPromoButtonData data;
		public ImageView overlayView;
		public MWRoundedView iconView;
	}

	private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Only a downward fling that is more vertical than horizontal closes the tray; upward
			// or sideways flings are passed on unchanged.
			if (velocityY > 0 && velocityY > Math.abs(velocityX)) {
				CrossPromoTray.this.hide();
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	public CrossPromoTray(ViewGroup parentLayout) {
		this.parentLayout = parentLayout;

		displayState = DisplayState.HIDDEN;

		// Any failure while building the views is logged rather than thrown, so the caller still
		// gets an instance.
		try {
			animHandler = new Handler();

			final GestureDetector gestureDetector = new GestureDetector(SFLApp.getContext(), new FlingGestureListener());
			// The same listener goes on the content layout, the close button and every icon, so a
			// fling that starts on any of them is seen by the detector.
			gestureDetectorTouchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};

			rootClipLayout = new AbsoluteLayout(SFLApp.getContext());
			// Starts invisible; show() makes it visible and the end of a hide animation makes it
			// invisible again.
			rootClipLayout.setVisibility(View.INVISIBLE);

			contentLayout = new AbsoluteLayout(SFLApp.getContext());
			contentLayout.setClickable(true);
			contentLayout.setOnTouchListener(gestureDetectorTouchListener);

			closeButton = new MWRoundedView(SFLApp.getContext());
			closeButton.setText(SFLApp.Resource.STRING_CLOSE.getID());
			closeButton.setTextColor(Color.rgb(128, 128, 128));
			closeButton.setBackgroundColors(Color.BLACK, Color.rgb(50, 50, 50));
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CrossPromoTray.this.hide();
				}
			});
			closeButton.setOnTouchListener(gestureDetectorTouchListener);

			backgroundView = new ImageView(SFLApp.getContext());
			backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

			// The clip layout is sized to the tray in layoutViews; the content layout inside it
			// slides, and the part outside the clip is not drawn.
			parentLayout.addView(rootClipLayout);
			rootClipLayout.addView(contentLayout);

			// Added first so it sits behind the close button and the icon views added later.
			contentLayout.addView(backgroundView);
			contentLayout.addView(closeButton);

			setupAppButtons();

			setSounds(SFLApp.isSoundsEnabled());

			layoutViews();
		}
		catch (Throwable t) {
			Log.i("CrossPromoTray", "Exception", t);
		}
	}

	private void refreshTrayContents() {
		backgroundPortraitBitmap = null;
		backgroundLandscapeBitmap = null;

		// Removing everything and re-adding the background and close button first keeps the same
		// stacking as the constructor before setupAppButtons adds new icons.
		contentLayout.removeAllViews();

		contentLayout.addView(backgroundView);
		contentLayout.addView(closeButton);

		setupAppButtons();

		setSounds(SFLApp.isSoundsEnabled());

		layoutViews();
	}

	public void refreshTrayContentsOnNextShow() {
		refreshTray = true;
	}

	private void setupAppButtons() {
		// A new list replaces the old one; the old icon views are only dropped from the screen
		// because refreshTrayContents has already cleared the layout.
		appButtonList = new ArrayList<AppButton>();

		usingTapdaqTray = CrossPromo.instance().isUsingTapdaq();

		// Create and assign all app-related views
		for (final CrossPromoButtonData buttonData : CrossPromo.instance().getTrayButtons()) {
			final AppButton button = new AppButton();
			appButtonList.add(button);
			button.data = buttonData;

			// The listener reads the button through this final reference, so each click launches
			// the entry it was created for.
			final AppButton listenerButton = button;

			button.iconView = new MWRoundedView(SFLApp.getContext());
			button.iconView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listenerButton.data.launch();
				}
			});
			button.iconView.setOnTouchListener(gestureDetectorTouchListener);
			contentLayout.addView(button.iconView);

			// Only non-Tapdaq entries get a frame overlay; featured entries use a different
			// overlay drawable.
			if (!button.data.isTapdaqAd()) {
				String s = button.data.isTypeTrayFeatured() ? "cross_promo_tray_button_overlay_featured" : "cross_promo_tray_button_overlay";
				button.overlayView = new ImageView(SFLApp.getContext());
				button.overlayView.setImageDrawable(Shared.getDrawableFromResourceName(SFLApp.getContext(), s));
				button.overlayView.setScaleType(ImageView.ScaleType.FIT_XY);
				contentLayout.addView(button.overlayView);
			}

			// Only the view is created here; layoutViews sets its bitmap and position.
			if (button.data.getBadgeType() != CrossPromoButtonData.BadgeType.NONE) {
				button.badgeView = new ImageView(SFLApp.getContext());
				button.badgeView.setScaleType(ImageView.ScaleType.FIT_XY);
				contentLayout.addView(button.badgeView);
			}
		}
	}

	public void setSounds(boolean sounds) {
		for (AppButton button : appButtonList) {
			button.iconView.setSoundEffectsEnabled(sounds);
		}
		closeButton.setSoundEffectsEnabled(sounds);
	}

	/**
	 * Sizes every view from the screen and toolbar size, re-renders the background if needed, and
	 * places the icons in one centred row. With a 1080-pixel width and an 84-pixel toolbar,
	 * trayHeight is 168 and the tray top is 84 + 168 pixels above the screen bottom.
	 */
	public void layoutViews() {
		boolean isPortrait = (SFLApp.getWidth() < SFLApp.getHeight());
		final float density = Shared.getDisplayDensity();

		// Tray and button layout values
		trayWidth = SFLApp.getWidth();
		trayHeight = SFLApp.getToolbarHeight() * 2;
		final int trayY = SFLApp.getHeight() - SFLApp.getToolbarHeight() - trayHeight;
		final float CLOSE_BUTTON_HEIGHT_FACTOR = 0.55f;
		final float CLOSE_BUTTON_TRIM_HEIGHT_FACTOR = 0.289f;
		final float CLOSE_BUTTON_MARGIN_FACTOR = 0.06f;
		float BUTTON_OVERLAY_FACTOR_X;
		float BUTTON_OVERLAY_FACTOR_Y;

		final float BUTTON_INITIAL_SIZE_FACTOR = usingTapdaqTray ? 0.45f : 0.4f;
		final float MIN_BUTTON_SPACING_FACTOR = 0.1f;
		final float MAX_BUTTON_SPACING_FACTOR = 0.252f;
		final float ALL_BUTTONS_INITIAL_Y_FACTOR = 0.35f; // Top of tray to top of buttons
		final float ALL_BUTTONS_Y_ADJUST_FACTOR = 0.5f;
		float buttonSizeFactor = BUTTON_INITIAL_SIZE_FACTOR;
		float buttonHeight;
		float buttonX;
		float buttonY;
		float buttonBadgeWidth;
		float buttonBadgeHeight;
		float buttonBadgeX;
		float buttonBadgeY;
		Bitmap bitmap;

		// Tray and button layout values
		final float BUTTON_NAME_SPACE_FACTOR = usingTapdaqTray ? 1.05f : 1.15f; // Button to text-top
		final float BUTTON_NAME_SIZE_FACTOR = usingTapdaqTray ? 0.275f : 0.3f; // Maximum text height
		final float BUTTON_NAME_WIDTH_FACTOR = 2f; // Maximum text width
		final float BUTTON_NAME_OVERFLOW_FACTOR = 0.45f; // Share of the button spacing a name may spill into

		// Background tile and top-bar values
		final float BACKGROUND_TILE_WIDTH_DP = 7f;
		final float BACKGROUND_TOP_HEIGHT_FACTOR = 0.04f;

		// Background title text layout values
		final float BACKGROUND_TEXT_HEIGHT_FACTOR_Y = 0.15f;
		final float BACKGROUND_TEXT_WIDTH_FACTOR = 1.9f;
		final float BACKGROUND_TEXT_POS_FACTOR_Y = 0.095f;

		final float FREE_BADGE_WIDTH_FACTOR = 0.43f;
		final float FREE_BADGE_OFFSET_FACTOR = 0.23f;

		// Set/save tray position and view local variables
		float CLOSE_BUTTON_HEIGHT_FACTOR_USED = CLOSE_BUTTON_HEIGHT_FACTOR;
		float CLOSE_BUTTON_TRIM_HEIGHT_FACTOR_USED = CLOSE_BUTTON_TRIM_HEIGHT_FACTOR;

		// With trayHeight 168: the close button is 92.4 by about 26.7, the margin is 10.08, and
		// closeX = 1080 - 92.4 - 10.08 = 977.52.
		final float closeWidth = trayHeight * (CLOSE_BUTTON_HEIGHT_FACTOR_USED);
		final float closeHeight = closeWidth * CLOSE_BUTTON_TRIM_HEIGHT_FACTOR_USED;

		final float closeMargin = (trayHeight * CLOSE_BUTTON_MARGIN_FACTOR);
		final float closeX = trayWidth - closeWidth - closeMargin;
		final float closeY = closeMargin;

		// Set up main cross-promo tray frames
		setAbsFrame(rootClipLayout, 0, trayY, trayWidth, trayHeight);
		// A hidden tray keeps its content one full tray height down, just below the clip, which is
		// where the show animation starts.
		setAbsFrame(contentLayout, 0, isShowing() ? 0 : trayHeight, trayWidth, trayHeight);
		setAbsFrame(backgroundView, 0, 0, trayWidth, trayHeight);
		setAbsFrame(closeButton, closeX, closeY, closeWidth, closeHeight);

		// Close button text and roundedness
		final float closeRoundedRadius = closeHeight * 0.5f;
		float closeTextScale = closeWidth * 0.75f;
		Shared.shrinkTextToFit(0, closeHeight * 0.7f, closeTextScale, new TextView[] { closeButton });
		closeButton.setRounded(closeRoundedRadius, false);

		// Generate background bitmap if no cached one matches the tray size
		final Bitmap tempBackgroundBitmap;
		tempBackgroundBitmap = (isPortrait ? backgroundPortraitBitmap : backgroundLandscapeBitmap);

		final boolean renderBackground;
		Bitmap backgroundBitmap = null;
		Canvas backgroundCanvas = null;
		Paint backgroundTextPaint = null;
		// The cache is bypassed when none exists for this orientation or when the screen size
		// changed since it was drawn.
		renderBackground = tempBackgroundBitmap == null || tempBackgroundBitmap.getWidth() != trayWidth
				|| tempBackgroundBitmap.getHeight() != trayHeight;

		if (renderBackground) {
			backgroundBitmap = Bitmap.createBitmap(trayWidth, trayHeight, Bitmap.Config.ARGB_8888);
			backgroundCanvas = new Canvas(backgroundBitmap);

			// Get text paint
			backgroundTextPaint = new Paint();
			backgroundTextPaint.setColor(Color.WHITE);
			backgroundTextPaint.setShadowLayer(0.75f * density, 1.25f * density, 1.25f * density, Color.BLACK);
			backgroundTextPaint.setTextAlign(Paint.Align.CENTER);
			backgroundTextPaint.setAntiAlias(true);

			// Background tile
			final int tileTargetWidth = (int) Shared.convertDpToPixel(BACKGROUND_TILE_WIDTH_DP);
			final int tileDrawableID = Shared.getDrawableID(SFLApp.getContext(), "cross_promo_tray_background_tile");
			final Bitmap tileBitmap = Shared.getBitmapFromID(tileDrawableID, tileTargetWidth, 0);
			final BitmapDrawable tileDrawable = new BitmapDrawable(SFLApp.getContext().getResources(), tileBitmap);
			tileDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			tileDrawable.setBounds(0, 0, trayWidth, trayHeight);
			tileDrawable.draw(backgroundCanvas);

			// Background edge vignette
			Drawable vignette = Shared.getDrawableFromResourceName(SFLApp.getContext(), "cross_promo_tray_vignette");
			vignette.setBounds(0, 0, trayWidth, trayHeight);
			vignette.draw(backgroundCanvas);

			// Background top bar
			int trayTopHeight = (int) Math.ceil(trayHeight * BACKGROUND_TOP_HEIGHT_FACTOR);
			Drawable topDrawable = Shared.getDrawableFromResourceName(SFLApp.getContext(), "cross_promo_tray_top");
			topDrawable.setBounds(0, 0, trayWidth, trayTopHeight);
			topDrawable.draw(backgroundCanvas);

			// Title text at top of tray
			final float TEXT_HEIGHT = trayHeight * BACKGROUND_TEXT_HEIGHT_FACTOR_Y;
			final float MAX_TEXT_WIDTH = BACKGROUND_TEXT_WIDTH_FACTOR * closeX - trayWidth;
			final String text = SFLApp.Resource.STRING_CROSS_PROMO_TRAY_TITLE.getString();
			drawTrayText(text, backgroundCanvas, backgroundTextPaint, TEXT_HEIGHT, MAX_TEXT_WIDTH, trayWidth / 2.0f, trayHeight
					* BACKGROUND_TEXT_POS_FACTOR_Y);
		}

		// Button sizes/positions: shrink buttons until the spacing reaches its minimum
		float appButtonSpacing;
		float appButtonWidth;
		int numberOfSpaces = 0;
		// Shrinks the icon size by 5% each pass until the gap between icons reaches 10% of the
		// tray height or the size factor drops to 0.2. Featured icons count twice as wide. For
		// 1080 by 168 with four plain icons at factor 0.4: height 67.2, total 268.8, five gaps
		// give 162.24 each, capped at 168 * 0.252 = 42.336, which is above the minimum 16.8, so
		// one pass is enough.
		do {
			buttonHeight = trayHeight * buttonSizeFactor;
			appButtonWidth = 0;
			numberOfSpaces = 1;
			for (AppButton button : appButtonList) {
				appButtonWidth += button.data.isTypeTrayFeatured() ? buttonHeight * 2 : buttonHeight;
				++numberOfSpaces;
			}
			appButtonSpacing = Math.min((trayWidth - appButtonWidth) / numberOfSpaces, trayHeight * MAX_BUTTON_SPACING_FACTOR);
			buttonSizeFactor = buttonSizeFactor * 0.95f;
		} while (appButtonSpacing < MIN_BUTTON_SPACING_FACTOR * trayHeight && buttonSizeFactor > 0.2f);
		// The loop counted one gap per icon plus one, so subtracting two leaves only the gaps
		// between icons. For the four-icon example this is 3 gaps, a row width of 268.8 + 127.008
		// = 395.808, and a first x of 342.096.
		numberOfSpaces -= 2;
		final float allButtonsTotalWidth = appButtonWidth + numberOfSpaces * appButtonSpacing;
		final float adjustFirstButtonX = (trayWidth - allButtonsTotalWidth) / 2.0f;
		buttonX = adjustFirstButtonX;
		// Uses the factor after the loop's last 5% cut: each shrink moves the row down by half the
		// lost size. Starting at 0.4 with one pass the factor is 0.38, adding 0.01 of the tray
		// height to the 0.35 base.
		final float allButtonsInitialY = trayHeight * (ALL_BUTTONS_INITIAL_Y_FACTOR + (BUTTON_INITIAL_SIZE_FACTOR - buttonSizeFactor) * ALL_BUTTONS_Y_ADJUST_FACTOR);
		buttonY = allButtonsInitialY;
		buttonBadgeHeight = buttonHeight * FREE_BADGE_WIDTH_FACTOR;

		for (AppButton button : appButtonList) {

			BUTTON_OVERLAY_FACTOR_X = button.data.isTypeTrayFeatured() ? 1.0567f : 1.1143f;
			BUTTON_OVERLAY_FACTOR_Y = button.data.isTypeTrayFeatured() ? 1.12f : BUTTON_OVERLAY_FACTOR_X;
			final float iconButtonWidth = button.data.isTypeTrayFeatured() ? buttonHeight * 2 : buttonHeight;

			// App button icon/overlay frame
			setAbsFrame(button.iconView, buttonX, buttonY, iconButtonWidth, buttonHeight);
			// The icon image is loaded only once per icon view, so later layouts keep the bitmap
			// made at the first size.
			if (button.iconView.getImage() == null) {
				if (button.data.isTapdaqAd()) {
					button.iconView.setImage(button.data.getTapdaqBitmap());
				}
				else {
					bitmap = button.data.getButtonGraphic().getBitmap(Math.round(iconButtonWidth), Math.round(buttonHeight));
					button.iconView.setImage(bitmap, true);
				}
			}

			if (!button.data.isTapdaqAd()) {
				float BUTTON_OVERLAY_EXTRA_WIDTH = iconButtonWidth * BUTTON_OVERLAY_FACTOR_X;
				float BUTTON_OVERLAY_EXTRA_HEIGHT = buttonHeight * BUTTON_OVERLAY_FACTOR_Y;
				// The overlay is wider than the icon by its factor and centred on it horizontally,
				// but shares the icon's top edge.
				float iconOverlayX = buttonX - (BUTTON_OVERLAY_EXTRA_WIDTH - iconButtonWidth) / 2;
				float iconOverlayY = buttonY;
				setAbsFrame(button.overlayView, iconOverlayX, iconOverlayY, BUTTON_OVERLAY_EXTRA_WIDTH, BUTTON_OVERLAY_EXTRA_HEIGHT);
			}

			// Free badge frame
			if (button.badgeView != null) {
				// free badge bitmap
				if (freeBadgeBitmap == null) {
					MWImage b = new MWImage("cross_promo_tray_badge_free_", 26, 53);
					freeBadgeBitmap = b.getBitmap(Math.round(buttonBadgeHeight));
				}
				button.badgeView.setImageBitmap(freeBadgeBitmap);

				buttonBadgeWidth = buttonBadgeHeight;
				// The square badge (0.43 of the icon height) is pushed up and left by 23% of its
				// size; at icon height 67.2 that is about 28.9 pixels, offset by about 6.6.
				buttonBadgeX = buttonX - (buttonBadgeWidth * FREE_BADGE_OFFSET_FACTOR);
				buttonBadgeY = buttonY - (buttonBadgeHeight * FREE_BADGE_OFFSET_FACTOR);
				setAbsFrame(button.badgeView, buttonBadgeX, buttonBadgeY, buttonBadgeWidth, buttonBadgeHeight);
			}

			// Text
			if (renderBackground && !CrossPromo.instance().isTrayTakenOver()) {
				final float nameOverflow = appButtonSpacing * BUTTON_NAME_OVERFLOW_FACTOR;
				// A name may run into 45% of the gap on each side of its icon.
				final float MAX_BUTTON_NAME_WIDTH = iconButtonWidth + BUTTON_NAME_WIDTH_FACTOR * nameOverflow;
				final float BUTTON_NAME_HEIGHT = buttonHeight * BUTTON_NAME_SIZE_FACTOR;
				float buttonTextX = buttonX + (iconButtonWidth / 2);
				float buttonTextY = buttonY + (buttonHeight * BUTTON_NAME_SPACE_FACTOR);
				drawTrayText(button.data.getAppDisplayName(), backgroundCanvas, backgroundTextPaint, BUTTON_NAME_HEIGHT, MAX_BUTTON_NAME_WIDTH,
						buttonTextX, buttonTextY);
			}

			// Position next app button
			buttonX += appButtonSpacing + iconButtonWidth;
		}

		if (renderBackground) {

			// In takeover mode one centred line replaces the per-app names, using the full width
			// less two gaps.
			if (CrossPromo.instance().isTrayTakenOver()) {
				// Text
				final float BUTTON_NAME_HEIGHT = buttonHeight * BUTTON_NAME_SIZE_FACTOR;
				final String text = CrossPromo.instance().getTrayTakeoverText();
				final float space = BUTTON_NAME_WIDTH_FACTOR * appButtonSpacing;
				final float MAX_BUTTON_TEXT_WIDTH = trayWidth - space;
				float buttonTextX = trayWidth / 2.0f;
				float buttonTextY = buttonY + (buttonHeight * BUTTON_NAME_SPACE_FACTOR);
				drawTrayText(text, backgroundCanvas, backgroundTextPaint, BUTTON_NAME_HEIGHT, MAX_BUTTON_TEXT_WIDTH, buttonTextX, buttonTextY);
			}

			// Save the background
			if (isPortrait) {
				backgroundPortraitBitmap = backgroundBitmap;
			} else {
				backgroundLandscapeBitmap = backgroundBitmap;
			}
		}

		// The view shows either the bitmap just drawn or the matching cached one.
		backgroundView.setImageBitmap(renderBackground ? backgroundBitmap : tempBackgroundBitmap);
	}

	/**
	 * Draws one line of text horizontally centred on x with its box top at y. The size returned by
	 * shrinkTextToFit fits both height and maxWidth. Subtracting r.top, which is negative above
	 * the baseline, turns the top into a baseline, and 40% of any height left unused by a smaller
	 * text size is added to move the line down.
	 */
	private static void drawTrayText(String text, Canvas c, Paint p, float height, float maxWidth, float x, float y) {

		final float textWidth = Shared.shrinkTextToFit(0, height, maxWidth, new CharSequence[] { text });
		p.setTextSize(textWidth);

		Rect r = new Rect();
		p.getTextBounds(text, 0, text.length(), r);
		float adjustLineHeight = 0.4f * (height - p.getTextSize());
		float tx = Math.round(x);
		float ty = Math.round(y - r.top + adjustLineHeight);
		c.drawText(text, tx, ty, p);
	}

	public void toggle() {
		if (isShowing()) {
			hide();
		}
		else {
			show();
		}
	}

	/**
	 * Each call that opens the tray triggers an impression on every button.
	 */
	public void show() {
		if (!isShowing()) {
			if (refreshTray) {
				refreshTrayContents();
			}
			rootClipLayout.setVisibility(View.VISIBLE);
			rootClipLayout.bringToFront();

			for (AppButton button : appButtonList) {
				button.data.triggerTapdaqImpression();
			}

			setDisplayState(DisplayState.ANIM_SHOWING);
		}
	}

	public void hide() {
		if (isShowing()) {
			setDisplayState(DisplayState.ANIM_HIDING);
		}
	}

	/**
	 * If the tray is already hidden the action runs at once; otherwise it runs once when a hide
	 * animation finishes, including one started later.
	 */
	public void setOnHidingFinishedAction(Runnable hideFinishedAction) {
		if (displayState == DisplayState.HIDDEN) {
			hideFinishedAction.run();
		}
		else {
			this.onHidingFinishedAction = hideFinishedAction;
		}
	}

	public boolean isShowing() {
		return displayState == DisplayState.ANIM_SHOWING || displayState == DisplayState.SHOWING;
	}

	public boolean isAnimating() {
		return displayState == DisplayState.ANIM_SHOWING || displayState == DisplayState.ANIM_HIDING;
	}

	private void setDisplayState(DisplayState newState) {
		// A new frame chain starts only when no animation is running; reversing mid-slide keeps
		// the running chain, which reads the new state on its next frame. Pending callbacks are
		// cleared first so two chains never run together.
		if (!isAnimating() && (newState == DisplayState.ANIM_SHOWING || newState == DisplayState.ANIM_HIDING)) {
			animHandler.removeCallbacksAndMessages(null);
			scheduleAnimFrame();
		}

		displayState = newState;
	}

	/**
	 * Records the time before posting, so the next frame measures the delay it actually had.
	 */
	private void scheduleAnimFrame() {
		lastAnimFrameTime = SystemClock.uptimeMillis();
		animHandler.postDelayed(new Runnable() {
			public void run() {
				doAnimationFrame();
			}
		}, 15);
	}

	/**
	 * Moves the content layout one step toward 0 when showing or trayHeight when hiding. The step
	 * is 10% of the tray height per 16.67 ms that passed, capped at twice that; at trayHeight 168
	 * and an exact frame it is about 17 pixels, so a full slide takes about ten frames. On
	 * reaching the target the state settles and no further frame is posted.
	 */
	private void doAnimationFrame() {
		if (isAnimating()) {
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) contentLayout.getLayoutParams();
			final boolean showing = displayState == DisplayState.ANIM_SHOWING;
			int desiredY = showing ? 0 : trayHeight;
			int currentY = params.y;
			final float speedFactor = Math.min((SystemClock.uptimeMillis() - lastAnimFrameTime) / 16.6667f, 2);
			final int speedDelta = Math.round((showing ? -1 : 1) * ANIM_SPEED_FACTOR * speedFactor * trayHeight);

			currentY += speedDelta;
			if ((showing && currentY <= desiredY) || (!showing && currentY >= desiredY)) {
				currentY = desiredY;
				displayState = showing ? DisplayState.SHOWING : DisplayState.HIDDEN;
				if (displayState == DisplayState.HIDDEN) {
					// The action is cleared after running so it fires once, and the clip layout is
					// hidden only afterwards.
					if (onHidingFinishedAction != null) {
						onHidingFinishedAction.run();
						onHidingFinishedAction = null;
					}
					rootClipLayout.setVisibility(View.INVISIBLE);
				}
			}
			else {
				scheduleAnimFrame();
			}

			// Runs on every frame, including the last, so the layout ends exactly at the target.
			params.y = currentY;
			contentLayout.setLayoutParams(params);
		}
	}

	public void bringToFront() {
		rootClipLayout.bringToFront();
	}

	private static void setAbsFrame(View view, int x, int y, int w, int h) {
		if (view != null) {
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		}
	}

	/**
	 * Rounds each float to the nearest whole pixel; a null view is ignored by the int version.
	 */
	private static void setAbsFrame(View view, float x, float y, float w, float h) {
		setAbsFrame(view, Math.round(x), Math.round(y), Math.round(w), Math.round(h));
	}

}
