package com.unionpay.imageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.unionpay.tsmservice.union.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the supported-banks grid. BankGridViewActivity fills each AppInfo as: appId the bank
 * name, appDesc the logo url, appName the debit-card flag and appIcon the credit-card flag.
 */
public class PayTypeAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<AppInfo> items = new ArrayList<AppInfo>();

    public PayTypeAdapter(Context context, List<AppInfo> list) {
        inflater = LayoutInflater.from(context);
        setItems(list);
    }

    public void setItems(List<AppInfo> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_union_bank, parent, false);
        }
        AppInfo info = items.get(position);
        ImageView logo = (ImageView) convertView.findViewById(R.id.union_bank_logo);
        ((TextView) convertView.findViewById(R.id.union_bank_name)).setText(info.getAppId());
        StringBuilder types = new StringBuilder();
        if ("1".equals(info.appName)) {
            types.append(convertView.getContext().getString(R.string.union_bank_debit));
        }
        if ("1".equals(info.appIcon)) {
            if (types.length() > 0) {
                types.append(' ');
            }
            types.append(convertView.getContext().getString(R.string.union_bank_credit));
        }
        ((TextView) convertView.findViewById(R.id.union_bank_types)).setText(types);
        Glide.with(convertView.getContext()).load(info.getAppDesc()).into(logo);
        return convertView;
    }
}
