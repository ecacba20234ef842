package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Text drawn as stacked layers ("fancy pants" titles). Each layer, drawn in the order added, has an
 * outline (colour and width in 1/500 of the text size, blurred by strokeBlur in the same unit) and
 * a fill colour (colour 0 leaves that part out), shifted by offsetX and offsetY as fractions of
 * the text size. preRender() draws the layers once into a bitmap that onDraw reuses until the size
 * changes; with no layers it is a plain TextView.
 */
public class SFLFancyTextView extends TextView
{
	private static class Layer
	{
		int strokeColor;
		float strokeWidth;
		float strokeBlur;
		int fillColor;
		float offsetX;
		float offsetY;
	}

	private final List<Layer> layers = new ArrayList<>();
	private Bitmap rendered;
	private boolean renderWanted;

	public SFLFancyTextView(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER);
	}

	public void addLayer(int strokeColor, float strokeWidth, float strokeBlur, int fillColor, float offsetX, float offsetY)
	{
		Layer layer = new Layer();
		layer.strokeColor = strokeColor;
		layer.strokeWidth = strokeWidth;
		layer.strokeBlur = strokeBlur;
		layer.fillColor = fillColor;
		layer.offsetX = offsetX;
		layer.offsetY = offsetY;
		layers.add(layer);
	}

	public void preRender()
	{
		renderWanted = true;
		rendered = null;
		invalidate();
	}

	/**
	 * Drops the layers and the rendered bitmap.
	 */
	public void clearPreRender()
	{
		layers.clear();
		renderWanted = false;
		if (rendered != null)
		{
			rendered.recycle();
			rendered = null;
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		rendered = null;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (layers.isEmpty() || getWidth() <= 0 || getHeight() <= 0)
		{
			super.onDraw(canvas);
			return;
		}
		if (rendered == null && renderWanted)
		{
			rendered = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			drawLayers(new Canvas(rendered));
		}
		if (rendered != null)
		{
			canvas.drawBitmap(rendered, 0, 0, null);
		}
		else
		{
			drawLayers(canvas);
		}
	}

	private void drawLayers(Canvas canvas)
	{
		String text = getText().toString();
		float size = getTextSize();
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(getTypeface());
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
		float x = getWidth() / 2f;
		float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
		for (Layer layer : layers)
		{
			float dx = layer.offsetX * size;
			float dy = layer.offsetY * size;
			if (layer.strokeColor != 0 && layer.strokeWidth > 0)
			{
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeWidth(layer.strokeWidth * size / 500);
				paint.setMaskFilter(layer.strokeBlur > 0 ? new BlurMaskFilter(layer.strokeBlur * size / 500, BlurMaskFilter.Blur.NORMAL) : null);
				paint.setColor(layer.strokeColor);
				canvas.drawText(text, x + dx, y + dy, paint);
			}
			if (layer.fillColor != 0)
			{
				paint.setStyle(Paint.Style.FILL);
				paint.setMaskFilter(null);
				paint.setColor(layer.fillColor);
				canvas.drawText(text, x + dx, y + dy, paint);
			}
		}
	}
}
