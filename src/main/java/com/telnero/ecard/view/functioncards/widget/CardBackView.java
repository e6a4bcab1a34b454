/*
 * Shows the back of a card as a fixed-size image, with an add overlay when there is no image. The
 * constructor inflates the layout, wires the handlers and then starts a Glide load, and loadImage
 * shows or hides the overlay depending on whether a URL is given. Image taps and long presses
 * reach the BackClickListener only when the constructor's URL is non-empty, while overlay taps
 * pass the construction-time addMode to the AddClickListener.
 */
package com.telnero.ecard.view.functioncards.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.telnero.ecard.R;

public class CardBackView extends RelativeLayout {
    private Context context;
    private ImageView cardImage;
    private View addBackView;
    private TextView addTextView;
    private String imageUrl;
    private BackClickListener backClickListener;
    private AddClickListener addClickListener;
    /**
     * This is the only mode that relabels the overlay; any other value, including the default -1,
     * keeps the layout's own text.
     */
    private static final int ADD_MODE_BACK = 1;
    private int addMode = -1;

    public interface AddClickListener {
        void onAddClick(int addMode);
    }

    public interface BackClickListener {
        void onBackClick();

        void onImageLongClick(String imageUrl);
    }

    public CardBackView(Context context, String url, int width, int height, int addMode) {
        super(context);
        this.context = context;
        this.imageUrl = url;
        this.addMode = addMode;
        // The views must exist before loadImage runs, because it draws into cardImage and toggles
        // addBackView.
        setupViews(width, height);
        loadImage(url, width, height);
    }

    private void setupViews(int width, int height) {
        // The layout is inflated without a parent, so its size comes from the LayoutParams set
        // below rather than from its root attributes.
        View inflateView = LayoutInflater.from(context).inflate(R.layout.card_back_view, null);
        cardImage = (ImageView) inflateView.findViewById(R.id.card_image);
        addBackView = inflateView.findViewById(R.id.add_back);
        addTextView = (TextView) inflateView.findViewById(R.id.textview_add_back);

        cardImage.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // This reads the imageUrl field, which only the constructor sets, so a later
                // loadImage with another URL does not change what is passed here.
                if (!TextUtils.isEmpty(imageUrl) && backClickListener != null)
                    backClickListener.onImageLongClick(imageUrl);
                // Returning false leaves the long press unconsumed, so the view's normal click
                // handling can still run afterwards.
                return false;
            }
        });
        cardImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(imageUrl) && backClickListener != null)
                    backClickListener.onBackClick();
            }
        });


        addBackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addClickListener != null) {
                    addClickListener.onAddClick(addMode);
                }
            }
        });

        inflateView.setLayoutParams(new LayoutParams(width, height));

        switch (addMode) {
            case ADD_MODE_BACK:
                addTextView.setText(getResources().getString(R.string.functioncard_front_back));
                break;
            default:
                break;
        }

        addView(inflateView);
    }

    public void rotateImage(int degree) {
        if (cardImage != null) {
            // These are integer halves of the current size; before the first layout both are 0, so
            // the rotation then pivots on the top-left corner.
            cardImage.setPivotX(cardImage.getWidth() / 2);
            cardImage.setPivotY(cardImage.getHeight() / 2);
            cardImage.setRotation(degree);
        }
    }

    public void loadImage(String url, int width, int height) {
        if (!TextUtils.isEmpty(url)) {
            Glide.with(context.getApplicationContext())
                    .load(url)
                    .placeholder(R.drawable.back)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .error(R.drawable.back)
                    .transform(new Transformation[]{new ImageTransforms.RoundedCornerTransformation(context)})
                    .into(cardImage);
            // A non-empty URL hides the overlay before the load finishes; the placeholder and the
            // error fallback both show the back drawable, and the disk cache is skipped.
            addBackView.setVisibility(View.GONE);
        } else {
            addBackView.setVisibility(View.VISIBLE);
        }

    }

    public ImageView getImageView() {
        return cardImage != null ? cardImage : null;
    }

    public void setOnAddClickListener(AddClickListener addClickListener) {
        this.addClickListener = addClickListener;
    }

    public void setOnBackClickListener(BackClickListener backClickListener) {
        this.backClickListener = backClickListener;
    }

}
