/*
 * Supplies country rows to a ListView and maps sort letters to row positions for the side letter
 * bar. The list comes first from the constructor and is later replaced as a whole through
 * setItems, which refreshes the view. A row shows a section header only when it is the first row
 * of its sort letter. Rows whose code equals selectedCode are drawn in orange.
 */
package com.telnero.ecard.view.login.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.view.login.country.CountryModel;

import java.util.List;

public class CountryCodeAdapter extends BaseAdapter implements SectionIndexer {

    private List<CountryModel> items = null;
    private Context context;
    private String selectedCode;

    /**
     * selectedCode must be non-null, because getView calls equals on it for every row.
     */
    public CountryCodeAdapter(Context context,List<CountryModel> list,String selectedCode) {
        this.context = context;
        this.items = list;
        this.selectedCode = selectedCode;
    }

    public void setItems(List<CountryModel> newList) {
        this.items = newList;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns null for an empty list so callers can test for it; on a non-empty list, a position
     * out of range throws.
     */
    public Object getItem(int position) {
        return items.size() == 0 ? null : items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Scans linearly for the first row whose upper-cased sort letter equals the given character
     * code; for example, 'B' (66) returns the index of the first "B" row, or -1 if there is none.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            char firstChar = items.get(i).getSortLetters().toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first sort letter as its char value, for example "A" gives 65 and "0" gives 48,
     * so the result can be fed back into getPositionForSection.
     */
    public int getSectionForPosition(int position) {
        return items.get(position).getSortLetters().charAt(0);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final CountryModel mContent = items.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.ora_countrycode_item, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.catalog = (TextView) convertView.findViewById(R.id.catalog);
            // Keeps the inflated default colours so that a recycled header recoloured for the "0"
            // section can be restored.
            viewHolder.catalogColors = viewHolder.catalog.getTextColors();
            viewHolder.countryCode = (TextView) convertView.findViewById(R.id.country_code);
            viewHolder.flag = (ImageView) convertView.findViewById(R.id.country_flag);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With rows A, A, B, position 1 maps to section 'A', whose first row is 0, so its header
        // is hidden. The "0" section of common regions shows a fixed title and colour instead of
        // its letter.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            viewHolder.catalog.setVisibility(View.VISIBLE);
            if (mContent.getSortLetters().equalsIgnoreCase("0")) {
                viewHolder.catalog.setText(this.context.getResources().getString(R.string.country_constant_title));
                viewHolder.catalog.setTextColor(this.context.getResources().getColor(R.color.public_100));
            } else {
                viewHolder.catalog.setText(mContent.getSortLetters());
                viewHolder.catalog.setTextColor(viewHolder.catalogColors);
            }
        } else {
            viewHolder.catalog.setVisibility(View.GONE);
            viewHolder.catalog.setText(mContent.getSortLetters());
        }

        if(selectedCode.equals(items.get(position).getCountryCode())){
            viewHolder.countryCode.setTextColor(this.context.getResources().getColor(R.color.public_orange));
            viewHolder.title.setTextColor(this.context.getResources().getColor(R.color.public_orange));
            viewHolder.flag.setVisibility(View.GONE);
        } else {
            viewHolder.countryCode.setTextColor(this.context.getResources().getColor(R.color.public_80));
            viewHolder.title.setTextColor(this.context.getResources().getColor(R.color.public_80));
            viewHolder.flag.setVisibility(View.GONE);
        }

        viewHolder.title.setText(items.get(position).getName());
        // Shows the code without its "+", so "+86" is displayed as "86".
        viewHolder.countryCode.setText(items.get(position).getCountryCode().replace("+",""));

        return convertView;
    }

    final static class ViewHolder {
        TextView title;
        TextView catalog;
        ColorStateList catalogColors;
        TextView countryCode;
        ImageView flag;
    }

    @Override
    public Object[] getSections() {
        return null;
    }
}
