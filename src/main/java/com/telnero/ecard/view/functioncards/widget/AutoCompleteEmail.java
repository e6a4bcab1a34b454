/*
 * Suggests complete email addresses while the user types, by pairing what was typed with each
 * configured suffix. setAdapterString supplies the suffixes. afterTextChanged rebuilds the
 * adapter's list on every edit and opens the dropdown. The adapter's filter hands that list back
 * unchanged, so the list built here is what shows, with a grey hint row appended last.
 */
package com.telnero.ecard.view.functioncards.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.telnero.ecard.R;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteEmail<T> extends AutoCompleteBase implements
		TextWatcher {
	/**
	 * Suffixes joined to the typed local part; stays null until setAdapterString gets a non-empty
	 * array, and while it is null no suggestions appear.
	 */
	private T[] suffixes;

	private AutoCompleteEmail<T>.EmailAdapter emailAdapter;

	public AutoCompleteEmail(Context context) {
		super(context);
		init(context);
	}

	public AutoCompleteEmail(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		emailAdapter = new EmailAdapter(context);
		setAdapter(emailAdapter);
		addTextChangedListener(this);
		// With a threshold of 1 the dropdown may show after the first character.
		setThreshold(1);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Rebuilds the suggestions: if the text has an "@", everything from it on is replaced by
		// each suffix, otherwise the suffix is appended; e.g. "bob@g" with suffix S gives "bob" +
		// S. Empty text leaves the list empty.
		String first = s.toString();

		emailAdapter.items.clear();
		if (first.length() > 0 && suffixes != null) {
			for (int i = 0; i < suffixes.length; i++) {
				int atIndex = first.indexOf("@");
				if (atIndex == -1) {
					emailAdapter.items.add(first + suffixes[i]);
				} else {
                    emailAdapter.items.add(first.substring(0,atIndex)+suffixes[i]);
                }
			}

			// The hint row is always last when suggestions exist, which getView relies on to style
			// it.
			emailAdapter.items.add(getResources().getString(R.string.bank_card_email_list_hint));
		}
		
		
		emailAdapter.notifyDataSetChanged();
		
		// Dropdown failures are logged, and the base class still gets afterTextChanged through
		// finally.
		try {
			showDropDown();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			super.afterTextChanged(s);
		}

	}

	/**
	 * Null or empty arrays are ignored, keeping the previous suffixes.
	 */
	public void setAdapterString(T[] items) {

		if (items != null && items.length > 0)
			suffixes = items;
	}

	class EmailAdapter extends BaseAdapter implements Filterable {
		private Context context;
		List<String> items;

		private EmailFilter filter;

		public EmailAdapter(Context context) {
			this.context = context;
			items = new ArrayList<String>();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Filter getFilter() {
			if (filter == null)
				filter = new EmailFilter();
			return filter;
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on each call, so the grey hint style given to the last row
			// never carries over to other rows.
			View view = LayoutInflater.from(context).inflate(
					R.layout.bank_card_email_list_item, null);
			TextView text = (TextView) view.findViewById(android.R.id.text1);
			text.setText(items.get(position));
			// The last position holds the hint string, so it gets a plain typeface, grey 15-size
			// text and a null click listener.
			if (position == getCount()-1) {
				text.setTypeface(null);
				text.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
				text.setTextSize(15);
				view.setOnClickListener(null);
			} 
			return view;

		}

		private class EmailFilter extends Filter {

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Returns the current list as is, whatever the constraint, so filtering never
				// narrows what afterTextChanged built.
				FilterResults result = new FilterResults();

				if (items == null)
					items = new ArrayList<String>();

				result.values = items;
				result.count = items.size();
				return result;
			}
		}
	}

	@Override
	public void showDropDown() {
		// The dropdown opens only when the view is attached to a window.
		if (isAttachedToWindow()) {
			super.showDropDown();
		}
	}
}
