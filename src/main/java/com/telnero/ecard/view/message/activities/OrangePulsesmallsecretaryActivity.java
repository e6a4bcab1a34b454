/*
 * Lists the assistant messages of one conversation and opens the detail screen for a tapped
 * message. initViews reads the conversation id and queries its messages through MessageManager,
 * and loadData then sets the layout and binds those messages to a SecretaryAdapter, so loadData
 * relies on the query having run. handleNetMessage reloads the list for one message code and
 * returns to the home screen for another. onPause marks the conversation as read.
 */
package com.telnero.ecard.view.message.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.BaseActivity;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.push.MessageManager;
import com.telnero.ecard.view.message.adapter.SecretaryAdapter;

import java.util.List;

/**
 * 橙脉小秘书
 */
public class OrangePulsesmallsecretaryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private final String TAG = "OrangeSmallSecActivity";
    /**
     * The activity itself, kept for building the detail intent.
     */
    private Context context;

    private SimpleTitleBar titleBar = null;

    private List<MessageBean> messages;

    private ListView listView;

    private SecretaryAdapter adapter;
    private MessageManager messageManager;
    private long conversationId = 0;

    private void initDispatcher() {

        // Initialize title
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrangePulsesmallsecretaryActivity.this.finish();
            }
        });
    }

    @Override
    protected void initViews(Bundle bundle) {
        context = this;
        // Defaults to 0 when the extra is missing, and 0 is then passed to the query unchanged.
        conversationId = getIntent().getLongExtra("key_data_conversation_id", 0L);
        Logger.debug(TAG, "initData DATA_CONVERSATION_ID : " + conversationId);

        messageManager = new MessageManager(this);
        messages = messageManager.queryMessages(conversationId, null, null);

        Logger.debug(TAG, "initData listData  : " + messages);
    }

    @Override
    public boolean handleNetMessage(Message msg) {
        switch (msg.what) {
            // The old list is cleared and handed to the adapter, then a fresh query is added, so
            // the adapter shows only the new results.
            case 268451874:
                messages.clear();
                adapter.setMessages(messages);
                messages = messageManager.queryMessages(conversationId, null, null);
                adapter.addMessages(messages);
                break;
            case 268451880:
                Logger.verbose(TAG, "handleUIMessage   UI_MSG_TYPE_COMMUNICATE_NO_HOMECARD");
                // For this code the screen goes to the home screen and finishes itself.
                AppUtil.startHome(this);
                finish();
            default:
                break;
        }
        // The base handler runs after every code, whether or not it was handled here.
        return super.handleNetMessage(msg);
    }

    @Override
    protected void loadData() {
        setContentView(R.layout.activity_orange_pulse_small_secretary);

        initDispatcher();

        listView = (ListView) findViewById(R.id.orange_listview);

        adapter = new SecretaryAdapter(this, messages);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debug(TAG, "onItemClick position : " + position + " ,id : " + id);
        // The whole bean is passed as a serializable extra, its share URL is passed as the page
        // URL, and the shared flag is true so the detail screen shows its share button.
        MessageBean model = (MessageBean) adapter.getItem(position);
        Intent intent = new Intent(context, OrangePulsesmallseDetailActivity.class);
        Logger.debug(TAG, "onItemClick  sortModel.getContentId() : " + model);
        intent.putExtra("key_orange_pulse_id", model);
        intent.putExtra("key_orange_pulse_url", model.getShareUrl());
        intent.putExtra("key_orange_pulse_isshared", true);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("NF02");
        MobclickAgent.onPause(this);
        // 清空数据库中的未读
        if (null != messages && messages.size() > 0) {
            Logger.debug(TAG, "clean unread! ConversationId :" + messages.get(0).getConversationId());
            messageManager.updateReadState(messages.get(0).getConversationId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("NF02");
        MobclickAgent.onResume(this);
    }
}
