package com.cyreno.sfl.tools;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.cyreno.solitaire.ImageManager;
import com.cyreno.solitaire.Preferences;
import com.cyreno.solitaire.R;
import com.cyreno.solitaire.Solitaire;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Turns a picked photo into the custom card back or table background. The settings screen sets
 * the photo (imageUri), the mode and, for a card back, the card size and overlay before starting
 * it. The centre of the photo is cut to the card's or the screen's shape and saved where the
 * image manager loads custom images from: customCB.png, custom_portrait.png and
 * custom_landscape.png in the app's files.
 */
public class CropActivity extends Activity
{
	public static Uri imageUri = null;

	private static boolean cropCardBack = false;
	private static int overlayResId = 0;
	private static int cardWidth = 104;
	private static int cardHeight = 145;

	private Bitmap source;

	public static void setCardBackVariables(int overlayId, int w, int h)
	{
		overlayResId = overlayId;
		cardWidth = w;
		cardHeight = h;
	}

	public static void enableCardBackCropping()
	{
		cropCardBack = true;
	}

	public static void enableBackgroundCropping()
	{
		cropCardBack = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_activity);

		try
		{
			InputStream in = getContentResolver().openInputStream(imageUri);
			try
			{
				source = BitmapFactory.decodeStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Throwable t)
		{
			source = null;
		}

		if (source == null)
		{
			failed();
			return;
		}

		ImageView photo = (ImageView) findViewById(R.id.cropImage);
		photo.setImageBitmap(cropCardBack ? cropCenter(source, cardWidth, cardHeight) : source);
		if (cropCardBack && overlayResId != 0)
			((ImageView) findViewById(R.id.cropOverlay)).setImageResource(overlayResId);

		findViewById(R.id.cropOk).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				save();
			}
		});
		findViewById(R.id.cropCancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				cancel();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		cancel();
	}

	private void cancel()
	{
		// The settings screen opens the list again so another choice can be made.
		if (cropCardBack)
			Preferences.openCardBackList = true;
		else
			Preferences.openBackgroundList = true;
		finish();
	}

	private void failed()
	{
		Preferences.showCropFailedMessage = true;
		finish();
	}

	private void save()
	{
		try
		{
			SharedPreferences settings = getSharedPreferences("MWSolitaire", 0);
			if (cropCardBack)
			{
				writePng(cropCenter(source, cardWidth, cardHeight), "customCB.png");
				settings.edit().putInt("CardBacks", ImageManager.CB_CUSTOM).commit();
			}
			else
			{
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
				int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
				writePng(cropCenter(source, shortSide, longSide), "custom_portrait.png");
				writePng(cropCenter(source, longSide, shortSide), "custom_landscape.png");
				settings.edit().putInt("Background", ImageManager.BG_CUSTOM).commit();
			}
			try { Solitaire.newSettings(); } catch (Throwable t) {}
			finish();
		}
		catch (Throwable t)
		{
			failed();
		}
	}

	private void writePng(Bitmap bitmap, String name) throws Exception
	{
		FileOutputStream out = openFileOutput(name, MODE_PRIVATE);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * The largest centred part of the photo with the shape w:h, scaled to w x h.
	 */
	static Bitmap cropCenter(Bitmap src, int w, int h)
	{
		int sw = src.getWidth();
		int sh = src.getHeight();
		Rect r;
		if ((long) sw * h > (long) sh * w)
		{
			int cw = (int) ((long) sh * w / h);
			r = new Rect((sw - cw) / 2, 0, (sw - cw) / 2 + cw, sh);
		}
		else
		{
			int ch = (int) ((long) sw * h / w);
			r = new Rect(0, (sh - ch) / 2, sw, (sh - ch) / 2 + ch);
		}
		Bitmap cut = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
		return Bitmap.createScaledBitmap(cut, w, h, true);
	}
}
