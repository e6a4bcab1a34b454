/*
 * Drives the message list: each ConversationBean becomes one row, either a system notice (types
 * 201, 301 and 16), bound by bindActions, or a session row (any other type), bound by bindMessage.
 * Both kinds share one holder whose two sub-layouts are shown one at a time. Row views carry their
 * list position in tags, and every click listener reads that tag back and re-fetches the bean at
 * click time, so a recycled or shifted row acts on whatever message now sits at that position.
 * User actions write through ConversationDao (read flag, isOk status, deletion) and then hand a
 * Message with one fixed what value to MessageDispatcher. Network actions for friend requests,
 * card exchanges and card replacement report their outcome by toast and store a status that the
 * next bind turns back into button text, opacity and listener.
 */
package com.telnero.ecard.view.message.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.ScreenUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.emoticon.EmoticonUtil;
import com.telnero.ecard.framework.view.slidelistview.SlideItemView;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.m7.imkfsdk.util.ImTextParser;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.model.conversation.ConversationDao;
import com.telnero.ecard.model.message.bean.ConversationBean;
import com.telnero.ecard.model.message.push.MessageManager;
import com.telnero.ecard.model.message.push.PushMessageHandler;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.cards.RelationMapActivity;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.cards.utils.RecommendErrorMessages;
import com.telnero.ecard.view.exchange.flow.GpsAlertHelper;
import com.telnero.ecard.view.message.activities.BusinessCardRepeatRemindActivity2;
import com.telnero.ecard.view.message.activities.NotCardDataActivity;
import com.telnero.ecard.view.message.activities.OrangePulsesmallsecretaryActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.telnero.ecard.view.wallets.activity.WalletActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息页面list adapter
 */
public class ConversationAdapter extends BaseAdapter {
    private static final String TAG = "ConversationAdapter1";
    private LayoutInflater inflater;
    /**
     * The caller's list, held by reference: the long-press delete in showItemMenu removes from it
     * directly, and setMessages replaces it. Listeners never keep their own copy of a bean; they
     * look it up here by tagged position when tapped, which is why each one first checks the
     * position against the current size.
     */
    private List<ConversationBean> messages;
    private Activity activity;
    /**
     * Used only by the long-press delete, and only for conversations of type 13, to remove every
     * message stored under that conversation id.
     */
    private MessageManager recordStore;
    /**
     * Conversation table access used for the read flag, the isOk status and row deletion by id or
     * by identity id; each write made through it in this adapter is followed by the refresh
     * dispatch.
     */
    private ConversationDao statusStore;
    /**
     * Created on the first long press and reused for all later ones; showItemMenu replaces its
     * content view each time it is shown.
     */
    private PopupWindow popupWindow;
    /**
     * Looked up only by openRemarkCard, for content type 71.
     */
    private RemarkModel cardStore;
    /**
     * Compared with a card's primary email so that content types 45, 79 and 84 refuse to add or
     * exchange with the user's own card.
     */
    private String currentUserId;

    /**
     * The stores are built once from the activity and live as long as the adapter. For
     * currentUserId, a non-empty value from BaseApplication.getCurrentPageName() takes priority;
     * only when it is empty does the logged-in account's user id take its place.
     */
    public ConversationAdapter(Activity activity, List<ConversationBean> messages) {
        this.activity = activity;
        this.messages = messages;
        this.recordStore = new MessageManager(this.activity);
        this.statusStore = new ConversationDao(this.activity, null);
        this.inflater = LayoutInflater.from(activity);
        this.cardStore = new RemarkModel(this.activity);
        if(!TextUtils.isEmpty(BaseApplication.getCurrentPageName())){
            currentUserId = BaseApplication.getCurrentPageName();
        }else {
            currentUserId = LoginModel.getAccountInfo(this.activity).getUserId();
        }
    }

    /**
     * Wraps the inflated row in a SlideItemView and gathers the views of both sub-layouts, system
     * notice and session, into one holder. getView then uses slideView, not the inflated view, as
     * the list row, so the holder must be read back from the wrapper's tag.
     */
    private ConversationHolder createViewHolder(View convertView){
        ConversationHolder holder = new ConversationHolder();
        holder.slideView = new SlideItemView(activity);
        holder.slideView.setContentView(convertView);
        // The wrapper's own view state is neither saved nor restored along with the window's
        // hierarchy.
        holder.slideView.setSaveEnabled(false);

        holder.systemItemView = convertView.findViewById(R.id.list_conversation_system);
        holder.contentText = (TextView) convertView.findViewById(R.id.tv_message_content);
        holder.timeText = (TextView) convertView.findViewById(R.id.tv_message_time);
        holder.titleText = (TextView) convertView.findViewById(R.id.tv_message_title);
        holder.unreadStatusText= (TextView) convertView.findViewById(R.id.list_conversation_system_unread_status);
        holder.detailsText = (TextView) convertView.findViewById(R.id.tv_message_details);
        holder.ignoreText = (TextView) convertView.findViewById(R.id.tv_message_ignore);
        holder.avatarImage = (ImageView) convertView.findViewById(R.id.tv_message_img);
        holder.friendListLayout = convertView.findViewById(R.id.message_friend_list_layout);
        holder.friendListGrid = (GridView)convertView.findViewById(R.id.message_friend_list_grid);
        holder.friendListScroll = (HorizontalScrollView)convertView.findViewById(R.id.message_friend_list_scroll);

        holder.otherItemView = convertView.findViewById(R.id.list_conversation_other);
        holder.unreadCountText = (TextView) convertView.findViewById(R.id.unread_count);
        holder.sessionTitleText = (TextView) convertView.findViewById(R.id.session_title);
        holder.sessionDetailsText = (TextView) convertView.findViewById(R.id.session_details);
        holder.sessionTimeText = (TextView) convertView.findViewById(R.id.session_time);
        holder.notDisturbImage = (ImageView) convertView.findViewById(R.id.session_not_disturb);
        holder.statusImage = (ImageView) convertView.findViewById(R.id.status);
        holder.userAvatarImage = (ImageView)convertView.findViewById(R.id.user_avatar);

        // The avatar starts hidden; bindActions makes it visible only for content types 21, 42,
        // 79, 84 and 88 and hides it for the others that it handles.
        holder.avatarImage.setVisibility(View.GONE);

        return holder;
    }

    /**
     * One holder per recycled row. Because a row can show a system notice on one bind and a
     * session on the next, the bind methods have to set every view state they rely on, or text,
     * visibility or listeners from the previous message stay on screen.
     */
    public class ConversationHolder{
        public SlideItemView slideView;
        /**
         * Slide-out delete view added in getView; it is hidden there and no code in this adapter
         * makes it visible.
         */
        public View deleteView;

        public View systemItemView;
        public TextView contentText;
        public TextView timeText;
        public TextView titleText;
        public TextView unreadStatusText;
        public TextView detailsText;
        public TextView ignoreText;
        public ImageView avatarImage;
        private View friendListLayout;
        private GridView friendListGrid;
        private HorizontalScrollView friendListScroll;

        View otherItemView;
        TextView unreadCountText;
        TextView sessionTitleText;
        TextView sessionDetailsText;
        TextView sessionTimeText;
        ImageView notDisturbImage;
        ImageView statusImage;
        ImageView userAvatarImage;
    }

    /**
     * Backs the avatar grid of a content-type-401 row. Entry i of names is loaded as an image, and
     * a tap on that image marks the owning message read and opens the card whose server id is
     * entry i of uuids, so the two lists are read index by index.
     */
    public class AvatarGridAdapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<String> names;
        private ArrayList<String> uuids;
        private ConversationBean message;

        public AvatarGridAdapter(Activity activity, ArrayList<String> names, ArrayList<String> uuids, ConversationBean message) {
            this.activity = activity;
            this.names = names;
            this.uuids = uuids;
            this.message = message;
        }

        @Override
        public int getCount() {
            // The caller trims both lists to at most four entries before building this adapter, so
            // a grid shows no more than four cells.
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return names.size();
        }

        @Override
        public View getView(int position,  View convertView, ViewGroup parent) {
            AvatarHolder holder;
            if (convertView == null) {
                holder = new AvatarHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.message_add_friend_gridview_item, null, false);
                holder.avatarImage= (ImageView) convertView.findViewById(R.id.iv);
                holder.nameText = (TextView) convertView.findViewById(R.id.message_friend_name);
                convertView.setTag(holder);
            } else {
                holder = (AvatarHolder) convertView.getTag();
            }
            Logger.error(TAG, "getView mGist = " + names.toString());
            String name = names.get(position);
            holder.nameText.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) DimenUtil.dpToPx(activity, 85), (int) DimenUtil.dpToPx(activity, 50));
            holder.avatarImage.setLayoutParams(params);
            // Final copy of the holder so the anonymous Glide target can reach the image view when
            // the bitmap arrives after getView has returned.
            final AvatarHolder capturedHolder = holder;
            Glide.with(activity)
                    .load(name)
                    .asBitmap()
                    .placeholder(R.drawable.ic_card_icon)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            Bitmap org = bitmap;
                            // A bitmap taller than it is wide is rotated by -90 degrees before
                            // display, so portrait images are shown in the landscape 85 by 50 dp
                            // slot.
                            if (bitmap.getHeight() > bitmap.getWidth()) {
                                //竖向图片旋转为横向显示
                                org = ImageUtil.rotateBitmap(-90, bitmap);
                            }
                            capturedHolder.avatarImage.setImageBitmap(org);
                        }
                    });


            // The uuid is looked up by the cell's position when tapped. markRead goes through the
            // outer adapter, so the owning conversation is marked read and the refresh is
            // dispatched before the card detail screen opens.
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uuid = uuids.get(position);
                    markRead(message);
                    CardNavigator.startCardDetailByServerId(activity, uuid, 2, -1);
                }
            });
            return convertView;
        }

        public class AvatarHolder {
            ImageView avatarImage;
            TextView nameText;
        }
    }

    /**
     * 绑定系统消息条目的内容和点击事件
     * @param holder 条目的holder
     * @param position 条目位置
     */
    private void bindActions(final ConversationHolder holder, final int position) {

        // bean is captured at bind time for the title, text, icons and the card-missing checks,
        // while the listeners below re-read the message by its position tag when tapped.
        final ConversationBean bean = messages.get(position);
        final String content = bean.getContent();
        final String date = bean.getDate();
        String title = bean.getTitle();
        // System notice rows cannot be slid sideways to reveal the delete view; they are deleted
        // through the long-press menu instead.
        holder.slideView.setScrollEnable(false);
        // Type 16 rows show a fixed title resource; every other notice shows the bean's own title.
        if(16 == bean.getType()) {
            holder.titleText.setText(R.string.code_business_card_repeat_remind);
        }else {
            holder.titleText.setText(title);
        }

        // Wired only to the ignore button of content-type-88 rows. After the fast-click filter it
        // checks the tagged position against the current size, because rows can be deleted after
        // binding, marks the message read, and for type 88 deletes the conversation row through
        // refreshMessage; any other content type is only marked read.
        final View.OnClickListener ignoreListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that DimenUtil.isFastClick reports as too close together are dropped, so
                // one button press cannot start two network requests.
                if(!DimenUtil.isFastClick(view)){
                    Logger.info(TAG, "messageIgnoreClick id : " + view.getId() + " , " + view.getTag());
                    if ( ((int)view.getTag()) < messages.size() ) {
                        final ConversationBean message = messages.get((int)view.getTag());
                        markRead(message);
                        int type = message.getContentType();
                        Logger.debug(TAG, "messageIgnoreClick: contentType : " + type);
                        switch (type) {
                            case 88:
                                Logger.debug(TAG, " messageIgnoreClick : ");
                                refreshMessage(message);
                                break;
                            default:
                                break;
                        }
                    }

                }
            }
        };

        // Handles the details button. It re-reads the message by tag, marks it read, runs the
        // action for its content type, and then logs an analytics event in a second switch; the
        // early returns below for a missing card, the user's own card or no network end the method
        // before that event.
        final View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DimenUtil.isFastClick(view)){
                    Logger.debug(TAG, "onClick id : " + view.getId() + " , " + view.getTag());
                    int pos = (int)view.getTag();
                    if ( pos < messages.size() ) {
                        final ConversationBean message = messages.get((int)view.getTag());
                        markRead(message);
                        int type = message.getContentType();
                        Logger.debug(TAG, "onClick: contentType : " + type);
                        switch (type) {
                            case 40: {
                                Logger.debug(TAG, "");
                                String uuid = message.getUuid();
                                openCardDetail(uuid);
                            }
                            break;
                            case 42: {
                                Logger.debug(TAG, "申请加好友 接受 onClick: ");
                                // Stops when the card is neither in the contact cache nor in the
                                // local database and CardUtils does not allow adding another card;
                                // the user is shown the contact-service dialog instead. This check
                                // uses the uuid of the bean bound to the row.
                                if (isCardMissing(bean.getUuid())) {
                                    CardUtils.showContactServiceDialog(activity);
                                    return;
                                }

                                if (NetworkUtils.isNetworkAvailable(activity)) {
                                    MyCardModel myCardStore = new MyCardModel(activity);
                                    // Accepting needs the user's own card; without one only a
                                    // toast is shown and no request is sent.
                                    if (myCardStore.hasMyCard()) {
                                        String accessTocken = TokenServiceManager.getAccessToken();
                                        Map<String, String> params = new HashMap<String, String>();
                                        Logger.debug(TAG, "js onClick tostring  : " + message.toString() );
                                        // messageid is always sent; touuid and fromuuid are added
                                        // only when non-empty, and status is fixed at 1 for
                                        // accepting.
                                        params.put("messageid", message.getIdentityId());
                                        if (!TextUtils.isEmpty(message.getUuid())) {
                                            params.put("touuid", message.getUuid());
                                        }
                                        if (!TextUtils.isEmpty(message.getFromUuid())) {
                                            params.put("fromuuid", message.getFromUuid());
                                        }
                                        params.put("status", "1");
                                        ApiEndpoints.requestFriendRequest(activity, accessTocken, params, new JsonHttpResponseHandler() {
                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                                String errorMessage = RecommendErrorMessages.getRecommendErrorMessage(activity, -1, 100);
                                                ToastUtils.showToast(activity, errorMessage);

                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                super.onSuccess(statusCode, headers, response);
                                                Logger.debug(TAG, "onSuccess response: " + response.toString());
                                                // Status stored for error replies: it stays 1 unless
                                                // errorcode 999032 sets 2. Example: an error with
                                                // statusCode 1 stores 1, which the type-42 bind
                                                // shows as message_accepted at 0.2 alpha with no
                                                // listener.
                                                int meesageStatus = 1;
                                                try {
                                                    if (response.has("head")) {
                                                        JSONObject head = response.getJSONObject("head");
                                                        if (head.has("status")) {
                                                            int code = head.getInt("status");
                                                            // Head status 0 means accepted: the card opens and
                                                            // the whole conversation row is deleted through
                                                            // refreshMessage instead of having its status
                                                            // updated.
                                                            if (code == 0) {
                                                                ToastUtils.showToast(activity, activity.getResources().getString(R.string.accept_friend_request_success));
                                                                CardNavigator.startCardDetailByServerId(activity, message.getUuid(), 2, -1);
                                                                refreshMessage(message);
                                                            } else {
                                                                // A status is written only when the head carries an
                                                                // error object; a non-zero status without one stores
                                                                // nothing. statusCode is looked for first, so
                                                                // errorcode is read only when statusCode is absent.
                                                                if (head.has("error")) {
                                                                    JSONObject error = head.getJSONObject("error");
                                                                    if (error.has("statusCode")) {
                                                                        int errorcode = error.getInt("statusCode");
                                                                        if (errorcode == 1) {
                                                                            ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_friend));
                                                                            holder.detailsText.setText(R.string.message_accepted);
                                                                        }
                                                                    } else if (error.has("errorcode")) {
                                                                        int errorcode = error.getInt("errorcode");
                                                                        // 999032 stores status 2, which the type-42 bind
                                                                        // renders as message_outdated because 2 falls into
                                                                        // its branch for isOk values other than 0 and 1.
                                                                        if (errorcode == 999032) {
                                                                            ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_outdated));
                                                                            holder.detailsText.setText(R.string.message_outdated);
                                                                            meesageStatus = 2;
                                                                        } else if (errorcode == 999005) {
                                                                            ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_dealwithed));
                                                                            holder.detailsText.setText(R.string.message_accepted);
                                                                        }
                                                                    }
                                                                    // Runs for every error object, including codes
                                                                    // matched by none of the branches above, so those
                                                                    // also store status 1 and disable the button.
                                                                    updateMessageStatus(message, meesageStatus);
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    // A malformed reply is only printed; nothing is
                                                    // stored and no toast is shown.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, true);
                                    } else {
                                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.add_new_card_message));
                                    }
                                } else {
                                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.err_no_network_wait));
                                }
                            }
                            break;
                            case 45:
                            case 79:
                            case 84:
                            {
                                Logger.debug(TAG, "");
                                if (isCardMissing(bean.getUuid())) {
                                    CardUtils.showContactServiceDialog(activity);
                                    return;
                                }
                                // Refuses when the cached card's primary email equals
                                // currentUserId, so the user cannot add their own card. A card
                                // absent from the cache skips this check and goes on to the
                                // request.
                                CardInfo ci = ContactCardsCache.getInstance().getCardByServerId(message.getUuid());
                                if(null!=ci
                                        && !TextUtils.isEmpty(ci.getPrimaryEmail())
                                        && ci.getPrimaryEmail().equals(currentUserId)) {
                                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.card_recommend_is_myself));
                                    return;
                                }

                                if (NetworkUtils.isNetworkAvailable(activity)) {
                                    String accessTocken = TokenServiceManager.getAccessToken();
                                    Map<String, String> params = new HashMap<String, String>();
                                    // Type 45 sends mobile, clientid, fromuuid and touuid, each
                                    // only when non-empty; types 79 and 84 send only vcardid,
                                    // taken from the message uuid.
                                    if(45 == type) {
                                        if (!TextUtils.isEmpty(message.getThirdPartyString())) {
                                            params.put("mobile", message.getThirdPartyString());
                                        }
                                        if (!TextUtils.isEmpty(message.getClientId())) {
                                            params.put("clientid", message.getClientId());
                                        }
                                        if (!TextUtils.isEmpty(message.getFromUuid())) {
                                            params.put("fromuuid", message.getFromUuid());
                                        }
                                        if (!TextUtils.isEmpty(message.getUuid())) {
                                            params.put("touuid", message.getUuid());
                                        }
                                    } else {
                                        if (!TextUtils.isEmpty(message.getUuid())) {
                                            params.put("vcardid", message.getUuid());
                                        }
                                    }
                                    // messageid is sent for all three types and is the one
                                    // parameter added without an emptiness check.
                                    params.put("messageid", message.getIdentityId());
                                    ApiEndpoints.requestFriend(activity, accessTocken, params, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                            super.onFailure(statusCode, headers, throwable, errorResponse);
                                            // Transport failures show the generic
                                            // RecommendErrorMessages text for -1 and 100 and store
                                            // nothing, so the button stays active.
                                            String errorMessage = RecommendErrorMessages.getRecommendErrorMessage(activity, -1, 100);
                                            ToastUtils.showToast(activity, errorMessage);
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            super.onSuccess(statusCode, headers, response);
                                            // Default 2 covers sendstatus 0: the request was sent
                                            // and the row is disabled, shown as message_exchanged
                                            // by the bind for 45, 79 and 84. sendstatus 1 stores 1
                                            // (message_added); any other value stores 0, which
                                            // makes the button active again on the next bind.
                                            int meesageStatus = 2;
                                            if (response != null) {
                                                Logger.error(TAG, "addFriend onSuccess " + response.toString());
                                                try {
                                                    if (response.has("head")) {
                                                        JSONObject obj = response.getJSONObject("head");
                                                        // getInt throws JSONException when status is absent;
                                                        // the catch below logs it and nothing is stored.
                                                        if (obj.getInt("status") == 0) {
                                                            if (response.has("body")) {
                                                                JSONObject body = response.getJSONObject("body");
                                                                if (body.has("sendstatus")) {
                                                                    int sendstatus = body.getInt("sendstatus");
                                                                    Logger.debug(TAG, "addFriend sendstatus = (" + sendstatus + ")");
                                                                    if (0 == sendstatus) {
                                                                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_send));
                                                                    } else if (1 == sendstatus) {
                                                                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_friend));
                                                                        meesageStatus = 1;
                                                                    } else {
                                                                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.card_recommend_is_myself));
                                                                        meesageStatus = 0;
                                                                    }
                                                                    updateMessageStatus(message, meesageStatus);
                                                                }
                                                            }
                                                        } else {
                                                            // For a non-zero head status, errorcode 999004
                                                            // stores 2 and shows message_card_lose; any other
                                                            // code shows the RecommendErrorMessages text for
                                                            // that code with flag 103 and stores nothing. A
                                                            // missing error object throws JSONException, which
                                                            // is caught below.
                                                            JSONObject errorobj = obj.getJSONObject("error");
                                                            Logger.debug(TAG, "addFriend errorcode = (" + errorobj.getInt("errorcode") + ")");
                                                            if (errorobj.getInt("errorcode") == 999004) {
                                                                ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_card_lose));
                                                                meesageStatus = 2;
                                                                updateMessageStatus(message, meesageStatus);
                                                            } else {
                                                                String errorMessage = RecommendErrorMessages.getRecommendErrorMessage(activity, errorobj.getInt("errorcode"), 103);
                                                                ToastUtils.showToast(activity, errorMessage);
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    Logger.debug(TAG, "addFriend e = (" + e + ")");
                                                }
                                            }
                                        }
                                    }, true);
                                } else {
                                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.err_no_network_wait));
                                }
                            }
                            break;
                            case 71:
                                // Opens the card attached to the remark, or shows a prompt when
                                // the remark no longer exists.
                                openRemarkCard(message);
                                MobclickAgent.onEvent(activity, "");
                                break;
                            case 75:
                                Logger.debug(TAG, "");
                                Intent intent = new Intent(activity, BusinessCardRepeatRemindActivity2.class);
                                // markRead has already run for this message, so the read flag
                                // passed in the extras is never 0 at this point.
                                intent.putExtra("key_data_conversation_id", message.getId());
                                intent.putExtra("key_data_identity_id",message.getIdentityId());
                                intent.putExtra("key_data_is_read",message.getIsRead());
                                activity.startActivity(intent);
                                MobclickAgent.onEvent(activity, "");
                                break;
                            case 77:
                            case 78:
                                Logger.debug(TAG, "");
                                // Content types 77 and 78 both open the wallet screen; only 78
                                // gets an analytics event in the second switch.
                                Intent w = new Intent();
                                w.setClass(activity, WalletActivity.class);
                                activity.startActivity(w);
                                break;
                            case 88:
                                Logger.info(TAG, "");
                                // Card replacement needs the network; without it only a toast is
                                // shown.
                                if (!NetworkUtils.isNetworkAvailable(activity)) {
                                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.err_no_network_wait));
                                    return;
                                }
                                // Asks PushMessageHandler to apply the card replacement with flag
                                // 1 for this message. In this callback onResult shows only the
                                // failure toasts, with errorCode -2 getting the fail1 text, while
                                // onError shows the success dialog and stores status 1, which on
                                // the next bind dims both buttons and removes their listeners.
                                new PushMessageHandler(activity).updateCardFromFindNotice(1, message.getIdentityId(), message.getUuid(), message.getFromUuid(), new PushMessageHandler.FindCardCallback() {
                                    @Override
                                    public void onResult(int errorCode, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                                        if (errorCode == -2) {
                                            ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_replace_my_card_fail1));
                                        } else {
                                            ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_replace_my_card_fail));
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, JSONObject errorResponse) {
                                        showCheckDialog(R.string.message_replace_my_card_success, message.getFromUuid());
                                        updateMessageStatus(message, 1);
                                    }
                                });
                                break;
                            case 401: {
                                // Without GPS the user gets the GPS alert instead of the relation
                                // map; the analytics event is logged in either case.
                                if (!GpsAlertHelper.isGpsEnabled(activity)) {
                                    GpsAlertHelper.showGpsAlert(activity);
                                } else {
                                    Intent gotoRelationMap = new Intent(activity, RelationMapActivity.class);
                                    activity.startActivity(gotoRelationMap);
                                }
                                MobclickAgent.onEvent(activity, "");
                            }
                            break;
                            default:
                                break;
                        }
                        // Second pass for analytics only, for content types 40, 42, 45, 78, 79 and
                        // 84. It is reached only when the action above did not return early.
                        switch (type) {
                            case 40:
                                MobclickAgent.onEvent(activity, "");
                                break;
                            case 42:
                                MobclickAgent.onEvent(activity, "");
                                break;
                            case 45:
                                MobclickAgent.onEvent(activity, "");
                                break;
                            case 78:
                                MobclickAgent.onEvent(activity, "");
                                break;
                            case 79:
                                MobclickAgent.onEvent(activity, "");
                                break;
                            case 84:
                                MobclickAgent.onEvent(activity, "");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };

        // Tap on the whole notice row. It acts only for content types 40, 71, 75, 78 and 401 and
        // logs their events inline; any other type, such as 42 or 88, is only marked read, because
        // those actions live on the details and ignore buttons.
        final View.OnClickListener detailListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DimenUtil.isFastClick(view)){
                    if ( ((int)view.getTag()) < messages.size() ) {
                        final ConversationBean message = messages.get(((int)view.getTag()));
                        markRead(message);
                        int type = message.getContentType();

                        switch (type) {
                            case 40: {
                                Logger.debug(TAG, "");
                                String uuid = message.getUuid();
                                openCardDetail(uuid);
                                MobclickAgent.onEvent(activity, "");
                            }
                            break;
                            case 71:
                                openRemarkCard(message);
                                MobclickAgent.onEvent(activity, "");
                                break;
                            case 75:
                                Logger.debug(TAG, "");
                                Intent intent = new Intent(activity,BusinessCardRepeatRemindActivity2.class);
                                intent.putExtra("key_data_conversation_id",message.getId());
                                intent.putExtra("key_data_identity_id",message.getIdentityId());
                                intent.putExtra("key_data_is_read",message.getIsRead());
                                activity.startActivity(intent);
                                MobclickAgent.onEvent(activity, "");
                                break;
                            case 78:
                                Logger.debug(TAG, "");
                                Intent w = new Intent();
                                w.setClass(activity, WalletActivity.class);
                                activity.startActivity(w);
                                MobclickAgent.onEvent(activity, "");
                                break;
                            case 401: {
                                if (!GpsAlertHelper.isGpsEnabled(activity)) {
                                    GpsAlertHelper.showGpsAlert(activity);
                                } else {
                                    Intent gotoRelationMap = new Intent(activity, RelationMapActivity.class);
                                    activity.startActivity(gotoRelationMap);
                                }
                                MobclickAgent.onEvent(activity, "");
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }
            }
        };

        // Reads the position from the R.id.glide_uri tag, because the avatar's plain tag holds the
        // icon URL for the Glide check. Types 21, 42 and 84 open the card straight away; 79 and 88
        // go through openCardDetail, which first checks that the card exists locally.
        View.OnClickListener avatarListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!DimenUtil.isFastClick(view)){
                    if ( ((int) view.getTag(R.id.glide_uri)) < messages.size() ) {
                        final ConversationBean message = messages.get(((int) view.getTag(R.id.glide_uri)));
                        markRead(message);
                        int type = message.getContentType();

                        switch (type) {
                            case 21:
                            case 42:
                            case 84: {
                                Logger.debug(TAG, "");
                                String uuid = message.getUuid();
                                CardNavigator.startCardDetailByServerId(activity, uuid, 2, -1);
                            }
                            break;
                            case 79: {
                                Logger.debug(TAG, "");
                                String uuid = message.getUuid();
                                openCardDetail(uuid);
                            }
                            break;
                            case 88: {
                                Logger.debug(TAG, "");
                                String uuid = message.getUuid();
                                openCardDetail(uuid);
                            }
                            break;
                            default:
                                break;
                        }
                    }
                }
            }
        };

        // Returns true so the long press is consumed and the row's click listener does not fire as
        // well.
        holder.systemItemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // This local position shadows the parameter and comes from the tag getView sets
                // before binding, so it follows the row's current position.
                int position = (int) view.getTag();
                showItemMenu(view, position);
                MobclickAgent.onEvent(activity, "");
                return true;
            }
        });

        // Default wiring on every bind. The type switch below replaces the details listener with
        // null for finished requests, and because each rebind sets it again here, a recycled row
        // does not keep a null left by an earlier message.
        holder.detailsText.setOnClickListener(actionListener);
        holder.systemItemView.setOnClickListener(detailListener);
        holder.avatarImage.setOnClickListener(avatarListener);
        holder.contentText.setText(content);
        // Reset for recycled rows: only content type 401 shows the friend grid, and only type 88
        // shows the ignore button.
        holder.friendListLayout.setVisibility(View.GONE);
        holder.ignoreText.setVisibility(View.GONE);

        // A late icon load checks this tag, so it does not land on a row reused for another message.
        holder.avatarImage.setTag(bean.getIcon());
        //按系统消息的内容类型设置条目显示
        switch (bean.getContentType()) {
            case 21:
                holder.detailsText.setVisibility(View.GONE);
                holder.avatarImage.setVisibility(View.VISIBLE);
                // The unread marker follows isRead for each content type separately: 0 shows it,
                // and any other value hides it.
                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }

                holder.contentText.setText(bean.getContent());

                Glide.with(activity)
                        .load(bean.getIcon())
                        .asBitmap()
                        .placeholder(R.drawable.ic_card_icon)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                if (!bean.getIcon().equals(holder.avatarImage.getTag())) {
                                    return;
                                }
                                Bitmap org = bitmap;
                                if (bitmap.getHeight() > bitmap.getWidth()) {
                                    //竖向图片旋转为横向显示
                                    org = ImageUtil.rotateBitmap(-90, bitmap);
                                }
                                holder.avatarImage.setImageBitmap(org);
                            }
                        });

                break;
            case 40:
                holder.avatarImage.setVisibility(View.GONE);
                holder.detailsText.setVisibility(View.VISIBLE);
                holder.detailsText.setText(R.string.check_the_info);
                holder.detailsText.setAlpha(1f);
                holder.contentText.setText(bean.getContent());
                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }
                break;
            case 42:
                holder.detailsText.setVisibility(View.VISIBLE);
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.contentText.setText(bean.getContent());
                // isOk 0 leaves the accept button active; 1 shows accepted; any other value,
                // including the 2 stored for errorcode 999032, shows outdated. The last two dim
                // the button to 0.2 and remove its listener.
                if (bean.getIsOk() == 0) {
                    holder.detailsText.setText(R.string.message_accept);
                    holder.detailsText.setAlpha(1.0f);
                    holder.detailsText.setOnClickListener(actionListener);
                } else if (bean.getIsOk() == 1) {
                    holder.detailsText.setText(R.string.message_accepted);
                    holder.detailsText.setAlpha(0.2f);
                    holder.detailsText.setOnClickListener(null);
                } else {
                    holder.detailsText.setText(R.string.message_outdated);
                    holder.detailsText.setAlpha(0.2f);
                    holder.detailsText.setOnClickListener(null);
                }

                Glide.with(activity)
                        .load(bean.getIcon())
                        .asBitmap()
                        .placeholder(R.drawable.ic_card_icon)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                if (!bean.getIcon().equals(holder.avatarImage.getTag())) {
                                    return;
                                }
                                Bitmap org = bitmap;
                                if (bitmap.getHeight() > bitmap.getWidth()) {
                                    //竖向图片旋转为横向显示
                                    org = ImageUtil.rotateBitmap(-90, bitmap);
                                }
                                holder.avatarImage.setImageBitmap(org);
                            }
                        });


                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }
                break;
            case 45:
                holder.avatarImage.setVisibility(View.GONE);
                holder.detailsText.setVisibility(View.VISIBLE);
                holder.contentText.setText(bean.getContent());
                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }
                // isOk 0 offers the exchange action; 1 shows added, 2 shows exchanged, and any
                // other value shows expired, the last three dimmed and without a listener.
                if (bean.getIsOk() == 0) {
                    holder.detailsText.setText(R.string.to_business_card_exchange);
                    holder.detailsText.setAlpha(1.0f);
                    holder.detailsText.setOnClickListener(actionListener);
                } else if (bean.getIsOk() == 1) {
                    holder.detailsText.setText(R.string.message_added);
                    holder.detailsText.setAlpha(0.2f);
                    holder.detailsText.setOnClickListener(null);
                } else if (bean.getIsOk() == 2) {
                    holder.detailsText.setText(R.string.message_exchanged);
                    holder.detailsText.setAlpha(0.2f);
                    holder.detailsText.setOnClickListener(null);
                } else {
                    holder.detailsText.setText(R.string.message_expired2);
                    holder.detailsText.setAlpha(0.2f);
                    holder.detailsText.setOnClickListener(null);
                }
                break;
            case 79:
            case 84:
                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }

                holder.detailsText.setVisibility(View.VISIBLE);
                // Same four-way mapping as type 45 but with the add-friend text for 0. Example:
                // after sendstatus 1 the stored 1 shows message_added; after errorcode 999004 the
                // stored 2 shows message_exchanged.
                if (bean.getIsOk() == 0) {
                    holder.detailsText.setText(R.string.sns_contact_add_friend);
                    holder.detailsText.setAlpha(1.0f);
                    holder.detailsText.setOnClickListener(actionListener);
                } else if (bean.getIsOk() == 2) {
                    holder.detailsText.setText(R.string.message_exchanged);
                    holder.detailsText.setAlpha(0.2f);
                    holder.detailsText.setOnClickListener(null);
                } else if (bean.getIsOk() == 1) {
                    holder.detailsText.setText(R.string.message_added);
                    holder.detailsText.setAlpha(0.2f);
                    holder.detailsText.setOnClickListener(null);
                } else {
                    holder.detailsText.setText(R.string.message_expired2);
                    holder.detailsText.setAlpha(0.2f);
                    holder.detailsText.setOnClickListener(null);
                }
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.contentText.setText(bean.getContent());
                Glide.with(activity)
                        .load(bean.getIcon())
                        .asBitmap()
                        .placeholder(R.drawable.ic_card_icon)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                if (!bean.getIcon().equals(holder.avatarImage.getTag())) {
                                    return;
                                }
                                Bitmap org = bitmap;
                                if (bitmap.getHeight() > bitmap.getWidth()) {
                                    //竖向图片旋转为横向显示
                                    org = ImageUtil.rotateBitmap(-90, bitmap);
                                }
                                holder.avatarImage.setImageBitmap(org);
                            }
                        });

                break;
            case 86:
                holder.detailsText.setVisibility(View.GONE);
                holder.avatarImage.setVisibility(View.GONE);
                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }
                holder.contentText.setText(bean.getContent());
                break;
            case 87:
                holder.detailsText.setVisibility(View.GONE);
                holder.avatarImage.setVisibility(View.GONE);
                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }
                holder.contentText.setText(bean.getContent());
                break;
            case 88:
                holder.detailsText.setVisibility(View.VISIBLE);
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.ignoreText.setVisibility(View.VISIBLE);
                holder.contentText.setText(bean.getContent());

                // The ignore and isOk flags give four states; only ignore 0 with isOk 0 leaves
                // both buttons active. Every other pair of 0s and 1s dims both to 0.2 and removes
                // their listeners, and values outside 0 and 1 match no branch, so the buttons keep
                // their state from the previous bind.
                if (bean.getIsIgnore() == 0 && bean.getIsOk() == 0) {
                    holder.ignoreText.setText(R.string.message_ignore);
                    holder.ignoreText.setAlpha(1.0f);
                    holder.ignoreText.setOnClickListener(ignoreListener);
                    holder.detailsText.setText(R.string.message_replace);
                    holder.detailsText.setAlpha(1.0f);
                    holder.detailsText.setOnClickListener(actionListener);

                } else if (bean.getIsIgnore() == 1 && bean.getIsOk() == 0) {
                    holder.ignoreText.setText(R.string.message_ignored);
                    holder.ignoreText.setAlpha(0.2f);
                    holder.ignoreText.setOnClickListener(null);
                    holder.detailsText.setText(R.string.message_replace);
                    holder.detailsText.setAlpha(0.2f);
                    holder.detailsText.setOnClickListener(null);

                } else if (bean.getIsIgnore() == 0 && bean.getIsOk() == 1) {
                    holder.ignoreText.setText(R.string.message_ignore);
                    holder.ignoreText.setAlpha(0.2f);
                    holder.ignoreText.setOnClickListener(null);
                    holder.detailsText.setText(R.string.message_replace);
                    holder.detailsText.setAlpha(0.2f);
                    holder.detailsText.setOnClickListener(null);
                } else if (bean.getIsIgnore() == 1 && bean.getIsOk() == 1) {
                    holder.ignoreText.setText(R.string.message_ignored);
                    holder.ignoreText.setAlpha(0.2f);
                    holder.ignoreText.setOnClickListener(null);
                    holder.detailsText.setText(R.string.message_replace);
                    holder.detailsText.setAlpha(0.2f);
                    holder.detailsText.setOnClickListener(null);
                }

                Glide.with(activity)
                        .load(bean.getIcon())
                        .asBitmap()
                        .placeholder(R.drawable.ic_card_icon)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                if (!bean.getIcon().equals(holder.avatarImage.getTag())) {
                                    return;
                                }
                                Bitmap org = bitmap;
                                if (bitmap.getHeight() > bitmap.getWidth()) {
                                    //竖向图片旋转为横向显示
                                    org = ImageUtil.rotateBitmap(-90, bitmap);
                                }
                                holder.avatarImage.setImageBitmap(org);
                            }
                        });

                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }
                break;

            case 75:
                holder.avatarImage.setVisibility(View.GONE);
                holder.detailsText.setVisibility(View.VISIBLE);
                holder.detailsText.setText(R.string.check_the_details);
                holder.detailsText.setAlpha(1f);
                holder.contentText.setText(bean.getContent());

                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }
                break;
            case 78:
                holder.avatarImage.setVisibility(View.GONE);
                holder.detailsText.setVisibility(View.VISIBLE);
                holder.detailsText.setText(R.string.click_on_the_renewal);
                holder.contentText.setText(bean.getContent());
                holder.detailsText.setAlpha(1f);
                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }
                break;
            case 77:
                holder.avatarImage.setVisibility(View.GONE);
                holder.detailsText.setVisibility(View.VISIBLE);
                holder.detailsText.setText(R.string.click_to_increase);
                holder.detailsText.setAlpha(1f);
                holder.contentText.setText(bean.getContent());

                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }
                break;
            case 71://备注名片
                holder.detailsText.setVisibility(View.VISIBLE);
                holder.avatarImage.setVisibility(View.GONE);
                holder.contentText.setText(bean.getContent());
                holder.detailsText.setText(R.string.check_the_info);
                holder.detailsText.setAlpha(1f);
                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }
                break;
            case 401:
                holder.avatarImage.setVisibility(View.GONE);
                holder.detailsText.setVisibility(View.VISIBLE);
                holder.friendListLayout.setVisibility(View.VISIBLE);

                holder.contentText.setText(bean.getContent());
                holder.detailsText.setText(R.string.check_the_details);
                holder.detailsText.setAlpha(1f);

                // The icon string is split by commas into icons and the uuid string into uuidList,
                // index-aligned, and each list keeps at most four entries; for example a,b,c,d,e
                // keeps a, b, c and d.
                String[] uuids = bean.getIcon().split(",");
                String[] imgs = bean.getUuid().split(",");

                ArrayList<String> icons = new ArrayList<String>();
                ArrayList<String> uuidList = new ArrayList<String>();

                if (uuids != null) {
                    // The index is advanced inside the add call, and the loop breaks at the fifth
                    // entry.
                    for (int i = 0; i < uuids.length;) {
                        if (i < 4) {
                            icons.add(uuids[i++]);
                        } else {
                            break;
                        }
                    }
                }

                if (imgs != null) {
                    for (int i = 0; i < imgs.length;) {
                        if (i < 4) {
                            uuidList.add(imgs[i++]);
                        } else {
                            break;
                        }
                    }
                }

                Logger.error(TAG, "FriendListAdapter getView ");


                // The grid adapter is rebuilt only when the grid's tag holds a different identity
                // id, so rebinding the same message does not restart its avatar loads; the tag is
                // updated right after this block.
                String identityIdInTag = (String) holder.friendListGrid.getTag(R.id.glide_uri);
                if (TextUtils.isEmpty(identityIdInTag) || !identityIdInTag.equals(bean.getIdentityId())) {
                    AvatarGridAdapter adapter = new AvatarGridAdapter(activity, icons, uuidList, bean);
                    int count = adapter.getCount();

                    // Each cell takes 90 dp of width, less 5 dp overall. If dpToPx gives 180 and
                    // 10 px, four avatars make 4 * 180 - 10 = 710 px, with a fixed height of 50
                    // dp.
                    int width = (int) DimenUtil.dpToPx(activity, 90) * count - (int) DimenUtil.dpToPx(activity, 5);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            width,
                            (int) DimenUtil.dpToPx(activity, 50));

                    holder.friendListGrid.setLayoutParams(params);
                    holder.friendListGrid.setColumnWidth((int) DimenUtil.dpToPx(activity, 85));
                    // One column per avatar keeps the grid on a single row inside the horizontal
                    // scroll view.
                    holder.friendListGrid.setNumColumns(count);

                    holder.friendListGrid.setAdapter(adapter);
                } else {
                    Logger.debug(TAG, "the tag is not null or the image url has not changed");
                }

                //存储当前的identityID
                holder.friendListGrid.setTag(R.id.glide_uri, bean.getIdentityId());

                if (bean.getIsRead() == 0) {
                    holder.unreadStatusText.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadStatusText.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

        // The date must be a numeric string: Long.valueOf throws NumberFormatException for an
        // empty or non-numeric value, and unlike bindMessage there is no check before it.
        holder.timeText.setText(SnsUtils.formatTime(Long.valueOf(date), activity, 11));
        // Positions are tagged after the switch, and the listeners read them back when tapped to
        // look up the current message.
        holder.detailsText.setTag(position);
        holder.ignoreText.setTag(position);
        // Keyed tag, because the avatar's plain tag was set to the icon URL above for the
        // late-load check.
        holder.avatarImage.setTag(R.id.glide_uri, position);

    }

    /**
     * Non-cancelable dialog with a single button that closes it and opens the card given by
     * vcardID; it is shown after a card replacement is reported.
     */
    private void showCheckDialog(int msgRes, String vcardID){
        OraDialog.Builder builder = new OraDialog.Builder(activity);
        View view = View.inflate(activity, R.layout.ora_dialog_content_layout, null);
        TextView msg = (TextView) view.findViewById(R.id.dialog_message);
        msg.setText(msgRes);
        builder.setCustomView(view);
        builder.setPositiveButton(
                R.string.check_the_info,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.dismiss();
                        CardNavigator.startCardDetailByServerId(activity, vcardID, 2, -1);
                    }
                });
        // The dialog cannot be cancelled, so the positive button is the only way to close it.
        OraDialog dialog = builder.create(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Deletes the conversation row by its id, so a handled request disappears from the list
     * instead of staying as a dimmed entry.
     */
    private void refreshMessage(ConversationBean message) {
        statusStore.deleteMessage(message.getId());

        //发送消息，更新主界面消息列表
        Message newMessage = new Message();
        // Same what value as in updateMessageStatus, markRead and the menu delete; each is handed
        // straight to MessageDispatcher.handleMessage.
        newMessage.what = 268451875;
        MessageDispatcher.getInstance().handleMessage(newMessage);
    }

    /**
     * Stores the isOk status that the type switch in bindActions maps to button text: for friend
     * requests 1 shows accepted and 2 shows outdated; for exchanges 1 shows added, 2 shows
     * exchanged and 0 makes the button active again.
     */
    private void updateMessageStatus(ConversationBean message, int status) {

        statusStore.updateIsOk(message.getId(), status);

        Message newMessage = new Message();
        newMessage.what = 268451875;
        MessageDispatcher.getInstance().handleMessage(newMessage);

    }

    /**
     * Opens the card detail only when the card can be found: first by local id, where a value of 0
     * or below counts as not found, then by a server-id lookup; when both fail it opens
     * NotCardDataActivity instead.
     */
    private void openCardDetail(String uuid) {
        // 判断手机本地是否有对应名片
        long thisVcardId = new MyCardModel(activity).getIdByServerId(uuid);
        if (thisVcardId <= 0) {//本地无此名片
            if (new MyCardModel(activity).findCardByServerId(uuid) == null) {
                activity.startActivity(new Intent(activity, NotCardDataActivity.class));
            } else {
                CardNavigator.startCardDetailByServerId(activity, uuid, 2, -1);
            }
        } else {
            CardNavigator.startCardDetailByServerId(activity, uuid, 2, -1);
        }
    }

    /**
     * Opens the card attached to a remark. The vcard id from the stored remark replaces the
     * message's third-party string whenever a remark is found; with no remark, only the
     * deleted-remark prompt is shown.
     */
    private void openRemarkCard(ConversationBean message) {
        CardRemark card = cardStore.getRemarkByServerId(message.getUuid());
        if (card != null) {
            String cardId = message.getThirdPartyString();
            if (card != null) {
                cardId = card.getVcardId();
            }
            CardNavigator.startCardDetailByServerId(activity, cardId, 2, -1);
        } else {
            ToastUtils.showToast(activity, activity.getResources().getString(R.string.code_remark_deleted_prompt));
        }
    }

    /**
     * 名片在缓存和本地数据库中都不存在，且不允许添加名片时返回true
     *
     * @param remoteId 名片的服务端id
     * @return 是否缺少名片
     */
    private boolean isCardMissing(String remoteId) {
        // Looks in the contact cache first and in the local database only on a miss. It returns
        // true only when both miss and CardUtils forbids adding another card; a found card, or an
        // allowed add, gives false.
        boolean exists = false;
        List<String> vcardIds = new ArrayList<String>();
        vcardIds.add(remoteId);
        List<CardInfo> cardInfoList = ContactCardsCache.getInstance().getCardsByServerIds(vcardIds);
        if (cardInfoList != null && cardInfoList.size() > 0) {
            exists = true;
            CardInfo cardInfo = cardInfoList.get(0);
        } else {//如果缓存中没有，再从本地数据库查询
            CardModel mCardStore = new CardModel(activity);
            if (mCardStore.findCardByServerId(remoteId) != null) {
                exists = true;
            }
        }
        if (!exists) {
            if (!CardUtils.isAllowToAddCard(activity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes only when the message is still unread: it sets the in-memory flag to 1, stores it and
     * dispatches a refresh. Calling it on a message already read does nothing, so every listener
     * can call it before its action.
     */
    private void markRead(ConversationBean message){
        if(message.getIsRead() == 0) {
            message.setIsRead(1);
            statusStore.markMessageRead(message.getId(), 1);
            //发送消息，更新主界面消息列表
            Message newMessage = new Message();
            newMessage.what = 268451875;
            MessageDispatcher.getInstance().handleMessage(newMessage);
        }
    }

    /**
     * Shows a delete menu next to the long-pressed row and marks that message read first. The
     * popup is placed below, above or beside the row depending on where the row sits on screen.
     */
    public void showItemMenu(View anchor, int position) {

        Logger.debug(TAG, "showPopupWindow -- position: " + position);

        // One PopupWindow is kept for the adapter's lifetime; the settings below are applied again
        // on every call.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(activity);
        }
        final ConversationBean bean = messages.get(position);
        markRead(bean);
        final View view = activity.getLayoutInflater().inflate(R.layout.fragment_message_options, null);
        LinearLayout menuLayout = (LinearLayout) view.findViewById(R.id.menu_conversation);
        menuLayout.setBackgroundResource(R.drawable.message_item_delete);

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);//设置显示宽度
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background, together with focus and outside touch, lets a touch outside the
        // popup or the back key close it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setContentView(view);

        // Only the delete view is wired to this listener, so a tap dismisses the popup and removes
        // the bean it captured.
        final View.OnClickListener deleteListener = new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
                int i = v.getId();
                if (i == R.id.delete) {
                    // Removes from the caller's list by reference; this listener does not call
                    // notifyDataSetChanged itself.
                    messages.remove(bean);
                    switch (bean.getType()){
                        // Only type-13 conversations also have their stored messages deleted by
                        // conversation id; all types lose their conversation row below.
                        case 13:
                            recordStore.deleteAllMessages(bean.getId());
                            break;
                        default:
                            break;
                    }
                    // The conversation row is deleted by identity id, unlike refreshMessage, which
                    // deletes by row id.
                    statusStore.deleteByIdentity(bean.getIdentityId());

                    //发送消息，更新主界面消息列表
                    Message message = new Message();
                    message.what = 268451875;
                    MessageDispatcher.getInstance().handleMessage(message);
                }
            }
        };

        View deleteView = view.findViewById(R.id.delete);
        deleteView.setOnClickListener(deleteListener);

        // The content view is new on each call, so the entry animation is started on it every
        // time.
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.activity_snspopw_in));
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(
                metric);
        popupWindow.setClippingEnabled(true);
        int height = ScreenUtils.getScreenHeight(activity);
        Logger.debug(TAG, "" + location[0]);
        Logger.debug(TAG, "" + location[1]);
        anchor.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));

        float ivItemHeight = anchor.getHeight();
        float ivItemWidth = anchor.getWidth();
        Logger.debug(TAG, "ivItemHeight " + ivItemHeight);
        Logger.debug(TAG, "ivItemWidth " + ivItemWidth);
        Logger.debug(TAG, "metric.heightPixels " + metric.heightPixels);
        // A row whose top lies within 54 * density px of the screen top gets the menu below it,
        // with the top-arrow background. The cast truncates density first: at 2.75 the limit is 2
        // * 54 = 108 px.
        if (location[1] < (int) metric.density * 54) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) metric.density * 64,
                    (int) metric.density * 45);
            // The 10 px top margin is raw pixels, while the 64 by 45 size is scaled by the
            // truncated density.
            params.setMargins(0, 10, 0, 0);
            params.gravity = Gravity.CENTER;
            deleteView.setLayoutParams(params);
            menuLayout.setBackgroundResource(R.drawable.message_item_top_delete);
            // The x position is the row's left edge plus half the screen width, minus 40 *
            // density. Example: left 0, width 1080 px and density 3 give 0 + 540 - 120 = 420 px.
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + (metric.widthPixels / 2) - (int) metric.density * 40, location[1] + ((int) ivItemHeight - (int) metric.density * 5));
        } else if (height - location[1] < (int) (ivItemHeight / 2)) {
            menuLayout.setBackgroundResource(R.drawable.message_item_delete);
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + (metric.widthPixels / 2) - (int) metric.density * 40, location[1] - (int) metric.density * 15);
        } else {

            menuLayout.setBackgroundResource(R.drawable.message_item_delete);
            // The default places the menu around the row's middle: a row at y 600 px, 200 px tall,
            // at density 3 gives 600 + 100 - 135 = 565 px.
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + (metric.widthPixels / 2) - (int) metric.density * 40, location[1] + ((int) (ivItemHeight / 2) - (int) metric.density * 45));
        }

    }

    /**
     * 数据源发生变化，或者ListView Item需要刷新，调用该方法
     *
     * @param messages 新的消息列表
     */
    public void setMessages(List<ConversationBean> messages) {
        // Replaces the list reference and redraws; the old list is not touched.
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view can be set up before any data is supplied.
        return null != messages ? messages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null; this is the only bounds check here.
        return (null != messages && (position < messages.size())) ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever rows are removed or reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a row only when there is nothing to recycle. The bind methods then fill either
        // the system or the session part, depending on the conversation type.
        ConversationHolder holder;

        if (convertView == null) {
            View view = inflater.inflate(R.layout.conversation_list_item, null);
            holder = createViewHolder(view);

            // The slide wrapper becomes the row view and carries the holder in its tag; the holder
            // is read back from it on every reuse.
            convertView = holder.slideView;
            convertView.setTag(holder);

            View viewDel = inflater.inflate(R.layout.message_slide_list_view_message_item_delete, null);
            // The delete view is attached on the right with a dp_2 offset and then hidden right
            // away.
            holder.slideView.addRightView(viewDel, 0, 0, activity.getResources().getDimensionPixelOffset(R.dimen.dp_2), 0);
            holder.deleteView = viewDel.findViewById(R.id.slide_list_view_item_delete);
            holder.deleteView.setVisibility(View.GONE);

        } else {
            holder = (ConversationHolder) convertView.getTag();
        }

        // Both sub-layouts are tagged before binding, because the bind methods' click and
        // long-press listeners read their position from these tags.
        holder.otherItemView.setTag(position);
        holder.systemItemView.setTag(position);

        final ConversationBean bean = messages.get(position);
        // Types 201, 301 and 16 are system notices; any other type, such as 11 or 13, is bound as
        // a session row.
        if (201 == bean.getType() || 301 == bean.getType() || 16 == bean.getType()) {
            holder.systemItemView.setVisibility(View.VISIBLE);
            holder.otherItemView.setVisibility(View.GONE);
            bindActions(holder, position);
        } else {
            holder.systemItemView.setVisibility(View.GONE);
            holder.otherItemView.setVisibility(View.VISIBLE);
            bindMessage(holder, bean);
        }
        return convertView;
    }

    /**
     * 绑定会话类消息条目的内容和点击事件
     *
     * @param holder 条目的holder
     * @param bean 会话消息
     */
    private void bindMessage(final ConversationHolder holder, final ConversationBean bean) {

        // Fills the session part of the row: title and avatar for types 11 and 13, a preview
        // chosen by content type, the time, the unread marker, and listeners that open the chat or
        // secretary screens.
        Logger.debug(TAG, "showContent info : " + bean.getType() + " , title : " + bean.getTitle() + " ,content : " + bean.getContent());

        // Only types 11 and 13 set a title and avatar here; any other session type keeps what the
        // recycled row last showed.
        if (bean.getType() == 11) {
            Logger.debug(TAG, "showContent kf 内容");
            holder.sessionTitleText.setText(R.string.message_online_service);
            holder.userAvatarImage.setImageResource(R.drawable.nf_icon_customer_service_disabled);

        } else if (bean.getType() == 13) {
            holder.sessionTitleText.setText(R.string.code_orangepulse);
            holder.userAvatarImage.setImageResource(R.drawable.nf_icon_secretary_disabled);
        }

        // Fallback preview for content types that are not mapped below.
        String content = activity.getString(R.string.content_unknown);

        Logger.debug(TAG, "showContent info.getContentType() : " + bean.getContentType());
        //根据不同的消息类型，封装不同的提示内容
        switch (bean.getContentType()) {
            case 1:
                content = bean.getContent();
                break;
            case 2:
                content = activity.getString(R.string.content_photo);
                break;
            case 3:
                content = activity.getString(R.string.content_audio);
                break;
            case 4:
                content = activity.getString(R.string.content_video);
                break;
            case 63:
                content = bean.getContent();
                break;
            default:
                // For type 11, the message text is shown for any unmapped content type rather than
                // the unknown placeholder.
                if (11 ==  bean.getType()) {
                    content = bean.getContent();
                }

                break;
        }

        Logger.debug(TAG, "showContent content : " + content + " , info.getContentType() : " + bean.getContentType());

        // Content type 1 is drawn with emoticons scaled to dp_20 and 61 through ImTextParser.
        // Content type 61 has no case in the switch above, so outside type 11 the parser receives
        // the unknown placeholder text.
        if (bean.getContentType() == 1) {
            int size = activity.getResources().getDimensionPixelSize(R.dimen.dp_20);

            CharSequence span = EmoticonUtil.buildEmoticonTextScaled(activity, content,
                    "", size, size);

            holder.sessionDetailsText.setText(span);
            // The tag is cleared on every branch, so no value left on a recycled row stays
            // attached to the preview.
            holder.sessionDetailsText.setTag(null);
        } else if (bean.getContentType() == 61) {
            Logger.debug(TAG, "showContent content : " + content);
            SpannableString span = ImTextParser.getInstance().parseText(activity,
                    content, holder.sessionDetailsText);

            holder.sessionDetailsText.setText(span);
            holder.sessionDetailsText.setTag(null);
        } else {
            holder.sessionDetailsText.setText(content);
            holder.sessionDetailsText.setTag(null);
        }

        String date = "";

        // An empty date, or a value of 0 or below, leaves the time blank.
        if (!TextUtils.isEmpty(bean.getDate())) {
            long time = Long.valueOf(bean.getDate());
            if (time > 0) {
                date = SnsUtils.formatTime(time, activity, 11);
            }
        }

        holder.sessionTimeText.setText(date);

        //根据消息状态显示消息发送状态
        if (bean.getStatus() == 1) {
            holder.statusImage.setVisibility(View.GONE);
        } else if (bean.getStatus() == -1) {
            holder.statusImage.setVisibility(View.VISIBLE);
            holder.statusImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_news_no_network_remind));
        }

        // This runs after the status branches, so the status icon ends hidden for every status
        // value.
        holder.statusImage.setVisibility(View.GONE);

        // Only the marker's visibility follows the unread count; its text is not set here.
        if (bean.getUnreadCount() == 0) {
            holder.unreadCountText.setVisibility(View.GONE);
        } else {
            holder.unreadCountText.setVisibility(View.VISIBLE);
        }

        holder.otherItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fast-click filter and the size check come before the lookup, so a stale tag
                // after a delete does nothing.
                if ( !DimenUtil.isFastClick(view) && ((int) view.getTag() < messages.size()) ) {
                    ConversationBean info = messages.get(((int) view.getTag()));
                    markRead(info);
                    switch (info.getType()) {
                    case 11: {
                        Intent intent = new Intent(activity, ChatActivity.class);
                         // Type 11 opens ChatActivity with an empty PeerId; type 13 opens the
                         // secretary screen with the conversation id and identity id.
                         intent.putExtra("PeerId","");
                         activity.startActivity(intent);
                        break;
                    }
                        case 13: {
                        Logger.debug(TAG, "onItemClick 跳转到橙脉小秘书界面");
                        Intent intent = new Intent(activity, OrangePulsesmallsecretaryActivity.class);
                        intent.putExtra("key_data_conversation_id", info.getId());
                        intent.putExtra("key_data_identity_id", info.getIdentityId());
                        activity.startActivity(intent);
                    }
                    break;
                    default:
                        break;
                }
            }

        }

        });

        // Same long-press behaviour as system rows: the delete menu for this position, an
        // analytics event, and the press is consumed so no click follows.
        holder.otherItemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                int position = (int) view.getTag();
                showItemMenu(view, position);
                MobclickAgent.onEvent(activity, "");
                return true;
            }
        });
    }

}
