/*
 * Shows the user's conversation list and keeps it current. Each refresh request (from onResume,
 * local message 13 or the listed network message codes) stores the unread count, makes a new
 * queryToken and posts request 101 to messageController. onQueried accepts only the result whose
 * cookie is that current token, replaces conversationList in place and runs refreshRunnable on the
 * UI thread. refreshRunnable switches between the empty tips view and the list and enables the
 * title bar's mark-all-read text only while unreadCount is above zero. The right title button and
 * a leftward fling both post a closeMenu bus event. initViews must run before onResume and the
 * message handlers, because it creates messageController.
 */
package com.telnero.ecard.view.message.chat;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.slidelistview.OraSlideListView;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.account.QueryCallback;
import com.telnero.ecard.model.conversation.ConversationDao;
import com.telnero.ecard.model.event.BusEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.message.bean.ConversationBean;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.netservice.callback.ResultCallback;
import com.telnero.ecard.model.message.push.MessageManager;
import com.telnero.ecard.model.message.push.NotificationHelper;
import com.telnero.ecard.view.message.adapter.ConversationAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends BaseFragment implements OraSlideListView.OnRemoveListener,QueryCallback,ResultCallback {

    private static final String TAG = ChatFragment.class.getName();
    private List<ConversationBean> conversationList = new ArrayList<>();
    private MessageManager messageController;
    private ConversationDao messageSender;
    /**
     * Compared by identity. Each refresh makes a new object, so a query result whose cookie is an
     * older token is ignored in onQueried.
     */
    private Object queryToken = new Object();

    /**
     * Read from the arguments in initViews; stays -1 when no arguments were given.
     */
    private long conversationId = -1;
    private View rootView9;
    /**
     * The adapter is given conversationList itself, so changes to that list reach the adapter on
     * the next notifyDataSetChanged.
     */
    private ConversationAdapter adapter = null;
    private ListView listView = null;
    private View tipsView;

    /**
     * Replaced in createView by the platform touch slop; 50 applies only before the view is
     * created.
     */
    private int flingThreshold = 50;
    private GestureDetector gestureDetector;
    public SimpleTitleBar titleBar;
    private Runnable refreshRunnable;
    /**
     * Captured from messageController whenever a refresh is requested, so it can lag behind the
     * list until that refresh's query result arrives. It decides whether the mark-all-read text is
     * enabled.
     */
    private int unreadCount = 0;

    @Override
    public boolean handleLocalMessage(Message msg) {

        // Every case returns false. Case 10 expects msg.obj to be a ConversationBean, and case 11
        // only re-renders the current list without querying again.
        switch (msg.what) {
            case 10:
                // mark the given conversation as read
                if(msg.obj != null) {
                    messageController.updateReadState(((ConversationBean) msg.obj).getId());
                }
                break;
            case 11:
                // conversations loaded
                if (activity != null && refreshRunnable != null) {
                    activity.runOnUiThread(refreshRunnable);
                }
                break;
            case 12:
                // deletion failed
                showToast(R.string.delete_failure);
                break;
            case 13:
                // Same refresh sequence as onResume: a new token means only this request's result
                // is applied.
                unreadCount = messageController.getUnreadMessageCount();
                queryToken = new Object();
                //request refresh conversation list
                messageController.postMessage(101,queryToken,0,0);
                break;
        }

        return false;
    }

    @Override
    public boolean handleNetMessage(Message msg) {
        // All codes in the first group lead to a full re-query. The send codes instead re-read a
        // single conversation and patch it into the current list.
        switch (msg.what) {
            // conversation data changed on the server side
            case 268435457:
            case 268435460:
            case 268435475:
            case 268435481:
            case 268451841:
            case 268451874:
            case 268451875:
            case 268451879:
                unreadCount = messageController.getUnreadMessageCount();
                queryToken = new Object();
                //此刻有需要求更新
                messageController.postMessage(101,queryToken,0,0);
                break;

            // a message was sent or failed to send
            case 268435489:
            case 268435490:
                // The conversation is looked up by the message's receiver and conversation type,
                // so msg.obj must be a MessageBean.
                MessageBean messageModel = (MessageBean) msg.obj;
                ConversationDao cmDao = new ConversationDao(activity,null);
                Logger.error(TAG,"UI_MSG_TYPE_FOR_SEND_MESSAGE messageModel:" + messageModel);
                Logger.error(TAG,"UI_MSG_TYPE_FOR_SEND_MESSAGE messageModel.getReceiver():" + messageModel.getReceiver());
                ConversationBean ccm = cmDao.getConversationByIdentityAndType(messageModel.getReceiver(), messageModel.getConversationType());

                Logger.error(TAG, "cm:" + ccm);

                updateConversation(ccm);
                break;

        }
        return false;
    }

    /**
     * Replaces only the first entry with the same id. If no entry matches, the list is left as is
     * but the view is still refreshed. A null bean or an empty list does nothing, not even a
     * refresh.
     */
    private void updateConversation(ConversationBean cmm) {

        if (cmm != null && conversationList != null && conversationList.size() != 0) {

            for (int i = 0; i < conversationList.size(); i++) {

                ConversationBean conversationModel = conversationList.get(i);
                if (conversationModel.getId() == cmm.getId()) {
                    conversationList.set(i, cmm);
                    break;
                }

            }

            if (activity != null && refreshRunnable != null) {
                activity.runOnUiThread(refreshRunnable);
            }

        }

        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing starts here and ends in onPause, so the two calls stay paired with the
        // visible period.
        MobclickAgent.onPageStart("NF01");
        unreadCount = messageController.getUnreadMessageCount();
        queryToken = new Object();
        //request refresh conversation list
        messageController.postMessage(101,queryToken,0,0);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Clears all shown notifications whenever the fragment becomes visible.
        NotificationHelper.cancelAll(activity);
    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPageEnd("NF01");
    }


    /**
     * Sets up the title bar. It must run before refreshRunnable first executes, since that
     * runnable uses titleBar without a null check.
     */
    private void onGroupClick() {

        titleBar = (SimpleTitleBar)rootView9.findViewById(R.id.title_bar);
        if (titleBar != null) {
            titleBar.setTitleText(R.string.ora_connection_message);
            titleBar.setRightImage1(R.drawable.simple_title_bar_right_back_select);
            titleBar.setRight1ClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //回到主界面
                    RxBus.getInstance().post(new BusEvent(1000L,"closeMenu"));
                }
            });

            // The left text is shown here, but it only becomes clickable once refreshRunnable
            // finds unread conversations.
            titleBar.setLeftText(R.string.ora_connection_message_set_read);
            titleBar.showLeftLayout();
            titleBar.showLeftText();
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView9 = inflater.inflate(R.layout.chat_list, container, false);
        tipsView = rootView9.findViewById(R.id.tips);
        listView = (ListView) rootView9.findViewById(R.id.chat_list);
        adapter = new ConversationAdapter(activity, conversationList);
        listView.setAdapter(adapter);
        // Built after the views are found because it touches them. Callers post it through
        // runOnUiThread, since query results may arrive off the main thread.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (conversationList.size() == 0) {
                    tipsView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    // With an empty list the mark-read text is greyed out and its listener
                    // removed.
                    titleBar.setLeftTextColor(getResources().getColor(R.color.public_40));
                    titleBar.setLeftClickListener(null);
                } else {
                    tipsView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    adapter.setMessages(conversationList);
                    adapter.notifyDataSetChanged();
                    titleBar.showLeftLayout();

                    if(unreadCount> 0) {
                        //设置左边按钮可用
                        titleBar.setLeftTextColor(getResources().getColor(R.color.public_100));
                        // A new listener is installed on every refresh that has unread
                        // conversations. It replaces the earlier one rather than adding a second.
                        titleBar.setLeftClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(DimenUtil.isFastClick(v)) return ;
                                // The button is disabled right away, without waiting for the next
                                // query result to confirm the new state.
                                messageSender.markConversationsRead(conversationList);
                                unreadCount = 0;

                                //设置左边按钮不可用
                                titleBar.setLeftTextColor(getResources().getColor(R.color.public_40));
                                titleBar.setLeftClickListener(null);
                            }
                        });
                    } else {
                        //设置左边按钮不可用
                        titleBar.setLeftTextColor(getResources().getColor(R.color.public_40));
                        titleBar.setLeftClickListener(null);
                    }
                }
            }
        };
        onGroupClick();
        // Touch slop scales with screen density, so the fling distance is in pixels appropriate to
        // the device.
        flingThreshold = ViewConfiguration.get(activity).getScaledTouchSlop();
        gestureDetector = new GestureDetector(activity, gestureListener);
        // Touch events on the root view go to the gesture detector.
        rootView9.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        return rootView9;
    }

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture; without it the detector would never see the later
            // events and onFling would not fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handle = false;
            // Start minus end, so dx is positive when the finger moves left. Example: start x 300,
            // end x 200 gives dx 100; with a slop of 24 and a vertical movement under 100 the menu
            // closes.
            float dx = e1.getX() -  e2.getX();
            float dy = e1.getY() - e2.getY();
            Logger.debug(TAG, "Fling to left to close menu. fling distance = " + dx);
            if (dx > flingThreshold && Math.abs(dx) > Math.abs(dy)) {

                RxBus.getInstance().post(new BusEvent(1000L,"closeMenu"));
                handle = true;
            }
            return handle;
        }

    };

    @Override
    public void onQueried(int token, Object cookie, Object result) {
        // Object.equals here is identity, so only the query started with the current token updates
        // the list.
        if(cookie!=null && cookie.equals(queryToken)){
            Logger.error(TAG, "onQueryComplete ");
            conversationList.clear();
            // The result is expected to be a List of ConversationBean. conversationList is cleared
            // and refilled rather than reassigned, so the adapter keeps the same list.
            List<ConversationBean> conversationModelList = (List<ConversationBean>) result;
            Logger.debug(TAG, "onQueryComplete conversationModelList : " + conversationModelList);
            conversationList.addAll(conversationModelList);
            if (activity != null && refreshRunnable != null)
                activity.runOnUiThread(refreshRunnable);
        }
    }

    @Override
    public void onRemove(int which) {
    }

    @Override
    public void refresh() {
        // Finishes the hosting activity.
        activity.finish();
    }


    /**
     * Initialize view with given arguments.
     *
     * @param savedInstanceState saved instance state.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        String title = null;
        // Both values are optional; without arguments conversationId keeps -1 and no action bar
        // title is set.
        if(null!=arguments){
            conversationId = arguments.getLong("key_data_conversation_id");
            title = arguments.getString("key_data_title",null);
        }
        if(!TextUtils.isEmpty(title))
            setupActionBar(title);
        // Constructed with this fragment, which implements the callback interfaces used for query
        // results. messageSender is a separate DAO, used only for marking conversations read.
        messageController  = new MessageManager(activity,this);
        messageSender = new ConversationDao(activity,null);
    }


    @Override
    public void onResult(boolean isSccess, Object result) {

    }

    @Override
    public void onInserted(int token, Object cookie, Uri uri) {

    }

    @Override
    public void onUpdated(int token, Object cookie, int result) {

    }

    @Override
    public void onDeleted(int token, Object cookie, int result) {

    }
}
