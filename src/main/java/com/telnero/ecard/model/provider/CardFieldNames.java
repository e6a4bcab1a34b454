package com.telnero.ecard.model.provider;

/**
 * Change tags (CardInfo.addTag) that mark a change of the card's own fields, which the uploader
 * sends as the vcard; image, avatar and state tags travel on their own.
 */
public class CardFieldNames {
    public static final String[] fieldNames = {"vcard", "identity_name", "signature", "showbtn", "background"};
}
