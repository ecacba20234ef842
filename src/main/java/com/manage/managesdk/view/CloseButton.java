/*
 * Builds a 48dp round close button for the top right corner of a FrameLayout, 8dp in from both
 * edges. Its background is a state list of two stroked ovals that switches colour when pressed,
 * and onDraw paints the label on top after the normal button drawing. All sizes go through dp(),
 * so they scale with screen density.
 */
package com.manage.managesdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * The ad's close button: a round button in the top right corner with the word "Close", dark grey,
 * red while pressed.
 */
public class CloseButton extends ImageButton {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseButton(Context context) {
        super(context);
        int size = dp(48);
        int margin = dp(8);
        // These are FrameLayout params, so the gravity and the margins only take effect when the
        // button's parent is a FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        params.topMargin = margin;
        params.rightMargin = margin;
        setLayoutParams(params);

        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match, and the empty set on the
        // next line matches every state. The pressed entry must therefore be added first, or the
        // red circle would never show.
        background.addState(new int[]{android.R.attr.state_pressed}, circle(Color.rgb(200, 30, 30)));
        background.addState(new int[0], circle(Color.rgb(60, 60, 60)));
        setBackground(background);
        setContentDescription("Close");

        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    private GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setStroke(dp(2), Color.WHITE);
        return drawable;
    }

    /**
     * The cast truncates toward zero: at density 1.5, 48dp gives 72px and 2dp gives 3px, while at
     * density 1.75, 2dp gives 3.5 and becomes 3px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Puts the text's vertical centre at the view's centre: ascent is negative and descent
        // positive, so with height 96, ascent -11 and descent 3 the baseline is 48 - (-8)/2 = 52.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("Close", getWidth() / 2f, y, textPaint);
    }
}
