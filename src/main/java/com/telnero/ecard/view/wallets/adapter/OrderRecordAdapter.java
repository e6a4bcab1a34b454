/*
 * Adapter that lists CardInfo records as order rows, formatting an order id, a cost, a timestamp,
 * a status label and a description into a reused OrderViewHolder. addRecords only appends, so
 * records build up across calls. getView inflates or reuses a row, fills it through bindView and
 * the description, then links the date to the description view and the unit to the cost view.
 */
package com.telnero.ecard.view.wallets.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telnero.ecard.R;
import com.telnero.ecard.view.cardinfo.model.CardInfo;
import com.telnero.ecard.view.wallets.view.SimpleTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OrderRecordAdapter extends BaseAdapter{

	private ArrayList<CardInfo> records = new ArrayList<CardInfo>();
	private LayoutInflater inflater;
	private Resources resources;
	private SimpleDateFormat dateFormat;
	
	/**
	 * Looks up the six text views once per inflated row, so recycled rows skip findViewById.
	 */
	private static class OrderViewHolder{
		private SimpleTextView content, orderId, status, cost, date, unit;
		
		public OrderViewHolder(View v) {
			content = (SimpleTextView) v.findViewById(R.id.tv_content);
			orderId = (SimpleTextView) v.findViewById(R.id.order_id);
			status = (SimpleTextView) v.findViewById(R.id.order_status);
			cost = (SimpleTextView) v.findViewById(R.id.order_cost);
			date = (SimpleTextView) v.findViewById(R.id.order_date);
			unit = (SimpleTextView) v.findViewById(R.id.tv_unit);
		}
	}
	
	public OrderRecordAdapter(Context context) {
		resources = context.getResources();
		// A fixed pattern and locale, so every row shows its time in the same form.
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
		inflater = LayoutInflater.from(context);
	}

	@SuppressWarnings("deprecation")
	private void bindView(int position, OrderViewHolder holder) {
		// The CardInfo accessors are used as they stand: getAddress gives the order id inserted
		// into the string resource, and getWebsite gives the cost text.
		String orderIdString = resources.getString(R.string.buy_records_id, records.get(position).getAddress());
		holder.orderId.setText(orderIdString);
		holder.cost.setText(records.get(position).getWebsite());
		
		// getEmail holds seconds; multiplying by 1000 gives the milliseconds Date expects, so "60"
		// becomes 60000 ms. A null or non-numeric value makes Long.parseLong throw
		// NumberFormatException.
		String timeString = dateFormat.format(new Date(Long.parseLong(records.get(position).getEmail()) * 1000));
		holder.date.setText(timeString);
		
		// Only types 1, 3, 4, 5 and 6 set a status label; any other value clears the status text.
		switch (records.get(position).getType()) {
		case 1:
			holder.status.setText(resources.getString(R.string.buy_records_notpaid));
			break;

		case 3:
			holder.status.setText(resources.getString(R.string.buy_records_makeback));
			break;
		
		case 4:
			holder.status.setText(resources.getString(R.string.buy_records_makeout));
			break;
			
		case 5:
			holder.status.setText(resources.getString(R.string.buy_records_confirmed));
			break;
		
		case 6:
			holder.status.setText(resources.getString(R.string.buy_records_finish));
			break;

		default:
			holder.status.setText("");
			break;
		}
	}

	public void addRecords(ArrayList<CardInfo> commodities){
		// Appends without clearing and without calling notifyDataSetChanged.
		records.addAll(commodities);
	}
	
	@Override
	public int getCount() {
		return records == null ? 0 : records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_consum_list, null);
			holder = new OrderViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (OrderViewHolder) convertView.getTag();
		}
		final CardInfo commodity = records.get(position);
		convertView.setEnabled(false);
		bindView(position, holder);
		//description
		String string = commodity.getFax();
		// The description comes from getFax; null clears the text so a recycled row shows nothing
		// from its earlier record.
		if (null != string) {
			holder.content.setText(string);
		} else {
			holder.content.setText("");
		}
		// Both calls come after bindView and the description have set this row's text.
		holder.date.alignTo(holder.content);
		holder.unit.attachTo(holder.cost);
		return convertView;
	}
	
}
