/*
 * Shows a grid of one album's images or videos, lets the user pick up to ImageSelector's maximum,
 * and returns or forwards the picks. initView reads the launch intent, loads the folder by
 * position from ImageAlbumHelper or VideoAlbumHelper, and wires the SelectPictureAdapter
 * callbacks. Each check or uncheck edits selectedImages and rebroadcasts it under broadcastAction.
 * refreshSelection then rebuilds checkedImages from the items still flagged selected, and that
 * list drives the buttons. confirmSelection sends checkedImages to an upload screen, or sets the
 * result on the first activity in ImageSelector.activities and finishes them all, while onResume
 * posts a message through PhotoHandler that reloads the folder list.
 */
package com.telnero.ecard.framework.selectPicture;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.cards.activity.NewCardExtendsLoadingActivity;
import com.telnero.ecard.view.message.custom.LoadingDialog;
import com.telnero.ecard.view.scan.catchphoto.activity.UploadFunctionCardImageActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This class shows all the photos of a album.
 */

public class ShowAllPhotoActivity extends EventBusActivity {

	private SelectPictureAdapter photoAdapter;

	/**
	 * Items of the shown folder in grid order; onItemChecked indexes it by adapter position.
	 */
	public ArrayList<ImageItem> folderImages = new ArrayList<ImageItem>();
	/**
	 * The members of selectedImages whose selected flag is set, rebuilt by refreshSelection; this
	 * is the list that is previewed, counted and returned.
	 */
	private ArrayList<ImageItem> checkedImages = new ArrayList<ImageItem>();
	/**
	 * Working selection, first taken from the launch intent and replaced whenever a selection
	 * broadcast arrives.
	 */
	public ArrayList<ImageItem> selectedImages = new ArrayList<ImageItem>();

	private GridView gridView;
	/**
	 * The launch intent, reused to open GalleryActivity, so the extras this screen was started
	 * with travel along.
	 */
	private Intent intent;
	private Context context;
	private ProgressBar progressBar;
	private Button previewButton;
	private TextView sendButtonText;
	private ImageView sendImageView;

	/**
	 * One action string both sends selection updates and filters the registered receiver, so this
	 * activity also receives its own broadcasts.
	 */
	private String broadcastAction = "data.broadcast.action";
	private RelativeLayout sendLayout;
	private RelativeLayout bottomLayout;
	private ImageAlbumHelper photoSourceManager;
	private VideoAlbumHelper videoSourceManager;
	/**
	 * Index into getBuckets(false); it defaults to 1 when the extra is absent.
	 */
	private int folderPosition;
	private boolean showVideo;
	private boolean isScan;
	private boolean isAutomaticCapture;
	private String serverId;
	private int hadSort;
	private long cardId;

	/**
	 * Adopts a selection list sent by a broadcast with the matching action; if the extra is
	 * missing, the current selection stays as it is.
	 */
	BroadcastReceiver selectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(broadcastAction)) {
				ArrayList<ImageItem> selectedImages2 = (ArrayList<ImageItem>) intent
						.getSerializableExtra("selectedBitmapPath");
				if (selectedImages2 != null) {
					selectedImages = selectedImages2;
					photoAdapter.setSelectedImages(selectedImages);
					photoAdapter.notifyDataSetChanged();
					refreshSelection();
				}
			}
		}
	};

	public SimpleTitleBar titleBar;

	/**
	 * Static, with a weak reference, so queued messages do not hold the activity; handleMessage
	 * reads the activity's fields directly.
	 */
	public static class PhotoHandler extends Handler {

		private final WeakReference<ShowAllPhotoActivity> activityRef;

		public PhotoHandler(ShowAllPhotoActivity parent) {
			activityRef = new WeakReference<ShowAllPhotoActivity>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final ShowAllPhotoActivity activity = activityRef.get();
			// A message with what 1 sets RESULT_OK with the selection on the first tracked
			// activity, finishes every tracked activity and then empties the list.
			if (msg.what == 1) {
				Logger.error("ShowAllPhotoActivity", "finishWithData SelectedImage.size : "
						+ activity.selectedImages.size());

				if(activity.loadingDialog != null) {
					activity.loadingDialog.dismiss();
				}

				for (int i = 0; i < ImageSelector.activities.size(); i++) {
					if (i == 0) {// 第一个Activity设置返回值
						Intent intent = new Intent();
						intent.putExtra("selectedBitmapPath",
								activity.selectedImages);
						ImageSelector.activities.get(i).setResult(
								RESULT_OK, intent);
					}
					ImageSelector.activities.get(i).finish();
				}

				ImageSelector.activities.clear();
			} else if (msg.what == 2) {// sent from onResume() to reload the folder's items
				// Re-reads the folder from the helper and position that initView chose; the
				// adapter keeps checkedImages as its selection, and nothing happens if the adapter
				// was never built.
				if (activity.photoAdapter != null) {
					if (!activity.showVideo) {
						activity.folderImages = (ArrayList<ImageItem>) activity.photoSourceManager.getBuckets(false).get(activity.folderPosition).images;
						activity.photoAdapter.setSelectedImages(activity.checkedImages);
						activity.photoAdapter.notifyDataSetChanged();
					} else {
						activity.folderImages = (ArrayList<ImageItem>) activity.videoSourceManager
								.getBuckets(false).get(activity.folderPosition).images;
						activity.photoAdapter.setSelectedImages(activity.checkedImages);
						activity.photoAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private PhotoHandler handler = new PhotoHandler(this);

	private boolean displayOrigin = false;
	private TextView originSizeText;
	private CheckBox originCheckBox;
	/**
	 * Running total in bytes of the selected files while originals are shown; it holds -1 until it
	 * is set from the intent or recomputed.
	 */
	private long originSize = -1L;

	private LoadingDialog loadingDialog;

	private boolean isUploadDialog = false;


    /**
     * Marks the item and the folder entry at position as selected, appends the item, and adds its
     * file size to originSize when originals are shown; it always returns true.
     */
    private boolean addSelected(ImageItem item, int position) {
            sendLayout.setEnabled(true);
            if (displayOrigin) {
                File file = new File(item.getImagePath());
                originSize += file.length();
            }
            item.setIsSelected(true);
            folderImages.get(position).setIsSelected(true);
            selectedImages.add(item);

            return true;
    }

    /**
     * Subtracts the file size before searching, whether or not a match is found, then removes only
     * the first entry with a matching path and clears its flag. It returns whether an entry was
     * removed.
     */
    private boolean removeSelected(String path) {
        boolean ret = false;
        if (displayOrigin) {
            File file = new File(path);
            originSize -= file.length();
        }
        for (int i = 0; i < selectedImages.size(); i++) {
            if (selectedImages.get(i).getImagePath().equals(path)) {
                selectedImages.get(i).setIsSelected(false);
                selectedImages.remove(i);

                ret = true;
                break;
            }
        }

        return ret;
    }

	private void setupListeners(){
		photoAdapter.setOnItemSelectListener(new SelectPictureAdapter.OnItemSelectListener() {
			
			@Override
			public void onItemPreview(int position) {
				// In single-image mode a tap confirms that item at once. Otherwise the tapped
				// position, the selection, the folder index and size, and the origin flags are
				// added to the launch intent, and GalleryActivity opens.
				if (ImageSelector.getMaxCount() == 1 && !showVideo) {
					selectedImages.add(folderImages.get(position));
					checkedImages.add(folderImages.get(position));
					confirmSelection();
				} else {
					intent.putExtra("display_origin_pic", displayOrigin);
					if(displayOrigin) {
						intent.putExtra("display_origin_pic_checked", originCheckBox.isChecked());
						intent.putExtra("display_origin_pic_size", originSize);
					}
					intent.putExtra("position", position);
					intent.putExtra("selectedBitmapPath",checkedImages);
					intent.putExtra("displayBitmapPath",folderPosition);
					intent.putExtra("display_Bitmap_Path_list",folderImages.size());
					intent.putExtra("ShowVideo", showVideo);
					intent.putExtra("isPreViewButton", false);
					intent.putExtra("isScan",isScan);
					intent.putExtra("isAutomaticCapture",isAutomaticCapture);
					intent.setClass(ShowAllPhotoActivity.this, GalleryActivity.class);
					startActivity(intent);
				}
			}

			@Override
			public void onItemChecked(int position, boolean isChecked, CheckBox checkBox) {

				// In single mode every earlier pick is unflagged and dropped, and originSize is
				// reset to 0, before the new item is added below. A new check therefore replaces
				// the old one, and an uncheck leaves nothing selected.
				if(ImageSelector.maxCount == 1) {

					for(int i = 0; i < selectedImages.size(); i++) {
						selectedImages.get(i).setIsSelected(false);
					}

					selectedImages.clear();
					originSize = 0;
					photoAdapter.notifyDataSetChanged();
					photoAdapter.setSelectedImages(selectedImages);
				} else {
					// img_sel exceed selectLimit.
					if(isChecked && selectedImages.size() >= ImageSelector.maxCount && isChecked) {
						// The box is reverted and a toast is shown instead of adding; for example,
						// a tenth check with a maximum of 9.
						checkBox.setChecked(false);
						String msg;
						if (!showVideo) {
							msg = getResources().getString(R.string.only_choose_num);
						} else {
							msg = getResources().getString(R.string.ora_selectpic_video_num);
						}

						ToastUtils.showToast(context, msg);
						return;
					}
				}

				if (isChecked) {
					addSelected(folderImages.get(position), position);
				} else {
					// Removal is skipped in single mode because the list was already cleared
					// above.
					if(ImageSelector.maxCount != 1) {
						removeSelected(folderImages.get(position).getImagePath());
					}
				}

				photoAdapter.setSelectedImages(selectedImages);
				Logger.error("showallphoto: ", "sendBroadcast SelectedImage size:" + selectedImages.size());
				Intent broadcastIntent = new Intent(broadcastAction);
				// Setting the package keeps the broadcast inside this app; the receiver registered
				// in initView gets it too.
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtra("selectedBitmapPath", selectedImages);
				sendBroadcast(broadcastIntent);
				Logger.error("showallphoto: ", "sendBroadcast 2 SelectedImage size:" + selectedImages.size());

				refreshSelection();
				updateOriginSize();
			}
		});
		
		
		sendLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				sendButtonText.setClickable(false);

				Logger.error("ShowAllPhotoActivity", "onClick PublicWay.activityList.size:" + ImageSelector.activities.size());

				confirmSelection();
			}
		});
		previewButton.setOnClickListener(new PreviewClickListener());
	}

	/**
	 * Called after initView in onCreate; these values are read only by confirmSelection, which
	 * runs later on user actions.
	 */
	private void readIntentExtras() {
		serverId = getIntent().getStringExtra("serverId");
		hadSort = getIntent().getIntExtra("hadSort", 0);
		cardId = getIntent().getLongExtra("card_id", -1);
	}

	/**
	 * With checkedImages empty, only a toast is shown. Otherwise isAutomaticCapture takes priority
	 * over isUploadDialog: the first opens UploadFunctionCardImageActivity, the second opens
	 * NewCardExtendsLoadingActivity with the card extras. With neither flag set, the result goes
	 * back through the first tracked activity and every tracked activity is finished.
	 */
	private void confirmSelection() {
		if(checkedImages.size() <= 0) {
			// tips info.
			if (showVideo) {
				ToastUtils.showToast(this, R.string.select_one_audio);
			} else {
				ToastUtils.showToast(this, R.string.select_one_picture);
			}
			return;
		}

		if (isAutomaticCapture) {
			Intent upLoadCardIntent = new Intent(this, UploadFunctionCardImageActivity.class);
			upLoadCardIntent.putExtra("selectedBitmapPath", checkedImages);
			startActivity(upLoadCardIntent);
		} else {
			if (isUploadDialog ) {
				Intent intent = new Intent(this, NewCardExtendsLoadingActivity.class);
				intent.putExtra("serverId", serverId);
				intent.putExtra("hadSort", hadSort);
				intent.putExtra("card_id", cardId);
				intent.putExtra("selectedBitmapPath", checkedImages);
				intent.putExtra("isPhotos", true);
				startActivity(intent);
			} else {
				// callback to caller.
				for (int i = 0; i < ImageSelector.activities.size(); i++) {
					if (i == 0) {// 第一个Activity设置返回值
						Intent intent = new Intent();
						intent.putExtra("selectedBitmapPath", checkedImages);
						// send_origin_pic is added only when originals are shown, the box is
						// ticked and something is selected.
						if(displayOrigin && originCheckBox.isChecked() && selectedImages.size() > 0) {
							intent.putExtra("send_origin_pic", true);
						}
						ImageSelector.activities.get(i).setResult(RESULT_OK, intent);
					}
					ImageSelector.activities.get(i).finish();
				}

				ImageSelector.activities.clear();
			}
		}
	}

	protected void initTitleBar(int bg) {
		titleBar = (SimpleTitleBar)findViewById(R.id.title_bar);
		if(null != titleBar) {
			ActionBar actionBar = getActionBar();
			if(null != actionBar)
				actionBar.hide();

			int textColor = getResources().getColor(R.color.gallery_title_color);
			titleBar.setTitleTextColor(textColor);
			titleBar.setLeftTextColor(textColor);
			titleBar.setRightText1Color(textColor);
			titleBar.setRightText2Color(textColor);

			titleBar.setLeftImage(R.drawable.simple_title_bar_back_select);
			titleBar.setLeftClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		// Names longer than 8 characters keep their first 9 and gain "...", so a 12-character name
		// shows 9 characters followed by the dots.
		String folderName = intent.getStringExtra("folderName");
		if (folderName != null) {
			if (folderName.length() > 8)
				folderName = folderName.substring(0, 9) + "...";
			titleBar.setTitleText(folderName);
		}

		titleBar.setRightText1(this.getResources().getString((R.string.cancel_btn)));
		titleBar.setRight1ClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel closes the whole picker chain through ImageSelector.finishAll.
				ImageSelector.finishAll();
			}
		});
	}

	/**
	 * Rebuilds checkedImages, then enables preview and send and labels send with the count over
	 * the maximum; for example, 2 checked of 9 shows the ok text followed by "(2/9)". With none
	 * checked, both controls are disabled and greyed.
	 */
	public void refreshSelection() {
		checkedImages.clear();

		for (int i = 0; i < selectedImages.size(); i++) {
			if (selectedImages.get(i).isSelected()) {
				checkedImages.add(selectedImages.get(i));
			}
		}

		if(checkedImages.size() > 0) {
			previewButton.setEnabled(true);
			previewButton.setTextColor(getResources().getColor(R.color.white));
			sendLayout.setEnabled(true);
			sendButtonText.setText(getResources().getString(R.string.ok_text) + "("
					+ checkedImages.size() + "/" + ImageSelector.getMaxCount() + ")");
			sendButtonText.setTextColor(getResources().getColor(R.color.white));
		} else {
			previewButton.setEnabled(false);
			previewButton.setTextColor(getResources().getColor(R.color.gray));
			sendLayout.setEnabled(false);
			sendButtonText.setText(getResources().getString(R.string.ok_text) + getString(R.string.ora_selectpic_defaultnumber));
			sendButtonText.setTextColor(getResources().getColor(R.color.gray));
		}
	}

	protected void initView() {
		// Must be set before initTitleBar, which reads the folder name from this field.
		intent = getIntent();
		setContentView(R.layout.sns_plugin_camera_show_all_photo);

		int bg = getIntent().getIntExtra("selected_Bitmap_Title_Color",
				R.color.ora_selectpic_background_color);
		
		isScan = getIntent().getBooleanExtra("isScan",false);
		isAutomaticCapture = getIntent().getBooleanExtra("isAutomaticCapture",false);
		isUploadDialog = getIntent().getBooleanExtra("isShowUploadDialog",false);
		
		// Without this extra the screen loads videos, not images.
		showVideo = getIntent().getBooleanExtra("ShowVideo", true);
		initTitleBar(bg);
		// Registering here lets confirmSelection, PhotoHandler and finishAll close this screen;
		// onDestroy removes it again.
		ImageSelector.activities.add(this);

		context = this;
		previewButton = (Button)findViewById(R.id.showallphoto_preview);
		previewButton.setEnabled(false);

		sendButtonText = (TextView) findViewById(R.id.send_button);
		sendImageView = (ImageView) findViewById(R.id.send_imageview);
		if(isScan) {
			sendImageView.setImageDrawable(getResources().getDrawable(R.drawable.ora_selectpic_send_background_scan));
		} else {
			sendImageView.setImageDrawable(getResources().getDrawable(R.drawable.ora_selectpic_send_background));
		}
		bottomLayout = (RelativeLayout)findViewById(R.id.showallphoto_bottom_layout);
		// With a maximum of 1 the bottom bar is hidden, because a tap confirms directly; the
		// upload-dialog check at the end of initView shows it again.
		if(ImageSelector.getMaxCount() == 1) {
			bottomLayout.setVisibility(View.GONE); // hide bottom tool bar
		}
		sendLayout = (RelativeLayout) findViewById(R.id.send_relativelayout);
		sendLayout.setEnabled(false);
		folderPosition = intent.getIntExtra("folderposition", 1);
		Logger.debug("ShowAllPhotoActivity", "folderposition    "+intent.getIntExtra("folderposition", 1));
		if(!showVideo){
		    photoSourceManager = ImageAlbumHelper.getInstance();
		    photoSourceManager.init(this, showVideo);
			folderImages = (ArrayList<ImageItem>) photoSourceManager.getBuckets(false).get(folderPosition).images;
		}else{
	        videoSourceManager = VideoAlbumHelper.getInstance();
            videoSourceManager.init(this, showVideo);
			folderImages = (ArrayList<ImageItem>) videoSourceManager.getBuckets(false).get(folderPosition).images;
		}
		// Selection passed in by the caller; the adapter and refreshSelection start from it.
		selectedImages = (ArrayList<ImageItem>) intent.getSerializableExtra("selectedBitmapPath");
		IntentFilter filter = new IntentFilter(broadcastAction);
		// On API 33 and later, registration passes RECEIVER_NOT_EXPORTED.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(selectReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(selectReceiver, filter);
		}
		progressBar = (ProgressBar)findViewById(R.id.showallphoto_progressbar);
		progressBar.setVisibility(View.GONE);
		gridView = (GridView)findViewById(R.id.showallphoto_myGrid);
		photoAdapter = new SelectPictureAdapter(this, folderImages, selectedImages, showVideo, isUploadDialog);

		gridView.setAdapter(photoAdapter);

		displayOrigin = intent.getBooleanExtra("display_origin_pic", false);
		if(displayOrigin) {
			originCheckBox = (CheckBox)findViewById(R.id.origin);
			originCheckBox.setVisibility(View.VISIBLE);
			originSizeText = (TextView)findViewById(R.id.originsize);
			originSizeText.setVisibility(View.VISIBLE);
			boolean checked = intent.getBooleanExtra("display_origin_pic_checked", false);
			Logger.error("ShowAllPhotoActivity", "initView bChecked: " + checked);
			originCheckBox.setChecked(checked);
			originSize = intent.getLongExtra("display_origin_pic_size", -1);
			updateOriginSize();
		}

		setupListeners();

		refreshSelection();

		if(isUploadDialog == true) {
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Appends the total to the label in G, M or K with two decimals. For example, 3,145,728 bytes
	 * exceed 1 MiB: divided down and multiplied by 100 this gives 300, which is rounded and
	 * divided by 100 to show 3.0M, and 1,572,864 bytes show 1.5M. Below 1 MiB integer division is
	 * used, so 5,000 bytes show 4K, and zero or a negative total adds no number. The checkbox is
	 * enabled only while something is selected.
	 */
	protected void updateOriginSize() {
		Logger.error("ShowAllPhotoActivity", "onItemClick mDisplayOrigin: " + displayOrigin);
		if(displayOrigin) {
			String picSize = getString(R.string.originpic);
			if(selectedImages != null && selectedImages.size() > 0) {
				if(originSize > 1024 * 1024 * 1024) {
					picSize += " ( " + String.valueOf(
							Math.round((float)originSize/1024/1024/1024*100)/100f) + "G )";
				} else if(originSize > 1024 * 1024) {
					picSize += " ( " + String.valueOf(Math.round((float)originSize/1024/1024*100)/100f) + "M )";
				} else if(originSize > 0) {
					picSize += " ( " + String.valueOf(originSize/1024) + "K )";
				}
				originCheckBox.setEnabled(true);
			} else {
				originCheckBox.setEnabled(false);
			}
			Logger.error("ShowAllPhotoActivity", "onItemClick picSize: " + picSize);
			originSizeText.setText(picSize);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		// Runs after initView, so these fields are still unset while the view is built.
		readIntentExtras();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(selectReceiver);
		// Releases the bitmaps held by the grid's visible cells, found through their tags, before
		// this screen leaves ImageSelector.activities.
		int nCount = gridView.getChildCount();
		for (int i = 0; i < nCount; i++) {
			View childV = gridView.getChildAt(i);
			Object tag = childV.getTag();
			photoAdapter.recycleViewBitmap(tag);
		}
		ImageSelector.activities.remove(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen directly; false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the adapter's pending load tasks while the screen is not visible.
		photoAdapter.cancelLoadTasks();
	}

	@Override
	protected void onRestart() {
		// The selection may have changed through broadcasts while another screen was in front, so
		// the counts, the origin total and the grid are all refreshed. The origin total is
		// recomputed from each selected file's length.
		refreshSelection();

		if(displayOrigin) {
			originSize = 0;
			for(int i = 0; i < selectedImages.size(); i++) {
				File file = new File(selectedImages.get(i).getImagePath());
				originSize += file.length();
			}

			updateOriginSize();
		}

		photoAdapter.notifyDataSetChanged();
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Dropping a pending reload first keeps repeated resumes from queuing several; posting
		// defers the reload until after onResume returns.
		handler.removeMessages(2);
		handler.sendEmptyMessage(2);
		super.onResume();
	}

	/**
	 * Opens GalleryActivity showing only checkedImages, flagged as coming from the preview button;
	 * it does nothing while selectedImages is empty.
	 */
	private class PreviewClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if (selectedImages.size() > 0) {
				// Here the position is passed as the string "2", while onItemPreview passes an
				// int.
				intent.putExtra("position", "2");
				intent.setClass(ShowAllPhotoActivity.this, GalleryActivity.class);
				intent.putExtra("selectedBitmapPath", checkedImages);
				intent.putExtra("count_pic_checked",checkedImages);
				intent.putExtra("isPreViewButton", true);
				Logger.debug("preview", "Preview:"+selectedImages+"---"+selectedImages);
				intent.putExtra("display_Bitmap_Path_list",checkedImages.size());
				intent.putExtra("isScan",isScan);
				intent.putExtra("isAutomaticCapture",isAutomaticCapture);
				startActivity(intent);
			}
		}
		
	}

}
