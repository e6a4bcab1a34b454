/*
 * Holds a template row's thumbnail and selection marker, looked up once in
 * TemplateAdapter.createTemplateHolder so binding needs no lookups.
 */
package com.telnero.ecard.view.editor.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

public class TemplateViewHolder extends RecyclerView.ViewHolder{

    ImageView cardImage;
    ImageView selectImage;

    TemplateViewHolder(View itemView, ImageView cardImage, ImageView selectImage) {
        super(itemView);
        this.cardImage = cardImage;
        this.selectImage = selectImage;
    }
}
