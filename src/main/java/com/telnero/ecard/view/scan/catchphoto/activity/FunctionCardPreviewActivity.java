/*
 * Shows a captured function-card photo full screen and lets the user confirm it, retake it, go on
 * to the back side, or cancel the whole scan. onCreate reads the shared AppStateCache and
 * ScanStateMachine singletons and the intent extras, loads the image through initView, then wires
 * the bottom controls in one of two layouts: front, where recognize-back is active, or back, where
 * it is recolored and disabled. The button listeners send an analytics event, update the session
 * flags and the state machine, and finish. Done may instead upload the card through
 * FunctionCardsModel and close the activity at index 0 of ActivityStack, passing the back image
 * path as its result. onDestroy recycles the bitmaps and drops view and listener references.
 */
package com.telnero.ecard.view.scan.catchphoto.activity;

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
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.scan.utils.AppStateCache;
import com.telnero.ecard.view.scan.utils.ScanStateMachine;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.IOException;

import org.json.JSONObject;

public class FunctionCardPreviewActivity extends EventBusActivity {

    private ImageView previewImage = null;
    private Button doneButton = null;
    private View resetView = null;
    private View cancelView = null;
    private View recognizeBackView = null;
    private Dialog progressDialog;
    private FunctionCardsModel cardModel;

    private AppStateCache scanSession = null;
    private ScanStateMachine scanStatus = null;

    /**
     * Holds the bitmap kept after display; in the portrait branch this is the -90 rotated copy
     * that was saved to disk, not the one shown.
     */
    private Bitmap previewBitmap = null;
    private String imagePath;
    private int screenWidth;
    private int screenHeight;
    /**
     * The -1 start value is always replaced in onCreate, where a missing extra gives 0.
     */
    private int startMode = -1;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        Log.d("CS-FunctionCardPreview", "onCreate, enter");
        super.onCreate(saveInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_function_card_preview);
        scanSession = AppStateCache.getInstance(this);
        scanStatus = ScanStateMachine.getInstance();
        cardModel = new FunctionCardsModel(this);

        Intent intent = getIntent();
        // Any start mode of 1 or more forces the back layout in the no-back-extra path, and also
        // in the back-extra path while the state machine is idle.
        startMode = intent.getIntExtra("function_card_start_mode", 0);
        // initView loads the image first and calls finish when the session has neither a path nor
        // bytes; onCreate still goes on to wire the controls.
        initView();
        boolean back = intent.getBooleanExtra("back", false);

        // With the back extra the layout depends on the state machine: when idle, the latest card
        // entry decides; otherwise the session's back flag decides.
        if (back) {
            if(scanStatus.isIdle()){
                if(startMode>=1){
                    updateViewForBackRec();
                }else if(scanSession.getCardData().get(scanSession.getCardData().size()-1).getScanTime()==null){
                    updateViewForFrontRec();
                }else {
                    updateViewForBackRec();
                }
            }else {
                // When the back state is set, for example by recoBackListener, the front controls
                // are shown; otherwise the back controls are.
                if(scanSession.isBackState()){
                    updateViewForFrontRec();
                }else {
                    updateViewForBackRec();
                }
            }
        }else {
            // Without the back extra, an idle state machine gives the front layout and any other
            // state gives the back layout.
            if(startMode>=1){
                updateViewForBackRec();
            }else {
                if(scanStatus.isIdle()){
                    updateViewForFrontRec();
                }else {
                    updateViewForBackRec();
                }
            }
        }
    }

    /**
     * Sample size is applied only when the image is larger than the screen in both directions.
     * The ratios are rounded up: a 4000x3000 file on a 1080x1920 screen gives 4 and 2, and is
     * decoded with a sample size of 4.
     */
    private Bitmap decodeSampledBitmap(String path, ImageView view) {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        final int widthRatio = (int) Math.ceil((double) options.outWidth / screenWidth);
        final int heightRatio = (int) Math.ceil((double) options.outHeight / screenHeight);
        // Both ratios must exceed 1; a 2000x1000 file on a 1080x1920 screen gives ratios 2 and 1,
        // so it is decoded at full size.
        if (widthRatio > 1 && heightRatio > 1) {
            if (widthRatio > heightRatio) {
                options.inSampleSize = widthRatio;
            } else {
                options.inSampleSize = heightRatio;
            }
        }
        // This must be reset, or the second decodeFile would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private void loadPreview(ImageView view){
        previewBitmap = decodeSampledBitmap(imagePath, view);
        // A landscape bitmap is rotated 90 degrees before display; a portrait one is shown as
        // decoded, then a -90 rotated copy overwrites the source file.
        if (previewBitmap.getHeight() < previewBitmap.getWidth()) {
            previewBitmap = ImageUtil.rotateBitmap(90, previewBitmap);
            view.setImageBitmap(previewBitmap);
        }else {
            view.setImageBitmap(previewBitmap);
            previewBitmap =ImageUtil.rotateBitmap(-90, previewBitmap);
            try {
                FileUtils.saveBitmap(previewBitmap,imagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        Log.d("CS-FunctionCardPreview", "initView, "+scanStatus.toString());
        previewImage = (ImageView) findViewById(R.id.iv_cs_preview_image);
        // A file path is preferred; the raw bytes in the session are used only when the path is
        // empty.
        imagePath = scanSession.getTempImagePath();
        if(TextUtils.isEmpty(imagePath)){
            byte[] data = scanSession.getTempImage();
            if (data == null) {
                Log.d("CS-FunctionCardPreview", "onCreate, preview image null. exit.");
                finish();
                return;
            }
            // The bytes get the same orientation handling as loadPreview.
            previewBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (previewBitmap.getHeight() < previewBitmap.getWidth()) {
                previewBitmap = ImageUtil.rotateBitmap(90, previewBitmap);
                previewImage.setImageBitmap(previewBitmap);
            }else {
                previewImage.setImageBitmap(previewBitmap);
                previewBitmap =ImageUtil.rotateBitmap(-90, previewBitmap);
                try {
                    FileUtils.saveBitmap(previewBitmap,imagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else {
            loadPreview(previewImage);
        }
        cancelView = findViewById(R.id.iv_cs_preview_ocr_front_cancel_layout);
        recognizeBackView = findViewById(R.id.tv_cs_preview_ocr_front_recognize_back);
        doneButton = (Button) findViewById(R.id.iv_cs_preview_ocr_done_num);
    }


    /**
     * Both console layouts are made visible and all four controls get listeners, including
     * recognize-back.
     */
    private void updateViewForFrontRec() {
        Log.d("CS-FunctionCardPreview", "updateViewForFrontRec, enter");
        findViewById(R.id.ll_cs_preview_console_ocr_front).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_cs_preview_console_ocr_head).setVisibility(View.VISIBLE);
        doneButton = (Button) findViewById(R.id.iv_cs_preview_ocr_done_num);
        cancelView = findViewById(R.id.iv_cs_preview_ocr_front_cancel_layout);
        resetView = findViewById(R.id.tv_cs_preview_ocr_front_recognize_reset);
        recognizeBackView = findViewById(R.id.tv_cs_preview_ocr_front_recognize_back);

        recognizeBackView.setOnClickListener(recoBackListener);
        doneButton.setOnClickListener(doneListener);
        resetView.setOnClickListener(resetListener);
        cancelView.setOnClickListener(cancelListener);
    }


    private void updateViewForBackRec() {
        Log.d("CS-FunctionCardPreview", "updateViewForBackRec, enter");
        findViewById(R.id.ll_cs_preview_console_ocr_front).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_cs_preview_console_ocr_head).setVisibility(View.VISIBLE);
        doneButton = (Button) findViewById(R.id.iv_cs_preview_ocr_done_num);
        Button recognizeBackButton = (Button) findViewById(R.id.tv_cs_preview_ocr_front_recognize_back);
        cancelView = findViewById(R.id.iv_cs_preview_ocr_front_cancel_layout);
        resetView = findViewById(R.id.tv_cs_preview_ocr_front_recognize_reset);
        // Recognize-back is recolored and its listener removed, so in this layout only done, reset
        // and cancel respond.
        recognizeBackButton.setTextColor(getResources().getColor(R.color.scan_text_white_alpha));
        recognizeBackButton.setOnClickListener(null);
        doneButton.setOnClickListener(doneListener);
        resetView.setOnClickListener(resetListener);
        cancelView.setOnClickListener(cancelListener);
    }

    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("CS-FunctionCardPreview", "done click listener");
            // isFastClick drops rapid repeat taps; the same guard opens every listener here.
            if (DimenUtil.isFastClick(v)) {
                return;
            }
            // The transition runs before the branch, so the state machine moves whether the card
            // is uploaded or the screen just closes.
            scanStatus.transition(8195);
            // The session flag chooses between uploading the card and simply closing.
            if (scanSession.isSaveFunctionCard()) {
                saveFunctionCard();
            } else {
                finish();
            }
            MobclickAgent.onEvent(FunctionCardPreviewActivity.this,  "MM0301");
        }
    };


    private View.OnClickListener recoBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("CS-FunctionCardPreview", "reco back click listener");
            if (DimenUtil.isFastClick(v)) {
                return;
            }
            MobclickAgent.onEvent(FunctionCardPreviewActivity.this, "MM0303");
            // These flags stay in the shared session for the screen this activity returns to, and
            // for onCreate's back-state check.
            scanSession.setResetState(false);
            scanSession.setBackState(true);
            scanStatus.transition(4102);
            finish();
        }
    };

    private View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("CS-FunctionCardPreview", "reset click listener");
            if (DimenUtil.isFastClick(v)) {
                return;
            }
            MobclickAgent.onEvent(FunctionCardPreviewActivity.this, "MM0302");
            // Marks the session for a reset; every accepted click then finishes, whether or not
            // card data exists.
            scanSession.setResetState(true);
            if(scanSession.getCardData()==null){
                finish();
            }else {
                finish();
            }
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("CS-FunctionCardPreview", "cancel click listener");
            if (DimenUtil.isFastClick(v)) {
                return;
            }
            showCancelDialog();
        }
    };

    private void showCancelDialog() {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View view = View.inflate(this, R.layout.ora_dialog_content_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.dialog_message);
        builder.setCustomView(view);
        textView.setText(R.string.cs_cancel_dialog_content1);
        builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                // Adding this activity first lets finishAll close it along with every other
                // activity tracked in ActivityStack.
                ActivityStack.activities.add(FunctionCardPreviewActivity.this);
                ActivityStack.finishAll();
            }
        });

        builder.setNegativeButton(R.string.ora_cancel, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // This local dialog shadows the progressDialog field, so hideProgress and onDestroy never
        // dismiss it.
        final Dialog progressDialog = builder.create(true);
        // With outside taps disabled, the user has to choose one of the two buttons or use the
        // back key.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void showProgress() {
        // Kept in the field so that hideProgress, and onDestroy through it, can dismiss it later.
        progressDialog = LoadingDialogs.showLoading(this, "");
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void saveFunctionCard() {
        final FunctionCardBean tccb = scanSession.getFunctionCard();
        // When offline, a toast is shown and nothing else happens; no progress dialog appears.
        boolean isNetworkUsable = NetworkUtils.isNetworkAvailable(this);
        if (!isNetworkUsable) {
            ToastUtils.showToast(this, R.string.extend_personalpage_network_bad);
            return;
        }
        // The current temp image path is stored on the bean as its back picture path before
        // upload.
        if (tccb != null && !TextUtils.isEmpty(scanSession.getTempImagePath())) {
            tccb.setPicpathb(scanSession.getTempImagePath());
        }

        showProgress();
        cardModel.editFunctionCard(tccb, false, true, new FuncCardResponseCallback() {
            @Override
            public void onResponse(int status, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                Logger.info("CS-FunctionCardPreview", "onSuccess status :  " + status + " , response : " + response);
                // This callback is treated as a failure: the progress dialog is hidden, a failure
                // toast is shown and the activity stays open.
                hideProgress();
                ToastUtils.showToast(FunctionCardPreviewActivity.this, R.string.save_failure);
            }

            @Override
            public void onResponseWithTag(int status, JSONObject response, Object tag) {
                Logger.info("CS-FunctionCardPreview", "onSuccess status :  " + status + " , response : " + response);
                // This is the success path; the progress dialog is not hidden here, but onDestroy
                // dismisses it after finish.
                finish();
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(tccb.getPicpathb())) {
                    intent.putExtra("function_card_back", tccb.getPicpathb());
                }
                if (ActivityStack.activities.size() > 0) {
                    // The result carrying the back path goes to the first tracked activity, which
                    // is then closed as well.
                    ActivityStack.activities.get(0).setResult(RESULT_OK, intent);
                    ActivityStack.activities.get(0).finish();
                }
            }
        });

    }


    @Override
    protected void onResume() {
        Log.d("CS-FunctionCardPreview", "onResume, enter");
        // Paired with onPageEnd in onPause so that analytics times the page while it is in the
        // foreground.
        MobclickAgent.onPageStart("MM03");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("CS-FunctionCardPreview", "onPause, enter");
        MobclickAgent.onPageEnd("MM03");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean key = true;
        // Only the first back event is handled here: with no card data the screen closes,
        // otherwise the cancel dialog is shown; repeated back events and all other keys go to the
        // superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            scanStatus.transition(8194);
            if(scanSession.getCardData()==null){
                finish();
            }else {
                showCancelDialog();
            }
        } else {
            key = super.onKeyDown(keyCode, event);
        }
        return key;
    }

    @Override
    protected void onDestroy() {
        Log.d("CS-FunctionCardPreview", "onDestroy, enter");
        super.onDestroy();
        hideProgress();
        // The displayed bitmap can differ from previewBitmap after a portrait rotation, so both
        // are recycled.
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (previewImage != null && previewImage.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) previewImage.getDrawable();
            previewImage.setBackgroundResource(0);
            if (bd != null) {
                bd.setCallback(null);
                bd.getBitmap().recycle();
            }
        }
        // Swapping in an empty layout detaches the preview hierarchy before the view and listener
        // fields are cleared.
        setContentView(R.layout.activity_null_view);
        previewImage = null;
        doneButton = null;
        resetView = null;
        cancelView = null;
        recognizeBackView = null;
        doneListener = null;
        recoBackListener = null;
        resetListener = null;
        cancelListener = null;
    }
}
