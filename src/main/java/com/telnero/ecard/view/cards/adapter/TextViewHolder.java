/*
 * Wraps a row holding a single TextView, found by the resource id the caller passes, and setText
 * writes a string into it.
 */
package com.telnero.ecard.view.cards.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class TextViewHolder extends RecyclerView.ViewHolder {

    protected TextView textView = null;

    public TextViewHolder(View itemView, int resId) {
        super(itemView);
        this.textView = (TextView) itemView.findViewById(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
