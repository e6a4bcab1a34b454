/*
 * Shows a full-screen pager over album images or videos, or over items already chosen, and lets
 * the user tick them up to ImageSelector.maxCount and hand them on. initIntentData reads the
 * launch extras and picks the list to page through: imageList comes from an album helper folder,
 * and selectedImages is used in preview mode. initViews then wires the buttons, the title bar, the
 * pager and a broadcast receiver. Selection lives both in each ImageItem's selected flag and in
 * selectedImages, and updateOkButton rebuilds selectedList from the flags. selectedList is what
 * goes out in broadcasts, the result intent or the next screen, and finishWithResults closes every
 * activity registered in ImageSelector.activities.
 */
package com.telnero.ecard.framework.selectPicture;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.videocompressor.MediaController;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.cards.activity.NewCardExtendsLoadingActivity;
import com.telnero.ecard.view.scan.catchphoto.activity.UploadFunctionCardImageActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * The many mode flags below come from the launch intent and are set once, so every click handler
 * branches on the same values for the activity's whole life.
 */
public class GalleryActivity extends EventBusActivity {

    public SimpleTitleBar titleBar;
    /**
     * This reference can be swapped for another list, either from the launch intent or from a
     * received broadcast, so code must not keep the old list reference across those points.
     */
    public ArrayList<ImageItem> selectedImages = new ArrayList<ImageItem>();// 选中的图片
    /**
     * Holds the album items paged through when not previewing. It is null when the album helper
     * reports no folders.
     */
    public ArrayList<ImageItem> imageList = new ArrayList<ImageItem>();// 传入的图片路径集合
    /**
     * A derived list of the items in selectedImages whose flag is set, rebuilt from scratch by
     * updateOkButton. In mode 1 sendSelected also appends the current album item to it.
     */
    public ArrayList<ImageItem> selectedList = new ArrayList<ImageItem>();
    private TextView cancelButton;
    private TextView sendButton;
    private ImageView videoPlayButton;
    private ViewPagerFixed viewPager;
    private ImagePagerAdapter imagePagerAdapter;
    private TextView checkBox;
    private View bottomLayout;
    private LinearLayout bottomBar;
    /**
     * Indexes whichever list the pager shows, imageList or selectedImages, and is kept equal to
     * the visible page by pageChangeListener.
     */
    private int currentPosition = 0;
    private ArrayList<View> views = null;
    /**
     * Index of the album folder to show; -1 means all images or all videos instead of one folder.
     */
    private int folderPosition;
    private ArrayList<ImageItem> presetImages;
    private ArrayList<ImageItem> intentSelectedImages;
    private boolean showVideo;
    private boolean isRecord;
    private boolean isMessage;
    private boolean isAutomaticCapture;
    private boolean isQrScan;
    /**
     * The same action string is used to send and to receive, and outgoing broadcasts are limited
     * to this app's package with setPackage.
     */
    private String broadcastAction = "data.broadcast.action";
    /**
     * Another GalleryActivity in the app can push its selection here. On receipt the whole list
     * reference is replaced, not merged.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(broadcastAction)) {
                selectedImages = (ArrayList<ImageItem>) intent.getSerializableExtra("selectedBitmapPath");
            }
        }
    };
    /**
     * When true, sending with nothing ticked is allowed outside mode 1 instead of showing a toast.
     */
    private boolean canSelectNoPic = false;
    /**
     * Byte total of the selected files. updateOriginalSize fills it once, only while it is still
     * zero and the check box is hidden.
     */
    private long totalFileSize = 0;
    /**
     * When false, updateCheckBox leaves the check box drawable alone and updateOriginalSize sums
     * file sizes.
     */
    private boolean displayCheckBox = true;
    /**
     * Switches every position lookup from imageList to selectedImages, and skips album loading.
     */
    private boolean isPreview = false;
    /**
     * Path opened by the video play button; the page listener refreshes it in video mode, outside
     * record mode.
     */
    private String currentImagePath;
    private Long videoTime;
    private boolean pendingFlag = false;
    private MediaController mediaController;
    private ImageAlbumHelper imageAlbumHelper = null;
    private VideoAlbumHelper videoAlbumHelper = null;
    private Context context;//获取跳转上下文
    private String serverId;///电子名片id
    /**
     * When true, sending goes on to NewCardExtendsLoadingActivity with the card ids instead of
     * returning a result.
     */
    private boolean isShowUploadDialog=false;//是否为上传进入相册
    private long cardId;
    private int hadSort;
    private int totalCount = 0;
    /**
     * Receives the launch extras that onSaveInstanceState stored under "intent_value".
     */
    private Bundle savedBundle; // 保存的Bundle值用于恢复Activity的状态

    /**
     * The window flag must be set and the content view inflated before initViews looks up views.
     * initIntentData must run before initViews, because the views read the lists and flags it
     * sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 1 hides the status bar unless ImageSelector.fullScreen is already set.
        if (ImageSelector.getMode() == 1 && !ImageSelector.fullScreen) {
            // 全屏显示，隐藏状态栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        setContentView(R.layout.sns_plugin_camera_gallery);
        initIntentData();
        initViews();

    }

    /**
     * Undoes what setup did: the receiver registered in initViews and the registration in
     * ImageSelector.activities. It then frees the bitmaps held in page tags.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        ImageSelector.activities.remove(this);
        selectedImages.clear();
        imagePagerAdapter.recycleBitmaps();
        super.onDestroy();
    }


    /**
     * Registering in ImageSelector.activities is what lets finishWithResults, here or in another
     * gallery screen, close this one.
     */
    private void initIntentData() {
        context = this;
        ImageSelector.activities.add(this);
        isPreview = getIntent().getBooleanExtra("isPreViewButton", false);
        currentPosition = getIntent().getIntExtra("position", 0);
        showVideo = getIntent().getBooleanExtra("ShowVideo", false);
        if (showVideo) {
            videoTime = getIntent().getLongExtra("videoTime", 0);
        }
        //extend的id
        serverId = getIntent().getStringExtra("serverId");
        hadSort=getIntent().getIntExtra("hadSort",0);
        cardId = getIntent().getLongExtra("card_id", -1);
        //是否为上传进入相册
        isShowUploadDialog = getIntent().getBooleanExtra("isShowUploadDialog", false);
        //是否为信息详情界面添加附件
        isMessage = getIntent().getBooleanExtra("isMessage", false);
        isRecord = getIntent().getBooleanExtra("isRecord", false);
        isAutomaticCapture = getIntent().getBooleanExtra("isAutomaticCapture", false);
        isQrScan = getIntent().getBooleanExtra("qrscan", false);
        intentSelectedImages = (ArrayList<ImageItem>) getIntent().getSerializableExtra("selectedBitmapPath");
        // The extra is unboxed straight from its Integer, so the launcher must supply it; the
        // value is only logged.
        totalCount = (Integer) getIntent().getSerializableExtra("display_Bitmap_Path_list");
        Logger.debug("GalleryActivity", "the total size is " + totalCount);

        Logger.debug("GalleryActivity", "getIntentData:isPreViewButton:" + isPreview + ",--mLocation:"
                + currentPosition + ",--mShowVideo:" + showVideo + ",--folderPosition:" + folderPosition);

        // Album loading happens only outside preview; preview pages through selectedImages
        // instead.
        if (!isPreview) {
            folderPosition = getIntent().getIntExtra("displayBitmapPath", -1);
            if (presetImages == null) {
                imageAlbumHelper = ImageAlbumHelper.getInstance();
                imageAlbumHelper.init(this, false);

                videoAlbumHelper = VideoAlbumHelper.getInstance();
                videoAlbumHelper.init(this, true);
            }
            if (presetImages != null) {
                imageList = presetImages;
            } else if (folderPosition == -1) {
                if (!showVideo && imageAlbumHelper != null) {
                    imageList = imageAlbumHelper.getImages(false);
                } else if (showVideo && videoAlbumHelper != null) {
                    imageList = videoAlbumHelper.getVideos(false);
                }
            } else {
                // A chosen folder index is clamped to the last folder: with 3 folders and
                // folderPosition 5 it becomes 2. With no folders at all, imageList is set to null.
                if (!showVideo && imageAlbumHelper != null) {
                    int length = imageAlbumHelper.getBuckets(false).size();
                    if (length == 0) {
                        imageList = null;
                    } else if (length <= folderPosition) {
                        folderPosition = length - 1;
                        imageList = (ArrayList<ImageItem>) imageAlbumHelper.getBuckets(false)
                                .get(folderPosition).images;
                    } else {
                        imageList = (ArrayList<ImageItem>) imageAlbumHelper.getBuckets(false)
                                .get(folderPosition).images;
                    }
                } else if (showVideo && videoAlbumHelper != null) {
                    int length = videoAlbumHelper.getBuckets(false).size();
                    if (length == 0) {
                        imageList = null;
                    } else if (length <= folderPosition) {
                        folderPosition = length - 1;
                        imageList = (ArrayList<ImageItem>) videoAlbumHelper.getBuckets(false).
                                get(folderPosition).images;
                    } else {
                        imageList = (ArrayList<ImageItem>) videoAlbumHelper.getBuckets(false).
                                get(folderPosition).images;
                    }
                }
            }
            canSelectNoPic = getIntent().getBooleanExtra("can_select_no_pic", false);
        }
        // A selection passed in the intent replaces the current one, so preview and album pages
        // start with those items ticked.
        if (intentSelectedImages != null) {
            selectedImages.clear();
            selectedImages = intentSelectedImages;
            for (int i = 0; i < selectedImages.size(); i++)
                Logger.error("GalleryActivity", "mSelectedImage.get(i).isSelected()" + selectedImages.get(i).isSelected());
        }

        displayCheckBox = getIntent().getBooleanExtra("display_check_box_to_disable", true);


    }

    /**
     * 初始化viewPager
     */
    private void initViewPager() {
        // The listener is attached before the adapter, and setCurrentItem comes last so that the
        // pager opens on the requested position.
        viewPager = (ViewPagerFixed) findViewById(R.id.gallery01);
        viewPager.setOnPageChangeListener(pageChangeListener);
        if (!isPreview) {
            imagePagerAdapter = new ImagePagerAdapter(imageList, showVideo);
        } else {
            imagePagerAdapter = new ImagePagerAdapter(selectedImages, showVideo);
        }
        viewPager.setAdapter(imagePagerAdapter);
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.ui_10_dip));
        viewPager.setCurrentItem(currentPosition);
    }

    /**
     * In preview the path comes from the first selected item; otherwise it comes from the album
     * item at the starting position. The chosen list must not be empty.
     */
    private void initVideoPlay() {
        if (isPreview) {
            currentImagePath = selectedImages.get(0).getImagePath();
        } else {
            currentImagePath = imageList.get(currentPosition).getImagePath();
        }

        if (showVideo) {
            videoPlayButton.setVisibility(View.VISIBLE);
            videoPlayButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(currentImagePath)) {
                        String videoUri = "file://" + currentImagePath;
                        Logger.debug("GalleryActivity", "videoUri   " + currentImagePath);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(videoUri), "video/mp4");
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * In record mode the box always shows the disabled drawable; otherwise it mirrors isSelected
     * for the current page. When displayCheckBox is false nothing changes.
     */
    private void updateCheckBox() {
        Logger.debug("GalleryActivity", "getImageIsSelect:mDisplayCheckBox:" + displayCheckBox);
        if (displayCheckBox) {
            Logger.debug("GalleryActivity", "getImageIsSelect:bImageSelected(mLocation):" + isSelected(currentPosition));
            Logger.debug("GalleryActivity", "getImageIsSelect:mLocation:" + currentPosition);
            if (isRecord) {
                checkBox.setBackgroundResource(R.drawable.ic_news_empty_disable);
            } else {
                if (isSelected(currentPosition)) {
                    checkBox.setBackgroundResource(R.drawable.checkbox_sel);
                } else {
                    checkBox.setBackgroundResource(R.drawable.checkbox_nor);
                }
            }
        }
    }

    /**
     * 返回选中的图片
     */
    private void sendSelected() {
        Logger.debug("GalleryActivity", "send   1");
        if (ImageSelector.getMode() == 1) {
            if (!isMessage) {
                selectedList.add(imageList.get(currentPosition));
            }
        } else {
            Logger.debug("GalleryActivity", "send   2");
            if (selectedImages.size() <= 0 && !canSelectNoPic) {
                if (showVideo) {
                    ToastUtils.showToast(GalleryActivity.this, R.string.select_one_audio);
                } else {
                    ToastUtils.showToast(GalleryActivity.this, R.string.select_one_picture);
                }
                return;
            }
        }

        // The two forwarding routes start the next screen without finishing this one. Only the
        // last branch returns a result and closes the gallery chain.
        if (isAutomaticCapture) {
            Intent intent = new Intent(GalleryActivity.this, UploadFunctionCardImageActivity.class);
            intent.putExtra("selectedBitmapPath", (Serializable) selectedList);
            startActivity(intent);
        } else {
            if(isShowUploadDialog){
                Intent intent = new Intent(GalleryActivity.this, NewCardExtendsLoadingActivity.class);
                //电子名片id
                intent.putExtra("serverId",serverId);
                intent.putExtra("hadSort",hadSort);
                intent.putExtra("card_id",cardId);
                intent.putExtra("selectedBitmapPath", (Serializable) selectedList);
                intent.putExtra("isPhotos",true);
                startActivity(intent);
            }else{
                finishWithResults();
            }
        }
    }

    /**
     * 结束相册操作并把选中的图片返回
     */
    private void finishWithResults() {
        // The size is read before the loop because the loop finishes every activity. Only the
        // first registered activity gets the result, RESULT_OK. Every registered
        // activity is finished and the list is emptied.
        int size = ImageSelector.activities.size();
        for (int i = 0; i < size; i++) {
            Logger.debug("GalleryActivity", "send   5" + "  " + ImageSelector.activities.size());
            if (i == 0) {
                Intent intent = new Intent();
                // The selection travels twice: as Gson JSON under "OraShowAlbum" and as a
                // serializable list under "selectedBitmapPath".
                String json = new Gson().toJson(selectedList);
                Logger.error("XXX", json);
                intent.putExtra("OraShowAlbum", json);
                intent.putExtra("selectedBitmapPath", (Serializable) selectedList);


                // The flag is set when any item remains in selectedImages, even if none of them
                // has its selected flag set.
                if (selectedImages.size() > 0) {
                    intent.putExtra("send_origin_pic", true);
                }

                // The compressor's target size is reported, then reset to 640x480 so that the next
                // run starts from those values.
                if (mediaController != null) {
                    intent.putExtra("width", mediaController.targetWidth);
                    mediaController.targetWidth = 640;
                    intent.putExtra("height", mediaController.targetHeight);
                    mediaController.targetHeight = 480;
                }

                ImageSelector.activities.get(i).setResult(RESULT_OK, intent);
            }
            ImageSelector.activities.get(i).finish();
        }
        ImageSelector.activities.clear();
    }


    /**
     * 选中图片的时候让返回和确定按钮可用、并将图片加入到已选中的图片列表中
     *
     * @param item 选中的图片
     */
    protected void selectItem(ImageItem item) {
        sendButton.setEnabled(true);
        if (isPreview) {
            item.setIsSelected(true);
        } else {
            item.setIsSelected(true);
            selectedImages.add(item);
        }
    }

    /**
     * 初始化头部按钮
     */
    public void initTitleBar(int n) {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        if (null != titleBar) {
            // 通过api隐藏actionbar
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            if (!isPreview) {
                // imageList must be non-null here, or size() fails when no album folder exists.
                titleBar.setTitleText(currentPosition + 1 + "/" + imageList.size());
            } else {
                titleBar.setTitleText(R.string.ora_selectpic_title);
            }
            int color = getResources().getColor(R.color.gallery_title_color);
            titleBar.setTitleTextColor(color);
            titleBar.setLeftTextColor(color);
            titleBar.setRightText1Color(color);
            titleBar.setRightText2Color(color);
            // Leaving by the title's back button broadcasts the current selectedList to any other
            // gallery screen. In record mode it also returns results to the whole chain.
            titleBar.setLeftClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(broadcastAction);
                    intent.setPackage(getPackageName());
                    intent.putExtra("selectedBitmapPath", (Serializable) selectedList);
                    sendBroadcast(intent);
                    if (isRecord) {
                        finishWithResults();
                    }
                    finish();
                }
            });
        }
        updateCheckBox();
        // Record mode pages through the chosen items, seeds selectedList from the ones flagged,
        // and makes the right button delete the current item.
        if (isRecord) {
            for (int i = 0; i < selectedImages.size(); i++) {
                if (selectedImages.get(i).isSelected()) {
                    selectedList.add(selectedImages.get(i));
                }
            }
            titleBar.setTitleText(currentPosition + 1 + "/" + selectedImages.size());
            checkBox.setBackgroundResource(R.drawable.ic_news_empty_pressed);
            titleBar.setRight1ClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (DimenUtil.isFastClick(v)) {
                        return;
                    }

                    Logger.debug("GalleryActivity", "mSelectedImage.size()   " + selectedImages.size());

                    Logger.debug("GalleryActivity", "mLocation   " + currentPosition);

                    // Clears the flag, then drops the item by index. A new adapter is needed
                    // because ImagePagerAdapter fixes its count when it is built.
                    unselectItem(currentPosition);

                    selectedImages.remove(currentPosition);

                    imagePagerAdapter = new ImagePagerAdapter(selectedImages, showVideo);
                    viewPager.setAdapter(imagePagerAdapter);

                    updateOkButton();
                    //修改计数
                    if (selectedImages.size() > 0 && currentPosition > 1) {
                        titleBar.setTitleText(currentPosition + 1 + "/" + selectedImages.size());
                    } else if (selectedImages.size() > 0) {
                        titleBar.setTitleText("1/" + selectedImages.size());
                    } else if (selectedImages.size() == 0) {
                        titleBar.setTitleText("0" + "/" + selectedImages.size());
                    }
                    // Steps back one page, clamped at 0. With one item left it jumps to 0, and
                    // with none left it returns the result and closes.
                    if (selectedImages.size() > 1) {
                        currentPosition = Math.max(currentPosition - 1, 0);
                        viewPager.setCurrentItem(currentPosition);
                    } else if (selectedImages.size() == 1) {
                        currentPosition = 0;
                        viewPager.setCurrentItem(0);
                    } else if (selectedImages.size() == 0) {
                        finishWithResults();
                        finish();
                        return;
                    }
                }
            });
        } else {
            // With maxCount 1 a new tap replaces the earlier choice by clearing every flag first.
            // Otherwise, ticking a new item when selectedList is already at maxCount shows a toast
            // and stops.
            titleBar.setRight1ClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.debug("GalleryActivity", "onClick PublicWay.num : " + ImageSelector.maxCount
                            + " ,mLocation : " + currentPosition + " , mIsSelectedImage : " + selectedList);
                    if (ImageSelector.maxCount == 1) {
                        for (int i = 0; i < selectedImages.size(); i++) {
                            ImageItem item = selectedImages.get(i);
                            item.setIsSelected(false);
                        }
                        selectedImages.clear();
                    } else if (!isSelected(currentPosition) && selectedList.size() >= ImageSelector.maxCount) {
                        if (showVideo) {
                            ToastUtils.showToast(context, R.string.ora_selectpic_video_num);
                        } else {
                            ToastUtils.showToast(context, R.string.only_choose_num);
                        }
                        return;
                    }

                    if (isSelected(currentPosition)) {
                        titleBar.setRightImage1(R.drawable.checkbox_nor);
                        unselectItem(currentPosition);
                    } else {
                        if (showVideo) {
                            String videosize;
                            if (isPreview) {
                                videosize = selectedImages.get(currentPosition).getVideosize();
                            } else {
                                videosize = imageList.get(currentPosition).getVideosize();
                            }
                            // A blank size parses as 0. When the value divided by 1000 exceeds 60,
                            // for example 61000 giving 61, a warning dialog appears, but the item
                            // is still selected.
                            Long videoSize = Long.parseLong(StringUtils2.isBlank(videosize) ? "0"
                                    : videosize);
                            if (videoSize / 1000 > 60) {
                                showWarningDialog(getResources().getString(R.string.cards_video_compressor_max));
                            }
                        }
                        titleBar.setRightImage1(R.drawable.checkbox_sel);
                        if (isPreview) {
                            selectItem(selectedImages.get(currentPosition));
                        } else {
                            selectItem(imageList.get(currentPosition));
                        }
                    }
                    updateOkButton();
                    updateOriginalSize();
                }
            });
        }

        // In mode 1 the title bar is visible only in the upload-dialog flow.
        if (ImageSelector.getMode() == 1) {
            if (isShowUploadDialog) {
                titleBar.setVisibility(View.VISIBLE);
            } else {
                titleBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In preview only the flag is cleared, and updateOkButton later leaves the item out of
     * selectedList. In album mode the item is matched by path, both copies are unflagged, and the
     * match is removed from selectedImages.
     */
    protected void unselectItem(int location) {
        if (isPreview) {
            selectedImages.get(location).setIsSelected(false);
        } else {
            for (int i = 0; i < selectedImages.size(); i++) {
                if (selectedImages.get(i).getImagePath().equals(imageList.get(location).getImagePath())) {
                    imageList.get(location).setIsSelected(false);
                    selectedImages.get(i).setIsSelected(false);
                    selectedImages.remove(i);
                }
            }
        }


    }

    /**
     * Outside preview this also writes: an album item whose path matches any selected item gets
     * its flag set to true before the flag is read. This keeps album items in step with a
     * selection passed in. It never sets a flag to false.
     */
    protected boolean isSelected(int position) {
        boolean selected;
        if (!isPreview) {
            for (int i = 0; i < selectedImages.size(); i++) {
                if (imageList.get(position).getImagePath().equals(selectedImages.get(i).getImagePath())) {
                    imageList.get(position).setIsSelected(true);
                }
            }
            selected = imageList.get(position).isSelected();
        } else {
            selected = selectedImages.get(position).isSelected();
        }
        return selected;
    }

    /**
     * 初始化控件和相关数据
     */
    public void initViews() {
        // Outside mode 1 the send button stays disabled until updateOkButton sees at least one
        // ticked item.
        sendButton = (TextView) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new SendClickListener());
        cancelButton = (TextView) findViewById(R.id.cancel_radio_gallery);
        if (ImageSelector.getMode() == 1) {
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
        cancelButton.setOnClickListener(new CancelClickListener());
        videoPlayButton = (ImageView) findViewById(R.id.ora_selectpic_video_play);
        bottomLayout = findViewById(R.id.bottom_layout);
        checkBox = (TextView) findViewById(R.id.bottom_layout_check);
        checkBox.setOnClickListener(new CheckClickListener());
        // In mode 1 the bottom check box is visible only in the upload-dialog flow; other modes
        // always show it.
        if (ImageSelector.getMode() == 1) {
            if (isShowUploadDialog) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
        } else {
            checkBox.setVisibility(View.VISIBLE);
        }
        // The title bar is set up before the pager because its counter and click handlers read
        // imageList and currentPosition directly.
        initTitleBar(R.color.ora_selectpic_background_color);

        updateOkButton();
        initViewPager();
        initVideoPlay();
        IntentFilter filter = new IntentFilter(broadcastAction);
        // On API 33 and later the export flag is passed explicitly; RECEIVER_NOT_EXPORTED accepts
        // broadcasts only from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        updateOriginalSize();
    }

    /**
     * Builds a size label from totalFileSize. Above 1 GiB it uses G with two decimals, above 1 MiB
     * it uses M, for example 2,000,000 bytes rounds 190.7 to 191 and gives 1.91M, and otherwise K
     * by integer division, so 512,000 bytes gives 500K.
     */
    protected void updateOriginalSize() {
        if (!displayCheckBox && totalFileSize <= 0 && selectedImages != null && selectedImages.size() > 0) {
            for (int i = 0; i < selectedImages.size(); i++) {
                File file = new File(selectedImages.get(i).getImagePath());
                totalFileSize += file == null ? 0 : file.length();
            }
        }
        String size = "";
        size = getString(R.string.originpic);
        if (selectedImages != null && selectedImages.size() > 0) {
            if (totalFileSize > (1024 * 1024 * 1024)) {
                size += " ( " + Math.round(totalFileSize / 1024f / 1024f / 1024f * 100) / 100f + "G"
                        + " )";
            } else if (totalFileSize > (1024 * 1024)) {
                size += " ( " + Math.round(totalFileSize / 1024f / 1024f * 100) / 100f + "M"
                        + " )";
            } else if (totalFileSize > 0) {
                size += " ( " + totalFileSize / 1024 + "K"
                        + " )";
            }
        }
        // 计算出的大小文字目前没有控件显示
    }

    /**
     * 根据选中的图片更新确定按钮的文字、颜色和可用状态
     */
    public void updateOkButton() {
        // Record mode hides the send button, because leaving the screen is what returns the list
        // there.
        if (isRecord) {
            sendButton.setVisibility(View.GONE);
        }
        // selectedList is rebuilt here on each call, so any entries appended elsewhere are dropped
        // in favour of the flagged items of selectedImages.
        selectedList.clear();
        for (int i = 0; i < selectedImages.size(); i++) {
            if (selectedImages.get(i).isSelected()) {
                selectedList.add(selectedImages.get(i));
            }
        }
        Logger.error("GalleryActivity", "isShowOkBt mIsSelectedImage.size : " + selectedList.size() + ", mLocation : " + currentPosition + ", isRecord : " + isRecord + " ,mShowVideo : " + showVideo);
        // In mode 1 the label's count and colour depend on the upload-dialog flow and on preview.
        // The denominator printed is ImageSelector.getMode(), not maxCount.
        if (ImageSelector.getMode() == 1) {
            if (isShowUploadDialog) {
                if (!isPreview) {
                    sendButton.setText(getResources().getString(R.string.ok_text) + "("
                            + selectedList.size() + ")");
                    sendButton.setTextColor(getResources().getColor(R.color.gray));
                } else {
                    sendButton.setText(getResources().getString(R.string.ok_text) + "("
                            + selectedList.size() + "/" + ImageSelector.getMode() + ")");
                    sendButton.setTextColor(getResources().getColor(R.color.white));
                }
            } else {
                sendButton.setText(getResources().getString(R.string.ok_text));
                if (showVideo) {
                    sendButton.setTextColor(getResources().getColor(R.color.white));
                } else {
                    sendButton.setTextColor(getResources().getColor(R.color.gray));
                }
            }
        } else {
            // Other modes enable the button only while something is ticked and show the count; an
            // empty selection gets the default-number suffix and gray text.
            if (selectedList.size() > 0) {
                sendButton.setEnabled(true);
                if (!isPreview) {
                    sendButton.setText(getResources().getString(R.string.ok_text) + "("
                            + selectedList.size() + "/" + ImageSelector.getMode() + ")");
                } else {
                    sendButton.setText(getResources().getString(R.string.ok_text) + "("
                            + selectedList.size() + "/" + ImageSelector.getMode() + ")");
                }
                sendButton.setTextColor(getResources().getColor(R.color.white));
            } else {
                sendButton.setEnabled(false);
                sendButton.setText(getResources().getString(R.string.ok_text)
                        + getString(R.string.ora_selectpic_defaultnumber));
                sendButton.setTextColor(getResources().getColor(R.color.gray));
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (bottomBar == null || bottomBar.getVisibility() != View.VISIBLE) {
            Intent intent = new Intent(broadcastAction);
            intent.setPackage(getPackageName());
            intent.putExtra("selectedBitmapPath", (Serializable) selectedList);
            sendBroadcast(intent);
            if (isRecord) {
                finishWithResults();
            }
            Logger.debug("GalleryActivity", "sendPicData()    " + "onKeyDown");
            finish();
            return;
        }
    }

    /**
     * 恢复保存的数据
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Keeps the launch extras saved earlier; onCreate has already read getIntent() by the time
        // this runs.
        Logger.error("GalleryActivity", "onRestoreInstanceState");
        savedBundle = savedInstanceState.getBundle("intent_value");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.error("GalleryActivity", "onSaveInstanceState");
        // Stores the launch extras under "intent_value" so that a restored instance can get them
        // back.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras(); // 获取intent对象携带的Bundle
        outState.putBundle("intent_value", bundle);
        super.onSaveInstanceState(outState);
    }

    /**
     * 页面切换时更新标题、确定按钮和选择状态
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int arg0) {
            currentPosition = arg0;
            Logger.debug("GalleryActivity", "onPageSelected   arg0  :" + arg0 + ", mLocation : "
                    + currentPosition + " ,isRecord : " + isRecord + " , isPreViewButton : " + isPreview);
            if (!isPreview) {
                titleBar.setTitleText((currentPosition + 1) + "/" + imageList.size());
            } else {
                titleBar.setTitleText(R.string.ora_selectpic_title);
                // Preview shows "(0)" when nothing is ticked, or otherwise the count over
                // ImageSelector.getMode().
                if (selectedList == null || selectedList.size() == 0) {
                    sendButton.setText(getResources().getString(R.string.ok_text) + "(0)");
                } else {
                    sendButton.setText(getResources().getString(R.string.ok_text) + "("
                            + selectedList.size() + "/" + ImageSelector.getMode() + ")");
                }
            }
            // In record mode the counter runs over selectedImages; with none left it reads "0/0".
            // notifyDataSetChanged rebuilds every page, because getItemPosition returns
            // POSITION_NONE.
            if (isRecord) {
                if (selectedImages.size() > 0) {
                    titleBar.setTitleText(currentPosition + 1 + "/" + selectedImages.size());
                } else {
                    titleBar.setTitleText(currentPosition + "/" + selectedImages.size());
                }
                viewPager.setCurrentItem(currentPosition);
                imagePagerAdapter.notifyDataSetChanged();
            } else {
                updateCheckBox();
                if (showVideo) {
                    // Keeps the play button on the video now shown.
                    currentImagePath = (isPreview ? selectedImages : imageList).get(arg0).getImagePath();
                }
            }

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            Logger.debug("GalleryActivity", "onPageScrolled   arg0  arg2   " + arg0 + "---" + arg2);

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * 显示最大选取视频时间，超出进行提示
     */
    private void showWarningDialog(String str) {
        OraDialog.Builder dialogBuilder = new OraDialog.Builder(context);
        View dialogView = View.inflate(context, R.layout.message_del_dialog_default, null);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.image_out);
        imageView.setImageResource(R.drawable.ic_me_alert_warning);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.dialog_message);
        dialogBuilder.setCustomView(dialogView);
        dialogMessage.setText(str);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        final OraDialog oraDialog = dialogBuilder.create(true);
        oraDialog.show();
    }


    /**
     * 监听返回按钮 listening return button
     */
    private class CancelClickListener implements OnClickListener {
        // 执行返回
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(broadcastAction);
            intent.setPackage(getPackageName());
            intent.putExtra("selectedBitmapPath", (Serializable) selectedList);
            sendBroadcast(intent);
            if (isRecord) {
                finishWithResults();
            }
            finish();
        }

    }

    /**
     * 监听发送按钮 listening send button
     */
    private class SendClickListener implements OnClickListener {
        /**
         * Images go through the selection rules in sendSelected. A video is forwarded directly as
         * the item on the current page, whether or not it is ticked.
         */
        @Override
        public void onClick(View v) {
            Logger.debug("GalleryActivity", "send");
            if (!showVideo) {
                sendSelected();
            } else {
                Intent intent = new Intent(GalleryActivity.this, NewCardExtendsLoadingActivity.class);
                intent.putExtra("ImageItem", (isPreview ? selectedImages : imageList).get(currentPosition));
                intent.putExtra("card_id", cardId);
                intent.putExtra("serverId", serverId);
                intent.putExtra("hadSort",hadSort);
                intent.putExtra("isVideo", true);
                startActivity(intent);
            }
        }
    }

    /**
     * 监听选择 listening select
     */
    private class CheckClickListener implements OnClickListener {
        /**
         * In record mode this check box deletes the current item, the same as the title bar's
         * right button. Otherwise it toggles the current item under the maxCount rules.
         */
        @Override
        public void onClick(View v) {
            Logger.debug("GalleryActivity", "onClick isRecord : " + isRecord);
            if (isRecord) {
                if (DimenUtil.isFastClick(v)) {
                    return;
                }

                Logger.debug("GalleryActivity", "mSelectedImage.size()   " + selectedImages.size());

                Logger.debug("GalleryActivity", "mLocation   " + currentPosition);

                unselectItem(currentPosition);

                selectedImages.remove(currentPosition);

                imagePagerAdapter = new ImagePagerAdapter(selectedImages, showVideo);
                viewPager.setAdapter(imagePagerAdapter);

                updateOkButton();
                //修改计数
                if (selectedImages.size() > 0 && currentPosition > 1) {
                    titleBar.setTitleText(currentPosition + 1 + "/" + selectedImages.size());
                } else if (selectedImages.size() > 0) {
                    titleBar.setTitleText("1" + "/" + selectedImages.size());
                } else if (selectedImages.size() == 0) {
                    titleBar.setTitleText("0" + "/" + selectedImages.size());
                }
                if (selectedImages.size() > 1) {
                    currentPosition = Math.max(currentPosition - 1, 0);
                    viewPager.setCurrentItem(currentPosition);
                } else if (selectedImages.size() == 1) {
                    currentPosition = 0;
                    viewPager.setCurrentItem(0);

                } else if (selectedImages.size() == 0) {
                    finishWithResults();
                    finish();
                }
            } else {
                // With maxCount 1 the upload and QR scan flows refuse a second pick with a toast.
                // Any other flow clears the earlier pick so the new one replaces it.
                if (ImageSelector.maxCount == 1) {
                    if (isShowUploadDialog) {
                        if (!isSelected(currentPosition) && selectedList.size() >= ImageSelector.maxCount) {
                            ToastUtils.showToast(GalleryActivity.this.context,R.string.extend_personalpage_countover);
                            return;
                        }
                    } else if (isQrScan) {
                        if (!isSelected(currentPosition) && selectedList.size() >= ImageSelector.maxCount) {
                            ToastUtils.showToast(context, R.string.only_choose_num);
                            return;
                        }
                    } else {
                        for (int i = 0; i < selectedImages.size(); i++) {
                            ImageItem item = selectedImages.get(i);
                            item.setIsSelected(false);
                        }
                        selectedImages.clear();
                        imagePagerAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (!isSelected(currentPosition) && selectedList.size() >= ImageSelector.maxCount) {
                        if (showVideo) {
                            ToastUtils.showToast(GalleryActivity.this.context, R.string.ora_selectpic_video_num);
                        } else {
                            // At the limit, the toast depends on the flow: the upload flow under 9
                            // gets a count-over message, exactly 9 gets a message formatted with
                            // the limit, and everything else gets the generic one.
                            if(isShowUploadDialog && ImageSelector.maxCount < 9){
                                ToastUtils.showToast(GalleryActivity.this.context,R.string.extend_personalpage_countover);
                            }else if(isShowUploadDialog && ImageSelector.maxCount == 9){
                                String sbCountPic = String.format(getResources().getString(R.string.extend_personalpage_add_limit),ImageSelector.maxCount);
                                ToastUtils.showToast(GalleryActivity.this.context,sbCountPic);
                            }else{
                                ToastUtils.showToast(GalleryActivity.this.context, R.string.only_choose_num);
                            }
                        }
                        return;
                    }
                }
                // Toggles the current item. updateOkButton then rebuilds selectedList and the
                // button label from the new flags.
                if (isSelected(currentPosition)) {
                    checkBox.setBackgroundResource(R.drawable.checkbox_nor);
                    unselectItem(currentPosition);
                } else {
                    if (showVideo) {
                        String videosize;
                        if (isPreview) {
                            videosize = selectedImages.get(currentPosition).getVideosize();
                        } else {
                            videosize = imageList.get(currentPosition).getVideosize();
                        }
                        Long videoSize = Long.parseLong(StringUtils2.isBlank(videosize) ? "0"
                                : videosize);
                        if (videoSize / 1000 > 60) {
                            showWarningDialog(getResources().getString(R.string.cards_video_compressor_max));
                        }
                    }
                    checkBox.setBackgroundResource(R.drawable.checkbox_sel);
                    if (isPreview) {
                        selectItem(selectedImages.get(currentPosition));
                    } else {
                        selectItem(imageList.get(currentPosition));
                    }
                }
                updateOkButton();
                updateOriginalSize();
            }
        }

    }

    /**
     * 监听点击事件 listen click event
     */
    private class ImageClickListener implements OnClickListener {
        /**
         * Tapping an image page toggles both the title bar and the bottom layout; video pages
         * leave the bars shown.
         */
        @Override
        public void onClick(View v) {
            Logger.debug("GalleryActivity", "GalleryImageListener ");
            /*
             * 当点击图片时，弹出和关闭上下两个扇动 when click picture,open and close the top slide
             */
            if (!showVideo) {
                if (barsVisible) {
                    barsVisible = false;
                    titleBar.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    barsVisible = true;
                    titleBar.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    private boolean barsVisible = true;

    /**
     * 负责查看图片的Adapter
     */
    class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<View> views = new ArrayList<View>();
        private ArrayList<ImageItem> items;
        /**
         * Fixed when the adapter is built, so removing items requires a new adapter rather than
         * notifyDataSetChanged.
         */
        private int count;
        private boolean isVideo;
        /**
         * Maps each view to its pending load; weak keys let dropped views and their entries be
         * collected.
         */
        private WeakHashMap<View, AsyncTask> tasks;

        public ImagePagerAdapter(ArrayList<ImageItem> list, Boolean isVideo) {
            this.items = list;
            this.isVideo = isVideo;
            count = (items == null ? 0 : items.size());
            Logger.debug("ywy", "size : " + count);
            tasks = new WeakHashMap<View, AsyncTask>();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page instead of
            // keeping the existing ones.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View container, int position) {

            Logger.error("GalleryActivity", "mListViews.size():" + views.size());
            // A free view is taken out and appended again at the end of views, so the list holds
            // each view once.
            PhotoView findView = findRecycledView();
            Logger.debug("ywy", "(findView != null)  : " + (findView != null));
            if (findView != null) {
                views.remove(findView);
            } else {
                // 没有可复用的视图时新建
                findView = new PhotoView(GalleryActivity.this);
            }

            Object tag = findView.getTag();
            if (tag != null && tag instanceof Bitmap) {
                // 回收旧图像
                ((Bitmap) findView.getTag()).recycle();
            }
            views.add(findView);
            findView.setOnClickListener(new ImageClickListener());

            String thumbnailPath, imagePath;
            Logger.debug("ywy", "arg1  size  : " + position + "---" + count + "----" + position % count);

            // The pager calls this only while count is above zero, and position is below count, so
            // the modulo leaves it unchanged.
            thumbnailPath = items.get(position % count).getThumbnailPath();
            imagePath = items.get(position % count).getImagePath();
            Logger.debug("GalleryActivity", "instantiateItem:" + imagePath + "---" + thumbnailPath);
            // With no thumbnail and an original under 60 KiB, for example a 40 KB file, the
            // original itself is decoded as the quick image. Because the paths are then equal, the
            // background load below is skipped.
            if (TextUtils.isEmpty(thumbnailPath) && new File(imagePath).length() < 60 * 1024) {
                thumbnailPath = imagePath;
            }
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(thumbnailPath))
                bitmap = ImageUtils.decodeFile(thumbnailPath);

            // Only a separate thumbnail is rotated, by the degree read from the original's path,
            // and the unrotated copy is recycled.
            if (!TextUtils.isEmpty(thumbnailPath) && !thumbnailPath.equals(imagePath) && bitmap != null) {
                int degree = ImageUtils.readPictureDegree(imagePath);
                if (degree != 0) {
                    Bitmap bmp = ImageUtils.rotateBitmap(degree, bitmap);
                    bitmap.recycle();
                    bitmap = bmp;
                }
            }
            findView.setImageBitmap(bitmap);

            // Tagging with 1 when decoding failed still marks the view busy, so findRecycledView
            // will not hand it out.
            if (bitmap != null) {
                findView.setTag(bitmap);
            } else {
                findView.setTag(1);
            }
            final PhotoView boundView = findView;
            // Decodes a larger version off the main thread: a scaled image at ImageUtils.SIZE_HD,
            // or the first frame of a video.
            AsyncTask<String, Void, Bitmap> newTask = new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {

                    int position = Integer.valueOf(params[0]);

                    Logger.debug("ywy", "doInBackground  ：" + position);
                    Bitmap mThumbnailBitmap = null;
                    if (items != null) {
                        String url = items.get(position % count).getImagePath();
                        Logger.debug("GalleryActivity", "AsyncTask<String, Void, Bitmap>:" + url + "---" + position % count);
                        if (!isVideo) {
                            mThumbnailBitmap = ImageUtils.decodeScaled(url, ImageUtils.SIZE_HD);
                        } else {
                            mThumbnailBitmap = extractVideoFrame(url);
                        }
                    }
                    Logger.debug("ywy", "mThumbnailBitmap  : " + (mThumbnailBitmap != null));
                    return mThumbnailBitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {

                    Logger.debug("ywy", "(bitmap != null)  :  " + (bitmap != null));
                    if (bitmap != null) {
                        // Before the loaded bitmap replaces the quick image, the view's previous
                        // bitmap is recycled.
                        Object tag = boundView.getTag();
                        if (tag != null && tag instanceof Bitmap) {
                            // 回收旧图像
                            ((Bitmap) boundView.getTag()).recycle();
                        }

                        boundView.setImageBitmap(bitmap);
                        boundView.setTag(bitmap);
                    }
                }

            };
            // Any earlier load bound to this reused view is cancelled. A cancelled AsyncTask does
            // not call onPostExecute, so a stale bitmap cannot land on the new page.
            AsyncTask<String, Void, Bitmap> tmp = tasks.get(findView);
            if (tmp != null) {
                tmp.cancel(true);
            }
            // The background load runs only when the quick image was not already the original and
            // the item has a path.
            if (((thumbnailPath == null) || !thumbnailPath.equals(items.get(position % count).getImagePath()))
                    && !TextUtils.isEmpty(items.get(position % count).getImagePath())) {
                newTask.executeOnExecutor(BaseApplication.getThreadPool(), String.valueOf(position));
                tasks.put(findView, newTask);
                Logger.debug("ywy", "newTask.executeOnExecutor");
            }
            ((ViewPagerFixed) container).removeView(findView);
            // 添加图片到VIEWPAGE视图
            ((ViewPagerFixed) container).addView(findView, 0);
            // The view itself is the page key, which is why isViewFromObject compares by identity.
            return findView;

        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // With no items, every child is cleared.
            if (count == 0) {
                ((ViewPagerFixed) container).removeAllViews();
            } else {
                ((ViewPagerFixed) container).removeView((View) object);

                // Recycling the bitmap and clearing the tag to null returns the view to the reuse
                // pool.
                Object tag = ((View) object).getTag();
                if (tag != null && tag instanceof Bitmap) {
                    // 回收旧图像
                    ((Bitmap) ((View) object).getTag()).recycle();
                }
                ((View) object).setTag(null);

            }

        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so identity is the match.
            return view == object;
        }

        /**
         * Returns the first view whose tag is null, meaning destroyItem has released it, or null
         * when none is free.
         */
        private PhotoView findRecycledView() {

            PhotoView findView = null;
            final int length = views.size();
            for (int i = 0; i < length; i++) {

                if (views.get(i).getTag() == null) {
                    findView = (PhotoView) views.get(i);

                    break;
                }
            }

            return findView;
        }

        /**
         * 页面回收
         */
        public void recycleBitmaps() {
            int size = views == null ? 0 : views.size();
            for (int i = 0; i < size; i++) {
                Object tag = views.get(i).getTag();
                if (tag != null && tag instanceof Bitmap) {
                    // 回收图像
                    ((Bitmap) tag).recycle();
                }
            }
        }

        /**
         * Asks for the frame at 1 microsecond, which is effectively the start of the video.
         * Failures are logged and give null, and the retriever is released in every case.
         */
        public Bitmap extractVideoFrame(String videoPath) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            Bitmap bitmap = null;
            try {
                media.setDataSource(videoPath);
                bitmap = media.getFrameAtTime(1);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    media.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

    }

}
