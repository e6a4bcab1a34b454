package com.telnero.ecard.framework.mediapreview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.messaging.ListenerHandler;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.messaging.MessageListener;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.selectPicture.PhotoView;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.message.util.FilePaths;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.message.custom.LoadingDialog;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.WeakHashMap;

public class PicPreViewActivity extends EventBusActivity implements View.OnClickListener, MessageListener {

    private static final String TAG = PicPreViewActivity.class.getName();

    private ViewPager viewPager;
    private PhotoView currentPhotoView;
    private ArrayList<ImageItem> imageItems;
    private int selectedId;     // 当前选中项
    private ImageView cursorImage;  // 滚动游标
    private String picPath;
    private int cursorWidth;//游标宽度
    private int pageStep;
    private int pageStepDouble;
    private LoadingDialog progressDialog;
    private ListenerHandler messageHandler;
    private MessageDispatcher messageCenter;
    private WeakHashMap<View, AsyncTask> viewTasks;

    private RelativeLayout saveLayout;
    private RelativeLayout saveLayoutContainer;
    private ImageView saveArrow;

    public final int RESULT_SUCCESS = 0;
    private final int RESULT_NONE = 0;
    private final int RESULT_FAILURE = 1;


    private int cursorOffset = 0;
    private int pageIndexOffset = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picpreview);
        initManagers();
        readIntent();
        // Order matters: initCursor divides by the size of imageItems read here, and initViewPager
        // builds pageStep from the cursorOffset and cursorWidth that initCursor sets.
        initCursor();
        initViewPager();

    }

    private void readIntent() {
        Intent intent = getIntent();
        ArrayList<ImageItem> tempList = (ArrayList<ImageItem>) intent.getSerializableExtra
                ("selectedBitmapPath");
        // Page index to open first; defaults to 0.
        selectedId = intent.getIntExtra("ID", 0);
        // When the extra is missing, imageItems stays null and initCursor fails on size().
        if (tempList != null) {
            imageItems = tempList;
        }
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.picpreview_pager);
        saveLayoutContainer = (RelativeLayout) findViewById(R.id.picpreview_save_layouts);
        saveLayout = (RelativeLayout) findViewById(R.id.picpreview_save_layout);
        saveLayout.setOnClickListener(this);
        saveArrow = (ImageView) findViewById(R.id.picpreview_save_jiantou);
        viewPager.setAdapter(new ImagePagerAdapter(imageItems));
        Logger.debug(TAG, "当前选中的selectId：" + selectedId);
        viewPager.setCurrentItem(selectedId);
        // One slot width, so the cursor for page n sits at pageStep * n. With the numbers above, 2
        // * 130 + 100 = 360.
        pageStep = 2 * cursorOffset + cursorWidth;
        pageStepDouble = 2 * pageStep;
        // From and to are equal, so this places the cursor at the opening page without sliding.
        // Fill-after keeps it there.
        Animation animation = new TranslateAnimation(pageStep * selectedId, pageStep * selectedId, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(300);
        cursorImage.startAnimation(animation);
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }


    private void initCursor() {
        cursorImage = (ImageView) findViewById(R.id.picpreview_cursor);
        Bitmap bmpCursor = BitmapFactory.decodeResource(getResources(), R.drawable.bt_picture_scroll_bar);
        cursorWidth = bmpCursor.getWidth();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Centers the cursor in one slot of equal width per image. For example, a 1080 px screen,
        // 3 images and a 100 px cursor give (360 - 100) / 2 = 130. An empty list divides by zero.
        cursorOffset = (dm.widthPixels / imageItems.size() - cursorWidth) / 2;//计算偏移量

        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0);
        cursorImage.setImageMatrix(matrix);
    }

    private void initManagers() {
        messageHandler = new ListenerHandler(this);
        messageCenter = MessageDispatcher.getInstance();
        messageCenter.addHandler(messageHandler);
        viewTasks = new WeakHashMap<View, AsyncTask>();
    }

    @Override
    public boolean handleNetMessage(Message message) {
        // Network messages are never consumed here.
        return false;
    }

    @Override
    public boolean handleLocalMessage(Message message) {
        switch (message.what) {
            // The value 0 serves both as the message kind in what and as the success outcome in
            // arg1.
            case RESULT_SUCCESS: {
                Logger.debug(TAG, "数据返回" + message.arg1);
                if (message.arg1 == RESULT_SUCCESS) {
                    String[] result = (String[]) message.obj;
                    ToastUtils.showToast(this, getString(R.string.saveto)
                            + result[0]);
                    String[] paths = new String[1];
                    // Rebuilds the file path from the directory and timestamp name sent by the
                    // save thread. The scan finds the file only if it was written under that name.
                    paths[0] = result[0] + result[1] + ".JPEG";
                    MediaScannerConnection.scanFile(this, paths, null, null);

                } else {
                    ToastUtils.showToast(this, R.string.savefailed);
                }
            }
            break;
        }
        // Every local message counts as handled, even one whose what matches no case.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.picpreview_image:
                finish();
                break;
            case R.id.picpreview_save_layout:
                Logger.error(TAG, "onPopSelected save_picture");
                if (progressDialog == null) {
                    progressDialog = new LoadingDialog(this);
                }
                progressDialog.getDialog().setCanceledOnTouchOutside(false);
                progressDialog.getDialog().setCancelable(false);
                progressDialog.show();
                // Decoding a URL stream and writing the file block, so they run off the UI thread.
                // The outcome returns through messageHandler to handleLocalMessage.
                new Thread() {
                    @Override
                    public void run() {
                        Logger.error(TAG, "onPopSelected save_picture run begin");
                        Bitmap bm = null;
                        String dirpath = FilePaths.getImageDir(); // where SnsUtils.saveBitmap writes: the toast and the gallery scan name it
                        Logger.debug(TAG, "返回路径---" + dirpath);
                        // The name has second precision, so saves within the same second produce
                        // the same name.
                        String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
                        String path = null;
                        try {
                            // Reads selectedId when the thread runs, which onPageSelected keeps
                            // current.
                            picPath = imageItems.get(selectedId).getImagePath();

                            Logger.debug(TAG, "picPath:" + picPath);
                            // The "http" prefix also matches "https" paths.
                            if (!TextUtils.isEmpty(picPath) && picPath.startsWith("http")) {
                                InputStream in = new URL(picPath).openStream();
                                try {
                                    bm = BitmapFactory.decodeStream(in);
                                } finally {
                                    in.close();
                                }
                            } else if (!TextUtils.isEmpty(picPath)) {
                                Logger.debug(TAG, "BitmapFactory.decodeFile(picPath):" + (BitmapFactory.decodeFile(picPath) == null));
                                bm = BitmapFactory.decodeFile(picPath);
                            }
                            Logger.debug(TAG, "bm=" + (bm == null) + "---fileName:" + fileName);
                            if (bm != null) {
                                path = SnsUtils.saveBitmap(bm, fileName, 100);
                            }
                        } catch (Exception e) {
                            // saving failed; path stays null and the failure is reported below
                        } finally {
                            // Frees the pixel memory whether the save succeeded or threw.
                            if (bm != null && !bm.isRecycled()) {
                                bm.recycle();
                            }
                        }
                        Logger.debug(TAG, "保存返回" + path);
                        Message message = new Message();
                        message.what = RESULT_SUCCESS;
                        // Directory and name are sent even on failure, but are read only on
                        // success.
                        message.obj = new String[]{dirpath, fileName};
                        // Failure covers an empty path, a null decode result, or any exception.
                        message.arg1 = (path == null ? RESULT_FAILURE : RESULT_SUCCESS);
                        ListenerHandler handler = messageHandler;
                        if (handler != null) {
                            handler.sendMessage(message);
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Logger.error(TAG, "onPopSelected save_picture run end");
                    }
                }.start();
                // The save panel hides at once while saving goes on in the background.
                saveArrow.setVisibility(View.GONE);
                saveLayout.setVisibility(View.GONE);
                saveLayoutContainer.setVisibility(View.GONE);

                break;

        }
    }

    /**
     * Moves the scroll cursor to the slot of the page just selected.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // The cursor's x is pageStep times the page index, and fill-after holds it at the end
            // position.
            Animation animation = new TranslateAnimation(pageStep * selectedId, pageStep * arg0, 0, 0);
            Logger.debug(TAG, "one * selectId, one* arg0距离值" + pageStep * selectedId + "---" + pageStep * arg0);
            Logger.debug(TAG, "当前选中的arg0：" + arg0);
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursorImage.startAnimation(animation);
            selectedId = arg0;

        }
    }


    /**
     * Pages are views inflated on demand. The view itself is the key, so isViewFromObject compares
     * identity.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<ImageItem> imageList;
        private View itemView;

        public ImagePagerAdapter(ArrayList<ImageItem> imageItems) {
            super();
            imageList = imageItems;
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            itemView = LayoutInflater.from(PicPreViewActivity.this).inflate(
                    R.layout.activity_picpreview_image, null);
            // The pager also instantiates neighbouring pages, so this ends up as the most recently
            // built page, not necessarily the visible one.
            currentPhotoView = (PhotoView) itemView
                    .findViewById(R.id.picpreview_image);
            Logger.debug(TAG, "图片路径：" + imageItems.get(position).getImagePath());
            String imagePath = imageItems.get(position).getImagePath();
            if (!TextUtils.isEmpty(imagePath) && imagePath.startsWith("http")) {
                Glide.with(BaseApplication.getAppContext())
                        .load(imagePath).placeholder(R.drawable.default_image).error(R.drawable
                        .default_image).into(currentPhotoView);
            } else if (!TextUtils.isEmpty(imagePath)) {
                Logger.debug(TAG, "local   ： " + imagePath);
                Glide.with(BaseApplication.getAppContext()).load(imagePath).placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image).into(currentPhotoView);
            }
            currentPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            currentPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press slides in the arrow and the save panel, then consumes the event
                    // so no click follows.
                    Animation animation_iv = AnimationUtils.loadAnimation(
                            PicPreViewActivity.this, R.anim.activity_picpre_translate_alpha_in);
                    saveArrow.setAnimation(animation_iv);
                    Animation animation = AnimationUtils.loadAnimation(
                            PicPreViewActivity.this, R.anim.activity_picprelayout_translate_alpha_in);
                    saveLayout.setAnimation(animation);

                    saveArrow.setVisibility(View.VISIBLE);
                    saveLayout.setVisibility(View.VISIBLE);
                    saveLayoutContainer.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            // Detaches the view from any parent before adding it, so addView does not fail on a
            // view that already has one.
            container.removeView(itemView);
            container.addView(itemView);
            return itemView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    @Override
    protected void onDestroy() {
        // The dispatcher is a shared instance, so the handler is removed to stop it from
        // delivering messages to this finished activity.
        messageCenter.removeHandler(messageHandler);
        messageHandler = null;
        viewTasks = new WeakHashMap<View, AsyncTask>();
        super.onDestroy();
    }

}
