/*
 * A customer-service chat screen that mirrors the messages held by the IMChatManager SDK into
 * messageList for ChatAdapter, and sends typed text and recorded audio through IMChat. On startup,
 * onCreate either fetches peers (when BaseApplication.locationUpdated is already true) or asks for
 * phone-state permission and calls startKfService, which initializes the SDK on a worker thread.
 * On init success that path fetches peers, and beginSession2 then opens a session once
 * write-storage permission is held. Broadcast receivers turn SDK and connectivity events into
 * integer codes posted to MessageHandler, which applies the matching UI change. The static
 * locationUpdated flag decides everywhere whether a message is handed to the SDK or only built
 * locally for display.
 */
package com.telnero.ecard.m7.imkfsdk.chat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.moor.imkf.ChatListener;
import com.moor.imkf.GetPeersListener;
import com.moor.imkf.IMChat;
import com.moor.imkf.IMChatManager;
import com.moor.imkf.IMMessage;
import com.moor.imkf.InitListener;
import com.moor.imkf.OnConvertManualListener;
import com.moor.imkf.OnSessionBeginListener;
import com.moor.imkf.model.entity.FromToMessage;
import com.moor.imkf.model.entity.Peer;
import com.moor.imkf.mp3recorder.MP3Recorder;
import com.moor.imkf.utils.LogUtil;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.m7.imkfsdk.util.AppConstants;
import com.telnero.ecard.m7.imkfsdk.chat.adapter.ChatAdapter;
import com.telnero.ecard.m7.imkfsdk.chat.entity.ConversationInfo;
import com.telnero.ecard.m7.imkfsdk.recordbutton.AudioRecorderButton;
import com.telnero.ecard.m7.imkfsdk.view.ChatListView;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.message.push.MessageManager;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for clicks, pull-to-refresh, record-finish and stop-playing
 * callbacks; initViews and bindListeners register it with the record button, the list and each
 * button.
 */
public class ChatActivity extends BaseChatActivity implements View.OnClickListener, AudioRecorderButton.StopPlayingListener, AudioRecorderButton.RecordFinishListener, ChatListView.OnRefreshListener {

    @Override
    public void stopPlaying() {
        // chatAdapter is null after onDestroy, so the check keeps a late callback from the record
        // button from failing; otherwise any voice item playing in the list is stopped and its
        // rows redrawn.
        if (chatAdapter != null) {
            chatAdapter.stopVoicePlaying();
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps each SDK action string to a handler code. onCreate registers this receiver for exactly
     * the seven actions checked here, and every UI effect is applied later in
     * MessageHandler.handleMessage rather than in the receiver.
     */
    class ActionReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("ChatActivity", "onReceive action ： " + action);
            if ("action_robot".equals(action)) {
                // 机器人标示
                messageHandler.sendEmptyMessage(273);
            } else if ("action_online".equals(action)) {
                messageHandler.sendEmptyMessage(546);
            } else if ("action_offline".equals(action)) {
                messageHandler.sendEmptyMessage(819);
            } else if("action_investigate".equals(action)){
                // 显示评价按钮
                System.out.println("接收到了评价");
                messageHandler.sendEmptyMessage(1092);
            } else if("action_queuenum".equals(action)){
                System.out.println("接收到排队人数的广播");
                // A broadcast without the extra is dropped, so setQueueNumber only ever receives a
                // non-null string; the value is carried in Message.obj because an empty message
                // holds only its code.
                if(intent.getStringExtra("action_queuenum") != null){
                    String stringExtra = intent.getStringExtra("action_queuenum");
                    // sendEmptyMesssage(int what）只能传递整型，如果想传递对象或者其他类型的数据的时候，就需要使用Message obj，或者传递Bundle
                    Message message = Message.obtain();
                    message.what = 1365;
                    message.obj = stringExtra; // 传过来的参数是String
                    messageHandler.sendMessage(message);
                }
            } else if("action_cliam".equals(action)){
                messageHandler.sendEmptyMessage(1638);
            } else if("action_finish".equals(action)){
                messageHandler.sendEmptyMessage(1911);
            }
        }
    }

    /**
     * onCreate registers this receiver only when there is no network at startup. Each change to a
     * connected state retries startKfService, which returns at once if the SDK is already
     * initialized.
     */
    class NetStateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                Logger.error("NetStateChangeReceiver", "网络重新连接");
                // When this returns false, the start is left to onRequestPermissionsResult, which
                // calls startKfService on a grant under the same request code 100.
                if (PermissionUtils.requestPhoneStatePermission(ChatActivity.this,
                        100)) {
                    startKfService();
                }
            } else {
                Logger.error("NetStateChangeReceiver", "网络断开");
            }
        }
    }

    /**接收应用内部的广播事件，用于异步刷新UI操作*/
    class MessageReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast on the msgreceiver action registered in onCreate becomes code 1, which
            // reloads the list from the SDK.
            messageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Static, and it holds the activity only through a WeakReference, so messages still queued
     * after the activity is gone do not keep it alive; handleMessage returns early once the
     * reference has been cleared.
     */
    private static class MessageHandler extends Handler{

        private WeakReference<ChatActivity> activityRef;

        public MessageHandler(ChatActivity context){
            activityRef = new WeakReference<ChatActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ChatActivity chatActivity = activityRef.get();
            if (chatActivity == null) {
                return;
            }
            Logger.info("ChatActivity", "handleMessage msg.what : " + msg.what);
            // Codes 1 and 136 reload page 1 and code 2 loads an older page. Codes 273, 546 and 819
            // show, hide, or toast and hide convertButton; 1092 adds the investigate message; 1365
            // updates the queue count; 1638 hides both the queue bar and convertButton; 1911 opens
            // the end-of-session dialog.
            if (msg.what == 1) {
                // 刷新界面
                chatActivity.reloadMessages();
            } else if (msg.what == 2) {
                // 加载更多
                chatActivity.loadMoreMessages();
            } else if (msg.what == 273) {
                chatActivity.convertButton.setVisibility(View.VISIBLE);
            } else if (msg.what == 546) {
                chatActivity.convertButton.setVisibility(View.GONE);
            } else if (msg.what == 819) {
                ToastUtils.showToast(chatActivity, "当前客服不在线");
                chatActivity.convertButton.setVisibility(View.GONE);
            } else if(msg.what == 1092){
                chatActivity.sendInvestigateMessage();
            } else if(msg.what == 1365){
                chatActivity.setQueueNumber((String) msg.obj);
            } else if(msg.what == 1638){
                chatActivity.queueLayout.setVisibility(View.GONE);
                chatActivity.convertButton.setVisibility(View.GONE);
            } else if(msg.what == 1911) {
                chatActivity.showEndSessionDialog();
            }  else if(msg.what == 136) {
                chatActivity.reloadMessages();
            }
        }
    }

    /**
     * Shows the queue bar only for a positive count, for example "3" shows the bar with "3". Zero
     * or a negative value such as " 0 " hides the bar. A non-numeric string is logged and leaves
     * the bar as it was.
     */
    private void setQueueNumber(String queueNum){
        int number;
        try {
            number = Integer.parseInt(queueNum.trim());
        } catch (NumberFormatException e) {
            Logger.error("ChatActivity", "setQueueNumber invalid queue number");
            return;
        }
        if(number > 0){
            queueLayout.setVisibility(View.VISIBLE);
            // The untrimmed string is shown even though the trimmed one was parsed.
            queueText.setText(queueNum);
        }else{
            queueLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes a row for the online-service conversation into the local store. With text, content is
     * saved and the content type becomes "61". With empty text only the given type is stored as
     * content type, e.g. 1 becomes "1".
     */
    private void sendServiceMessage(String content, int type) {
        // The identity id and type are fixed, so every call writes its row under the same
        // online-service identity.
        ConversationInfo conversationInfo = new ConversationInfo();
        conversationInfo.setIdentityId("default_online_service_identity_id");
        conversationInfo.setType("11");
        if (TextUtils.isEmpty(content)) {
            conversationInfo.setContentType(type + "");
        } else {
            conversationInfo.setContent(content);
            conversationInfo.setContentType("61");
        }
        conversationInfo.setTitle(getResources().getString(R.string.settings_online_service));
        conversationInfo.setDate(System.currentTimeMillis());
        conversationInfo.setReadState(0);
        conversationInfo.setPriority(1);

        // messageManager is assigned in onCreate; this method only runs from the send-click and
        // record-finish paths, which are reached after onCreate.
        messageManager.insertConversation(conversationInfo);
    }

    private RelativeLayout editTextLayout;// 大的布局
    private LinearLayout pressToSpeakLayout;// 按住说话
    private InputMethodManager inputMethodManager;// 输入管理类
    private ImageView backButton;// 返回按钮
    private EditText inputEdit;// 输入框
    private Button sendButton;// 发送图标
    private LinearLayout sendLayout;// 发送按钮布局
    private Button voiceModeButton;// 语音模式按钮，只是个按钮
    private LinearLayout voiceModeLayout;// 语音模式布局，点击事件可以就是语音
    private Button keyboardModeButton;
    private LinearLayout keyboardModeLayout;
    private ChatListView chatListView;// 聊天列表
    private Button convertButton;
    private AudioRecorderButton recordButton;
    private ChatAdapter chatAdapter;
    /**
     * Holds the last page list returned by IMChatManager.getMessages; reloadMessages and
     * loadMoreMessages copy the allowed types from it into messageList in reverse of its order.
     */
    private List<FromToMessage> fromToMessages;
    /**
     * Cleared by onRefresh and set again only in loadMoreMessages, so a second pull cannot queue
     * another load while one is pending.
     */
    private Boolean canRefresh = true;// 是否允许刷新
    /**
     * Starts at 2 because reloadMessages always fetches page 1; each loadMoreMessages run that
     * reaches the SDK advances it by one.
     */
    private int pageIndex = 2;
    MessageReceiver receiver;
    ActionReceiver actionReceiver;
    NetStateReceiver netReceiver;
    private String peerId;
    /**
     * Set just before fetchPeers in oninitSuccess and consumed by the peers callback, so only the
     * fetch that follows SDK init begins a session. volatile makes the write visible across the
     * threads that run those callbacks.
     */
    private volatile boolean sessionPendingOnPeers = false;
    /**
     * The one list the ChatAdapter is built over; it is cleared and refilled but never reassigned,
     * so the adapter always sees the current contents after notifyDataSetChanged.
     */
    private List<FromToMessage> messageList = new ArrayList<>();
    private MessageHandler messageHandler = new MessageHandler(this);
    private MessageManager messageManager;
    LinearLayout queueLayout;
    TextView queueText;

    /**创建文本消息*/
    private FromToMessage createTextMessage(String content){
        FromToMessage msg = new FromToMessage();
        msg.message = content;
        msg.msgType = "0"; // 消息类型
        msg.userType = "0"; // 组别信息
        msg.when = System.currentTimeMillis();
        msg.sessionId = "sessionId"; // 随便写一个参数
        msg.tonotify = "tonotify"; // 随便写一个参数
        msg.type = "User"; // 随便写一个参数
        msg.sendState = "false";
        msg.from = "from"; // 随便写一个参数
        return msg;
    }

    /**创建语音消息*/
    public FromToMessage createAudioMessage(float duration, String filePath){
        FromToMessage msg = new FromToMessage();
        msg.msgType = "2";
        msg.userType = "0";
        msg.when = System.currentTimeMillis();
        msg.sessionId = "sessionId";
        msg.tonotify = "tonotify";
        msg.type = "User";
        msg.from = "from";
        msg.recordTime = duration;
        msg.voiceSecond = Math.round(duration) + "";
        msg.filePath = filePath;
        msg.sendState = "false";
        return msg;
    }

    public void resendMessage(FromToMessage msg){
        // Every callback, progress included, reloads page 1 from the SDK, so the row's send state
        // shown in the list follows the SDK's copy of the message.
        IMChat.getInstance().reSendMessage(msg, new ChatListener() {
            @Override
            public void onProgress() {
                Logger.error("ChatActivity", "resendMsg onProgress ");
                reloadMessages();
            }

            @Override
            public void onFailed() {
                // 消息发送失败
                Logger.error("ChatActivity", "resendMsg onFailed ");
                reloadMessages();
            }

            @Override
            public void onSuccess() {
                // 消息发送成功
                Logger.error("ChatActivity", "resendMsg onSuccess ");
                reloadMessages();
            }
        });
    }

    /**
     * Initializes the SDK only while locationUpdated is false; once oninitSuccess has set it,
     * later calls (from onCreate, reconnects or permission grants) do nothing.
     */
    public void startKfService(){
        // 打开Log
        LogUtil.isDebug = true;
        Logger.error("ChatActivity", "startKFService start ");
        if (!BaseApplication.locationUpdated) {
            new Thread() {
                @Override
                public void run() {
                    // The listener is set before init is called so the result is not missed;
                    // onDestroy sets it back to null so a later result no longer reaches this
                    // activity.
                    IMChatManager.getInstance().setOnInitListener(new InitListener() {
                        @Override
                        public void onInitFailed() {
                            BaseApplication.locationUpdated = false;
                            ToastUtils.showToast(ChatActivity.this, "客服初始化失败");
                            Logger.error("ChatActivity", "MobileApplication sdk初始化失败");
                        }

                        @Override
                        public void oninitSuccess() {
                            // The flag is set before reloadMessages and before the peers callback
                            // can run, because both act only when it is true.
                            BaseApplication.locationUpdated = true;
                            // The session begins once the peer lookup has returned.
                            sessionPendingOnPeers = true;
                            fetchPeers();

                            Logger.error("ChatActivity", "MobileApplication sdk 初始化成功");
                            reloadMessages();
                        }
                    });

                    MyCardModel myCardModel = new MyCardModel(ChatActivity.this);
                    CardInfo myinfo = myCardModel.getMyCard();

                    String name;
                    // An empty card name becomes "", otherwise it is trimmed; the email field gets
                    // the same treatment just below.
                    if (TextUtils.isEmpty(myinfo.getName())) {
                        name = "";
                    } else {
                        name = myinfo.getName().trim();
                    }

                    String phone;
                    if (TextUtils.isEmpty(myinfo.getPrimaryEmail())) {
                        phone = "";
                    } else {
                        phone = myinfo.getPrimaryEmail().trim();
                    }
                    String clientid = myinfo.getTitle();
                    String orgid = AppConstants.appKey;
                    Logger.error("ChatActivity", "myInfo name:" + name + " clientId:" + clientid + " mobile:" + phone
                            + " accessId:" + orgid);
                    // The display name is name + "(" + phone + ")": "Ann" and "123" give
                    // "Ann(123)", and empty fields give "()". The card title is passed as the
                    // client id.
                    IMChatManager.getInstance().init(getApplicationContext(), "action", orgid, name + "(" + phone + ")", clientid);
                }
            }.start();
            Logger.error("ChatActivity", "startKFService start ");
        }
    }

    /**
     * Rebuilds messageList from SDK page 1, keeping only msgType "0", "1" and "2" and reversing
     * the SDK order. For example, [A type 0, B type 5, C type 2] yields [C, A]. Nothing happens
     * until the SDK is initialized.
     */
    public void reloadMessages() {
        Logger.error("ChatActivity", "updateMessage isKFSDK: " + BaseApplication.locationUpdated);
        if (BaseApplication.locationUpdated) {
            messageList.clear();
            fromToMessages = IMChatManager.getInstance().getMessages(1);

            Logger.error("ChatActivity", "updateMessage fromToMessage : " + fromToMessages);

            for (int i = fromToMessages.size() - 1; i >= 0; i--) {
                if ("0".equals(fromToMessages.get(i).msgType) || "1".equals(fromToMessages.get(i).msgType) || "2".equals(fromToMessages.get(i).msgType)) {
                    if (!TextUtils.isEmpty(fromToMessages.get(i).message)) {
                        // Each '+' in message text is turned into a space on the SDK's objects:
                        // "see+you" becomes "see you".
                        fromToMessages.get(i).message = fromToMessages.get(i).message.replace('+', ' ');
                    }
                    messageList.add(fromToMessages.get(i));
                }
            }
            // Init can finish before onCreate builds the adapter, and onDestroy nulls it, so the
            // list is only redrawn when an adapter exists.
            if (chatAdapter != null) {
                chatAdapter.notifyDataSetChanged();
                chatListView.setSelection(fromToMessages.size() + 1);
            }
        }
    }

    /**
     * 下拉加载获取更多消息
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void loadMoreMessages() {
        Logger.error("ChatActivity", "JZMoreMessage isKFSDK: " + BaseApplication.locationUpdated);
        if (BaseApplication.locationUpdated) {
            fromToMessages = IMChatManager.getInstance().getMessages(pageIndex);
            messageList.clear();
            for (int i = fromToMessages.size() - 1; i >= 0; i--) {
                if ("0".equals(fromToMessages.get(i).msgType) || "1".equals(fromToMessages.get(i).msgType) || "2".equals(fromToMessages.get(i).msgType)) {
                    Logger.error("ChatActivity", "jzmoreMessage");
                    messageList.add(fromToMessages.get(i));
                }
            }
            chatAdapter.notifyDataSetChanged();
            // 判断是否还有更多消息可以刷新，每页15条
            if (IMChatManager.getInstance().isReachEndMessage(messageList.size())) {
                chatListView.setSelectionFromTop(fromToMessages.size() - (pageIndex - 1) * 15, selectionTopOffset);
            } else {
                chatListView.setSelectionFromTop(fromToMessages.size() - (pageIndex - 1) * 15 + 1, selectionTopOffset);
            }
            // Both branches close the refresh header and set canRefresh, so a later pull can run;
            // pageIndex only advances when the SDK was queried.
            chatListView.onRefreshComplete();
            canRefresh = true;
            pageIndex += 1;
        } else {
            chatListView.onRefreshComplete();
            canRefresh = true;
        }
    }

    /**
     * Must run after setContentView, since every view is looked up by id. The record button gets
     * this activity as both its finish listener and its stop-playing handler.
     */
    public void initViews() {
        recordButton = (AudioRecorderButton) findViewById(R.id.chat_press_to_speak);
        recordButton.setRecordFinishListener(this);
        recordButton.setChatItemPlayingHandler(this);
        // 显示网络提示
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, getResources().getString(R.string.ora_on_network));
        }

        inputMethodManager = (InputMethodManager) BaseApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard stays hidden when the screen opens; hideKeyboard compares against
        // SOFT_INPUT_STATE_HIDDEN, which differs from this value, so its check normally passes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        sendButton = (Button) this.findViewById(R.id.chat_send);
        sendLayout = (LinearLayout) findViewById(R.id.chat_send_layout);
        backButton = (ImageView) this.findViewById(R.id.chat_btn_back);
        pressToSpeakLayout = (LinearLayout) this.findViewById(R.id.chat_press_to_speak_layout);
        inputEdit = (EditText) this.findViewById(R.id.chat_input);
        editTextLayout = (RelativeLayout) this.findViewById(R.id.chat_edittext_layout);
        voiceModeButton = (Button) this.findViewById(R.id.chat_set_mode_voice);
        voiceModeLayout = (LinearLayout) this.findViewById(R.id.chat_set_mode_voice_layout);
        keyboardModeButton = (Button) this.findViewById(R.id.chat_set_mode_keyboard);
        keyboardModeLayout = (LinearLayout) this.findViewById(R.id.chat_set_mode_keyboard_layout);
        convertButton = (Button) findViewById(R.id.chat_btn_convert);

        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The send button and the voice-mode toggle swap by whether the box holds text:
                // typing the first character shows send, and deleting the last one brings back the
                // voice toggle.
                if (!TextUtils.isEmpty(charSequence)) {
                    sendButton.setVisibility(View.VISIBLE);
                    sendLayout.setVisibility(View.VISIBLE);
                    voiceModeButton.setVisibility(View.GONE);
                    voiceModeLayout.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.GONE);
                    sendLayout.setVisibility(View.GONE);
                    voiceModeButton.setVisibility(View.VISIBLE);
                    voiceModeLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        chatListView = (ChatListView) this.findViewById(R.id.chat_list);
        chatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles taps after the keyboard is hidden.
                hideKeyboard();
                return false;
            }
        });
        queueLayout = (LinearLayout) this.findViewById(R.id.chat_queue_ll);
        queueText = (TextView) findViewById(R.id.chat_queue_tv);
    }

    private void hideKeyboard() {
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            // Hiding needs the focused view's window token, so nothing is done when no view has
            // focus.
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Must run after initViews, because these fields are null until the views are found.
     */
    public void bindListeners() {
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        voiceModeButton.setOnClickListener(this);
        keyboardModeButton.setOnClickListener(this);
        chatListView.setOnRefreshListener(this);
        convertButton.setOnClickListener(this);
    }

    /**加载更多消息*/
    @Override
    public void onRefresh() {
        // The worker only sleeps 100 ms and posts code 2, so loadMoreMessages runs on the
        // handler's thread; canRefresh stays false until that load finishes.
        if (canRefresh) {
            canRefresh = false;
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(100);
                        Message message = new Message();
                        message.what = 2;
                        messageHandler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    public ChatAdapter getAdapter() {
        return chatAdapter;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_send:
                Logger.error("ChatActivity", "onClick BaseApplication.isKFSDK : " + BaseApplication.locationUpdated
                        + " ,network : " + NetworkUtils.isNetworkAvailable(this));
                String sendText;
                // Whitespace-only input trims to empty and ends in the empty-message toast, so
                // only non-blank text is sent.
                if (TextUtils.isEmpty(inputEdit.getText())) {
                    sendText = null;
                } else {
                    sendText = inputEdit.getText().toString().trim();
                }

                if (!TextUtils.isEmpty(sendText)) {
                    FromToMessage msg;
                    if (BaseApplication.locationUpdated) {
                        msg = IMMessage.createTxtMessage(sendText);
                    } else {
                        msg = createTextMessage(sendText);
                    }
                    // The message is added to messageList before sending, so it appears at once;
                    // when the SDK is ready, the send callbacks reload page 1 and replace the list
                    // with the SDK's copy.
                    messageList.add(msg);
                    if (chatAdapter == null) {
                        chatAdapter = new ChatAdapter(this, messageList);
                        chatListView.setAdapter(chatAdapter);
                    }
                    chatAdapter.notifyDataSetChanged();
                    chatListView.setSelection(messageList.size());
                    // Clearing the box also fires the TextWatcher, which swaps the send button
                    // back to the voice toggle.
                    inputEdit.setText("");
                    if (BaseApplication.locationUpdated) {
                        IMChat.getInstance().sendMessage(msg, new ChatListener() {
                            @Override
                            public void onProgress() {

                            }

                            @Override
                            public void onFailed() {
                                Logger.error("ChatActivity", "文本消息发送失败");
                                reloadMessages();
                            }

                            @Override
                            public void onSuccess() {
                                Logger.error("ChatActivity", "文本消息发送成功");
                                reloadMessages();
                            }
                        });
                        // The text is not empty here, so the stored row gets content type "61" and
                        // the type argument 1 is not used.
                        sendServiceMessage(sendText, 1);
                    }
                } else {
                    ToastUtils.showToast(this, getResources().getString(R.string.m7_empty_message));
                }

                break;
            case R.id.chat_btn_back:
                hideKeyboard();
                finish();
                break;
            case R.id.chat_btn_convert:
                // Only the onLine result changes anything: it hides convertButton and shows a
                // toast. The offLine callback does nothing.
                IMChatManager.getInstance().convertManual(new OnConvertManualListener() {
                    @Override
                    public void onLine() {
                        convertButton.setVisibility(View.GONE);
                        ToastUtils.showToast(ChatActivity.this, "转人工服务成功");
                    }

                    @Override
                    public void offLine() {
                    }
                });
                break;
            case R.id.chat_set_mode_voice:
                // On API 23 and above, recording needs a runtime grant. When the request returns
                // false, a grant reported under code 104 in onRequestPermissionsResult switches to
                // voice mode instead.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    if (PermissionUtils.requestRecordAudioPermission(this)) {
                        warmUpRecorder();
                        showVoiceInputMode();
                    }
                } else {
                    warmUpRecorder();
                    showVoiceInputMode();
                }


                break;
            case R.id.chat_set_mode_keyboard:
                editTextLayout.setVisibility(View.VISIBLE);
                keyboardModeButton.setVisibility(View.GONE);
                keyboardModeLayout.setVisibility(View.GONE);
                voiceModeButton.setVisibility(View.VISIBLE);
                voiceModeLayout.setVisibility(View.VISIBLE);
                inputEdit.requestFocus();
                pressToSpeakLayout.setVisibility(View.GONE);
                // Picks the send button or the voice toggle by whether the box already holds text,
                // matching the TextWatcher rule.
                if (TextUtils.isEmpty(inputEdit.getText())) {
                    sendButton.setVisibility(View.GONE);
                    sendLayout.setVisibility(View.GONE);
                    voiceModeButton.setVisibility(View.VISIBLE);
                    voiceModeLayout.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    sendLayout.setVisibility(View.VISIBLE);
                    voiceModeButton.setVisibility(View.GONE);
                    voiceModeLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void showVoiceInputMode() {
        // The keyboard is hidden before its layout is removed, while the input still has focus and
        // a window token.
        hideKeyboard();
        editTextLayout.setVisibility(View.GONE);// 隐藏软键盘的布局
        // 隐藏切换到语音的布局
        voiceModeButton.setVisibility(View.GONE);
        voiceModeLayout.setVisibility(View.GONE);
        // 显示切换到键盘的布局
        keyboardModeButton.setVisibility(View.VISIBLE);
        keyboardModeLayout.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        sendLayout.setVisibility(View.GONE);
        pressToSpeakLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 预热MP3Recorder：临时文件不存在时短暂录音，最多等待300毫秒
     */
    private void warmUpRecorder() {
        File tempFile;
        MP3Recorder recorder;
        tempFile = new File(getFilesDir(), "temp.mp3");
        recorder = new MP3Recorder(tempFile);
        // Runs only while temp.mp3 is absent from the app's files directory; once it exists, later
        // calls skip recording. stop is reached after the file gains bytes or after 300 ms,
        // whichever comes first.
        if (!tempFile.exists()) {
            try {
                recorder.start();
                long waitTime = System.currentTimeMillis();
                while (tempFile.length() <= 0 && (System.currentTimeMillis() - waitTime) < 300) {
                }
                recorder.stop();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kf_activity_chat);

        Logger.error("ChatActivity", "onCreate BaseApplication.isKFSDK : " + BaseApplication.locationUpdated +
                " netAvailable:" + NetworkUtils.isNetworkAvailable(this));

        // The connectivity receiver is registered only when the screen opens offline; onDestroy
        // unregisters it only in that case.
        if(!NetworkUtils.isNetworkAvailable(this)){
            netReceiver = new NetStateReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(netReceiver,  intentFilter);
        }

        MessageManager defaultManager = new MessageManager(this);
        // Makes sure the default online-service conversation row exists before any send path
        // writes rows for it.
        if (defaultManager.getDefaultIdentityId() == null) {
            Logger.error("ChatActivity", "插入数据库客服数据 id");
            defaultManager.addOnLineServiceConversation();
        }

        if (BaseApplication.locationUpdated) {
            // Here sessionPendingOnPeers is still false, so this fetch only updates peerId and
            // does not begin a session.
            fetchPeers();
        } else {
            if (PermissionUtils.requestPhoneStatePermission(this, 100)) {
                startKfService();
            }
        }

        // Both receivers are registered before the views exist; their codes pass through the
        // handler and are processed after onCreate returns.
        IntentFilter intentFilter = new IntentFilter("com.telnero.ecard.m7.imkfsdk.msgreceiver");
        receiver = new MessageReceiver();
        registerReceiver(receiver, intentFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_robot");//机器人
        filter.addAction("action_online");//上线
        filter.addAction("action_offline");//下线
        filter.addAction("action_cliam"); // 认领
        filter.addAction("action_investigate"); // 评价
        filter.addAction("action_queuenum"); // 排队
        filter.addAction("action_finish"); // 强制关闭
        actionReceiver = new ActionReceiver();
        registerReceiver(actionReceiver,filter); // 注册广播

        initViews();
        bindListeners();

        messageManager = new MessageManager(this);
        // Resets the unread count of the online-service conversation while the chat is open; the
        // returned status is only logged.
        long status = messageManager.resetOnlineServiceUnread();
        Logger.error("ChatActivity", "onCreate status : " + status);
        // The adapter is built over messageList here, so the send and record paths only create one
        // if onDestroy has cleared it.
        chatAdapter = new ChatAdapter(this, messageList);
        chatListView.setAdapter(chatAdapter);
        reloadMessages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The record button is released before its field is nulled; CoreService is then told about
        // the exit with key_event "exit_chat_activity".
        recordButton.release();
        Intent intent = new Intent(this, CoreService.class);
        intent.putExtra("key_event", "exit_chat_activity");
        startService(intent);
        recordButton = null;
        unregisterReceiver(receiver); // 注销监听事件
        unregisterReceiver(actionReceiver);
        if(netReceiver != null){
            unregisterReceiver(netReceiver);
        }
        chatAdapter = null;
        // Clearing the init listener stops a pending init result from calling back into this
        // destroyed activity.
        IMChatManager.getInstance().setOnInitListener(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running activity re-reads page 1 from the SDK.
        reloadMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The "NF04" page end pairs with the page start in onResume; any voice item still playing
        // is stopped when the screen leaves the foreground.
        MobclickAgent.onPageEnd("NF04");
        MobclickAgent.onPause(this);
        if (chatAdapter != null) {
            chatAdapter.stopVoicePlaying();
        }
        if (messageManager != null) {
            messageManager.getLatestConversationId();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 100 (phone state) retries startKfService, and code 104 switches to voice mode. Code
        // 4369 (write storage, requested in fetchPeers) begins a session with the stored peerId,
        // but only if the SDK is initialized; a denial of 4369 gets no message.
        if (requestCode == 100) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                startKfService();
            } else {
                ToastUtils.showToast(ChatActivity.this,
                        "权限已被禁止，将无法连接客服服务器");
            }
        } else if (requestCode == 104) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                showVoiceInputMode();
            } else {
                ToastUtils.showToast(ChatActivity.this,
                        "录音权限已被禁止");
            }
        } else if(requestCode == 4369) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                if (BaseApplication.locationUpdated) {
                    beginSession2(peerId);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("NF04");
        MobclickAgent.onResume(this);
    }


    /**
     * Stores the first peer's id, or "" when the list is empty. When the session flag is pending,
     * it clears the flag first so only one fetch begins a session. That session starts after the
     * SDK is initialized and write-storage permission is held.
     */
    private void fetchPeers() {
        IMChatManager.getInstance().getPeers(new GetPeersListener() {

            @Override
            public void onSuccess(List<Peer> peers) {
                Logger.error("ChatActivity", "getPeers onSuccess ");
                if (peers.size() > 1) {
                    peerId = peers.get(0).getId();
                } else if (peers.size() == 1) {
                    peerId = peers.get(0).getId();
                } else {
                    peerId = "";
                }
                if (sessionPendingOnPeers) {
                    sessionPendingOnPeers = false;
                    if (BaseApplication.locationUpdated) {
                        if (PermissionUtils.requestWriteStoragePermission(
                                ChatActivity.this, 4369)) {
                            beginSession2(peerId);
                        }
                    }
                }
            }

            @Override
            public void onFailed() {
                Logger.error("ChatActivity", " getPeers onFailed ");
            }
        });
    }

    private void beginSession2(String peerId) {
        // A successful start only logs whether the investigate option is on; a failed start hides
        // convertButton.
        IMChatManager.getInstance().beginSession(peerId, new OnSessionBeginListener() {
            @Override
            public void onSuccess() {
                if (IMChatManager.getInstance().isInvestigateOn()) {
                    Logger.error("ChatActivity", "onSuccess 显示评价按钮");
                } else {
                    Logger.error("ChatActivity", "onSuccess 不显示评价按钮");
                }
            }

            @Override
            public void onFailed() {
                convertButton.setVisibility(View.GONE);
            }
        });
    }

    /**发送评价消息,包括评价列表*/
    private void sendInvestigateMessage(){
        IMMessage.createInvestigateMessage((ArrayList) IMChatManager.getInstance().getInvestigate()); // 获得评价列表
        reloadMessages();
    }

    private void showEndSessionDialog() {
        // Not cancelable, so the user must pick one button. "Continue" re-fetches peers: several
        // open PeersDialogFragment with the list under "Peers" and type "chat", one starts a
        // session with that peer, none starts one with "". "Exit" clears locationUpdated, quits
        // the SDK and closes the screen, so the next startKfService initializes again.
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("客服结束了会话，你想要")
                .setPositiveButton("继续咨询", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        IMChatManager.getInstance().getPeers(new GetPeersListener() {
                            //多个客服，显示客服列表

                            @Override
                            public void onSuccess(List<Peer> peers) {

                                if (peers.size() > 1) {
                                    PeersDialogFragment peersDialogFragment = new PeersDialogFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("Peers", (Serializable) peers);
                                    bundle.putString("type", "chat");
                                    peersDialogFragment.setArguments(bundle);
                                    peersDialogFragment.show(getFragmentManager(), "");
                                } else if (peers.size() == 1) {
                                    beginSession2(peers.get(0).getId());
                                } else {
                                    beginSession2("");
                                }
                            }

                            @Override
                            public void onFailed() {

                            }
                        });
                    }
                })
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 手动退出
                        BaseApplication.locationUpdated = false;
                        IMChatManager.getInstance().quit();
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onRecordFinished(float audioTimeLength, String filePath) {
        // A result of 0 is PackageManager.PERMISSION_GRANTED; without the grant, the finished
        // recording is not added or sent.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission((Context) this, "android.permission.RECORD_AUDIO") == 0) {
            FromToMessage msg;
            if (BaseApplication.locationUpdated) {
                msg = IMMessage.createAudioMessage(audioTimeLength, filePath);
            } else {
                msg = createAudioMessage(audioTimeLength, filePath);
            }
            // As in the text path, the audio row is shown at once and replaced by the SDK's copy
            // when the send callbacks reload page 1.
            messageList.add(msg);
            if (chatAdapter == null) {
                chatAdapter = new ChatAdapter(this, messageList);
                chatListView.setAdapter(chatAdapter);
            }
            chatAdapter.notifyDataSetChanged();
            chatListView.setSelection(messageList.size());

            // 发送消息
            if (BaseApplication.locationUpdated) {
                IMChat.getInstance().sendMessage(msg, new ChatListener() {
                    @Override
                    public void onProgress() {
                    }

                    @Override
                    public void onFailed() {
                        // 消息发送失败
                        reloadMessages();
                    }

                    @Override
                    public void onSuccess() {
                        //消息发送成功
                        reloadMessages();
                    }
                });
                // The content is empty, so the stored row's content type is just the type
                // argument, "3".
                sendServiceMessage("", 3);
            }
        }
    }

}
