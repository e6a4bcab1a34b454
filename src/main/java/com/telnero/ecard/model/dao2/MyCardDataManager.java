/*
 * Keeps the signed-in client's saved cards as rows in the "wallet" table, opened through
 * openProvider(), and keeps each card's front and back JPEG images under a per-client folder on
 * external storage. Writes go to the table first and then pass the card id to SyncLauncher.
 * updateMyCardName and decrementSortAbove set synced to 0. Deletion is soft: deleteMyCard sets
 * is_delete, closes the gap in sort_in_all and removes the image files. Image paths come from
 * getBaseDir, so they depend on the client id that LoginDataReader returns at the moment of each
 * call.
 */
package com.telnero.ecard.model.dao2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.account.ProviderHelper;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.card2.CardBean;
import com.telnero.ecard.model.event.BusProvider;
import com.telnero.ecard.model.event.OperationEvent;
import com.telnero.ecard.model.provider.DatabaseWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * ProviderHelper supplies openProvider(), which each instance method calls for its own database
 * handle; the constructor passes its arguments straight to it.
 */
public class MyCardDataManager extends ProviderHelper {

    /**
     * Same value as WalletContract.CONTENT_URI, so callers can use either constant.
     */
    public static final Uri CONTENT_URI = WalletContract.CONTENT_URI;

    public static final class WalletContract{
        public static final Uri CONTENT_URI = Uri.parse("content://com.telnero.ecard.mywallet.provider/wallet");
    }

    public MyCardDataManager(Context cxt, String model) {
        super(cxt, model);
    }

    /**
     * Uses the app's external files directory when it exists and has a path, else the shared
     * external storage root, then appends the client id and a slash; e.g. "/x/files" with client
     * "c1" gives "/x/files/c1/".
     */
    public static String getBaseDir(Context context) {
        String clientId = getClientId(context);
        String sd = null;
        File extFilesDir = context.getExternalFilesDir(null);
        if (extFilesDir != null) {
            sd = extFilesDir.getAbsolutePath();
        }

        if (TextUtils.isEmpty(sd)) {
            sd = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return sd + "/" + clientId + "/";
    }

    /**
     * Creates any missing folders and ignores the mkdirs result; the trailing separator lets
     * callers append a file name directly.
     */
    public static String getOrCreateDir(Context context, String dir) {
        String d = getBaseDir(context) + dir + File.separator;
        File f = new File(d);
        if (!f.exists()) f.mkdirs();
        return d;
    }

    /**
     * Builds "<base>/Wallets/<uid>_front.jpg" or "_back.jpg" and creates the folder as a side
     * effect; e.g. uid "abc" with isFront false ends in "Wallets/abc_back.jpg". A null uid gives
     * null.
     */
    public static String getCardImagePath(Context context, String uid, boolean isFront) {
        if (uid == null) return null;
        String path = getOrCreateDir(context, "Wallets") + uid;
        if (isFront) {
            path += "_front.jpg";
        } else {
            path += "_back.jpg";
        }
        return path;
    }

    /**
     * Returns the written file's path, or null when uid or bmp is null or writing throws
     * IOException; the JPEG is written at quality 80.
     */
    public static String setCardImage(Context context, String uid, boolean isFront, Bitmap bmp) {
        Logger.debug("MW.MyCardDataManager", "setCardImage, uid: " + uid + ", isFront: " + isFront);
        String cardImagePath = null;
        if (uid != null && bmp != null) {
            String path = getCardImagePath(context, uid, isFront);
            String dir = getOrCreateDir(context, "wallets");
            File dirs = new File(dir);
            if (!dirs.exists()) dirs.mkdirs();
            File file = new File(path);
            // Removing the old file first means the new image replaces, rather than joins, any
            // earlier one.
            if (file.exists()) file.delete();
            try {
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
                cardImagePath = file.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cardImagePath;
    }

    /**
     * Null for a null uid, and also when BitmapFactory cannot decode the file, which includes a
     * missing file.
     */
    public static Bitmap getCardImage(Context context, String uid, boolean isFront) {
        Bitmap bitmap = null;
        if (uid != null) {
            Logger.debug("MW.MyCardDataManager", "getCardImage, uid: " + uid + ", isFront: " + isFront);
            String path = getCardImagePath(context, uid, isFront);
            try {
                bitmap = BitmapFactory.decodeFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Removes both sides; a file that does not exist is skipped silently.
     */
    public static void delCardImages(Context context, String uid) {
        if (uid != null) {
            Logger.debug("MW.MyCardDataManager", "delCardImage, uid: " + uid);
            String path = getCardImagePath(context, uid, true);
            File f = new File(path);
            if (f.exists()) f.delete();
            path = getCardImagePath(context, uid, false);
            f = new File(path);
            if (f.exists()) f.delete();
        }

    }

    public static void delCardBackImage(Context context, String uid) {
        if (uid != null) {
            Logger.debug("MW.MyCardDataManager", "delCardImage, uid: " + uid);
            String path = getCardImagePath(context, uid, false);
            File f = new File(path);
            if (f.exists()) f.delete();
        }

    }

    /**
     * Read on every call rather than cached, so it follows whichever login data is current.
     */
    private static String getClientId(Context context) {
        String clientId = LoginDataReader.loadLoginData(context).getClientId();
        return clientId;
    }
    /**
     * sort_in_all(index)大于 sortIndex 的记录 sort值都减一
     * */
    public void decrementSortAbove(Context cxt, int sortIndex){
        DatabaseWrapper db = openProvider();
        Cursor cursor = null;
        try {
            // The selection tests sort_in_all alone, so is_delete and client_id do not limit which
            // rows shift.
            String selection = "sort_in_all>?";
            String selectionArgs[] = {sortIndex + ""};
            String columns[] = {"id", "sort_in_all"};
            // Example: rows at 5, 4 and 3 with sortIndex 2 are visited in that order and become 4,
            // 3 and 2; the row at 2 itself is untouched.
            String orderby = "sort_in_all desc";
           cursor = db.query("wallet", columns, selection, selectionArgs, null, null, orderby);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    int sortN = cursor.getInt(cursor.getColumnIndex("sort_in_all")) - 1;
                    values.put("sort_in_all", sortN);
                    // Each shifted row is marked unsynced and gets its own sync request, so n
                    // shifted rows start n syncs.
                    values.put("synced", 0);
                    String where = "id=?";
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String whereArgs[] = {id};
                    db.update("wallet", values, where, whereArgs);
                    BaseBean baseBean = new BaseBean(id, 7);
                    SyncLauncher.startSyncWithData(cxt, "wallet", baseBean);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Always inserts a new row, never updates. Image URL columns are set only when non-empty, so
     * empty ones keep the table default. client_id comes from the current login, not from
     * cardBean.
     */
    public void saveMyCard(Context cxt, CardBean cardBean, boolean hasFront, boolean syncAsync) {
        DatabaseWrapper db = openProvider();
        ContentValues values = new ContentValues();
        values.put("synced", cardBean.synced ? 1 : 0);
        values.put("is_delete", 0);
        String _id = cardBean.getCardId();
        values.put("client_id", getClientId(cxt));
        values.put("sort_in_all", cardBean.getSortInAll());
        values.put("name",cardBean.getCardName());
        values.put("server_id", cardBean.getServerId());
        values.put("id", _id);
        if (!TextUtils.isEmpty(cardBean.getFrontImgUri()))
            values.put("front_img_url", cardBean.getFrontImgUri());
        if (!TextUtils.isEmpty(cardBean.getBackImgUri()))
            values.put("back_img_url", cardBean.getBackImgUri());
        db.insert("wallet", null, values);
        // The OperationEvent goes out only when the bean's getId() is zero or more; the sync
        // request depends only on syncAsync.
        if (cardBean.getId()>=0) {
            OperationEvent event = new OperationEvent();
            event.setOper(0);
            BusProvider.getBus().post(event);
        }
        if (syncAsync)
            SyncLauncher.startSyncWithData(cxt, "wallet", new BaseBean(_id, 7));
    }

    /**
     * imgUrl, when non-empty, is stored as back_img_url. Resetting is_delete to 0 brings a
     * soft-deleted card back. A sync starts only when at least one row matched CardUUID.
     */
    public void updateMyCardName(Context cxt, String imgUrl, String CardUUID, String CardName) {
        DatabaseWrapper db = openProvider();
        ContentValues values = new ContentValues();
        Logger.debug("++++", "updateMyCardName, imgUrl" + imgUrl);
        values.put("name", CardName);
        if (!TextUtils.isEmpty(imgUrl)) values.put("back_img_url", imgUrl);
        values.put("synced",  0);
        values.put("is_delete", 0);
        String where = "id=?";
        String whereArgs[] = {CardUUID};
        int ret = db.update("wallet", values, where, whereArgs);
        if (ret > 0) {
            SyncLauncher.startSyncWithData(cxt, "wallet", new BaseBean(CardUUID, 7));
        }
    }


    /**
     * Names of the current client's non-deleted cards, highest sort_in_all first; an empty list on
     * no rows or on any error.
     */
    public List<String> getMyCardNames(Context cxt) {
        DatabaseWrapper db = openProvider();
        List<String> list = new ArrayList<>();
        String where = "is_delete=0 AND client_id=?";
        String whereArgs[] = {getClientId(cxt)};
        Cursor cursor = null;
        try {
            cursor = db.query("wallet", null, where, whereArgs, null, null, "sort_in_all desc");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }


    /**
     * Filters only on is_delete, so cards of every client_id are returned. No bitmaps are loaded,
     * unlike getMyCardById. "modifedtime" is the column name the table uses.
     */
    public List<CardBean> getAllMyCards(Context cxt) {
        DatabaseWrapper db = openProvider();
        List<CardBean> list = new ArrayList<>();
        String where = "is_delete=0";
        Cursor cursor = null;
        try {
            cursor = db.query("wallet", null , where, null, null, null, "sort_in_all desc");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    CardBean cardBean = new CardBean();
                    cardBean.setCardId(cursor.getString(cursor.getColumnIndex("id")));
                    cardBean.setSortInAll(cursor.getInt(cursor.getColumnIndex("sort_in_all")));
                    cardBean.setCardName(cursor.getString(cursor.getColumnIndex("name")));
                    cardBean.setModifyTime(cursor.getString(cursor.getColumnIndex("modifedtime")));
                    cardBean.setFrontImgUri(cursor.getString(cursor.getColumnIndex("front_img_url")));
                    cardBean.setBackImgUri(cursor.getString(cursor.getColumnIndex("back_img_url")));
                    cardBean.setServerId(cursor.getString(cursor.getColumnIndex("server_id")));
                    list.add(cardBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }


    /**
     * Matches on id alone, so a soft-deleted card is still found. Both image files are also
     * decoded into the bean. Returns null for an empty id, no matching row, or any error.
     */
    public CardBean getMyCardById(Context cxt, String cardId ) {
        DatabaseWrapper db = openProvider();
        CardBean cardBean = null;
        if (!TextUtils.isEmpty(cardId)) {
            Cursor cursor = null;
            String where = "id=?";
            String[] whereArgs = {cardId};
            try {
                cursor = db.query("wallet", null, where, whereArgs, null, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    if (cursor.moveToNext()) {
                        cardBean = new CardBean();
                        cardBean.setCardId(cursor.getString(cursor.getColumnIndex("id")));
                        cardBean.setSortInAll( cursor.getInt(cursor.getColumnIndex("sort_in_all")));
                        cardBean.setCardName(cursor.getString(cursor.getColumnIndex("name")));
                        cardBean.setModifyTime(cursor.getString(cursor.getColumnIndex("modifedtime")));
                        cardBean.setFrontImgUri(cursor.getString(cursor.getColumnIndex("front_img_url")));
                        cardBean.setBackImgUri(cursor.getString(cursor.getColumnIndex("back_img_url")));
                        cardBean.setServerId(cursor.getString(cursor.getColumnIndex("server_id")));
                    }
                    cardBean.setFrontImg(getCardImage(cxt, cardBean.getCardId(), true));
                    cardBean.setBackImg(getCardImage(cxt, cardBean.getCardId(), false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return cardBean;
    }

    /**
     * Marks the row deleted with synced set to 1 and returns true only when the update changed a
     * row. The later steps run even when the update failed.
     */
    public boolean deleteMyCard(Context cxt, String cardId) {
        boolean success = false;
        DatabaseWrapper db = openProvider();
        if ( TextUtils.isEmpty(cardId) ) {
            Logger.error("MW.MyCardDataManager", "deleteMyCardData Error: id is null!");
        } else {
            ContentValues c = new ContentValues();
            c.put("is_delete", 1);
            c.put("synced", 1);
            int ret = db.update("wallet", c, "id =?", new String[]{cardId});
            if (ret <= 0) {
                Logger.error("MW.MyCardDataManager", "deleteMyCardData fail! CardUUID=" + cardId);
            } else {
                success = true;
            }
            // The row still exists after the soft delete, so its sort value can be read here.
            // Deleting a card at 3 while others sit at 4 and 5 moves them to 3 and 4. A result of
            // 0 or -1 (no row) shifts nothing.
            int sort = getSortIndex(cxt, cardId);
            if (sort > 0) {
                decrementSortAbove(cxt, sort);
            }
            delCardBackImage(cxt, cardId);
            delCardImages(cxt, cardId);
            if (success)
                SyncLauncher.startSyncWithData(cxt, "wallet", new BaseBean(cardId, 16));
        }
        return success;
    }


    /**
     * Returns -1 when no row matches or the query throws; only the first matching row is read.
     */
    public int getSortIndex(Context cxt, String cardId) {
        Cursor cursor = null;
        int sort = -1;
        DatabaseWrapper db = openProvider();
        try {
            cursor = db.query("wallet", new String[]{"sort_in_all"}, "id = ?", new String[] {cardId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    sort = cursor.getInt(cursor.getColumnIndex("sort_in_all"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sort;
    }
}
