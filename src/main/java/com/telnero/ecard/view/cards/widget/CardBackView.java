/*
 * Shows the back side of a card: either the back image, loaded through Universal Image Loader, or
 * an add prompt when no image path is known. The constructor stores the path and card type,
 * inflates and sizes the content, then calls loadImage to pick which of the two to show. Taps on
 * the image reach BackListener only when a path exists, while taps on the prompt pass the card
 * type to AddListener. recycle2 frees the shown bitmap and nulls the view references, so it must
 * be the last call made on an instance.
 */
package com.telnero.ecard.view.cards.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ImageUtil;

public class CardBackView extends RelativeLayout {

    private Context context;

    private String imagePath;

    private AddListener addListener;

    private BackListener backListener;

    private int cardType = -1;

    private ImageView cardImage;

    private View addBack;

    private TextView addBackText;

    /**
     * Loading, failure and an empty URI all show the same default background. Bitmaps are decoded
     * as RGB_565, which uses two bytes per pixel instead of four for ARGB_8888. They are scaled to
     * the exact target size, rotated per their EXIF data and kept out of the memory cache.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .showImageOnFail(R.drawable.default_card_bg)
            .showImageForEmptyUri(R.drawable.default_card_bg)
            .showImageOnLoading(R.drawable.default_card_bg)
            .cacheInMemory(false)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
            .build();

    public interface AddListener {
        void onAddClick(int type);
    }

    public interface BackListener {
        void onBackClick();

        void onBackLongClick(String currentCard);
    }

    public CardBackView(Context ctx, String path, int width, int height, int cardType) {
        super(ctx);
        context = ctx;
        imagePath = path;
        this.cardType = cardType;
        initViews(width, height);
        loadImage(imagePath, width, height);
    }

    private void initViews(int width, int height) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.card_back_view, null);
        cardImage = (ImageView) contentView.findViewById(R.id.card_image);
        addBack = contentView.findViewById(R.id.add_back);
        addBackText = (TextView) contentView.findViewById(R.id.textview_add_back);
        cardImage.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Both image handlers read the path field set in the constructor, not a path later
                // given to loadImage, because that method's parameter shadows the field and never
                // updates it.
                if (!TextUtils.isEmpty(imagePath) && backListener != null) {
                    backListener.onBackLongClick(imagePath);
                }
                // Returning false leaves the long press unconsumed, so the framework may still
                // deliver a click when the finger lifts.
                return false;
            }
        });
        cardImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(imagePath) && backListener != null) {
                    backListener.onBackClick();
                }
            }
        });
        addBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addListener != null) {
                    addListener.onAddClick(cardType);
                }
            }
        });
        // The content was inflated without a parent, so its root size attributes are dropped;
        // these params give it the requested width and height.
        LayoutParams params = new LayoutParams(width, height);
        contentView.setLayoutParams(params);
        // 根据卡片类型来设置不同的提示语
        switch (cardType) {
            case 1:
                addBackText.setText(getResources().getString(R.string.cards_detail_rescan_custom_front_back));
                break;
            case 2:
                addBackText.setText(getResources().getString(R.string.cards_detail_rescan_custom_front));
                break;
            case 3:
                addBackText.setText(getResources().getString(R.string.cards_detail_rescan_custom_back));
                break;
            case 4:
                addBackText.setText(getResources().getString(R.string.cards_detail_scan_back));
                break;
            default:
                break;
        }

        addView(contentView);
    }

    public void recycle2() {
        if (cardImage != null && (cardImage.getDrawable() instanceof BitmapDrawable)) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) cardImage.getDrawable();
            // The image and background are cleared before recycling so the view never draws a
            // recycled bitmap.
            cardImage.setBackgroundResource(0);
            cardImage.setImageDrawable(null);
            if (bitmapDrawable != null) {
                bitmapDrawable.setCallback(null);
                Bitmap bitmap = bitmapDrawable.getBitmap();
                Drawable placeholder = getResources().getDrawable(R.drawable.default_card_bg);
                // Drawables loaded from the same resource share one bitmap, so recycling the one
                // behind default_card_bg would break every other view that shows the placeholder.
                boolean shared = placeholder instanceof BitmapDrawable
                        && ((BitmapDrawable) placeholder).getBitmap() == bitmap;
                if (bitmap != null && !shared) {
                    bitmap.recycle();
                }
            }
        }
        cardImage = null;
        addBack = null;
        addBackText = null;
    }

    public void loadImage(String imagePath, int width, int height) {
        if (!TextUtils.isEmpty(imagePath)) {
            String backImageUri = imagePath;
            if (!backImageUri.startsWith("http")) {
                backImageUri = ImageDownloader.Scheme.FILE.wrap(imagePath);
            }
            ImageUtil.displayImage(cardImage, backImageUri, displayOptions);
            addBack.setVisibility(View.GONE);
        } else {
            addBack.setVisibility(View.VISIBLE);
        }
    }

    public void setOnAddClickListener(AddListener listener) {
        this.addListener = listener;
    }

    public void setOnBackClickListener(BackListener listener) {
        this.backListener = listener;
    }
}
