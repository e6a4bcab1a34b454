/*
 * Copies a bundled SQLite database out of a raw resource into the app's database directory on
 * first use, then opens it and collects the area_code column of the chinese_phone_area_code table
 * into a set. loadAreaCodes drives the flow: it calls openDatabase, keeps the handle in the
 * database field, queries, then closes the cursor and the database, so each call reopens the file.
 */
package com.telnero.ecard.framework.datamanager.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class AreaCodeLoader {

	/**
	 * The directory is the parent of the path the framework gives for this database name, so the
	 * copy sits beside the app's other databases.
	 */
	private final String dbDirectory = BaseApplication.getAppContext().getDatabasePath("oradatabases.db").getParent();
	private final String dbName = "oradatabases.db";
	SQLiteDatabase database;

	private SQLiteDatabase openDatabase() {
		SQLiteDatabase result = null;
		try {
			String filePath = dbDirectory + File.pathSeparator + dbName;
			// 判断目录是否存在，不存在则创建该目录
			File dirFile = new File(dbDirectory);
			if (!dirFile.exists()) {
				// mkdir creates only the last missing directory level, and its boolean result is
				// not checked.
				dirFile.mkdir();
			}

			// 判断文件是否存在，不存在则从raw资源复制
			File dbFile = new File(filePath);
			// The raw resource is copied only while no file exists, so a file already on disk is
			// reused as it is.
			if (!dbFile.exists()) {
				// 获取raw数据库
				InputStream is = BaseApplication.getAppContext()
						.getResources().openRawResource(R.raw.oradatabase);
				// 输出流
				FileOutputStream fos = new FileOutputStream(filePath);
				// 根据缓冲区大小读写文件
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks; read returns -1 at end of stream, and the count <= 0 test
				// ends the loop on that or on a zero-length read.
				while (true) {
					int count = is.read(buffer);
					if (count <= 0) {
						break;
					}
					fos.write(buffer, 0, count);
				}
				// 关闭流连接
				fos.close();
				is.close();
			}

			// 打开数据库文件
			result = SQLiteDatabase.openOrCreateDatabase(filePath, null);
		} catch (Exception e) {
		}

		// Null when any step above threw, because the catch block keeps no error.
		return result;
	}

	/**
	 * 加载城市区号
	 * 
	 * @return 返回城市区号数据集合
	 */
	public Set<String> loadAreaCodes() {
		// 结果集
		Set<String> result = new HashSet<String>();
		// 打开数据库
		database = openDatabase();

		// 查询区号数据
		String sql = "select * from chinese_phone_area_code";
		Cursor cursor = database.rawQuery(sql, null);
		// 列数
		int columnCount = cursor.getColumnCount();

		if (cursor != null && cursor.getCount() > 0) {
			// Every column of each row is visited, but only the one named area_code is kept; the
			// set drops duplicate codes shared by several rows.
			while (cursor.moveToNext()) {
				for (int i = 0; i < columnCount; i++) {
					String cols_name = cursor.getColumnName(i);
					// 当前字段对应的值
					String value = cursor.getString(cursor
							.getColumnIndex(cols_name));

					// 区号字段
					if (cols_name.equals("area_code")) {
						result.add(value);
					}
				}
			}
		}

		// 释放cursor
		if (cursor != null) {
			cursor.close();
		}
		// 关闭数据库
		database.close();

		return result;
	}
}
