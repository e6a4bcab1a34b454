package com.telnero.ecard.model.message.push;

import android.content.Context;

import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.conversation.MessageStore;
import com.telnero.ecard.model.message.bean.MessageBean;

import java.util.List;

/**
 * The logged-in user's stores as the push handler needs them: saving a pushed message into its
 * conversation, and telling whether the user has any contact cards yet.
 */
public class DatabaseWrapper {
    private final Context context;

    public DatabaseWrapper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void saveMessage(MessageBean message) {
        new MessageStore(context, null, null).syncInsertMessage(0, message);
    }

    public boolean isContactsImported() {
        List<?> cards = new CardModel(context).listAllCards(false);
        return cards != null && !cards.isEmpty();
    }
}
