package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * An image given either as one drawable resource or as a set of drawables named prefix+size
 * (e.g. "ad_banner_spider_320"), from which the one best for a wanted size is taken.
 */
public class MWImage
{
	private final int resourceID;
	private final String prefix;
	private final int[] sizes;

	public MWImage(int resourceID)
	{
		this.resourceID = resourceID;
		this.prefix = null;
		this.sizes = null;
	}

	public MWImage(String prefix, int... sizes)
	{
		this.resourceID = 0;
		this.prefix = prefix;
		this.sizes = sizes;
	}

	/** The resource whose size suits the wanted size best: the smallest not below it, else the largest. */
	public int getResourceID(int size)
	{
		if (prefix == null)
			return resourceID;
		return Shared.getDrawableIDBestForSize(SFLApp.getContext(), prefix, sizes, size);
	}

	/** The image at the given height, keeping its aspect ratio. */
	public Bitmap getBitmap(int height)
	{
		return Shared.getBitmapFromID(getResourceID(height), 0, height);
	}

	public Bitmap getBitmap(int width, int height)
	{
		return Shared.getBitmapFromID(getResourceID(Math.max(width, height)), width, height);
	}

	public Drawable getDrawable(int size)
	{
		return Shared.getDrawableFromID(SFLApp.getContext(), getResourceID(size));
	}

	/** The drawable of a single-resource image, or the largest of a set. */
	public Drawable getDrawable()
	{
		Context context = SFLApp.getContext();
		return Shared.getDrawableFromID(context, getResourceID(Integer.MAX_VALUE));
	}
}
