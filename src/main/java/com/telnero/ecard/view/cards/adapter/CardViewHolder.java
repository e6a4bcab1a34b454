/*
 * Holds the views of one card row in a RecyclerView and fills them from a CardInfo in bind. It
 * looks up the name, title, company, image and delete checkbox once in the constructor. bind then
 * sets the text, loads the card image with Glide and sets the checkbox.
 */
package com.telnero.ecard.view.cards.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.model.card.CardInfo;

/**
 * 名片列表ViewHolder
 */
public class CardViewHolder extends RecyclerView.ViewHolder {

    protected TextView nameText = null;
    protected TextView titleText = null;
    protected TextView companyText = null;
    protected ImageView cardImage = null;
    protected CheckBox deleteCheckBox;

    public CardViewHolder(View itemView) {

        super(itemView);

        nameText = (TextView) itemView.findViewById(R.id.name_text);
        titleText = (TextView) itemView.findViewById(R.id.title_text);
        companyText = (TextView) itemView.findViewById(R.id.company_text);
        cardImage = (ImageView) itemView.findViewById(R.id.card_image);
        deleteCheckBox = (CheckBox) itemView.findViewById(R.id.check_delete);
    }

    public void bind(CardInfo card, boolean checked) {
        // The card is stored as the row's tag so code that gets only the view can recover the
        // bound card.
        this.itemView.setTag(card);
        this.nameText.setText(card.getName());
        this.titleText.setText(card.getTitle());
        this.companyText.setText(card.getCompany());

        String imageUri = null;
        // Falls back to the fallback image URL when the image URL is null or empty.
        if (!TextUtils.isEmpty(card.getImageUrl())) {
            imageUri = card.getImageUrl();
        } else {
            imageUri = card.getFallbackImageUrl();
        }

        // The signature built from the card's modify time gives each edit of a card a new cache
        // key, so Glide does not serve an older cached image for it. A 10% thumbnail shows first,
        // the source data is cached on disk, and default_card_bg is shown if loading fails.
        Glide.with(BaseApplication.getAppContext()).load(imageUri)
                .thumbnail(0.1F)
                .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(card.getModifyTime())))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
                .skipMemoryCache(false)
                .error(R.drawable.default_card_bg)
                .into(cardImage);

        // Set on every bind because holders are recycled, and a reused holder would otherwise keep
        // the previous card's checked state.
        deleteCheckBox.setChecked(checked);
    }
}
