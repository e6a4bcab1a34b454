/*
 * Feeds a list view of MessageBean rows, each showing a formatted time, the content as title, an
 * optional second text and, for "activity" or "active" shares, a picture loaded with Glide. A long
 * press opens a delete popup placed next to the row. Deleting goes through MessageManager, removes
 * the bean from the list and, if it was the last one, also deletes the conversation through
 * ConversationDao and finishes the activity. A tap checks the message through PushMessageHandler
 * and then either opens OrangePulsesmallseDetailActivity or shows the invalid-link dialog. The
 * list is held by reference: setMessages replaces it, addMessages appends to it and the delete
 * action removes from it.
 */
package com.telnero.ecard.view.message.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.ScreenUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.conversation.ConversationDao;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.netservice.callback.ResultCallback;
import com.telnero.ecard.model.message.push.MessageManager;
import com.telnero.ecard.model.message.push.PushMessageHandler;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.message.activities.OrangePulsesmallseDetailActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.List;

public class SecretaryAdapter extends BaseAdapter {

    private final String TAG = "OrangeSmallSecAdapter";
    /**
     * Not copied, so changes made here are seen by whoever passed the list in; getCount treats
     * null as empty, but getItem, getView and addMessages assume it is non-null.
     */
    private List<MessageBean> messages;
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Created on the first long press and reused afterwards; its content view and position are set
     * again on every call.
     */
    private PopupWindow popupWindow;
    private MessageManager messageModel;

    public SecretaryAdapter(Activity act, List<MessageBean> messages) {

        this.activity = act;
        this.messages = messages;
        this.inflater = LayoutInflater.from(act);
        messageModel = new MessageManager(activity);
    }


    /**
     * Shows the invalid-link text with a confirm button whose listener does nothing, so the button
     * and a touch outside both just close the dialog; used for messages with getIsFox() == 1 and
     * for a non-zero check result.
     */
    private void showInvalidLinkDialog() {

        OraDialog.Builder builder = new OraDialog.Builder(activity);
        View view = View.inflate(activity, R.layout.ora_dialog_content_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.dialog_message);
        builder.setCustomView(view);
        textView.setText(R.string.code_invalid_link);
        builder.setPositiveButton(R.string.dialog_info_sured, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        Dialog dialog = builder.create(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 消息列表删除弹框
     */
    public void showPopupWindow(final View parent, final int position) {
        Logger.debug(TAG, "showPopupWindow -- position: " + position);
        // Only the PopupWindow object is reused; a fresh content view is inflated below each time,
        // so layout params set on an earlier call never carry over.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(activity);
        }

        // The bean is captured now, and the delete action later removes this object rather than
        // whatever sits at the position by then.
        final MessageBean message = messages.get(position);
        View view = activity.getLayoutInflater().inflate(R.layout
                .fragment_message_options, null);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.menu_conversation);
        linearLayout.setBackgroundResource(R.drawable.message_item_delete);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with focusable and outside-touchable lets a touch outside
        // the popup, or the back key, dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        /**设置contentView*/
        popupWindow.setContentView(view);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the switch, so the popup closes whatever view was clicked.
                popupWindow.dismiss();
                switch (v.getId()) {
                    case R.id.delete:
                        // When this is the only message left, the whole conversation is deleted
                        // and the screen closes; otherwise only this single message is deleted.
                        if (messages.size() == 1) {
                            messageModel.deleteMessage(message.getConversationId(), message.getMessageId());
                            ConversationDao conversationDao = new ConversationDao(activity, null);
                            conversationDao.deleteMessage(message.getConversationId());
                            activity.finish();
                        } else {
                            messageModel.deleteMessage(message.getConversationId(), message.getMessageId());
                        }
                        // Removes by object, so the right bean goes even if the list changed after
                        // the popup opened.
                        messages.remove(message);
                        //刷新消息列表
                        notifyDataSetChanged();
                        break;

                }

            }

        };
        View deleteView = view.findViewById(R.id.delete);
        deleteView.setOnClickListener(onClickListener);

        //加载弹出动画
        view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.activity_snspopw_in));
        // After the next call, location[1] holds the row's top edge in screen pixels; every
        // placement below is derived from it.
        int[] location = new int[2];
        //获取在整个屏幕内的绝对坐标
        parent.getLocationOnScreen(location);
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        popupWindow.setClippingEnabled(true);
        int screenHeight = ScreenUtils.getScreenHeight(activity);
        Logger.info(TAG, "x " + location[0]);
        Logger.info(TAG, "y " + location[1]);
        Logger.info(TAG, "screenHeight " + screenHeight);
        parent.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        float ivItemHeight = parent.getHeight();
        float ivItemWidth = parent.getWidth();
        Logger.info(TAG, "ivItemHeight " + ivItemHeight);
        Logger.info(TAG, "ivItemWidth " + ivItemWidth);
        Logger.info(TAG, "45 * (int) metric.density " + 45 * (int) metric.density);
        // The density is truncated to an int, so 2.75 counts as 2. With density 3, row height 300
        // and top 20: 174 - 20 = 154 > 150, so this first branch runs, the popup sits below the
        // row's top at y = 20 + 300 - 180 = 140, and x = 0 + 1080 / 2 - 120 = 420 on a
        // 1080-pixel-wide screen.
        if (58 * (int) metric.density - location[1] > (int) (ivItemHeight / 2)) {
            // This branch alone resizes the delete button to 64 by 45 dp, centred with a 10-pixel
            // top margin, to suit the top-pointing background.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(64 * (int) metric.density, 45 * (int) metric.density);
            layoutParams.setMargins(0, 10, 0, 0);
            layoutParams.gravity = Gravity.CENTER;
            deleteView.setLayoutParams(layoutParams);
            linearLayout.setBackgroundResource(R.drawable.message_item_top_delete);
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + metric.widthPixels / 2 - 40 * (int) metric.density, location[1] + (int) ivItemHeight - 60 * (int) metric.density);
        } else if (screenHeight - location[1] <
                (int) (ivItemHeight / 2)) {
            // When the row's top lies less than half a row height above the screen bottom, the
            // popup is raised to 15 dp above the row's top.
            linearLayout.setBackgroundResource(R.drawable.message_item_delete);
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + metric.widthPixels / 2 - 40 * (int) metric.density,
                    location[1] - 15 * (int) metric.density);
        } else {
            // Otherwise the popup is placed at the row's vertical middle minus 45 dp.
            linearLayout.setBackgroundResource(R.drawable.message_item_delete);
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + metric.widthPixels / 2 - 40 * (int) metric.density,
                    location[1] + (int) (ivItemHeight / 2) - 45 * (int) metric.density);
        }

    }

    /**
     * 更新ListView中的内容
     */
    public void setMessages(List<MessageBean> messages) {
        // The passed list becomes the adapter's own list, so later deletes and appends change the
        // caller's list too.
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * ListView 添加新的消息内容
     */
    public void addMessages(List<MessageBean> addMessages) {
        // Appends into the current list, which must be non-null and must support addAll.
        this.messages.addAll(addMessages);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts after a delete and never identifies a message.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are inflated once per recycled row and their children cached in the tag; a reused
        // row takes its holder back from the tag.
        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_orange_pulse_small_secretary_item, parent, false);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.text_layout_time);
            viewHolder.contentText = (TextView) convertView.findViewById(R.id.orange_secretary_content);
            viewHolder.imageLayout = convertView.findViewById(R.id.img_layout);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.orange_secretary_img);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.orange_secretary_img_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final MessageBean messageBean = messages.get(position);
        final String shared = messageBean.getShared();
        Logger.debug(TAG, "getView messageBean.getShared() : " + shared);
        String timeStr = "";
        if (!TextUtils.isEmpty(messageBean.getDate())) {
            // The date string is parsed as a number and throws NumberFormatException if it is not
            // one; only a positive value produces text, otherwise the time shows empty.
            long c = Long.valueOf(messageBean.getDate());
            if (c > 0) {
                timeStr = SnsUtils.formatTime(c, activity,
                        11);
            }
        }
        // Shared "activity" or "active" messages load their picture with a 10 percent thumbnail
        // first and default_image on failure.
        if ("activity".equals(shared)
                || "active".equals(shared)) {
            viewHolder.timeText.setText(timeStr);
            viewHolder.imageLayout.setVisibility(View.VISIBLE);
            Logger.debug(TAG, "getView  : " + messageBean.getPicture());
            viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide.with(activity).load(messageBean.getPicture()).thumbnail(0.1f).error(R.drawable.default_image).into(viewHolder.imageView);
            viewHolder.titleText.setText(messageBean.getContent());
            if (TextUtils.isEmpty(messageBean.getTitleContent())) {
                viewHolder.contentText.setVisibility(View.GONE);
            } else {
                viewHolder.contentText.setVisibility(View.VISIBLE);
                viewHolder.contentText.setText(messageBean.getTitleContent());
            }

        } else {
            // Both branches keep the image area visible; this one differs only in showing no
            // picture.
            viewHolder.timeText.setText(timeStr);
            viewHolder.imageLayout.setVisibility(View.VISIBLE);
            // Loading null into the recycled ImageView drops any request or picture left from an
            // earlier activity row.
            Glide.with(activity).load((String) null).into(viewHolder.imageView);
            viewHolder.titleText.setText(messageBean.getContent());
            if (TextUtils.isEmpty(messageBean.getTitleContent())) {
                viewHolder.contentText.setVisibility(View.GONE);
            } else {
                viewHolder.contentText.setVisibility(View.VISIBLE);
                viewHolder.contentText.setText(messageBean.getTitleContent());
            }


        }

        // Listeners are re-attached on every bind so they use the current position; returning true
        // consumes the long press, so no click follows it.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPopupWindow(v, position);
                // Records an analytics event through MobclickAgent.
                MobclickAgent.onEvent(activity, "NF0201");
                return true;
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is ignored when DimenUtil.isFastClick returns true for this view.
                if (!DimenUtil.isFastClick(view)) {
                    // The position was fixed at bind time, so this check guards against the list
                    // having shrunk after a delete.
                    if (position < messages.size()) {
                        final MessageBean messageBean = messages.get(position);
                        if (messageBean.getIsFox() == 1) {
                            showInvalidLinkDialog();
                        } else {
                            // Without a network the method returns here, so the analytics event
                            // below is skipped only in this case.
                            if (!NetworkUtils.isNetworkAvailable(activity)) {
                                ToastUtils.showToast(activity, activity.getResources().getString(R.string.network_no_to_force));
                                return;
                            } else {
                                PushMessageHandler pushMessageHandler= new PushMessageHandler(activity);
                                // The check runs with a callback. The result must be an Integer: 0
                                // opens the detail screen with the bean, its share URL and a
                                // shared flag, any other value shows the invalid-link dialog, and
                                // a failed call shows a service-error toast.
                                pushMessageHandler.checkActivityReturn(messageBean.getPublisher(), messageBean.getConversationId(),messageBean.getMessageId(), new ResultCallback() {
                                    @Override
                                    public void onResult(boolean isSuccess, Object result) {
                                        if (isSuccess) {
                                            if ((int) result == 0) {
                                                Intent intent = new Intent(activity, OrangePulsesmallseDetailActivity.class);
                                                Logger.debug(TAG, "onItemClick  sortModel.getContentId() : " + String.valueOf(messageBean));
                                                intent.putExtra("key_orange_pulse_id", messageBean);
                                                intent.putExtra("key_orange_pulse_url", messageBean.getShareUrl());
                                                intent.putExtra("key_orange_pulse_isshared", true);
                                                activity.startActivity(intent);

                                            } else {
                                                showInvalidLinkDialog();
                                            }
                                        } else {
                                            ToastUtils.showToast(activity, activity.getResources().getString(R.string.card_recommend_errorcode_serviceerror));
                                        }
                                    }
                                });

                            }
                        }
                        //小橙子二级页面列表点击事件
                        MobclickAgent.onEvent(activity, "NF0202");
                    }
                }
            }
        });


        return convertView;
    }

    /**
     * Caches the child views of one row, so getView does not look them up again for a recycled
     * row.
     */
    class ViewHolder {

        TextView timeText;
        TextView contentText;
        View imageLayout;
        ImageView imageView;
        TextView titleText;

    }


}
