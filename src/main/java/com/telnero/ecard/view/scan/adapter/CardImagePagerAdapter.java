/*
 * Feeds a ViewPager from two lists kept in step: pre-inflated page views and image paths, matched
 * by index. The page count comes from the path list, so the view list must be at least as long.
 * Each page loads its path asynchronously with Glide, shows the default card background until the
 * image is ready or on error, and rotates portrait bitmaps to landscape. The page view itself
 * serves as the pager's key object.
 */
package com.telnero.ecard.view.scan.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ImageUtil;

import java.util.ArrayList;

public class CardImagePagerAdapter extends PagerAdapter {
    private Activity activity;
    private ArrayList<String> imagePaths;
    private ArrayList<View> views;

    public CardImagePagerAdapter(Activity activity, ArrayList<View> avs, ArrayList<String> paths) {
        this.activity = activity;

        imagePaths = paths;

        views = avs;
    }

    @Override
    public int getCount() {

        return imagePaths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Positions outside the path list return null instead of throwing.
        if (position >= 0 && position < getCount()) {

            View image = views.get(position);

            final ImageView imageView = (ImageView) image.findViewById(R.id.exchange_card_image);

            final String imgPath = imagePaths.get(position);

            // Loads through the application context, so the request follows the application's
            // lifecycle rather than the activity's.
            Glide.with(activity.getApplicationContext()).load(imgPath).asBitmap()
                    .placeholder(R.drawable.default_card_bg).error(R.drawable.default_card_bg)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {

                            Bitmap image;

                            // 竖图旋转为横向显示
                            if (bitmap.getHeight() > bitmap.getWidth()) {
                                image = ImageUtil.rotateBitmap(-90, bitmap);

                            } else {
                                image = bitmap;
                            }

                            imageView.setImageBitmap(image);

                        }

                    });

            // Records on the ImageView which path it was given.
            imageView.setTag(imgPath);

            container.addView(image);

            return image;
        } else {
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Out-of-range positions are ignored, matching the guard in instantiateItem.
        if (position >= 0 && position < getCount()) {
            View view = views.get(position);
            container.removeView(view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }


}
