/*
 * Shows a business-card image in a custom FrameLayout that draws the bitmap through a matrix, lets
 * the user pinch-zoom and drag it, and turns single taps on card fields into actions such as
 * popups, dialing, email, web pages, company details or a navigation window. setCardDetail
 * supplies or decodes the bitmap, centers it, and builds clickRects from the card's field
 * coordinates; onSizeChanged must run first when no bitmap is passed, because decoding needs a
 * non-zero view size. onTouchEvent feeds the scale and gesture detectors, which share matrix,
 * bitmap, viewWidth/viewHeight and edgeReached. On a tap, onSingleTapUp maps each rectangle
 * through the matrix and passes the first hit to handleClickPart, which also needs setEcardBean to
 * have been called.
 */
package com.telnero.ecard.view.cards.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.framework.map.CompatGeoCodeResult;
import com.telnero.ecard.framework.map.CompatReverseGeoCodeResult;
import com.telnero.ecard.framework.map.GeoCodeResultListener;
import com.telnero.ecard.framework.map.GeoCoderProvider;
import com.telnero.ecard.framework.map.view.ChooseNaviWindow;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DeviceUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.view.cards.activity.CardFullScreenActivity;
import com.telnero.ecard.view.cards.activity.CompanyDetailActivity;
import com.telnero.ecard.view.cards.utils.CardDetail;
import com.telnero.ecard.view.cards.utils.CardUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 点击名片详情图像时，根据点击的区域进行相应处理
 *
 */
public class ClickableImageView extends FrameLayout implements ChooseItemWindow.ChooseItemCallback {

    /**
     * The card image that onDraw paints; setCardDetail recycles the previous one before replacing
     * it.
     */
    private Bitmap bitmap = null;
    /**
     * Maps bitmap pixels to view pixels. Only scale (values 0 and 4) and translation (values 2 and
     * 5) are ever applied, so tap mapping and clamping read just those four entries.
     */
    private Matrix matrix = null;
    private View contentView = null;
    private ScaleGestureDetector scaleDetector = null;
    private GestureDetector gestureDetector = null;
    private CardDetail cardDetail = null;
    /**
     * One rectangle per entry of cardDetail.getFields(), at the same index, in bitmap pixels
     * before the matrix is applied; a null field leaves a null slot.
     */
    private RectF[] clickRects = null;
    private Activity activity = null;
    private Context context = null;
    private OnClickListener clickListener = null;
    private OnLongClickListener longClickListener = null;
    private ScrollEdgeListener scrollListener = null;
    /**
     * Set when zoom-out hits its minimum or a drag reaches an edge, and cleared on each onDown,
     * onScaleBegin and real drag step, so onScaleSmallest fires at most once per pinch.
     */
    private boolean edgeReached = false;
    /**
     * View size in pixels, taken from onSizeChanged; it stays 0 until the first layout, and
     * getOriginBitmap returns null while either side is 0.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private GeoCoderProvider geoSearcher = null;
    private ChooseNaviWindow mapPopup;
    private double latitude = 0;
    private double longitude = 0;
    private LatLng latLng;
    private String address;
    private CardInfo ecardBean;
    /**
     * When true, CELL/FAX/WORK and EMAIL taps do nothing and return false, so the plain click
     * listener runs instead.
     */
    private boolean clickDisabled;
    private ChooseItemWindow popupWindow;
    private SlideDownListener slideDownListener;

    /**
     * Host callbacks for zoom and drag limits; the scale detector only receives touches while one
     * is set. onLeftEdge and onRightEdge return true to hand the gesture back to the parent.
     */
    public static interface ScrollEdgeListener {
        void onScaleSmallest();

        boolean onLeftEdge();

        boolean onRightEdge();
    }

    /**
     * Notified when the unzoomed image is dragged downward by more than 30 pixels in one scroll
     * step.
     */
    public static interface SlideDownListener{
        void onSlideDown();
    }

    public ClickableImageView(Context context) {
        super(context);
        init(context);
    }

    public ClickableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClickableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Divides by screen density and rounds half up; for example 300 px at density 3.0 gives 100 +
     * 0.5, truncated to 100.
     */
    private int pxToDp(int pxValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5);
    }

    /**
     * Returns a power-of-two sample size, or 1 when the image already fits. Example: 4000x3000
     * requested at 1000x750 gives 2 from the first loop (1500/2 is not above 750), then 6,000,000
     * pixels against a cap of 1,500,000 halves twice, giving 8.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // The second pass keeps doubling until the pixel estimate is no more than twice the
            // requested area.
            long totalPixels = width * height / inSampleSize;
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels > totalReqPixelsCap) {
                totalPixels /= 2;
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes the card file with sampling, then scales it by the larger of its width and height
     * ratios so it fits inside width x height with its aspect kept. Example: 1200x800 decoded for
     * a 1080x1920 view gives ratios 1.11 and 0.42, so it becomes 1080x720. It returns null for
     * non-positive sizes, no card or a failed decode.
     */
    private Bitmap getOriginBitmap(final int width, final int height) {
        Bitmap res = null;
        if (width > 0 && height > 0) {
            // Works on a local copy, so a change to cardDetail during the decode does not switch
            // cards halfway.
            CardDetail tmpCard = cardDetail;
            if (tmpCard != null) {
                // The sample target is the view size times 3, converted by pxToDp, so it depends
                // on screen density.
                Bitmap tmpBmp = decodeSampledBitmap(tmpCard.getPath(), pxToDp(width * 3),
                        pxToDp(height * 3));
                Logger.error("ClickableImageView", "cardDetail path " + tmpCard.getPath());
                if (null != tmpBmp) {
                    if (tmpBmp.getWidth() > 0 && tmpBmp.getHeight() > 0) {
                        float scaleX = tmpBmp.getWidth() * 1.0f / width;
                        float scaleY = tmpBmp.getHeight() * 1.0f / height;
                        float scale = 0;
                        if (scaleX > scaleY) {
                            scale = scaleX;
                        } else {
                            scale = scaleY;
                        }
                        Logger.debug("ClickableImageView", "getOriginBitmap - scaleX : " + scaleX + ", scaleY : " + scaleY + ", scale : " + scale);
                        // A ratio of exactly 1 keeps the decoded bitmap without copying it.
                        if (1 == scale) {
                            res = tmpBmp;
                        } else {
                            int rw = (int) (tmpBmp.getWidth() / scale);
                            int rh = (int) (tmpBmp.getHeight() / scale);
                            Logger.debug("ClickableImageView", "getOriginBitmap - tmpW : " + tmpBmp.getWidth() + ", tmpH : " + tmpBmp.getHeight() + ", rw : " + rw + ", rh : " + rh);
                            res = Bitmap.createScaledBitmap(tmpBmp, rw,
                                    rh, true);
                            // createScaledBitmap can hand back the source itself when the size
                            // does not change, so the source is recycled only when a new bitmap
                            // was made.
                            if (res != tmpBmp) {
                                tmpBmp.recycle();
                            }
                        }
                    } else {
                        Logger.warning("ClickableImageView", "getOriginBitmap - illegal bitmap size - width : " + tmpBmp.getWidth() + ", height : " + tmpBmp.getHeight());
                    }
                }
            }
        } else {
            Logger.warning("ClickableImageView", "getOriginBitmap - illegal parameters - width : " + width + ", height : " + height);
        }
        return res;
    }


    /**
     * Two-pass decode: the first pass with inJustDecodeBounds only fills outWidth and outHeight
     * without allocating pixels, and the second decodes at the computed sample size. It returns
     * null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String resPath , int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resPath,options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(resPath, options);


    }
    /**
     * setWillNotDraw(false) is needed because a FrameLayout skips onDraw by default, and the
     * bitmap is painted there. The matrix starts as identity.
     */
    private void init(Context context) {
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, gestureListener);
        setWillNotDraw(false);

        matrix = new Matrix();
    }

    /**
     * Any previous popup is dismissed and dropped first, so at most one list is shown. Registering
     * this view as the callback lets onDismiss undo the mask. ecardBean must be set, because its
     * local id is passed on.
     */
    private void showCardPopup(CardDetail.CardField.CardFieldType contactType, List<CardItem> data) {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            popupWindow = null;
        }

        popupWindow =  new ChooseItemWindow(getContext(), data, contactType, ecardBean.getLocalId());
        popupWindow.setDismissCallback(this);
        popupWindow.showAtLocation( ClickableImageView.this, Gravity.BOTTOM, 0, 0);
        // The mask is shown only when hosted by CardFullScreenActivity; onDismiss hides it again.
        if (activity instanceof CardFullScreenActivity){
            ((CardFullScreenActivity) activity).setMaskVisible( true );
        }
    }

    /**
     * Returns true when the tap is consumed; false makes onSingleTapUp fall back to the click
     * listener. Most cases gather a list from the card's companies, show a popup when it has more
     * than one entry, and otherwise act directly on the tapped field's value.
     */
    private boolean handleClickPart(final CardDetail.CardField item) {
        boolean res = false;
        if (null == item) {
            Logger.warning("ClickableImageView", "handleClickPart - item is null");
            return res;
        }
        CardDetail tmpCard = cardDetail;
        if (null == tmpCard) {
            return res;
        }
        final CardDetail.CardField.CardFieldType type = item.getType();

        switch (type) {
            // handleFnClick has an empty body, yet the tap still counts as handled, so the click
            // listener does not run.
            case FN: {
                handleFnClick();
                res = true;
            }
            break;

            case ORG: {
                // Collects every non-empty email item across all companies for the choice list.
                List<Company> companyList = ecardBean.getCompanies();
                List<CardItem> itemList = new ArrayList<>();
                for (Company data : companyList){
                    List<CardItem> emails = data.getEmails();
                    if(emails != null && emails.size() > 0){
                        for (CardItem emailData : emails){
                            if(!TextUtils.isEmpty(emailData.getValue())){
                                itemList.add(emailData);
                            }
                        }
                    }
                }
                if (itemList.size() > 1) {
                    showCardPopup(type, itemList);
                } else {
                    // With at most one such item, the company page opens, keyed by the field value
                    // or by the first email when the field is empty.
                    Intent intent = new Intent(context, CompanyDetailActivity.class);
                    if(TextUtils.isEmpty(item.getValue())){
                        intent.putExtra("name", ecardBean.findFirstEmail());
                    }else {
                        intent.putExtra("name", item.getValue());
                    }
                    context.startActivity(intent);
                }
                res = true;
                // Records an analytics event for this tap type; the same pattern follows in the
                // other cases.
                MobclickAgent.onEvent(activity, "EN0103-1");
            }
            break;

            case CELL:
            case FAX:
            case WORK: {
                // Acts only when clicks are enabled and DeviceUtils.isOraDevice() is false;
                // otherwise res stays false.
                if (!clickDisabled) {
                    if (!DeviceUtils.isOraDevice()){
                        // The request runs asynchronously and its reply is only logged, so the
                        // dial or popup below happens right away, whatever the server answers.
                        ApiClient.relationContact(context, 1, ecardBean.getServerId(), null, new JsonHttpResponseHandler(){
                            @Override
                            public void onFailure(int statusCode,
                                                  Header[] headers,
                                                  String responseString,
                                                  Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                Logger.debug("ClickableImageView", "relationcontact()  responseString = "+ responseString);
                            }

                            @Override
                            public void onFailure(int statusCode,
                                                  Header[] headers,
                                                  Throwable throwable,
                                                  JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                            }

                            @Override
                            public void onSuccess(int statusCode,
                                                  Header[] headers,
                                                  JSONObject response){
                                try {
                                    // Expects a "head" object whose "status" is "0" on success;
                                    // any other status reads head.error.errorcode. A JSONException
                                    // is only logged.
                                    JSONObject head = response.getJSONObject("head");
                                    String status = head.getString("status");
                                    Logger.debug("ClickableImageView", "onFocusChange  status"+status);
                                    if(Integer.parseInt(status) == 0){
                                        Logger.debug("ClickableImageView", "relationcontact  success");
                                    }else{
                                        JSONObject error = head.getJSONObject("error");
                                        String errorcode = error.getString("errorcode");
                                        Logger.debug("ClickableImageView", "relationcontact  errorcode = ("+errorcode+")");
                                    }
                                } catch (JSONException e) {
                                    Logger.debug("ClickableImageView", "relationcontact JSONException"+ e);
                                }
                            }
                        });

                        // The choice list combines departments and addresses from each company
                        // with the card's own emails.
                        List<Company> companyList = ecardBean.getCompanies();
                        List<CardItem> itemList = new ArrayList<>();
                        for (Company data : companyList){
                            itemList.addAll(data.getDepartments());
                            itemList.addAll(data.getAddresses());
                        }
                        itemList.addAll(ecardBean.getEmails());

                        // With zero or one entry, callContact gets the field value, or the primary
                        // email when the field is empty.
                        if (itemList.size() <= 1){
                            if(TextUtils.isEmpty(item.getValue())){
                                CardUtils.callContact(context, ecardBean.getLocalId(), ecardBean.getPrimaryEmail());
                            }else {
                                CardUtils.callContact(context, ecardBean.getLocalId(), item.getValue());
                            }
                        } else {
                            showCardPopup(type, itemList);
                        }
                        MobclickAgent.onEvent(activity, "EN0103-2");
                        res = true;
                    }
                }
            }
            break;

            case EMAIL: {
                if (!clickDisabled) {
                    // Same asynchronous report as above with 3 as the second argument; here the
                    // device check is not applied.
                    ApiClient.relationContact(context, 3, ecardBean.getServerId(), null, new JsonHttpResponseHandler(){
                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers,
                                              String responseString,
                                              Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            Logger.debug("ClickableImageView", "relationcontact()  responseString = "+ responseString);
                        }

                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers,
                                              Throwable throwable,
                                              JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }

                        @Override
                        public void onSuccess(int statusCode,
                                              Header[] headers,
                                              JSONObject response){
                            try {
                                JSONObject head = response.getJSONObject("head");
                                String status = head.getString("status");
                                Logger.debug("ClickableImageView", "onFocusChange  status"+status);
                                if(Integer.parseInt(status) == 0){
                                    Logger.debug("ClickableImageView", "relationcontact  success");
                                }else{
                                    JSONObject error = head.getJSONObject("error");
                                    String errorcode = error.getString("errorcode");
                                    Logger.debug("ClickableImageView", "relationcontact  errorcode = ("+errorcode+")");
                                }
                            } catch (JSONException e) {
                                Logger.debug("ClickableImageView", "relationcontact JSONException"+ e);
                            }
                        }
                    });

                    // The popup list is built from each company's websites; with at most one,
                    // sendEmail gets the tapped field's value.
                    List<Company> companyList = ecardBean.getCompanies();
                    List<CardItem> itemList = new ArrayList<>();
                    for (Company data : companyList){
                        itemList.addAll(data.getWebsites());
                    }

                    if (itemList.size() > 1) {
                        showCardPopup(type, itemList);
                    } else {
                        CardUtils.sendEmail(context, ecardBean.getLocalId(), item.getValue());
                    }
                    MobclickAgent.onEvent(activity, "EN0103-5");
                    res = true;
                }
            }
            break;

            case LOGO:
            case URL: {
                // The popup list is built from each company's jobs; with at most one, the field
                // value is opened as a web address.
                List<Company> companyList = ecardBean.getCompanies();
                List<CardItem> itemList = new ArrayList<>();
                for (Company data : companyList){
                    itemList.addAll(data.getJobs());
                }
                if (itemList.size() > 1) {
                    showCardPopup(type, itemList);
                } else {
                    String value = item.getValue();
                    if (value != null) {
                        Uri uri;
                        if (value.startsWith("http")) {
                            uri = Uri.parse(value);
                        }else {
                            uri = Uri.parse("http://" + value);
                        }
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        // Checking for a matching activity first avoids the
                        // ActivityNotFoundException that startActivity throws when no app can open
                        // the URI.
                        List<ResolveInfo> actions = context.getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
                        if (null != actions && actions.size() > 0) {
                            context.startActivity(it);
                        }
                    }
                }
                MobclickAgent.onEvent(activity, "EN0103-4");
                res = true;
            }
            break;

            case ADR: {
                try {
                    // latitude, longitude and latLng start again from zero and null on each tap,
                    // so an empty value leaves them unset.
                    latitude = 0;
                    longitude = 0;
                    latLng = null;
                    if(!TextUtils.isEmpty(ecardBean.getGroupName())) {
                        // Latitude is parsed from getGroupName() and longitude from getZipCode();
                        // a non-numeric value throws NumberFormatException, which skips the popup
                        // but still marks the tap handled below.
                        latitude = Double.parseDouble(String.valueOf(ecardBean.getGroupName()));
                    }
                    if(!TextUtils.isEmpty(ecardBean.getZipCode())) {
                        longitude = Double.parseDouble(String.valueOf(ecardBean.getZipCode()));
                    }
                    Logger.error("ClickableImageView", "handleClickPart lat : "+ latitude +" , lng : "+ longitude);
                    // At 0,0 no new LatLng is built, and latLng stays null.
                    if (latitude != 0 || longitude != 0){
                        latLng = new LatLng(latitude, longitude);
                    }

                    // The popup list is built from each company's names; with at most one, the
                    // navigation window opens for the field's address.
                    List<Company> companyList = ecardBean.getCompanies();
                    List<CardItem> itemList = new ArrayList<>();
                    for (Company data : companyList){
                        itemList.addAll(data.getNames());
                    }

                    if (itemList.size() > 1) {
                        showCardPopup(type, itemList);
                    } else {
                        address = item.getValue();
                        // Casting context to Activity requires this view to be inflated with an
                        // Activity context. latLng may be null here when no coordinates were
                        // found.
                        mapPopup = new ChooseNaviWindow((Activity) context, address, latLng);
                        mapPopup.showAtLocation(ClickableImageView.this, Gravity.BOTTOM, 0, AppUtil.getStatusBarHeight(context));
                    }
                    MobclickAgent.onEvent(context, "RM0204");
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
                // Recorded, and res set to true, even after a parse failure, since both sit
                // outside the try.
                MobclickAgent.onEvent(activity, "EN0103-3");
                res = true;
            }
            break;

            default: {
            }
            break;
        }

        return res;
    }

    /**
     * Handles a forward-geocoding reply: it builds latLng from the returned location, opens the
     * navigation window for the stored address, records an event and then releases geoSearcher. A
     * null result or location returns early with no window shown.
     */
    GeoCodeResultListener geoCodeListener = new GeoCodeResultListener() {
        @Override
        public void onGeoCodeResult(CompatGeoCodeResult result) {
            if (result == null) {
                Logger.warning("ClickableImageView", "onGetGeoCodeResult - result is null");
                return;
            }
            if (result.getLocation() == null) {
                Logger.warning("ClickableImageView", "onGetGeoCodeResult - result.getLocation is null");
                return;
            }
            if (!TextUtils.isEmpty(String.valueOf(result.getLocation().latitude))
                    && !TextUtils.isEmpty(String.valueOf(result.getLocation().longitude))){
                try {
                    double latitude = Double.parseDouble(String.valueOf(result.getLocation().latitude));
                    double longitude = Double.parseDouble(String.valueOf(result.getLocation().longitude));
                    latLng = new LatLng(latitude , longitude);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }

            // When parsing fails, latLng keeps whatever value it held before.
            mapPopup = new ChooseNaviWindow(((Activity)context), address, latLng);
            mapPopup.showAtLocation(ClickableImageView.this, Gravity.BOTTOM, 0, AppUtil.getStatusBarHeight(context));

            MobclickAgent.onEvent(context, "RM0204");

            geoSearcher.destroy();
        }

        @Override
        public void onReverseGeoCodeResult(CompatReverseGeoCodeResult result) {
        }
    };

    private void handleFnClick() {
    }

    /**
     * Returns the bitmap now in use, or null when card is null or no bitmap could be had. Call it
     * after onSizeChanged when image is null, since decoding needs viewWidth and viewHeight. It
     * replaces the matrix translation and rebuilds clickRects for the new card.
     */
    public Bitmap setCardDetail(CardDetail card, Bitmap image) {
        Bitmap res = null;
        if (null == card) {
            Logger.debug("ClickableImageView", "setCardDetail - error, CardDetail is null");
            return res;
        }
        // The previous card's field list is cleared in place, so anyone still holding that card
        // sees no fields.
        if (null != cardDetail && cardDetail != card) {
            cardDetail.getFields().clear();
        }

        this.cardDetail = card;

        // The old bitmap is recycled here, so a caller must not keep drawing a bitmap it handed in
        // earlier.
        if (null != bitmap) {
            bitmap.recycle();
            bitmap = null;
        }

        if (null != image) {
            bitmap = image;
        } else {
            bitmap = getOriginBitmap(viewWidth, viewHeight);
        }

        if (card != null && bitmap != null) {
            res = bitmap;
            clickRects = new RectF[card.getFields().size()];
            CardDetail tmpCard  = card;

            float lrfScale = 0;
            float tbfScale = 0;

            // For a landscape card, bitmap width is matched to card width. Otherwise the card
            // coordinates are treated as rotated 90 degrees, so the x ratio uses card height.
            // Example: a 600x1000 card with a 1000x600 bitmap gives both ratios 1.
            if(tmpCard.getWidth() > tmpCard.getHeight()) {
                lrfScale = bitmap.getWidth() * 1.0f /  tmpCard.getWidth();//ratio for x-axis
                tbfScale = bitmap.getHeight() * 1.0f / tmpCard.getHeight();//ratio for y-axis
            }else {
                lrfScale = bitmap.getWidth() * 1.0f /  tmpCard.getHeight();//ratio for x-axis
                tbfScale = bitmap.getHeight() * 1.0f / tmpCard.getWidth();//ratio for y-axis
            }

            if (res != null){
                // Centers the bitmap when it is smaller than the view; a 1080x720 bitmap in a
                // 1080x1920 view gives dx 0 and dy 600.
                float dx = 0.0f;
                if (viewWidth > res.getWidth()){
                    dx = (viewWidth - res.getWidth()) * 1.0f / 2;
                }
                float dy = 0.0f;
                if (viewHeight > res.getHeight()){
                    dy = (viewHeight - res.getHeight()) * 1.0f / 2;
                }
                Logger.debug("ClickableImageView", "setCardDetail - dx : " + dx + ", dy : " + dy);

                matrix.reset();
                matrix.postTranslate(dx, dy);
            }

            for (int i = 0; i < card.getFields().size(); i++) {
                CardDetail.CardField field = card.getFields().get(i);
                if (null == field) {
                    continue;
                }
                // The rectangles do not include dx or dy; the matrix translation is added when a
                // tap is tested.
                if(tmpCard.getWidth() > tmpCard.getHeight()) {
                    clickRects[i] = new RectF(field.getLeft() * lrfScale, field.getTop() * tbfScale, field.getRight() * lrfScale, field.getBottom() * tbfScale);
                } else {
                    // Rotated mapping: with card width 600 and a field at left 100, top 50, right
                    // 200, bottom 80 (ratios 1), the rectangle is left 50, top 400, right 80,
                    // bottom 500.
                    clickRects[i] = new RectF(field.getTop() * lrfScale, (tmpCard.getWidth() - field.getRight()) * tbfScale, field.getBottom() * lrfScale, (tmpCard.getWidth() - field.getLeft()) * tbfScale);
                }
            }

        }

        return res;
    }

    /**
     * Called when the choice popup closes; it clears the mask that showCardPopup set on a
     * full-screen host.
     */
    @Override
    public void onDismiss() {
        if (activity instanceof CardFullScreenActivity){
            ((CardFullScreenActivity) activity).setMaskVisible( false );
        }
    }

    /**
     * Opens the navigation window for an address picked from the popup, passing a 0,0 coordinate
     * instead of the card's parsed one.
     */
    @Override
    public void onAddressSelected(String address) {
        new ChooseNaviWindow((Activity) context, address, new LatLng(0 , 0))
                .showAtLocation(ClickableImageView.this, Gravity.BOTTOM, 0, AppUtil.getStatusBarHeight(context));
    }

    /**
     * Drops any zoom and pan, centers the bitmap again with the same arithmetic as setCardDetail,
     * and schedules a redraw. A contentView, if present, is also reset to scale 1 and laid out at
     * the origin.
     */
    public void resetMatrix() {
        if (null != matrix) {
            matrix.reset();
            if (bitmap != null){
                float dx = 0.0f;
                if (viewWidth > bitmap.getWidth()){
                    dx = (viewWidth - bitmap.getWidth()) * 1.0f / 2;
                }
                float dy = 0.0f;
                if (viewHeight > bitmap.getHeight()){
                    dy = (viewHeight - bitmap.getHeight()) * 1.0f / 2;
                }
                Logger.debug("ClickableImageView", "setCardDetail - dx : " + dx + ", dy : " + dy);

                matrix.postTranslate(dx, dy);
            }
            postInvalidate();
        }
        if (null != contentView) {
            contentView.setScaleX(1.0f);
            contentView.setScaleY(1.0f);
            contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        }
    }

    /**
     * Only drops the reference, without recycling, so the view draws no card until a new bitmap is
     * set.
     */
    public void clearBitmap() {
        bitmap = null;
        postInvalidate();
    }

    /**
     * Frees the pixel memory and clears the field, so onDraw skips drawing until setCardDetail
     * supplies a new bitmap.
     */
    public void recycleBitmap() {
        if (null != bitmap) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap == null) {
            Logger.warning("ClickableImageView", "onDraw- mBitmap is null");
        } else {
            // A null Paint draws with default settings; every zoom and pan reaches the screen only
            // through matrix.
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Logger.debug("ClickableImageView", "onSizeChanged - w : " + w + ", h : " + h
                + ", dpW : " + pxToDp(w) + ", dpH : " + pxToDp(h)
                + ", density : " + getResources().getDisplayMetrics().density);
        viewWidth = w;
        viewHeight = h;

        matrix = new Matrix();
        if (bitmap != null){
            float dx = 0.0f;
            if (viewWidth > bitmap.getWidth()){
                dx = (viewWidth - bitmap.getWidth()) * 1.0f / 2;
            }
            float dy = 0.0f;
            if (viewHeight > bitmap.getHeight()){
                dy = (viewHeight - bitmap.getHeight()) * 1.0f / 2;
            }
            Logger.debug("ClickableImageView", "setCardDetail - dx : " + dx + ", dy : " + dy);

            matrix.postTranslate(dx, dy);
        }
    }

    /**
     * Zooms in fixed steps rather than following the pinch ratio exactly. lastSpanX and lastSpanY
     * hold the span at the last applied step.
     */
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        private float lastSpanX;
        private float lastSpanY;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            float spanX = detector.getCurrentSpanX();
            float spanY = detector.getCurrentSpanY();
            lastSpanX = spanX;
            lastSpanY = spanY;

            edgeReached = false;

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float spanX = detector.getCurrentSpanX();
            float spanY = detector.getCurrentSpanY();

            // Compares squared span lengths, not the lengths themselves. Example: spans 300x400
            // (250000) growing to 310x410 (264200) give 14200, above the 11000 threshold, so one
            // zoom-in step is applied.
            float deltaRadius =  spanX * spanX + spanY * spanY - (lastSpanX * lastSpanX + lastSpanY * lastSpanY);
            Logger.debug("ClickableImageView", "onScale - orign deltaRadius : " + deltaRadius);
            // Because lastSpan is updated only when a step is applied, small movements add up
            // until they cross the threshold.
            if (Math.abs(deltaRadius) < 11000) {
                return true;
            }
            // Each step is a fixed 1.06 in or 0.96 out, whatever the size of the change.
            float scale = 1.0f;
            if (deltaRadius < 0) {
                //缩小
                scale = 0.96f;
            } else if (deltaRadius > 0) {
                //放大
                scale = 1.06f;
            } else {
                return true;
            }
            if (null != matrix){
                float values[] = new float[9];
                matrix.getValues(values);
                Logger.debug("ClickableImageView", "onScale - values[0] : " + values[0] + ", values[4] : " + values[4]);
                // The scale is kept between 1 and 3, and a step that would leave that range is
                // skipped. From 2.9, 2.9 x 1.06 = 3.07, so zoom stays at 2.9. From 1.0, 0.96 is
                // below 1, so onScaleSmallest is raised once.
                if (3f < values[0] * scale || 3f < values[4] * scale) {
                    //已达到最大缩放，不再放大
                } else if (1.0f > values[0] * scale || 1.0f > values[4] * scale) {
                    //已缩小到最小，通知监听者
                    if (!edgeReached) {
                        edgeReached = true;
                        Logger.debug("ClickableImageView", "onScroll - mOnGestureListener - onScaleToSmallest");
                        if (null != scrollListener) {
                            scrollListener.onScaleSmallest();
                        }
                    }
                } else {
                    if (bitmap != null) {
                        // values[0] x width + values[2] is the drawn right edge, and half of it is
                        // used as the pivot. For an unzoomed 1080x720 bitmap at dy 600 the pivot
                        // is (540, 660).
                        float centerX = values[0] * bitmap.getWidth() + values[2];
                        float centerY = values[4] * bitmap.getHeight() + values[5];
                        Logger.debug("ClickableImageView", "onScale - deltaRadius : " + scale);
                        matrix.postScale(scale, scale, centerX / 2, centerY / 2);
                        postInvalidate();
                    }
                    lastSpanX = spanX;
                    lastSpanY = spanY;
                }

            }
            return true;
        }

        // After a pinch, the drawn rectangle is shifted so it covers the area from 0,0 to the
        // bitmap's own size. Example: a drawn left edge at 20 moves by -20. The redraw is delayed
        // 300 ms.
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (null != matrix && bitmap != null) {
                //adjust
                float values[] = new float[9];
                matrix.getValues(values);
                float scaleWidth = values[0] * bitmap.getWidth();
                float scaleHeight = values[4] * bitmap.getHeight();
                RectF rect = new RectF(values[2] , values[5] , values[2] + scaleWidth, values[5] + scaleHeight);
                RectF imageRect = new RectF(0f, 0f, bitmap.getWidth() , bitmap.getHeight() );
                if(rect.left > imageRect.left) {
                    matrix.postTranslate(imageRect.left - rect.left, 0);
                }

                if(rect.right < imageRect.right) {
                    matrix.postTranslate(imageRect.right - rect.right, 0);
                }

                if(rect.top > imageRect.top) {
                    matrix.postTranslate(0, imageRect.top - rect.top);
                }

                if(rect.bottom < imageRect.bottom) {
                    matrix.postTranslate(0, imageRect.bottom - rect.bottom);
                }

                postInvalidateDelayed(300);
            }
        }
    };


    protected final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        // Returning true makes the detector deliver the rest of the gesture. Disallowing
        // interception keeps a scrolling parent from taking the touch until onScroll hands it
        // back.
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            Logger.debug("ClickableImageView", "onDown");
            //每次按下时重置为初始状态
            edgeReached = false;

            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
            Logger.debug("ClickableImageView", "onShowPress");
        }

        // Falls back to the private performClick when no field handled the tap. Only scale and
        // translation are applied to each rectangle; for example, left 100 at scale 1.5 with
        // translation -50 maps to 100.
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            Logger.debug("ClickableImageView", "onSingleTapUp" +
                    ", x : " + motionEvent.getX() + ", y : " + motionEvent.getY());

            boolean handled = false;
            if (null == matrix) {
                performClick();
                handled = true;
                return handled;
            }

            float[] mMatrixValues = new float[9];

            matrix.getValues(mMatrixValues);

            // Fields are tested only after setEcardBean, which is what lets handleClickPart use
            // ecardBean without a null check.
            if (ecardBean != null) {
                float[] values = new float[9];
                matrix.getValues(values);

                for (float value : values) {
                    Logger.debug("ClickableImageView", "onSingleTapUp" + " - value : " + value);
                }

                if (clickRects != null) {
                    for (int i = 0; i < clickRects.length; i++) {
                        RectF rect = clickRects[i];
                        if (rect == null) {
                            continue;
                        }

                        float l = rect.left * values[0] + values[2];
                        float t = rect.top * values[4] + values[5];
                        float r = rect.right * values[0] + values[2];
                        float b = rect.bottom * values[4] + values[5];
                        Logger.debug("ClickableImageView", "onSingleTapUp" +
                                " - i : " + i +
                                ", left : " + l + ", right : " + r + ", top : " + t + ", bottom : " + b +
                                ", ex : " + motionEvent.getX() + ", ey : " + motionEvent.getY());
                        RectF imageRect = new RectF(l, t, r, b);

                        if (imageRect.contains(motionEvent.getX(), motionEvent.getY())) {
                            Logger.debug("ClickableImageView",
                                    "onSingleTapUp" + " - click position : " + i);
                            if (cardDetail != null) {
                                // Index i must still match the field order used when clickRects
                                // was built in setCardDetail. The loop stops on the first hit, so
                                // where rectangles overlap, the first matching field decides the
                                // result.
                                handled = handleClickPart(cardDetail.getFields().get(i));
                            }
                            break;

                        }
                    }
                }
            }

            if (!handled) {
                performClick();
            }
            return handled;
        }

        // distanceX and distanceY are the previous position minus the current one, so a finger
        // moving down gives a negative distanceY. It always returns false.
        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
            Logger.debug("ClickableImageView", "onScroll - distanceX : " + distanceX + ", distanceY : " + distanceY);
            if (null == matrix) {
                return false;
            }

            float[] mMatrixValues = new float[9];

            matrix.getValues(mMatrixValues);

            // Below 1.06 in both axes the image counts as unzoomed: the parent may intercept
            // again, and a step of more than 30 pixels downward raises onSlideDown.
            if (mMatrixValues[0] < 1.06f && mMatrixValues[4] < 1.06f) {
                //未放大时交给父控件处理
                getParent().requestDisallowInterceptTouchEvent(false);
                //向下滑动超过阈值时通知
                if (distanceY < -30.0f && slideDownListener != null) {
                    slideDownListener.onSlideDown();
                }

            } else {
                //两个方向的移动都小于1时忽略
                float absDistanceX = Math.abs(distanceX);
                float absDistanceY = Math.abs(distanceY);
                if (!(1.0f > absDistanceX && 1.0f > absDistanceY)) {
                    if (bitmap != null) {
                        float width = bitmap.getWidth() * mMatrixValues[0];
                        float height = bitmap.getHeight() * mMatrixValues[4];
                        Logger.debug("ClickableImageView","onScroll - x : " + mMatrixValues[2] +
                                ", y : " + mMatrixValues[5] +
                                ", width : " + width +
                                ", height : " + height);
                        // The translation is clamped so a wider-than-view image cannot reveal
                        // empty space, and a narrower one cannot leave the view. Example: width
                        // 1620 in a 1080 view gives xMin -540 and xMax 0; at x -500, a distanceX
                        // of 100 is cut to 40.
                        float xMin = width < viewWidth ? 0 : -width + viewWidth;
                        float xMax = width < viewWidth ? viewWidth - width : 0;
                        if ((mMatrixValues[2] - distanceX) < xMin) {
                            distanceX = mMatrixValues[2] - xMin;
                        } else if ((mMatrixValues[2] - distanceX) > xMax) {
                            distanceX = mMatrixValues[2] - xMax;
                        }
                        float yMin = height < viewHeight ? 0 : -height + viewHeight;
                        float yMax = height < viewHeight ? viewHeight - height : 0;
                        if ((mMatrixValues[5] - distanceY) < yMin) {
                            distanceY = mMatrixValues[5] - yMin;
                        } else if ((mMatrixValues[5] - distanceY) > yMax) {
                            distanceY = mMatrixValues[5] - yMax;
                        }
                        matrix.postTranslate(-distanceX, -distanceY);
                        postInvalidate();

                    }
                    Logger.debug("ClickableImageView", "onScroll - after adjust - distanceX : " + distanceX + ", distanceY : " + distanceY);

                    edgeReached = false;

                    getParent().requestDisallowInterceptTouchEvent(true);
                    // For a drag of more than 10 pixels to the left, a clamped distanceX of
                    // exactly 0 means the image is already at its edge; the host may then take
                    // over by returning true.
                    if (motionEvent2.getX() - motionEvent.getX() < -10.0f) {

                        // 滑到左端，判断distanceX是否为0，如果为0，则说明不能再拖动了
                        if (0.0f == distanceX || bitmap == null) {
                            Logger.debug("ClickableImageView", "onScroll - mOnGestureListener - onScrollToLeftEdge");
                            if (scrollListener != null) {
                                if (scrollListener.onLeftEdge()) {
                                    edgeReached = true;
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                }
                            }

                        }
                    } else if (motionEvent2.getX() - motionEvent.getX() > 10.0f) {
                        //滑到右端
                        if (0.0f == distanceX || bitmap == null) {
                            // On the right side, edgeReached is set before the host is asked,
                            // whatever it answers.
                            edgeReached = true;
                            Logger.debug("ClickableImageView", "onScroll - mOnGestureListener - onScrollToRightEdge");
                            if (null != scrollListener) {
                                if (scrollListener.onRightEdge()) {
                                    edgeReached = true;
                                    getParent().requestDisallowInterceptTouchEvent(false);
                                }
                            }
                        }
                    }
                }
            }

            return false;
        }

        // Reports a long press to the listener stored by setOnLongClickListener, not to View's own
        // long-click handling.
        @Override
        public void onLongPress(MotionEvent motionEvent) {
            Logger.debug("ClickableImageView", "onLongPress");
            if (null != longClickListener) {
                longClickListener.onLongClick( ClickableImageView.this);
            }
        }

        // Flings are only logged; returning false leaves them unhandled.
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
            Logger.debug("ClickableImageView", "onFling - velocityX : " + velocityX + ", velocityY : " + velocityY);
            return false;
        }

        // This private helper shadows View.performClick inside the listener and calls the stored
        // listener directly.
        private void performClick() {
            if (null != clickListener) {
                clickListener.onClick(ClickableImageView.this);
            }
        }
    };


    /**
     * The activity is used for analytics events and, when it is a CardFullScreenActivity, to
     * toggle its mask.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setEcardBean(CardInfo ecardBean){
        this.ecardBean = ecardBean;
    }

    /**
     * Passing true disables the phone and email actions; see clickDisabled.
     */
    public void setHidenClickenable(boolean dissable){
        clickDisabled = dissable;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Setting this listener also turns on pinch zoom, since onTouchEvent feeds the scale detector
     * only when one is present.
     */
    public void setOnGestureListener(ScrollEdgeListener listener) {
        scrollListener = listener;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        longClickListener = listener;
    }

    public void setSlideDownFinishListener(SlideDownListener listener){
        this.slideDownListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean res = false;
        if (null != scrollListener) {
            res = scaleDetector.onTouchEvent(motionEvent);
        }
        res = gestureDetector.onTouchEvent(motionEvent) || res;
        return res || super.onTouchEvent(motionEvent);
    }
}
