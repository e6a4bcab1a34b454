/*
 * Shows a card's pictures as gallery items and lets the user delete the comment those pictures
 * belong to. getView binds each picture path or URL to an ImageView through the shared
 * ImageLoader. A tap opens the full-size picture viewer, and a long press opens a popup with a
 * delete option. Choosing delete fades the comment view out, removes it from commentContainer, and
 * calls removeComment. removeComment then updates cardComments and commentItems, drops a date
 * heading that no longer has any comments under it, and marks the remark deleted through
 * RemarkModel.
 */
package com.telnero.ecard.view.cards.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.view.cards.activity.CardCommentActivity2;
import com.telnero.ecard.view.cards.activity.RemarkEditBigPicActivity;
import com.telnero.ecard.view.scan.view.MyHorizontalScrollView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;

public class CardDetailAdapter {
    private Context context;
    private List<String> pictures;
    private ImageLoader imageLoader;
    /**
     * Attached to every picture view under R.id.tag_second so that the delete handler can find the
     * comment item the picture belongs to.
     */
    private CardCommentActivity2.RemarkItem commentItem;
    private List<CardRemark> commentCards;
    private RemarkModel cardManager;
    private MyHorizontalScrollView scrollView;
    private List<CardRemark> cardComments;
    private List<CardCommentActivity2.RemarkItem> commentItems;
    private SimpleDateFormat dateFormat;
    private LinearLayout commentContainer;
    /**
     * The whole comment view that is faded out and removed from commentContainer when the delete
     * option is chosen.
     */
    private View commentView;
    /**
     * Kept as a field so that opening a new menu can first dismiss one that is still showing.
     */
    private PopupWindow popupWindow;
    private LayoutInflater inflater;
    private LinearLayout anchorView;
    private TextView deleteText;
    private DisplayImageOptions displayOptions;
    private int quarterWidth;
    private int fifthWidth;

    public CardDetailAdapter(Context context, List<String> pictures, CardCommentActivity2.RemarkItem commentItem, List<CardRemark> commentCards,
                             RemarkModel cardManager, MyHorizontalScrollView scrollView, List<CardRemark> cardComments,
                             List<CardCommentActivity2.RemarkItem> commentItems, SimpleDateFormat dateFormat, LinearLayout commentContainer, View commentView,
                             LinearLayout anchorView, ImageLoader imageLoader, DisplayImageOptions options) {
        this.context = context;
        this.pictures = pictures;
        this.commentItem = commentItem;
        this.commentCards = commentCards;
        this.cardManager = cardManager;
        this.scrollView = scrollView;
        this.cardComments = cardComments;
        this.commentItems = commentItems;
        this.dateFormat = dateFormat;
        this.commentContainer = commentContainer;
        this.commentView = commentView;
        inflater = LayoutInflater.from(context);
        this.anchorView = anchorView;

        // The screen metrics read here feed the two width values below.
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // Screen width minus 12dp, split four or five ways; for example, 1080 px at density 3
        // gives (1080 - 36) / 4 = 261 and (1080 - 36) / 5 = 208.
        quarterWidth = (int) ((dm.widthPixels - 12.0f * dm.density) / 4);
        fifthWidth = (int) ((dm.widthPixels - 12.0f * dm.density) / 5);
        this.imageLoader = imageLoader;
        this.displayOptions = options;

    }

    /**
     * Normalises a remark time to milliseconds by treating values with fewer than 13 digits as
     * seconds, so 1500000000 becomes 1500000000000. A null remark, or a time of 0, yields 0.
     */
    private long getTimeMillis(CardRemark remark) {
        long time = 0;
        if (remark != null) {
            time = remark.getRemarkTime();
            if (String.valueOf(time).length() < 13) {
                time = time * 1000;
            }
        }
        return time;
    }

    /**
     * A null item does nothing. A remark counts as the same day when both times format to the same
     * string under dateFormat.
     */
    private void removeComment(CardCommentActivity2.RemarkItem item) {
        if (item != null) {
            CardRemark remark = item.getRemark();
            cardComments.remove(remark);
            // result ends as the index of the item being removed. resultLenth counts the other
            // comment items, those with layoutType 0, that share its date.
            int result = -1;
            int resultLenth = 0;
            for (int i = 0; i < commentItems.size(); i++) {
                //comment item
                if (commentItems.get(i).layoutType == 0) {
                    CardRemark curRemark = commentItems.get(i).getRemark();
                    if (curRemark.getRemarkId() != remark.getRemarkId()) {
                        if (dateFormat.format(Long.valueOf(getTimeMillis(curRemark))).equals(dateFormat.format(Long.valueOf(getTimeMillis(remark))))) {
                            resultLenth++;
                        }
                    } else {
                        result = i;
                    }
                }
            }
            // When no other comment shares the date, the entry just before the removed comment in
            // commentItems is treated as its date heading, so its view and entry are dropped too.
            if (resultLenth == 0) {
                //remove date view
                if (result != -1) {
                    commentContainer.removeView(commentItems.get(result - 1).getView());
                    commentItems.remove(commentItems.get(result - 1));
                }
            }
            // When this leaves the list empty, the container is cleared and the empty-state layout
            // is shown in its place.
            commentItems.remove(item);
            if (commentItems.size() == 0 || commentItems == null) {
                showEmptyView();
            }
            // The model is told about the deletion only after the local lists and views have been
            // updated.
            cardManager.markRemarkDeleted(remark);
        }
    }

    /**
     * Clears every child of commentContainer before adding the empty-state layout, so no stale
     * date headings or comments remain.
     */
    private View showEmptyView() {
        commentContainer.removeAllViews();
        View rootView = LayoutInflater.from(context).inflate(R.layout.fragment_card_detail_comment_empty, null);
        commentContainer.addView(rootView);
        return rootView;
    }


    public int getCount() {
        return pictures.size();
    }




    /**
     * Inflates the row only when no recycled convertView is given and reuses the ViewHolder stored
     * in its tag otherwise. The click and tag setup below runs on every bind, so recycled views
     * get handlers for their current position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.activity_index_gallery_item, parent, false);

            viewHolder.image = (ImageView) convertView.findViewById(R.id.id_index_gallery_item_image);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.image.setAdjustViewBounds(true);
        viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);

        if (!pictures.get(position).contains("http")) {
            imageLoader.displayImage("file://" + pictures.get(position), viewHolder.image, displayOptions);
        } else {
            imageLoader.displayImage(pictures.get(position), viewHolder.image, displayOptions);
        }

        // Passes the whole picture list and the tapped index, so the viewer can open at that
        // picture and page through the rest.
        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "CD2902");
                Intent intent = new Intent(context, RemarkEditBigPicActivity.class);
                Bundle args = new Bundle();
                args.putSerializable("pictures", (Serializable) pictures);
                intent.putExtra("position", position);
                intent.setAction("review");
                intent.putExtras(args);
                context.startActivity(intent);
            }
        });

        viewHolder.image.setTag(R.id.tag_second, commentItem);
        // Returns true to consume the long press, so it does not also trigger the tap handler.
        viewHolder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showLongClickMenu(v, scrollView);
                MobclickAgent.onEvent(context, "OP02-202");
                return true;
            }
        });


        return convertView;
    }

    /**
     * The popup built here holds one delete option and is positioned relative to the anchorView
     * field.
     */
    public void showLongClickMenu(final View itemView, View anchor) {

        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_long_click_dialog, null);
        deleteText = (TextView) contentView.findViewById(R.id.tv_delete);
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment is removed only in onAnimationEnd, after the 500 ms fade from alpha
                // 1 to 0 has finished.
                ObjectAnimator animator = ObjectAnimator.ofFloat(commentView, "alpha", 1f, 0f);
                animator.setDuration(500);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        commentContainer.removeView(commentView);
                        // Reads the comment item back from the tag that getView stored on the
                        // pressed picture.
                        removeComment((CardCommentActivity2.RemarkItem) itemView.getTag(R.id.tag_second));
                    }
                });

                animator.start();
                // The popup closes right away while the fade keeps running.
                popupWindow.dismiss();
            }
        });


        // Closes a menu left open from an earlier long press before the field is replaced.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setOutsideTouchable(true);

        // An empty background drawable set together with outside-touchable lets a touch outside
        // the popup close it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        //获取删除文本view的高度和宽度
        int height = deleteText.getHeight() == 0 ? 145 : deleteText.getHeight();
        int width = deleteText.getWidth() == 0 ? 212 : deleteText.getWidth();

        // deleteText was just inflated and has not been laid out, so its size reads 0 and the
        // fallbacks 145 x 212 are used. The x offset centres the popup over anchorView, and the y
        // offset lifts it above anchorView with a 25 px overlap. For a 600 x 200 anchor this gives
        // x = (600 - 212) / 2 = 194 and y = -200 - 145 + 25 = -320.
        popupWindow.showAsDropDown(anchorView, (anchorView.getWidth() - width) / 2, -anchorView.getHeight() - height + 25);

    }

    private class ViewHolder {
        ImageView image;
    }
}
