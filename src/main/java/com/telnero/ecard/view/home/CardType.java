/*
 * Defines the fixed set of card kinds, each carrying a display label that toString returns, an
 * integer code and a CardCategory. fromCode turns a stored integer back into a constant, getCode
 * goes the other way, and isBankCard tests the category. Codes 0 to 20 cover ordinary cards, 1001
 * to 1005 cover list-item entries, and 61 stands apart for the hotel access card.
 */
package com.telnero.ecard.view.home;

import java.security.InvalidParameterException;

/**
 * hold all supported card types
 */
public enum CardType {

    /**
     * Each constant's code must have a matching case in fromCode. The codes in this first group
     * run from 0 to 20 with no gaps.
     */
    UNCLASSIFIED_CARD("Unknown_Type_Card", 0, CardCategory.APPLICATION_CARD),
    DEBIT_CARD("Debit_Card", 1, CardCategory.BANK_CARD),
    CREDIT_CARD("Credit_Card", 2, CardCategory.BANK_CARD),
    FLIGHT_CARD("Flight_Card", 3, CardCategory.APPLICATION_CARD),
    HOTEL_CARD("Hotel_Card", 4, CardCategory.APPLICATION_CARD),
    COMMUNICATION_CARD("Communication_Card", 5, CardCategory.APPLICATION_CARD),
    ACCESS_CARD("Access_Card", 6, CardCategory.APPLICATION_CARD),
    ALI_PAY_CARD("Ali_Pay_card", 7, CardCategory.APPLICATION_CARD),
    IDENTIFICATION_CARD("Identification_Card", 8, CardCategory.ID_CARD),
    TRAVEL_CARD("Travel_Card", 9, CardCategory.APPLICATION_CARD),
    CALENDAR_CARD("Calendar_Card", 10, CardCategory.APPLICATION_CARD),
    SYSTEM_CARD("System_Card", 11, CardCategory.APPLICATION_CARD),
    HOME_CARD("Home_Card", 12, CardCategory.APPLICATION_CARD),
    MY_BIZ_CARD("My_Biz_Card", 13, CardCategory.BIZ_CARD),
    BIZ_CARD("Biz_Card", 14, CardCategory.BIZ_CARD),
    CATE_CARD("Cate_Card", 15, CardCategory.MEMBERSHIP_CARD),
    GYM_CARD("Gym_Card", 16, CardCategory.MEMBERSHIP_CARD),
    SHOPPING_CARD("Shopping_Card", 17, CardCategory.MEMBERSHIP_CARD),
    HEALTH_CARD("Health_Card", 18, CardCategory.MEMBERSHIP_CARD),
    MEMBERSHIP_CARD("Membership", 19, CardCategory.MEMBERSHIP_CARD),
    USAGE_REPORT_CARD("Usage_Report", 20, CardCategory.APPLICATION_CARD),

    /**
     * The list-item constants start at 1001, so they stay clear of the 0–20 range. All five of
     * them share the LIST_ITEM_CARD category.
     */
    LIST_ITEM_CARD_ADD_CARD("Application Add Card", 1001, CardCategory.LIST_ITEM_CARD),
    LIST_ITEM_CARD_ADD_ID_CARD("Application Add ID Card", 1002, CardCategory.LIST_ITEM_CARD),
    LIST_ITEM_CARD_ADD_TRAVEL_CARD("Application Add Travel Card", 1003, CardCategory.LIST_ITEM_CARD),
    LIST_ITEM_CARD_INFO_CARD_NO_RELATIVE("Application Info Card", 1004, CardCategory.LIST_ITEM_CARD),
    LIST_TRANSPARENT_SPACE_HOLDER_CARD("Application Space Holder Card", 1005, CardCategory.LIST_ITEM_CARD),
    /**
     * Code 61 lies outside both ranges. This is the only constant in the ACCESS_CARD category; the
     * ACCESS_CARD constant above, with code 6, belongs to APPLICATION_CARD.
     */
    LIST_ITEM_CARD_HOTEL_ACCESS_CARD("Hotel_Access_Card", 61, CardCategory.ACCESS_CARD);

    /**
     * Simple class name, used only as the prefix of the exception message in fromCode.
     */
    private static final String className = CardType.class.getSimpleName();

    private String label;
    private int code;
    private CardCategory category;

    /**
     * Groups the card types. Several constants share one category, so a category test such as
     * isBankCard covers more than one type.
     */
    public enum CardCategory {BIZ_CARD, ID_CARD, BANK_CARD, MEMBERSHIP_CARD, APPLICATION_CARD, LIST_ITEM_CARD, OTHER_CARD, ACCESS_CARD}

    // using this to get CardType by code
    public static CardType fromCode(int code) {
        // Maps a code back to its constant through an explicit case list instead of a search over
        // values(). A constant added above without a case here therefore makes its own code throw.
        // For example, fromCode(61) returns LIST_ITEM_CARD_HOTEL_ACCESS_CARD, while fromCode(21)
        // throws InvalidParameterException with the message "CardType Invalid Type : 21".
        switch (code) {
            case 0:
                return UNCLASSIFIED_CARD;
            case 1:
                return DEBIT_CARD;
            case 2:
                return CREDIT_CARD;
            case 3:
                return FLIGHT_CARD;
            case 4:
                return HOTEL_CARD;
            case 5:
                return COMMUNICATION_CARD;
            case 6:
                return ACCESS_CARD;
            case 7:
                return ALI_PAY_CARD;
            case 8:
                return IDENTIFICATION_CARD;
            case 9:
                return TRAVEL_CARD;
            case 10:
                return CALENDAR_CARD;
            case 11:
                return SYSTEM_CARD;
            case 12:
                return HOME_CARD;
            case 13:
                return MY_BIZ_CARD;
            case 14:
                return BIZ_CARD;
            case 15:
                return CATE_CARD;
            case 16:
                return GYM_CARD;
            case 17:
                return SHOPPING_CARD;
            case 18:
                return HEALTH_CARD;
            case 19:
                return MEMBERSHIP_CARD;
            case 20:
                return USAGE_REPORT_CARD;
            case 1001:
                return LIST_ITEM_CARD_ADD_CARD;
            case 1002:
                return LIST_ITEM_CARD_ADD_ID_CARD;
            case 1003:
                return LIST_ITEM_CARD_ADD_TRAVEL_CARD;
            case 1004:
                return LIST_ITEM_CARD_INFO_CARD_NO_RELATIVE;
            case 1005:
                return LIST_TRANSPARENT_SPACE_HOLDER_CARD;
            case 61:
                return LIST_ITEM_CARD_HOTEL_ACCESS_CARD;
            default:
                throw new InvalidParameterException(className + " Invalid Type : " + code);
        }
    }

    /**
     * Runs once per constant when the enum loads. Nothing in this enum reassigns the three values
     * afterwards.
     */
    private CardType(String label, int code, CardCategory category) {
        this.label = label;
        this.code = code;
        this.category = category;
    }

    public int getCode() {
        return code;
    }

    /**
     * True only for DEBIT_CARD and CREDIT_CARD, the two constants whose category is BANK_CARD.
     */
    public boolean isBankCard() {
        return this.category == CardCategory.BANK_CARD;
    }

    /**
     * Returns the label, not the constant name. MEMBERSHIP_CARD therefore prints as "Membership"
     * in any string conversion or concatenation.
     */
    @Override
    public String toString() {
        return label;
    }
}
