/*
 * Reads the pixel size of a card image on disk and builds a CardDetail for it, adding the
 * positioned text fields listed for one card side in a JSON string. getCardDetail and
 * getCardDetailOriented both check the path, read only the image bounds, then hand off to
 * buildCardDetail. buildCardDetail checks the size and, when the JSON text mentions the side key,
 * calls parseFieldsInto. parseFieldsInto walks fieldTypes and turns each item of every matching
 * array into a CardField through parseCardField. The oriented variant can swap the real size for a
 * fixed one and only then reads a per-field rotation.
 */
package com.telnero.ecard.view.cards.utils;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.cards.utils.CardDetail.CardField;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * parse card data string (format : json string) into card detail
 */
public class CardDataParser {
    /**
     * Maps the JSON keys looked up inside a side object to field types; HashMap iteration order is
     * unspecified, so fields of different types are added in no set order, while items of one
     * array keep their array order.
     */
    public static HashMap<String, CardField.CardFieldType> fieldTypes = new HashMap<>();
    static {
        fieldTypes.put("FN", CardField.CardFieldType.FN);
        fieldTypes.put("ADR", CardField.CardFieldType.ADR);
        fieldTypes.put("CELL", CardField.CardFieldType.CELL);
        fieldTypes.put("FAX", CardField.CardFieldType.FAX);
        fieldTypes.put("WORK", CardField.CardFieldType.WORK);
        fieldTypes.put("TITLE", CardField.CardFieldType.TITLE);
        fieldTypes.put("ORG", CardField.CardFieldType.ORG);
        fieldTypes.put("URL", CardField.CardFieldType.URL);
        fieldTypes.put("LOGO", CardField.CardFieldType.LOGO);
        fieldTypes.put("EMAIL", CardField.CardFieldType.EMAIL);
    }

    /**
     * Returns null when the path is empty or the file is missing, and otherwise whatever
     * buildCardDetail returns, which is also null when the bounds could not be read.
     */
    public static CardDetail getCardDetail(String dataStr, String path, String cardSide) {
        Logger.debug("CardDatas", "getCardDetail - dataStr : " + dataStr + ", path : " + path);
        if (TextUtils.isEmpty(path)) {
            Logger.debug("CardDatas", "getCardDetail  - error - path is null");
            return null;
        }
        File backCard = new File(path);
        if (!backCard.exists()) {
            Logger.warning("CardDatas", "getCardDetail - error - card file not exists for path : " + path);
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight without
        // allocating pixels, so its null return value is ignored and just the size is used.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return buildCardDetail(dataStr, path, new int[] {opts.outWidth, opts.outHeight}, cardSide, false);
    }

    /**
     * Same checks as getCardDetail; isPrompt additionally fixes the size by orientation and turns
     * on reading of each field's rotate value.
     */
    public static CardDetail getCardDetailOriented(String dataStr, String path, String cardSide, boolean isPrompt) {
        Logger.debug("CardDatas", "getCardDetail - dataStr : " + dataStr + ", path : " + path);
        if (TextUtils.isEmpty(path)) {
            Logger.debug("CardDatas", "getCardDetail  - error - path is null");
            return null;
        }
        File backCard = new File(path);
        if (!backCard.exists()) {
            Logger.warning("CardDatas", "getCardDetail - error - card file not exists for path : " + path);
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int[] pSize = {opts.outWidth, opts.outHeight};
        // use a fixed picture size that keeps the picture's orientation
        if (isPrompt) {
            // Landscape becomes 1200x720 and anything else 720x1200, e.g. an 800x600 image gives
            // 1200x720 while a 500x500 square, not being wider, gives 720x1200.
            if (pSize[0] > pSize[1]) {
                pSize[0] = 1200;
                pSize[1] = 720;
            } else {
                pSize[0] = 720;
                pSize[1] = 1200;
            }
        }
        return buildCardDetail(dataStr, path, pSize, cardSide, isPrompt);
    }

    private static CardDetail buildCardDetail(String dataStr, String path, int[] picSize, String cardSide, boolean isPrompt) {
        if (TextUtils.isEmpty(path) || picSize == null || 2 < picSize.length) {
            Logger.debug("CardDatas", "getCardDetail  - error - data or path is null");
            return null;
        }
        // A size of zero or less, such as the negative size left when the file is not a decodable
        // image, yields null instead of an empty detail.
        if (picSize[0] <= 0 || picSize[1] <= 0) {
            Logger.debug("CardDatas", "getCardDetail  - error - picture size can't be 0, width : " + picSize[0] + ", height : " + picSize[1]);
            return null;
        }
        CardDetail result = new CardDetail(String.valueOf(path), picSize[0], picSize[1]);

        // contains() is only a text pre-check on the raw string; parseFieldsInto still confirms
        // the side is a real top-level key, so a side name that only appears inside a value passes
        // here but adds no fields.
        if (!TextUtils.isEmpty(dataStr) && !TextUtils.isEmpty(cardSide) && dataStr.contains(cardSide)) {
            parseFieldsInto(result, dataStr, cardSide, isPrompt);
        }
        return result;
    }

    /**
     * Fills cardDetail in place and returns nothing; malformed JSON, a missing side key or a side
     * value that is not an object leaves cardDetail with no fields added.
     */
    private static void parseFieldsInto(CardDetail cardDetail, String dataStr, String cardSide, boolean isPrompt) {
        JSONObject jobjRoot = null;
        try {
            jobjRoot = new JSONObject(dataStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jobjRoot == null || !jobjRoot.has(cardSide)) {
            return;
        }

        JSONObject fields = null;
        try {
            fields = jobjRoot.getJSONObject(cardSide);
            Logger.error("BackMarkInfo", "pictureFront:"+cardSide);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // One JSONException, e.g. a key whose value is not an array or an item that is not an
        // object, ends the whole loop, while fields already added stay in cardDetail.
        try {
            for (Map.Entry<String, CardField.CardFieldType> entry : fieldTypes.entrySet()) {
                String fieldName = entry.getKey();
                CardField.CardFieldType type = entry.getValue();
                if (fields.has(fieldName)) {
                    JSONArray array = fields.getJSONArray(fieldName);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        CardField field = parseCardField(item);
                        if (field == null) {
                            continue;
                        }
                        // Overrides the FN type that the four-argument CardField constructor sets
                        // by default.
                        field.setType(type);
                        if (isPrompt) {
                            try {
                                // A missing or non-numeric rotate value is swallowed, leaving the
                                // field's rotation at its initial 0.
                                field.setRotation(Float.parseFloat(item.getString("rotate")));
                            } catch (Exception e) {
                                // keep the default rotation
                            }
                        }
                        cardDetail.addField(field);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects "value", "lpoint" and "rpoint", each point written as "x,y"; e.g. lpoint "10,20"
     * with rpoint "110,40" gives left 10, top 20, right 110, bottom 40.
     */
    private static CardField parseCardField(JSONObject fieldJO) {
        CardField cardField = null;
        if (fieldJO != null) {
            try {
                String value = fieldJO.getString("value");
                String lpoint = fieldJO.getString("lpoint");
                String rpoint = fieldJO.getString("rpoint");
                String[] lPoints = lpoint.split(",");
                String[] rPoints = rpoint.split(",");
                // Any point string that does not split into exactly two parts yields null, which
                // parseFieldsInto skips; a non-numeric coordinate throws NumberFormatException,
                // which neither this method nor parseFieldsInto catches.
                if (lPoints != null && rPoints != null && 2 == lPoints.length  && 2 == rPoints.length) {
                    cardField = new CardField(Float.parseFloat(lPoints[0]), Float.parseFloat(lPoints[1]),
                            Float.parseFloat(rPoints[0]), Float.parseFloat(rPoints[1]));
                    cardField.setValue(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return cardField;
    }
}
