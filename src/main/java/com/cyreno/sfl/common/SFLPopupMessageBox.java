/*
 * The Builder collects a message string id, an icon image name and up to two button labels with
 * their actions. The private constructor creates the panel, icon, message and buttons as children
 * of the dimmed popup layer. Placing them waits for layoutViews, which sizes everything from a
 * unit of one twentieth of the shorter side.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A message popup: an icon (a named SFLFancyPants image), a message and one or two buttons. A
 * button closes the box and then runs its action; the back key just closes it.
 */
public class SFLPopupMessageBox extends SFLPopupView
{
	/**
	 * A string id of 0 means unset, which gives no message text or no button.
	 */
	public static class Builder
	{
		private final Context context;
		private int messageID;
		private String iconName;
		private int button1TextID;
		private Runnable button1Action;
		private int button2TextID;
		private Runnable button2Action;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setMessage(int stringID)
		{
			messageID = stringID;
			return this;
		}

		public Builder setIconFancyPants(String imageName)
		{
			iconName = imageName;
			return this;
		}

		public Builder setButton1(int stringID, Runnable action)
		{
			button1TextID = stringID;
			button1Action = action;
			return this;
		}

		public Builder setButton2(int stringID, Runnable action)
		{
			button2TextID = stringID;
			button2Action = action;
			return this;
		}

		public SFLPopupMessageBox create()
		{
			return new SFLPopupMessageBox(this);
		}
	}

	private final String iconName;
	private final View panel;
	private final ImageView icon;
	private final TextView message;
	private final TextView button1;
	private final TextView button2;

	private SFLPopupMessageBox(Builder builder)
	{
		// The context field used below is the one SFLPopupView stores from this call.
		super(builder.context);
		iconName = builder.iconName;

		GradientDrawable panelShape = new GradientDrawable();
		panelShape.setColor(Color.rgb(0x1E, 0x4D, 0x2B));
		panelShape.setStroke(4, Color.rgb(0xF2, 0xD0, 0x6B));
		panelShape.setCornerRadius(24);
		panel = new View(context);
		panel.setBackgroundDrawable(panelShape);
		addView(panel);

		icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(icon);

		message = new TextView(context);
		message.setGravity(Gravity.CENTER);
		message.setTextColor(Color.WHITE);
		if (builder.messageID != 0)
		{
			message.setText(builder.messageID);
		}
		addView(message);

		button1 = makeButton(builder.button1TextID, builder.button1Action);
		button2 = makeButton(builder.button2TextID, builder.button2Action);
	}

	private TextView makeButton(int textID, final Runnable action)
	{
		// No label means no button: null is kept, and layoutViews lays out only the buttons that
		// exist.
		if (textID == 0)
		{
			return null;
		}
		TextView button = new TextView(context);
		button.setText(textID);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.WHITE);
		button.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The fade-out starts before the action runs, so an action that opens another
				// popup does so while this one is still leaving.
				removePopupView();
				if (action != null)
				{
					action.run();
				}
			}
		});
		addView(button);
		return button;
	}

	@Override
	protected void layoutViews(int w, int h, boolean sizeChanged)
	{
		// SFLPopupView calls this with true after every size change, so from there it always runs.
		if (!sizeChanged)
		{
			return;
		}
		// For 1080 by 1920: unit 54, panel 918 by 702, left 81, top 609.
		int unit = Math.min(w, h) / 20;
		int panelW = unit * 17;
		int panelH = unit * 13;
		int left = (w - panelW) / 2;
		int top = (h - panelH) / 2;
		Shared.setAbsParams(panel, left, top, panelW, panelH);
		Shared.setAbsParams(icon, (w - unit * 4) / 2, top + unit, unit * 4, unit * 4);
		// The icon is fetched here because isPortrait is set before this posted layout runs.
		icon.setImageDrawable(SFLFancyPants.getDrawable(iconName, isPortrait, icon));
		setAbsParams(message, left + unit, top + unit * 5, panelW - unit * 2, unit * 4);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.8f);

		// Buttons are two units tall and end one unit above the panel's bottom edge.
		int buttonTop = top + panelH - unit * 3;
		int buttonH = unit * 2;
		if (button1 != null && button2 != null)
		{
			// Two buttons share the width with one unit at each side and one between them; at unit
			// 54 each is (918 - 162) / 2 = 378 wide, blue on the left and green on the right.
			int buttonW = (panelW - unit * 3) / 2;
			layoutButton(button1, "btn_global_blue_", left + unit, buttonTop, buttonW, buttonH, unit);
			layoutButton(button2, "btn_global_green_", left + unit * 2 + buttonW, buttonTop, buttonW, buttonH, unit);
		}
		else if (button1 != null || button2 != null)
		{
			// A lone button is green and inset four units on each side, which makes it 486 wide at
			// unit 54.
			layoutButton(button1 != null ? button1 : button2, "btn_global_green_", left + unit * 4, buttonTop, panelW - unit * 8, buttonH, unit);
		}
	}

	private void layoutButton(TextView button, String image, int x, int y, int width, int height, int unit)
	{
		setAbsParams(button, x, y, width, height);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.8f);
		button.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(button, image, isPortrait));
	}
}
