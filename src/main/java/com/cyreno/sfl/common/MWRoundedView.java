/*
 * A TextView that paints its own background fill, optional border and optional bitmap in onDraw,
 * then lets TextView draw the text on top with a state-dependent color. Pressed or focused state
 * and the enabled flag decide which colors and bitmap are used on each draw. Some setters
 * invalidate, but others only store values that show on the next redraw. Corners use either a
 * per-view radius or a static radius shared by all instances. A posted runnable reapplies a
 * pulsing color filter every 15 ms while flashing. The scratch rectangles are static, so drawing
 * relies on a single UI thread.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

public class MWRoundedView extends TextView
{

	public MWRoundedView(Context context)
	{
		super(context);
		init();
	}

	public MWRoundedView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private int backgroundNormalColor;
	private int backgroundPressedColor;
	private int backgroundDisabledColor;
	
	@Override
	public void setBackgroundColor(int color)
	{
		// The same color is used for normal and pressed. The disabled color is 0, so a disabled
		// view without an image gets a transparent fill.
		setBackgroundColors(color, color, 0);
	}
	
	public void setBackgroundColors(int normal, int pressed)
	{
		setBackgroundColors(normal, pressed, 0);
	}
	
	/**
	 * This does not invalidate. A normal or pressed color of 0 means no fill is drawn in that
	 * state.
	 */
	public void setBackgroundColors(int normal, int pressed, int disabled)
	{
		backgroundNormalColor = normal;
		backgroundPressedColor = pressed;
		backgroundDisabledColor = disabled;
	}
	

	private float borderSize;
	private int borderColor;
	private boolean forceBorderAntiAlias;
	
	/**
	 * A borderSize of 0 or more enables the border. Sizes up to 1 are drawn as a hairline. This
	 * does not invalidate.
	 */
	public void setBorder(float borderSize, int color)
	{
		this.borderSize = borderSize;
		this.borderColor = color;
	}

	
	public void clearBorder()
	{
		// -1 is the sentinel that onDraw treats as no border.
		borderSize = -1;
	}
	

	public void setForceBorderAntiAlias(boolean value)
	{
		forceBorderAntiAlias = value;
	}


	private ColorFilter colorFilter;
	
	/**
	 * The filter replaces color filtering on the background, border and bitmap paints. While
	 * flashing, the flash task overwrites it on every tick.
	 */
	public void setColorFilter(ColorFilter cf)
	{
		colorFilter = cf;
		invalidate();
	}
	
	
	public void setColorFilter(int color, Mode mode)
	{
		setColorFilter(new PorterDuffColorFilter(color, mode));
	}

	
	public void clearColorFilter()
	{
		setColorFilter(null);
	}
	

	private int textNormalColor;	
	private int textPressedColor;
	private int textDisabledColor;
	/**
	 * MIN_VALUE never equals a computed color here, so the first onDraw always pushes a text color
	 * to super.
	 */
	private int currTextColor = Integer.MIN_VALUE;

	
	/**
	 * These colors are applied lazily in onDraw. Until one is set, all three are 0, and onDraw
	 * applies 0 as the text color.
	 */
	public void setTextColors(int normal, int pressed, int disabled)
	{
		textNormalColor = normal;
		textPressedColor = pressed;
		textDisabledColor = disabled;
	}
	
	/**
	 * This routes through the three-state colors so onDraw's choice is not bypassed.
	 * super.setTextColor is called only from onDraw.
	 */
	@Override
	public void setTextColor(int color)
	{
		setTextColors(color, color, color);
	}
	
	
	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;
	private float imageZoom;
	private boolean keepImageAspectRatio;
	
	public Bitmap getImage()
	{
		return getNormalImage();
	}
	
	public Bitmap getNormalImage()
	{
		return normalBitmap;
	}
	
	public Bitmap getPressedImage()
	{
		return pressedBitmap;
	}
	
	
	public void setImage(int resID)
	{
		setImage(resID, false);
	}
	
	
	public void setImage(int resID, boolean visiblePressedState)
	{
		setImage(Shared.bitmapFromDrawable(getContext(), resID), visiblePressedState);
	}

	
	public void setImages(int normalResID, int pressedResID)
	{
		setImages(Shared.bitmapFromDrawable(getContext(), normalResID), Shared.bitmapFromDrawable(getContext(), pressedResID));
	}

	
	public void setImage(Bitmap bitmap)
	{
		setImage(bitmap, false);
	}
	
	
	/**
	 * If false, pressed reuses the normal bitmap, so it is drawn unchanged. If true, pressedBitmap
	 * is null, and onDraw darkens the normal bitmap with pressedColorFilter while pressed.
	 */
	public void setImage(Bitmap bitmap, boolean visiblePressedState)
	{
		normalBitmap = bitmap;
		if (!visiblePressedState)
			pressedBitmap = normalBitmap;
		else
			pressedBitmap = null;
		invalidate();
	}


	public void setImages(Bitmap normal, Bitmap pressed)
	{
		normalBitmap = normal;
		pressedBitmap = pressed;
		invalidate();
	}
	
	
	/**
	 * This does not invalidate, so the old image stays until the next redraw.
	 */
	public void clearImages()
	{
		normalBitmap = null;
		pressedBitmap = null;
	}
	
	
	/**
	 * A positive value insets the source rectangle and a negative value insets the destination by
	 * its magnitude, both via Shared.insetRectByPercent. A value of 0 leaves both untouched.
	 */
	public void setImageZoom(float value)
	{
		imageZoom = value;
	}
	
	
	public float getImageZoom()
	{
		return imageZoom;
	}
	
	
	public void setKeepImageAspectRatio(boolean value)
	{
		keepImageAspectRatio = value;
	}
	
		
	public Bitmap getNormalBitmap()
	{
		return normalBitmap;
	}
	
	
	public Bitmap getPressedBitmap()
	{
		return pressedBitmap;
	}
	
		
	
	private boolean requestFocusOnPressed;
	
	@Override
	public void setPressed(boolean value)
	{
		super.setPressed(value);
		invalidate();
		// A focused view also counts as pressed in onDraw, so the pressed look stays while the
		// view holds focus.
		if (value && requestFocusOnPressed)
			requestFocus();
	}
	
	public void setRequestFocusOnPressed(boolean value)
	{
		requestFocusOnPressed = value;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// super runs first so normal click handling still happens. The down event only sets
		// pressed when the view is enabled.
		boolean result = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled)
			setPressed(true);
		else if (event.getAction() == MotionEvent.ACTION_UP)
			setPressed(false);
		return result;
	}
	
	
	/**
	 * This flag backs the isEnabled override. init sets it to true after the super constructor.
	 */
	private boolean isEnabled;
	
	@Override
	public void setEnabled(boolean value)
	{
		super.setEnabled(value);
		// The view redraws only when the state actually changes.
		if (isEnabled != value)
		{
			isEnabled = value;
			invalidate();
		}
	}
	

	@Override
	public boolean isEnabled()
	{
		return isEnabled;
	}
	
	
	private void init()
	{
		setClickable(true);
		setGravity(Gravity.CENTER);
		setIncludeFontPadding(false);
		
		// -1 is the sentinel for no border and for no per-view radius. roundedType stays null
		// until setRounded, which is also the only way isRounded can become true.
		borderSize = -1;
		forceBorderAntiAlias = false;
		roundedRadius = -1;
		isEnabled = true;
		textSizeNeedsSet = false;
		imageZoom = 0;
		keepImageAspectRatio = false;
		requestFocusOnPressed = false;
		colorFilter = null;
		
		isFlashing = false;
		
		paint = new Paint();
	}


	private float roundedRadius;
	private boolean useGlobalRoundedRadius;
	private RoundType roundedType;
	/**
	 * This field is static, so every instance created with useGlobal sees the same radius.
	 */
	private static float globalRoundedRadius;
	
	
	public enum RoundType
	{
		ALL_CORNERS,
		LEFT_SIDE_ONLY,
		RIGHT_SIDE_ONLY;
	}
	
	
	public void setRounded(float radius, boolean useGlobal)
	{
		setRounded(radius, useGlobal, RoundType.ALL_CORNERS);
	}
		
	
	public void setRounded(float radius, boolean useGlobal, RoundType type)
	{
		roundedRadius = radius;
		useGlobalRoundedRadius = useGlobal;
		roundedType = type;
	}
	
	
	public static void setGlobalRoundedRadius(float value)
	{
		globalRoundedRadius = value;
	}
	
	
	public static float getGlobalRoundedRadius()
	{
		return globalRoundedRadius;
	}
	
	
	public boolean isRounded()
	{
		// With the global flag set, the view counts as rounded even when the global radius is 0.
		return (roundedRadius > 0 || useGlobalRoundedRadius);
	}
	
	
	public void clearRounded()
	{
		roundedRadius = -1;
		useGlobalRoundedRadius = false;
	}
	
	
	public float getRoundedRadius()
	{
		return useGlobalRoundedRadius ? globalRoundedRadius : roundedRadius;
	}
	
	
	private float textSizeRatio;
	private boolean textSizeNeedsSet;
			
	
	/**
	 * The value is a fraction of view height, applied at the next onDraw once the height is known.
	 * For example, 0.5 on an 80 px view gives 40 px text.
	 */
	public void setTextSizePercentage(float value)
	{
		textSizeRatio = value;
		textSizeNeedsSet = true;
	}
	
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
		// New layout params may change the height, so the size is recomputed if a ratio was given.
		if (textSizeRatio > 0)
			textSizeNeedsSet = true;
	}
	
	
	private static Rect src = new Rect();
	private static Rect dest = new Rect();
	private static RectF frame = new RectF();
	private static RectF borderFrame = new RectF();
	private static RectF leftClip = new RectF();
	private static RectF rightClip = new RectF();
	private static final float DISABLED_ALPHA_REDUCTION = 0.5f;

	/**
	 * Half-transparent black with SRC_ATOP darkens only the opaque pixels of the image.
	 */
	private static PorterDuffColorFilter pressedColorFilter = new PorterDuffColorFilter(Color.argb(128, 0, 0, 0), Mode.SRC_ATOP);

	private Paint paint;
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		paint.setColorFilter(null);
		
		// Focus shares the pressed look.
		boolean pressed = (isPressed() || isFocused());
		
		int backgroundColor = pressed ? backgroundPressedColor : backgroundNormalColor;
		// Nothing is drawn behind the image when there is no fill color and no border.
		if (backgroundColor != 0 || borderSize >= 0)
		{
			// reset clears state such as STROKE style left over from a previous border pass.
			paint.reset();
			if (isRounded() || forceBorderAntiAlias)
			{
				paint.setAntiAlias(true);
			}

	       
	        if (colorFilter != null)
	        	paint.setColorFilter(colorFilter);
			
	        if (backgroundColor != 0)
	        {
				paint.setColor(backgroundColor);
				if (!isEnabled())
				{
					if (normalBitmap == null)
					{
						paint.setColor(backgroundDisabledColor);
					}
					else
					{
						// reduce alpha of background, this leaves image more normal
						int alpha = paint.getAlpha();
						// For example, alpha 255 times 0.5 truncates to 127.
						alpha *= DISABLED_ALPHA_REDUCTION;
						paint.setAlpha(alpha);
					}
				}
				
				drawShape(canvas, false);
	        }
			
			if (borderSize >= 0)
			{
				paint.setStyle(Paint.Style.STROKE);
				// Widths of 1 or less become 0, which Android draws as a one-pixel hairline.
				paint.setStrokeWidth(borderSize > 1 ? borderSize : 0);
				paint.setColor(borderColor);
				
				drawShape(canvas, true);
			}
		}
		
		if (normalBitmap != null)
		{
			paint.reset();
	        paint.setColor(Color.WHITE);
	        if (!isEnabled())
			{
				paint.setAlpha(127);
			}
			else if (pressed && pressedBitmap == null)
			{
				paint.setColorFilter(pressedColorFilter);
			}
	        // A custom filter overrides the pressed darkening filter.
	        if (colorFilter != null)
	        	paint.setColorFilter(colorFilter);
			Bitmap bitmap = (pressed && pressedBitmap != null ? pressedBitmap : normalBitmap);
	        src.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
	
			int xOffset = 0;
			int yOffset = 0;
			if (keepImageAspectRatio)
			{
				// Example: for a 100x50 bitmap (ratio 2) in a 100x100 view (ratio 1), yOffset is
				// (100-100/2)/2 = 25, so dest becomes (0,25,100,75).
				float imgParams = (float)bitmap.getWidth() / (float)bitmap.getHeight();
				float destParams = (float)getWidth() / (float)getHeight();
				if (imgParams < destParams)
				{
					xOffset = (int)((getWidth() - getHeight() * imgParams) / 2f);
				}
				else if (imgParams > destParams)
				{
					yOffset = (int)((getHeight() - getWidth() / imgParams) / 2f);
				}
			}
			dest.set(xOffset, yOffset, getWidth() - xOffset, getHeight() - yOffset);
			if (imageZoom > 0)
				Shared.insetRectByPercent(src, imageZoom);
			else if (imageZoom < 0)
				Shared.insetRectByPercent(dest, -imageZoom);
			canvas.drawBitmap(bitmap, src, dest, paint);
		}
		
		if (textSizeNeedsSet)
		{
			// The size is set here because the height is only reliable after layout. The flag is
			// then cleared so the size is set once.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(getHeight() * textSizeRatio));
			textSizeNeedsSet = false;
		}
        
		int newTextColor;
		if (isEnabled)
		{
			newTextColor = pressed ? textPressedColor : textNormalColor;
		}
		else
		{
			newTextColor = textDisabledColor;
		}

		// super is called only on change, rather than on every frame.
		if (currTextColor != newTextColor)
		{
			currTextColor = newTextColor;
			super.setTextColor(currTextColor);
		}

		
		// Text is drawn last, on top of the background and image.
		super.onDraw(canvas);
	}
    
	
	private void drawShape(Canvas canvas, boolean border)
	{
		frame.set(0, 0, getWidth(), getHeight());
		if (border)
		{
			borderFrame.set(frame);
			// The border is inset by half the stroke width so the stroke stays inside the view
			// bounds.
			borderFrame.inset(paint.getStrokeWidth() * 0.5f, paint.getStrokeWidth() * 0.5f);
		}

		if (isRounded())
		{
			// Make the rounded frame
			if (roundedType == RoundType.ALL_CORNERS)
			{
				if (border)
					canvas.drawRoundRect(borderFrame, getRoundedRadius(), getRoundedRadius(), paint);
				else
					canvas.drawRoundRect(frame, getRoundedRadius(), getRoundedRadius(), paint);
			}
			else  // LEFT_SIDE_ONLY or RIGHT_SIDE_ONLY
			{
				// The view is split at half width. The rounded rect is drawn clipped to one half
				// and a plain rect to the other, so only one side's corners curve.
				leftClip.set(frame.left, frame.top, frame.left +  frame.width() / 2, frame.bottom);
				rightClip.set(frame.left + frame.width() / 2, frame.top, frame.right, frame.bottom);
				
				RectF roundClip = (roundedType == RoundType.LEFT_SIDE_ONLY ? leftClip : rightClip);
				RectF squareClip = (roundedType == RoundType.LEFT_SIDE_ONLY ? rightClip : leftClip);

				canvas.save();
				canvas.clipRect(roundClip);
				if (border)
					canvas.drawRoundRect(borderFrame, getRoundedRadius(), getRoundedRadius(), paint);
				else
					canvas.drawRoundRect(frame, getRoundedRadius(), getRoundedRadius(), paint);
				canvas.restore();
				
				// Make the squared frame
				canvas.save();
				canvas.clipRect(squareClip);
				if (border)
					canvas.drawRect(borderFrame, paint);
				else
					canvas.drawRect(frame, paint);
				canvas.restore();
			}
		}
		else
		{
			if (border)
				canvas.drawRect(borderFrame, paint);
			else
				canvas.drawRect(frame, paint);	        	
		}

	}
	
	
	/**
	 * With these defaults, each 1000 ms cycle flashes during its first 40% (twice 0.2) and stays
	 * clear for the rest.
	 */
	private static final int DEFAULT_FLASH_CYCLE = 1000;
	private static final float DEFAULT_FLASH_LENGTH = 0.2f;
	private static final int DEFAULT_FLASH_COLOR = Color.argb(170, 255, 255, 255);
	
	private boolean isFlashing;
	private int flashCycleLength;
	private int flashColor;
	private float flashLength;

	public void startFlashing()
	{
		startFlashing(DEFAULT_FLASH_CYCLE, DEFAULT_FLASH_LENGTH, DEFAULT_FLASH_COLOR);
	}
	
	
	public void startFlashing(int cycleLength, float flashLength, int color)
	{
		// Calls made while already flashing are ignored, keeping the first call's parameters.
		if (!isFlashing)
		{
			isFlashing = true;
			flashCycleLength = cycleLength;
			this.flashLength = flashLength;
			flashColor = color;
			post(FlashTask);
		}
	}

	
	public void stopFlashing()
	{
		// This also removes any filter set through setColorFilter. The running task sees the false
		// flag on its next tick and stops.
		clearColorFilter();
		isFlashing = false;
	}
	

	private Runnable FlashTask = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (isFlashing && isShown() && !SFLApp.isPaused())
			{
				// Example: with a 1000 ms cycle, length 0.2 and time mod 1000 of 100, flashPoint
				// is 0.1 and becomes 1-|0.2-0.1|*5 = 0.5. It peaks at 1 at 200 ms and is 0 after
				// 400 ms.
				float flashPoint = (System.currentTimeMillis() % flashCycleLength) / (float)flashCycleLength; 

				if (flashPoint > flashLength * 2)
				{
					flashPoint = 0;
				}
				else
				{
					flashPoint = 1 - Math.abs(flashLength - flashPoint) * (1 / flashLength);
				}

				try
				{
					// Any Throwable is swallowed so the loop still reschedules.
					setColorFilter(Shared.getColorWithAlpha(flashColor, (int)(Color.alpha(flashColor) * flashPoint)), PorterDuff.Mode.SRC_ATOP);
				}
				catch (Throwable e) 
				{
					
				}
						
				postDelayed(FlashTask, 15);
			}
			else
			{
				// A hidden view or paused app ends flashing completely, so startFlashing must be
				// called again to resume.
				stopFlashing();
			}
		}
	};

}
