/*
 * Narrows the grouped adapter to groups that have a text title header and no footer. hasFooter
 * returns false, so only header and child positions are laid out. Each header is inflated from a
 * layout and bound to getTitle for its group. Subclasses supply titles and the child hooks, and
 * may override the header layout and title view id.
 */
package com.telnero.ecard.view.cards.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnero.ecard.R;

public abstract class HeaderGroupedAdapter<VH extends RecyclerView.ViewHolder> extends GroupedAdapter {

    @Override
    protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int groupPosition) {
    }

    @Override
    protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int groupPosition) {
        // The cast holds while headers come from createHeaderViewHolder; an override of that
        // method must still return a TextViewHolder.
        bindTitle((TextViewHolder) holder, groupPosition);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return createHeaderViewHolder(parent, viewType);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        // Returns null. Because hasFooter is false here, no footer position is laid out unless a
        // subclass overrides it.
        return null;
    }

    protected abstract String getTitle(int groupPosition);

    protected int getHeaderLayout() {
        return R.layout.card_view_header;
    }

    protected TextViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getHeaderLayout(), parent, false);
        return new TextViewHolder(view, getTitleViewId());
    }

    protected void bindTitle(TextViewHolder holder, int groupPosition) {
        holder.setText(getTitle(groupPosition));
    }

    protected int getTitleViewId(){
          return R.id.title_text;
    }

    @Override
    protected boolean hasFooter(int groupPosition) {
        return false;
    }
}
