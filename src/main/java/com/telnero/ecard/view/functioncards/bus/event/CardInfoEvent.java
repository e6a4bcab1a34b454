package com.telnero.ecard.view.functioncards.bus.event;

/**
 * Posted on the RxBus by a card editor with what the user entered, for the category-choice
 * screens of the add flow.
 */
public class CardInfoEvent {

    private final long id;
    private final String cardName;
    private final String cardNo;
    private final String validDate;
    private final String picPathA;
    private final String picPathB;
    private final int cardCreatedMode;

    public CardInfoEvent(long id, String cardName, String cardNo, String validDate, String picPathA,
                         String picPathB, int cardCreatedMode) {
        this.id = id;
        this.cardName = cardName;
        this.cardNo = cardNo;
        this.validDate = validDate;
        this.picPathA = picPathA;
        this.picPathB = picPathB;
        this.cardCreatedMode = cardCreatedMode;
    }

    public long getId() {
        return id;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getValidDate() {
        return validDate;
    }

    /** Front picture. */
    public String getPicPathA() {
        return picPathA;
    }

    /** Back picture. */
    public String getPicPathB() {
        return picPathB;
    }

    public int getCardCreatedMode() {
        return cardCreatedMode;
    }
}
