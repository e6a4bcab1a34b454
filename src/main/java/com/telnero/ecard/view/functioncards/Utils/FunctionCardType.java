/*
 * Enumerates the card types, each with a display key, a numeric id and a TypeGroup. valueOf(int)
 * turns an id back into its constant and toInt gives the id, so valueOf(t.toInt()) returns t for
 * each constant. isBankCard and isMemberShipCard test the group, and toChinese resolves a
 * localized label from app resources. The ids 1, 2, 3, 4, 8 and 15 to 19 are the same numbers
 * CardGroupBuilder reads as module values.
 */
package com.telnero.ecard.view.functioncards.Utils;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;

import java.security.InvalidParameterException;

public enum FunctionCardType {
    /**
     * Grouped as APPLICATION_CARD, so neither isBankCard nor isMemberShipCard is true for it.
     */
    UNCLASSIFIED_CARD("Unknown_Type_Card", 0, TypeGroup.APPLICATION_CARD),
    DEBIT_CARD("Debit_Card", 1, TypeGroup.BANK_CARD),
    CREDIT_CARD("Credit_Card", 2, TypeGroup.BANK_CARD),
    FLIGHT_CARD("Flight_Card", 3, TypeGroup.MEMBERSHIP_CARD),
    HOTEL_CARD("Hotel_Card", 4, TypeGroup.MEMBERSHIP_CARD),
    IDENTIFICATION_CARD("Identification_Card", 8, TypeGroup.ID_CARD),

    /******* TEMPLATE *******/
    CATE_CARD("Cate_Card", 15, TypeGroup.MEMBERSHIP_CARD),
    GYM_CARD("Gym_Card", 16, TypeGroup.MEMBERSHIP_CARD),
    SHOPPING_CARD("Shopping_Card", 17, TypeGroup.MEMBERSHIP_CARD),
    HEALTH_CARD("Health_Card", 18, TypeGroup.MEMBERSHIP_CARD),
    MEMBERSHIP_CARD("Membership", 19, TypeGroup.MEMBERSHIP_CARD),

    /******* LIST ItemCard 100 以上*********/
    LIST_ITEM_CARD_ADD_CARD("Application Add Card", 1001, TypeGroup.LIST_ITEM_CARD),

    LIST_ITEM_CARD_ADD_ID_CARD("Application Add ID Card", 1002, TypeGroup.LIST_ITEM_CARD),

    LIST_ITEM_CARD_ADD_TRAVEL_CARD("Application Add Travel Card", 1003, TypeGroup.LIST_ITEM_CARD),

    LIST_ITEM_CARD_INFO_CARD_NO_RELATIVE("Application Info Card", 1004, TypeGroup.LIST_ITEM_CARD),

    LIST_TRANSPARENT_SPACE_HOLDER_CARD("Application Space Holder Card", 1005, TypeGroup.LIST_ITEM_CARD),

    /********** ACCESS CARD ************/
    LIST_ITEM_CARD_HOTEL_ACCESS_CARD("Hotel_Access_Card", 61, TypeGroup.ACCESS_CARD);

    /**
     * typeStr is what toString returns; typeId is the value used by valueOf(int), toInt and
     * toChinese.
     */
    private String typeStr;
    private int typeId;
    private TypeGroup typeGroup;

    FunctionCardType(String typeStr, int typeId, TypeGroup typeGroup) {
        this.typeStr = typeStr;
        this.typeId = typeId;
        this.typeGroup = typeGroup;
    }

    private static final String TAG = FunctionCardType.class.getSimpleName();

    public enum TypeGroup {
        BIZ_CARD,
        ID_CARD,
        BANK_CARD,
        MEMBERSHIP_CARD,
        APPLICATION_CARD,
        LIST_ITEM_CARD,
        OTHER_CARD,
        ACCESS_CARD
    }

    /**
     * Overloads the enum's built-in valueOf(String), which matches constant names instead. Every
     * id of a constant has a case, so the result is never null; any other id, such as 5, throws
     * InvalidParameterException.
     */
    public static FunctionCardType valueOf(int typeId) {
        FunctionCardType type = null;
        switch (typeId) {
            case 0:
                type = UNCLASSIFIED_CARD;
                break;
            case 1:
                type = DEBIT_CARD;
                break;
            case 2:
                type = CREDIT_CARD;
                break;
            case 3:
                type = FLIGHT_CARD;
                break;
            case 4:
                type = HOTEL_CARD;
                break;
            case 8:
                type = IDENTIFICATION_CARD;
                break;
            case 15:
                type = CATE_CARD;
                break;
            case 16:
                type = GYM_CARD;
                break;
            case 17:
                type = SHOPPING_CARD;
                break;
            case 18:
                type = HEALTH_CARD;
                break;
            case 19:
                type = MEMBERSHIP_CARD;
                break;
            case 61:
                type = LIST_ITEM_CARD_HOTEL_ACCESS_CARD;
                break;
            case 1001:
                type = LIST_ITEM_CARD_ADD_CARD;
                break;
            case 1002:
                type = LIST_ITEM_CARD_ADD_ID_CARD;
                break;
            case 1003:
                type = LIST_ITEM_CARD_ADD_TRAVEL_CARD;
                break;
            case 1004:
                type = LIST_ITEM_CARD_INFO_CARD_NO_RELATIVE;
                break;
            case 1005:
                type = LIST_TRANSPARENT_SPACE_HOLDER_CARD;
                break;
            default:
                throw new InvalidParameterException(TAG + " Invalid Type : " + typeId);
        }
        return type;
    }

    /**
     * True for DEBIT_CARD and CREDIT_CARD only.
     */
    public boolean isBankCard() {
        return this.typeGroup == TypeGroup.BANK_CARD;
    }

    /**
     * True for ids 3, 4 and 15 to 19.
     */
    public boolean isMemberShipCard() {
        return this.typeGroup == TypeGroup.MEMBERSHIP_CARD;
    }

    /**
     * Looks the label up in the application's string resources on each call, so it follows the
     * current locale; ids 0, 8, 61 and 1001 to 1005 have no case and return an empty string.
     */
    public String toChinese() {
        String result = "";
        switch (typeId) {
            case 1:
                result = BaseApplication.getAppContext().getString(R.string.debit_card);
                break;
            case 2:
                result = BaseApplication.getAppContext().getString(R.string.credit_card);
                break;
            case 3:
                result = BaseApplication.getAppContext().getString(R.string.card_category_airline);
                break;
            case 4:
                result = BaseApplication.getAppContext().getString(R.string.card_category_hotel);
                break;
            case 15:
                result = BaseApplication.getAppContext().getString(R.string.card_category_food);
                break;
            case 16:
                result = BaseApplication.getAppContext().getString(R.string.card_category_fitness);
                break;
            case 17:
                result = BaseApplication.getAppContext().getString(R.string.card_category_shopping);
                break;
            case 18:
                result = BaseApplication.getAppContext().getString(R.string.card_category_medical);
                break;
            case 19:
                result = BaseApplication.getAppContext().getString(R.string.card_category_others);
                break;
        }
        return result;
    }

    public int toInt() {
        return typeId;
    }

    /**
     * Returns typeStr, not the constant name, so the result, for example "Membership" for
     * MEMBERSHIP_CARD, cannot be passed back to valueOf(String).
     */
    @Override
    public String toString() {
        return typeStr;
    }
}
