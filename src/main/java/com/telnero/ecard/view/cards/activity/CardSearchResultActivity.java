/*
 * Lists the cards whose ids arrive as the string extra "idlist", read from ContactCardsCache, with
 * the count in the title. Tapping a card updates its state in the cache and marks it selected,
 * then scrolls to it. Tapping the already selected card instead opens its detail with mode 4. An
 * RxBus subscription on CardEvent reloads a listed card in place when an event with oper 1 names
 * its local id. That subscription is disposed in onDestroy.
 */
package com.telnero.ecard.view.cards.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.event.CardEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.view.cards.CardListAdapter;
import com.telnero.ecard.view.cards.utils.CardNavigator;
import com.telnero.ecard.view.cards.widget.CardListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class CardSearchResultActivity extends EventBusActivity implements CardListView.OnListStatusListener {
    private static final String TAG = "CardSearchResultActivity";
    private CardListView resultList;
    private CardListAdapter adapter;
    private List<CardInfo> cards = new ArrayList<>();
    /**
     * -1 means nothing is selected; otherwise it holds the local id of the last tapped card.
     */
    private long selectedCardId = -1;
    private View backButton;
    private TextView titleView;
    /**
     * Kept so onDestroy can dispose the CardEvent subscription; stays null if onCreate returned
     * early.
     */
    private Disposable subscription;

    @Override
    public void onScrollStart() {

    }

    @Override
    public void onSwipeDownStart() {

    }

    @Override
    public void onScrollEnd() {

    }

    @Override
    public boolean onCardTouch(MotionEvent event) {
        return false;
    }

    @Override
    public void onSwipeUpStart() {

    }

    @Override
    public void onCardTap(int position, int x, int y, int width, int height) {

        // Positions outside the list are only logged.
        if (position >= 0 && position < cards.size()) {
            CardInfo eCardBean = cards.get(position);
            if (eCardBean == null) {
                Logger.warning(TAG, "onCardClick - error, eCardBean is null");
            } else {
                // The first matching field picks the cache state: version > 0 gives 0, else
                // sortOrder > 0 gives 1, else gender 1 gives 2; otherwise the state is left alone.
                if (eCardBean.getVersion() > 0) {
                    ContactCardsCache.getInstance().setCardState(eCardBean, 0);
                } else if (eCardBean.getSortOrder() > 0) {
                    ContactCardsCache.getInstance().setCardState(eCardBean, 1);
                } else if (eCardBean.getGender() == 1) {
                    ContactCardsCache.getInstance().setCardState(eCardBean, 2);
                }

                // A tap on the card whose item id equals selectedCardId opens detail with mode 4.
                // Otherwise selectedCardId takes the tapped card's local id.
                if (null != adapter && adapter.getItemId(position) == selectedCardId) {
                    CardNavigator.startCardDetail(this, eCardBean.getLocalId(), 4);
                    return;
                } else if (null != adapter && null != adapter.getCardAt(position))
                    selectedCardId = adapter.getCardAt(position).getLocalId();
                // Reached only on a selecting tap, since opening the detail returns above.
                scrollToSelectedCard();
            }
        } else {
            Logger.warning(TAG, "onCardClick - error, illegal position : " + position);
        }
    }

    private void scrollToSelectedCard() {
        // Without a selection there is no target to scroll to.
        if (-1 == selectedCardId)
            return;

        int position = -1;
        CardInfo eCardBean;
        // Linear search for the first non-null card whose local id matches; if none matches,
        // position stays -1 and the list is not moved.
        for (int i = 0; i < cards.size(); i++) {
            eCardBean = cards.get(i);
            if (null != eCardBean && selectedCardId == eCardBean.getLocalId()) {
                position = i;
                break;
            }
        }

        if (-1 != position) {
            resultList.jumpToPosition(position);
        }
    }

    @Override
    public void onPositionChanged(int position) {

    }

    private void onCardUpdated(CardEvent cardEvent) {
        if (null != cardEvent && null != cards) {
            for (CardInfo cardInfo : cards) {
                if (cardInfo.getLocalId() == cardEvent.getId()) {
                    // Only oper 1 reloads the card; for any other oper the matching card is left
                    // as it is.
                    if (cardEvent.getOper() == 1) {
                        int index = cards.indexOf(cardInfo);
                        // Removing and then re-adding at the saved index keeps the card in the
                        // same list position.
                        cards.remove(cardInfo);
                        ContactCardsModel service = new ContactCardsModel(BaseApplication.getAppContext());
                        CardInfo updatedCard = service.getCard(cardInfo.getLocalId());
                        cards.add(index, updatedCard);
                        adapter.notifyDataSetChanged();
                    }
                    // Leaving the for-each loop at once is required: after the remove and add, the
                    // next iterator step would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cards_activity_search_cardlist);

        List<String> idlist = getIntent().getStringArrayListExtra("idlist");
        // Without the extra the layout stays empty and no list, adapter or subscription is set up;
        // onDestroy's null check covers this.
        if (null == idlist)
            return;

        List<Long> cardids = new ArrayList<>();
        for (String id : idlist) {
            // Each id must be a decimal long; any other string makes Long.valueOf throw
            // NumberFormatException here.
            cardids.add(Long.valueOf(id));
        }
        cards = ContactCardsCache.getInstance().getCardsByIds(cardids);

        resultList = (CardListView) findViewById(R.id.result_list);
        adapter = new CardListAdapter(this, cards);
        adapter.setCardBackground(R.color.public_backgroud);
        resultList.setAdapter(adapter);
        resultList.setOnListStatusListener(this);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.search_result_card, cards.size()));

        // Events are delivered on the main thread with a buffer of 128. Exceptions from
        // onCardUpdated are caught inside the consumer, so one bad update does not end the
        // subscription.
        subscription = RxBus.getInstance().ofType(CardEvent.class).observeOn(AndroidSchedulers.mainThread(), false, 128).subscribe(new Consumer<CardEvent>() {
            @Override
            public void accept(CardEvent cardEvent) throws Exception {
                try {
                    onCardUpdated(cardEvent);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    Logger.error(TAG, "process card update error");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                Logger.error(TAG, "process rxbus error");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops further CardEvent deliveries to this activity once it is destroyed.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }
}
