/*
 * Shows CardContact items in a staggered grid as text tiles, image tiles and two kinds of
 * video-thumbnail tiles, with an optional loading footer after the last item. getItemViewType
 * picks the tile from each item's kind and, for kind 2, from the ratio getExtra / getMobile.
 * onCreateViewHolder inflates the matching layout. onBindViewHolder sets the view height to one of
 * three heights derived from screen width, then loads text or an image. setItems swaps the list
 * and updateFooter shows, hides or relabels the footer, each issuing the notify call RecyclerView
 * needs.
 */
package com.telnero.ecard.view.cards.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.cards.group.CardContact;

import java.util.ArrayList;
import java.util.List;

public class PersonalPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read without a null check by getItemCount and getItemViewType, so setItems must run before
     * the list asks for items.
     */
    private List<CardContact> items;
    /**
     * Tile heights in pixels, fixed at construction: index 0 is a quarter of the screen width, 1 a
     * half and 2 three quarters.
     */
    private ArrayList<Integer> heights;
    private Context context;
    private boolean footerVisible;

    /**
     * Compared with 21 and 22 when the footer is bound; any other value leaves the footer views as
     * they were.
     */
    private int footerState;

    public PersonalPageAdapter(Context context) {
        this.context = context;
        heights=new ArrayList<>();
        int w = DeviceUtil.getScreenWidth(context);
        // The int casts truncate; a 1080 px wide screen gives 270, 540 and 810.
        heights.add((int)(w*0.5*0.5));
        heights.add((int)(w*0.5*1));
        heights.add((int)(w*0.5*1.5));
    }



    /**
     * Spins the view about its own centre at 3000 ms per linear turn. Repeat count 100 means 101
     * turns, about 303 seconds, unless state 22 calls clearAnimation first.
     */
    private void startLoadingAnimation(View imageView) {
        RotateAnimation mLoadingAnimation = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mLoadingAnimation.setDuration(3000);
        LinearInterpolator lin = new LinearInterpolator();
        mLoadingAnimation.setInterpolator(lin);
        mLoadingAnimation.setRepeatCount(100);
        imageView.startAnimation(mLoadingAnimation);
    }

    /**
     * loadingIcon is null-checked before use but loadingText is not, so the footer layout must
     * contain the text view.
     */
    private class FootViewHolder extends RecyclerView.ViewHolder {
        ImageView loadingIcon;
        TextView loadingText;

        FootViewHolder(View view) {
            super(view);
            loadingIcon = (ImageView) view.findViewById(R.id.pp_rv_foot_loading);
            loadingText = (TextView) view.findViewById(R.id.pp_rv_foot_loading_text);
        }
    }

    private class TextItemViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        TextItemViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.mpp_item_tv);
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        ImageViewHolder(View view) {
            super(view);
            this.image = (ImageView) view.findViewById(R.id.mpp_item_iv);
        }
    }

    /**
     * Video tile for ratios up to 1.
     */
    private class ImageVideoViewHolder extends RecyclerView.ViewHolder {
        View container;
        ImageView playIcon;
        ImageView image;

        ImageVideoViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.real_mpp_ivtem_viv);
            playIcon = (ImageView) itemView.findViewById(R.id.play_smybol);
            this.image = (ImageView) itemView.findViewById(R.id.mpp_ivtem_viv);
        }
    }

    /**
     * Same as ImageVideoViewHolder but with its own layout ids; used for ratios above 1 and spans
     * the full grid width.
     */
    private class ImageVideoAltViewHolder extends RecyclerView.ViewHolder {
        View container;
        ImageView playIcon;
        ImageView image;

        ImageVideoAltViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.real_mpp_ivtem_viv2);
            playIcon = (ImageView) itemView.findViewById(R.id.play_smybol2);
            this.image = (ImageView) itemView.findViewById(R.id.mpp_ivtem_viv2);
        }
    }

    private void bindImageVideo(RecyclerView.ViewHolder holder, int position) {
        ViewGroup.LayoutParams lp = ((ImageVideoViewHolder) holder).image.getLayoutParams();
        // Only reached with a ratio of at most 1. Exactly 1 gets half height and anything lower
        // gets three quarters; for example 3/4 = 0.75 gives 810 px on a 1080 px screen.
        if(getAspectRatio(position)==1){
            lp.height=heights.get(1);
        }else {
            lp.height=heights.get(2);
        }

        String url = items.get(position).getUrl();
        if (!TextUtils.isEmpty(url)) {
            // Sources starting with "http" load through Glide with full disk caching, a 10%
            // thumbnail first and transparent on error. Any other value is treated as a local file
            // path and decoded on the calling thread, and a failed decode leaves the image view as
            // it was.
            if (url.startsWith("http")) {
                // The context passed to the constructor must be an Activity for this cast.
                Glide.with((Activity) context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).error(R.color.transparent).into(((ImageVideoViewHolder) holder).image);
            } else {
                Bitmap bm = BitmapFactory.decodeFile(url);
                if (bm != null) {
                    ((ImageVideoViewHolder) holder).image.setImageBitmap(bm);
                }
            }
        }
    }

    private void bindImageVideoAlt(RecyclerView.ViewHolder holder, int position) {
        ViewGroup.LayoutParams lp = ((ImageVideoAltViewHolder) holder).image.getLayoutParams();
        // Wide video tiles always get half height, whatever the exact ratio.
        lp.height = heights.get(1);

        String url = items.get(position).getUrl();
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("http")) {
                Glide.with((Activity) context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).error(R.color.transparent).into(((ImageVideoAltViewHolder) holder).image);
            } else {
                Bitmap bm = BitmapFactory.decodeFile(url);
                if (bm != null) {
                    ((ImageVideoAltViewHolder) holder).image.setImageBitmap(bm);
                }
            }
        }
    }

    private boolean isFooterVisible() {
        return footerVisible;
    }

    private void bindImageItem(RecyclerView.ViewHolder holder, int position) {

        ViewGroup.LayoutParams lp = ((ImageViewHolder) holder).image.getLayoutParams();

        // The height is chosen by the item's kind; image items have kind 1, so they get half
        // height.
        lp.height = heights.get(items.get(position).getKind());

        // Image tiles take their source from getAddress, while both video binders use getUrl.
        String url = items.get(position).getAddress();
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("http")) {
                Glide.with((Activity) context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.1f).error(R.color.transparent).into(((ImageViewHolder) holder).image);
            } else {
                Bitmap bm = BitmapFactory.decodeFile(url);
                if (bm != null) {
                    ((ImageViewHolder) holder).image.setImageBitmap(bm);
                }
            }
        }
    }

    private float getAspectRatio(int position) {
        // Both strings are parsed as floats, so a non-numeric value throws NumberFormatException;
        // for example "16" and "9" give about 1.78.
        return Float.parseFloat(items.get(position).getExtra()) / Float.parseFloat(items.get(position).getMobile());
    }


    private void bindTextItem(RecyclerView.ViewHolder holder, int position) {

        // background alternates by position
        if (position % 2 == 1) {
            ((TextItemViewHolder) holder).text.setBackgroundResource(R.color.card_text_background1);
        } else {
            ((TextItemViewHolder) holder).text.setBackgroundResource(R.color.background_color);
        }

        ViewGroup.LayoutParams lp = ((TextItemViewHolder) holder).text.getLayoutParams();
        // A ratio above 1 gives quarter height and one line; exactly 1 gives half height and three
        // lines; below 1 gives three quarters and seven lines. Every case ends overflowing text
        // with an ellipsis. For example, 16/9 on a 1080 px screen gives a 270 px tall, single-line
        // tile.
        float ratio = getAspectRatio(position);
        if(ratio>1){
            lp.height=heights.get(0);
            ((TextItemViewHolder) holder).text.setMaxLines(1);
            ((TextItemViewHolder) holder).text.setEllipsize(TextUtils.TruncateAt.END);
            ((TextItemViewHolder) holder).text.setText(items.get(position).getSubtitle());
        } else if(ratio==1){
            lp.height=heights.get(1);
            ((TextItemViewHolder) holder).text.setMaxLines(3);
            ((TextItemViewHolder) holder).text.setEllipsize(TextUtils.TruncateAt.END);
            ((TextItemViewHolder) holder).text.setText(items.get(position).getSubtitle());
        } else {
            lp.height=heights.get(2);
            ((TextItemViewHolder) holder).text.setMaxLines(7);
            ((TextItemViewHolder) holder).text.setEllipsize(TextUtils.TruncateAt.END);
            ((TextItemViewHolder) holder).text.setText(items.get(position).getSubtitle());
        }


    }

    @Override
    public int getItemCount() {
        // The footer is counted only when there is at least one item, so an empty list shows
        // nothing even with the footer visible.
        int itemCount=0;

        if(items.size()>0){
            Logger.info("geTitem", items.size() + "");
            itemCount = items.size();
        }

        if (isFooterVisible()&&itemCount>0) {
            itemCount++;
        }

        return itemCount;
    }


    @Override
    public int getItemViewType(int position) {
        int viewType=0;
        if (items.size() > 0) {
            // The slot right after the last item is the footer, type 11. With an empty list every
            // position reports type 0.
            if (position == items.size()) {
                viewType = 11;
            } else {
                // Kind 0 is text and kind 1 is image. Any other kind is 2 when the ratio is at
                // most 1 and 3 otherwise, and type 3 gets full span on attach.
                int type = items.get(position).getKind();
                if (type == 0) {
                    viewType = 0;
                } else if (type == 1) {
                    viewType = 1;
                } else {
                    if (getAspectRatio(position) <= 1.0f) {
                        viewType = 2;
                    } else {
                        viewType = 3;
                    }
                }
            }
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder;

        // The footer layout is inflated against the parent without attaching, while the tile
        // layouts are inflated with no parent.
        if(isFooterVisible()&&type==11) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.real_mpp_item_foot, parent, false);
            holder = new FootViewHolder(v);
        } else if(type==0) {
            View view = View.inflate(context, R.layout.layout_pp_item_tv, null);
            holder = new TextItemViewHolder(view);
        } else if(type==1) {
            View view = View.inflate(context, R.layout.layout_pp_item_iv, null);
            holder = new ImageViewHolder(view);
        } else if (type==2){
            View view = View.inflate(context, R.layout.layout_pp_item_viv, null);
            holder = new ImageVideoViewHolder(view);
        } else {
            View view = View.inflate(context,R.layout.layout_pp_item_viv_2,null);
            holder = new ImageVideoAltViewHolder(view);
        }



        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // State 21 shows and spins the icon and sets the loading text. State 22 stops the spin,
        // hides the icon and sets the all-loaded text.
        if (holder != null && isFooterVisible() && position == items.size()) {

            if (footerState == 21) {
                if(((FootViewHolder) holder).loadingIcon !=null){
                    ((FootViewHolder) holder).loadingIcon.setVisibility(View.VISIBLE);
                    startLoadingAnimation(((FootViewHolder) holder).loadingIcon);
                }
                ((FootViewHolder) holder).loadingText.setText(context.getResources().getString(R.string.extend_personalpage_pp_foot_loading));
            } else if (footerState == 22) {
                if( ((FootViewHolder) holder).loadingIcon != null) {
                    ((FootViewHolder) holder).loadingIcon.clearAnimation();
                    ((FootViewHolder) holder).loadingIcon.setVisibility(View.GONE);
                }
                ((FootViewHolder) holder).loadingText.setText(context.getResources().getString(R.string.extend_personalpage_pp_foot_loading_all));
            }
        } else {
            int type = items.get(position).getKind();
            if(type==0) {
                bindTextItem(holder,position);
            } else if(type==1) {
                bindImageItem(holder,position);
            } else if(type==2){
                // Uses the same ratio test as getItemViewType so each binder receives the holder
                // type it casts to.
                if (getAspectRatio(position) <= 1.0f) {
                    bindImageVideo(holder, position);
                } else {
                    bindImageVideoAlt(holder, position);
                }
            }
        }
    }


    /**
     * Keeps the caller's list by reference and redraws everything.
     */
    public void setItems(List<CardContact> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Showing a hidden footer inserts it at position items.size(), and changing the state of a
     * visible footer redraws everything. Hiding removes that position, and hiding an already
     * hidden footer does nothing. With no items the footer position is not counted, so both
     * directions fall back to notifyDataSetChanged.
     */
    public void updateFooter(boolean visible, int state) {
        if (visible) {

            if (!isFooterVisible()) {
                footerState = state;
                footerVisible = true;
                if (items.size() > 0) {
                    notifyItemInserted(items.size());
                } else {
                    notifyDataSetChanged();
                }
            } else {
                footerState = state;
                notifyDataSetChanged();
            }
        } else {
            if (isFooterVisible()) {
                footerVisible = false;
                if (items.size() > 0) {
                    notifyItemRemoved(items.size());
                } else {
                    notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Wide video tiles and the footer span every column; the cast requires the RecyclerView to
        // use a StaggeredGridLayoutManager.
        if ( holder instanceof ImageVideoAltViewHolder || holder instanceof FootViewHolder) {
            ((StaggeredGridLayoutManager.LayoutParams) (holder.itemView.getLayoutParams())).setFullSpan(true);
        }
    }

}
