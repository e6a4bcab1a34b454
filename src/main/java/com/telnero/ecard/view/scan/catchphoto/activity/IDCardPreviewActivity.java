/*
 * Shows a captured card photo full screen and lets the user confirm it, retake it, go back a step
 * or abandon the whole scan. The photo comes from a file path or, failing that, from raw bytes,
 * both held in the shared scan cache, and portrait and landscape images are rotated differently.
 * onCreate picks a front or back control layout from intent extras, the scan state machine's idle
 * state and cache flags, and wires the matching buttons. Confirming either finishes the screen or
 * uploads the card through the card model and then closes the first activity in the shared
 * activity stack with a result. Button handlers write flags into the cache and step the state
 * machine before finishing.
 */
package com.telnero.ecard.view.scan.catchphoto.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.callback.FuncCardResponseCallback;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.scan.utils.AppStateCache;
import com.telnero.ecard.view.scan.utils.ScanStateMachine;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.IOException;

import org.json.JSONObject;

public class IDCardPreviewActivity extends EventBusActivity {
    private static final String TAG = "CS-FunctionCardPreview";

    /**
     * Created in onCreate and used only by saveCard to send the edited card.
     */
    private FunctionCardsModel cardManager;

    private ImageView previewImageView = null;
    private Button doneButton = null;
    private View resetView = null;
    private View cancelLayout = null;
    private View backButton = null;
    /**
     * Shared cache holding the captured image, card data and the reset and back flags that this
     * screen reads and writes.
     */
    private AppStateCache scanData = null;
    private ScanStateMachine scanState = null;
    /**
     * Holds the most recent decoded or rotated bitmap; onDestroy recycles it.
     */
    private Bitmap previewBitmap = null;
    private Dialog loadingDialog;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Read from the "function_card_start_mode" extra, which defaults to 0; any value of 1 or more
     * forces the back layout in onCreate.
     */
    private int startMode = -1;
    private String previewPath;
    /**
     * Decodes the file in two passes: the first reads only its dimensions, the second decodes
     * pixels downsampled to roughly screen size. Also records the screen size in the width and
     * height fields.
     */
    private Bitmap decodeScaledBitmap(String imagePath, ImageView img) {
        Bitmap bitmap = null;
        //解析获取屏幕的宽和高
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath,options);

        // The ratios are rounded up. For a 4000x3000 file on a 1080x1440 screen this gives 4
        // and 3.
        int ratioWInt = (int)Math.ceil((double) options.outWidth / screenWidth);
        int ratioHInt = (int)Math.ceil((double) options.outHeight / screenHeight);

        // Downsampling happens only when the image exceeds the screen on both axes, and the larger
        // ratio wins, so in the example above inSampleSize is 4. A 2000x1000 file on a 1080x1920
        // screen gives ratios 2 and 1, so it is decoded at full size.
        if(ratioWInt > 1 && ratioHInt > 1){
            if(ratioWInt > ratioHInt){
                options.inSampleSize = ratioWInt;
            }else{
                options.inSampleSize = ratioHInt;
            }
        }

        // Must be reset before the second decode, or decodeFile would again return no bitmap and
        // only fill in the bounds.
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(imagePath,options);

        return  bitmap;
    }
    /**
     * show preview image
     */
    private void showPreview(ImageView view) {
        previewBitmap = decodeScaledBitmap(previewPath,view);
        // A landscape image is rotated 90 degrees and the rotated copy is shown. A portrait or
        // square one is shown as decoded, then rotated -90 degrees and written back over the same
        // file, so the file and the previewBitmap field no longer match what is on screen.
        if (previewBitmap.getHeight() < previewBitmap.getWidth()) {
            previewBitmap = ImageUtil.rotateBitmap(90,previewBitmap);
            view.setImageBitmap(previewBitmap);
        } else {
            view.setImageBitmap(previewBitmap);
            previewBitmap = ImageUtil.rotateBitmap(-90,previewBitmap);
            try {
                FileUtils.saveBitmap(previewBitmap, previewPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Loads the preview image and looks up the buttons shared by both layouts; it runs before
     * either layout method.
     */
    private void initView() {
            Log.d(TAG, "initView, " + scanState.toString());
            previewImageView = (ImageView) findViewById(R.id.iv_cs_preview_image);
            previewPath = scanData.getTempImagePath();
            // With no file path, the in-memory bytes are used; if those are also missing, the
            // activity finishes at once.
            if (TextUtils.isEmpty(previewPath)) {
                byte[] previewImage = scanData.getTempImage();
                if (previewImage == null) {
                    Log.d(TAG, "onCreate, preview image null. exit.");
                    finish();
                    return;
                }


                previewBitmap = BitmapFactory.decodeByteArray(previewImage, 0, previewImage.length);

                // Same orientation rule as showPreview, applied to the bitmap decoded from bytes.
                if (previewBitmap.getHeight() < previewBitmap.getWidth()) {
                    previewBitmap = ImageUtil.rotateBitmap(90,previewBitmap);
                    previewImageView.setImageBitmap(previewBitmap);
                } else {
                    previewImageView.setImageBitmap(previewBitmap);
                    previewBitmap = ImageUtil.rotateBitmap(-90,previewBitmap);
                    try {
                        FileUtils.saveBitmap(previewBitmap, previewPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }else{
                showPreview(previewImageView);
            }
            cancelLayout = findViewById(R.id.iv_cs_preview_ocr_front_cancel_layout);
            backButton = findViewById(R.id.tv_cs_preview_ocr_front_recognize_back);
            doneButton = (Button) findViewById(R.id.iv_cs_preview_ocr_done_num);

    }

    /**
     * Front layout: all four controls are active, including the back button that returns to the
     * previous recognition step.
     */
    private void updateViewForFrontRec() {
        Log.d(TAG, "updateViewForFrontRec, enter");
        //正面布局状态
        findViewById(R.id.ll_cs_preview_console_ocr_front).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_cs_preview_console_ocr_head).setVisibility(View.VISIBLE);
        doneButton = (Button) findViewById(R.id.iv_cs_preview_ocr_done_num);
        cancelLayout = findViewById(R.id.iv_cs_preview_ocr_front_cancel_layout);
        resetView = findViewById(R.id.tv_cs_preview_ocr_front_recognize_reset);
        backButton = findViewById(R.id.tv_cs_preview_ocr_front_recognize_back);
        backButton.setOnClickListener(backClickListener);
        doneButton.setOnClickListener(doneClickListener);
        resetView.setOnClickListener(resetClickListener);
        cancelLayout.setOnClickListener(cancelClickListener);
    }

    /**
     * Back layout: the back button is greyed out and its listener removed, so only done, reset and
     * cancel respond.
     */
    private void updateViewForBackRec() {
        Log.d(TAG, "updateViewForBackRec, enter");
        //反面布局
        findViewById(R.id.ll_cs_preview_console_ocr_front).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_cs_preview_console_ocr_head).setVisibility(View.VISIBLE);
        doneButton = (Button) findViewById(R.id.iv_cs_preview_ocr_done_num);
        Button backTextButton = (Button) findViewById(R.id.tv_cs_preview_ocr_front_recognize_back);
        cancelLayout = findViewById(R.id.iv_cs_preview_ocr_front_cancel_layout);
        resetView = findViewById(R.id.tv_cs_preview_ocr_front_recognize_reset);
        backTextButton.setTextColor(getResources().getColor(R.color.scan_text_white_alpha));
        backTextButton.setOnClickListener(null);
        doneButton.setOnClickListener(doneClickListener);
        resetView.setOnClickListener(resetClickListener);
        cancelLayout.setOnClickListener(cancelClickListener);
    }

    /**
     * Asks the user to confirm leaving the scan flow; the dialog cannot be dismissed by touching
     * outside it.
     */
    private void showCancelDialog() {
        OraDialog.Builder dialogBuilder = new OraDialog.Builder(this);
        View customContentView = View.inflate(this, R.layout.ora_dialog_content_layout, null);
        final TextView msgTextView = (TextView) customContentView.findViewById(R.id.dialog_message);
        dialogBuilder.setCustomView(customContentView);
        msgTextView.setText(R.string.cs_cancel_dialog_content1);
        dialogBuilder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // This activity is added to the stack first so that finishAll closes it
                    // together with the other scan screens.
                    ActivityStack.activities.add(IDCardPreviewActivity.this);
                    ActivityStack.finishAll();
                }
            });
        dialogBuilder.setNegativeButton(R.string.ora_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        Dialog dialog = dialogBuilder.create(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * preview done
     */
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "done click listener");
            // Repeated taps are ignored so a single tap cannot start two uploads.
            if (DimenUtil.isFastClick(v))
                return;

            scanState.transition(8195);

            if(scanData.isSaveFunctionCard()){
                saveCard();
            }else{
                finish();
            }


            // The analytics event is sent at once on both paths, before any upload result arrives.
            MobclickAgent.onEvent(IDCardPreviewActivity.this,"ID0203");
        }
    };

    // reset, jump to recognize.
    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Log.d(TAG, "reset click listener");
            if (DimenUtil.isFastClick(arg0))
                return;

            MobclickAgent.onEvent(IDCardPreviewActivity.this, "ID0201");

            scanData.setResetState(true);

            if (scanData.getCardData() == null) {
                finish();
            } else {
                finish();
            }
        }
    };

    // cancel back for preview
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Log.d(TAG, "cancel click listener");
            if (DimenUtil.isFastClick(arg0))
                return;

            showCancelDialog();
        }
    };

    /**
     * Clears the reset flag and sets the back flag in the cache before stepping the state machine,
     * so the screen returned to sees a back request rather than a reset.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Log.d(TAG, "reco back click listener");
            if (DimenUtil.isFastClick(arg0))
                return;

            MobclickAgent.onEvent(IDCardPreviewActivity.this, "ID0202");

            scanData.setResetState(false);
            scanData.setBackState(true);

            scanState.transition(4102);

            finish();
        }
    };

    private void showLoading() {
        loadingDialog = LoadingDialogs.showLoading(this, "");
        loadingDialog.show();
    }

    /**
     * The null check covers a screen closed before any loading dialog was shown.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Uploads the card held in the cache, attaching the current image path as its back-side
     * picture when both exist.
     */
    private void saveCard(){
        final FunctionCardBean mCard = scanData.getFunctionCard();
        // With no network only a toast is shown; no loading dialog appears and the preview stays
        // open so the user can try again.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, R.string.extend_personalpage_network_bad);
            return;
        }
        if (mCard != null && !TextUtils.isEmpty(scanData.getTempImagePath())) {
            mCard.setPicpathb(scanData.getTempImagePath());
        }
        showLoading();
        // The callback is invoked on the failure path through onResponse and on the success path
        // through onResponseWithTag.
        cardManager.editFunctionCard(mCard, false,true,new FuncCardResponseCallback() {
            @Override
            public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject errorResponse) {
                // On failure the loading dialog is closed and a toast shown, but the activity
                // stays open so done can be pressed again.
                Logger.info(TAG, "onFailure status :  " + statusCode + " , response : " + errorResponse);
                hideLoading();
                ToastUtils.showToast(IDCardPreviewActivity.this, R.string.save_failure);
            }

            @Override
            public void onResponseWithTag(int statusCode, JSONObject response, Object tag) {
                Logger.info(TAG, "onSuccess status :  " + statusCode + " , response : " + response);
                hideLoading();
                // On success this screen closes, and the back-side path, when set, is returned
                // under "function_card_back" to the first activity in the stack, which is then
                // finished as well.
                finish();
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(mCard.getPicpathb())) {
                    intent.putExtra("function_card_back", mCard.getPicpathb());
                }
                if(ActivityStack.activities.size()>0){
                    ActivityStack.activities.get(0).setResult(Activity.RESULT_OK, intent);
                    ActivityStack.activities.get(0).finish();
                }
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate, enter");
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_function_card_preview);

        // The cache and state machine must be obtained before initView, which reads both.
        scanData = AppStateCache.getInstance(this);
        scanState = ScanStateMachine.getInstance();
        cardManager = new FunctionCardsModel(this);

        Intent intent = getIntent();
        startMode = intent.getIntExtra("function_card_start_mode",0);
        initView();

        if (intent.getBooleanExtra("back", false)) { // start by back button
            if (scanState.isIdle()) {
                if(startMode >= 1){
                    updateViewForBackRec();
                }else{
                    if (scanData.getCardData().get(scanData.getCardData().size() - 1).getBackSide() == null) { // front
                        updateViewForFrontRec();
                    } else { // back
                        updateViewForBackRec();
                    }
                }

            } else {
                if (scanData.isBackState()) {
                    updateViewForFrontRec();
                } else {
                    updateViewForBackRec();
                }
            }
        } else {
            if(startMode >= 1) {
                updateViewForBackRec();
            }else{
                if (scanState.isIdle()) {
                    updateViewForFrontRec();
                } else { //normal preview
                    updateViewForBackRec();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy, enter");
        super.onDestroy();
        // Closes any loading dialog still showing so it does not outlive the activity.
        hideLoading();
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        // The view's drawable can be a different bitmap from the field above, since the portrait
        // path shows one bitmap and keeps its rotated copy, so it is recycled separately.
        if (previewImageView != null && previewImageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable toBeDeleteBitmap = (BitmapDrawable) previewImageView.getDrawable();
            previewImageView.setBackgroundResource(0);
            if (toBeDeleteBitmap != null) {
                toBeDeleteBitmap.setCallback(null);
                toBeDeleteBitmap.getBitmap().recycle();
            }
        }
        // Swapping in an empty layout detaches the old views so no recycled bitmap is drawn again.
        setContentView(R.layout.activity_null_view);
        previewImageView = null;
        doneButton = null;
        resetView = null;
        cancelLayout = null;
        backButton = null;
        // The listeners are anonymous inner classes holding this activity, so they are released
        // together with the views.
        doneClickListener = null;
        backClickListener = null;
        resetClickListener = null;
        cancelClickListener = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            scanState.transition(8194);
            if (scanData.getCardData() == null) {
                finish();
            } else {
                showCancelDialog();
            }

        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause, enter");
        MobclickAgent.onPageEnd("ID02");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume, enter");
        MobclickAgent.onPageStart("ID02");
        super.onResume();
    }
}
