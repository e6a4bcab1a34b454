package com.unionpay.imageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Items for a CardStackUnionPayView: the subclass names the layout of each position, makes the
 * holder for a layout and fills it. setItems hands the list over and lets the view rebuild.
 */
public abstract class BaseListAdapter<T> {
    private final LayoutInflater inflater;
    private final List<T> items = new ArrayList<T>();
    private CardStackUnionPayView stackView;

    public BaseListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public abstract int getLayoutResId(int position);

    public abstract void bindItem(T dataSource, int position, CardStackUnionPayView.ViewHolder holder);

    protected abstract CardStackUnionPayView.ViewHolder createViewHolder(ViewGroup parent, int viewType);

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setItems(List<T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        if (stackView != null) {
            stackView.refresh();
        }
    }

    int getCount() {
        return items.size();
    }

    T getItem(int position) {
        return items.get(position);
    }

    void attach(CardStackUnionPayView view) {
        stackView = view;
    }
}
