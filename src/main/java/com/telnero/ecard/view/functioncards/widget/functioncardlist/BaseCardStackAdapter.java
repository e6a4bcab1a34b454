package com.telnero.ecard.view.functioncards.widget.functioncardlist;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a CardStackView: holds the items, makes a holder per item and binds it.
 */
public abstract class BaseCardStackAdapter<T> {

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<T> data = new ArrayList<>();
    private final DataSetObservable observable = new DataSetObservable();

    public BaseCardStackAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public void setData(List<T> data) {
        this.data.clear();
        if (data != null) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public int getItemCount() {
        return data.size();
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    void registerObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    void unregisterObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    protected abstract CardStackView.StackViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(T item, int position, CardStackView.StackViewHolder holder);
}
