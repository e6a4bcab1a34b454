/*
 * Full-screen pager for a list of images passed in the intent; the starting image zooms in from
 * its thumbnail position and size, and a tap zooms back out. onCreate runs initData, readIntent,
 * initCursor and initViews in that order: the image list must be read before the cursor sizing
 * divides by its length, and initViews needs cursorWidth and cursorOffset to compute the distance
 * the cursor moves per page. Each page loads its HD image while the views hold the loads that are
 * running. A long press reveals a save button, whose click decodes the current image on a worker
 * thread, saves it, and posts the outcome for handleLocalMessage to turn into a toast.
 */
package com.telnero.ecard.view.cards.activity;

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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.messaging.ListenerHandler;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.messaging.MessageListener;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.selectPicture.ImageUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.ScreenUtils;
import com.telnero.ecard.model.message.util.FilePaths;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.cards.widget.ZoomImageView;
import com.telnero.ecard.view.message.custom.LoadingDialog;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SpaceImageDetailActivity extends EventBusActivity  implements View.OnClickListener, MessageListener {

	private static final String TAG = SpaceImageDetailActivity.class.getName();
	
	/**
	 * Index of the page now shown; onPageSelected updates it and the save thread reads it.
	 */
	private int selectedIndex; // 当前选中的是第几个

    private RelativeLayout saveLayout, saveLayouts;
    private ImageView cursor, arrowImage;// 动画图片

	/**
	 * Weak keys let a page view's entry disappear once the view is unreferenced; instantiateItem
	 * cancels any task still stored for a view before starting a new load.
	 */
	private WeakHashMap<View, AsyncTask> loadingTasks;

	/**
	 * Keyed by the image id as a string; index 0 and index 1 of each value are the x and y origin
	 * of that image's thumbnail, and sizeMap's two values go first into setOriginalInfo.
	 */
	private Map<String, ArrayList<Integer>> locationMap;
    private Map<String, ArrayList<Integer>> sizeMap;
    private ArrayList<ImageItem> imageItems;
	
	/**
	 * The page the activity opened on: only this page plays the zoom-in, and exitImage falls back
	 * to its size entry.
	 */
	private int startIndex;
	
	private ViewPager viewPager;// 页卡内容
    
    private ArrayList<View> pageViews;
	
	private View currentView;
	
	public final int flagNone = 0;
	private final int flagOff = flagNone;
	private final int flagOn = flagNone + 1;

	/**
	 * cursorOffset is the margin that centres the cursor in one page's slot, and pageOffset is the
	 * distance the cursor moves per page.
	 */
	private int cursorOffset;
	private int cursorWidth;
	private int pageOffset;
	private int doubleOffset;

	private String picPath;
	
	private ListenerHandler messageHandler;
	private MessageDispatcher messageManager;
	private LoadingDialog loadingDialog;
	
	/**
	 * Both maps must hold an entry for this image's id; y is shifted down by the status bar height
	 * before transformIn starts the zoom from that origin.
	 */
	private void enterImage(ZoomImageView pictureView, int index) {
		Logger.debug(TAG, "进入 index = " + index);
		ImageItem imageItem = imageItems.get(index);
    	ArrayList<Integer> location = locationMap.get(imageItem.getImageId() + "");
    	ArrayList<Integer> size = sizeMap.get(imageItem.getImageId() + "");
		int orginX = location.get(0);
		int orginY = location.get(1);
        pictureView.setOriginalInfo(size.get(0), size.get(1), orginX, orginY + ScreenUtils.getStatusBarHeight(this));
		pictureView.transformIn();

		RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pictureView.setLayoutParams(localLayoutParams);
		pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
	
	/**
	 * If the caller gave no thumbnail position for this image, the activity just closes with a
	 * slide; otherwise transformOut zooms back to the thumbnail, and the transform listener closes
	 * the activity when it reports state 2.
	 */
	private void exitImage(ZoomImageView pictureView, int index) {
		Logger.debug(TAG, "退出 index = " + index);
		ImageItem imageItem = imageItems.get(index);
		if (!locationMap.containsKey(imageItem.getImageId() + ""))  {
			finish();
			overridePendingTransition(R.anim.view_translate_in, R.anim.view_translate_out);
		} else {
    		ArrayList<Integer> cardPositions = locationMap.containsKey(imageItem.getImageId() + "") ?

                    locationMap.get(imageItem.getImageId() + "") : locationMap.get(imageItems.get(startIndex).getImageId() + "");

    		// When no size is stored for this image's id, the starting image's size is used.
    		ArrayList<Integer> sizePositions = sizeMap.containsKey(imageItem.getImageId() + "") ? sizeMap
    				.get(imageItem.getImageId() + "") : sizeMap.get(imageItems.get(startIndex).getImageId() + "");
    		
    		int orginX = cardPositions.get(0);
    		int orginY = cardPositions.get(1);
    		
    		pictureView.setOriginalInfo(sizePositions.get(0), sizePositions.get(1), orginX, orginY + ScreenUtils.getStatusBarHeight(SpaceImageDetailActivity.this));
    		pictureView.transformOut();
		}
	}
	

	@SuppressWarnings("unchecked")
	private void readIntent() {
		Intent intent = getIntent();
		// If the extra is absent, imageItems is left unset; "ID" defaults to page 0.
		ArrayList<ImageItem> selectedBitmapPath = (ArrayList<ImageItem>) intent.getSerializableExtra("selectedBitmapPath");
        selectedIndex = intent.getIntExtra("ID", 0);
        // Kept apart from selectedIndex, which changes as the user pages.
        startIndex = selectedIndex;
        if (selectedBitmapPath != null)
        	imageItems = selectedBitmapPath;
        locationMap = (Map<String, ArrayList<Integer>>) getIntent().getSerializableExtra("location_map");
        sizeMap = (Map<String, ArrayList<Integer>>) getIntent().getSerializableExtra("size_map");
        
	}
	
	private void initViews() {
		
		viewPager = (ViewPager) this.findViewById(R.id.picpreview_pager);
        saveLayouts = (RelativeLayout) findViewById(R.id.picpreview_save_layouts);
        saveLayout = (RelativeLayout) findViewById(R.id.picpreview_save_layout);
        saveLayout.setOnClickListener(this);
        arrowImage = (ImageView) findViewById(R.id.picpreview_save_jiantou);
        pageViews = new ArrayList<View>();
        LayoutInflater layoutInflater = getLayoutInflater();
        // One page view is inflated for every image up front, and the adapter only attaches and
        // detaches these views.
        for (int i = 0; i < imageItems.size(); i++) {
            Logger.debug(TAG, imageItems.get(i).getImagePath());
            currentView = layoutInflater.inflate(R.layout.activity_picpreview_image, null);
            pageViews.add(currentView);
        }

        // 设置适配器
		viewPager.setAdapter(new ImagePagerAdapter(pageViews));
        Logger.debug(TAG, "当前选中的selectId：" + selectedIndex);
		// 设置当前是哪一个
		viewPager.setCurrentItem(selectedIndex);
		// Example: screen 1080 px, 3 images, cursor 60 px wide gives cursorOffset (360 - 60) / 2 =
		// 150 and pageOffset 150 * 2 + 60 = 360, which is one slot.
		pageOffset = cursorOffset * 2 + cursorWidth; // 每翻一页游标移动的距离
		doubleOffset = pageOffset * 2;
		
		// Start and end x are equal, so the cursor jumps to the selected slot, and setFillAfter
		// keeps it there.
		Animation animation = new TranslateAnimation(pageOffset * selectedIndex, pageOffset * selectedIndex, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursor.startAnimation(animation);
		viewPager.setOnPageChangeListener(new PageChangeListener());
        
	}
	
	
	/**
	 * imageItems must be set and non-empty here, because its size divides the screen width.
	 */
	private void initCursor() {

        cursor = (ImageView) findViewById(R.id.picpreview_cursor);
        cursorWidth = BitmapFactory.decodeResource(getResources(), R.drawable.bt_picture_scroll_bar).getWidth();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		// Integer division can leave the slot a pixel or so short, e.g. 1000 / 3 = 333.
		cursorOffset = (screenWidth / imageItems.size() - cursorWidth) / 2;
		
		Matrix matrix = new Matrix();
		// Shifts the cursor image right by the margin, so it sits centred in the first slot.
		matrix.postTranslate(cursorOffset, 0);
		cursor.setImageMatrix(matrix);
	}
	
	/**
	 * Of the three callbacks, only onPageSelected does anything: it slides the cursor.
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Built before selectedIndex is updated, so it runs from the old slot to the new one,
			// e.g. page 1 to 2 with pageOffset 360 moves from 360 to 720 over 3000 ms.
			Animation animation = new TranslateAnimation(pageOffset * selectedIndex, pageOffset * position, 0, 0);
            selectedIndex = position;
			Logger.debug(TAG, "one * selectId, one* arg0距离值" + pageOffset * selectedIndex + "---" + pageOffset * position);
            Logger.debug(TAG, "当前选中的arg0：" + position);
			animation.setFillAfter(true);
			animation.setDuration(3000);
			cursor.startAnimation(animation);
		}
	}

    /**
     * The adapter wraps the pre-inflated views and returns each view as its own key, so
     * isViewFromObject only needs an identity check.
     */
    public class ImagePagerAdapter extends PagerAdapter {
	    private List<View> pageViews;
		private View currentView;

	    public ImagePagerAdapter(List<View> pageViews) {
	        this.pageViews = pageViews;
	    }

	    @Override
	    public int getCount() {
	        return pageViews.size();
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }

	    @Override
		public Object instantiateItem(ViewGroup container, final int position) {
			currentView = pageViews.get(position);
			final ZoomImageView imageView = (ZoomImageView) currentView.findViewById(R.id.picpreview_image);

	        if (position == startIndex) {
	        	enterImage(imageView, startIndex);
	        }
	        Logger.debug(TAG, "图片路径：" + imageItems.get(position).getImagePath());
			// A view that is reused may still have a load running from an earlier instantiation,
			// so that load is cancelled first.
			AsyncTask oldTask = loadingTasks.get(imageView);
			if (oldTask != null)
				oldTask.cancel(true);
			SnsUtils.showImageView(SpaceImageDetailActivity.this, imageView, imageItems.get(position).getImagePath(), loadingTasks, ImageUtils.SIZE_HD);
			// The tag stores the position, so the click handler knows which image to zoom back to.
			imageView.setTag(position);
	    	
            imageView.setOnClickListener(new View.OnClickListener() {
		    	
				@Override
				public void onClick(View v) {
					int index = (Integer)v.getTag();
			    	
			    	exitImage((ZoomImageView)v, index);
				}
			});
            imageView.setOnTransformListener(new ZoomImageView.OnTransformListener() {
		    	
		    	@Override
		    	public void onTransform(int state) {
		    		// 状态为 2 时关闭页面
		    		if (state == 2) {
		    			finish();
		    			// No window animation is played here, because the zoom-out has already
		    			// played.
		    			overridePendingTransition(0, 0);
		    		}
		    	}
		    });
            // Returning true consumes the long press, so the click listener does not also start
            // the zoom-out.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // 打开保存按钮
                    Animation animation_translate_alpha_in = AnimationUtils.loadAnimation(SpaceImageDetailActivity.this,
                            R.anim.activity_picpre_translate_alpha_in);
                    arrowImage.setAnimation(animation_translate_alpha_in);
                    Animation animation_layout_translate_alpha_in = AnimationUtils.loadAnimation(SpaceImageDetailActivity.this,
                            R.anim.activity_picprelayout_translate_alpha_in);
                    saveLayout.setAnimation(animation_layout_translate_alpha_in);
                    arrowImage.setVisibility(View.VISIBLE);
                    saveLayout.setVisibility(View.VISIBLE);
                    saveLayouts.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            // The same View object may still be attached from an earlier instantiation, and adding
            // a view that already has a parent throws, so it is removed first.
            container.removeView(currentView);
	        container.addView(currentView);

	        return currentView;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView(pageViews.get(position));
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_picpreview);
		
		// initData comes first, so the handler and task map exist before any page starts loading.
		initData();
		readIntent();
		initCursor();
		initViews();
    }

	@Override
	public boolean handleNetMessage(Message msg) {
		return false;
	}

	@Override
	public boolean handleLocalMessage(Message msg) {
		// The save thread sends what 0, with arg1 0 for success, and obj holding the save
		// directory and file name; every message, known or not, is reported as handled.
		switch (msg.what) {
			case 0:
				Logger.debug(TAG, "数据返回" + msg.arg1);
				// 0：返回成功，1：失败
				if (msg.arg1 == 0) {
					String[] flag = (String[])msg.obj;
					ToastUtils.showToast(this, getString(R.string.saveto) + flag[0]);
					// 直接保存到相册
					MediaScannerConnection.scanFile(
							this, new String[]{ flag[0] + flag[1] + ".JPEG" }, null,
							null);
				} else {
					ToastUtils.showToast(this, R.string.savefailed);
				}

				break;
			default:
				break;
		}
		return true;
	}

    /**
     * The handler is registered with the shared dispatcher here, and onDestroy removes it.
     */
    private void initData() {
		messageHandler = new ListenerHandler(this);
		messageManager = MessageDispatcher.getInstance();
		messageManager.addHandler(messageHandler);
		loadingTasks = new WeakHashMap<View, AsyncTask>();
	}

	@Override
	protected void onDestroy() {
		// The dispatcher is a shared instance, so the handler is removed to stop it from holding
		// this finished activity and delivering messages to it.
		messageManager.removeHandler(messageHandler);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
            case R.id.picpreview_save_layout:
                Logger.error(TAG, "onPopSelected save_picture");
                // One dialog is reused across saves, and it cannot be cancelled, so it stays up
                // until the worker dismisses it.
                if(loadingDialog==null) {
                    loadingDialog = new LoadingDialog(this);
                }
                loadingDialog.getDialog().setCanceledOnTouchOutside(false);
                loadingDialog.getDialog().setCancelable(false);
                loadingDialog.show();
                // The download and the decoding run off the main thread.
                new Thread(){
                    @Override
                    public void run() {
                        Logger.error(TAG, "onPopSelected save_picture run begin");
                        Bitmap bm = null;
                        String flag = FilePaths.getSaveDir();
                        Logger.debug(TAG, "返回路径---" + flag);
                        // The file name is the current time as fourteen digits, from year to
                        // second.
                        SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        String fileName = localSimpleDateFormat.format(new Date(System.currentTimeMillis()));
                        String url = null;
                        try {
                            // Reads the page shown at the time the thread runs.
                            picPath = imageItems.get(selectedIndex).getImagePath();
                            Logger.debug(TAG, "picPath:" + picPath);
                            // A path starting with "http" (this also covers https) is downloaded,
                            // and any other non-empty path is decoded as a local file; an empty
                            // path leaves bm null, and the save is reported as failed.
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
                            // A non-null url from saveBitmap is the only sign of success.
                            if (bm != null) {
                                url = SnsUtils.saveBitmap(bm, fileName, 100);
                            }
                        } catch (Exception e) {
                        } finally {
                            // The bitmap is recycled whether or not the save succeeded.
                            if (bm != null && !bm.isRecycled()) {
                                bm.recycle();
                            }
                        }
                        Logger.debug(TAG, "保存返回" + url);
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = new String[]{flag, fileName};
                        // 0 for success and 1 for failure, matching the check in
                        // handleLocalMessage.
                        msg.arg1 = url != null ? 0 : 1;
                        messageHandler.sendMessage(msg);
                        if(loadingDialog!=null) {
                           loadingDialog.dismiss();
                        }
                        Logger.error(TAG, "onPopSelected save_picture run end");
                    }
                }.start();

                // The save controls are hidden at once on the main thread, while the worker thread
                // is still running.
                arrowImage.setVisibility(View.GONE);
                saveLayout.setVisibility(View.GONE);
                saveLayouts.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }
}
