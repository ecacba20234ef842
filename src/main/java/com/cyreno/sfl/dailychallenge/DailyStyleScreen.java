/*
 * Builds the full-window popup screens of the daily challenge and lays out their shared banner and
 * background. A subclass calls initViews once to create and show a PopupWindow whose root layout
 * holds the title banner, and then layoutViews sizes and places everything. layoutViews uses
 * getDisplayInfo, which turns the window size and density into a centered content box: a bordered
 * fixed-size box when the longer side is too many inches, or a box clamped to an aspect ratio
 * range. A static list of live instances lets onSizeChanged, onPause and onResume relayout every
 * open screen or switch popup animations on and off; the constructor registers each screen and
 * dismiss unregisters it. When a subclass enables themed backgrounds, the root background and an
 * overlay image are tinted by the selected month, and drawables are shared from the daily calendar
 * when one exists.
 */
package com.cyreno.sfl.dailychallenge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;

import java.util.ArrayList;
import java.util.List;

public	abstract	class	DailyStyleScreen
{
	/**
	 * If the content's longer side would exceed this many inches, getDisplayInfo switches to a
	 * bordered box whose longer side is 4.6075 inches.
	 */
	private	static	final	float				MAX_SIZE_INCHES		= 4.75f;
	/**
	 * A window whose long/short ratio falls outside MIN..MAX is clamped to the nearer bound;
	 * OPTIMAL is used only for the bordered box.
	 */
	private	static	final	float				MIN_ASPECT_RATIO	= 1.53f;
	private	static	final	float				OPTIMAL_ASPECT_RATIO	= 1.6f;
	private	static	final	float				MAX_ASPECT_RATIO	= 1.95f;

	public	static	final	int					DONE_BUTTON_BLUE					= Color.rgb(0, 117, 255);
	public	static	final	int					MAIN_CONTENT_BACKGROUND_COLOR		= Color.argb(0x33, 0xff, 0xff, 0xff);
	public	static	final	int					DETAIL_BACKGROUND_COLOR				= Color.argb(0x80, 0x00, 0x00, 0x00);
	public	static	final	int					DAILY_CHALLENGE_ORANGE				= Color.rgb(0xf7, 0xae, 0x1e);
	public	static	final	int					DAILY_CHALLENGE_GREEN				= Color.rgb(0x50, 0xc4, 0x19);
	public	static	final	int					DAILY_CHALLENGE_RED					= Color.rgb(0xc0, 0x18, 0x00);
	public	static	final	int					DAILY_CALENDAR_DAY_BACKGROUND		= Color.argb(0x8c, 0xdd, 0xdd, 0xdd);
	public	static	final	int					DAILY_CALENDAR_CROWN_BACKGROUND		= Color.rgb(0xdd, 0xdd, 0xdd);
	public	static	final	int					GREEN_FELT_GREEN					= Color.rgb(0x1d, 0x7a, 0x18);
	public	static	final	int					SOLITAIRE_YELLOW					= Color.rgb(0xfd, 0xcd, 0x05);

	/**
	 * Kept so that turnOnAnimations can restore the style after onPause has set it to 0.
	 */
	private					int					animationStyle;
	private					boolean				shouldDimBackground;

	protected				boolean				useSounds;
	protected				PopupWindow			popupWindow;
	protected				AbsoluteLayout		windowLayout;
	protected				AbsoluteLayout		rootLayout;
	protected				ImageView			themedOverlay;
	protected				ImageView			bannerBackgroundView;
	protected				MWRoundedView		bannerIcon;
	protected				MWRoundedView		infoButton;
	protected				TextView			bannerText;
	protected				float				bannerHeight;

	protected				int					layoutWidth;
	protected				int					layoutHeight;
	protected				int					minDimension;
	protected				int					maxDimension;
	protected				boolean				forcedAspectLayout;
	protected				boolean				isPortrait;
	protected				boolean				borderedLayout;
	protected				MWRoundedView		roundedBorder;
	protected				float				horizSpacing;
	protected				float				vertSpacing;
	protected				float				bottomButtonsHeight;

	protected				int					windowWidth;
	protected				int					windowHeight;
	/**
	 * Window size from the last pass; getDisplayInfo recomputes the layout fields only when the
	 * current size differs from these.
	 */
	private					int					prevWindowWidth = 0;
	private					int					prevWindowHeight = 0;

	/**
	 * Set only after popupWindow.dismiss() returns; initViews builds nothing once this is true.
	 */
	protected				boolean				dismissed = false;

	/**
	 * Holds every constructed screen until its dismiss succeeds, and the static size, pause and
	 * resume handlers walk it.
	 */
	private	static			List<DailyStyleScreen>	activeScreens = new ArrayList<DailyStyleScreen>();

	public DailyStyleScreen()
	{
		// Registration happens before initViews, so a listed screen may not yet have a popupWindow
		// or views.
		activeScreens.add(this);
	}

	public synchronized void dismiss()
	{
		if (!dismissed)
		{
			try
			{
				// The screen leaves the list before the popup is dismissed; if that dismiss
				// throws, dismissed stays false and a later call tries again.
				activeScreens.remove(this);
				popupWindow.dismiss();
				dismissed = true;
			}
			catch (Throwable e)
			{
				// Do nothing
			}
		}
	}

	public boolean wasDismissed()
	{
		return dismissed;
	}

	/**
	 * The popup is shown first with an empty window layout, and the children are added afterwards;
	 * nothing is sized or positioned until layoutViews runs. Any failure is logged and the screen
	 * is dismissed.
	 */
	protected	void	initViews(int titleTextID, int titleIconID, int animationStyle, boolean shouldDimBackground, boolean showInfoButton)
	{
		this.animationStyle = animationStyle;
		this.shouldDimBackground = shouldDimBackground;

		if (!dismissed)
		{
			try
			{
				windowLayout = new AbsoluteLayout(SFLApp.getContext());
				popupWindow = new PopupWindow(windowLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
				popupWindow.setAnimationStyle(animationStyle);
				popupWindow.setClippingEnabled(Shared.shouldPopupWindowClippingBeEnabled());
				popupWindow.showAtLocation(SFLApp.getMainActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY , 0, 0);

				useSounds = SFLApp.isSoundsEnabled();

				rootLayout = new AbsoluteLayout(SFLApp.getContext());
				// There are three background cases: reuse the calendar's background drawable
				// object, build a grayscale felt, or use the plain felt resource. In the shared
				// case, a color filter that updateThemedBackground later sets lands on that same
				// drawable instance.
				if (useThemedBackgrounds() && !(this instanceof DailyCalendar) && SFLApp.getDailyCalendar() != null)
				{
					// Share the daily calendar's root layout background
					rootLayout.setBackground(SFLApp.getDailyCalendar().getRootLayoutBackgroundDrawable());
				}
				else if (useThemedBackgrounds())
				{
					// Create a grayscale background from our daily calendar felt background image.
					Drawable backgroundDrawable = SFLApp.getContext().getResources().getDrawable(SFLApp.Resource.DRAWABLE_GREEN_FELT.getID());
					backgroundDrawable.mutate();
					Bitmap originalBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
					// Saturation 0 draws a gray copy at the bitmap's own pixel size; this gray
					// base is what the monthly tint in updateThemedBackground colors.
					Bitmap grayscaleBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

					Canvas canvas = new Canvas(grayscaleBitmap);
					Paint paint = new Paint();
					ColorMatrix grayscaleMatrix = new ColorMatrix();
					grayscaleMatrix.setSaturation(0);
					ColorMatrixColorFilter filter = new ColorMatrixColorFilter(grayscaleMatrix);
					paint.setColorFilter(filter);
					canvas.drawBitmap(originalBitmap, 0, 0, paint);

					Drawable finalDrawable = new BitmapDrawable(grayscaleBitmap);
					rootLayout.setBackground(finalDrawable);
				}
				else
				{
					rootLayout.setBackgroundResource(SFLApp.Resource.DRAWABLE_GREEN_FELT.getID());
				}
				windowLayout.addView(rootLayout);

				// The overlay is added before the banner views, and AbsoluteLayout draws children
				// in the order they were added, so the banner paints on top of it.
				if (useThemedBackgrounds())
				{
					themedOverlay = new ImageView(SFLApp.getContext());
					themedOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
					rootLayout.addView(themedOverlay);
				}

				bannerBackgroundView = new ImageView(SFLApp.getContext());
				bannerBackgroundView.setBackgroundColor(Color.BLACK);
				bannerBackgroundView.setImageResource(SFLApp.Resource.DRAWABLE_DAILY_STYLE_TITLE_BAR.getID());
				bannerBackgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
				rootLayout.addView(bannerBackgroundView);

				bannerText = new TextView(SFLApp.getContext());
				bannerText.setText(titleTextID);
				bannerText.setTextColor(Color.WHITE);
				bannerText.setIncludeFontPadding(false);
				rootLayout.addView(bannerText);

				bannerIcon = new MWRoundedView(SFLApp.getContext());
				bannerIcon.setImage(titleIconID);
				bannerIcon.setImageZoom(-0.25f);
				bannerIcon.setKeepImageAspectRatio(true);
				rootLayout.addView(bannerIcon);

				// Without the button, infoButton stays null; layoutViews then reserves no space
				// for it and setFrame skips it.
				if (showInfoButton)
				{
					infoButton = new MWRoundedView(SFLApp.getContext());
					infoButton.setImage(SFLApp.Resource.DRAWABLE_DAILY_INFO_BUTTON_UP.getID(), true);
					infoButton.setImageZoom(-0.4f);
					infoButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onInfoButtonClicked();
						}
					});
					infoButton.setSoundEffectsEnabled(useSounds);
					rootLayout.addView(infoButton);
				}
			}
			catch (Throwable t)
			{
				Log.e("DailyStyleScreen", "initViews()", t);
				dismiss();
			}
		}
	}

	/**
	 * Needs rootLayout from initViews. The button is added to rootLayout but not positioned, so
	 * the caller must give it a frame. A tap calls onDoneClicked.
	 */
	protected MWRoundedView createDoneButton()
	{
		MWRoundedView button = new MWRoundedView(SFLApp.getContext());
		button.setText(SFLApp.Resource.STRING_DONE.getID());
		button.setRounded(0f, true);
		button.setBackgroundColors(DONE_BUTTON_BLUE, Color.WHITE, 0);
		button.setTextColors(Color.WHITE, DONE_BUTTON_BLUE, 0);
		button.setTextSizePercentage(0.55f);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDoneClicked();
			}
		});
		button.setSoundEffectsEnabled(useSounds);
		rootLayout.addView(button);
		return button;
	}

	public static	void	onSizeChanged()
	{
		// Iterates over a copy because layoutViews may call dismiss, which removes the screen from
		// activeScreens; changing the live list during iteration would throw.
		for (DailyStyleScreen screen : new ArrayList<DailyStyleScreen>(activeScreens))
		{
			screen.layoutViews();
		}
	}

	private static void turnOffAnimations()
	{
		// One try wraps the whole loop, so a throw on one screen ends the pass for the screens
		// after it.
		try
		{
			for (DailyStyleScreen screen : activeScreens)
			{
				// Style 0 turns the enter and exit animations off, and update() applies the change
				// to the window already showing.
				screen.popupWindow.setAnimationStyle(0);
				screen.popupWindow.update();
			}
		}
		catch (Throwable e)
		{
			// Do nothing
		}
	}

	private	static	void	turnOnAnimations()
	{
		try
		{
			for (DailyStyleScreen screen : activeScreens)
			{
				screen.popupWindow.setAnimationStyle(screen.animationStyle);
				screen.popupWindow.update();
			}
		}
		catch (Throwable e)
		{
			// Do nothing
		}
	}

	public static void onPause()
	{
		turnOffAnimations();
	}

	/**
	 * Each screen's resume hook runs before animations are restored.
	 */
	public static void onResume()
	{
		for (DailyStyleScreen screen : activeScreens)
		{
			screen.onActivityResume();
		}
		turnOnAnimations();
	}

	public static	int		numActiveScreens()
	{
		return activeScreens.size();
	}

	public static boolean isAnyScreenActive()
	{
		return !activeScreens.isEmpty();
	}

	/**
	 * Sizes and places the views for the current window; subclasses read horizSpacing, vertSpacing
	 * and bottomButtonsHeight, which are set at the end of this pass.
	 */
	public	void	layoutViews()
	{
		try
		{
			getDisplayInfo();
			// Centers the content box; x and y are 0 when the box fills the window.
			float x = (windowWidth - layoutWidth) / 2f;
			float y = (windowHeight - layoutHeight) / 2f;

			setFrame(rootLayout, x, y, layoutWidth, layoutHeight);
			if (useThemedBackgrounds() && themedOverlay != null)
			{
				setFrame(themedOverlay, 0, 0, layoutWidth, layoutHeight);
				updateThemedOverlay();
			}
			
			// Dims only when the box is smaller than the window. A forced-aspect box gets the
			// darker 0xe6 alpha and a bordered one 0xd0; the two flags are never both set.
			if (shouldDimBackground && (borderedLayout || forcedAspectLayout))
			{
				windowLayout.setBackgroundColor(forcedAspectLayout ? 0xe6000000 : 0xd0000000);
			}
			else
			{
				windowLayout.setBackgroundColor(Color.TRANSPARENT);
			}

			if (borderedLayout)
			{
				// The border view is made once and inserted at index 0 of windowLayout so it draws
				// behind rootLayout. Its stroke width comes from layoutWidth at creation and is
				// not recomputed later.
				if (roundedBorder == null)
				{
					roundedBorder = new MWRoundedView(SFLApp.getContext());
					roundedBorder.setRounded(0f, true);
					roundedBorder.setBackgroundColor(Color.GRAY);
					roundedBorder.setBorder(layoutWidth * 0.003f, Color.WHITE);
					windowLayout.addView(roundedBorder, 0);
				}
				// The border extends 1.5% of the shorter side past each edge; a 600x960 box gives
				// 9 px, so the frame is 618x978 at (x-9, y-9).
				float borderWidthHeight = Math.min(layoutWidth, layoutHeight) * 0.015f;
				float newWidth = layoutWidth + borderWidthHeight * 2;
				float newHeight = layoutHeight + borderWidthHeight * 2;
				float newX = x - borderWidthHeight;
				float newY = y - borderWidthHeight;
				setFrame(roundedBorder, newX, newY, newWidth, newHeight);
			}

			// The banner is 13.5% of the shorter side, so a 1080-wide portrait box gives 145.8,
			// which setFrame rounds to 146.
			bannerHeight = (float)Math.min(layoutWidth, layoutHeight) * 0.135f;
			setFrame(bannerBackgroundView, 0, 0, layoutWidth, bannerHeight);
			float bannerIconSize = this.bannerHeight;
			// Text gets half the banner height and the width left after the icon square and, if
			// present, the info button square.
			Shared.shrinkTextToFit(0, bannerHeight * 0.5f,
					layoutWidth - bannerIconSize - (infoButton != null ? bannerHeight : 0),
					new TextView[] { bannerText });

			// measure(0, 0) passes UNSPECIFIED specs, so the measured size is the text's natural
			// size after shrinking.
			bannerText.measure(0, 0);
			float bannerTextX = (layoutWidth - bannerText.getMeasuredWidth()) / 2f;
			float bannerTextY = (bannerHeight - bannerText.getMeasuredHeight()) / 2;
			setFrame(bannerText, bannerTextX, bannerTextY, bannerText.getMeasuredWidth(), bannerText.getMeasuredHeight());

			// The icon square sits immediately left of the centered title.
			setFrame(bannerIcon, bannerTextX - bannerIconSize, 0, bannerIconSize, bannerIconSize);

			setFrame(infoButton, layoutWidth - (bannerHeight), 0, bannerHeight, bannerHeight);

			horizSpacing = layoutWidth * 0.03f;
			vertSpacing = minDimension * 0.018f;
			bottomButtonsHeight = minDimension * 0.13f;
			MWRoundedView.setGlobalRoundedRadius(minDimension * 0.02f);
			Shared.updatePopupWindow(popupWindow);
		}
		catch (Throwable t)
		{
			Log.e("DailyStyleScreen", "layoutViews()", t);
			dismiss();
		}
	}

	/**
	 * A null view is ignored; AbsoluteLayout.LayoutParams takes width, height, x, y in that order.
	 */
	protected	void	setFrame(View view, int x, int y, int w, int h)
	{
		if (view != null)
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
	}

	/**
	 * Each value is rounded to the nearest int, so 145.8 becomes 146 and 9.5 becomes 10.
	 */
	protected	void	setFrame(View view, float x, float y, float w, float h)
	{
		setFrame(view, Math.round(x), Math.round(y), Math.round(w), Math.round(h));
	}

	/**
	 * These hooks are empty by default and are reached from the info button, the done button and
	 * onResume.
	 */
	protected	void	onInfoButtonClicked()
	{
	}

	protected	void	onDoneClicked()
	{
	}

	protected	void	onActivityResume()
	{
	}

	/**
	 * Returns whether the size changed; when it did not, the layout fields keep their values from
	 * the earlier pass.
	 */
	private boolean	getDisplayInfo()
	{
		boolean changed = false;
		windowWidth = SFLApp.getWidth();
		windowHeight = SFLApp.getHeight();

		if (prevWindowWidth != windowWidth || prevWindowHeight != windowHeight)
		{
			prevWindowWidth = windowWidth;
			prevWindowHeight = windowHeight;
			changed = true;

			borderedLayout = false;
			forcedAspectLayout = false;
			layoutWidth = windowWidth;
			layoutHeight = windowHeight;
			isPortrait = layoutWidth < layoutHeight;
			// Pixels per inch are 160 times the density.
			float dpi = 160f * SFLApp.getDensity();
			maxDimension = Math.max(layoutWidth, layoutHeight);

			// Example: a 1600x2560 portrait window at density 2 gives 320 dpi and 8 inches of
			// height, so the height becomes (int)(320*4.6075)=1474 and the width
			// (int)(1474/1.6)=921.
			if (isPortrait && layoutHeight / dpi > MAX_SIZE_INCHES)
			{
				layoutHeight = (int)(dpi * 4.6075f);
				layoutWidth = (int)(layoutHeight / OPTIMAL_ASPECT_RATIO);
				borderedLayout = true;
			}
			else if (!isPortrait && layoutWidth / dpi > MAX_SIZE_INCHES)
			{
				layoutWidth = (int)(dpi * 4.6075f);
				layoutHeight = (int)(layoutWidth / OPTIMAL_ASPECT_RATIO);
				borderedLayout = true;
			}

			if (!borderedLayout)
			{
				float optimalAspectRatio = -1f;

				// Example: 1080x2340 at density 3.5 is 4.18 inches, so no border; the ratio 2.17
				// exceeds 1.95, so in portrait the height becomes (int)(1080*1.95)=2106. A
				// 1200x1600 window at density 3 has ratio 1.33, so its width becomes
				// (int)(1600/1.53)=1045.
				float aspectRatio = (float)Math.max(windowWidth, windowHeight) / Math.min(windowWidth, windowHeight);
				if (aspectRatio < MIN_ASPECT_RATIO)
				{
					optimalAspectRatio = MIN_ASPECT_RATIO;
				}
				else if (aspectRatio > MAX_ASPECT_RATIO)
				{
					optimalAspectRatio = MAX_ASPECT_RATIO;
				}

				if (optimalAspectRatio > 0)
				{
					forcedAspectLayout = true;
					if (aspectRatio < optimalAspectRatio)
					{
						if (layoutWidth < layoutHeight)
						{
							layoutWidth = (int)(layoutHeight / optimalAspectRatio);
						}
						else
						{
							layoutHeight = (int)(layoutWidth / optimalAspectRatio);
						}
					}
					else
					{
						if (layoutWidth < layoutHeight)
						{
							layoutHeight = (int)(layoutWidth * optimalAspectRatio);
						}
						else
						{
							layoutWidth = (int)(layoutHeight * optimalAspectRatio);
						}
					}
				}
			}

			// Shrinks uniformly when the box overflows the window. Example: a 700x2000 window at
			// 320 dpi gives a 921x1474 box, the scale is 921/700≈1.316, and the result is
			// 700x1120.
			if (layoutWidth > windowWidth || layoutHeight > windowHeight)
			{
				float scale = Math.max((float)layoutWidth / windowWidth, (float)layoutHeight / windowHeight);
				layoutWidth = (int)(layoutWidth / scale);
				layoutHeight = (int)(layoutHeight / scale);
			}

			minDimension = Math.min(layoutWidth, layoutHeight);
			maxDimension = Math.max(layoutWidth, layoutHeight);
		}
		return changed;
	}

	/**
	 * Subclasses override this to get the gray, month-tinted background and overlay; by default
	 * the plain felt is used.
	 */
	protected	boolean	useThemedBackgrounds()
	{
		return false;
	}

	/**
	 * Reads the overlay drawable's intrinsic size, so updateThemedBackground must have set the
	 * drawable first. The image is cropped centered to fill the layout box.
	 */
	private	void	updateThemedOverlay()
	{
		Shared.CropToFitHorizontal horizCrop = Shared.CropToFitHorizontal.CENTER;
		Shared.CropToFitVertical vertCrop = Shared.CropToFitVertical.CENTER;
		themedOverlay.setScaleType(ImageView.ScaleType.MATRIX);
		themedOverlay.setImageMatrix(Shared.getCropToFitMatrix(themedOverlay.getDrawable().getIntrinsicWidth(),
				themedOverlay.getDrawable().getIntrinsicHeight(),
				layoutWidth, layoutHeight,
				horizCrop, vertCrop));
		themedOverlay.invalidate();
	}

	/**
	 * The three tables are parallel and indexed by month, so entry i of the colors, blend modes
	 * and overlays are used together.
	 */
	private	static			String[]				themedColors =
	{
			"#00a5ff",
			"#da4779",
			"#165d12",
			"#22bbae",
			"#952fbb",
			"#4cbf12",
			"#32395e",
			"#057b73",
			"#477758",
			"#262626",
			"#702112",
			"#3bc4e7"
	};

	private static final PorterDuff.Mode[] themedBlendModes =
	{
			PorterDuff.Mode.OVERLAY,
			PorterDuff.Mode.SCREEN,
			PorterDuff.Mode.DARKEN,
			PorterDuff.Mode.OVERLAY,
			PorterDuff.Mode.SCREEN,
			PorterDuff.Mode.OVERLAY,
			PorterDuff.Mode.OVERLAY,
			PorterDuff.Mode.SRC,
			PorterDuff.Mode.SRC,
			PorterDuff.Mode.SRC,
			PorterDuff.Mode.SRC,
			PorterDuff.Mode.SRC
	};

	private	static	final	SFLApp.Resource[]				themedOverlays =
	{
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_1,
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_2,
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_3,
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_4,
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_5,
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_6,
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_7,
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_8,
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_9,
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_10,
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_11,
			SFLApp.Resource.DRAWABLE_THEMED_CALENDAR_12
	};

	/**
	 * Uses this screen's month if it is the calendar, otherwise the app calendar's month, and
	 * otherwise 0. The result goes through Shared.clamp with bounds 0 and 12.
	 */
	private	int	getBackgroundMonthIndex()
	{
		int monthIndex = 0;
		if (this instanceof DailyCalendar)
		{
			monthIndex = ((DailyCalendar)this).getCurrMonthSelected();
		}
		else if (SFLApp.getDailyCalendar() != null)
		{
			monthIndex = SFLApp.getDailyCalendar().getCurrMonthSelected();
		}

		return Shared.clamp(monthIndex, 0, 12);
	}

	/**
	 * Applies the month's tint and blend mode to the root background, then sets the overlay image.
	 * Any failure leaves the background as it was.
	 */
	protected	void	updateThemedBackground()
	{
		if (useThemedBackgrounds())
		{
			try
			{
				int monthIndex = getBackgroundMonthIndex();

				int tintColor = Color.parseColor(themedColors[monthIndex]);
				PorterDuffColorFilter tintPorterDuffFilter = new PorterDuffColorFilter(tintColor, themedBlendModes[monthIndex]);

				rootLayout.getBackground().setColorFilter(tintPorterDuffFilter);
				if (themedOverlay != null)
				{
					// Non-calendar screens reuse the calendar's overlay drawable rather than
					// loading their own copy.
					if (!(this instanceof DailyCalendar) && SFLApp.getDailyCalendar() != null)
					{
						// Share the daily calendar's themed overlay image
						themedOverlay.setImageDrawable(SFLApp.getDailyCalendar().getThemedOverlayImageDrawable());
					}
					else
					{
						// Layout sizes start at 0 when this runs before any layoutViews, so they
						// are computed here first for the resample target.
						if (layoutWidth <= 0 || layoutHeight <= 0)
						{
							getDisplayInfo();
						}
						themedOverlay.setImageDrawable(Shared.getDrawableResampleIfNeeded(SFLApp.getContext(), themedOverlays[monthIndex].getID(), 1024, 1024, layoutWidth, layoutHeight));
					}
				}
			}
			catch (Throwable e)
			{
				// Ignore
			}
		}
	}

	/**
	 * Used by other screens in initViews to share this screen's background drawable.
	 */
	protected	Drawable	getRootLayoutBackgroundDrawable()
	{
		return rootLayout.getBackground();
	}

	/**
	 * Returns null when themed backgrounds are off, because no overlay view exists then.
	 */
	protected	Drawable	getThemedOverlayImageDrawable()
	{
		return themedOverlay != null ? themedOverlay.getDrawable() : null;
	}
}
