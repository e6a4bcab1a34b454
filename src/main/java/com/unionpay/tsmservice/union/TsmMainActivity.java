/*
 * A screen that exercises the BLE pay services. It binds three services in onResume, and each
 * button runs one service call on a background thread while a 30-second timeout guards the reply.
 * Replies come back through ServiceCallback: type 18 results go to BlePayManager and post
 * msgSuccess, which ends the timeout, and type 19 results are passed on as APDU bytes.
 * TimeoutTask, MainHandler and startTimeoutTimer share timer, timeoutTask and accessAllowed, so a
 * reply that arrives after the timeout only shows a toast. BlePayManager results reach the text
 * field through PayCallback and MainHandler, and the transmit button polls a select command up to
 * ten times.
 */
package com.unionpay.tsmservice.union;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.unionpay.blepayservice.BLEService;
import com.unionpay.blepayservice.BLETransCMDService;
import com.unionpay.blepayservice.BlePayManager;
import com.unionpay.blepayservice.PayService;
import com.unionpay.blepayservice.TSMBLETransCMDService;
import com.unionpay.tsmservice.model.FunctionCardModel;

import java.util.Timer;
import java.util.TimerTask;

public class TsmMainActivity extends android.support.v4.app.FragmentActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this activity, so
     * destroying an older instance does not clear a newer one.
     */
    private static TsmMainActivity instance;
    private final ServiceCallback serviceCallback = new ServiceCallback();

    /**
     * The codes are final ints with constant values, which lets MainHandler use them as case
     * labels.
     */
    private final int msgSuccess = 0;
    private final int msgTimeout = 1;
    private final int msgClearRetry = 2;
    private final int msgUpdateText = 3; // 更新文本

    /**
     * Used as a one-shot delay, not a period: one reply window per startTimeoutTimer call.
     */
    private final int timeoutMillis = 30000; // 访问超时30秒

    private Button initButton, openChannelButton, closeChannelButton;
    private Button seStatusButton;
    private Button btcInfoButton;
    private Button cplcInfoButton;
    private Button createCardButton;
    private EditText bankAccountInput;
    private EditText receiveDataInput;
    private Button transmitButton;
    private Button tsmStartButton;
    private Button oraStartButton;
    private Button oraCardListButton;
    /**
     * The task most recently scheduled by startTimeoutTimer. msgSuccess, msgTimeout and a late
     * type 18 reply cancel it.
     */
    private TimeoutTask timeoutTask;            // 访问超时任务
    /**
     * Starts true. TimeoutTask clears it; msgSuccess and startTimeoutTimer set it back. While false, type 18
     * responses are not passed to BlePayManager and only a timeout toast is shown.
     */
    private boolean accessAllowed = true;       // 是否允许继续访问
    private MainHandler mainHandler = new MainHandler();
    private PayCallback payCallback = new PayCallback();
    /**
     * Runs TimeoutTask. It is nulled when TimeoutTask, msgSuccess or onDestroy cancel it, and
     * startTimeoutTimer then makes a new one, because a cancelled Timer rejects further schedule
     * calls.
     */
    private Timer timer;
    /**
     * Runs the polling tasks of startPolling. msgClearRetry and onDestroy cancel and null it.
     */
    private Timer retryTimer;
    private BluetoothBGService bgService;
    private BLETransCMDService transCmdService;
    private BLEService payService;
    private Context context;
    /**
     * Counts sends made by startPolling. It is reset in onCreate and whenever startPolling
     * creates a new retryTimer.
     */
    private int retryCount;
    private FunctionCardModel cardListModel;

    // 启动定时透传指令的定时器，最多发送10次
    private void startPolling() {
        // A null timer means msgClearRetry ended the last run, so a new timer and a count of zero
        // start a new cycle. Otherwise the task is added to the existing timer and shares
        // retryCount, so pressing the button twice splits the ten sends between two tasks.
        if (retryTimer == null) {
            retryTimer = new Timer();
            retryCount = 0;
        }
        // The first tick comes after 1000 ms and then one every 500 ms. Sends go out at 1.0 s, 1.5
        // s and so on up to 5.5 s, and the tick at 6.0 s posts msgClearRetry, which cancels the
        // timer from the main thread.
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A failing transmit, including the NullPointerException when transCmdService
                    // has not connected yet, is caught below before retryCount is raised. It is
                    // therefore retried on the next tick without using up one of the ten sends.
                    if (retryCount < 10) {
                        transCmdService.transmit(ApduCommands.cmdSelectBank);
                        retryCount++;
                    } else {
                        final Message timeoutMsg = new Message();
                        timeoutMsg.what = msgClearRetry;
                        mainHandler.sendMessage(timeoutMsg);
                    }
                } catch (Exception e) {
                    Log.i("group", "setTimerTask---->");
                }
            }
        }, 1000, 500);
    }

    /**
     * 启动访问超时定时器
     */
    private synchronized void startTimeoutTimer() {
        // Set back to true before scheduling, so pressing a button after an earlier timeout opens
        // access again.
        accessAllowed = true;
        // TimeoutTask and msgSuccess both cancel and null the timer, and a cancelled Timer cannot
        // take new tasks, so a new one is created here.
        if (timer == null) {
            timer = new Timer();
        }
        timeoutTask = new TimeoutTask();
        if (timer != null) {
            // A one-shot task: after 30000 ms TimeoutTask clears accessAllowed, unless a reply has
            // cancelled it first.
            timer.schedule(timeoutTask, timeoutMillis);
        }
    }

    private void bindViews() {
        initButton = (Button) findViewById(R.id.btn_init);
        initButton.setOnClickListener(this);
        createCardButton = (Button) findViewById(R.id.bt_CreateCard);
        createCardButton.setOnClickListener(this);
        openChannelButton = (Button) findViewById(R.id.btn_openLogicChannel);
        openChannelButton.setOnClickListener(this);
        closeChannelButton = (Button) findViewById(R.id.btn_closeLogicChannel);
        closeChannelButton.setOnClickListener(this);
        seStatusButton = (Button) findViewById(R.id.btn_bleSEStatus);
        seStatusButton.setOnClickListener(this);
        btcInfoButton = (Button) findViewById(R.id.btn_getBTCInfo);
        btcInfoButton.setOnClickListener(this);
        cplcInfoButton = (Button) findViewById(R.id.btn_getCPLCInfo);
        cplcInfoButton.setOnClickListener(this);
        bankAccountInput = (EditText) findViewById(R.id.editText_bank_account);
        receiveDataInput = (EditText) findViewById(R.id.editText_recedata);
        transmitButton = (Button) findViewById(R.id.btn_transmit);
        transmitButton.setOnClickListener(this);
        tsmStartButton = (Button) findViewById(R.id.btn_tsmstart);
        tsmStartButton.setOnClickListener(this);
        oraStartButton = (Button) findViewById(R.id.btn_ora_start);
        oraStartButton.setOnClickListener(this);
        oraCardListButton = (Button) findViewById(R.id.btn_ora_cardlist);
        oraCardListButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each service call runs on its own thread so the binder call does not block the UI
        // thread. Exceptions are swallowed, including the NullPointerException when payService has
        // not connected yet. The timeout started just before still runs in that case and later
        // clears accessAllowed.
        switch (v.getId()) {
            // 初始化
            case R.id.btn_init:
                startTimeoutTimer();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            payService.getVersion();
                        } catch (Exception ex) {

                        }
                    }
                }).start();
                break;
            // 创建卡
            case R.id.bt_CreateCard:
                startTimeoutTimer();
                // The card is built on the UI thread, where the account EditText is read and
                // trimmed. Only createCard runs on the worker thread, and unlike the other cases
                // it has no catch around it.
                final BankCard card = new BankCard();
                card.setAppid("1");
                card.setAppname("sampleco");
                card.setMPanId(bankAccountInput.getText().toString().trim());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BlePayManager.getInstance().createCard(card);
                    }
                }).start();
                break;
            // 打开逻辑通道
            case R.id.btn_openLogicChannel:
                startTimeoutTimer();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            payService.openChannel(ApduCommands.aidCrs);
                        } catch (Exception ex) {

                        }
                    }
                }).start();
                break;
            // 关闭逻辑通道
            case R.id.btn_closeLogicChannel:
                startTimeoutTimer();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Asks for the state of the channel id that BlePayManager currently
                            // holds.
                            payService.getState(BlePayManager.getInstance().getChannelId());
                        } catch (Exception ex) {

                        }
                    }
                }).start();
                break;
            // 获取ble se唯一标识
            case R.id.btn_bleSEStatus:
                startTimeoutTimer();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            payService.getDeviceId();
                        } catch (Exception ex) {

                        }
                    }
                }).start();
                break;
            // 获取BT序列号
            case R.id.btn_getBTCInfo:
                startTimeoutTimer();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            payService.getSerialNumber();
                        } catch (Exception ex) {

                        }
                    }
                }).start();
                break;
            // 获取CPLC 码
            case R.id.btn_getCPLCInfo:
                startTimeoutTimer();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            payService.getSessionId();
                        } catch (Exception ex) {

                        }
                    }
                }).start();
                break;
            // apdu指令透传
            case R.id.btn_transmit:
                // Only polling starts here; no timeout timer is started for this button.
                startPolling();
                break;
            case R.id.btn_tsmstart:
                startTimeoutTimer();
                startActivity(new Intent(this, TsmActivity.class));
                break;
            case R.id.btn_ora_start:
                startTimeoutTimer();
                startActivity(new Intent(this, UnionAddCardActivity.class));
                break;
            case R.id.btn_ora_cardlist:
                // No timeout timer is started; FunctionCardModel fetches all function cards off
                // the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        cardListModel.getAllFunctionCards();
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tsm_main);

        bindViews();
        context = this;
        // Both timers are created up front, so the first startTimeoutTimer and the first
        // startPolling reuse them, with retryCount at zero.
        timer = new Timer();
        instance = this;
        retryTimer = new Timer();
        retryCount = 0;
        cardListModel = new FunctionCardModel(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer threads keep running after the activity is gone unless they are cancelled, so both
        // timers are cancelled and nulled here.
        if (this.timer != null) {
            timer.cancel();
            timer = null;
        }
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        if (instance == this) {
            instance = null;
        }
        // The listener is removed before unbinding, so the service keeps no callback into the
        // destroyed activity.
        if (bgService != null) {
            bgService.setServiceListener(null);
        }
        unbindService(bgServiceConnection);
        unbindService(transServiceConnection);
        unbindService(payServiceConnection);
    }

    // Ble 服务连接
    private final ServiceConnection bgServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to the service's LocalBinder, which works only when the service
            // runs in this process.
            bgService = ((BluetoothBGService.LocalBinder) iBinder).getService();
            bgService.setServiceListener(serviceCallback);
            // BlePayManager sends through this service instance from now on.
            BlePayManager.getInstance().setService(bgService);
            // 检查连接状态
            if (SpUtils.getConnectDeviceState(getApplicationContext()) == -1) {
                bgService.connectDevice(SpUtils.getConnectDeviceName(getApplicationContext()), true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bgService = null;
        }
    };

    // apdu透传连接
    private final ServiceConnection transServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            transCmdService = BLETransCMDService.BLETransCMDStub.asInterface(iBinder);
            // The same interface object is handed to BlePayManager as its channel listener.
            BlePayManager.getInstance().setChannelListener(transCmdService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    // PayService 服务连接
    private final ServiceConnection payServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            payService = BLEService.BLEServiceStub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * 回调函数
     */
    private class ServiceCallback implements BluetoothBGService.ServiceListener {

        @Override
        public void onServiceChange(int managerType, boolean onCallbackChange, Object value) {
            Log.d("SMCDDemoBGService", "onManagerCallbackChange: >>>000>>use = " + onCallbackChange + ",  type = " + managerType);
            switch (managerType) {
                case 18:
                    // A reply inside the window posts msgSuccess, which cancels the timeout, and
                    // forwards the value to BlePayManager. After a timeout the reply is not
                    // forwarded; the pending task is cancelled and the user is asked to retry.
                    if (accessAllowed) {
                        final Message msg = new Message();
                        msg.what = msgSuccess;
                        mainHandler.sendMessage(msg);

                        BlePayManager.getInstance().handleResponse(value);
                    } else {
                        if (timeoutTask != null) {
                            timeoutTask.cancel();
                        }
                        Toast.makeText(context, "访问超时，请重试！", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 19:
                    try {
                        // ISO-8859-1 maps each char from U+0000 to U+00FF to the byte of the same
                        // value, so the char U+0090 becomes byte 0x90. Chars above U+00FF become
                        // '?'.
                        byte[] apduBytes = value.toString().getBytes("ISO-8859-1");
                        BlePayManager.getInstance().handleTransmitResponse(apduBytes);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 限制访问超时任务
     */
    class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            // Locks the activity just as startTimeoutTimer does, so a timeout cannot interleave
            // with a new timer being set up. Cancelling the timer also drops any other task still
            // queued on it.
            synchronized (TsmMainActivity.this) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                accessAllowed = false;
            }
        }
    }

    /**
     * 主 Handler
     */
    public class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgSuccess:
                    // Cancelling and nulling the timer ends the current window, and the next
                    // button press builds a new timer in startTimeoutTimer.
                    accessAllowed = true;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                    }
                    Toast.makeText(context, "访问成功！", Toast.LENGTH_LONG).show();
                    break;
                case msgTimeout:
                    // Cancels the pending timeout and asks the user to retry; accessAllowed is
                    // left as it is.
                    if (timeoutTask != null) {
                        timeoutTask.cancel();
                    }
                    Toast.makeText(context, "访问超时，请重试！", Toast.LENGTH_LONG).show();
                    break;
                case msgClearRetry:
                    // Stops every polling task on the timer. Nulling it makes the next
                    // startPolling begin a fresh cycle with a count of zero.
                    if (retryTimer != null) {
                        retryTimer.cancel();
                        retryTimer = null;
                    }
                    break;
                case msgUpdateText:
                    // msg.obj carries the result text posted by PayCallback.
                    String text = (String) msg.obj;
                    receiveDataInput.setText(text);
                default:
                    break;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the screen is paused, BlePayManager has no callback to post results to; onResume
        // registers it again.
        BlePayManager.getInstance().setResponseCallback(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only services that are not yet connected are bound. bgService is nulled on disconnect,
        // while the other two stay set once they have connected.
        if (bgService == null) {
            Intent intent = new Intent(this, BluetoothBGService.class);
            bindService(intent, bgServiceConnection, BIND_AUTO_CREATE);
        }
        if (transCmdService == null) {
            Intent intent = new Intent(this, TSMBLETransCMDService.class);
            bindService(intent, transServiceConnection, BIND_AUTO_CREATE);
        }
        if (payService == null) {
            Intent intent = new Intent(this, PayService.class);
            bindService(intent, payServiceConnection, BIND_AUTO_CREATE);
        }

        BlePayManager.getInstance().setResponseCallback(payCallback);
    }

    /**
     * BlePay 回调
     */
    private class PayCallback implements BlePayManager.ResponseCallback {

        @Override
        public void onResult(int state, String msg) {
            // obtainMessage takes a pooled Message that targets mainHandler. Posting it moves the
            // EditText update onto the main looper, where mainHandler was created as the activity
            // was built.
            Message PayMsg = mainHandler.obtainMessage();
            PayMsg.what = msgUpdateText;
            PayMsg.obj = msg;
            mainHandler.sendMessage(PayMsg);
        }
    }

}
