package com.cyreno.solitaire;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * "What's new" message: tells of the newest table theme and offers to preview it. MWView sets
 * the Done button's action and dismisses it; Preview opens the theme preview instead.
 */
public class WhatsNewDialog extends Dialog
{
	private boolean clickedPreview = false;

	public WhatsNewDialog(Context context, int width, int height, boolean isForced)
	{
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.whats_new);
		onSizeChanged(width, height);

		findViewById(R.id.whatsNewPreviewButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				clickedPreview = true;
				MWView.dismissWhatsNew();
				// The newest theme is the last one added to the image manager.
				PreviewScreen.show(ImageManager.BG_RAIN, ImageManager.CB_RAIN);
			}
		});
	}

	public boolean clickedPreview()
	{
		return clickedPreview;
	}

	public void onSizeChanged(int width, int height)
	{
		Window window = getWindow();
		if (window != null && width > 0 && height > 0)
		{
			window.setLayout(Math.round(Math.min(width, height) * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
}
