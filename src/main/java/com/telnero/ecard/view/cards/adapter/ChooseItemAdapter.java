/*
 * Lists CardItem values as single-line text choices. Each row shows the item's value, preceded by
 * the telephone label for input types 0 and 1 or the fax label for type 4, and plain for any other
 * type. getItem returns the value string, not the CardItem.
 */
package com.telnero.ecard.view.cards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.model.card.CardItem;

import java.util.List;

public class ChooseItemAdapter extends BaseAdapter {

	private Context context;
	private List<CardItem> items;
	

	public ChooseItemAdapter(Context context, List<CardItem> items) {
		this.context = context;
		this.items = items;
	}

	public String getItemName(int position) {
		return items.get(position).getValue();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Callers receive the item's value string, so casting the result to CardItem fails.
		return getItemName(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder iHolder;
		
		if (convertView == null) {
			// Inflated without a parent, so the layout's root size attributes are not applied
			// against the list.
			convertView = LayoutInflater.from(context).inflate(R.layout.choose_item_layout, null);
			iHolder = new ItemViewHolder(convertView);
			convertView.setTag(iHolder);
		} else {
			iHolder = (ItemViewHolder)convertView.getTag();
		}
		
		// Reset on every bind so a recycled row never keeps an earlier prefix.
		String prefix = "";
		int type = items.get(position).getInputType();
		// 0 and 1 are phone types, 4 is fax
		if (type == 1 || type == 0) {
			prefix = context.getResources().getString(R.string.card_edit_bottom_menu_telephone) + " ";
		} else if (type == 4) {
			prefix = context.getResources().getString(R.string.card_edit_bottom_menu_fax) + " ";
		}
		// Example: type 4 with value "x" shows the fax label, a space, then "x".
		iHolder.titleView.setText(prefix + getItemName(position));
		
		return convertView;
	}

	private class ItemViewHolder {
		private TextView titleView;
		
		public ItemViewHolder(View rootView) {
			titleView = (TextView) rootView.findViewById(R.id.choose_item);
		}
	}
}
