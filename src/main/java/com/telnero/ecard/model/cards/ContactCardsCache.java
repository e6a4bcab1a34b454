/*
 * Keeps an in-memory, per-account index of contact cards, keyed both by local id and by server id,
 * which the rest of the app queries instead of the model. init creates a ContactCardsModel, starts
 * a background load of all cards and subscribes to CardEvent on RxBus. onCardEvent then adds,
 * refreshes or drops map entries and posts CardChangeEvent for listeners. All map access holds the
 * instance monitor. reset bumps a generation counter, so a load still running when reset is called
 * throws its result away. Queries copy matching cards into new lists, and several sort them newest
 * sortTime first.
 */
package com.telnero.ecard.model.cards;

import android.content.Context;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.search.PinyinUitls;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.event.CardChangeEvent;
import com.telnero.ecard.model.event.CardEvent;
import com.telnero.ecard.model.event.RxBus;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton; callers go through getInstance and must call init before the methods
 * that use model.
 */
public class ContactCardsCache {

    /**
     * Created lazily in getInstance under the class lock, and never replaced afterwards.
     */
    private static ContactCardsCache instance;

    /**
     * Built in init and null before it; setServerCardMode and setServerCardState check for that,
     * while setCardState, setCardStateWithValue and removeCard call it directly.
     */
    private ContactCardsModel model;

    private Context context;

    /**
     * init sets 1 after subscribing, the load thread sets 2 once the maps are filled, and reset
     * puts it back to 0. isLoaded and onCardEvent treat any value above 0 as ready.
     */
    private int state = 0; // 0 - uninit, 1 - initializing, 2 - initialized

    /**
     * Both maps hold the same CardInfo instances; a card with a null server id is put only in
     * cardsById, so it cannot be found through cardsByServerId.
     */
    private Map<Long, CardInfo> cardsById = new HashMap<>();
    private Map<String, CardInfo> cardsByServerId = new HashMap<>();

    /**
     * The RxBus subscription made in init; reset disposes it, and a later init subscribes again.
     */
    private Disposable subscription;

    /**
     * Account id the maps were loaded for; reset sets it back to an empty string.
     */
    private String currentAccount;

    /**
     * Generation number: loadCards captures it before its thread starts, and reset increments it,
     * so a load that finishes after a reset sees a different value and drops its cards.
     */
    private AtomicInteger counter = new AtomicInteger(0);

    private ContactCardsCache() {
        state = 0;
        currentAccount = "";
    }

    public static synchronized ContactCardsCache getInstance() {
        if (instance == null) {
            instance = new ContactCardsCache();
        }
        return instance;
    }

    /**
     * Returns at once while state is above 0, so the cache is built once per init/reset cycle.
     * Because this method holds the monitor, the load thread started by loadCards cannot fill the
     * maps or set state to 2 until this method has set state to 1 and returned.
     */
    public synchronized void init(Context ctx) {
        if (state > 0)
            return ;        // just init once

        String curAccount = LoginModel.getAccountInfo(ctx).getAccountId();
        if (state == 0 || !currentAccount.equalsIgnoreCase(curAccount)) {
            cardsById.clear();
            cardsByServerId.clear();

            // Stores the application context instead of the caller's, so the long-lived singleton
            // does not keep the passed context alive.
            context = ctx.getApplicationContext();

            currentAccount = curAccount;
            model = new ContactCardsModel(context);

            // Returns immediately; the cards arrive later on a separate thread, and an initData
            // CardChangeEvent announces them.
            loadCards();
        }
        // Exceptions from onCardEvent are caught and logged inside the consumer, so a bad event is
        // not passed on as an error, which in RxJava would end the subscription.
        subscription = RxBus.getInstance().ofType(CardEvent.class).subscribe(new Consumer<CardEvent>() {
            @Override
            public void accept(CardEvent e) throws Exception {
                try {
                    onCardEvent(e);
                } catch (Throwable ext) {
                    ext.printStackTrace();
                    Logger.error("ContactCardsCache", "process card update error");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                Logger.error("ContactCardsCache", "process rxbus error");
            }
        });

        // Set after the load thread has started but before it can take the monitor, so the final
        // value ends up as 2 once loading succeeds.
        state = 1;

    }

    /**
     * Only updates the model; the cached card changes when the matching CardEvent comes back
     * through onCardEvent.
     */
    public void setCardState(CardInfo card, int state) {
        model.changeCardState(card, state);
    }

    public void setCardStateWithValue(CardInfo card, int state, int value) {
        model.updateCardValue(card, state, value);
    }
    
    /**
     * Not synchronized as a whole: only the map changes are locked, and most posts happen outside
     * the lock. Oper 0 adds, 1 refreshes and 2 deletes. An id of -1 with JSON text means a batch
     * whose entries look like {"cardid":"12"}.
     */
    public void onCardEvent(CardEvent event) {

        Logger.error("ContactCardsCache", "onECardEvent");
        if (event == null) return;

        // Enabled events change no map; for a card the model still has, they post a type-1 "self"
        // CardChangeEvent, with the extra true flag only when the text is "self", compared
        // case-insensitively.
        if (event.isEnabled()) {
            Logger.debug("ContactCardsCache", "self card just inform ui, no need update");
            if (state > 0) {
                CardInfo card = model.getCard(event.getId());
                if (card != null) {
                    if (!TextUtils.isEmpty(event.getText()) && "self".equalsIgnoreCase(event.getText())) {
                        RxBus.getInstance().post(new CardChangeEvent(card.getLocalId(), 1, "self", true));
                    } else {
                        RxBus.getInstance().post(new CardChangeEvent(card.getLocalId(), 1, "self"));
                    }
                }
            }

            return ;
        }

        // Events that arrive before init (state 0) are dropped. The card is read from the model,
        // so the cache takes whatever the model holds at this moment.
        if (state > 0) {
            CardInfo card = model.getCard(event.getId());
            // A missing card is only logged; the batch add and delete paths do not use it, and the
            // other paths check it for null.
            if (card == null) {
                Logger.error("ContactCardsCache", "card has been removed.");
            }

            switch (event.getOper()) {
                case 0:

                    // Batch add: for text [{"cardid":"12"},{"cardid":"15"}] both ids are looked up
                    // in the model, each one found is cached, and ADD is posted for it. A parse
                    // error stops the loop but keeps the entries already added.
                    if (event.getId()==-1 && !TextUtils.isEmpty(event.getText())) {
                        synchronized(this){
                            try {
                                JSONArray array = new JSONArray(event.getText());
                                for (int i = 0; i < array.length(); i++) {
                                    Long cardid = Long.parseLong(((JSONObject)array.get(i)).getString("cardid"));

                                    CardInfo newCard = model.getCard(cardid);
                                    if (newCard != null) {
                                        // put replaces an entry with the same local id, so adding
                                        // a card that is already cached acts as a refresh.
                                        cardsById.put(newCard.getLocalId(), newCard);
                                        if (newCard.getServerId()!=null)
                                            cardsByServerId.put(newCard.getServerId(), newCard);

                                        // Posted while still holding the monitor, unlike the
                                        // single-card path below.
                                        RxBus.getInstance().post(new CardChangeEvent(cardid, 0, "ADD"));
                                    }
                                }
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    } else if (card != null) {

                        // Single add, done only when the model returned the card.
                        synchronized(this){
                            cardsById.put(card.getLocalId(), card);
                            if (card.getServerId()!=null)
                                cardsByServerId.put(card.getServerId(), card);
                        }
                        RxBus.getInstance().post(new CardChangeEvent(card.getLocalId(), 0, "ADD"));
                    }

                    break;
                case 1:
                    // Refresh: the entry is replaced by the instance just read from the model, so
                    // holders of the old object no longer see it in the cache.
                    synchronized(this){
                        if (card != null) {
                            cardsById.put(card.getLocalId(), card);
                            if (card.getServerId()!=null)
                                cardsByServerId.put(card.getServerId(), card);
                        }
                    }

                    // UPDATE is posted only for cards whose isFavorite is false; getSelfCard
                    // treats favorite cards as the self card.
                    if (card!=null && !card.isFavorite())
                        RxBus.getInstance().post(new CardChangeEvent(card.getLocalId(), 1, "UPDATE"));
                    break;
                case 2:
                    // Batch delete: text uses the same {"cardid":...} form as batch add, and
                    // DELETE is posted only for ids that were actually cached.
                    if (event.getId()==-1 && !TextUtils.isEmpty(event.getText())) {
                        synchronized (this) {
                            try {
                                JSONArray array = new JSONArray(event.getText());
                                for (int i = 0; i < array.length(); i++) {
                                    Long delCardId = Long.parseLong(((JSONObject) array.get(i)).getString("cardid"));
                                    // Removing by local id first yields the card, whose server id
                                    // is then used to clear the second map.
                                    CardInfo delCard = cardsById.remove(delCardId);
                                    if (delCard!=null && delCard.getServerId()!=null)
                                        cardsByServerId.remove(delCard.getServerId());

                                    if (delCard!=null)
                                        RxBus.getInstance().post(new CardChangeEvent(delCardId, 2, "DELETE"));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        // Single delete; unlike the batch path, DELETE is posted even when the id
                        // was not cached.
                        synchronized(this){
                            CardInfo delCard = cardsById.remove(event.getId());
                            if (delCard!=null && delCard.getServerId()!=null)
                                cardsByServerId.remove(delCard.getServerId());
                        }

                        RxBus.getInstance().post(new CardChangeEvent(event.getId(), 2, "DELETE"));
                    }

                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Does nothing before init; otherwise it passes the server id to the model's uuid-based
     * setter.
     */
    public void setServerCardMode(String serverId, int mode) {
        if (model == null) return;
        model.setCardStateByUuid(serverId, mode);
    }

    /**
     * Does nothing before init; otherwise it updates the card state in the model by server id,
     * leaving the cache to follow the resulting events.
     */
    public void setServerCardState(String serverId, int state) {
        if (model == null) return;
        model.setCardStateByServerId(serverId, state);
    }

    /**
     * The counter is incremented first so a load thread still running discards its list. The maps
     * are always cleared, but state, account and subscription are reset only while a live
     * subscription exists; after that, init can load again.
     */
    public synchronized void reset() {
        try {
            counter.incrementAndGet();
            cardsById.clear();
            cardsByServerId.clear();

            if (subscription != null && !subscription.isDisposed()) {

                state = 0;
                currentAccount = "";
                subscription.dispose();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Counts cards keyed by local id, which also includes cards without a server id.
     */
    public synchronized int getCount() {
        return cardsById.size();
    }

    /**
     * Scans all values comparing getLocalId and returns the last match, or null when none matches.
     */
    public synchronized CardInfo getCardById(long id) {
        CardInfo cardInfo = null;
        for (CardInfo c : cardsById.values()) {
            if (id == c.getLocalId()) {
                cardInfo = c;
            }
        }
        return cardInfo;
    }

    /**
     * Returns null for an empty job. Otherwise it keeps cards with uploadTime strictly after time
     * and the exact, case-sensitive job, then sorts the private result list outside the lock.
     */
    public List<CardInfo> getCardsSince(Long time,String job) {
        if(TextUtils.isEmpty(job))
            return  null;
        List<CardInfo> cards = new ArrayList<>();
        synchronized (this) {
            // Copies the values so the filter loop iterates a snapshot.
            List<CardInfo> allCards = new ArrayList<>(cardsById.values());
            for (CardInfo c : allCards) {
                if (c.getUploadTime() > time && !TextUtils.isEmpty(c.getJob()) && job.equals(c.getJob())) {
                    cards.add(c);
                }
            }
        }

        // Descending order: a card with sortTime 300 comes before one with 100.
        Collections.sort(cards, new Comparator<CardInfo>() {
            @Override
            public int compare(CardInfo o1, CardInfo o2) {
                return Long.compare(o2.getSortTime(), o1.getSortTime());
            }
        });

        return cards;
    }

    /**
     * Returns null for an empty argument. Names are matched first, then phones, both exactly and
     * ignoring case, so a card whose name and phone both equal the argument appears twice, once
     * from each loop.
     */
    public List<CardInfo> getCardsByName(String Name) {
        if (TextUtils.isEmpty(Name))
            return null;

        List<CardInfo> cards = new ArrayList<>();
        synchronized (this) {
            for (CardInfo c : cardsById.values()) {
                if (c == null)
                    continue;

                if (Name.equalsIgnoreCase(c.getName())) {
                    cards.add(c);
                }
            }
            for (CardInfo c : cardsById.values()) {
                if (c == null)
                    continue;

                if (Name.equalsIgnoreCase(c.getPhone())) {
                    cards.add(c);
                }
            }
        }
        return cards;
    }

    /**
     * Returns null if either argument is empty. A card qualifies when the trimmed phone equals its
     * trimmed name, phone or website, and it is then added once for every website containing fax,
     * ignoring case; with websites ShopOne and myshop and fax "shop" it is added twice.
     */
    public List<CardInfo> findCardsByTag(String fax, String phone) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(fax))
            return null;

        List<CardInfo> cards = new ArrayList<>();
        synchronized (this) {
            List<CardInfo> _cards = new ArrayList<CardInfo>(cardsById.values());
            for (CardInfo c : _cards) {
                String _name = TextUtils.isEmpty(c.getName()) ? "" : c.getName().trim();
                String _phone = TextUtils.isEmpty(c.getPhone()) ? "" : c.getPhone().trim();
                String _website = TextUtils.isEmpty(c.getWebsite()) ? "" : c.getWebsite().trim();

                // The same for every card; an empty field compares as "", which never equals the
                // non-empty trimmed phone unless it is all spaces.
                String _phoneWithouPre = phone.trim();

                if (!_phoneWithouPre.equals(_name)
                        && !_phoneWithouPre.equals(_phone) && !_phoneWithouPre.equals(_website))
                    continue;

                boolean contains = false;
                List<String> _webs = c.getAllWebsites();
                if (_webs != null) {
                    for (String w : _webs) {
                        contains = w != null && w.toLowerCase().contains(fax.toLowerCase());
                        if (contains) {
                            cards.add(c);
                        }
                    }
                }
            }
        }

        Collections.sort(cards, new Comparator<CardInfo>() {
            @Override
            public int compare(CardInfo o1, CardInfo o2) {
                return Long.compare(o2.getSortTime(), o1.getSortTime());
            }
        });

        return cards;
    }

    /**
     * Returns null if either argument is empty. When originInfoList is given, its entries are
     * resolved through cardsById by local id, so the cached instances are returned and uncached
     * ones are dropped.
     */
    public List<CardInfo> findCardsByTagInList(
            String fax, String phone, List<CardInfo> originInfoList) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(fax))
            return null;

        List<CardInfo> cards = new ArrayList<>();
        synchronized (this) {
            List<CardInfo> _cards = null;
            if (originInfoList == null) {
                _cards = new ArrayList<CardInfo>(cardsById.values());
            } else {
                _cards = new ArrayList<CardInfo>();
                for (CardInfo info : originInfoList) {
                    CardInfo u = cardsById.get(info.getLocalId());
                    if (u != null) {
                        _cards.add(u);
                    }
                }
            }
            for (CardInfo c : _cards) {
                // Exact, untrimmed comparison, unlike the trimmed one in findCardsByTag.
                if (!phone.equals(c.getName())
                        && !phone.equals(c.getPhone()) && !phone.equals(c.getWebsite()))
                    continue;

                if (c.getCompanies() == null)
                    continue;

                // fax must equal one extracted fax value exactly and case-sensitively; break adds
                // the card at most once, whatever the number of companies with that fax.
                for (Company companyInfo : c.getCompanies()) {
                    List<String> listFax = CardItem.extractValues(companyInfo
                            .getFaxes());
                    if (listFax != null && listFax.size() > 0
                            && listFax.contains(fax)) {
                        cards.add(c);
                        break;
                    }
                }
            }
        }

        Collections.sort(cards, new Comparator<CardInfo>() {
            @Override
            public int compare(CardInfo o1, CardInfo o2) {
                return Long.compare(o2.getSortTime(), o1.getSortTime());
            }
        });

        return cards;
    }

    /**
     * Returns null for null or empty tags or an empty phone. phone must occur, ignoring case,
     * inside one of the card's faxes, and every tag must occur in some name, though different tags
     * may match different names.
     */
    public List<CardInfo> findCardsMatchingPhoneAndTags(List<String> tags, String phone) {
        if (tags == null || tags.size() == 0 || TextUtils.isEmpty(phone))
            return null;

        List<CardInfo> cards = new ArrayList<>();
        synchronized (this) {
            List<CardInfo> _cards = new ArrayList<CardInfo>(cardsById.values());
            // With tags ["li","wei"] and names ["Li Ming","Wei"], "li" matches the first name and
            // "wei" the second, so the card is kept.
            for (CardInfo c : _cards) {
                if (!matchesPhone(c, phone))
                    continue;

                // every tag has to be found in one of the card's names
                boolean matches = true;
                for (String tag : tags) {
                    if (!matchesTag(c, tag)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    cards.add(c);
                }
            }
        }

        Collections.sort(cards, new Comparator<CardInfo>() {
            @Override
            public int compare(CardInfo o1, CardInfo o2) {
                return Long.compare(o2.getSortTime(), o1.getSortTime());
            }
        });

        return cards;
    }

    /**
     * Returns null for an empty phone or empty tags. Here phone must equal name, phone or website
     * exactly, and all tags must occur in one single name. The card is added once for each such
     * name, so two qualifying names add it twice.
     */
    public List<CardInfo> findCardsMatchingTags(List<String> tags, String phone) {
        if (TextUtils.isEmpty(phone) || tags == null || tags.size() == 0)
            return null;

        List<CardInfo> cards = new ArrayList<>();
        synchronized (this) {
            List<CardInfo> _cards = new ArrayList<CardInfo>(cardsById.values());
            for (CardInfo c : _cards) {
                if (!phone.equals(c.getName())
                        && !phone.equals(c.getPhone()) && !phone.equals(c.getWebsite()))
                    continue;

                List<String> names = c.getAllNames();
                if (names != null) {
                    for (String name : names) {
                        boolean matches = true;
                        for (String tag : tags) {
                            if (name == null || !name.toLowerCase()
                                    .contains(tag.toLowerCase())) {
                                matches = false;
                                break;
                            }
                        }
                        if (matches) {
                            cards.add(c);
                        }
                    }
                }
            }
        }

        Collections.sort(cards, new Comparator<CardInfo>() {
            @Override
            public int compare(CardInfo o1, CardInfo o2) {
                return Long.compare(o2.getSortTime(), o1.getSortTime());
            }
        });

        return cards;
    }

    /**
     * Returns a new, empty, modifiable list whatever the arguments are.
     */
    public List<CardInfo> emptyCardList(List<String> tags, String phone, String tag) {
        List<CardInfo> cards = new ArrayList<>();
        return cards;
    }

    /**
     * Returns null for an empty phone or null tags; empty tags are accepted, but then no email can
     * match. originInfoList narrows the search the same way as in findCardsByTagInList.
     */
    public List<CardInfo> findCardsByTagsInList(List<String> tags, String phone, List<CardInfo> originInfoList) {
        if (TextUtils.isEmpty(phone) || tags == null)
            return null;

        List<CardInfo> cards = new ArrayList<>();
        synchronized (this) {
            // 将查询集合缩小
            List<CardInfo> _cards;
            if (originInfoList == null) {
                _cards = new ArrayList<CardInfo>(cardsById.values());
            } else {
                _cards = new ArrayList<CardInfo>();
                for (CardInfo info : originInfoList) {
                    CardInfo u = cardsById.get(info.getLocalId());
                    if (u != null) {
                        _cards.add(u);
                    }
                }
            }

            for (CardInfo c : _cards) {
                if (!phone.equals(c.getName())
                        && !phone.equals(c.getPhone()) && !phone.equals(c.getWebsite()))
                    continue;

                if (c.getCompanies() == null)
                    continue;
                boolean isFound = false;
                for (Company companyInfo : c.getCompanies()) {
                    List<String> emails = CardItem.extractValues(companyInfo.getEmails());
                    // An email counts only when tags holds it exactly, case included; isFound ends
                    // the company loop too, so each card is added once.
                    for (String s : emails) {
                        if (tags.contains(s)) {
                            cards.add(c);
                            isFound = true;
                            break;
                        }
                    }
                    if (isFound)
                        break;
                }
            }
        }

        Collections.sort(cards, new Comparator<CardInfo>() {
            @Override
            public int compare(CardInfo o1, CardInfo o2) {
                return Long.compare(o2.getSortTime(), o1.getSortTime());
            }
        });

        return cards;
    }

    /**
     * Output follows the map's iteration order, not idList's order. Ids that are not cached are
     * skipped, and duplicate ids yield one entry, because the loop runs over cards rather than
     * ids.
     */
    public synchronized List<CardInfo> getCardsByIds(List<Long> idList) {
        List<CardInfo> cards = new ArrayList<>();
        for (CardInfo c : cardsById.values()) {
            if (idList.contains(Long.valueOf(c.getLocalId()))) {
                cards.add(c);
            }
        }
        return cards;
    }

    /**
     * Returns null for a null list. The order follows serverIds, null entries are skipped, and a
     * server id listed twice returns its card twice.
     */
    public synchronized List<CardInfo> getCardsByServerIds(List<String> serverIds) {
        if (serverIds == null)
            return null;

        List<CardInfo> cards = new ArrayList<>();
        if (cardsByServerId == null)
            return cards;

        for (String s : serverIds) {
            if (s==null)
                continue;

            CardInfo info = cardsByServerId.get(s);
            if (info != null)
                cards.add(info);
        }
        return cards;
    }

    /**
     * String.valueOf turns a null sign into "null", so it matches only cards whose videoUrl is
     * that text. Failed cards get syncTime set to minus their local id, 42 becoming -42, and the
     * change is made on the cached instances themselves.
     */
    public synchronized List<CardInfo> restoreFailedCards(String sign) {
        List<CardInfo> cards = new ArrayList<>();
        for (CardInfo c : cardsById.values()) {
            if (String.valueOf(sign).equals(c.getVideoUrl()) && "fail".equals(c.getStatus())) {
                    Logger.debug("ContactCardsCache", "=== card.getServerId()= "+c.getServerId());
                    c.setSyncTime(-c.getLocalId());
                    cards.add(c);
            }
        }
        return cards;
    }

    /**
     * An id of 0 selects every card; otherwise note must equal the id in decimal, so 7 needs note
     * "7". Cards not in "fail" status get syncTime equal to their local id.
     */
    public synchronized List<CardInfo> restoreCardsByGroup(long id) {
        List<CardInfo> cards = new ArrayList<>();
        for (CardInfo c : cardsById.values()) {
            if (!String.valueOf(id).equals(c.getNote()) && id!=0)
                continue;

            if (!"fail".equals(c.getStatus())) {
                c.setSyncTime(c.getLocalId());
                cards.add(c);
            }
        }
        return cards;
    }

    /**
     * Mirror of restoreCardsByGroup: same selection by group, but only "fail" cards are taken, and
     * they get syncTime set to minus their local id.
     */
    public synchronized List<CardInfo> suspendCardsByGroup(long id) {
        List<CardInfo> cards = new ArrayList<>();
        for (CardInfo c : cardsById.values()) {
            if (!String.valueOf(id).equals(c.getNote()) && id!=0)
                continue;

            if ("fail".equals(c.getStatus())) {
                c.setSyncTime(-c.getLocalId());
                cards.add(c);
            }
        }
        return cards;
    }

    /**
     * Like restoreFailedCards, but it takes cards that are not in "fail" status and sets syncTime
     * to the positive local id.
     */
    public synchronized List<CardInfo> restoreCardsByServerId(String sign) {
        List<CardInfo> cards = new ArrayList<>();
        for (CardInfo c : cardsById.values()) {
            if (String.valueOf(sign).equals(c.getVideoUrl()) && !"fail".equals(c.getStatus())) {
                Logger.debug("ContactCardsCache", "=== card.getServerId()= " + c.getServerId());
                c.setSyncTime(c.getLocalId());
                cards.add(c);
            }
        }
        return cards;
    }

    /**
     * The cards filed under the identity card with this server id (kept in videoUrl), failed ones
     * left out; unlike restoreCardsByServerId it leaves syncTime alone.
     */
    public synchronized List<CardInfo> getContactCards(String identityServerId) {
        List<CardInfo> cards = new ArrayList<>();
        for (CardInfo c : cardsById.values()) {
            if (String.valueOf(identityServerId).equals(c.getVideoUrl()) && !"fail".equals(c.getStatus())) {
                cards.add(c);
            }
        }
        return cards;
    }

    /**
     * A snapshot of the keys; cards without a server id are not in it.
     */
    public synchronized List<String> getAllServerIds() {
        return new ArrayList<String>(cardsByServerId.keySet());
    }

    /**
     * A new list, so callers may change it, but the CardInfo objects are the cached ones.
     */
    public synchronized List<CardInfo> getAllCards() {
        List<CardInfo> cards = new ArrayList<>();
        for (CardInfo c : cardsById.values()) {
            cards.add(c);
        }
        return cards;
    }

    /**
     * Scans cardsById rather than looking the id up in cardsByServerId. Returns null for an empty
     * id, or the first match in map iteration order.
     */
    public synchronized CardInfo getCardByServerId(String cardId) {
        CardInfo cardInfo = null;
        for (CardInfo c : cardsById.values()) {
            if (!TextUtils.isEmpty(cardId) && cardId.equals(c.getServerId())) {
                cardInfo = c;
                break;
            }
        }
        return cardInfo;
    }

    /**
     * Needs an exact element match of topic in getAllEmails; substrings do not count.
     */
    public synchronized List<CardInfo> findCardsContaining(String topic) {
        List<CardInfo> cards = new ArrayList<>();
        for (CardInfo c : cardsById.values()) {
            List<String> topics = c.getAllEmails();
            if (topics.contains(topic)) {
                cards.add(c);
            }
        }
        return cards;
    }

    /**
     * True from init onwards, even while the background load has not yet filled the maps.
     */
    public synchronized boolean isLoaded() {
        return state > 0;
    }

    /**
     * Selects by isShared, not by isFavorite.
     */
    public synchronized List<CardInfo> getFavoriteCards() {
        List<CardInfo> myCards = new ArrayList<>();
        for (CardInfo c : cardsById.values()) {
            if (c.isShared()) {
                myCards.add(c);
            }
        }
        return myCards;
    }

    /**
     * Only tells the model; the cached entry stays until a delete event reaches onCardEvent or
     * reset clears the maps.
     */
    public void removeCard(String localId) {
        model.removeCardByUuid(localId);
    }

    /**
     * Collects every cached card whose isEdited flag is set, in the map's iteration order.
     */
    public synchronized List<CardInfo> getSelectedCards() {
        List<CardInfo> selectedCards = new ArrayList<>();
        for (CardInfo c : cardsById.values()) {
            if (c.isEdited()) {
                selectedCards.add(c);
            }
        }
        return selectedCards;
    }

    /**
     * Pairs a card with its search score so searchCards can sort before unwrapping.
     */
    public static class ScoredCard {
        public CardInfo card;
        public int score;

        public ScoredCard(CardInfo c, int s) {
            card = c;
            score = s;
        }
    }

    /**
     * False for a null or empty list; null elements are skipped, and a null value matches nothing.
     */
    private boolean listContainsIgnoreCase(List<String> list, String value) {
        if (list == null || list.size() == 0)
            return false;

        for (String s : list) {
            if (s!=null && s.equalsIgnoreCase(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tiered match, for example with filter "anna" (4 characters): equal to name or phone scores
     * 400, to a fax 360, to an email 320. Otherwise word scoring from scoreCard applies, and cards
     * scoring 0 are left out. filterText must not be null.
     */
    public synchronized List<CardInfo> searchCards(String filterText) {
        List<ScoredCard> filteredWithScores = new ArrayList<>();
        if (cardsById == null)
            return null;

        for (CardInfo c : cardsById.values()) {
            if (c != null) {

                // An anonymous ArrayList subclass builds the two-element list; null names or
                // phones simply never match.
                if (listContainsIgnoreCase(new ArrayList<String>(){{
                    add(c.getName());
                    add(c.getPhone());
                }}, filterText)) {
                    filteredWithScores.add(new ScoredCard(c, filterText.length() * 100));
                    continue;
                }

                if (listContainsIgnoreCase(c.getAllFaxes(), filterText)) {
                    filteredWithScores.add(new ScoredCard(c, filterText.length() * 90));
                    continue;
                }

                if (listContainsIgnoreCase(c.getAllEmails(), filterText)) {
                    filteredWithScores.add(new ScoredCard(c, filterText.length() * 80));
                    continue;
                }

                // The same word list for every card, recomputed on each pass.
                List<String> words = PinyinUitls.getWords(filterText);
                int score = scoreCard(c, words);
                if (score > 0) {
                    filteredWithScores.add(new ScoredCard(c, score));
                }
            }
        }

        // Higher score first, and for equal scores the newer sortTime first.
        Collections.sort(filteredWithScores, new Comparator<ScoredCard>() {

            @Override
            public int compare(ScoredCard o1, ScoredCard o2) {
                long diff = o2.score - o1.score;
                if (diff == 0) {
                    diff = o2.card.getSortTime() - o1.card.getSortTime();
                }
                return (int)diff;
            }

        });

        List<CardInfo> filtered = new ArrayList<>();
        for (ScoredCard sc : filteredWithScores) {
            filtered.add(sc.card);
        }
        return filtered;
    }

    /**
     * The word list is copied because scoreWhenMatches removes matched words. Name/phone words
     * earn 10 each, then remaining words 9 for faxes and 8 for emails. With ["zhang","san"], zhang
     * in the name and san in an email give 18, but if san matched nothing the card scores 0.
     */
    private int scoreCard(CardInfo c, List<String> words1) {
        int score = 0;
        List<String> words = new ArrayList<>(words1);
        score += scoreWhenMatches(words, new ArrayList<String>(){{
            add(c.getName());
            add(c.getPhone());
        }}, 10);

        if (words.size() > 0) {
            score += scoreWhenMatches(words, c.getAllFaxes(), 9);
        }

        if (words.size() > 0) {
            score += scoreWhenMatches(words, c.getAllEmails(), 8);
        }

        return words.size() > 0 ? 0 : score;
    }

    /**
     * Returns the first card with isFavorite set, in map iteration order, or null.
     */
    public synchronized CardInfo getSelfCard() {
        if (cardsById != null) {
            for (CardInfo c : cardsById.values()) {
                if (c != null) {
                    if (c.isFavorite()) {
                        return c;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Collects cards whose status is exactly "fail".
     */
    public synchronized ArrayList<CardInfo> getFailedCards() {
        ArrayList<CardInfo> failedCards = new ArrayList<>();
        for (CardInfo c : cardsById.values()) {
            if ("fail".equals(c.getStatus())) {
                failedCards.add(c);
            }
        }

        return failedCards;
    }

    /**
     * Each value is split into words with PinyinUitls after lowercasing, and a search word counts
     * once however many values contain it. The loop stops once all words matched, and the matched
     * words are removed from the caller's list. The result is matches × score1, for example 2 × 9
     * = 18.
     */
    private int scoreWhenMatches(List<String> matchingWords, List<String> values, int score1) {
        List<String> matched = new ArrayList<>();
        if (values != null && values.size() > 0) {
            mainloop:
            for (String value : values) {
                if (TextUtils.isEmpty(value))
                    continue;
                
                List<String> valueWords = PinyinUitls.getWords(value.toLowerCase());
                for (String w : matchingWords) {
                    if (!matched.contains(w) && valueWords.contains(w.toLowerCase())) {
                        matched.add(w);
                        if (matched.size() == matchingWords.size()) {
                            break mainloop;
                        }
                    }
                }
            }
        }

        if (matched.size() > 0) {
            matchingWords.removeAll(matched);
        }

        return matched.size() * score1;
    }

    /**
     * True when remoteTag occurs, ignoring case, inside any non-null name of the card; null
     * arguments give false.
     */
    private boolean matchesTag(CardInfo c, String remoteTag) {

        if (c!=null && remoteTag!=null)
        {
            List<String> tags = c.getAllNames();
            if (tags != null) {
                for (String s : tags) {
                    if (s != null && s.toLowerCase().contains(remoteTag.toLowerCase())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * True when phone occurs, ignoring case, inside any of the card's faxes; the phone is matched
     * against faxes, not the phone field.
     */
    private boolean matchesPhone(CardInfo c, String phone) {
        if (c != null && phone != null) {
            List<String> faxes = c.getAllFaxes();
            if (faxes != null) {
                for (String s : faxes) {
                    if (s != null && s.toLowerCase().contains(phone.toLowerCase())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Adds each non-empty name and phone separately, so one card can give two entries, and
     * duplicates across cards are kept.
     */
    public synchronized List<String> getAllNames() {
        List<String> names = new ArrayList<>();
        if (cardsById == null)
            return names;

        for (CardInfo c : cardsById.values()) {
            if (c != null) {
                if (!TextUtils.isEmpty(c.getName())) {
                    names.add(c.getName());
                }
                if (!TextUtils.isEmpty(c.getPhone())) {
                    names.add(c.getPhone());
                }
            }
        }

        return names;
    }

    /**
     * The generation is read on the calling thread before the load starts, so a reset made at any
     * point after this call makes the thread discard its list.
     */
    private void loadCards() {
        final int generation = counter.get();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The model is queried outside the monitor, so queries on the cache are not
                // blocked while the cards load.
                final List<CardInfo> cards = model.listAllCards(false); // the contact cards (self=0), failed ones too
                if (cards != null) {
                    synchronized(ContactCardsCache.this) {
                        // Returning here exits run, so a discarded load posts no initData event.
                        if (generation != counter.get()) return;
                        for (CardInfo c : cards) {
                            cardsById.put(c.getLocalId(), c);
                            if (c.getServerId()!=null)
                                cardsByServerId.put(c.getServerId(), c);
                        }
                        // state becomes 2 only when the model returned a list; a null list leaves
                        // it at 1, but initData is still posted.
                        state = 2;
                    }
                }

                RxBus.getInstance().post(new CardChangeEvent(100L, "initData"));
            }
        });

        // MAX_PRIORITY / 2 is 5, the same value as Thread.NORM_PRIORITY.
        thread.setPriority(Thread.MAX_PRIORITY / 2);
        thread.start();
    }

}
