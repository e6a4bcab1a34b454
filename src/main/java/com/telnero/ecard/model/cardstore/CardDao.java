/*
 * Stores and loads business cards in two tables: card holds one row per card, and field holds its
 * multi-valued items keyed by card_id, company_id, type and idx. Reads select card rows and turn
 * them into CardInfo objects with cardsFromCursor. attachFields then hangs the field rows on them,
 * and linkBackCards folds each card that names a front card onto that card and drops it from the
 * result. Writes use toContentValues for the card row and insertCardDetails for the field rows,
 * and a linked card is kept as its own row whose front_id holds its owner's local id. Multi-row
 * writes run in a transaction, several also holding EcardDatabaseHelper.lock; state 3 marks a card
 * deleted and several queries keep only rows below it.
 */
package com.telnero.ecard.model.cardstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.ProviderHelper;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.message.netservice.oracloud.bean.response.GetRelationMapResponeBean;
import com.telnero.ecard.model.provider.EcardDatabaseHelper;
import com.telnero.ecard.model.provider.DatabaseWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every method reaches the database through openProvider from ProviderHelper. Each cursor it opens
 * is closed in a finally block, including when the query throws.
 */
public class CardDao extends ProviderHelper {

    public CardDao(Context context, String schema) {
        super(context, schema);
    }

    /**
     * Loads one card with its fields and its linked card. Returns null when no row matches or
     * either query throws. Because linkBackCards removes every card with a nonzero front_id,
     * asking for a back card's own id also yields null.
     */
    public CardInfo getCard(long localId) {
        Cursor cursor = null;
        DatabaseWrapper db = openProvider();
        HashMap<Long, CardInfo> cards;
        try {
            // Binding localId twice matches the card itself and any card whose front_id names it,
            // so a front card comes back with its back card in one query.
            cursor = db.rawQuery(" select * from card t  where t.card_id =? or t.front_id=? order by card_id",
                    new String[]{String.valueOf(localId), String.valueOf(localId)});
            cards = cardsFromCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("ECardDao", e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // An empty map means no row matched; returning here also keeps items.get(0) below from
        // running on an empty list.
        if (cards == null || cards.size() == 0) {
            return null;
        }
        List<CardInfo> items = new ArrayList<CardInfo>();
        items.addAll(cards.values());
        // Joins the local ids into an IN list; for example, cards 12 and 15 give "12,15".
        String ids = items.get(0).getLocalId() + "";
        for (int i = 1; i < items.size(); i++) {
            ids += "," + items.get(i).getLocalId();
        }
        // Ordering by card_id, company_id and idx lets attachFields append companies and their
        // items in stored order.
        String sql = " select * from field t  where t.card_id in (" + ids + ") order by card_id,company_id,idx";

        try {
            cursor = db.rawQuery(sql, null);
            attachFields(cards, cursor);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("ECardDao", e.getMessage());
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Linking runs after the fields are attached, so the back card already carries its own
        // fields when it is moved under the front card.
        linkBackCards(cards);
        // At most one card can remain here: the row whose card_id equals localId, and only if its
        // own front_id is zero.
        return cards != null && cards.size() > 0 ? (CardInfo) cards.values().toArray()[0] : null;
    }

    /**
     * Returns the card's exchange city when city is true, otherwise its exchange address. The
     * values are cached on the CardInfo, the city in its wechat slot and the address in its qq
     * slot. Example: city false with an empty qq reads the row, stores exchange_city into wechat
     * and exchange_address into qq, and returns the address. With no matching row it returns the
     * empty or null value it started with.
     */
    public String getExchangeLocation(CardInfo buddy, boolean city) {
        String location;
        if (city) {
            location = buddy.getWechat();
        } else {
            location = buddy.getQq();
        }
        // Only an empty cached value triggers the database read; a non-empty one is returned
        // without touching the database.
        if (TextUtils.isEmpty(location)) {
            DatabaseWrapper db = openProvider();
            String[] columns = {"exchange_city", "exchange_address"};
            String[] whereArgs = new String[]{"" + buddy.getId()};
            Cursor cursor = null;
            try {
                // The row is matched on getId(), the same key updateExchangeLocation writes with,
                // not on getLocalId().
                cursor = db.query("card", columns, "card_id=?", whereArgs, null, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    location = cursor.getString(cursor.getColumnIndex("exchange_city"));
                    String address = cursor.getString(cursor.getColumnIndex("exchange_address"));
                    // Both slots are refreshed from the row, whichever one was asked for, so a
                    // later call for the other value is served from the CardInfo.
                    buddy.setWechat(location);
                    buddy.setQq(address);
                    if (!city) {
                        location = address;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return location;
    }

    /**
     * Delegates to queryCards with isSelf set, so the row filter is state above 0.
     */
    public List<CardInfo> listSelfCards(boolean fillFields) {
        return queryCards(fillFields, true, false);
    }

    /**
     * Delegates to queryCards without isSelf or matchDisabled. The filter is state below 3, and
     * when fillFields is true it also drops rows whose handle_state is 'fail'.
     */
    public List<CardInfo> listActiveCards(boolean fillFields) {
        return queryCards(fillFields, false, false);
    }

    /**
     * Lists rows with self = 1 whose state is not 3, each with its fields attached and its back
     * card folded into the front card. Returns null when either query throws and an empty list
     * when no card matches.
     */
    public List<CardInfo> listOwnCards(boolean fillFields) {
        Cursor cursor = null;

        DatabaseWrapper db = openProvider();
        String where = " where t.self =? and t.state!=3";
        String orderBy = " order by card_id";
        HashMap<Long, CardInfo> cs;
        try {
            cursor = db.rawQuery(" select * from card t " + where + orderBy, new String[]{1 + ""});
            cs = cardsFromCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("ECardDao", e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (cs == null) {
            return null;
        } else if (cs.size() == 0) {
            return new ArrayList<CardInfo>();
        }
        String ids = null;
        if (fillFields) {
            List<CardInfo> items = new ArrayList<CardInfo>();
            items.addAll(cs.values());
            ids = items.get(0).getLocalId() + "";
            for (int i = 1; i < items.size(); i++) {
                ids += "," + items.get(i).getLocalId();
            }
        }
        // With fillFields false, every field row in the table is read. attachFields skips rows
        // whose card_id is not in the map, so the listed cards still end up with their fields.
        String sql = fillFields
                ? " select * from field t  where t.card_id in (" + ids + ") order by card_id,company_id,idx"
                : " select * from field t  order by card_id,company_id,idx";
        try {
            cursor = db.rawQuery(sql, null);
            attachFields(cs, cursor);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("ECardDao", e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        linkBackCards(cs);
        return new ArrayList<CardInfo>(cs.values());
    }

    /**
     * Shared loader behind listSelfCards and listActiveCards. isSelf takes precedence over
     * matchDisabled, and matchDisabled selects only rows whose handle_state is 'fail'. Like
     * listOwnCards, it returns null on a query error, an empty list when nothing matches, and
     * otherwise front cards with their back cards linked.
     */
    public List<CardInfo> queryCards(boolean fillFields, boolean isSelf, boolean matchDisabled) {
        Cursor cursor = null;

        DatabaseWrapper db = openProvider();
        String where;
        if (isSelf) {
            where = " where t.self =? and t.state > 0";
        } else if (matchDisabled) {
            where = " where t.self =? and t.handle_state='fail'";
        } else {
            if (fillFields) {
                where = " where t.self =? and t.state<3 and t.handle_state!='fail'";
            } else {
                where = " where t.self =? and t.state<3";
            }
        }

        String orderBy = " order by card_id";

        HashMap<Long, CardInfo> cs;
        try {
            cursor = db.rawQuery(" select * from card t " + where + orderBy, new String[]{fillFields ? "1" : "0"});
            cs = cardsFromCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("ECardDao", e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A null map only comes from a null cursor and is passed on as null; no rows gives an
        // empty list instead.
        if (cs == null) {
            return null;
        } else if (cs.size() == 0) {
            return new ArrayList<CardInfo>();
        }
        String ids = null;
        if (fillFields) {
            List<CardInfo> items = new ArrayList<CardInfo>();
            items.addAll(cs.values());
            ids = items.get(0).getLocalId() + "";
            for (int i = 1; i < items.size(); i++) {
                ids += "," + items.get(i).getLocalId();
            }
        }
        // Both branches read field rows in card, company and index order, so attachFields rebuilds
        // companies and item lists in their saved order.
        String sql = fillFields
                ? " select * from field t  where t.card_id in (" + ids + ") order by card_id,company_id,idx"
                : " select * from field t  order by card_id,company_id,idx";
        try {
            cursor = db.rawQuery(sql, null);
            attachFields(cs, cursor);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("ECardDao", e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        linkBackCards(cs);
        return new ArrayList<CardInfo>(cs.values());
    }

    /**
     * Writes only the vip column, taken from isShared, without a transaction; a null card writes
     * nothing.
     */
    public void setVipFlag(CardInfo buddy) {
        if (buddy != null) {
            DatabaseWrapper db = openProvider();
            ContentValues values = new ContentValues();
            values.put("vip", buddy.isShared() ? 1 : 0);
            db.update("card", values, "card_id=?",
                    new String[]{String.valueOf(buddy.getLocalId())});
        }

    }

    /**
     * All updates share one transaction, so either every card's vip flag changes or, if an update
     * throws, none does; the exception is printed and swallowed. A null list commits an empty
     * transaction.
     */
    public void setVipFlags(List<CardInfo> buddies, boolean isVip) {
        DatabaseWrapper db = openProvider();
        db.beginTransaction();
        try {
            if (buddies != null) {
                for (CardInfo buddy : buddies) {
                    ContentValues values = new ContentValues();
                    values.put("vip", isVip ? 1 : 0);
                    db.update("card", values, "card_id=?",
                            new String[]{String.valueOf(buddy.getLocalId())});

                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * A null card still commits the transaction with no row changed. toContentValues writes
     * new_flag from getVersion, so a later saveCard with an older CardInfo puts its value back.
     */
    public void clearNewFlag(CardInfo buddy) {
        DatabaseWrapper db = openProvider();
        db.beginTransaction();
        try {
            if (buddy != null) {
                ContentValues values = new ContentValues();
                values.put("new_flag", 0);
                db.update("card", values, "card_id=?",
                        new String[]{String.valueOf(buddy.getLocalId())});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Same shape as clearNewFlag, but stores the given value instead of 0.
     */
    public void setNewFlag(CardInfo buddy, int newFlag) {
        DatabaseWrapper db = openProvider();
        db.beginTransaction();
        try {
            if (buddy != null) {
                ContentValues values = new ContentValues();
                values.put("new_flag", newFlag);
                db.update("card", values, "card_id=?",
                        new String[]{String.valueOf(buddy.getLocalId())});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }
    /**
     * toContentValues writes update_flag from getSortOrder, so the CardInfo should carry the same
     * value if a later saveCard is to keep this flag.
     */
    public void setUpdateFlag(CardInfo buddy, int updateFlag) {
        DatabaseWrapper db = openProvider();
        db.beginTransaction();
        try {
            if (buddy != null) {
                ContentValues values = new ContentValues();
                values.put("update_flag", updateFlag);
                db.update("card", values, "card_id=?",
                        new String[]{String.valueOf(buddy.getLocalId())});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    public void clearUpdateFlag(CardInfo buddy) {
        DatabaseWrapper db = openProvider();
        db.beginTransaction();
        try {
            if (buddy != null) {
                ContentValues values = new ContentValues();
                values.put("update_flag", 0);
                db.update("card", values, "card_id=?",
                        new String[]{String.valueOf(buddy.getLocalId())});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Updates every card row with this exchid. An empty exchid skips setTransactionSuccessful, so
     * the transaction ends with nothing written.
     */
    public void setPageUpdateStatus(String exchid, int status) {
        DatabaseWrapper db = openProvider();
        db.beginTransaction();
        try {
            if (!TextUtils.isEmpty(exchid)) {
                ContentValues values = new ContentValues();
                values.put("page_update_status", status);
                db.update("card", values, "exchid=?",
                        new String[]{exchid});
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Keyed by server_id rather than card_id. No other method in this class writes
     * record_update_status.
     */
    public void setRecordUpdateStatus(String serverId, int status) {
        DatabaseWrapper db = openProvider();
        db.beginTransaction();
        try {
            if (!TextUtils.isEmpty(serverId)) {
                ContentValues values = new ContentValues();
                values.put("record_update_status", status);
                db.update("card", values, "server_id=?",
                        new String[]{serverId});
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Writes the same uuid to source_uuid of each listed card in one transaction; an update that
     * throws rolls back all of them.
     */
    public void setSourceUuid(List<CardInfo> cards, String uuid) {
        DatabaseWrapper db = openProvider();
        db.beginTransaction();
        try {
            if (cards != null) {
                for (CardInfo buddy : cards) {
                    ContentValues values = new ContentValues();
                    values.put("source_uuid", uuid);
                    db.update("card", values, "card_id=?",
                            new String[]{String.valueOf(buddy.getLocalId())});

                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Sets special_flag by local id without a transaction; toContentValues writes this column from
     * getGender.
     */
    public void setSpecialFlag(long cardId, int handlerState) {
        DatabaseWrapper db = openProvider();
        String where = "card_id=?";
        String[] whereArgs = new String[]{cardId + ""};
        ContentValues values = new ContentValues();
        values.put("special_flag", handlerState);
        db.update("card", values, where, whereArgs);
    }

    /**
     * Deleting sets state 3, the value other queries exclude. Restoring sets state 2 and clears
     * special_flag in the same update. A null card ends the transaction without marking it
     * successful.
     */
    public void setCardState(CardInfo card, boolean deleted) {
        DatabaseWrapper db = openProvider();
        db.beginTransaction();
        try {
            if (card != null) {
                ContentValues values = new ContentValues();
                if (deleted) {
                    values.put("state", 3);
                } else {
                    values.put("special_flag", 0);//清掉特殊标记
                    values.put("state", 2);
                }
                db.update("card", values, "card_id=?",
                        new String[]{String.valueOf(card.getLocalId())});
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns 0 when no row matches or the query throws, whereas getCardIdByServerId reports a
     * miss as -1.
     */
    public long getCardRowId(String serverId) {

        long localId = 0;
        Cursor cursor = null;
        try {
            cursor = openProvider().rawQuery("select card_id from card where server_id=?",
                    new String[]{serverId});
            if (cursor != null && cursor.moveToNext()) {
                localId = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("ECardDao", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return localId;
    }

    /**
     * Soft delete: sets state 3 without a transaction and returns whether any row changed. The
     * card and field rows stay in place.
     */
    public boolean markCardDeleted(CardInfo buddy) {

        ContentValues values = new ContentValues();
        values.put("state", 3);

        return openProvider().update("card", values, "card_id=?",
                new String[]{String.valueOf(buddy.getLocalId())}) > 0;

    }

    /**
     * Soft-deletes each card in one transaction under EcardDatabaseHelper.lock. There is no catch,
     * so an update error rolls the batch back and propagates; otherwise the method returns true.
     */
    public boolean markCardsDeleted(List<CardInfo> cards) {
        DatabaseWrapper db = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            try {
            for (int i = 0; i < cards.size(); i++) {
                CardInfo temp = cards.get(i);
                ContentValues values = new ContentValues();
                values.put("state", 3);
                db.update("card", values, "card_id=?",
                        new String[]{String.valueOf(temp.getLocalId())});
            }

            db.setTransactionSuccessful();
            } finally {
            db.endTransaction();
            }
        }

        return true;
    }

    /**
     * Takes the local id as text. An empty string skips setTransactionSuccessful, so the
     * transaction ends with no change.
     */
    public void markCardDeletedById(String cardId) {
        DatabaseWrapper db = openProvider();
        db.beginTransaction();
        try {
            if (!TextUtils.isEmpty(cardId)) {
                ContentValues values = new ContentValues();
                values.put("state", 3);
                db.update("card", values, "card_id=?",
                        new String[]{cardId});
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Rewrites a stored card and its linked card in one transaction under
     * EcardDatabaseHelper.lock. If any step throws, everything rolls back and the method returns
     * false. updateCardRow throws when no row has the card's local id, so the card must already be
     * stored.
     */
    public boolean saveCard(CardInfo buddy) {

        DatabaseWrapper db = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            // Field rows are deleted before new ones are inserted, so the card never holds old and
            // new rows of the same item side by side.
            try {
                //先删除当前这张卡片的字段信息
                deleteFieldRows(buddy.getLocalId(), db);
                //更新名片本身
                updateCardRow(buddy, db);
                //插入新的字段信息
                insertCardDetails(buddy, db);
                //插入关联卡片
                CardInfo frontCard = buddy.getLinkedCard();
                // Only reached when a stored linked card exists; a null department does not match
                // "custom".
                if (frontCard != null && frontCard.getLocalId() > 0 && "custom".equals(buddy.getDepartment())
                        && frontCard.getName() == null && frontCard.getEmails() == null
                        && frontCard.getCompanies() == null) {
                    // 删除关联卡片的字段,并跳过后续写入
                    deleteFieldRows(frontCard.getLocalId(), db);
                    frontCard = null;
                }
                if (frontCard != null) {
                    if (frontCard.getLocalId() == 0) {
                        // The linked card's createTime becomes its front_id column, tying it to
                        // this card so linkBackCards attaches it on the next read.
                        frontCard.setCreateTime(buddy.getLocalId());
                        // insertCardRow assigns the new local id, and insertCardDetails then uses
                        // that id for the field rows, so the order matters.
                        insertCardRow(frontCard, db);
                        insertCardDetails(frontCard, db);
                    } else {
                        deleteFieldRows(frontCard.getLocalId(), db);
                        updateCardRow(frontCard, db);
                        insertCardDetails(frontCard, db);
                    }
                }

                // Success is marked only after the linked card is written, so a failure there also
                // undoes the card's own update.
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                Logger.error("ECardDao", e.getMessage());
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return false;
        }
    }

    /**
     * Hard-deletes the linked card and then the card, field rows first, in one locked transaction;
     * it returns false and rolls back if a delete throws. The linked card is taken from the
     * object, so a linked card not loaded onto it stays in the table.
     */
    public boolean deleteCardWithFront(CardInfo buddy) {

        DatabaseWrapper db = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            try {
                // 先删除关联卡片
                CardInfo frontCard = buddy.getLinkedCard();
                if (frontCard != null) {
                    deleteFieldRows(frontCard.getLocalId(), db);
                    deleteCardRow(frontCard.getLocalId(), db);
                }
                // 删除本卡片
                deleteFieldRows(buddy.getLocalId(), db);
                deleteCardRow(buddy.getLocalId(), db);
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                Logger.error("ECardDao", e.getMessage());
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            return false;
        }
    }

    /**
     * Hard-deletes each card with its linked card and all their field rows in one locked
     * transaction. Exceptions are not caught: they roll back the whole batch and propagate. Every
     * call that completes returns 0.
     */
    public int deleteCards(List<CardInfo> buddies) {
        DatabaseWrapper db = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            try {
            for (int i = 0; i < buddies.size(); i++) {
                CardInfo temp = buddies.get(i);
                //先删除关联关系卡片
                CardInfo frontCard = temp.getLinkedCard();
                if (frontCard != null) {
                    deleteFieldRows(frontCard.getLocalId(), db);
                    deleteCardRow(frontCard.getLocalId(), db);
                }
                //删除当前卡片的字段信息
                deleteFieldRows(temp.getLocalId(), db);
                //删除当前卡片本身
                deleteCardRow(temp.getLocalId(), db);
            }
            db.setTransactionSuccessful();
            } finally {
            db.endTransaction();
            }
        }
        return 0;
    }

    /**
     * Returns -1 for an empty serverId or no match; otherwise the first matching card_id, read as
     * an int.
     */
    public int getCardIdByServerId(String serverId) {
        int id = -1;
        if (TextUtils.isEmpty(serverId)) {
            return id;
        }
        DatabaseWrapper db = openProvider();
        String[] columns = {"card_id"};
        String whereClause = "server_id=?";
        String[] whereArgs = new String[]{serverId};

        Cursor cursor = null;
        try {
            cursor = db.query("card", columns, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("card_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Same lookup as getCardIdByServerId, keyed by exchid.
     */
    public int getCardIdByExchid(String exchid) {
        int id = -1;
        if (TextUtils.isEmpty(exchid)) {
            return id;
        }
        DatabaseWrapper db = openProvider();
        String[] columns = {"card_id"};
        String whereClause = "exchid=?";
        String[] whereArgs = new String[]{exchid};

        Cursor cursor = null;
        try {
            cursor = db.query("card", columns, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("card_id"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * For every card, writes image_url, background and thumbnail_url from its nickname, ocrAddress
     * and lastName, and sets the linked card's image_url from getLinkedImageUrl. Rows are matched
     * on getId() of each card and of its linked card. It all runs in one locked transaction with
     * no catch, so a failing update rolls back all cards and propagates.
     */
    public void updateImageUrls(List<CardInfo> others) {
        DatabaseWrapper db = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            try {
            for (CardInfo buddy : others) {
                ContentValues values = new ContentValues();
                values.put("image_url", buddy.getNickname());
                values.put("background", buddy.getOcrAddress());
                values.put("thumbnail_url", buddy.getLastName());
                db.update("card", values, "card_id=?",
                        new String[]{buddy.getId() + ""});
                CardInfo frontCard = buddy.getLinkedCard();
                if (frontCard != null) {
                    ContentValues values0 = new ContentValues();
                    values0.put("image_url", buddy.getLinkedImageUrl());
                    db.update("card", values0, "card_id=?",
                            new String[]{frontCard.getId() + ""});

                }
            }
            db.setTransactionSuccessful();
            } finally {
            db.endTransaction();
            }
        }
    }

    /**
     * Resolves the uuid to a local id first, then loads the full card through getCard. No match, a
     * zero id or a query error returns null.
     */
    public CardInfo getCardByUuid(String uuid) {
        Cursor cursor = null;
        long localId = 0;
        try {
            cursor = openProvider().rawQuery("select card_id from card where uuid=?",
                    new String[]{uuid});
            if (cursor != null && cursor.moveToNext()) {
                localId = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("ECardDao", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        if (localId > 0) {
            return getCard(localId);
        }

        return null;
    }

    public void setCertification(CardInfo card) {
        if (card != null) {
            DatabaseWrapper db = openProvider();
            ContentValues values = new ContentValues();
            values.put("certifcation", card.getCardType());
            db.update("card", values, "server_id=?",
                    new String[]{card.getServerId()});
        }
    }

    /**
     * Returns whether any row took the new server id; a database error returns false.
     */
    public boolean updateServerId(CardInfo buddy) {
        DatabaseWrapper db = openProvider();
        String where = "card_id=?";
        String[] whereArgs = new String[]{buddy.getLocalId() + ""};
        ContentValues values = new ContentValues();
        values.put("server_id", buddy.getServerId());
        try {
            return db.update("card", values, where, whereArgs) > 0;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Updates a few columns of one card, building the SQL so that optional columns can be left
     * out. state is always written, modify_time only when positive, and server_id and head_icon
     * only when non-empty. handle_mark and update_fields are always written, even when null.
     * Example: modify time 0, server id "s1" and an empty avatar give
     * state=…,server_id=?,handle_mark=?,update_fields=? with args [s1, remark, tags].
     */
    public void updateCardBasics(CardInfo buddy){
        DatabaseWrapper db = openProvider();
        List<String> args = new ArrayList<String>();
        String sql = " update card set state=" + buddy.getState();
        if(buddy.getModifyTime()>0){
            sql += ",modify_time="+buddy.getModifyTime();
        }
        if(!TextUtils.isEmpty(buddy.getServerId())){
            sql += ",server_id=?";
            args.add(buddy.getServerId());
        }
        if(!TextUtils.isEmpty(buddy.getAvatar())){
            sql += ",head_icon=?";
            args.add(buddy.getAvatar());
        }


        // Each ? appended to sql must be matched by an args.add in the same order, because execSQL
        // binds the arguments by position.
        sql += ",handle_mark=?";
        args.add(buddy.getRemark());
        sql += ",update_fields=?";
        args.add(buddy.getTags());
        sql += " WHERE card_id="+ buddy.getId();
        db.execSQL(sql, args.toArray(new String[0]));
    }

    /**
     * Writes the cached exchange city and address (the wechat and qq slots) back to the row
     * matched by getId(), the counterpart of getExchangeLocation.
     */
    public void updateExchangeLocation(CardInfo buddy){
        DatabaseWrapper db = openProvider();
        String[] whereArgs = new String[]{buddy.getId() + ""};
        ContentValues values = new ContentValues();
        values.put("exchange_city", buddy.getWechat());
        values.put("exchange_address", buddy.getQq());
        db.update("card", values,  "card_id=?", whereArgs);
    }

    /**
     * Counts self cards that are not deleted (state below 3); returns 0 if the query fails.
     */
    public int countValidSelfCards(){
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = openProvider().rawQuery(" select count(card_id) from card where self=1 and state<3", null);
            if (cursor != null && cursor.moveToNext()) {
                count = cursor.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Finds other people's cards (self = 0, state below 3) that have exactly this name and also a
     * field row of type 5 whose value equals phone. Both arguments are required, and an empty one
     * returns null rather than an empty list. Each id in the intersection is loaded through
     * getCard, and ids getCard cannot load are skipped.
     */
    public List<CardInfo> searchCardsByName(String name, String phone) {
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(phone) ){
            return null;
        }
        DatabaseWrapper db = openProvider();
        Cursor cursor = null;
        //search card name
        String sql = "select distinct card_id from card where name=?";
        sql += " and self=0";
        sql += " and state < 3";
        Set<Long> cardIds = new HashSet<Long>();
        List<CardInfo> cards = new ArrayList<CardInfo>();
        try {
            cursor = db.rawQuery(sql, new String[]{name});
            if (cursor != null) {
                while(cursor.moveToNext()){
                    cardIds.add(cursor.getLong(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        sql = "select distinct card_id from field where value=?";
        sql += " and type=5";
        Set<Long> cardIds0 = new HashSet<Long>();
        try {
            cursor = db.rawQuery(sql, new String[]{phone});
            if (cursor != null) {
                while(cursor.moveToNext()){
                    cardIds0.add(cursor.getLong(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A card id survives only if it matched both the name and the field value. Example: {3, 7}
        // by name and {7, 9} by field leaves {7}.
        cardIds.retainAll(cardIds0);
        if(cardIds.size()>0){
            for (Long id : cardIds) {
                CardInfo buddy = getCard(id);
                if(buddy != null){
                    cards.add(buddy);
                }
            }
        }
        return cards;
    }

    /**
     * Returns null for an empty value, otherwise a list that may be empty.
     */
    public List<CardInfo> searchCardsByValue(String value) {
        if(TextUtils.isEmpty(value)){
            return null;
        }
        DatabaseWrapper db = openProvider();
        Cursor cursor = null;
        // Spaces are stripped from the stored value only, so the argument must be given without
        // spaces to match. Field rows of type 0 or 1 are searched, and every card owning one is
        // returned through getCard with no state filter.
        String sql = "select distinct card_id from field where replace(value,' ','')=?";
        sql += " and (type=0 or type=1)";
        Set<Long> cardIds = new HashSet<Long>();
        List<CardInfo> cards = new ArrayList<CardInfo>();
        try {
            cursor = db.rawQuery(sql, new String[]{value});
            if (cursor != null) {
                while(cursor.moveToNext()){
                    cardIds.add(cursor.getLong(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if(cardIds.size()>0){
            for (Long id : cardIds) {
                CardInfo buddy = getCard(id);
                if(buddy != null){
                    cards.add(buddy);
                }
            }
        }
        return cards;
    }


    /**
     * Inserts each card and its fields, then its linked card, all in one locked transaction. Every
     * call first logs its call stack and the list at error level. An exception is printed and
     * rolls the whole batch back, and the method returns 0 either way.
     */
    public int insertCards(List<CardInfo> buddies) {
        Logger.error("ECardDao", "insertCards:" + Logger.getStackTraceString(new Throwable()));
        Logger.error("ECardDao", "insertCards:" + buddies.toString());
        DatabaseWrapper db = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            try {
                db.beginTransaction();
                for (CardInfo buddy : buddies) {
                    insertCardRow(buddy, db);
                    insertCardDetails(buddy, db);
                    // The linked card copies the owner's self flag and takes the owner's new local
                    // id as its front_id; that id exists only after insertCardRow above.
                    CardInfo frontCard = buddy.getLinkedCard();
                    if (frontCard != null) {
                        frontCard.setPrimary(buddy.isPrimary());
                        frontCard.setCreateTime(buddy.getLocalId());
                        insertCardRow(frontCard, db);
                        insertCardDetails(frontCard, db);
                    }
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            return 0;
        }
    }

    /**
     * Sets change on every field row of the card; fieldValues fills the same column from each
     * item's sortOrder on insert. Errors are printed and ignored.
     */
    public void setFieldChange(long cardId, int state) {
        try {
            ContentValues values = new ContentValues();
            values.put("change", state);
            openProvider().update("field", values, "card_id=?",
                    new String[]{String.valueOf(cardId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes this card the only default identity among live rows. The first update clears the flag
     * on every row below state 3, and the second sets it on this card with the current time as
     * modify_time and state 2. If the card itself has state 3 or more, the second update matches
     * nothing and no card is left as default.
     */
    public void setDefaultIdentity(CardInfo buddy) {
        DatabaseWrapper db = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            String sql = " update card set default_identity=0 WHERE default_identity=1 AND state<3";
            db.execSQL(sql);

            sql = " update card set default_identity=1,modify_time=" + Calendar.getInstance().getTimeInMillis() +
                    ",state=2 WHERE card_id=" + buddy.getLocalId() +
                    " AND state<3";
            db.execSQL(sql);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public void markNotFriend(long contactId) {
        ContentValues values = new ContentValues();
        values.put("friend", 0);
        openProvider().update("card", values, "card_id=?",
                new String[]{String.valueOf(contactId)});
    }

    /**
     * Returns the self, non-deleted card flagged default_identity, loaded through getCard, or null
     * if there is none. If several rows are flagged, the first one the query returns is used.
     */
    public CardInfo getDefaultCard() {
        CardInfo buddy = null;
        long id = 0;
        DatabaseWrapper db = openProvider();
        String sql = " select card_id from card where default_identity=1 ";
        sql += " and self=1";
        sql += " and state < 3";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        buddy = id > 0 ? getCard(id) : null;
        return buddy;
    }

    /**
     * Maps each row of a select * on card to a CardInfo keyed by local id, reading columns by
     * position, so the table's column order must match these indexes. A null cursor returns null
     * and an empty cursor an empty map. listOwnCards and queryCards use that difference to tell a
     * failed read from no rows.
     */
    private HashMap<Long, CardInfo> cardsFromCursor(Cursor cursor) {
        HashMap<Long, CardInfo> cs = null;
        if (cursor == null) {
            cs = null;
        } else {
            cs = new HashMap<Long, CardInfo>();
            while (cursor.moveToNext()) {
                CardInfo buddy = new CardInfo();
                buddy.setLocalId(cursor.getLong(0));

                buddy.setCardCode(cursor.getString(1));

                buddy.setServerId(cursor.getString(2));

                buddy.setTitle(cursor.getString(3));

                buddy.setName(cursor.getString(4));

                buddy.setPhone(cursor.getString(5));

                buddy.setMobile(cursor.getString(6));

                buddy.setEmail(cursor.getString(7));

                // These lists start empty because attachFields appends to them without null
                // checks. The primary items are left null and created on demand there.
                buddy.setEmails(new ArrayList());
                buddy.setAddresses(new ArrayList());
                buddy.setUrls(new ArrayList());
                buddy.setCompanies(new ArrayList());

                buddy.setPrimary(cursor.getInt(8) == 1);

                buddy.setLinkedCard(null);

                buddy.setDeleted(cursor.getInt(10) == 1);

                buddy.setShared(cursor.getInt(11) == 1);

                buddy.setState(cursor.getInt(12));

                buddy.setWebsite(cursor.getString(13));

                buddy.setUploadTime(cursor.getLong(14));
                buddy.setDownloadTime(cursor.getLong(15));
                buddy.setPhotoUrl(cursor.getString(16));
                buddy.setQrCode(cursor.getString(17));
                buddy.setSortTime(cursor.getLong(18));
                buddy.setHidden(cursor.getInt(19) == 1);

                buddy.setNote(cursor.getString(20));  //identity_name
                buddy.setAvatar(cursor.getString(21));//head_icon
                buddy.setBackgroundUrl(cursor.getString(22));
                buddy.setLayout(cursor.getInt(23));//identification
                buddy.setTheme(cursor.getString(24));
                buddy.setPosition(cursor.getInt(25));
                buddy.setEdited(cursor.getInt(26) == 1);
                buddy.setScore(cursor.getDouble(27));//shared_money
                buddy.setStatus(cursor.getString(28));//handle_state
                buddy.setIndustry(cursor.getString(29));
                buddy.setProvince(cursor.getString(30));
                buddy.setCity(cursor.getString(31));
                buddy.setType(cursor.getInt(32));//birthday
                buddy.setModifyTime(cursor.getLong(33));
                buddy.setCountry(cursor.getString(34));
                buddy.setDepartment(cursor.getString(35));
                buddy.setJob(cursor.getString(36));
                buddy.setNickname(cursor.getString(37));
                buddy.setLastName(cursor.getString(38));
                buddy.setGender(cursor.getInt(39));//special_flag
                buddy.setZipCode(cursor.getString(40));
                buddy.setGroupName(cursor.getString(41));
                buddy.setCardStyle(cursor.getString(43));//batch_id

                buddy.setPinyin(cursor.getString(44));//origin

                buddy.setFullPinyin(cursor.getString(44));

                buddy.setTags(cursor.getString(45));//update_fields

                buddy.setFavorite(cursor.getInt(46) == 1);
                // Column 9 goes to createTime, the value toContentValues writes to front_id;
                // linkBackCards uses it to find the card's front card.
                buddy.setCreateTime(cursor.getLong(9));
                buddy.setExpireTime(cursor.getLong(47));
                buddy.setShareUrl(cursor.getString(48));
                buddy.setViewCount(cursor.getLong(49));
                buddy.setScannerId(cursor.getString(42));
                buddy.setRemark(cursor.getString(51));//handle_mark
                buddy.setLastViewTime(cursor.getLong(50));

                buddy.setWechat(cursor.getString(52));
                buddy.setQq(cursor.getString(53));
                buddy.setWeibo(cursor.getString(54));
                buddy.setTel(cursor.getString(55));

                buddy.setSortOrder(cursor.getInt(56));
                buddy.setVersion(cursor.getInt(57));
                buddy.setExtra(cursor.getString(58));
                buddy.setVideoUrl(cursor.getString(59));
                buddy.setImageUrl(cursor.getString(60));
                buddy.setCardType(cursor.getInt(61));
                buddy.setPdfUrl(cursor.getString(62));

                buddy.setOcrPhone(cursor.getString(63));
                buddy.setOcrWebsite(cursor.getString(64));
                buddy.setSource(cursor.getString(65));
                buddy.setLevel(cursor.getInt(66));
                buddy.setRank(cursor.getInt(67));
                buddy.setWeight(cursor.getInt(71));
                buddy.setPriority(cursor.getInt(68));
                buddy.setOcrType(cursor.getInt(69));
                buddy.setFlag(cursor.getInt(70));
                cs.put(buddy.getLocalId(), buddy);
            }
        }
        return cs;
    }

    /**
     * Folds back cards into their front cards. Any card with a nonzero createTime (its front_id)
     * becomes linkedCard of the card with that id, if that card is in the map, and is then removed
     * either way. Example: cards 12 (front 0) and 15 (front 12) leave only 12, whose linkedCard is
     * 15. A back card whose front card is not loaded disappears from the result.
     */
    private void linkBackCards(HashMap<Long, CardInfo> cards) {
        if (cards == null) return;
        //处理正反面关联
        List<Long> ids = new ArrayList<Long>();
        for (CardInfo buddy : cards.values()) {
            if (buddy.getCreateTime() != 0) {
                //有关联正反面卡片
                CardInfo front = cards.get(buddy.getCreateTime());
                if (front != null) {
                    front.setLinkedCard(buddy);
                }
                ids.add(buddy.getLocalId());
            }
        }

        // Removal happens after the loop because removing from the map while iterating
        // cards.values() would throw ConcurrentModificationException.
        for (Long id : ids) {
            cards.remove(id);
        }
    }

    /**
     * Turns field rows into CardItems and files them on their card by category. Items go to
     * card-level lists when company_id is 0, otherwise under the Company with that id, created on
     * first use. Rows for cards not in the map are skipped, and items whose category is outside 0
     * to 11 are built but not added. Exceptions are left to the caller, which returns null.
     */
    private void attachFields(HashMap<Long, CardInfo> cards, Cursor cursor) {
        if (cursor == null || cards == null) return;
        while (cursor.moveToNext()) {
            // Column 1 is the owning card_id and column 2 the company_id, where 0 means the item
            // belongs to the card itself.
            long cardId = cursor.getLong(1);
            CardInfo buddy = cards.get(cardId);
            if (buddy == null) {
                continue;
            }
            long groupId = cursor.getLong(2);
            CardItem profilesItem = new CardItem();

            profilesItem.setParentId(cardId);
            profilesItem.setServerId(groupId);

            profilesItem.setLocalId(cursor.getLong(0));
            profilesItem.setLabel(cursor.getString(3));
            profilesItem.setValue(cursor.getString(4));
            profilesItem.setPrimary(cursor.getInt(5) == 1);
            profilesItem.setLabelType(cursor.getInt(6));
            profilesItem.setInputType(cursor.getInt(7));
            profilesItem.setSortOrder(cursor.getInt(8));
            profilesItem.setOcrType(cursor.getInt(9));

            Company company = null;
            // Rows arrive ordered by company_id, so companies created here are appended in id
            // order.
            if (groupId != 0) {
                for (int i = 0; i < buddy.getCompanies().size(); i++) {
                    if (buddy.getCompanies().get(i).getCompanyId() == groupId) {
                        company = buddy.getCompanies().get(i);
                        break;
                    }

                }

                // A new Company gets an empty list for every category so the switch below can
                // append without null checks; groupId is set to the card's id, as
                // insertCardDetails also does.
                if (company == null) {
                    company = new Company();
                    company.setCompanyId(groupId);
                    company.setJobs(new ArrayList<CardItem>());
                    company.setFaxes(new ArrayList<CardItem>());
                    company.setNames(new ArrayList<CardItem>());
                    company.setGroupId(cardId);
                    company.setEmails(new ArrayList<CardItem>());
                    company.setPhones(new ArrayList<CardItem>());
                    company.setAddresses(new ArrayList<CardItem>());
                    company.setWebsites(new ArrayList<CardItem>());
                    company.setDepartments(new ArrayList<CardItem>());
                    buddy.getCompanies().add(company);
                }
            }
            // company fields (types 1-7 and 9) need a non-zero company_id
            switch (profilesItem.getCategory()) {
                // The case numbers are the type codes insertCardDetails writes: 0 card emails, 8
                // primary items, 10 urls and 11 addresses; the rest are company lists.
                case 0:
                    buddy.getEmails().add(profilesItem);
                    break;
                case 1:
                    company.getDepartments().add(profilesItem);
                    break;
                case 2:
                    company.getPhones().add(profilesItem);
                    break;
                case 3:
                    company.getFaxes().add(profilesItem);
                    break;
                case 4:
                    company.getAddresses().add(profilesItem);
                    break;
                case 5:
                    company.getWebsites().add(profilesItem);
                    break;
                case 6:
                    company.getJobs().add(profilesItem);
                    break;
                case 7:
                    company.getNames().add(profilesItem);
                    break;
                // cardsFromCursor does not create primaryItems, so the list is made when the first
                // item of this category arrives.
                case 8:
                    if (buddy.getPrimaryItems() == null) {
                        buddy.setPrimaryItems(new ArrayList<CardItem>());
                    }
                    buddy.getPrimaryItems().add(profilesItem);
                    break;
                case 9:
                    company.getEmails().add(profilesItem);
                    break;
                case 10:
                    buddy.getUrls().add(profilesItem);
                    break;
                case 11:
                    buddy.getAddresses().add(profilesItem);
                    break;
            }

        }
    }

    /**
     * Builds one field row per item. idx restarts at 0 for each list, which keeps the order within
     * a group of card, company and type. Example: two email items on card 12 give idx 0 and 1 with
     * company_id 0 and type 0. A null list returns null, which insertFieldRows treats as nothing
     * to insert.
     */
    private List<ContentValues> fieldValues(List<CardItem> items, long cardId, long groupId, int type) {
        if (items == null) {
            return null;
        }
        List<ContentValues> cvs = new ArrayList<ContentValues>();
        int idx = 0;
        for (CardItem fieldItem : items) {
            ContentValues value = new ContentValues();
            value.put("card_id", cardId);
            value.put("company_id", groupId);
            value.put("caption", fieldItem.getLabel());
            value.put("value", fieldItem.getValue());
            value.put("custom", fieldItem.isPrimary() ? 1 : 0);
            value.put("idx", idx++);
            value.put("type", type);
            value.put("change", fieldItem.getSortOrder());
            value.put("input", fieldItem.getInputType());
            cvs.add(value);
        }

        return cvs;
    }

    /**
     * Inserts the rows one at a time and throws on a nonpositive row id, which makes saveCard or
     * insertCards roll back their whole transaction.
     */
    private void insertFieldRows(List<CardItem> items, long cardId, long groupId, int type,
                                 DatabaseWrapper db) throws Exception {
        String table = "field";
        List<ContentValues> values = fieldValues(items, cardId, groupId, type);
        if (values != null) {
            for (ContentValues cv : values) {
                long id = db.insert(table, null, cv);
                if (id <= 0) {
                    throw new Exception("insert field fail");
                }
            }
        }
    }

    /**
     * Pairs each written card column with a CardInfo getter, for example name_pinyin from
     * getWebsite and front_id from getCreateTime; cardsFromCursor reads them back by position.
     * Insert and update both write this full set, so updating with a partly filled CardInfo
     * overwrites columns with its default or null values.
     */
    private ContentValues toContentValues(CardInfo buddy) {
        ContentValues values = new ContentValues();
        values.put("uuid", buddy.getCardCode());
        values.put("server_id", buddy.getServerId());
        values.put("client_id", buddy.getTitle());

        values.put("name", buddy.getName());

        values.put("english_name", buddy.getPhone());

        values.put("name_caption", buddy.getMobile());

        values.put("english_name_caption", buddy.getEmail());

        values.put("self", buddy.isPrimary() ? 1 : 0);

        values.put("front_id", buddy.getCreateTime());

        values.put("friend", buddy.isDeleted() ? 1 : 0);

        values.put("vip", buddy.isShared() ? 1 : 0);

        values.put("state", buddy.getState());

        values.put("name_pinyin", buddy.getWebsite());

        values.put("create_time", buddy.getUploadTime());
        values.put("exchange_time", buddy.getDownloadTime());
        values.put("exchange_pos", buddy.getPhotoUrl());
        values.put("exchange_info", buddy.getQrCode());
        values.put("sort_time", buddy.getSortTime());
        values.put("default_identity", buddy.isHidden() ? 1 : 0);

        values.put("identity_name", buddy.getNote());
        values.put("head_icon", buddy.getAvatar());
        values.put("background", buddy.getBackgroundUrl());
        values.put("identification", buddy.getLayout());
        values.put("signature", buddy.getTheme());
        values.put("mutual_friend", buddy.getPosition());
        values.put("shared", buddy.isEdited() ? 1 : 0);
        values.put("shared_money", buddy.getScore());
        values.put("handle_state", buddy.getStatus());
        values.put("fail_reason", buddy.getIndustry());
        values.put("weibo", buddy.getProvince());
        values.put("micromsg", buddy.getCity());
        values.put("birthday", buddy.getType());
        values.put("modify_time", buddy.getModifyTime());
        values.put("industry", buddy.getCountry());
        values.put("card_type", buddy.getDepartment());
        values.put("card_from", buddy.getJob());
        values.put("image_url", buddy.getNickname());
        values.put("thumbnail_url", buddy.getLastName());
        values.put("special_flag", buddy.getGender());
        values.put("longitude", buddy.getZipCode());
        values.put("latitude", buddy.getGroupName());

        values.put("scanner_id", buddy.getScannerId());

        values.put("batch_id", buddy.getCardStyle());

        values.put("origin", buddy.getPinyin());

        values.put("update_fields", buddy.getTags());

        values.put("service", buddy.isFavorite() ? 1 : 0);

        values.put("update_time", buddy.getExpireTime());
        values.put("key", buddy.getShareUrl());
        values.put("key_timestamp", buddy.getViewCount());

        values.put("handle_mark", buddy.getRemark());
        values.put("deadline", buddy.getLastViewTime());

        values.put("exchange_city", buddy.getWechat());
        values.put("exchange_address", buddy.getQq());
        values.put("template_id", buddy.getWeibo());
        values.put("imid", buddy.getTel());

        values.put("update_flag", buddy.getSortOrder());
        values.put("new_flag", buddy.getVersion());
        values.put("exchid", buddy.getExtra());

        values.put("source_uuid", buddy.getVideoUrl());
        values.put("card_public", buddy.getImageUrl());
        values.put("certifcation", buddy.getCardType());
        values.put("privateset", buddy.getPdfUrl());

        values.put("cardres", buddy.getOcrPhone());
        values.put("markpoint", buddy.getOcrWebsite());
        values.put("source", buddy.getSource());

        values.put("sorting", buddy.getLevel());

        values.put("page_update_status", buddy.getRank());

        values.put("showbtn", buddy.getPriority());

        values.put("ocr_result", buddy.getOcrType());

        values.put("change_card_type", buddy.getFlag());

        // record_update_status is left to setRecordUpdateStatus (the card-update push sets it, the
        // records row clears it): a card read before either would write its old flag back here.

        return values;
    }

    /**
     * Inserts the card row and stores the new row id as the card's local id, which
     * insertCardDetails and a linked card's front_id then use.
     */
    private void insertCardRow(CardInfo buddy, DatabaseWrapper db) throws Exception {
        String table = "card";
        ContentValues values = toContentValues(buddy);
        long id = db.insert(table, null, values);
        if (id <= 0) {
            throw new Exception("insert card fail");
        }
        buddy.setLocalId(id);
    }

    /**
     * Throws when no row has the card's local id, so saving a card that was never inserted fails
     * and rolls back.
     */
    private void updateCardRow(CardInfo buddy, DatabaseWrapper db) throws Exception {
        String table = "card";
        ContentValues values = toContentValues(buddy);
        String whereClause = "card_id=?";
        String[] whereArgs = new String[]{String.valueOf(buddy.getLocalId())};
        int updated = db.update(table, values, whereClause, whereArgs);
        if (updated <= 0) {
            throw new Exception("update card fail");
        }
    }

    private void deleteCardRow(long cardId, DatabaseWrapper db) {
        String sql = "delete from card where card_id =?";
        db.execSQL(sql, new String[]{String.valueOf(cardId)});
    }

    private void deleteFieldRows(long cardId, DatabaseWrapper db) {
        String sql = "delete from field where card_id =?";
        db.execSQL(sql, new String[]{String.valueOf(cardId)});
    }

    /**
     * Writes all field rows for a card whose local id is already set. Card-level lists use
     * company_id 0 with types 8, 0, 11 and 10. Company lists use the company's position-based id
     * with types 2 to 7, 9 and 1. A null company list is replaced on the card by an empty one, so
     * no company rows are written.
     */
    private void insertCardDetails(CardInfo buddy, DatabaseWrapper db) throws Exception {
        long cardId = buddy.getLocalId();
        buddy.setLocalId(cardId);

        insertFieldRows(buddy.getPrimaryItems(), cardId, 0, 8, db);
        insertFieldRows(buddy.getEmails(), cardId, 0, 0, db);
        insertFieldRows(buddy.getAddresses(), cardId, 0, 11, db);
        insertFieldRows(buddy.getUrls(), cardId, 0, 10, db);

        if (buddy.getCompanies() == null) {
            buddy.setCompanies(new ArrayList<Company>());
        }

        // company ids are 1-based positions in the card's company list
        int groupId = 0;
        // Each Company is renumbered on the object too: the first gets type 0 and companyId 1, the
        // second type 1 and companyId 2, matching the company_id stored with its rows.
        for (Company company : buddy.getCompanies()) {
            company.setGroupId(cardId);
            company.setType(groupId++);
            company.setCompanyId((long) groupId);
            insertFieldRows(company.getPhones(), cardId, groupId, 2, db);
            insertFieldRows(company.getFaxes(), cardId, groupId, 3, db);
            insertFieldRows(company.getAddresses(), cardId, groupId, 4, db);
            insertFieldRows(company.getWebsites(), cardId, groupId, 5, db);
            insertFieldRows(company.getJobs(), cardId, groupId, 6, db);
            insertFieldRows(company.getNames(), cardId, groupId, 7, db);
            insertFieldRows(company.getEmails(), cardId, groupId, 9, db);
            insertFieldRows(company.getDepartments(), cardId, groupId, 1, db);
        }
    }

    /**
     * Builds relation-map beans from the cached cards of group 0, not from this class's tables.
     * Cards with a null firstName or whose job is "system" are skipped. Each bean takes the card's
     * local and server ids and name, firstName as address, groupName and zipCode as latitude and
     * longitude, and no logo.
     */
    public List<GetRelationMapResponeBean.RelationMapBean> getRelationMaps() {
        List<GetRelationMapResponeBean.RelationMapBean> list = new ArrayList<>();
        for (CardInfo buddy : ContactCardsCache.getInstance().restoreCardsByGroup(0L)) {
            Logger.debug("ECardDao", "getRelationMapBeans card.getAddress() : " + buddy.getFirstName());
            if (buddy.getFirstName() == null || "system".equals(buddy.getJob())) {
                continue;
            }
            GetRelationMapResponeBean.RelationMapBean bean = new GetRelationMapResponeBean.RelationMapBean();
            bean.setEcardId(buddy.getLocalId());
            bean.setVcardid(buddy.getServerId());
            bean.setContactname(buddy.getName());
            bean.setAddress(buddy.getFirstName());
            bean.setLatitude(buddy.getGroupName());
            bean.setLongitude(buddy.getZipCode());
            bean.setClientid(buddy.getTitle());
            bean.setOrg(buddy.getFirstEmail());
            bean.setTitle(buddy.getFirstFax());
            bean.setThumbnail(buddy.getLastName());
            bean.setUrl(buddy.getNickname());
            // friend comes from isDeleted, the same getter toContentValues writes to the friend
            // column.
            bean.setFriend(buddy.isDeleted());

            bean.setLogo( null);
            list.add(bean);
        }
        return list;
    }
}
