/*
 * Keeps the current user's calendar schedules in a local database through ScheduleDao and
 * exchanges them with a remote service through asynchronous JSON HTTP calls. User edits go through
 * asyncAddSchedule, asyncUpdateSchedule and asyncDeleteSchedule, which set a numeric state on the
 * bean, write it to the database and hand an id/state pair to SyncLauncher under the "schedule"
 * key. Records coming from the server use the same add and update methods with isFromUser2Server
 * true and are stored with state 0, unless the stored copy's state makes it win; in that case the
 * stored copy is re-sent to sync instead. Before saving, attendees are resolved to contact cards.
 * The network methods build request parameters, read the "head.status" field of the reply and
 * report back through ScheduleCallback.
 */
package com.telnero.ecard.model.schedule;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.dao.ScheduleDao;
import com.telnero.ecard.model.schedule.remote.ScheduleRemote;
import com.telnero.ecard.model.schedule.bean.AttendeeBean;
import com.telnero.ecard.model.schedule.bean.ScheduleBean;
import com.telnero.ecard.model.schedule.bean.ScheduleInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseModel supplies the appContext and userId fields used throughout this class.
 */
public class ScheduleManager extends BaseModel {

    /**
     * onSuccess receives different types depending on the caller: the Integer status from
     * initSchedule, the updated ScheduleBean from the add, get, edit and delete calls, or an
     * Integer server error code from addSchedule.
     */
    public interface ScheduleCallback {
        void onSuccess(Object object);

        void onError();
    }

    private static final String logTag = ScheduleManager.class.getSimpleName();

    /**
     * Used only as the fallback card search when ContactCardsCache finds no match for an attendee.
     */
    private CardModel cardLookup;

    /**
     * Scoped to the userId known when the manager is constructed, so a later change of user needs
     * a new manager.
     */
    private ScheduleDao scheduleDao;

    public ScheduleManager(Context context) {
        super(context);
        // userId is read here, after super(context), so the DAO is bound to the user the base
        // model resolved at construction.
        scheduleDao = new ScheduleDao(context, userId);
        cardLookup = new CardModel(appContext);
    }

    /**
     * Maps one attendee to the first contact card matching it and returns null when no card
     * matches; the parent flight id ties the result to its schedule.
     */
    private AttendeeBean buildAttendeeBean(ScheduleInfo.Attendee attendee, String parentFlightId) {
        // The cache lookup takes (email, name) and the database fallback takes (name, email); keep
        // this argument order when editing either call.
        List<CardInfo> possibleCards = ContactCardsCache.getInstance().findCardsByTag(attendee.email,
                attendee.name);

        if (possibleCards == null || possibleCards.size() == 0) {
            possibleCards = cardLookup.queryCards(attendee.name, attendee.email);
        }

        AttendeeBean attendeeBean = null;
        if (possibleCards != null && possibleCards.size() > 0) {
            // Only the first match is used, so when several cards match, the order of the returned
            // list decides which one is used.
            CardInfo cardInfo = possibleCards.get(0);

            attendeeBean = new AttendeeBean();
            // 邮件地址
            String email = cardInfo.getFirstEmail();
            if (TextUtils.isEmpty(email)) {
                email = cardInfo.getFirstName();
                if (TextUtils.isEmpty(email) || !email.contains("@")) {
                    email = "";
                }
            }

            attendeeBean.setEmail(email);
            attendeeBean.setName(cardInfo.getName());
            attendeeBean.setFlightId(parentFlightId);
            // getTimeInMillis returns epoch milliseconds, which do not depend on the time zone
            // passed to getInstance.
            attendeeBean.setModifyTime(Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());
            // This card server id is what the getScheduleParams methods later join into the
            // comma-separated "vcards" parameter.
            attendeeBean.setCardServerId(cardInfo.getServerId());
        }
        return attendeeBean;
    }

    /**
     * Sends only the id and state in a BaseBean, so the sync side has to locate the full record by
     * id; a null bean is ignored, and the method is synchronized on this manager instance.
     */
    private synchronized void pushSyncState(ScheduleBean scheduleBean) {
        if (scheduleBean != null) {
            BaseBean wrapperObject = new BaseBean(
                    scheduleBean.getId(), scheduleBean.getState()
            );
            SyncLauncher.startSyncWithData(appContext
                    , "schedule"
                    , wrapperObject);
        }
    }


    /**
     * Rebuilds the bean's contacts from its ScheduleInfo: the attendees first, then the inviter
     * last. An attendee without a matching card is dropped, and a bean without ScheduleInfo is
     * returned unchanged.
     */
    private void addAttendees(ScheduleBean bean) {
        ScheduleInfo scheduleInfo = bean.getScheduleInfo();

        if (scheduleInfo == null) {
            return;
        }

        List<ScheduleInfo.Attendee> attendeeList = scheduleInfo.getAttendees();
        List<AttendeeBean> attendeeBeanList = new ArrayList<AttendeeBean>();
        if (attendeeList != null && !attendeeList.isEmpty()) {
            for (ScheduleInfo.Attendee attendee : attendeeList) {
                AttendeeBean attendeeBean = buildAttendeeBean(attendee, bean.getFlightId());
                if (attendeeBean != null) {
                    attendeeBeanList.add(attendeeBean);
                }
            }
        }

        // No duplicate check is made, so an inviter who is also in the attendee list adds the same
        // card twice.
        ScheduleInfo.Attendee inviter = scheduleInfo.getInviter();
        if (inviter != null) {
            AttendeeBean inviterBean = buildAttendeeBean(inviter, bean.getFlightId());
            if (inviterBean != null) {
                attendeeBeanList.add(inviterBean);
            }
        }

        // The bean's contacts are replaced only when at least one attendee resolved, so an empty
        // result keeps any contacts it already had.
        if (!attendeeBeanList.isEmpty()) {
            bean.setContacts(attendeeBeanList);
        }
    }

    public ScheduleBean getScheduleById(long id) {
        return scheduleDao.findById(id);
    }

    /**
     * The uuid is looked up as the flight id.
     */
    public ScheduleBean getScheduleByUuid(String uuid) {
        return scheduleDao.getByFlightId(uuid);
    }

    /**
     * Which schedules count as active is decided by ScheduleDao.getActiveSchedules.
     */
    public List<ScheduleBean> getAllSchedules() {
        return scheduleDao.getActiveSchedules();
    }

    /**
     * Sends an empty parameter set; the callback gets onSuccess(0) only when head.status is 0, and
     * onError for any other status, a transport failure or a malformed reply.
     */
    public void initSchedule(final ScheduleCallback callback) {
        RequestParams requestParams = new RequestParams();
        String accessToken = TokenServiceManager.fetchAccessToken(true);

        Logger.info(logTag, "initSchedule : params = " + requestParams.toString());

        ScheduleRemote.initSchedule(appContext, accessToken, requestParams, new JsonHttpResponseHandler() {

            // JsonHttpResponseHandler calls this overload when the error body is not JSON and the
            // next one when it is; both report onError.
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);

                Logger.info(logTag, "initSchedule : status = " + i + ", responseString = " + s);

                if (callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(i, headers, throwable, errorResponse);

                Logger.info(logTag, "initSchedule : status = " + i + ", errorResponse = " + errorResponse);

                if (callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject response) {
                super.onSuccess(i, headers, response);

                Logger.info(logTag, "initSchedule : response = " + response);

                try {
                    // A reply without "head" or without an integer "status" throws JSONException
                    // and ends in the catch block, which reports onError.
                    JSONObject head = (JSONObject) response.get("head");
                    int status = head.getInt("status");
                    // With a null callback the result is only logged.
                    if (callback != null) {
                        if (status == 0) {
                            callback.onSuccess(status);
                        } else {
                            callback.onError();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError();
                    }
                }
            }
        });
    }

    /**
     * Finds the stored row with this flight id whose scheduleFrom is 2, deletes the rows matching
     * the flight id and the passed bean's scheduleFrom, then sends that row's id with state 3 to
     * sync. The state change is made only on the in-memory object and is not written back here. If
     * no row with scheduleFrom 2 exists, nothing is deleted.
     */
    public void asyncDeleteSchedule(ScheduleBean schedule) {
        String flightId = schedule.getFlightId();
        ScheduleBean scheduleHold = scheduleDao.getByFlightIdAndFrom(flightId, 2);
        if (scheduleHold != null) {
            scheduleDao.deleteByFlightId(flightId, schedule.getScheduleFrom());
            scheduleHold.setState(3);

            Logger.debug("SCHEDULE_LIFE_CYCLE.asyncDeleteSchedule()", "DELETE_IN_DB: FROM Phone:" + schedule.toString());
            pushSyncState(scheduleHold);
        } else {
            // may be an error state.
            Logger.debug("SCHEDULE_LIFE_CYCLE.asyncDeleteSchedule()", "DELETE_IN_DB: 错误没找到要删除的日程");
        }
    }

    /**
     * Precondition: bean.getContacts() must be non-null, because the loop does not guard against
     * null.
     */
    public void getScheduleParams(ScheduleBean bean, RequestParams requestParams) {
        // A null bean leaves requestParams untouched; the contact ids come from
        // bean.getContacts(), not from the database.
        if (bean != null) {
            StringBuilder vcardIds = new StringBuilder();

            List<AttendeeBean> attendeeBeanList = bean.getContacts();
            // Contacts without a card server id are skipped: ids "a", "" and "b" produce "a,b,".
            for (AttendeeBean attendeeBean : attendeeBeanList) {
                String vcardId = attendeeBean.getCardServerId();
                if (!TextUtils.isEmpty(vcardId)) {
                    vcardIds.append(vcardId).append(",");
                }
            }

            // Removes the trailing comma, giving "a,b"; with no ids the value stays "".
            if (vcardIds.length() > 0) {
                vcardIds.deleteCharAt(vcardIds.length() - 1);
            }
            Logger.info(logTag + ".getScheduleParams()", vcardIds.toString());

            // scheduleid is added only when the bean already has a server id, so a request for a
            // schedule the server has not assigned one to omits it.
            if (!TextUtils.isEmpty(bean.getServerId())) {
                requestParams.put("scheduleid", bean.getServerId());
            }
            requestParams.put("content", bean.getContent());
            requestParams.put("title", bean.getTitle());
            requestParams.put("address", bean.getAddress());

            // Times are held in milliseconds and sent in whole seconds by integer division: 90500
            // ms becomes 90.
            requestParams.put("starttime", bean.getStartTime() / 1000L);
            requestParams.put("endtime", bean.getEndTime() / 1000L);

            requestParams.put("longitude", bean.getLongitude());
            requestParams.put("latitude", bean.getLatitude());

            // The all-day flag is sent as the string "1" or "0".
            String isallday = bean.isAllDay() ? "1" : "0";
            requestParams.put("isallday", isallday);
            requestParams.put("remindtime", bean.getRemindTime());

            // cycle is always sent as 0.
            requestParams.put("cycle", 0);
            requestParams.put("vcards", vcardIds.toString());

            requestParams.put("schedulefrom", bean.getScheduleFrom());
            requestParams.put("scheduleinfo", bean.getScheduleInfoText());

            requestParams.put("flightid", bean.getFlightId());
        }
    }

    /**
     * Stamps a local create time, builds the request and posts it. On status 0 the server's
     * createtime, modifytime (seconds) and scheduleid are copied onto the same bean, which is then
     * passed to onSuccess. A null bean sends nothing and never calls the callback.
     */
    public void addSchedule(final ScheduleBean bean, final ScheduleCallback callback) {
        if (bean != null) {
            RequestParams requestParams = new RequestParams();

            bean.setCreateTime(System.currentTimeMillis());
            // This overload reads bean.getContacts(), so its non-null precondition applies to
            // addSchedule as well.
            getScheduleParams(bean, requestParams);

            String accessToken = TokenServiceManager.fetchAccessToken(true);

            Map<String, String> okParams = new HashMap<String, String>();

            // The Map overload takes attendees from the database by flight id, so the "vcards"
            // sent reflect the contacts already saved for this flight id rather than the bean's
            // in-memory list.
            getScheduleParams(bean, okParams);

            Logger.info(logTag, "addSchedule : okParams = " + okParams.toString());

            ApiEndpoints.requestScheduleDirect(appContext, accessToken, okParams, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    super.onFailure(i, headers, s, throwable);

                    Logger.info(logTag, "addSchedule : status = " + i + ", responseString = " + s);

                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(i, headers, throwable, errorResponse);

                    Logger.info(logTag, "addSchedule : status = " + i + ", errorResponse = " + errorResponse);

                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    super.onSuccess(i, headers, response);

                    Logger.info(logTag, "addSchedule : response = " + response);

                    try {
                        JSONObject head = (JSONObject) response.get("head");
                        int status = head.getInt("status");
                        if (callback != null) {
                            if (status == 0) {
                                if (response.has("body")) {
                                    JSONObject body = (JSONObject) response.get("body");

                                    if (body.has("createtime")) {
                                        long createTimeSeconds = body.getLong("createtime");
                                        // Server times are in seconds: 1700000000 becomes
                                        // 1700000000000 ms.
                                        bean.setCreateTime(createTimeSeconds * 1000);
                                    }
                                    if (body.has("modifytime")) {
                                        long modifyTimeSeconds = body.getLong("modifytime");
                                        bean.setModifyTime(modifyTimeSeconds * 1000);
                                    }
                                    if (body.has("scheduleid")) {
                                        String scheduleid = body.getString("scheduleid");
                                        bean.setServerId(scheduleid);
                                    }
                                }

                                callback.onSuccess(bean);
                            } else {
                                // For a non-zero status with head.error.errorcode, the callback
                                // gets onSuccess with that Integer code and then onError, so a
                                // caller must check the argument's type in onSuccess.
                                if (head.has("error")) {
                                    JSONObject error = head.getJSONObject("error");
                                    if (error.has("errorcode")) {
                                        int errorcode = error.getInt("errorcode");
                                        callback.onSuccess(errorcode);
                                    }
                                }
                                // onError is called for every non-zero status, whether or not an
                                // error code was reported first.
                                callback.onError();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }
            });
        }
    }

    /**
     * Same field set as the RequestParams overload, but all values are strings. Longitude,
     * latitude and remindtime go in unconverted, so their getters return String, and attendees
     * come from getAttendees by flight id.
     */
    public void getScheduleParams(ScheduleBean bean, Map<String, String> okParams) {
        if (bean != null) {
            StringBuilder vcardIds = new StringBuilder();

            List<AttendeeBean> attendeeBeanList = getAttendees(bean.getFlightId());
            for (AttendeeBean attendeeBean : attendeeBeanList) {
                String vcardId = attendeeBean.getCardServerId();
                if (!TextUtils.isEmpty(vcardId)) {
                    vcardIds.append(vcardId).append(",");
                }
            }

            if (vcardIds.length() > 0) {
                vcardIds.deleteCharAt(vcardIds.length() - 1);
            }
            Logger.info(logTag + ".getScheduleParams()", vcardIds.toString());

            if (!TextUtils.isEmpty(bean.getServerId())) {
                okParams.put("scheduleid", bean.getServerId());
            }
            okParams.put("content", bean.getContent());
            okParams.put("title", bean.getTitle());
            okParams.put("address", bean.getAddress());

            // Seconds are sent as decimal strings: 90500 ms becomes "90".
            okParams.put("starttime", String.valueOf(bean.getStartTime() / 1000L));
            okParams.put("endtime", String.valueOf(bean.getEndTime() / 1000L));

            okParams.put("longitude", bean.getLongitude());
            okParams.put("latitude", bean.getLatitude());

            String isallday = bean.isAllDay() ? "1" : "0";
            okParams.put("isallday", isallday);
            okParams.put("remindtime", bean.getRemindTime());

            okParams.put("cycle", "0");
            okParams.put("vcards", vcardIds.toString());

            // String.valueOf turns the numeric schedule source into text for the map.
            okParams.put("schedulefrom", String.valueOf(bean.getScheduleFrom()));
            okParams.put("scheduleinfo", bean.getScheduleInfoText());

            okParams.put("flightid", bean.getFlightId());
        }
    }

    /**
     * With isFromUser2Server true the bean comes from the server and is stored with state 0,
     * unless the stored copy wins. Otherwise it is a new local schedule: it gets state 1 and both
     * timestamps set to now, then it is saved and pushed to sync.
     */
    public void asyncAddSchedule(ScheduleBean scheduleBean, boolean isFromUser2Server) {
        if (isFromUser2Server) {
            ScheduleBean exisitingScheduleBean;
            // When the incoming id is -1 the stored copy is looked up by flight id, otherwise by
            // local id.
            if (scheduleBean.getId() == -1) {
                exisitingScheduleBean = scheduleDao.getByFlightId(scheduleBean.getFlightId());
            } else {
                exisitingScheduleBean = scheduleDao.getById(scheduleBean.getId());
            }

            if (exisitingScheduleBean != null) {
                // A stored copy in state 3 overrides any incoming state other than 3, and a stored
                // copy in state 2 overrides everything. In both cases the incoming bean is not
                // saved.
                if (exisitingScheduleBean.getState() == 3 &&
                        scheduleBean.getState() != 3) {
                    Logger.info("SCHEDULE_LIFE_CYCLE.asyncAddSchedule()", "Schedule deleted ,Need reSync, Cloud:" + scheduleBean.toString());

                    // Only the server id is taken from the incoming record, then the stored copy
                    // is re-sent to sync.
                    exisitingScheduleBean.setServerId(scheduleBean.getServerId());
                    pushSyncState(exisitingScheduleBean);

                    Logger.info("SCHEDULE_LIFE_CYCLE.asyncAddSchedule()", "Schedule deleted ,Need reSync, Local:" + exisitingScheduleBean.toString());
                    return;
                } else if (exisitingScheduleBean.getState() == 2) {
                    Logger.info("SCHEDULE_LIFE_CYCLE.asyncAddSchedule()", "Schedule changed ,Need reSync, Cloud:" + scheduleBean.toString());

                    exisitingScheduleBean.setServerId(scheduleBean.getServerId());
                    pushSyncState(exisitingScheduleBean);

                    Logger.info("SCHEDULE_LIFE_CYCLE.asyncAddSchedule()", "Schedule changed ,Need reSync, Local:" + exisitingScheduleBean.toString());
                    return;
                }
            }

            scheduleBean.setState(0);
        } else {
            scheduleBean.setState(1);
            // Two separate currentTimeMillis calls, so create and modify time can differ by a
            // millisecond.
            scheduleBean.setCreateTime(System.currentTimeMillis());
            scheduleBean.setModifyTime(System.currentTimeMillis());
        }

        // Attendees are resolved before saving, so the bean passed to saveSchedule already carries
        // its contacts.
        addAttendees(scheduleBean);

        ScheduleBean newSchedule = scheduleDao.saveSchedule(scheduleBean);
        Logger.debug("SCHEDULE_LIFE_CYCLE.asyncAddSchedule()", "ADD_TO_DB: " + scheduleBean.toString());

        if (!isFromUser2Server) {
            // The object returned by saveSchedule is pushed, not the input bean; records received
            // from the server are not pushed back to sync.
            pushSyncState(newSchedule);
        }
    }

    public List<AttendeeBean> getAttendees(String flightId) {
        return scheduleDao.getContactsByFlightId(flightId);
    }

    public void clearSchedules() {
        // Which rows count as transient is decided by ScheduleDao.deleteTransientSchedules.
        scheduleDao.deleteTransientSchedules();
    }

    public void deleteScheduleById(long id) {
        // Ids of -1 and below are ignored, so a bean that never had a local id causes no DAO call.
        if (id <= -1) {
            return;
        }

        scheduleDao.deleteById(id);
    }

    /**
     * Asks the server for the schedule with this flight id. On status 0, every list entry that has
     * a scheduleid overwrites the bean's server id, and the bean is returned through onSuccess
     * even when the list is missing or empty.
     */
    public void getSchedule(final ScheduleBean bean, final ScheduleCallback callback) {
        if (bean != null) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("flightid", bean.getFlightId());

            String accessToken = TokenServiceManager.fetchAccessToken(true);

            Map<String, String> okParams = new HashMap<String, String>();
            okParams.put("flightid", bean.getFlightId());

            Logger.info(logTag, "getSchedule : okParams = " + okParams.toString());

            ApiEndpoints.requestSchedule(appContext, accessToken, okParams, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    super.onFailure(i, headers, s, throwable);

                    Logger.info(logTag, "getSchedule : status = " + i + ", responseString = " + s);

                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(i, headers, throwable, errorResponse);

                    Logger.info(logTag, "getSchedule : status = " + i + ", errorResponse = " + errorResponse);

                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    super.onSuccess(i, headers, response);

                    Logger.info(logTag, "getSchedule : response = " + response);

                    try {
                        JSONObject head = (JSONObject) response.get("head");
                        int status = head.getInt("status");
                        if (callback != null) {
                            if (status == 0) {
                                if (response.has("body")) {
                                    JSONObject body = (JSONObject) response.get("body");

                                    if (body.has("list")) {
                                        JSONArray list = body.getJSONArray("list");
                                        if (list != null && list.length() > 0) {
                                            // With several entries the last one that has a
                                            // scheduleid decides the server id: entries "s1" then
                                            // "s2" leave "s2".
                                            for (int index = 0; index < list.length(); index++) {
                                                JSONObject jsonObject = (JSONObject) list.get(index);
                                                if (jsonObject.has("scheduleid")) {
                                                    String scheduleid = jsonObject.getString("scheduleid");
                                                    bean.setServerId(scheduleid);
                                                }
                                            }
                                        }
                                    }
                                }

                                callback.onSuccess(bean);
                            } else {
                                callback.onError();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing when no stored copy is found. A server record loses to a stored copy in state 3
     * unless it is also in state 3, and otherwise gets state 0. A local edit gets state 2 and a
     * new modify time. Either way the bean then takes the stored copy's ids before it is written.
     */
    public void asyncUpdateSchedule(ScheduleBean scheduleBean, boolean isFromUser2Server) {
        ScheduleBean existingScheduleBean;
        if (scheduleBean.getId() == -1) {
            existingScheduleBean = scheduleDao.getByFlightId(scheduleBean.getFlightId());
        } else {
            existingScheduleBean = scheduleDao.getById(scheduleBean.getId());
        }

        if (existingScheduleBean != null) {
            if (isFromUser2Server) {
                // The state-2 check of asyncAddSchedule is not made here, so a server update does
                // overwrite a stored copy in state 2.
                if (existingScheduleBean.getState() == 3 &&
                        scheduleBean.getState() != 3) {
                    Logger.info("SCHEDULE_LIFE_CYCLE.asyncUpdateSchedule()", "Schedule deleted ,Need reSync, Cloud:" + scheduleBean.toString());

                    existingScheduleBean.setServerId(scheduleBean.getServerId());
                    pushSyncState(existingScheduleBean);

                    Logger.info("SCHEDULE_LIFE_CYCLE.asyncUpdateSchedule()", "Schedule deleted ,Need reSync, Local:" + existingScheduleBean.toString());
                    return;
                } else {
                    scheduleBean.setState(0);
                }
            } else {
                scheduleBean.setState(2);
                scheduleBean.setModifyTime(System.currentTimeMillis());
            }

            // A non-empty server id on the stored copy replaces whatever server id the incoming
            // bean had.
            if (!TextUtils.isEmpty(existingScheduleBean.getServerId())) {
                scheduleBean.setServerId(existingScheduleBean.getServerId());
            }

            // After this line the bean's id is the stored copy's id, so the flight-id update below
            // runs only when that stored id is -1.
            scheduleBean.setId(existingScheduleBean.getId());

            addAttendees(scheduleBean);

            int retNum;
            if (scheduleBean.getId() == -1) {
                Logger.debug("SCHEDULE_LIFE_CYCLE.asyncUpdateSchedule()", "UPDATE_IN_DB: With UUID:" + scheduleBean.toString());
                retNum = scheduleDao.updateByFlightId(scheduleBean);
            } else {
                Logger.debug("SCHEDULE_LIFE_CYCLE.asyncUpdateSchedule()", "UPDATE_IN_DB: With Local ID:" + scheduleBean.toString());
                retNum = scheduleDao.updateById(scheduleBean);
            }

            // A -1 result is only logged; the caller is not told, and a local edit is still pushed
            // to sync below.
            if(retNum == -1){
                Logger.debug("SCHEDULE_LIFE_CYCLE.asyncUpdateSchedule()", "UPDATE_IN_DB: 更数据库出错: " + scheduleBean.toString());

            }

            if (!isFromUser2Server) {
                // The bean that was just written, now carrying the stored copy's id, is pushed;
                // server-origin updates are not pushed back.
                pushSyncState(scheduleBean);
            }
        }
    }

    /**
     * Builds the same parameters as addSchedule, including the scheduleid when one is known, and
     * posts them. On status 0 only the server's modifytime (seconds converted to milliseconds) is
     * copied onto the bean before onSuccess. Because the RequestParams overload is called, the
     * bean's contacts must be non-null.
     */
    public void editSchedule(final ScheduleBean bean, final ScheduleCallback callback) {
        if (bean != null) {
            RequestParams requestParams = new RequestParams();
            getScheduleParams(bean, requestParams);

            String accessToken = TokenServiceManager.fetchAccessToken(true);

            Map<String, String> okParams = new HashMap<String, String>();

            getScheduleParams(bean, okParams);

            Logger.info(logTag, "editSchedule : okParams = " + okParams.toString());

            ApiEndpoints.requestScheduleAlt(appContext, accessToken, okParams, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    super.onFailure(i, headers, s, throwable);

                    Logger.info(logTag, "editSchedule : status = " + i + ", responseString = " + s);

                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(i, headers, throwable, errorResponse);

                    Logger.info(logTag, "editSchedule : status = " + i + ", errorResponse = " + errorResponse);

                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    super.onSuccess(i, headers, response);

                    Logger.info(logTag, "editSchedule : response = " + response);

                    try {
                        JSONObject head = (JSONObject) response.get("head");
                        int status = head.getInt("status");
                        if (callback != null) {
                            if (status == 0) {
                                if (response.has("body")) {
                                    JSONObject body = (JSONObject) response.get("body");
                                    if (body.has("modifytime")) {
                                        long modifyTimeSeconds = body.getLong("modifytime");
                                        bean.setModifyTime(modifyTimeSeconds * 1000);
                                    }
                                }

                                callback.onSuccess(bean);
                            } else {
                                callback.onError();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends only the bean's server id. On status 0, any modifytime (seconds converted to
     * milliseconds) and scheduleid in the reply body are copied onto the bean, which is then
     * passed to onSuccess. The local database is not touched here.
     */
    public void deleteSchedule(final ScheduleBean bean, final ScheduleCallback callback) {
        if (bean != null) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("scheduleid", bean.getServerId());

            String accessToken = TokenServiceManager.fetchAccessToken(true);

            Map<String, String> okParams = new HashMap<String, String>();
            okParams.put("scheduleid", bean.getServerId());

            Logger.info(logTag, "deleteSchedule : okParams = " + okParams.toString());

            ApiEndpoints.requestSchedule2(appContext, accessToken, okParams, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    super.onFailure(i, headers, s, throwable);

                    Logger.info(logTag, "deleteSchedule : status = " + i + ", responseString = " + s);

                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(i, headers, throwable, errorResponse);

                    Logger.info(logTag, "deleteSchedule : status = " + i + ", errorResponse = " + errorResponse);

                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    super.onSuccess(i, headers, response);

                    Logger.info(logTag, "deleteSchedule : response = " + response);

                    try {
                        JSONObject head = (JSONObject) response.get("head");
                        int status = head.getInt("status");
                        if (callback != null) {
                            if (status == 0) {
                                if (response.has("body")) {
                                    JSONObject body = (JSONObject) response.get("body");
                                    if (body.has("modifytime")) {
                                        long modifyTimeSeconds = body.getLong("modifytime");
                                        bean.setModifyTime(modifyTimeSeconds * 1000);
                                    }
                                    if (body.has("scheduleid")) {
                                        String scheduleid = body.getString("scheduleid");
                                        bean.setServerId(scheduleid);
                                    }
                                }

                                callback.onSuccess(bean);
                            } else {
                                callback.onError();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }
            });
        }
    }

}
