/*
 * Shows albums as a grid of folders, loaded from VideoAlbumHelper when the ShowVideo extra is true
 * (its default) and from ImageAlbumHelper otherwise. onCreate runs initViews, which reads the
 * intent extras, sets up the title bar and joins ImageSelector.activities. If buckets come back,
 * it hands them to a FolderAdapter along with the extras and the incoming selection; otherwise it
 * shows an empty-album message. Each onResume queues message 2 to ActivityHandler, which cancels
 * the adapter's load tasks, reapplies selectedItems and redraws the grid.
 */
package com.telnero.ecard.framework.selectPicture;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImageFileActivity extends EventBusActivity {

	private FolderAdapter adapter;// 自定义的适配器
	public List<ImageFolder> items;
	private Context context;
	private boolean showVideo;
	private boolean automaticCapture;//标识是否是自动打开相机拍照状态
	private boolean showUploadDialog;
	private boolean scan;
	private ImageAlbumHelper imageLoader;
	public SimpleTitleBar titleBar;
	private TextView emptyText;
	/**
	 * Each received intent replaces the adapter's whole selection with the ImageItem list in its
	 * selectedBitmapPath extra.
	 */
	BroadcastReceiver selectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			adapter.setSelectedImages((ArrayList<ImageItem>) arg1.getSerializableExtra("selectedBitmapPath"));
		}
	};
	private VideoAlbumHelper videoLoader;
	private ActivityHandler handler = new ActivityHandler(this);

	private void initViews() {
		setContentView(R.layout.sns_plugin_camera_image_file);
		emptyText = (TextView) findViewById(R.id.ora_selectpic_nofile);

		int selectColor = getIntent().getIntExtra("selected_Bitmap_Title_Color",
				R.color.ora_selectpic_background_color);
		scan = getIntent().getBooleanExtra("isScan", false);
		automaticCapture = getIntent().getBooleanExtra("isAutomaticCapture", false);
		// A missing extra means true, so the video helper, the video title and the no_audio text
		// are used by default.
		showVideo = getIntent().getBooleanExtra("ShowVideo", true);
		showUploadDialog = getIntent().getBooleanExtra("isShowUploadDialog", false);
		serverId = getIntent().getStringExtra("serverId");
		sortFlag = getIntent().getIntExtra("hadSort",0);
		cardId = getIntent().getLongExtra("card_id",-1L);
		// This must follow the extras above, because setupTitleBar picks its title from showVideo.
		setupTitleBar(selectColor);

		// The activity joins ImageSelector.activities here, and onDestroy removes it again.
		ImageSelector.activities.add(this);

		context = ImageFileActivity.this;
		GridView photoGridView = (GridView) findViewById(R.id.fileGridView);

		if (!showVideo) {
			imageLoader = ImageAlbumHelper.getInstance();
			imageLoader.init(this, showVideo);
			items = imageLoader.getBuckets(false);
		} else {
			videoLoader = VideoAlbumHelper.getInstance();
			videoLoader.init(this, showVideo);
			items = videoLoader.getBuckets(false);
		}
		selectedItems = (ArrayList<ImageItem>) getIntent().getSerializableExtra("selectedBitmapPath");
		// With null buckets the grid gets no adapter and only the empty text is set, and onResume
		// then queues no refresh.
		if (items != null) {
			adapter = new FolderAdapter(
					this,
					items,
					selectedItems,
					showVideo,
					scan,
					automaticCapture,
					showUploadDialog,
					serverId,sortFlag,cardId);
			photoGridView.setAdapter(adapter);
		} else {
			Logger.debug("ImageFileActivity", "不为空");
			if (showVideo) {
				Logger.debug("ImageFileActivity", "视频不为空");
				emptyText.setText(context.getString(R.string.no_audio));
			} else {
				emptyText.setText(context.getString(R.string.no_photo));
			}
		}

	}
	private String serverId;
	private int sortFlag;
	private long cardId;
	/**
	 * Hides the system action bar when the layout has a SimpleTitleBar and tints its texts with
	 * gallery_title_color. The title goes through the overridden setTitle, and the first right
	 * image calls ImageSelector.finishAll.
	 */
	public void setupTitleBar(int color) {
		titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
		if (titleBar != null) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null)
				actionBar.hide();

			int titleColor = getResources().getColor(
					R.color.gallery_title_color);
			titleBar.setTitleTextColor(titleColor);
			titleBar.setLeftTextColor(titleColor);
			titleBar.setRightText1Color(titleColor);
			titleBar.setRightText2Color(titleColor);
		}
		if (!showVideo) {
			setTitle(R.string.ora_selectpic_album);
		} else {
			setTitle(R.string.photoFoder);
		}

		titleBar.setRightImage1(R.drawable.simple_title_bar_cancle_select);
		titleBar.setRight1ClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageSelector.finishAll();
			}

		});
	}

	private ArrayList<ImageItem> selectedItems = new ArrayList<ImageItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();

	}

	/**
	 * Undoes the registration made in initViews, so ImageSelector.activities does not keep a
	 * destroyed activity.
	 */
	protected void onDestroy() {
		ImageSelector.activities.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return false;
	}

	@Override
	protected void onResume() {
		// Removing first keeps at most one refresh message pending, however often the activity
		// resumes.
		if (items != null) {
			handler.removeMessages(2);
			handler.sendEmptyMessage(2);
		}

		super.onResume();
	}

	@Override
	public void setTitle(int titleId) {
		if (titleBar != null) {
			titleBar.setTitleText(titleId);
		} else {
			super.setTitle(titleId);
		}
	}

	/**
	 * The handler is static and holds the activity through a WeakReference, so messages waiting in
	 * the queue do not keep a finished activity strongly reachable.
	 */
	public static class ActivityHandler extends Handler {
		private final WeakReference<ImageFileActivity> activityRef;

		public ActivityHandler(ImageFileActivity activity) {
			this.activityRef = new WeakReference(activity);
		}

		public void handleMessage(Message msg) {
			ImageFileActivity activity = this.activityRef
					.get();
			// Only message 2 is handled, and only once the adapter exists; pending load tasks are
			// cancelled before the selection is reapplied and the grid redrawn.
			if (msg.what == 2 && activity.adapter != null) {
				activity.adapter.cancelLoadTasks();
				activity.adapter.setSelectedImages(activity.selectedItems);
				activity.adapter.notifyDataSetChanged();
			}
		}
	}

}
