/*
 * Runs a full-screen camera screen that either captures card or head photos (OCR mode and its
 * variants) or scans QR codes, with the mode and page flags taken from intent extras in onCreate.
 * Lifecycle drives the camera: onStart checks the camera permission and calls startScan, which
 * opens the camera at once or waits for SurfaceCallback.surfaceCreated; initCamera then binds the
 * preview and calls updateViewByMode to lay out the controls for the mode. Photos taken in the
 * click listener are transformed, stored as ScanResult2 entries in the shared AppStateCache list
 * and handed to preview or crop activities, whose results come back through onActivityResult.
 * Decoded QR text, from the live preview through handleDecode or from a gallery image, is routed
 * by handleQrResult to a server lookup, a scanner intent or a pairing step. The busy,
 * safeToTakePicture and cameraStartState fields are shared by the capture path, the result
 * handlers and the layout code, and gate what each click may do.
 */
package com.telnero.ecard.view.scan.activity;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.base.SwipeBackActivity;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.selectPicture.ImageSelector;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.mycamera.crophead.CropHeadActivity;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.dao2.MyCardDataManager;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.exchange.activity.QrCodeExchangeResultActivity;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.myself.activity.MyOrangeManualMatchingActivity;
import com.telnero.ecard.view.myself.activity.MyOrangeScanMatchingActivity;
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.scan.qrscan.CameraController;
import com.telnero.ecard.view.scan.qrscan.ScanResultHandler;
import com.telnero.ecard.view.scan.qrscan.ViewfinderView;
import com.telnero.ecard.view.scan.utils.AesHexCrypto;
import com.telnero.ecard.view.scan.utils.AppStateCache;
import com.telnero.ecard.view.scan.utils.ImageUtils;
import com.telnero.ecard.view.scan.utils.ScanStateMachine;
import com.telnero.ecard.view.scan.utils.ScanUtils;
import com.telnero.ecard.view.scan.view.ScanProgressPopup;
import com.telnero.ecard.view.scan.view.VerticalTextView;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.telnero.ecard.view.wallets.activity.MyWalletActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the camera, the QR decode handler and every control of the screen in fields, so the
 * lifecycle methods, click handlers and activity results all work on the same state.
 */
public class CSMainActivity extends SwipeBackActivity {


	/**
	 * These three suffixes are matched with endsWith against the part of a QR text before its "?",
	 * so the host in front of them does not matter.
	 */
	private final String exchangePagePath = "/h5/exchange/id.html";

	private final String scannerDownloadPath = "/h5/imora/downloadForScanner.html";

	private final String downloadPath = "/h5/imora/download.html";

	private static final String LOGTAG = "CS-CSMainActivity"; // log tag

	/**
	 * startMode holds one of these two values or any other start_mode extra value copied in
	 * onCreate, such as 2 or 4; such values take the third branch of updateViewByMode.
	 */
	private static final int OCR_MODE = 0; // OCR模式

	private static final int QR_CODE_MODE = 1; // 二维码模式

	/**
	 * Compared with start-mode values (requestedStartMode and the cached start mode), never passed
	 * to startActivityForResult, although it shares the value 2 with the gallery request code.
	 */
	private static final int ACTIVITY_REQUEST_CODE_START_OCR2 = 2; // 单张图片拍摄模式

	private static final int ACTIVITY_REQUEST_CODE_PREVIEW = 1; // 照片预览界面

	/**
	 * The gallery result carries the chosen images under "selectedBitmapPath" and is handled
	 * according to the cached start mode.
	 */
	private static final int ACTIVITY_REQUEST_CODE_SELECT_PICTURE = 2; // 相册选择界面

	private static final int ACTIVITY_REQUEST_CODE_PREVIEW_PICTURE = 100; // 图片预览界面

	private static final int ACTIVITY_REQUEST_CODE_QR_CARD_RESULT = 200; // 二维码名片结果界面

	private static final int ACTIVITY_REQUEST_CODE_FUJITSU_SCANNER = 300; // 扫描仪界面

	/**
	 * Its result either resets the capture UI when "isReset" is set, or returns the "filePath"
	 * extra to the caller and finishes.
	 */
	private static final int ACTIVITY_REQUEST_CODE_DICONE = 400;

	private static final int ACTIVITY_REQUEST_CODE_ORANGE_CARD_RESULT = 500; // 桔子配对界面


	/**
	 * The crop screen is started both after a head photo is taken and after a head image is picked
	 * from the gallery.
	 */
	private static final int ACTIVITY_REQUEST_CODE_CROP_HEAD = 0; // 裁剪头像界面

	/**
	 * cameraStartState takes one of these three values; updateViewByMode turns the two failure
	 * values into an error prompt.
	 */
	private static final int CAMERA_START_SUCCESS = 0; // 相机启动成功

	private static final int CAMERA_OPEN_FAILED = 1; // 相机打开失败

	private static final int CAMERA_START_FAILED = 2; // 相机启动失败，camera.startPreview出现RunTimeException

	// 通用区域
	private SimpleTitleBar titleBar; // 标题栏

	private LinearLayout promptLayout; // 提示layout

	private ImageView flashButton, ledButton, languageButton;

	private TextView horizontalPrompt, cameraPrompt, toastPrompt;

	private VerticalTextView verticalPrompt;

	private ViewfinderView viewfinderView = null; // 识别框

	private MapManager locationProvider; // 地图定位

	private MyCardModel cardStore = null;

	/**
	 * Each of the following page flags is read once from an intent extra in onCreate and only read
	 * after that; together they choose the layout, the photo transform and the screen a captured
	 * image goes to.
	 */
	private boolean startModeBack = false; // true:识别名片反面

	private boolean isHomePage = false; // true:主界面识别进行

	private boolean isMyCard = false; // true:“我的名片”界面的二维码识别进入

	private boolean setHead = false; // true:识别头像

	private boolean createNewFirstCard = false; // true:第一次创建名片进入

	private boolean changeBackground = false; // true:修改是否换背景

	private boolean setRichMediaPic = false; // true:设置交换卡图片

	private boolean isMyOrangePage = false; // true:我的桔子 界面入口二维码识别

	private boolean isMyOrangeSearchPage = false; // true:桔子查找 界面入口二维码识别

	private int cardBeanSorting = -1;

	private boolean isWalletPage = false;



	private GestureDetector gestureDetector = null;

	private int gestureX = 0, gestureY = 0;

	// Ocr Activity
	private View scanLayout = null; // 二维码布局 layout.

	private View ocrLayout = null; // Ocr 布局layout.

	private View headLayout = null; // 修改头像，背景布局

	private View scanAperture = null; // 二维码layout

	private TextView exitButton = null, galleryButton = null;

	private ImageView scanLine = null, cameraSwitchView;

	private ImageView shutterButton = null;

	private View cameraAperture = null;

	private View ocrTitleView = null;

	private View startModeLayout = null;

	private VerticalTextView ocrVerticalPrompt = null;

	private ImageView startOcrDone = null;

	private TextView startOcrNum = null;

	private View startOcrLayout = null;

	private SurfaceView cameraPreview = null; // 预览相机

	/**
	 * Filled by initQrKeys; handleQrResult rejects a card QR code as soon as one of its query keys
	 * is not in this list.
	 */
	private List<String> qrAllowedKeys = new ArrayList<String>();

	/**
	 * cardId, cardServerId and hadSort come from the intent and are forwarded unchanged to
	 * PreviewPictureActivity when a rich-media picture is taken.
	 */
	private long cardId;

	private String cardServerId;

	private int hadSort;

	/**
	 * 0,0 means no location fix yet; updateViewByMode starts location lookup in QR mode while both
	 * are zero, and the values are put into the card-exchange and scanner intents.
	 */
	private double latitude = 0, longitude = 0;

	/**
	 * Replaced by a new Handler in initViews; postDelayed work for prompts, QR results and camera
	 * recovery runs through it.
	 */
	private Handler uiHandler = new Handler();

	private ScanProgressPopup exitDialog;


	/**
	 * Delay before the decode handler is told to restart the preview after any failed or rejected
	 * QR result.
	 */
	private static long restartDelayMs = 1000L; // ms

	/**
	 * 0 means no "max" extra was given; the shutter and gallery handlers then fall back to a limit
	 * of 20.
	 */
	private int maxPhotoCount = 0;// 收集名片，扫描名片，头像预览允许最大的名片数量

	private TranslateAnimation scanLineAnimation = null;

	/**
	 * Derived from requestedStartMode in onCreate: a requested value of 3 becomes OCR_MODE and any
	 * other value is copied. Example: start_mode 3 gives startMode 0 and requestedStartMode 3.
	 */
	private int startMode = -1; // 0:OCR, 1:QR_CODE

	private int requestedStartMode = -1;// 保存初始开始模式

	/**
	 * Left at 0 until the camera switch button changes it; surfaceCreated and startScan open the
	 * camera with this facing.
	 */
	private int cameraId; // 相机ID, 0:rear-facing, 1:front-facing

	private OrientationListener orientationListener = null; // 方向监听

	/**
	 * Set by initCamera before it refreshes the UI; the shutter only takes a picture while it
	 * equals CAMERA_START_SUCCESS.
	 */
	private int cameraStartState = CAMERA_START_SUCCESS; // 相机打开，启动，拍照相关callback状态

	/**
	 * 保存名片 Camera ：opened succeed
	 * */
	private boolean safeToTakePicture = false; // 是否可以进行保存

	private AppStateCache cardBatchManager = null; // 本地数据管理类

	private ScanStateMachine scanModeController = null; // 识别管理

	private Camera camera = null; // 声明相机对象

	/**
	 * Set true when a capture starts and cleared when the capture yields no image, when camera
	 * recovery runs, or when a preview, crop or picture-preview screen returns; most clicks and
	 * the back key are ignored while it is true.
	 */
	private boolean busy = false; // 是否继续拍照

	/**
	 * Holds 0, 90, 180 or 270 as snapped by OrientationListener; besides rotating views it picks
	 * which dialog handleQrResult shows when the user has no own card.
	 */
	private int deviceOrientation = 0; // 记录设备的方向

	/**
	 * Set by OrientationListener to 1 near upright and 2 otherwise; in this class it is only
	 * logged.
	 */
	private int cameraOrientation = 0; // 相机方向

	/**
	 * Counts RuntimeException failures in initCamera. It is never reset.
	 */
	private int cameraErrorCount = 0;

	/**
	 * 识别二维码扫描相素据
	 * */
	private CameraController cameraController = null; // 手机相机管理类

	/**
	 * Created in the QR branch of updateViewByMode once a camera is open, and quit and set to null
	 * in onPause, so it exists only while the screen is active with an open camera.
	 */
	private ScanResultHandler scanHandler = null; // 识别结果管理类

	/**
	 * decodeFormats, decodeHints and characterSet are passed into the ScanResultHandler
	 * constructor; startScan resets the format set and character set to null in QR mode.
	 */
	private Collection<BarcodeFormat> decodeFormats = null; // 二维码映射图

	private Map<DecodeHintType, ?> decodeHints = null; //

	private String characterSet = null;

	/**
	 * True between surfaceCreated and surfaceDestroyed; startScan uses it to decide between
	 * opening the camera at once and waiting for the surface callback.
	 */
	private boolean surfaceReady = false; // surface preview view

	private final SurfaceCallback surfaceCallback = new SurfaceCallback();

	/**
	 * The scan line moves down by one and a half times the pixel size returned for 120 dip and
	 * repeats forever (repeat count -1) every 4 seconds. Example: if that size is 240 px, the line
	 * travels 360 px.
	 */
	private void startScanLineAnimation() {
		int displayWidth = ImageUtils.dipToPx(getApplicationContext(), 120);
		scanLineAnimation = new TranslateAnimation(0, 0, 0, (float) (displayWidth + displayWidth * 0.5));
		scanLineAnimation.setDuration(4000);
		scanLineAnimation.setRepeatCount(-1);
		scanLine.startAnimation(scanLineAnimation);
	}

	/**
	 * Undoes the most recent capture before a new shot when the cache is in reset state. In idle
	 * state the last entry was a new front capture, so its saved file (path kept in scanType) is
	 * deleted and the entry removed.
	 */
	private void discardLastImage() {
		List<ScanResult2> exData = cardBatchManager.getCardData();
		if (exData.size() > 0) {
			if (scanModeController.isIdle()) {
				if (exData.get(exData.size() - 1).getScanType() != null) {
					File file = new File(exData.get(exData.size() - 1).getScanType());
					if (file.exists()) {
						file.delete();
					}
				}
				exData.remove(exData.size() - 1);
                // The changed list is written back so the shared cache sees the removal.
                cardBatchManager.setCardData(exData);
			} else {
				// Otherwise the last entry is partway through its back side: its back image bytes
				// are cleared and the back file (path kept in scanTime) deleted, while the entry
				// itself is put back at the end of the list.
				ScanResult2 cd;
				cd = exData.get(exData.size() - 1);
				cd.setBackImage((byte[]) null);
				if (cd.getScanTime() != null) {
					File file = new File(cd.getScanTime());
					if (file.exists()) {
						file.delete();
					}
				}
				exData.remove(exData.size() - 1);
				exData.add(cd);
                cardBatchManager.setCardData(exData);
			}
		}
	}

	/**
	 * Checks in order: an adapter exists and the device has Bluetooth LE, Bluetooth is switched
	 * on, and the network is connected. Returns true only when all three hold; each failure shows
	 * its own toast or dialog.
	 */
	private boolean ensureBluetoothReady() {
		boolean result = false;
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// 判断本机是否支持蓝牙
		if (mBluetoothAdapter == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			ToastUtils.showToast(this, R.string.my_orange_not_buletooth);
		} else if (!mBluetoothAdapter.isEnabled()) {
			showBluetoothDisabledDialog();
		} else if (!NetworkUtils.isConnected(this)) {
			ToastUtils.showToast(this, R.string.err_no_network_wait);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * buletooth is off show dialog to open with system bluetooth!
	 */
	private void showBluetoothDisabledDialog() {
		final OraDialog.Builder builder = new OraDialog.Builder(this);
		View layout = View.inflate(this, R.layout.fujitsu_scanner_err_dialog_default, null);
		TextView cameraPromptText = (TextView) layout.findViewById(R.id.dialog_message);
		layout.findViewById(R.id.message_view_top).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.message_img).setVisibility(View.GONE);
		cameraPromptText.setText(R.string.my_orange_open_buletooth_prompt);
		builder.setCustomView(layout);

		builder.setPositiveButton(R.string.my_orange_set_buletooth, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder.dismiss();
				//判断系统是否开启蓝牙权限
				if(!CSMainActivity.this.hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
					ActivityCompat.requestPermissions(CSMainActivity.this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 2);
				}else{
					startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
				}
			}
		});

		builder.setNegativeButton(R.string.my_orange_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				builder.dismiss();
			}
		});

		OraDialog dialog = builder.create(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Shows the OCR hint and hides it 2000 ms later through uiHandler; every call posts its own
	 * hide.
	 */
	private void showOcrPrompt() {
		findViewById(R.id.cs_ocr_prompt).setVisibility(View.VISIBLE);
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.cs_ocr_prompt).setVisibility(View.GONE);
			}
		}, 2000);
	}

	/**
	 * Requires an open camera. The flash is first forced off and, in QR mode, then replaced by the
	 * saved LED mode before the single setParameters call; setParameters can throw a
	 * RuntimeException, which surfaceChanged catches. Display orientation is fixed at 90 degrees
	 * whatever the device rotation.
	 */
	private void setCameraParam() {
		Logger.debug(LOGTAG, "setCameraParam, enter");
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPictureFormat(ImageFormat.JPEG);
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); // 设置闪光灯关闭
		parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
		parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
		parameters.setAntibanding(Camera.Parameters.ANTIBANDING_60HZ);
		Logger.info(LOGTAG, "Current focus mode is " + parameters.getFocusMode());
		parameters.setJpegQuality(100);
		if (startMode == QR_CODE_MODE) {
			parameters.setFlashMode(ScanUtils.getLedMode(getApplicationContext()));
		}
		camera.setParameters(parameters);
		camera.setDisplayOrientation(90); // 设置相机顺时针选择90度角度
	}

	/**
	 * 名称: showNoHomeCardDialog 函数的功能: 显示首页没有名片对话框
	 * */
	private void showNoHomeCardDialog() {

		exitDialog = new ScanProgressPopup(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitDialog.animateOut();
				exitDialog.dismiss();
				finish();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.startHome(CSMainActivity.this);
				exitDialog.animateOut();
				exitDialog.dismiss();
				finish();
				Logger.info(LOGTAG, "No Self Home Card, Start NewMyCardActivity.");
			}
		});
		// The popup is anchored to the R.id.scanning view, centred.
		exitDialog.showAtLocation((View) findViewById(R.id.scanning), Gravity.CENTER, 0, 0);
	}

	/**
	 * Shown instead of the popup when the device is upright; cancelling finishes the activity,
	 * while creating a card opens the home screen, dismisses the dialog and finishes.
	 */
	private void showCreateCardDialog() {

		final OraDialog.Builder builder = new OraDialog.Builder(CSMainActivity.this);
		View view = View.inflate(CSMainActivity.this, R.layout.exchange_dialog, null);
		builder.setCustomView(view);

		builder.setNegativeButton(R.string.dialog_info_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 关闭ocr界面
				finish();
			}
		});

		builder.setPositiveButton(R.string.qrcode_create_card, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtil.startHome(CSMainActivity.this);
				builder.dismiss();
				finish();
				Logger.info(LOGTAG, "No Self Home Card, Start NewMyCardActivity.");
			}
		});

		builder.create(false).show();

	}

	/**
	 * 启动摄像头
	 *
	 * @param holder
	 */
	private void initCamera(SurfaceHolder holder, int cameraId) {
        Logger.debug(LOGTAG, "initCamera, enter");
		Logger.debug(LOGTAG, "mCameraId  :" + cameraId);
        // A null holder throws out of initCamera; none of its callers catch it.
        if (holder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        try {
            // When the controller is already open only the preview binding and parameters are
            // redone; updateViewByMode is not called on this path.
            if (cameraController.isOpen()) {
				cameraStartState = CAMERA_START_SUCCESS;
				setupCameraPreview(holder,cameraId );
                Logger.debug(LOGTAG, "initCamera() while already open -- late SurfaceView callback?");
                return;
			}
            // The camera field must be taken from the controller before setupCameraPreview, which
            // works on that field.
            cameraController.open(holder,cameraId);
            cameraController.setPreviewing(true); /*设置是否预览识别框*/
            camera = cameraController.getCamera();
			setupCameraPreview(holder,cameraId );
			cameraStartState = CAMERA_START_SUCCESS;
			updateViewByMode();
        } catch (IOException ioe) {
			cameraStartState = CAMERA_OPEN_FAILED;
			ocrVerticalPrompt.setVisibility(View.VISIBLE);
			updateViewByMode();
        } catch (RuntimeException e) {
			Logger.debug(LOGTAG, "initCamera()2 " + cameraController.isOpen());
			cameraStartState = CAMERA_START_FAILED;
			cameraErrorCount++;
			if (Build.VERSION.SDK_INT <= 22) {
				if (cameraErrorCount == 1) {
					showErrorDialog(getResources().getString(
							R.string.cs_camera_start_error2));
				}
			}
			updateViewByMode();
        }
        // Retry only while exactly one RuntimeException has been counted. If the nested call fails
        // again, cameraErrorCount reaches 2 and the recursion stops. The facing comes from the
        // cameraId parameter. The count is never reset, so later failures in
        // this activity are not retried.
        if (!cameraController.isOpen()) {
			if (cameraErrorCount == 1) {
				if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					initCamera(holder,
							Camera.CameraInfo.CAMERA_FACING_FRONT);
				} else {
					initCamera(holder,
							Camera.CameraInfo.CAMERA_FACING_BACK);
				}
			}
        }
		Logger.debug(LOGTAG, "initCamera()3 " + cameraController.isOpen());
	}

	/**
	 * Builds the lookup request from the parsed QR map: act is always getqrcopycard, "q" is sent
	 * as vcardid, and "name" and "company" are skipped. Example: {q=abc, name=x} sends
	 * act=getqrcopycard and vcardid=abc.
	 */
	private void queryQrCodeCard(HashMap<String, String> params) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("act", "getqrcopycard");
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Logger.info(LOGTAG, "getQrCodeCardInfo: " + entry.getKey()
					+ "=" + entry.getValue());
			if (!"name".equals(entry.getKey())) {
				if (!"company".equals(entry.getKey())) {
					if ("q".equals(entry.getKey())) {
						requestParams.put("vcardid", (String) entry.getValue());
					}
				}
			}
		}

		// Every failure path shows a toast and restarts the preview after restartDelayMs so
		// scanning can go on; only a successful lookup leaves the screen.
		ApiClient.postVcardRequest(this, TokenServiceManager.getAccessToken(),
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable,
										  JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						Logger.info(LOGTAG, "onFailure statusCode " + statusCode);
						showToast(getResources().getString(R.string.yp_error_message_network_issue));
						restartPreviewAfterDelay(restartDelayMs);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						String handleState = null;
						try {
							super.onSuccess(statusCode, headers, response);
							if (response != null) {
								// An error in the response head with errorcode 999004 is reported
								// as a missing card; without an error the body's handlestate
								// decides whether the card must be handled first.
								JSONObject head = response.getJSONObject("head");
								if (head.has("error")) {

									JSONObject error = head.getJSONObject("error");
									if (error.has("errorcode")
											&& error.getInt("errorcode") == 999004) {
										showToast(getResources().getString(
												R.string.cs_qr_scan_card_is_not_exit));
										restartPreviewAfterDelay(restartDelayMs);
									}
								} else {
									JSONObject body = response.getJSONObject("body");
									if (body.has("handlestate")) {
										handleState = body.getString("handlestate");
									}
									if (!TextUtils.isEmpty(handleState) && "needhandle".equals(handleState)) {
										showToast(getResources().getString(
												R.string.cs_qr_scan_card_is_needhandle));
										restartPreviewAfterDelay(restartDelayMs);
									} else {
										Intent intent = new Intent(CSMainActivity.this,
												QrCodeExchangeResultActivity.class);
										//传递二维码内容中的键值信息
										Iterator it = params.entrySet().iterator();
										while (it.hasNext()) {
											Map.Entry entry = (Map.Entry) it.next();
											intent.putExtra((String) entry.getKey(), (String) entry.getValue());
										}
										intent.putExtra("latitude", latitude);
										intent.putExtra("longitude", longitude);
										intent.putExtra("fromMoule", "CSMainActivity");
										startActivity(intent);
										finish();

									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Logger.error(LOGTAG, "getQrCodeCardInfo JSONException");
							restartPreviewAfterDelay(restartDelayMs);

						}
						Logger.info(LOGTAG, "getQrCodeCardInfo onSuccess response is "
								+ String.valueOf(response) + "status " + statusCode);
					}
				});
	}

	/**
	 * With null galleryUrls the captured entries from the cache are passed as "imageUrl" (only
	 * when there is at least one), plus "isFrontCamera" for the front camera. Otherwise the picked
	 * gallery paths are passed with "import_image".
	 */
	private void handleTakePicDone(List<String> galleryUrls) {
		Logger.debug(LOGTAG, "handleTakePicDone, enter");
		Intent intent = new Intent();
		if (galleryUrls == null) {
			List<ScanResult2> imageList;
			imageList = cardBatchManager.getCardData();
			if (imageList.size() > 0) {
				intent.putExtra("imageUrl", (Serializable) imageList);
				if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					intent.putExtra("isFrontCamera", true);
				}
			}
		} else {
			intent.putExtra("import_image", true);
			intent.putExtra("imageUrl", (Serializable) galleryUrls);
		}
		// From the home page the result opens MyWalletActivity directly; from anywhere else it
		// becomes this activity's result. Both ways the screen finishes.
		if (isHomePage) {
			intent.putExtra("is_home_page", true);
			intent.setClassName(CSMainActivity.this,
					MyWalletActivity.class.getName());
			startActivity(intent);
		} else {
			setResult(RESULT_OK, intent);
		}
		finish();
	}


	/**
	 * Decrypts the second argument with a key derived from the first, parses the text as a JSON
	 * object and builds the scanner screen intent. Returns null when "name" is missing or empty,
	 * or when any step throws, including text that is not a JSON object.
	 */
	private Intent buildScannerIntent(String pk, String qq) {
		Intent intent = null;
		try {
			Logger.info(LOGTAG,"原文:" + qq);
			byte[] password = AesHexCrypto.hexToBytes(AesHexCrypto.toHex(pk));
			String result2 = AesHexCrypto.decrypt(password, qq);
			JSONTokener jsonTokener = new JSONTokener(result2);
			JSONObject obj = (JSONObject) jsonTokener.nextValue();
			String scannerName = null;
			boolean checkone = obj.has("name");
			if (!checkone)  {
				return intent;
			}
			scannerName = obj.getString("name");
			String scannerPwd = null;
			String scannerId = null;
			boolean checktwo = false;
			// A non-empty "name" is required; "pass" and "id" are optional and are sent as null
			// extras when absent.
			if (scannerName != null) {
				checktwo = (scannerName.length() > 0) ? true : false;
			}
			checktwo &= checkone;
			if (!checktwo)  {
				return intent;
			}
			if (obj.has("pass")) {
				scannerPwd = obj.getString("pass");
			}
			if (obj.has("id")) {
				scannerId = obj.getString("id");
			}
			// The scanner screen also receives the current location under its own extra names.
			intent = new Intent(this, FujitsuScannerCardScanActivity.class);
			intent.putExtra("scanner_name", scannerName);
			intent.putExtra("password", scannerPwd);
			intent.putExtra("scanner_id", scannerId);
			intent.putExtra("scanner_latitude", latitude);
			intent.putExtra("scanner_longitude", longitude);
			return intent;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intent;
	}

	/**
	 * Order matters: bind the display, install the error callback, apply parameters, start the
	 * preview, and only then allow captures. An IOException from setPreviewDisplay goes to
	 * initCamera's handler.
	 */
	private void setupCameraPreview(final SurfaceHolder holder, final int cameraId) throws IOException {
		camera.setPreviewDisplay(holder);
		camera.setErrorCallback(new Camera.ErrorCallback() {
			@Override
			public void onError(int error, Camera camera) {
				Logger.info(LOGTAG, "setErrorCallback onError1" + error);
				// On error code 100 the controller is closed and the camera reopened with the same
				// holder and facing. If a capture was in progress, busy is cleared and the UI
				// refreshed after 1 second so the shutter works again.
				if (error == 100) {
					cameraController.close();
					if (CSMainActivity.this.camera != null) {
						CSMainActivity.this.camera = null;
					}
					initCamera(holder, cameraId);
					if (busy) {
						ocrVerticalPrompt.setText(getString(R.string.cs_scanning_prompt_not));
						busy = false;
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								updateViewByMode();
							}
						}, 1000);
					}
				}
			}
		});
		setCameraParam(); // Set the parameters of camera.
		camera.startPreview(); // Start the preview of camera.
		safeToTakePicture = true;
	}


	/**
	 * Shared by the camera start failure and the denied camera permission; the positive button
	 * opens the settings through DeviceUtil, and a touch outside does not close the dialog.
	 */
	private void showErrorDialog(String errorMsg) {
		final OraDialog.Builder builder = new OraDialog.Builder(this);
		View layout = View.inflate(this, R.layout.fujitsu_scanner_err_dialog_default, null);
		TextView cameraPromptText = (TextView) layout.findViewById(R.id.dialog_message);
		cameraPromptText.setText(errorMsg);
		layout.findViewById(R.id.message_view_top).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.message_img).setVisibility(View.GONE);
		builder.setCustomView(layout);

		builder.setPositiveButton(R.string.relation_map_gps_alert_button_open, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DeviceUtil.openSettings(CSMainActivity.this);
			}
		});

		builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Checks the permission through the application context with checkCallingOrSelfPermission.
	 */
	private boolean hasPermission(String permission) {
		if (getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	private void showToast(String msg) {
		ToastUtils.showToast(this, msg);
	}

	/**
	 * Must run before initViews, because updateViewByMode, called from there, changes the
	 * visibility of titleBar and ocrTitleView.
	 */
	private void initTitleBar(){
		ocrTitleView = findViewById(R.id.cs_ocr_title);
		titleBar = (SimpleTitleBar) findViewById(R.id.cs_main_title_bar);
		titleBar.hideRightLayout2();
		titleBar.hideRightLayout1();
		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Called once from onCreate; these are the only query keys a card QR code may carry.
	 */
	private void initQrKeys(){
		qrAllowedKeys.add("q");
		qrAllowedKeys.add("name");
		qrAllowedKeys.add("company");
	}


	/*************************************************************
	 * 函 数 名 称 : initView 函 数 功 能 : initlize the view. 参 : 返 回 值 : 无
	 **************************************************************/

	private void initViews() {

		Logger.debug(LOGTAG, "initView, enter");
		uiHandler = new Handler();
		viewfinderView = (ViewfinderView) findViewById(R.id.cs_viewfinder_view);
		flashButton = (ImageView) findViewById(R.id.iv_cs_choose_flash);
		ledButton = (ImageView) findViewById(R.id.iv_cs_choose_led);
		horizontalPrompt = (TextView) findViewById(R.id.cs_qr_scan_horizontal_prompt);
		verticalPrompt = (VerticalTextView) findViewById(R.id.cs_qr_scan_vertical_prompt);
		ocrVerticalPrompt = (VerticalTextView) findViewById(R.id.cs_ocr_vertical_prompt);
		toastPrompt = (TextView) findViewById(R.id.tv_cs_toast_prompt);
		cameraPrompt = (TextView) findViewById(R.id.cs_camera_promt);
		promptLayout = (LinearLayout) findViewById(R.id.tv_sc_prompt_layout);
		startModeLayout = findViewById(R.id.cs_start_mode_layout);
		scanAperture = findViewById(R.id.iv_cs_scan_apertrue);
		cameraAperture = findViewById(R.id.iv_cs_camera_aperture);
		scanLine = (ImageView) findViewById(R.id.iv_cs_scan_line);
		scanLayout = findViewById(R.id.cs_layout_scan);
		ocrLayout = findViewById(R.id.cs_layout_ocr);
		headLayout = findViewById(R.id.cs_layout_head);
		shutterButton = (ImageView) findViewById(R.id.iv_cs_shutter);
		galleryButton = (TextView) findViewById(R.id.iv_cs_gallery);
		exitButton = (TextView) findViewById(R.id.iv_cs_exit);
		startOcrDone = (ImageView) findViewById(R.id.iv_cs_start_ocr_done);
		startOcrLayout = findViewById(R.id.iv_cs_start_ocr_layout);
		startOcrNum = (TextView) findViewById(R.id.iv_cs_start_ocr_num);
		languageButton = (ImageView) findViewById(R.id.iv_cs_choose_lan);
		cameraSwitchView = (ImageView) findViewById(R.id.iv_cs_choose_camera);
		cameraSwitchView.setOnClickListener(clickListener);
		cameraPrompt.setTextColor(getResources().getColor(R.color.prompt_box_text1));
		verticalPrompt.setTextColor(getResources().getColor(R.color.public_100));
		galleryButton.setOnClickListener(clickListener);
		exitButton.setOnClickListener(clickListener);
		startOcrLayout.setOnClickListener(clickListener);
		flashButton.setOnClickListener(clickListener);
		ledButton.setOnClickListener(clickListener);
		languageButton.setOnClickListener(clickListener);
		shutterButton.setOnClickListener(clickListener);
		// This first layout pass runs before any camera is open, so its camera-dependent steps are
		// skipped; initCamera calls updateViewByMode again once the camera starts.
		updateViewByMode();
		orientationListener = new OrientationListener(this);
		cameraController = new CameraController(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.cs_viewfinder_view);
		viewfinderView.setCameraManager(cameraController);/*绘制识别框*/
		cameraPreview = (SurfaceView) findViewById(R.id.cs_camera_preview);
		cameraPreview.getHolder().setKeepScreenOn(true);
		// When the surface is already ready, the camera is opened by startScan instead of the
		// callback.
		if (!surfaceReady) {
			cameraPreview.getHolder().addCallback(surfaceCallback);
		}
		cameraPreview.setOnClickListener(null);
		// Sizing the aperture after the views exist lets adjustShutterLayout measure
		// startModeLayout.
		adjustShutterLayout();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		// Does nothing without an open camera. Applies the saved flash setting (torch, or off for
		// any other value) just before the shot; a RuntimeException there is only logged, and the
		// finally block still takes the picture when allowed.
		private void takePicture() {
			Logger.debug(LOGTAG, "takePicture, enter");
			if (camera == null || !cameraController.isOpen()) {
				return;
			}
			busy = true;
			final String flashMode = ScanUtils.getFlashMode(getApplicationContext());
			ocrVerticalPrompt.setText(getString(R.string.cs_scanning_prompt_recognize));
			try {
				Logger.debug(LOGTAG, "takePicture, flashMode = " + flashMode);
				if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
					Camera.Parameters parameters = camera.getParameters();
					parameters.setFlashMode(flashMode);
					camera.setParameters(parameters);
				} else {
					Camera.Parameters parameters = camera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
				}
			} catch (RuntimeException ex) {
				Logger.debug(LOGTAG, "takePicture, error flashMode = " + flashMode );
				ex.printStackTrace();
			} finally {
				Logger.debug(LOGTAG, "takePicture, safeToTakePicture = " + safeToTakePicture);
				if (safeToTakePicture) {
					// The image transform depends on the page: head photos are scaled and
					// compressed, rich-media pictures are rotated by facing and deviceOrientation,
					// and all others are cropped to the on-screen aperture.
					camera.takePicture(null, null, new Camera.PictureCallback() {
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							long rawTime = System.currentTimeMillis();
							if (data != null && data.length > 0) {
								byte[] changeData;
								Configuration config = getResources().getConfiguration();
								if(setHead){
									changeData = ImageUtils.scaleAndCompress(getApplicationContext(),data,config.orientation == Configuration.ORIENTATION_PORTRAIT);
								}else if (setRichMediaPic){
									Logger.debug(LOGTAG, "takePicture,  mOrient = " + deviceOrientation);
									changeData = ImageUtils.rotateImage(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT, data, deviceOrientation);
								}else {
									changeData = ImageUtils.cropImageToView(cameraAperture, getApplicationContext(), data, config.orientation == Configuration.ORIENTATION_PORTRAIT);
								}
								// An empty transform result or empty camera data clears busy and
								// stores nothing.
								if (changeData != null && changeData.length > 0) {
									int lan = ScanUtils.getLanguage(CSMainActivity.this);
									Intent intent = new Intent();
									// Start mode 4 always appends a new entry holding the image as
									// its back side together with the language index.
									if (requestedStartMode == 4) {
										List<ScanResult2> cd = cardBatchManager.getCardData();
										ScanResult2 scanResult2 = new ScanResult2();
										scanResult2.setBackImage(changeData);
										scanResult2.setPageIndex(lan);
										cd.add(scanResult2);
										intent.putExtra("start_mode", requestedStartMode);
										cardBatchManager.setCardData(cd);
									} else {
										List<ScanResult2> cd = cardBatchManager.getCardData();
										ScanResult2 scanResult2;
										// In idle state a new entry is started for the front side:
										// start mode 2 saves a JPEG under a new random name and
										// keeps its path in scanType, other modes keep the bytes
										// and language in the entry itself.
										if (scanModeController.isIdle()) {
											scanResult2 = new ScanResult2();
											if (requestedStartMode == ACTIVITY_REQUEST_CODE_START_OCR2) {
												String scanName = UUID.randomUUID().toString();
												scanResult2.setScanName(scanName);
												String cardFilePath = MyCardDataManager.getCardImagePath(CSMainActivity.this, scanName, true);
												File file = new File(cardFilePath);
												// Deleting an existing file first makes saveJpegFile
												// write a fresh image.
												if(file.exists()){
													file.delete();
												}
												ImageUtils.saveJpegFile(changeData, cardFilePath);
												scanResult2.setScanType(cardFilePath);
											} else {
												scanResult2.setPageCount(lan);
												scanResult2.setFrontImage(changeData);
											}
											cd.add(scanResult2);
										} else {
											scanResult2 = cd.get(cd.size() - 1);
											if (requestedStartMode == ACTIVITY_REQUEST_CODE_START_OCR2) {
												String scanName = scanResult2.getScanName();
												String cardFilePath = MyCardDataManager.getCardImagePath(CSMainActivity.this, scanName, false);
												File file = new File(cardFilePath);
												if(file.exists()){
													file.delete();
												}
												ImageUtils.saveJpegFile(changeData, cardFilePath);
												scanResult2.setScanTime(cardFilePath);
											} else {
												scanResult2.setBackImage(changeData);
												scanResult2.setPageIndex(lan);
											}
											cd.remove(cd.size() - 1);
											cd.add(scanResult2);
										}
										cardBatchManager.setCardData(cd);
									}
									// The result intent tells the next screen whether back-side
									// mode or the front camera was used and whether this is a
									// rich-media picture.
									if (startModeBack) {
										intent.putExtra("start_mode", 4);
									}
									if(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
										intent.putExtra("isFrontCamera", true);
									}
									intent.putExtra("set_rich_media_pic",setRichMediaPic);
									cardBatchManager.setTempImage(changeData);
									// Head photos go to the crop screen with the file path of the
									// first cached entry, and only when the cache is not empty;
									// rich-media pictures go to PreviewPictureActivity, all others
									// to PreviewActivity. busy stays true until one of them
									// returns.
									if (setHead) {
										Intent headIntent = new Intent(CSMainActivity.this, CropHeadActivity.class);
										if(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
											headIntent.putExtra("isFrontCamera", true);
										}
										headIntent.putExtra("isCamera", true);
										headIntent.putExtra("set_head",setHead);
										Logger.info(LOGTAG,"==========camaraOrientation= " + cameraOrientation);
										if (getIntent().hasExtra("ecard_id")){
											headIntent.putExtra("change_background", changeBackground);
											headIntent.putExtra("ecard_id", getIntent().getLongExtra("ecard_id", -1));
										}
										if (cardBatchManager.getCardData().size() > 0) {
											headIntent.putExtra("BitmapPath", cardBatchManager.getCardData().get(0).getScanType());
											startActivityForResult(headIntent, ACTIVITY_REQUEST_CODE_CROP_HEAD);
										}
									} else if (setRichMediaPic) {
										intent.putExtra("card_server_id", cardServerId);
										intent.putExtra("hadSort", hadSort);
										intent.putExtra("card_id", cardId);
										intent.setClass(CSMainActivity.this, PreviewPictureActivity.class);
										startActivityForResult(intent, ACTIVITY_REQUEST_CODE_PREVIEW_PICTURE);
									} else{
										intent.setClass(CSMainActivity.this, PreviewActivity.class);
										startActivityForResult(intent, ACTIVITY_REQUEST_CODE_PREVIEW);
									}
								} else {
									busy = false;
								}
							} else {
								busy = false;
							}
							// Reset whatever the outcome, so the next shutter press can take a
							// picture.
							safeToTakePicture = true;
							Logger.debug(LOGTAG, "本次保存耗时：" + (System.currentTimeMillis() - rawTime) + "毫秒");
						}
					});
					// Cleared right after the asynchronous takePicture call, so the flag is false
					// until the callback above runs.
					safeToTakePicture = false;
				}
			}
		}
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (R.id.iv_cs_shutter == id) { // 单击拍照按钮
				Logger.debug(LOGTAG, "OnClickListener, iv_cs_shutter");
				if (!busy) {
					// The limit is 20 unless a positive "max" extra was given. Example: max 5
					// gives 5, max 0 gives 20.
					int maxCount = 20;
					if(maxPhotoCount > 0){
						maxCount = maxPhotoCount;
					}
					cardBatchManager.setTakePicMaxNum(maxCount);
					// In reset state the previous capture is thrown away before a new one is
					// taken.
					if (cardBatchManager.isResetState()) {
						discardLastImage();
					}
					cardBatchManager.setBackState(false);
					cardBatchManager.setCancelState(false);
					if (cameraStartState == CAMERA_START_SUCCESS) { // 相机启动成功才拍照
						List<ScanResult2> cd = cardBatchManager.getCardData();
						// The limit only blocks starting a new entry in idle state; with 20
						// entries of a 20 limit and the last entry awaiting its back side, the
						// picture is still taken.
						if (cd.size() >= maxCount && scanModeController.isIdle()) {
							String cameraNumLimit = String.format(getResources().getString(
									R.string.cs_camera_num_limit), maxCount);
							showToast(cameraNumLimit);
						} else {
							takePicture(); // 开始拍照进行识别
						}
					}
					// Records an analytics event for each shutter press made while not busy, even
					// when no picture is taken.
					com.umeng.analytics.MobclickAgent.onEvent(CSMainActivity.this, "P0106");
				}
			} else if (R.id.iv_cs_gallery == id) { // 单击名片图片管理按钮
				Logger.debug(LOGTAG, "OnClickListener, iv_cs_gallery");
				if (!busy) {
					// With the head or rich-media flags the gallery button acts as the back
					// button.
					if (setRichMediaPic || setHead) { // 异业交换卡 设置头像背景时，点击返回按钮
						handleExit();
					} else {
						// Later setMaxCount calls win: back-side mode and an existing ECardBean
						// both cut the OCR limit to one image, and every non-OCR mode allows one.
						if (startMode == OCR_MODE) { // Ocr数据来源本地相册
							if (maxPhotoCount > 0) {
								ImageSelector.setMaxCount(maxPhotoCount);
							} else {
								ImageSelector.setMaxCount(20);
							}
							if (startModeBack) { // 识别反面只允许从相册取一张图片
								ImageSelector.setMaxCount(1);
							}
							if (cardBatchManager.getECardBean() != null) {
								ImageSelector.setMaxCount(1);
							}
						} else {
							ImageSelector.setMaxCount(1);
						}
						Intent intent = new Intent();
						intent.setClass(CSMainActivity.this, AlbumActivity.class);
						intent.putExtra("isScan", true);
						intent.putExtra("ShowVideo", false);
						startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SELECT_PICTURE);
						com.umeng.analytics.MobclickAgent.onEvent(CSMainActivity.this, "P0105");
					}
				}
			} else if (R.id.iv_cs_choose_flash == id) { // 单击闪光灯按钮
				Logger.debug(LOGTAG, "OnClickListener, iv_cs_choose_flash");
				if (!busy) {
					// Only the saved setting changes here; the camera picks it up when takePicture
					// reads it. A saved value other than off or torch is left unchanged.
					final String flashMode = ScanUtils.getFlashMode(getApplicationContext());
					Logger.debug(LOGTAG, "OnClickListener, flashMode=" + flashMode);
					if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
						flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ca_icon_flash_default));
						ScanUtils.saveFlashMode(Camera.Parameters.FLASH_MODE_TORCH, getApplicationContext());
					} else if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
						flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ca_icon_close_flash_default));
						ScanUtils.saveFlashMode(Camera.Parameters.FLASH_MODE_OFF, getApplicationContext());
					}
				}
			} else if (R.id.iv_cs_choose_led == id) { // 单击led灯按钮
				Logger.debug(LOGTAG, "OnClickListener, iv_cs_choose_led");
				// Unlike the flash, the LED toggle works while busy and is applied to an open
				// camera at once; onDestroy resets the saved LED mode to off.
				String ledMode = ScanUtils.getLedMode(getApplicationContext());
				if (Camera.Parameters.FLASH_MODE_OFF.equals(ledMode)) {
					ledButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_light_open));
					ScanUtils.saveLedMode(Camera.Parameters.FLASH_MODE_TORCH, getApplicationContext());
				} else if (Camera.Parameters.FLASH_MODE_TORCH.equals(ledMode)) {
					ledButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_light_close));
					ScanUtils.saveLedMode(Camera.Parameters.FLASH_MODE_OFF, getApplicationContext());
				}
				if (camera != null) {
					Camera.Parameters parameters = camera.getParameters();
					parameters.setFlashMode(ScanUtils.getLedMode(getApplicationContext()));
					camera.setParameters(parameters);
				}
			} else if (R.id.iv_cs_choose_lan == id) { // 单击选择识别语种按钮
				// The language button only logs the click.
				Logger.debug(LOGTAG, "OnClickListener, iv_cs_choose_lan");
			} else if (R.id.iv_cs_exit == id) { // 单击取消按钮
				Logger.debug(LOGTAG, "OnClickListener, iv_cs_exit");
				if (!busy) {
					handleExit();
				}
			} else if (R.id.iv_cs_start_ocr_layout == id) { // 单击ocr识别按钮
				Logger.debug(LOGTAG, "OnClickListener, iv_cs_start_ocr");
				if (!busy) {
					// Start mode 2 hands the captured entries to handleTakePicDone; in other modes
					// the button only closes the screen when nothing has been captured.
					if (requestedStartMode == 2) {
						handleTakePicDone(null);
					} else if (cardBatchManager.getCardData().size() <= 0) {
						finish();
					}
				}
			} else if (R.id.iv_cs_choose_camera == id) { // 单击“选择相机”按钮
				if (!busy) {
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					int camera_count = Camera.getNumberOfCameras();
					Logger.debug(LOGTAG, "camera_position   ");
					// The loop switches as soon as it finds a camera with the current facing, then
					// breaks. cameraId is assigned after initCamera, so during that call the
					// field still holds the previous facing.
					for (int i = 0; i < camera_count; i++) {
						Camera.getCameraInfo(i, cameraInfo);
						if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							Logger.debug(LOGTAG, "camera_position   111");
							if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) { // 切换到后置摄像头
								cameraController.close();
								initCamera(cameraPreview.getHolder(), Camera.CameraInfo.CAMERA_FACING_BACK);
								cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
								break;
							}
						} else {
							Logger.debug(LOGTAG, "camera_position   222");
							if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { // 切换到前置摄像头
								cameraController.close();
								initCamera(cameraPreview.getHolder(), Camera.CameraInfo.CAMERA_FACING_FRONT);
								cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

								break;
							}
						}
					}
				}
			}

		}
	};

	/**
	 * Aperture height is the display height minus the measured start-mode layout minus 54 dip.
	 * Example: 1920 px high, layout 300 px and 54 dip at 162 px give a height of 1458 and a width
	 * of 1458 * 60 / 90 = 972, or 1458 * 56 / 90 = 907 when the real height is not larger.
	 */
	private void adjustShutterLayout() {
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
		startModeLayout.measure(widthSpec, heightSpec);
		DisplayMetrics displayMetrics = AppUtil.getDisplayMetrics2(this);
		LinearLayout.LayoutParams imagebtn_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int imagebtn_height = displayMetrics.heightPixels
				- startModeLayout.getMeasuredHeight()
				- ImageUtils.dipToPx(getApplicationContext(),54);
		imagebtn_params.height = imagebtn_height;
		// A real screen height above the reported one is taken as a device with on-screen
		// navigation keys and gets the wider ratio.
		if (getRealHeightPixels() > displayMetrics.heightPixels) {//虚拟按键的机型
			imagebtn_params.width = (imagebtn_height * 60) / 90;
		}else{
			imagebtn_params.width = (imagebtn_height * 56) / 90;
		}
		imagebtn_params.gravity = Gravity.CENTER_HORIZONTAL;
		cameraAperture.setLayoutParams(imagebtn_params);
		Logger.info(LOGTAG, "====imagebtn_params.height=" + imagebtn_params.height);
		Logger.info(LOGTAG, "====imagebtn_params.width=" + imagebtn_params.width);
		Logger.info(LOGTAG, "====heightPixels=" + displayMetrics.heightPixels);
		Logger.info(LOGTAG, "====widthPixels=" + displayMetrics.widthPixels);
	}

	/**
	 * Calls getRealMetrics by reflection; if that fails, the metrics stay at their default and 0
	 * is returned, so adjustShutterLayout uses the narrower ratio.
	 */
	private int getRealHeightPixels(){
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		try{
			Class<?> c = Class.forName("android.view.Display");
			Method m = c.getMethod("getRealMetrics", DisplayMetrics.class);
			m.invoke(display, dm);
			String dpi = dm.widthPixels + "*" + dm.heightPixels;
			Logger.info(LOGTAG, "====dpi=" + dpi);
		}catch(Exception e){
			e.printStackTrace();
		}
		return dm.heightPixels;
	}

	/**
	 * Only one provider runs at a time. The first non-null result stores the coordinates in the
	 * fields and the shared cache and then destroys the provider, so the lookup can start again
	 * later only while the coordinates are still zero.
	 */
	private void startLocation() {
		if (locationProvider != null) {
			return;
		}
		locationProvider = new MapManager(this);
		locationProvider.setLocationListener(new MapManager.LocationCallback() {
			@Override
			public void onLocationResult(LocationInfo result) {
				if (result != null) {
					latitude = result.getLatitude();
					longitude = result.getLongitude();
					cardBatchManager.setTakePicLatitude(latitude);
					cardBatchManager.setTakePicLongitude(longitude);
					if (locationProvider != null) {
						locationProvider.onDestroy();
						locationProvider = null;
					}
				}

			}
		});
	}

	/**
	 * 设置延迟时长，重新开始识别预览
	 *
	 * @param delayMS
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		Logger.debug(LOGTAG, "restartPreviewAfterDelay, enter");
		if (scanHandler != null) {
			scanHandler.sendEmptyMessageDelayed(R.id.cs_restart_preview,
					delayMS);
		}
		scanLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 相机预览结果处理
	 * */
	public void handleDecode(final Result result, Bitmap barcode,
			float scaleFactor) {
		Logger.debug(LOGTAG, "handleDecode, enter");
		if (startMode == QR_CODE_MODE) {
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					String qrResultStr = result.getText();
					String qrResultCode = result.getBarcodeFormat().toString();
					handleQrResult(qrResultStr, qrResultCode);
				}
			}, 0);
		}
	}

	/**
	 * 显示识别状态，提示等
	 * */
	public void setRecPrompt(String strPrompt) {
		Logger.debug(LOGTAG, "setRecPrompt, enter");
		ocrVerticalPrompt.setText(strPrompt);
	}

	/**
	 * 显示二维码扫描结果信息
	 * */
	public void handleQrResult(String qrResultStr, String qrResultCode) {
		Logger.debug(LOGTAG, "handleQRResult, qr string: " + qrResultStr + ", code: " + qrResultCode);
		if(!TextUtils.isEmpty(qrResultStr)){
			String[] strs = qrResultStr.trim().split("\\?");
			if(strs != null && strs.length==2) {
				Logger.debug(LOGTAG, "handleQRResult, strings string: " + strs[0]);
				Logger.debug(LOGTAG, "handleQRResult, API_QR_URL_HEAD string: " + ApiClient.API_QR_URL_HEAD);
				String qrCodePath = strs[0];
				String qrStrs = qrResultStr.substring(qrResultStr.indexOf("?") + 1, qrResultStr.length());
				Logger.debug(LOGTAG, "handleQRResult, qrStrs string: " + qrStrs);
				/*判断二维码是否存在(新样式)*/
				if (!TextUtils.isEmpty(qrCodePath) && (qrCodePath.endsWith(exchangePagePath))) {
					// A card QR code is refused while the user's own card still needs handling.
					CardInfo myCard = new MyCardModel(this).getMyCard();
					boolean isNeedHandle = myCard.isNeedHandle();
					if(!isNeedHandle){
						String[] qrStr = qrStrs.split("&");
						HashMap<String, String> map = new HashMap<String,String>();
						// Each "&" part is split on "=": an unknown key aborts the whole code with
						// an error toast, two pieces store key and value, and any other count
						// stores the key with null. Example: "name" alone stores name with null.
						for (int i=0; i<qrStr.length; i++){
							String[] keyValues = qrStr[i].split("=");
							if(keyValues == null || keyValues.length<=0 || !qrAllowedKeys.contains(keyValues[0])){
								showToast(getResources().getString(R.string.cs_qr_scan_error_prompt));
								restartPreviewAfterDelay(restartDelayMs);
								return;
							} else {
								if(keyValues.length == 2){
									Logger.debug(LOGTAG, "handleQRResult," + keyValues[0] + "  " + keyValues[1]);
									map.put(keyValues[0], keyValues[1]);
								} else {
									map.put(keyValues[0], null);
								}
							}
						}
						// The server lookup needs an own card whose id is not -1 and a network
						// connection; without such a card the user is offered to create one.
						CardInfo card = this.cardStore.getMyCard();
						if (card != null && card.getId() != -1L) {
							if(AppUtil.isNetworkConnected(this)){
								queryQrCodeCard(map);
							} else {
								showToast(getResources().getString(R.string.yp_error_message_network_issue));
								restartPreviewAfterDelay(restartDelayMs);
							}
						} else {
							if (deviceOrientation == 0) {
								showCreateCardDialog();
							} else {
								showNoHomeCardDialog();
							}
						}
					} else {
						showToast(getResources().getString(R.string.cs_qr_scan_card_is_needhandle));
						restartPreviewAfterDelay(restartDelayMs);
					}
				} else if (!TextUtils.isEmpty(qrCodePath) && qrCodePath.endsWith(scannerDownloadPath)) {
					// The scanner query must be exactly "q=<value>"; the value is decrypted with
					// AesHexCrypto.defaultKey, and a null intent means it could not be read.
					String[] pp = qrStrs.split("=");
					if (pp != null && pp.length == 2 && "q".equals(pp[0])) {
						String pk = AesHexCrypto.defaultKey;
						String s = pp[1];
						Intent intent = buildScannerIntent(pk,s);
						if (intent != null) {
							startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FUJITSU_SCANNER);
						} else {
							showToast(getResources().getString(R.string.cs_qr_scan_error_prompt));
							restartPreviewAfterDelay(restartDelayMs);
						}
					} else {
						showToast(getResources().getString(R.string.cs_qr_scan_error_prompt));
						restartPreviewAfterDelay(restartDelayMs);
					}
				}
				else if (!TextUtils.isEmpty(qrCodePath) && qrCodePath.endsWith(downloadPath) && (isMyOrangePage || isMyOrangeSearchPage)) {
					if (ensureBluetoothReady()) {
						String[] pp = qrStrs.split("&");
						if (pp != null && pp.length == 2) {
							String[] ppType = pp[1].split("=");
							String[] ppBsn = pp[0].split("=");
							if (ppType != null && ppType.length == 2 && ppBsn != null && ppBsn.length == 2) {
								if ("type".equals(ppType[0]) && "bsn".equals(ppBsn[0])) {
									int type;
									try {
										type = Integer.parseInt(ppType[1]);
									} catch (NumberFormatException e) {
										showToast(getResources().getString(R.string.cs_qr_scan_error_prompt));
										restartPreviewAfterDelay(restartDelayMs);
										return;
									}
									String address = ppBsn[1];

									/*0：表示桔子防丢器的解锁，需要验证bsn与之前配对的是否相同*/
									if (type == 0 && isMyOrangeSearchPage) {
										//比对扫到的设备ID与配对时设备ID是否一致
										String serialNumber = android.os.Build.SERIAL;
										String phoneId = SpUtils.getConnectPhoneId(getApplicationContext());
										String orangeAddress = SpUtils.getOrangeAddress(getApplicationContext());
										Logger.debug("SMCDDemoBGService", " SerialNumber = " + serialNumber + ", phoneId = " + phoneId);
										if (serialNumber.equals(phoneId) && address.equals(orangeAddress)) {
											Intent intent = new Intent();
											intent.putExtra("isLockSuccess", true);
											setResult(RESULT_OK, intent);
											finish();
										} else {
											showToast(getResources().getString(R.string.cs_qr_scan_orange_unlock));
											restartPreviewAfterDelay(restartDelayMs);
										}
									}
									/*1：通过扫描，进行配对， type = 1*/
									else if (type == 1 && isMyOrangePage) {
										Intent intent = new Intent(CSMainActivity.this, MyOrangeScanMatchingActivity.class);
										intent.putExtra("address", address);
										intent.putExtra("match_type", 1);
										startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ORANGE_CARD_RESULT);
									}
								}
							}
						} else {
							showToast(getResources().getString(R.string.cs_qr_scan_error_prompt));
							restartPreviewAfterDelay(restartDelayMs);
						}
					}
				} else {
					showToast(getResources().getString(R.string.cs_qr_scan_error_prompt));
					restartPreviewAfterDelay(restartDelayMs);
				}
			 } else {
				 showToast(getResources().getString(R.string.cs_qr_scan_error_prompt));
				 restartPreviewAfterDelay(restartDelayMs);
			 }
			} else {
				showToast(getResources().getString(R.string.cs_qr_scan_error_prompt));
				restartPreviewAfterDelay(restartDelayMs);
		}
	}

	/**
	 * Ties camera lifetime to the preview surface: the camera opens when the surface is created
	 * and closes when it is destroyed.
	 */
	private class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Logger.debug(LOGTAG, "surfaceChanged, enter");
			// On a size or format change the parameters are applied again; a RuntimeException
			// there is logged, and the preview is restarted in any case.
			if (cameraController.isOpen() && camera != null) {
				try {
					setCameraParam(); // Set the parameters of camera.
				} catch (RuntimeException ex) {
					Logger.debug(LOGTAG, "==========ex=" + ex.getMessage());
				} finally {
					camera.startPreview(); // Start the preview of camera.
					safeToTakePicture = true;
				}
			}

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Logger.debug(
					LOGTAG,
					"surfaceCreated, enter");
			// Opens the camera only on the first creation after a destroy, with the facing held in
			// cameraId.
			if(!surfaceReady){
				surfaceReady = true;
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				initCamera(holder, Camera.CameraInfo.CAMERA_FACING_FRONT);
			} else {
				initCamera(holder, Camera.CameraInfo.CAMERA_FACING_BACK);
			}
			}

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Logger.debug(LOGTAG, "surfaceDestroyed, enter");
			// The flag is cleared so that the next startScan waits for the callback again instead
			// of opening the camera.
			surfaceReady = false;
			cameraController.close();
		}

	}

	/**
	 * 根据设备方向旋转控件
	 * */
	public void rotateViews(int dg) {
		if (flashButton != null) {
			flashButton.setRotation(dg);
		}
		if (ledButton != null) {
			ledButton.setRotation(dg);
		}
		if (languageButton != null) {
			languageButton.setRotation(dg);
		}
		if (promptLayout != null) {
			promptLayout.setRotation(dg);

			// At 90 or 270 the rotated prompt spans the screen's long side: its width is the
			// display height minus cs_scan_prompt_width. Example: height 1920 and a 200 px
			// dimension give 1720.
			if (dg == 90 || dg == 270) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				int widthPixels = displayMetrics.heightPixels;
				FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)
						promptLayout.getLayoutParams();
				flp.width = widthPixels
						- getResources().getDimensionPixelOffset(R.dimen.cs_scan_prompt_width);
				promptLayout.setLayoutParams(flp);
			} else {
				FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)
						promptLayout.getLayoutParams();
				flp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
				promptLayout.setLayoutParams(flp);
			}
		}
		if (galleryButton != null) {
			galleryButton.setRotation(dg);
		}
		if (exitButton != null) {
			exitButton.setRotation(dg);
		}
		if (startOcrDone != null) {
			startOcrDone.setRotation(dg);
		}
		if (startOcrNum != null) {
			startOcrNum.setRotation(dg);
		}
		if (startMode == QR_CODE_MODE && horizontalPrompt != null
				&& verticalPrompt != null) {
			showHorizontalPrompt(dg);
		}
	}

	/**
	 * 显示横向提示，隐藏竖向提示。
	 * @param dg
	 */
	public void showHorizontalPrompt(int dg){
		horizontalPrompt.setVisibility(View.VISIBLE);
		verticalPrompt.setVisibility(View.GONE);
	}

	/**
	 * 根据所选模式更新UI
	 */
	public void updateViewByMode() {

		Logger.debug(LOGTAG, "updateViewByMode, curr mode: " + startMode);

		if (startMode == OCR_MODE) { // 当前处于OCR模式
			// OCR mode checks the coordinates kept in the shared cache, while QR mode checks this
			// activity's own fields.
			if (cardBatchManager.getTakePicLatitude() == 0 && cardBatchManager.getTakePicLongitude() == 0) {
				// 开始获取定位
				startLocation();
			}
			ocrTitleView.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.GONE);
			showOcrPrompt();
			ImageUtils.setFlashIcon(flashButton, ScanUtils.getFlashMode(getApplicationContext()));
			ocrVerticalPrompt.setVisibility(View.VISIBLE);
			flashButton.setVisibility(View.VISIBLE);
			flashButton.setOnClickListener(clickListener);
			ledButton.setVisibility(View.GONE);
			shutterButton.setVisibility(View.VISIBLE);
			shutterButton.setImageDrawable(getResources().getDrawable(R.drawable.cs_camera_shutter));
			shutterButton.setClickable(true);
			if (cardBatchManager.isResetState()) {
				languageButton.setVisibility(View.GONE);
			}
			cameraAperture.setVisibility(View.VISIBLE);
			ocrLayout.setVisibility(View.VISIBLE);
			scanLayout.setVisibility(View.GONE);
			verticalPrompt.setVisibility(View.GONE);
			if (scanLineAnimation != null) {
				scanLineAnimation.cancel();
			}
			// 手动关闭闪光灯
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
			}
			Logger.debug(LOGTAG, "updateViewByMode, mStartCameraMode = " + cameraStartState);
			if (cameraStartState == CAMERA_OPEN_FAILED) {
				setRecPrompt(getResources().getString(R.string.cs_camera_open_error));
			} else if (cameraStartState == CAMERA_START_FAILED) {
				setRecPrompt(getResources().getString(R.string.cs_camera_start_error));
			} else {
				setRecPrompt(getString(R.string.cs_scanning_prompt_confirm));
			}
		} else if (startMode == QR_CODE_MODE) { // 当前处于二维码模式
			titleBar.setVisibility(View.VISIBLE);
			if (isMyOrangePage) {
				galleryButton.setVisibility(View.GONE);
				titleBar.setTitleText(R.string.my_orange_pairing_title);
				titleBar.hideRightLayout1();
				titleBar.setRightText1(R.string.my_orange_manual_matching);
				titleBar.setRight1ClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(CSMainActivity.this, MyOrangeManualMatchingActivity.class));
						finish();
					}
				});
				horizontalPrompt.setText(R.string.cs_qr_scan_prompt2);
			} else if (isMyOrangeSearchPage) {
				galleryButton.setVisibility(View.GONE);
				titleBar.setTitleText(R.string.my_orange_scan_unlock);
				titleBar.hideRightLayout1();
				titleBar.hideRightLayout2();
				horizontalPrompt.setText(R.string.cs_qr_scan_prompt3);
			} else {
				horizontalPrompt.setText(R.string.cs_qr_scan_prompt);
					galleryButton.setVisibility(View.VISIBLE);
					titleBar.hideRightLayout1();
			}

			exitButton.setVisibility(View.GONE);
			ocrTitleView.setVisibility(View.GONE);
			if (latitude == 0 && longitude == 0) {
				startLocation();
			}
			ocrVerticalPrompt.setVisibility(View.GONE);
			flashButton.setVisibility(View.GONE);
			ledButton.setOnClickListener(clickListener);
			ledButton.setVisibility(View.VISIBLE);
			String ledMode = ScanUtils.getLedMode(getApplicationContext());
			if (Camera.Parameters.FLASH_MODE_OFF.equals(ledMode)) {
				ledButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_light_close));
			} else if (Camera.Parameters.FLASH_MODE_TORCH.equals(ledMode)) {
				ledButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_light_open));
			}

			shutterButton.setVisibility(View.GONE);
			shutterButton.setClickable(false);
			languageButton.setVisibility(View.GONE);
			cameraAperture.setVisibility(View.GONE);
			ocrLayout.setVisibility(View.GONE);
			scanLayout.setVisibility(View.VISIBLE);
			showHorizontalPrompt(deviceOrientation);
			// The decode handler is only created once a camera is open, which is why initCamera
			// refreshes the layout after opening; this also recreates it after onPause has quit
			// the old one.
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(ScanUtils.getLedMode(getApplicationContext()));
				camera.setParameters(parameters);
				if (scanHandler == null) {
					scanHandler = new ScanResultHandler(this,
							decodeFormats, decodeHints, characterSet,
							cameraController);
				}
			}

			// A failed camera hides and stops the scan line and shows the error prompt in place of
			// the scanning hint.
			if (cameraStartState == CAMERA_OPEN_FAILED) {
				ocrVerticalPrompt.setVisibility(View.VISIBLE);
				scanLine.setVisibility(View.GONE);
				scanLine.clearAnimation();
				setRecPrompt(getResources().getString(R.string.cs_camera_open_error));
			} else if (cameraStartState == CAMERA_START_FAILED) {
				ocrVerticalPrompt.setVisibility(View.VISIBLE);
				setRecPrompt(getResources().getString(R.string.cs_camera_start_error));
				scanLine.setVisibility(View.GONE);
				scanLine.clearAnimation();
			} else {
				scanLine.setVisibility(View.VISIBLE);
				startScanLineAnimation();
			}
		} else { // 恢复正常状态
			titleBar.setVisibility(View.GONE); // 标题栏不可见
			ocrTitleView.setVisibility(View.VISIBLE);
			ocrVerticalPrompt.setVisibility(View.VISIBLE);
			ImageUtils.setFlashIcon(flashButton, ScanUtils.getFlashMode(getApplicationContext()));
			flashButton.setVisibility(View.VISIBLE);
			flashButton.setOnClickListener(clickListener);
			ledButton.setVisibility(View.GONE);
			shutterButton.setVisibility(View.VISIBLE);
			languageButton.setVisibility(View.GONE);
			cameraAperture.setVisibility(View.VISIBLE);
			ocrLayout.setVisibility(View.VISIBLE);
			scanLayout.setVisibility(View.GONE);
			verticalPrompt.setVisibility(View.GONE);
			galleryButton.setVisibility(View.GONE);
			if (scanLineAnimation != null) { // Stop scanning line animation
				scanLineAnimation.cancel();
			}
			// From the wallet page, head and rich-media capture swap the card aperture for the
			// head layout and show the camera switch and exit buttons.
			if (isWalletPage) { // 卡包界面进入
				if(setHead || setRichMediaPic){//生成头像 || 重新拍摄
					ocrVerticalPrompt.setVisibility(View.GONE);
					cameraSwitchView.setVisibility(View.VISIBLE);
					cameraAperture.setVisibility(View.GONE);
					ocrLayout.setVisibility(View.GONE);
					scanLayout.setVisibility(View.GONE);
					headLayout.setVisibility(View.VISIBLE);
				} else {
					setRecPrompt(getString(R.string.cs_pic_prompt_confirm));
					}
				if(setRichMediaPic || setHead){
					exitButton.setVisibility(View.VISIBLE);
				}

			} else{
			galleryButton.setVisibility(View.GONE);
				setRecPrompt(getString(R.string.cs_scanning_prompt_confirm));
			}
			// A camera failure prompt replaces any prompt set above.
			if (cameraStartState == CAMERA_OPEN_FAILED) {
				setRecPrompt(getResources().getString(R.string.cs_camera_open_error));
			} else if (cameraStartState == CAMERA_START_FAILED) {
				setRecPrompt(getResources().getString(R.string.cs_camera_start_error));
			}
		}
	}

	/**
	 * With captures present, a single capture in reset state is dropped and the screen closed;
	 * otherwise PreviewActivity opens with "back" so the user can review the batch. With no
	 * captures, a focusing state only shows a toast.
	 */
	public void handleExit() {
		if(cardBatchManager.getCardData().size() > 0){
			if(cardBatchManager.getCardData().size() == 1 && cardBatchManager.isResetState()){
				cardBatchManager.getCardData().clear();
				finish();
			} else {
				Intent intent = new Intent(getApplicationContext(), PreviewActivity.class);
				intent.putExtra("back", true);
				intent.putExtra("start_mode",startMode);
				startActivityForResult(intent, ACTIVITY_REQUEST_CODE_PREVIEW);
			}
		} else if(scanModeController.isFocusing()) {
			showToast(getResources().getString(R.string.cs_batch_prompt_recognize));
		} else {
			if(startMode != OCR_MODE) {
				cardBatchManager.getCardData().clear();
				finish();
			} else {
				if(cardBatchManager.getCardData().size()<=0){
					finish();
				}
			}
		}
	}

	/**
	 * Opens the camera with the current facing if the surface exists; otherwise registers the
	 * surface callback, which opens it in surfaceCreated.
	 */
	public void startScan()  {
		Logger.debug(LOGTAG, "startScan, enter");
		SurfaceHolder holder = cameraPreview.getHolder();
		if(surfaceReady){
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				initCamera(holder, Camera.CameraInfo.CAMERA_FACING_FRONT);
			} else {
				initCamera(holder, Camera.CameraInfo.CAMERA_FACING_BACK);
			}
		} else {
		cameraPreview.getHolder().addCallback(surfaceCallback);
		}
		if (startMode == QR_CODE_MODE) {
		decodeFormats = null;
		characterSet = null;
		}
	}

	/**
	 * Called from both onStop and onDestroy; the camera field is dropped so later code sees no
	 * open camera.
	 */
	public void pauseCamera() {
		Logger.debug(LOGTAG, "pauseCamera, enter");
		cameraController.close();
		if (!surfaceReady) {
		cameraPreview.getHolder().removeCallback(surfaceCallback);
		}
		if (camera != null) {
			camera = null;
		}
	}

	public void drawViewfinder() {
		Logger.debug(LOGTAG, "drawViewfinder, enter");
		viewfinderView.drawViewfinder();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Logger.debug(LOGTAG, "onActivityResult, requestCode: " + requestCode);
		Logger.debug(LOGTAG, "onActivityResult, isRunningActivity " + QrCodeExchangeResultActivity.isRunningActivity);
		switch (requestCode) {

		// Nothing is done when the card QR result screen returns.
		case ACTIVITY_REQUEST_CODE_QR_CARD_RESULT: //二维码扫描后的返回
			break;

		// The preview screen returns after every capture: busy is cleared and, in OCR mode, the
		// exit button shows and the counter shows the batch size, for example "(3)".
		case ACTIVITY_REQUEST_CODE_PREVIEW: // 照片拍摄结果预览返回
			busy = false;
			if(cardBatchManager.getStartMode() == OCR_MODE){ // 拍照识别
				if(cardBatchManager.getCardData().size() == 0){
					exitButton.setVisibility(View.VISIBLE);
					startOcrLayout.setVisibility(View.GONE);
					galleryButton.setVisibility(View.GONE);
				} else{
					exitButton.setVisibility(View.VISIBLE);

						startOcrLayout.setVisibility(View.GONE);
						galleryButton.setVisibility(View.GONE);
						startOcrNum.setText("("+cardBatchManager.getCardData().size() + ")");
				}
					languageButton.setVisibility(View.GONE);
					// When not decoding or the batch is empty, a locked state closes the screen
					// and anything else waits for the next shot.
					if (!scanModeController.isDecoding() || cardBatchManager.getCardData().size() <= 0) {
						if (scanModeController.isLocked()) {
							finish();
						} else {
							setRecPrompt(getString(R.string.cs_scanning_prompt_confirm));
						}
					}
			} else if(cardBatchManager.getStartMode() == ACTIVITY_REQUEST_CODE_START_OCR2){ // 生成头像
				if (scanModeController.isDecoding()) {
					handleTakePicDone(null);
				} else if (scanModeController.isLocked()) {
						finish();
				} else {
					if (cardBatchManager.getCardData().size() == 0) {
						exitButton.setVisibility(View.VISIBLE);
						startOcrLayout.setVisibility(View.GONE);
					} else {
						exitButton.setVisibility(View.VISIBLE);
						startOcrLayout.setVisibility(View.GONE);
					}
					galleryButton.setVisibility(View.GONE);
					startOcrNum.setVisibility(View.GONE);
					if(setHead || setRichMediaPic){
						headLayout.setVisibility(View.VISIBLE);
						galleryButton.setVisibility(View.GONE);
						scanLayout.setVisibility(View.GONE);
						ocrLayout.setVisibility(View.GONE);
					}
					setRecPrompt(getString(R.string.cs_scanning_prompt_confirm));
				}
			}
			adjustShutterLayout();
			break;

		// A cancelled pairing reports errCode 0 as a pairing failure and 1 as Bluetooth being off;
		// other results show nothing.
		case ACTIVITY_REQUEST_CODE_ORANGE_CARD_RESULT: // 桔子配对返回
			if (data != null) {
				if (resultCode == RESULT_CANCELED) {
					int errCode = data.getExtras().getInt("errCode", -1);
					if (errCode == 0) {
						showToast(getString(R.string.my_orange_matching_fail));
					} else if (errCode == 1) {
						showToast(getString(R.string.my_orange_open_buletooth_prompt));
					}
				}
			}
			break;

		case ACTIVITY_REQUEST_CODE_SELECT_PICTURE: // 相册数据选择结果
			if (data != null) {
				Bundle bundle = data.getExtras();
				ArrayList<ImageItem> params = (ArrayList<ImageItem>)
						bundle.get("selectedBitmapPath");
				// An empty or missing selection ends here and leaves the screen as it is.
				if (params == null || params.size() == 0) {
					return;
				}
				List<String> galleryUrls = new ArrayList<String>();
				for (int i = 0; i < params.size(); i++){
					ImageItem imageResult = params.get(i);
					if(!TextUtils.isEmpty(imageResult.getImagePath())){
						galleryUrls.add(imageResult.getImagePath());
					}
				}
				if(cardBatchManager.getStartMode() == OCR_MODE){ // 拍照OCR识别
					// GIF paths are dropped, with the index stepped back after each removal so the
					// shifted item is checked. Example: [a.jpg, b.gif, c.gif] becomes [a.jpg].
					for(int i =0 ; i < galleryUrls.size(); i++){
						if(galleryUrls.get(i).endsWith(".gif")){
							galleryUrls.remove(i);
							i--;
						}
					}
					cardBatchManager.setGalleryImageUrls(galleryUrls);
					if (galleryUrls.size() == 0) {
						showToast(getResources().getString(R.string.cs_qr_rec_error_pic_prompt));
					} else {
						// A non-empty OCR selection is stored in the cache and the shared scan
						// state is moved on with transition(4098).
						scanModeController.transition(4098);
					}
				} else if(cardBatchManager.getStartMode() == ACTIVITY_REQUEST_CODE_START_OCR2){ // 选择头像
					// In start mode 2, head mode crops the first picked image and other pages
					// return the picked paths through handleTakePicDone.
					if (setHead) { // 生成头像
						Intent intent = new Intent(this, CropHeadActivity.class);
						intent.putExtra("isCamera", false);
						if (getIntent().hasExtra("ecard_id")){
							intent.putExtra("change_background", changeBackground);
							intent.putExtra("ecard_id", getIntent().getLongExtra("ecard_id", -1));
						}
						if(galleryUrls.size() > 0){
						intent.putExtra("BitmapPath", galleryUrls.get(0));
						startActivityForResult(intent, ACTIVITY_REQUEST_CODE_CROP_HEAD);
						}
					}else{
						handleTakePicDone(galleryUrls);
					}
				} else if ( cardBatchManager.getStartMode() == QR_CODE_MODE){
					// In QR mode the first picked image is decoded from its file; its text is
					// converted and routed through handleQrResult without a barcode format.
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Result result = ScanUtils.decodeQrFromFile(galleryUrls.get(0));
							if(result == null){
								showToast(getResources().getString(R.string.cs_qr_scan_error_pic_prompt));
							} else {
								Logger.debug(LOGTAG, "Handle QR image from gallery result: " + result.toString());
								String qrInfo = ScanUtils.convertToGb2312(result.toString());
								handleQrResult(qrInfo, null);
							}

						}
					},0);
				}
			}
			break;

		// The cached captures are cleared whatever the crop result; "isReset" returns to shooting,
		// otherwise a background path, if present, is passed on and the screen closes. A missing
		// result intent closes the screen too.
		case ACTIVITY_REQUEST_CODE_CROP_HEAD: // 修改头像返回
			busy = false;
			if(data != null){
				boolean isReset = data.getBooleanExtra("isReset", false);
				List<ScanResult2> exData = cardBatchManager.getCardData();
				exData.clear();
				cardBatchManager.setCardData(exData);
				//清除拍照数据,恢复拍照状态
				if(isReset){
					if(cardBatchManager.getStartMode() == ACTIVITY_REQUEST_CODE_START_OCR2){
						exitButton.setVisibility(View.VISIBLE);
						startOcrLayout.setVisibility(View.GONE);
						galleryButton.setVisibility(View.GONE);
						startOcrNum.setVisibility(View.GONE);
						if(setHead) {
							headLayout.setVisibility(View.VISIBLE);
							galleryButton.setVisibility(View.GONE);
							scanLayout.setVisibility(View.GONE);
							ocrLayout.setVisibility(View.GONE);
						}
						setRecPrompt(getString(R.string.cs_scanning_prompt_confirm));
					}
					adjustShutterLayout();
				} else { // 处理截图后跳转界面
					if (data.hasExtra("change_background_path")) {
						Intent intent = new Intent();
						intent.putExtra("change_background_path", data.getStringExtra("change_background_path"));
						setResult(RESULT_OK, intent);
					}
					finish();
				}
			} else {
				finish();
			}
			break;

		case ACTIVITY_REQUEST_CODE_FUJITSU_SCANNER: {
			if (data != null) {
				Logger.error("===ROBIN===","CSMainActivity resultCode == ACTIVITY_REQUEST_CODE_FUJITSU_SCANNER");
				// A card_id of -1 means none was returned and the extra is left out; from the home
				// page MainTabActivity is brought to the top, otherwise the id becomes this
				// activity's result.
				long ecardId = data.getLongExtra("card_id", -1);
				Intent intent = new Intent();
				if (ecardId != -1) {
					intent.putExtra("card_id", ecardId);
					Logger.info(LOGTAG, "cardId = " + ecardId);
				}
				if (isHomePage) {
					intent.putExtra("is_home_page", true);
					intent.setClassName(CSMainActivity.this, MainTabActivity.class.getName());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		}
		break;
		// When the rich-media preview returns, decoding hands the captures on; otherwise start
		// mode 2 restores the shooting UI.
		case ACTIVITY_REQUEST_CODE_PREVIEW_PICTURE:
			busy = false;
			if (scanModeController.isDecoding()) {
				handleTakePicDone(null);
			} else {
				if(cardBatchManager.getStartMode() == ACTIVITY_REQUEST_CODE_START_OCR2){
					exitButton.setVisibility(View.VISIBLE);
					startOcrLayout.setVisibility(View.GONE);
					galleryButton.setVisibility(View.GONE);
					startOcrNum.setVisibility(View.GONE);
					if(setRichMediaPic) {
						headLayout.setVisibility(View.VISIBLE);
						galleryButton.setVisibility(View.GONE);
						scanLayout.setVisibility(View.GONE);
						ocrLayout.setVisibility(View.GONE);
					}
					setRecPrompt(getString(R.string.cs_scanning_prompt_confirm));
				}
				adjustShutterLayout();
			}
			break;
		// Follows the crop-head result handling, but on success returns the "filePath" extra
		// instead.
		case ACTIVITY_REQUEST_CODE_DICONE:
			busy=false;
			if(data!=null) {
				boolean isReset = data.getBooleanExtra("isReset", false);
				List<ScanResult2> exData = cardBatchManager.getCardData();
				exData.clear();
				cardBatchManager.setCardData(exData);
				if(isReset){
					if(cardBatchManager.getStartMode() == ACTIVITY_REQUEST_CODE_START_OCR2) {
						exitButton.setVisibility(View.VISIBLE);
						startOcrLayout.setVisibility(View.GONE);
						galleryButton.setVisibility(View.GONE);
						startOcrNum.setVisibility(View.GONE);
						if (setHead) {
							headLayout.setVisibility(View.VISIBLE);
							galleryButton.setVisibility(View.GONE);
							scanLayout.setVisibility(View.GONE);
							ocrLayout.setVisibility(View.GONE);
						}
						setRecPrompt(getString(R.string.cs_scanning_prompt_confirm));
					}
					adjustShutterLayout();
				} else {// 返回文件路径
					if (data != null) {
						String path = data.getStringExtra("filePath");
						Intent intent = new Intent();
						intent.putExtra("filePath", path);
						setResult(RESULT_OK, intent);
					}
					finish();
				}
			}
		}
	}

	/**
	 * Order matters: the shared cache and state machine are fetched before the flags that write
	 * into them, and the start mode is resolved before initViews lays out the controls.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug(LOGTAG, "onCreate, enter");
		super.onCreate(savedInstanceState);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_cs_main);
		ActivityStack.activities.add(this);
		cardStore = new MyCardModel(CSMainActivity.this);
		initQrKeys();
		cardBatchManager = AppStateCache.getInstance(this);
		scanModeController = ScanStateMachine.getInstance();
		Intent intent = getIntent();
		createNewFirstCard = intent.getBooleanExtra("create_new_my_frist_card", false);
		isHomePage = intent.getBooleanExtra("is_home_page", false);
		isWalletPage = intent.getBooleanExtra("is_wallet_page", false);

		setHead = intent.getBooleanExtra("set_head", false);
		isMyCard = intent.getBooleanExtra("is_mycard", false);
		changeBackground = intent.getBooleanExtra("change_background", false);
		setRichMediaPic = intent.getBooleanExtra("set_rich_media_pic",false);
		isMyOrangePage = intent.getBooleanExtra("is_my_orange_page",false);
		isMyOrangeSearchPage = intent.getBooleanExtra("is_my_orange_search_page",false);
		cardBeanSorting = intent.getIntExtra("card_bean_sorting", -1);
		cardServerId = intent.getStringExtra("card_server_id");
		hadSort = intent.getIntExtra("hadSort", 0);
		cardId = intent.getLongExtra("card_id", -1L);
		startModeBack = intent.getBooleanExtra("start_mode_back", false);
		// A passed card goes to the cache as front-card data in back-side mode and as the
		// ECardBean otherwise; an ECardBean limits gallery picks to one image.
		if (intent.hasExtra("card_bean")) {
			CardInfo cardBean = (CardInfo) intent.getSerializableExtra("card_bean"); //
			if (startModeBack) {
				cardBatchManager.setFrontCardData(cardBean);
			} else {
				cardBatchManager.setECardBean(cardBean);
			}
		}
		if(intent.hasExtra("max")) {
			maxPhotoCount = intent.getIntExtra("max",0);
		}
		cardBatchManager.setStartFromMyself(isMyCard);
		if (intent.hasExtra("start_mode")) {
			requestedStartMode = intent.getIntExtra("start_mode", -1);
			Logger.debug(LOGTAG, "mStartMode, mStartMode = " + requestedStartMode);
			if(requestedStartMode == 3){
				startMode = OCR_MODE;
			} else {
				startMode = requestedStartMode;
			}
		} else {
			startMode = OCR_MODE;
		}
		cardBatchManager.setStartMode(startMode);
		cardBatchManager.setTakePicBack(startModeBack);
		initTitleBar();
		initViews();
		Logger.debug(LOGTAG, "onCreate, start mode: " + startMode
				+ ", start from myself: ");
	}

	/**
	 * Besides closing the camera and location lookup, the shared cache and scan state obtained
	 * through getInstance are cleared and the LED setting reset, so the next camera screen does
	 * not inherit this one's captures.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug(LOGTAG, "onDestroy, enter");
		ActivityStack.activities.remove(this);
		pauseCamera(); // Close card scanner
		if (locationProvider != null) {
			locationProvider.onDestroy();
			locationProvider = null;
		}
		cardBatchManager.clear(); // clear all the data cache
		ScanUtils.saveLedMode(Camera.Parameters.FLASH_MODE_OFF, getApplicationContext());
		scanModeController.reset();
	}

	// 处理系统物理事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) { //
			if (!busy && ((exitDialog != null && !exitDialog.isShowing()) || exitDialog == null) ) {
				if (startMode != QR_CODE_MODE) { // 返回键点击事件处理
					handleExit();
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The decode handler is quit and set to null so restartPreviewAfterDelay stops posting to it;
	 * the camera itself is closed later in onStop.
	 */
	@Override
	protected void onPause() {
		Logger.debug(LOGTAG, "onPause, enter");
		super.onPause();
		Logger.debug(LOGTAG, "pauseCamera, mScanHandler" + (scanHandler != null));
		if (scanHandler != null) { // 关闭识别按钮
			scanHandler.quit();
			scanHandler = null;
		}
		orientationListener.disable(); // 关闭重力感应
	}

	/**
	 * Request code 1 is the camera permission asked in onStart and code 2 the Bluetooth admin
	 * permission asked by the Bluetooth dialog. Empty result arrays, as after a cancelled request,
	 * are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (grantResults.length > 0) {
			switch (requestCode) {
				case 1: {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						startScan();
					} else {
						showErrorDialog(getResources().getString(R.string.cs_camera_start_error2));
					}
				}
				break;
				case 2: {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
					}
				}
				break;
				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume() {
		Logger.debug(LOGTAG, "onResume, enter");
		super.onResume();
		orientationListener.enable();
	}

	/**
	 * Above API 22 the camera permission is checked at runtime first; a missing permission is
	 * requested with code 1 and startScan then runs from onRequestPermissionsResult.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Logger.debug(LOGTAG, "onStart, enter");
		if (Build.VERSION.SDK_INT > 22) {
			if (android.support.v4.content.ContextCompat.checkSelfPermission(CSMainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(CSMainActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
			} else {
				startScan();
			}
		} else {
			startScan();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug(LOGTAG, "onStop, enter");
		pauseCamera();
	}

	/**
	 * These accessors expose the viewfinder, decode handler and camera controller; the handler
	 * receives this activity in its constructor.
	 */
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getScanHandler() {
		return scanHandler;
	}

	public CameraController getCameraManager() {
		return cameraController;
	}

	/**
	 * 手机屏幕方向监听类
	 */
	public class OrientationListener extends OrientationEventListener {

		public OrientationListener(Context context) {
			super(context);
		}
		@Override
		public void onOrientationChanged(int orientation) {

			// Readings within 45 degrees of upright give 1; everything else, including the unknown
			// reading -1, gives 2.
			if (orientation >= 0 && orientation <= 45) {
				cameraOrientation = 1;
			} else if (orientation >= 315 && orientation <= 360) {
				cameraOrientation = 1;
			} else {
				cameraOrientation = 2;
			}
			Logger.info(LOGTAG, " onOrientationChanged mCamaraOrientation is " + cameraOrientation);
			// Only readings within 30 degrees of a right angle are snapped, and the device angle
			// maps to the opposite view rotation. Example: 100 gives 270, 200 gives 180, while 45
			// or 340 return early and keep the last rotation.
			if (orientation >= 0 && orientation <= 30) {
				deviceOrientation = 0;
			} else if (orientation >= 60 && orientation <= 120) {
				deviceOrientation = 270;
			} else if (orientation >= 150 && orientation <= 210) {
				deviceOrientation = 180;
			} else if (orientation >= 240 && orientation <= 300) {
				deviceOrientation = 90;
			} else {
				return;
			}

			rotateViews(deviceOrientation); // 旋转控件
		}
	}
}
