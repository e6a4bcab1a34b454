/*
 * A single-line TextView for a card text element; its position is reset through LayoutParamsUtil
 * on creation, and setSize later passes width and height to the same helper.
 */
package com.telnero.ecard.view.editor.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

import com.telnero.ecard.view.editor.render.LayoutParamsUtil;

public class LabelTextView extends TextView {

	public LabelTextView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		setupView();
	}

	private void setupView() {
		LayoutParamsUtil.resetPosition(this);
		// Every label gets the same id, 2, so ids do not tell labels apart.
		this.setId(2);
		this.setSingleLine();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setSize(int w, int h) {
		LayoutParamsUtil.setPosition(this, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
