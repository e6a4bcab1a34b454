/*
 * Turns a JSON array of card entries into CardInfo objects. Each card comes from the entry's
 * embedded vcard when there is one, otherwise from the contact cache, then the card model, and
 * finally a new card holding only the server id. The picture and isfriend fields are then copied
 * onto it, and cards whose deleted flag ends up true go to the front of the list.
 */
package com.telnero.ecard.view.message.parser;

import android.content.Context;

import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.view.cards.utils.CardUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : parse the cards to a list
 */
public class CardListParser {

    public static List<CardInfo> parseCards(Context c, String jsonStr){
        List<CardInfo> cards = new ArrayList<CardInfo>();

        try {
            JSONArray arr = new JSONArray(jsonStr);

            for(int i = 0; i < arr.length(); i++){
                JSONObject obj = arr.getJSONObject(i);
                String serverId = null;
                if(obj.has("vcardid")){
                    serverId = obj.getString("vcardid");
                }

                JSONObject vcardJo = null;
                if(obj.has("vcard")) {
                    vcardJo = obj.getJSONObject("vcard");
                }

                CardInfo card = null;
                // An embedded vcard wins over any stored copy, even when a cached card with the
                // same server id exists.
                if(vcardJo != null){
                    card = CardUtils.parseVCard(c, vcardJo.toString());
                } else {
                    List<String> serverIds = new ArrayList<String>();
                    serverIds.add(serverId);
                    List<CardInfo> existCards = ContactCardsCache.getInstance().getCardsByServerIds(serverIds);
                    if(existCards != null && existCards.size() > 0){
                        card = existCards.get(0);
                    } else {
                        CardModel cardModel = new CardModel(c);
                        card = cardModel.findCardByServerId(serverId);
                    }
                }
                if(card == null){
                    card = new CardInfo();
                    card.setServerId(serverId);
                }

                if(obj.has("picture")){
                    String pic = obj.getString("picture");
                    card.setOcrText(pic);
                }

                if(obj.has("isfriend")){
                    int isfriend = obj.getInt("isfriend");
                    // Any nonzero isfriend sets the deleted flag and zero clears it, overriding
                    // whatever the looked-up card held.
                    card.setDeleted(isfriend != 0);
                }

                // Inserting at index 0 reverses the flagged cards among themselves: entries A
                // (flag set), B, C (flag set) give [C, A, B].
                if(card.isDeleted()){
                    cards.add(0, card);
                } else {
                    cards.add(card);
                }
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop, so the cards parsed before it are still returned;
            // input that is not an array yields an empty list.
            e.printStackTrace();
        }
        return cards;
    }
}
