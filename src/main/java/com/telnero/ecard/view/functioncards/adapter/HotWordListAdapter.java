/*
 * Supplies a ListView with one text row per AssociativeWordInfo, showing its description. When a
 * keyword is present, the description is passed through SnsUtils.highlightText with that keyword.
 * setData swaps the list and keyword but does not notify, so rows redraw only after
 * notifyDataSetChanged is called.
 */
package com.telnero.ecard.view.functioncards.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.model.functioncards.AssociativeWordInfo;
import com.telnero.ecard.model.message.util.SnsUtils;

import java.util.ArrayList;
import java.util.List;

public   class HotWordListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The empty list is replaced in the constructor by the passed list, which may be null.
     */
    private List<AssociativeWordInfo>   items = new ArrayList<>();
    private String keyword = "";

    public HotWordListAdapter(Context context, List<AssociativeWordInfo> data, String keyword) {
        this.context = context;
        this.items = data;
        this.keyword = keyword;
        inflater = LayoutInflater.from(this.context);
    }

    public void setData(List<AssociativeWordInfo> data, String keyword) {
        this.items = data;
        this.keyword = keyword;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is not called for it.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        Log.i("HotWordListAdapter", "getItem position " + position);
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        Log.i("HotWordListAdapter", "getItemId position " + position);
        // Row ids are positions, so an id does not follow an item when the list changes.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HotWordViewHolder holder;
        Log.d("HotWordListAdapter", "-----" + items.get(position));
        // The row view is inflated once and its TextView cached in the tag; a recycled view reads
        // the cached TextView back instead of searching again.
        if (convertView == null) {
            holder = new HotWordViewHolder();
            // With a null parent, the layout params on the item layout's root are not applied.
            convertView = inflater.inflate(R.layout.activity_search_hot_word_item, null);
            holder.textView = (TextView) convertView.findViewById(R.id.search_tip_textView);
            convertView.setTag(holder);
        } else {
            holder = (HotWordViewHolder) convertView.getTag();
        }

        // TextUtils.isEmpty treats null and "" alike, and both show the plain description.
        if (TextUtils.isEmpty(keyword)){
            holder.textView.setText(items.get(position).getDescription());
        } else{
            holder.textView.setText(SnsUtils.highlightText(items.get(position).getDescription(), keyword));
        }

        return convertView;
    }

    class HotWordViewHolder {
        TextView textView;
    }

}
