/*
 * Shows the stored messages of one conversation as an expandable list with every group expanded,
 * and lets the user delete them one by one. initViews reads the conversation id and read flag from
 * the intent, creates the data helpers and posts local message 0. Handling that message shows a
 * loading dialog and starts LoadConversationTask, which queries the messages off the UI thread and
 * parses a card list from each message's third-party string. Its onPostExecute builds the adapter
 * on the first load and refills it on later loads, so it relies on loadData having already found
 * listView. On destroy, a conversation opened as unread is marked read and a message is dispatched
 * to refresh the conversation list.
 */
package com.telnero.ecard.view.message.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.base.BaseActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.slidelistview.OraSlideListView;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.conversation.ConversationDao;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.push.MessageManager;
import com.telnero.ecard.view.message.adapter.RepeatRemindAdapter;
import com.telnero.ecard.view.message.parser.CardListParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 名片重复点击提醒
 */

public class BusinessCardRepeatRemindActivity2 extends BaseActivity {
    private static final String TAG = "CardRepeatRemind";


    private SimpleTitleBar titleBar2 = null;
    private ExpandableListView listView = null;

    /**
     * Stays 0 when the intent carries no conversation id extra.
     */
    private long conversationId = 0;
    /**
     * 0 means the conversation was unread when opened, which makes onDestroy mark it read; the
     * default of 1 treats a missing extra as already read.
     */
    private int isRead = 1;

    private ConversationDao conversationManager;
    private MessageManager messageManager;
    /**
     * Null until the first load finishes; the delete listener and onResume both work on this same
     * list.
     */
    private List<MessageBean> messages;
    /**
     * The null check in onPostExecute uses this field to tell the first load from a reload.
     */
    private RepeatRemindAdapter adapter;
    private CardModel cardRepository = null;
    private Dialog loadingDialog;  //自定义加载提示弹框

    /**
     * Only logs the position of a removed slide row; it changes no data.
     */
    private OraSlideListView.OnRemoveListener removeListener = new OraSlideListView
            .OnRemoveListener() {
        @Override
        public void onRemove(int position) {
            Logger.info(TAG, "remove position : " + position);
        }
    };

    /**
     * The position is used as an index into messages, which holds the same rows in the same order
     * as the adapter.
     */
    private RepeatRemindAdapter.OnItemRemovedListener deleteListener = new RepeatRemindAdapter
            .OnItemRemovedListener() {
        @Override
        public void onItemRemoved(int position) {

            //按索引得到这条记录,并从本地数据库删除改行
            MessageBean target = messages.get(position);
            long conversationId = target.getConversationId();
            long messageId = target.getMessageId();
            // Deletes the row from the local store by its conversation and message ids before
            // touching the in-memory list.
            messageManager.deleteMessage(conversationId, messageId);

            // When this is the last message (size 1), the whole conversation record is deleted and
            // the screen closes instead of showing an empty list.
            if (messages.size() == 1) {
                conversationManager.deleteMessage(conversationId);
                finish();
            }

            //更新adapter
            messages.remove(position);
            adapter.updateData(messages);
            adapter.notifyDataSetChanged();

        }
    };

    /**
     * Keeps the dialog in a field so that onDestroy and the list's layout listener can dismiss it
     * later.
     */
    private void showLoading(String msg) {
        loadingDialog = LoadingDialogs.showLoading(BusinessCardRepeatRemindActivity2.this, msg);
    }

    /**
     * Hides both right-hand title bar slots and makes the left button close the screen.
     */
    private void initDispatcher() {
        titleBar2 = (SimpleTitleBar) findViewById(R.id.message_title_bar);
        titleBar2.hideRightLayout2();
        titleBar2.hideRightLayout1();
        titleBar2.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

        Intent intent = getIntent();
        conversationId = intent.getLongExtra("key_data_conversation_id", 0);
        isRead = intent.getIntExtra("key_data_is_read", 1);
        Logger.debug(TAG, "initData DATA_CONVERSATION_ID : " + conversationId);

        conversationManager = new ConversationDao(this, null);
        messageManager = new MessageManager(this);
        cardRepository = new CardModel(this);

        // Posting to the decor view queues local message 0 on the UI thread, so the loading dialog
        // and the load start only after this setup has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public boolean handleNetMessage(Message msg) {
        switch (msg.what) {
            case 268451874:
                new LoadConversationTask().execute();
                break;

            default:
                break;
        }
        return super.handleNetMessage(msg);
    }

    @Override
    public boolean handleLocalMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Case 0 is the message posted from initViews.
                showLoading(getResources().getString(R.string.settings_loading_h5));
                // Guarded because LoadingDialogs may not return a dialog.
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
                new LoadConversationTask().execute();
                break;

            default:
                break;
        }
        return super.handleLocalMessage(msg);
    }

    @Override
    protected void loadData() {
        setContentView(R.layout.activity_business_card_repeat_remind2);
        initDispatcher();
        listView = (ExpandableListView) findViewById(R.id.business_card_repeat_listview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here stops a dialog from outliving its activity window.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Only a conversation opened as unread (isRead 0) is marked read on exit.
        if (isRead == 0) {
            // 设置已读
            conversationManager.markMessageRead(conversationId, 1);

            // 更新会话列表
            Message msg = new Message();
            // Tells the dispatcher to refresh the conversation list, so the list reflects the new
            // read state.
            msg.what = 268451875;
            MessageDispatcher.getInstance().handleMessage(msg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("NF05");
        //与统计的页面对应起来
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("NF05");
        MobclickAgent.onResume(this);
        if (messages != null && messages.size() > 0) {
            for (int i = 0; i < messages.size(); i++) {
                MessageBean messageBean = messages.get(i);
                if (TextUtils.isEmpty(messageBean.getThirdpartyString()))
                    continue;
                messageBean.setCardList(CardListParser.parseCards(this, messageBean.getThirdpartyString()));
                messages.set(i, messageBean);
            }
            // Both may still be null if the screen resumes before the first load has finished.
            if (adapter != null && listView != null) {
                // Passing an empty list to updateData clears the adapter, and appendData then adds
                // back the current messages.
                List onData = new ArrayList<MessageBean>();
                adapter.updateData(onData);
                adapter.appendData(messages);
                adapter.notifyDataSetChanged();
                // The group count is read after notifyDataSetChanged, so every group of the
                // refreshed data gets expanded.
                int groupCount = listView.getExpandableListAdapter().getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                    listView.expandGroup(i);
                }
                //取消指示标签
                listView.setGroupIndicator(null);
            }
        }
    }


    //异步任务，加载聊天会话数据
    public class LoadConversationTask extends AsyncTask<String, Void, List<MessageBean>> {
        @Override
        protected List<MessageBean> doInBackground(String... params) {
            List<MessageBean> listData = messageManager.queryMessages(conversationId, null, null);
            Logger.debug(TAG, "doInBackground listData  : " + listData.toString());
            if (listData != null && listData.size() > 0) {
                for (int i = 0; i < listData.size(); i++) {
                    MessageBean messageBean = listData.get(i);
                    // Messages without a third-party string keep the card list they already had.
                    if (TextUtils.isEmpty(messageBean.getThirdpartyString())) {
                        continue;
                    }
                    messageBean.setCardList(CardListParser.parseCards(BusinessCardRepeatRemindActivity2.this, listData.get(i).getThirdpartyString()));
                    listData.set(i, messageBean);
                }
            }
            Logger.debug(TAG, "doInBackground listData  : " + listData.toString());
            return listData;
        }


        //数据加载成功后在UI线程中，显示数据ui
        @Override
        protected void onPostExecute(List<MessageBean> listData) {
            super.onPostExecute(listData);
            // First load: this result list becomes messages and the adapter's data, and the delete
            // listener is attached.
            if (adapter == null) {
                messages = listData;
                adapter = new RepeatRemindAdapter(BusinessCardRepeatRemindActivity2.this, listData);
                listView.setAdapter(adapter);
                adapter.setOnItemRemovedListener(deleteListener);
                adapter.notifyDataSetChanged();

                //布局完成后隐藏加载提示弹框
                listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                });

            } else {
                // Clearing the old list and passing it to updateData empties the adapter before
                // the new list is swapped in and appended.
                messages.clear();
                adapter.updateData(BusinessCardRepeatRemindActivity2.this.messages);
                messages = listData;
                adapter.appendData(BusinessCardRepeatRemindActivity2.this.messages);
                adapter.notifyDataSetChanged();
            }

            //显示listview中的内容，和分隔符,并删除指示tag,其实是展开所有group
            int groupCount = listView.getExpandableListAdapter().getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                listView.expandGroup(i);
            }
            listView.setGroupIndicator(null);
            Logger.debug(TAG, "onPostExecute listData  : " + messages);
        }
    }
}
