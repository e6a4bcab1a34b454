/*
 * Runs a request/reply exchange with a device reached through the shared BluetoothBGService. Each
 * public operation builds a JSON command (or, in transmitApdu, a binary frame) carrying the
 * current sequence counter, sends it, and blocks its thread on responseLatch. Replies come in on
 * another path through handleResponse (JSON) or handleTransmitResponse (binary). These accept only
 * a reply whose ssc equals lastSsc, store the result in a field of the singleton, call the
 * optional ResponseCallback and release the latch, after which the caller reads that field.
 * Operations must run one at a time, because each one replaces the shared latch and counter.
 */
package com.unionpay.blepayservice;

import android.util.Log;

import com.telnero.ecard.framework.services.BluetoothBGService;
import com.unionpay.tsmservice.union.BankCard;
import com.unionpay.tsmservice.union.UnionEnvHelper;
import com.unionpay.tsmservice.union.HexUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * BLE NFC远程支付
 */
public class BlePayManager {

    // 发送的SSC序列号
    public static int sendCount = 0;
    /**
     * Sequence number written into the next outgoing command. advanceSsc copies it to lastSsc and
     * then increments it. Nothing in this class resets it.
     */
    private int sendSsc = 0;
    /**
     * ssc of the most recently sent command. Both reply handlers ignore a reply whose ssc differs
     * from it.
     */
    private int lastSsc = 0;
    /**
     * Set from a cmd 1 reply, or set to -1 when the open fails.
     */
    private int channelId;
    private String selectResp;

    /**
     * -1 after a successful open or a failed close, and 0 after a successful close.
     */
    private int closeStatus = 0;

    private boolean waiting = true;
    private String seStatus;
    private String seResp;

    private String cplc;

    /**
     * Data bytes of the last accepted APDU reply. transmitApdu sets it to null before sending, so
     * it stays null unless a matching reply with status 0 arrives.
     */
    private byte[] respBytes;

    /**
     * Static, so setService on any instance and resetInstance leave it in place for every later
     * instance.
     */
    public static BluetoothBGService service=null; //连接蓝牙服务
    private static BlePayManager instance;

    /**
     * Passed into each Channel built by openLogicChannel.
     */
    private static BLETransCMDService channelListener;
    /**
     * Static and shared. Every handler checks it for null before use, except one call in the cmd 6
     * branch.
     */
    private static ResponseCallback responseCallback;

    private final int responseTimeout=30*1000;
    /**
     * 5*10*1000 = 50000 ms, the delay before TimeoutTask fires for an APDU exchange.
     */
    private final int sendTimeout=5*10*1000;

    private int initStatus;

    private int bleState=0;

    private int seState =0;

    /**
     * Status of the last cmd 103 reply as a decimal string, for example "0".
     */
    private String deleteResult;
    private int maxRetries=10;

    private String btcInfo;

    private Map<Integer, ByteBuffer> pendingBuffers =new HashMap<Integer,ByteBuffer>();
    private String logFileName="testfile.log";
    private String logDirectory="/mnt/sdcard/DCIM/";

    /*
    这里定义一个成员变量(CountDownLatch本质是一个计数器,就是用于控制流程的,过程如下:当创建一个计数器并设置初始值n的时候(n >= 0),
    而调用了CountDownLatch对象的countDown方法，就会使计数器的值减1,此过程并不会阻塞调用该方法的线程,当在计数变为0之前调用了await函数
    的线程会被阻塞,直到计数器数值为0,或者等待中的线程中断,或者超出了指定的等待时间
     */
    private CountDownLatch responseLatch=new CountDownLatch(1);

    // 私有构造函数
    private BlePayManager(){}

    // 设置连接服务
    public void setService(BluetoothBGService service){this.service=service;}

    // 回调函数
    public interface ResponseCallback{
        /**
         * cmd is the JSON command number, or the frame type byte for APDU replies. result is the
         * raw reply text, hex data, a status string, "fail", or a retry message with cmd 204 on
         * timeout.
         */
        void onResult(int cmd, String result);
    }

    // 超时对象
    class TimeoutTask extends TimerTask
    {
        /**
         * Runs on the Timer's thread once sendTimeout passes without a matching APDU reply. It
         * clears timer so the next startTimeout builds a fresh one, reports 204 and releases the
         * waiting transmitApdu, which then returns the null respBytes.
         */
        @Override
        public void run()
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
            Log.e("UnionPayBTComm","BLE ---timeout------>");

            if (responseCallback != null) {
                responseCallback.onResult(204, "请稍后重试");
            }

            // Without this, awaitResponse would block forever when the device never answers.
            responseLatch.countDown();
            waiting=false;
        }
    }


    // 获取单例对象
    public static synchronized BlePayManager getInstance() {
        // Lazily creates the single instance. The method is synchronized so two threads cannot
        // each build one.
        if (instance == null) {
            instance = new BlePayManager();
        }
        return instance;
    }

    // 重设单例对象
    public static void resetInstance() {
        // The next getInstance builds a new object with sendSsc and lastSsc at 0. The static
        // service, callback and listener carry over.
        BlePayManager.instance = null;
    }

    // 发送指令前准备
    private void prepareSend()
    {
    }

    // 接收服务端回文协程等待
    private void awaitResponse(){
        // Waits with no time limit. It returns when a handler, TimeoutTask or signalResponse
        // counts the latch down. An interrupt is swallowed, and the caller then reads whatever its
        // result field holds.
        try{
            responseLatch.await();
        }catch (InterruptedException e){}
    }

    /**
     * For example, with sendSsc 5 the command already carries ssc 5. This sets lastSsc to 5 and
     * sendSsc to 6, so a reply with ssc 5 is accepted.
     */
    private void advanceSsc(){lastSsc= sendSsc++;}

    /**
     * Sleeps 100 ms before every send. An interrupt cuts the sleep short and is ignored.
     */
    private void pause(){
        try {
            Thread.sleep(100);
        }catch (InterruptedException e){}
    }

    /**
     * Shared by startTimeout, TimeoutTask and both reply handlers, which cancel it when a matching
     * reply arrives.
     */
    private Timer timer;
    private  TimeoutTask timeoutTask;

    /**
     * Discards any earlier timer, then schedules one new one-shot TimeoutTask after sendTimeout.
     */
    private void startTimeout(){
        // 设置超时任务
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timer == null) {
            timer = new Timer();
        }

        timeoutTask = new TimeoutTask();
        if (timer != null){
            timer.schedule(timeoutTask,sendTimeout);
        }
    }

    /**
     * Sends cmd 100 with the card's fields and always returns 0. The device's answer reaches the
     * caller only through ResponseCallback, as "0" or "fail".
     */
    public int createCard(BankCard card){

        JSONObject json =new JSONObject();
        // The latch is replaced before sending, so even a very fast reply counts down the latch
        // this call waits on.
        responseLatch=new CountDownLatch(1);
        try {
            json.put("cmd",100);
            json.put("ssc", sendSsc);
            JSONObject param=new JSONObject();
            // Each text field that is null or empty is sent as "", so every key is always present
            // in param.
            if(card.getAppid() != null && !card.getAppid().isEmpty())
                param.put("appid",card.getAppid());
            else
                param.put("appid","");

            if(card.getAppIcon() != null && !card.getAppIcon().isEmpty())
                param.put("appIcon",card.getAppIcon());
            else
                param.put("appIcon","");

            if(card.getAppProviderName() != null && !card.getAppProviderName().isEmpty())
                param.put("appProviderName",card.getAppProviderName());
            else
                param.put("appProviderName","");

            if(card.getAppStatus() != null && !card.getAppStatus().isEmpty())
                param.put("APPStatus",card.getAppStatus());
            else
                param.put("APPStatus","");

            if(card.getMPanId() != null && !card.getMPanId().isEmpty())
                param.put("mPanId",card.getMPanId());
            else
                param.put("mPanId","");

            if(card.getMPan() != null && !card.getMPan().isEmpty())
                param.put("mPan",card.getMPan());
            else
                param.put("mPan","");

            if(card.getCardType() != null && !card.getCardType().isEmpty())
                param.put("cardType",card.getCardType());
            else
                param.put("cardType","");

            if(card.getCallCenterNumber() != null && !card.getCallCenterNumber().isEmpty())
                param.put("CallCenterNumber",card.getCallCenterNumber());
            else
                param.put("CallCenterNumber","");

            if(card.getEmail() != null && !card.getEmail().isEmpty())
                param.put("Email",card.getEmail());
            else
                param.put("Email","");

            if(card.getWebsite() != null && !card.getWebsite().isEmpty())
                param.put("Website",card.getWebsite());
            else
                param.put("Website","");

            if(card.getApkIcon() != null && !card.getApkIcon().isEmpty())
                param.put("ApkIcon", card.getApkIcon());
            else
                param.put("ApkIcon","");

            if(card.getAppname() != null && !card.getAppname().isEmpty())
                param.put("appname", card.getAppname());
            else
                param.put("appname","");

            if(card.getApkName() != null && !card.getApkName().isEmpty())
                param.put("ApkName", card.getApkName());
            else
                param.put("ApkName","");

            if(card.getApkPackageName() != null && !card.getApkPackageName().isEmpty())
                param.put("ApkPackageName", card.getApkPackageName());
            else
                param.put("ApkPackageName","");

            if(card.getApkDownloadUrl() != null && !card.getApkDownloadUrl().isEmpty())
                param.put("ApkDownloadUrl",card.getApkDownloadUrl());
            else
                param.put("ApkDownloadUrl","");

            if(card.getApkSign() != null && !card.getApkSign().isEmpty())
                param.put("ApkSign",card.getApkSign());
            else
                param.put("ApkSign","");

            if(card.getLastDigits() != null && !card.getLastDigits().isEmpty())
                param.put("lastDigits",card.getLastDigits());
            else
                param.put("lastDigits","");

            // oraCardID is put as returned, with no emptiness check.
            param.put("oraCardID",card.getOraCardId());
            json.put("param",param);
            Log.e("UnionPayBTComm","createcard------>ssc="+sendSsc);
        }catch (Exception e){
            Log.e("UnionPayBTComm","createcard------>error");
        }
        String sendInfo=json.toString();
        // Runs after toString, so the ssc already in the message equals the lastSsc that replies
        // are checked against.
        advanceSsc();
        pause();
        prepareSend();
        if(service != null){
            service.sendCommand(sendInfo);
        } else {
            // With no service, the latch is released here so awaitResponse returns at once.
            responseLatch.countDown();
        }
        awaitResponse();
        return 0;
    }

    // 设置关闭状态
    public void setCloseStatus(int closeStatus){
        this.closeStatus=closeStatus;
    }

    /**
     * Assigns the static field through the instance.
     */
    public void setChannelListener(BLETransCMDService channelListener){

        this.channelListener=channelListener;
    }

    public void setResponseCallback(ResponseCallback cb) {
        responseCallback = cb;
    }


    // 解析设备返回的JSON回文
    public void handleResponse(Object respInfo)
    {
        try {
            Log.e("UnionPayBTComm","getRespInfo info length="+respInfo.toString().length());
            JSONObject json;
            int cmd;

            String info = respInfo.toString();
            int storeIndex=info.indexOf("{");
            if(storeIndex>-1) {
                json = new JSONObject(info.substring(storeIndex));
                cmd = json.getInt("cmd");
                int ssc = json.getInt("ssc");
                if (ssc == lastSsc) {
                    Log.e("UnionPayBTComm", "getRespInfo ssc == preCountSSC");
                    // When lastSsc is 4096, 4097 % 4097 == 0, so lastSsc becomes 0. sendSsc is not
                    // changed here.
                    if ((lastSsc + 1) % 4097 == 0) {
                        lastSsc = 0;
                    }
                    // A matched reply stops any APDU timeout that is still pending.
                    if(timer!=null) {
                        timer.cancel();
                    }
                    // The status stored here is what init returns. The callback gets the raw text
                    // on status 0 and "fail" otherwise.
                    if (cmd == 0) {
                        int status = json.getInt("status");
                        setInitStatus(status);
                        if (responseCallback != null) {
                            if (status == 0) {
                                responseCallback.onResult(cmd, respInfo.toString());
                            } else {
                                responseCallback.onResult(cmd, "fail");
                            }
                        }
                        responseLatch.countDown();

                    } else if (cmd == 1) {

                        // On failure, channelId -1 and selectResp null make openLogicChannel
                        // return null. The callback then gets "fail" and, after the latch is
                        // released, also the raw text.
                        int status = json.getInt("status");
                        if (status == 0) {
                            JSONObject result = json.getJSONObject("result");
                            channelId = result.getInt("channelID");
                            String slectResp = result.getString("slectResp");
                            getInstance().setChannelId(channelId);
                            getInstance().setSelectResp(slectResp);
                            // An open channel starts as -1 until a successful cmd 3 sets 0.
                            getInstance().setCloseStatus(-1);//初始值赋值-1
                        } else {
                            getInstance().setChannelId(-1);
                            getInstance().setSelectResp(null);
                            if(responseCallback!=null) {
                                responseCallback.onResult(cmd, "fail");
                            }
                        }
                        responseLatch.countDown();
                        // This runs after countDown, so the callback may run while the woken
                        // caller is already reading the stored fields.
                        if(responseCallback!=null){
                            responseCallback.onResult(cmd,respInfo.toString());
                        }

                    } else if (cmd == 2) {
                        int status = json.getInt("status");
                        if (status == 0) {
                            JSONObject result = json.getJSONObject("result");
                            String slectResp = result.getString("seResp");

                            getInstance().setSeResp(slectResp);
                            if(responseCallback!=null){
                                responseCallback.onResult(cmd,respInfo.toString());
                            }
                        } else {
                            if (responseCallback != null) {
                                responseCallback.onResult(cmd, "fail");
                            }
                        }

                        responseLatch.countDown();

                    }else if (cmd == 3)
                    {
                        // The closeStatus set here is what closeLogicChannel returns: 0 on
                        // success, -1 on failure.
                        int status = json.getInt("status");
                        if(status ==0)
                        {
                            getInstance().setCloseStatus(0);
                            if(responseCallback!=null) {
                                responseCallback.onResult(cmd, respInfo.toString());
                            }
                        } else
                        {
                            getInstance().setCloseStatus(-1);
                            if (responseCallback != null) {
                                responseCallback.onResult(cmd, "fail");
                            }
                        }
                        responseLatch.countDown();

                    }else if (cmd==4){
                        Log.e("UnionPayBTComm", "getRespInfo cmd==4");
                        int status = json.getInt("status");
                        if(status ==0)
                        {
                            JSONObject result = json.getJSONObject("result");
                            String seStatus = result.getString("seStatus");
                            getInstance().setSeStatus(seStatus);
                        }
                        else {
                            // On failure, seStatus gets this fixed string, so querySeStatus never
                            // returns a value left over from this exchange.
                            getInstance().setSeStatus("0100");
                            if(responseCallback!=null) {
                                responseCallback.onResult(cmd,"fail");
                            }
                        }
                        Log.e("UnionPayBTComm", "getRespInfo cmd==4 countdown start");
                        responseLatch.countDown();
                        Log.e("UnionPayBTComm", "getRespInfo cmd==4 countdown done");
                        if(responseCallback!=null){
                            responseCallback.onResult(cmd,respInfo.toString());
                        }
                        Log.e("UnionPayBTComm", "getRespInfo cmd==4 onDeviceResponseCallback done");
                    }else if(cmd==5){
                        // On failure btcInfo keeps its earlier value, which queryBtcInfo then
                        // returns.
                        int status = json.getInt("status");
                        if(status ==0)
                        {
                            JSONObject result = json.getJSONObject("result");
                            String btcinfo = result.getString("btcinfo");
                            getInstance().setBtcInfo(btcinfo);
                        }else {
                            if(responseCallback!=null) {
                                responseCallback.onResult(cmd,"fail");
                            }
                        }
                        responseLatch.countDown();
                        if(responseCallback!=null){
                            responseCallback.onResult(cmd,respInfo.toString());
                        }

                    }else if(cmd==6)
                    {
                        // On failure cplc keeps its earlier value, which queryCplc then returns.
                        int status = json.getInt("status");
                        if(status ==0)
                        {
                            JSONObject result = json.getJSONObject("result");
                            String cplc = result.getString("cplc");
                            getInstance().setCplc(cplc);
                        }else {
                            if(responseCallback!=null) {
                                responseCallback.onResult(cmd,"fail");
                            }
                        }
                        responseLatch.countDown();
                        responseCallback.onResult(cmd,respInfo.toString());
                    }else if(cmd==100){
                        // On success the callback receives only the status, as "0".
                        int status = json.getInt("status");
                        if(status ==0)
                        {
                            if(responseCallback!=null) {
                                responseCallback.onResult(cmd, String.valueOf(status));
                            }
                        }
                        else {
                            if(responseCallback!=null) {
                                responseCallback.onResult(cmd,"fail");
                            }
                        }
                        responseLatch.countDown();
                    }else if(cmd == 103){
                        int status = json.getInt("status");
                        if(status ==0)
                        {
                            if(responseCallback!=null) {
                                responseCallback.onResult(cmd,respInfo.toString());
                            }
                        }
                        else {
                            if(responseCallback!=null) {
                                responseCallback.onResult(cmd,"fail");
                            }
                        }
                        // Stored for any status, so deleteCard returns "0" on success or the
                        // device's non-zero code.
                        getInstance().setDeleteResult(String.valueOf(status));
                        responseLatch.countDown();
                    }else if(cmd != 105){
                        Log.e("UnionPayBTComm", "getRespInfo unknow cmd "+cmd);
                        responseLatch.countDown();
                    }
                    Log.e("UnionPayBTComm", "getRespInfo cmd end "+cmd);
                } else {Log.e("UnionPayBTComm", "getRespInfo ssc != preCountSSC");}
            } else {
                // A reply with no JSON object still releases the waiting caller.
                responseLatch.countDown();
            }
        } catch (Exception e) {
            // Any parse or lookup error releases the caller. The field it reads is left unchanged.
            responseLatch.countDown();
            Log.e("UnionPayBTComm", "tsm------>ecception" + e.getClass().getSimpleName());
        }
    }

    public void setDeleteResult(String deleteResult){
        this.deleteResult=deleteResult;
    }

    public void setRespBytes(byte[] respBytes){
        this.respBytes =respBytes;
    }

    // NFC APDU指令发送函数
    public byte[] transmitApdu(int channelId, byte[] apdu)
    {
        responseLatch=new CountDownLatch(1);
        getInstance().setRespBytes(null);

        byte[] sendby = new byte[7 + apdu.length];
        // Narrowed to short to fit two bytes. handleTransmitResponse compares against (short)
        // lastSsc for the same reason.
        short ssc = (short) sendSsc;
        short apdulen = (short) apdu.length;
        StringBuilder getdata = new StringBuilder();

        Log.e("UnionPayBTComm", "transmitbyte------>enter-->apdu="+apdu+"\n");
        short channelID = (short) channelId;
        byte[] type = {2};
        byte[] countSSC = UnionEnvHelper.shortToBytes(ssc);
        byte[] cid = UnionEnvHelper.shortToBytes(channelID);
        byte[] dataLen = UnionEnvHelper.shortToBytes(apdulen);

        System.arraycopy(type, 0, sendby, 0, type.length);
        System.arraycopy(countSSC, 0, sendby, 1, countSSC.length);
        System.arraycopy(cid, 0, sendby, 3, cid.length);
        System.arraycopy(dataLen, 0, sendby, 5, dataLen.length);
        System.arraycopy(apdu, 0, sendby, 7, apdu.length);

        // The header already holds the old ssc, so this makes lastSsc match it.
        advanceSsc();
        pause();
        // The timeout is armed before sending, so it covers the whole wait.
        startTimeout();
        service.sendData(sendby);//发送数据给SE
        awaitResponse();
        // Returns whatever handleTransmitResponse stored. After a non-zero status, a bad length or
        // a timeout, respBytes is null.
        byte[] respbyte = getInstance().getRespBytes();
        Log.e("UnionPayBTComm", "transmitbyte---new--->exit-->respbyte="+respbyte+"\n");
        return  respbyte;
    }

    /**
     * Sends cmd 1 with the AID as hex and builds a Channel only when the stored reply has a
     * non-null selectResp and a channel id other than -1. Otherwise it returns null.
     */
    public  Channel openLogicChannel(byte[] aid){

        JSONObject json=new JSONObject();
        Log.e("UnionPayBTComm","openLogicChannel------>enter-->");

        // 设置计数器，等待服务回文
        this.responseLatch=new CountDownLatch(1);
        try{
            json.put("cmd",1);
            json.put("ssc", sendSsc);
            JSONObject param=new JSONObject();

            param.put("aid", UnionEnvHelper.toHexString(aid));
            json.put("param",param);
            Log.e("UnionPayBTComm","openLogicChannel------>success");
        }catch (Exception e){
            Log.e("UnionPayBTComm","openLogicChannel------>error");
        }
        String data=json.toString();
        advanceSsc();
        pause();
        prepareSend();
        service.sendCommand(data);
        //等待蓝牙信道创建成功
        awaitResponse();
        // If no matching reply updated these fields, they still hold values from an earlier
        // exchange.
        int channelID=getInstance().getChannelId();
        String selectResp = getInstance().getSelectResp();
        Channel channel = null;
        if(selectResp != null && channelID != -1) {
            channel=new Channel(channelID,selectResp,channelListener);

            Log.i("BLE", "BLEnull == channel=" + (channel==null));
            Log.e("UnionPayBTComm","openLogicChannel------>exit-->  = ");
        }
        return channel;
    }

    // 设置初始化状态
    public void setInitStatus(int initStatus) {
        this.initStatus = initStatus;
    }

    // 设置btc信息
    public void setBtcInfo(String btcInfo){
        this.btcInfo=btcInfo;
    }

    // 设置带蓝牙ID
    public void setChannelId(int channelId){this.channelId=channelId;}

    // 设置CPLC
    public void setCplc(String cplc){
        this.cplc=cplc;
    }

    // 设置NFC APDU指令回文
    public  void  handleTransmitResponse(byte[] responSE)
    {
        int cmdType;
        short ssc;
        short status;

        // Reply layout: byte 0 command type, bytes 1–2 ssc, byte 3 status, bytes 4–5 data length,
        // data from byte 6. A reply whose ssc differs from lastSsc is only logged.
        cmdType=((short) (responSE[0] & 0xff));
        ssc=UnionEnvHelper.readShort(responSE,1);
        status=((short) responSE[3]);
        // The short cast matches the two-byte ssc that transmitApdu put in the frame.
        if (ssc != (short) lastSsc) {
            Log.e("UnionPayBTComm", "responTransmit: ssc != preCountSSC");
            return;
        }
        if(timer != null) {
            timer.cancel();
        }

        if (status==0)
        {
            short size=UnionEnvHelper.readShort(responSE,4);
            Log.e("UnionPayBTComm", "responTransmit: size"+size);
            // Rejects a length that would read past the array. A 12-byte reply allows size up to
            // 6, so size 7 fails here.
            if(size < 0 || size>responSE.length - 6)
            {
                Log.d("UnionPayBTComm", "responTransmit: size  -----------fail");
                responseLatch.countDown();
                return ;
            }
            byte[] respcdata=new byte[size];
            System.arraycopy(responSE,6,respcdata,0,size);//6 - respcdata长度 （除MSGType）
            getInstance().setRespBytes(respcdata);
            // The latch is released before the callback, so transmitApdu may return while onResult
            // is still running.
            responseLatch.countDown();
            // The try block keeps a failing hex conversion or callback from escaping the handler.
            // The caller has already been released.
            try{
                String resti = HexUtils.bytesToHex(respcdata);
                if(responseCallback != null) {
                    responseCallback.onResult(cmdType, resti);
                }
                Log.d("UnionPayBTComm", "responTransmit: length "+resti.length());
            }catch (Exception e){
                Log.d("UnionPayBTComm", "responTransmit: "+e.toString());
            }
        }else{
            responseLatch.countDown();
        }
    }

    public byte[] getRespBytes(){
        return this.respBytes;
    }

    // 获得关闭状态
    public int getCloseStatus()
    {
        return this.closeStatus;
    }

    // 关闭蓝牙通道
    public int closeLogicChannel(int channelID)
    {
        JSONObject json=new JSONObject();
        Log.e("UnionPayBTComm","closeLogicChannel------>enter-->");
        this.responseLatch=new CountDownLatch(1);
        try{
            json.put("cmd",3);
            json.put("ssc", sendSsc);
            JSONObject param=new JSONObject();
            param.put("channelID",channelID);
            json.put("param",param);
            Log.e("UnionPayBTComm","closeLogicChannel------>success");
        }catch (Exception e){
            Log.e("UnionPayBTComm","closeLogicChannel------>error");
        }
        String data=json.toString();
        advanceSsc();
        pause();
        prepareSend();
        service.sendCommand(data);
        //等待回文
        awaitResponse();
        int statusf = getInstance().getCloseStatus();

        Log.e("UnionPayBTComm", "closeLogicChannel------>exit-->");
        return statusf;
    }

    public void setSeResp(String sResp)
    {
        this.seResp = sResp;
    }

    // 获取初始化状态
    public int getInitStatus() {
        // Status from the last cmd 0 reply, which is 0 on success.
        return initStatus;
    }

    public void setSelectResp(String slectResp)
    {
        this.selectResp = slectResp;
    }

    // 获得删除指令的状态
    public String getDeleteResult(){
        return deleteResult;
    }

    // 设置SE的状态
    public void setSeStatus(String sResp)
    {
        this.seStatus = sResp;
    }

    public String getBtcInfo(){
        return this.btcInfo;
    }

    // delete card
    public String deleteCard(String data){

        JSONObject json =new JSONObject();
        responseLatch=new CountDownLatch(1);
        try {
            json.put("cmd",103);
            json.put("ssc", sendSsc);
            JSONObject param=new JSONObject();
            param.put("oraCardID",data);
            json.put("param",param);
            Log.e("UnionPayBTComm","deletacard------>"+json.toString());
        }catch (Exception e){
            Log.e("UnionPayBTComm","deletacard------>error");
        }
        String  sendInfo=json.toString();
        advanceSsc();
        pause();
        prepareSend();
        service.sendCommand(sendInfo);
        awaitResponse();

        return  getInstance().getDeleteResult();
    }

    // 获取CPLC值
    public String getCplc(){
        return this.cplc;
    }

    // 获取cplc
    public  String queryCplc()
    {
        Log.e("UnionPayBTComm", "getCPLCInfo------>enter");
        JSONObject json =new JSONObject();
        responseLatch=new CountDownLatch(1);
        try {
            json.put("cmd", 6);
            json.put("ssc", sendSsc);
            Log.e("UnionPayBTComm", "getCPLCInfo------>"+json.toString());
        }catch (Exception e){
            Log.e("UnionPayBTComm", "getCPLCInfo------>");
        }
        String  sendInfo=json.toString();
        advanceSsc();
        pause();
        prepareSend();
        service.sendCommand(sendInfo);
        awaitResponse();
        String c = getInstance().getCplc();

        Log.e("UnionPayBTComm", "getCPLCInfo------>exit");

        return c;
    }

    // 获取选择响应
    public String getSelectResp()
    {
        return this.selectResp;
    }

    // 获取安全单元状态
    public String getSeStatus(){
        return this.seStatus;
    }

    // 获取蓝牙通道ID
    public int getChannelId(){
        return this.channelId;
    }

    // 初始化
    public int init(){

        JSONObject json=new JSONObject();
        responseLatch=new CountDownLatch(1);
        try {
            json.put("cmd", 0);
            json.put("ssc", sendSsc);
            Log.e("UnionPayBTComm", "init------>"+json.toString());
        }catch (Exception e){
            Log.e("UnionPayBTComm", "init------>");
        }
        String  sendInfo=json.toString();
        advanceSsc();
        pause();
        service.sendCommand(sendInfo);
        awaitResponse();
        // Reads the field set by the cmd 0 branch of handleResponse.
        return getInstance().getInitStatus();
    }

    // 获取SE的状态
    public String querySeStatus(){

        Log.e("UnionPayBTComm","bleSEStatus------>enter-->");
        JSONObject json =new JSONObject();
        responseLatch=new CountDownLatch(1);
        try {
            json.put("cmd", 4);
            json.put("ssc", sendSsc);
            Log.e("UnionPayBTComm","bleSEStatus------>success"+json.toString());
        }catch (Exception e){
            Log.e("UnionPayBTComm","bleSEStatus------>error");
        }
        String  sendInfo=json.toString();
        advanceSsc();
        pause();
        if(service != null){
            service.sendCommand(sendInfo);
        } else {
            responseLatch.countDown();
        }
        Log.e("UnionPayBTComm","bleSEStatus------>wait  time-->");
        awaitResponse();
        Log.e("UnionPayBTComm","bleSEStatus------>wait  stop-->");
        String tt=getInstance().getSeStatus();
        Log.e("UnionPayBTComm","bleSEStatus: ----exit->"+tt);

        return tt;
    }

    // 获取BTC信息
    public String queryBtcInfo(){

        JSONObject json =new JSONObject();
        responseLatch=new CountDownLatch(1);
        try {
            json.put("cmd", 5);
            json.put("ssc", sendSsc);
            Log.e("UnionPayBTComm","getBTCInfo------>"+json.toString());
        }catch (Exception e){
            Log.e("UnionPayBTComm","getBTCInfo------>error");
        }
        String  sendInfo=json.toString();
        advanceSsc();
        pause();
        prepareSend();
        service.sendCommand(sendInfo);
        awaitResponse();
        String tt=getInstance().getBtcInfo();
        return tt;
    }

    /**
     * Lets other code release whichever operation is waiting now. That operation then returns the
     * current value of its result field.
     */
    public void signalResponse(){
        this.responseLatch.countDown();
    }
}
