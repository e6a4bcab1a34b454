package com.telnero.ecard.view.cards.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.model.cards.group.CardContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the photo items of a card's personal page one per page, starting at the tapped one
 * (extras "onlyTypeBeans" and "newPostion"); a tap on a photo closes the viewer.
 */
public class CardDetailImageActivity extends Activity {
    private List<CardContact> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object beans = getIntent().getSerializableExtra("onlyTypeBeans");
        if (beans instanceof List) {
            photos = (List<CardContact>) beans;
        }
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PhotoPagerAdapter());
        setContentView(pager);
        pager.setCurrentItem(getIntent().getIntExtra("newPostion", 0));
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(CardDetailImageActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // photo tiles keep their picture in the address field
            Glide.with(CardDetailImageActivity.this).load(photos.get(position).getAddress()).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
