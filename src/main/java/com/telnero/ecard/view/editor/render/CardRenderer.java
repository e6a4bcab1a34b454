/*
 * Renders business cards to bitmaps from JSON templates. A template is chosen by how many CardInfo
 * fields are filled, its text entities are filled in place from the CardInfo, and it is scaled to
 * the design size. Drawing then runs in a fixed order: a white background, a page background
 * image, the template images sorted by ORDER, and finally the text, whose color depends on the
 * page. renderEntityCard draws an already-built entity in the same order. getCardName and
 * getCardJson run the same template-and-fill steps and serialize the result instead of drawing it.
 */
package com.telnero.ecard.view.editor.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.view.editor.constant.CardJsonUtil;
import com.telnero.ecard.view.editor.entity.ControlsEntity;
import com.telnero.ecard.view.editor.entity.ECardEntity;
import com.telnero.ecard.view.editor.entity.ImageEntity;
import com.telnero.ecard.view.editor.entity.TextEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class CardRenderer {

    /**
     * Measures with a fresh TextPaint that uses the default typeface and no bold, so only the size
     * affects the result.
     */
    public static float measureTextWidth(Context context, String text, float fontSize) {
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(fontSize);
        return textPaint.measureText(text);
    }

    /**
     * Line height of the entity's text: the font metrics' bottom minus top after applying the bold
     * flag and the template font, plus 5 px of padding.
     */
    private static float measureTextHeight(TextEntity textEntity) {
        TextPaint textPaint = new TextPaint();
        if (textEntity.BOLD) {
            textPaint.setFakeBoldText(true);
        } else {
            textPaint.setFakeBoldText(false);
        }
        textPaint.setTextSize(textEntity.SIZE);
        if (!textEntity.FONT.equals("")) {
            // Fonts are looked up as <baseDir>/<FONT>.ttf. A missing file leaves the default
            // typeface in place.
            File ttfFile = new File(CardFileUtil.getBaseDir() + "/" + textEntity.FONT + ".ttf");
            Typeface typeface = null;
            if (ttfFile.exists()) {
                typeface = Typeface.createFromFile(ttfFile);
            }
            if (typeface != null) {
                textPaint.setTypeface(typeface);
            }
        }
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        return textHeight + 5;
    }

    public static Bitmap renderUserCard(CardInfo cardInfo) {
        // Page 0 is outside every valid range, so the background is chosen by the reverse lookup
        // of the card's weibo code.
        return renderUserCardPage(cardInfo, 0);
    }

    public static Bitmap renderUserCardPage(CardInfo cardInfo, int page) {
        if (cardInfo == null) {
            return null;
        }
        // Primary cards accept explicit pages 1 to 16; other cards accept 1 to 6.
        boolean isFrontPage = cardInfo.isPrimary();
        int maxPage = isFrontPage ? 16 : 6;
        // The template depends only on the number of filled fields.
        int fieldCount = CardFieldMapper.countFilledFields(cardInfo);
        String templatePath = CardFieldMapper.getTemplatePath(fieldCount);
        ECardEntity template = loadTemplate(templatePath);
        // Returns null when the template text cannot be parsed into an entity.
        if (template == null) return null;
        ECardEntity entity = fillTextEntities(BaseApplication.getAppContext(), template, cardInfo);
        int cardWidth;
        int cardHeight;
        // A TEMPORI of 0 keeps the design width by height; any other value swaps the two
        // dimensions.
        if (entity.getTEMP().TEMPORI == 0) {
            cardWidth = CardJsonUtil.DESIGN_WIDTH;
            cardHeight = CardJsonUtil.DESIGN_HEIGHT;
        } else {
            cardWidth = CardJsonUtil.DESIGN_HEIGHT;
            cardHeight = CardJsonUtil.DESIGN_WIDTH;
        }
        // Rescales the entity's coordinates to the chosen canvas size, because every position
        // drawn below is used as a pixel value.
        entity = CardJsonUtil.scaleToSize(entity, cardWidth, cardHeight);

        String key;
        // An in-range page is used directly. Otherwise a primary card reverse-looks up its weibo
        // code in the back table and any other card uses the front table, with unknown codes
        // giving "1". Page is reassigned so that the text color below follows the key actually
        // used; parseInt cannot fail because every key is numeric.
        if (page > 0 && page <= maxPage) {
            key = String.valueOf(page);
        } else if (isFrontPage) {
            key = CardCodes.getBackKey(cardInfo.getWeibo());
            page = Integer.parseInt(key);
        } else {
            key = CardCodes.getFrontKey(cardInfo.getWeibo());
            page = Integer.parseInt(key);
        }
        Bitmap cardBitmap = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cardBitmap);
        // White fill so the card stays white wherever no background image is drawn, including when
        // the file is missing.
        canvas.drawColor(0xFFFFFFFF);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        // Primary cards read <selfBgDir>/<key>.png and other cards read <otherBgDir>/<key>.png.
        String image_file = isFrontPage ? (CardFileUtil.getSelfBgDir() + "/" + key + ".png") : (CardFileUtil.getOtherBgDir() + "/" + key + ".png");
        Bitmap bmp_back = CardFileUtil.loadBitmap(image_file);
        // A missing background is skipped. Both bitmaps can be recycled right after drawing
        // because their pixels are already in cardBitmap.
        if (bmp_back != null) {
            Bitmap resizedbmp = Bitmap.createScaledBitmap(bmp_back, cardWidth, cardHeight, false);
            canvas.drawBitmap(resizedbmp, 0, 0, paint);
            bmp_back.recycle();
            resizedbmp.recycle();
        }
        Paint imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        ArrayList<ImageEntity> images = entity.getIMAGE();
        // Sorts the entity's own list in place by ascending ORDER, so images with a higher ORDER
        // are drawn later and cover those below them.
        Collections.sort(images, new Comparator<ControlsEntity>() {
            @Override
            public int compare(ControlsEntity o1, ControlsEntity o2) {
                return o1.ORDER - o2.ORDER;
            }
        });
        for (ImageEntity image : images) {
            imagePaint.setAlpha(255);
            // Image files are resolved relative to the template path.
            Bitmap photo = CardFileUtil.loadBitmap(templatePath, image.PHOTO);
            if (photo != null) {
                Bitmap resizephoto = Bitmap.createScaledBitmap(photo,
                        (int) image.WIDTH, (int) image.HEIGHT, false);
                // ALPHA is a fraction scaled to 0 to 255: for example, 0.5 gives (int) 127.5 =
                // 127.
                int alpha = (int) (255 * image.ALPHA);
                imagePaint.setAlpha(alpha);
                canvas.drawBitmap(resizephoto, image.MINX, image.MINY, imagePaint);
                photo.recycle();
                resizephoto.recycle();
            }
        }

        // 增加文本过程方法
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        // Primary cards use black text on pages 1 to 6 and white on 7 to 16. Other cards use white
        // on pages 1 to 3 and black on 4 to 6.
        if (isFrontPage) {
            if (page > 6) {
                // White color
                textPaint.setColor(0xFFFFFFFF);
            } else {
                // Black color
                textPaint.setColor(0xFF000000);
            }
        } else {
            if (page > 3) {
                // Black color
                textPaint.setColor(0xFF000000);
            } else {
                // White color
                textPaint.setColor(0xFFFFFFFF);
            }
        }

        ArrayList<TextEntity> texts = entity.getTEXT();
        // One Paint serves every entry. Align, bold and size are set on each pass, but the shader
        // and typeface are only set when an entry asks for them, so otherwise they remain from an
        // earlier entry.
        for (TextEntity text : texts) {
            // Only "CENTER" and "RIGHT" are recognized; any other value aligns left.
            if (text.ALIGN.equals("CENTER")) {
                textPaint.setTextAlign(Paint.Align.CENTER);
            } else if (text.ALIGN.equals("RIGHT")) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
            } else {
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
            if (text.BOLD) {
                textPaint.setFakeBoldText(true);
            } else {
                textPaint.setFakeBoldText(false);
            }
            // Empty shadow fields default to 0 and to transparent white. Because both gradient
            // stops share one color, the shader is a uniform fill that replaces the paint color
            // for the text. A malformed number throws NumberFormatException, and a malformed color
            // throws IllegalArgumentException.
            if (text.SHADOW == true) {
                float shadowRadius = 0.0f;
                if (!"".equals(text.SHADOWRADIUS))
                    shadowRadius = Float.parseFloat(text.SHADOWRADIUS);
                float shadowRX = 0.0f;
                if (!"".equals(text.SHADOWRX))
                    shadowRX = Float.parseFloat(text.SHADOWRX);
                float shadowRY = 0.0f;
                if (!"".equals(text.SHADOWRY))
                    shadowRY = Float.parseFloat(text.SHADOWRY);
                String shadowColor = "#00FFFFFF";
                if (!"".equals(text.SHADOWCLOLOR))
                    shadowColor = text.SHADOWCLOLOR;
                Shader textShader = new LinearGradient(shadowRX, shadowRY, shadowRX + shadowRadius,
                        shadowRY + shadowRadius, new int[]{Color.parseColor(shadowColor), Color.parseColor(shadowColor)}, null, Shader.TileMode.CLAMP);
                textPaint.setShader(textShader);
            }
            textPaint.setTextSize(text.SIZE);
            // Same font lookup as measureTextHeight. An empty FONT leaves whatever typeface the
            // paint already holds.
            if (!text.FONT.equals("")) {
                File ttfFile = new File(CardFileUtil.getBaseDir() + "/" + text.FONT + ".ttf");
                Typeface typeface = null;
                if (ttfFile.exists()) {
                    typeface = Typeface.createFromFile(ttfFile);
                }
                if (typeface != null) {
                    textPaint.setTypeface(typeface);
                }
            }
            String label = "";
            // The label is "LABEL:VALUE" when the LABEL flag is set and the plain value otherwise;
            // an empty value gives "".
            if (!TextUtils.isEmpty(text.VALUE.VALUE)) {
                if (text.LABEL == true) {
                    label = text.VALUE.LABEL + ":" + text.VALUE.VALUE;
                } else {
                    label = text.VALUE.VALUE;
                }
            }

            // Length limits: 12 for Name, 60 with a line break for Address, and 30 for all other
            // fields. See ellipsizeText for how they are weighed.
            if ("Name".equals(text.VALUE.FIELD)) {
                label = ellipsizeText(label, 12, false);
            } else if ("Address".equals(text.VALUE.FIELD)) {
                label = ellipsizeText(label, 60, true);
            } else {
                label = ellipsizeText(label, 30, false);
            }

            // Invisible entries are still styled and measured, but nothing is drawn for them.
            boolean visible = text.VALUE.VISIBLE;
            if (visible) {
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                float fontHeight = fontMetrics.bottom - fontMetrics.top;
                // The baseline sits one full font height below MINY. For example, with top -30,
                // bottom 8 and MINY 10, the baseline is 48.
                float offsety = fontHeight + text.MINY;

                if (label != null) {
                    if ("Address".equals(text.VALUE.FIELD)) {
                        // Splits at the "\n" inserted by ellipsizeText and draws at most two
                        // lines, the second one font height lower.
                        String[] strs = label.split("\n");
                        String firstLine = strs[0];
                        canvas.drawText(firstLine, text.MINX, offsety, textPaint);
                        if (strs.length > 1) {
                            String secondLine = strs[1];
                            offsety += fontHeight;
                            canvas.drawText(secondLine, text.MINX, offsety, textPaint);
                        }
                    } else {
                        canvas.drawText(label, text.MINX, offsety, textPaint);
                    }
                }
            }
        }
        return cardBitmap;
    }


    /**
     * Draws a prebuilt entity using the same steps as renderUserCardPage, with these differences:
     * the background always comes from the self background directory, images are read from the
     * base directory, and labels have no ":" separator.
     */
    public static Bitmap renderEntityCard(ECardEntity cardEntity, int page) {
        if (cardEntity == null) {
            return null;
        }
        int cardWidth;
        int cardHeight;
        if (cardEntity.getTEMP().TEMPORI == 0) {
            cardWidth = CardJsonUtil.DESIGN_WIDTH;
            cardHeight = CardJsonUtil.DESIGN_HEIGHT;
        } else {
            cardWidth = CardJsonUtil.DESIGN_HEIGHT;
            cardHeight = CardJsonUtil.DESIGN_WIDTH;
        }
        cardEntity = CardJsonUtil.scaleToSize(cardEntity, cardWidth, cardHeight);

        String key;
        // Pages outside 1 to 16 fall back to page 1 and the default image name; otherwise the key
        // is "<page>.png".
        if (page < 1 || page > 16) {
            page = 1;
            key = CardJsonUtil.DEFAULT_IMAGE_NAME;
        } else {
            key = page + ".png";
        }
        Bitmap cardBitmap = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cardBitmap);
        canvas.drawColor(0xFFFFFFFF);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        String image_file = CardFileUtil.getSelfBgDir() + "/" + key;
        Bitmap bmp_back = CardFileUtil.loadBitmap(image_file);
        if (bmp_back != null) {
            Bitmap resizedbmp = Bitmap.createScaledBitmap(bmp_back, cardWidth, cardHeight, false);
            canvas.drawBitmap(resizedbmp, 0, 0, paint);
            bmp_back.recycle();
            resizedbmp.recycle();
        }
        Paint imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        ArrayList<ImageEntity> images = cardEntity.getIMAGE();
        Collections.sort(images, new Comparator<ControlsEntity>() {
            @Override
            public int compare(ControlsEntity o1, ControlsEntity o2) {
                return o1.ORDER - o2.ORDER;
            }
        });
        for (ImageEntity image : images) {
            imagePaint.setAlpha(255);
            // Images here resolve against the base directory instead of a template path.
            Bitmap photo = CardFileUtil.loadBitmap(CardFileUtil.getBaseDir(), image.PHOTO);
            if (photo != null) {
                Bitmap resizephoto = Bitmap.createScaledBitmap(photo,
                        (int) image.WIDTH, (int) image.HEIGHT, false);
                int alpha = (int) (255 * image.ALPHA);
                imagePaint.setAlpha(alpha);
                canvas.drawBitmap(resizephoto, image.MINX, image.MINY, imagePaint);
                photo.recycle();
                resizephoto.recycle();
            }
        }

        // 增加文本过程方法
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        // Black text on pages 1 to 6 (including the out-of-range fallback to 1) and white on 7 to
        // 16.
        if (page <= 6) {
            // black color
            textPaint.setColor(0xFF000000);
        } else {
            // white color
            textPaint.setColor(0xFFFFFFFF);
        }

        ArrayList<TextEntity> texts = cardEntity.getTEXT();
        for (TextEntity text : texts) {
            if (text.ALIGN.equals("CENTER")) {
                textPaint.setTextAlign(Paint.Align.CENTER);
            } else if (text.ALIGN.equals("RIGHT")) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
            } else {
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
            if (text.BOLD) {
                textPaint.setFakeBoldText(true);
            } else {
                textPaint.setFakeBoldText(false);
            }
            if (text.SHADOW == true) {
                float shadowRadius = 0.0f;
                if (!"".equals(text.SHADOWRADIUS))
                    shadowRadius = Float.parseFloat(text.SHADOWRADIUS);
                float shadowRX = 0.0f;
                if (!"".equals(text.SHADOWRX))
                    shadowRX = Float.parseFloat(text.SHADOWRX);
                float shadowRY = 0.0f;
                if (!"".equals(text.SHADOWRY))
                    shadowRY = Float.parseFloat(text.SHADOWRY);
                String shadowColor = "#00FFFFFF";
                if (!"".equals(text.SHADOWCLOLOR))
                    shadowColor = text.SHADOWCLOLOR;
                Shader textShader = new LinearGradient(shadowRX, shadowRY, shadowRX + shadowRadius,
                        shadowRY + shadowRadius, new int[]{Color.parseColor(shadowColor), Color.parseColor(shadowColor)}, null, Shader.TileMode.CLAMP);
                textPaint.setShader(textShader);
            }
            textPaint.setTextSize(text.SIZE);
            if (!text.FONT.equals("")) {
                File ttfFile = new File(CardFileUtil.getBaseDir() + "/" + text.FONT + ".ttf");
                Typeface typeface = null;
                if (ttfFile.exists()) {
                    typeface = Typeface.createFromFile(ttfFile);
                }
                if (typeface != null) {
                    textPaint.setTypeface(typeface);
                }
            }
            String label = "";
            if (!TextUtils.isEmpty(text.VALUE.VALUE)) {
                if (text.LABEL == true) {
                    // The label and value are joined directly, with no separator.
                    label = text.VALUE.LABEL + text.VALUE.VALUE;
                } else {
                    label = text.VALUE.VALUE;
                }
            }

            if ("Name".equals(text.VALUE.FIELD)) {
                label = ellipsizeText(label, 12, false);
            } else if ("Address".equals(text.VALUE.FIELD)) {
                label = ellipsizeText(label, 60, true);
            } else {
                label = ellipsizeText(label, 30, false);
            }

            boolean visible = text.VALUE.VISIBLE;
            if (visible) {
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                float fontHeight = fontMetrics.bottom - fontMetrics.top;
                float offsety = fontHeight + text.MINY;

                if (label != null) {
                    if ("Address".equals(text.VALUE.FIELD)) {
                        String[] strs = label.split("\n");
                        String firstLine = strs[0];
                        canvas.drawText(firstLine, text.MINX, offsety, textPaint);
                        if (strs.length > 1) {
                            String secondLine = strs[1];
                            offsety += fontHeight;
                            canvas.drawText(secondLine, text.MINX, offsety, textPaint);
                        }
                    } else {
                        canvas.drawText(label, text.MINX, offsety, textPaint);
                    }
                }
            }
        }
        return cardBitmap;
    }

    /**
     * Writes the card's fields into the entity's text entries in place and returns the same
     * entity. If either argument is null, the entity comes back unchanged.
     */
    public static ECardEntity fillTextEntities(Context ctx, ECardEntity entity, CardInfo cardInfo) {
        if (cardInfo == null || entity == null) {
            return entity;
        }

        ArrayList<TextEntity> textEntities = entity.getTEXT();
        int textEntityCount = textEntities.size();
        // With at most two text entries, the first fields of the full map fill entries 0 and 1 in
        // map iteration order, and later fields are dropped. The index also advances for an empty
        // value, which leaves that entry's template text as it was.
        if (textEntityCount <= 2) {
            // 文本控件不多于两个时，按顺序填入字段
            int index = 0;
            for (Map.Entry<String, String> fieldEntry : CardFieldMapper.toFullFieldMap(cardInfo).entrySet()) {
                String field = fieldEntry.getKey();
                String fieldValue = fieldEntry.getValue();
                if (index < textEntityCount) {
                    setTextValue(ctx, textEntities.get(index), fieldValue, field);
                    ++index;
                }
            }
        } else {
            // 一般模板
            // 填姓名字段
            String name = CardFieldMapper.getDisplayName(cardInfo);
            // The general layout puts the name in slot 0, the title in slot 1 and the company in
            // slot 2. Without a title, the company moves up to slot 1 and slot 2 keeps its
            // template value.
            if (!TextUtils.isEmpty(name)) {
                setTextValue(ctx, textEntities.get(0), name, "Name");
            }
            // 填职位,公司字段
            {
                String title = CardFieldMapper.getTitle(cardInfo);
                if (!TextUtils.isEmpty(title)) {
                    // Title
                    setTextValue(ctx, textEntities.get(1), title, "Title");
                    String company = CardFieldMapper.getCompany(cardInfo);
                    if (!TextUtils.isEmpty(company)) {
                        setTextValue(ctx, textEntities.get(2), company, "Company");
                    }
                } else {
                    // 没有Title的话，公司放到Title的位置
                    String company = CardFieldMapper.getCompany(cardInfo);
                    if (!TextUtils.isEmpty(company)) {
                        setTextValue(ctx, textEntities.get(1), company, "Company");
                    }
                }
            }
            // 填其余字段
            int index = 3;
            // The remaining fields from the short map fill slots 3 onward in map iteration order.
            // The template must have at least 3 plus that many text entries, or get throws
            // IndexOutOfBoundsException.
            for (Map.Entry<String, String> fieldEntry : CardFieldMapper.toShortFieldMap(cardInfo).entrySet()) {
                String field = fieldEntry.getKey();
                String fieldValue = fieldEntry.getValue();
                setTextValue(ctx, textEntities.get(index), fieldValue, field);
                ++index;
            }
        }

        return entity;
    }

    /**
     * Reads the template's JSON text and parses it. renderUserCardPage checks the result for null.
     */
    private static ECardEntity loadTemplate(String path) {
        String json = CardJsonUtil.readFileText(path);
        return CardJsonUtil.parseCard(json);
    }

    /**
     * Weighs characters 65 to 122 ('A' to 'z') as 2 and all others, digits included, as 3, against
     * a budget of three times fullSizeLength. The budget is checked before each character, so the
     * last one may overshoot; "..." is added only when characters remain. For example, with a
     * limit of 12 (budget 36), a 20-letter name keeps 18 letters plus "...". With newLine set, a
     * single "\n" follows the first character that takes the size past 1.5 times the limit: for an
     * Address, that is after the 46th letter (92 > 90). Null or empty input is returned unchanged.
     */
    public static String ellipsizeText(String label, int fullSizeLength, boolean newLine) {
        if (!TextUtils.isEmpty(label)) {
            int size = 0;
            int allsize = fullSizeLength * 3;
            boolean needDot = false;
            StringBuilder sb = new StringBuilder();
            char[] set = label.toCharArray();
            boolean haveTow = false;
            for (char str : set) {
                if (size < allsize) {
                    if (str > 64 && str < 123) {
                        sb.append(String.valueOf(str));
                        size += 2;
                    } else {
                        sb.append(String.valueOf(str));
                        size += 3;
                    }
                    if (newLine && !haveTow && size > (fullSizeLength * 1.5)) {
                        haveTow = true;
                        sb.append("\n");
                    }
                } else {
                    needDot = true;
                    break;
                }
            }
            if (needDot) {
                sb.append("...");
            }
            return sb.toString();
        } else {
            return label;
        }
    }

    /**
     * An empty value leaves the entry untouched. Otherwise the entry stores the raw value and
     * field, and its width and height are measured from the raw value and truncated to int.
     */
    private static void setTextValue(Context context, TextEntity text, String value, String field) {
        if (!TextUtils.isEmpty(value)) {
            text.VALUE.VALUE = value;
            text.VALUE.FIELD = field;
            text.WIDTH = (int) measureTextWidth(context, value, text.SIZE);
            text.HEIGHT = (int) measureTextHeight(text);
        }
    }

    /**
     * Runs the same template-and-fill steps as rendering and returns the entity converted by
     * MarkConverter.toMarkJson.
     */
    public static String getCardName(CardInfo cardInfo) {
        if (cardInfo == null) {
            return null;
        }
        int fieldCount = CardFieldMapper.countFilledFields(cardInfo);
        String templatePath = CardFieldMapper.getTemplatePath(fieldCount);
        ECardEntity template = loadTemplate(templatePath);
        ECardEntity entity = fillTextEntities(BaseApplication.getAppContext(), template, cardInfo);
        return MarkConverter.toMarkJson(entity);
    }

    /**
     * Same steps as getCardName, but serialized with CardJsonUtil.toJson2.
     */
    public static String getCardJson(CardInfo cardInfo) {
        if (cardInfo == null) {
            return null;
        }

        int fieldCount = CardFieldMapper.countFilledFields(cardInfo);
        String templatePath = CardFieldMapper.getTemplatePath(fieldCount);
        ECardEntity template = loadTemplate(templatePath);
        ECardEntity entity = fillTextEntities(BaseApplication.getAppContext(), template, cardInfo);
        return CardJsonUtil.toJson2(entity);
    }

}
