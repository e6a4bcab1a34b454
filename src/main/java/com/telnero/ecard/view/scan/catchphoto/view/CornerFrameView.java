/*
 * Darkens the view outside a centered frame shaped by a preview size, draws four corner brackets
 * on that frame, and can print one line of text below it. onDraw may shrink the stored preview
 * size to the view's width or height, depending on which aspect ratio is wider. It writes the
 * result back into the fields, centers the frame and records it in previewRect, which
 * getRectPreview returns. The static topOffset moves only the frame's top edge and is shared by
 * every instance. The corner paint is created on the first draw and the text paint when text is
 * set.
 */
package com.telnero.ecard.view.scan.catchphoto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DimenUtil;

public class CornerFrameView extends View {
    private Paint cornerPaint=null;
    private Paint textPaint = null;
    private int frameLeft;
    private int frameTop;
    private Context context;
    /**
     * Translucent black painted over everything outside the frame.
     */
    private int maskColor=Color.parseColor("#a0000000");
    /**
     * Defaults to 960x1280, a 0.75 width-to-height ratio. Both onDraw and onMeasure read these
     * values, and onDraw may overwrite them.
     */
    private int previewWidth=960,previewHeight=1280;
    private int cornerLength=50;    //边框角落的大小
    private int strokeWidth=10;     //边框线的粗细
    private String frameColor="#ea9566";
    private boolean showFrame=true;
    private boolean animToggle=false;


    private Rect previewRect;

    /**
     * Static, so setPreviewSizeWithOffset on one instance changes it for all of them. It pushes
     * the frame's top edge down while the bottom edge stays, which makes the frame shorter by this
     * amount.
     */
    private static int topOffset = 60;
    private String text;

    private int animCount=0;

    private void initPaint(){
        // Called from onDraw on first use, because the constructor does not set up the paint.
        cornerPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setColor(Color.parseColor(frameColor));
        cornerPaint.setStrokeWidth(strokeWidth);
    }

    public CornerFrameView(Context context) {
        super(context);
        this.context=context;
    }

    /**
     * Each corner helper draws inside a cornerLength square after onDraw has moved the origin to
     * that square's top-left and clipped to it. The lines lie on the square's edges, so about half
     * of each stroke falls outside the clip, and the visible bracket is roughly strokeWidth/2
     * thick, inside the frame.
     */
    private void drawBottomRightCorner(Canvas canvas){
        // Color and width are set again on every call, so a new frameColor or strokeWidth shows on
        // the next draw.
        cornerPaint.setColor(Color.parseColor(frameColor));
        cornerPaint.setStrokeWidth(strokeWidth);
        canvas.drawLine(cornerLength,0,cornerLength,cornerLength,cornerPaint);
        canvas.drawLine(0,cornerLength,cornerLength,cornerLength,cornerPaint);
    }

    private void drawBottomLeftCorner(Canvas canvas){
        cornerPaint.setColor(Color.parseColor(frameColor));
        cornerPaint.setStrokeWidth(strokeWidth);
        canvas.drawLine(0,0,0,cornerLength,cornerPaint);
        canvas.drawLine(0, cornerLength,cornerLength,cornerLength,cornerPaint);

    }

    private void drawTopRightCorner(Canvas canvas){
        cornerPaint.setColor(Color.parseColor(frameColor));
        cornerPaint.setStrokeWidth(strokeWidth);
        canvas.drawLine(0,0,cornerLength,0,cornerPaint);
        canvas.drawLine(cornerLength,0,cornerLength,cornerLength,cornerPaint);
    }

    private void drawTopLeftCorner(Canvas canvas){
        cornerPaint.setColor(Color.parseColor(frameColor));
        cornerPaint.setStrokeWidth(strokeWidth);
        canvas.drawLine(0, cornerLength,0,0,cornerPaint);
        canvas.drawLine(0,0,cornerLength,0,cornerPaint);
    }

    private void setFrameColor(String color){
        this.frameColor=color;
    }

    private void setFrameLength(int length){
        this.cornerLength=length;
    }

    /**
     * Neither measuring nor a redraw is requested, so the new size applies at the next layout pass
     * or draw. The placeholder keeps getRectPreview from returning null before then.
     */
    public void setPreviewSize(int w,int h){
        this.previewWidth=w;
        this.previewHeight=h;

        // The 1x1 rect is overwritten on every draw.
        previewRect = new Rect(0,0,1,1);
    }

    public void setPreviewSizeWithOffset(int w,int h){
        this.previewWidth=w;
        this.previewHeight=h;

        // Unlike setPreviewSize, this requests a redraw. It also replaces the static topOffset for
        // every instance with the result of DimenUtil.dpToPx for 40.
        topOffset = (int) DimenUtil.dpToPx(context, 40.0f);
        invalidate();
    }

    /**
     * Null until setPreviewSize or the first draw. After a draw it holds the last frame bounds in
     * view pixels, and later draws keep updating this same object.
     */
    public Rect getRectPreview(){
        return previewRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
       int mWidth = getMeasuredWidth();
        int mHeight = getMeasuredHeight();

        // Example: the default 960x1280 gives 0.75 and a 1080x1920 view gives 0.5625. The else
        // branch runs, 1280 is not above 1920, and the size stays. The deltas below then come to
        // 60 and 320.
        float scalePreview = (float) previewWidth / previewHeight;
        float scaleSize = (float) mWidth / mHeight;
        // 画面展现的比例大于照相机分辨率的比例 并且预设照相机照相宽度比界面宽度要大
        // 则按界面宽度缩放
        if (scaleSize > scalePreview) {
            if (previewWidth > mWidth) {
                previewWidth = mWidth;
                // The other side follows from the ratio, truncated to int, so the shape stays. The
                // reduced size remains in the fields for later draws and for onMeasure.
                previewHeight = (int) (previewWidth / scalePreview);
            }
        }
        // 否则 预设照相机照相高度比界面高度要大时
        // 按界面高度缩放
        else {
            if (previewHeight > mHeight) {
                previewHeight = mHeight;
                previewWidth = (int) (previewHeight * scalePreview);
            }
        }

        // Half the leftover space on each axis centers the frame. The value goes negative when the
        // preview is larger than the view on that axis.
        int delta1 = (mWidth - previewWidth) / 2;
        int delta2 = (mHeight - previewHeight) / 2;

        int width = previewWidth;
        int height = previewHeight;
        if (cornerPaint == null) {
            initPaint();
        }

        int left = delta1 + strokeWidth;
        int top = delta2 + topOffset + strokeWidth;
        frameLeft = left;
        frameTop = top;


        // save and restore bracket the DIFFERENCE clip, so drawColor darkens only the outside and
        // the corner drawing below is not confined to it.
        canvas.save();
        Rect rect = new Rect(delta1, delta2+ topOffset, width + delta1,
                height + delta2);
        // Reused instead of reallocated, so a caller that holds the rect from getRectPreview sees
        // each new position.
        if (previewRect == null) {
            previewRect = new Rect();
        }
        previewRect.set(rect);

        // 区分外面内里
        canvas.clipRect(rect, Region.Op.DIFFERENCE);
        // 阴影
        canvas.drawColor(maskColor);
        canvas.restore();


        // Each corner is clipped to a cornerLength square with the origin moved to that square's
        // top-left. This lets the helpers draw in local coordinates from 0 to cornerLength.
        if (showFrame) {
            //分别向四个角落内切{cornerLength}角度，画出线条
            rect.left = delta1;
            rect.top = delta2 + topOffset;
            rect.right = cornerLength + delta1;
            rect.bottom = delta2 + topOffset +cornerLength;
            canvas.save();

            canvas.clipRect(rect);
            canvas.translate(rect.left, rect.top);
            drawTopLeftCorner(canvas);
            canvas.restore();

            rect.right = width + delta1;
            rect.bottom = delta2 +topOffset + cornerLength;
            rect.left = width + delta1 - cornerLength;
            rect.top = delta2 +topOffset;
            canvas.save();
            canvas.clipRect(rect);
            canvas.translate(rect.left, rect.top);
            drawTopRightCorner(canvas);
            canvas.restore();

            rect.left = delta1;
            rect.top = delta2 + height - cornerLength;
            rect.right =  cornerLength + delta1;
            rect.bottom = delta2 + height;
            canvas.save();
            canvas.clipRect(rect);
            canvas.translate(rect.left, rect.top);
            drawBottomLeftCorner(canvas);
            canvas.restore();

            // The bottom-right square is measured back from the view's far edges instead of from
            // delta1 and width.
            rect.left = mWidth - delta1 - cornerLength;
            rect.top = mHeight - delta2 - cornerLength;
            rect.right = mWidth - delta1;
            rect.bottom = mHeight - delta2;
            canvas.save();
            canvas.clipRect(rect);
            canvas.translate(rect.left, rect.top);
            drawBottomRightCorner(canvas);
            canvas.restore();
        }

        if (!TextUtils.isEmpty(text) && textPaint != null) {
            // This local shadows the static field. (mHeight + height) / 2 equals delta2 + height
            // up to rounding, which is the frame's bottom, so the baseline sits 60 px below it:
            // 320 + 1280 + 60 = 1660 in a 1920-tall view.
            int topOffset = (int) ((mHeight + height) / 2.0f + 60.0f);
            // Used as the x coordinate, at the view's horizontal center. With CENTER alignment the
            // text is centered on it.
            int drawTextY = (int) (mWidth / 2.0f);
            canvas.save();
            canvas.translate(drawTextY, topOffset);
            canvas.drawText(text, 0, 0, textPaint);
            canvas.restore();
        }

        // One blink step: it flips showFrame, schedules another draw in 200 ms, and clears the
        // toggle so that draw does not flip it again.
        if (animToggle) {
            showFrame = !showFrame;
            Log.d("FrameDebug", "onDraw: animCount isShowFrame " + showFrame);
            postInvalidateDelayed(200);
            animToggle = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth, measureHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY and UNSPECIFIED take the spec size as given. Only AT_MOST is capped by the
        // preview size, e.g. min(1080, 960) = 960, and the height follows the same rule.
        if (widthMode == MeasureSpec.EXACTLY) {
            measureWidth = widthSize;
        } else {
            if (widthMode == MeasureSpec.AT_MOST) {
                measureWidth = Math.min(widthSize, previewWidth);
            } else {
                measureWidth = widthSize;
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            measureHeight = heightSize;
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                measureHeight = Math.min(heightSize, previewHeight);
            } else {
                measureHeight = heightSize;
            }
        }
        setMeasuredDimension(measureWidth, measureHeight);
    }

    public void setTextDescrption(String text) {
        this.text = text;
        // A new TextPaint is built on every call, and no redraw is requested, so the text appears
        // on the next draw. Size 30 is in raw pixels.
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(30);
        textPaint.setColor(getResources().getColor(R.color.public_100));
    }
}
