/*
 * Turns a FunctionCardBean into PNG card images by laying out Android views on a 720x1200 canvas
 * and capturing them. makeFunctionCard drives the steps in order: getOrCreateTemplate chooses the
 * template's layout and background paths, loadLayoutBean parses the JSON layout with Gson,
 * setupTempPath makes a fresh cache directory, and renderCardSide fills a FrameLayout for one
 * side. The front is captured first, and the back only if the front worked and a back background
 * file exists. Image paths are written back onto the bean. The private helpers parse template
 * colours and fonts and format card numbers and validity dates.
 */
package com.telnero.ecard.view.functioncards;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.DateUtil;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateLayoutBean;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.widget.DigitImageRow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static helpers and the log tag, so no state is shared between calls; each render
 * works on its own views and bean.
 */
public class FunctionCardTemplateFactory {
    private static final String TAG = "FunctionCardTemplateFactory";

    /**
     * Passes no server template, so getOrCreateTemplate builds the default template for the bean's
     * module.
     */
    public static boolean makeFunctionCard(Context context, FunctionCardBean bean) {
        return makeFunctionCard(context, bean, null);
    }

    /**
     * With no frame and no callback, the front side is drawn into a new offscreen 720x1200
     * FrameLayout.
     */
    public static boolean makeFunctionCard(Context context, FunctionCardBean bean, WalletTemplateBean serverBean) {
        return makeFunctionCard(context, bean, serverBean, null, null);
    }

    /**
     * Returns false when the bean is null or no template or layout can be found. Otherwise it
     * returns the result of the last side it rendered. The front must succeed before the back is
     * tried, so a failing front also means no back. A failing back makes the call return false
     * even though front.png was already saved.
     */
    public static boolean makeFunctionCard(Context context, FunctionCardBean bean, WalletTemplateBean serverBean,
                                           FrameLayout frameLayout, CardRenderCallback renderCallback){
        long startTime = System.currentTimeMillis();
        if (bean == null) {
            Logger.error(TAG, "makeFunctionCard bean == null");
            return false;
        }
        // This null check has to come first, because getOrCreateTemplate reads the bean's template
        // id.
        WalletTemplateBean templateBean = getOrCreateTemplate(context, bean, serverBean);
        if (null == templateBean) {
            Logger.error(TAG, "makeFunctionCard walletTemplateBean == null");
            return false;
        }
        // One parsed layout holds both the FRONT and BACK item lists, so it is loaded once and
        // passed to both renderCardSide calls.
        WalletTemplateLayoutBean layoutBean = loadLayoutBean(context, bean, templateBean);
        if(null == layoutBean){
            Logger.error(TAG, "makeFunctionCard layoutBean == null ; module = " + bean.getModule());
            return false;
        }
        // Each call gets a new UUID-named cache directory, so the front.png and back.png of
        // separate calls don't overwrite each other. This must run before the output paths are
        // built from getTempPath below.
        setupTempPath(bean);

        // A frame supplied by the caller is used as it is; only a frame created here is given the
        // 720x1200 size that renderCardSide's centring and right-margin arithmetic assume.
        if(null == frameLayout){
            frameLayout = new FrameLayout(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(720, 1200);
            frameLayout.setLayoutParams(layoutParams);
        }
        boolean result = renderCardSide(context, bean, templateBean, layoutBean, frameLayout
                , true);
        Bitmap frontBitmap = null;
        if(result){
            // The capture happens only after renderCardSide has added every item view and set the
            // background.
            frontBitmap = BitmapUtil.captureView(context, frameLayout);
            Logger.debug(TAG, "makeFunctionCard frontBitmap : " + frontBitmap);
            String frontPath = bean.getTempPath() + File.separator + "front.png";
            Logger.debug(TAG, "makeFunctionCard frontPath : " + frontPath);
            // The bean records the front image path so callers can find the saved PNG.
            bean.setPicpatha(frontPath);
            BitmapUtil.savePng(frontBitmap, frontPath, 100);
        }
        // The callback fires once, for the front side only, and before the back is rendered;
        // frontBitmap is null when the front failed.
        if(renderCallback != null){
            renderCallback.onCardRendered(result, frontBitmap);
        }

            // The back gets a fresh frame, so front views are not carried over and a frame
            // supplied by the caller is left holding the front.
            if (result && FileUtils.fileExists(templateBean.getLocalPathb())) {
                // make back side.
                frameLayout = new FrameLayout(context);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(720, 1200);
                frameLayout.setLayoutParams(layoutParams);
                // This overwrites the front's result, so the method's return value reflects the
                // back side whenever a back is attempted.
                result = renderCardSide(context, bean, templateBean, layoutBean, frameLayout, false);
                if(result){
                    Bitmap bitmap = BitmapUtil.captureView(context, frameLayout);
                    String backPath = bean.getTempPath() + File.separator + "back.png";
                    Logger.debug(TAG, "makeFunctionCard backPath : " + backPath);
                    bean.setPicpathb(backPath);
                    BitmapUtil.savePng(bitmap, backPath, 100);
                }

            }
        Logger.debug(TAG, "makeFunctionCard use "+ (System.currentTimeMillis() - startTime)+"ms");
        return result;
    }

    /**
     * Clears the frame, sets the side's background image, then adds one LinearLayout per TEXT
     * item, placed with pixel margins on a 720px-wide card. It returns true after processing a
     * non-empty item list, and also for a back side whose list is empty. It returns false for a
     * missing background file, a null list, or an empty front list.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean renderCardSide(Context context, FunctionCardBean bean, WalletTemplateBean templateBean,
                                         WalletTemplateLayoutBean layoutBean, FrameLayout frameLayout,
                                         boolean isFrontSide) {

        if (bean == null || templateBean == null || layoutBean == null || frameLayout == null) {
            Logger.error(TAG, "makeFunctionCard bean == null || templateBean == null || layoutBean == null " +
                    "|| frameLayout == null");
            return false;
        }

        // Only the keys that the label branches below read are filled. card_number is put on both
        // sides so the number can be drawn on either face.
        Map<String , Object> values = new HashMap<String, Object>();
        Logger.debug(TAG, "makeFunctionCard bean : " + bean);
        if(isFrontSide){
            values.put("card_number", bean.getCardno());
            values.put("valid", bean.getValiddate());
            values.put("card_name", bean.getCardname());
        } else {
            Logger.debug(TAG, "makeFunctionCard barcode : " + bean.getBarcode());
            values.put("cvv", bean.getSafecode());
            values.put("telephone", bean.getPhone());
            values.put("barcord", bean.getBarcode());
            values.put("card_number", bean.getCardno());

        }

        // Clearing first stops views from an earlier render piling up when the same frame is
        // reused.
        frameLayout.removeAllViews();


        String bgPath;
        if(isFrontSide) {
            bgPath = templateBean.getLocalPatha();
        } else {
            bgPath = templateBean.getLocalPathb();
        }

        Logger.debug(TAG, " makeFunctionCard bgPath : " + bgPath);
        // A missing background file fails the side. A file that exists but fails to decode just
        // leaves the frame without a background and rendering goes on.
        if (!FileUtils.fileExists(bgPath)) {
            Logger.error(TAG, "makeFunctionCard no bgPath=" + bgPath);
            return false;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(bgPath);
        if (bitmap != null) {
            frameLayout.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }

        WalletTemplateLayoutBean.Items items = null;
        if(isFrontSide) {
            items = layoutBean.getFRONT();
        } else {
            items = layoutBean.getBACK();
        }
        Logger.debug(TAG, "items : " + items);
        List<WalletTemplateLayoutBean.TEXT> itemList = items.getTEXT();
        Logger.debug(TAG, "itemList : " + itemList);
        if (itemList != null && !itemList.isEmpty()) {
            for (WalletTemplateLayoutBean.TEXT text : itemList) {
                TextView textView = new TextView(context);
                DigitImageRow digitImageRow = null;
                LinearLayout linearLayout = new LinearLayout(context);
                WalletTemplateLayoutBean.VALUE valueItem = text.getVALUE();
                // Each side puts at least three entries into values above, so this check holds for
                // every item.
                if (values.size() > 0) {
                    String valStr = valueItem.getLABEL();
                    Logger.debug(TAG, " value : " + valueItem + " ,valStr : " + valStr + " ,values \uff1a " + values);

                    // The item's FONT is replaced with CenturyGothicWGL before the typeface is
                    // built, so buildTypeface and the FONT comparisons further down all read this
                    // value.
                    text.setFONT("CenturyGothicWGL");
                    Typeface typeface = buildTypeface(text);
                    if(typeface != null) textView.setTypeface(typeface);
                    String tab = text.getCOLOR();
                    // An empty or unrecognised colour comes back as -1, which as an ARGB int is
                    // opaque white (0xFFFFFFFF).
                    int color = parseColorValue(tab);

                    textView.setTextColor(color);
                    // Sizes are raw pixels, matching the pixel coordinates the template uses for
                    // MINX, MINY, WIDTH and HEIGHT.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getSIZE());
                    textView.setSingleLine();
                    ImageView imageView = null;

                    // Template labels are matched against the app's string resources, so a label
                    // only takes a special branch when it equals the string for the current
                    // locale.
                    if (context.getString(R.string.fun_card_no).equals(valStr)) {
                        String cardno = (String) values.get("card_number");

                        // With format "4,4,4,4", the number 1234567890123456 becomes "1234 5678
                        // 9012 3456". With an empty format it falls back to groups of four.
                        String formatNumber = formatCardNumberWithFormat(cardno, valueItem.getFORMAT());
                        if (!TextUtils.isEmpty(cardno) && "Farrington7B".equals(text.getFONT())) {
                            // DigitImageRow is only used for digit-only numbers; anything else
                            // falls back to plain text in CenturyGothicWGL.
                            if (TextUtils.isDigitsOnly(cardno)) {
                                digitImageRow = new DigitImageRow(context, formatNumber, tab, text.getSIZE(), 0);
                            } else {
                                text.setFONT("CenturyGothicWGL");
                                typeface = buildTypeface(text);
                                textView.setTypeface(typeface);
                                textView.setText(formatNumber);
                            }
                        } else {
                            textView.setText(formatNumber);
                        }
                    } else if(context.getString(R.string.t_card_cvc).equals(valStr)){
                        textView.setText((CharSequence) values.get("cvv"));
                    } else if(context.getString(R.string.card_membership_validity).equals(valStr)
                            || context.getString(R.string.t_card_time).equals(valStr)){
                         String valid = (String) values.get("valid");//Long
                        String format = valueItem.getFORMAT();
                        // The validity is kept as a string holding a long. It parses to -1 when
                        // missing or non-numeric, and any value of 0 or less hides the item.
                        long validLong = parseValidLong(valid);
                        // The result is null when the template gives no FORMAT. In that case the
                        // module-based formatting below is used.
                        String validStr = getValidTimeStr(bean, valid, format, validLong);
                        if(validLong > 0){
                            if(TextUtils.isEmpty(validStr)) {
                                validStr = formatByCardModule(bean, valid);
                            }
                            if("Farrington7B".equals(text.getFONT())){
                                digitImageRow = new DigitImageRow(context, validStr, tab, text.getSIZE() ,1);
                            } else {
                                text.setFONT("CenturyGothicWGL");
                                typeface = buildTypeface(text);
                                textView.setTypeface(typeface);
                                textView.setTextColor( parseColorValue(tab));
                                textView.setText(validStr);
                            }
                        } else {
                            textView.setText("");
                            textView.setVisibility(View.GONE);
                        }
                    } else if(context.getString(R.string.card_info_label_tel).equals(valStr)
                            || context.getString(R.string.t_card_telephone).equals(valStr)){
                        // The phone item shows the template's own VALUE text, not the bean's
                        // phone. The icon and padding are only added when that text is non-empty.
                        String value = valueItem.getVALUE();
                        if(!TextUtils.isEmpty(value)) {
                            textView.setText(value);
                            imageView = new ImageView(context);
                            imageView.setImageResource(R.drawable.ic_cardtemplate_phone_default);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            textView.setPadding(context.getResources()
                                    .getDimensionPixelOffset(R.dimen.wallet_template_phone_icon_padding), 0,0,0);
                        }
                    } else if(Objects.equals(valueItem.getCONTACT(), context.getString(R.string.card_membership_validity))
                            || Objects.equals(valueItem.getCONTACT(), context.getString(R.string.t_card_time))){
                        textView.setText( valueItem.getVALUE());
                        if(parseValidLong((String) values.get("valid")) > 0){
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        textView.setText(valueItem.getVALUE());
                    }

                    // Front text that isn't drawn as digit images gets a drop shadow: 2px radius,
                    // shifted 1px right and 4px down, in black with 0x66 alpha. It is drawn on a
                    // software layer.
                    if(isFrontSide) {
                        if(!"Farrington7B".equals(text.getFONT())) {
                            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            textView.setShadowLayer(2, 1, 4,
                                    Color.parseColor("#66000000"));
                        }
                    }

                    Logger.debug(TAG,
                            "minx : " + text.getMINX()
                                    + " ,miny : " + text.getMINY()
                                    + ", w : "+ text.getWIDTH()
                                    + " , h : "+text.getHEIGHT());

                    FrameLayout.LayoutParams params;
                    // The barcode only gets a fixed box when both template dimensions are
                    // non-zero. The generated bitmap is sized to that box and used as the
                    // container's background.
                    if(text.getWIDTH() != 0 && text.getHEIGHT() != 0
                            && (context.getString(R.string.t_card_bar_code).equals(valStr))){
                        Logger.debug(TAG, ""+valStr);
                        Bitmap bc = BitmapUtil.generateBarCode(context, bean, text.getWIDTH(), text.getHEIGHT());
                        linearLayout.setBackground(new BitmapDrawable(context.getResources(), bc));
                        params = new FrameLayout.LayoutParams(text.getWIDTH(), text.getHEIGHT());
                        params.setMargins(text.getMINX(), text.getMINY(), 0, 0);
                    } else {//text layout
                        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // An item counts as centred when its midpoint is within 3px of 360. For
                        // example, MINX 160 and WIDTH 400 give 160 + 200 - 360 = 0, so it spans
                        // the full 720px width with centred gravity. WIDTH/2 uses integer
                        // division.
                        if(Math.abs(text.getMINX() + text.getWIDTH() / 2 - 720 / 2) <= 3) {
                            // item is horizontally centred on the 720px wide card
                            params = new FrameLayout.LayoutParams(720, ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearLayout.setGravity(Gravity.CENTER);
                            params.setMargins(0, text.getMINY(), 0, 0);
                        } else if("LEFT".equals(text.getALIGN())){
                            linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            params.setMargins(text.getMINX(), text.getMINY(), 0, 0);
                        } else if("RIGHT".equals(text.getALIGN())){
                            linearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                            params.gravity = Gravity.TOP | Gravity.RIGHT;
                            // The right margin is the distance from the item's right edge to the
                            // card edge. For example, MINX 400 and WIDTH 280 give 720 - 680 =
                            // 40px.
                            params.setMargins(0, text.getMINY(), 720 - (text.getMINX() + text.getWIDTH()), 0);
                        } else if("LAYOUT_CENTER".equals(text.getALIGN())){
                            linearLayout.setGravity(Gravity.CENTER);
                            // LAYOUT_CENTER keeps the template's exact box and centres the content
                            // inside it, rather than wrapping the content.
                            params = new FrameLayout.LayoutParams(text.getWIDTH(), text.getHEIGHT());
                            params.setMargins(text.getMINX(), text.getMINY(), 0, 0);
                        } else {
                            linearLayout.setGravity(Gravity.CENTER);
                            params.setMargins(text.getMINX(), text.getMINY(), 0, 0);
                        }
                    }

                    // A digit-image row replaces the TextView entirely. With a phone icon, the
                    // icon goes at index 0 so it sits left of the text.
                    if(digitImageRow != null){
                        linearLayout.addView(digitImageRow);
                    } else if(imageView != null){
                        linearLayout.addView(imageView, 0);
                        linearLayout.addView(textView, 1);
                    } else {
                        linearLayout.addView(textView);
                    }
                    frameLayout.addView(linearLayout, params);
                }
            }
            return true;
        } else if(itemList !=null && itemList.isEmpty() && !isFrontSide){
            //Back view has no item.
            return true;
        }
        // Reached for a null item list or an empty front list, which makes makeFunctionCard skip
        // the capture.
        return false;
    }

    /**
     * Only the nullness of serverBean is checked; its fields are never read. With a server
     * template and a non-empty template id, the stored template for that id is loaded, and null is
     * returned if none exists. In every other case a default template is built from the bean's
     * module.
     */
    public static WalletTemplateBean getOrCreateTemplate(Context context, FunctionCardBean bean, WalletTemplateBean serverBean) {

        String serverid = bean.getTempId();
        Logger.debug(TAG, "serverid : " + serverid);
        WalletTemplateBean templateBean = null;
        if (serverBean != null) {
            if (TextUtils.isEmpty(serverid)) {
                templateBean = new WalletTemplateBean();
                templateBean.setCardType(bean.getModule());
                initTemplatePaths(templateBean);
            } else {
                templateBean = com.telnero.ecard.model.functioncards.FunctionCardsModel
                        .getWalletTemplate(context, serverid);
                Logger.debug(TAG, "walletTemplateBean : " + templateBean);
                if (null == templateBean) {
                    Logger.error(TAG, "makeFunctionCard walletTemplateBean == null serverid=" + serverid);
                    return null;
                }
            }
        } else {
            // use default layout and image
            templateBean = new WalletTemplateBean();
            templateBean.setCardType(bean.getModule());
            initTemplatePaths(templateBean);
        }
        return templateBean;
    }

    private static void setupTempPath(FunctionCardBean bean) {
        // create the dir under internal cache dir
        String tempPath = FileUtils2.getInternalCacheDir() + DeviceUtil.generateUuid();
        bean.setTempPath(tempPath);
        FileUtils.createDirectory(tempPath + File.separator);
        Logger.debug(TAG, "temp path is "+tempPath);
    }

    public static void initTemplatePaths(WalletTemplateBean bean) {
        // The file names are appended straight onto the card-type directory, with no separator
        // added here.
        String root = FileUtils2.getCardTypeDir(FunctionCardType.valueOf(bean.getCardType()));
        bean.setVcard(root+"layout.json");
        bean.setLocalPatha(root+"front.png");
        bean.setLocalPathb(root + "back.png");
    }

    /**
     * Reads the template's layout JSON as UTF-8 and parses it with Gson. It returns null for a
     * null bean, an unreadable or empty file, or a null parse result. Malformed JSON makes Gson
     * throw JsonSyntaxException, which is not caught here.
     */
    public static WalletTemplateLayoutBean loadLayoutBean(Context context, FunctionCardBean bean, WalletTemplateBean templateBean) {

        if (bean == null) {
            Logger.error(TAG, "makeFunctionCard bean == null");
            return null;
        }

        String layoutPath = templateBean.getVcard();
        StringBuilder result = FileUtils.readFile(new File(layoutPath), "UTF-8");
        String json = result != null ? result.toString() : null;
        WalletTemplateLayoutBean layoutBean = null;
        Logger.debug(TAG, " makeFunctionCard json : " + json + " ; layoutPath=" + layoutPath);
        if (TextUtils.isEmpty(json)) {
            Logger.error(TAG, "makeFunctionCard json == null");
            return null;
        }
        Gson gson = new Gson();
        layoutBean = gson.fromJson(json, WalletTemplateLayoutBean.class);
        if (null == layoutBean) {
            Logger.error(TAG, "makeFunctionCard layoutBean == null serverid=" + templateBean.getServerId());
            return null;
        }
        Logger.debug(TAG, "layoutBean : " + layoutBean.toString());

        return layoutBean;
    }

    /**
     * Returns null when the item has no FONT. Style 1 is Typeface.BOLD; any BOLD value other than
     * 1 gives Typeface.NORMAL.
     */
    private static Typeface buildTypeface(WalletTemplateLayoutBean.TEXT text){
        Typeface typeface = null;
        if (text != null && !TextUtils.isEmpty(text.getFONT())) {
            int bold = 0;
            if (text.getBOLD() == 1) {
                bold = 1;
            }
            typeface = Typeface.create(text.getFONT(), bold);
        }
        return typeface;
    }

    /**
     * Formats validLong as epoch milliseconds with the template pattern in the US locale. For
     * example, the pattern "MM/yy" gives month and two-digit year. An invalid pattern throws
     * IllegalArgumentException and falls back to formatByCardModule; an empty pattern returns
     * null.
     */
    private static String getValidTimeStr(FunctionCardBean bean, String validStr, String format, long validLong) {
        String timeStr = null;
        try {
            if (!TextUtils.isEmpty(format)) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
                timeStr = simpleDateFormat.format(validLong);
            }
        } catch (IllegalArgumentException e) {
            Logger.info(TAG, " getValidTimeStr validFormat=" + format, e);
            timeStr = formatByCardModule(bean, validStr);
        }
        return timeStr;
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
     * both give -1. For example, "abc" gives -1 and "1500" gives 1500.
     */
    private static long parseValidLong(String valid) {
        long validLong = -1;
        try {
            validLong = Long.parseLong(valid);
        } catch (NumberFormatException e) {
            Logger.info(TAG, " getValid2Long valid="+ valid, e);
        }
        return validLong;
    }

    private static String formatByCardModule(FunctionCardBean bean, String validStr) {
        String timeStr;
        // Every module starts with DateUtil.formatDate; flight, debit and credit cards switch to
        // the month-year form.
        timeStr = DateUtil.formatDate(validStr);
        if (bean.getModule() == FunctionCardType.FLIGHT_CARD.toInt()
                || bean.getModule() == FunctionCardType.DEBIT_CARD.toInt()
                || bean.getModule() == FunctionCardType.CREDIT_CARD.toInt()) {
            timeStr = DateUtil.formatMonthYear(validStr);
        }
        return timeStr;
    }

    /**
     * Parses a template colour given either as digits without '#' or as a '#'-prefixed string.
     *
     * @param color
     * @return the colour, or -1 if it is empty or not understood
     */
    private static int parseColorValue(String color) {
        // Colour digits without '#' must be 6 or 8 long, the lengths Color.parseColor accepts
        // after '#'. For example, "336699" becomes "#336699".
        int tab = -1;
        if (!TextUtils.isEmpty(color)) {
            if (TextUtils.isDigitsOnly(color)) {
                tab = Color.parseColor("#" + color);
            } else if (color.startsWith("#")) {
                tab = Color.parseColor(color);
            } else {
                Logger.error(TAG, " color error : " + color);
            }
        }
        return tab;
    }

    /**
     * The character class accepts digits, commas and a literal '+', so "4,4,4,4" matches and "4-4"
     * does not. The pattern is compiled on every call.
     */
    private static boolean isDigitsAndSeparators(String text) {
        Pattern pattern = Pattern.compile("[\\d\\,+]+");
        Matcher matched = pattern.matcher(text);
        boolean matches = matched.matches();
        Logger.debug(TAG, " isMatch = " + matches);
        return matches;
    }

    /**
     * @param cardNumber
     * @param format     comma-separated group lengths, e.g: "4,4,4,4"
     * @return
     */
    private static String formatCardNumberWithFormat(String cardNumber, String format) {
        Logger.debug(TAG, " formatCardNumberWithFormat cardNum = " + cardNumber + ", formatStyle=" + format);
        String result = cardNumber;
        if (TextUtils.isEmpty(format)) {
            result = formatCardNumber(cardNumber);
        } else {
            if (isDigitsAndSeparators(format)
                    && !TextUtils.isEmpty(cardNumber) && TextUtils.isDigitsOnly(cardNumber)) {
                String[] split = format.split(",");
                StringBuilder sb = new StringBuilder(cardNumber);
                int insertSpaceNum = 0;
                for (String string : split) {
                    // insertSpaceNum is the index just after the last inserted space. For
                    // "1234567890123456" with "4,4,4,4", spaces go in at 4, 9 and 14. The fourth
                    // one goes at 19, the current length, adding a trailing space that trim
                    // removes.
                    if (Integer.parseInt(string) + insertSpaceNum > sb.length()) {
                        // A group that runs past the end of the number stops grouping, so a short
                        // number keeps only the spaces that fit.
                        break;
                    }
                    sb.insert(Integer.parseInt(string) + insertSpaceNum, " ");
                    insertSpaceNum = insertSpaceNum + Integer.parseInt(string) + 1;
                }
                result = sb.toString().trim();
                Logger.debug(TAG, " formatCardNumberWithFormat result=" + result);
            }
        }
        return result;
    }

    /**
     * Groups a digits-only card number in blocks of four, e.g. 1234 5678 8765 4321
     *
     * @param cardNumber
     * @return
     */
    private static String formatCardNumber(String cardNumber) {
        // Spaces go only after the 4th, 8th and 12th digits (i < 12); count shifts each insert
        // past the spaces already added. For example, 19 digits give "1234 5678 9012 3456789".
        if (!TextUtils.isEmpty(cardNumber) && TextUtils.isDigitsOnly(cardNumber)) {
            StringBuffer sb = new StringBuffer(cardNumber);
            int count = 1;
            for (int i = 0; i < cardNumber.length(); i++) {
                if (i < 12 && (i + 1) % 4 == 0) {
                    sb.insert(i + count, " ");
                    count++;
                }
            }
            cardNumber = sb.toString();
            // A number of exactly 12 digits gets a space after its last digit, which is removed
            // here.
            if (cardNumber.endsWith(" ")) {
                cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
            }
        }
        Logger.debug(TAG, "formatCardNumber result=" + cardNumber);
        return cardNumber;
    }

    /**
     * Receives the front side's render result and captured bitmap; the bitmap is null when
     * rendering failed.
     */
    public interface CardRenderCallback{
        void onCardRendered(boolean success, Bitmap bitmap);
    }
}
