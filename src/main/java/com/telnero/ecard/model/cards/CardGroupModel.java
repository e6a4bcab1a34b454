/*
 * Keeps card groups and their card memberships in a local store and mirrors changes to a server.
 * Most editing methods first write the change locally with a state flag: 1 for a new group or an
 * added card, 2 for an edited group or a card queued for removal, and 3 for a deleted group. They
 * then fire an asynchronous GroupApi request, and its success handler sets the flag to 0, stores
 * server ids and times, or removes rows. Request handlers extend WeakGroupCallback, which reports
 * failures to the caller through onComplete. One groupDao instance serves every path, and
 * ContactCardsCache maps local card ids to the server ids sent in requests.
 */
package com.telnero.ecard.model.cards;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cardstore.CardGroupDao;
import com.telnero.ecard.model.cards.api.GroupApi;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.model.cards.group.GroupData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardGroupModel extends BaseModel {

    /**
     * Field initializers run after super(context) returns, so the DAO is built with the appContext
     * and userId values BaseModel holds at that point.
     */
    CardGroupDao groupDao = new CardGroupDao(appContext, userId);
    /**
     * Used only to look up local cards by their server id when a membership list arrives from the
     * server.
     */
    CardModel cardDao = new CardModel(appContext);

    public CardGroupModel(Context context) {
        super(context);
    }

    /**
     * onResult carries the CardGroup after a successful round trip. onComplete signals a failed
     * request, a parse error in fetchGroup, or a group found marked deleted locally while its
     * request was in flight.
     */
    public interface GroupCallback {
        void onResult(Object result);
        void onComplete();
    }

    /**
     * Holds the caller's callback only weakly, so a request still in flight does not keep the
     * callback reachable; once it is collected, results are dropped without notice. Subclasses add
     * onSuccess. A null callback, as fetchGroupMembers passes, is allowed because get() then
     * returns null.
     */
    public class WeakGroupCallback extends JsonHttpResponseHandler {

        public WeakReference<GroupCallback> callbackRef;

        public WeakGroupCallback(GroupCallback callback) {
            callbackRef = new WeakReference<GroupCallback>(callback);
        }

        /**
         * The three onFailure overloads cover a plain-text body, a JSON array error and a JSON
         * object error. Each one ends the same way, so the caller sees one completion signal
         * whatever format the error had.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
            GroupCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onComplete();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            GroupCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onComplete();
            }
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            GroupCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onComplete();
            }
        }

    }


    /**
     * Returns the locally stored card group with the given id.
     *
     * @param id
     */
    public CardGroup getGroupById(long id) {
        // Callers such as deleteGroup and addRemoteGroup check the result for null before using
        // it.
        return groupDao.getCardGroupById(id);
    }

    public CardGroup getGroupByServerId(String groupId) {
        // fetchGroup uses this lookup to decide between updating an existing row and inserting a
        // new one.
        return groupDao.getCardGroupByServerId(groupId);
    }


    public List<CardGroup> getAllGroups() {
        // Returns the DAO's active list; getCustomGroups below uses a different DAO query,
        // listCardGroups.
        return groupDao.listActiveCardGroups();
    }


    /**
     * Use this method to get cards in the card group.
     *
     * @param cardGroup
     */
    public List<CardInfo> getGroupCards(CardGroup cardGroup) {
        List<CardInfo> list = null;
        // The group type picks the card source: 0 gives favorites, 1 searches cached cards by the
        // group's name, 2 gives the selected cards, and 3 reads the group's membership rows from
        // the store. Any other type leaves list null, so callers must handle a null result.
        switch (cardGroup.getType()) {
            case 0:
                list = ContactCardsCache.getInstance().getFavoriteCards();
                break;
            case 1:
                list = ContactCardsCache.getInstance().findCardsContaining(cardGroup.getName());
                break;
            case 2:
                list = ContactCardsCache.getInstance().getSelectedCards();
                break;
            case 3:
                ContactCardsCache contactCardsCache = ContactCardsCache.getInstance();
                // Uses listPendingGroupData, the same query updateRemoteGroup sizes to set the
                // group count, so a type-3 group shows the set whose size becomes its count after
                // an update.
                List<GroupData> groupDataList = groupDao.listPendingGroupData(cardGroup.getGroupId());
                List<Long> cardIds = new ArrayList<Long>();
                for (GroupData data : groupDataList) {
                    cardIds.add(data.getCardId());
                }
                list = contactCardsCache.getCardsByIds(cardIds);
                break;
        }
        return list;
    }


    /**
     * Use this method to delete group by id
     *
     * @param cardGroup
     * @param callback
     */
    public void deleteGroup(CardGroup cardGroup, final GroupCallback callback) {
        Logger.verbose(tag, "29974 deleteCardGroup");
        // The passed object is changed too, but only the row reloaded by id is written, and that
        // stored row is what later success handlers read through getGroupById.
        cardGroup.setState(3);
        cardGroup.setCreatedTime(Calendar.getInstance().getTimeInMillis());

        // Reloading by local id lets a still-pending addRemoteGroup or updateRemoteGroup find
        // state 3 and keep the group marked deleted instead of reviving it.
        CardGroup oldCardGroup = getGroupById(cardGroup.getGroupId());
        if (oldCardGroup != null) {
            oldCardGroup.setState(3);
            oldCardGroup.setCreatedTime(Calendar.getInstance().getTimeInMillis());

            groupDao.updateCardGroup(oldCardGroup);
            // A group with no server id has nothing to delete remotely, so it stays in the store
            // marked 3. With a server id, deleteRemoteGroup removes the row and its membership
            // rows once the server answers with status 0.
            if (!TextUtils.isEmpty(oldCardGroup.getServerId())) {
                deleteRemoteGroup(oldCardGroup, null, callback, true);
            }
        }

    }


    public void fetchGroup(final CardGroup group, final GroupCallback callback, boolean force) {
        // Returns without calling the callback when there is no group or no server id to query.
        if (group == null || group.getServerId() == null)
            return;
        RequestParams rp = new RequestParams();
        rp.put("groupid", group.getServerId());
        GroupApi.listGroup(appContext, rp, new WeakGroupCallback(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("CardGroupModel", "getCardGroupSync success" + response.toString());
                try {
                    JSONObject body = JsonResponseUtil.getBody(response);
                    if (body != null) {
                        // getJSONArray throws when "groups" is absent. The exception is caught
                        // below, and the caller gets onComplete.
                        JSONArray vcardGroupArray = body.getJSONArray("groups");
                        // If the body is null or the array is empty, neither onResult nor
                        // onComplete is called. Only the first entry of the array is read.
                        if (vcardGroupArray != null && vcardGroupArray.length() > 0) {
                            JSONObject cardGroupObj = vcardGroupArray.getJSONObject(0);
                            if (cardGroupObj != null) {
                                if (cardGroupObj.has("group")) {
                                    group.setName(cardGroupObj.getString("group"));
                                }

                                // vcard group sort order
                                if (cardGroupObj.has("sorting")) {
                                    group.setSortOrder(cardGroupObj.getInt("sorting"));
                                }
                                // vcard count in vcard group
                                if (cardGroupObj.has("numcards")) {
                                    group.setCount(cardGroupObj.getInt("numcards"));
                                }

                                // Server data is taken as current here, so the group is marked 0
                                // before it is stored.
                                group.setState(0);
                                CardGroup oldGroup = getGroupByServerId(group.getServerId());
                                // A stored row for this server id lends its local id and is
                                // overwritten by server id; otherwise a new row is inserted. For
                                // example, a server group already stored as local id 7 gets 7
                                // copied in and its row updated. The second check also requires
                                // the passed group's own id to be non-negative; with a negative id
                                // the insert branch runs even when a row exists.
                                if (oldGroup != null && group.getGroupId() >= 0) {
                                    group.setGroupId(oldGroup.getGroupId());
                                    groupDao.updateCardGroupByServerId(group);
                                } else {
                                    groupDao.insertCardGroup(group);
                                }
                                // the group's cards as the server holds them, filed before the callback saves the group
                                fetchGroupMembers(group, force);

                                GroupCallback c = callbackRef.get();
                                if (c != null) {
                                    c.onResult(group);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    GroupCallback c = callbackRef.get();
                    if (c != null) {
                        c.onComplete();
                    }
                }
            }
        }, force);
    }

    /**
     * vcardIds, when non-empty, is sent as vcardid. deleteGroup passes null, so only groupid goes
     * out. removeGroupData uses the same GroupApi.deleteGroup endpoint with a list of card server
     * ids.
     */
    public void deleteRemoteGroup(final CardGroup group, String vcardIds, final GroupCallback callback, boolean force) {

        RequestParams rp = new RequestParams();
        rp.put("groupid", group.getServerId());
        if (!TextUtils.isEmpty(vcardIds)) {
            rp.put("vcardid", vcardIds);
        }
        Logger.verbose(tag, "29974 start delete remote cardgroup");
        GroupApi.deleteGroup(appContext, rp, new WeakGroupCallback(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.verbose(tag, "29974 deleteremotecardgroup onSuccess");
                try {
                    int status = JsonResponseUtil.getStatus(response);
                    // The group row and its membership rows are removed only on status 0; any
                    // other status leaves the group as it was stored.
                    if (status == 0) {
                        groupDao.deleteCardGroup(group);
                        groupDao.deleteGroupDataByGroup(group.getGroupId());
                    }

                    // onResult runs for any status, zero or not. A JSONException from getStatus
                    // skips the callback entirely.
                    GroupCallback thisCallback = callbackRef.get();
                    if (thisCallback != null) {
                        thisCallback.onResult(group);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, force);

    }


    /**
     * Removes the given cards from the group and syncs the removal to the server.
     *
     * @param group
     * @param cards
     */
    public void deleteGroupMembers(CardGroup group, List<CardInfo> cards) {
        // Each card gets a membership row in state 2, the mark that removeGroupData collects
        // through listStateTwoGroupData.
        for (CardInfo info : cards) {
            GroupData groupData = new GroupData();
            groupData.setCardId(info.getLocalId());
            groupData.setGroupId(group.getGroupId());
            groupData.setState(2);
            groupDao.saveGroupData(groupData);
        }

        group.setCreatedTime(Calendar.getInstance().getTimeInMillis());
        // The count is read after the rows are marked, so whether state-2 rows still count depends
        // on that DAO query.
        group.setCount(groupDao.countGroupData(group.getGroupId()));
        group.setState(2);
        groupDao.updateCardGroup(group);

        Logger.debug("count", "deleteGroupMember delete count=" + group.getCount());

        // No server-id check is made here, unlike updateGroupMembers. removeGroupData sends a
        // request only when at least one marked card is found in ContactCardsCache. The callback
        // is null, so completion is not reported.
        removeGroupData(group, null, true);
    }


    /**
     * Adds and removes cards in the group and syncs the change to the server.
     *
     * @param group
     * @param addVCards
     * @param deleteVCards
     */
    public void updateGroupMembers(CardGroup group, List<CardInfo> addVCards, List<CardInfo> deleteVCards) {

        List<GroupData> needSyncGroupDataList = new ArrayList<GroupData>();
        // Read once, before any of this call's saves, so the duplicate check below compares
        // against the membership as it stood on entry.
        List<GroupData> groupDataList = groupDao.listGroupDataByGroup(group.getGroupId());
        // mark the removed cards for deletion
        if (deleteVCards != null && deleteVCards.size() > 0) {

            for (CardInfo info : deleteVCards) {
                GroupData groupData = new GroupData();
                groupData.setCardId(info.getLocalId());
                groupData.setGroupId(group.getGroupId());
                groupData.setState(2);
                groupDao.saveGroupData(groupData);
            }
        }

        // Cards that already have a row are re-saved one by one in state 1; new cards are
        // collected and written in a single saveGroupDataList call. For example, if the group
        // holds cards 4 and 9 and cards 9 and 12 are added, 9 is re-saved and 12 is
        // batch-inserted, both in state 1 so updateRemoteGroup sends them.
        if (addVCards != null && addVCards.size() > 0) {

            for (CardInfo info : addVCards) {

                GroupData groupData = new GroupData();
                groupData.setCardId(info.getLocalId());
                groupData.setGroupId(group.getGroupId());
                groupData.setState(1);
                boolean exist = false;
                for (GroupData oldGroupData : groupDataList) {
                    // Matches on local card id; the same card appearing twice in addVCards is not
                    // collapsed here.
                    if (oldGroupData.getCardId() == info.getLocalId()) {
                        exist = true;
                        break;
                    }
                }
                if (exist == false) {
                    needSyncGroupDataList.add(groupData);
                } else {
                    groupDao.saveGroupData(groupData);
                }
            }
        }

        if (needSyncGroupDataList.size() > 0) {
            groupDao.saveGroupDataList(needSyncGroupDataList);
        }

        // Counted from the store after both the removals and the additions are written.
        int cardCount = groupDao.countGroupData(group.getGroupId());
        group.setCount(cardCount);
        group.setCreatedTime(Calendar.getInstance().getTimeInMillis());
        group.setState(2);
        groupDao.updateCardGroup(group);

        Logger.debug("count", "moveGroupMember add count=" + group.getCount());

        // Without a server id no request is sent and the group stays in state 2. Both calls are
        // asynchronous and independent: updateRemoteGroup sends the state-1 cards, and
        // removeGroupData sends the state-2 cards.
        if (!TextUtils.isEmpty(group.getServerId())) {
            updateRemoteGroup(group, null, true);
            removeGroupData(group, null, true);
        }

    }


    /**
     * Replaces the group's local membership with the server's list. A null callback is passed, so
     * callers learn nothing about success or failure.
     */
    public void fetchGroupMembers(final CardGroup group, boolean force) {
        if (group == null || group.getServerId() == null) {
            return;
        }

        RequestParams rp = new RequestParams();
        // Asks only for the vcardid field of each member card; cardgroupid is this group's server
        // id.
        rp.put("fields", "vcardid");
        rp.put("cardgroupid", group.getServerId());

        GroupApi.listGroupMembers(appContext, rp, new WeakGroupCallback(null) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("CardGroupModel", "getVcardidInGroup success" + response.toString());
                try {
                    List<GroupData> notifyList = new ArrayList<GroupData>();
                    JSONObject body = JsonResponseUtil.getBody(response);
                    if (body != null && body.has("vcards")) {
                        JSONArray vcards = body.getJSONArray("vcards");
                        for (int i = 0; i < vcards.length(); i++) {
                            JSONObject vcard = vcards.getJSONObject(i);
                            if (vcard.has("vcardid")) {
                                String vcardId = vcard.getString("vcardid");
                                // Server card ids unknown to the local card store are skipped, so
                                // the stored membership can be smaller than the server's.
                                CardInfo card = cardDao.findCardByServerId(vcardId);
                                if (card != null) {
                                    GroupData groupData = new GroupData();
                                    groupData.setGroupId(group.getGroupId());
                                    groupData.setCardId(card.getLocalId());
                                    groupData.setState(0);
                                    notifyList.add(groupData);
                                }
                            }
                        }
                    }

                    // The rows are rewritten only after the whole response parses, so a
                    // JSONException partway through the list leaves the previous rows untouched.
                    groupDao.deleteGroupDataByGroup(group.getGroupId());
                    groupDao.saveGroupDataList(notifyList);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, force);

    }


    /**
     * Each group is marked 2, given a fresh time and recounted, and then all of them go to the
     * server in one batch request. Each group's sort order must already be set on the objects,
     * since this method only stores and sends it.
     */
    public void updateCustomGroupSort(List<CardGroup> sortedList) {

        for (CardGroup group : sortedList) {
            group.setState(2);
            group.setCreatedTime(Calendar.getInstance().getTimeInMillis());
            int count = groupDao.countGroupData(group.getGroupId());
            group.setCount(count);

            groupDao.updateCardGroup(group);
            Logger.debug(tag, "updateCustomGroupSort : " + group.getName() + " - " + group.getCount());

        }

        // The batch handler only logs, so these groups keep state 2 locally even after the server
        // accepts them.
        postCustomGroupSortBatch(sortedList);
    }


    /**
     * The group is inserted in state 1 and its local id is returned at once; the server id and
     * state 0 arrive later in addRemoteGroup's success handler.
     */
    public long addGroup(CardGroup group, GroupCallback callback) {
        group.setState(1);
        group.setCreatedTime(Calendar.getInstance().getTimeInMillis());
        long newId = groupDao.insertCardGroup(group);
        addRemoteGroup(group, callback, true);
        return newId;
    }


    public List<CardGroup> getCustomGroups() {
        // Uses listCardGroups, a different DAO query from the listActiveCardGroups call in
        // getAllGroups.
        return groupDao.listCardGroups();
    }


    public void removeGroup(CardGroup group) {
        // Local removal only; nothing is sent to the server.
        groupDao.deleteCardGroup(group);
    }


    /**
     * group api start
     */

    public void removeGroupData(final CardGroup group, final GroupCallback callback, boolean force) {
        // Collects the group's state-2 rows, the cards queued for removal by deleteGroupMembers,
        // updateGroupMembers or moveGroupMembers. The list is final because the success handler
        // deletes these same rows.
        final List<GroupData> removeList = groupDao.listStateTwoGroupData(group.getGroupId());

        final StringBuilder ids = new StringBuilder();

        // Builds a comma-separated list of server ids: every row but the last appends its id and a
        // comma, and the last appends its id alone. Cards missing from the cache are skipped, and
        // if the last card is missing the trailing comma is cut. For example, cards with server
        // ids a and b followed by an uncached card give "a,b," and then "a,b".
        if (removeList != null && !removeList.isEmpty()) {
            for (int i = 0; i < removeList.size() - 1; i++) {
                GroupData groupData = removeList.get(i);
                CardInfo cardInfo = ContactCardsCache.getInstance().getCardById(groupData.getCardId());
                if (cardInfo != null) {
                    ids.append(cardInfo.getServerId());
                    ids.append(",");
                }

            }

            GroupData groupData = removeList.get(removeList.size() - 1);
            CardInfo cardInfo = ContactCardsCache.getInstance().getCardById(groupData.getCardId());
            if (cardInfo != null) {
                ids.append(cardInfo.getServerId());
            } else if (ids.length() > 0) {
                ids.deleteCharAt(ids.length() - 1);
            }
        }

        // With no resolvable ids nothing is sent, the callback gets onResult at once, and the
        // state-2 rows remain.
        if (TextUtils.isEmpty(ids.toString())) {
            if (callback != null) {
                callback.onResult(group);
            }
            return;
        }

        RequestParams rp = new RequestParams();
        rp.put("groupid", group.getServerId());
        rp.put("vcardid", ids.toString());
        Logger.verbose(tag, "29974 delete group data");

        // Same delete endpoint as deleteRemoteGroup, but with vcardid set so that only these cards
        // are dropped.
        GroupApi.deleteGroup(appContext, rp, new WeakGroupCallback(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Logger.verbose(tag, "29974 delete cardgroup data onSuccess");
                    int status = JsonResponseUtil.getStatus(response);
                    // On status 0 the group takes the server's modified time and state 0 when a
                    // body is present. Every collected row, including rows whose card was missing
                    // from the cache, is then deleted locally. A nonzero status leaves the rows
                    // and the state untouched and calls no callback.
                    if (status == 0) {
                        JSONObject body = JsonResponseUtil.getBody(response);
                        if (body != null) {
                            if (body.has("modifiedtime")) {
                                group.setCreatedTime(DeviceUtil.parseTimeToMillis(body.getString("modifiedtime")));
                            }
                            group.setState(0);
                            groupDao.updateCardGroup(group);
                        }
                        for (GroupData data : removeList) {
                            groupDao.deleteGroupData(data);
                        }

                        GroupCallback thisCallback = callbackRef.get();
                        if (thisCallback != null) {
                            thisCallback.onResult(group);
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, force);

    }


    /**
     * vcardIds are local card ids, since they go into setCardId. Each target group gets its own
     * updateRemoteGroup request and the source group's removal request is sent last; all of these
     * run asynchronously, so their replies may arrive in any order.
     */
    public void moveGroupMembers(CardGroup from, List<CardGroup> to, List<Long> vcardIds) {
        // mark the moved cards for removal from the source group

        for (Long vcardId : vcardIds) {
            GroupData data = new GroupData();
            data.setCardId(vcardId);
            data.setGroupId(from.getGroupId());
            data.setState(2);
            groupDao.saveGroupData(data);
        }

        for (CardGroup group : to) {

            // add the moved cards to each target group and sync it

            List<GroupData> needSyncGroupDataList = new ArrayList<GroupData>();
            List<GroupData> groupDataList = groupDao.listGroupDataByGroup(group.getGroupId());

            for (Long vcardId : vcardIds) {

                GroupData data = new GroupData();
                data.setGroupId(group.getGroupId());
                data.setCardId(vcardId);
                data.setState(1);

                // Same split as in updateGroupMembers: ids already in the target are re-saved
                // singly in state 1, and new ones are batch-inserted.
                boolean exist = false;
                for (GroupData oldGroupData : groupDataList) {
                    if (oldGroupData.getCardId() == vcardId) {
                        exist = true;
                        break;
                    }
                }

                if (exist) {
                    groupDao.saveGroupData(data);
                } else {
                    needSyncGroupDataList.add(data);
                }
            }

            // Called even when the list is empty.
            groupDao.saveGroupDataList(needSyncGroupDataList);
            group.setCreatedTime(Calendar.getInstance().getTimeInMillis());
            group.setCount(groupDao.countGroupData(group.getGroupId()));
            group.setState(2);
            groupDao.updateCardGroup(group);

            // Sent for every target group whether or not it has a server id, unlike the check in
            // updateGroupMembers.
            updateRemoteGroup(group, null, true);

            Logger.debug("count", "moveGroupMember to count=" + group.getCount());
        }

        // update the source group and remove the moved cards on the server
        from.setCreatedTime(Calendar.getInstance().getTimeInMillis());
        from.setState(2);
        // Counted after the moved cards were marked 2 in the first loop.
        from.setCount(groupDao.countGroupData(from.getGroupId()));
        groupDao.updateCardGroup(from);
        removeGroupData(from, null, true);

        Logger.debug("count", "moveGroupMember from count=" + from.getCount());

    }


    /**
     * group Batch api start
     */

    private Object makeGroupJson(CardGroup group) throws JSONException {
        // Builds the PUT body for one group: the server ids of its state-1 cards joined with
        // commas, trailing comma trimmed as in removeGroupData, plus name, sort order and count.
        JSONObject groupObj = new JSONObject();

        List<GroupData> groupDataList = groupDao.listStateOneGroupData(group.getGroupId());

        StringBuilder ids = new StringBuilder();

        if (groupDataList != null && !groupDataList.isEmpty()) {
            for (int i = 0; i < groupDataList.size() - 1; i++) {
                CardInfo cardInfo = ContactCardsCache.getInstance().getCardById(groupDataList.get(i).getCardId());
                if (cardInfo != null) {
                    ids.append(cardInfo.getServerId());
                    ids.append(",");
                }

            }

            long cardId = groupDataList.get(groupDataList.size() - 1).getCardId();
            CardInfo cardInfo = ContactCardsCache.getInstance().getCardById(cardId);
            if (cardInfo != null) {
                ids.append(cardInfo.getServerId());
            } else if (ids.length() > 0) {
                ids.deleteCharAt(ids.length() - 1);
            }
        }

        groupObj.put("groupid", group.getServerId());
        groupObj.put("vcardid", ids.toString());
        groupObj.put("group", group.getName());
        groupObj.put("sorting", group.getSortOrder());
        groupObj.put("numcards", group.getCount());

        Logger.debug(tag, "makeJson: " + groupObj.toString());
        return groupObj;
    }

    private Object makeBatchObject(CardGroup cardGroup, int i) throws JSONException {
        // Wraps one group body as a batch entry aimed at the group resource; i is the entry's
        // 1-based sequence number.
        JSONObject groupObj = new JSONObject();
        groupObj.put("url", "/contact/vcard/group");
        groupObj.put("method", "PUT");
        groupObj.put("seq", i);
        groupObj.put("object", makeGroupJson(cardGroup));

        Logger.debug("CardGroupModel", "makeJsonBatchObject: " + groupObj.toString());

        return groupObj;
    }


    /**
     * Keys run from group1 to groupN, each with a matching seq; two groups give
     * {"group1":{"seq":1,...},"group2":{"seq":2,...}}, and an empty list gives "{}". A
     * JSONException from any group aborts the whole batch and returns null, which is then passed
     * on as the request params.
     */
    private RequestParams makeBatchParams(List<CardGroup> cardGroups) {

        RequestParams rp = new RequestParams();
        JSONObject batchObj = new JSONObject();
        try {
            for (int i = 1; i < cardGroups.size() + 1; i++) {
                batchObj.put("group" + i, makeBatchObject(cardGroups.get(i - 1), i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        rp.add("object", batchObj.toString());
        rp.add("mode", "force");

        Logger.debug("CardGroupModel", "getRequestParamsForBatch: " + batchObj.toString());
        Logger.debug("CardGroupModel", "getRequestParamsForBatch: rp = " + rp.toString());

        return rp;
    }


    public void postCustomGroupSortBatch(List<CardGroup> cardGroups) {
        // The handler changes no local state; success and each failure form are only logged.
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                if (responseBody != null) {
                    Logger.debug("CardGroupModel", "postCustomGroupSortBatch failure = " + responseBody);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null) {
                    Logger.debug("CardGroupModel", "postCustomGroupSortBatch failure = " + errorResponse.toString());
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (errorResponse != null) {
                    Logger.debug("CardGroupModel", "postCustomGroupSortBatch failure = " + errorResponse.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.debug("CardGroupModel", "postCustomGroupSortBatch success = " + response.toString());
            }
        };

        ApiClient.requestFriend(appContext, ApiClient.batchUrl, makeBatchParams(cardGroups), handler, false);
    }


    public void saveGroup(CardGroup group, final GroupCallback callback) {
        // The group is marked 2 and stored before the request, so an update that never succeeds
        // stays visible in the store as state 2.
        group.setState(2);
        group.setCreatedTime(Calendar.getInstance().getTimeInMillis());
        groupDao.updateCardGroup(group);

        updateRemoteGroup(group, callback, true);
    }


    public void addRemoteGroup(final CardGroup group, final GroupCallback callback, boolean force) {

        // Sends only the name and sort order; membership is not part of the create request.
        RequestParams rp = new RequestParams();
        rp.put("group", group.getName());
        rp.put("sorting", group.getSortOrder());
        Logger.verbose(tag, "29974 start addRemoteCardGroup");
        GroupApi.createGroup(appContext, rp, new WeakGroupCallback(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag, "addRemoteCardGroup success = " + response.toString());
                try {
                    JSONObject body = JsonResponseUtil.getBody(response);
                    if (body != null) {
                        if (body.has("groupid")) {
                            group.setServerId(body.getString("groupid"));
                        }

                        if (body.has("modifiedtime")) {
                            group.setCreatedTime(DeviceUtil.parseTimeToMillis(body.getString("modifiedtime")));
                        }

                        GroupCallback thisCallback = callbackRef.get();

                        // The stored row is read again because deleteGroup may have marked it 3
                        // while this request was pending. In that case the new server id is kept
                        // with state 3 and onComplete fires; otherwise the group is saved as state
                        // 0 and onResult fires.
                        CardGroup oldGroup = getGroupById(group.getGroupId());
                        Logger.verbose(tag, "29974 addRemoteCardGroup onSuccess, old group:" + oldGroup);

                        if (oldGroup != null && oldGroup.getState() == 3) {
                            Logger.verbose(tag, "29974 oldCard is Deleted, save serverid and delete flag");
                            group.setState(3);
                            groupDao.updateCardGroup(group);
                            if (thisCallback != null) {
                                thisCallback.onComplete();
                            }
                        } else {
                            Logger.verbose(tag, "29974 oldgroup do not exist or not deleted, new group:" + group);
                            group.setState(0);
                            groupDao.updateCardGroup(group);
                            if (thisCallback != null) {
                                thisCallback.onResult(group);
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, force);

    }


    public void updateRemoteGroup(final CardGroup group, GroupCallback callback, boolean force) {
        // Gathers the state-1 rows, the cards added since the last sync, and sends their server
        // ids with the name and count. The list is final because the success handler sets these
        // same rows to 0.
        final List<GroupData> groupDataList = groupDao.listStateOneGroupData(group.getGroupId());

        StringBuilder ids = new StringBuilder();

        if (groupDataList != null && !groupDataList.isEmpty()) {
            for (int i = 0; i < groupDataList.size() - 1; i++) {
                CardInfo cardInfo = ContactCardsCache.getInstance().getCardById(groupDataList.get(i).getCardId());
                if (cardInfo != null) {
                    ids.append(cardInfo.getServerId());
                    ids.append(",");
                }

            }

            long cardId = groupDataList.get(groupDataList.size() - 1).getCardId();
            CardInfo cardInfo = ContactCardsCache.getInstance().getCardById(cardId);
            if (cardInfo != null) {
                ids.append(cardInfo.getServerId());
            } else if (ids.length() > 0) {
                ids.deleteCharAt(ids.length() - 1);
            }
        }

        RequestParams rp = new RequestParams();
        rp.put("groupid", group.getServerId());
        rp.put("vcardid", ids.toString());
        rp.put("group", group.getName());
        rp.put("numcards", group.getCount());

        GroupApi.updateGroup(appContext, rp, new WeakGroupCallback(callback) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("updateRemoteCardGroup", "success = " + response.toString());
                try {
                    JSONObject body = JsonResponseUtil.getBody(response);
                    if (body != null) {
                        if (body.has("modifiedtime")) {
                            group.setCreatedTime(DeviceUtil.parseTimeToMillis(body.getString("modifiedtime")));
                        }
                        GroupCallback thisCallback = callbackRef.get();


                        // Same re-read as in addRemoteGroup: a group deleted locally in the
                        // meantime stays 3 and gets onComplete.
                        CardGroup oldGroup = getGroupById(group.getGroupId());
                        Logger.verbose(tag, "29974 updateremotecardgroup onSuccess");

                        if (oldGroup != null && oldGroup.getState() == 3) {
                            Logger.verbose(tag, "29974 updateremotecardgroup onSuccess oldGroup is deleted");
                            group.setState(3);
                            groupDao.updateCardGroup(group);
                            if (thisCallback != null) {
                                thisCallback.onComplete();
                            }
                        } else {
                            Logger.verbose(tag, "29974 updateremotecardgroup onSuccess oldGroup is null or not deleted");
                            // update the group and its synced group data states
                            group.setState(0);
                            // The count stored here is the size of the pending-row query, not the
                            // numcards that was sent. For example, 3 pending rows give a count of
                            // 3, and a null list gives 0.
                            List<GroupData> pendingList = groupDao.listPendingGroupData(group.getGroupId());
                            if (pendingList != null) {
                                group.setCount(pendingList.size());
                            } else {
                                group.setCount(0);
                            }

                            groupDao.updateCardGroup(group);
                            // Only rows read before the request are set to 0; rows added after it
                            // stay in state 1 for the next update.
                            for (GroupData data : groupDataList) {
                                data.setState(0);
                                groupDao.saveGroupData(data);
                            }

                            if (thisCallback != null) {
                                thisCallback.onResult(group);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, force);
    }
}
