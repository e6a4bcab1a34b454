/*
 * Shows either the user's own card QR code or a live camera scanner, and decides what to do with
 * each decoded QR string, whether it comes from the camera or from a gallery image. Startup is
 * split across steps: loadData sets the layout and posts message 100 to run setupViews, onStart
 * checks permissions and location and, in scan mode, posts restartPreviewRunnable, and the surface
 * callbacks open and close the camera through CameraController. After every open attempt
 * initCamera sends message 101, which runs initDispatcher; initDispatcher builds the ScanHandler
 * and starts the scan line only once a camera is open. handleQRResult sorts results by content
 * into card-number checks, exchange links sent to the server, encrypted scanner links, device
 * pairing or unlock links, vCards and other links. Any rejected result shows a toast and calls
 * restartPreviewAfterDelay, so that scanning resumes.
 */
package com.telnero.ecard.view.scan.utils.cameradialog;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.base.BaseActivity;
import com.telnero.ecard.framework.datamanager.utils.VcfUtils;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.selectPicture.ImageSelector;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.util.ScreenUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.profile.MyselfModel;
import com.telnero.ecard.view.cards.activity.EditCardBasicInfoActivity;
import com.telnero.ecard.view.exchange.activity.QrCodeExchangeResultActivity;
import com.telnero.ecard.view.exchange.flow.QrImageManager;
import com.telnero.ecard.view.myself.activity.MyOrangeHelpActivity;
import com.telnero.ecard.view.myself.activity.MyOrangeScanMatchingActivity;
import com.telnero.ecard.view.myself.activity.MyOrangeSettingActivity;
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.scan.activity.FujitsuScannerCardScanActivity;
import com.telnero.ecard.view.scan.qrscan.CameraController;
import com.telnero.ecard.view.scan.qrscan.ViewfinderView;
import com.telnero.ecard.view.scan.utils.AesHexCrypto;
import com.telnero.ecard.view.scan.utils.ImageUtils;
import com.telnero.ecard.view.scan.utils.ScanUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QRScanActivity extends BaseActivity {
    private Dialog loadingDialog;
    /**
     * Delay used by every restart after a rejected or failed scan. It is static and not final, so
     * all instances share one value.
     */
    private static long RESTART_DELAY_MS = 1000;
    /**
     * The exchange and scanner-download paths are compared with endsWith against the URL part
     * before the first '?', so any scheme and host may come before them.
     */
    private final  String exchangeIdPath = "/h5/exchange/id.html";
    private final  String downloadScannerPath = "/h5/imora/downloadForScanner.html";
    private final String pathSuffix = "/DVqhgs";

    /**
     * Static flag shared by all instances: initViews sets it, onDestroy clears it, and onCreate
     * only logs it.
     */
    public static boolean isRunning = false;
    private CardInfo myCard = null;// 自己名片数据

    /**
     * Created in initViews and used there once, to load the sorted card list and the default own
     * card.
     */
    private MyCardModel   cardDataManager = null;
    private View scanLayout       = null;
    private View myQrLayout       = null;
    private View apertureView       = null;
    private ImageView myQrImage = null;
    private ImageView scanLineImage = null;
    private ImageView cancelImage = null;
    private TextView galleryText = null;

    private TextView  myNameText       = null;
    private TextView  myIdentityText   = null;
    private TextView  cameraPromptText = null;
    private TextView horizontalPromptText = null;

    private ImageView myQrIcon = null;
    private TextView myQrText = null;
    private ImageView scanIcon = null;
    private TextView scanText = null;
    private Bitmap myQrBitmap = null;
    private RelativeLayout positionLayout;

    /**
     * Raw camera taken from cameraManager after openDriver succeeds. surfaceDestroyed and
     * pauseCamera set it back to null, and surfaceChanged and initDispatcher check it before they
     * use the camera.
     */
    private Camera           camera        = null;
    private int              startMode     = 0;        // default 0 : my qr, 1 : scan qr

    private int              cameraState = 0;        //0:open success, 1:open fail, 2:has no permission
    /**
     * Counts RuntimeExceptions thrown in initCamera and is never reset. Only the first failure,
     * when the count is exactly 1, causes one retry and, on SDK 22 and below, the permission
     * prompt in message 101.
     */
    private int cameraErrorCount = 0;
    /**
     * Scan-line travel in dp and the duration of one sweep in ms; setupViews lowers them to 70 and
     * 1000 for function-card scanning.
     */
    private int              scanLineMargin= 170;
    private int             scanLineDuration = 1800;

    private CameraController cameraManager = null;
    /**
     * Built during field initialisation on the thread that creates the activity. It holds the
     * activity only weakly and carries messages 100 and 101 and the posted restart and decode
     * runnables.
     */
    private ActivityHandler handler2 = new ActivityHandler(this);
    /**
     * Decode loop for the current camera session. initDispatcher creates it in scan mode once a
     * camera is open, and it is quit and set to null on onStop and on a switch back to my-QR mode.
     */
    private ScanHandler      captureHandler = null;
    private ViewfinderView   viewfinderView = null;
    private SurfaceView      surfaceView    = null;
    /**
     * Decode settings passed unchanged to each new ScanHandler; the restart paths set the formats
     * and the character set back to null before the next handler is built.
     */
    private Collection<BarcodeFormat> decodeFormats = null;;
    private Map<DecodeHintType,?>    decodeHints = null;
    private String characterSet = null;;
    /**
     * True once the camera has been or is being opened for the current surface. surfaceCreated,
     * setupViews and restartPreviewRunnable check it so that the camera is opened only once. It is
     * cleared by surfaceDestroyed and by a switch to my-QR mode.
     */
    private boolean          hasSurface = false;
    private final CameraSurfaceCallback surfaceCallback = new CameraSurfaceCallback();

    // 扫描动画
    private TranslateAnimation scanAnimation = null;

    /**
     * Query keys kept from an exchange link; initViews fills it and handleQRResult drops every
     * other key.
     */
    private List<String> requiredFields = new ArrayList<>();
    /**
     * Last known position, starting at 0. onStart treats latitude 0 with longitude 0 as "no fix
     * yet". The values are copied into the exchange and scanner intents.
     */
    private double latitude = 0;
    private double longitude = 0;
    private MapManager locationHelper;
    /**
     * Loaded once in initViews. An exchange link whose q value equals one of these cards' server
     * IDs is refused as a duplicate.
     */
    private List<CardInfo> cardList = null;
    /**
     * Entry flags taken from the intent. The two device flags and the function-card flag narrow
     * which QR content is accepted and hide the gallery and mode switch.
     */
    private boolean isMyOrangeStart = false;
    private boolean isMyOrangeSearchStart = false;
    private boolean isFunctionCardQr = false;
    /**
     * -1 when the intent gives no scan type. A value of 2 refuses every result except the fixed
     * URL prefix handled first in handleQRResult.
     */
    private int scanType = -1;

    /**
     * Builds a non-cancelable dialog whose positive button opens location settings for actionType
     * 0 or Bluetooth settings for actionType 1. Both buttons restart the preview after the delay,
     * so scanning resumes once the user comes back.
     */
    private void showSettingPrompt(int promptMessage, final int actionType, int buttonMessage){
        final OraDialog.Builder builder = new OraDialog.Builder(QRScanActivity.this);
        View dialogView = View.inflate(QRScanActivity.this,R.layout.ora_dialog_content_layout,null);
        TextView messageTxt = (TextView) dialogView.findViewById(R.id.dialog_message);
        messageTxt.setText(promptMessage);
        builder.setCustomView(dialogView);
        builder.setPositiveButton(buttonMessage,new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(builder!=null){
                    builder.dismiss();
                }
                // Any actionType other than 0 or 1 opens no settings screen; the preview still
                // restarts.
                if (actionType == 0) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    QRScanActivity.this.startActivity(intent);
                } else if (actionType == 1) {
                    Intent mIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    QRScanActivity.this.startActivity(mIntent);
                }
                QRScanActivity.this.restartPreviewAfterDelay(RESTART_DELAY_MS);
            }
        });
        builder.setNegativeButton(R.string.my_orange_cancel,new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(builder!=null){
                    builder.dismiss();
                }
                QRScanActivity.this.restartPreviewAfterDelay(RESTART_DELAY_MS);
            }
        });
        // Because the dialog cannot be cancelled, the only way out is one of the two buttons, and
        // both of them restart the scanner.
        OraDialog mSettingDialog = builder.create(false);
        mSettingDialog.setCancelable(false);
        mSettingDialog.show();
    }

    /**
     * Opens the camera once for the given surface, binds the preview and starts it, and records
     * the result in cameraState: 0 for success or already open, 1 for an IOException, 2 for a
     * RuntimeException. Message 101 is sent from the finally block, so initDispatcher runs after
     * every attempt, including the early return when the camera is already open.
     */
    private void initCamera(SurfaceHolder surfaceHolder, int cameraId) {
        Logger.debug("CS-QRScanActivity", "initCamera, enter");
        Logger.debug("CS-QRScanActivity", "mCameraId  :" + cameraId);

        // Callers pass surfaceView's holder; a null holder is a programming error and stops the
        // call before any state changes.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }

        try {
            // 打开并初始化相机
            if (!cameraManager.isOpen()) {
                cameraManager.openDriver(surfaceHolder, cameraId);
                // The torch is switched off before the preview starts, so a new session never
                // begins with the light on.
                cameraManager.setTorch(false);
                camera = cameraManager.getCamera();

                setPreviewAndStart(surfaceHolder, cameraId);
                cameraState = 0;
            } else {
                cameraState = 0;
                Logger.debug("CS-QRScanActivity", "initCamera() while already open -- late SurfaceView callback?");
                return;
            }
        } catch (IOException ioe) {
            // cameraState 1 or 2 makes initDispatcher hide the scan line instead of animating it.
            cameraState = 1;
        } catch (RuntimeException e) {
            Logger.debug("CS-QRScanActivity", "initCamera()2 " + cameraManager.isOpen());
            cameraState = 2;
            cameraErrorCount ++;
        } finally {
            handler2.sendEmptyMessage(101);
        }

        // Retries only when the first RuntimeException has just been counted. For example, the
        // count goes 0→1, the recursive call opens camera 0 again, and if it fails the count
        // becomes 2 and no further retry happens. Each attempt sends its own message 101.
        if (!cameraManager.isOpen() && cameraErrorCount == 1) {
            initCamera(surfaceHolder, 0);
        }

        Logger .debug("CS-QRScanActivity", "initCamera()3 " + cameraManager.isOpen());
    }


    /**
     * Shown when camera permission is missing. The positive button opens the app settings through
     * DeviceUtil and the negative button only closes the dialog, so scanning is not restarted from
     * here.
     */
    private void showGpsPrompt(String dialogMessage){
        OraDialog.Builder alertDialog = new OraDialog.Builder(this);
        View dialogView = View.inflate(this,R.layout.ora_dialog_content_layout,null);
        TextView messageTxt = (TextView) dialogView.findViewById(R.id.dialog_message);
        messageTxt.setText(dialogMessage);
        alertDialog.setCustomView(dialogView);
        alertDialog.setPositiveButton(R.string.relation_map_gps_alert_button_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DeviceUtil.openSettings(QRScanActivity.this);
            }
        });
        alertDialog.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // create(true) with setCanceledOnTouchOutside(false): a tap outside does not close the
        // prompt, and the user must choose a button.
        Dialog dialog = alertDialog.create(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 通过二维码获取名片信息
     */
    private void requestQrCardInfo(final HashMap<String, String> map) {

        // Only the q entry is sent, as vcardid, together with the act value; name, company and any
        // other key are skipped here but still passed to the result screen on success.
        RequestParams params = new RequestParams();
        params.put("act", "getqrcopycard");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Logger.info("CS-QRScanActivity", "getQrCodeCardInfo: " + entry.getKey() + "=" + entry.getValue());

            if ("name".equals(entry.getKey())) {
                continue;
            } else if ("company".equals(entry.getKey())) {
                continue;
            } else if ("q".equals(entry.getKey())) {
                params.put("vcardid", entry.getValue());
            } else {
                continue;
            }
        }

        //请求后台
        ApiClient.postVcardRequest(this, TokenServiceManager.getAccessToken(), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject response) {
                        // On any HTTP failure the user sees the network prompt and scanning
                        // restarts; nothing is forwarded.
                        super.onFailure(statusCode, headers, throwable, response);
                        Logger.info("CS-QRScanActivity", "onFailure statusCode "
                                + statusCode);
                        String promptStr = QRScanActivity.this.getResources().getString(R.string.yp_error_message_network_issue);
                        QRScanActivity.this.showToast(promptStr);
                        QRScanActivity.this.restartPreviewAfterDelay(RESTART_DELAY_MS);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        try {
                            super.onSuccess(statusCode, headers, response);
                            if (response != null) {
                                // getJSONObject throws JSONException when head is missing; the
                                // catch below then restarts the preview.
                                JSONObject headObject = response
                                        .getJSONObject("head");
                                if(headObject.has("error")){
                                    JSONObject errorObject =  headObject.getJSONObject("error");
                                    if(errorObject.has("errorcode")){
                                        int errorCode = errorObject.getInt("errorcode");
                                        // Only error code 999004 shows a prompt and restarts the
                                        // preview; another code, or an error object without
                                        // errorcode, takes no further step in this handler.
                                        if(errorCode==999004){
                                            String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_card_is_not_exit);
                                            QRScanActivity.this.showToast(promptStr);
                                            QRScanActivity.this.restartPreviewAfterDelay(RESTART_DELAY_MS);
                                        }
                                    }
                                }else{
                                    // The body is only fetched, not read. A missing body throws
                                    // JSONException, so the exchange screen opens only when the
                                    // response has a body.
                                    response.getJSONObject("body");

                                    // Every parsed query entry, including name and company, is
                                    // copied as an extra, so the result screen receives the same
                                    // keys that handleQRResult kept.
                                    Intent it = new Intent(QRScanActivity.this,QrCodeExchangeResultActivity.class);
                                    // 把请求的信息返回
                                    for (Map.Entry<String, String> entry : map
                                            .entrySet()) {
                                        it.putExtra(entry.getKey(),
                                                entry.getValue());
                                    }
                                    it.putExtra("latitude", latitude);
                                    it.putExtra("longitude", longitude);
                                    // myCard is set here because handleQRResult sends the request
                                    // only after it has checked myCard for null and for id -1.
                                    it.putExtra("selfvcardid", myCard.getServerId());
                                    it.putExtra("card_bean",myCard);
                                    it.putExtra("fromMoule","CSMainActivity");
                                    QRScanActivity.this.startActivity(it);
                                    // The scanner closes itself after a successful lookup, so
                                    // going back does not return to a camera session that has
                                    // stopped.
                                    QRScanActivity.this.finish();
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.error("CS-QRScanActivity","getQrCodeCardInfo JSONException");
                            QRScanActivity.this.restartPreviewAfterDelay(RESTART_DELAY_MS);
                        }
                        Logger.info("CS-QRScanActivity", "getQrCodeCardInfo onSuccess response is " + response + "status " + statusCode);
                    }}
        );
    }

    /**
     * Builds the key bytes from pwd through AesHexCrypto.toHex and hexToBytes, decrypts params
     * into a JSON string, and reads the optional fields name, pass, id and type. An intent is
     * returned only when name is non-empty. Any exception, such as bad input, a failed decryption
     * or JSON that is not an object, is caught and gives null, which the caller reports as an
     * invalid code.
     */
    private Intent buildScannerCardIntent(String pwd, String params){
        Intent intent = null;
       try {

           Logger.info("CS-QRScanActivity", "原文:" + params);
           byte[] key = AesHexCrypto.hexToBytes(AesHexCrypto.toHex(pwd));
           String jsonStr = AesHexCrypto.decrypt(key, params);
           JSONObject jsonObject =  (JSONObject) new JSONTokener(jsonStr).nextValue();
           String name = null;
           String pass = null;
           String id = null;
           String type = null;
           if(jsonObject.has("name")){
               name = jsonObject.getString("name");
           }
           if(jsonObject.has("pass")){
               pass = jsonObject.getString("pass");
           }
           if(jsonObject.has("id")){
               id = jsonObject.getString("id");
           }
           if(jsonObject.has("type")){
               type = jsonObject.getString("type");
           }
           if(name!=null&&name.length()>0){
               intent = new Intent(this, FujitsuScannerCardScanActivity.class);
               intent.putExtra("scanner_name",name);
               intent.putExtra("password",pass);
               intent.putExtra("scanner_id",id);
               // scanner_type is added only when present. pass and id are always put, and may be
               // null.
               if(!TextUtils.isEmpty(type)){
                   intent.putExtra("scanner_type",type);
               }
               // Location is whatever the last fix gave; it is 0 when no fix has arrived yet.
               intent.putExtra("scanner_latitude",latitude);
               intent.putExtra("scanner_longitude",longitude);
           }
       }catch (Exception e){
           e.printStackTrace();
       }
        return intent;
    }



    /**
     * Asks the current ScanHandler to restart decoding after delayMS through the
     * cs_restart_preview message. With no handler, for example in my-QR mode or before the camera
     * opens, only the scan layout is made visible.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        Logger.debug("CS-QRScanActivity", "restartPreviewAfterDelay, enter");
        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(R.id.cs_restart_preview, delayMS);
        }
        scanLayout.setVisibility(View.VISIBLE);
    }



    /**
     * Registered from setupViews, onStart and restartPreviewRunnable. hasSurface guards against
     * opening the camera twice when both the callback and setupViews try to.
     */
    private class CameraSurfaceCallback implements SurfaceHolder.Callback {

        /**
         * Reapplies the camera parameters on every surface change. It does nothing unless the
         * driver is open and camera is set.
         */
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder,
                                   int format, int width, int height) {
            Logger.debug("CS-QRScanActivity", "surfaceChanged, enter");
            if (!cameraManager.isOpen()) {
                return;
            }
            if (camera == null ) {
                return;
            }
            try {
                configureCameraParams();
            } catch (RuntimeException ex) {
                Logger.debug("CS-QRScanActivity", "==========ex=" + ex.getMessage());
            } finally {
                // startPreview sits in finally so the preview resumes even when the device rejects
                // the parameters in configureCameraParams.
                camera.startPreview();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.debug("CS-QRScanActivity", "surfaceCreated, enter");
            if (!hasSurface) {
                hasSurface = true;
                // The back camera, id 0, is always requested here.
                initCamera(holder, 0);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.debug("CS-QRScanActivity", "surfaceDestroyed, enter");
            hasSurface = false;
            cameraManager.closeDriver();
            camera = null;
        }
    }

    /**
     * The display has to be bound before startPreview, otherwise the frames have nowhere to be
     * drawn. An IOException from setPreviewDisplay goes up to initCamera, which records
     * cameraState 1.
     */
    private void setPreviewAndStart(SurfaceHolder surfaceHolder, int cameraId) throws IOException {

        camera.setPreviewDisplay(surfaceHolder);
        configureCameraParams();
        camera.startPreview();
    }

    private void showToast(String message) {
        ToastUtils.showToast(this,message);
    }

    /**
     * Gravity value 3 is Gravity.LEFT, so the message is left-aligned. The only button closes the
     * dialog and restarts the preview.
     */
    private void showUnlockDialog(String dialogMessage){
        OraDialog.Builder builder = new OraDialog.Builder(this, R.style.OraDialogDefault);
        builder.setTitle(R.string.cs_qr_scan_orange_unlock_title);
        builder.setMessageGravity(3);
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(R.string.cs_qr_scan_orange_unlock_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                QRScanActivity.this.restartPreviewAfterDelay(RESTART_DELAY_MS);
            }
        });

        Dialog mNetwordDialog = builder.create(true);
        mNetwordDialog.setCanceledOnTouchOutside(false);
        mNetwordDialog.show();
    }

    /**
     * Called once from initViews. These four keys are the only query keys that handleQRResult
     * keeps from an exchange link.
     */
    private void initRequiredFields(){
        requiredFields.add("q");
        requiredFields.add("name");
        requiredFields.add("company");
        requiredFields.add("qmodule");
    }

    /**
     * Runs on message 100 after loadData has set the layout. It binds the views, creates the
     * CameraController that every camera call here depends on, fills the own-card QR, and opens
     * the camera directly when the activity starts in scan mode.
     */
    private void setupViews(){
        // A single loading dialog is created and reused; the unlock path shows it and onStop
        // dismisses it.
        if(loadingDialog == null){
            loadingDialog = LoadingDialogs.showLoading(this, "");
        }
        viewfinderView = (ViewfinderView) findViewById(R.id.cs_viewfinder_view);
        horizontalPromptText = (TextView) findViewById(R.id.cs_qr_scan_horizontal_prompt);
        galleryText = (TextView) findViewById(R.id.iv_cs_gallery);
        myNameText = (TextView) findViewById(R.id.cs_my_name);
        myIdentityText = (TextView) findViewById(R.id.cs_my_identity);
        cameraPromptText = (TextView) findViewById(R.id.cs_camera_promt);
        scanLineImage = (ImageView) findViewById(R.id.iv_cs_scan_line);
        myQrImage= (ImageView) findViewById(R.id.cs_my_qr_img);
        cancelImage = (ImageView) findViewById(R.id.iv_cs_cancel);
        scanLayout = findViewById(R.id.cs_scan_qr_layout);
        myQrLayout = findViewById(R.id.cs_my_qr_layout);
        apertureView = findViewById(R.id.iv_cs_scan_apertrue);
        myQrText = (TextView) findViewById(R.id.qr_my_text);
        myQrIcon = (ImageView) findViewById(R.id.qr_my_img);
        scanText= (TextView) findViewById(R.id.qr_scan_text);
        scanIcon= (ImageView) findViewById(R.id.qr_scan_img);
        positionLayout = (RelativeLayout) findViewById(R.id.layout_position);
        // 初始化CameraManager, 用于打开关闭相机控制预览参数
        cameraManager = new CameraController(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.cs_viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);


        // CameraPreview SurfaceView
        surfaceView = (SurfaceView) findViewById(R.id.cs_camera_preview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        surfaceHolder.setKeepScreenOn(true);

        // The callback is registered only while no surface is held, so surfaceCreated can open the
        // camera later.
        if (!hasSurface) {
            SurfaceHolder cameraHolder = surfaceView.getHolder();
            cameraHolder.addCallback(surfaceCallback);
        }
        // Function-card scanning uses a shorter, faster scan line; startScanLineAnimation reads
        // these values.
        if (isFunctionCardQr){
            scanLineMargin = 70;
            scanLineDuration = 1000;
        }
        final ViewTreeObserver viewTreeObserver = myNameText.getViewTreeObserver();
        if (viewTreeObserver != null && viewTreeObserver.isAlive()){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) myNameText.getLayoutParams();
            // Centres a 250dp-wide band. For example, on a 1080px-wide screen at density 3, 250dp
            // is 750px, giving (1080−750)/2 = 165px on each side for the name text and the
            // position layout.
            int margin = (ScreenUtils.getScreenWidth(this) - DensityUtil.dpToPx(250f)) / 2;
            params.setMargins(margin, 0, margin, 0);
            LinearLayout.LayoutParams positionParam = (LinearLayout.LayoutParams) positionLayout.getLayoutParams();
            positionParam.setMargins(margin, 0, margin, 0);
        }
        // The QR is drawn only for an own card that has a server ID and needs no handling;
        // otherwise the error layout is shown in its place.
        if (myCard != null && !TextUtils.isEmpty(myCard.getServerId()) && !myCard.isNeedHandle()) {
            findViewById(R.id.ca_my_qr_err_layout).setVisibility(View.GONE);
            myQrImage.setVisibility(View.VISIBLE);
            // The bitmap is kept in myQrBitmap so that onDestroy can recycle it.
            myQrBitmap = QrImageManager.createQrBitmap(this, myCard.getServerId(), myCard.getName() , myCard.getIdentity(), myCard.getQrParam());
            myQrImage.setImageBitmap(myQrBitmap);
            myNameText.setText(myCard.getName());
            myIdentityText.setText(myCard.getIdentity());
        } else {
            myQrImage.setVisibility(View.GONE);
            findViewById(R.id.ca_my_qr_err_layout).setVisibility(View.VISIBLE);
        }

        // Clicks on the preview surface are not handled.
        surfaceView.setOnClickListener(null);
        scanLayout.setOnClickListener(clickListener);
        myQrLayout.setOnClickListener(clickListener);
        galleryText.setOnClickListener(clickListener);
        cancelImage.setOnClickListener(clickListener);
        // Applies the mode-specific visibility before the camera is touched, so the layout matches
        // startMode from the start.
        initDispatcher();

        // In my-QR mode the preview stays hidden and no camera is opened. In scan mode hasSurface
        // is set before initCamera, so a later surfaceCreated does not open the camera a second
        // time.
        if (startMode == 0) {
            surfaceView.setVisibility(View.INVISIBLE);
        } else {
        	surfaceView.setVisibility(View.VISIBLE);
            surfaceHolder = surfaceView.getHolder();

            if (!hasSurface) {
                hasSurface = true;
                initCamera(surfaceHolder, 0);
            }
            decodeFormats = null;
            characterSet = null;
        }
    }

    /**
     * Replaces any earlier MapManager. The first non-null result stores the position in this
     * activity and in BaseApplication and then releases the helper, so each call gives at most one
     * fix.
     */
    private void initLocation(){
        if(locationHelper!=null){
            locationHelper.onDestroy();
        }
        locationHelper = new MapManager(this);
        locationHelper.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(LocationInfo locationInfo) {
                if(locationInfo!=null){
                    latitude = locationInfo.getLatitude();
                    longitude = locationInfo.getLongitude();
                    BaseApplication.latitude = latitude;
                    BaseApplication.longitude = longitude;
                    if(locationHelper!=null){
                        locationHelper.onDestroy();
                        locationHelper = null;
                    }
                }
            }
        });
    }

    private void startScanLineAnimation(){
        // The travel distance is 1.5 times the margin in pixels. For example, 170dp at density 2
        // gives top 340px and an end offset of 510px; a function-card 70dp at density 2 gives
        // 210px.
        int top = ImageUtils.dipToPx(getApplicationContext(), scanLineMargin);
        float bottom = (float) (top + top * 0.5);
        scanAnimation = new TranslateAnimation(0, 0, 0, bottom);
        scanAnimation.setDuration(scanLineDuration);
        // The sweep repeats without end until onStop, initDispatcher in my-QR mode, or a camera
        // failure clears the animation.
        scanAnimation.setRepeatCount(Animation.INFINITE);
        if (scanLineImage != null) {
            scanLineImage.startAnimation(scanAnimation);
        }
    }

    /**
     * The 90-degree display orientation matches the portrait lock set in onCreate. Flash is off
     * here, and the torch is also set off in initCamera.
     */
    private void configureCameraParams() {
        Logger.debug("CS-QRScanActivity", "setCameraParam, enter");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureFormat(PixelFormat.JPEG);// 设置图片格式
        parameters.setFlashMode("off"); // 设置闪光灯模式
        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO); // 设置白平衡
        parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO); // 设置场景模式
        parameters.setColorEffect(Camera.Parameters.EFFECT_NONE); // 设置颜色效果
        parameters.setAntibanding(Camera.Parameters.ANTIBANDING_60HZ);
        Logger.info("CS-QRScanActivity", "Current focus mode is " + parameters.getFocusMode());
        parameters.setJpegQuality(100);// 设置照片质量
        camera.setParameters(parameters);
        camera.setDisplayOrientation(90);
    }
    /**
     * Shared listener for cancel, gallery and the two mode tabs. A mode tab does something only
     * when it changes startMode, and initDispatcher then updates the view state for the new mode.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.iv_cs_cancel:
                    finish();
                    break;

                case R.id.iv_cs_gallery:
                    // Limits the album to one image; the result comes back in onActivityResult
                    // with request code 2.
                    ImageSelector.setMaxCount(1);
                    Intent it = new Intent();
                    it.setClass(QRScanActivity.this, AlbumActivity.class);
                    it.putExtra("isScan", true);
                    it.putExtra("ShowVideo", false);
                    it.putExtra("qrscan", true);
                    startActivityForResult(it, 2);
                    MobclickAgent.onEvent(QRScanActivity.this, "QR0105");
                    break;

                case R.id.cs_my_qr_layout:
                    // Hiding the preview and calling initDispatcher in mode 0 quits the
                    // ScanHandler and clears hasSurface, so the camera is opened again when
                    // scanning resumes.
                    if (startMode != 0) {
                        surfaceView.setVisibility(View.INVISIBLE);
                        startMode = 0;
                        initDispatcher();

                        Logger.debug("CS-QRScanActivity", "pauseCamera, mHasSurface = " + hasSurface);
                        MobclickAgent.onEvent(QRScanActivity.this, "QR0102");
                    }
                    break;

                case R.id.cs_scan_qr_layout:
                    if (startMode != 1) {
	                    Logger.debug("CS-QRScanActivity", "mItemClickListener, mHasSurface = " + hasSurface);
                        // The preview is shown first. initDispatcher builds a ScanHandler here
                        // only if a camera is already open; otherwise message 101 from the next
                        // initCamera does it.
                        surfaceView.setVisibility(View.VISIBLE);
	                    startMode = 1;
	                    initDispatcher();

	                    MobclickAgent.onEvent(QRScanActivity.this, "QR0103");
                	}
                    break;
            }
        }
    };
    /**
     * If a surface exists, the camera opens at once; initCamera returns early if it is already
     * open. Otherwise a callback is registered, so the camera opens on the next surfaceCreated.
     * The decode settings are cleared before initDispatcher builds the next ScanHandler.
     */
    private Runnable restartPreviewRunnable = new Runnable() {
        // The holder is read before the branch; in the no-surface branch the camera opens in
        // surfaceCreated, which calls initCamera with camera 0.
        @Override
        public void run() {
            SurfaceHolder sh = surfaceView.getHolder();
            if (hasSurface) {
                QRScanActivity.this.initCamera(sh, 0);
            } else {
                surfaceView.getHolder().addCallback(surfaceCallback);
            }
            decodeFormats = null;
            characterSet = null;
        }
    };
    /**
     * Shown when an exchange link is scanned but no own card exists. Cancel closes the scanner,
     * and the other button goes to the home screen and closes the scanner.
     */
    private void showCreateSelfCardDialog(){
        final OraDialog.Builder builder = new OraDialog.Builder(QRScanActivity.this);
        View dialogView = View.inflate(QRScanActivity.this,R.layout.ora_dialog_content_layout,null);
        TextView messageTxt = (TextView) dialogView.findViewById(R.id.dialog_message);
        messageTxt.setText(getResources().getString(R.string.qrcode_add_self_card));
        builder.setCustomView(dialogView);
        builder.setNegativeButton(R.string.dialog_info_cancel,new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(R.string.qrcode_create_card,new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The home screen is started before finish, so the app still has a screen to show
                // when the scanner closes.
                AppUtil.startHome(QRScanActivity.this);
                if(builder!=null){
                    builder.dismiss();
                }
                QRScanActivity.this.finish();
                Logger.info("CS-QRScanActivity", "No Self Home Card, Start NewMyCardActivity.");
            }
        });
        OraDialog mSettingDialog = builder.create(false);
        mSettingDialog.show();
    }
    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Registers the activity in ActivityStack; onDestroy removes it again.
        ActivityStack.activities.add(this);
        cardDataManager = new MyCardModel(this);
        cardList = cardDataManager.listSortedCards();
        Intent intent = getIntent();

        // start_mode defaults to 0 (my QR). scanner_scan_type is read only when present, so
        // scanType keeps -1 otherwise.
        startMode = intent.getIntExtra("start_mode", 0);
        if(intent.hasExtra("scanner_scan_type")){
            scanType = getIntent().getIntExtra("scanner_scan_type",1);
        }
        // The own card is chosen in order: a serialized card_bean, then a database lookup by
        // card_id, then the default own card when neither yields one.
        if(intent.hasExtra("card_bean")){
           myCard = (CardInfo)intent.getSerializableExtra("card_bean");
        }else if(intent.hasExtra("card_id")){
            long selfCardId = intent.getLongExtra("card_id",-1);
            myCard = new MyCardModel(this).getCard(selfCardId);
        }
        if(myCard == null){
            myCard = cardDataManager.getMyCard();
        }
        isMyOrangeStart = intent.getBooleanExtra("is_my_orange_page",false);
        isMyOrangeSearchStart = intent.getBooleanExtra("is_my_orange_search_page",false);
        isFunctionCardQr = intent.getBooleanExtra("scan_function_card_qr",false);
        // Done here so that requiredFields is filled before any decode result can arrive.
        initRequiredFields();
        isRunning = true;
    }

    /** 解析code */
    public void handleDecode(final Result result, final Bitmap barcode, final float scaleFactor) {
        // The result is handed to handleQRResult through handler2 with no delay, so it is
        // processed on the main looper, where the views and dialogs live. barcode and scaleFactor
        // are not read.
        Logger.debug("CS-QRScanActivity", "handleDecode, enter");
        // 在主线程处理扫码结果
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                String qrString = result.getText();
                String code = result.getBarcodeFormat().toString();

                handleQRResult(qrString, code);
            }
        }, 0);
    }

    /**
     * Routes one decoded string. The checks run in order: empty, function-card mode, then http
     * links (fixed prefix, scanType 2, no query, exchange path, scanner-download path, mac-and-bsn
     * query, anything else), then non-http text (scanType 2, device pages, vCard). Each branch
     * either leaves the screen or shows a toast and restarts the preview.
     */
    public  void handleQRResult(String qrString, String code) {
        Logger.debug("CS-QRScanActivity", "handleQRResult, qr string: " + qrString
                + ", code: " + code);
        if (TextUtils.isEmpty(qrString)) {
            String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt);
            showToast(promptStr);

            restartPreviewAfterDelay(RESTART_DELAY_MS);
        } else {
            if(isFunctionCardQr){
                // In function-card mode only StringUtils2.isValidCardNumber decides; a valid
                // number is returned to the caller as scan_qr_result and nothing else is checked.
                boolean result = StringUtils2.isValidCardNumber(qrString);
                if(result){
                    Intent intent = new Intent();
                    intent.putExtra("scan_qr_result",qrString);
                    setResult(RESULT_OK,intent);
                    finish();
                }else{
                    String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt2);
                    showToast(promptStr);

                    restartPreviewAfterDelay(RESTART_DELAY_MS);
                }
            }else if (qrString.startsWith("http")) {
                String[] strings = qrString.trim().split("\\?");
                // This fixed prefix is tested before scanType, so it is the only http link
                // accepted when scanType is 2. Without a network connection the user is told so
                // and scanning resumes; with one, the scanner card screen opens with request code
                // 300 and passes scanType through when it was given.
                if(qrString.startsWith("http://weixin.qq.com/q")){
                    if(!NetworkUtils.isConnected(this)){
                        ToastUtils.showToast(this,R.string.fujitsu_scanner_on_network);
                        restartPreviewAfterDelay(RESTART_DELAY_MS);
                    }else{
                        Intent intent = new Intent(this,FujitsuScannerCardScanActivity.class);
                        intent.putExtra("scanner_qr_code",qrString);
                        if(scanType!=-1){
                            intent.putExtra("scanner_scan_type",scanType);
                        }
                        startActivityForResult(intent,300);
                    }
                }else if(scanType == 2){
                    String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt3);
                    showToast(promptStr);

                    restartPreviewAfterDelay(RESTART_DELAY_MS);
                }else if(strings == null || strings.length < 2){
                    Intent intent = new Intent(this, MyOrangeHelpActivity.class);
                    intent.putExtra("scan_url", qrString);
                    startActivity(intent);
                    finish();
                }else{
                    Logger.debug("CS-QRScanActivity", "handleQRResult, strings string: "
                            + strings[0]);
                    Logger.debug("CS-QRScanActivity", "handleQRResult, API_QR_URL_HEAD string: " + ApiClient.API_QR_URL_HEAD);
                    // qrStrs is everything after the first '?', while strings[1] stops at a second
                    // '?'. Key parsing below uses qrStrs.
                    String qrStrs = qrString.substring(qrString.indexOf("?") + 1, qrString.length());
                    Logger.debug("CS-QRScanActivity", "handleQRResult, qrStrs string: "
                            + qrStrs);
                    if (!TextUtils.isEmpty(strings[0]) && strings[0].endsWith(exchangeIdPath)) { // 扫的是ora的二维码

                        // An exchange link is refused when the screen was opened from a device
                        // page.
                        if(isMyOrangeStart || isMyOrangeSearchStart){
                            String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt1);
                            showToast(promptStr);

                            restartPreviewAfterDelay(RESTART_DELAY_MS);
                        }else{
                            // myCard may still be null when initViews found nothing, so it is
                            // loaded again before isNeedHandle is called.
                            if(myCard == null){
                                myCard = new MyCardModel(this).getMyCard();
                            }
                            if(myCard.isNeedHandle()){
                                String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_card_is_needhandle);
                                showToast(promptStr);
                                restartPreviewAfterDelay(RESTART_DELAY_MS);
                            }else{
                                String[] keys = qrStrs.split("&");

                                HashMap<String, String> map = new HashMap<String, String>();
                                for (int i = 0; i < keys.length; i++) {
                                    String[] kv = keys[i].split("=");
                                    // A pair without a value, such as "q" or "q=", gives one part;
                                    // that key is stored with a null value below.
                                    if(kv!=null&&kv.length>0){
                                        if(requiredFields.contains(kv[0])){
                                            // The duplicate check uses the second part. If q
                                            // matches a saved card's server ID the method returns
                                            // at once, and no request is sent.
                                            if("q".equals(kv[0]) && kv.length > 1){//需要判断对方名片是否已经存在
                                                boolean isHaved = false;
                                                for(CardInfo cardInfo : cardList){
                                                    if(!TextUtils.isEmpty(cardInfo.getServerId()) && cardInfo.getServerId().equals(kv[1])){
                                                        isHaved = true;
                                                        break;
                                                    }
                                                }
                                                if(isHaved){
                                                    String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_rec_error_pic_prompt1);
                                                    showToast(promptStr);
                                                    restartPreviewAfterDelay(RESTART_DELAY_MS);
                                                    return;
                                                }
                                            }
                                            // A pair is stored with its value only when it splits
                                            // into exactly two parts. For example, "q=a=b" splits
                                            // into three, so q is stored as null even though "a"
                                            // was used in the duplicate check.
                                            if(kv.length == 2){
                                                Logger.debug("CS-QRScanActivity", "handleQRResult,"+kv[0] + "  " + kv[1]);
                                                map.put(kv[0], kv[1]);
                                            }else{
                                                map.put(kv[0], null);
                                            }
                                        }
                                    }
                                }
                                // An empty map means the link had none of the required keys.
                                if(map.size() == 0){
                                    String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt);
                                    showToast(promptStr);

                                    restartPreviewAfterDelay(RESTART_DELAY_MS);
                                }else{
                                    // An own card with id -1 is treated like having no card, and
                                    // the create-card dialog is shown.
                                    if(myCard == null||myCard.getId()==-1){//没有名片，提示用户先创建家庭名片
                                        showCreateSelfCardDialog();
                                    }else if (NetworkUtils.isNetworkAvailable(QRScanActivity.this)) {

                                        requestQrCardInfo(map);

                                    } else {
                                        String promptStr = getResources().getString(R.string.yp_error_message_network_issue);
                                        showToast(promptStr);
                                        restartPreviewAfterDelay(RESTART_DELAY_MS);
                                    }
                                }
                            }
                        }
                    } else if (!TextUtils.isEmpty(strings[0]) && strings[0].endsWith(downloadScannerPath)) {
                    	// A scanner-download link is refused from device pages. Otherwise its
                    	// query must be exactly "q=<payload>": a payload that contains '=' splits
                    	// into more than two parts and is refused.
                    	if (isMyOrangeStart || isMyOrangeSearchStart) {
                            String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt1);
                            showToast(promptStr);

                            restartPreviewAfterDelay(RESTART_DELAY_MS);
                        } else {
	                        String[] keys = qrStrs.split("=");
                            if(keys != null && keys.length == 2) {
                                if ("q".equals(keys[0])) {
                                    String params = keys[1];
                                    // The payload is decrypted with AesHexCrypto.defaultKey. A
                                    // null intent means decryption, parsing or the name check
                                    // failed.
                                    Intent intent = buildScannerCardIntent(AesHexCrypto.defaultKey,params);
                                    if(intent!=null){
                                        // Request code 300: an OK result from that screen closes
                                        // this one in onActivityResult.
                                        startActivityForResult(intent,300);
                                    }else{ // 不是 二维码
                                        String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt);
                                        showToast(promptStr);
                                        restartPreviewAfterDelay(RESTART_DELAY_MS);
                                    }
                                } else {
                                    // 不是 二维码
                                    String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt);
                                    showToast(promptStr);
                                    restartPreviewAfterDelay(RESTART_DELAY_MS);
                                }
                            }else{ // 不是 二维码
                                String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt);
                                showToast(promptStr);
                                restartPreviewAfterDelay(RESTART_DELAY_MS);
                            }
                        }

                    } else  if (!TextUtils.isEmpty(strings[0])
                            && strings[1].contains("mac") && strings[1].contains("bsn")) {
                        // The mac-and-bsn test above looks at strings[1] as substrings, so key
                        // order and exact names are checked below. An orange mode of 2 refuses
                        // every device link.
                        int value = SpUtils.getOrangeMode(this);
                        if (value == 2) {
                            String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt);
                            showToast(promptStr);

                            restartPreviewAfterDelay(RESTART_DELAY_MS);
                        } else {
                            String[] keys = qrStrs.split("&");
                            // Device links need API 21 or later and a network connection; both
                            // checks come before the query is parsed.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                String promptStr = QRScanActivity.this.getResources().getString(R.string.my_orange_version_prompt);
                                ToastUtils.showToast(QRScanActivity.this,promptStr);
                                restartPreviewAfterDelay(RESTART_DELAY_MS);
                            } else if (!NetworkUtils.isNetworkAvailable(QRScanActivity.this)) {
                                // 手机没有联网
                                String promptStr = getResources().getString(R.string.yp_error_message_network_issue);
                                showToast(promptStr);
                                restartPreviewAfterDelay(RESTART_DELAY_MS);
                            } else if(keys != null && keys.length >= 4) {
                                // Keys are read by position: keys[0] is the serial number, keys[1]
                                // the type and keys[2] the link address, keys[3] is only counted,
                                // and keys[4] is an optional version. For example,
                                // "sn=S1&type=1&mac=AA&bsn=B&version=3" gives S1, 1, AA and stores
                                // version 3.
                                String[] typeKV = keys[1].split("="); //备注type
                                String[] snKV = keys[0].split("="); //设备sn
                                String[] linkKV = keys[2].split("="); //mac地址
                                // The version is saved before the other checks, so it is stored
                                // even when the type or mac pair is rejected below.
                                if (keys.length > 4) {
                                    String[] versionKV = keys[4].split("=");
                                    if ("version".equals(versionKV[0]) && versionKV.length > 1) {
                                        SpUtils.setOrangeVersion(this, versionKV[1]);
                                    }
                                }
                                // The type and mac pairs must split into exactly two parts, while
                                // the serial pair only needs a value; the serial key's name is
                                // never compared.
                                if(typeKV != null && typeKV.length == 2 && linkKV != null && linkKV.length == 2 && snKV.length > 1) {
                                    // A type key or mac key with a different name falls out of
                                    // this block with no prompt and no restart.
                                    if ("type".equals(typeKV[0]) && "mac".equals(linkKV[0])) {
                                        // A typeKV[1] that is not a decimal integer is refused.
                                        // Only 0 and 1 lead anywhere below; any other number
                                        // falls through every branch with no prompt.
                                        int type;
                                        try {
                                            type = Integer.parseInt(typeKV[1]);
                                        } catch (NumberFormatException e) {
                                            showToast(getResources().getString(R.string.cs_qr_scan_error_prompt));
                                            restartPreviewAfterDelay(RESTART_DELAY_MS);
                                            return;
                                        }
                                        // snStr identifies the device and is compared with the
                                        // stored serial number; linkBsn is passed as the address
                                        // to the matching screen.
                                        String snStr = snKV[1];
                                        String linkBsn = linkKV[1];
                                        Logger.error("CS-QRScanActivity", " mIsMyOrangeStart = " + isMyOrangeStart
                                                + ", type = " + type + ", mIsMyOrangeSearchStart = " + isMyOrangeSearchStart);
                                        //鎖或者 linked主页进入的扫码界面
                                        if(isMyOrangeSearchStart || isMyOrangeStart){
                                            // From the device search page only type 0 unlocks;
                                            // type 1 is told to link instead. Type 0 from the
                                            // device page leads to pairing, the same as type 1.
                                            if(type == 0 && isMyOrangeSearchStart){
                                                // Unlocking requires both that this phone's
                                                // Build.SERIAL equals the stored phone id and that
                                                // the scanned serial number equals the stored device
                                                // serial number.
                                                String phoneSerialNumber = Build.SERIAL;
                                                String phoneNumber = SpUtils.getConnectPhoneId(this.getApplicationContext());
                                                String infoId = SpUtils.getConnectDeviceSnId(this.getApplicationContext());
                                                Logger.debug("SMCDDemoBGService", " SerialNumber = " + phoneSerialNumber
                                                        + ", phoneId = " + phoneNumber);
                                                Logger.debug("SMCDDemoBGService", " linkBsn = " + linkBsn
                                                        + ", orangeId = " + infoId);
                                                //真的是绑定的orange
                                                if(phoneSerialNumber.equals(phoneNumber) && snStr.equals(infoId)){//要解锁
                                                    // The unlock request goes to BluetoothBGService. A
                                                    // stored connect state of 2 returns success at once;
                                                    // otherwise the loading dialog stays up until
                                                    // handleLocalMessage receives message 101.
                                                    Intent intent = new Intent(this, BluetoothBGService.class);
                                                    intent.putExtra("key_event", "com.telnero.ecard.action.ACTION_UNLOCK_ORANGE");
                                                    startService(intent);
                                                    int connectStatus = SpUtils.getConnectDeviceState(QRScanActivity.this);
                                                    if( connectStatus == 2){
                                                        Intent mIntent = new Intent();
                                                        mIntent.putExtra("isLockSuccess", true);
                                                        QRScanActivity.this.setResult(RESULT_OK, mIntent);
                                                        finish();
                                                    } else {
                                                        if(loadingDialog!=null){
                                                            loadingDialog.show();
                                                        }
                                                    }
                                                } else {//不是绑定的orange
                                                    // On a mismatch the dialog's button restarts the
                                                    // preview, and the call below schedules a restart as
                                                    // well.
                                                    Logger.error("CS-QRScanActivity", " SerialNumber = " + phoneSerialNumber+ ", phoneId = " + phoneNumber);
                                                    showUnlockDialog(getResources().getString(R.string.cs_qr_scan_orange_unlock1));
                                                    restartPreviewAfterDelay(RESTART_DELAY_MS);
                                                }
                                            }else if(type == 1 && isMyOrangeStart){
                                                // Pairing requires GPS first, then Bluetooth; each
                                                // missing one shows its settings prompt. The serial
                                                // number and the full QR string are stored before
                                                // the matching screen opens with request code 500.
                                                if(!DeviceUtil.isGpsEnabled(this)){
                                                    showSettingPrompt(R.string.my_orange_open_gps_prompt, 0,R.string.my_orange_set_gps);
                                                } else if(!DeviceUtil.isBluetoothEnabled()){
                                                    showSettingPrompt(R.string.my_orange_open_buletooth_prompt, 1,R.string.my_orange_set_buletooth);
                                                } else {
                                                    SpUtils.setConnectDeviceSnId(QRScanActivity.this, snStr);
                                                    SpUtils.setConnectDeviceQrcode(QRScanActivity.this, qrString);
                                                    Intent intent = new Intent(this, MyOrangeScanMatchingActivity.class);
                                                    intent.putExtra("address", linkBsn);
                                                    intent.putExtra("match_type", 1);
                                                    startActivityForResult(intent,500);
                                                }
                                            }else if(type == 0 && isMyOrangeStart){
                                                // Type 0 from the device page follows the same
                                                // pairing steps as type 1.
                                                Logger.error("CS-QRScanActivity", " mIsMyOrangeStart = " + isMyOrangeStart
                                                        + ", type = " + type);
                                                if (!DeviceUtil.isGpsEnabled(this)) {
                                                    showSettingPrompt(R.string.my_orange_open_gps_prompt, 0, R.string.my_orange_set_gps);
                                                } else if (!DeviceUtil.isBluetoothEnabled()) {
                                                    showSettingPrompt(R.string.my_orange_open_buletooth_prompt, 1, R.string.my_orange_set_buletooth);
                                                } else {
                                                    SpUtils.setConnectDeviceSnId(QRScanActivity.this, snStr);
                                                    SpUtils.setConnectDeviceQrcode(QRScanActivity.this, qrString);
                                                    Intent intent = new Intent(this, MyOrangeScanMatchingActivity.class);
                                                    intent.putExtra("address", linkBsn);
                                                    intent.putExtra("match_type", 1);
                                                    startActivityForResult(intent, 500);
                                                }
                                            }else if(type == 1 && isMyOrangeSearchStart){
                                                // Type 1 from the search page is refused with the
                                                // link prompt.
                                                String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_orange_link);
                                                showToast(promptStr);
                                                restartPreviewAfterDelay(RESTART_DELAY_MS);
                                            }
                                        }else{//主页扫描 进入配对界面
                                            // When opened from the home screen, an ifmissing state
                                            // of -1 leads to pairing; any other state compares the
                                            // scanned serial number with the one already paired.
                                            int lockStatus = SpUtils.getIfmissingState(this.getApplicationContext());
                                            String connectedId = SpUtils.getConnectDeviceSnId(this.getApplicationContext());//已配对的orange sn
                                            // This pairing path repeats the GPS, Bluetooth and
                                            // storage steps of the device-page branch.
                                            if(lockStatus == -1){
                                                // 没有打开gps
                                                if (!DeviceUtil.isGpsEnabled(QRScanActivity.this)) {
                                                    showSettingPrompt(R.string.my_orange_open_gps_prompt, 0, R.string.my_orange_set_gps);
                                                }
                                                // 没有打开蓝牙
                                                else if (!DeviceUtil.isBluetoothEnabled()) {
                                                    showSettingPrompt(R.string.my_orange_open_buletooth_prompt, 1, R.string.my_orange_set_buletooth);
                                                }
                                                // 可以绑定了
                                                else {
                                                    SpUtils.setConnectDeviceSnId(QRScanActivity.this, snStr);
                                                    SpUtils.setConnectDeviceQrcode(QRScanActivity.this, qrString);
                                                    Intent intent = new Intent(this, MyOrangeScanMatchingActivity.class);
                                                    intent.putExtra("address", linkBsn);
                                                    intent.putExtra("match_type", 1);
                                                    startActivityForResult(intent, 500);
                                                }
                                            }else{
                                                    // 跳转到orange界面
                                                    if(snStr.equals(connectedId)){
                                                        // Same device: type 0 opens settings in mode 1, type
                                                        // 1 in mode 0. Any other type still opens the
                                                        // settings screen with no mode extra.
                                                        Intent mIntent = new Intent(this, MyOrangeSettingActivity.class);
                                                        if(type == 0) {
                                                            mIntent.putExtra("start_my_orange_setting_mode", 1);
                                                        } else if(type == 1){
                                                            mIntent.putExtra("start_my_orange_setting_mode", 0);
                                                        }
                                                        startActivity(mIntent);
                                                        finish();
                                                    } else { //扫码的orange 与已配对的orange不一致
                                                        // A different device: type 0 shows the unlock
                                                        // dialog, whose button restarts scanning, and type 1
                                                        // opens settings in mode 2.
                                                        if(type == 0 ) {
                                                            showUnlockDialog(getResources().getString(R.string.cs_qr_scan_orange_unlock1));
                                                        } else if(type == 1){
                                                            Intent mIntent = new Intent(this, MyOrangeSettingActivity.class);
                                                            mIntent.putExtra("start_my_orange_setting_mode", 2);
                                                            startActivity(mIntent);
                                                            finish();
                                                        }

                                                    }


                                            }
                                        }
                                    }
                                } else {
                                    // Reached when the query has fewer than four pairs, or the
                                    // type, mac or serial pair is malformed.
                                    String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt);
                                    showToast(promptStr);

                                    restartPreviewAfterDelay(RESTART_DELAY_MS);
                                }
                            } else {
                                String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt);
                                showToast(promptStr);

                                restartPreviewAfterDelay(RESTART_DELAY_MS);
                            }
                        }
                    } else {//其他的链接扫码
                        // Any other http link with a query is opened in the help page, and the
                        // scanner closes.
                        Intent intent = new Intent(this, MyOrangeHelpActivity.class);
                        intent.putExtra("scan_url", qrString);
                        startActivity(intent);
                        finish();
                    }
                }
            } else {//不以http开头的二维码

                // Non-http text is refused when scanType is 2 and when the screen was opened from
                // a device page.
                if(scanType == 2){
                    String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt3);
                    showToast(promptStr);

                    restartPreviewAfterDelay(RESTART_DELAY_MS);
                }else {
                	if (isMyOrangeStart || isMyOrangeSearchStart) {
                        String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt1);
                        showToast(promptStr);

                        restartPreviewAfterDelay(RESTART_DELAY_MS);
                    } else {
		                // Only text starting with BEGIN:VCARD is accepted; anything else gets the
		                // error prompt and a restart.
		                if(qrString.startsWith("BEGIN:VCARD")){
		                    // 扫码创建名片
		                    //1. 跳转到编辑名片页面，并传递 CardInfo 对象
		                    final CardInfo cardInfo = new CardInfo();
		                    // A new card gets a random UUID as its id, is marked not synced and
		                    // uses the custom template. VcfUtils then fills the remaining fields
		                    // from the vCard text before the editor opens in create mode.
		                    String card_id = UUID.randomUUID().toString();
		                    cardInfo.setCardId(card_id);
		                    cardInfo.setSynced(false);
		                    cardInfo.setTemplateType("custom");
		                    VcfUtils.parseVcf(this, qrString, cardInfo);
		                    Intent intent = new Intent(this, EditCardBasicInfoActivity.class);
		                    intent.putExtra("card_bean", cardInfo);
		                    intent.putExtra("scan_vcard", true);
		                    intent.putExtra("create_card", true);

		                    startActivity(intent);
		                    finish();
		                }else{
		                    // 不是 二维码
		                    String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_prompt);
		                    showToast(promptStr);
		                    restartPreviewAfterDelay(RESTART_DELAY_MS);
		                }
                	}
                }
            }

        }
    }

    /**
     * Passes network messages straight to BaseActivity.
     */
    @Override
    public boolean handleNetMessage(Message msg) {
        return super.handleNetMessage(msg);
    }

    /**
     * Acts only when the screen was opened from the device search page. Message 101 with arg1 0
     * sends requestLose(0, null) and returns isLockSuccess to the caller; any other arg1 stores
     * ifmissing state 1, shows the unlock failure and restarts scanning. The message is then
     * always passed to BaseActivity.
     */
    @Override
    public boolean handleLocalMessage(Message msg) {
        if(isMyOrangeSearchStart){
            switch (msg.what) {
                case 101:
                    if(msg.arg1 == 0){//连接到解锁了
                        MyselfModel mSelfModel = new MyselfModel(this.getApplicationContext());
                        mSelfModel.requestLose(0, null);
                        Intent intent = new Intent();
                        intent.putExtra("isLockSuccess", true);
                        QRScanActivity.this.setResult(RESULT_OK, intent);
                        finish();
                    }else{
                        SpUtils.setIfmissingState(this, 1);
                        String promptStr = QRScanActivity.this.getResources().getString(R.string.my_orange_unlock_fail);
                        showToast(promptStr);
                        restartPreviewAfterDelay(RESTART_DELAY_MS);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.handleLocalMessage(msg);
    }

    @Override
    protected void loadData() {
        Logger.debug("CS-QRScanActivity", "initView, enter");
        // Fullscreen is set before setContentView, and the layout depends on function-card mode;
        // both layouts have to contain every view id that setupViews looks up.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if(isFunctionCardQr){
            setContentView(R.layout.activity_funcation_qr_scan_layout);
        }else {
            setContentView(R.layout.activity_qr_scan_layout);
        }
        // Posting to the decor view delays message 100, and so setupViews, until a later turn of
        // the main thread after this method returns.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                handler2.sendEmptyMessage(100);
            }
        });
    }

    /** 重置界面参数 */
    public void initDispatcher() {
        // Mode 0 shows the own QR or its error layout, colours the my-QR tab, stops the scan line
        // and quits the ScanHandler. Mode 1 hides the QR, shows the aperture, sets the prompt for
        // the entry mode, builds a ScanHandler if possible, and animates the scan line only when
        // cameraState is 0.
        if (startMode == 0) {
            apertureView.setVisibility(View.GONE);
            galleryText.setVisibility(View.INVISIBLE);
            findViewById(R.id.qr_scan_bottom_line).setVisibility(View.VISIBLE);
            findViewById(R.id.cs_qr_and_scan_select_layout).setVisibility(View.VISIBLE);
            if (myCard != null && !TextUtils.isEmpty(myCard.getServerId()) && !myCard.isNeedHandle()) {//有名片
                myQrImage.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ca_my_qr_err_layout).setVisibility(View.VISIBLE);
            }

            myQrText.setTextColor(getResources().getColor(R.color.public_orange));
            myQrIcon.setImageResource(R.drawable.qr_ic_qr_selected);
            scanText.setTextColor(getResources().getColor(R.color.public_100));
            scanIcon.setImageResource(R.drawable.qr_ic_scan_default);
            horizontalPromptText.setText(R.string.cs_my_qr_prompt);
            // Clearing hasSurface in mode 0 lets the next surfaceCreated or restart open the
            // camera again.
            hasSurface = false;

            if (scanLineImage != null) {
                scanLineImage.setVisibility(View.GONE);
                scanLineImage.clearAnimation();
            }
            if (captureHandler != null) {
                captureHandler.quitSynchronously();
                captureHandler = null;
            }
        } else {
            apertureView.setVisibility(View.VISIBLE);

            myQrImage.setVisibility(View.GONE);
            // Device, function-card and scanType 2 scans hide the gallery, the name texts and the
            // mode tabs, and only the prompt text differs among them.
            if (isMyOrangeSearchStart || isMyOrangeStart || isFunctionCardQr || scanType == 2) {
                galleryText.setVisibility(View.INVISIBLE);
                myNameText.setVisibility(View.INVISIBLE);
                myIdentityText.setVisibility(View.INVISIBLE);

                findViewById(R.id.qr_scan_bottom_line).setVisibility(View.GONE);
                findViewById(R.id.cs_qr_and_scan_select_layout).setVisibility(View.INVISIBLE);
                if (isFunctionCardQr) {
                    horizontalPromptText.setText(R.string.cs_function_card_qr_prompt);
                } else if(scanType == 2){
                    horizontalPromptText.setText(R.string.cs_qr_scan_prompt5);
                } else {
                    horizontalPromptText.setText(R.string.cs_my_orange_prompt);
                }
            } else {
                galleryText.setVisibility(View.VISIBLE);

                findViewById(R.id.qr_scan_bottom_line).setVisibility(View.VISIBLE);
                findViewById(R.id.cs_qr_and_scan_select_layout).setVisibility(View.VISIBLE);

                myQrText.setTextColor(getResources().getColor(R.color.public_100));
                myQrIcon.setImageResource(R.drawable.qr_ic_qr_defaulf);
                scanText.setTextColor(getResources().getColor(R.color.public_orange));
                scanIcon.setImageResource(R.drawable.qr_ic_scan_selected);
                horizontalPromptText.setText(R.string.cs_qr_scan_prompt);
            }
            findViewById(R.id.ca_my_qr_err_layout).setVisibility(View.GONE);

            // A ScanHandler needs an open camera, so on first entry it is built from the message
            // 101 that follows initCamera. An existing handler is kept.
            if (camera != null && captureHandler == null) {
                captureHandler = new ScanHandler(this, decodeFormats, decodeHints, characterSet,cameraManager);
            }

            // On a camera failure (state 1 or 2) the scan line is hidden, so no animation runs
            // over a dead preview.
            if (cameraState == 1) {
                scanLineImage.setVisibility(View.GONE);
                scanLineImage.clearAnimation();
            } else if (cameraState == 2) {
                scanLineImage.setVisibility(View.GONE);
                scanLineImage.clearAnimation();
            } else {
                scanLineImage.setVisibility(View.VISIBLE);
                startScanLineAnimation();
            }
        }

    }

    /**
     * Called from onStart in scan mode and after camera permission is granted; the restart itself
     * runs in restartPreviewRunnable.
     */
    public void initIntentAndHandler(){
        Logger.debug("CS-QRScanActivity", "startScan, enter");
        // Runs the restart on handler2's looper. Message 101 from initCamera removes any copy
        // still pending.
        handler2.postDelayed( restartPreviewRunnable, 0);
    }

    /** 暂停Camera */
    public void pauseCamera() {
        // Called from onStop and onDestroy. The camera is closed through the controller, the
        // callback is removed only while no surface is held, and the local camera reference is
        // cleared.
        Logger.debug("CS-QRScanActivity", "pauseCamera, enter");
        cameraManager.closeDriver();

        if (!hasSurface) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(surfaceCallback);
        }

        if (camera != null) {
            camera = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("CS-QRScanActivity", "onActivityResult, requestCode: " + requestCode);
        Logger.debug("CS-QRScanActivity", "onActivityResult, resultCode: " + resultCode);
        Logger.debug("CS-QRScanActivity", "onActivityResult, isRunningActivity " + QrCodeExchangeResultActivity.isRunningActivity);
        Result rawResult = null;
        String filePath = "";
        if (requestCode == 1) {//处理从本地选择的二维码
            if (resultCode == RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumns = { MediaStore.Images.Media.DATA };
                // The path is taken from the first row's MediaStore DATA column.
                Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePathColumns[0]);
                filePath = c.getString(columnIndex);
                c.close();
                rawResult = ScanUtils.decodeQrFromFile(filePath);
                if (rawResult != null) {
                    Logger.debug("CS-QRScanActivity", "Handle QR image from gallery result: " + rawResult.toString());
                    handleQRResult(ScanUtils.convertToGb2312(rawResult.toString()), null);
                } else {
                    String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_pic_prompt);
                    showToast(promptStr);
                }
            }
        } else if ( requestCode == 2 ) {
            if(data!=null){
                Bundle b = data.getExtras();
                // The album returns ImageItem entries under selectedBitmapPath; no entries, or a
                // null list, ends the call without a prompt.
                ArrayList<ImageItem> bitmapPaths = (ArrayList<ImageItem>) b.get("selectedBitmapPath");
                if(bitmapPaths == null || bitmapPaths.size() == 0){
                    return;
                }
                List<String> imgPaths = new ArrayList<>();
                for(int i=0;i<bitmapPaths.size();i++){
                    ImageItem item = bitmapPaths.get(i);
                    if(!TextUtils.isEmpty(item.getImagePath())){
                        imgPaths.add(item.getImagePath());
                    }
                }
                // The album is limited to one image, so only the first non-empty path is decoded.
                rawResult = ScanUtils.decodeQrFromFile(imgPaths.get(0));
                Logger.debug("CS-QRScanActivity", "Handle QR image from gallery result= " + (rawResult==null));

                if (rawResult != null) {
                    Logger.debug("CS-QRScanActivity", "Handle QR image from gallery result: " + rawResult.toString());
                    handleQRResult(ScanUtils.convertToGb2312(rawResult.toString()), null);
                } else {
                    String promptStr = QRScanActivity.this.getResources().getString(R.string.cs_qr_scan_error_pic_prompt);
                    showToast(promptStr);
                }
            }
        } else if (requestCode == 500) {//扫描一件added界面的二维码 返回结果
            if(data!=null){
                // resultCode 0 is RESULT_CANCELED. Error 0 shows the matching failure and error 1
                // the Bluetooth prompt; other codes show nothing.
                if(resultCode == 0){
                    Bundle b = data.getExtras();
                    int errCode = b.getInt("errCode",-1);
                    if(errCode == 0){//连接失败
                        showToast(getString(R.string.my_orange_matching_fail));
                    }else if(errCode == 1){//蓝牙没有打开
                        showToast(getString(R.string.my_orange_open_buletooth_prompt));
                    }
                }
            }
        } else if(requestCode == 300 && resultCode == RESULT_OK){
            finish();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("CS-QRScanActivity", "onCreate, enter");
        super.onCreate(savedInstanceState);
        Logger.info("CS-QRScanActivity", "onCreate: isRunningActivity " + isRunning);
        // Portrait is locked here, which matches the 90-degree display orientation set in
        // configureCameraParams.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isRunning = false;
        Logger.debug("CS-QRScanActivity", "onDestroy, enter");
        Logger.debug("CS-QRScanActivity", "pauseCamera, mHasSurface = " + hasSurface);
        ActivityStack.activities.remove(this);
        pauseCamera();
        if (locationHelper != null) {
            locationHelper.onDestroy();
            locationHelper = null;
        }

        if (myQrBitmap != null) {
            myQrBitmap.recycle();
            myQrBitmap = null;
        }

        // The drawable's callback is cleared before its bitmap is recycled, so the drawable is no
        // longer tied to the view.
        if (myQrImage != null && myQrImage.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) myQrImage.getDrawable();
            myQrImage.setBackgroundResource(0);

            if(bitmapDrawable != null) {
                bitmapDrawable.setCallback(null);
                bitmapDrawable.getBitmap().recycle();
            }
        }
        setContentView(R.layout.activity_null_view);
        scanLayout = null;
        myQrLayout = null;
        apertureView   = null;
        myQrImage = null;
        scanLineImage = null;
        cancelImage = null;
        galleryText = null;
        myNameText       = null;
        myIdentityText   = null;
        cameraPromptText = null;
        horizontalPromptText = null;
        myQrIcon = null;
        myQrText = null;
        scanIcon= null;
        scanText= null;
        viewfinderView = null;
        surfaceView = null;
    }

    @Override
    protected void onPause() {
        Logger.debug("CS-QRScanActivity", "onPause, enter");
        super.onPause();
        Logger.debug("CS-QRScanActivity", "pauseCamera, mScanHandler" + (captureHandler != null));
        if (isMyOrangeStart) {
            MobclickAgent.onPageEnd("MO03");
        } else {
            if (startMode == 0) {
                MobclickAgent.onPageEnd("QR01");
            } else if (startMode == 1) {
                MobclickAgent.onPageEnd("QR02");
            }
        }
	    MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    Map<String, Integer> perms = new HashMap<>();
                    // Initial
                    perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                    // Fill with results
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Check for ACCESS_FINE_LOCATION
                    if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Location starts as soon as fine location is granted.
                        initLocation();
                    }
                    // Check for Camera
                    if (perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                        // The restart is posted whatever startMode is; in my-QR mode hasSurface is
                        // false, so it only registers the surface callback.
                        if (surfaceView != null) {
                            initIntentAndHandler();
                        }
                    } else {
                        // A camera refusal shows the settings prompt and does not start scanning.
                        String errorMsg = getResources().getString(R.string.cs_camera_start_error2);
                        // Permission Denied
                        showGpsPrompt(errorMsg);
                    }
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        Logger.debug("CS-QRScanActivity", "onResume, enter");
        super.onResume();
        if (isMyOrangeStart) {
            MobclickAgent.onPageStart("MO03");
        } else {
            if (startMode == 0) {
                MobclickAgent.onPageStart("QR01");
            } else if (startMode == 1) {
                MobclickAgent.onPageStart("QR02");
            }
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("CS-QRScanActivity", "onStart, enter");
        if (surfaceView != null && !hasSurface) {
            surfaceView.getHolder().addCallback(surfaceCallback);
        }
        if (Build.VERSION.SDK_INT > 22) {
            List<String> listPermissionNeeded = new ArrayList<>();
            List<String> allPermissionsNames = new ArrayList<>();
            // addPermissionIfDenied adds each missing permission to listPermissionNeeded; the
            // display names are collected only for the message text.
            if (!PermissionUtils.addPermissionIfDenied(this, listPermissionNeeded, Manifest.permission.CAMERA))
                allPermissionsNames.add("Camera");
            if (!PermissionUtils.addPermissionIfDenied(this, listPermissionNeeded, Manifest.permission.ACCESS_FINE_LOCATION))
                allPermissionsNames.add("GPS");

            // If any permission is missing, onStart stops here: location and the scan restart then
            // happen in onRequestPermissionsResult once the user answers.
            if (listPermissionNeeded.size() > 0) {
                if (allPermissionsNames.size() > 0) {
                    String errorMsg = "You need to grant access to " + allPermissionsNames.get(0);

                    for (int i = 1; i < allPermissionsNames.size(); i++) {
                        errorMsg = errorMsg + ", " + allPermissionsNames.get(i);
                    }

                    // Ask For Permission
                    requestPermissions(listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), 1);
                    return;
                } else {
                    // Ask For Permission
                    requestPermissions(listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), 1);
                    return;
                }
            }
        }

        // A position of exactly (0, 0) counts as no fix, so location is requested again on each
        // start until a fix arrives.
        if ((latitude == 0) && (longitude == 0)) {
            initLocation();
        }

        // In my-QR mode no camera is prepared here; the scan tab starts it later.
        if (startMode == 1) {
            if (surfaceView != null) {
                initIntentAndHandler();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("CS-QRScanActivity", "onStop, enter");
        Logger.debug("CS-QRScanActivity", "pauseCamera, mHasSurface = " + hasSurface);
        pauseCamera();

        if (scanLineImage != null) {
            scanLineImage.setVisibility(View.GONE);
            scanLineImage.clearAnimation();
        }
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        if (loadingDialog != null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    /** 在扫描结果中描绘出二维码图片轮廓 */
    public void drawViewfinder() {
        // Forwards to the viewfinder view, which has to be bound first by setupViews.
        Logger.debug("CS-QRScanActivity", "drawViewfinder, enter");
        viewfinderView.drawViewfinder();
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Null outside scan mode, before the camera opens, and after onStop.
     */
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    public CameraController getCameraManager() {
        return cameraManager;
    }
    /**
     * Static, with a weak reference, so pending messages do not keep a destroyed activity alive;
     * once the activity is collected, messages are dropped.
     */
    public static class ActivityHandler extends Handler {
        private final WeakReference<QRScanActivity> activityRef;
        public ActivityHandler(QRScanActivity activity){
            this.activityRef = new WeakReference<QRScanActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final QRScanActivity activity = activityRef.get();
            if (activity != null) {
                String message = "";
                switch (msg.what) {
                    // Message 100 comes from loadData and builds the views. Message 101 comes from
                    // initCamera after every open attempt.
                    case 100:
                        activity.setupViews();
                        break;
                    case 101:
                        // On SDK 22 and below no runtime permission step exists, so the first
                        // camera failure shows the settings prompt here instead.
                        if (Build.VERSION.SDK_INT <= 22) {
                            if (activity.cameraErrorCount == 1) {
                                message = activity.getResources().getString(R.string.cs_camera_start_error2);
                                activity.showGpsPrompt(message);
                            }
                        }
                        // Runs after every open attempt, so the ScanHandler and the scan line
                        // follow the latest cameraState.
                        activity.initDispatcher();
                        removeCallbacks(activity.restartPreviewRunnable);
                        break;
                }
            }
        }
    };
}
