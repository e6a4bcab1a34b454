/*
 * Persists CardContact objects as rows of the card_extends_new table, each tied to a card through
 * card_id. readCardExtend and cardExtendValues convert between a row and a CardContact. The public
 * methods list one card's rows, save a single item, or rewrite a card's set in bulk. The bulk
 * methods hold EcardDatabaseHelper.lock and run in one transaction. Rows are matched for update
 * and delete by extenddetailid, which carries the item's priority.
 */
package com.telnero.ecard.model.cardstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telnero.ecard.model.account.ProviderHelper;
import com.telnero.ecard.model.cards.group.CardContact;
import com.telnero.ecard.model.provider.EcardDatabaseHelper;
import com.telnero.ecard.model.provider.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class CardExtendDao extends ProviderHelper {
	public CardExtendDao(Context context, String dbName) {
		super(context, dbName);
	}
	/**
	 * Looks each column up by name, so column order does not matter. Several columns land in
	 * setters of other names: respath in address, localpath in organization, smallpath in url,
	 * content in subtitle, sort in level, width in extra and height in mobile. cardExtendValues
	 * must keep the same pairing for a row to read back as it was written.
	 */
	private CardContact readCardExtend(Cursor cursor) {

		CardContact contact = new CardContact();

		contact.setId(cursor.getInt(cursor
				.getColumnIndex("_id")));
		contact.setServerId(cursor.getString(cursor
				.getColumnIndex("server_id")));

		contact.setPriority(cursor.getInt(cursor
				.getColumnIndex("extenddetailid")));

		contact.setLocalId(cursor.getLong(cursor
				.getColumnIndex("card_id")));
		contact.setKind(cursor.getInt(cursor
				.getColumnIndex("mime_type")));
		contact.setTitle(cursor.getString(cursor
				.getColumnIndex("title")));
		contact.setAddress(cursor.getString(cursor
				.getColumnIndex("respath")));
		contact.setOrganization(cursor.getString(cursor
				.getColumnIndex("localpath")));
		contact.setUrl(cursor.getString(cursor
				.getColumnIndex("smallpath")));

		contact.setModifyTime(cursor.getLong(cursor
				.getColumnIndex("modify_time")));

		contact.setSubtitle(cursor.getString(cursor
				.getColumnIndex("content")));

		contact.setStatus(cursor.getInt(cursor
				.getColumnIndex("status")));
		contact.setLevel(cursor.getInt(cursor
				.getColumnIndex("sort")));

		contact.setExtra(cursor.getString(cursor
				.getColumnIndex("width")));

		contact.setMobile(cursor.getString(cursor
				.getColumnIndex("height")));

		return contact;
	}
	/**
	 * _id is never put, so inserts leave the row id to the table and updates never change it.
	 */
	private ContentValues cardExtendValues(CardContact extend) {

		final ContentValues values = new ContentValues();

		values.put("server_id",
				extend.getServerId());

		values.put("extenddetailid",
				extend.getPriority());

		values.put("card_id",
				extend.getLocalId());
		values.put("mime_type", extend.getKind());
		values.put("title", extend.getTitle());
		values.put("respath",extend.getAddress());
		values.put("localpath",
				extend.getOrganization());
		values.put("smallpath", extend.getUrl());
		values.put("modify_time",
				extend.getModifyTime());
		values.put("content",
				extend.getSubtitle());
		values.put("status", extend.getStatus());
		values.put("sort", extend.getLevel());
		values.put("width", extend.getExtra());
		values.put("height",
				extend.getMobile());

		return values;
	}
	/**
	 * Matches on extenddetailid alone, so every row holding this priority value is removed,
	 * whatever its card_id; returns the result of provider.delete.
	 */
	public int deleteCardExtend(CardContact extend) {
		DatabaseWrapper provider = openProvider();

		return provider.delete(
				"card_extends_new",
				"extenddetailid=?",
				new String[] { "" + extend.getPriority() });
	}
	/**
	 * Takes the provider from the caller so the bulk methods can insert inside the transaction
	 * they already opened.
	 */
	public long insertCardExtend(DatabaseWrapper provider, CardContact extend) {

		return provider.insert("card_extends_new",
				(String) null, cardExtendValues(extend));
	}
	/**
	 * Never returns null: a null cursor or no matching row gives an empty list, and the cursor is
	 * closed in finally even when reading throws. The where clause is built from a long, so no
	 * quoting is involved.
	 */
	public List<CardContact> listCardExtends(long cardId) {
		List<CardContact> extends2 = new ArrayList<>();

		DatabaseWrapper provider = openProvider();

		Cursor cursor = null;
		String where = "card_id=" + cardId;

		try {

			cursor = provider.query("card_extends_new",
					null, where, null, null, null,
					"card_id desc");
			if (cursor == null) {
				return extends2;
			} else {

				while (cursor.moveToNext()) {
					CardContact extend = readCardExtend(cursor);
					extends2.add(extend);
				}
			}
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
		return extends2;
	}
	public void clearCardExtends(long cardId,
								 List<CardContact> extendList) {

		DatabaseWrapper provider = openProvider();
		// Taking the shared lock before beginTransaction keeps other writers that use the same
		// lock from interleaving with this one.
		synchronized (EcardDatabaseHelper.lock) {
			provider.beginTransaction();
			try {

			for (CardContact extend : listCardExtends(cardId)) {
				deleteCardExtend(extend);
			}

			provider.setTransactionSuccessful();
			} finally {
			provider.endTransaction();
			}
		}

	}
	public int updateCardExtend(DatabaseWrapper provider, CardContact extend) {

		return provider.update("card_extends_new",
				cardExtendValues(extend),
				"extenddetailid=?",
				new String[] { "" + extend.getPriority() });
	}
	/**
	 * A negative id marks an item not yet stored. Id -1 inserts a new row, while id 5 updates the
	 * rows whose extenddetailid equals the item's priority, not the row with _id 5.
	 */
	public void saveCardExtend(CardContact extend) {
		DatabaseWrapper provider = openProvider();

		if (extend.getId() < 0) {
			insertCardExtend(provider, extend);

		} else {
			updateCardExtend(provider, extend);
		}
	}
	public void replaceCardExtends(long cardId,
								   List<CardContact> extendList) {

		DatabaseWrapper provider = openProvider();
		synchronized (EcardDatabaseHelper.lock) {
			provider.beginTransaction();
			try {

			// Deletes and inserts share one transaction, so if any step throws,
			// setTransactionSuccessful is skipped and neither the deletions nor the inserts are
			// committed.
			for (CardContact extend : listCardExtends(cardId)) {
				deleteCardExtend(extend);
			}

			for (CardContact extend : extendList) {
				// Overwrites each item's localId with cardId, so the caller's objects are changed
				// and point at this card afterwards.
				extend.setLocalId(cardId);
				insertCardExtend(provider, extend);
			}

			provider.setTransactionSuccessful();
			} finally {
			provider.endTransaction();
			}
		}

	}
	public void appendCardExtends(long cardId,
								  List<CardContact> extendList) {

		DatabaseWrapper provider = openProvider();
		synchronized (EcardDatabaseHelper.lock) {
			provider.beginTransaction();
			try {

			// Unlike replaceCardExtends, existing rows are kept, so appending an item already
			// stored adds a second row for it.
			for (CardContact extend : extendList) {
				extend.setLocalId(cardId);
				insertCardExtend(provider, extend);
			}

			provider.setTransactionSuccessful();
			} finally {
			provider.endTransaction();
			}
		}

	}
}
