// Stand-in for Amazon Publisher Services' DTBAdSize (com.amazon.device.ads): a slot and its size.
package com.amazon.device.ads;

/**
 * Holds a width, height and slot id, returned unchanged by the getters.
 */
public class DTBAdSize
{
	private final int width, height;
	private final String slotUUID;

	public DTBAdSize(int width, int height, String slotUUID)
	{
		this.width = width;
		this.height = height;
		this.slotUUID = slotUUID;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public String getSlotUUID()
	{
		return slotUUID;
	}

	public static class DTBInterstitialAdSize extends DTBAdSize
	{
		public DTBInterstitialAdSize(String slotUUID)
		{
			super(9999, 9999, slotUUID);
		}
	}
}
