/*
 * Records a card exchange by inserting one row into the card_exchange table of the named database.
 */
package com.telnero.ecard.model.cardstore;

import android.content.ContentValues;
import android.content.Context;

import com.telnero.ecard.model.account.ProviderHelper;
import com.telnero.ecard.model.cards.group.CardDetail;

public class CardExchangeProvider extends ProviderHelper{

    public CardExchangeProvider(Context context, String dbName) {
        super(context, dbName);
    }

    public void saveCardExchange(CardDetail card){
        ContentValues values = new ContentValues();
        try{
            // The card's subtitle, title and key go to client_id, vcard_id and create_time
            // respectively.
            values.put("client_id", card.getSubtitle());
            values.put("vcard_id",card.getTitle());
            values.put("create_time",card.getKey());

            // Any exception is printed and swallowed, and when no database is available the insert
            // returns -1, so callers get no sign that the row was not written.
            openProvider().insert("card_exchange",null,values);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
