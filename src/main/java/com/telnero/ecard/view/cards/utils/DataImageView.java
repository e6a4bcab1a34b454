/*
 * An ImageView that also holds a Bitmap and a file path for its owner. Setting them does not
 * change what the view draws, since setBitmap never passes the bitmap to the image. The shorter
 * constructors chain down to the three-argument one with defStyleAttr 0.
 */
package com.telnero.ecard.view.cards.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DataImageView extends ImageView {
    private Bitmap bitmap;
    private  String absolutePath;

    public DataImageView(Context context){
        this(context,null);
    }

    public DataImageView(Context context, AttributeSet attrs){
        this(context,attrs,0);
    }

    public DataImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }
}
