/*
 * Shows one card face full screen, with tap-to-reveal overlays over the recognised fields and a
 * tap area for adding a back side. The entry point is setEcardData or setFunctionCardData. If
 * card.title is an http URL, Glide downloads the image, saves it as a temp PNG and puts that path
 * back into card.title before the same steps run. buildCardRegions fills maskLayout and the
 * maskViews and searchViews lists, which showCardImage, the Glide callbacks and HideHandler then
 * use. setmCardFrom must be called before the data setters, because they read cardFrom. The
 * constructor casts its context to Activity.
 */
package com.telnero.ecard.view.cards.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.view.cards.ShareItem;
import com.telnero.ecard.view.cards.activity.CardFullScreenActivity;
import com.telnero.ecard.view.cards.utils.CardDataParser;
import com.telnero.ecard.view.cards.utils.CardDetail;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.editor.render.CardFileUtil;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.scan.catchphoto.activity.FunctionCardCameraActivity;
import com.telnero.ecard.view.scan.catchphoto.activity.IDCardCameraActivity;
import com.telnero.ecard.view.scan.utils.ImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CardView2 extends RelativeLayout {
    private Context context;
    private AbsoluteLayout maskLayout;
    /**
     * Shown when the card has an image path; addBackLayout is shown instead when card.title is
     * empty.
     */
    private FrameLayout showLayout;
    private LinearLayout addBackLayout;
    private ClickableImageView cardImage;
    private ShareItem card;
    /**
     * Holds the tip views only, not the masks, so HideHandler hides the tips and leaves the masks
     * in place.
     */
    private List<View> maskViews = new ArrayList<>();
    /**
     * Compared with "search"; any other value, including this empty default, turns off the blurred
     * contact overlays.
     */
    private String cardFrom = "";
    /**
     * Mask views over contact fields (cell, fax, work, email), which are blurred and revealed in
     * search mode.
     */
    private List<View> searchViews = new ArrayList<>();

    private CardClickListener clickListener;

    private CardInfo ecardBean;
    private FunctionCardBean functionCard;
    /**
     * Comes from the host activity's "fromdetail" extra in the constructor and is forwarded as
     * "is_save_back" to the function-card cameras.
     */
    private Boolean saveBack;

    private TextView addBackTip;

    public ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Handles taps on both the add-back tip and its button; card.count decides which capture to
     * start. Counts 1 to 4 need the host to be a CardFullScreenActivity, because context is cast
     * to it. Count 5 needs functionCard, so it is only valid after setFunctionCardData. Counts
     * outside 1 to 5 start nothing, but the analytics event below is still sent.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (card.count) {
                case 1:
                    CardNavigator.startCaptureForCard((CardFullScreenActivity)context, ecardBean, 0, 17);
                    break;
                case 2:
                    CardNavigator.startCaptureForCard((CardFullScreenActivity)context, ecardBean, 1, 18);
                    break;
                case 3:
                    CardNavigator.startCaptureForCard((CardFullScreenActivity)context, ecardBean, 2, 19);
                    break;
                case 4:
                    CardNavigator.startCaptureWithBack((CardFullScreenActivity)context, ecardBean, true, 16);
                    break;
                case 5:
                    // Both branches send the same extras and request code 103; only the camera
                    // activity differs, with ID cards getting their own.
                    if (FunctionCardType.IDENTIFICATION_CARD.toInt() == functionCard.getCardType()) {
                        Intent intent = new Intent(context, IDCardCameraActivity.class);
                        intent.putExtra("function_card_start_mode", 1);
                        intent.putExtra("function_card_type", functionCard.getCardType());
                        intent.putExtra("function_card_bean", functionCard);
                        intent.putExtra("is_save_back", saveBack);
                        ((Activity)context).startActivityForResult(intent, 103);
                    } else {
                        Intent intent = new Intent(context, FunctionCardCameraActivity.class);
                        intent.putExtra("function_card_start_mode", 1);
                        intent.putExtra("function_card_type", functionCard.getCardType());
                        intent.putExtra("function_card_bean", functionCard);
                        intent.putExtra("is_save_back", saveBack);
                        ((Activity)context).startActivityForResult(intent, 103);
                    }
                    break;
            }

            MobclickAgent.onEvent(context, "EN0201");
        }
    };
    /**
     * Built once per view; its delayed messages hide the tips three seconds after the image or
     * mask is shown.
     */
    private HideHandler hideHandler = new HideHandler(this);

    public CardView2(Context context) {
        this(context, null);
    }

    public CardView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        // Read after initViews, so the layout exists even if the extra is missing; the default is
        // false.
        saveBack = ((Activity)context).getIntent().getBooleanExtra("fromdetail",false);
    }


    /**
     * Returns null for null input. When createBitmap produces a new bitmap the source is recycled,
     * so callers must only use the returned bitmap. A call like bm = rotateBitmap(bm, -90) is the
     * expected pattern.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float rotationAngle) {
        Bitmap newBitmap = null;
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.setRotate(rotationAngle);
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
            if (newBitmap != bitmap) {
                bitmap.recycle();
            }
        }
        return newBitmap;
    }

    /**
     * card.title is used as a local file path here. With no card, a placeholder drawable is shown.
     * If the file is missing, bm stays null and setCardDetail still receives the detail. The
     * result is always landscape: portrait images are turned by -90 degrees.
     */
    private void showCardImage(CardDetail cardDetail) {
        if (card == null) {
            cardImage.setBackgroundResource(R.drawable.ic_card_icon);
            return;
        }
        String cardPath = card.title;
        Bitmap bm = null;
        if (cardDetail == null) {
            // Without a parsed detail, a bare one is made from the path and the view's current
            // size, and the old bitmap is cleared first.
            cardDetail = new CardDetail(cardPath, getWidth(), getHeight());
            cardImage.clearBitmap();
        }
        if (cardPath != null && !TextUtils.isEmpty(cardPath) && new File(cardPath).exists()) {
            if (!"scan".equals(card.path)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the dimensions, without allocating pixels, so the orientation can be
                // chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(cardPath, options);
                int width = options.outWidth;
                int height = options.outHeight;
                int[] maxSize = new int[]{width, height};
                if (maxSize[0] > maxSize[1]) {
                    bm = BitmapUtil.loadScaledBitmapExact(cardPath, DeviceUtil.getScreenWidth(context), DeviceUtil.getScreenHeight(context));
                } else {
                    // A portrait image is loaded with the screen sides swapped and then rotated,
                    // so after rotation it fits the same landscape box as a landscape image.
                    bm = BitmapUtil.loadScaledBitmapExact(cardPath, DeviceUtil.getScreenHeight(context), DeviceUtil.getScreenWidth(context));
                    bm = rotateBitmap(bm, -90);
                }
            } else {
                // Scanned images are decoded at full size and then fitted into the screen while
                // keeping their aspect ratio.
                bm = BitmapUtil.decodeFile(cardPath);
                int bitmapW = 0;
                int bitmapH = 0;
                if (bm != null) {
                    bitmapW = bm.getWidth();
                }
                if (bm != null) {
                    bitmapH = bm.getHeight();
                }
                // The sizes are swapped after rotating so that the ratio maths below uses the
                // landscape width and height.
                if (bitmapW < bitmapH) {
                    bm = rotateBitmap(bm, -90);
                    int temp = bitmapW;
                    bitmapW = bitmapH;
                    bitmapH = temp;
                }
                float wRatio = bitmapW * 1.0f / DeviceUtil.getScreenWidth(context);
                float hRatio = bitmapH * 1.0f / DeviceUtil.getScreenHeight(context);
                int finalW = 0;
                int finalH = 0;
                // The larger ratio is the limiting side. Example: a 3000x2000 bitmap on a
                // 1080x1920 screen gives wRatio 2.78 and hRatio 1.04, so finalW = 1080 and finalH
                // = 2000 / 2.78 ≈ 720.
                if (wRatio > hRatio) {
                    finalW = DeviceUtil.getScreenWidth(context);
                    finalH = (int) (bitmapH * 1.0f / wRatio);
                } else {
                    finalH = DeviceUtil.getScreenHeight(context);
                    finalW = (int) (bitmapW * 1.0f / hRatio);
                }
                Logger.error("CardView", "bitmapW:" + bitmapW + " bitmapH:" + bitmapH + " wRatio:" + wRatio + " hRatio:" + hRatio
                        + " finalW:" + finalW + " finalH:" + finalH
                        + " screenW:" + DeviceUtil.getScreenWidth(context) + " screenH:" + DeviceUtil.getScreenHeight(context)
                );
                bm = BitmapUtil.scaleBitmapExact(bm, finalW, finalH);

            }
        }

        // Resets any zoom or pan from the previous image before the new one is shown.
        cardImage.resetMatrix();

        Bitmap thumb = cardImage.setCardDetail(cardDetail, bm);
        if ("search".equals(cardFrom)) {
            for (View view : searchViews) {
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)view.getLayoutParams();

                // A zero-size view ends the loop, so the views after it get no blurred background.
                if (params.height <= 0 || params.width <= 0) {
                    break;
                }

                if (thumb != null) {
                    // Crops the thumbnail at the view's absolute position. blurBitmap recycles the
                    // crop and returns a new blurred bitmap for the background.
                    Bitmap b = Bitmap.createBitmap(thumb, params.x, params.y, params.width, params.height, null, false);
                    view.setBackgroundDrawable(new BitmapDrawable(getResources(), blurBitmap(b)));
                }
            }
        }
    }

    /**
     * Treats empty content as the front side; otherwise, content containing "front" marks the
     * front side.
     */
    private boolean isFrontSide(String content) {
        return TextUtils.isEmpty(content) || content.contains("front");
    }

    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.card_view, this);
        cardImage = (ClickableImageView)view.findViewById(R.id.card_image);
        maskLayout = (AbsoluteLayout)view.findViewById(R.id.card_clickable_mask);
        showLayout = (FrameLayout) view.findViewById(R.id.show_view_layout);
        addBackLayout = (LinearLayout) view.findViewById(R.id.add_back);
        addBackTip = (TextView) view.findViewById(R.id.addback_tip);
        ImageView addBackBtn = (ImageView) view.findViewById(R.id.add_back_btn);

        addBackTip.setOnClickListener(itemClickListener);
        addBackBtn.setOnClickListener(itemClickListener);
    }

    /**
     * Maps each recognised field from image pixels to screen pixels, then adds a mask and a tip
     * view for each field into maskLayout. It returns the parsed CardDetail, or null when there is
     * no card or nothing was parsed. The views are added on each call, not replaced.
     */
    private CardDetail buildCardRegions() {
        CardDetail cardDetail = null;
        if (card != null) {
            List<Rect> coordinates = null;
            float screenW = DeviceUtil.getScreenWidth(context);
            float screenH = DeviceUtil.getScreenHeight(context);
            String cardPath = card.title;
            boolean isLandscape = true;
            // Default reference size, used when the card has no image path.
            float imageW = ImageUtils.maxLongSide;
            float imageH = ImageUtils.maxShortSide;
            if (!TextUtils.isEmpty(cardPath)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(cardPath, options);

                imageW = options.outWidth;
                imageH = options.outHeight;
                // Portrait images are measured as if landscape, because the field coordinates use
                // the landscape frame.
                if (imageW < imageH) {
                    isLandscape = false;
                    imageW = options.outHeight;
                    imageH = options.outWidth;
                }

                // Custom and not-yet-added cards use a fixed 1200x720 reference size instead of
                // the file's real size.
                if ("custom".equals(card.path) || TextUtils.isEmpty(card.path)) {
                    //自定义名片与添加名片
                    imageW = 1200.0f;
                    imageH = 720.0f;
                }
            }
            // Separate scale factors for x and y, so fields stretch to fill the whole screen
            // instead of keeping the aspect ratio.
            float wRatio = screenW / imageW;
            float hRatio = screenH / imageH;
            String content = null;
            if (card != null) {
                content = card.content;
            }

            cardDetail = CardDataParser.getCardDetailOriented(content, cardPath, isFrontSide(content) ? "front" : "back", "custom".equals(card.path)? true: false);

            List<CardDetail.CardField> fields = null;
            if (cardDetail != null) {
                fields = cardDetail.getFields();
            }

            int nameIndex = 0;
            List<Integer> contactPositions = new ArrayList<>();
            if (cardDetail != null && fields != null) {
                coordinates = new ArrayList<>();
                int index = 0;
                for (CardDetail.CardField field : fields) {
                    Rect rect = null;
                    if (isLandscape) {
                        int left = (int)(field.getLeft() * wRatio);
                        int top = (int) (field.getTop() * hRatio);
                        int right = (int) (field.getRight() * wRatio);
                        int bottom = (int) (field.getBottom() * hRatio);

                        rect = new Rect(left, top, right, bottom);
                    } else {
                        //识别结果坐标是以横屏计算的，非横屏图片再旋转(left,bottom), (left,top), (right,top) (right,bottom)成新的坐标系
                        int left = (int) (field.getTop() * wRatio);
                        int top = (int) ((imageH - field.getRight()) * hRatio);
                        int right = (int) (field.getBottom() * wRatio);
                        int bottom = (int) ((imageH - field.getLeft()) * hRatio);

                        rect = new Rect(left, top, right, bottom);
                    }
                    coordinates.add(rect);

                    CardDetail.CardField.CardFieldType type = field.getType();
                    if (CardDetail.CardField.CardFieldType.CELL.equals(type)||
                            CardDetail.CardField.CardFieldType.FAX.equals(type) ||
                            CardDetail.CardField.CardFieldType.WORK.equals(type) ||
                            CardDetail.CardField.CardFieldType.EMAIL.equals(type)) {
                        contactPositions.add(index);
                    }
                    // If there are several FN fields, the last one wins. Because nameIndex starts
                    // at 0, the first field is still skipped when there is no FN field.
                    if (CardDetail.CardField.CardFieldType.FN.equals(type)) {
                        nameIndex = index;
                    }

                    index++;
                }
            }

            int size = 0;
            if (coordinates != null) {
                size = coordinates.size();
            }

            // every field except the name gets a mask and a tip view
            for (int i = 0; i < size; i++) {
                // The name field gets no mask and no tip.
                if (nameIndex != i) {
                    Rect rect = coordinates.get(i);
                    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(rect.width(), rect.height(), rect.left, rect.top);
                    View maskView = new View(context);
                    maskView.setBackgroundResource(R.drawable.markpoint_mask);
                    maskView.setRotation(fields.get(i).getRotation());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The mask starts invisible; in search mode the Glide callbacks raise
                        // contact masks to alpha 1.
                        maskView.setAlpha(0.0f);
                    }
                    maskLayout.addView(maskView, params);

                    AbsoluteLayout.LayoutParams tipParams;
                    // The tip sits just below the field on landscape cards and just to the right
                    // of it on portrait cards.
                    if (isLandscape) {
                        tipParams = new AbsoluteLayout.LayoutParams(rect.width(), rect.height(), rect.left, rect.top + rect.height());
                    } else {
                        tipParams = new AbsoluteLayout.LayoutParams(rect.width(), rect.height(), rect.left + rect.width(), rect.top);
                    }
                    MarkTipView tipView = new MarkTipView(context, isLandscape);
                    maskViews.add(tipView);
                    maskLayout.addView(tipView, tipParams);
                    if (contactPositions.contains(i)) {
                        searchViews.add(maskView);
                    }
                }
            }

        }

        return cardDetail;
    }

    /**
     * Returns a blurred ARGB_8888 copy of the same size and recycles bmp, so the caller must not
     * touch bmp afterwards. 25 is the largest radius ScriptIntrinsicBlur accepts.
     */
    public Bitmap blurBitmap(Bitmap bmp) {
        Bitmap outBitmap =  Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        //Let's create an empty bitmap with the same size of the bitmap we want to blur
        RenderScript rs = RenderScript.create(context); //Create a RenderScript, need by all the RenderScript filters
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)); //Create an intrinsic - the blur effect in this case
        Allocation tmpIn = Allocation.createFromBitmap(rs, bmp); //Allocate memory for Renderscript to work with
        Allocation tmpOut = Allocation.createFromBitmap(rs, outBitmap);
        theIntrinsic.setRadius(25.0f); //Set the radius of the blur
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outBitmap); //Copy the final bitmap created by the out Allocation to the outBitmap
        bmp.recycle();
        rs.destroy();
        return outBitmap;
    }

    /**
     * Clears the global ImageLoader disk and memory caches, which affects every user of that
     * singleton, not only this view.
     */
    public void release() {
        if (cardImage != null) {
            cardImage.recycleBitmap();
        }
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
    }

    public void setEcardData(ShareItem card, CardInfo cardData) {
        this.card = card;
        this.ecardBean = cardData;
        cardImage.setEcardBean(cardData);
        // Scanned cards use a different add-back prompt.
        if("scan".equals(card.path)){
            addBackTip.setText(R.string.fullscreen_card_add_back_scan);
        }
        if(TextUtils.isEmpty(card.title)){
            showLayout.setVisibility(View.GONE);
            addBackLayout.setVisibility(View.VISIBLE);
        }else {
            showLayout.setVisibility(View.VISIBLE);
            addBackLayout.setVisibility(View.GONE);
        }
        if ("search".equals(cardFrom)) {
            // Enabled only in search mode, so cardFrom must already be set.
            cardImage.setHidenClickenable(true);
        }

        if (!TextUtils.isEmpty(this.card.title) && this.card.title.startsWith("http")) {
            // skipMemoryCache stops the full-size download from being kept in Glide's memory
            // cache. The bitmap is saved as a PNG under the temp directory, with a name taken from
            // the current time in milliseconds, and card.title is replaced by that local path.
            // After that, buildCardRegions and showCardImage read the saved file like any local
            // card.
            Glide.with(context).load(this.card.title).asBitmap().skipMemoryCache(true).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                    String newPath = CardFileUtil.getTempDir() + "/" + System.currentTimeMillis() + ".png";
                    BitmapUtil.saveBitmapAs(resource, newPath, "png");
                    CardView2.this.card.title = newPath;

                    CardDetail cardDetail = buildCardRegions();
                    showCardImage(cardDetail);
                    if ("search".equals(cardFrom)) {
                        for (View view : searchViews) {
                            // Reveals the blurred contact masks that showCardImage has just
                            // filled.
                            view.setAlpha(1);
                        }
                    }
                    // Tips are hidden three seconds after a downloaded image is shown. Local
                    // images schedule no hide here; showMask schedules it.
                    hideHandler.sendEmptyMessageDelayed(0, 3000);
                }
            });
        } else {
            CardDetail cardDetail = buildCardRegions();
            showCardImage(cardDetail);
        }
    }

    /**
     * Same flow as setEcardData, but for function cards. It always uses the scan-style add-back
     * prompt and does not pass a CardInfo to the image view.
     */
    public void setFunctionCardData(ShareItem card, FunctionCardBean functionCard) {
        this.card = card;
        this.functionCard = functionCard;

        addBackTip.setText(R.string.fullscreen_card_add_back_scan);
        if(TextUtils.isEmpty(card.title)){
            showLayout.setVisibility(View.GONE);
            addBackLayout.setVisibility(View.VISIBLE);
        }else {
            showLayout.setVisibility(View.VISIBLE);
            addBackLayout.setVisibility(View.GONE);
        }
        if ("search".equals(cardFrom)) {
            cardImage.setHidenClickenable(true);
        }

        if (!TextUtils.isEmpty(this.card.title) && this.card.title.startsWith("http")) {
            Glide.with(context).load(this.card.title).asBitmap().skipMemoryCache(true).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                    String newPath = CardFileUtil.getTempDir() + "/" + System.currentTimeMillis() + ".png";
                    BitmapUtil.saveBitmapAs(resource, newPath, "png");
                    CardView2.this.card.title = newPath;

                    CardDetail cardDetail = buildCardRegions();
                    showCardImage(cardDetail);
                    if ("search".equals(cardFrom)) {
                        for (View view : searchViews) {
                            view.setAlpha(1);
                        }
                    }
                    hideHandler.sendEmptyMessageDelayed(0, 3000);
                }
            });
        } else {
            CardDetail cardDetail = buildCardRegions();
            showCardImage(cardDetail);
        }
    }

    public void resetImage() {
        cardImage.resetMatrix();
    }

    /**
     * Static, with a weak reference, so a pending delayed message does not keep a detached view
     * alive. If the view has been collected, the message is ignored.
     */
    static class HideHandler extends Handler {
        private WeakReference<CardView2> viewRef;
        public HideHandler(CardView2 view) {
            this.viewRef = new WeakReference<CardView2>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            CardView2 view = viewRef.get();
            if (view != null) {
                for (View maskView : view.maskViews) {
                    // 隐藏mask信息
                    maskView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the overlay layer and queues another hide of the tips after three seconds. Each call
     * adds its own message.
     */
    public void showMask() {
        if (maskLayout != null) {
            maskLayout.setVisibility(View.VISIBLE);
        }
        hideHandler.sendEmptyMessageDelayed(0, 3000);

    }

    public ShareItem getData() {
        return card;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setActivity(Activity activity) {
        cardImage.setActivity(activity);
    }

    /**
     * Stores the listener only; this does not replace the View click listener, because the
     * parameter type differs.
     */
    public void setOnClickListener(CardClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnGestureListener(ClickableImageView.ScrollEdgeListener listener) {
        cardImage.setOnGestureListener(listener);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        cardImage.setOnLongClickListener(listener);
    }

    public void setSlideDownFinishListener(ClickableImageView.SlideDownListener listener) {
        cardImage.setSlideDownFinishListener(listener);
    }

    public void setmCardFrom(String cardFrom) {
        this.cardFrom = cardFrom;
    }


    public static interface CardClickListener {

    }
}
