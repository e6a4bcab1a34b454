/*
 * Pushes one card group's local change to the server, choosing between add and update from the
 * group's state. Each task builds its own CardGroupModel from the given context and passes false
 * as the last argument of every model call. Results from the callbacks are discarded, except that
 * an update result triggers a follow-up fetch of the same group.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;

import com.telnero.ecard.model.cards.CardGroupModel;
import com.telnero.ecard.model.cards.group.CardGroup;

public class CardSyncTask implements Runnable {

    private CardGroup card;
    private Context context;
    private CardGroupModel cardManager;

    public CardSyncTask(Context context, CardGroup card) {
        this.context = context;
        this.card = card;
        // A new CardGroupModel is created per task, so separate tasks never share a model
        // instance.
        cardManager = new CardGroupModel(context);
    }

    @Override
    public void run() {
        // state 1: newly created, state 2: edited
        if (1 == card.getState()) {
            cardManager.addRemoteGroup(card, new CardGroupModel.GroupCallback() {
                @Override
                public void onResult(Object object) {

                }

                @Override
                public void onComplete() {

                }
            }, false);
        } else if (2 == card.getState()) {
            cardManager.updateRemoteGroup(card, new CardGroupModel.GroupCallback() {
                @Override
                public void onResult(Object object) {
                    // fetchGroup runs with the same card only after updateRemoteGroup delivers a result;
                    // onComplete alone does not trigger it.
                    cardManager.fetchGroup(card, new CardGroupModel.GroupCallback() {
                        @Override
                        public void onResult(Object object) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    }, false);

                }

                @Override
                public void onComplete() {

                }
            }, false);
        }
    }
}
