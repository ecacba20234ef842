// Stand-in for Meta Audience Network's AdChoicesView (com.facebook.ads): the small "AdChoices" mark next to a native ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdChoicesView extends LinearLayout
{
	public AdChoicesView(Context context, NativeAd ad, boolean expandable)
	{
		super(context);
		TextView mark = new TextView(context);
		mark.setText("AdChoices");
		mark.setTextSize(8);
		addView(mark);
	}
}
