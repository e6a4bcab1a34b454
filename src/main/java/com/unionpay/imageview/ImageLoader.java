package com.unionpay.imageview;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads a card picture from its url into an ImageView at the given size.
 */
public enum ImageLoader {
    INSTANCE;

    public void loadImage(String url, ImageView view, int width, int height) {
        Glide.with(view.getContext()).load(url).override(width, height).into(view);
    }
}
