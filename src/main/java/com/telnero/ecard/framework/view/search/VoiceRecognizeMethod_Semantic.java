/*
 * Turns one spoken request into a card-app action through a cloud speech SDK, and reports the
 * outcome back to the UI through a listener. The constructor sets up the SDK, a semantic
 * understander and a recognizer, and starts an asynchronous contact query whose names are uploaded
 * as a recognition lexicon. Each startVoiceSearch call opens an understanding session. The
 * understander's onResult callback hands the parsed JSON to SemanticFunction, which stores its
 * fields and picks a CardPresenter action from the service and operation values. Progress and
 * result notifications pass through a Handler so they reach the listener in the order they were
 * posted, each carrying a flag for whether the request was handled.
 */
package com.telnero.ecard.framework.view.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.UnderstanderResult;
import com.iflytek.cloud.util.ContactManager;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.ifly.SemanticJsonParser;
import com.telnero.ecard.framework.ifly.SemanticResult;
import com.telnero.ecard.framework.ifly.voice.CardPresenter;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoiceRecognizeMethod_Semantic {
    /**
     * Message codes for VoiceHandlers: the result message, a recognition-error message and a
     * "semantic result arrived" message that ends the loading indicator.
     */
    private static final int MSG_SHOW_RESULT = 1000;
    private static final int MSG_VOICE_RECOGNIZE_ERROR = 1001;
    private static final int MEC_SHOW_SEMANTIC = 1002;
    private static final String TAG = "VoiceRecognizeMethod";

    private Context mContext;
    /**
     * Return code of the most recent SDK call, shared by session starts and lexicon uploads, so it
     * only reflects whichever ran last.
     */
    int ret = 0;
    private SpeechRecognizer mIat;
    /**
     * Contact names built by the presenter and sent to the recognizer as the "contact" lexicon.
     */
    private StringBuffer mNameAdd;
    /**
     * Receives every callback and handler notification; it must be set before a session starts,
     * because those paths call it without a null check.
     */
    private VoiceRecognizeListener mVoiceRecognizeListener;
    private static final String LOAGING_VOICE_SEARCH = "loading_voice_search";
    private static final String DIALOG_IMAGE_VOICE_SEARCH = "dialog_image_voice_search";
    /**
     * Performs the actual app actions (opening cards, settings, calls) chosen by SemanticFunction.
     */
    private CardPresenter mVoiceUtils;

    /**
     * Fields from here down are overwritten on each semantic result by SemanticFunction and read
     * only while that result is being routed.
     */
    private String text;
    private int rcCode;
    private String operation;
    private String service;
    private List<String> parameter_names = new ArrayList<String>();
    private String parameter1_datetime_date;
    private String parameter1_datetime_type;
    private String parameter1_datetime_time;
    private String parameter1_datetime_dateOrig;
    private String parameter_datetime;
    private String parameter_name;
    private String parameter_groupName;
    private List<String> parameter_location;
    private String parameter_keyword;
    private String parameter_queried;
    private String parameter_vocation;
    private String parameter_company;
    private String parameter_content;
    private String parameter_place;
    private String parameter_cartType;
    /**
     * 语义识别
     */
    private SemanticResult mIflyUnderstanderUtils = new SemanticResult();
    private SpeechUnderstander mSpeechUnderstander;
    private String clientid;

    /**
     * Bound to the Looper of the thread that constructs this object, so every posted message is
     * handled there in FIFO order.
     */
    private VoiceHandlers mVoiceHandler = new VoiceHandlers(this);

    /**
     * Holds the outer object weakly so pending messages don't keep it alive; messages arriving
     * after it has been collected are dropped.
     */
    public static class VoiceHandlers extends Handler {

        private final WeakReference<VoiceRecognizeMethod_Semantic> mActivity;

        public VoiceHandlers(VoiceRecognizeMethod_Semantic activity) {
            mActivity = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            // A null here means the owner was collected, and the message is ignored.
            VoiceRecognizeMethod_Semantic voice = mActivity.get();
            if (voice != null) {
                switch (msg.what) {
                    case MSG_SHOW_RESULT:
                        String str = msg.obj.toString();
                        // arg1 is the handled flag from SemanticFunction, 1 when an action ran and
                        // 0 otherwise; raw text forwarded with speech commands off also arrives as
                        // 0.
                        if (0 == msg.arg1) {
                            voice.mVoiceRecognizeListener.onResult(str, msg.arg1);
                        } else {
                            // For a handled result, any queued error message is discarded and the
                            // session is cancelled so no further callbacks follow the action.
                            removeMessages(MSG_VOICE_RECOGNIZE_ERROR);
                            if (voice.mSpeechUnderstander != null) {
                                voice.mSpeechUnderstander.cancel();
                            }
                            voice.mVoiceRecognizeListener.onResult(str, msg.arg1);
                        }
                        break;
                    case MSG_VOICE_RECOGNIZE_ERROR:
                        // Shows a long error toast, then stops capture and cancels the session.
                        voice.ToastEcmatic(voice.mContext.getResources().getString(R.string.voice_recoginze_error));
                        if (voice.mSpeechUnderstander != null) {
                            voice.mSpeechUnderstander.stopUnderstanding();
                            voice.mSpeechUnderstander.cancel();
                        }

                        break;
                    case MEC_SHOW_SEMANTIC:
                        // Drops any queued error message for this session and tells the listener
                        // to hide the loading view tagged LOAGING_VOICE_SEARCH.
                        voice.mVoiceHandler.removeMessages(MSG_VOICE_RECOGNIZE_ERROR);
                        voice.mVoiceRecognizeListener.onVoiceStopLoading(LOAGING_VOICE_SEARCH);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** voice语义解析，根据 service 和 operation 执行对应的命令
     *
     * @param rcResult 语义识别返回的结果
     */
    private void SemanticFunction(UnderstanderResult rcResult) { // 语音识别的结果
        // Handled flag, starting at true; recognized services whose operation matches no branch
        // below leave it true, for example an email request whose operation is not SEND.
        boolean tureFalse = true;
        Logger.verbose(TAG, "result:" + rcResult.getResultString());
        // Replaces the previous result object, so every field read below reflects only the current
        // utterance.
        mIflyUnderstanderUtils = SemanticJsonParser.parse(rcResult.getResultString());
        Logger.debug(TAG, "jsonEdit.toString()" + rcResult.getResultString());
        // 以下数据值可能为空
        rcCode = mIflyUnderstanderUtils.getReturnCode();
        text = mIflyUnderstanderUtils.getText();
        operation = mIflyUnderstanderUtils.getOperation();
        service = mIflyUnderstanderUtils.getService();
        parameter_name = mIflyUnderstanderUtils.getName();
        parameter_groupName = mIflyUnderstanderUtils.getGroupName();
        parameter_location = mIflyUnderstanderUtils.getLocation();
        // The size() checks in the contacts and relation branches rely on this list being
        // non-null.
        if (parameter_location == null) { // 不加非空判断会pointerException
            parameter_location = new ArrayList<String>();
        }
        parameter_datetime = mIflyUnderstanderUtils.getDatetime();
        parameter_keyword = mIflyUnderstanderUtils.getKeyword();
        parameter_queried = mIflyUnderstanderUtils.getQueried();
        parameter1_datetime_date = mIflyUnderstanderUtils.getDate();
        parameter1_datetime_type = mIflyUnderstanderUtils.getType();
        parameter1_datetime_time = mIflyUnderstanderUtils.getTime();
        parameter1_datetime_dateOrig = mIflyUnderstanderUtils.getDateOrig();
        parameter_cartType = mIflyUnderstanderUtils.getCardType();
        // Every outcome except disabled speech commands, including a nonzero code, ends in the
        // result message sent at the bottom.
        if (rcCode == 0) { // 返回正确码

            // Posted before any result message, so the handler stops the loading view before the
            // listener gets the result.
            Message msg = new Message();
            msg.what = MEC_SHOW_SEMANTIC;
            mVoiceHandler.sendMessage(msg);
            // When speech commands are off, the recognized text is forwarded with arg1 0. The
            // routing below and the final message are skipped.
            if (!isSpeechFlag) {
                Message msg1 = new Message();
                msg1.what = MSG_SHOW_RESULT;
                msg1.obj = text;
                mVoiceHandler.sendMessage(msg1);
                return;
            } else if (service.equals("contacts")) {  // 通讯录
                // CREATE with no group name starts card capture; with a group name it opens that
                // card instead.
                if (operation.equals("CREATE")) {
                    if(TextUtils.isEmpty(parameter_groupName)) {
                        mVoiceUtils.startCardCapture();
                        tureFalse = true;
                    } else {
                        mVoiceUtils.openCard(parameter_groupName);
                        tureFalse = true;
                    }
                } else if (operation.equals("QUERY")) {
                    parameter_vocation = mIflyUnderstanderUtils.getVocation();
                    parameter_company = mIflyUnderstanderUtils.getCompany();
                    // The branches are tried in order and only the first match runs, so a name
                    // with both company and vocation never reaches the name-and-company branch.
                    // Example: name "X", company "A", empty vocation and empty location skips to
                    // openCardByKeys.
                    if (TextUtils.isEmpty(parameter_name) && (parameter_location.size() == 0)) {
                        mVoiceUtils.openCardHome();
                        tureFalse = true;
                    } else  if (TextUtils.isEmpty(parameter_name) && (parameter_location.size() > 0)) {
                        tureFalse = mVoiceUtils.openCardByList(parameter_location, parameter_vocation);
                    } else if (!TextUtils.isEmpty(parameter_name) && !TextUtils.isEmpty(parameter_company)
                            && !TextUtils.isEmpty(parameter_vocation)) {
                        List<String> companies = new ArrayList<String>();
                        // The pipe is escaped because split takes a regex; for example "A|B" gives
                        // ["A","B"], and a value without a pipe gives a one-element array.
                        String strS[] = parameter_company.split("\\|");  // companies split
                        if (strS== null) {
                            companies.add(parameter_company);
                        } else if(strS!=null && strS.length>0){
                            Collections.addAll(companies,strS);
                        }
                        // The presenter's boolean becomes the handled flag, so a failed lookup
                        // reports 0 to the listener.
                        tureFalse = mVoiceUtils.openCardByKeyPair(companies, parameter_vocation, parameter_name);
                    } else if (!TextUtils.isEmpty(parameter_name) && !TextUtils.isEmpty(parameter_company)) {
                        List<String> companies = new ArrayList<String>();
                        String strS[] = parameter_company.split("\\|");  // companies split
                        if (strS== null) {
                            companies.add(parameter_company);
                        } else if(strS!=null && strS.length>0){
                            Collections.addAll(companies,strS);
                        }
                        Logger.debug(TAG, "showCardByCompanyAndName companies = " + companies.toString());
                        // Same company splitting as above, but the lookup uses only companies and
                        // name.
                        tureFalse = mVoiceUtils.openCardByKeys(companies, parameter_name);
                    } else if (!TextUtils.isEmpty(parameter_name) && !TextUtils.isEmpty(parameter_vocation)) {
                        tureFalse = mVoiceUtils.openCardByTwoKeys(parameter_vocation, parameter_name);
                    } else if (!TextUtils.isEmpty(parameter_name) && (parameter_location.size() > 0)) {
                        Logger.debug(TAG, "showCardByAddressAndName parameter_location = " + parameter_location);
                        tureFalse = mVoiceUtils.openCardByListKey(parameter_location, parameter_name);
                    }  else if (!TextUtils.isEmpty(parameter_name)) {
                        // A name alone opens the first card matching it; with no name and no
                        // location the home screen was already chosen above.
                        tureFalse = mVoiceUtils.openFirstCard(parameter_name);
                    } else {
                        tureFalse = true;
                    }
                } else if (operation.equals("SCAN")) { // 扫卡
                    // SCAN opens the capture screen without looking at any parameters.
                    mVoiceUtils.openCapture();
                    tureFalse = true;
                }

            } else if (service.equals("cmd")) {
                if (operation.equals("OPEN")) {
                    parameter_name = mIflyUnderstanderUtils.getName();
                    if (!TextUtils.isEmpty(parameter_name)) {
                        // Exactly three names are mapped to screens; any other non-empty name
                        // marks the request as unhandled, while an empty name leaves it handled
                        // without doing anything.
                        if (parameter_name.equals("设置")) {

                            mVoiceUtils.openSettings();
                            tureFalse = true;
                        } else if (parameter_name.equals("清除缓存")) {
                            mVoiceUtils.openSettingsPage();
                            tureFalse = true;
                        } else if (parameter_name.equals("客服")) {
                            mVoiceUtils.openChat();
                            tureFalse = true;
                        } else {
                            tureFalse = false;
                        }

                    } else {
                        tureFalse = true;
                    }
                } else if(operation.equals("QUIT")){
                    mVoiceUtils.openSettingsDialog();
                    tureFalse = true;
                }

            } else if (service.equals("telephone")) { // 打电话
                // DIAL and CALL both pass the name as it stands to callContact, and the result is
                // reported as handled whatever that call does.
                if (operation.equals("DIAL") || operation.equals("CALL")) {
                    mVoiceUtils.callContact(parameter_name);
                    tureFalse = true;
                }
            } else if (service.equals("email")) { // 发送邮件
                if (operation.equals("SEND")) {
                    // Short-circuit evaluation means sendEmailTo runs only for a non-empty name;
                    // an empty name or a false return marks the request as unhandled.
                    if ((TextUtils.isEmpty(parameter_name))
                            || (mVoiceUtils.sendEmailTo(parameter_name) == false)) {
                        tureFalse = false;
                    } else {
                        tureFalse = true;
                    }

                }

            } else if (service.equals("map")) { // 地点操作
                parameter_place = mIflyUnderstanderUtils.getPlace();
                if (operation.equals("POSITION")) {
                    if ((TextUtils.isEmpty(parameter_name))
                            || (mVoiceUtils.showLocation(parameter_name) == false)) {
                        tureFalse = false;
                    } else {
                        tureFalse = true;
                    }

                }
            } else if (service.equals("relation")) { // 关系图
                if (operation.equals("QUERY")) {
                    // parameter_location was made non-null above, so in practice only an empty
                    // list reaches the unhandled branch; a non-empty list opens the relation map.
                    if ((parameter_location == null)
                            || parameter_location != null && (parameter_location.size()<=0)) {
                        tureFalse = false;
                    } else {
                        mVoiceUtils.openRelationMap();
                        tureFalse = true;
                    }
                }
            } else if (service.equals("relationShow")) { // 关系图展示
                // relationShow and scheduleX are accepted as services but always reported as
                // unhandled.
                tureFalse = false;
            } else if (service.equals("scheduleX")) { // 闹钟
                tureFalse = false;
                // 此app不支持闹钟功能
            } else if (service.equals("discount")) { // 折扣
                if (operation.equals("CREATE")) {
                    mVoiceUtils.openCSMain();
                    tureFalse = true;
                } else if (operation.equals("QUERY")) {
                    // Checked in priority order: a name opens that function card, then a queried
                    // value opens consumption records, then a card type opens its card; if all
                    // three are empty the request stays handled with no action.
                    if (!TextUtils.isEmpty(parameter_name)) {
                        mVoiceUtils.openFunctionCard(parameter_name);
                        tureFalse = true;
                    } else if (!TextUtils.isEmpty(parameter_queried)) {
                        mVoiceUtils.openConsumptionRecord();
                        tureFalse = true;
                    } else if (!TextUtils.isEmpty(parameter_cartType)) {
                        mVoiceUtils.openFunctionCard(parameter_cartType);
                        tureFalse = true;
                    }
                }
            }  else { // 不支持的 service
                tureFalse = false;
            }
        } else { // 返回错误码
            // A nonzero return code from the service skips all routing and is reported as
            // unhandled with the recognized text.
            tureFalse = false;
        }

        // When reached, this is the last message sent for a result. arg1 carries the handled
        // flag described in handleMessage.
        Message msg1 = new Message();
        msg1.what = MSG_SHOW_RESULT;
        msg1.obj = text;
        // Example: a QUERY for a name whose openFirstCard returns false sends arg1 0, so the
        // handler forwards it without cancelling the session.
        msg1.arg1 = tureFalse ? 1 : 0;
        mVoiceHandler.sendMessage(msg1);
    }


    /**
     * Uses the application context kept in mContext, so the toast does not depend on the caller's
     * screen.
     */
    private void ToastEcmatic(String str) {
        ToastUtils.showToast(mContext, str, Toast.LENGTH_LONG);
    }

    /**
     * Reports the outcome of the asynchronous lexicon upload started in mContactListener; failures
     * are only logged.
     */
    private LexiconListener mLexiconListener = new LexiconListener() {
        @Override
        public void onLexiconUpdated(String lexiconId, SpeechError error) {
            if (null != error) {
                Logger.debug(TAG, error.toString());
            } else {
                Logger.debug(TAG, "上传成功");
            }
        }
    };


    /**
     * 读取本地通讯录联系人姓名
     */
    private ContactManager.ContactListener mContactListener = new ContactManager.ContactListener() {
        // Runs when the asynchronous contact query started in setVoiceSearchParam finishes, so
        // mVoiceUtils must already exist by then.
        @Override
        public void onContactQueryFinish(String contactInfos, boolean changeFlag) {
            // The name list comes from the presenter rather than from contactInfos; an empty list
            // skips the upload.
            mNameAdd = mVoiceUtils.buildNameList();
            if (!TextUtils.isEmpty(mNameAdd.toString())) {

                // 指定引擎类型
                mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
                mIat.setParameter(SpeechConstant.TEXT_ENCODING, "utf-8");

                // The lexicon goes to the recognizer mIat, not the understander; a nonzero
                // immediate return code is logged, and the final outcome arrives later in
                // mLexiconListener.
                ret = mIat.updateLexicon("contact", mNameAdd.toString(), mLexiconListener);
                if (ret != ErrorCode.SUCCESS) {
                    Logger.debug(TAG, mContext.getResources().getString(R.string.upload_contact_failed) + ret);
                }
            }
        }
    };

    /**
     * Init callback for mIat; a failure code is shown to the user as a toast.
     */
    private InitListener mInitListener = new InitListener() {  // 语音转换成文字

        @Override
        public void onInit(int code) {
            Logger.debug(TAG, "SpeechRecognizer init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                ToastEcmatic("" + "init error code：" + code);
            }
        }
    };


    /**
     * The presenter is created before setVoiceSearchParam because the contact callback started
     * there calls it.
     */
    public VoiceRecognizeMethod_Semantic(Context context) {

        // Only the application context is kept in this long-lived object; the presenter still gets
        // the caller's context.
        mContext = context.getApplicationContext();
        mVoiceUtils = new CardPresenter(context);
        setVoiceSearchParam();
     }


    public void setVoiceRecognizeListener(VoiceRecognizeListener Listener) {
        mVoiceRecognizeListener = Listener;
    }

    public void setVoiceSearchParam() {
        // Set up before the understander and recognizer are created below.
        SpeechUtility.createUtility(mContext, "appid=YOUR_APP_ID,force_login=true");

        // 初始化语记
        mSpeechUnderstander = SpeechUnderstander.createUnderstander(mContext, mSpeechUdrInitListener); // 语义识别

        clientid =  LoginDataReader.loadLoginData(mContext).getClientId();
        // In this class the recognizer serves only for the contact lexicon upload and is released
        // in destroy.
        mIat = SpeechRecognizer.createRecognizer(mContext, mInitListener); // 语音识别用，

        mSpeechUnderstander.setParameter(SpeechConstant.LANGUAGE, "zh_cn"); // LANGUAGE zh_cn.
        mSpeechUnderstander.setParameter(SpeechConstant.VAD_BOS, "6000"); // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mSpeechUnderstander.setParameter("appscn", "reslist|app_patch"); // 设置应用场景
        mSpeechUnderstander.setParameter(SpeechConstant.VAD_EOS, "3000"); // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入,自动停止录音
        mSpeechUnderstander.setParameter(SpeechConstant.ASR_PTT, "0"); // 不添加标点符号
        // Starts the contact name query whose completion triggers the lexicon upload.
        ContactManager.createManager(mContext,
                mContactListener).asyncQueryAllContactsName();
    }


    /**
     * The understander is left alive: createUnderstander hands every voice view the SDK's one
     * instance, and the other screens' views still use it.
     */
    public void destroy() {
        if (mIat != null) {
            mIat.destroy();
        }
    }


    /**
     * Starts a session with the current isSpeechFlag unchanged; speechTimeout is not passed to the
     * SDK, and the timeouts come from the VAD parameters set at setup.
     */
    public void startVoiceSearch(int speechTimeout) { // voice 语义识别
        ret = mSpeechUnderstander.startUnderstanding(mSpeechUnderstanderListener);
    }

    private boolean isSpeechFlag = true;
    /**
     * isSpeech false makes SemanticFunction forward the raw recognized text instead of running any
     * command.
     */
    public void startVoiceSearch(boolean isSpeech){ // voice 语义识别
        ret = mSpeechUnderstander.startUnderstanding(mSpeechUnderstanderListener);
        // The flag is stored after the session start call; SemanticFunction reads it when the
        // result arrives.
        isSpeechFlag = isSpeech;
    }

    public void stopVoiceSearch() {
        Logger.debug(TAG, "stop---stopVoiceSearch");
        if (mSpeechUnderstander != null) {
            // Stopping ends audio capture but keeps the session, so a result can still arrive
            // through onResult.
            mSpeechUnderstander.stopUnderstanding();
        }
    }

    public void cancelVoiceSearch() {
        Logger.debug(TAG, "stop---cancelVoiceSearch");
        if (mSpeechUnderstander != null) {
            // Cancelling abandons the session, so no result for it reaches SemanticFunction.
            mSpeechUnderstander.cancel();
        }
    }


    /**
     * Implemented by the UI; the String flags name which loading view or image the call refers to.
     */
    public interface VoiceRecognizeListener {
        void onVoiceErrorStatus(SpeechError error);
        void onEndOfSpeech();
        void onVoiceStopLoading(String Flag);
        void onVoiceDialogImage(String Flag, int volume);
        /**
         * boxNumber receives the handled flag from MSG_SHOW_RESULT: 1 when an action ran, 0
         * otherwise.
         */
        void onResult(String result, int boxNumber);
        void onResultLists(List<String> storeList);
    }

    /**
     * 语义识别 语音动画显示
     */
    private SpeechUnderstanderListener mSpeechUnderstanderListener = new SpeechUnderstanderListener() {

        @Override
        public void onResult(UnderstanderResult result) {
            Logger.verbose(TAG, "SpeechUnderstanderListener:onResult");
            // Runs the routing directly in this callback; only the notifications to the UI go
            // through the handler.
            SemanticFunction(result);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

            Logger.verbose(TAG, "SpeechUnderstanderListener:" + eventType);
        }

        @Override
        public void onError(SpeechError error) {
            Logger.debug(TAG, "SpeechUnderstanderListener:" + "Voice RecognizerListener onError , " + error.getMessage());
            // Errors skip the handler: the listener gets the error and the stop-loading flag
            // directly, in that order.
            mVoiceRecognizeListener.onVoiceErrorStatus(error); // 交给上层去参照
            mVoiceRecognizeListener.onVoiceStopLoading(LOAGING_VOICE_SEARCH);
        }

        @Override
        public void onBeginOfSpeech() {
            Logger.verbose(TAG, "SpeechUnderstanderListener:" + "onBeginOfSpeech");
        }

        @Override
        public void onEndOfSpeech() {
            Logger.verbose(TAG, "SpeechUnderstanderListener:" + "onEndOfSpeech");
            mVoiceRecognizeListener.onEndOfSpeech();
        }

        @Override
        public void onVolumeChanged(int vlumevalue, byte[] data) {
            Logger.verbose(TAG, "SpeechUnderstanderListener:" + "onVolumeChanged");
            // Forwards each volume reading tagged with DIALOG_IMAGE_VOICE_SEARCH so the UI can
            // animate the voice dialog.
            mVoiceRecognizeListener.onVoiceDialogImage(DIALOG_IMAGE_VOICE_SEARCH, vlumevalue);
        }
    };

    /**
     * 初始化监听器。
     */
    private InitListener mSpeechUdrInitListener = new InitListener() {

        // Init callback for the understander; a failure code is shown as a toast with a localized
        // prefix.
        @Override
        public void onInit(int code) {
            Logger.debug(TAG, "speechUnderstanderListener init() code = " + code);
            if (code != ErrorCode.SUCCESS) {

                ToastEcmatic("" + mContext.getResources().getString(R.string.initialization_failed_with_error_code) + code);

            }
        }
    };


}
