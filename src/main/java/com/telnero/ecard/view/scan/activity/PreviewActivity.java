/*
 * Shows the photo just captured in the scan flow and offers the buttons that decide what happens
 * next. onCreate reads the AppStateCache session and the ScanStateMachine singleton, then picks
 * one of four console layouts. It also posts message 1 so initView runs later. initView either
 * decodes the session's in-memory image directly or posts loadRunnable to decode a scaled copy of
 * the image file. Each button listener writes flags into the session, passes a numeric code to the
 * state machine and finishes, so the outcome is left in that shared state.
 */
package com.telnero.ecard.view.scan.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.scan.utils.AppStateCache;
import com.telnero.ecard.view.scan.utils.ScanStateMachine;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * 相片预览
 */
public class PreviewActivity extends EventBusActivity {
    private static final String TAG = "CS-PreviewActivity";
    private ImageView previewImage = null;//相片
    private Button doneNumButton = null;//完成几张
    private View doneLayout = null;//完成
    private View resetLayout = null;//重置
    private View cancelLayout = null;//取消
    private View nextLayout = null;//下一步
    private View backLayout = null;//提示翻面
    /**
     * Same session object PreviewPictureActivity gets from AppStateCache.getInstance; every
     * listener here reads or writes its flags.
     */
    private AppStateCache scanSession = null;
    private ScanStateMachine tracker = null;
    private String imagePath;
    private boolean isHandMode;
    private boolean isFrontCamera = false;
    /**
     * True when the session already holds an ECard bean at onCreate. It turns off the shot counter
     * and the next button, and it is one of the conditions that let the offline toast block
     * finishing.
     */
    private boolean hasCardData = false;
    private Bitmap previewBitmap = null;
    private boolean hasLoadedImage = false;
    private boolean isRichMediaPic = false;
    /**
     * Copied from the session's take-custom mode in onCreate. Values above 0 force the no-back
     * consoles, values <= -1 enable the counter and next button, and -2 exempts done and
     * cancel-confirm from the offline check. The -1 here lasts only until onCreate overwrites it.
     */
    private int recogStatus = -1;
    /**
     * Built with the activity, so it uses the looper of the thread that constructs the activity;
     * both posted messages and loadRunnable run there.
     */
    private PreviewHandler handler = new PreviewHandler(this);
    private View.OnClickListener doneListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Logger.debug(TAG, "done click listener");

            if (!DimenUtil.isFastClick(v)) {
                // A no-network toast blocks finishing only when all five conditions hold: offline,
                // started from myself, no ECard bean, not a take-pic-back session, and recogStatus
                // other than -2. If any one fails, the done action proceeds.
                if (!AppUtil.isNetworkConnected(PreviewActivity.this) && scanSession.isStartFromMyself() && !hasCardData && !scanSession.isTakePicBack() && recogStatus != -2) {
                    ToastUtils.showToast(PreviewActivity.this, getResources().getString(R.string.ora_on_network));
                } else {
                    // Sends the same code 8195 as the cancel dialog's positive button, so both
                    // exits leave the state machine alike.
                    tracker.transition(8195);
                    finish();
                    MobclickAgent.onEvent(PreviewActivity.this, "CA0206");
                }
            }
        }
    };
    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Logger.debug(TAG, "reco back click listener");

            if (!DimenUtil.isFastClick(v)) {
                // Sets back state and clears reset before finishing; onCreate's non-idle branches
                // read isBackState when choosing a console.
                scanSession.setResetState(false);
                scanSession.setBackState(true);
                tracker.transition(4102);
                finish();
            }

        }
    };
    private View.OnClickListener nextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.info(TAG, "reco next listener");
            int maxNum = scanSession.getTakePicMaxNum();
            // The limit check comes before the fast-click check, so a full session shows the toast
            // on every tap. For example, with a maximum of 10 and 10 entries in getCardData, the
            // formatted limit message appears and nothing else happens.
            if (scanSession.getCardData().size() >= maxNum) {
                String hint = String.format(getResources().getString(R.string.cs_camera_num_limit), maxNum);
                ToastUtils.showToast(PreviewActivity.this, hint);
            } else if (!DimenUtil.isFastClick(v)) {

                // Unlike backListener, this sets the cancel flag instead of the back flag and
                // sends 4103 instead of 4102.
                scanSession.setResetState(false);
                scanSession.setCancelState(true);
                tracker.transition(4103);
                MobclickAgent.onEvent(PreviewActivity.this, "CA0204");
                finish();
            }
        }
    };
    private View.OnClickListener resetListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Logger.debug(TAG, "reset click listener");

            if (!DimenUtil.isFastClick(v)) {

                // Only the reset flag changes here and no transition is sent; both branches finish
                // whether or not card data exists.
                scanSession.setResetState(true);
                if (scanSession.getCardData() == null) {
                    finish();
                } else {
                    finish();
                }
            }
        }
    };
    private View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.debug(TAG, "cancel click listener");

            if (!DimenUtil.isFastClick(v)) {

                // Cancel never finishes on its own; the dialog's buttons decide.
                showCancelDialog();
            }
        }
    };
    private final Object lock = new Object();
    private Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (lock) {
                loadPreviewBitmap();
            }
        }
    };

    /**
     * Holds the activity weakly so a queued message does not keep it reachable, and drops messages
     * once it has been collected. Message 1 builds views through initView; message 2 shows
     * whatever loadPreviewBitmap left in previewBitmap.
     */
    public static class PreviewHandler extends Handler {
        private final WeakReference<PreviewActivity> activityRef;

        public PreviewHandler(PreviewActivity activity) {
            activityRef = new WeakReference<PreviewActivity>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            PreviewActivity activity = activityRef.get();
            Logger.debug(TAG, "handleMessage, msg.what= " + msg.what);
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        activity.initView();
                        break;
                    case 2:
                        activity.previewImage.setImageBitmap(activity.previewBitmap);
                        break;
                }
            }

        }
    }

    /**
     * Decodes the image file subsampled so it is not far larger than the screen. A first pass with
     * inJustDecodeBounds reads only the dimensions, and each axis gets ceil(image / screen).
     * inSampleSize takes the larger factor, but only when both factors exceed 1. Example: a
     * 4000x3000 photo on a 1080x1920 screen gives factors 4 and 2, so it decodes at 1000x750. A
     * 1000x3000 image gives a width factor of 1 and is decoded at full size.
     */
    private Bitmap loadScaledBitmap(final String path) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        display.getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // scale the photo file to a image for preview.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int widthScaleFactor = (int) Math.ceil((double) options.outWidth / screenWidth);
        int heightScaleFactor = (int) Math.ceil((double) options.outHeight / screenHeight);
        if (widthScaleFactor > 1 && heightScaleFactor > 1) {
            if (widthScaleFactor > heightScaleFactor) {
                options.inSampleSize = widthScaleFactor;
            } else {
                options.inSampleSize = heightScaleFactor;
            }
        }

        // The second pass decodes pixels with the chosen sample size; left true, the flag would
        // make decodeFile return only bounds again.
        options.inJustDecodeBounds = false;
        Bitmap previewBitmap = BitmapFactory.decodeFile(path, options);
        return previewBitmap;
    }

    /**
     * Runs from message 1, after onCreate has already chosen a console. It prefers the session's
     * temp image path and overwrites the path taken from the intent. With no path, it decodes the
     * in-memory temp image synchronously; with neither, it finishes. It then rebinds the layout
     * fields to the OCR console views; listeners already set on other views stay attached.
     */
    private void initView() {

        Logger.debug(TAG, "initView, " + tracker.toString());

        previewImage = (ImageView) findViewById(R.id.iv_cs_preview_image);
        imagePath = scanSession.getTempImagePath();
        if (TextUtils.isEmpty(imagePath)) {
            byte[] imageBuffer = scanSession.getTempImage();
            if (imageBuffer == null) {
                Logger.debug(TAG, "onCreate, preview image null. exit.");
                finish();
                return;
            }
            previewBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
            // In-memory images are rotated only for rich-media pictures, and only when landscape,
            // turning them portrait. File images go through loadPreviewBitmap instead, which
            // rotates portrait ones.
            if (isRichMediaPic && previewBitmap.getHeight() < previewBitmap.getWidth()) {
                previewBitmap = ImageUtil.rotateBitmap(-90, previewBitmap);
            }

            previewImage.setImageBitmap(previewBitmap);
        } else {
            // Posted rather than called, so the scaled decode runs as a later task on the
            // handler's looper; its result comes back as message 2.
            handler.post(loadRunnable);
        }

        // 手机扫描界面
        doneLayout = findViewById(R.id.iv_cs_preview_ocr_front_done_layout);
        cancelLayout = findViewById(R.id.iv_cs_preview_ocr_front_cancel_layout);
        nextLayout = findViewById(R.id.tv_cs_preview_ocr_front_recognize_next);
        backLayout = findViewById(R.id.tv_cs_preview_ocr_front_recognize_back);
        doneNumButton = (Button) findViewById(R.id.iv_cs_preview_ocr_done_num);
    }

    /**
     * Switches to the take-picture console. It hides both OCR panels and the OCR cancel view found
     * in onCreate, then rebinds done, reset and back to the take-picture views and wires their
     * listeners. Next gets no listener in this layout.
     */
    private void updateViewForTakePic() {
        Logger.debug(TAG, "updateViewForTakePic, enter");

        findViewById(R.id.ll_cs_preview_console_ocr_front).setVisibility(View.GONE);
        findViewById(R.id.ll_cs_preview_console_ocr_head).setVisibility(View.GONE);
        cancelLayout.setVisibility(View.GONE);

        findViewById(R.id.ll_cs_preview_console_take_pic_front).setVisibility(View.VISIBLE);

        doneLayout = findViewById(R.id.iv_cs_preview_take_pic_front_done_layout);
        resetLayout = findViewById(R.id.iv_cs_preview_take_pic_reset_layout);
        backLayout = findViewById(R.id.iv_cs_preview_take_pic_recognize_back_layout);

        doneLayout.setOnClickListener(doneListener);
        resetLayout.setOnClickListener(resetListener);
        backLayout.setOnClickListener(backListener);
    }

    /**
     * Same take-picture console as updateViewForTakePic, except the back view is made invisible
     * and gets no listener, so only done and reset respond. INVISIBLE keeps the back view's space
     * in the layout.
     */
    private void updateViewForTakePicNoBack() {
        Logger.debug(TAG, "updateViewForTakePic, enter");

        findViewById(R.id.ll_cs_preview_console_ocr_front).setVisibility(View.GONE);
        findViewById(R.id.ll_cs_preview_console_ocr_head).setVisibility(View.GONE);
        cancelLayout.setVisibility(View.GONE);

        findViewById(R.id.ll_cs_preview_console_take_pic_front).setVisibility(View.VISIBLE);

        doneLayout = findViewById(R.id.iv_cs_preview_take_pic_front_done_layout);
        resetLayout = findViewById(R.id.iv_cs_preview_take_pic_reset_layout);
        backLayout = findViewById(R.id.iv_cs_preview_take_pic_recognize_back_layout);
        backLayout.setVisibility(View.INVISIBLE);
        doneLayout.setOnClickListener(doneListener);
        resetLayout.setOnClickListener(resetListener);
    }

    /**
     * Shows the OCR front console with back, done, reset and cancel wired. The counter and next
     * button are live only when there is no ECard bean, the session did not start from myself, and
     * recogStatus <= -1. For example, with 3 entries in getCardData the done button shows the
     * cs_over text followed by (3). Otherwise next is tinted public_40 and has no listener.
     */
    private void updateViewForFrontRec() {
        Logger.debug(TAG, "updateViewForFrontRec, enter");
        findViewById(R.id.ll_cs_preview_console_ocr_front).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_cs_preview_console_take_pic_front).setVisibility(View.GONE);
        findViewById(R.id.ll_cs_preview_console_ocr_head).setVisibility(View.VISIBLE);

        doneNumButton = (Button) findViewById(R.id.iv_cs_preview_ocr_done_num);
        cancelLayout = findViewById(R.id.iv_cs_preview_ocr_front_cancel_layout);
        doneLayout = findViewById(R.id.iv_cs_preview_ocr_front_done_layout);
        resetLayout = findViewById(R.id.tv_cs_preview_ocr_front_recognize_reset);
        nextLayout = findViewById(R.id.tv_cs_preview_ocr_front_recognize_next);
        backLayout = findViewById(R.id.tv_cs_preview_ocr_front_recognize_back);

        if (!hasCardData && !scanSession.isStartFromMyself() && recogStatus <= -1) {
            String doneText = getResources().getString(R.string.cs_over) + "(" + scanSession.getCardData().size() + ")";

            doneNumButton.setText(doneText);
            nextLayout.setOnClickListener(nextListener);
        } else {
            doneNumButton.setText(getResources().getString(R.string.cs_over));
            Button next = (Button) findViewById(R.id.tv_cs_preview_ocr_front_recognize_next);
            next.setTextColor(getResources().getColor(R.color.public_40));
            nextLayout.setOnClickListener(null);
        }

        backLayout.setOnClickListener(backListener);
        doneNumButton.setOnClickListener(doneListener);
        resetLayout.setOnClickListener(resetListener);
        cancelLayout.setOnClickListener(cancelListener);
    }

    /**
     * Like updateViewForFrontRec, with three differences. The back button is always tinted and
     * left without a listener. The counter condition also requires a session that is not
     * take-pic-back. Rich-media pictures hide the back button entirely.
     */
    private void updateViewForBackRec() {
        Logger.debug(TAG, "updateViewForBackRec, enter");
        findViewById(R.id.ll_cs_preview_console_ocr_front).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_cs_preview_console_ocr_head).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_cs_preview_console_take_pic_front).setVisibility(View.GONE);
        doneNumButton = (Button) findViewById(R.id.iv_cs_preview_ocr_done_num);
        Button backBtn = (Button) findViewById(R.id.tv_cs_preview_ocr_front_recognize_back);
        doneLayout = findViewById(R.id.iv_cs_preview_ocr_front_done_layout);
        cancelLayout = findViewById(R.id.iv_cs_preview_ocr_front_cancel_layout);
        resetLayout = findViewById(R.id.tv_cs_preview_ocr_front_recognize_reset);
        nextLayout = findViewById(R.id.tv_cs_preview_ocr_front_recognize_next);
        backBtn.setTextColor(getResources().getColor(R.color.scan_text_white_alpha));
        backBtn.setOnClickListener(null);
        if (!hasCardData && !scanSession.isTakePicBack() && !scanSession.isStartFromMyself() && recogStatus <= -1) {
            String doneText = getResources().getString(R.string.cs_over) + "(" + scanSession.getCardData().size() + ")";
            doneNumButton.setText(doneText);
            nextLayout.setOnClickListener(nextListener);
        } else {
            doneNumButton.setText(getResources().getString(R.string.cs_over));
            Button next = (Button) findViewById(R.id.tv_cs_preview_ocr_front_recognize_next);
            next.setTextColor(getResources().getColor(R.color.public_40));
            nextLayout.setOnClickListener(null);
        }
        if (isRichMediaPic) {
            backBtn.setVisibility(View.INVISIBLE);
        }

        doneNumButton.setOnClickListener(doneListener);
        resetLayout.setOnClickListener(resetListener);
        cancelLayout.setOnClickListener(cancelListener);

    }

    /**
     * Builds a two-button dialog; dismissing it by touching outside changes nothing. The positive
     * button applies the same offline rule and 8195 transition as doneListener, without the
     * analytics event. The negative button adds this activity to ActivityStack and then finishes
     * every registered activity, this one included.
     */
    private void showCancelDialog() {

        OraDialog.Builder builder = new OraDialog.Builder(this);

        View view = View.inflate(this, R.layout.ora_dialog_content_layout, null);
        final TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
        builder.setCustomView(view);
        messageView.setText(R.string.cs_cancel_dialog_content);
        builder.setPositiveButton(R.string.cs_cancel_dialog_ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                if (!AppUtil.isNetworkConnected(PreviewActivity.this) && scanSession.isStartFromMyself() && !hasCardData && !scanSession.isTakePicBack() && recogStatus != -2) {
                    ToastUtils.showToast(PreviewActivity.this, getResources().getString(R.string.ora_on_network));
                } else {
                    tracker.transition(8195);
                    finish();
                }
            }
        });
        builder.setNegativeButton(R.string.cs_cancel_dialog_no,
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityStack.activities.add(PreviewActivity.this);
                        ActivityStack.finishAll();
                    }
                });

        Dialog dialog = builder.create(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Runs under lock from loadRunnable. Portrait images are rotated -90 degrees to landscape
     * before message 2 hands the bitmap to previewImage.
     */
    private void loadPreviewBitmap() {
        previewBitmap = loadScaledBitmap(imagePath);
        if (previewBitmap.getHeight() > previewBitmap.getWidth()) {
            previewBitmap = ImageUtil.rotateBitmap(-90, previewBitmap);
        }
        handler.sendEmptyMessage(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate, enter");
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preview);
        cancelLayout = findViewById(R.id.iv_cs_preview_ocr_front_cancel_layout); // the take-picture consoles below hide it
        scanSession = AppStateCache.getInstance(this);
        tracker = ScanStateMachine.getInstance();

        // Both flags are read before a console is chosen, because every console method branches on
        // them.
        hasCardData = scanSession.getECardBean() != null;
        recogStatus = scanSession.getTakeCustomMode();
        Intent intent = getIntent();
        isFrontCamera = intent.getBooleanExtra("isFrontCamera", false);
        isRichMediaPic = intent.getBooleanExtra("set_rich_media_pic", false);
        imagePath = intent.getStringExtra("path");
        isHandMode = intent.getBooleanExtra("isHand", true);
        Logger.debug(TAG, "onCreate, enter path = " + imagePath);

        // Posting through the decor view defers initView until this method has chosen and wired a
        // console.
        getWindow().getDecorView().post(new Runnable() {

            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        });

        // With the back extra set, an idle state machine decides from start mode, the
        // take-pic-back flag and recogStatus <= 0. Outside start mode 2, it then inspects the last
        // entry of getCardData, so that list must be non-empty here. The front console is used
        // only when that entry has no back image. A non-idle state machine follows isBackState
        // instead.
        if (intent.getBooleanExtra("back", false)) {
            if (tracker.isIdle()) {
                if (scanSession.getStartMode() == 2) {
                    if (!scanSession.isTakePicBack() && recogStatus <= 0) {
                        updateViewForTakePic();
                    } else {
                        updateViewForTakePicNoBack();
                    }
                } else {
                    if (!scanSession.isTakePicBack() && recogStatus <= 0) {
                        if (scanSession.getCardData().get(scanSession.getCardData().size() - 1).getBackImage() == null) {
                            updateViewForFrontRec();
                        } else {
                            updateViewForBackRec();
                        }

                    } else {
                        updateViewForBackRec();
                    }
                }
            } else {
                if (scanSession.getStartMode() == 2) {
                    if (scanSession.isBackState()) {
                        updateViewForTakePic();
                    } else {
                        updateViewForTakePicNoBack();
                    }
                } else {
                    if (scanSession.isBackState()) {
                        updateViewForFrontRec();
                    } else {
                        updateViewForBackRec();
                    }
                }
            }
        } else {
            // Without the back extra, start_mode 4 in the intent or a positive recogStatus forces
            // updateViewForTakePicNoBack or updateViewForBackRec. Otherwise an idle tracker gets
            // the full take-picture or front console, and a non-idle one gets the same pair as the
            // forced case.
            if (intent.getIntExtra("start_mode", -1) == 4 || recogStatus > 0) {
                if (scanSession.getStartMode() == 2) {
                    updateViewForTakePicNoBack();
                } else {
                    updateViewForBackRec();
                }
            } else {
                if (tracker.isIdle()) {
                    if (scanSession.getStartMode() == 2) {
                        updateViewForTakePic();
                    } else {
                        updateViewForFrontRec();
                    }
                } else {
                    if (scanSession.getStartMode() == 2) {
                        updateViewForTakePicNoBack();
                    } else {
                        updateViewForBackRec();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy, enter");
        super.onDestroy();

        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (previewImage != null) {
            if (previewImage.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bmpd = (BitmapDrawable) previewImage.getDrawable();
                previewImage.setBackgroundResource(0);
                if (bmpd != null) {
                    bmpd.setCallback(null);
                    bmpd.getBitmap().recycle();
                }
            }
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        setContentView(R.layout.activity_null_view);

        previewImage = null;
        doneNumButton = null;
        doneLayout = null;
        resetLayout = null;
        cancelLayout = null;
        nextLayout = null;
        backLayout = null;

        doneListener = null;
        backListener = null;
        nextListener = null;
        resetListener = null;
        cancelListener = null;

    }

    /**
     * ********************************************
     * Key event monitoring
     * ********************************************
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // Only the first key-down is handled; auto-repeats from a held key get default
                // handling. Code 8194 is sent before either finishing (no card data) or opening
                // the cancel dialog, so the transition stands even if the dialog is then
                // dismissed.
                if (event.getRepeatCount() == 0) {
                    tracker.transition(8194);
                    if (scanSession.getCardData() == null) {
                        finish();
                    } else {
                        showCancelDialog();
                    }
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
                break;

            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause, enter");
        super.onPause();
        // Pairs with onPageStart in onResume under the same page name CA02.
        MobclickAgent.onPageEnd("CA02");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG, "onResume, enter");
        super.onResume();
        MobclickAgent.onPageStart("CA02");
        MobclickAgent.onResume(this);
    }
}
