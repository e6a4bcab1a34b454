/*
 * Collects a bank card number, typed into a formatted field or filled in from a card.io scan, then
 * opens BankTemplateActivity with the template found for the number's first six digits. When no
 * stored template matches, card templates are fetched from the server. Templates not yet in the
 * database are stored once their front and back pictures download, and the editor opens on
 * success, failure or a 120 second timeout. A UnionPay TSM sequence of BIN check, card apply and
 * card app download is chained through BankCardHandler, with each step's success callback starting
 * the next. HTTP, thread and TSM binder results all reach the main thread through that handler,
 * and the UnionSession singleton carries card data between the steps and back into onNewIntent.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.net.Template;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.dao2.WalletTemplateDao;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;
import com.telnero.ecard.model.functioncards.callback.FunctionCardApi;
import com.telnero.ecard.view.functioncards.widget.CardNumberEditText;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.unionpay.dialog.CommonDialog;
import com.unionpay.blepayservice.BleResultCallback;
import com.unionpay.tsmservice.TsmProgressCallback;
import com.unionpay.tsmservice.TsmServiceManager;
import com.unionpay.tsmservice.request.CheckBinRequestParams;
import com.unionpay.tsmservice.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams;
import com.unionpay.tsmservice.request.UniteAppDownloadRequestParams;
import com.unionpay.tsmservice.union.UnionProgressDialog;
import com.unionpay.tsmservice.union.UnionSession;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankCardActivity extends SwipeBackBaseActivity implements View.OnClickListener {
	private static final String TAG = BankCardActivity.class.getSimpleName();
	private SimpleTitleBar titleBar = null;

	private Context context;
	private LinearLayout cardLayout;
	private CreditCard scannedCard;
	private ImageView scanButton;
	private CardNumberEditText cardNumberInput;
	private Button nextButton;
	/**
	 * Created in onCreate on the main thread. It receives TSM callback results, download progress
	 * and template fetch results, which BankCardHandler dispatches.
	 */
	private Handler handler;
	/**
	 * Kept as a field so that onDestroy can dismiss the dialog that asks whether to discard typed
	 * input.
	 */
	private OraDialog.Builder confirmDialog;
	/**
	 * Built once by showTemplateLoading and reused on later fetches. Dismissed in onDestroy.
	 */
	private Dialog loadingDialog;
	/**
	 * Template handed to BankTemplateActivity. It is set by checkTsmBin from the local DAO, or by
	 * saveTemplate from the first fetched template whose BIN list contains cardBin. It can still
	 * be null when the editor opens.
	 */
	private WalletTemplateBean matchedBankTemplate;

	/**
	 * Shared UnionSession singleton. Values written here, such as the serial number, bank card
	 * number and session tag, are read back by later TSM steps and by onNewIntent.
	 */
	private UnionSession unionPayManager;

	private TsmServiceManager tsmService;

	private UnionProgressDialog downloadProgressDialog;
	private int downloadProgress = 0;
	/**
	 * First six digits of the entered number. checkTsmBin sets it before fetchTemplates runs, so
	 * saveTemplate can match fetched BIN lists against it.
	 */
	private String cardBin = "";

	/**
	 * Id of the template saveTemplate is currently handling. It is used to build that template's
	 * local picture directory and paths.
	 */
	private String serverId = "";
	/**
	 * saveTemplate replaces this with a new counter for each template. Each
	 * CardFileDownloadHandler holds the counter it was created with, so a later replacement does
	 * not touch downloads already pending.
	 */
	private AtomicInteger downloadCount = new AtomicInteger(0);

	/**
	 * Called by the TSM service off the main thread. It forwards each percentage as message 2 with
	 * the value boxed in obj, so the progress dialog is updated on the handler's thread.
	 */
	private final TsmProgressCallback.Stub downloadCallback = new TsmProgressCallback.Stub() {

		@Override
		public void onProgress(int progress) throws RemoteException {
			handler.sendMessage(Message.obtain(handler, 2, progress));
		}

	};

	/**
	 * Shown when the camera permission is refused. The positive button opens the device settings
	 * through DeviceUtil, and a touch outside does not close the dialog.
	 */
	private void showLocationDialog(String message) {
		final OraDialog.Builder builder = new OraDialog.Builder(this);
		View dialogContentLayout = View.inflate(this, R.layout.ora_dialog_content_layout, null);
		TextView dialogTextView = (TextView) dialogContentLayout.findViewById(R.id.dialog_message);
		dialogTextView.setText(message);
		builder.setCustomView(dialogContentLayout);
		builder.setPositiveButton(R.string.relation_map_gps_alert_button_open,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DeviceUtil.openSettings(BankCardActivity.this);
					}
				});
		builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final Dialog dialog = builder.create(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Does nothing when the window lacks focus, so the message is dropped rather than queued. On
	 * confirmation only type 0 acts, by retrying checkBin. Every other type just dismisses, and a
	 * negative result takes no action.
	 */
	private void showErrorDialog(String text, final int type) {

		if (hasWindowFocus()) {

			new CommonDialog(BankCardActivity.this, R.style.unionpaydialog, text,
					new CommonDialog.DialogResultListener() {

						@Override
						public void onResult(Dialog dialog, boolean result) {
							if (result) {
								dialog.dismiss();
								if (type == 2) {

								} else if (type == 3) {

								} else if (type == 1) {

								} else if (type == 0) {
									checkBin();
								}
							} else {
								if (type == 0) {

								}

							}

						}
					}).setTitleText(getString(R.string.tip)).show();
		}

	}

	/**
	 * Handles one fetched template. It returns true when the template was saved or needs no
	 * saving, and false when picture downloads are still pending and CardFileDownloadHandler will
	 * save it later. In both cases it may set matchedBankTemplate. A template already in the
	 * database is not rewritten.
	 */
	private boolean saveTemplate(Template t) {

		Context ctx = this.context.getApplicationContext();

		serverId = t.getId();
		Logger.debug(TAG, "handleTemplateResponse serverId = " + t.getId());
		WalletTemplateBean bean = FunctionCardsModel.getWalletTemplate(context, t.getId());
		if (bean == null) {
			WalletTemplateBean newBean = new WalletTemplateBean();
			long nMTime = DeviceUtil.parseTimeToMillis(t.getModifytime());
			// This branch runs only when the database has no entry for the id. The parsed modify
			// time is therefore compared with a freshly constructed bean's value, not a stored
			// one.
			if (nMTime <= newBean.getModifyTime()) {
				// no need to update
				Logger.debug(TAG,
						"handleTemplateResponse no need to update " + newBean.getModifyTime() + " "
								+ nMTime);
				return true;
			} else {
				// The old picture paths also come from the fresh bean, so the delete branches
				// below depend only on the defaults WalletTemplateBean starts with.
				String oldPathA = newBean.getPicPatha();
				String oldPathB = newBean.getPicPathb();
				String newPathA = t.getPicpatha();
				String newPathB = t.getPicpathb();
				String localPathA = FileUtils2.getFrontImagePath(serverId);
				String localPathB = FileUtils2.getBackImagePath(serverId);
				FileUtils.createDirectory(FileUtils2.getFunctionSubDir(serverId));
				// The template is copied into the bean before the BIN check, so the match uses the
				// fetched BIN list.
				t.toBean(newBean);
				Logger.debug(TAG, "handleTemplateResponse bean = " + newBean.toString());

				// Only the first match is kept. Once matchedBankTemplate is set, later templates
				// are not checked.
				if (matchedBankTemplate == null && newBean.getBin() != null) {
					for (String strBin : newBean.getBin()) {
						if (strBin == null) {
							continue;
						}
						if (strBin.equalsIgnoreCase(cardBin)) {
							matchedBankTemplate = newBean;
							Logger.debug(TAG, "walletTemplateBean match bean = " + matchedBankTemplate.toString());
							break;
						}
					}
				}

				// Maps each remote picture URI to a local file path. A picture emptied on the
				// server deletes its local file, and a new or changed URI is queued for download.
				// Because the map is keyed by URI, identical front and back URIs give a single
				// entry, whose target is the back path written last.
				Map<String, String> map = new HashMap<String, String>();
				if (TextUtils.isEmpty(newPathA) && !TextUtils.isEmpty(oldPathA)) {
					FileUtils.deleteRecursively(localPathA);
					Logger.debug(TAG, "deleteFile localPatha = " + localPathA);
				} else if (!TextUtils.isEmpty(newPathA) && !newPathA.equals(oldPathA)) {
					map.put(newPathA, localPathA);
				}
				if (TextUtils.isEmpty(newPathB) && !TextUtils.isEmpty(oldPathB)) {
					FileUtils.deleteRecursively(localPathB);
					Logger.debug(TAG, "deleteFile localPathb = " + localPathB);
				} else if (!TextUtils.isEmpty(newPathB) && !newPathB.equals(oldPathB)) {
					map.put(newPathB, localPathB);
				}
				// Example: if both pictures changed, the count is 2. Each successful download
				// decrements it, and the one that brings it to 0 saves the bean. A failed download
				// does not decrement it, so these handlers then never save the bean.
				downloadCount = new AtomicInteger(map.size());
				Logger.debug(TAG, "handleTemplateResponse downloadCount = " + downloadCount);
				if (downloadCount.get() > 0) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						String uri = entry.getKey();
						String localPath = entry.getValue();
						FunctionCardApi.downloadFile(ctx, uri, new CardFileDownloadHandler(new File(
								localPath), downloadCount, newBean));
					}
				}

				// With nothing to download, the bean is saved at once and the method reports
				// success.
				if (downloadCount.get() == 0) {
					FunctionCardsModel.saveWalletTemplate(ctx, newBean);
					return true;
				}
				return false;

			}
		} else {
			// Template already stored: nothing is written, and only the BIN match is tried.
			Logger.debug(TAG, "Template is already found in database. bean = " + bean.toString());
			if (matchedBankTemplate == null && bean.getBin() != null) {
				for (String strBin : bean.getBin()) {
					if (strBin == null) {
						continue;
					}
					if (strBin.equalsIgnoreCase(cardBin)) {
						matchedBankTemplate = bean;
						Logger.debug(TAG, "walletTemplateBean match bean = " + matchedBankTemplate.toString());
						break;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Writes one picture to its file. It saves the template bean when the counter of outstanding
	 * downloads shared for that bean reaches zero.
	 */
	private class CardFileDownloadHandler extends FileAsyncHttpResponseHandler {

		private final AtomicInteger counter;
		private final WalletTemplateBean bean;

		public CardFileDownloadHandler(File file, AtomicInteger counter, WalletTemplateBean bean) {
			super(file);
			this.counter = counter;
			this.bean = bean;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, File file) {
			// decrementAndGet makes the decrement and the zero check atomic. Example: a counter of
			// 2 falls to 1 and then 0, so exactly one successful download saves the bean.
			int count = counter.decrementAndGet();
			Logger.debug(TAG, "downloadFileSync onSuccess count=" + count + " file="
					+ file.getAbsolutePath());
			if (count == 0) {
				FunctionCardsModel.saveWalletTemplate(context.getApplicationContext(), bean);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
			// throwable may be null, so its text is built conditionally. The counter is left
			// unchanged.
			String err = statusCode + " " + (throwable != null ? throwable.toString() : null);
			Logger.error(TAG, "downloadFileSync onFailure file=" + file.getAbsolutePath() + " "
					+ err);
		}
	}

	/**
	 * Runs after a successful BIN check. cardNo here is the issuer name taken from the BIN info in
	 * handler case 0. The card number is read again from the input without spaces and stored as
	 * the session serial number, which the 1031 branch later moves into the session tag. The
	 * result arrives as callback id 1031. A RemoteException is only printed and posts no message,
	 * so the sequence stops there.
	 */
	private void requestApply(String cardNo) {
		OpenUniteCardApplyActivityWithRiskInfoRequestParams applyActivityWithRiskInfoRequestParams = new OpenUniteCardApplyActivityWithRiskInfoRequestParams();
		applyActivityWithRiskInfoRequestParams.setName(cardNo);
		String appIdentifier = cardNumberInput.getText().toString().trim().replaceAll(" ", "");
		unionPayManager.setSerialNumber(appIdentifier);
		applyActivityWithRiskInfoRequestParams.setCardNo(appIdentifier);
		applyActivityWithRiskInfoRequestParams.setSource(unionPayManager.getCardPan());
		applyActivityWithRiskInfoRequestParams.setCardType(unionPayManager.getCardCategory());
		applyActivityWithRiskInfoRequestParams.setRiskLevel(2);
		try {
			tsmService.openUniteCardApplyActivityWithRiskInfo(applyActivityWithRiskInfoRequestParams, this, new BleResultCallback(
					1031, handler));
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The back button hides the keyboard first. It closes at once when the input is empty, and
	 * otherwise asks for confirmation before discarding the typed number.
	 */
	private void initTitleBar() {
		this.titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
		this.titleBar.setTitleText(R.string.bank_card_info);
		this.titleBar.setLeftImage(R.drawable.icon_back_default_1);
		this.titleBar.setLeftClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View view = getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) context
							.getApplicationContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				if (TextUtils.isEmpty(cardNumberInput.getText().toString()))
					finish();
				else
					showSaveConfirm();
			}
		});
	}

	/**
	 * Next starts disabled. The text listener enables it only once the number without spaces has
	 * at least ten digits, which guarantees checkTsmBin enough characters to take six.
	 */
	private void initViews() {
		cardLayout = (LinearLayout) findViewById(R.id.bank_card_layout);
		cardLayout.setOnClickListener(this);

		scanButton = (ImageView) findViewById(R.id.bank_card_scan);
		scanButton.setOnClickListener(this);

		nextButton = (Button) findViewById(R.id.bank_next);
		nextButton.setOnClickListener(this);
		nextButton.setClickable(false);

		cardNumberInput = (CardNumberEditText) findViewById(R.id.bank_card_no);
		cardNumberInput
				.setOnTextChangedListener(new CardNumberEditText.OnCardNumberChangedListener() {
					@Override
					public void onCardNumberChanged(String format) {
						// Example: "6222 0200 1" has 9 digits, so Next stays disabled and the scan
						// icon stays visible. One more digit enables Next and hides the icon.
						if (cardNumberInput == null
								|| TextUtils.isEmpty(cardNumberInput.getText().toString().trim())
								|| (cardNumberInput.getText().toString().trim()
								.replaceAll(" ", "").length() < 10)) {
							nextButton.setBackgroundResource(R.drawable.sc_btn_blue_default_2);
							nextButton.setClickable(false);
							scanButton.setVisibility(View.VISIBLE);
						} else {
							nextButton.setBackgroundResource(R.drawable.lr_btn_blue_default);
							nextButton.setClickable(true);
							scanButton.setVisibility(View.GONE);
							// The 22-character cap applies to the formatted string passed to the
							// listener, not to the digit count. After truncation the cursor is
							// moved to the end.
							if (format.length() > 22) {
								cardNumberInput.setText(format.substring(0, 22));
								cardNumberInput.setSelection(22);
								ToastUtils.showToast(context, R.string.max_text_length_tip);
							}
						}
					}
				});
	}

	/**
	 * Resets the UnionSession state, then opens card.io with scanning enabled. Request code 200 is
	 * checked in onActivityResult.
	 */
	private void startCardScan() {
		unionPayManager.resetState();
		Intent scanIntent = new Intent(context, CardIOActivity.class);
		scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_SCAN, false);
		scanIntent.putExtra("index", 2);
		// onActivityResult hands card.io's card to onNewIntent, which fills in the number from "scanResult".
		startActivityForResult(scanIntent, 200);
	}

	/**
	 * Opens the editor in mode 2 with the matched template and the card number without spaces. The
	 * template is null when neither checkTsmBin nor the fetch found one.
	 */
	private void startBankTemplateEdit() {
		Intent infoIntent = new Intent(context, BankTemplateActivity.class);
		infoIntent.putExtra("function_card_edit_start_mode", 2);
		infoIntent.putExtra("wallet_template_bean", matchedBankTemplate);
		String number = cardNumberInput.getText().toString().trim().replaceAll(" ", "");
		infoIntent.putExtra("cardno", number);
		startActivity(infoIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is only logged. A cancelled scan carries no scan-result extra and is
		// ignored by the check below.
		if (resultCode == Activity.RESULT_OK) {
			Logger.debug(TAG, "onActivityResult requestCode = " + requestCode);
		}
		if (requestCode == 200 && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
			onNewIntent(new Intent().putExtra("name", "result").putExtra("scanResult", (CreditCard) data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT)));
		}

	}

	/**
	 * OK finishes the screen and drops the typed number. Cancel is given no listener.
	 */
	private void showSaveConfirm() {
		confirmDialog = new OraDialog.Builder(context, R.style.OraDialogDefault);
		confirmDialog.setMessage(R.string.card_info_save_cancel_text);
		confirmDialog.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		confirmDialog.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
		confirmDialog.create(true).show();
	}

	@Override
	public void onClick(View v) {
		// 防止重复点击
		if (DimenUtil.isFastClick(v)) {
			return;
		}

		switch (v.getId()) {
			case R.id.bank_card_layout:
				View view = getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) context
							.getApplicationContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				break;
			case R.id.bank_card_scan:
				com.umeng.analytics.MobclickAgent.onEvent(this, "BK0102");
				Logger.debug(TAG, "onClick card scan.");
				// The camera permission is checked at run time only above API 22. Request code 1
				// is handled in onRequestPermissionsResult.
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
					// 先判断是否有权限
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						// 没有权限则先获取权限
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.CAMERA},
								1);
					} else {
						startCardScan();
					}
				} else {
					startCardScan();
				}
				break;
			case R.id.bank_next:
				com.umeng.analytics.MobclickAgent.onEvent(this, "BK0103");
				Logger.debug(TAG, "onClick next.");
				// With a network, a number already stored as a card is refused with a toast.
				// Otherwise a locally known BIN opens the editor immediately. An unknown BIN shows
				// the loading dialog and fetches templates, whose outcome reaches the handler as
				// message 10, 11 or 12.
				if (NetworkUtils.isNetworkAvailable(context)) {
					if (isBankNoUsed()) {
						ToastUtils.showToast(context, getResources().getString(R.string.bank_card_no_dup));
						return;
					}
					if (checkTsmBin()) {
						startBankTemplateEdit();
						finish();
					} else {
						showTemplateLoading();
						fetchTemplates();
					}
				} else {
					ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network));
				}
				break;
			default:
				break;
		}
	}

	private void showTemplateLoading() {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialogs.showLoading(context, getResources().getString(R.string.bank_card_template_down));
		}
		loadingDialog.show();
	}

	/**
	 * Creates a new dialog each time, ranging 0 to 100 for the percentages delivered by message 2.
	 * Its cancel listener is empty, so cancelling the dialog does not stop the download.
	 */
	private void showDownloadProgress() {
		downloadProgressDialog = new UnionProgressDialog(BankCardActivity.this);
		downloadProgressDialog.setMessage(getString(R.string.download_card_now));
		downloadProgressDialog.setProgressStyle(1);
		downloadProgressDialog.setCanceledOnTouchOutside(false);
		downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		downloadProgressDialog.show();
		downloadProgressDialog.setMax(100);
		downloadProgressDialog.setProgress(0);

	}

	/**
	 * Static, holding a weak reference, so queued messages do not keep a destroyed activity alive.
	 * A message that arrives after the activity is collected is logged and dropped.
	 */
	private static class BankCardHandler extends Handler {

		private WeakReference<BankCardActivity> activityRef;

		public BankCardHandler(BankCardActivity activity) {
			this.activityRef = new WeakReference<BankCardActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BankCardActivity activity = activityRef.get();
			if (activity == null) {
				Logger.error(TAG, "MyHandler activity is null??");
				return;
			}
			Logger.info(TAG, "handleMessage msg.what = " + msg.what);
			// 0/1: TSM 回调成功/失败（arg1 为回调 id），2: 下载进度，10/11/12: 模板获取成功/失败/超时
			switch (msg.what) {
				// All three template outcomes end the same way: the editor opens and this screen
				// finishes. Failure and timeout show a toast first.
				case 10:
					activity.startBankTemplateEdit();
					activity.finish();
					break;
				case 11:
					ToastUtils.showToast(activity, activity.getResources().getString(R.string.bank_card_template_fail));
					activity.startBankTemplateEdit();
					activity.finish();
					break;
				case 12:
					ToastUtils.showToast(activity, activity.getResources().getString(R.string.bank_card_template_fail));
					activity.startBankTemplateEdit();
					activity.finish();
					break;
				// Shows the apply hint with type 0. Its OK button starts checkBin, the first TSM
				// step.
				case 9:
					activity.showErrorDialog(activity.getString(R.string.union_pay_apply_user_hint), 0);
					break;
				case 0:
					int callbackId = msg.arg1;
					Logger.info(TAG, "handleMessage callbackId = " + callbackId);
					// The ids are the ones passed to BleResultCallback in this class: 1030 from checkBin, 1031
					// from requestApply and 1035 from downloadCardApp. A success for each one
					// starts the next step in that order.
					if (callbackId == 1030) {
						// The issuer name is stored as the activation code and passed to
						// requestApply. The card type becomes the card category that requestApply
						// sends.
						String cardNo = activity.unionPayManager.getBinCodeInfo().getIssuerName();
						String cardName = activity.unionPayManager.getBinCodeInfo().getCardType();
						activity.unionPayManager.setActivationCode(cardNo);
						activity.unionPayManager.setCardCategory(cardName);
						activity.requestApply(cardNo);

					} else if (callbackId == 1031) {

						// The result is read through UnionSession.getInstance(), the same
						// singleton as unionPayManager. A result other than success, cancel or
						// fail does nothing.
						if (UnionSession.getInstance().getApplyRecord().getApplyResult()
								.equalsIgnoreCase("success")) {

							if (activity.unionPayManager.getApplyRecord() != null) {
								String pan = activity.unionPayManager.getApplyRecord()
										.getPan();
								String app = activity.unionPayManager.getApplyRecord().getMpan();
								String phone = activity.unionPayManager.getApplyRecord()
										.getCardIcon();
								String aid = activity.unionPayManager.getApplyRecord()
										.getAppId();

								// Earlier, requestApply set the serial number to the typed card
								// number. It is saved here as the session tag before the mpan
								// replaces it, and onNewIntent puts that tag back into the input.
								activity.unionPayManager.setSessionTag(activity.unionPayManager
										.getSerialNumber());
								activity.unionPayManager.setSerialNumber(app);
								activity.unionPayManager.setSmsCode("00");
								activity.unionPayManager.setBankCardNo(pan);
								activity.unionPayManager.setCardMobile(phone);
								activity.unionPayManager.setAppIdentifier(aid);

							}
							// The progress dialog is shown before the download starts, so message
							// 2 has a dialog to update.
							activity.showDownloadProgress();
							activity.downloadCardApp();
						} else if (UnionSession.getInstance().getApplyRecord().getApplyResult()
								.equalsIgnoreCase("cancel")) {
							activity.showErrorDialog("用户取消申请", 2);
						} else if (UnionSession.getInstance().getApplyRecord().getApplyResult()
								.equalsIgnoreCase("fail")) {
							activity.showErrorDialog("申请失败", 3);
						}
					} else if (callbackId == 1035) {
						if (activity.downloadProgressDialog != null) {
							activity.downloadProgressDialog.dismiss();
						}
						// smsCode goes from "00", set after apply, to "02" after the download,
						// before the editor opens.
						activity.unionPayManager.setSmsCode("02");
						Logger.info(TAG, "handleMessage setPanstatus 02");
						activity.startBankTemplateEdit();
						activity.finish();
					}
					break;
				// Any failed TSM callback shows a toast and closes the download progress dialog.
				// Only a failed BIN check, id 1030, also shows the system error dialog, type 4,
				// whose OK just dismisses it.
				case 1:
					int callbackId2 = msg.arg1;
					Toast.makeText(activity.context, "check bin failed !", Toast.LENGTH_LONG).show();
					if (activity.downloadProgressDialog != null) {
						activity.downloadProgressDialog.dismiss();
					}
					if (callbackId2 == 1030) {
						activity.showErrorDialog(activity.getString(R.string.union_pay_sys_err), 4);
					}

					break;
				case 2:
					// msg.obj is the Integer boxed by downloadCallback.
					activity.downloadProgress = (Integer) msg.obj;
					if (activity.downloadProgressDialog != null) {
						activity.downloadProgressDialog.setProgress(activity.downloadProgress);
					}
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_card_activity);
		context = this;
		initTitleBar();
		initViews();
		// The handler, session and TSM manager are assigned after the views are set up but before
		// any click can happen, since the click paths use all three.
		handler = new BankCardHandler(this);
		unionPayManager = UnionSession.getInstance();
		tsmService = TsmServiceManager.getInstance(BaseApplication.getAppContext());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		if (downloadProgressDialog != null) {
			downloadProgressDialog.dismiss();
		}
		// Removing every pending message, including the 120 second timeout, stops a late result
		// from opening the editor or touching dialogs after destruction.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent == null) {
			Logger.debug(TAG, "onNewIntent is null?");
			return;
		}

		// onActivityResult also calls this method directly with an intent it builds itself.
		String name = intent.getStringExtra("name");
		if ("result".equals(name)) {
			scannedCard = intent.getParcelableExtra("scanResult");
		}

		// scannedCard keeps the last scan, so a later intent without a result still refills the
		// input from it. Otherwise it falls back to getSessionTag() when getBankCardNo() is non-empty.
		if (scannedCard != null && !scannedCard.getFormattedCardNumber().isEmpty()) {
			cardNumberInput.setText(scannedCard.getFormattedCardNumber());
			cardNumberInput.setSelection(cardNumberInput.getText().length());
			cardNumberInput.setEnabled(true);
			cardNumberInput.requestFocus();
			scanButton.setVisibility(View.GONE);
		} else if (unionPayManager.getBankCardNo() != null
				&& !unionPayManager.getBankCardNo().isEmpty()) {
			cardNumberInput.setText(unionPayManager.getSessionTag());
			cardNumberInput.setSelection(cardNumberInput.getText().length());
			cardNumberInput.setEnabled(true);
			cardNumberInput.requestFocus();
			scanButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array is ignored. A refusal shows the dialog that points
				// to the device settings.
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						startCardScan();
					} else {
						showLocationDialog(getResources().getString(R.string.cs_camera_start_error2));
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Treats the number without spaces as a server id. It reports a duplicate when a card with
	 * that id is already stored.
	 */
	private boolean isBankNoUsed() {
		String number = cardNumberInput.getText().toString().trim().replaceAll(" ", "");
		Logger.info(TAG, "checkBankNoIsUsed number = " + number);
		FunctionCardsModel model = new FunctionCardsModel(context);
		FunctionCardBean cardBean = model.getCardByServerId(number);
		Logger.info(TAG, "checkBankNoIsUsed (mBean != null) = " + (cardBean != null));
		return cardBean != null;
	}

	/**
	 * Sets cardBin to the first six digits and looks up a stored template for it. The result
	 * becomes matchedBankTemplate, so a null here is what fetchTemplates later tries to fill.
	 */
	private boolean checkTsmBin() {
		String number = cardNumberInput.getText().toString().trim().replaceAll(" ", "");
		Logger.info(TAG, "checkTsmBin number = " + number);
		cardBin = number.substring(0, 6);
		Logger.info(TAG, "checkTsmBin mCardBin = " + cardBin);
		matchedBankTemplate = WalletTemplateDao.getTemplateByBin(context, cardBin);
		return matchedBankTemplate != null;
	}

	private void fetchTemplates() {
		// The timeout is posted before the request. Whichever of messages 10, 11 or 12 is handled
		// first opens the editor and finishes the screen, and onDestroy then clears the others.
		handler.sendEmptyMessageDelayed(12, 120 * 1000);
		BaseApplication.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				RequestParams params = new RequestParams();
				params.put("cardtype", 1);
				FunctionCardApi.fetchMembershipCard(context.getApplicationContext(), params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int status, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(status, headers, responseString, throwable);
						Logger.error(TAG, "getTemplate onFailure status = " + status + ", responseString = " + responseString);
						if (handler != null) {
							handler.sendEmptyMessage(11);
						} else {
							Logger.error(TAG, "onFailure, mHandler is null!!");
						}
					}

					@Override
					public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(status, headers, throwable, errorResponse);
						Logger.error(TAG, "getTemplate onFailure status = " + status + ", errorResponse = " + errorResponse);
						if (handler != null) {
							handler.sendEmptyMessage(11);
						} else {
							Logger.error(TAG, "onFailure, mHandler is null!!");
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int status = JsonResponseUtil.getStatus(response);
							// Status 0 with a non-empty body.list is the only path to message 10.
							// A non-zero status, a missing body or list, an empty list or a
							// JSONException all fall through to message 11 below.
							if (status == 0) {
								if (response.has("body")) {
									JSONObject body = response.getJSONObject("body");

									if (body.has("list")) {
										JSONArray json = body.getJSONArray("list");
										if (json.length() > 0) {
											Logger.debug(TAG, "getTemplate list.length()=" + json.length());
											for (int repeat = 0; repeat < json.length(); repeat++) {
												String str = json.getJSONObject(repeat).toString();
												Template template = new Gson().fromJson(str, Template.class);
												// The return value is only logged. A template whose
												// pictures are still downloading still counts, so
												// message 10 can open the editor before that
												// template is saved.
												boolean success = saveTemplate(template);
												Logger.debug(TAG, "getTemplate success=" + success);
											}
											if (handler != null) {
												handler.sendEmptyMessage(10);
											} else {
												Logger.error(TAG, "onSuccess, why mHandler is null!!");
											}
											return;
										}
									}
								}
							} else {
								Logger.error(TAG, "getTemplate onSuccess response = " + response.toString());
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						if (handler != null) {
							handler.sendEmptyMessage(11);
						} else {
							Logger.error(TAG, "onSuccess, mHandler fail is null!!");
						}
					}

				});
			}
		});
	}

	/**
	 * 下载卡应用
	 */
	private void downloadCardApp() {
		// The TSM download runs on a new thread, using the session's card id as the app id. Its
		// result returns as callback id 1035 and its progress through downloadCallback. A
		// RemoteException is only printed, and the progress dialog stays shown.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					UniteAppDownloadRequestParams downloadRequestParams = new UniteAppDownloadRequestParams();
					downloadRequestParams.setAppId(unionPayManager.getCardId());
					tsmService.downloadUniteApp(downloadRequestParams, new BleResultCallback(
							1035, handler), downloadCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * BIN校验
	 */
	private void checkBin() {
		// Stores the typed number without spaces as both serial number and bank card number before
		// the check. That non-empty bank card number is what lets onNewIntent refill the input
		// from the session. The result returns as callback id 1030, and a RemoteException is only
		// printed.
		try {
			CheckBinRequestParams checkBinRequestParams = new CheckBinRequestParams();
			String bankCardNo = cardNumberInput.getText().toString().trim().replaceAll(" ", "");
			unionPayManager.setSerialNumber(bankCardNo);
			checkBinRequestParams.setCardNo(bankCardNo);
			unionPayManager.setBankCardNo(bankCardNo);
			tsmService.checkBin(checkBinRequestParams, new BleResultCallback(1030, handler));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
