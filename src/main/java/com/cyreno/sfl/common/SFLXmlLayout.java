package com.cyreno.sfl.common;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen laid out in an XML resource (res/xml): a root <layout width="…" height="…"> in design
 * units holding <element name="…" x="…" y="…" w="…" h="…"/> frames, and for text also textSize,
 * textColor, gravity (left, center or right), bold and shadowColor. Frames are scaled to the screen
 * size given (keeping the aspect ratio and centering, unless aspect scaling is off) and made
 * relative to the root origin. Image elements show the drawable of the element's name (lower
 * case), through SFLFancyPants.
 */
public class SFLXmlLayout
{
	private static final String TAG = "SFLXmlLayout";

	public static class FancyTextAttributes
	{
		public float textSize;
		public int textColor = Color.WHITE;
		public int gravity = Gravity.CENTER;
		public boolean bold;
		public int shadowColor;
	}

	private static class Element
	{
		Rect frame;
		FancyTextAttributes text = new FancyTextAttributes();
	}

	private final Map<String, Element> elements = new HashMap<>();
	private int designWidth = 1;
	private int designHeight = 1;
	private boolean aspectScaling = true;
	private float scaleX = 1;
	private float scaleY = 1;
	private float offsetX;
	private float offsetY;
	private int rootX;
	private int rootY;
	private boolean portrait = true;

	public void readXMLLayout(int xmlResourceID)
	{
		XmlResourceParser parser = SFLApp.getContext().getResources().getXml(xmlResourceID);
		try
		{
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
			{
				if (type != XmlPullParser.START_TAG)
				{
					continue;
				}
				if ("layout".equals(parser.getName()))
				{
					designWidth = Integer.parseInt(parser.getAttributeValue(null, "width"));
					designHeight = Integer.parseInt(parser.getAttributeValue(null, "height"));
				}
				else if ("element".equals(parser.getName()))
				{
					Element element = new Element();
					int x = intAttr(parser, "x");
					int y = intAttr(parser, "y");
					element.frame = new Rect(x, y, x + intAttr(parser, "w"), y + intAttr(parser, "h"));
					element.text.textSize = intAttr(parser, "textSize");
					String color = parser.getAttributeValue(null, "textColor");
					if (color != null)
					{
						element.text.textColor = Color.parseColor(color);
					}
					String shadow = parser.getAttributeValue(null, "shadowColor");
					if (shadow != null)
					{
						element.text.shadowColor = Color.parseColor(shadow);
					}
					String gravity = parser.getAttributeValue(null, "gravity");
					if ("left".equals(gravity))
					{
						element.text.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
					}
					else if ("right".equals(gravity))
					{
						element.text.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					}
					element.text.bold = "true".equals(parser.getAttributeValue(null, "bold"));
					elements.put(parser.getAttributeValue(null, "name"), element);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "readXMLLayout", e);
		}
		finally
		{
			parser.close();
		}
		updateScreenDimensions(designWidth, designHeight);
	}

	private static int intAttr(XmlResourceParser parser, String name)
	{
		String value = parser.getAttributeValue(null, name);
		return value == null ? 0 : Math.round(Float.parseFloat(value));
	}

	public void turnAllAspectScalingOff()
	{
		aspectScaling = false;
	}

	public void updateScreenDimensions(int width, int height)
	{
		portrait = width <= height;
		scaleX = width / (float) designWidth;
		scaleY = height / (float) designHeight;
		offsetX = 0;
		offsetY = 0;
		if (aspectScaling)
		{
			float scale = Math.min(scaleX, scaleY);
			offsetX = (width - designWidth * scale) / 2;
			offsetY = (height - designHeight * scale) / 2;
			scaleX = scale;
			scaleY = scale;
		}
	}

	public void setRootOrigin(int x, int y)
	{
		rootX = x;
		rootY = y;
	}

	/**
	 * The element's frame on screen; an empty rect for an unknown name.
	 */
	public Rect getRect(String name)
	{
		Element element = elements.get(name);
		if (element == null)
		{
			Log.w(TAG, "no element " + name);
			return new Rect();
		}
		Rect f = element.frame;
		return new Rect(Math.round(offsetX + f.left * scaleX) - rootX, Math.round(offsetY + f.top * scaleY) - rootY,
			Math.round(offsetX + f.right * scaleX) - rootX, Math.round(offsetY + f.bottom * scaleY) - rootY);
	}

	/**
	 * The element's text attributes, with the size scaled to the screen.
	 */
	public FancyTextAttributes getTextAttributes(String name)
	{
		FancyTextAttributes scaled = new FancyTextAttributes();
		Element element = elements.get(name);
		if (element != null)
		{
			scaled.textSize = element.text.textSize * Math.min(scaleX, scaleY);
			scaled.textColor = element.text.textColor;
			scaled.gravity = element.text.gravity;
			scaled.bold = element.text.bold;
			scaled.shadowColor = element.text.shadowColor;
		}
		return scaled;
	}

	public void setViewParams(View view, String name)
	{
		Shared.setAbsParams(view, getRect(name));
	}

	public void setImageViewParams(ImageView view, String name)
	{
		setViewParams(view, name);
		view.setImageDrawable(SFLFancyPants.getDrawable(name, portrait, view));
	}

	public void setTextViewParams(TextView view, String name)
	{
		setTextViewParams(view, name, false, true);
	}

	public void setTextViewParams(TextView view, String name, boolean fancy)
	{
		setTextViewParams(view, name, fancy, true);
	}

	/**
	 * Places the text and sets its size and gravity; fancy adds the element's bold face and
	 * shadow, setColor its colour.
	 */
	public void setTextViewParams(TextView view, String name, boolean fancy, boolean setColor)
	{
		setViewParams(view, name);
		FancyTextAttributes attributes = getTextAttributes(name);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.textSize);
		view.setGravity(attributes.gravity);
		if (setColor)
		{
			view.setTextColor(attributes.textColor);
		}
		if (fancy)
		{
			view.setTypeface(attributes.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			if (attributes.shadowColor != 0)
			{
				view.setShadowLayer(attributes.textSize / 10, 0, attributes.textSize / 20, attributes.shadowColor);
			}
		}
	}

	public void setTextAttributes(TextView view, FancyTextAttributes attributes)
	{
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.textSize);
		view.setTextColor(attributes.textColor);
		view.setGravity(attributes.gravity);
		view.setTypeface(attributes.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	public void setTextAttributes(TextView view, String name)
	{
		setTextAttributes(view, getTextAttributes(name));
	}

	/**
	 * A text button: the container's frame, the button image (with its pressed state) behind, and
	 * the text element's attributes.
	 */
	public void setButtonParams(TextView view, String containerName, String imageName, String textName)
	{
		setViewParams(view, containerName);
		view.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(view, imageName, portrait));
		setTextAttributes(view, textName);
		view.setGravity(Gravity.CENTER);
	}
}
