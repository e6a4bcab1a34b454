/*
 * Adapter that shows each CardBean as a slidable row with a card image, a name title and a hidden
 * right panel holding delete and detail buttons. createItemView builds each row and its row-level
 * listeners on first use, then reuses them through a CardViewHolder stored as the view's tag.
 * Every bind rewrites the position tags that the listeners read. openedItem2 is shared by all rows
 * so that opening another row, or tapping delete or detail, closes the row that was open. Delete
 * and detail taps reach the CardActionListener by position, and a tap on the row itself opens
 * CardSlideActivity.
 */
package com.telnero.ecard.view.wallets.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.slidelistview.OraSlideListView;
import com.telnero.ecard.framework.view.slidelistview.SlideItemView;
import com.telnero.ecard.model.card2.CardBean;
import com.telnero.ecard.view.scan.utils.ImageUtils;
import com.telnero.ecard.view.wallets.activity.CardSlideActivity;

import java.util.ArrayList;
import java.util.List;

public class CardListAdapter extends OraSlideListView.SlideItemAdapter {

    /**
     * The adapter's own copy; setItems clears and refills it, so later changes to the caller's
     * list are not seen until setItems is called again.
     */
    private List<CardBean> items = new ArrayList<>();
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The row last reported open; rows are closed through it, and it is never reset to null.
     */
    private SlideItemView openedItem2;
    private Context context;
    private CardActionListener listener;

    /**
     * Computed once from the screen width when the first row is built and reused for every row
     * after.
     */
    private int itemWidth;
    private int itemHeight;

    public interface CardActionListener {
        public void onDeleteClick(int position);
        public void onDetailClick(int position);
    }

    private class CardViewHolder {
        public ImageView image;
        public TextView nameView;
        public View deleteHolder;
        public View detailHolder;
    }

    public CardListAdapter(Context context, List<CardBean> items, CardActionListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        setItems(items);
    }

    /**
     * A null list makes addAll throw NullPointerException, and an empty list clears the adapter.
     * This method does not call notifyDataSetChanged itself.
     */
    public void setItems(List<CardBean> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public SlideItemView createItemView(int position, View convertView, ViewGroup parent) {
        SlideItemView si = (SlideItemView) convertView;
        final CardViewHolder cardHolder;
        // A new row: this branch inflates the content, title and right views and installs the
        // listeners that stay with the view through rebinding.
        if(si == null){
            cardHolder = new CardViewHolder();
            View contentView = LayoutInflater.from(context).inflate(R.layout.mw_card_list_item, null);
            si = new SlideItemView(context);
            si.setContentView(contentView);
            cardHolder.image = (ImageView) si.findViewById(R.id.iv_wallet_card_list_item_img);

            View titlesView = LayoutInflater.from(context).inflate(R.layout.wallet_card_name_layout, null);
            si.setTitleView(titlesView);
            cardHolder.nameView = (TextView) titlesView.findViewById(R.id.iv_wallet_card_list_item_name);

            View rightView = si.inflateRightView(R.layout.wallet_right_layout);
            cardHolder.deleteHolder = rightView.findViewById(R.id.delete_holder);
            cardHolder.detailHolder = rightView.findViewById(R.id.detial_holder);

            si.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // The position comes from the delete holder's tag, which is rewritten on every
                    // bind, so a recycled row opens the card at its current position.
                    int tag = (Integer) cardHolder.deleteHolder.getTag();
                    Intent intent = new Intent(context, CardSlideActivity.class);
                    intent.putExtra("index",tag);
                    context.startActivity(intent);
                }
            });

            si.setOnSlideListener(new SlideItemView.OnSlideListener() {

                @Override
                public void onSlideStateChanged(View slideItem, int state) {
                    // Closes the previously opened row when a different row changes state.
                    if (openedItem2 != null && openedItem2 != slideItem) {
                        //关闭上一个没关闭的item
                        openedItem2.closeItem();
                    }

                    //记录当前滑开的item
                    if (state == 2) {
                        // Only state 2 records the row as the open one.
                        openedItem2 = (SlideItemView) slideItem;
                    }

                }

                @Override
                public void onSlideProgress(View slideItem, int sx, int sy, int direction) {
                }
            });
            si.setTag(cardHolder);
            if (itemWidth == 0) {
                // Example: with a 1080 px screen and dipToPx(10) returning 30, itemWidth is 1080 -
                // 60 = 1020 and itemHeight is 1020 * 3 / 5 = 612, a 5:3 image.
                itemWidth = DeviceUtil.getScreenWidth(context) - ImageUtils.dipToPx(context, 10.0F) * 2;
                itemHeight = (itemWidth * 3) / 5;
            }
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            imageParams.gravity = Gravity.CENTER;// android:layout_gravity

            cardHolder.image.setLayoutParams(imageParams);
            cardHolder.image.setPadding(0, 0, ImageUtils.dipToPx(context, 2.0F), 0);

        } else {
            // A recycled row is closed so that it does not appear slid open at its new position.
            si.closeItem();
            cardHolder = (CardViewHolder) si.getTag();
        }
        // Both holders carry the current position for the click listeners that read v.getTag().
        cardHolder.deleteHolder.setTag(position);
        cardHolder.detailHolder.setTag(position);
        CardBean cardBean = items.get(position);
        if(cardBean != null) {

            Logger.debug("CardListAdapter","position="+position+"--------cardbean = "+cardBean.toString());
            if(cardBean.getCardName() != null)
                cardHolder.nameView.setText(cardBean.getCardName());
            else
                cardHolder.nameView.setText("");
            if(cardBean.getFrontImgUri() != null) {
                DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
                // The front image URI is loaded as a local file path; resetViewBeforeLoading
                // clears a recycled row's old image while the new one loads.
                imageLoader.displayImage("file://"+cardBean.getFrontImgUri(), cardHolder.image, options);
            } else {
                // Cancels any load still pending from the row's previous card so it cannot fill
                // this row later.
                imageLoader.cancelDisplayTask(cardHolder.image);
                cardHolder.image.setImageDrawable(null);
            }
            // Listeners are replaced on every bind; the position still comes from the tag, not
            // from a captured variable.
            cardHolder.deleteHolder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.debug("AAA", "AAA4");
                    if(listener != null) {
                        int deletePosition = (Integer) v.getTag();
                        listener.onDeleteClick(deletePosition);
                        if (openedItem2 != null)
                            openedItem2.closeItem();
                    }
                    // The analytics event is sent even when no listener is set.
                    com.umeng.analytics.MobclickAgent.onEvent(context, "W2308");
                }

            });
            cardHolder.detailHolder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.debug("AAA", "AAA3");
                    if(listener != null) {
                        int detailPosition = (Integer) v.getTag();
                        listener.onDetailClick(detailPosition);
                        if (openedItem2 != null)
                            openedItem2.closeItem();
                    }
                }
            });
        }
        return si;
    }

}
