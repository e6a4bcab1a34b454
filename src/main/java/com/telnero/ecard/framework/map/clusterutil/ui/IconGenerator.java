/*
 * Renders a bubble layout to a bitmap for map markers. The constructor inflates the bubble and
 * finds its text view, and the setters change the text style, background or content. makeIcon
 * measures and lays out the container at its natural size, then draws it into a transparent ARGB
 * bitmap, rotated when rotation is 1, 2 or 3.
 */
package com.telnero.ecard.framework.map.clusterutil.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnero.ecard.R;

public class IconGenerator {

    public  static final int STYLE_WHITE =1;

    private final Context context;
    private ViewGroup container;
    private TextView textView;
    private RotationLayout rotationLayout;
    private View contentView;
    private int rotation;
    private float anchorU = 0.5F;
    private float anchorV = 1.0F;


    public IconGenerator(Context context) {
        this.context = context;

        // The bubble layout must have a RotationLayout as its first child, with a TextView of id
        // text inside it, or these casts fail.
        container = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.text_bubble, null);
        this.rotationLayout = ((RotationLayout) this.container.getChildAt(0));
        this.contentView = this.textView = ((TextView) this.rotationLayout.findViewById(R.id.text));

        setStyle(STYLE_WHITE);
    }


    /**
     * Styles 3 to 7 select the light text appearance; every other value, STYLE_WHITE included,
     * selects the dark one.
     */
    private static int textAppearanceFor(int style) {
        int appearance;
        switch (style) {
            default:
                appearance = R.style.Bubble_TextAppearance_Dark;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                appearance = R.style.Bubble_TextAppearance_Light;
        }
        return appearance;
    }

    public Bitmap makeIcon() {

        // Size 0 with mode UNSPECIFIED lets the container take its natural size in both
        // directions.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.container.measure(measureSpec, measureSpec);

        int measuredWidth = this.container.getMeasuredWidth();
        int measuredHeight = this.container.getMeasuredHeight();

        this.container.layout(0, 0, measuredWidth, measuredHeight);
        int height = measuredHeight;
        int width = measuredWidth;

        // Quarter turns swap the bitmap's sides; for example, an 80×40 container with rotation 1
        // yields a 40×80 bitmap.
        if ((this.rotation == 1) || (this.rotation == 3)) {
            height = this.container.getMeasuredWidth();
            width = this.container.getMeasuredHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Colour 0 is fully transparent, so pixels the bubble does not paint stay see-through.
        bitmap.eraseColor(0);
        Canvas canvas =new Canvas(bitmap);

        if (this.rotation != 0) {
            // Translating before rotating keeps the turned drawing inside the bitmap: a 90° turn
            // about the origin alone would move it to negative x, and a 270° turn to negative y.
            if (this.rotation == 1) {
                canvas.translate(width, 0.0F);
                canvas.rotate(90.0F);
            } else if (this.rotation == 2) {
                canvas.rotate(180.0F, width / 2, height / 2);
            } else {
                canvas.translate(0.0F, height);
                canvas.rotate(270.0F);
            }
        }
        this.container.draw(canvas);
        return  bitmap;

    }


    public Bitmap makeIcon(String text) {
        if (textView != null) {
            textView.setText(text);
        }
        return makeIcon();
    }


    public void setTextAppearance(int resId) {
        applyTextAppearance(context, resId);
    }

    public void applyTextAppearance(Context context_, int resId) {
        if (textView != null) {
            textView.setTextAppearance(context_, resId);
        }
    }


    /**
     * The drawable's own padding is copied onto the container so the content sits inside the
     * bubble's border; removing the background resets the padding to zero.
     */
    public void setBubbleBackground(Drawable drawable) {
        container.setBackgroundDrawable(drawable);
        if (drawable != null) {
            Rect rect = new Rect();
            drawable.getPadding(rect);
            container.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            container.setPadding(0, 0, 0, 0);
        }
    }


    public void setContentView(View contentView) {
        rotationLayout.removeAllViews();
        rotationLayout.addView(contentView);
        this.contentView = contentView;

        View view = rotationLayout.findViewById(R.id.text);

        // If the new content has no TextView with id text, textView becomes null, and later text
        // and appearance calls do nothing.
        textView = view instanceof TextView ? (TextView) view : null;
    }


    public void setStyle(int i) {
        applyTextAppearance(this.context, textAppearanceFor(i));

    }
}
