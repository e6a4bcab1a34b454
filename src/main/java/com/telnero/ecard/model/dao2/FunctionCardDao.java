/*
 * Maps rows of the functioncard table to FunctionCardBean objects and back, and offers insert,
 * update, delete and lookup operations over that table. toBean and toBeanList turn query cursors
 * into beans, and toValues builds the column values that insert and update write. Write methods
 * open the provider, hold EcardDatabaseHelper.lock and run inside a transaction. Read methods
 * query without the lock, hide rows whose state is 3 or more, and close their cursor in a finally
 * block. Bank-card columns are read and written only for modules whose card type is a bank card,
 * while apply_id is read only for access cards but written for every card.
 */
package com.telnero.ecard.model.dao2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.telnero.ecard.framework.log.AppLogger;
import com.telnero.ecard.model.account.ProviderHelper;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.provider.EcardDatabaseHelper;
import com.telnero.ecard.model.provider.DatabaseWrapper;
import com.telnero.ecard.view.home.CardType;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the functioncard table, built on ProviderHelper, whose openProvider supplies the
 * DatabaseWrapper that every method here uses.
 */
public class FunctionCardDao extends ProviderHelper {

    /**
     * Both arguments go straight to ProviderHelper; this class keeps no fields of its own.
     */
    public FunctionCardDao(Context context, String pri) {
        super(context, pri);
    }

    /**
     * Walks the cursor from its current position to the end with moveToNext, so a freshly queried
     * cursor yields every row in query order. A null cursor gives an empty list. The cursor is
     * left open; callers close it in their finally blocks.
     */
    private List<FunctionCardBean> toBeanList(Cursor c) {
        List<FunctionCardBean> beans = new ArrayList<FunctionCardBean>();
        if (c != null) {
            while (c.moveToNext()) {
                beans.add(toBean(c));
            }
        }
        return beans;
    }

    /**
     * Copies the cursor's current row into a new bean without moving the cursor. Columns are
     * looked up by name, so every row passed in must contain them all; the read methods here pass
     * a null column list to query, which selects every column.
     */
    private FunctionCardBean toBean(Cursor c) {
        FunctionCardBean functionCard = new FunctionCardBean();
        // Module is read first because the bank-card and access-card branches below depend on it.
        functionCard.setModule(c.getInt(c.getColumnIndex("module")));
        functionCard.setId(c.getLong(c.getColumnIndex("_id")));
        functionCard.setCardId(c.getString(c.getColumnIndex("card_id")));
        functionCard.setLocalcardid(c.getString(c.getColumnIndex("localcardid")));
        functionCard.setTempId(c.getString(c.getColumnIndex("template_id")));
        functionCard.setPicpatha(c.getString(c.getColumnIndex("front_img_icon")));
        functionCard.setPicpathb(c.getString(c.getColumnIndex("back_img_icon")));

        functionCard.setCardname(c.getString(c.getColumnIndex("card_name")));
        functionCard.setCardCreatedMode(c.getInt(c.getColumnIndex("card_created_mode")));
        functionCard.setRuleId(c.getString(c.getColumnIndex("rule_id")));
        functionCard.setMerchantUrl(c.getString(c.getColumnIndex("merchant_url")));
        functionCard.setTempupdatehints(c.getInt(c.getColumnIndex("tempupdatehints")));
        functionCard.setCardCategory(c.getString(c.getColumnIndex("card_category")));
        functionCard.setCardno(c.getString(c.getColumnIndex("card_num")));
        functionCard.setUsername(c.getString(c.getColumnIndex("user_name")));
        functionCard.setPasswd(c.getString(c.getColumnIndex("card_password")));
        functionCard.setValiddate(c.getString(c.getColumnIndex("period_validity")));

        functionCard.setBarcode(c.getString(c.getColumnIndex("bar_code_path")));
        functionCard.setCommonused(c.getInt(c.getColumnIndex("is_commonly_used_card")));
        functionCard.setCommonusetime(c.getLong(c.getColumnIndex("common_used_card_time")));
        functionCard.setCertification(c.getInt(c.getColumnIndex("is_certification")));
        functionCard.setModifyTime(c.getLong(c.getColumnIndex("modify_time")));
        functionCard.setCreateTime(c.getLong(c.getColumnIndex("create_time")));
        functionCard.setLastusetime(c.getString(c.getColumnIndex("lastuse_time")));
        functionCard.setPhone(c.getString(c.getColumnIndex("phone")));
        functionCard.setState(c.getInt(c.getColumnIndex("state")));
        functionCard.setValidswipecard(c.getInt(c.getColumnIndex("validswipecard")));

        functionCard.setCardbalance(c.getString(c.getColumnIndex("card_balance")));
        functionCard.setCardscore(c.getString(c.getColumnIndex("card_score")));
        functionCard.setCheckInTime(c.getString(c.getColumnIndex("check_in_time")));
        functionCard.setCardlevel(c.getString(c.getColumnIndex("card_level")));
        functionCard.setConsumfee(c.getString(c.getColumnIndex("consumption_ament")));
        // Bank-only columns are read only when the card type derived from module reports a bank
        // card. For other modules these bean fields keep their defaults, even if the row holds
        // values.
        if (CardType.fromCode(functionCard.getModule()).isBankCard()) {
            functionCard.setLastFourNum(c.getString(c.getColumnIndex("last_four_num")));
            functionCard.setSafecode(c.getString(c.getColumnIndex("safe_code")));
            functionCard.setEmail(c.getString(c.getColumnIndex("email")));
            functionCard.setEmailpwd(c.getString(c.getColumnIndex("email_pwd")));
            functionCard.setCardbill(c.getString(c.getColumnIndex("card_bill")));
            // Stored as an int: 1 maps to true, and any other value, 0 included, maps to false.
            functionCard.setCancelled(c.getInt(c.getColumnIndex("is_cancelled")) == 1 ? true : false);
            functionCard.setIsdefault(c.getInt(c.getColumnIndex("is_default")));
            functionCard.setPanId(c.getString(c.getColumnIndex("panId")));
            functionCard.setPan(c.getString(c.getColumnIndex("pan")));
            functionCard.setIssuerName(c.getString(c.getColumnIndex("issuerName")));
            functionCard.setPanStatus(c.getString(c.getColumnIndex("panStatus")));
            functionCard.setDeviceid(c.getString(c.getColumnIndex("deviceid")));
        }
        // apply_id is read only for ACCESS_CARD, although toValues writes it for every card.
        if (CardType.fromCode(functionCard.getModule()) == CardType.ACCESS_CARD) {
            functionCard.setApplyId(c.getString(c.getColumnIndex("apply_id")));
        }

        functionCard.setMileage(c.getString(c.getColumnIndex("mileage")));
        functionCard.setLeg(c.getString(c.getColumnIndex("leg")));
        functionCard.setUpleg(c.getString(c.getColumnIndex("upleg")));
        functionCard.setMonthexpiredeile(c.getString(c.getColumnIndex("monthexpiredeile")));
        functionCard.setYearexpiredmile(c.getString(c.getColumnIndex("yearexpiredmile")));
        functionCard.setUpmile(c.getString(c.getColumnIndex("upmile")));
        functionCard.setUptotalmile(c.getString(c.getColumnIndex("uptotalmile")));
        functionCard.setUptotalleg(c.getString(c.getColumnIndex("uptotalleg")));
        functionCard.setIntegral(c.getInt(c.getColumnIndex("integral")));
        functionCard.setMonthexpiredintegral(c.getInt(c.getColumnIndex("monthexpiredintegral")));
        functionCard.setThmonexpiredintegral(c.getInt(c.getColumnIndex("thmonexpiredintegral")));
        functionCard.setYearexpiredintegral(c.getInt(c.getColumnIndex("yearexpiredintegral")));
        functionCard.setThmonexpiredmile(c.getString(c.getColumnIndex("thmonexpiredmile")));
        functionCard.setUpintegral(c.getInt(c.getColumnIndex("upintegral")));
        functionCard.setUptotalintegral(c.getInt(c.getColumnIndex("uptotalintegral")));
        functionCard.setGatherstate(c.getInt(c.getColumnIndex("gatherstate")));
        functionCard.setExtendmodifytime(c.getLong(c.getColumnIndex("extendmodifytime")));
        functionCard.setHasedit(c.getString(c.getColumnIndex("hasedit")));
        return functionCard;
    }

    /**
     * Builds the column values for insert and update from the bean. Every column is put
     * unconditionally except card_id and the bank-only columns, so an update overwrites all the
     * others with the bean's current values, nulls included. function_card_type is written here,
     * but toBean never reads it back.
     */
    private ContentValues toValues(FunctionCardBean functionCard) {
        ContentValues values = new ContentValues();
        values.put("module", functionCard.getModule());
        // card_id is added only when it is neither null nor empty. On update, a bean whose card id
        // is "" therefore leaves the stored card_id untouched rather than clearing it.
        if (!TextUtils.isEmpty(functionCard.getCardId()))
            values.put("card_id", functionCard.getCardId());
        values.put("localcardid", functionCard.getLocalcardid());
        values.put("template_id", functionCard.getTempId());
        values.put("front_img_icon", functionCard.getPicpatha());
        values.put("back_img_icon", functionCard.getPicpathb());
        values.put("card_name", functionCard.getCardname());
        values.put("card_created_mode", functionCard.getCardCreatedMode());
        values.put("card_category", functionCard.getCardCategory());
        values.put("card_num", functionCard.getCardno());
        values.put("user_name", functionCard.getUsername());
        values.put("card_password", functionCard.getPasswd());
        values.put("period_validity", functionCard.getValiddate());
        values.put("bar_code_path", functionCard.getBarcode());
        values.put("is_commonly_used_card", functionCard.getCommonused());
        values.put("common_used_card_time", functionCard.getCommonusetime());
        values.put("is_certification", functionCard.getCertification());
        values.put("function_card_type", functionCard.getCardType());
        values.put("modify_time", functionCard.getModifyTime());
        values.put("create_time", functionCard.getCreateTime());
        values.put("lastuse_time", functionCard.getLastusetime());
        values.put("phone", functionCard.getPhone());
        values.put("state", functionCard.getState());
        values.put("validswipecard", functionCard.getValidswipecard());
        values.put("rule_id", functionCard.getRuleId());
        values.put("merchant_url", functionCard.getMerchantUrl());
        values.put("tempupdatehints", functionCard.getTempupdatehints());
        values.put("card_balance", functionCard.getCardbalance());
        values.put("card_score", functionCard.getCardscore());
        values.put("check_in_time", functionCard.getCheckInTime());
        values.put("card_level", functionCard.getCardlevel());
        values.put("consumption_ament", functionCard.getConsumfee());
        values.put("mileage", functionCard.getMileage());
        values.put("leg", functionCard.getLeg());
        values.put("upleg", functionCard.getUpleg());
        values.put("monthexpiredeile", functionCard.getMonthexpiredeile());
        values.put("yearexpiredmile", functionCard.getYearexpiredmile());
        values.put("upmile", functionCard.getUpmile());
        values.put("uptotalmile", functionCard.getUptotalmile());
        values.put("uptotalleg", functionCard.getUptotalleg());
        values.put("integral", functionCard.getIntegral());
        values.put("monthexpiredintegral", functionCard.getMonthexpiredintegral());
        values.put("thmonexpiredintegral", functionCard.getThmonexpiredintegral());
        values.put("yearexpiredintegral", functionCard.getYearexpiredintegral());
        values.put("thmonexpiredmile", functionCard.getThmonexpiredmile());
        values.put("upintegral", functionCard.getUpintegral());
        values.put("uptotalintegral", functionCard.getUptotalintegral());
        values.put("gatherstate", functionCard.getGatherstate());
        values.put("extendmodifytime", functionCard.getExtendmodifytime());
        // For a non-bank module these keys are absent, so an update leaves whatever bank columns
        // are already stored in the row.
        if (CardType.fromCode(functionCard.getModule()).isBankCard()) {
            values.put("last_four_num", functionCard.getLastFourNum());
            values.put("safe_code", functionCard.getSafecode());
            values.put("email", functionCard.getEmail());
            values.put("email_pwd", functionCard.getEmailpwd());
            values.put("card_bill", functionCard.getCardbill());
            // Written as 1 or 0, matching the way toBean turns the column back into a boolean.
            values.put("is_cancelled", functionCard.isCancelled() ? 1 : 0);
            values.put("is_default", functionCard.getIsdefault());
            values.put("panId", functionCard.getPanId());
            values.put("pan", functionCard.getPan());
            values.put("issuerName", functionCard.getIssuerName());
            values.put("panStatus", functionCard.getPanStatus());
            values.put("deviceid", functionCard.getDeviceid());
        }
        values.put("apply_id", functionCard.getApplyId());
        values.put("hasedit", functionCard.getHasedit());
        return values;
    }

    /**
     * Inserts a function card.
     *
     * @param card the card to insert; its id is set on success
     * @return the new row id, or a value of 0 or less on failure
     */
    public int insert(FunctionCardBean card) {
        DatabaseWrapper db;
        db = openProvider();
        // Writes hold the shared EcardDatabaseHelper.lock for the whole transaction, so they run
        // one at a time with any other code that locks the same object.
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            // The row id returned by insert is narrowed to int. Only a positive id is written into
            // the card and marks the transaction successful. For example, a returned 42 sets the
            // card's id to 42, commits, and returns 42; otherwise the card keeps its old id.
            int id = (int) db.insert("functioncard", null, toValues(card));
            if (id > 0) {
                card.setId(id);
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            return id;
        }
    }

    /**
     * Deletes every row whose card_id matches one of the given ids, all in one transaction. If any
     * delete throws, the finally block ends the transaction without marking it successful. The
     * method returns a fixed 0, not the number of rows removed, and an empty list just commits an
     * empty transaction.
     */
    public int deleteByCardIds(List<String> cardIds) {
        DatabaseWrapper db = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            try {
            for (String str : cardIds) {
                // String.valueOf on a null entry gives the text "null", which is then matched as a
                // literal card_id.
                db.delete("functioncard", "card_id = ? ", new String[]{String.valueOf(str)});
            }
            db.setTransactionSuccessful();
            } finally {
            db.endTransaction();
            }
        }
        return 0;
    }

    /**
     * Returns null when no visible row has this _id. A row whose state is 3 or above counts as not
     * visible even if its _id matches. Any exception is logged and also yields null.
     */
    public FunctionCardBean getById(long id) {
        Cursor c = null;
        FunctionCardBean card = null;
        DatabaseWrapper db = openProvider();
        try {

            c = db.query("functioncard", null, "_id = ? AND state < 3",
                    new String[]{String.valueOf(id)}, null, null, "modify_time desc");
            AppLogger.logError("WalletsDao", "getFunctionCard: cursor" + c);
            // Only the first row is converted, so the modify_time ordering decides which row is
            // returned if more than one matches.
            if (c != null && c.moveToFirst()) {
                card = toBean(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error("WalletsDao", "getFunctionCard: id = " + id, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return card;
    }

    /**
     * Exact match on card_num among visible rows. When several match, the most recently modified
     * wins: rows with modify_time 100 and 200 give the 200 row. Exceptions are printed and give
     * null.
     */
    public FunctionCardBean getByCardNum(String cardNum) {
        Cursor c = null;
        FunctionCardBean card = null;
        DatabaseWrapper db = openProvider();
        try {
            c = db.query("functioncard", null, "card_num = ? AND state < 3", new String[]{cardNum}, null, null,
                    "modify_time desc");
            if (c != null && c.moveToFirst()) {
                card = toBean(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return card;
    }

    /**
     * Lists visible cards matching both validswipecard and deviceid, newest create_time first.
     * validSwipe is bound as its decimal text, so 1 is compared as "1". The filter works in SQL
     * for every module, even though toBean copies deviceid into the bean only for bank cards.
     */
    public List<FunctionCardBean> getByValidSwipeAndDevice(long validSwipe, String deviceid) {
        Cursor c = null;
        List<FunctionCardBean> cardList = new ArrayList<FunctionCardBean>();
        DatabaseWrapper db = openProvider();
        try {
            c = db.query("functioncard", null, "state < 3 AND validswipecard = ? AND deviceid = ?",
                    new String[]{String.valueOf(validSwipe), deviceid}, null, null, "create_time desc");
            if (c != null) {
                // cardList is replaced only after toBeanList finishes. If the query or the
                // conversion throws, the empty list created up front is returned, never a partial
                // one.
                cardList = toBeanList(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Log.e("ble","-----getUnionFunctionCards--->" + cardList.size());
        return cardList;
    }

    /**
     * Deletes by _id whatever the row's state. The transaction is marked successful only when at
     * least one row was removed, and the count is returned, so 0 means no row had this id.
     */
    public int deleteById(long id) {
        DatabaseWrapper db = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            int num = db.delete("functioncard", "_id = ?", new String[]{String.valueOf(id)});
            if (num > 0) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            return num;
        }
    }

    /**
     * Rewrites the row whose _id equals card.getId() with every column from toValues. An empty
     * card id or a non-bank module leaves the columns toValues skips unchanged. Returns the
     * affected row count, and commits only when it is above zero.
     */
    public int update(FunctionCardBean card) {
        DatabaseWrapper db = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            int num = db.update("functioncard", toValues(card), "_id = ?", new String[]{String.valueOf(card.getId())});
            if (num > 0) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            return num;
        }
    }

    /**
     * Same lookup as getByCardNum, but keyed on card_id: the visible row with the latest
     * modify_time, or null when none matches or the query fails.
     */
    public FunctionCardBean getByCardId(String cardId) {
        Cursor c = null;
        FunctionCardBean card = null;
        DatabaseWrapper db = openProvider();
        try {
            c = db.query("functioncard", null, "card_id = ? AND state < 3",
                    new String[]{cardId}, null, null, "modify_time desc");
            if (c != null && c.moveToFirst()) {
                card = toBean(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return card;
    }

    /**
     * Every visible card, newest modify_time first. An exception yields the empty list created
     * before the query.
     */
    public List<FunctionCardBean> getAll() {
        Cursor c = null;
        List<FunctionCardBean> cardList = new ArrayList<FunctionCardBean>();
        DatabaseWrapper db = openProvider();
        try {
            c = db.query("functioncard", null, "state < 3",
                    null, null, null, "modify_time desc");
            if (c != null) {
                cardList = toBeanList(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cardList;
    }

    /**
     * Same as deleteById, using the card's own id. The count is logged after the lock is released.
     */
    public int delete(FunctionCardBean card) {
        DatabaseWrapper db = openProvider();
        int num = 0;
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            num = db.delete("functioncard", "_id = ?", new String[]{String.valueOf(card.getId())});
            if (num > 0) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }
        AppLogger.debug("WalletsDao", "doDeleteFunctionCard: " + num);
        return num;
    }

    /**
     * Visible rows whose hasedit column equals the text "1", newest modify_time first. hasedit is
     * written as a string by toValues.
     */
    public List<FunctionCardBean> getEdited() {
        Cursor cursor = null;
        List<FunctionCardBean> list = new ArrayList<FunctionCardBean>();
        DatabaseWrapper db = openProvider();
        try {
            cursor = db.query("functioncard", null, "state < 3 AND hasedit = ?",
                    new String[]{String.valueOf("1")}, null, null, "modify_time desc");
            if (cursor != null) {
                list = toBeanList(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Exact match on card_name among visible rows, newest modify_time first. Rows are added
     * directly to cardList here rather than through toBeanList. If toBean throws part way through,
     * the cards converted so far are still returned.
     */
    public List<FunctionCardBean> getByCardName(String cardname) {
        Cursor c = null;
        List<FunctionCardBean> cardList = new ArrayList<FunctionCardBean>();
        DatabaseWrapper db = openProvider();
        try {
            c = db.query("functioncard", null, "card_name = ? AND state < 3",
                    new String[]{cardname}, null, null, "modify_time"
                            + " desc");
            while (c != null && c.moveToNext()) {
                cardList.add(toBean(c));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cardList;
    }

    /**
     * Writes only the two image-path columns for the row with the bean's id and leaves every other
     * column alone. The transaction is marked successful whatever the row count, so an id with no
     * matching row changes nothing and reports nothing.
     */
    public void updateImages(FunctionCardBean bean) {
        DatabaseWrapper db;
        db = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("front_img_icon", bean.getPicpatha());
            values.put("back_img_icon", bean.getPicpathb());
            db.update("functioncard", values, "_id=?", new String[]{bean.getId() + ""});
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}
