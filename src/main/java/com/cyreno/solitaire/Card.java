package com.cyreno.solitaire;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * One playing card, a child view of the table's AbsoluteLayout. Suits are 1 spades, 2 diamonds,
 * 3 clubs, 4 hearts (even suits are red); ranks run from 1 (ace) to 13 (king). The card draws its
 * face from ImageManager.cardFront, loaded on first use, or ImageManager's card back.
 */
public class Card extends View
{
	private static final int	ANIMATION_MS	= 220;

	public boolean				animating;
	public boolean				hint;
	public boolean				movingToFoundation;
	public boolean				shaking;

	private final int			suit;
	private final int			rank;
	private boolean				showFront;
	private int					x;
	private int					y;
	private CardStack			stack;
	private ImageManager		imageManager;
	private AnimationListener	listener;
	private ValueAnimator		moveAnimator;
	private ObjectAnimator		shakeAnimator;
	private final Paint			paint			= new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect			dst				= new Rect();

	public Card(Context context, ImageManager im, int s, int r)
	{
		super(context);

		imageManager	= im;
		suit			= s;
		rank			= r;
	}

	public int getSuit()
	{
		return suit;
	}

	public int getRank()
	{
		return rank;
	}

	public boolean getShowFront()
	{
		return showFront;
	}

	public void setShowFront(boolean front)
	{
		showFront = front;
		invalidate();
	}

	/**
	 * Turns the card at once (the state changes now) and shows the turn as a quick squeeze.
	 */
	public void setShowFrontAnimate(boolean front)
	{
		if (showFront == front)
			return;

		setShowFront(front);
		setScaleX(0.1f);
		animate().scaleX(1f).setDuration(ANIMATION_MS / 2);
	}

	public CardStack getStack()
	{
		return stack;
	}

	public void setStack(CardStack s)
	{
		stack = s;
	}

	/**
	 * The card's position in its pile (0 the bottom), or -1 when it lies in none.
	 */
	public int getStackIndex()
	{
		return stack == null ? -1 : stack.getCardIndex(this);
	}

	public int getCardX()
	{
		return x;
	}

	public int getCardY()
	{
		return y;
	}

	public int getW()
	{
		return ImageManager.getCardW();
	}

	public int getH()
	{
		return ImageManager.getCardH();
	}

	public Rect getRect()
	{
		return new Rect(x, y, x + getW(), y + getH());
	}

	public boolean hit(int px, int py)
	{
		return px >= x && px <= x + getW() && py >= y && py <= y + getH();
	}

	/**
	 * Places the card at once, by its layout params when its parent is an AbsoluteLayout.
	 */
	public void setLocation(int px, int py)
	{
		x = px;
		y = py;

		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp instanceof AbsoluteLayout.LayoutParams)
		{
			AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) lp;
			alp.x		= px;
			alp.y		= py;
			alp.width	= getW();
			alp.height	= getH();
			setLayoutParams(alp);
		}
	}

	/**
	 * Slides the card to (dx, dy) above the other cards. When it arrives, the listener set by
	 * notifyWhenAnimateFinish or setAnimationListener is told. A new call replaces a running one.
	 */
	public void animateToDest(int dx, int dy)
	{
		if (moveAnimator != null)
		{
			ValueAnimator old = moveAnimator;
			moveAnimator = null;
			old.cancel();
		}

		bringToFront();
		animating = true;

		final int sx = x;
		final int sy = y;
		final int tx = dx;
		final int ty = dy;
		final ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
		va.setDuration(ANIMATION_MS);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			public void onAnimationUpdate(ValueAnimator a)
			{
				if (moveAnimator != va)
					return;
				float f = (Float) a.getAnimatedValue();
				setLocation(sx + Math.round((tx - sx) * f), sy + Math.round((ty - sy) * f));
			}
		});
		va.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator a)
			{
				if (moveAnimator != va)
					return;
				moveAnimator = null;
				setLocation(tx, ty);
				animating = false;
				if (listener != null)
					listener.animationFinished(Card.this);
			}
		});
		moveAnimator = va;
		va.start();
	}

	public void notifyWhenAnimateFinish(AnimationListener l)
	{
		listener = l;
	}

	public void setAnimationListener(AnimationListener l)
	{
		listener = l;
	}

	/**
	 * Wobbles the card sideways to show a move that is not allowed.
	 */
	public void shake()
	{
		cancelShake();
		shaking = true;
		float d = getW() / 10f;
		shakeAnimator = ObjectAnimator.ofFloat(this, "translationX", 0, -d, d, -d, d, 0);
		shakeAnimator.setDuration(400);
		shakeAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator a)
			{
				shaking = false;
			}
		});
		shakeAnimator.start();
	}

	public void cancelShake()
	{
		if (shakeAnimator != null)
		{
			ObjectAnimator sa = shakeAnimator;
			shakeAnimator = null;
			sa.cancel();
		}
		setTranslationX(0);
		shaking = false;
	}

	public void setImageManager(ImageManager im)
	{
		imageManager = im;
		invalidate();
	}

	/**
	 * Reloads this card's face in the face style now set (Solitaire.cardFace: MODERN, else the
	 * standard one).
	 */
	public void updateCardImages()
	{
		if (ImageManager.cardFront != null)
			ImageManager.cardFront[index()] = loadFront();
		invalidate();
	}

	/**
	 * Stops its animations and lets go of its pile and listener.
	 */
	public void terminate()
	{
		if (moveAnimator != null)
		{
			ValueAnimator va = moveAnimator;
			moveAnimator = null;
			va.cancel();
		}
		cancelShake();
		animating	= false;
		listener	= null;
		stack		= null;
	}

	private int index()
	{
		return (suit - 1) * 13 + rank - 1;
	}

	private Bitmap loadFront()
	{
		String name = "card" + ("MODERN".equals(Solitaire.cardFace) ? "m" : "") + "_" + suit + "_" + rank;
		try
		{
			return ImageManager.bitmapFromName(name);
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	private Bitmap front()
	{
		if (ImageManager.cardFront == null)
			return null;
		Bitmap b = ImageManager.cardFront[index()];
		if (b == null)
		{
			b = loadFront();
			ImageManager.cardFront[index()] = b;
		}
		return b;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		Bitmap b = showFront ? front() : (imageManager != null ? imageManager.getCardBack() : null);
		if (b != null)
		{
			dst.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(b, null, dst, paint);
		}
	}
}
