/*
 * Draws a circular searching indicator: an outlined and filled outer disc, a green-gradient
 * 45-degree wedge that turns step by step, an inner ring and a caption in the middle. The
 * constructor sets up the paints and posts rotateRunnable, which every 130 ms advances both the
 * rotation angle and rotationMatrix by rotationStep, asks for a redraw, then posts itself again.
 * onMeasure must run before the first useful onDraw, since every radius and centre comes from
 * squareSize and diameter, which stay zero until then.
 */
package com.telnero.ecard.view.myself.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.telnero.ecard.R;

/**
 * 自定义的搜索匹配时旋转的View
 */
public class SearchProgressView extends View {

	// 圆所在正方形的宽度
	private int diameter;
	// 整个View的宽度
	private int measuredWidth;
	// 整个View的高度
	private int measuredHeight;
	// 圆所在正方形的高度, 取宽高中较小者
	private int squareSize;

	// 最外层圆的画笔, 画一个描边
	private Paint strokePaint;
	// 最外层圆的画笔, 画一个填充
	private Paint fillPaint;
	// 画笔, 画中间的圆环
	private Paint backgroundPaint;
	// 画笔, 画弧
	private Paint arcPaint;
	// 画笔, 画文字
	private Paint textPaint;
	// 弧的渐变色占比
	private float[] fractions = {0.05f, 0.1f, 0.15f, 0.2f, 0.25f};
	// 整个Canvas的旋转角度
	private int rotation;
	/**
	 * Accumulates every step as a rotation about the circle's centre; unlike rotation it is never
	 * wrapped at 360.
	 */
	private Matrix rotationMatrix = new Matrix();
	// 每次旋转的角度
	private int rotationStep = 5;

	private Runnable rotateRunnable = new Runnable() {
		@Override
		public void run() {
			// The matrix turns the canvas by 5 degrees and the start angle also grows by 5, so on
			// screen the wedge moves 10 degrees per 130 ms tick.
			rotation = (rotation + rotationStep) % 360;
			rotationMatrix.postRotate(rotationStep, diameter / 2, squareSize / 2);
			invalidate();
			postDelayed(rotateRunnable, 130);
		}
	};


	public SearchProgressView(Context context) {
		super(context);
		// 最外层的圆的描边
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setAlpha(100);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(getResources().getColor(R.color.line_color));

		// 填充最外层的圆
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setAlpha(100);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(getResources().getColor(R.color.list_color));

		// 画中间的圆环
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeWidth(30);
		backgroundPaint.setAlpha(100);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(getResources().getColor(R.color.background));

		// 画带渐变色的扇形
		arcPaint = new Paint();
		arcPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		arcPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setColor(getResources().getColor(R.color.text_gray));
		textPaint.setTextSize(getResources().getDimension(R.dimen.two_title));
		textPaint.setAntiAlias(true);
		post(rotateRunnable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 最外层的圆
		canvas.drawCircle(diameter / 2, squareSize / 2, diameter * 0.4f + 2, strokePaint);
		// Both circles share the centre, and the stroke circle is 2 px larger so it outlines the
		// fill; for a 300 x 400 view, squareSize is 300, the centre is (150, 150) and the radii
		// are 122 and 120.
		canvas.drawCircle(diameter / 2, squareSize / 2, diameter * 0.4f, fillPaint);

		// Saving here confines the rotation matrix to the wedge; after restore the inner ring and
		// text are drawn unrotated.
		canvas.save();

		Shader arcShader = new LinearGradient(0, 0, 100, 100, new int[]{0, Color.GREEN}, null, Shader.TileMode.CLAMP);
		arcPaint.setShader(arcShader);

		canvas.concat(rotationMatrix);
		RectF oval = new RectF(diameter * 0.1f, squareSize * 0.1f, diameter * 0.9f, squareSize * 0.9f);
		// 下面drawArc的最后一个参数如果是true, 那么它就是个扇形的, 如果是false, 那么它就是个圆弧的样子
		canvas.drawArc(oval, rotation, 45, true, arcPaint);


		canvas.restore();

		// 中间的圆环
		canvas.drawCircle(diameter / 2, squareSize / 2, diameter * 0.2f, backgroundPaint);
		// 中间写的文字
		canvas.drawText(getResources().getString(R.string.my_orange_match_searching), diameter / 2 - 60, squareSize / 2 + 5, textPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();
		// 取宽高中较小者作为正方形的边长
		squareSize = Math.min(measuredWidth, measuredHeight);
		diameter = squareSize;
	}
}
