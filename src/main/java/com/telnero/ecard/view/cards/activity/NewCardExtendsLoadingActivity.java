/*
 * Compresses the pictures, or the one video, handed over in the launching intent, then uploads the
 * compressed files and saves the returned server addresses as card extension entries. When the
 * save succeeds, it closes itself and the screens that led here, passing the saved entries as
 * their result. onCreate picks video or picture mode from the extras, and a compression AsyncTask
 * fills imagePaths and then calls uploadFiles. Upload progress and failures reach the views
 * through ActivityHandler; a successful upload goes to saveVideo or savePictures, whose
 * saveCallback chooses how to finish. Upload and save failures, and a failed video compression,
 * show a retry layout whose retry button runs uploadFiles again on the paths that imagePaths still
 * holds.
 */
package com.telnero.ecard.view.cards.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.selectPicture.ImageSelector;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.ImageCompressor;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.videocompressor.MediaController;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.cards.CardExtendModel;
import com.telnero.ecard.model.cards.callback.ProgressCallback;
import com.telnero.ecard.model.cards.callback.ResultCallback;
import com.telnero.ecard.model.cards.group.CardContact;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NewCardExtendsLoadingActivity extends AppCompatActivity {

    private boolean isVideo = false;//是视频还是图片
    private boolean isPhotos;//是不是照片墙

    /**
     * Server-side identifier passed to every upload and save call; it is read from either the
     * "serverId" or the "card_server_id" extra.
     */
    private String serverId;//服务ID
    /**
     * Local card key, -1 when the extra is absent; saved entries are tagged with it and read back
     * through getLocalList.
     */
    private long cardId;//名片ID
    /**
     * Starts as the selected source paths and is overwritten in place by the compressed paths; for
     * video it holds the compressed file and its frame. Entries containing "http" are treated as
     * already on the server.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();//图片地址集合
    /**
     * True for the "serverId" flow without video; it picks finishWithResult as the exit and
     * decides which compression task onDestroy cancels.
     */
    private boolean isPhotoMode;//是否是带serverId进入的图片模式
    private ActivityHandler handler;//消息处理器
    /**
     * Number of local files sent in the latest upload; the save callback finishes only once the
     * saved count equals it.
     */
    private int pictureCount;//上传图片数量
    /**
     * Count of entries the card already has; new entries get sort positions after it.
     */
    private int hadSort;//已存图片顺序

    private ImageItem videoItem;//选择到的视频实体
    private String compressedVideoPath;//压缩后的视频文件路径
    /**
     * Read from the compressor's target size before that is reset; the width is stored in the
     * entry's extra field and the height in mobile.
     */
    private int originalWidth;//原视频宽
    private int originalHeight;//原视频高

    private List<CardContact> editBeans = new ArrayList<>();//最终要返回的对象集合，（返回到个人主页，显示图片和视频）
    private List<CardContact> pictureBeans = new ArrayList<>(); //要进行批量上传的图片对象

    private AsyncTask<Void, Void, Boolean> pictureCompressTask;//图片压缩异步方法
    private AsyncTask<Void, Void, Boolean> videoCompressTask;

    /**
     * The video task sets this to the shared MediaController, so the cancel button and onDestroy
     * check it for null until that task has run.
     */
    private MediaController videoCompressor;//视频压缩方法

    private ImageView whiteLoadingImage, grayLoadingImage;//上传、压缩过程中，图片旋转加载
    private ProgressBar progressBar;//上传图片视频进度条
    private FrameLayout loadingLayout, failLayout;//压缩、上传过程中显示布局；压缩失败后显示布局
    private TextView loadingText;//在加载布局中，加载框后面的文本

    private CardExtendModel cardManager;//业务操作对象
    private Context context;
    /**
     * Handle of the running upload, kept so the back key can cancel it.
     */
    private RequestHandle uploadTask;//上传异步操作句柄
    /**
     * Set in the upload callback's start and cleared on failure, pause or cancel; onBackPressed
     * cancels the request and deletes the video only while it is true.
     */
    private boolean isUploading;//是否正在上传

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_card_extends_loading);
        context = this;
        cardManager = new CardExtendModel(context);
        // A "serverId" extra means the gallery flow, which is video when "isVideo" is true and
        // picture mode otherwise. A "card_server_id" extra means the scan flow. With neither
        // extra, every field keeps its default and the intent's "imageUrl" list is read.
        if (getIntent().hasExtra("serverId")) {
            serverId = getIntent().getStringExtra("serverId");
            hadSort = getIntent().getIntExtra("hadSort", 0);
            cardId = getIntent().getLongExtra("card_id", -1);
            // Video needs both the extra and a true value; a missing or false flag falls through
            // to picture mode.
            if (getIntent().hasExtra("isVideo") && getIntent().getBooleanExtra("isVideo", false)) {//系统相册视频
                isVideo = true;
                videoItem = (ImageItem) getIntent().getSerializableExtra("ImageItem");
            } else {
                isPhotoMode = true;
                // isPhotos becomes true only when the extra is present and true, and later makes a
                // picture save close the selector screens.
                if (getIntent().hasExtra("isPhotos") && getIntent().getBooleanExtra("isPhotos", false)) {//系统相册图片
                    isPhotos = getIntent().getBooleanExtra("isPhotos", false);
                }
            }
        } else if (getIntent().hasExtra("card_server_id")) {
            serverId = getIntent().getStringExtra("card_server_id");
            hadSort = getIntent().getIntExtra("hadSort", 0);
            cardId = getIntent().getLongExtra("card_id", -1);
            isPhotoMode = false;

        }
        // Created on the UI thread before any work starts, so messages posted from upload
        // callbacks are handled on that thread, where views may be touched.
        handler = new ActivityHandler(this);
        initViews();
        startLoadingAnimation();
        // Pictures go through loadSelectedPaths, which reads them from the intent and starts
        // PictureCompressTask; video skips that and compresses the single ImageItem.
        if (!isVideo) {
            //加载待上传的图片路径
            loadSelectedPaths(isPhotoMode);
        } else {
            //执行压缩视频操作
            videoCompressTask = new VideoCompressTask().execute();
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        //初始化视频、图片过程中所要显示的所有布局
        whiteLoadingImage = (ImageView) findViewById(R.id.card_extends_loading_white);
        grayLoadingImage = (ImageView) findViewById(R.id.card_extends_loading_gray);
        progressBar = (ProgressBar) findViewById(R.id.card_extends_loading_pb);
        loadingLayout = (FrameLayout) findViewById(R.id.card_extends_loading);
        (findViewById(R.id.newcard_loading_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel button shares the back-key path, so it also cancels an upload in
                // progress.
                onBackPressed();
            }
        });
        failLayout = (FrameLayout) findViewById(R.id.card_extends_loading_fail);
        loadingText = (TextView) findViewById(R.id.card_extends_loading_tv);
        (findViewById(R.id.card_extends_loading_fail_tv2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击重试
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // Retry re-sends the local paths imagePaths still holds; after a failed save
                    // these are the compressed files, since they are deleted only after a
                    // successful picture save.
                    uploadFiles();
                } else if (!NetworkUtils.isNetworkAvailable(context)) {//判断是否有网络
                    ToastUtils.showToast(context, R.string.extend_personalpage_network_bad);
                }
            }
        });
        (findViewById(R.id.card_extends_loading_fail_tv3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks the exit that fits the flow: video stops compression and returns a false
                // result, picture mode returns false without entries, and the scan flow closes the
                // launching screens with no entries.
                if (isVideo) {
                    if (videoCompressor != null) {
                        // Stops the shared compressor only if the video task has already created
                        // it.
                        videoCompressor.cancel();
                    }
                    finishWithUploadResult(false);
                } else if (isPhotoMode) {
                    finishWithResult(false, null);
                } else {
                    finishActivityStack(null);
                }
            }
        });
    }

    /**
     * 图片，视频压缩过程中旋转动画
     */
    private void startLoadingAnimation() {
        //白色転
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.card_extend_loading_anima_white);
        // A linear interpolator keeps the rotation at a constant speed instead of easing in and
        // out.
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        whiteLoadingImage.startAnimation(animation);

        //灰色転
        Animation animation_gray = AnimationUtils.loadAnimation(context, R.anim.card_extend_loading_anima_gray);
        LinearInterpolator lin_gray = new LinearInterpolator();
        animation_gray.setInterpolator(lin_gray);
        grayLoadingImage.startAnimation(animation_gray);
    }

    /**
     * 停止动画
     */
    private void stopLoadingAnimation() {
        whiteLoadingImage.clearAnimation();
        grayLoadingImage.clearAnimation();
    }

    /**
     * 显示异常失败布局
     */
    private void showFailure() {
        // The spin is stopped before the layout is hidden, so no animation keeps running on a view
        // that is gone.
        stopLoadingAnimation();
        loadingLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 读取要上传的图片路径并开始压缩
     *
     * @param fromSystem 是否从系统相册
     */
    private void loadSelectedPaths(boolean fromSystem) {
        // True in picture mode, where the intent carries ImageItem objects; otherwise it carries
        // ScanResult2 objects.
        if (fromSystem) {
            List<ImageItem> imageItems = (List<ImageItem>) getIntent().getSerializableExtra("selectedBitmapPath");
            Logger.info("图片", "onActivityResult: 相册获取" + imageItems.size());
            for (int i = 0; i < imageItems.size(); i++) {
                String path;
                // Prefers the thumbnail path and falls back to the full image path when the
                // thumbnail path is empty or points into the DCIM thumbnail cache.
                path = imageItems.get(i).getThumbnailPath();
                if (TextUtils.isEmpty(path)) {
                    path = imageItems.get(i).getImagePath();
                }
                if (path.contains("/DCIM/.thumbnails/")) {
                    path = imageItems.get(i).getImagePath();
                }
                imagePaths.add(path);
            }
        } else {
            List<ScanResult2> paths2 = (List<ScanResult2>) getIntent().getSerializableExtra("imageUrl");
            Logger.info("图片", "onActivityResult: 相机 size 2: " + paths2.size());
            for (int i = 0; i < paths2.size(); i++) {
                // Each ScanResult2 supplies its file path through getScanType.
                String path = paths2.get(i).getScanType();
                imagePaths.add(path);
            }
        }
        // Compression runs off the UI thread and starts the upload when it is done.
        pictureCompressTask = new PictureCompressTask().execute();
    }

    /**
     * 返回
     *
     * @param uploadResult 是否上传成功
     */
    private void finishWithUploadResult(boolean uploadResult) {
        // Used only on the video cancel path; unlike finishWithResult it never carries entries.
        Intent data = new Intent();
        data.putExtra("uploadResult", uploadResult);
        // Success or failure travels in the "uploadResult" extra.
        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * 批量上传时候的结果监听
     */
    private ResultCallback saveCallback = new ResultCallback() {
        // Here onResult is the failure path: it only posts the failure message, so the retry
        // layout appears.
        @Override
        public void onResult(int event, JsonResponseUtil.ErrorInfo error, Object result) {
            Logger.info("NewCardExtendsLoading", "mExtendsCallBack  onFailure: " + result);
            if (handler != null) {
                handler.sendEmptyMessage(HANDLER_LOADING_FAIL);
            }
        }

        @Override
        public void onError(final int event, final Object result) {

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (event) {
                        // Event 5 follows saveVideo; the newly saved video is taken as the last
                        // entry of the card's local list.
                        case 5://上传视频

                            if (isVideo) {
                                progressBar.setVisibility(View.GONE);
                                List<CardContact> list = cardManager.getLocalList(cardId);
                                editBeans.add(list.get(list.size() - 1));
                                finishSelectActivities(true, editBeans);
                            }
                            break;
                        case 23://上传图片
                            // Event 23 follows savePictures; the first array element is the number
                            // of saved entries.
                            int[] integers = (int[]) result;
                            // Nothing happens until the saved count matches the number uploaded,
                            // so a report with a different count leaves the loading screen up.
                            if (integers[0] == pictureCount) {
                                progressBar.setVisibility(View.GONE);
                                // The compressed temporary files are removed only here, after the
                                // save, and the path list is emptied afterwards because
                                // deleteTempFiles reads it.
                                deleteTempFiles();
                                imagePaths.clear();
                                List<CardContact> list = cardManager.getLocalList(cardId);
                                // Takes the newest entries from the end of the local list. With 5
                                // entries and 2 saved, indices 4 then 3 are added, so editBeans
                                // holds them in reverse save order.
                                for (int i = 0; i < integers[0]; i++) {
                                    editBeans.add(list.get(list.size() - 1 - i));
                                }
                                // Photo-wall pictures close the selector screens, other
                                // picture-mode uploads return to the caller, and the scan flow
                                // closes the whole stack.
                                if (isPhotoMode) {
                                    if (isPhotos) {
                                        finishSelectActivities(true, editBeans);
                                    } else {
                                        finishWithResult(true, editBeans);
                                    }
                                } else {
                                    finishActivityStack(editBeans);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * 保存或更新视频资源至服务器,本地
     *
     * @param url      视频地址
     * @param thumnail 视频截图
     */
    private void saveVideo(final String url, final String thumnail) {
        // Builds one kind-2 entry: address is the video URL, url the thumbnail, title the local
        // compressed path, and mobile and extra the original height and width.
        CardContact contact = new CardContact();
        contact.setAddress(url);
        contact.setUrl(thumnail);
        contact.setTitle(compressedVideoPath);
        contact.setKind(2);
        contact.setMobile(originalHeight + "");//原始高
        contact.setExtra(originalWidth + "");//原始宽
        // The video goes right after the existing entries: with hadSort 3 its status is 4, and
        // with no entries it is 1.
        if (hadSort != 0) {
            contact.setStatus(hadSort + 1);
        } else {
            contact.setStatus(1);
        }
        contact.setLocalId(cardId);
        contact.setLevel(2);
        contact.setPriority(0);
        Logger.info("NewCardExtendsLoading", "saveVideo  run: ");
        //视频资源添加至服务器和更新本地
        cardManager.saveExtend(serverId, contact, saveCallback);
    }

    /**
     * 保存或更新图片资源至服务器,本地
     *
     * @param paths 图片服务器地址集合
     */
    private void savePictures(List<String> paths) {
        // A retry builds the list again from its new upload.
        pictureBeans.clear();
        // The index i still advances past null addresses, so sort positions follow list positions:
        // with hadSort 3, addresses at indices 0 and 2 get 4 and 6.
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i) != null) {
                CardContact contact = new CardContact();
                contact.setAddress(paths.get(i));
                contact.setKind(1);
                // Pictures store 1.0 in both size fields, where videos store their height and
                // width.
                contact.setMobile(1.0 + "");
                contact.setExtra(1.0 + "");
                if (hadSort != 0) {
                    contact.setStatus(hadSort + i + 1);
                } else {
                    contact.setStatus(i + 1);
                }
                contact.setLocalId(cardId);
                contact.setLevel(2);
                contact.setPriority(0);
                Logger.info("NewCardExtendsLoading", "savePicture  run: ");
                pictureBeans.add(contact);
            }
        }
        // Sends all picture entries in one batch; saveCallback handles picture outcomes under
        // event 23.
        cardManager.syncExtends(serverId, null, pictureBeans, saveCallback);
    }

    /**
     * Returns to the caller with the outcome. changeType 200 and the entry list are added only
     * when entries are given, so a failure result carries just uploadResult.
     */
    private void finishWithResult(final boolean uploadResult, final List<CardContact> mEditBeans) {
        Intent data = new Intent();
        data.putExtra("uploadResult", uploadResult);
        if (mEditBeans != null) {
            data.putExtra("changeType", 200);
            data.putExtra("mEditBeans", (Serializable) mEditBeans);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Closes every screen recorded in ImageSelector.activities, and only the first of them
     * receives the result with the entries. The shared list is then cleared so it keeps no
     * finished screens, and this screen closes last.
     */
    private void finishSelectActivities(boolean uploadResult, List<CardContact> mEditBeans) {
        for (int i = 0; i < ImageSelector.activities.size(); i++) {
            if (i == 0) {
                Intent data = new Intent();
                data.putExtra("uploadResult", uploadResult);
                if (mEditBeans != null) {
                    data.putExtra("changeType", 200);
                    data.putExtra("mEditBeans", (Serializable) mEditBeans);
                }
                ImageSelector.activities.get(i).setResult(Activity.RESULT_OK, data);
            }
            ImageSelector.activities.get(i).finish();
        }
        ImageSelector.activities.clear();
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Reads its paths from imagePaths, so it has to run before that list is cleared.
     */
    private void deleteTempFiles() {
        for (int i = 0; i < imagePaths.size(); i++) {
            FileUtils.deleteRecursively(imagePaths.get(i));
        }
    }

    /**
     * 显示错误对话框
     *
     * @param error 错误提示文本
     */
    private void showErrorDialog(String error) {
        // Used for the oversized-video case. The dialog's single OK button has no listener, so
        // dismissing it leaves this screen as it was.
        OraDialog.Builder builder = new OraDialog.Builder(context);

        View customView = View.inflate(context, R.layout.message_del_dialog_default, null);
        ((ImageView) customView.findViewById(R.id.image_out)).setImageResource(R.drawable.ic_me_alert_warning);
        TextView msg = (TextView) customView.findViewById(R.id.dialog_message);
        builder.setCustomView(customView);

        msg.setText(error);
        builder.setPositiveButton(R.string.ok, null);

        builder.create(true).show();
    }

    /**
     * 关闭启动名片延展的Activity
     */
    private void finishActivityStack(List<CardContact> mEditBeans) {
        //按栈从后往前关闭Activity
        for (int i = ActivityStack.activities.size() - 1; i >= 0; i--) {
            // Walking down from the top, the top screen gets result code 90 and the one below it
            // gets RESULT_OK with the entries when they are given. Every lower screen gets a bare
            // RESULT_OK. With three screens, index 2 gets 90, index 1 the data and index 0
            // RESULT_OK.
            if (i == ActivityStack.activities.size() - 2) {
                if (mEditBeans != null) {
                    Intent data = new Intent();
                    data.putExtra("mEditBeans", (Serializable) editBeans);
                    data.putExtra("changeType", 200);
                    ActivityStack.activities.get(ActivityStack.activities.size() - 2).setResult(Activity.RESULT_OK, data);
                    ActivityStack.activities.get(ActivityStack.activities.size() - 2).finish();
                } else {
                    ActivityStack.activities.get(ActivityStack.activities.size() - 2).setResult(Activity.RESULT_OK, null);
                    ActivityStack.activities.get(ActivityStack.activities.size() - 2).finish();
                }
            } else if (i == ActivityStack.activities.size() - 1) {
                if (mEditBeans != null) {
                    Intent data = new Intent();
                    data.putExtra("mEditBeans", (Serializable) editBeans);
                    data.putExtra("changeType", 200);
                    ActivityStack.activities.get(ActivityStack.activities.size() - 1).setResult(90, data);
                    ActivityStack.activities.get(ActivityStack.activities.size() - 1).finish();
                } else {
                    ActivityStack.activities.get(ActivityStack.activities.size() - 1).setResult(90);
                    ActivityStack.activities.get(ActivityStack.activities.size() - 1).finish();
                }
            } else {
                ActivityStack.activities.get(i).setResult(Activity.RESULT_OK);
                ActivityStack.activities.get(i).finish();
            }
        }
        // The shared stack is cleared after all its screens are finished, so it keeps no
        // references to them.
        ActivityStack.activities.clear();
        finish();
        overridePendingTransition(0, 0);
    }


    /**
     * Message codes for ActivityHandler; each value selects one UI update in handleMessage.
     */
    private static final int HANDLER_LOADING_FAIL = 3;
    private static final int HANDLER_ON_PROGRESS = 4;
    private static final int HANDLER_LOADING_START = 5;
    private static final int HANDLER_ON_FINISH = 6;
    private static final int HANDLER_ON_CANCEL = 7;

    /**
     * Static and holding only a weak reference, so queued messages do not keep a closed activity
     * alive; messages that arrive after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<NewCardExtendsLoadingActivity> activityRef;

        public ActivityHandler(NewCardExtendsLoadingActivity activity) {
            this.activityRef = new WeakReference<NewCardExtendsLoadingActivity>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final NewCardExtendsLoadingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case HANDLER_LOADING_FAIL:
                    //出错
                    activity.showFailure();
                    break;

                case HANDLER_ON_PROGRESS:
                    // Progress arrives as a 0-100 percentage in the message bundle, matching the
                    // maximum set when the upload starts.
                    int progress = msg.getData().getInt("progress");
                    //更新进度
                    activity.progressBar.setProgress(progress);
                    break;

                case HANDLER_LOADING_START:
                    // Switches the loading text from compressing to uploading and sets the bar
                    // range to percent.
                    if (activity.isVideo) {
                        activity.showLoading(activity.getResources().getString(R.string.extend_personalpage_video_uploading));
                    } else {
                        activity.showLoading(activity.getResources().getString(R.string.extend_personalpage_picture_uploading));
                    }
                    activity.progressBar.setMax(100);
                    break;

                case HANDLER_ON_FINISH:
                    // The visibility check makes these messages harmless when the loading layout
                    // is already hidden, for example after a failure.
                    if (activity.loadingLayout != null && activity.loadingLayout.getVisibility() == View.VISIBLE) {
                        activity.stopLoadingAnimation();
                        activity.loadingLayout.setVisibility(View.GONE);
                    }
                    break;

                case HANDLER_ON_CANCEL:
                    if (activity.loadingLayout != null && activity.loadingLayout.getVisibility() == View.VISIBLE) {
                        activity.stopLoadingAnimation();
                        activity.loadingLayout.setVisibility(View.GONE);
                    }
                    // Cancel also resets the bar to zero and hides it.
                    activity.progressBar.setProgress(0);
                    activity.progressBar.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * 统一 上传图片，视频函数：批量
     **/
    private void uploadFiles() {
        //过滤出本地图片地址集合
        ArrayList<String> list = new ArrayList<>();
        // Only non-null paths without "http" are uploaded; the others are server addresses kept
        // for savePictures.
        for (int i = 0; i < imagePaths.size(); i++) {
            if (imagePaths.get(i) != null) {
                if (!imagePaths.get(i).contains("http")) {
                    list.add(imagePaths.get(i));
                }
            }
        }
        pictureCount = list.size();
        // With no local files, nothing is sent and no message is posted, so the screen stays as it
        // is.
        if (list.size() > 0) {
            Logger.info("NewCardExtendsLoading", "saveFile  run: ");
            handler.sendEmptyMessage(HANDLER_LOADING_START);//开始上传动画
            // The returned handle is kept for cancellation, and the callback reports to the views
            // only through handler messages.
            uploadTask = cardManager.uploadResources(context, serverId, list, new ProgressCallback() {
                @Override
                public void start() {
                    Logger.debug("saveImageFile", "onStart");
                    isUploading = true;
                }

                @Override
                public void onResult(int event, JsonResponseUtil.ErrorInfo error, Object result) {
                    Logger.debug("saveImageFile", getClass().getSimpleName() + " onFailure event=" + event + " ;result=" + result);
                    Logger.info("主页素材上传失败", "  onFailure event=" + event + " ;result=" + result + " ;error=" + error);
                    isUploading = false;
                    handler.sendEmptyMessage(HANDLER_LOADING_FAIL);//失败，展示重试页面
                }

                /**
                 * 文件成功上传回调
                 * @param event 事件码
                 * @param result 服务器图片，视频数据集合
                 */
                @Override
                public void onError(int event, Object result) {
                    Logger.debug("saveImageFile", "onSuccess result = " + result.toString());
                    // The result is read as a list of server addresses for the uploaded files.
                    List<String> list = (ArrayList<String>) result;
                    if (list.size() > 0) {
                        if (isVideo) {
                            // For video, the upload list held the compressed file and then its
                            // frame, and the first two results are passed as the video address and
                            // the thumbnail.
                            saveVideo(list.get(0), list.get(1));
                        } else {
                            // Entries containing "http" are already on the server and are kept in
                            // front of the new addresses. The local temporary files stay until the
                            // save succeeds, so a retry after a failed save can upload them again.
                            List<String> urls = new ArrayList<>();
                            for (int i = 0; i < imagePaths.size(); i++) {
                                if (imagePaths.get(i) != null) {
                                    if (imagePaths.get(i).contains("http")) {
                                        urls.add(imagePaths.get(i));
                                    }
                                }
                            }
                            urls.addAll(list);
                            savePictures(urls);
                        }
                    } else {
                        // An empty result counts as a failure.
                        handler.sendEmptyMessage(HANDLER_LOADING_FAIL);
                        Logger.info("主页素材上传失败", " onSuccess else onFailure event=" + event + " ;result=" + result);
                    }
                }

                /**
                 * 进度回调
                 * @param bytesWritten 已上传字节数
                 * @param totalSize 总字节数
                 */
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Multiplying before dividing keeps precision in long arithmetic: 512000 of
                    // 2048000 bytes gives 51200000 / 2048000 = 25.
                    int progress = (int) ((100 * bytesWritten) / totalSize);
                    Logger.debug("saveImageFile", "onProgress：　bytesWritten = " + bytesWritten + "; totalSize = " + totalSize + "; progress = " + progress);
                    Logger.info("进度条", "onProgress: 　bytesWritten = " + bytesWritten + "; totalSize = " + totalSize + "; progress = " + progress);
                    Bundle b = new Bundle();
                    b.putInt("progress", progress);
                    Message msg = new Message();
                    msg.what = HANDLER_ON_PROGRESS;
                    msg.setData(b);
                    handler.sendMessage(msg);
                }

                @Override
                public void pause() {
                    // Once this flag is cleared, the back key no longer cancels the request or
                    // deletes the video.
                    isUploading = false;
                    Logger.debug("saveImageFile", "onFinish");
                    handler.sendEmptyMessage(HANDLER_ON_FINISH);//保存完毕回调
                }

                @Override
                public void cancel() {
                    isUploading = false;
                    Logger.debug("saveImageFile", "onCancel");
                    handler.sendEmptyMessage(HANDLER_ON_CANCEL);//取消回调
                }
            });
        }
    }

    /**
     * 视频压缩任务
     */
    private class VideoCompressTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(context.getResources().getString(R.string.extend_personalpage_compressing));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Stores the shared MediaController singleton in the field so the cancel button and
            // onDestroy can reach it.
            videoCompressor = MediaController.getInstance();
            Logger.info("Bug31337", "doInBackground: isCancelled " + isCancelled());
            boolean compressed = videoCompressor.compress(videoItem.getImagePath());
            // A cancel during compression turns a successful compression into false.
            if (compressed && !isCancelled()) {
                compressed = true;
            } else {
                compressed = false;
            }

            Logger.info("Bug31337", "doInBackground: b " + compressed + " isCancelled " + isCancelled());
            return compressed;
        }

        /**
         * 视频压缩完成之后，进入压缩后的视频的收尾工作
         *
         * @param compressed 是否压缩成功
         */
        @Override
        protected void onPostExecute(Boolean compressed) {
            super.onPostExecute(compressed);
            Logger.info("Bug31337", "onPostExecute: compressed " + compressed);
            if (compressed) {
                Logger.info("Bug31337", "onPostExecute: isCancelled " + isCancelled());
                if (!isCancelled()) {
                    //压缩后视频最大以20mb限制
                    float videoSize = videoCompressor.outputFile.length() / (long) (1024 * 1024);
                    compressedVideoPath = videoCompressor.outputFile.getPath();
                    if (videoSize > 20) {
                        showErrorDialog(getResources().getString(R.string.cards_video_compressor_max));
                        // Stopping here leaves nothing uploaded, with the loading layout still
                        // shown behind the dialog.
                        return;
                    }
                    String videoPath = videoCompressor.outputFile.getPath();
                    // The thumbnail is a JPEG saved next to the compressed video with "_thum"
                    // appended, and its frame comes from the source video, not the compressed one.
                    String framePath = videoCompressor.outputFile.getPath() + "_thum";
                    Bitmap bitmap = getVideoFrame(videoItem.getImagePath());
                    BitmapUtil.saveBitmapAs(bitmap, framePath, "jpg");
                    if (videoCompressor != null) {
                        //API 18/19 上旋转90度的视频，宽高需要调换
                        if (Build.VERSION.SDK_INT == 18 || Build.VERSION.SDK_INT == 19) {
                            // With rotation 90, the target width is stored as the original height
                            // and the target height as the width. Every branch then resets the
                            // singleton's target size to 640x480 after reading it.
                            if (videoCompressor.rotation == 90) {
                                originalHeight = videoCompressor.targetWidth;
                                videoCompressor.targetWidth = 640;
                                originalWidth = videoCompressor.targetHeight;
                                videoCompressor.targetHeight = 480;
                            } else {
                                originalWidth = videoCompressor.targetWidth;
                                videoCompressor.targetWidth = 640;
                                originalHeight = videoCompressor.targetHeight;
                                videoCompressor.targetHeight = 480;
                            }
                        } else {
                            originalWidth = videoCompressor.targetWidth;
                            videoCompressor.targetWidth = 640;
                            originalHeight = videoCompressor.targetHeight;
                            videoCompressor.targetHeight = 480;
                        }
                    }
                    // The order matters: the upload callback reads the video address first and the
                    // thumbnail second.
                    imagePaths.add(videoPath);
                    imagePaths.add(framePath);
                    uploadFiles();
                    // getVideoFrame can return null, so the bitmap is recycled only when present,
                    // after saveBitmapAs has written it.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            } else {
                Logger.info("压缩", "onPostExecute: compressed failed");
                showFailure();
            }
        }
    }

    /**
     * 图片压缩任务
     */
    private class PictureCompressTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(context.getResources().getString(R.string.extend_personalpage_picture_compressing));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ImageCompressor imageCompressor = ImageCompressor.getInstance(context);
            for (int i = 0; i < imagePaths.size(); i++) {
                // Each path is replaced in place by its compressed copy, so the list keeps the
                // order of the selection.
                String newPath = imageCompressor.compressImage(imagePaths.get(i));
                imagePaths.remove(i);
                imagePaths.add(i, newPath);
            }
            boolean compressed = false;
            Logger.info("Bug31337", "PictureCompressor onPostExecute: isCancelled " + isCancelled());
            // A task cancelled in onDestroy reports false. AsyncTask also skips onPostExecute for
            // cancelled tasks, so no upload starts.
            if (!isCancelled()) {
                compressed = true;
            }
            return compressed;
        }

        @Override
        protected void onPostExecute(Boolean compressed) {
            super.onPostExecute(compressed);
            if (compressed) {
                uploadFiles();
            }
        }
    }

    /**
     * 显示压缩过程加载框
     *
     * @param text 加载框后面显示的文本
     */
    private void showLoading(String text) {
        // Also hides the fail layout, so calling it from the failure state switches back to
        // loading.
        loadingLayout.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.GONE);
        loadingText.setText(text);
        startLoadingAnimation();
    }


    /**
     * 获取视频1000微秒处的帧，读取出错时返回null
     *
     * @param videoPath 视频路径
     * @return 视频帧
     */
    public Bitmap getVideoFrame(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(videoPath);
            // The time is in microseconds, and OPTION_CLOSEST_SYNC returns the key frame closest
            // to it instead of decoding the exact frame.
            bitmap = retriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // The retriever is released in every case to free its native resources.
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    public void onBackPressed() {
        // While an upload is running, the request is cancelled and, for video, the compressed file
        // is deleted.
        if (isUploading & uploadTask != null) {
            uploadTask.cancel(true);//点击返回，取消上传
        }
        if (isUploading & isVideo) {
            FileUtils.deleteRecursively(compressedVideoPath);
        }
        // Picture mode sets a false result and finishes before the default back handling runs.
        if (isPhotoMode) {
            finishWithResult(false, null);
        }
        super.onBackPressed();
    }

    /**
     * 销毁时取消正在运行的压缩任务
     **/
    @Override
    protected void onDestroy() {
        // Closing the screen cancels compression that is still running: the picture task in photo
        // mode, the video task otherwise; a pause lets it run on. The task field is nulled and the
        // compressor's target size goes back to 640x480.
        if (isPhotoMode) {
            if (pictureCompressTask != null && !pictureCompressTask.isCancelled() && pictureCompressTask.getStatus() == AsyncTask.Status.RUNNING) {
                pictureCompressTask.cancel(true);
                pictureCompressTask = null;
            }
        } else {
            if (videoCompressTask != null && !videoCompressTask.isCancelled() && videoCompressTask.getStatus() == AsyncTask.Status.RUNNING) {
                videoCompressTask.cancel(true);
                videoCompressTask = null;
                if (videoCompressor != null) {
                    videoCompressor.targetWidth = 640;
                    videoCompressor.targetHeight = 480;
                }
            }
        }
        super.onDestroy();
    }
}
