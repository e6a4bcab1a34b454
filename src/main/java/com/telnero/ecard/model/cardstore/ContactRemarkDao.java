/*
 * Stores and loads contact remark rows in the contact_remarks table through the DatabaseWrapper
 * that openProvider returns. Reads map cursor rows into CardRemark beans by column position,
 * through readRemark or readRemarkList. Writes turn a bean into ContentValues through
 * toContentValues. Every write holds the shared EcardDatabaseHelper.lock and runs in its own
 * transaction; the reads take no lock. Write methods return the provider's count or row id, or -1
 * when an exception is caught.
 */
package com.telnero.ecard.model.cardstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.ProviderHelper;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.model.provider.EcardDatabaseHelper;
import com.telnero.ecard.model.provider.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class ContactRemarkDao extends ProviderHelper {


    public ContactRemarkDao(Context context, String databaseName) {
        super(context,databaseName);
    }

    /**
     * Reads by column position rather than by name, so it depends on the table's column order.
     * Position 6 is read as the end time, which toContentValues stores under cycle, and vcardid
     * sits at position 10, out of step with the setter order.
     */
    private static CardRemark readRemark(Cursor cursor){
        CardRemark card = new CardRemark();
        card.setRemarkId(cursor.getLong(0));
        card.setCardId(cursor.getLong(2));
        card.setVcardId(cursor.getString(10));
        card.setRemarkTime(cursor.getLong(3));
        card.setContent(cursor.getString(4));
        card.setServerId(cursor.getString(1));
        card.setAlarmTime(cursor.getLong(5));
        card.setEndTime(cursor.getLong(6));
        card.setUserId(cursor.getString(7));
        card.setModifyTime(cursor.getLong(8));
        card.setType(cursor.getInt(9));
        card.setStatus(cursor.getInt(11));
        card.setStartTime(cursor.getLong(12));
        card.setTag(cursor.getInt(13));
        return card;
    }

    /**
     * Walks the whole cursor and keeps only the first row of each run of equal ids. Rows with ids
     * 5, 5, 7 give two remarks. Rows with ids 5, 7, 5 give three, because only the previous row is
     * compared. The fields match readRemark position for position.
     */
    private static List<CardRemark> readRemarkList(Cursor cursor){
        List<CardRemark> list = new ArrayList<CardRemark>();
        CardRemark card = null;
        while(cursor.moveToNext()){
            // consecutive rows with the same id belong to the same remark
            if(card == null || card.remarkId != cursor.getLong(0)) {
                card = new CardRemark();
                list.add(card);
                card.setRemarkId(cursor.getLong(0));
                card.setCardId(cursor.getLong(2));
                card.setVcardId(cursor.getString(10));
                card.setRemarkTime(cursor.getLong(3));
                card.setContent(cursor.getString(4));
                card.setServerId(cursor.getString(1));
                card.setAlarmTime(cursor.getLong(5));
                card.setEndTime(cursor.getLong(6));
                card.setUserId(cursor.getString(7));
                card.setModifyTime(cursor.getLong(8));
                card.setType(cursor.getInt(9));
                card.setStatus(cursor.getInt(11));
                card.setStartTime(cursor.getLong(12));
                card.setTag(cursor.getInt(13));
            }
        }
        return list;
    }

    /**
     * _id is written only for a positive remark id. A new bean with id 0 therefore lets the
     * database assign one, while an existing id makes replace or update target that row.
     */
    private static ContentValues toContentValues(CardRemark card) {
        ContentValues cv = new ContentValues();
        if(card.getRemarkId() > 0){
            cv.put(BaseColumns._ID, card.getRemarkId());
        }
        cv.put("server_id", card.getServerId());
        cv.put("card_id", card.getCardId());
        cv.put("vcardid", card.getVcardId());
        cv.put("content", card.getContent());
        cv.put("remark_date", card.getRemarkTime());
        cv.put("alarm_time", card.getAlarmTime());
        cv.put("cycle", card.getEndTime());
        cv.put("userid", card.getUserId());
        cv.put("modify_time", card.getModifyTime());
        cv.put("type", card.getType());
        cv.put("status", card.getStatus());
        cv.put("starttime", card.getStartTime());
        cv.put("tag", card.getTag());
        return cv;
    }


    /**
     * Deletes by _id alone. Any non-negative count, including 0 when no row matched, marks the
     * transaction successful and is returned.
     */
    public int deleteRemark(CardRemark remarkBean) {
        DatabaseWrapper provider = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            try {
                provider.beginTransaction();

                int result = provider.delete("contact_remarks", "_id=?", new String[]{remarkBean.getRemarkId() + ""});
                if (result >= 0) {
                    provider.setTransactionSuccessful();
                }
                return result;
            } catch (Exception e) {
                // The exception is printed and the method falls through to -1, after finally has
                // ended the transaction without it being marked successful.
                e.printStackTrace();
            } finally {
                provider.endTransaction();
            }

            return -1;
        }
    }


    /**
     * Collects every row matching the _id but returns only the first one. It returns null when
     * nothing matched or when the query threw.
     */
    public CardRemark getRemark(long remarkId) {
        Cursor cursor = null;
        List<CardRemark> list = new ArrayList<CardRemark>();
        DatabaseWrapper provider = openProvider();
        try {
            cursor = provider.query("contact_remarks", null, "_id=?", new String[]{String.valueOf(remarkId)}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(readRemark(cursor));
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Skips rows whose status is 2. When several rows share the server id, the first one the
     * cursor yields wins.
     */
    public CardRemark getRemarkByServerId(String serverId){
        Cursor cursor = null;
        List<CardRemark> list = new ArrayList<CardRemark>();
        DatabaseWrapper provider = openProvider();
        try {
            cursor = provider.query("contact_remarks", null, "server_id=? and status !=?", new String[]{serverId,String.valueOf(2)}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(readRemark(cursor));
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        if(list != null && list.size() > 0){
            return list.get(0);
        }
        return null;
    }

    /**
     * Uses replace, so a bean with a positive id overwrites the row with that _id, and a bean
     * without one inserts a new row.
     */
    public long insertRemark(CardRemark remarkBean) {
        DatabaseWrapper provider = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            try {
                provider.beginTransaction();
                long result = provider.replace("contact_remarks", null, toContentValues(remarkBean));
                // The returned row id is written back into the bean, so a later updateRemark2 or
                // deleteRemark on the same bean targets the stored row. On failure the bean
                // receives the negative result.
                remarkBean.setRemarkId(result);
                if (result >= 0) {
                    provider.setTransactionSuccessful();
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                provider.endTransaction();
            }

            return -1;
        }
    }



    /**
     * This filter excludes status 1, whereas the single-remark and per-vcard queries exclude
     * status 2. Rows are grouped by readRemarkList rather than read one by one.
     */
    public List<CardRemark> getAllRemarks(){
        Cursor cursor = null;
        DatabaseWrapper provider = openProvider();
        List<CardRemark> list = null;
        try {
            cursor = provider.query("contact_remarks", null, "status !=?", new String[]{String.valueOf(1)}, null, null, null);
            if(cursor != null){
                list = readRemarkList(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("TAG", "getAllProgrammes sql exception ", e);
        }finally {
            if(cursor != null)
                cursor.close();
        }

        // Null when the cursor was null or the query threw before the list was built. Otherwise it
        // is a list, possibly empty.
        return list;
    }

    /**
     * Keeps rows of this vcard whose status is not 2 and whose type is not 0. It returns an empty
     * list, never null, when nothing matches or an error is caught.
     */
    public List<CardRemark> getRemarksByVcardId(String vcardId){
        Cursor cursor = null;
        List<CardRemark> list = new ArrayList<CardRemark>();
        DatabaseWrapper provider = openProvider();
        try {
            cursor = provider.query("contact_remarks", null, "vcardid= ? and status !=? and type !=?",
                    new String[]{String.valueOf(vcardId),String.valueOf(2),String.valueOf(0)},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(readRemark(cursor));
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Rewrites every column from the bean on the row whose _id equals the bean's id. An id of 0
     * leaves _id out of the values and matches no row, so 0 is returned and still committed.
     */
    public int updateRemark2(CardRemark remarkBean) {
        DatabaseWrapper provider = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            try {
                provider.beginTransaction();
                ContentValues cv = toContentValues(remarkBean);
                long id = remarkBean.getRemarkId();
                Logger.debug("TAG", " updateRemark() remarkBean.id" + id);

                int result = provider.update("contact_remarks", cv, "_id=?", new String[]{String.valueOf(id)});

                if (result >= 0) {
                    provider.setTransactionSuccessful();
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                provider.endTransaction();
            }

            return -1;
        }

    }

    /**
     * Changes only status and modify_time and leaves the other columns of the row untouched.
     */
    public int updateRemarkStatus(CardRemark remarkBean) {
        DatabaseWrapper provider = openProvider();
        synchronized (EcardDatabaseHelper.lock) {
            try {
                provider.beginTransaction();
                ContentValues cv = new ContentValues();
                cv.put("status", remarkBean.getStatus());
                cv.put("modify_time", remarkBean.getModifyTime());
                long id = remarkBean.getRemarkId();
                Logger.debug("TAG", " updateRemark() remarkBean.id" + id);

                int result = provider.update("contact_remarks", cv, "_id=?", new String[]{String.valueOf(id)});

                if (result >= 0) {
                    provider.setTransactionSuccessful();
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                provider.endTransaction();
            }

            return -1;
        }

    }

}
