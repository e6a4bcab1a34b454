/*
 * An ImageView for a card image element that can paint a link badge in its bottom-right corner.
 * The badge bitmap is decoded from a drawable once, at construction. setShowLink stores a flag and
 * asks for a redraw, and onDraw paints the badge after the normal image only while that flag is
 * set.
 */
package com.telnero.ecard.view.editor.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.telnero.ecard.R;
import com.telnero.ecard.view.editor.render.LayoutParamsUtil;

public class LinkImageView extends ImageView {

    private boolean showLink = false;
    private Bitmap linkBitmap;

    public LinkImageView(Context context) {
        super(context);
        initLink();
    }

    private void initLink() {
        linkBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_cardeditor_link);
        initView();
    }

    private void initView() {
        LayoutParamsUtil.resetPosition(this);
        // Every instance gets the same id, 1.
        setId(1);
    }

    public void setShowLink(boolean shouldShowLink) {
        showLink = shouldShowLink;
        invalidate();
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showLink) {
            // The badge is drawn after super.onDraw, so it sits over the image, with its corner
            // aligned to the view's corner; for example, a 200x100 view with a 24x24 badge draws
            // it at (176, 76).
            canvas.drawBitmap(linkBitmap, getWidth() - linkBitmap.getWidth(),
                    getHeight() - linkBitmap.getHeight(), null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
