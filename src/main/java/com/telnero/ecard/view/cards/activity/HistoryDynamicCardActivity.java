/*
 * Shows one card image full screen, loaded on a background task from a file path passed in the
 * intent, and then locks the screen orientation to match the image's shape. onCreate stores the
 * "card_thumbnail_path" extra in a field, wires the title-bar back button and starts
 * LoadBitmapTask. The task's doInBackground fills the shared bitmap field with a synchronous
 * image-loader call. Its onPostExecute then calls showBitmap on the main thread, which picks
 * portrait or landscape and puts the bitmap in the ImageView.
 */
package com.telnero.ecard.view.cards.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.view.ImageOptions;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

public class HistoryDynamicCardActivity extends EventBusActivity {

    private SimpleTitleBar titleBar = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Written on the background thread by LoadBitmapTask and read by showBitmap after
     * onPostExecute; stays null if the loader yields no bitmap.
     */
    private Bitmap bitmap;

    public void onBackClick(View v) {
        v.getId();
        finish();
    }

    private ImageView imageView;
    private String thumbnailPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flag is set before setContentView so the first layout pass already has no
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.history_dynamic_card_activity);
        imageView = (ImageView) findViewById(R.id.image);
        thumbnailPath = getIntent().getStringExtra("card_thumbnail_path");

        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.ic_back);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar back button reports RESULT_OK to the caller before closing.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        // Started only after thumbnailPath is assigned, because doInBackground reads that field.
        new LoadBitmapTask().execute();

    }

    private class LoadBitmapTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // IN_SAMPLE_INT decodes at a power-of-two-style integer sample size, which keeps a
            // large card image from being decoded at full resolution.
            DisplayImageOptions displayOptions = ImageOptions.create(R.drawable.ic_card_icon).
                    imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT).build();
            bitmap = imageLoader.loadImageSync(thumbnailPath, displayOptions);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            showBitmap(s);
        }
    }

    private void showBitmap(String path) {

        // Without a bitmap the screen falls back to landscape
        boolean isVertical = false;
        if (bitmap != null) {
            // A 600x800 bitmap has width < height and gives portrait; 800x600 or a square 500x500
            // gives landscape.
            if (bitmap.getWidth() < bitmap.getHeight()) {
                isVertical = true;
            } else {
                isVertical = false;
            }
        }
        if (isVertical) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // A null bitmap clears the ImageView.
        imageView.setImageBitmap(bitmap);
    }

}
