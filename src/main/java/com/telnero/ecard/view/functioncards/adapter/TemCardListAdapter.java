/*
 * RecyclerView adapter for a list of WalletTemplateBean. Each row is a CardView that shows the
 * template's thumbnail and card type name. Taps are forwarded to an OnItemClickListener with the
 * holder's adapter position. That listener has to be set through setListener before a row is
 * tapped, because onClick calls it directly.
 */
package com.telnero.ecard.view.functioncards.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;

import java.io.File;
import java.util.List;

public class TemCardListAdapter extends RecyclerView.Adapter
{
    private Context context;
    private LayoutInflater inflater;

    private List<WalletTemplateBean> templates;
    private OnItemClickListener listener;


    public TemCardListAdapter(Context context, List<WalletTemplateBean> templates) {
        this.context = context;
        this.templates = templates;

        inflater = LayoutInflater.from(this.context);
        Log.d("TemCardListAdapter", "TemCardListAdapter mData : " + this.templates);
    }

    @Override
    public int getItemCount() {
        // A null template list gives zero rows.
        return templates != null ? templates.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to RecyclerView's default, so every row has view type 0.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTemCardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only TemCardViewHolder.
        bindTemCard((TemCardViewHolder) holder, position);
    }


    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    class TemCardViewHolder extends RecyclerView.ViewHolder
    {
        ImageView cardImage;
        TextView nameText;
        View placeholderView;
        View coverView;

        TemCardViewHolder(View view) {
            super(view);
            cardImage =(ImageView) view.findViewById(R.id.biz_card_image);
            nameText = (TextView)view.findViewById(R.id.template_name);
            coverView = view.findViewById(R.id.image_cover);
            // The cover view is hidden when the holder is made and again on every bind.
            coverView.setVisibility(View.GONE);
            placeholderView = null;

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("SearchListDisplayHolder", "onClick  v : " + v);
                    // This is the holder's current adapter position, or RecyclerView.NO_POSITION
                    // (-1) when it has none; the value is passed on as is.
                    int position = getAdapterPosition();
                    // A tap is forwarded only while the template list holds at least one item.
                    if (templates.size() > 0  )
                    {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    /**
     * 设置监听器的接口
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    @Override
    public long getItemId(int position) {
        Log.d("TemCardListAdapter", "getItemId: " + position);
        return position;
    }

    public TemCardViewHolder createTemCardViewHolder(ViewGroup parent, final int viewType) {

        if (viewType == -1) {
            TextView dummyView = new TextView(context);
            dummyView.setText("一不小心没有数据了");
        }

        // Passing the parent with attachToRoot false lets the item layout's root params apply, and
        // RecyclerView attaches the view itself.
        View cardView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_search_result_func_list, parent, false);

        ((CardView) cardView).setPreventCornerOverlap(false);
        // The inflated root must be a CardView for the cast above; turning off corner-overlap
        // prevention stops the card from padding its content inward at rounded corners.
        return new TemCardViewHolder(cardView);
    }

    public void bindTemCard(TemCardViewHolder holder, final int position) {

        Log.d("TemCardListAdapter", "onBindViewHolder: " + position);
        holder.coverView.setVisibility(View.GONE);

        // A null or empty list leaves the holder unbound; otherwise position must be within the
        // list.
        if (templates != null && templates.size()> 0){
            final WalletTemplateBean biz = templates.get(position);

            if (!TextUtils.isEmpty(biz.getThumbnail())) {
                // The thumbnail string is loaded by Glide and is also treated as a file path for
                // the signature. File.lastModified returns 0 for a missing file, so such loads all
                // share the signature "0", while an edited file gets a new time and is fetched
                // again rather than taken from cache. thumbnail(0.1f) first shows a copy at 10% of
                // full size, then cross-fades to the full image.
                Glide.with(context)
                        .load(biz.getThumbnail())
                        .crossFade()
                        .thumbnail(0.1f)
                        .placeholder(R.color.dark_black)
                        .signature(new com.bumptech.glide.signature.StringSignature("" + new File (biz.getThumbnail()).lastModified()))
                        .into(holder.cardImage);
            } else {
                // Without a thumbnail, any pending load is cleared and dark_black is shown.
                Glide.clear(holder.cardImage);
                holder.cardImage.setImageResource(R.color.dark_black);
            }
            // The name is set even when there is no thumbnail.
            holder.nameText.setText(biz.getCardTypeName());
        }
    }
}
