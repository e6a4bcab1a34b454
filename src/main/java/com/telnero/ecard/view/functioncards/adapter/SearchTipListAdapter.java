/*
 * Supplies a ListView with one text row per string. It reuses recycled row views through a holder
 * stored in the view's tag.
 */
package com.telnero.ecard.view.functioncards.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnero.ecard.R;

import java.util.ArrayList;
import java.util.List;

public   class SearchTipListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<String>   items = new ArrayList<>();

    public SearchTipListAdapter (Context context, List<String> data) {
        this.context = context;
        this.items = data;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SearchTipViewHolder holder;
        Log.d("SearchTipListAdapter", "-----" + items.get(position));
        // First use inflates the row and caches its TextView; recycled rows take it from the tag.
        if (convertView == null) {
            holder = new SearchTipViewHolder();
            convertView = inflater.inflate(R.layout.activity_search_tips_item, null);
            holder.textView = (TextView) convertView.findViewById(R.id.search_tip_textView);
            convertView.setTag(holder);
        } else {
            holder = (SearchTipViewHolder) convertView.getTag();
        }
        // Each tip gets a trailing line break, so the row text is the tip followed by an empty
        // line.
        holder.textView.setText(items.get(position) + "\n");
        return convertView;
    }

    class SearchTipViewHolder {
        TextView textView;
    }

}
