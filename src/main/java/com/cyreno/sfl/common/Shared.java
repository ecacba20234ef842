/*
 * Static helpers called directly from the rest of the program; the class holds no state beyond
 * constants. Several helpers read the app-wide context, screen size or main activity from SFLApp.
 * When no context is set, they fall back: density comes from SFLApp, network checks return false,
 * and sizes stay unconverted. Each group routes its public methods through shared private steps:
 * text fitting goes through toPixels and fitSize, images through getDrawableFromID, and absolute
 * layout through getAbsParamsRect and setAbsParams. Main-thread work goes through post or
 * postDelayed, while the attribution request runs on a thread of its own.
 */
package com.cyreno.sfl.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Static helpers shared by the game library and the app: time, layout, images, dialogs, store links. */
@SuppressWarnings("deprecation")
public class Shared
{
	private static final String TAG = "SFL.Shared";

	public static final long MILLIS_IN_A_SECOND = 1000L;
	/**
	 * Each unit builds on the one before, so a day is 24*60*60*1000 = 86,400,000 ms; the L suffix
	 * keeps every product in long arithmetic.
	 */
	public static final long MILLIS_IN_A_MINUTE = 60L * MILLIS_IN_A_SECOND;
	public static final long MILLIS_IN_A_HOUR = 60L * MILLIS_IN_A_MINUTE;
	public static final long MILLIS_IN_A_DAY = 24L * MILLIS_IN_A_HOUR;

	/**
	 * Lowercase two-letter codes that isCountryInEU compares against getCountryCode's lowercased
	 * result; the fixed list of 32 entries is scanned linearly by contains.
	 */
	private static final List<String> EU_COUNTRIES = Arrays.asList("at", "be", "bg", "hr", "cy", "cz", "dk", "ee",
			"fi", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es",
			"se", "gb", "is", "li", "no", "ch");

	/**
	 * These choose which part of the scaled image stays visible in getCropToFitMatrix: the start,
	 * the end, or the middle with the overflow split evenly.
	 */
	public enum CropToFitHorizontal { LEFT, CENTER, RIGHT }

	public enum CropToFitVertical { TOP, CENTER, BOTTOM }

	// ---------------------------------------------------------------- numbers and text

	public static int clamp(int value, int min, int max)
	{
		// When min exceeds max the result is min, because the outer max is applied last: clamp(5,
		// 10, 0) gives min(0, 5) = 0, then max(10, 0) = 10.
		return Math.max(min, Math.min(max, value));
	}

	public static float clamp(float value, float min, float max)
	{
		return Math.max(min, Math.min(max, value));
	}

	public static int stringToInt(String s, int defaultValue)
	{
		try
		{
			// Trimming lets " 42 " parse; null, empty, non-numeric or out-of-int-range text throws
			// and yields defaultValue.
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static String MD5(String s)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Each digest byte is masked to 0-255 and printed as two lowercase hex digits, so a
			// successful result has 32 characters; any failure, including null input, is logged
			// and yields an empty string.
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			return sb.toString();
		}
		catch (Exception e)
		{
			Log.e(TAG, "MD5", e);
			return "";
		}
	}

	public static String inputStreamToString(InputStream is, int maxLength) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int total = 0;
		int n;
		// Each read asks only for what is left of maxLength, so 5000 reads 4096 and then 904; a
		// read of 0 or -1 ends the loop, bytes past the limit stay in the stream, and the stream
		// is not closed here.
		while (total < maxLength && (n = is.read(buffer, 0, Math.min(buffer.length, maxLength - total))) > 0)
		{
			out.write(buffer, 0, n);
			total += n;
		}
		return out.toString("UTF-8");
	}

	/**
	 * Values pass through fromJSON, so nested objects become maps, arrays become lists and JSON
	 * null becomes Java null; the HashMap does not keep key order.
	 */
	public static Map<String, Object> getMapFromJSONObject(JSONObject object) throws JSONException
	{
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			map.put(key, fromJSON(object.get(key)));
		}
		return map;
	}

	private static Object fromJSON(Object value) throws JSONException
	{
		if (value instanceof JSONObject)
			return getMapFromJSONObject((JSONObject) value);
		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				list.add(fromJSON(array.get(i)));
			return list;
		}
		// org.json represents JSON null with this single sentinel object, so an identity
		// comparison is enough to detect it.
		if (value == JSONObject.NULL)
			return null;
		return value;
	}

	public static int getColorWithAlpha(int color, int alpha)
	{
		// Keeps the RGB of color and replaces its alpha; an alpha outside 0-255 is clamped, so 300
		// becomes 255.
		return Color.argb(clamp(alpha, 0, 255), Color.red(color), Color.green(color), Color.blue(color));
	}

	public static void insetRectByPercent(Rect rect, float percent)
	{
		// percent is a fraction of the full size, split between opposite sides: a 200x100 rect
		// with 0.1 loses 10 px on the left and right and 5 px on top and bottom.
		int dx = Math.round(rect.width() * percent * 0.5f);
		int dy = Math.round(rect.height() * percent * 0.5f);
		rect.inset(dx, dy);
	}

	// ---------------------------------------------------------------- dates

	public static Calendar getCalendarFromDate(Date date)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/** month is 0-11, as Calendar.MONTH and DailyDate count it. */
	public static Calendar getCalendarFromDate(int year, int month, int day)
	{
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the time fields first, so the result is midnight of that date rather than
		// carrying the current time of day.
		calendar.clear();
		calendar.set(year, month, day);
		return calendar;
	}

	/** month is 0-11. */
	public static int getNumDaysInMonth(int year, int month)
	{
		// Built from day 1 so getActualMaximum knows both month and year, giving 29 for February
		// of a leap year and 28 otherwise.
		return getCalendarFromDate(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** month is 0-11. */
	public static String getMonthName(int month, boolean shortName)
	{
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(SFLApp.getTranslationLocale());
		String[] names = shortName ? symbols.getShortMonths() : symbols.getMonths();
		// Names follow the app's translation locale rather than the device locale; an out-of-range
		// month is clamped, so 12 gives December instead of throwing.
		return names[clamp(month, 0, 11)];
	}

	public static String getOrdinalNumberSuffix(int n)
	{
		// 11, 12 and 13 take "th" even though they end in 1-3; so 112 gives "th", 21 gives "st"
		// and 22 gives "nd".
		if (n % 100 >= 11 && n % 100 <= 13)
			return "th";
		switch (n % 10)
		{
			case 1: return "st";
			case 2: return "nd";
			case 3: return "rd";
			default: return "th";
		}
	}

	/** The time the given number of days from now; at the start of that day when startOfDay is set. */
	public static Long getFutureDayTime(int days, boolean startOfDay)
	{
		Calendar calendar = Calendar.getInstance();
		// Adding to DAY_OF_YEAR rolls over month and year ends: 3 days from the 30th of a 31-day
		// month lands on the 2nd, and negative days go back.
		calendar.add(Calendar.DAY_OF_YEAR, days);
		if (startOfDay)
		{
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}
		return calendar.getTimeInMillis();
	}

	/** The time at hour:minute on the day after the day of the given time. */
	public static long getMillisAtTimeNextDay(int hour, int minute, long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		// The clock fields are set after the day is added, so the result is on the next calendar
		// day whatever the time of day in time; the lenient Calendar rolls an hour of 24 over into
		// the day after that.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	// ---------------------------------------------------------------- threads

	public static void post(Runnable runnable)
	{
		// The runnable runs on the main thread after whatever is already queued, even when this is
		// called from the main thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/** Runs the task on the main thread after the delay; the returned handler can cancel it. */
	public static Handler postDelayed(Runnable runnable, int delayMillis)
	{
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(runnable, delayMillis);
		return handler;
	}

	// ---------------------------------------------------------------- display

	public static float getDisplayDensity()
	{
		// Before SFLApp has a context, the density that SFLApp stores is used instead.
		Context context = SFLApp.getContext();
		if (context == null)
			return SFLApp.getDensity();
		return context.getResources().getDisplayMetrics().density;
	}

	public static float convertDpToPixel(float dp)
	{
		// For example, 16 dp at density 2.0 gives 32 px.
		return dp * getDisplayDensity();
	}

	public static boolean isPortrait()
	{
		// A square screen counts as landscape.
		return SFLApp.getWidth() < SFLApp.getHeight();
	}

	public static Matrix getCropToFitMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
			CropToFitHorizontal horizontal, CropToFitVertical vertical)
	{
		Matrix matrix = new Matrix();
		// A zero or negative source size would divide by zero below, so the identity matrix is
		// returned.
		if (srcWidth <= 0 || srcHeight <= 0)
			return matrix;
		// Scales uniformly by the larger ratio so the image covers the destination. For a 100x50
		// source into 200x200, the scale is max(2, 4) = 4, and the scaled 400x200 image overflows
		// by 200 horizontally. CENTER then shifts it by -100.
		float scale = Math.max((float) dstWidth / srcWidth, (float) dstHeight / srcHeight);
		float extraX = srcWidth * scale - dstWidth;
		float extraY = srcHeight * scale - dstHeight;
		float dx = horizontal == CropToFitHorizontal.LEFT ? 0 : horizontal == CropToFitHorizontal.RIGHT ? -extraX : -extraX / 2f;
		float dy = vertical == CropToFitVertical.TOP ? 0 : vertical == CropToFitVertical.BOTTOM ? -extraY : -extraY / 2f;
		matrix.setScale(scale, scale);
		// The translation is applied after the scale, so it is in destination pixels, and it is
		// rounded to whole pixels.
		matrix.postTranslate(Math.round(dx), Math.round(dy));
		return matrix;
	}

	/** Devices without a hardware menu key have an on-screen navigation bar that immersive mode hides. */
	public static boolean isImmersiveModeNeeded(Activity activity)
	{
		// The immersive-sticky flag used below exists from API 19, so older versions never enter
		// immersive mode.
		return Build.VERSION.SDK_INT >= 19 && !ViewConfiguration.get(activity).hasPermanentMenuKey();
	}

	public static void setFullscreenModeEnabled(Activity activity, boolean fullscreen, boolean immersive)
	{
		if (activity == null)
			return;
		if (fullscreen)
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Each call replaces all system UI flags, so leaving fullscreen drops the hide flags an
		// earlier call set; LAYOUT_STABLE is kept either way.
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		// The navigation bar is hidden only when fullscreen and immersive are both asked for and
		// the device has no permanent menu key.
		if (fullscreen && immersive && isImmersiveModeNeeded(activity))
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		activity.getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	public static boolean shouldPopupWindowClippingBeEnabled()
	{
		// With clipping on, a full-screen popup is kept inside the area left by the system bars.
		return Build.VERSION.SDK_INT < 24;
	}

	public static void updatePopupWindow(PopupWindow popupWindow)
	{
		updatePopupWindow(popupWindow, SFLApp.getWidth(), SFLApp.getHeight());
	}

	public static void updatePopupWindow(PopupWindow popupWindow, int width, int height)
	{
		// Only a showing popup is updated; it is moved to the top-left corner at the given size,
		// which the overload above takes from the app's full width and height.
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.update(0, 0, width, height);
	}

	public static void showDialog(Dialog dialog)
	{
		if (dialog == null)
			return;
		Activity activity = SFLApp.getMainActivity();
		// A dialog shown while the activity is finishing, or with a stale window token, raises
		// BadTokenException; the first case is skipped and the second is logged instead of
		// crashing.
		if (activity != null && activity.isFinishing())
			return;
		try
		{
			dialog.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			Log.e(TAG, "showDialog", e);
		}
	}

	// ---------------------------------------------------------------- absolute layout

	public static void setAbsParams(View view, float x, float y, float width, float height)
	{
		// Values are rounded to whole pixels; the AbsoluteLayout.LayoutParams constructor takes
		// width, height, x and y in that order.
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(Math.round(width), Math.round(height), Math.round(x), Math.round(y)));
	}

	public static void setAbsParams(View view, Rect rect)
	{
		setAbsParams(view, rect.left, rect.top, rect.width(), rect.height());
	}

	public static Rect getAbsParamsRect(View view)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Absolute params give the frame that was set. Without them, the view's last laid-out
		// bounds are used, and these are all zero before the first layout.
		if (params instanceof AbsoluteLayout.LayoutParams)
		{
			AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) params;
			return new Rect(p.x, p.y, p.x + p.width, p.y + p.height);
		}
		return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	public static int getAbsParamY(View view)
	{
		return getAbsParamsRect(view).top;
	}

	public static void offsetAbsLayoutRect(View view, int dx, int dy)
	{
		// The current frame is read and written back as absolute params, so a view with other
		// params is switched to absolute params at its bounds plus the offset.
		Rect rect = getAbsParamsRect(view);
		rect.offset(dx, dy);
		setAbsParams(view, rect);
	}

	/** Sets the margins that are not -1. */
	public static void setViewMargins(View view, int left, int top, int right, int bottom)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (!(params instanceof ViewGroup.MarginLayoutParams))
			return;
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) params;
		// -1 marks a margin to keep, so a margin of exactly -1 can't be set; views whose params
		// carry no margins are left untouched.
		p.setMargins(left == -1 ? p.leftMargin : left, top == -1 ? p.topMargin : top,
				right == -1 ? p.rightMargin : right, bottom == -1 ? p.bottomMargin : bottom);
		// Setting the same params object again requests a layout, so the new margins take effect.
		view.setLayoutParams(p);
	}

	// ---------------------------------------------------------------- text fitting

	/** Sets each view's text size to the given size (in unit), reduced so that every text fits maxWidth; returns it in pixels. */
	public static float shrinkTextToFit(int unit, float size, float maxWidth, TextView... views)
	{
		if (views.length == 0)
			return 0;
		float px = toPixels(unit, size, views[0].getContext());
		// A message box with one button passes null for the second.
		for (TextView view : views)
		{
			if (view == null)
				continue;
			// The paint is copied so that measuring at trial sizes leaves the view's own paint
			// unchanged.
			Paint paint = new Paint(view.getPaint());
			// Each view's text can only lower px further, so the final size is the smallest any
			// text needs, and the second loop gives every view that same size.
			px = fitSize(paint, String.valueOf(view.getText()), px, maxWidth);
		}
		for (TextView view : views)
		{
			if (view != null)
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
		}
		return px;
	}

	/** The largest text size up to size (in unit) at which every text fits maxWidth, in pixels. */
	public static float shrinkTextToFit(int unit, float size, float maxWidth, CharSequence[] texts)
	{
		float px = toPixels(unit, size, SFLApp.getContext());
		// A default Paint is used, not any view's typeface, so the result is measured for the
		// default font.
		Paint paint = new Paint();
		for (CharSequence text : texts)
			px = fitSize(paint, String.valueOf(text), px, maxWidth);
		return px;
	}

	/** Shrinks the text size until the text's lines fit the view's height. */
	public static void shrinkTextToFitVertically(TextView view)
	{
		int available = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Before layout the height is 0, so the params height is tried instead; MATCH_PARENT and
		// WRAP_CONTENT are negative there and lead to the return below.
		if (available <= 0 && params != null)
			available = params.height - view.getPaddingTop() - view.getPaddingBottom();
		if (available <= 0)
			return;
		int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
		if (width <= 0 && params != null)
			width = params.width - view.getPaddingLeft() - view.getPaddingRight();
		float size = view.getTextSize();
		TextPaint paint = new TextPaint(view.getPaint());
		// The size steps down 1 px at a time and stops at 1 px even if the text is still too tall.
		while (size > 1)
		{
			paint.setTextSize(size);
			Paint.FontMetrics fm = paint.getFontMetrics();
			float height = fm.descent - fm.ascent;
			// Without a usable width only one line's height is checked; with one, StaticLayout
			// wraps the text to that width and the full wrapped height is compared.
			if (width > 0)
				height = new StaticLayout(view.getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true).getHeight();
			if (height <= available)
				break;
			size -= 1;
		}
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private static float toPixels(int unit, float size, Context context)
	{
		// Without a context the size is returned unconverted, as if it were already in pixels.
		if (context == null)
			return size;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue.applyDimension(unit, size, metrics);
	}

	private static float fitSize(Paint paint, String text, float size, float maxWidth)
	{
		while (size > 1)
		{
			paint.setTextSize(size);
			// measureText measures the text as one line, so line breaks don't help it fit.
			if (paint.measureText(text) <= maxWidth)
				break;
			// Each miss cuts the size by 5%, with a floor of 1 px: 20 px that doesn't fit tries
			// 19, then 18.05, and so on.
			size = Math.max(1, size * 0.95f);
			if (size <= 1)
				break;
		}
		return size;
	}

	// ---------------------------------------------------------------- images

	public static int getDrawableID(Context context, String name)
	{
		// The drawable is looked up by name at run time; 0 means no such resource, which
		// getDrawableFromResourceName turns into null.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static Drawable getDrawableFromResourceName(Context context, String name)
	{
		int id = getDrawableID(context, name);
		return id == 0 ? null : getDrawableFromID(context, id);
	}

	public static Drawable getDrawableFromID(Context context, int id)
	{
		try
		{
			// Any failure, such as a missing resource, is logged and returns null, so callers must
			// check for null.
			return context.getResources().getDrawable(id);
		}
		catch (Exception e)
		{
			Log.e(TAG, "getDrawableFromID " + id, e);
			return null;
		}
	}

	/** The resource prefix+size whose size is the smallest not below the wanted size, else the largest. */
	public static int getDrawableIDBestForSize(Context context, String prefix, int[] sizes, int wantedSize)
	{
		// A copy is sorted so the caller's array keeps its order; sizes {50, 100, 200} with wanted
		// 120 pick 200, and wanted 300 also picks 200 as the largest. An empty array throws.
		int[] sorted = sizes.clone();
		Arrays.sort(sorted);
		int best = sorted[sorted.length - 1];
		for (int size : sorted)
		{
			if (size >= wantedSize)
			{
				best = size;
				break;
			}
		}
		return getDrawableID(context, prefix + best);
	}

	/** Draws the resource into a bitmap, scaled to width x height; a 0 keeps the aspect ratio from the other side. */
	public static Bitmap getBitmapFromID(int id, int width, int height)
	{
		Context context = SFLApp.getContext();
		Drawable d = getDrawableFromID(context, id);
		if (d == null)
			return null;
		// Drawables with no intrinsic size report -1, so both sides are floored at 1 to keep the
		// ratios below finite.
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		// A 200x100 drawable asked for width 50 and height 0 gets a height of round(50 * 100 /
		// 200) = 25; with both sizes 0 or less, the intrinsic size is used.
		if (width > 0 && height <= 0)
		{
			height = Math.max(1, Math.round((float) width * h / w));
		}
		else if (height > 0 && width <= 0)
		{
			width = Math.max(1, Math.round((float) height * w / h));
		}
		else if (width <= 0)
		{
			width = w;
			height = h;
		}
		// Bitmap drawables are scaled from their pixels with filtering; any other drawable is
		// drawn onto a new ARGB canvas at the target bounds.
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
			return Bitmap.createScaledBitmap(((BitmapDrawable) d).getBitmap(), width, height, true);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, width, height);
		d.draw(canvas);
		return bitmap;
	}

	public static Bitmap bitmapFromDrawable(Context context, int id)
	{
		Drawable d = getDrawableFromID(context, id);
		if (d == null)
			return null;
		// Bitmap drawables hand back their bitmap unscaled; any other drawable is drawn once at
		// its intrinsic size, at least 1x1.
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
			return ((BitmapDrawable) d).getBitmap();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		d.draw(canvas);
		return bitmap;
	}

	/** Loads the resource (made for imageWidth x imageHeight), decoded at a reduced sample size when the target is much smaller. */
	public static Drawable getDrawableResampleIfNeeded(Context context, int id, int imageWidth, int imageHeight, int targetWidth, int targetHeight)
	{
		int sample = 1;
		// The sample doubles while the image, halved again, still covers the target in both
		// directions. For example, a 2048x1024 image for a 500x200 target gets sample 4 and
		// decodes at 512x256. A zero target keeps sample 1.
		while (targetWidth > 0 && targetHeight > 0 && imageWidth / (sample * 2) >= targetWidth && imageHeight / (sample * 2) >= targetHeight)
			sample *= 2;
		if (sample == 1)
			return getDrawableFromID(context, id);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
		// If sampled decoding fails, the resource is loaded at full size instead.
		if (bitmap == null)
			return getDrawableFromID(context, id);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	// ---------------------------------------------------------------- device and apps

	public static String getAndroidID(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static PackageInfo getPackageInfo(Context context)
	{
		try
		{
			// Null when the package manager does not know this package.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	public static String getCountryCode(Context context)
	{
		String code = null;
		// The SIM's country is preferred, then the mobile network's, then the default locale's
		// region. The first two are kept only when exactly two characters long. The result is
		// lowercase, or "" when nothing is found.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			code = tm.getSimCountryIso();
			if (code == null || code.length() != 2)
				code = tm.getNetworkCountryIso();
		}
		if (code == null || code.length() != 2)
			code = Locale.getDefault().getCountry();
		return code == null ? "" : code.toLowerCase(Locale.US);
	}

	public static boolean isCountryInEU(Context context)
	{
		// Matching is case-sensitive, which is why getCountryCode lowercases its result.
		return EU_COUNTRIES.contains(getCountryCode(context));
	}

	public static boolean isAmazonKindle()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isNetworkAvailable()
	{
		Context context = SFLApp.getContext();
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isAppInstalled(Context context, String packageName)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public static void launchApp(Context context, String packageName)
	{
		// Null when the package is absent or has no launch activity, and then nothing happens;
		// NEW_TASK lets a non-activity context start it.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null)
			return;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Opens the app's page in the store app, or on the store's web site when no store app answers. */
	public static void launchAppStorePage(Context context, String packageName, boolean amazon)
	{
		// amazon selects the Amazon store's app scheme and web address instead of Google Play's;
		// if neither opens, the failure is only logged.
		String market = amazon ? "amzn://apps/android?p=" : "market://details?id=";
		String web = amazon ? "https://www.amazon.com/gp/mas/dl/android?p=" : "https://play.google.com/store/apps/details?id=";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(web + packageName));
			webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				context.startActivity(webIntent);
			}
			catch (ActivityNotFoundException e2)
			{
				Log.e(TAG, "launchAppStorePage", e2);
			}
		}
	}

	/** Reports an install attribution click: requests the url, with the advertising id added, off the main thread. */
	public static void triggerKochavaLink(final String advertisingId, final String url)
	{
		// A null or empty url does nothing and starts no thread.
		if (url == null || url.length() == 0)
			return;
		new Thread(new Runnable()
		{
			public void run()
			{
				HttpURLConnection connection = null;
				try
				{
					String full = url;
					// The advertising id is URL-encoded and appended as device_id, joined with "?"
					// or "&" depending on whether the url already has a query.
					if (advertisingId != null && advertisingId.length() > 0)
						full += (url.indexOf('?') < 0 ? "?" : "&") + "device_id=" + Uri.encode(advertisingId);
					connection = (HttpURLConnection) new URL(full).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					// Reading the response code is what sends the request; the body is never read,
					// and the 10-second timeouts bound how long the thread can block.
					connection.getResponseCode();
				}
				catch (Exception e)
				{
					Log.e(TAG, "triggerKochavaLink", e);
				}
				finally
				{
					if (connection != null)
						connection.disconnect();
				}
			}
		}).start();
	}
}
