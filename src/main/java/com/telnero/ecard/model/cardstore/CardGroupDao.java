/*
 * Stores card groups in card_groups and the membership of cards in groups in group_data, where
 * each row links a card_id to a group_id and carries a state. Private readers turn cursors into
 * CardGroup and GroupData lists by column position, and private builders turn objects into
 * ContentValues for insert and update. Most read methods close their cursor in finally and print
 * query errors instead of throwing them. Rows with state below 2 are the ones counted for a group,
 * and saveGroupData reconciles rows whose state flips between 1 and 2.
 */
package com.telnero.ecard.model.cardstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telnero.ecard.model.account.ProviderHelper;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.model.cards.group.GroupData;
import com.telnero.ecard.model.provider.EcardDatabaseHelper;
import com.telnero.ecard.model.provider.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class CardGroupDao extends ProviderHelper {
	/**
	 * Reads by position, so the card_groups column order decides which value lands in which field:
	 * 0 id, 1 name, 2 server id, 3 sort order, 4 created time, 5 state, 6 count. Type is always
	 * set to 3 and important to false, whatever the row holds.
	 */
	private List<CardGroup> readCardGroups(Cursor cursor) {
		List<CardGroup> groups = new ArrayList<>();

		while (cursor.moveToNext()) {
			CardGroup group = new CardGroup();
			group.setGroupId(cursor.getLong(0));
			group.setName(cursor.getString(1));
			group.setCount(cursor.getInt(6));
			group.setType(3);
			group.setImportant(false);
			group.setCreatedTime(cursor.getLong(4));
			group.setServerId(cursor.getString(2));
			group.setState(cursor.getInt(5));
			group.setSortOrder(cursor.getInt(3));

			// listCardGroups appends a computed count column
			if(cursor.getColumnCount() == 8){
				group.setCount(cursor.getInt(7));
			}

			groups.add(group);
		}

		return groups;
	}

	/**
	 * Only columns 0, 1, 2 and 5 of group_data are read, as id, group id, card id and state; an
	 * empty cursor gives an empty list.
	 */
	private List<GroupData> readGroupData(Cursor cursor) {
		List<GroupData> groupDatas = new ArrayList<>();
		
		while (cursor.moveToNext()) {
			GroupData group = new GroupData();

			group.setId(cursor.getLong(0));
			group.setCardId(cursor.getLong(2));
			group.setGroupId(cursor.getLong(1));
			group.setState(cursor.getInt(5));

			groupDatas.add(group);
		}
		
		return groupDatas;
	}

	/**
	 * Matches on the group_id and card_id pair rather than _id, so every row for that pair takes
	 * the new card, group and state values.
	 */
	private void updateGroupData(GroupData groupData) {

		final ContentValues values = groupDataValues(groupData);

		DatabaseWrapper provider = openProvider();
		String where = "group_id=?" + " and " + "card_id=?";
		String[] selectionArgs = new String[] { String.valueOf(groupData.getGroupId()),
				String.valueOf(groupData.getCardId()) };
		provider.update("group_data", values, where, selectionArgs);
	}

	/**
	 * The created time is written to modify_time, and _id is never put, so updates keep the row
	 * id.
	 */
	private ContentValues cardGroupValues(CardGroup group) {
		ContentValues values = new ContentValues();
		values.put("group_name", group.getName());
		values.put("modify_time", group.getCreatedTime());
		values.put("sorting", group.getSortOrder());
		values.put("server_id", group.getServerId());
		values.put("state", group.getState());
		values.put("numcards", group.getCount());
		return values;
	}

	private ContentValues groupDataValues(GroupData group) {
		ContentValues values = new ContentValues();

		values.put("card_id", group.getCardId());
		values.put("group_id", group.getGroupId());
		values.put("state", group.getState());
		return values;
	}
	public CardGroupDao(Context context, String dbName) {
		super(context, dbName);
	}
	/**
	 * The row id returned by insert is written back into the group, then returned.
	 */
	public long insertCardGroup(CardGroup group) {
		final ContentValues values = cardGroupValues(group);

		DatabaseWrapper provider = openProvider();
		long id = provider.insert("card_groups",(String)null, values);
		group.setGroupId(id);
		return group.getGroupId();
	}
	/**
	 * select * hands the full table row to readCardGroups, so the count comes from column 6. The
	 * first match is returned, or null when none matches.
	 */
	public CardGroup getCardGroupById(long id) {

		Cursor cursor = null;
		DatabaseWrapper provider = openProvider();

		List<CardGroup> groups = null;

		try {
			cursor = provider.rawQuery("select * from card_groups where _id =?",
					new String[] { String.valueOf(id) });

			groups = readCardGroups(cursor);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return groups.size() > 0 ? groups.get(0) : null;
	}
	public CardGroup getCardGroupByServerId(String serverId) {
		Cursor cursor = null;
		DatabaseWrapper provider = openProvider();

		List<CardGroup> groups = null;

		try {
			cursor = provider.rawQuery("select * from card_groups where server_id =?",
					new String[] { serverId });

			groups = readCardGroups(cursor);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {

				cursor.close();
			}
		}

		return groups.size() > 0 ? groups.get(0) : null;
	}
	
	/**
	 * The state argument, not groupData's own state, is used in the match, which lets
	 * saveGroupData look for the opposite state of the same card and group pair.
	 */
	public GroupData findGroupData(GroupData groupData, int state) {
		Cursor cursor = null;
		DatabaseWrapper provider = openProvider();

		List<GroupData> existGroupData = null;

		try {

			cursor = provider
					.rawQuery(
							"select * from group_data where group_id = ? and card_id = ? and state = ? ",
							new String[] { String.valueOf(groupData.getGroupId()),
									String.valueOf(groupData.getCardId()),
									String.valueOf(state) });

			existGroupData = readGroupData(cursor);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return (existGroupData != null && existGroupData.size() > 0) ? existGroupData.get(0) : null;
	}
	
	/**
	 * Matches by _id, so groupData must hold the id of a row read back from the table. An error is
	 * printed and the delete rolled back without being thrown.
	 */
	public void deleteGroupData(GroupData groupData) {
		DatabaseWrapper provider = openProvider();
		provider.beginTransaction();
		try {

			String where = "_id=?";
			String[] selectionArgs = new String[] { String.valueOf(groupData.getId()) };

			provider.delete("group_data", where, selectionArgs);
			provider.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			provider.endTransaction();
		}
	}
	
	/**
	 * Runs under the shared database lock. insertGroupData throws on a failed insert, which skips
	 * setTransactionSuccessful, so either the whole batch is committed or none of it; after a
	 * rollback every item's id is 0.
	 */
	public void saveGroupDataList(List<GroupData> groupDataList) {

		DatabaseWrapper provider = openProvider();
		synchronized (EcardDatabaseHelper.lock) {
			try {
				provider.beginTransaction();
				for (GroupData groupData : groupDataList) {
					insertGroupData(groupData);
				}
				provider.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				// The batch is rolled back, so no item keeps the id of a row that was not kept.
				for (GroupData groupData : groupDataList) {
					groupData.setId(0);
				}
			} finally {
				provider.endTransaction();
			}
		}

	}
	/**
	 * Keeps groups with state 1, 2 or 3; if the query throws, the empty list made up front is
	 * returned.
	 */
	public List<CardGroup> listActiveCardGroups() {
		Cursor cursor = null;

		List<CardGroup> groups = new ArrayList<>();
		DatabaseWrapper provider = openProvider();
		try {

			cursor = provider.rawQuery(" select * from card_groups where state > 0 and state < 4", null);

			groups = readCardGroups(cursor);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {

				cursor.close();
			}
		}

		return groups;
	}
	
	/**
	 * Returns rows of every state for the group; returns null if the query throws.
	 */
	public List<GroupData> listGroupDataByGroup(
			long groupId) {
		Cursor cursor = null;
		List<GroupData> existGroupData = null;
		DatabaseWrapper provider = openProvider();
		try {

			cursor = provider
					.rawQuery(
							"select * from group_data where group_id = ? ",
							new String[] { String.valueOf(groupId) });

			existGroupData = readGroupData(cursor);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return existGroupData;
	}
	
	/**
	 * Matches on _id, so group must carry the id set by insertCardGroup or read back from the
	 * table.
	 */
	public void updateCardGroup(CardGroup group) {
		final ContentValues values = cardGroupValues(group);

		DatabaseWrapper provider = openProvider();
		provider.update("card_groups", values, "_id=?",
				new String[] { String.valueOf(group.getGroupId()) });
	}
	/**
	 * Throws when insert yields an id of 0 or less, which is what lets saveGroupDataList roll back
	 * its whole batch; on success the new id is stored into groupData.
	 */
	public void insertGroupData(GroupData groupData) throws Exception {
		final ContentValues values = groupDataValues(groupData);

		DatabaseWrapper provider = openProvider();
		long id = provider.insert("group_data",
				(String) null, values);
		if (id <= 0) {
			throw new Exception("insert groupdata fail");
		} else {
			groupData.setId(id);
		}
	}
	
	public List<CardGroup> listCardGroups() {

		Cursor cursor = null;
		List<CardGroup> groups = null;
		DatabaseWrapper provider = openProvider();

		try {
			// For each group with state below 3, cnt counts its group_data rows with state below 2
			// whose card exists in the card table with a state other than 3. ifnull gives 0 to
			// groups with no such rows. Example: a group with rows in states 0, 1 and 2, all for
			// cards in state 1, gets cnt 2. Results run from highest sorting down.
			String queryStatementcnt = "select g.*,ifnull(cnt, 0) cnt from card_groups g left join (select group_id, count(*) cnt from group_data d  where d.state< 2 and exists(select card_id from card where card_id= d.card_id and state<>3)  group by group_id) c  on g._id = c.group_id where g.state<3 order by sorting desc";

			cursor = provider.rawQuery(queryStatementcnt, null);

			if (cursor != null) {
				groups = readCardGroups(cursor);
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Stays null if the query throws or returns no cursor.
		return groups;
	}
	/**
	 * state < 2 is the same filter that countGroupData and the count in listCardGroups use.
	 */
	public List<GroupData> listPendingGroupData(
			long groupId) {
		Cursor cursor = null;
		List<GroupData> existGroupData = null;
		DatabaseWrapper provider = openProvider();
		try {

			cursor = provider
					.rawQuery(
							"select * from group_data where group_id = ? and state < 2",
							new String[] { String.valueOf(groupId) });

			existGroupData = readGroupData(cursor);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return existGroupData;
	}
	/**
	 * Matches on server_id, for groups known by their server id; the group's own id is not used.
	 */
	public void updateCardGroupByServerId(CardGroup group) {
		final ContentValues values = cardGroupValues(group);

		DatabaseWrapper provider = openProvider();
		provider.update("card_groups", values,
				"server_id=?",
				new String[] { group.getServerId() });
	}
	
	/**
	 * Reconciles a pair whose state flips between 1 and 2. Example: with a stored row for group 4
	 * and card 9 in state 1, saving that pair with state 2 deletes the stored row and writes
	 * nothing else. Saving state 1 while a state 2 row exists sets the pair's rows to state 0
	 * instead. With no opposite row, or for any other state, the pair's rows take groupData's
	 * values.
	 */
	public void saveGroupData(GroupData groupData) {
		GroupData oldData;

		if (groupData.getState() == 2) {
			oldData = findGroupData(groupData, 1);

			if (oldData != null) {
				oldData.setState(0);
				deleteGroupData(oldData);
			} else {
				updateGroupData(groupData);
			}

		} else if (groupData.getState() == 1) {
			oldData = findGroupData(groupData, 2);

			if (oldData != null) {
				oldData.setState(0);
				updateGroupData(oldData);
			} else {
				updateGroupData(groupData);
			}

		} else {
			updateGroupData(groupData);
		}
	}
	
	/**
	 * Only rows in state 1; an empty list is returned when none match or the query throws.
	 */
	public List<GroupData> listStateOneGroupData(long groupId) {
		Cursor cursor = null;
		List<GroupData> groupDataList = new ArrayList<>();
		DatabaseWrapper provider = openProvider();
		try {

			cursor = provider.rawQuery("select * from group_data where state = 1 and group_id = ?",
					new String[] { String.valueOf(groupId) });

			groupDataList = readGroupData(cursor);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return groupDataList;
	}
	
	/**
	 * Removes only the card_groups row; its group_data rows are not touched here, and
	 * deleteGroupDataByGroup removes them.
	 */
	public void deleteCardGroup(CardGroup group) {
		DatabaseWrapper provider = openProvider();
		provider.beginTransaction();
		try {
			String where = "_id=?";
			String[] selectionArgs = new String[] { String.valueOf(group.getGroupId()) };

			provider.delete("card_groups", where, selectionArgs);
			provider.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			provider.endTransaction();
		}
	}
	
	/**
	 * Same as listStateOneGroupData but for rows in state 2.
	 */
	public List<GroupData> listStateTwoGroupData(long groupId) {
		Cursor cursor = null;
		List<GroupData> groupDataList = new ArrayList<>();
		DatabaseWrapper provider = openProvider();
		try {

			cursor = provider.rawQuery("select * from group_data where state = 2 and group_id = ?",
					new String[] { String.valueOf(groupId) });

			groupDataList = readGroupData(cursor);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return groupDataList;
	}
	
	/**
	 * Deletes the group's rows in every state, inside one transaction that is rolled back if the
	 * delete throws.
	 */
	public void deleteGroupDataByGroup(long groupId) {
		DatabaseWrapper provider = openProvider();
		provider.beginTransaction();
		try {

			String where = "group_id=?";
			String[] selectionArgs = new String[] { String.valueOf(groupId) };

			provider.delete("group_data", where, selectionArgs);
			provider.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			provider.endTransaction();
		}
	}
	/**
	 * Counts rows with state below 2 without the card table check that listCardGroups applies, so
	 * the two counts can differ when a card has state 3. Gives 0 when the cursor is null or empty.
	 */
	public int countGroupData(long groupId) {
		int count = 0;

		DatabaseWrapper provider = openProvider();
		Cursor cursor = provider
				.rawQuery(
						"select count(_id) from group_data where group_id = ? and state < 2",
						new String[] { String.valueOf(groupId) });

		if (cursor != null) {
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}
}
