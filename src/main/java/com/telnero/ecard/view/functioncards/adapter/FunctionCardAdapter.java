/*
 * Feeds a stacked card list with two kinds of rows: header rows that show a group title, and card
 * rows that show a card's picture, label and unconfirmed marker. getItemViewType gives each
 * CardGroupItem type 1 if it is a header and 0 otherwise. onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder hands the item to that holder's bind method. Tapping a card row
 * starts another activity and passes the card bean under the "function_card_bean" extra. The
 * context given to the constructor must be an Activity, because it is cast and then used to start
 * those screens.
 */
package com.telnero.ecard.view.functioncards.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.FixedScaleImageView;
import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.view.functioncards.Utils.CardGroupBuilder;
import com.telnero.ecard.view.functioncards.activity.BankDetailActivity;
import com.telnero.ecard.view.functioncards.activity.CameraCardTypeChoiceActivity;
import com.telnero.ecard.view.functioncards.activity.IDCardShowActivity;
import com.telnero.ecard.view.functioncards.activity.MembershipCardShowActivity;
import com.telnero.ecard.view.functioncards.widget.functioncardlist.BaseCardStackAdapter;
import com.telnero.ecard.view.functioncards.widget.functioncardlist.CardStackView;
import com.telnero.ecard.view.home.util.RoundedCornersTransformation;

public class FunctionCardAdapter extends BaseCardStackAdapter<CardGroupBuilder.CardGroupItem> {

    private Activity activity;

    public FunctionCardAdapter(Context context){

        super(context);
        // A context that is not an Activity throws ClassCastException here; the activity is used
        // later to start detail screens and to supply the application context for Glide.
        activity = (Activity) context;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 selects the title layout in onCreateViewHolder; every other item gets type 0 and
        // falls to the card layout.
        return getItem(position).isHeader() ? 1 : 0;
    }

    /**
     * Scans items in order and returns the index of the first whose title equals identifier, or -1
     * if none does. Items with a null title are skipped, and a null identifier never matches; for
     * titles "Bank", null, "ID" and identifier "ID" the result is 2.
     */
    public int findPositionOfItem(String identifier) {

        for (int i = 0; i < getItemCount(); ++i) {

            String id = getItem(i).getTitle();
            if (id != null && id.equals(identifier)) {

                return i;
            }
        }

        return -1;
    }


    @Override
    protected CardStackView.StackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        CardStackView.StackViewHolder holder;

        View view;
        // Only type 1 is checked; any other view type, not just 0, gets a CardHolder.
        switch (viewType) {
            case 1:
                view = getLayoutInflater().inflate(R.layout.list_card_item_title, parent, false);
                holder = new TitleHolder(view);
                break;
            default:
                view = getLayoutInflater().inflate(R.layout.function_card_list_item, parent, false);
                holder = new CardHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final CardGroupBuilder.CardGroupItem item, int position, CardStackView.StackViewHolder holder) {

        // The holder's class decides which bind runs; a holder of neither class is left unchanged.
        if (holder instanceof CardHolder) {

            CardHolder cardHolder = (CardHolder) holder;
            cardHolder.bindCard(item, position);

        } else if (holder instanceof TitleHolder) {

            TitleHolder titleHolder = (TitleHolder) holder;
            titleHolder.bindTitle(item, position);
        }
    }

    private class CardHolder extends CardStackView.StackViewHolder {

        FixedScaleImageView cardImage;
        ImageView unconfirmedIcon;

        CardHolder(View view) {
            super(view);

            cardImage = (FixedScaleImageView) view.findViewById(R.id.roundcornerimage_bg);
            unconfirmedIcon = (ImageView) view.findViewById(R.id.iv_unconfirmed);
        }

        /**
         * Used for taps on non-scanning cards; the card bean goes in the intent under the same
         * extra key the scanning branch uses.
         */
        private void startDetailActivity(Class<?> clazz, FunctionCardBean card) {

            Intent intent = new Intent(activity, clazz);
            intent.putExtra("function_card_bean", card);
            activity.startActivity(intent);
        }

        void bindCard(final CardGroupBuilder.CardGroupItem item, int position) {

            Logger.error("FunctionCardAdapter", "card item:" +position);

            // Both branches set visibility, so a reused holder does not keep the icon left by an
            // earlier card.
            if (item.getCard().isScanningCard()){
                unconfirmedIcon.setVisibility(View.VISIBLE);
            }else{
                unconfirmedIcon.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind so that it captures the current item. A
            // scanning card always opens CameraCardTypeChoiceActivity, whatever its type. Other
            // cards are routed by type: 0, 2, 3 and 4 open MembershipCardShowActivity, 5 opens
            // BankDetailActivity, 6 opens IDCardShowActivity, and any other type, such as 1, does
            // nothing.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (item.getCard().isScanningCard()){

                        Intent intent = new Intent(activity, CameraCardTypeChoiceActivity.class);
                        intent.putExtra("function_card_bean", item.getCard() );
                        activity.startActivity(intent);
                    }else {
                        switch (item.getType()){
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                                startDetailActivity(MembershipCardShowActivity.class, item.getCard());
                                break;
                            case 5:
                                startDetailActivity(BankDetailActivity.class, item.getCard());
                                break;
                            case 6:
                                startDetailActivity(IDCardShowActivity.class, item.getCard());
                                break;
                        }
                    }
                }
            });

            String url = item.getCard().getPicpatha();
            // A card shows its name (a template's face draws only its number); one without a picture its number too.
            ((TextView) itemView.findViewById(R.id.bag_card_label)).setText(android.text.TextUtils.isEmpty(url) ? item.getCard().getCardname() + "\n" + item.getCard().getCardno() : item.getCard().getCardname());
            // The image has 10dp rounded corners, and the same drawable serves as placeholder and
            // error image. Using the card's modify time as the signature makes Glide skip cached
            // copies whenever that time changes. SOURCE keeps the downloaded original on disk.
            Glide.with(activity.getApplicationContext()).load(url).placeholder(R.drawable.shape_rectangle_with_radius)
                    .transform(new RoundedCornersTransformation(activity, DensityUtil.dpToPx(10))).signature(new com.bumptech.glide.signature.StringSignature(String.
                    valueOf(item.getCard().getModifyTime())))
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE).skipMemoryCache(false)
                    .error(R.drawable.shape_rectangle_with_radius).into(cardImage);
        }
    }

    private class TitleHolder extends CardStackView.StackViewHolder {

        TextView titleText;

        TitleHolder(View view) {
            super(view);

            titleText = (TextView) view.findViewById(R.id.tv_card_type);
        }

        /**
         * When the title is null, nothing is set and the text view is left as it was.
         */
        void bindTitle(CardGroupBuilder.CardGroupItem item, int position) {

            if (item.getTitle() != null){

                Logger.error("FunctionCardAdapter", "title item:" + position);
                titleText.setText(item.getTitle() );
            }
        }
    }
}
