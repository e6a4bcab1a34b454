/*
 * Shows a list of picture paths or URLs from the intent in a full-screen pager, with an "n/total"
 * counter in both the title bar and a text view. When launched with the "delete" action, a delete
 * button removes the current picture and posts a DELETEIMAGE event with its index. The shortened
 * list is returned as the result on each exit path, and deleting the last picture closes the
 * screen. A long press reveals a save button that runs a progress loop and then downloads the
 * current picture to external storage through ImageDownloadTask.
 */
package com.telnero.ecard.view.cards.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.cards.group.CardLabel;
import com.telnero.ecard.model.event.BusProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Describe:remark大图页
 *
 */

public class RemarkEditBigPicActivity extends EventBusActivity {
    private List<String> pictures;
    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private SimpleTitleBar titleBar;
    private ImageView saveImage;
    private ProgressBar progressBar;
    private TextView pageNumberText;
    /**
     * Holds the activity weakly, so a queued delete message does not keep a closed screen alive;
     * messages that arrive after the activity is collected are dropped.
     */
    private RemarkEditBigPicActivity.ActivityHandler handler = new RemarkEditBigPicActivity.ActivityHandler(this);
    /**
     * Index of the picture just deleted, set before the removal and sent with the DELETEIMAGE
     * event.
     */
    private int currentPosition;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Updates both counters one-based: selecting index 2 of 5 pictures shows "3/5".
        @Override
        public void onPageSelected(int i) {
            titleBar.setTitleText((i + 1) + "/" + pictures.size());
            pageNumberText.setText((i + 1) + "/" + pictures.size());

        }
    };

    private void bindViews() {

        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.ic_remarke_back);
        // The title's back button returns the list before finishing, so deletions survive leaving
        // this way.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnDeletedPictures();
                finish();
            }
        });

        saveImage = (ImageView) findViewById(R.id.saveIamge);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
        pageNumberText = (TextView) findViewById(R.id.viewpager_num);
    }

    private void initData() {
        Intent intent = getIntent();

        //delete操作时显示删除按钮，相片可以被删除
        if (intent.getAction().equals("delete")) {
            titleBar.setRightImage1(R.drawable.ic_remark_generate_delete);
        }
        // The adapter, the counters and the deletions all work on this same list, so removals here
        // change what returnDeletedPictures sends back.
        pictures = (List<String>) intent.getSerializableExtra("pictures");
        int position = intent.getIntExtra("position", 0);

        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        viewPager.addOnPageChangeListener(pageChangeListener);
        titleBar.setTitleText((position + 1) + "/" + pictures.size());
        pageNumberText.setText((position + 1) + "/" + pictures.size());

        // With one picture the text counter is hidden, while the title still shows "1/1".
        if (pictures.size() == 1) {
            pageNumberText.setVisibility(View.GONE);
        }

        // Removes the current picture and rebuilds the pages, then posts message 1 so
        // ActivityHandler closes the screen or advances once this click returns. The counters are
        // refreshed immediately from the pager's current index, so deleting one of 3 pictures
        // leaves a total of 2.
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentPosition = viewPager.getCurrentItem();
                pictures.remove(currentPosition);
                pagerAdapter.notifyDataSetChanged();
                handler.sendEmptyMessage(1);
                titleBar.setTitleText((viewPager.getCurrentItem() + 1) + "/" + pictures.size());
                pageNumberText.setText((viewPager.getCurrentItem() + 1) + "/" + pictures.size());
            }
        });
    }


    /**
     * Only in "delete" mode does this set RESULT_OK with the current, possibly shortened, list; in
     * other modes the result is untouched. It is called on back, from the title button, on a tap
     * on the image and after the last deletion.
     */
    private void returnDeletedPictures() {
        if (getIntent().getAction().equals("delete")) {
            Intent intent = new Intent();
            intent.putExtra("pictures", (Serializable) pictures);
            setResult(RESULT_OK, intent);
        }

    }

    @Override
    public void onBackPressed() {
        returnDeletedPictures();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_remark_edit_big_pic);
        bindViews();
        initData();

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Message 1 is sent after a deletion. With an empty list it returns the result and finishes;
     * otherwise it moves one page forward. Either way DELETEIMAGE is posted with the deleted
     * index.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<RemarkEditBigPicActivity> activityRef;

        public ActivityHandler(RemarkEditBigPicActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RemarkEditBigPicActivity activity = activityRef.get();
            if (null != activity) {
                switch (msg.what) {
                    case 1:
                        if (activity.pictures.size() == 0) {
                            activity.returnDeletedPictures();
                            activity.finish();

                        } else {
                            activity.viewPager.setCurrentItem(activity.viewPager.getCurrentItem() + 1);
                        }
                        BusProvider.getBus().post(new CardLabel("DELETEIMAGE", activity.currentPosition));
                        break;
                }
            }
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(RemarkEditBigPicActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                    .build();
            String url = pictures.get(position);
            if (url.contains("http")){
                Glide.with(BaseApplication.getAppContext()).
                        load(url).into(imageView);
            }else{
                Glide.with(BaseApplication.getAppContext()).
                        load("file://" + url).into(imageView);
            }
            // A long press only shows the save button, while a tap returns the list and closes the
            // screen.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    saveImage.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    returnDeletedPictures();
                    finish();
                }
            });

            // Each new page replaces this listener, but every version saves the pager's current
            // item at click time, so the last one set behaves the same as the others.
            saveImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    saveImage.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        public void run() {
                            // Steps the bar by 10 up to its maximum and starts the download when i
                            // reaches it. With a max of 100 it sets 0, 10, ..., 100 and then
                            // executes the task once.
                            for (int i = 0; i <= progressBar.getMax(); i += 10) {

                                progressBar.setProgress(i);
                                if (i == progressBar.getMax()) {
                                    new ImageDownloadTask().execute(pictures.get(viewPager.getCurrentItem()));
                                }
                            }
                        }
                    }).start();

                }
            });

            container.addView(imageView);
            return imageView;
        }

        /**
         * -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged every page is destroyed
         * and recreated, keeping the pages in step with the list after a deletion.
         */
        @Override
        public int getItemPosition(Object object) {
            return -2;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * 保存图片的异步任务
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, File> {
        @Override
        protected File doInBackground(String... params) {
            return downloadToFile(params);
        }

        protected void onPostExecute(File file) {
            onDownloadFinished(file);

        }

        /**
         * GETs the first URL with 5 s connect and read timeouts. Only on HTTP 200 does it copy the
         * body in 1024-byte chunks into a .jpg under "Imora" on external storage, named from the
         * current time with the pattern yyyyMMddssSSS. Any other status or an exception yields
         * null, and the output stream is closed in finally on every path.
         */
        protected File downloadToFile(String... params) {
            FileOutputStream outputStream = null;
            try {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(5 * 1000);
                    connection.setConnectTimeout(5 * 1000);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        File directory = new File(Environment.getExternalStorageDirectory() + "/Imora");
                        // mkdirs also creates any missing parent folders.
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }

                        File file = new File(directory, new SimpleDateFormat("yyyyMMddssSSS").format(new Date()) + ".jpg");
                        outputStream = new FileOutputStream(file);

                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while (true) {
                            len = inputStream.read(buffer);
                            if (len == -1) {
                                break;
                            }
                            outputStream.write(buffer, 0, len);
                        }
                        return file;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;

        }

        //图片保存完毕以后的回调方法
        protected void onDownloadFinished(File file) {
            super.onPostExecute(file);
            // Hides the progress bar whether the file was saved or is null.
            progressBar.setVisibility(View.GONE);
        }
    }


}
