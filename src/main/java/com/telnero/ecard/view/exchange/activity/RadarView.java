/*
 * Fills a circle with a sweep gradient whose rotation moves one degree per tick, with each tick
 * reposting itself every 10 ms until the view is detached. The centre and radius come from
 * setCenterAndRadius, or default to half the measured size.
 */
package com.telnero.ecard.view.exchange.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.telnero.ecard.framework.util.Logger;

/**
 * Radar view. RadarView will display the scanning direction as a rotating sweep.
 */
public class RadarView extends View implements Runnable {

	private boolean running = true;
	/**
	 * View moving angle.
	 */
	private int moveAngle = 0;

	private Paint p = new Paint();

	Matrix matrix = new Matrix();

	Shader shader;
	
	int x,y,r;

	public RadarView(Context context) {
		this(context, null);
	}

	public RadarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RadarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		p.setAntiAlias(true);
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);

		// First tick after 30 ms; each later tick is 10 ms apart.
		postDelayed(this, 30);
	}
	
	public void setCenterAndRadius(int centerX,int centerY,int radius){
		this.x=centerX;
		this.y=centerY;		
		this.r=radius;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		running = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Zero means "not set", so an explicit centre or radius of 0 is replaced; the radius
		// defaults to x, which is half the width.
		if(x == 0){
			x = this.getMeasuredWidth()/2;
		}
		if(y == 0){
			y = this.getMeasuredHeight()/2;
		}
		if(r == 0){
			r = x;
		}
		matrix.setRotate(moveAngle, x,y);

		// The gradient is built once, centred on the point known at the first draw; after that
		// only its local rotation matrix changes.
		if (shader == null) {
			int color1 = (Color.argb(0, 65, 140, 255));
			int color2 = (Color.argb(19, 65, 140, 255));
			shader = new SweepGradient(x, y, color1, color2);
		}
		shader.setLocalMatrix(matrix);
		p.setShader(shader);
		
		Logger.debug("RadarView", " RadarView x : "+x+" ,y : "+y+" , r : "+r);
		
		canvas.drawCircle(x, y, r, p);

	}

	@Override
	public void run() {
		if (running) {
			// The angle wraps before the scheduled redraw runs: 359 becomes 360, then 0, so each
			// draw sees a value from 0 to 359.
			moveAngle = moveAngle +1;
			postInvalidate();
			moveAngle = moveAngle == 360 ? 0 : moveAngle;
			postDelayed(this, 10);
		}
	}
}
