/*
 * Draws a translucent dark shade around a centred crop frame, plus a border on that frame. The
 * frame's width is the view width minus twice the horizontal padding, and its height is that width
 * divided by the width-to-height ratio. Both values are set from outside and only read when
 * drawing.
 */
package com.telnero.ecard.framework.view.mycamera.crophead;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.telnero.ecard.R;

/**
 * 绘制裁剪区域外的阴影和裁剪框边框的View
 */
public class CropMaskView extends View
{

	private Paint paint;

	private int horizontalPadding;
	private int topOffset;
	/**
	 * 边框颜色
	 */
	private int borderColor = Color.parseColor("#66000000");
	/**
	 * 边框宽度
	 */
	private int borderWidth = 0;

	/**
	 * 宽度
	 */
	private int cropWidth;
	/**
	 * 宽高比
	 */
	private float widthHeightRatio = 1;

	public CropMaskView(Context context)
	{
		this(context, null);
	}

	public CropMaskView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CropMaskView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		borderColor = context.getResources().getColor(R.color.white);

		borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, getResources().getDisplayMetrics());

		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{

		super.onDraw(canvas);
		cropWidth = getWidth() - 2 * horizontalPadding;
		//设置我们裁剪区域宽度为 View的宽度 - 2 * 水平方向上的padding
		// 那么竖直方向上的边距可以依据动态计算得到： 
		topOffset = (int) ((getHeight() - cropWidth / widthHeightRatio) / 2);

		//绘制裁剪区域外的阴影
		paint.setColor(Color.parseColor("#aa000000"));
		paint.setStyle(Paint.Style.FILL);
		// 左边
		canvas.drawRect(0, 0, horizontalPadding, getHeight(), paint);
		// 右边
		canvas.drawRect(getWidth() - horizontalPadding, 0, getWidth(), getHeight(), paint);
		// 上边
		canvas.drawRect(horizontalPadding, 0, getWidth() - horizontalPadding, topOffset, paint);
		// 下边
		canvas.drawRect(horizontalPadding, getHeight() - topOffset, getWidth() - horizontalPadding, getHeight(), paint);

		//绘制边框 ： 	这里就需要关心边框的宽度
		paint.setColor(borderColor);
		// borderWidth converts from 0 dp to 0 px, and a stroke width of 0 draws a one-pixel
		// hairline.
		paint.setStrokeWidth(borderWidth);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(horizontalPadding, topOffset, getWidth() - horizontalPadding, getHeight() - topOffset, paint);
	}

	public void setHorizontalPadding(int mHorizontalPadding)
	{
		// The value is only stored; the new padding takes effect at the next onDraw.
		this.horizontalPadding = mHorizontalPadding;
	}


	public void setWhRatio(float widthHeightRatio)
	{
		this.widthHeightRatio = widthHeightRatio;
	}
}
