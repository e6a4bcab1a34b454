/*
 * Shows the details of one stored bank card and runs its deletion through a chain of asynchronous
 * steps. onCreate copies the card passed in the intent into the shared UnionSession (cardInfo),
 * which every later step reads. Deletion then runs in order: checkBeforeDelete, a confirm tip
 * dialog, showDeleteProgress, deleteCardFromTsm, deleteCardOnDevice, deleteCardFromCloud, and
 * deleteCardById. Worker threads and remote callbacks post message codes to one main-thread
 * handler, which picks the next step or shows an error. onResume binds two services, hands them to
 * BlePayManager and registers CardStateListener, which turns device replies into further handler
 * messages.
 */
package com.unionpay.tsmservice.union;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.unionpay.blepayservice.BLETransCMDService;
import com.unionpay.blepayservice.BlePayManager;
import com.unionpay.blepayservice.BleResultCallback;
import com.unionpay.blepayservice.TSMBLETransCMDService;
import com.unionpay.dialog.CommonDialog;
import com.unionpay.imageview.ImageLoader;
import com.unionpay.imageview.RoundAngleImageView;
import com.unionpay.imageview.UnionCard;
import com.unionpay.tsmservice.callback.TsmCallback;
import com.unionpay.tsmservice.model.BankHotline;
import com.unionpay.tsmservice.model.FunctionCardModel;
import com.unionpay.tsmservice.request.UniteAppDeleteRequestParams;

/**
 * The activity listens for its own clicks. onClick routes the re-create button and the delete
 * button, and the other views register it as well.
 */
public class BankCardDetailActivity extends EventBusActivity implements View.OnClickListener {

    private SimpleTitleBar titleBar;
    private String tag = "BankCardDetailActivity";
    private Context context;
    /**
     * This is the process-wide UnionSession singleton, not a per-activity copy. Values written
     * here by copyCardToInfo or loadCustomerNumber are what the deletion steps and view refreshes
     * read later.
     */
    private UnionSession cardInfo;
    private BLETransCMDService transCmdService;
    private BluetoothBGService bleService;
    private Button reCreateButton;
    private TextView invalidReasonView;
    private CommonDialog tipDialog;
    private Dialog waitDialog;
    private CommonDialog actionDialog;
    private View cardStatusLayout;
    private ImageView cardStatusIcon;
    private View invalidLayout;
    private TextView customerNumberView;
    private String customerNumberHtml;
    private TextView createCardHintView;
    private RoundAngleImageView cardIconView;
    private TextView cardNameView;
    private TextView entityCardNumberView;
    private Button deleteButton;
    private TextView deviceCardNumView;
    private TextView entityCardNumberTitleView;
    /**
     * This is obtained with the application context in onCreate. deleteCardFromTsm calls
     * deleteUniteApp on it from a worker thread.
     */
    private com.unionpay.tsmservice.TsmServiceManager tsmService;
    /**
     * This is the UnionCard parcelable from the "curcard" intent extra, or null. When it is
     * present, its remark is the first choice for the card name shown.
     */
    private UnionCard curCard;
    private final BleCallback bleCallback = new BleCallback();
    /**
     * This is registered with BlePayManager on every onResume, so the latest resumed instance
     * receives the device replies.
     */
    private CardStateListener cardStateListener = new CardStateListener();
    private final int timeoutMillis = 30000;
    /**
     * A single span instance is reused by initViews and refreshCustomerNumber to recolour the
     * number part of the customer-number text.
     */
    private BankCardDetailActivity.NoUnderlineSpan noUnderlineSpan = new BankCardDetailActivity.NoUnderlineSpan();
    /**
     * This is the central dispatcher for every step result. Message codes select the case: 0 and 1
     * come with arg1 1036 after the TSM call, 301/302/304 come from CardStateListener or the
     * workers, 305 and 308 come from the server callbacks, and 307 comes from loadCustomerNumber.
     */
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int imsg = msg.arg1;
            switch (msg.what) {
                // The TSM step has finished here. If the session holds no value in its
                // card-balance field, there is nothing to remove from the device, so the card
                // counts as deleted and the page leaves. Otherwise the device deletion starts.
                case 0:
                    if (imsg == 1036) {
                        if (BankCardDetailActivity.this.cardInfo.getCardBalance() == null || BankCardDetailActivity.this.cardInfo.getCardBalance().isEmpty()) {
                            ToastUtils.showToast(BaseApplication.getAppContext(), R.string.union_pay_card_deleted);
                            Intent intento = new Intent(BankCardDetailActivity.this, UnionAddCardActivity.class);
                            intento.putExtra("detailstatus", true);
                            BankCardDetailActivity.this.startActivity(intento);
                            BankCardDetailActivity.this.finish();
                            break;
                        } else {
                            BankCardDetailActivity.this.deleteCardOnDevice();
                            break;
                        }
                    }
                    break;
                // This case has the same split as case 0 on the card-balance field. When that
                // field is empty, the wait dialog closes and the TSM-deletion message is shown
                // instead of leaving the page.
                case 1:
                    if (imsg == 1036) {
                        if (BankCardDetailActivity.this.cardInfo.getCardBalance() == null || BankCardDetailActivity.this.cardInfo.getCardBalance().isEmpty()) {
                            if (BankCardDetailActivity.this.waitDialog != null) {
                                BankCardDetailActivity.this.waitDialog.dismiss();
                            }
                            BankCardDetailActivity.this.showTipDialog(BankCardDetailActivity.this.getString(R.string.my_ora_union_del_tsm), 0);
                            break;
                        } else {
                            BankCardDetailActivity.this.deleteCardOnDevice();
                            break;
                        }
                    }
                    break;
                // CardStateListener posts this when it receives apdu type 203.
                case 301:
                    if (BankCardDetailActivity.this.waitDialog != null) {
                        BankCardDetailActivity.this.waitDialog.dismiss();
                    }
                    BankCardDetailActivity.this.showTipDialog(BankCardDetailActivity.this.getString(R.string.union_pay_sys_err), 0);
                    break;
                // The device reported the deletion as done, so the server-side record is removed
                // next.
                case 302:
                    BankCardDetailActivity.this.deleteCardFromCloud();
                    break;
                // This is the shared failure sink. The TSM call, the device thread,
                // CardStateListener and both server deletions post 304 when they fail.
                case 304:
                    if (BankCardDetailActivity.this.waitDialog != null) {
                        BankCardDetailActivity.this.waitDialog.dismiss();
                    }
                    BankCardDetailActivity.this.showTipDialog(BankCardDetailActivity.this.getString(R.string.union_pay_applay_del_fail), 0);
                    break;
                // Cloud deletion returned code 100. A positive OraCardId means a second record
                // exists that is deleted by id. With zero or a negative id, the flow ends and the
                // page leaves.
                case 305:
                    if (BankCardDetailActivity.this.cardInfo.getOraCardId() > 0) {
                        BankCardDetailActivity.this.deleteCardById();
                        break;
                    } else {
                        BankCardDetailActivity.this.goToAddCardPage();
                        break;
                    }
                // msg.obj is not read here. refreshCustomerNumber builds the text from cardInfo's
                // sms tag.
                case 307:
                    BankCardDetailActivity.this.refreshCustomerNumber();
                    break;
                // This is the final success of the chain. It shows the deleted toast and returns
                // to the add-card page.
                case 308:
                    ToastUtils.showToast(BaseApplication.getAppContext(), R.string.union_pay_card_deleted);
                    BankCardDetailActivity.this.goToAddCardPage();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    };
    /**
     * The Handler(Callback) constructor binds to the looper of the thread creating the activity,
     * which is the main thread. Posts from worker threads and binder callbacks therefore run their
     * cases on the UI thread.
     */
    private final Handler handler = new Handler(handlerCallback);
    /**
     * On connect, the local service receives bleCallback as its listener and is handed to
     * BlePayManager. If the stored connection state is -1, a reconnect to the stored device name
     * is started.
     */
    private final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BankCardDetailActivity.this.bleService = ((BluetoothBGService.LocalBinder) service).getService();
            BankCardDetailActivity.this.bleService.setServiceListener(BankCardDetailActivity.this.bleCallback);
            BlePayManager.getInstance().setService(BankCardDetailActivity.this.bleService);
            if (SpUtils.getConnectDeviceState(BankCardDetailActivity.this.getApplicationContext()) == -1) {
                BankCardDetailActivity.this.bleService.connectDevice(SpUtils.getConnectDeviceName(BankCardDetailActivity.this.getApplicationContext()), true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the next onResume bind again.
            BankCardDetailActivity.this.bleService = null;
        }
    };
    /**
     * The binder is wrapped as a BLETransCMDService interface and set as BlePayManager's channel
     * listener. The disconnect handler leaves transCmdService set, so onResume does not rebind
     * after a disconnect.
     */
    private final ServiceConnection transCmdConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BankCardDetailActivity.this.transCmdService = BLETransCMDService.BLETransCMDStub.asInterface(service);
            BlePayManager.getInstance().setChannelListener(BankCardDetailActivity.this.transCmdService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * The TSM service reports deletion progress here on a binder thread. Each value is posted to
     * the handler as message code 2, with the value in obj as an Integer.
     */
    private final com.unionpay.tsmservice.TsmProgressCallback.Stub deleteCallback = new com.unionpay.tsmservice.TsmProgressCallback.Stub() {
        @Override
        public void onProgress(int value) throws RemoteException {
            BankCardDetailActivity.this.handler.sendMessage(Message.obtain(BankCardDetailActivity.this.handler, 2, Integer.valueOf(value)));
        }
    };

    /**
     * This span keeps the span's extent but draws it in the support-bank colour with the underline
     * turned off. It is applied to the hotline part of the customer-number text.
     */
    public class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ContextCompat.getColor(BankCardDetailActivity.this.getBaseContext(), R.color.colorPaySupportBankList));
            ds.setUnderlineText(false);
        }
    }

    /**
     * This shows a confirm dialog with no title, because 0 fails the title check in
     * showConfirmDialog.
     */
    private void showMessageDialog(int tips, int leftText) {
        showConfirmDialog(0, tips, leftText);
    }

    /**
     * Only the OK press on a dialog whose button is the Bluetooth-settings label has an effect. If
     * BLUETOOTH_ADMIN is missing, it is requested with request code 1; otherwise the system
     * Bluetooth settings open. For the five tip strings checked below, the cancel button is
     * hidden, so these dialogs show a single button.
     */
    private void showConfirmDialog(int titleTextId, int tips, final int buttonText) {
        this.actionDialog = new CommonDialog(this, R.style.unionpaydialog, getString(tips), new CommonDialog.DialogResultListener() {
            @Override
            public void onResult(Dialog dialog, boolean ok) {
                dialog.dismiss();
                if (ok && buttonText == R.string.my_orange_set_buletooth) {
                    if (!BankCardDetailActivity.this.hasPermission("android.permission.BLUETOOTH_ADMIN")) {
                        ActivityCompat.requestPermissions(BankCardDetailActivity.this, new String[]{"android.permission.BLUETOOTH_ADMIN"}, 1);
                    } else {
                        BankCardDetailActivity.this.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                    }
                }
            }
        });
        if (titleTextId > 0) {
            this.actionDialog.setTitleText(getString(titleTextId));
        }
        this.actionDialog.setSubmitText(getString(buttonText));
        this.actionDialog.setCancelText(getString(R.string.my_orange_cancel));
        if (tips == R.string.my_orange_bt_disconnect_delete_message) {
            this.actionDialog.setHideCancel(true);
        }
        if (tips == R.string.my_orange_bt_disconnect_active_message) {
            this.actionDialog.setHideCancel(true);
        }
        if (tips == R.string.union_pay_connected_ora) {
            this.actionDialog.setHideCancel(true);
        }
        if (tips == R.string.union_pay_diss_hint_del) {
            this.actionDialog.setHideCancel(true);
        }
        if (tips == R.string.union_pay_dismiss_apply_ora) {
            this.actionDialog.setHideCancel(true);
        }
        this.actionDialog.show();
    }

    /**
     * Each source field overwrites its session field only when it is non-null, so session values
     * from an earlier card remain where this card lacks one. OraCardId is always overwritten with
     * the timestamp. The session tag falls back to "0" plus the expiry, so an expiry of "1225"
     * gives "01225".
     */
    private void copyCardToInfo(UnionCard oldCard) {
        if (oldCard.getImageUrl() != null) {
            this.cardInfo.setCardId(oldCard.getImageUrl());
        }
        if (oldCard.getExpiry() != null) {
            this.cardInfo.setBankCardNo(oldCard.getExpiry());
        }
        if (oldCard.getCardName() != null) {
            this.cardInfo.setCardMobile(oldCard.getCardName());
        }
        if (oldCard.getBankName() != null) {
            this.cardInfo.setCardBalance(oldCard.getBankName());
        }
        this.cardInfo.setOraCardId(oldCard.getTimestamp());
        if (oldCard.getLogoUrl() != null) {
            this.cardInfo.setActivationCode(oldCard.getLogoUrl());
        }
        if (oldCard.getCardNo() != null) {
            this.cardInfo.setSerialNumber(oldCard.getCardNo());
        }
        if (oldCard.getBankId() != null) {
            this.cardInfo.setSmsCode(oldCard.getBankId());
        }
        if (oldCard.getCardFace() != null) {
            this.cardInfo.setAppIdentifier(oldCard.getCardFace());
        }
        if (oldCard.getCardBack() != null) {
            this.cardInfo.setSmsTag(oldCard.getCardBack());
        }
        if (oldCard.getDescription() != null) {
            this.cardInfo.setSessionTag(oldCard.getDescription());
        } else {
            this.cardInfo.setSessionTag("0" + oldCard.getExpiry());
        }
        if (oldCard.getRemark() != null) {
            this.cardInfo.setApiVersion(oldCard.getRemark());
        }
    }

    /**
     * index 1 marks the delete confirmation: bold text, an OK label, and OK starting
     * showDeleteProgress. Any other index gives a plain notice. The listener dismisses only on ok.
     */
    private void showTipDialog(String tips, final int index) {
        this.tipDialog = new CommonDialog(this, R.style.unionpaydialog, tips, new CommonDialog.DialogResultListener() {
            @Override
            public void onResult(Dialog dialog, boolean ok) {
                if (ok) {
                    dialog.dismiss();
                    if (1 == index) {
                        BankCardDetailActivity.this.showDeleteProgress();
                    }
                }
            }
        });
        if (1 == index) {
            this.tipDialog.setBoldText(true);
            this.tipDialog.setSubmitText(getString(R.string.ora_ok));
        }
        this.tipDialog.show();
    }

    /**
     * A result of 0 is PackageManager.PERMISSION_GRANTED.
     */
    private boolean hasPermission(String permission) {
        return getApplicationContext().checkCallingOrSelfPermission(permission) == 0;
    }

    /**
     * The dialog returned by showLoading is kept so that showDeleteProgress can show it again and
     * the handler cases can dismiss it.
     */
    private void showWaitDialog(String tips) {
        this.waitDialog = LoadingDialogs.showLoading(this, tips);
    }

    /**
     * This reads the session fields filled by onCreate, so it must run after copyCardToInfo. The
     * customer-number code here is repeated in refreshCustomerNumber.
     */
    private void initViews() {
        this.reCreateButton = (Button) findViewById(R.id.btn_re_create);
        this.reCreateButton.setOnClickListener(this);
        this.invalidReasonView = (TextView) findViewById(R.id.card_invalid_reason);
        this.cardStatusLayout = findViewById(R.id.card_status);
        this.invalidLayout = findViewById(R.id.card_invalid);
        this.createCardHintView = (TextView) findViewById(R.id.create_card_hint);
        this.cardStatusIcon = (ImageView) findViewById(R.id.imgview_card_status);
        this.cardStatusIcon.setVisibility(View.INVISIBLE);
        this.customerNumberView = (TextView) findViewById(R.id.tv_cumtomer_numer);
        if (this.cardInfo.getSmsTag() != null) {
            if (this.cardInfo.getSmsTag().isEmpty()) {
                this.customerNumberHtml = getString(R.string.union_pay_customer_number, new Object[]{""});
                this.customerNumberView.setText(Html.fromHtml(this.customerNumberHtml));
            } else {
                this.customerNumberHtml = getString(R.string.union_pay_customer_number, new Object[]{this.cardInfo.getSmsTag()});
                this.customerNumberView.setText(Html.fromHtml(this.customerNumberHtml));
            }
        }
        // getString without format arguments returns the raw label, and the span starts two
        // characters before its end, where the placeholder sat. For example, a label "Hotline: %s"
        // is 11 characters long, giving start 9. In the formatted text "Hotline: 123" the span
        // then covers "123" to the end. Flag 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE.
        if (this.customerNumberView.getText() instanceof Spannable) {
            String lableText = getString(R.string.union_pay_customer_number);
            int start = 0;
            if (!TextUtils.isEmpty(lableText)) {
                String fromHtmlText = Html.fromHtml(lableText).toString();
                start = fromHtmlText.length() - 2;
            }
            Spannable spannable = (Spannable) this.customerNumberView.getText();
            spannable.setSpan(this.noUnderlineSpan, start, spannable.length(), 17);
        }
        this.cardIconView = (RoundAngleImageView) findViewById(R.id.imgview_card_icon);
        this.cardIconView.setOnClickListener(this);
        // The card image fills the screen width minus both side margins at a 5:3 ratio, plus 12
        // dp. For a 1080 px screen with 40 px margins, width is 1000 and height is 600 plus
        // dpToPx(12).
        int width = DeviceUtil.getScreenWidth(this) - (getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_union_margin) * 2);
        int height = (int) (width * 3.0f / 5.0f) + DensityUtil.dpToPx(12.0f);
        // The image URL comes from the session's card-mobile field, which copyCardToInfo fills
        // from the card name. Loading is skipped when that field is null or empty.
        if (!(this.cardInfo.getCardMobile() == null || this.cardInfo.getCardMobile().isEmpty())) {
            ImageLoader.INSTANCE.loadImage(this.cardInfo.getCardMobile(), this.cardIconView, width, height);
        }
        this.cardNameView = (TextView) findViewById(R.id.tv_card_name);
        this.entityCardNumberView = (TextView) findViewById(R.id.tv_entity_card_number);
        this.deleteButton = (Button) findViewById(R.id.btn_detail_del_card);
        this.deleteButton.setOnClickListener(this);
        this.deviceCardNumView = (TextView) findViewById(R.id.tv_device_card_num);
        this.entityCardNumberTitleView = (TextView) findViewById(R.id.tv_entity_card_number_title);
        // String concatenation turns a null field into the text "null" instead of throwing.
        String bankNumber = "" + this.cardInfo.getBankCardNo();
        this.entityCardNumberView.setText(bankNumber);
        // The shown name is chosen in order: curCard's remark, then the session's api version,
        // then the activation code.
        if (this.curCard == null || this.curCard.getRemark() == null || this.curCard.getRemark().isEmpty()) {
            if (this.cardInfo.getApiVersion() == null || this.cardInfo.getApiVersion().isEmpty()) {
                String cardName1 = this.cardInfo.getActivationCode();
                this.cardNameView.setText(cardName1);
            } else {
                String cardName = this.cardInfo.getApiVersion();
                this.cardNameView.setText(cardName);
            }
        } else {
            String cardName2 = this.curCard.getRemark();
            this.cardNameView.setText(cardName2);
        }
        // The serial number must be non-null here. The loop adds a space after every full group of
        // four except the last group. For example, "6222021234567" becomes "6222 0212 3456 7", and
        // a 16-digit number gets no trailing space.
        String orignNum = this.cardInfo.getSerialNumber();
        String displayNum = "";
        // split the number into groups of four separated by spaces
        for (int i = 0; i < orignNum.length(); i += 4) {
            if (i + 4 < orignNum.length()) {
                displayNum = displayNum + orignNum.substring(i, i + 4) + " ";
            } else {
                displayNum = displayNum + orignNum.substring(i, orignNum.length());
            }
        }
        this.deviceCardNumView.setText(displayNum);
        // The wait dialog is created once, with the deletion text, and reused for the rest of the
        // page's life.
        if (this.waitDialog == null) {
            showWaitDialog(getResources().getString(R.string.union_pay_del_card_wait));
        }
        initTitleBar();
    }

    /**
     * The title-bar back arrow leads to the same add-card page as the hardware back key in
     * onKeyDown.
     */
    private void initTitleBar() {
        this.titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        this.titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BankCardDetailActivity.this.goToAddCardPage();
            }
        });
    }

    /**
     * BlePayManager.deleteCard runs on a new thread with the session's card-balance field. Only an
     * exception is reported from here, as 304. The flow continues when CardStateListener receives
     * apdu type 103.
     */
    private void deleteCardOnDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BlePayManager.getInstance().deleteCard(BankCardDetailActivity.this.cardInfo.getCardBalance());
                } catch (Exception e) {
                    e.printStackTrace();
                    BankCardDetailActivity.this.handler.sendEmptyMessage(304);
                }
            }
        }).start();
    }

    /**
     * This is the last step of the chain and removes the record by OraCardId. The wait dialog is
     * dismissed before the result is posted: 308 on success, 304 on failure.
     */
    private void deleteCardById() {
        FunctionCardModel functionCardModel = new FunctionCardModel(this.context);
        FunctionCardBean functionCard = new FunctionCardBean();
        functionCard.setId(this.cardInfo.getOraCardId());
        functionCardModel.deleteFunctionCardAsync(functionCard, new TsmCallback() {
            @Override
            public void onFailure(int code, JsonResponseUtil.ErrorInfo error, Object responsedata) {
                if (BankCardDetailActivity.this.waitDialog != null) {
                    BankCardDetailActivity.this.waitDialog.dismiss();
                }
                Message message = BankCardDetailActivity.this.handler.obtainMessage();
                message.what = 304;
                BankCardDetailActivity.this.handler.sendMessage(message);
            }

            @Override
            public void onSuccess(int code, Object responsedata) {
                if (BankCardDetailActivity.this.waitDialog != null) {
                    BankCardDetailActivity.this.waitDialog.dismiss();
                }
                Message message = BankCardDetailActivity.this.handler.obtainMessage();
                message.what = 308;
                BankCardDetailActivity.this.handler.sendMessage(message);
            }
        });
    }

    /**
     * There are three branches. When the card-balance field is set, the server record is deleted
     * by card id, and only code 100 moves on, to 305. When it is empty but OraCardId is positive,
     * the record is deleted by id, with 100 giving 308 and any other code giving 304. With neither
     * value, the card counts as already deleted.
     */
    private void deleteCardFromCloud() {
        FunctionCardModel functionCardModel = new FunctionCardModel(this.context);
        FunctionCardBean functionCard = new FunctionCardBean();
        if (this.cardInfo.getCardBalance() != null && !this.cardInfo.getCardBalance().isEmpty()) {
            functionCard.setCardId(this.cardInfo.getCardBalance());
            functionCard.setId(this.cardInfo.getOraCardId());
            functionCardModel.deleteFunctionCardOnServer(functionCard, new TsmCallback() {
                @Override
                public void onFailure(int code, JsonResponseUtil.ErrorInfo error, Object responsedata) {
                    Log.i("del", "ble ---deleteCardCloud-->fail");
                    Message message = BankCardDetailActivity.this.handler.obtainMessage();
                    message.what = 304;
                    BankCardDetailActivity.this.handler.sendMessage(message);
                }

                @Override
                public void onSuccess(int code, Object responsedata) {
                    Log.i("del", "ble ---deleteCardCloud-->success");
                    // A success callback with any code other than 100 posts nothing, so the chain
                    // stops there and the wait dialog stays open.
                    if (code == 100) {
                        Message message = BankCardDetailActivity.this.handler.obtainMessage();
                        message.what = 305;
                        BankCardDetailActivity.this.handler.sendMessage(message);
                    }
                }
            });
        } else if (this.cardInfo.getOraCardId() > 0) {
            functionCard.setCardId(this.cardInfo.getCardBalance());
            functionCard.setId(this.cardInfo.getOraCardId());
            functionCardModel.deleteFunctionCardAsync(functionCard, new TsmCallback() {
                @Override
                public void onFailure(int code, JsonResponseUtil.ErrorInfo error, Object responsedata) {
                    BankCardDetailActivity.this.handler.sendEmptyMessage(304);
                }

                @Override
                public void onSuccess(int code, Object responsedata) {
                    if (code == 100) {
                        BankCardDetailActivity.this.handler.sendEmptyMessage(308);
                    } else {
                        BankCardDetailActivity.this.handler.sendEmptyMessage(304);
                    }
                }
            });
        } else {
            ToastUtils.showToast(BaseApplication.getAppContext(), R.string.union_pay_card_deleted);
            goToAddCardPage();
        }
    }

    /**
     * The session's sms code holds the card status. "00" and "02" offer the activate button. "03"
     * and "04" offer re-create with the hint text. "05" hides the whole status area. Every other
     * value shows the invalid layout. Each branch opens an analytics page that onPause closes with
     * the same page name.
     */
    private void refreshCardStatus() {
        String curStatus = this.cardInfo.getSmsCode();
        Log.d(this.tag, "showCreateCardOra curStatus: " + curStatus);
        if ("00".equals(curStatus) || "02".equals(curStatus)) {
            this.cardStatusLayout.setVisibility(View.VISIBLE);
            this.reCreateButton.setVisibility(View.VISIBLE);
            this.reCreateButton.setText(R.string.union_pay_active_card);
            this.invalidLayout.setVisibility(View.GONE);
            this.createCardHintView.setVisibility(View.GONE);
            this.cardStatusIcon.setVisibility(View.VISIBLE);
            MobclickAgent.onResume(this);
            MobclickAgent.onPageStart("");
        } else if ("03".equals(curStatus) || "04".equals(curStatus)) {
            this.cardStatusLayout.setVisibility(View.VISIBLE);
            this.reCreateButton.setVisibility(View.VISIBLE);
            this.reCreateButton.setText(R.string.union_pay_re_create_card);
            this.invalidLayout.setVisibility(View.GONE);
            this.createCardHintView.setVisibility(View.VISIBLE);
            this.cardStatusIcon.setVisibility(View.VISIBLE);
            // Rewriting "04" to "03" in the shared session means onClick and later refreshes
            // handle it as "03".
            if ("04".equals(curStatus)) {
                this.cardInfo.setSmsCode("03");
            }
            MobclickAgent.onResume(this);
            MobclickAgent.onPageStart("");
        } else if ("05".equals(curStatus)) {
            this.cardStatusLayout.setVisibility(View.GONE);
            this.reCreateButton.setVisibility(View.GONE);
            this.reCreateButton.setText(R.string.union_pay_re_create_card);
            this.invalidLayout.setVisibility(View.GONE);
            this.createCardHintView.setVisibility(View.GONE);
            this.cardStatusIcon.setVisibility(View.INVISIBLE);
            MobclickAgent.onResume(this);
            MobclickAgent.onPageStart("PAY06");
        } else {
            this.cardStatusLayout.setVisibility(View.VISIBLE);
            this.reCreateButton.setVisibility(View.GONE);
            this.invalidLayout.setVisibility(View.VISIBLE);
            this.createCardHintView.setVisibility(View.GONE);
            this.cardStatusIcon.setVisibility(View.VISIBLE);
            // "100" is the only unrecognised status that has a reason text. Other values only log
            // an error and leave the reason view unchanged.
            if ("100".equals(curStatus)) {
                this.invalidReasonView.setText(getString(R.string.union_pay_lock_pay_info));
            } else {
                Log.e(this.tag, "showCreateCardOra unknown curStatus: " + curStatus);
            }
            MobclickAgent.onResume(this);
            MobclickAgent.onPageStart("");
        }
        // A missing-device flag of 1 overrides the hint chosen above, whatever the status.
        if (SpUtils.getIfmissingState(this) == 1) {
            this.createCardHintView.setVisibility(View.VISIBLE);
            this.createCardHintView.setText(R.string.union_pay_diss_hint_del);
        }
    }

    /**
     * The checks run in a fixed order, and the first one that fails shows its own message and
     * returns false. Re-creation is allowed only when the stored connection state is exactly 2.
     * Network is checked before the connection state here, which is the reverse of
     * checkBeforeDelete.
     */
    private boolean checkBeforeRecreate() {
        if (SpUtils.getIfmissingState(this) == 1) {
            showMessageDialog(R.string.union_pay_dismiss_apply_ora, R.string.ora_ok);
            return false;
        } else if (!DeviceUtil.isBluetoothEnabled()) {
            showMessageDialog(R.string.my_orange_blue_close_prompt, R.string.my_orange_set_buletooth);
            return false;
        } else if (!NetworkUtils.isNetworkAvailable(this.context)) {
            ToastUtils.showToast(BaseApplication.getAppContext(), getResources().getString(R.string.ora_on_network));
            return false;
        } else if (SpUtils.getConnectDeviceState(this) == 2) {
            return true;
        } else {
            showConfirmDialog(R.string.my_orange_bt_disconnect_title, R.string.union_pay_connected_ora, R.string.ora_ok);
            return false;
        }
    }

    /**
     * Each failed check ends with a message. Only when every check passes is the delete
     * confirmation shown, with index 1, so its OK press starts showDeleteProgress.
     */
    private void checkBeforeDelete() {
        if (SpUtils.getIfmissingState(this) == 1) {
            showMessageDialog(R.string.union_pay_diss_hint_del, R.string.dialog_ok);
        } else if (!DeviceUtil.isBluetoothEnabled()) {
            showMessageDialog(R.string.my_orange_blue_close_prompt, R.string.my_orange_set_buletooth);
        } else if (SpUtils.getConnectDeviceState(this) != 2) {
            showConfirmDialog(R.string.my_orange_bt_disconnect_title, R.string.my_orange_bt_disconnect_delete_message, R.string.dialog_ok);
        } else if (!NetworkUtils.isNetworkAvailable(this.context)) {
            ToastUtils.showToast(BaseApplication.getAppContext(), getResources().getString(R.string.ora_on_network));
        } else {
            showTipDialog(getString(R.string.my_ora_del_bank_card), 1);
        }
    }

    /**
     * The key listener consumes the first back press while the wait dialog is up, so it does not
     * close the dialog during deletion. Repeated key events, with a repeat count above 0, are not
     * consumed. The TSM step is scheduled even if no wait dialog exists.
     */
    private void showDeleteProgress() {
        if (this.waitDialog != null) {
            this.waitDialog.show();
            this.waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
                }
            });
        }
        scheduleDeleteCard();
    }

    /**
     * This posts deleteCardFromTsm 30 ms later on the current thread's looper instead of calling
     * it directly. Called from the dialog listener, that looper is the main thread.
     */
    private void scheduleDeleteCard() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BankCardDetailActivity.this.deleteCardFromTsm();
            }
        }, 30);
    }

    /**
     * A card with no app id in the session skips the TSM step and goes straight to device
     * deletion. Otherwise deleteUniteApp runs on a worker thread. A return of 0 means the handler
     * waits for message 0 or 1 with arg1 1036, the code given to BleResultCallback. Any other
     * return value, or a RemoteException, posts 304.
     */
    private void deleteCardFromTsm() {
        final UniteAppDeleteRequestParams params = new UniteAppDeleteRequestParams();
        if (this.cardInfo.getCardId() == null || this.cardInfo.getCardId().isEmpty()) {
            deleteCardOnDevice();
        } else {
            params.setAppId(this.cardInfo.getCardId());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (BankCardDetailActivity.this.tsmService.deleteUniteApp(params, new BleResultCallback(1036, BankCardDetailActivity.this.handler), BankCardDetailActivity.this.deleteCallback) == 0) {
                            Log.e(BankCardDetailActivity.this.tag, "------>success");
                        } else {
                            BankCardDetailActivity.this.handler.sendEmptyMessage(304);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        BankCardDetailActivity.this.handler.sendEmptyMessage(304);
                    }
                }
            }).start();
        }
    }

    /**
     * When the sms tag is null, the view keeps its previous text and the span is reapplied over
     * it.
     */
    private void refreshCustomerNumber() {
        if (this.cardInfo.getSmsTag() != null) {
            if (this.cardInfo.getSmsTag().isEmpty()) {
                this.customerNumberHtml = getString(R.string.union_pay_customer_number, new Object[]{""});
                this.customerNumberView.setText(Html.fromHtml(this.customerNumberHtml));
            } else {
                this.customerNumberHtml = getString(R.string.union_pay_customer_number, new Object[]{this.cardInfo.getSmsTag()});
                this.customerNumberView.setText(Html.fromHtml(this.customerNumberHtml));
            }
        }
        if (this.customerNumberView.getText() instanceof Spannable) {
            String lableText = getString(R.string.union_pay_customer_number);
            int start = 0;
            if (!TextUtils.isEmpty(lableText)) {
                String fromHtmlText = Html.fromHtml(lableText).toString();
                start = fromHtmlText.length() - 2;
            }
            Spannable spannable = (Spannable) this.customerNumberView.getText();
            spannable.setSpan(this.noUnderlineSpan, start, spannable.length(), 17);
        }
    }

    /**
     * The "detailstatus" extra is set to true, and finish removes this page from the back stack.
     */
    private void goToAddCardPage() {
        Intent intent = new Intent(this, UnionAddCardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("detailstatus", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * An empty sms tag triggers a search of the bank hotline list for the first entry whose bank
     * name appears in the activation code. For example, the activation code "Example Bank Debit"
     * matches bank name "Example Bank". That hotline is stored in the session and 307 is posted.
     * Without a match, 307 carries a fixed fallback number and the tag stays unchanged. A null or
     * empty list posts nothing.
     */
    public void loadCustomerNumber() {
        Log.i(this.tag, "ble ---getCustomerNumber-->success");
        if (this.cardInfo.getSmsTag() == null || this.cardInfo.getSmsTag().isEmpty()) {
            BankHotline[] hotlineList = this.cardInfo.getBankPhoneList();
            if (hotlineList != null && hotlineList.length > 0) {
                int length = hotlineList.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    BankHotline hotline = hotlineList[i];
                    // The activation code must be non-null here, because contains is called on it.
                    if (this.cardInfo.getActivationCode().contains(hotline.getBankName())) {
                        this.cardInfo.setSmsTag(hotline.getHotline());
                        Message message = this.handler.obtainMessage();
                        message.what = 307;
                        message.obj = hotline.getHotline();
                        this.handler.sendMessage(message);
                        return;
                    }
                    i++;
                }
                Message message2 = this.handler.obtainMessage();
                message2.what = 307;
                message2.obj = "95588";
                this.handler.sendMessage(message2);
            }
        } else {
            Message message3 = this.handler.obtainMessage();
            message3.what = 307;
            message3.obj = this.cardInfo.getSmsTag();
            this.handler.sendMessage(message3);
        }
    }

    /**
     * For re-create, after the checks pass, "00" opens card-number entry and "02" and "03" open
     * verification. "04" has already been rewritten to "03" by refreshCardStatus. For delete,
     * checkBeforeDelete runs first, and the analytics event is recorded whatever that check
     * decided.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_re_create:
                if (checkBeforeRecreate()) {
                    // getSmsCode must be non-null once checkBeforeRecreate passes, because
                    // equalsIgnoreCase is called on it directly.
                    if (this.cardInfo.getSmsCode().equalsIgnoreCase("00")) {
                        startActivity(new Intent(this, AddCardNumberActivity.class));
                        return;
                    } else if (this.cardInfo.getSmsCode().equalsIgnoreCase("02")) {
                        startActivity(new Intent(this, VerifyActiveActivity.class));
                        MobclickAgent.onEvent(this, "PAY0601");
                        return;
                    } else if (this.cardInfo.getSmsCode().equalsIgnoreCase("03")) {
                        startActivity(new Intent(this, VerifyActiveActivity.class));
                        MobclickAgent.onEvent(this, "PAY0602");
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case R.id.btn_detail_del_card:
                checkBeforeDelete();
                if (this.cardInfo == null || this.cardInfo.getSmsCode() == null) {
                    return;
                }
                if (this.cardInfo.getSmsCode().equalsIgnoreCase("00")) {
                    MobclickAgent.onEvent(this, "PAY0604");
                    return;
                } else if (this.cardInfo.getSmsCode().equalsIgnoreCase("02")) {
                    MobclickAgent.onEvent(this, "PAY0604");
                    return;
                } else if (this.cardInfo.getSmsCode().equalsIgnoreCase("03")) {
                    MobclickAgent.onEvent(this, "PAY0604");
                    return;
                } else if (this.cardInfo.getSmsCode().equalsIgnoreCase("100")) {
                    MobclickAgent.onEvent(this, "");
                    return;
                } else {
                    MobclickAgent.onEvent(this, "");
                    return;
                }
            default:
                return;
        }
    }

    /**
     * The order matters. The session and the optional card copy must be in place before initViews
     * reads them. Without a "curcard" extra, the session keeps whatever values it already held.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_card_detail);
        this.context = this;
        this.cardInfo = UnionSession.getInstance();
        this.tsmService = com.unionpay.tsmservice.TsmServiceManager.getInstance(BaseApplication.getAppContext());
        if (getIntent() != null) {
            this.curCard = (UnionCard) getIntent().getParcelableExtra("curcard");
            if (this.curCard != null) {
                copyCardToInfo(this.curCard);
            }
        }
        initViews();
    }

    /**
     * Both service bindings are released. Removing all pending messages prevents handler cases
     * from starting activities or showing dialogs after the page is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.waitDialog != null) {
            this.waitDialog.dismiss();
        }
        if (this.tipDialog != null) {
            this.tipDialog.dismiss();
        }
        unbindService(this.bleConnection);
        unbindService(this.transCmdConnection);
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * The back key behaves like goToAddCardPage and returns false. All other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        Intent intent = new Intent(this, UnionAddCardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("detailstatus", true);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
        return false;
    }

    /**
     * Each analytics page opened by refreshCardStatus is closed here with the same name: "PAY06"
     * only for status "05", and an empty name otherwise.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.cardInfo != null) {
            String curStatus = this.cardInfo.getSmsCode();
            if ("00".equals(curStatus) || "02".equals(curStatus)) {
                MobclickAgent.onPageEnd("");
                MobclickAgent.onPause(this);
            } else if ("03".equals(curStatus) || "04".equals(curStatus)) {
                MobclickAgent.onPageEnd("");
                MobclickAgent.onPause(this);
            } else if ("05".equals(curStatus)) {
                MobclickAgent.onPageEnd("PAY06");
                MobclickAgent.onPause(this);
            } else {
                MobclickAgent.onPageEnd("");
                MobclickAgent.onPause(this);
            }
        }
    }

    /**
     * Flag 1 is Context.BIND_AUTO_CREATE. Binding happens only while the service references are
     * null. After registering the listener, the status and customer number are refreshed on every
     * resume, so changes made on other pages show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.bleService == null) {
            bindService(new Intent(this, BluetoothBGService.class), this.bleConnection, 1);
        }
        if (this.transCmdService == null) {
            bindService(new Intent(this, TSMBLETransCMDService.class), this.transCmdConnection, 1);
        }
        BlePayManager.getInstance().setResponseCallback(this.cardStateListener);
        refreshCardStatus();
        loadCustomerNumber();
    }

    /**
     * This turns BlePayManager replies into handler messages. For type 103, a null response or
     * anything other than "fail" (ignoring case) posts 302, and "fail" posts 304. Type 203 posts
     * 301. All other types are ignored.
     */
    private class CardStateListener implements BlePayManager.ResponseCallback {
        @Override
        public void onResult(int apduType, String response) {
            if (103 == apduType) {
                if (response == null || !response.equalsIgnoreCase("fail")) {
                    Message message = BankCardDetailActivity.this.handler.obtainMessage();
                    message.what = 302;
                    BankCardDetailActivity.this.handler.sendMessage(message);
                    return;
                }
                Message message2 = BankCardDetailActivity.this.handler.obtainMessage();
                message2.what = 304;
                BankCardDetailActivity.this.handler.sendMessage(message2);
            } else if (203 == apduType) {
                Message message3 = BankCardDetailActivity.this.handler.obtainMessage();
                message3.what = 301;
                BankCardDetailActivity.this.handler.sendMessage(message3);
            }
        }
    }

    /**
     * The Bluetooth service reports events here. State 18 passes the extra object unchanged to
     * handleResponse. State 19 converts the extra's string form to bytes with ISO-8859-1, which
     * maps each character from 0 to 255 to one byte, and passes them to handleTransmitResponse.
     * Exceptions are printed and dropped, and other states are ignored.
     */
    private class BleCallback implements BluetoothBGService.ServiceListener {
        @Override
        public void onServiceChange(int bleState, boolean isConnected, Object extra) {
            Log.d("SMCDDemoBGService", "onManagerCallbackChange: >>>000>>use = " + isConnected + ",  type = " + bleState);
            switch (bleState) {
                case 18:
                    BlePayManager.getInstance().handleResponse(extra);
                    return;
                case 19:
                    try {
                        BlePayManager.getInstance().handleTransmitResponse(extra.toString().getBytes("ISO-8859-1"));
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                default:
                    return;
            }
        }
    }
}
