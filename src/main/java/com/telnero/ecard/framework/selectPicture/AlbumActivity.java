/*
 * Lets the user pick device images or videos from a grid, loaded on a background thread and handed
 * to the grid through a handler message, and passes the chosen items on. selectionState.selected
 * holds the running selection, and updateSelectState copies the items flagged selected into
 * selectList, which drives the preview button, the confirm button and the count label. Tapping an
 * item either finishes at once in single-image mode or opens GalleryActivity with the current
 * state written into sourceIntent; changes made there come back by broadcast and replace the
 * selection. Confirming either compresses the first selected video on an AsyncTask before
 * returning, or sends the selection to one of three places: an auto-capture upload screen, a card
 * upload screen awaiting result 101, or back to the caller as RESULT_OK. onCreate must register
 * the receiver and build selectionState before initData runs, and initData runs only once storage
 * permission is granted.
 */
package com.telnero.ecard.framework.selectPicture;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.util.TaskDialog;
import com.telnero.ecard.framework.videocompressor.MediaController;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.cards.activity.NewCardExtendsLoadingActivity;
import com.telnero.ecard.view.scan.catchphoto.activity.UploadFunctionCardImageActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registers itself in ImageSelector.activities so that ImageSelector.finishAll can close it
 * together with the other picker screens.
 */
public class AlbumActivity extends EventBusActivity {
	/**
	 * Handler message codes. ActivityHandler also treats 0 as "media list loaded" and 1 as "return
	 * the selection now".
	 */
	private static final int MEDIA_RESUMED = 2;
	private static final int SHOW_TOAST = 3;
	private Context activityContext;
	public SimpleTitleBar titleBar; //自定义的新标题栏
	private RelativeLayout bottomLayout;
	private GridView gridView;
	private TextView okButton; //确认
	private ImageView okImage;
	private RelativeLayout okLayout;
	private Button previewButton; //预览
	private ImageAlbumHelper imageLoader;
	private VideoAlbumHelper videoLoader;
	/**
	 * Written by the loader thread and read on the UI thread only after message 0 has been
	 * handled.
	 */
	private ArrayList<ImageItem> dataList; //手机里所有图片的列表
	private SelectPictureAdapter adapter = null; //适配器
	/**
	 * Rebuilt by updateSelectState from selectionState.selected. It is the list put into outgoing
	 * intents and handed to the adapter.
	 */
	private ArrayList<ImageItem> selectList = new ArrayList<ImageItem>(); //已选择的图片
	/**
	 * Its selected list is the master selection. onCreate seeds it from the launching intent, and
	 * the broadcast receiver replaces it.
	 */
	private BitmapUtils selectionState; //记录用户选择的图片序列

	private Intent sourceIntent;
	/**
	 * The receiver below listens only for this action, so the preview screen must broadcast the
	 * same string.
	 */
	private String broadcastAction = "data.broadcast.action";
	private String tag = "AlbumActivity";
	private TextView emptyText;
	private int selectedCount = 0;
	/**
	 * Built at field initialisation with a weak reference back to this activity, so it can exist
	 * before onCreate.
	 */
	private ActivityHandler handler = new ActivityHandler(this);
	private boolean showVideo;
	/**
	 * Set in onCreate and cleared in onDestroy. The loader threads check it before dropping queued
	 * load messages.
	 */
	private boolean isActive = false;
	private Dialog loadingDialog; //等待提示
	private boolean bottomEvent;
	private boolean displayOrigin = false;
	private CheckBox originCheckBox;
	private TextView originSizeText;
	/**
	 * Running byte total of the selected files, kept only while displayOrigin is on.
	 */
	private long originSize = 0;
	private boolean scanMode;
	private boolean qrScan;//是否支持二维码识别
	private boolean automaticCapture;//自动抓拍的效果
	private int titleColor = R.color.orage_show_tab_background;

	private boolean showUploadDialog = false;
	private String serverId;
	private int hadSort;
	private long cardId;

	//视频压缩
	private RelativeLayout progressLayout;
	private ImageButton progressCancelButton;
	protected ViewGroup bufferingContainer;
	private MediaController mediaController;
	/**
	 * Set when the user confirms cancelling. onCompressed reads it so that a compression that
	 * still reports success after a cancel returns nothing.
	 */
	private boolean compressCancelled;

	/**
	 * Used for the SHOW_TOAST message. Despite that name, it shows a dialog with a single OK
	 * button.
	 */
	private void showMessageDialog(String str) {
		OraDialog.Builder builder = new OraDialog.Builder(activityContext);
		builder.setTitle(str);
		builder.setPositiveButton(R.string.ok, null);
		builder.create(true).show();
	}

	/**
	 * Opens GalleryActivity showing only the selected items. "position" goes as the String "1"
	 * here, whereas an item tap sends an int position.
	 */
	private class PreviewClickListener implements OnClickListener {//预览监听
		public void onClick(View v) {
			if (selectList.size() > 0) {
				sourceIntent.putExtra("position", "1");
				sourceIntent.putExtra("selectedBitmapPath",
						selectList);
				sourceIntent.putExtra("displayBitmapPath",
						selectList);
				Logger.debug("ywy", "PreviewListener:"+selectList.get(0).getImagePath()+"---"+selectedCount);
				sourceIntent.putExtra("display_Bitmap_Path_list",
						selectList.size());
				sourceIntent.putExtra("isPreViewButton", true);
				sourceIntent.putExtra("isScan", scanMode);
				sourceIntent.putExtra("isAutomaticCapture",automaticCapture);
				sourceIntent.putExtra("isShowUploadDialog",showUploadDialog);
				sourceIntent.putExtra("qrscan",qrScan);
				// sourceIntent is this activity's own launching intent. Extras put on it earlier
				// stay on it for every later launch.
				sourceIntent.setClass(AlbumActivity.this, GalleryActivity.class);
				startActivity(sourceIntent);
			}
		}
	}

	private class OkClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// In video mode, confirming compresses first; onCompressed calls finishWithResult only
			// when compression succeeds.
			if (showVideo) {
				//开始压缩
				new VideoCompressTask().execute(new Void[0]);
			}else {
				overridePendingTransition(R.anim.activity_translate_in,
						R.anim.activity_translate_out);
				Logger.error(tag, "onClick");
				finishWithResult();
			}
		}

	}

	/**
	 * doInBackground runs compressVideo on a worker thread. onPostExecute hands the Boolean result
	 * to onCompressed on the UI thread. onPreExecute shows the blocking progress overlay first.
	 */
	class VideoCompressTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object[] params) {
			return compressVideo((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			onCompressed((Boolean) o);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			initProgressView();
			Logger.debug(tag,"Start video compression");
		}

		/**
		 * Only the first selected item's path is compressed. The shared controller is stored in
		 * the field so that the cancel dialog can reach it.
		 */
		protected Boolean compressVideo(Void... params) {
			mediaController = null;
			mediaController = MediaController.getInstance();
			return mediaController.compress(selectList.get(0).getImagePath());
		}

		/**
		 * A true result with compressCancelled set only logs and resets the flag, because the
		 * activity is already closing.
		 */
		protected void onCompressed(Boolean compressed) {
			super.onPostExecute(compressed);
			if (compressed) {
				if(compressCancelled) {
					Logger.debug(tag,"Compression StopCompress!");
					compressCancelled =false;
				}
				else {
					Logger.debug(tag,"Compression successfully!");
					// 压缩后的文件按整兆计算，超过20M则提示
					if(mediaController.outputFile.length()/(1024*1024)>20){
						progressLayout.setVisibility(View.GONE);
						showWarningDialog(getResources().getString(R.string.cards_video_compressor_max));
					}else {
						// Swaps in the compressed file's path so the caller receives the smaller
						// file.
						selectList.get(0).setImagePath(mediaController.outputFile.getPath());
						finishWithResult();
					}

				}
			} else {
				progressLayout.setVisibility(View.GONE);
				ToastUtils.showToast(AlbumActivity.this, R.string.cards_video_compressor_fail);
				Logger.debug(tag,"Compression failed!");
			}
		}

	}

	/**
	 * initView must run first because it reads showVideo and finds okButton and previewButton,
	 * which loadImages and updateSelectState use. Message 0 is handled on the main thread only
	 * after initData returns, so loadingDialog and showUploadDialog are set before the handler
	 * reads them.
	 */
	private void initData() {
		initView();
		loadImages();
		updateSelectState();
		loadingDialog = LoadingDialogs.showLoading(activityContext, "");
		loadingDialog.show();
		showUploadDialog = getIntent().getBooleanExtra("isShowUploadDialog", false);

		if(showUploadDialog){
			// The upload flow also switches ImageSelector into video mode.
			ImageSelector.setVideoMode(showUploadDialog);
		}
		serverId = getIntent().getStringExtra("serverId");
		hadSort = getIntent().getIntExtra("hadSort", 0);
		cardId = getIntent().getLongExtra("card_id", -1);
		Logger.debug(tag, "initializeData isShowUploadDialog : " + showUploadDialog);
		// Shows the bottom bar in the upload flow even if initView hid it for single selection.
		if(showUploadDialog){
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An empty selection only shows a toast. Auto-capture starts the upload screen without
	 * finishing this one. The upload flow waits for result 101, which onActivityResult handles.
	 * Otherwise the selection is written back into the launching intent and returned.
	 */
	private void finishWithResult() {
		if (selectList.size() <= 0) {
			if (showVideo) {
				ToastUtils.showToast(this, R.string.select_one_audio);
			} else {
				ToastUtils.showToast(this, R.string.select_one_picture);
			}
		} else if(automaticCapture){//自动抓拍点击确定后的效果
			Intent intent = new Intent(this,UploadFunctionCardImageActivity.class);
			intent.putExtra("selectedBitmapPath", selectList);
			startActivity(intent);
		}
		else if(showUploadDialog){
			Intent intent = new Intent(this, NewCardExtendsLoadingActivity.class);
			intent.putExtra("serverId",serverId);
			intent.putExtra("hadSort",hadSort);
			intent.putExtra("card_id",cardId);
			intent.putExtra("selectedBitmapPath", selectList);
			startActivityForResult(intent,101);
		}
		else {
			Intent intent = getIntent();
			intent.putExtra("selectedBitmapPath", selectList);
			Logger.error(tag, "finishWithData SelectedImage.size : "
					+ selectList.size());
			Logger.debug("ywy", "ImagePath:" + selectList.get(0).getImagePath());
			// The size check always passes here, because this branch is reached only with a
			// non-empty selection.
			if (displayOrigin && originCheckBox.isChecked()
					&& selectList.size() > 0) {
				intent.putExtra("send_origin_pic", true);//是否发送原图
			}
			// mediaController is set only once a compression has run, so width and height are
			// returned only from the video flow.
			if (mediaController != null) {
				intent.putExtra("width",mediaController.targetWidth);
				intent.putExtra("height",mediaController.targetHeight);
			}
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}



	/**
	 * Chooses the image or video helper by showVideo, fetches the list on a new thread and posts
	 * message 0 so the adapter is built on the UI thread.
	 */
	private void loadImages() { //Image加载程序
		if (!showVideo) {
			imageLoader = ImageAlbumHelper.getInstance();
			imageLoader.init(getApplicationContext(), showVideo); //ImageAlbumHelper初始化
			Logger.debug("ywy", "" + showVideo);
			new Thread() {
				@Override
				public void run() {
					dataList = imageLoader.getImages(true);
					Logger.debug("ywy", "dataList:" + dataList.size());
					// While the screen is live, any load message still queued is dropped first, so
					// only the newest list builds an adapter. The message is sent in every case.
					if (!isFinishing() && isActive) {
						handler.removeMessages(0);
					}
					handler.sendEmptyMessage(0); //发送一个空消息给handler
				}
			}.start();
		} else {
			videoLoader = VideoAlbumHelper.getInstance();
			videoLoader.init(getApplicationContext(), showVideo); //VideoAlbumHelper初始化
			Logger.debug("ywy", "" + showVideo);
			new Thread() {//这里用线程获取数据
				@Override
				public void run() {
					dataList = videoLoader.getVideos(true);
					Logger.debug("ywy", "dataList:" + dataList.size());
					if (!isFinishing() && isActive) {
						handler.removeMessages(0);
					}
					handler.sendEmptyMessage(0); //发送一个空消息给handler
				}
			}.start();
		}
		// Stays hidden until message 0 makes it the grid's empty view.
		emptyText = (TextView) findViewById(R.id.myText);
		emptyText.setVisibility(View.GONE);
		if (showVideo) {
			emptyText.setText(getString(R.string.no_audio)); //没有照片时的提示
		} else {
			emptyText.setText(getString(R.string.no_photo));//没有照片时的提示
		}
		okButton.setText(getResources().getString(R.string.ok_text));//初始化“确定”状态字符串
	}

	/**
	 * Runs after message 0 and again on MEDIA_RESUMED, re-attaching the listener each time.
	 */
	private void bindAdapterListener() {
		adapter.setOnItemSelectListener(new SelectPictureAdapter.OnItemSelectListener() {
			@Override
			public void onItemPreview(int position) {
				boolean isShear = sourceIntent
						.getBooleanExtra("is_shear", false);
				Logger.error(tag, "onClick isShear : " + isShear
						+ " mShowVideoTag : " + showVideo);
				// In single-image mode, a tap selects the item and finishes at once without
				// opening the gallery.
				if(ImageSelector.getMaxCount()==1&&!showVideo){
					selectList.add(dataList.get(position));
					finishWithResult();
				} else {
					sourceIntent.putExtra("display_origin_pic", displayOrigin); //是否显示原图
					if (displayOrigin) {
						sourceIntent.putExtra("display_origin_pic_checked", //原图是否勾选
								originCheckBox.isChecked());
						sourceIntent.putExtra("display_origin_pic_size", originSize); //原图大小
					}
					sourceIntent.putExtra("position", position);//显示的第几张
					sourceIntent.putExtra("selectedBitmapPath", //选择的图片列表
							selectList);
					sourceIntent.putExtra("count_pic_checked", //总共勾选的图片个数
							selectedCount);
					sourceIntent.putExtra("ShowVideo", showVideo);//是否显示视频
					// Despite the name, this carries a count, the total number of items, not a
					// list.
					sourceIntent.putExtra("display_Bitmap_Path_list", //预览的图片列表，可以只展示一张图片
							dataList.size());
					Logger.debug(tag, "onClick  mSelectList : "
							+ selectList + " ,mSelectList.size : "
							+ selectList.size() + " , mThisSelected : "
							+ selectedCount);
					sourceIntent.putExtra("isPreViewButton", false); //是否为点击“预览”点击后跳转的界面
					Logger.debug("ywy", "position_OnImageClickListener" + position);
					sourceIntent.putExtra("isScan", scanMode);
					sourceIntent.putExtra("isAutomaticCapture",automaticCapture);

					//视频长度
					if (showVideo) {
						// Long.parseLong throws NumberFormatException if the stored duration is
						// not a plain integer string.
						sourceIntent.putExtra("videoTime", Long
								.parseLong(dataList.get(position) //视频时长
										.getVideosize()));
					}
					sourceIntent.putExtra("card_id", cardId);
					sourceIntent.putExtra("serverId", serverId);
					sourceIntent.putExtra("hadSort", hadSort);

					sourceIntent.putExtra("isShowUploadDialog", showUploadDialog);
					sourceIntent.putExtra("qrscan",qrScan);
					sourceIntent.setClass(AlbumActivity.this,
							GalleryActivity.class); //跳转到GalleryActivity
					startActivity(sourceIntent);
				}
			}

			@Override
			public void onItemChecked(int position, boolean isChecked, CheckBox checkBox) {

				Logger.debug(tag, "onItemClick position : "
						+ position + " ,isChecked : " + isChecked
						+ " , checkBox : " + checkBox
						+ " ,isShowUploadDialog : " + showUploadDialog);
				// Single selection outside the upload flow: every check first clears all earlier
				// selections and then falls through to add the new item. For example, with A
				// selected, checking B clears A, resets originSize to 0 and leaves only B.
				if (!showUploadDialog
						&& ImageSelector.maxCount
						== 1) {
					for (int i = 0; i < selectionState.selected
							.size(); i++) {
						selectionState.selected.get(i).setIsSelected(false);
					}
					selectionState.selected.clear();
					originSize = 0;
					adapter.notifyDataSetChanged();
					adapter.setSelectedImages(selectionState.selected);
				} else if (isChecked && selectList.size() >= ImageSelector.maxCount) {
					checkBox.setChecked(false);
					dataList.get(position).setIsSelected(false);
					String warning = String
							.format(!showVideo ? getResources()
									.getString(
											R.string.extend_personalpage_add_limit)
									: getResources()
									.getString(
											R.string.ora_selectpic_video_num),
									selectList.size());
					// The upload flow below 9 items and scan mode below 20 items show the generic
					// count-over text instead of the formatted warning.
					if (showUploadDialog && ImageSelector.maxCount
							< 9) {
						ToastUtils.showToast(activityContext, getResources().getString(R.string.extend_personalpage_countover));
					}
					else if(scanMode && ImageSelector.maxCount
							< 20 ){
						ToastUtils.showToast(activityContext, getResources().getString(R.string.extend_personalpage_countover));
					}else {
                        ToastUtils.showToast(activityContext, warning);
                    }
					return;
				}
				if (isChecked) {
					Logger.error(tag, "onItemClick checked");
					addSelectedItem(dataList.get(position), position);
				} else {
					Logger.error(tag, "onItemClick not checked");
					// Skipped in single-selection mode, because the block above already cleared
					// everything.
					if (ImageSelector.maxCount != 1 && dataList != null
							&& dataList.size() > 0) {
						dataList.get(position).setIsSelected(false);
						removeSelectedItem(dataList.get(position).getImagePath());
					}
				}
				// Recomputes selectList and the button state after every change, and refreshes the
				// size label.
				updateSelectState();
				if (displayOrigin) {
					updateOriginSizeText();
				}
			}
		});
	}

	/**
	 * Adds the file's length to originSize, flags both the item and the grid entry at position,
	 * and appends the item to the master selection. It always returns true.
	 */
	private boolean addSelectedItem(ImageItem item, int position) {
		okLayout.setEnabled(true);
		if (displayOrigin) {
			File file = new File(item.getImagePath());
			originSize += file.length();
		}

		item.setIsSelected(true);
		dataList.get(position).setIsSelected(true);
		selectionState.selected.add(item);
		selectedCount += 1;
		return true;
	}

	/**
	 * Removes the first selected item whose path matches. originSize is reduced before the search,
	 * whether or not a match is found.
	 */
	private boolean removeSelectedItem(String imagePath) {
		boolean result = false;

		if (displayOrigin) {
			File file = new File(imagePath);
			originSize -= file.length();
		}
		for (int k = 0; k < selectList.size(); k++) {
			ImageItem item = selectionState.selected.get(k);
			if (item.getImagePath().equals(imagePath)) {
				item.setIsSelected(false);
				selectionState.selected.remove(k);
				selectedCount--;
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Finds the overlay views once. The overlay swallows every touch so the grid cannot be used
	 * while compressing, and the cancel button reacts on ACTION_UP.
	 */
	private void initProgressView(){
		if (progressLayout == null) {
			progressLayout = (RelativeLayout) findViewById(R.id.relativeLayout_projress);
			progressLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			bufferingContainer = (ViewGroup) findViewById(R.id.buffering_container);
			progressCancelButton = (ImageButton) findViewById(R.id.button_projress_cancel);
			progressCancelButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showCancelCompressDialog();
					}
					return true;
				}
			});
		}
		progressLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes without calling setResult, so the caller gets the default RESULT_CANCELED.
	 */
	private void hideProgressAndFinish() {
		progressLayout.setVisibility(View.GONE);
		finish();
	}

	/**
	 * On confirm the flag is set before cancelling, so a late onCompressed takes the cancelled
	 * branch. The screen then closes.
	 */
	private void showCancelCompressDialog() {
		TaskDialog.showTaskDialog(this, getString(R.string.cards_video_cancel_compressor), R.drawable.ic_reminder,
				new TaskDialog.DialogListener() {
					@Override
					public void onConfirm() {
						compressCancelled = true;
						mediaController.cancel();
						hideProgressAndFinish();
					}

					@Override
					public void onCancel() {

					}
				});
	}

	/**
	 * Inflates a custom message layout with a warning icon. It is used when the compressed video
	 * is too large.
	 */
	private void showWarningDialog(String str) {
		OraDialog.Builder builder = new OraDialog.Builder(this);
		View view = View.inflate(this, R.layout.message_del_dialog_default,
				null);
		ImageView imageOut = (ImageView) view.findViewById(R.id.image_out);
		imageOut.setImageResource(R.drawable.ic_me_alert_warning);
		TextView messageContent = (TextView) view
				.findViewById(R.id.dialog_message);
		builder.setCustomView(view);
		messageContent.setText(str);
		builder.setPositiveButton(R.string.ok, null);
		builder.create(true).show();
	}

	/**
	 * Hides the platform action bar when the custom title bar is found and sets its texts to
	 * white. The left-click listener set last opens ImageFileActivity with the current selection
	 * and flags.
	 */
	protected void initTitleBar(int color) { //统一标头设置
		titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
		Logger.error("AlbumActivity",
				"initTitleBar mTitleBar : " + titleBar);
		if (titleBar != null) {
			ActionBar actionBar = getActionBar();
			if (null != actionBar) {
				actionBar.hide();
			}
			int titleBarTextColor = getResources().getColor(R.color.white);
			titleBar.setTitleTextColor(titleBarTextColor);
			titleBar.setLeftTextColor(titleBarTextColor);
			titleBar.setRightText1Color(titleBarTextColor);
			titleBar.setRightText2Color(titleBarTextColor);
			titleBar.setLeftText(R.string.ora_selectpic_album);//设置标头拥有的字符串
			titleBar.setLeftPadding(40, 0, 0, 0);
			titleBar.setLeftClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// Goes through the setTitle override, which writes to the title bar when one exists.
		if (!showVideo) {
			setTitle(R.string.allPicture); //设置标头中的字符串
		} else {
			setTitle(R.string.ora_selectpic_video);
		}
		titleBar.setLeftClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sourceIntent.putExtra("selectedBitmapPath", //选择的图片列表 selectedBitmapPath
						selectList);
				Logger.error("AlbumActivity", "initTitleBar onClick mDisplayOrigin: " + displayOrigin);
				sourceIntent.setClass(AlbumActivity.this, ImageFileActivity.class); //跳转到ImageFileActivity

				sourceIntent.putExtra("ShowVideo", showVideo);
				sourceIntent.putExtra("isScan", scanMode);
				sourceIntent.putExtra("isAutomaticCapture", automaticCapture);

				sourceIntent.putExtra("isShowUploadDialog", showUploadDialog);
				sourceIntent.putExtra("serverId",serverId);
				sourceIntent.putExtra("hadSort",hadSort);
				sourceIntent.putExtra("card_id",cardId);
				startActivity(sourceIntent);
				Logger.debug("AlbumActivity", "LeftClick  :  ImageFileActivity");
			}
		});
		titleBar.setRightImage1(R.drawable.simple_title_bar_cancle_select);
		// Clears the selection and closes the picker screens.
		titleBar.setRight1ClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.error("AlbumActivity",
						"titlebar setRight1ClickListener mSelectBitmap "
								+ String.valueOf(selectionState));
				// Clears the shared selection before closing, so no stale picks are returned.
				selectionState.selected.clear();
				ImageSelector.finishAll();
			}
		});
	}

	/**
	 * Reads the mode flags from the launching intent. Confirm and preview start disabled until
	 * something is selected.
	 */
	public void initView() {
		bottomEvent = getIntent().getBooleanExtra("isBottomEvent", false);
		scanMode = getIntent().getBooleanExtra("isScan",false);
		qrScan = getIntent().getBooleanExtra("qrscan",false);
		automaticCapture = getIntent().getBooleanExtra("isAutomaticCapture", false);
		sourceIntent = getIntent();
		titleColor = sourceIntent.getIntExtra("selected_Bitmap_Title_Color", //没有传入标头颜色时使用默认颜色
				R.color.ora_selectpic_background_color);
		showVideo = sourceIntent.getBooleanExtra("ShowVideo", false); //图片还是视频
		Logger.debug("ywy", "mShowVideoTag : " + showVideo + " , isAutomaticCapture : " + automaticCapture);
		if(showVideo){
			ImageSelector.setVideoMode(showVideo);
		}
		initTitleBar(titleColor);
		previewButton = (Button) findViewById(R.id.preview);
		previewButton.setEnabled(false);
		previewButton.setOnClickListener(new PreviewClickListener());
		gridView = (GridView) findViewById(R.id.myGrid);
		okButton = (TextView) findViewById(R.id.ok_button);
		okImage = (ImageView) findViewById(R.id.ok_imageview);
		if(scanMode) {
			okImage.setImageDrawable(getResources().getDrawable(R.drawable.ora_selectpic_send_background_scan));
		}
		else{
			okImage.setImageDrawable(getResources().getDrawable(R.drawable.ora_selectpic_send_background));
		}
		okLayout = (RelativeLayout) findViewById(R.id.ok_relativelayout);
		okLayout.setOnClickListener(new OkClickListener());
		okLayout.setEnabled(false);
		displayOrigin = sourceIntent
				.getBooleanExtra("display_origin_pic", false);
		Logger.error("AlbumActivity", "initView mDisplayOrigin: " + displayOrigin);
		if (displayOrigin) { //是否显示原图
			originCheckBox = (CheckBox) findViewById(R.id.origin); //选择当前的原图，默认显示为未选择状态
			originCheckBox.setVisibility(View.VISIBLE); //显示
			originSizeText = (TextView) findViewById(R.id.originsize);
			originSizeText.setVisibility(View.VISIBLE); //显示
			updateOriginSizeText();
		}
		bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		// Single selection needs no confirm bar, because a tap finishes directly.
		if (ImageSelector.getMaxCount() == 1) {//仅支持单张选择时隐藏底栏
			bottomLayout.setVisibility(View.GONE);
		}
		// Registering any click listener makes the bar clickable, so taps on its empty area are
		// consumed.
		bottomLayout.setOnClickListener(emptyClickListener);
	}

	private View.OnClickListener emptyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * Formats originSize in binary units, to two decimals for G and M. For example, 3,670,016
	 * bytes gives 3.5 × 100 = 350, rounded, then / 100, so "(3.5M)". 512,000 bytes gives "(500K)".
	 * The original-size checkbox is disabled while nothing is selected.
	 */
	protected void updateOriginSizeText() {
		Logger.error(tag, "onItemClick mDisplayOrigin: " + displayOrigin);
		if (displayOrigin) {
			Logger.error(tag, "onItemClick mOriginPicSize: " + originSize);
			String picSize = getString(R.string.originpic); //“原图”
			if (selectionState != null
					&& selectionState.selected != null
					&& selectionState.selected.size() > 0) { //如果有选中照片的情况
				originCheckBox.setEnabled(true);
				if (originSize > 1024 * 1024 * 1024) {
					float fPicsize = (float) Math.round(originSize
							/ (float) 1024 / 1024 / 1024 * 100) / 100;
					Logger.error(tag, "onItemClick 1 fPicsize: " + fPicsize);
					picSize += " ( " + String.valueOf(fPicsize) + "G )";
				} else if (originSize > 1024 * 1024) {
					float fPicsize = (float) Math.round(originSize
							/ (float) 1024 / 1024 * 100) / 100;
					Logger.error(tag, "onItemClick 2 fPicsize: " + fPicsize);
					picSize += " ( " + String.valueOf(fPicsize) + "M )";
				} else if (originSize > 0) {
					picSize += " ( " + String.valueOf(originSize / 1024) + "K )";
				}
			} else {
				originCheckBox.setEnabled(false);
			}
			Logger.error(tag, "onItemClick picSize: " + picSize);
			originSizeText.setText(picSize);
		}
	}

	/**
	 * Keeps only entries whose selected flag is still set, so items that were unflagged elsewhere
	 * drop out. The label reads like "ok(3/9)", using ImageSelector's max count.
	 */
	public void updateSelectState() { //更新目前已经选择的图片的数量情况selectlist
		selectList.clear();
		for (int i = 0; i < selectionState.selected.size(); i++) {
			if (selectionState.selected.get(i).isSelected()) {
				selectList.add(selectionState.selected.get(i));
			}
		}
		if (selectList.size() > 0) {//选择有图片
			previewButton.setEnabled(true);
			okLayout.setEnabled(true);
			if (selectList.size() == 0) {
				okButton.setText(getResources().getString(R.string.ok_text));
				okButton.setTextColor(getResources().getColor(R.color.gray));
			} else {
				okButton.setText(getResources().getString(R.string.ok_text)
						+ "(" + selectList.size() + "/" + ImageSelector.getMaxCount() + ")");
				okButton.setTextColor(getResources().getColor(R.color.white));
			}
			Logger.debug(tag, "mSelectList.size() : " + selectList.size()
					+ " , dataList : " + (dataList != null ? dataList.size() : 0));
		} else {
			previewButton.setEnabled(false);
			okLayout.setEnabled(false);
			okButton.setText(getResources().getString(R.string.ok_text));
			okButton.setTextColor(getResources().getColor(R.color.gray));
		}
	}

	/**
	 * Replaces the master selection with the list sent back from the preview, resets the count to
	 * its size and recomputes originSize from the file lengths.
	 */
	BroadcastReceiver selectReceiver = new BroadcastReceiver() {//相册页选择，跳转到预览界面选择后，返回相册页更新
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getAction().equals(broadcastAction)) {
				ArrayList<ImageItem> selectedPath = (ArrayList<ImageItem>) intent
						.getSerializableExtra("selectedBitmapPath");
				if (selectedPath != null) {
					selectedCount = selectedPath.size();
					selectionState.selected = selectedPath;
					adapter.setSelectedImages(selectedPath);
					adapter.notifyDataSetChanged();
					updateSelectState();
				}
				if (displayOrigin) {
					originSize = 0;
					for (int index = 0; index < selectedPath.size(); index++) {
						File file = new File(
								selectedPath.get(index).getImagePath());
						originSize += file.length();
					}
					updateOriginSizeText();
				}
			}
		}
	};

	/**
	 * Finishes only when the upload reports success. It forwards mEditBeans with changeType 200
	 * when present; otherwise it stays on this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101) {
			if (data != null && data.getBooleanExtra("uploadResult",false)) {
				if (data.getSerializableExtra("mEditBeans")!=null) {
					Intent intent = new Intent();
					intent.putExtra("changeType", 200);
					intent.putExtra("mEditBeans", data.getSerializableExtra("mEditBeans"));
					setResult(Activity.RESULT_OK, intent);
				} else {
					setResult(Activity.RESULT_OK);
				}
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		Logger.error("AlbumActivity", "onBackPressed");
		// Nothing happens while the compression overlay is visible. Otherwise the selection is
		// cleared and the picker screens close.
		if (progressLayout == null || progressLayout.getVisibility() != View.VISIBLE) {
			overridePendingTransition(0,
					R.anim.ora_activity_from_bottom_out);
			selectionState.selected.clear();
			ImageSelector.finishAll();
		}
	}

	/**
	 * The theme must be set before super.onCreate to take effect. The receiver is registered as
	 * not exported on API 33 and above, so other apps cannot send it broadcasts.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		bottomEvent = getIntent().getBooleanExtra("isBottomEvent", false);
		if (bottomEvent == false) {
			setTheme(R.style.sns_message_theme);
		} else {
			setTheme(R.style.sns_message_bottom_theme);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_plugin_camera_album);
		Logger.error(tag, "onCreate() enter: ");
		isActive = true;
		activityContext = this;
		// Lets ImageSelector.finishAll close this screen.
		ImageSelector.activities.add(this); //记录所有Activity的映射表，便于销毁
		IntentFilter filter = new IntentFilter(broadcastAction);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(selectReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(selectReceiver, filter);
		}
		selectionState = new BitmapUtils();
		// Seeds the master selection from the launching intent, so earlier picks stay selected.
		ArrayList<ImageItem> selectedPath = (ArrayList<ImageItem>) getIntent()
				.getSerializableExtra("selectedBitmapPath");
		if (selectedPath != null) {
			selectionState.selected = selectedPath;
			Logger.error(tag, "onCreate SelectedImage size:" + selectionState.selected.size());
		}
		// Request code 10 must match the case in onRequestPermissionsResult, which runs initData
		// once permission is granted.
		if(PermissionUtils.requestWriteStoragePermission(this, 10)) {
			initData();
		} else {
			Logger.debug(tag,"PermissionUtil.checkLocationPermission is false");
		}
	}

	@Override
	protected void onDestroy() {//移除当前Activity的引用，避免已销毁的Activity驻留内存
		Logger.error(tag, "onDestroy() enter: ");
		unregisterReceiver(selectReceiver); //解注广播
		ImageSelector.activities.remove(this); //销毁当前的activity
        isActive = false;
        Logger.error("AlbumActivity", "init PublicWay.activityList.size:" + ImageSelector.activities.size());
		if (gridView != null) {
			int count = gridView.getChildCount();
			for (int i = 0; i < count; ++i) {
				View view = gridView.getChildAt(i);
				adapter.recycleViewBitmap(view.getTag());
			}
		}
		if (imageLoader != null) {
			imageLoader.clear();
		}
		imageLoader = null;
		if (videoLoader != null) {
			videoLoader.clear();
		}
		videoLoader = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.error(tag, "onPause() enter: ");
		// Stops pending thumbnail loads while the screen is not visible.
		if (adapter != null) {
			adapter.cancelLoadTasks();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 10:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					initData();
				} else { //没有获取到权限则关闭页面
					finish();
				}
				break;
		}
	}

	@Override
	protected void onRestart() {
		Logger.error(tag, "onRestart() enter: ");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.error(tag, "onResume() enter: ");
		// Any pending refresh is replaced. The refresh is ignored until message 0 has created the
		// adapter, and afterwards it re-applies selectList after returning from the gallery.
		handler.removeMessages(MEDIA_RESUMED);
		handler.sendEmptyMessage(MEDIA_RESUMED);
		super.onResume();
	}

	/**
	 * Static, and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity alive. Once the activity is collected, messages are ignored.
	 */
	public static class ActivityHandler extends Handler {
		private WeakReference<AlbumActivity> activityRef;

		public ActivityHandler(AlbumActivity activity) {
			activityRef = new WeakReference<AlbumActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AlbumActivity activity = activityRef.get();
			if (activity != null) {
				if (msg.what == 0) {
					activity.adapter = new SelectPictureAdapter(activity,
							activity.dataList, activity.selectList,
							activity.showVideo, activity.showUploadDialog); //创建adapter,start
					Logger.debug("ywy", "" + activity.showVideo);
					activity.gridView.setAdapter(activity.adapter); //adapter加载
					activity.emptyText.setVisibility(View.VISIBLE);
					activity.gridView.setEmptyView(activity.emptyText);
					if (activity.loadingDialog != null) {
						activity.loadingDialog.dismiss();
					}

					activity.bindAdapterListener();
				} else if (msg.what == 1) {
					Intent intent = activity.getIntent();
					intent.putExtra("selectedBitmapPath", activity.selectList);
					activity.setResult(RESULT_OK, intent);
					if (activity.loadingDialog != null) {
						activity.loadingDialog.dismiss();
					}
					activity.finish();
				} else if (msg.what == MEDIA_RESUMED
						&& activity.adapter != null) {
					activity.adapter.setSelectedImages(activity.selectList);
					activity.adapter.notifyDataSetChanged();
					activity.bindAdapterListener();
				} else if (msg.what == SHOW_TOAST) {
					activity.showMessageDialog(activity.activityContext.getResources().getString(R.string.video_network_error));
				}
			}
		}
	}

	@Override
	public void setTitle(int titleId) {
		if (titleBar != null) {
			titleBar.setTitleText(titleId);
		} else {
			super.setTitle(titleId);
		}
	}

}
