package com.telnero.ecard.view.wallets.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.telnero.ecard.model.card2.CardBean;

/**
 * One page of the full-screen wallet card pager: the card's front picture; a tap on it is
 * reported to the CardClickListener.
 */
public class WalletCardView extends FrameLayout {

    public interface CardClickListener {
        void onCardClick();
    }

    private final ClickableImageView2 imageView;

    public WalletCardView(Context context) {
        super(context);
        imageView = new ClickableImageView2(context);
        imageView.setScaleType(ClickableImageView2.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Loads the card's front picture; may run off the main thread before the view is attached. */
    public void setCardBean(CardBean card) {
        if (card == null || TextUtils.isEmpty(card.getFrontImgUri())) {
            return;
        }
        final Bitmap front = BitmapFactory.decodeFile(card.getFrontImgUri());
        if (front != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(front);
                }
            });
        }
    }

    public void setOnGestureListener(ClickableImageView2.GestureListener listener) {
        imageView.setOnGestureListener(listener);
    }

    public void setOnClickListener(final CardClickListener listener) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCardClick();
                }
            }
        });
    }
}
