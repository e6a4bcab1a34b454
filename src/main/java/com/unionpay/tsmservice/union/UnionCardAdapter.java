/*
 * A card-stack list adapter that builds one of three view holders from the view type and fills it
 * from a UnionCard. createViewHolder picks the layout and holder by matching viewType against
 * layout ids, and bindItem passes the card to the matching holder's bind method by the holder's
 * class. The two header holders tint the frame and number the title. CardHolder also shows the
 * card number, a status icon and a sized background image, and reports taps through a listener
 * kept in a static field.
 */
package com.unionpay.tsmservice.union;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;
import com.unionpay.cache.ImageCacheManager;
import com.unionpay.imageview.BaseListAdapter;
import com.unionpay.imageview.CardStackUnionPayView;
import com.unionpay.imageview.ImageLoader;
import com.unionpay.imageview.RoundAngleImageView;
import com.unionpay.imageview.UnionCard;

public class UnionCardAdapter extends BaseListAdapter<UnionCard>{

    private Context context;
    /**
     * Static, so setCardClickListener on any adapter replaces the listener used by every
     * CardHolder. It must be set before the first tap, because CardHolder's click handler calls it
     * directly.
     */
    private static CardClickListener cardClickListener;

    public UnionCardAdapter(Context context) {
        super(context);
        this.context = context;
        new ImageCacheManager(context);
    }



    @Override
    public int getLayoutResId(int viewType) {
        // The plain card layout is returned for every viewType passed in.
        return R.layout.list_card_item;
    }

    @Override
    public void bindItem(UnionCard dataSource, int position, CardStackUnionPayView.ViewHolder holder) {
        // Each instanceof check matches only its own holder class, so one bind runs for each
        // holder this adapter creates.
        if (holder instanceof LargerHeaderHolder) {
            ((LargerHeaderHolder) holder).bind(dataSource, position);
        }
        if (holder instanceof NoHeaderHolder) {
            ((NoHeaderHolder) holder).bind(dataSource, position);
        }
        if (holder instanceof CardHolder) {
            ((CardHolder) holder).bind(dataSource, position);
        }
    }

    public void setCardClickListener(CardClickListener cardClickListener) {
        this.cardClickListener = cardClickListener;
    }

    @Override
    protected CardStackUnionPayView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view;
        CardStackUnionPayView.ViewHolder viewHolder;
        // The view type is compared with layout ids. Any value other than the two header layouts
        // gets the plain card layout and a CardHolder.
        switch (viewType) {
            case R.layout.list_card_item_larger_header:
                view = getInflater().inflate(R.layout.list_card_item_larger_header, parent, false);
                viewHolder = new LargerHeaderHolder(view);
                break;
            case R.layout.list_card_item_with_no_header:
                view = getInflater().inflate(R.layout.list_card_item_with_no_header, parent, false);
                viewHolder = new NoHeaderHolder(view);
                break;
            default:
                view = getInflater().inflate(R.layout.list_card_item, parent, false);
                viewHolder = new CardHolder(view);
                break;
        }
        return viewHolder;
    }

    static class LargerHeaderHolder extends CardStackUnionPayView.ViewHolder {
        View frameView;
        View contentView;
        TextView titleText;

        public LargerHeaderHolder(View itemView) {
            super(itemView);
            frameView = itemView.findViewById(R.id.frame_list_card_item);
            contentView = itemView.findViewById(R.id.container_list_content);
            titleText = (TextView) itemView.findViewById(R.id.text_list_card_title);
        }

        public void bind(UnionCard dataSource, int position) {
            // getCardType holds a colour resource id. SRC_IN keeps the background's shape but
            // replaces its colour, and a null type leaves the background unchanged.
            if (dataSource.getCardType() != null) {
                frameView.getBackground().setColorFilter(android.support.v4.content.ContextCompat.getColor(getContext(), dataSource.getCardType()), PorterDuff.Mode.SRC_IN);
            }
            // The title shows the zero-based position, for example 0 for the first card.
            titleText.setText(String.valueOf(position));

            itemView.findViewById(R.id.text_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    static class NoHeaderHolder extends CardStackUnionPayView.ViewHolder {
        View frameView;
        TextView titleText;

        public NoHeaderHolder(View itemView) {
            super(itemView);
            frameView = itemView.findViewById(R.id.frame_list_card_item);
            titleText = (TextView) itemView.findViewById(R.id.text_list_card_title);
        }

        public void bind(UnionCard dataSource, int position) {
            if (dataSource.getCardType() != null) {
                frameView.getBackground().setColorFilter(android.support.v4.content.ContextCompat.getColor(getContext(), dataSource.getCardType()), PorterDuff.Mode.SRC_IN);
            }
            titleText.setText(String.valueOf(position));
        }
    }

    static class CardHolder extends CardStackUnionPayView.ViewHolder {
        int cardWidth;
        int cardHeight;
        View frameView;
        View contentView;		// 视图
        TextView titleText;
        TextView numberText;
        RoundAngleImageView backgroundImage;
        ImageView statusImage;

        public CardHolder(View itemView) {
            super(itemView);
            frameView = itemView.findViewById(R.id.frame_list_card_item);
            contentView = itemView.findViewById(R.id.container_list_content);
            titleText = (TextView) itemView.findViewById(R.id.text_list_card_title);
            numberText = (TextView) itemView.findViewById(R.id.text_list_card_number);
            backgroundImage = (RoundAngleImageView) itemView.findViewById(R.id.roundcornerimage_bg);
            statusImage = (ImageView) itemView.findViewById(R.id.tv_card_status);

            // The card spans the screen minus both horizontal margins, and the height is three
            // fifths of that plus 12 dp. For example, a 1080 px screen with 30 px margins gives a
            // width of 1020 and a height of 612 plus dpToPx(12).
            cardWidth = DeviceUtil.getScreenWidth(getContext()) - getContext().getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_union_margin) * 2;
            cardHeight = (int) (cardWidth * 3.0f / 5.0f) + DensityUtil.dpToPx(12.0f);
        }

        public void bind(UnionCard dataSource, final int position) {
            // A new listener is set on every bind, so a recycled holder reports its current
            // position rather than the one it was first bound with.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cardClickListener.onCardClick(position);
                }
            });
            titleText.setText(String.valueOf(position));
            numberText.setText(dataSource.getCardNo());

            // A bank id of "05", in any letter case, hides the status icon while keeping its
            // space. getBankId must not be null here.
            if (dataSource.getBankId().equalsIgnoreCase("05")) {
                statusImage.setVisibility(View.INVISIBLE);
            } else {
                statusImage.setVisibility(View.VISIBLE);
            }
            // The card name is given to ImageLoader as the image source at the computed card size;
            // a null or empty name skips loading.
            if (dataSource.getCardName() != null && !dataSource.getCardName().isEmpty()) {
                ImageLoader.INSTANCE.loadImage(dataSource.getCardName(), backgroundImage, cardWidth, cardHeight);
            }
        }
    }

    public interface CardClickListener {
        void onCardClick(int position);
    }

}
