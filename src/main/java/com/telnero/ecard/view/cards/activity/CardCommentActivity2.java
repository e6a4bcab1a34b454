/*
 * Shows the remarks attached to one card as a scrolling list, newest first, grouped under date
 * headers, and lets the user add, edit, play and delete them. loadRemarks reads the card's remarks
 * on a background looper, downloading them when none are stored locally. It then posts to
 * RefreshHandler, which rebuilds the whole list on the main thread through showRemarks. The items
 * list and the children of commentList stay in the same order: each date header is followed by its
 * remark rows, and a footer view comes last. addRemarkItem and removeRemark change both together.
 * Results from the text, voice, camera and album screens arrive in onActivityResult; camera and
 * album pictures are saved here through RemarkModel, while the other screens return a remark that
 * is only inserted into the list. One shared MediaPlayer, together with playingButton and
 * playingAnimator, tracks which voice remark is playing.
 */
package com.telnero.ecard.view.cards.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.selectPicture.ImageSelector;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.model.message.util.FilePaths;
import com.telnero.ecard.view.cards.adapter.CardDetailAdapter;
import com.telnero.ecard.view.message.activities.NotCardDataActivity;
import com.telnero.ecard.view.programme.time.ProgrammeTimeFormatter;
import com.telnero.ecard.view.scan.view.MyHorizontalScrollView;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名片详情的备注列表：按日期分组显示文字、图片和语音备注，长按可删除
 */
public class CardCommentActivity2 extends android.support.v7.app.AppCompatActivity implements MediaPlayer.OnCompletionListener {

    /**
     * Holds the header, remark, footer or empty-placeholder views. Index 0 is the newest date
     * header whenever the list is not empty.
     */
    private LinearLayout commentList;
    private CardInfo card;
    private RemarkModel remarkModel;
    /**
     * Flat list of rows in display order: a date header (itemType 0) followed by that day's
     * remarks (itemType 1). addRemarkItem relies on index 0 being the newest header and index 1
     * the slot just below it.
     */
    private List<RemarkItem> items;
    /**
     * Bottom input bar. The scroll listener and removeRemark swap it with finishLayout.
     */
    private View bottomLayout;
    private View finishLayout;
    /**
     * The voice button whose clip is loaded in player, or null when nothing is selected. The voice
     * click handler compares it by identity to decide between start, pause/resume and switching
     * clips.
     */
    private Button playingButton;
    /**
     * Created in onCreate as yyyy/MM/dd. Its output is both the header text and the key used to
     * group remarks by day.
     */
    private SimpleDateFormat dateFormat;
    /**
     * A single player shared by every voice row. It is created lazily in bindRemarkView and
     * released in onDestroy.
     */
    private MediaPlayer player;
    /**
     * Date text of the last header emitted while showRemarks walks the sorted remarks; reset to
     * null at the start of each rebuild.
     */
    private String lastDateText;
    /**
     * The bottom sheet opened last (add-remark or picture source). Button handlers dismiss it
     * through this field before acting.
     */
    private Dialog dialog;
    private View dialogView;
    private Button cancelButton;
    /**
     * Image paths for the next picture remark. It is cleared before the album opens and at the
     * start of each camera result, then turned into JSON by buildContentJson.
     */
    private ArrayList<String> picturePaths = new ArrayList<>();
    private File cameraFile = null;                   // 创建一个file，用来存储拍照后的照片
    /**
     * Scratch list that buildContentJson rebuilds from picturePaths on every call.
     */
    private List<CardRemark.Comment> attachments = new ArrayList<>();
    /**
     * The card's remarks as loaded. showRemarks sorts it in place, addRemarkItem and removeRemark
     * change it, and CardDetailAdapter receives the same list.
     */
    private List<CardRemark> remarks;
    private ScrollView scrollView;
    /**
     * Built during construction on the main thread, so its messages are handled on the main looper
     * even though loadRemarks posts from a background thread.
     */
    RefreshHandler refreshHandler = new RefreshHandler(this);
    /**
     * Row last opened in an editor. showRemarkDetail updates it in place, and the delete result
     * fades it out.
     */
    private View selectedView;
    private PopupWindow popupWindow;
    /**
     * RemarkItem behind selectedView, removed from items when the editor reports a deletion.
     */
    private RemarkItem selectedItem;
    /**
     * Blink animation on playingButton. It is cancelled before a new one starts, on completion, on
     * pause and on destroy.
     */
    private ObjectAnimator playingAnimator;

    /**
     * 播放中的按钮闪烁动画
     */
    private ObjectAnimator createAlphaAnimator(final Button button) {

        // Fades from full to 30% alpha over 500 ms and then back, repeating without end until
        // cancelled.
        ObjectAnimator playingVoiceAnimator = ObjectAnimator.ofFloat(button, "alpha", 1.0f, 0.3f);
        playingVoiceAnimator.setDuration(500);
        playingVoiceAnimator.setRepeatCount(Animation.INFINITE);
        playingVoiceAnimator.setRepeatMode(Animation.REVERSE);
        playingVoiceAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // Cancel can happen at any point in the fade, so the alpha is reset to 1 so that a
                // stopped button is not left dimmed.
                button.setAlpha(1.0f);
            }
        });
        return playingVoiceAnimator;
    }

    /**
     * 把一组备注信息作为一个分组，显示到界面上
     */
    private View addGroupView(RemarkItem item, int position) {
        // 加载分组标题，添加到界面上
        View groupView = LayoutInflater.from(this).inflate(R.layout.fragment_card_detail_comment_group, null);
        ((TextView) groupView.findViewById(R.id.group_title)).setText(item.getDateText());
        // 保存分组视图的引用
        item.setLayoutType(1);
        // The tag lets code that only holds the view find its RemarkItem. setView stores the
        // reverse link, which removeRemark uses to remove the header view.
        groupView.setTag(item);
        item.setView(groupView);
        // 关联到视图树上
        commentList.addView(groupView, position);
        return groupView;
    }

    /**
     * Plays a short press animation on a row, then opens the matching editor with request code 6.
     * type is the remark's tag: 0 opens the plain text editor and any other value opens the
     * tagged-remark editor.
     */
    private void openRemarkEditor(final View itemView, final RemarkItem item, final int type) {
        // 如果子元素被禁用了，则不接收动画执行期间的用户点击
        setItemsEnabled(commentList, false);
        // Only the remark area of the row is scaled, not the time label above it.
        final View remarkView = itemView.findViewById(R.id.ll_comment_remark);
        selectedItem = item;
        // 先做一个变形动画，提供动效反馈，再进行页面跳转
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(remarkView, "scaleX", 1.0f, 0.93f, 1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(remarkView, "scaleY", 1.0f, 0.93f, 1.0f);
        // scaleX and scaleY run together from 1 to 0.93 and back over 200 ms. Row taps stay
        // disabled until onAnimationEnd, so a second tap cannot open a second editor.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX, animatorY);
        animatorSet.setDuration(200);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Stored only once the animation ends. onActivityResult later uses it for updates
                // and deletions from this editor.
                CardCommentActivity2.this.selectedView = itemView;
                Intent intent;
                // Tag 0 goes to AddTextRemarkActivity. Tags 1 to 4 go to
                // AddCardCommentTextActivity, each with its own analytics event.
                if (type == 0) {

                    intent = new Intent(getApplicationContext(), AddTextRemarkActivity.class);
                    //添加备注
                    com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0203");
                } else {
                    intent = new Intent(getApplicationContext(), AddCardCommentTextActivity.class);
                    if (type == 1) {
                        //编辑生日纪念
                        com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0209");
                    } else if (type == 2) {
                        //编辑纪念日
                        com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0210");
                    } else if (type == 3) {
                        //编辑老乡备注
                        com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0207");
                    } else if (type == 4) {
                        //添加同学备注
                        com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0208");
                    }
                }
                // Rows are re-enabled before the editor starts, so they respond again when this
                // screen returns.
                setItemsEnabled(commentList, true);
                intent.putExtra("card_id", card.getLocalId());
                intent.putExtra("comment_id", item.getRemark().getRemarkId());
                intent.putExtra("type", item.getRemark().getTag());
                // Both editors pass the remark id and tag, and report back through the save_item,
                // delete_item or update_item flags handled under request code 6.
                startActivityForResult(intent, 6);
                overridePendingTransition(R.anim.ora_activity_from_bottom_in, 0);
            }
        });
        animatorSet.start();

    }
    /**
     * 设置列表中各条目的备注区域是否可用
     */
    private void setItemsEnabled(ViewGroup listView, boolean isEnabled) {

        // Walks only the direct children of the list. Header, footer and empty views have no
        // ll_comment_remark, so findViewById returns null for them and they are skipped.
        if (listView != null) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                View remarkView = child.findViewById(R.id.ll_comment_remark);
                if (remarkView != null) {
                    remarkView.setEnabled(isEnabled);
                }
            }
        }
    }

    /**
     * 给播放按钮左边添加 上 Icon
     *
     * @param button 播放按钮
     * @param resId  播放图片资源
     */
    private void setButtonIcon(Button button, int resId) {

        if (button != null) {
            // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are
            // set to its minimum size first.
            Drawable drawable = getResources().getDrawable(resId);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            button.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * 添加一个视图，这个视图包含时间日期和时间（如果有的话）
     */
    private void addRemarkItem(CardRemark remark) {

        // The remark goes into the shared remarks list as well as into the views.
        remarks.add(remark);
        // getTimeMillis turns a seconds value into milliseconds, so this day text matches the
        // header texts that showRemarks builds.
        String dateText = dateFormat.format(new Date(getTimeMillis(remark)));
        // 列表为空时清空视图并重新建立列表
        if (items == null || items.size() == 0) {
            // Covers a list that was showing the empty placeholder: that view is cleared and items
            // starts again from nothing.
            commentList.removeAllViews();
            items = new ArrayList<>();
        }
        // Starting from empty, a header at 0, the remark at 1 and a new footer are added. In every
        // other case the existing footer stays at the bottom.
        if (items.size() == 0) {
            RemarkItem groupItem = new RemarkItem(dateText);
            RemarkItem item = new RemarkItem(remark);
            items.add(0, groupItem);
            items.add(1, item);
            items.get(0).setLayoutType(1);
            addGroupView(groupItem, 0);
            addRemarkView(item, 1);
            addLastView();
        } else {
            // New remarks are the newest, so they only ever go at the top. If the top header shows
            // a different day, a new header and the remark take indices 0 and 1. If it shows the
            // same day, the remark alone is inserted at index 1, directly under that header.
            if (!dateText.equals(items.get(0).content)) {
                RemarkItem groupItem = new RemarkItem(dateText);
                RemarkItem item = new RemarkItem(remark);
                items.add(0, groupItem);
                items.add(1, item);
                items.get(0).setLayoutType(1);
                addGroupView(groupItem, 0);
                addRemarkView(item, 1);
            } else {
                RemarkItem item = new RemarkItem(remark);
                items.add(1, item);
                addRemarkView(item, 1);
            }
        }

        // Index 1 always holds the remark just inserted, whichever branch ran.
        Logger.info("CardCommentActivity2", "addItemView: mRemarkItems.get(1).getRemark().getId() = " + items.get(1).getRemark().getRemarkId());
    }

    /**
     * 播放语音
     */
    private void playVoice(String filePath) {

        try {
            // Does nothing until bindRemarkView has created player. That only happens once a voice
            // row exists, and only voice rows call this.
            if (player != null) {
                // reset returns the player to its idle state, which is the only state in which a
                // new data source is accepted, whether it was playing, paused or stopped.
                player.reset();
                player.setDataSource(filePath);
                // Preparation is asynchronous, so playback starts from onPrepared rather than
                // right after this call.
                player.prepareAsync();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
            }
        } catch (IOException e) {
            // A bad path is only printed. The voice click handler still switches the button to its
            // pause icon and blink.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds items and commentList from scratch: sort newest first, emit a header whenever the
     * day changes, then inflate every row in order and add the footer.
     */
    private void showRemarks(List<CardRemark> remarks) {

        items = new ArrayList<>();
        lastDateText = null;
        commentList.removeAllViews();
        // 排序：最晚的在前面
        Collections.sort(remarks, new Comparator<CardRemark>() {
            @Override
            public int compare(CardRemark lhs, CardRemark rhs) {
                // Arguments are swapped for descending order. Long.compare avoids the overflow
                // that subtracting two longs could cause.
                return Long.compare(rhs.getRemarkTime(), lhs.getRemarkTime());
            }
        });

        for (CardRemark remark : remarks) {
            String dateText = dateFormat.format(new Date(getTimeMillis(remark)));

            // Only remarks with type 2 and a status other than 2 are listed. The others stay in
            // remarks but get no row.
            if (remark.getType() == 2 && remark.getStatus() != 2) {
                // Because the list is sorted, each day forms one run. For remarks on days A, A, B,
                // the rows become header A, remark, remark, header B, remark.
                if (lastDateText == null || !lastDateText.equals(dateText)) {
                    items.add(new RemarkItem(dateText));
                    lastDateText = dateText;
                }
                items.add(new RemarkItem(remark));
            }
        }
        if (items.size() != 0) {
            RemarkItem item;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if (item.getItemType() == 0) {
                    // Index -1 appends, so views are added in the same order as items.
                    addGroupView(item, -1);
                } else {
                    addRemarkView(item, -1);
                }
            }
            // The footer goes last, after all rows.
            addLastView();
        } else {
            // Covers a list where every remark was filtered out, even though remarks itself was
            // not empty.
            showEmptyView();
        }
    }

    /**
     * 添加一条标题为备注
     * 内容为文字(text)、图片和音乐
     */
    private View addRemarkView(final RemarkItem item, int position) {

        // Inflates each remark row, fills it, wires click and long-press handlers, and inserts it
        // at position (-1 appends).
        final View itemView = LayoutInflater.from(this).inflate(R.layout.activity_comment_list_item2, null);
        // The row carries both its RemarkItem and its view holder, under separate tag keys.
        itemView.setTag(item);
        final RemarkViewHolder remarkViewHolder = new RemarkViewHolder(itemView);
        itemView.setTag(R.id.comment_list, remarkViewHolder);

        // A remarkTime of 0 hides the label. Otherwise the label shows the remark's day in the
        // same yyyy/MM/dd form as the headers.
        if (item.getRemark().getRemarkTime() != 0L) {
            String textTime = dateFormat.format(new Date(getTimeMillis(item.getRemark())));
            remarkViewHolder.timeText.setText(textTime);
        } else {
            remarkViewHolder.timeText.setVisibility(View.GONE);
        }
        Logger.info("CardCommentActivity2", "addRemarkView: textTime = " + item.getRemark().getStartTime());
        Logger.info("CardCommentActivity2", "addRemarkView: textTimeModifytime  = " + item.getRemark().getModifyTime());
        Logger.info("CardCommentActivity2", "addRemarkView: textTimeRemarkTime = " + item.getRemark().getRemarkTime());

        // startTime is in seconds (it is multiplied by 1000 for formatting). A value of zero or
        // less means there is no reminder, so the reminder line is hidden.
        if (item.getRemark().getStartTime() <= 0L) {
            remarkViewHolder.remindTimeLayout.setVisibility(View.GONE);
        } else {
            remarkViewHolder.remindTimeLayout.setVisibility(View.VISIBLE);
            remarkViewHolder.remindTimeText.setText(ProgrammeTimeFormatter.formatFullDate(item.getRemark().getStartTime() * 1000));
            // endTime holds the repeat setting that getRepeatTimeLabel turns into text.
            remarkViewHolder.cycleText1.setText(ProgrammeTimeFormatter.getRepeatTimeLabel(DeviceInfo.appContext, item.getRemark().getEndTime()));

        }
        // 绑定数据的过程是比较大的开销，因此一次性同步完
        bindRemarkView(item, remarkViewHolder, itemView);
        // 设置点击监听器，用于编辑
        remarkViewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View view) {

                // The tag picks the editor in openRemarkEditor, and the same value is its type
                // argument.
                int type = item.getRemark().getTag();
                openRemarkEditor(itemView, item, type);
            }
        });
        // Every pressable part is tagged with the RemarkItem under tag_second. showLongClickMenu
        // reads it from whichever view was pressed so that removeRemark gets the right item.
        remarkViewHolder.contentLayout.setTag(R.id.tag_second, item);
        //给播放按钮设置tag
        remarkViewHolder.voiceButton.setTag(R.id.tag_second, item);
        //给大图设置tag
        remarkViewHolder.contentImage.setTag(R.id.tag_second, item);
        //给图片宫格设置tag
        remarkViewHolder.photoLayout.setTag(R.id.tag_second, item);
        // Returning true consumes the long press, so the ordinary click that would open the editor
        // does not also fire.
        remarkViewHolder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(CardCommentActivity2.this, "OP02-202");
                showLongClickMenu(v, itemView);
                return true;
            }
        });
        //语音备注的长按事件
        remarkViewHolder.voiceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(CardCommentActivity2.this, "OP02-202");
                showLongClickMenu(v, itemView);
                return true;
            }
        });
        //图片备注的长按事件
        remarkViewHolder.contentImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(CardCommentActivity2.this, "OP02-202");
                showLongClickMenu(v, itemView);
                return true;
            }
        });
        //多图备注的长按事件
        remarkViewHolder.photoLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                com.umeng.analytics.MobclickAgent.onEvent(CardCommentActivity2.this, "OP02-202");
                showLongClickMenu(v, itemView);
                return true;
            }
        });
        // Position 1 puts the row under the top header; -1 appends.
        commentList.addView(itemView, position);
        return itemView;
    }

    /**
     * Opens the tagged-remark editor for a new remark of the given tag (1 birthday, 2 anniversary,
     * 3 hometown, 4 school), with no comment_id. The result returns under request code 6.
     */
    private void startAddComment(int type) {
        dialog.dismiss();
        Intent intent = new Intent(this, AddCardCommentTextActivity.class);
        intent.putExtra("card_id", card.getLocalId());
        intent.putExtra("type", type);
        startActivityForResult(intent, 6);

    }

    /**
     * 更新名片备注的界面
     */
    private void showRemarkDetail(CardRemark remark) {
        // Refreshes selectedView in place after the editor reports an update, without rebuilding
        // the list. It parses the content JSON the same way bindRemarkView does.
        RemarkItem remarkItem = new RemarkItem(remark);
        //备注标题
        TextView remarkText = (TextView) selectedView.findViewById(R.id.tv_comment_remark);
        //提醒事件
        TextView remindText = (TextView) selectedView.findViewById(R.id.tv_comment_remind);
        //提前
        TextView remindBeforeText = (TextView) selectedView.findViewById(R.id.tv_comment_remind_before);
        // 重复
        TextView cycleText = (TextView) selectedView.findViewById(R.id.tv_comment_cycle);
        // 提醒时间
        TextView remindTimeText = (TextView) selectedView.findViewById(R.id.tv_comment_remindtime);
        // 重复时间
        TextView cycleText1 = (TextView) selectedView.findViewById(R.id.tv_comment_cycle1);
        LinearLayout remindTimeLayout = (LinearLayout) selectedView.findViewById(R.id.ll_comment_remindtime);
        String remarkJson = remarkItem.getRemark().getContent();
        List<String> texts = new ArrayList<>();
        List<String> images = new ArrayList<>();
        List<String> voices = new ArrayList<>();
        // content is a JSON array of objects with type and content keys. Only the text entries are
        // used here; a parse error leaves all three lists empty.
        if (!TextUtils.isEmpty(remarkJson)) {
            try {
                JSONArray jsonArray = new JSONArray(remarkJson);
                int length = jsonArray.length();
                String type;
                String comment;
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    type = jsonObject.getString("type");
                    comment = jsonObject.getString("content");
                    Logger.debug("CardCommentActivity2", "RemarkBean comment= " + comment);
                    if ("text".equals(type)) {
                        texts.add(comment);

                    } else if ("audio".equals(type)) {

                        voices.add(comment);
                    } else if ("image".equals(type)) {

                        images.add(comment);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The first text entry becomes the remark text, and an empty string is used when there is
        // none.
        if (remarkItem.getRemark().getType() == 2) {

            if (texts.size() != 0) {

                remarkText.setText(texts.get(0));
            } else {
                remarkText.setText("");
            }
        }
        // Tagged remarks (tag not 0) fill the date, advance-notice and repeat fields. The plain
        // remark (tag 0) uses the separate reminder line, which is shown only when startTime is
        // set.
        if (remarkItem.getRemark().getTag() != 0){

            // startTime is in seconds, hence the multiplication by 1000.
            remindText.setText(ProgrammeTimeFormatter.formatFullDate(remarkItem.getRemark().getStartTime()*1000));
            remindBeforeText.setText(ProgrammeTimeFormatter.getNotifyTimeLabel(DeviceInfo.appContext, remarkItem.getRemark().getAlarmTime()));
            cycleText.setText(ProgrammeTimeFormatter.getRepeatTimeLabel(DeviceInfo.appContext,remarkItem.getRemark().getEndTime()));
        } else {

            if (remarkItem.getRemark().getStartTime() != 0) {

                remindTimeLayout.setVisibility(View.VISIBLE);
                remindTimeText.setText(ProgrammeTimeFormatter.formatFullDate(remarkItem.getRemark().getStartTime() * 1000));
                cycleText1.setText(ProgrammeTimeFormatter.getRepeatTimeLabel(DeviceInfo.appContext, remarkItem.getRemark().getEndTime()));
            } else {
                remindTimeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 从 CardRemark 获取时间，以毫秒为单位
     */
    private long getTimeMillis(CardRemark cardRemark) {

        // Returns 0 for a null remark. That value formats as the epoch day, not as an error.
        long time = 0;
        if (cardRemark != null) {
            time = cardRemark.getRemarkTime();
            // A value with fewer than 13 digits is treated as seconds. For example, 1234567890 has
            // 10 digits and becomes 1234567890000 ms, while a 13-digit millisecond value passes
            // through unchanged.
            if (String.valueOf(time).length() < 13) {
                time *= 1000L;
            }
        }
        return time;
    }

    /**
     * 相机的返回结果
     */
    private void handleCameraResult(Intent data) {

        // Nothing happens unless external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            picturePaths.clear();
            // A null intent means the camera wrote the full-size photo to cameraFile through
            // EXTRA_OUTPUT, so that file's path is saved.
            if (data == null) {
                if (cameraFile != null) {
                    picturePaths.add(cameraFile.getPath());
                    saveCommentRemark();
                }

            } else {
                // Otherwise the small bitmap in the intent's data extra is saved as a JPEG, named
                // from the current local time.
                String name = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                FileOutputStream b = null;
                File file = new File("/sdcard/pintu/");
                file.mkdirs();// 创建文件夹
                String picturePath = file.getPath() + File.separator + name;
                try {
                    b = new FileOutputStream(picturePath);
                    // Quality 100 is the highest JPEG quality setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // When the file cannot be opened, no remark is saved; the finally block still
                    // runs.
                    return;
                } finally {
                    try {
                        if (b != null) {
                            b.flush();
                            b.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                picturePaths.add(picturePath);
                // Saves a single-image remark from the written file.
                saveCommentRemark();
            }
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {

        // Wires the input bar (text, voice, picture, more), the title bar, and the scroll listener
        // that swaps the bottom bars.
        initTitleBar();

        // 添加文字备注
        TextView commentText = (TextView) findViewById(R.id.tv_comment);
        ImageView moreRemarkBtn = (ImageView) findViewById(R.id.remark_input_add);

        ImageView voiceImage = (ImageView) findViewById(R.id.remark_input_voice);
        ImageView cardImage = (ImageView) findViewById(R.id.remark_input_pictures);
        voiceImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startVoiceRecord();
            }
        });

        commentText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(CardCommentActivity2.this, AddTextRemarkActivity.class);
                intent.putExtra("card_id", card.getLocalId());
                // comment_id 0 is passed instead of an existing remark id, unlike
                // openRemarkEditor.
                intent.putExtra("comment_id", 0L);
                startActivityForResult(intent, 6);
                //添加备注
                com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0203");
            }
        });

        moreRemarkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddPopup();
                //更多备注
                com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0206");
            }
        });
        cardImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showPicturePopup();
                //选择图片
                com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0205");
            }
        });
        //scrollView滚动到底部事件
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only move events are checked, so the bars swap while the user drags.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:

                        if (scrollView.getScrollY() > 0) {
                        }
                        // A ScrollView has a single child, so its measured height is the full
                        // height of the content.
                        int measuredHeight = scrollView.getChildAt(0).getMeasuredHeight();//内部布局的高度
                        int scrollY1 = scrollView.getScrollY();
                        int height = scrollView.getHeight();

                        // Content that fits the screen never reaches this check, and the bars stay
                        // as they are.
                        if (height < measuredHeight) {

                            // At the bottom, the finish layout replaces the input bar. For
                            // example, with content 2000 px, viewport 800 px and scrollY 1200,
                            // 2000 <= 2000, so the finish layout shows.
                            if (measuredHeight <= scrollY1 + height) {
                                System.out.println("measuredHeight=" + measuredHeight + " scrollY= " + scrollY1 + " height= " + height);
                                new StringBuilder();
                                bottomLayout.setVisibility(View.GONE);
                                finishLayout.setVisibility(View.VISIBLE);
                            } else {

                                bottomLayout.setVisibility(View.VISIBLE);
                                finishLayout.setVisibility(View.GONE);
                            }

                        }
                        break;
                }

                // Returning false leaves the event to ScrollView so scrolling still works.
                return false;
            }
        });
    }

    /**
     * Builds the content JSON for a picture remark: one image entry per path in picturePaths, in
     * the same array-of-objects shape that bindRemarkView parses.
     */
    private String buildContentJson() {
        attachments.clear();
        if(picturePaths!=null&&picturePaths.size()>0){
            for(int i=0;i<picturePaths.size();i++){
                CardRemark.Comment comment = new CardRemark.Comment("image", picturePaths.get(i));
                attachments.add(comment);
            }
        }
        JSONArray array = new JSONArray();
        for(int i = 0; i < attachments.size(); i++) {
            // 标签
            JSONObject object = new JSONObject();
            CardRemark.Comment comment = attachments.get(i);
            try {
                // The Comment's getAuthor and getBody values are written under the type and
                // content keys.
                object.put("type", comment.getAuthor());
                object.put("content", comment.getBody());
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * 保存备注信息
     */
    private void saveCommentRemark() {
        // Builds a type 2 remark from picturePaths, stores it through RemarkModel, and shows it at
        // the top of the list.
        CardRemark remark = new CardRemark();
        remark.setCardId(card.getLocalId());
        // The card's server id comes from a fresh database read by local id.
        remark.setVcardId(new CardModel(this).getCard(card.getLocalId()).getServerId());
        remark.setType(2);
        remark.setServerId(null);
        remark.setContent(buildContentJson());    //拼接备注json
        // Stored in seconds. getTimeMillis scales it back, because a seconds value has fewer than
        // 13 digits.
        remark.setRemarkTime(System.currentTimeMillis() / 1000);
        remark.setAlarmTime(-1);
        // Stored first, then shown. addRemarkItem also adds the remark to remarks.
        remarkModel.addRemark(remark);
        addRemarkItem(remark);
    }

    /**
     * 标题栏
     */
    private void initTitleBar() {

        // The back arrow closes this screen.
        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.icon_back_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setTitleText("备注信息");
    }

    /**
     * The footer sits after the last row. It is added only by showRemarks and by addRemarkItem
     * when starting from an empty list.
     */
    private View addLastView() {

        View lastView = LayoutInflater.from(this).inflate(R.layout.activity_card_detail_comment_group_last, null);
        commentList.addView(lastView);
        return lastView;
    }

    /**
     * Clears every child, including the footer, and leaves only the placeholder.
     */
    private View showEmptyView() {

        commentList.removeAllViews();
        View emptyView = LayoutInflater.from(this).inflate(R.layout.fragment_card_detail_comment_empty, null);
        commentList.addView(emptyView);
        return emptyView;
    }

    /**
     * 添加别的备注信息
     */
    private void showAddPopup() {

        // Bottom sheet for the tagged remark kinds. Each button closes it and opens the editor
        // with that tag.
        dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        dialogView = LayoutInflater.from(this).inflate(R.layout.comment_add_pop, null);
        // 几种备注方式
        Button homeOfRemark = (Button) dialogView.findViewById(R.id.bt_home);
        Button schoolOfRemark = (Button) dialogView.findViewById(R.id.bt_school);
        Button birthdayOfRemark = (Button) dialogView.findViewById(R.id.bt_birthday);
        Button memoryOfRemark = (Button) dialogView.findViewById(R.id.bt_memory);
        cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
        // 老乡备注
        homeOfRemark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tag 3 is the hometown remark; the other buttons pass 4, 1 and 2.
                startAddComment(3);
                //添加老乡备注
                com.umeng.analytics.MobclickAgent.onEvent(CardCommentActivity2.this.getApplicationContext(),"OP0207");
            }
        });
        // 同学备注
        schoolOfRemark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAddComment(4);
                //添加同学备注
                com.umeng.analytics.MobclickAgent.onEvent(CardCommentActivity2.this.getApplicationContext(),"OP0208");
            }
        });
        //  生日备注
        birthdayOfRemark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAddComment(1);
                //编辑生日纪念
                com.umeng.analytics.MobclickAgent.onEvent(CardCommentActivity2.this.getApplicationContext(),"OP0209");
            }
        });
        //  纪念备注
        memoryOfRemark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAddComment(2);
                //编辑周年纪念
                com.umeng.analytics.MobclickAgent.onEvent(CardCommentActivity2.this.getApplicationContext(),"OP0210");
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        // The sheet sits at the bottom of the window, raised 20 px by the y offset.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.y = 20;
        window.setAttributes(wl);
        dialog.show();
    }
    /**
     * 拍照
     */
    private void checkCameraPermission() {

        // Below API 23, permissions are granted at install time, so the camera opens directly.
        if (Build.VERSION.SDK_INT < 23) {

            // 调用相机权限
            openCamera();
        } else {

            // The camera and storage permissions must both be granted. Otherwise both are
            // requested with code 3, and onRequestPermissionsResult continues from there.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ) {
                // 验证是否许可权限

                openCamera();
            } else {

                // 申请权限
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 3);
            }
        }
    }
    //添加语音备注
    private void startVoiceRecord() {
        // Same pattern for voice: below API 23, or with both permissions granted, the recorder
        // opens with request code 5. Otherwise the permissions are requested with code 4.
        if (android.os.Build.VERSION.SDK_INT < 23) {
            // 创建录音文件存储位置
            createRecordDir();
            Intent intent = new Intent(getApplicationContext(), CommentVoiceActivity.class);
            intent.putExtra("card_id", card.getLocalId());
            startActivityForResult(intent, 5);
            //添加语音备注
            com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0204");
        } else {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                // 创建录音文件存储位置
                createRecordDir();
                Intent intent = new Intent(getApplicationContext(), CommentVoiceActivity.class);
                intent.putExtra("card_id", card.getLocalId());
                startActivityForResult(intent, 5);
                //添加语音备注
                com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0204");
            } else {

                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 4);
            }
        }
    }
    /**
     * 调用相机
     */
    private void openCamera() {

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            String sdCard = "/mnt/sdcard/";
            // The file name is built from currentThreadTimeMillis, the milliseconds of CPU time
            // this thread has used.
            cameraFile = new File(sdCard, "tmp_pic_" + SystemClock.currentThreadTimeMillis() + ".jpg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (currentapiVersion < 24) {

            // 从文件中创建uri
            Uri uri = Uri.fromFile(cameraFile);
            intent.putExtra("orientation", 0);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("data", true);
        } else {

            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, cameraFile.getAbsolutePath());
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        // Request code 3 routes the result to handleCameraResult.
        startActivityForResult(intent, 3);
    }
    private void showPicturePopup() {

        // Bottom sheet for choosing between the camera and the album.
        dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        dialogView = LayoutInflater.from(this).inflate(R.layout.comment_add_picture_pop, null);
        Button btn_camera = (Button) dialogView.findViewById(R.id.bt_camera);
        Button btn_album = (Button) dialogView.findViewById(R.id.bt_ablum);
        cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkCameraPermission();
            }
        });
        btn_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cleared before the album opens, so the album's paths form the whole of the next
                // picture remark.
                picturePaths.clear();
                Intent intent = new Intent(DeviceInfo.appContext, AlbumActivity.class);
                //传入最多可以选择的图片数
                ImageSelector.setMaxCount(9);
                startActivityForResult(intent, 2);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.y = 20;
        window.setAttributes(wl);
        dialog.show();
    }

    /**
     * 创建文件夹
     */
    private void createRecordDir() {
        //创建语音存放路径
        String fileName = new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator().generate(String.valueOf(System.currentTimeMillis()));
        String soundPath = FilePaths.getVoiceDir() + fileName;
        File directory = new File(FilePaths.getVoiceDir());
        // The recorder screen needs the voice directory to exist, so it is created when missing.
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * 长按事件
     *
     * @param view     被长按的视图
     * @param itemView 单行布局
     */
    public void showLongClickMenu(final View view, final View itemView) {
        // Shows a delete popup above the pressed view. Deleting fades the whole row over 500 ms,
        // then removes its view and calls removeRemark with the RemarkItem from the pressed view's
        // tag_second.
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_long_click_dialog, null);
        Logger.info("CardCommentActivity2", "onClick: view.getTag(1) = " + view.getTag(R.id.tag_second));
        TextView deleteTextView = (TextView) contentView.findViewById(R.id.tv_delete);
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("CardCommentActivity2", "onClick: view.getTag(2) = " + view.getTag(R.id.tag_second));
                ObjectAnimator animator = ObjectAnimator.ofFloat(itemView, "alpha", 1.0f, 0.0f);
                animator.setDuration(500);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The row view is removed first. removeRemark then removes items entries
                        // and the header view if that day has no remarks left.
                        commentList.removeView(itemView);

                        removeRemark((RemarkItem) view.getTag(R.id.tag_second));
                    }
                });
                animator.start();
                popupWindow.dismiss();
            }
        });
        // Only one popup is shown at a time.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // On older Android versions a PopupWindow needs a background drawable for outside touches
        // to dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Before the popup has been laid out, its size is 0, so 145 and 212 px are used instead.
        int deleteViewHeight = deleteTextView.getHeight() == 0 ? 145 : deleteTextView.getHeight();
        int deleteViewWidth = deleteTextView.getWidth() == 0 ? 212 : deleteTextView.getWidth();
        // x centres the popup over the view: a view 600 px wide gives (600 - 212) / 2 = 194. A
        // negative y, reduced by the popup height plus 35, places the popup above the view.
        popupWindow.showAsDropDown(view, (view.getWidth() - deleteViewWidth) / 2, -view.getHeight() - deleteViewHeight + 35);
    }

    /**
     * 删除备注条目
     */
    public void removeRemark(RemarkItem item) {

        // Removes one remark from remarks and items, removes its day header when no other remark
        // shares that day, adjusts the bottom bars, and marks the remark deleted in RemarkModel.
        // The caller has already removed the row view.
        if (item != null) {
            CardRemark remark = item.getRemark();
            // 删除备注
            remarks.remove(remark);
            // 删除项
            int groupItemIndex = -1;
            int remarkCount = 0;

            for (int i = 0; i < items.size(); i++) {
                // Headers had their layoutType set to 1 in addGroupView; remark rows keep the
                // default 0. So this loop looks only at remark rows.
                if (items.get(i).layoutType == 0) {
                    CardRemark cardRemark = items.get(i).getRemark();
                    if (cardRemark.getRemarkId() != remark.getRemarkId()) {
                        // DateFormat.format accepts a Number, so the millisecond long is formatted
                        // as its day text directly.
                        String id1 = dateFormat.format(getTimeMillis(cardRemark));
                        String id2 = dateFormat.format(getTimeMillis(remark));
                        // Counts other remarks on the same day. The remark being deleted is
                        // matched by remarkId and only its index is kept.
                        if (id1.equals(id2)) {
                            remarkCount += 1;
                        }
                    } else {
                        // 相等就是要删除的项
                        groupItemIndex = i;
                    }
                }


            }
            // No other remark on that day means the entry just above the deleted remark is taken
            // as its header. For items [H, R], deleting R gives index 1 and a count of 0, so H's
            // view and entry are removed. R is removed next, the list is empty, and the
            // placeholder shows.
            if (remarkCount == 0 && groupItemIndex != -1) {
                this.commentList.removeView(this.items.get(groupItemIndex - 1).getView());
                // The index is decremented before use, so this removes the same header whose view
                // was removed above.
                this.items.remove(this.items.get(--groupItemIndex));
            }
            this.items.remove(item);
            int measuredHeight = scrollView.getChildAt(0).getMeasuredHeight();//内部布局的高度
            // After a deletion the content may no longer reach the bottom, so the input bar comes
            // back whenever the content is still taller than the viewport.
            if (scrollView.getHeight() < measuredHeight) {

                bottomLayout.setVisibility(View.VISIBLE);
                finishLayout.setVisibility(View.GONE);
            }
            if (items.size() == 0 || items == null) {
                showEmptyView();
            }
            // The remark is marked deleted through the model rather than dropped, after the views
            // are updated.
            remarkModel.markRemarkDeleted(remark);
        }
    }

    /**
     * 绑定数据以及图片，音频的播放
     */
    public void bindRemarkView(final RemarkItem remarkItem, final RemarkViewHolder remarkViewHolder, final View itemView) {
        // Fills a row from the remark's content JSON. Text is shown for type 2 remarks, with the
        // title and reminder fields chosen by tag. Images go to a single view or to a scrolling
        // gallery, and a voice clip gets a duration label and a play/pause handler.
        String remarkContent = remarkItem.getRemark().getContent();
        List<String> texts = new ArrayList<>();
        List<String> images = new ArrayList<>();
        List<String> voices = new ArrayList<>();
        // An empty content, or a JSON error, leaves all three lists empty, so only the text area
        // (for type 2) stays.
        if (!TextUtils.isEmpty(remarkContent)) {
            try {
                JSONArray jsonArray = new JSONArray(remarkContent);
                int length = jsonArray.length();
                String type;
                String comment;
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    type = jsonObject.getString("type");
                    comment = jsonObject.getString("content");
                    Logger.debug("CardCommentActivity2", "RemarkBean comment= " + comment);
                    if ("text".equals(type)) {

                        texts.add(comment);

                    } else if ("audio".equals(type)) {

                        voices.add(comment);
                    } else if ("image".equals(type)) {

                        images.add(comment);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (remarkItem.getRemark().getType() == 2) {

            if (texts.size() != 0) {
                String remarkText = texts.get(0);
                remarkViewHolder.remarkText.setText(remarkText);
            } else {
                remarkViewHolder.remarkText.setText("");
            }
            remarkViewHolder.contentLayout.setVisibility(View.VISIBLE);

            // Tags 1 and 2 (birthday, anniversary) show a date, an advance notice and a repeat
            // setting. Tags 3 and 4 (hometown, school) hide all of these and keep only the title
            // and text.
            if (1 == remarkItem.getRemark().getTag()) {

                remarkViewHolder.titleText.setText("生日");
                // 提醒时间
                remarkViewHolder.remindText.setText(ProgrammeTimeFormatter.formatFullDate(remarkItem.getRemark().getStartTime() * 1000));
                remarkViewHolder.remindTimeLayout.setVisibility(View.GONE);
                // 提前时间
                remarkViewHolder.remindBeforeText.setText(ProgrammeTimeFormatter.getNotifyTimeLabel(DeviceInfo.appContext, remarkItem.getRemark().getAlarmTime()));
                //重复
                remarkViewHolder.cycleText.setText(ProgrammeTimeFormatter.getRepeatTimeLabel(DeviceInfo.appContext, remarkItem.getRemark().getEndTime()));
            } else if (2 == remarkItem.getRemark().getTag()) {

                remarkViewHolder.titleText.setText("纪念日");
                //提醒时间
                remarkViewHolder.remindText.setText(ProgrammeTimeFormatter.formatFullDate(remarkItem.getRemark().getStartTime() * 1000));
                //提醒时间布局隐藏
                remarkViewHolder.remindTimeLayout.setVisibility(View.GONE);
                // 提前时间
                remarkViewHolder.remindBeforeText.setText(ProgrammeTimeFormatter.getNotifyTimeLabel(DeviceInfo.appContext, remarkItem.getRemark().getAlarmTime()));
                //重复
                remarkViewHolder.cycleText.setText(ProgrammeTimeFormatter.getRepeatTimeLabel(DeviceInfo.appContext, remarkItem.getRemark().getEndTime()));
            } else if (3 == remarkItem.getRemark().getTag()) {

                remarkViewHolder.titleText.setText("家乡");
                //提前时间
                remarkViewHolder.remindBeforeText.setVisibility(View.GONE);
                // 提醒时间布局隐藏
                remarkViewHolder.remindTimeLayout.setVisibility(View.GONE);
                //重复
                remarkViewHolder.cycleText.setVisibility(View.GONE);
                remarkViewHolder.remindText.setVisibility(View.GONE);
            } else if (4 == remarkItem.getRemark().getTag()) {

                remarkViewHolder.titleText.setText("毕业院校");
                //提前时间
                remarkViewHolder.remindBeforeText.setVisibility(View.GONE);
                //提醒时间布局
                remarkViewHolder.remindTimeLayout.setVisibility(View.GONE);
                //重复
                remarkViewHolder.remindText.setVisibility(View.GONE);
                remarkViewHolder.cycleText.setVisibility(View.GONE);
            } else {

                // Plain remarks hide the title and tagged fields. Their reminder line stays
                // visible only when startTime is positive, matching addRemarkView.
                remarkViewHolder.remindText.setVisibility(View.GONE);
                remarkViewHolder.remindBeforeText.setVisibility(View.GONE);
                remarkViewHolder.titleText.setVisibility(View.GONE);
                remarkViewHolder.cycleText.setVisibility(View.GONE);
                if (remarkItem.getRemark().getStartTime() <= 0L) {

                    remarkViewHolder.remindTimeLayout.setVisibility(View.GONE);
                }
            }
        }

        // 图片
        if (images.size() > 0) {

            // A picture remark replaces the text area, and its reminder line is hidden.
            remarkViewHolder.photoLayout.setVisibility(View.VISIBLE);
            remarkViewHolder.contentLayout.setVisibility(View.GONE);
            remarkViewHolder.remindTimeLayout.setVisibility(View.GONE);
            com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            //设置显示图片用的显示参数
            com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // Two or more images go to a horizontal gallery. Its adapter receives the shared
            // remarks, items, model, list and row views.
            if (images.size()>1) {
                remarkViewHolder.photoScroll.setVisibility(View.VISIBLE);

                CardDetailAdapter cardDetailAdapter = new CardDetailAdapter(this, images ,remarkItem,remarks,remarkModel,
                        remarkViewHolder.photoScroll, remarks, items, dateFormat, commentList, itemView, remarkViewHolder.photoLayout, imageLoader, options);
                remarkViewHolder.photoScroll.setAdapter(cardDetailAdapter);
            } else if(images.size() == 1) {
                Logger.info("CardCommentActivity2", "getRemark: images.get(0).toString() = " + images.get(0));
                remarkViewHolder.contentImage.setVisibility(View.VISIBLE);
                if(images.get(0).contains("http")){

                    imageLoader.displayImage(images.get(0), remarkViewHolder.contentImage ,options);
                } else{

                    imageLoader.displayImage("file://"+images.get(0), remarkViewHolder.contentImage ,options);
                }

                    Logger.info("CardCommentActivity2", "getRemark1: images.get(0).toString() = " + images.get(0));

                // The tag holds the image list, which the click handler hands to the full-screen
                // viewer.
                remarkViewHolder.contentImage.setTag(images);

                remarkViewHolder.contentImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(),"CD2902");
                        Intent intent = new Intent(getApplicationContext(),RemarkEditBigPicActivity.class);
                        Bundle bundle = new Bundle();
                        // The tag holds an ArrayList, so the cast to Serializable succeeds. The
                        // viewer opens at position 0 with request code 7.
                        bundle.putSerializable("pictures", (Serializable) v.getTag());
                        intent.putExtra("position",0);
                        intent.setAction("review");
                        intent.putExtras(bundle);
                        startActivityForResult(intent,7);
                    }
                });
            }
        } else {
            remarkViewHolder.photoLayout.setVisibility(View.GONE);
        }

        // 播放语音
        if (voices.size() > 0) {
            // A voice remark replaces the text area with the play button.
            remarkViewHolder.voiceLayout.setVisibility(View.VISIBLE);
            remarkViewHolder.contentLayout.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(voices.get(0))) {
                // A separate player is created per voice remark only to read its duration for the
                // button label, and it is released once prepared. The player field is created
                // once, and playVoice reuses it.
                if (player == null) {
                    player = new MediaPlayer();
                }
                final MediaPlayer probe = new MediaPlayer();
                try {

                    probe.setDataSource(this, Uri.parse(voices.get(0)));
                    if (probe != null) {
                        // 使用媒体音量播放
                        probe.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        probe.prepareAsync();
                        probe.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {

                                // Duration is in ms and is shown in whole seconds with '' after
                                // it, capped at 60. For example, 45300 ms shows 45'', and 75000 ms
                                // shows 60''.
                                if (mp.getDuration() / 1000 < 60) {

                                    remarkViewHolder.voiceButton.setText(Math.abs(mp.getDuration() / 1000) + "\'\'");
                                } else {
                                    remarkViewHolder.voiceButton.setText("60\'\'");
                                }
                                mp.release();
                            }
                        });
                        // The shared player reports completion to onCompletion, which resets the
                        // playing button.
                        player.setOnCompletionListener(this);
                        probe.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //把音频文件存储进去
                remarkViewHolder.voiceButton.setTag(R.id.tag_first, voices.get(0));
                remarkViewHolder.voiceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String filePath;
                        com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP02-205");
                        // Any running blink is cancelled first. The cancel listener restores that
                        // button's alpha.
                        if (playingAnimator != null) {
                            playingAnimator.cancel();
                        }
                        // Three cases. When nothing is selected, this clip starts. When this
                        // button is already selected, playback is paused or resumed. When another
                        // button is selected, that clip is stopped and its icon reset, and this
                        // clip is loaded and started.
                        if (playingButton == null) {
                            playingButton = remarkViewHolder.voiceButton;
                            filePath = (String) v.getTag(R.id.tag_first);
                            playVoice(filePath);

                            setButtonIcon(playingButton, R.drawable.voice_pause_drawable);
                            playingAnimator = createAlphaAnimator(playingButton);
                            playingAnimator.start();
                            Logger.info("CardCommentActivity2", "onClick: mPlayingVoiceAnimator = 1");
                        } else if (playingButton == remarkViewHolder.voiceButton) {
                            try {

                                if (player.isPlaying()) {
                                    player.pause();
                                    playingAnimator.cancel();
                                    setButtonIcon(playingButton, R.drawable.comment_voice_play_selector);
                                    Logger.info("CardCommentActivity2", "onClick: mPlayingVoiceAnimator = 2" + player);
                                } else {

                                    player.start();
                                    setButtonIcon(playingButton, R.drawable.voice_pause_drawable);
                                    playingAnimator = createAlphaAnimator(playingButton);
                                    playingAnimator.start();
                                    Logger.info("CardCommentActivity2", "onClick: mPlayingVoiceAnimator = 3" + player);
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        } else {
                            player.stop();
                            playingAnimator.cancel();
                            setButtonIcon(playingButton, R.drawable.comment_voice_play_selector);
                            playingButton = remarkViewHolder.voiceButton;
                            filePath = (String) v.getTag(R.id.tag_first);
                            playVoice(filePath);
                            playingAnimator = createAlphaAnimator(playingButton);
                            playingAnimator.start();
                            setButtonIcon(playingButton, R.drawable.voice_pause_drawable);
                            Logger.info("CardCommentActivity2", "onClick: mPlayingVoiceAnimator = 4");
                        }
                    }
                });
            }
        } else {
            remarkViewHolder.voiceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 查看是否有备注信息
     */
    public void loadRemarks() {

        // Does nothing without a card. The screen then keeps its initial empty layout.
        if (card != null) {
            // The database read and the download request run on the app's background looper rather
            // than the main thread.
            final Handler handler = new Handler(BaseApplication.getBackgroundLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    remarks = remarkModel.getRemarksByVcardId(card.getServerId());
                    Logger.debug("CardCommentActivity2", "RemarkBean download sync getServerId()= " + card.getServerId());
                    // Locally stored remarks are shown directly. Only when there are none is the
                    // list requested from the server.
                    if (remarks != null && remarks.size() != 0) {
                        refreshHandler.sendEmptyMessage(1);
                    } else {
                        //download
                        CardRemark cardRemark = new CardRemark();
                        // A query remark carries the card's server id and upload time for the
                        // download.
                        cardRemark.setServerId(card.getServerId());
                        cardRemark.setModifyTime(card.getUploadTime());
                        cardRemark.setVcardId(card.getServerId());
                        Logger.debug("CardCommentActivity2", "RemarkBean download sync getServerId()= " + cardRemark.getServerId());
                        remarkModel.downloadRemarkList(cardRemark, new RemarkModel.RemarkCallback() {

                            //请求备注成功的回调
                            @Override
                            public void onRemarksLoaded(List<CardRemark> data) {

                                Logger.debug("CardCommentActivity2", "RemarkBean onSuccess bean= " + data.toString());
                                // Copied into a new list that replaces remarks before the refresh
                                // is posted.
                                remarks = new ArrayList<>();
                                for (int i = 0; i < data.size(); i++) {
                                    remarks.add(data.get(i));
                                }
                                refreshHandler.sendEmptyMessage(1);
                            }

                            @Override
                            public void onRemarkSuccess(CardRemark bean) {

                            }

                            @Override
                            public void onRemarkFailed(int errCode, CardRemark bean) {
                                Logger.debug("CardCommentActivity2", "RemarkBean failed status= " + errCode);
                                // A failed download also triggers a refresh. With remarks still
                                // empty, refreshUI shows the empty view.
                                refreshHandler.sendEmptyMessage(1);
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Called on the main thread by RefreshHandler. It rebuilds the list from remarks, or shows the
     * placeholder when there are none.
     */
    public void refreshUI() {

        if (remarks != null && remarks.size() > 0) {

            Logger.debug("CardCommentActivity2", "RefreshUI mRemarkBeans.size()= " + remarks.size());
            showRemarks(remarks);
        } else {
            showEmptyView();
            Logger.debug("CardCommentActivity2", "RefreshUI why mRemarkBeans is null?");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                // Request code 5 is the voice recorder. A saved remark is inserted at the top of
                // the list.
                case 5:
                    if (data != null) {
                        if (data.getBooleanExtra("save_item", false)) {
                            CardRemark remark = (CardRemark) data.getSerializableExtra("remark");
                            if (remark != null) {
                                addRemarkItem(remark);
                            }
                        }
                    }
                    break;
                // Request code 6 is the text and tagged editors. A saved remark is inserted, a
                // deleted one fades out and is removed, and an update is drawn in place. Any other
                // OK result reloads every remark.
                case 6:
                    if (data != null && data.getBooleanExtra("save_item", false)) {
                        CardRemark remark = (CardRemark) data.getSerializableExtra("remark");
                        if (remark != null) {
                            addRemarkItem(remark);
                        }
                    } else if (data != null && data.getBooleanExtra("delete_item", false)) {
                        // Only the remark area fades, over 500 ms, before the whole selected row
                        // is removed.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(selectedView.findViewById(R.id.ll_comment_remark), "alpha", 1.0f, 0.0f);
                        animator.setDuration(500);
                        animator.addListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                commentList.removeView(selectedView);
                                if (selectedItem != null) {
                                    removeRemark(selectedItem);
                                }
                            }
                        });
                        animator.start();
                    } else if (data != null && data.getBooleanExtra("update_item", false)) {

                        CardRemark remark = (CardRemark) data.getSerializableExtra("remark");
                        if (remark != null) {

                            showRemarkDetail(remark);
                        }
                    } else {

                        loadRemarks();
                    }
                    break;
                // Request code 3 is the camera.
                case 3:

                    handleCameraResult(data);
                    break;

                // Request code 2 is the album. Every selected path is added to the list cleared
                // before the album opened, and they are saved as one remark with all the images.
                case 2:

                    List<ImageItem> items = (List<ImageItem>) data.getSerializableExtra("selectedBitmapPath");

                    for (int i = 0; i < items.size(); i++) {
                        String path = items.get(i).getImagePath();
                        if (TextUtils.isEmpty(path)) {
                            path = items.get(i).getImagePath();
                        }
                            picturePaths.add(path);
                    }
                    saveCommentRemark();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Runs when the shared player finishes a clip. It restores the play icon, stops the blink
        // and clears playingButton, so the next click starts a clip afresh.
        if (playingButton != null) {
            setButtonIcon(playingButton, R.drawable.comment_voice_play_selector);
            playingAnimator.cancel();
            playingButton = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_comment2);
        commentList = (LinearLayout) findViewById(R.id.comment_list);
        scrollView = (ScrollView) findViewById(R.id.sv_comment_list);
        // Turns off the overscroll glow and stretch.
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        bottomLayout = findViewById(R.id.layout_bottom);
        finishLayout = findViewById(R.id.rl_bottom_finish);
        remarkModel = new RemarkModel(CardCommentActivity2.this);
        // Uses the default locale and day precision. The same format drives both grouping and
        // labels.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        Intent intent = getIntent();

        // The card comes either as a serialized CardInfo or from server ids in the intent.
        if (intent.hasExtra("CARD")) {

            card = (CardInfo) intent.getSerializableExtra("CARD");
        } else if (intent.hasExtra("card_server_id")) {

            CardModel cardModel = new CardModel(this);
            String remarkId = intent.getStringExtra("comment_server_id");
            CardRemark remark = remarkModel.getRemarkByServerId(remarkId);
            String vcardId = intent.getStringExtra("card_server_id");
            if (remark != null) {

                // A stored remark's vcard id takes precedence over the card_server_id extra.
                vcardId = remark.getVcardId();
            }
            card = cardModel.findCardByServerId(vcardId);

            // When the server-id lookup fails, the card is looked up again through its local id.
            if (card == null) {
                long id = cardModel.getIdByServerId(vcardId);
                card = new CardModel(this).getCard(id);
            }
            // With no card found, a not-found screen opens, and the return skips initViews and
            // loadRemarks, which both use card.
            if (card == null) {

                startActivity(new Intent(DeviceInfo.appContext, NotCardDataActivity.class));
                finish();
                return;
            }
        }
        initViews();
        loadRemarks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped and the player released, so it cannot play after the screen is gone.
        if (player != null) {

            if (player.isPlaying()) {

                player.stop();
            }
            player.release();
            player = null;
        }
        if (playingAnimator != null && playingAnimator.isRunning()) {

            playingAnimator.cancel();
            playingAnimator = null;
        }
        if (popupWindow != null && popupWindow.isShowing()) {

            popupWindow.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd("OP02");
        com.umeng.analytics.MobclickAgent.onPause(this);
        // Leaving the screen stops playback and resets the icon. Clearing playingButton makes the
        // next click load the clip again rather than resume the stopped player.
        if (player != null && player.isPlaying()){

            player.stop();
            setButtonIcon(playingButton, R.drawable.comment_voice_play_selector);
        }
        if (playingAnimator != null && playingAnimator.isRunning()){

            playingAnimator.cancel();
            playingAnimator = null;
            playingButton = null;
        }
    }

    /**
     * 处理请求授权的结果回调
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 权限结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case 3:

                // Only grantResults[0] is checked, which is the first permission requested (camera
                // for code 3, audio for code 4).
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    openCamera();
                } else {
                    ToastUtils.showToast(this, getResources().getString(R.string.camera_permission));
                }
                break;
            case 4:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createRecordDir();
                    Intent intent = new Intent(getApplicationContext(), CommentVoiceActivity.class);
                    // Repeats the recorder launch from startVoiceRecord once the permission is
                    // granted.
                    intent.putExtra("card_id", card.getLocalId());
                    startActivityForResult(intent, 5);
                    //添加语音备注
                    com.umeng.analytics.MobclickAgent.onEvent(getApplicationContext(), "OP0204");
                } else {
                    ToastUtils.showToast(this, getResources().getString(R.string.audio_permission));
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart("OP02");
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    /**
     * 为日期分组条目生成负数 id
     */
    private static class IdCounter {

        /**
         * A static counter shared across all instances of this screen, so header ids never repeat
         * while the process lives.
         */
        private static AtomicInteger counter = new AtomicInteger(0);

        public static long nextId() {

            // Counts down from 0, giving -1, -2 and so on.
            return counter.decrementAndGet();
        }
    }

    /**
     * 处理是否需要刷新Ui的handler
     */
    static class RefreshHandler extends Handler {

        /**
         * Holds the activity only weakly, so a pending message does not keep a closed screen in
         * memory.
         */
        private final WeakReference<CardCommentActivity2> activityRef;

        public RefreshHandler(CardCommentActivity2 activity) {

            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            CardCommentActivity2 activity = activityRef.get();

            // Message 1 is the only kind sent; loadRemarks posts it after loading or downloading.
            switch (msg.what) {
                case 1:

                    activity.refreshUI();
                    break;
            }
        }

    }

    /**
     * 列表中的一行：日期分组标题或一条备注
     */
    public class RemarkItem {
        /**
         * 0 for a date header and 1 for a remark. It is set by setDateText or setRemark, so it
         * always matches the type held in content.
         */
        private int itemType;
        /**
         * Holds a date String for headers and a CardRemark for remarks.
         */
        private Object content;
        /**
         * addGroupView sets it to 1 for headers; remark rows keep 0. removeRemark uses it to tell
         * them apart.
         */
        public int layoutType;
        private View view;

        /**
         * The remark's id for remark rows, and a negative IdCounter value for headers.
         */
        private long id;

        RemarkItem(CardRemark remark) {

            this.id = remark.getRemarkId();
            setRemark(remark);
        }

        RemarkItem(String dateText) {
            this.id = IdCounter.nextId();
            setDateText(dateText);
        }

        private void setItemType(int itemType) {
            this.itemType = itemType;
        }

        public int getItemType() {
            return itemType;
        }

        public void setLayoutType(int layoutType) {
            this.layoutType = layoutType;
        }

        public void setView(View view) {
            this.view = view;
        }

        public void setRemark(CardRemark remark) {
            setItemType(1);
            this.content = remark;
        }

        public void setDateText(String dateText) {
            setItemType(0);
            this.content = dateText;
        }

        public String getDateText() {
            // For a remark row this returns the remark's toString() rather than a date.
            return content.toString();
        }

        public CardRemark getRemark() {
            // Valid only for itemType 1. On a header, the String content throws
            // ClassCastException.
            return (CardRemark) content;
        }

        public View getView() {
            return view;
        }

    }

    /**
     * RemarkItem 的视图模型
     */
    class RemarkViewHolder {

        TextView timeText;
        LinearLayout contentLayout;
        TextView remarkText;
        /**
         * Reminder line for plain remarks, shown only when startTime is positive.
         */
        LinearLayout remindTimeLayout;//提醒时间
        TextView remindTimeText;

        LinearLayout voiceLayout; // 语音布局 id:ll_comment_voice
        Button voiceButton; // 播放按钮 id:btn_comment_voice

        LinearLayout photoLayout; // 图片布局 id:ll_comment_photo
        /**
         * Gallery used when a remark has two or more images.
         */
        MyHorizontalScrollView photoScroll; // 图片横向滚动
        /**
         * Single image view used when a remark has exactly one image.
         */
        ImageView contentImage;
        LinearLayout galleryLayout; // 图片画廊布局 id:id_gallery
        TextView titleText;//备注标题布局
        /**
         * Date field for tagged remarks; hidden for tags 3 and 4 and for plain remarks.
         */
        TextView remindText;
        TextView remindBeforeText;
        TextView cycleText;
        /**
         * Repeat label in the plain remark's reminder line, separate from cycleText.
         */
        TextView cycleText1;


        public RemarkViewHolder(View itemView) {

            // Every view is looked up once when the row is built, so binding and updates avoid
            // repeated findViewById calls.
            timeText = (TextView) itemView.findViewById(R.id.tv_comment_starttime);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.ll_comment_remark);
            remarkText = (TextView) itemView.findViewById(R.id.tv_comment_remark);
            remindTimeLayout = (LinearLayout) itemView.findViewById(R.id.ll_comment_remindtime);
            remindTimeText = (TextView) itemView.findViewById(R.id.tv_comment_remindtime);
            voiceLayout = (LinearLayout) itemView.findViewById(R.id.ll_comment_voice);
            voiceButton = (Button) itemView.findViewById(R.id.btn_comment_voice);
            photoLayout = (LinearLayout) itemView.findViewById(R.id.ll_comment_photo);
            photoScroll = (MyHorizontalScrollView) itemView.findViewById(R.id.comment_photo);
            contentImage = (ImageView) itemView.findViewById(R.id.id_content);
            galleryLayout = (LinearLayout) itemView.findViewById(R.id.id_gallery);
            titleText = (TextView) itemView.findViewById(R.id.tv_comment_title);
            //提醒时间
            remindText = (TextView) itemView.findViewById(R.id.tv_comment_remind);
            // 提前
            remindBeforeText = (TextView) itemView.findViewById(R.id.tv_comment_remind_before);
            // 重复
            cycleText = (TextView) itemView.findViewById(R.id.tv_comment_cycle);
            cycleText1 = (TextView) itemView.findViewById(R.id.tv_comment_cycle1);
        }
    }
}
