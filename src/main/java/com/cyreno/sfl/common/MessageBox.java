package com.cyreno.sfl.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Shows a PopupWindow that is intended to be used as a replacement for AlertDialog. */
public class MessageBox
{
	//*********************************************
	// Enums

	public enum FrameType
	{
		RED,
		BLACK
	}

	//*********************************************
	// Static Constants

	public static final int DEFAULT_TEXT_COLOR = Color.WHITE;
	public static final int DEFAULT_BUTTON_TEXT_COLOR = Color.WHITE;

	public static final int BLUE_BUTTON_COLOR = Color.rgb(0, 117, 255);
	public static final int RED_BUTTON_COLOR = Color.rgb(209, 0, 0);
	public static final int GREEN_BUTTON_COLOR = Color.rgb(21, 169, 18);
	public static final int GRAY_BUTTON_COLOR = Color.rgb(147, 147, 147);

	protected static final float MAX_SIZE_INCHES = 3.2f;

	//*********************************************
	// Static Members

	protected static final int DIM_COLOR = Color.argb(190, 0, 0, 0);

	/**
	 * Boxes are kept in the order show() added them, so the last entry is the most recent one.
	 * dismiss() removes a box from this list.
	 */
	protected static List<MessageBox> showingMessageBoxes = new ArrayList<MessageBox>();
	/**
	 * These listeners fire only once. dismiss() clears the list and then runs every listener that was
	 * in it, so a listener must be added again to hear the next dismiss.
	 */
	protected static List<PopupWindow.OnDismissListener> globalDismissListeners = new ArrayList<PopupWindow.OnDismissListener>();

	//*********************************************
	// Static Interface

	public static void onSizeChanged()
	{
		// Each showing box is rebuilt from scratch against the current decor view size.
		for (MessageBox m : new ArrayList<MessageBox>(showingMessageBoxes))
		{
			m.layoutViews();
		}
	}

	/** Return the number of MessageBoxes that are currently showing */
	public static int numShowing()
	{
		return showingMessageBoxes.size();
	}

	/** Cancel the most-recently shown MessageBox (if one is showing) */
	public static void dismissTop()
	{
		if (showingMessageBoxes.size() > 0)
		{
			// This goes through cancel() rather than dismiss(), so the cancel action still runs
			// and blockCancelFromDismissing() can keep the box open.
			showingMessageBoxes.get(showingMessageBoxes.size() - 1).cancel();
		}
	}

	/** Add a global OnDismissListener that is called on dismiss() regardless of which MessageBox is being dismissed */
	public static void addGlobalDismissListener(PopupWindow.OnDismissListener dismissListener)
	{
		globalDismissListeners.add(dismissListener);
	}

	/** Remove a global OnDismissListener that was added with addGlobalDismissListener() */
	public static void removeGlobalDismissListener(PopupWindow.OnDismissListener dismissListener)
	{
		globalDismissListeners.remove(dismissListener);
	}

	//*********************************************
	// Members

	private Activity parentActivity;

	// Views
	protected PopupWindow popupWindow;
	protected FrameLayout rootLayout; // Fully fills the PopupWindow. The background is a dimming black so that the activity behind the PopupWindow is dimmed
	protected LinearLayout contentLayout; // Parent of everything else
	protected LinearLayout imageAndTextLayout; // Includes mainImage and/or mainText
	protected LinearLayout buttonLayout; // Parent of button1 & button2, is parented by contentLayout
	protected TextView titleText;
	protected ImageView mainImage;
	protected TextView mainText;
	protected MWRoundedView button1;
	protected MWRoundedView button2;

	// Parameters
	protected boolean blockCancel;
	protected Runnable button1Action;
	protected Runnable button2Action;
	protected Runnable onCancelAction;
	protected float titleTextSize;
	protected float mainTextSize;
	protected int mainTextGravity;
	protected float buttonsTextSize;
	protected FrameType frameType;
	protected int button1Color;
	protected int button1TextColor;
	protected int button2Color;
	protected int button2TextColor;

	//*********************************************
	// Construction

	/** Constructor */
	public MessageBox()
	{
		try
		{
			// These defaults hold until a setter is called. The sizes are in dp, because
			// layoutViews() applies them with COMPLEX_UNIT_DIP.
			titleTextSize = 20f;
			mainTextSize = 16f;
			buttonsTextSize = 24f;
			mainTextGravity = Gravity.CENTER;
			frameType = FrameType.BLACK;
			button1Color = BLUE_BUTTON_COLOR;
			button1TextColor = DEFAULT_BUTTON_TEXT_COLOR;
			button2Color = BLUE_BUTTON_COLOR;
			button2TextColor = DEFAULT_BUTTON_TEXT_COLOR;
		}
		catch (Throwable t)
		{
			Log.i("MessageBox", "Exception", t);
		}
	}

	public void setTitleText(int textResourceID)
	{
		setTitleText(SFLApp.getString(textResourceID));
	}

	public void setTitleText(String text)
	{
		// Each call builds a new TextView and replaces any earlier title. Size is not set here;
		// layoutViews() applies titleTextSize.
		titleText = new TextView(SFLApp.getContext());
		titleText.setText(text);
		titleText.setGravity(Gravity.CENTER);
		titleText.setSingleLine();
		titleText.setTypeface(null, Typeface.BOLD); // Bold font
		titleText.setIncludeFontPadding(false);
		titleText.setTextColor(DEFAULT_TEXT_COLOR);
	}

	public void setTitleTextSize(float sizeInDP)
	{
		titleTextSize = sizeInDP;
	}

	public void setMainText(int textResourceID)
	{
		setMainText(SFLApp.getString(textResourceID));
	}

	public void setMainText(String text)
	{
		// Gravity and size are stored separately and applied in layoutViews(), so the text setters
		// may be called in any order.
		mainText = new TextView(SFLApp.getContext());
		mainText.setText(text);
		mainText.setIncludeFontPadding(false);
		mainText.setTextColor(DEFAULT_TEXT_COLOR);
	}

	public void setMainTextGravity(int gravity)
	{
		mainTextGravity = gravity;
	}

	public void setMainTextSize(float sizeInDP)
	{
		mainTextSize = sizeInDP;
	}

	public void setMainImage(int imageID)
	{
		mainImage = new ImageView(SFLApp.getContext());
		mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mainImage.setAdjustViewBounds(true);
		mainImage.setImageResource(imageID);
	}

	public void setButton1(int textResourceID, Runnable onClickAction)
	{
		setButton1(SFLApp.getString(textResourceID), onClickAction);
	}

	public void setButton1(String text, Runnable onClickAction)
	{
		// Colors stored earlier by setButton1Colors() are applied to the new view. Button colors
		// can therefore be set before or after the button is created.
		button1 = addButton(text, onClickAction);
		button1Action = onClickAction;
		setButtonColors(button1, button1Color, button1TextColor);
	}

	public void setButton2(int textResourceID, Runnable onClickAction)
	{
		setButton2(SFLApp.getString(textResourceID), onClickAction);
	}

	public void setButton2(String text, Runnable onClickAction)
	{
		button2 = addButton(text, onClickAction);
		button2Action = onClickAction;
		setButtonColors(button2, button2Color, button2TextColor);
	}

	public void setButton1Colors(int buttonColor, int textColor)
	{
		button1Color = buttonColor;
		button1TextColor = textColor;
		// If button1 does not exist yet, the colors are only stored here and setButton1() applies
		// them later.
		setButtonColors(button1, buttonColor, textColor);
	}

	public void setButton2Colors(int buttonColor, int textColor)
	{
		button2Color = buttonColor;
		button2TextColor = textColor;
		setButtonColors(button2, buttonColor, textColor);
	}

	public void setButtonsTextSize(float textSize)
	{
		buttonsTextSize = textSize;
	}

	public Runnable getButton1Action()
	{
		return button1Action;
	}

	public Runnable getButton2Action()
	{
		return button2Action;
	}

	public void setFrameType(FrameType type)
	{
		frameType = type;
	}

	public void setCancelAction(Runnable onCancelAction)
	{
		this.onCancelAction = onCancelAction;
	}

	public void blockCancelFromDismissing()
	{
		blockCancel = true;
	}

	/** Assign the button colors using setButton1Colors() or setButton2Colors() */
	protected void setButtonColors(MWRoundedView button, int buttonColor, int textColor)
	{
		if (button != null)
		{
			button.setBackgroundColors(buttonColor, textColor);
			button.setTextColors(textColor, buttonColor, 0);
		}
	}

	protected MWRoundedView addButton(String text, Runnable onClickAction)
	{
		MWRoundedView button = new MWRoundedView(SFLApp.getContext());

		button.setText(text);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Run the action if one is provided
				if (onClickAction != null)
				{
					// The action runs while the box is still showing. The box is then dismissed
					// even when no action was given.
					onClickAction.run();
				}
				dismiss();
			}
		});
		// The sound setting is read once, when the button is created. A later change to the
		// setting does not affect existing buttons.
		button.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());

		return button;
	}

	public synchronized void show()
	{
		show(SFLApp.getMainActivity());
	}

	/** Show the PopupWindow. If the title text or button1 are not set, defaults are used so that the box will be visible */
	public synchronized void show(Activity activity)
	{
		// A non-null popupWindow means this box is showing. dismiss() sets it back to null, so a
		// dismissed box can be shown again with its stored views.
		if (popupWindow != null)
		{
			Log.i("MessageBox", "show() error : message box is aleady showing");
			return;
		}

		// The box is registered before layout, so it is visible to onSizeChanged() and
		// dismissTop(). If layout fails, dismiss() removes it again.
		showingMessageBoxes.add(this);
		parentActivity = activity;

		// A title and button1 are always present before layout. The default button has a null
		// action, so clicking it only dismisses the box.
		if (titleText == null)
		{
			setTitleText(SFLApp.Resource.STRING_APP_NAME.getString());
		}
		if (button1 == null)
		{
			setButton1(SFLApp.Resource.STRING_DONE.getString(), null);
		}

		if (contentLayout != null)
		{
			contentLayout.removeAllViews();
			buttonLayout.removeAllViews();
			imageAndTextLayout.removeAllViews();
		}
		rootLayout = new FrameLayout(SFLApp.getContext());
		rootLayout.setBackgroundColor(DIM_COLOR);
		contentLayout = new LinearLayout(SFLApp.getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		buttonLayout = new LinearLayout(SFLApp.getContext());
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		imageAndTextLayout = new LinearLayout(SFLApp.getContext());
		// The window fills the whole screen so the dim background covers the activity. It is not
		// focusable, so key events such as Back stay with the activity.
		popupWindow = new PopupWindow(rootLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		popupWindow.setAnimationStyle(SFLApp.Resource.STYLE_DAILY_TOAST_FADE.getID());
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			// setAttachedInDecor() only exists from API 22. With false, the popup is not kept
			// clear of decor areas such as the navigation bar.
			popupWindow.setAttachedInDecor(false);
		}
		// The window must be showing before layoutViews() runs, because layout reads the decor
		// view size.
		popupWindow.showAtLocation(parentActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);

		layoutViews();
	}

	protected void layoutViews()
	{
		try
		{
			// All of the dimensions are based on the size of the "content" view below. Margins can't be percentages, so they are
			// calculated proportionally here.

			// ///////////////
			// Initialization

			int appWidth = parentActivity.getWindow().getDecorView().getWidth();
			int appHeight = parentActivity.getWindow().getDecorView().getHeight();
			// This is a 512 dp cap converted to pixels. For example, density 2.625 gives 1344 px.
			int maxWidthPixels = (int) (512 * SFLApp.getDensity());
			boolean isPortrait = (appWidth < appHeight);

			// The views are detached before being re-added, so layoutViews() can run again on a
			// size change. A view that still has a parent cannot be added to another one.
			rootLayout.removeAllViews();
			contentLayout.removeAllViews();
			// The frame is put back at the end of layout, after the content height has been fixed.
			contentLayout.setBackgroundResource(0); // Simply set the background resource to Id 0 to clear it.
			buttonLayout.removeAllViews();
			imageAndTextLayout.removeAllViews();

			// ////////////////////////////
			// Create the outer layout (contentLayout)

			// Note: contentWidth is the width of almost everything within this PopupWindow, and it's used below to size margins, text, etc...
			int contentWidth = (int) (appWidth * (isPortrait ? 0.93f : 0.85f));
			// Example: a portrait width of 1080 px gives 1004 px, which is under a 1344 px cap and
			// so is kept.
			if (contentWidth > maxWidthPixels)
			{
				contentWidth = maxWidthPixels;
			}

			// The contentLayout is centered within the root layout (which fills the PopupWindow and provides the darkened background)
			rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(
					contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			// Store a bunch of margins. Some will not be used in certain situations.
			int xMargin = Math.round(contentWidth * 0.1f);
			// Example: with contentWidth 1000 in portrait, xMargin is 100, yMargin 100, xSpacing
			// 50 and ySpacing 45.
			int yMargin = Math.round(contentWidth * (isPortrait ? 0.1f : 0.075f));
			int xSpacing = Math.round(contentWidth * 0.05f);
			int ySpacing = Math.round(contentWidth * (isPortrait ? 0.045f : 0.035f));

			// /////////////////////
			// Set up the title

			contentLayout.addView(titleText, getLinearLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Gravity.CENTER,
					0, yMargin, 0, 0));
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
			// The title is a single line, so it is shrunk to fit 90% of contentWidth.
			Shared.shrinkTextToFit(TypedValue.COMPLEX_UNIT_DIP, titleTextSize, contentWidth * 0.9f, titleText);

			// /////////////////////
			// Set up image / text

			boolean hasImageOrText = (mainImage != null || mainText != null);
			if (hasImageOrText)
			{
				imageAndTextLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
				// The weight of 1 lets this block take the height left over once the title and
				// buttons are placed.
				contentLayout.addView(imageAndTextLayout, getLinearLayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, Gravity.CENTER,
						xMargin, ySpacing, xMargin, 0));
			}
			// Vertical
			// main image
			// main text
			// Horizontal
			// main image | main text
			if (mainImage != null)
			{
				// The mainImage gets a fixed size based on the content width
				float mainImageSize = contentWidth * (isPortrait ? 0.33f : 0.21f);
				// The right margin exists only in landscape, where it separates the image from the
				// text beside it.
				imageAndTextLayout.addView(mainImage, getLinearLayoutParams(
						mainImageSize, mainImageSize, 0, Gravity.CENTER,
						0, 0, isPortrait ? 0 : xSpacing, 0));
			}
			if (mainText != null)
			{
				// The width of the mainText is all of the content width minus the margins we set aside. Then (if there is a mainImage) if the
				// layout is in landscape we need to subtract its width. We subtract the mainImage if it's in portrait when we shrink the
				// text because we need to keep the mainImage and the mainText from overlapping (vertically).
				imageAndTextLayout.addView(mainText, getLinearLayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, Gravity.CENTER,
						0, isPortrait && mainImage != null ? ySpacing : 0, 0, 0));

				mainText.setGravity(mainTextGravity);

				final float MAX_TEXT_HEIGHT_RATIO = isPortrait ? 0.55f : 0.45f;
				// This mirrors the margins and image width used in the layout. Example: landscape
				// with an image and contentWidth 1000 gives 1000 - 200 - (50 + 210) = 540.
				float mainTextWidth = contentWidth - xMargin * 2 - (!isPortrait && mainImage != null ? xSpacing + contentWidth *
						0.21f : 0);
				// Example: portrait with an image, appHeight 1920 and contentWidth 1000 gives 1920
				// * 0.55 - 330 = 726.
				float mainTextHeightMax = appHeight * MAX_TEXT_HEIGHT_RATIO - (isPortrait && mainImage != null ? contentWidth * 0.33f : 0);
				// The text shrinks by 5% per step until it fits. If it never fits, the last size
				// tried is kept (about 8.2 dp when starting from 16) and the height stays
				// MATCH_PARENT.
				for (float textSize = mainTextSize; textSize > 8f; textSize *= 0.95f)
				{
					mainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
					// A height spec of 0 is UNSPECIFIED, so the measured height is the full
					// wrapped text height.
					mainText.measure(View.MeasureSpec.makeMeasureSpec((int) mainTextWidth, View.MeasureSpec.EXACTLY), 0);
					if (mainText.getMeasuredHeight() <= (int) mainTextHeightMax)
					{
						// The height is pinned to the fitted text so MATCH_PARENT does not stretch
						// the text view.
						mainText.getLayoutParams().height = mainText.getMeasuredHeight();
						break;
					}
				}
			}

			// ///////////////////////
			// Set up the buttons

			contentLayout.addView(buttonLayout, getLinearLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Gravity.CENTER,
					0, ySpacing, 0, yMargin));
			// Example: with contentWidth 1000 in portrait, each button is 350 by 120 px.
			float buttonWidth = contentWidth * 0.35f;
			float buttonHeight = contentWidth * (isPortrait ? 0.12f : 0.08f);
			buttonLayout.addView(button1, getLinearLayoutParams(
					buttonWidth, buttonHeight, 0, Gravity.CENTER,
					0, 0, 0, 0));
			button1.setRounded(contentWidth * 0.015f, false);
			button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonsTextSize);

			if (button2 != null)
			{
				buttonLayout.addView(button2, getLinearLayoutParams(
						buttonWidth, buttonHeight, 0, Gravity.CENTER,
						xSpacing, 0, 0, 0));
				button2.setRounded(contentWidth * 0.015f, false);
				button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonsTextSize);
			}
			Shared.shrinkTextToFit(TypedValue.COMPLEX_UNIT_DIP, buttonsTextSize, buttonWidth * 0.97f, button1, button2);

			// Measure the content again and fix its height
			contentLayout.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
			contentLayout.getLayoutParams().height = contentLayout.getMeasuredHeight();

			// The frame is applied only after the height is fixed above.
			contentLayout.setBackgroundResource(getBackgroundResourceID());

			Shared.updatePopupWindow(popupWindow, appWidth, appHeight);
		}
		catch (Throwable t)
		{
			Log.i("MessageBox", "Exception", t);
			// Any failure closes the box instead of leaving it half built. This also removes it
			// from the showing list and fires the global listeners.
			dismiss();
		}
	}

	private int getBackgroundResourceID()
	{
		int backgroundResourceID = 0;
		switch (frameType)
		{
			case BLACK: backgroundResourceID = SFLApp.Resource.DRAWABLE_MESSAGE_BOX_FRAME_BLACK.getID(); break;
			case RED: backgroundResourceID = SFLApp.Resource.DRAWABLE_MESSAGE_BOX_FRAME_RED.getID(); break;
		}
		return backgroundResourceID;
	}

	/** Convenience function to create LinearLayout.LayoutParams with margins */
	private LinearLayout.LayoutParams getLinearLayoutParams(int width, int height, float weight, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin)
	{
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, height, weight);
		ll.gravity = gravity;
		ll.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		return ll;
	}

	/** Convenience function to create LinearLayout.LayoutParams with margins */
	private LinearLayout.LayoutParams getLinearLayoutParams(float width, float height, float weight, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin)
	{
		// Float sizes are rounded to whole pixels; for example, 350.4 becomes 350.
		return getLinearLayoutParams(Math.round(width), Math.round(height), weight, gravity, leftMargin, topMargin, rightMargin, bottomMargin);
	}

	/** This MessageBox is being cancelled (perhaps with a back press) */
	public void cancel()
	{
		// The cancel action runs even when blockCancel keeps the box open.
		if (onCancelAction != null)
		{
			onCancelAction.run();
		}
		if (!blockCancel)
		{
			dismiss();
		}
	}

	/** Dismiss the PopupWindow */
	public synchronized void dismiss()
	{
		try
		{
			if (popupWindow != null)
			{
				popupWindow.dismiss();
			}
			// Clearing the field allows show() to be called again.
			popupWindow = null;
			showingMessageBoxes.remove(this);
		}
		catch (Throwable e)
		{
			// do nothing
		}
		try
		{
			// This step is in its own try block, so listeners still run if closing the window
			// threw. They fire for every dismiss: button clicks, cancel and layout failure.
			List<PopupWindow.OnDismissListener> listeners = new ArrayList<PopupWindow.OnDismissListener>(globalDismissListeners);
			globalDismissListeners.clear();
			for (PopupWindow.OnDismissListener dismissListener : listeners)
			{
				dismissListener.onDismiss();
			}
		}
		catch (Throwable e)
		{
			// do nothing
		}
	}
}
