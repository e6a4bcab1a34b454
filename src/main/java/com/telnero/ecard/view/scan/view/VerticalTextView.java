/*
 * A view that draws one line of text turned a quarter turn by laying it along a vertical path.
 * onMeasure measures the text's bounds horizontally and then swaps them: the text's height plus
 * horizontal padding sets the view's width, and its width plus vertical padding sets the view's
 * height. onDraw centres the text band horizontally. An orientation of 0 runs the text top to
 * bottom, and any other value runs it bottom to top. setText and setTextSize re-measure and
 * redraw, while setTextColor only redraws.
 */
package com.telnero.ecard.view.scan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.telnero.ecard.R;

public class VerticalTextView extends View {
	private TextPaint paint;

	/**
	 * Used until setText or a text attribute replaces it.
	 */
	private String text = "Sandwiches";

	private int orientation;

	Rect textBounds = new Rect();

	public VerticalTextView(Context context) {
		super(context);
		initPaint();
	}

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();

		// Styleable entries are read by position: text at 0, colour at 1, size at 2 and
		// orientation at 3. A missing size falls back to 15 px, a missing colour to opaque black,
		// and a missing orientation to 0.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.verticaltextview);
		CharSequence s = a.getString(0);
		if (s != null) {
			text = s.toString();
		}
		int textSize = a.getDimensionPixelOffset(2, 15);
		// A size of zero is skipped, which keeps initPaint's default of 15.
		if (textSize > 0) {
			paint.setTextSize(textSize);
		}
		paint.setColor(a.getColor(1, 0xff000000));
		orientation = a.getInt(3, 0);
		a.recycle();

		requestLayout();
		invalidate();
	}

	/**
	 * Despite its name, this sizes the width: onMeasure passes it the width spec, and the wanted
	 * width is the left and right padding plus the text's height.
	 */
	private int measureHeight(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		switch (mode) {
		case MeasureSpec.EXACTLY:
			// We were told how big to be
			break;
		case MeasureSpec.AT_MOST:
		case MeasureSpec.UNSPECIFIED:
			size = getPaddingLeft() + getPaddingRight() + textBounds.height();
			if (mode == MeasureSpec.AT_MOST) {
				size = Math.min(size, MeasureSpec.getSize(measureSpec));
			}
			break;
		}
		return size;
	}

	private final void initPaint() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setTextSize(15);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Despite its name, this sizes the height from the height spec, using the top and bottom
	 * padding plus the text's width.
	 */
	private int measureWidth(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		switch (mode) {
		case MeasureSpec.EXACTLY:
			// We were told how big to be
			break;
		case MeasureSpec.AT_MOST:
		case MeasureSpec.UNSPECIFIED:
			size = getPaddingTop() + getPaddingBottom() + textBounds.width();
			if (mode == MeasureSpec.AT_MOST) {
				size = Math.min(size, MeasureSpec.getSize(measureSpec));
			}
			break;
		}
		return size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getHeight(), w = getWidth(), x, y;
		Path path = new Path();
		if (orientation == 0) {
			// With w = 100 and a text height of 20, x = 50 - 10 = 40. The baseline runs downward
			// at x 40, and the glyphs rise toward larger x, so the 20-pixel band spans about 40 to
			// 60 and sits centred.
			x = (w >> 1) - (textBounds.height() >> 1);
			path.moveTo(x, 0);
			path.lineTo(x, h);
		} else {
			x = (w >> 1) + (textBounds.height() >> 1);
			path.moveTo(x, h);
			path.lineTo(x, 0);
		}
		canvas.drawTextOnPath(text, path, 0, 0, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The bounds must be refreshed before the two helpers read them, and onDraw reuses the
		// height measured here.
		paint.getTextBounds(text, 0, text.length(), textBounds);
		setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
	}

	public void setText(String text) {
		this.text = text;
		requestLayout();
		invalidate();
	}

	public void setTextColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setTextSize(int pixel) {
		paint.setTextSize(pixel);
		requestLayout();
		invalidate();
	}
}
