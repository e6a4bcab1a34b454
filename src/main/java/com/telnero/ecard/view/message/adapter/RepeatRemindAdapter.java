/*
 * Shows duplicate-card reminder messages as an expandable list: each group is one message, and its
 * children are the cards that message lists. cardLists and selectedIndices run parallel to
 * messageList by index, with selectedIndices holding each group's chosen card. Tapping a child row
 * records that card as the group's choice; the last child row of each group holds ignore and merge
 * buttons that send the group's server ids through PushMessageHandler. On success these flag the
 * message, drop its selectedIndices entry and hand the position to the OnItemRemovedListener,
 * which is called without a null check and so must be set first. Tapping an avatar opens the card,
 * or a placeholder screen, and marks the message read through MessageManager.
 */
package com.telnero.ecard.view.message.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.push.PushMessageHandler;
import com.telnero.ecard.model.message.push.MessageManager;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.model.message.netservice.callback.ResultCallback;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.message.activities.NotCardDataActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class RepeatRemindAdapter extends BaseExpandableListAdapter {
    private final String TAG = "RepeatRemindAdapter";
    /**
     * Holds the group row's views; it is stored as the row view's tag so a recycled row skips
     * findViewById.
     */
    class GroupViewHolder { // 父Holder，存储消息信息
        TextView nameText;
        TextView timeText;
        TextView unreadCount; // 未读数量
    }

    /**
     * Holds one card row's views; the ignore, merge, prompt and bottom-layout views are shown only
     * on a group's last child.
     */
    class ChildViewHolder { // 子Holder，存储用户信息
        CheckBox checkBox;
        ImageView avatarImage;
        TextView nameText;
        TextView positionText;
        TextView companyText;
        TextView ignoreText; // 忽略
        TextView mergeText; // 合重
        TextView promptText; // 底部提示文字
        View bottomLayout;
        View cardLine;
        View positionRightView;
    }

    private Activity activity;

    private List<MessageBean> messageList;

    /**
     * Entry i is the list that messageList entry i returned from getCardList, so group positions
     * index both lists alike.
     */
    private List<List<CardInfo>> cardLists;

    /**
     * Runs the ignore (syncVCards) and merge requests; each reports back through a ResultCallback
     * with a success flag.
     */
    private PushMessageHandler messageService;

    private int selectedChild = 0;  // 选中的孩子

    private int selectedGroup = 0;

    /**
     * One entry per group, in the same order as messageList. getChildView, getOtherNames and
     * getUnselectedCards read it by group position, so it must always have at least as many
     * entries as there are groups.
     */
    private List<Integer> selectedIndices;  // 记录每个group中选中的孩子的下标

    /**
     * Receives the group position after a successful ignore or merge, once that group's
     * selectedIndices entry has been removed.
     */
    public interface OnItemRemovedListener {
        void onItemRemoved(int position);
    }

    private OnItemRemovedListener itemRemovedListener;

    /**
     * Persists a message's read state when its card avatar is tapped.
     */
    private MessageManager statsRecorder;

    public void setOnItemRemovedListener(OnItemRemovedListener listener) {
        this.itemRemovedListener = listener;
    }

    /**
     * Keeps the given list itself, not a copy, so appendData later adds to the caller's list;
     * every group's choice starts at index 0, its first card.
     */
    public RepeatRemindAdapter(Activity activity, List<MessageBean> messageList) {
        this.activity = activity;
        this.messageList = messageList;
        cardLists = new ArrayList<>();
        selectedIndices = new ArrayList<>();
        for (MessageBean message : messageList) {
            cardLists.add(message.getCardList());
            selectedIndices.add(0);
        }
        messageService = new PushMessageHandler(activity);
        statsRecorder = new MessageManager(activity);
    }

    /**
     * Replaces the message list and rebuilds cardLists from it. selectedIndices keeps its entries,
     * so a choice survives the screen's reload, and a group beyond them starts at its first card.
     */
    public void updateData(List<MessageBean> messageList) {
        this.messageList = messageList;
        cardLists.clear();
        for (MessageBean message : this.messageList) {
            cardLists.add(message.getCardList());
        }
        while (selectedIndices.size() < this.messageList.size()) {
            selectedIndices.add(0);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds to the current messageList in place and grows cardLists and selectedIndices by one
     * entry per message, so all three stay aligned by index.
     */
    public void appendData(List<MessageBean> messageList) {
        this.messageList.addAll(messageList);
        for (MessageBean message : messageList) {
            this.cardLists.add(message.getCardList());
            this.selectedIndices.add(0);
        }
        notifyDataSetChanged();
    }

    /**
     * Joins each card's server id, not its name, using the separator string resource. A separator
     * goes before every id and deleteCharAt(0) then drops its first character; e.g. ids a and b
     * with "," give ",a,b" and then "a,b". An empty list returns null.
     */
    public String joinNames(List<CardInfo> cardInfos) {
        StringBuffer ids = new StringBuffer();
        String separator = activity.getResources().getString(R.string.group_name_separator);
        for (int i = 0; i < cardInfos.size(); i++) {
            CardInfo cardInfo = cardInfos.get(i);
            ids.append(separator).append(cardInfo.getServerId());
        }
        String names = null;
        if (ids.length() > 0) {
            ids.deleteCharAt(0);
            names = ids.toString();
        }
        return names;
    }

    /**
     * Same joining as joinNames, but it skips the group's selected card. For a group of three
     * cards with selection 1, only the ids of cards 0 and 2 are joined; a one-card group gives
     * null.
     */
    public String getOtherNames(int groupPosition) {
        StringBuffer ids = new StringBuffer();
        String separator = activity.getResources().getString(R.string.group_name_separator);
        List<CardInfo> cardInfos = cardLists.get(groupPosition);
        int selIndex = selectedIndices.get(groupPosition);
        for (int i = 0; i < cardInfos.size(); i++) {
            if (i != selIndex) {
                CardInfo cardInfo = cardInfos.get(i);
                ids.append(separator).append(cardInfo.getServerId());
            }
        }
        String names = null;
        if (ids.length() > 0) {
            ids.deleteCharAt(0);
            names = ids.toString();
        }
        return names;
    }

    /**
     * Returns the same cards that getOtherNames joins, as a new list, or null when the group has
     * no other card.
     */
    public List<CardInfo> getUnselectedCards(int groupPosition) {
        List<CardInfo> cardInfos = new ArrayList<>();
        List<CardInfo> group = cardLists.get(groupPosition);
        int selIndex = selectedIndices.get(groupPosition);
        for (int i = 0; i < group.size(); i++) {
            if (i != selIndex) {
                CardInfo card = group.get(i);
                cardInfos.add(card);
            }
        }
        return cardInfos.size() > 0 ? cardInfos : null;
    }

    /**
     * Never returns null: a position outside cardLists, or a null group list, yields a fresh empty
     * CardInfo.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        final CardInfo cardInfo;
        if (cardLists != null && cardLists.size() > groupPosition && cardLists.get(groupPosition) != null &&
                cardLists.get(groupPosition).size() > childPosition) {
            cardInfo = cardLists.get(groupPosition).get(childPosition);
        } else {
            cardInfo = new CardInfo();
        }
        return cardInfo;
    }

    /**
     * A child's id is just its position within its group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Binds one card row and, for a group's last card, the ignore/merge bar below it; the holder
     * is reused when the list passes a recycled view.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder childHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.activity_business_card_repeat_remind_item_item, null);

            childHolder = new ChildViewHolder();
            childHolder.checkBox = (CheckBox) convertView.findViewById(R.id.radiobtn); // 左边的选择框
            childHolder.avatarImage = (ImageView) convertView.findViewById(R.id.imageview); // 头像
            childHolder.nameText = (TextView) convertView.findViewById(R.id.name_textview); // 用户姓名
            childHolder.positionText = (TextView) convertView.findViewById(R.id.position_textview); // 职位
            childHolder.companyText = (TextView) convertView.findViewById(R.id.company_textview); // 公司
            childHolder.ignoreText = (TextView) convertView.findViewById(R.id.tv_message_ignore); // 忽略
            childHolder.mergeText = (TextView) convertView.findViewById(R.id.tv_message_repeat); // 合重
            childHolder.promptText = (TextView) convertView.findViewById(R.id.tv_message_prompt); // 底部文字提示
            childHolder.bottomLayout = convertView.findViewById(R.id.bottom_layout);
            childHolder.cardLine = convertView.findViewById(R.id.business_card_line);
            childHolder.positionRightView = convertView.findViewById(R.id.position_right_view);

            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildViewHolder) convertView.getTag();
        }

        // Unlike getChild, this indexes without a range check, so the positions the list view
        // passes must fall within cardLists and messageList.
        final CardInfo cardInfo = cardLists.get(groupPosition).get(childPosition);
        final MessageBean messageBean = messageList.get(groupPosition);

        // Records the tapped child as its group's choice; notifyDataSetChanged redraws every row
        // so the checkbox of the previously chosen card clears.
        View.OnClickListener childClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedChild = childPosition;
                selectedIndices.set(groupPosition, childPosition);
                notifyDataSetChanged();
            }
        };

        // When the group's first card is a friend, rows take no taps and show the unchecked
        // drawable, so the group keeps whatever selectedIndices holds (0 unless set earlier).
        // Otherwise the checkbox listener only logs; the check state shown comes from
        // selectedIndices below.
        if (cardLists.get(groupPosition).size() > 0 && cardLists.get(groupPosition).get(0).isFriend()) {
            convertView.setOnClickListener(null);
            childHolder.checkBox.setButtonDrawable(R.drawable.task_list_item_uncheck);
        } else {
            convertView.setOnClickListener(childClick);
            childHolder.checkBox.setButtonDrawable(R.drawable.task_list_item_checkbox);
            childHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Logger.error("=======", "onCheckedChanged isChecked  : " + isChecked);
                }
            });
            childHolder.checkBox.setButtonDrawable(R.drawable.task_list_item_checkbox);
        }

        boolean isSelected = false;

        // A row is checked exactly when it is its group's recorded choice; both true and false are
        // set because a recycled view keeps the previous row's state.
        if (selectedIndices.get(groupPosition) == childPosition) {
            isSelected = true;
        }

        if (isSelected) {
            childHolder.checkBox.setChecked(true);
        } else {
            childHolder.checkBox.setChecked(false);
        }

        // The first non-empty of last name, OCR name and OCR text becomes the model Glide loads.
        String logo = cardInfo.getLastName();
        if (TextUtils.isEmpty(logo)) {
            logo = cardInfo.getOcrName();
        }
        if (TextUtils.isEmpty(logo)) {
            logo = cardInfo.getOcrText();
        }
        if (!TextUtils.isEmpty(logo)) {
            final ChildViewHolder holderCopy = childHolder;
            // The card's server id is kept so the callback can compare it with the view's current
            // tag and drop a bitmap that arrives after the row was rebound to another card.
            final String boundKey = cardInfo.getServerId();
            // Tagged before the load, since an image in Glide's memory cache arrives at once.
            holderCopy.avatarImage.setTag(R.id.glide_uri, boundKey);
            Glide.with(activity).load(logo).asBitmap().placeholder(R.drawable.ic_card_icon).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    if (!TextUtils.equals(boundKey, (String) holderCopy.avatarImage.getTag(R.id.glide_uri))) {
                        return;
                    }
                    Bitmap rotatedBitmap = bitmap;
                    // A bitmap taller than it is wide is rotated by -90 degrees; e.g. 300 wide by
                    // 500 high becomes 500 wide by 300 high.
                    if (rotatedBitmap.getHeight() > rotatedBitmap.getWidth()) {
                        rotatedBitmap = ImageUtil.rotateBitmap(-90, rotatedBitmap);
                    }
                    holderCopy.avatarImage.setImageBitmap(rotatedBitmap);
                }
            });
        } else {
            // With nothing to load, the old bitmap is cleared and the default icon is set as
            // background, so a recycled row does not show the previous card's avatar.
            childHolder.avatarImage.setImageDrawable(null);
            childHolder.avatarImage.setBackgroundResource(R.drawable.ic_card_icon);
        }

        // Reads the server id from the clicked avatar's tag, set below, and looks up the card's
        // local row id to choose which screen to open.
        View.OnClickListener headerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DimenUtil.isFastClick(v)) {
                    String id = (String) v.getTag(R.id.glide_uri);

                    MyCardModel myCardModel = new MyCardModel(activity);
                    long cardDataRowId = myCardModel.getIdByServerId(id);
                    // No local row for this server id (getIdByServerId gives 0), so a placeholder
                    // screen opens instead of the card detail.
                    if (cardDataRowId <= 0) {
                        activity.startActivity(new Intent(activity, NotCardDataActivity.class));
                    } else {
                        CardNavigator.startCardDetailByServerId(activity, id, 2, 0);
                    }
                    // Marks the message read only the first time: the local flag is set,
                    // notifyDataSetChanged hides the group's unread badge, and statsRecorder saves
                    // the state by conversation and message id.
                    if (messageList.get(groupPosition).getRead() == 0) {
                        messageList.get(groupPosition).setRead(1);
                        notifyDataSetChanged();

                        statsRecorder.updateMessageReadState(messageList.get(groupPosition).getConversationId(), messageList.get(groupPosition).getMessageId());
                    }

                    // Records an analytics event for the avatar tap.
                    com.umeng.analytics.MobclickAgent.onEvent(activity, "NF0502");
                }
            }
        };

        String logoKey = cardInfo.getServerId();

        // The same tag written before the image load; the avatar click handler reads the server id
        // from it.
        childHolder.avatarImage.setTag(R.id.glide_uri, logoKey);
        childHolder.avatarImage.setOnClickListener(headerClickListener);
        childHolder.nameText.setText(cardInfo.getName()); // 姓名
        // Contacts get the friend icon to the right of the name; other rows clear it because the
        // view may be recycled.
        if (cardInfo.isFriend()) { // 联系人
            Drawable friendDrawable = activity.getResources().getDrawable(R.drawable.icon_friend);
            childHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, friendDrawable, null);
            childHolder.nameText.setCompoundDrawablePadding(10);
        } else {
            childHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // The view beside the job title shows only when a title exists.
        if (TextUtils.isEmpty(cardInfo.getJobTitle())) {
            childHolder.positionRightView.setVisibility(View.GONE);
        } else {
            childHolder.positionRightView.setVisibility(View.VISIBLE);
        }
        childHolder.positionText.setText(cardInfo.getJobTitle()); // 职位
        childHolder.companyText.setText(cardInfo.getCompany()); // 公司

        // Only the group's last child carries the action bar and prompt and hides the divider
        // line; in a three-card group that is child 2.
        if (childPosition == cardLists.get(groupPosition).size() - 1) {

            childHolder.ignoreText.setVisibility(View.VISIBLE);
            childHolder.mergeText.setVisibility(View.VISIBLE);

            childHolder.promptText.setVisibility(View.VISIBLE);
            childHolder.bottomLayout.setVisibility(View.VISIBLE);

            childHolder.cardLine.setVisibility(View.GONE);

            // Ignore sends the server ids of every card in the group, with the loading dialog
            // shown until the callback dismisses it.
            View.OnClickListener childIgnore = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug(TAG, " 忽略 onClick: ");
                    if (!DimenUtil.isFastClick(v)) {
                        final Dialog dialog = LoadingDialogs.showLoading(activity, "");
                        dialog.show();
                        List<CardInfo> cardInfos = cardLists.get(groupPosition);

                        String ids = joinNames(cardInfos);
                        messageService.syncVCards(ids, new ResultCallback() {
                            @Override
                            public void onResult(boolean success, Object result) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (success) {
                                    // messageBean and groupPosition were captured when this row
                                    // was bound. Removing the selectedIndices entry shifts later
                                    // groups' entries down by one, which keeps them aligned only
                                    // if the listener removes the same position from messageList.
                                    messageBean.setIgnored(1);
                                    messageBean.setRead(1); // 将消息标记为已读
                                    selectedIndices.remove(groupPosition);
                                    itemRemovedListener.onItemRemoved(groupPosition);
                                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_ignore_the_repeat_businesscard_success));
                                    notifyDataSetChanged();
                                } else {
                                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_ignore_the_repeat_businesscard_fail));
                                }
                            }
                        });

                        com.umeng.analytics.MobclickAgent.onEvent(activity, "NF0504");
                    }
                }
            };

            // Merge keeps the group's selected card, fetched through getChild, and passes the
            // other cards both as joined server ids and as a list; on success it clears state as
            // ignore does.
            View.OnClickListener childMerge = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Logger.debug(TAG, " 合并 onClick: ");
                    if (!DimenUtil.isFastClick(v)) {
                        final Dialog dialog = LoadingDialogs.showLoading(activity, "");
                        dialog.show();
                        CardInfo info = (CardInfo) getChild(groupPosition, selectedIndices.get(groupPosition));
                        String toDelete = getOtherNames(groupPosition);

                        messageService.mergeBusinessCards(info, toDelete, getUnselectedCards(groupPosition), new ResultCallback() {
                            @Override
                            public void onResult(boolean success, Object result) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (success) {
                                    messageBean.setMerged(1);
                                    messageBean.setRead(1); // 将消息标记为已读
                                    selectedIndices.remove(groupPosition);
                                    itemRemovedListener.onItemRemoved(groupPosition);
                                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_card_to_heavy_success));
                                    notifyDataSetChanged();
                                } else {
                                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.message_card_to_heavy_fail));
                                }
                            }
                        });
                        com.umeng.analytics.MobclickAgent.onEvent(activity, "NF0505");
                    }
                }
            };

            // An ignored or merged message shows both buttons dimmed to 0.2 alpha with no click
            // handler; otherwise both are active. Handlers are set to null explicitly because a
            // recycled view still holds the previous row's listeners.
            if (messageList.get(groupPosition).getIgnored() == 1) { // 忽略
                childHolder.ignoreText.setText(R.string.message_ignored); // 已忽略
                childHolder.ignoreText.setOnClickListener(null);
                childHolder.ignoreText.setAlpha(0.2f);

                childHolder.mergeText.setText(R.string.message_to_heavy);
                childHolder.mergeText.setOnClickListener(null);
                childHolder.mergeText.setAlpha(0.2f);
            } else if (messageList.get(groupPosition).getMerged() == 1) { // 合并
                childHolder.mergeText.setText(R.string.message_to_heavy);
                childHolder.mergeText.setOnClickListener(null);
                childHolder.mergeText.setAlpha(0.2f);

                childHolder.ignoreText.setText(R.string.message_ignore);
                childHolder.ignoreText.setOnClickListener(null);
                childHolder.ignoreText.setAlpha(0.2f);
            } else { // 没有操作
                childHolder.mergeText.setText(R.string.message_to_heavy);
                childHolder.mergeText.setOnClickListener(childMerge);
                childHolder.mergeText.setAlpha(1f);

                childHolder.ignoreText.setText(R.string.message_ignore);
                childHolder.ignoreText.setOnClickListener(childIgnore);
                childHolder.ignoreText.setAlpha(1f);
            }
            // The same first-card friend test as for row taps chooses which bottom prompt string
            // is shown.
            if (cardLists.get(groupPosition).size() > 0 && cardLists.get(groupPosition).get(0).isFriend()) {
                childHolder.promptText.setText(activity.getString(R.string.code_business_card_repeat_remind_bottom2)); // 提示文字
            } else {
                childHolder.promptText.setText(activity.getString(R.string.code_business_card_repeat_remind_bottom)); // 提示文字
            }
        } else {
            // Rows other than the last hide the action bar and prompt and show the divider between
            // cards.
            childHolder.ignoreText.setVisibility(View.GONE);
            childHolder.mergeText.setVisibility(View.GONE);
            childHolder.promptText.setVisibility(View.GONE);
            childHolder.cardLine.setVisibility(View.VISIBLE);
            childHolder.bottomLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Returns 0 for a group position beyond cardLists or with a null card list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        if (cardLists != null && cardLists.size() > groupPosition && cardLists.get(groupPosition) != null) {
            count = cardLists.get(groupPosition).size();
        }
        return count;
    }

    /**
     * Never returns null: an out-of-range position yields a fresh empty MessageBean.
     */
    @Override
    public Object getGroup(int groupPosition) {
        MessageBean messageBean;
        if (messageList != null && messageList.size() > groupPosition) {
            messageBean = messageList.get(groupPosition);
        } else {
            messageBean = new MessageBean();
        }
        return messageBean;
    }

    /**
     * Counts messageList only, so cardLists and selectedIndices must have at least this many
     * entries for the child methods.
     */
    @Override
    public int getGroupCount() {
        return messageList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * The group row's title is the name of the message's first card, or empty when it has no
     * cards.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupHolder;
        MessageBean messageBean = messageList.get(groupPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.activity_business_card_repeat_remind_item, null);
            groupHolder = new GroupViewHolder();

            groupHolder.nameText = (TextView) convertView.findViewById(R.id.tv_message_name);
            groupHolder.timeText = (TextView) convertView.findViewById(R.id.tv_message_time);
            groupHolder.unreadCount = (TextView) convertView.findViewById(R.id.unread_count); // 未读数量

            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }

        String userName = "";
        List<CardInfo> cards = messageBean.getCardList();
        if (cards.size() > 0) {
            userName = cards.get(0).getName();
        }

        groupHolder.nameText.setText(userName); // name

        Logger.debug(TAG, " getView: messageBean.getRead() = " + messageBean.getRead());

        // The unread badge shows while getRead() is 0; an avatar tap, ignore or merge sets it to
        // 1.
        if (messageBean.getRead() == 0) { // 消息还未读
            groupHolder.unreadCount.setVisibility(View.VISIBLE);
        } else {
            groupHolder.unreadCount.setVisibility(View.GONE);
        }

        String timeFrmt = "";
        if (!TextUtils.isEmpty(messageBean.getDate())) {
            Logger.debug(TAG, " getView: messageBean.getDate() = " + messageBean.getDate());
            // The date string is parsed as a long, and Long.valueOf throws on non-numeric text; a
            // zero or negative value leaves the time text empty.
            long date = Long.valueOf(messageBean.getDate());
            if (date > 0) {
                timeFrmt = SnsUtils.formatTime(date, activity, 11);
            }
        }

        Logger.debug(TAG, " getView: timeFrmt = " + timeFrmt);
        groupHolder.timeText.setText(timeFrmt); // message time

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
