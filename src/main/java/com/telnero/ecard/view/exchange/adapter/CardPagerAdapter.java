/*
 * Pages through card images using ready-made page views and a parallel list of image URLs, where
 * the URL count sets the page count. instantiateItem loads a page's URL with Glide into that
 * page's card ImageView and attaches the page; destroyItem detaches the same view, and the page
 * itself serves as the key object.
 */
package com.telnero.ecard.view.exchange.adapter;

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

public class CardPagerAdapter extends PagerAdapter
{
    private Activity activity;

    private ArrayList<String> imageUrls;

    private ArrayList<View> pages;
    
    public CardPagerAdapter(Activity activity, ArrayList<View> pages, ArrayList<String> imageUrls)
    {
        this.activity = activity;
        this.imageUrls = imageUrls;
        this.pages = pages;
    }

    @Override
    public int getCount()
    {
        // pages must hold at least as many views as imageUrls, since each position indexes both
        // lists.
        return this.imageUrls.size();
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        ImageView imageView;

        View v = null;

        // An out-of-range position adds nothing and returns null.
        if (position >= 0 && position < this.getCount())
        {
            v = this.pages.get(position);
            imageView = (ImageView) v.findViewById(R.id.exchange_card_image);

            final ImageView realImage = imageView;
            
            String imageUrl = this.imageUrls.get(position);
            
            Glide.with(activity).load(imageUrl).asBitmap().error(R.drawable.default_card_bg).placeholder(R.drawable.default_card_bg)
                                   .into(new SimpleTarget<Bitmap>()
                                   {
                                        @Override 
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation)
                                        {
                                            Bitmap currentBitmap = resource;
                                            
                                            // portrait images are rotated to landscape
                                            if (resource.getHeight() > resource.getWidth())
                                            {
                                                // Example: a 400 by 600 bitmap is taller than wide,
                                                // so it is passed to ImageUtil.rotateBitmap with
                                                // -90; a square one is shown as loaded.
                                                currentBitmap = ImageUtil.rotateBitmap(-90, resource);
                                            }
                                            
                                            realImage.setImageBitmap(currentBitmap);
                                        }
                                    });
            
            imageView.setTag(imageUrl);

            // The same page view is re-added whenever its position is instantiated, so destroyItem
            // must have removed it first, as a view that still has a parent cannot be added again.
            container.addView(v);
        }

        return v;
    }

    /**
     * 销毁指定位置的页面，从指定布局中移除相应页面
     * */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        if (position >= 0 && position < this.getCount())
        {
            container.removeView(this.pages.get(position));
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the page view itself, so identity comparison matches a view to
        // its key.
        return view == object;
    }
}
