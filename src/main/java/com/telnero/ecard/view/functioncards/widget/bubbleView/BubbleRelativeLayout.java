/*
 * Draws a speech-bubble outline, with a small pointer on its top edge, behind its children. The
 * constructors read padding, color, pointer size, stroke width and corner radius from XML
 * attributes, set up a stroked paint and apply the padding. onDraw then rebuilds the path on every
 * draw, sizing the bubble to the canvas width and the first child's height. Color, pointer size,
 * stroke width and corner radius are static, so attributes read by any instance change them for
 * every instance drawn afterwards.
 */
package com.telnero.ecard.view.functioncards.widget.bubbleView;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.telnero.ecard.R;


public class BubbleRelativeLayout extends RelativeLayout {
    public static  int legHalfBase = 15;
    public static  float strokeWidth = 2;
    public static float cornerRadius = 8;
    public int paddingLeft = 30;
    public int paddingTop = 0;
    public int paddingRight = 30;
    public int paddingBottom = 5;
    private final Path bubblePath = new Path();
    private final Paint bubblePaint = new Paint(Paint.DITHER_FLAG);
    private float arrowOffset = 30;
    public static int bubbleColor =  Color.argb(100,0,0,0);

    public static int getLegHalfBase(){
        return legHalfBase;
    }

    public BubbleRelativeLayout(Context context) {
        this(context, null);
    }

    public BubbleRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
        // ViewGroups skip onDraw by default, and clearing this flag lets the bubble outline be
        // drawn.
        setWillNotDraw(false);
    }

    /**
     * This only updates the fields the path uses; the view padding set in initAttributes stays as
     * it was, and no redraw is requested here.
     */
    public void setPaddingAndArrow(float leftPadding, float topPadding,float rightPadding,float bottomPadding,float arrowMargin) {
        arrowOffset = arrowMargin;
        paddingLeft = (int) leftPadding;
        paddingTop = (int) topPadding;
        paddingRight = (int) rightPadding;
        paddingBottom = (int) bottomPadding;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float) (canvas.getWidth());
        float height = (float) (canvas.getHeight());
        bubblePath.rewind();

        // The bubble height follows the first child rather than the canvas, so the layout must
        // have at least one child when it draws.
        drawBubblePath(width, getChildAt(0).getHeight());
        canvas.drawPath(bubblePath, bubblePaint);
        canvas.scale((width - strokeWidth) / width, (height - strokeWidth) / height, width / 2, height / 2);
    }

    private void drawBubblePath(float width, float height) {
        // rectangle with the arrow leg on its top edge
        bubblePath.moveTo(paddingLeft, paddingTop);
        // With legHalfBase 15 the integer half is 7, so the body's top edge sits 7px below
        // paddingTop and the pointer tip sits on paddingTop.
        bubblePath.moveTo(paddingLeft, paddingTop + legHalfBase/2);
        bubblePath.lineTo(paddingLeft, paddingTop + legHalfBase/2 + height + 10);
        bubblePath.lineTo(width - paddingRight, paddingTop + legHalfBase/2 + height + 10);
        bubblePath.lineTo(width - paddingRight, paddingTop + legHalfBase/2);
        // With the defaults (paddingLeft 30, arrowOffset 30, legHalfBase 15), the pointer runs
        // from x 75 up to its tip at x 67 and back down to x 60, and then close returns to the
        // start.
        bubblePath.lineTo(paddingLeft + arrowOffset + legHalfBase, paddingTop + legHalfBase/2);
        bubblePath.lineTo(paddingLeft+arrowOffset+legHalfBase /2, paddingTop);
        bubblePath.lineTo(paddingLeft + arrowOffset, paddingTop + legHalfBase/2);
        bubblePath.close();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (attrs != null) {
            // Indices are positions in R.styleable.bubble; reordering that array changes which
            // attribute each read gets.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.bubble);
            try {
                paddingLeft = a.getDimensionPixelSize(1, paddingLeft);
                paddingTop = a.getDimensionPixelSize(2, paddingTop);
                paddingRight = a.getDimensionPixelSize(3, paddingRight);
                paddingBottom = a.getDimensionPixelSize(4, paddingBottom);
                bubbleColor = a.getInt(0, bubbleColor);
                legHalfBase = a.getDimensionPixelSize(7, legHalfBase);
                // The pointer size never drops below 15, whatever the attribute gives.
                legHalfBase = Math.max(legHalfBase,15);
                strokeWidth = a.getFloat(5, strokeWidth);
                cornerRadius = a.getFloat(6, cornerRadius);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }

        bubblePaint.setColor(bubbleColor);
        bubblePaint.setStyle(Paint.Style.STROKE);
        bubblePaint.setStrokeCap(Paint.Cap.BUTT);
        bubblePaint.setAntiAlias(true);
        bubblePaint.setStrokeWidth(strokeWidth);
        bubblePaint.setStrokeJoin(Paint.Join.ROUND);
        // The path is stroked rather than filled, and CornerPathEffect rounds each of its joints
        // by cornerRadius.
        bubblePaint.setPathEffect(new CornerPathEffect(cornerRadius));

        setLayerType(View.LAYER_TYPE_SOFTWARE, bubblePaint);

        // The padding keeps children between the outline's left and right edges, because the path
        // uses the same horizontal offsets.
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
