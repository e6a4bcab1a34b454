/* Stand-in for the Baidu Map SDK's MapView (the map renderer can't be had): a plain FrameLayout on a flat
 * background that draws the markers of its BaiduMap at their projected places (icon bottom-centre on the point)
 * and the user's position as a dot, and turns a tap into a marker or map click. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(0xFFF2EFE9);
        dotPaint.setColor(0xFF2F7BEA);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            map.onLoaded();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        for (Marker m : map.markers) {
            Bitmap icon = m.icon != null ? m.icon.bitmap : null;
            if (icon != null) {
                Point p = projection.toScreenLocation(m.position);
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
            }
        }
        LatLng me = map.myLocation();
        if (me != null) {
            Point p = projection.toScreenLocation(me);
            canvas.drawCircle(p.x, p.y, 10 * getResources().getDisplayMetrics().density, dotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.tap(event.getX(), event.getY());
        }
        return true;
    }
}
