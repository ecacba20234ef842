package com.cyreno.sfl.animation;

import java.util.List;
import java.util.Random;

/** Random numbers for animations: in a range, or in one slice of a range chosen by an intensity level. */
public class RandomUtil
{
	private static final Random random = new Random();

	/** A random int from min to max, both included. */
	public static int randIntInRange(int min, int max)
	{
		if (max <= min)
			return min;
		return min + random.nextInt(max - min + 1);
	}

	/** A random float in the slice (0 to numSlices-1, clamped) of min..max cut into numSlices equal parts. */
	public static float getRandomFloatFromSlice(float min, float max, int numSlices, int slice)
	{
		numSlices = Math.max(1, numSlices);
		slice = Math.max(0, Math.min(numSlices - 1, slice));
		float size = (max - min) / numSlices;
		float low = min + size * slice;
		return low + random.nextFloat() * size;
	}

	/** A random int in the slice (0 to numSlices-1, clamped) of min..max cut into numSlices equal parts. */
	public static int getRandomIntFromSlice(int min, int max, int numSlices, int slice)
	{
		numSlices = Math.max(1, numSlices);
		slice = Math.max(0, Math.min(numSlices - 1, slice));
		float size = (float) (max - min) / numSlices;
		int low = Math.round(min + size * slice);
		int high = Math.round(min + size * (slice + 1));
		return randIntInRange(low, high);
	}

	public static <T> T getRandomListEntry(List<T> list)
	{
		if (list == null || list.isEmpty())
			return null;
		return list.get(random.nextInt(list.size()));
	}
}
