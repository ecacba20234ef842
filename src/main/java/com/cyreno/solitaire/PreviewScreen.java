/*
 * Shows a chosen table background and card back in a full-screen dialog, and on Apply hands that
 * same drawable and bitmap to the game view. One static dialog is shared by every call. show()
 * first closes any open preview, so at most one preview is open at a time, and any failure while
 * building it closes and clears the dialog.
 */
package com.cyreno.solitaire;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows a table background and card back full screen before the player takes them: Apply makes
 * them the game's (MWView.applyPreviewBackground), Cancel leaves the game as it was.
 */
public class PreviewScreen
{
	/**
	 * Null when no preview is open; dismiss() resets it, so isShowing() is false after Apply,
	 * Cancel or a failure.
	 */
	private static Dialog dialog = null;

	public static void show(final int bgIndex, final int cbIndex)
	{
		try
		{
			dismiss();

			ImageManager imageManager = Solitaire.mwview.getImageManager();
			final Drawable background = imageManager.getTempBackground(bgIndex);
			final Bitmap cardBack = imageManager.getTempCardBack(cbIndex);

			dialog = new Dialog(Solitaire.appInstance, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.preview_screen);
			((ImageView) dialog.findViewById(R.id.previewBackground)).setImageDrawable(background);
			((ImageView) dialog.findViewById(R.id.previewCardBack)).setImageBitmap(cardBack);

			dialog.findViewById(R.id.previewApply).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// The game view may be gone by the time Apply is pressed; then the preview
					// only closes.
					if (Solitaire.mwview != null)
						Solitaire.mwview.applyPreviewBackground(bgIndex, cbIndex, background, cardBack);
					dismiss();
				}
			});
			dialog.findViewById(R.id.previewCancel).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dismiss();
				}
			});

			dialog.show();
		}
		catch (Throwable t)
		{
			dismiss();
		}
	}

	public static boolean isShowing()
	{
		return dialog != null && dialog.isShowing();
	}

	public static void onSizeChanged()
	{
		// Stretches the window back to full screen after the screen's size changes.
		if (dialog != null && dialog.getWindow() != null)
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private static void dismiss()
	{
		if (dialog != null)
		{
			// Errors from dismissing are ignored so that the field is still cleared.
			try { dialog.dismiss(); } catch (Throwable t) {}
			dialog = null;
		}
	}
}
