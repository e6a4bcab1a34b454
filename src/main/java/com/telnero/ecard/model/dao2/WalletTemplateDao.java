/*
 * Stores card templates in "wallet_templates". For bank-card types it also stores one
 * "wallet_binvalue" row per BIN, keyed by the template's server id. The BINs are also kept
 * comma-joined in the template's "bin" column, and getTemplateByBin searches that column by
 * substring. Writes hold DbProvider.lock inside a transaction, so the template row and its BIN
 * rows change together. Reads map rows through cursorToTemplate, which also fills in local image
 * and layout paths from FileUtils2.
 */
package com.telnero.ecard.model.dao2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;
import com.telnero.ecard.model.provider.DbProvider;
import com.telnero.ecard.model.provider.DatabaseWrapper;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;

import java.util.Arrays;
import java.util.List;

public class WalletTemplateDao {
    /**
     * The row id is not included, so an insert lets the database assign it. The "bin" key is left
     * out when the list is null or empty, so an update keeps the stored value.
     */
    public static ContentValues toContentValues(WalletTemplateBean bean){
        ContentValues c = new ContentValues();
        c.put("server_id", bean.getServerId());
        c.put("picpatha", bean.getPicPatha());
        c.put("picpathb", bean.getPicPathb());
        c.put("cardtype", bean.getCardType());
        c.put("cardtypename", bean.getCardTypeName());
        c.put("cardunits", bean.getCardUnits());
        c.put("cardunitsname", bean.getCardUnitsMame());
        c.put("description", bean.getDescription());
        c.put("rule", bean.getRule());
        c.put("modify_time", bean.getModifyTime());
        if(bean.getBin()!=null &&  bean.getBin().size()>0){
            // The first entry is taken as is, and later empty entries are skipped; e.g. ["411111",
            // "", "522222"] becomes "411111,522222".
            StringBuilder binValues = new StringBuilder(bean.getBin().get(0));
            for ( int i =1; i < bean.getBin().size() ; i++) {
                String bin = bean.getBin().get(i);
                if (!TextUtils.isEmpty(bin)){
                    binValues.append(",").append(bin);
                }
            }
            c.put("bin", binValues.toString());
        }
        return c;
    }

    /**
     * Returns the first row whose server_id matches, or null when none matches or the query
     * throws.
     */
    public static WalletTemplateBean getTemplateByServerId(Context context, String server_id){
        DatabaseWrapper db = DbProvider.getReadableDatabase(context);
        Cursor cursor = null;
        WalletTemplateBean bean = null;
        try {
            String selection =  "server_id=?";
            String selectionArgs[] = {server_id};
            cursor = db.query("wallet_templates", null, selection, selectionArgs, null, null, null);
            if(cursor!=null){
                if(cursor.moveToNext()){
                   bean=cursorToTemplate(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
            cursor.close();
        }
        return bean;
    }
    /**
     * Reads id and server_id by position 0 and 1, so with a null projection the table's first two
     * columns must be in that order. Local paths are derived from the server id, not read from the
     * row. split drops trailing empty pieces, and a null or empty "bin" leaves the bean's list
     * unset.
     */
    private static WalletTemplateBean cursorToTemplate(Cursor cursor){
        WalletTemplateBean bean = new WalletTemplateBean();
        int index =0;
        bean.setId(cursor.getLong(index++));
        bean.setServerId(cursor.getString(index++));
        bean.setPicPatha(cursor.getString(cursor.getColumnIndex("picpatha")));
        bean.setPicPathb(cursor.getString(cursor.getColumnIndex("picpathb")));
        bean.setLocalPatha(FileUtils2.getFrontImagePath(bean.getServerId()));
        bean.setLocalPathb(FileUtils2.getBackImagePath(bean.getServerId()));
        bean.setVcard(FileUtils2.getLayoutJsonPath(bean.getServerId()));
        bean.setCardType(cursor.getInt(cursor.getColumnIndex("cardtype")));
        bean.setCardTypeName(cursor.getString(cursor.getColumnIndex("cardtypename")));
        bean.setCardUnits(cursor.getInt(cursor.getColumnIndex("cardunits")));
        bean.setCardUnitsMame(cursor.getString(cursor.getColumnIndex("cardunitsname")));
        bean.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        bean.setRule(cursor.getString(cursor.getColumnIndex("rule")));
        bean.setModifyTime(cursor.getLong(cursor.getColumnIndex("modify_time")));
        String bins = cursor.getString(cursor.getColumnIndex("bin"));
        if(!TextUtils.isEmpty(bins))
            bean.setBin(Arrays.asList(bins.split(",")));
        return bean;
    }


    /**
     * Only updates; when no row has this server_id, nothing is inserted and the BIN rows stay as
     * they were. The update rewrites every column that toContentValues sets.
     */
    public static void saveTemplate(Context context, WalletTemplateBean bean){
        DatabaseWrapper db = DbProvider.getWritableDatabase(context);
        synchronized (DbProvider.lock) {
            db.beginTransaction();
            try {
                String selectionArgs[] = {bean.getServerId()};
                int num = db.update("wallet_templates", toContentValues(bean), " server_id=?", selectionArgs);
                // BIN rows are rewritten only when the template row existed, its card type is a
                // bank card and it brings BINs: a null or empty list keeps the stored rows, as it
                // keeps the stored "bin".
                if (num > 0) {
                    if (FunctionCardType.valueOf(bean.getCardType()).isBankCard()
                            && bean.getBin() != null && bean.getBin().size() > 0) {
                        replaceBinValues(db, bean.getServerId(), bean.getBin());
                    }

                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Removes every BIN row of the template, whatever its value.
     */
    private static void deleteBinValues(DatabaseWrapper db, String templateId) {
        String selection = "tempId=?";
        String selectionArgs[] = {templateId};
        db.delete("wallet_binvalue", selection, selectionArgs);
    }
    /**
     * Deletes first and then inserts one row per non-empty BIN with its length. Duplicate BINs
     * become separate rows, and a null or empty list leaves the template with no BIN rows.
     */
    private static void replaceBinValues(DatabaseWrapper db, String templateId, List<String> bins) {
        deleteBinValues(db, templateId);
        if (bins != null && !bins.isEmpty()) {
            for (String bin : bins) {
                if(!TextUtils.isEmpty(bin)){
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("tempId", templateId);
                    contentValues.put("binvalue", bin);
                    contentValues.put("length", bin.length());
                    db.insert("wallet_binvalue", null, contentValues);
                }
            }
        }
    }

    /**
     * On a positive insert result, the new row id is written back into the bean. For bank-card
     * types, any BIN rows already stored under the same server id are replaced, or only removed
     * when getBin() is null. Returning inside try still runs endTransaction after the transaction
     * has been marked successful.
     */
    public static long insertTemplate(Context context, WalletTemplateBean bean){
        DatabaseWrapper db = DbProvider.getWritableDatabase(context);
        synchronized (DbProvider.lock) {
            db.beginTransaction();
            try {
                long ret = db.insert("wallet_templates", null, toContentValues(bean));
                if (ret > 0) {
                    bean.setId(ret);
                    if (FunctionCardType.valueOf(bean.getCardType()).isBankCard()) {
                        replaceBinValues(db, bean.getServerId(), bean.getBin());
                    }
                }
                db.setTransactionSuccessful();
                return ret;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Substring match on the comma-joined column: "4111" matches a row holding "411111,522222".
     * Only the first row in query order is returned. A '%' or '_' in the argument acts as a LIKE
     * wildcard.
     */
    public static WalletTemplateBean getTemplateByBin(Context context, String bin){
        DatabaseWrapper db = DbProvider.getReadableDatabase(context);
        Cursor cursor = null;
        WalletTemplateBean bean=null;
        try {
            String selection =  "bin like '%'||?||'%' ";
            String selectionArgs[] = {bin};
            cursor = db.query("wallet_templates", null, selection, selectionArgs, null, null, null);

            if(cursor!=null){
                if(cursor.moveToNext()){
                    bean=cursorToTemplate(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return bean;
    }

}
