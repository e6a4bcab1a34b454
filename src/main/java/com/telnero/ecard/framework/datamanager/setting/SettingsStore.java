/*
 * Reads and writes named integer settings kept by a separate settings content provider, where each
 * row pairs a "name" with a "value". Every getter queries SettingsColumns.CONTENT_URI with
 * selection "name=?" and the one-column projection, and every setter calls update with the same
 * selection. Setters never insert, so a name with no row is not created and the logged count is 0.
 * Getters fall back to a default when no row matches: -1 for NetMode and 0 for the others. When
 * several rows share a name, the value of the last one read is returned.
 */
package com.telnero.ecard.framework.datamanager.setting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.telnero.ecard.framework.util.Logger;

public class SettingsStore {

	/**
	 * The base authority URI; the table URI below adds the "settings" path to it.
	 */
	public static final Uri SETTINGS_URI = Uri
			.parse("content://com.telnero.ecard.settings");
	public static final class SettingsColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				SETTINGS_URI, "settings");
		/**
		 * Only the value column is requested, so the getters find it by name in a one-column
		 * cursor.
		 */
		private static final String[] PROJECTION = { "value" };
	}

    /**
     * 获取网络模式
     */
    public static int getNetMode(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String selection = "name" + "=?";
        String[] selectionArgs = new String[]{"NetMode"};
        Cursor cursor = resolver.query(SettingsColumns.CONTENT_URI,
                SettingsColumns.PROJECTION, selection, selectionArgs, null);
        // -1 tells a missing NetMode row apart from any value actually stored, such as 0.
        int netMode = -1;
        if (cursor != null && cursor.getCount() > 0) {
            // The loop overwrites netMode on each row, so the last matching row decides the
            // result.
            while (cursor.moveToNext()) {
                netMode = cursor.getInt(cursor.getColumnIndex("value"));
            }
        }
        // The close is kept outside the row check, so a cursor with zero rows is closed as well.
        if (cursor != null) {
            cursor.close();
        }
        return netMode;
    }

    public static void setNetMode(Context context, int netMode) {
        ContentResolver resolver = context.getContentResolver();
        String selection = "name" + "=?";
        String[] selectionArgs = new String[]{"NetMode"};
		ContentValues values = new ContentValues();
		values.put("value", netMode);
		// update returns the number of rows changed; 0 means no row named NetMode exists and
		// nothing was stored.
		int count = resolver.update(SettingsColumns.CONTENT_URI, values, selection, selectionArgs);
        Logger.debug("Setting", "setNetMode count = " + count);
    }

    public static int getAutoSyncFrequency(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String selection = "name" + "=?";
        String[] selectionArgs = new String[]{"AutoSyncFrequency"};
        Cursor cursor = resolver.query(SettingsColumns.CONTENT_URI,
                SettingsColumns.PROJECTION, selection, selectionArgs, null);
        // 0 is returned when no AutoSyncFrequency row exists.
        int frequency = 0;
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                frequency = cursor.getInt(cursor.getColumnIndex("value"));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return frequency;
    }

    public static void setAutoSyncFrequency(Context context, int frequency) {
        ContentResolver resolver = context.getContentResolver();
        String selection = "name" + "=?";
        String[] selectionArgs = new String[]{"AutoSyncFrequency"};
		ContentValues values = new ContentValues();
		values.put("value", frequency);
		// As with the other setters, no row is created if the name is absent.
		int count = resolver.update(SettingsColumns.CONTENT_URI, values, selection, selectionArgs);
        Logger.debug("Setting", "setAutoSyncFrequency count = " + count);
    }
    
    public static int getFullSearch(Context context) {
    	ContentResolver resolver = context.getContentResolver();
    	String selection = "name" + "=?";
    	String[] selectionArgs = new String[]{"FullSearch"};
    	Cursor cursor = resolver.query(SettingsColumns.CONTENT_URI,
    			SettingsColumns.PROJECTION, selection, selectionArgs, null);
    	// 0 is returned when no FullSearch row exists.
    	int status= 0;
    	if (cursor != null && cursor.getCount() > 0) {
    		while (cursor.moveToNext()) {
    			status = cursor.getInt(cursor.getColumnIndex("value"));
    		}
    	}
    	if (cursor != null) {
    		cursor.close();
    	}
    	Logger.debug("Setting", "setAutoSyncFrequency status = " + status);
    	return status;
    }

	/**
	 * 设置位置信息的开关
	 * @param posLocation 位置信息开关值
     */
	public static void setPosLocationStatus(Context context,int posLocation){
		ContentResolver resolver = context.getContentResolver();
		String selection = "name" + "=?";
		String[] selectionArgs = new String[]{"PosLocation"};
		ContentValues values = new ContentValues();
		values.put("value", posLocation);
		// PosLocation is written here; no getter in this class reads it back.
		int count = resolver.update(SettingsColumns.CONTENT_URI, values, selection, selectionArgs);
		Logger.debug("Setting", "setPosLocationStatus count = " + count);
	}

	/**
	 * SettingsStore 获取免打扰设置标志位
	 */
	public static int getOrangeShowNotDisturb(Context context){
		ContentResolver resolver = context.getContentResolver();
		String selection = "name" + "=?";
		String[] selectionArgs = new String[]{"OrangeShowNotDisturb"};
		Cursor cursor = resolver.query(SettingsColumns.CONTENT_URI,
				SettingsColumns.PROJECTION, selection, selectionArgs, null);
		// 0 is returned when no OrangeShowNotDisturb row exists, the same as a stored 0.
		int status= 0;
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				status = cursor.getInt(cursor.getColumnIndex("value"));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return status;
	}
	
	public static void setFullSearch(Context context,int status){
		ContentResolver resolver = context.getContentResolver();
		String selection = "name" + "=?";
		// Uses the same name as getFullSearch, so the value written here is the one read back
		// there.
		String[] selectionArgs = new String[]{"FullSearch"};
		ContentValues values = new ContentValues();
		values.put("value", status);
		int count = resolver.update(SettingsColumns.CONTENT_URI, values, selection, selectionArgs);
		Logger.debug("Setting", "setAutoSyncFrequency count = " + count);
	}

	public static void setNoAnyoneExchangeCards(Context context,int status){
		ContentResolver resolver = context.getContentResolver();
		String selection = "name" + "=?";
		// The row name is the exact string "NoAnyoneExchangCards"; any reader must use that
		// spelling to reach the same row.
		String[] selectionArgs = new String[]{"NoAnyoneExchangCards"};
		ContentValues values = new ContentValues();
		values.put("value", status);
		int count = resolver.update(SettingsColumns.CONTENT_URI, values, selection, selectionArgs);
		Logger.debug("Setting", "setAutoSyncFrequency count = " + count);
	}



	/**
	 * Settingsstore免打扰设置
	 * @param isShow 是否显示免打扰
     */
	public static void setOrangeShowNotDisturb(Context context,int isShow){
		ContentResolver resolver = context.getContentResolver();
		String selection = "name" + "=?";
		String[] selectionArgs = new String[]{"OrangeShowNotDisturb"};
		ContentValues values = new ContentValues();
		// The int is stored as written and read back unchanged by getOrangeShowNotDisturb under
		// the same name.
		values.put("value", isShow);
		int count = resolver.update(SettingsColumns.CONTENT_URI, values, selection, selectionArgs);
		Logger.debug("Setting", "setAutoSyncFrequency count = " + count);
	}
}
