/*
 * Manages the business cards of the current userId on the device. It writes rows through a
 * per-user CardDao, moves or renames each card's image files into a per-card directory, and posts
 * CardEvent notices on both BusProvider and RxBus. It also queues server sync through SyncLauncher
 * under "mycard" for primary cards and "contacts" for the rest. New rows flow through saveCardList
 * and existing rows through updateCard; both stamp times and states, set the sort key and rewrite
 * image paths before persisting. Most deletes are soft (state 3 or a DAO mark) and are followed by
 * sync op 16 when the card has a server identity. mergeCard reconciles incoming server cards with
 * local rows under a class-wide lock.
 */
package com.telnero.ecard.model.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.sync.CardSyncUploader;
import com.telnero.ecard.framework.datamanager.sync.SyncCallback;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.datamanager.utils.CardJsonUtils;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cardstore.CardDao;
import com.telnero.ecard.model.event.BusProvider;
import com.telnero.ecard.model.event.CardEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.view.cards.CardcaseFragment;
import com.telnero.ecard.view.editor.render.CardRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on appContext, userId and tag inherited from BaseModel; cardDb is bound to userId at
 * construction, so an instance only ever reads and writes that user's rows.
 */
public class CardModel extends BaseModel {
    protected CardDao cardDb;
    protected TimestampedCardModel remoteModel;

    /**
     * The type argument tells callers which operation answered: resolveAddress reports 2,
     * reportCard reports 0 or 1, and the two remote card lookups report 0.
     */
    public interface CardCallback {
        public void onSuccess3(int type, Object o);

        public void onFailure3(int type, JsonResponseUtil.ErrorInfo errorInfo, Object o);
    }

    /**
     * Static, so one monitor is shared by every CardModel instance; mergeCard is the only method
     * here that synchronizes on it, which serializes merges even across separate model objects.
     */
    protected static Object lock = new Object();

    public CardModel(Context context) {
        super(context);
        cardDb = new CardDao(appContext, userId);
        remoteModel = new TimestampedCardModel(appContext);
    }

    /**
     * 将列表中的名片同步到联系人数据库, 并发送消息,更新UI等
     */
    private int saveCardList(List<CardInfo> cards, boolean scanned, boolean failed) {
        // Stamps each card before the batch insert: uploadTime is set only when still 0; scanned
        // cards get modifyTime now plus state 1, or status "fail" with state left as is when
        // failed; unscanned cards get state 0. Primary cards skip the sort key.
        for (CardInfo cardInfo : cards) {
            if (cardInfo.getUploadTime() == 0)
                cardInfo.setUploadTime(Calendar.getInstance().getTimeInMillis());
            if (scanned) {
                cardInfo.setModifyTime(Calendar.getInstance().getTimeInMillis());
                if (failed) {
                    cardInfo.setStatus("fail");
                } else
                    cardInfo.setState(1);
            } else
                cardInfo.setState(0);
            if(!cardInfo.isPrimary()) {
                updateSortKey(cardInfo);
            }
        }
        // prepareCardFiles builds paths from each card's id and rewrites its image fields, and
        // updateImageUrls then stores those rewritten values, so this order must be kept.
        int ret = cardDb.insertCards(cards);
        // copy localCardDir into cards dir and update DB
        for (CardInfo cardInfo : cards) {
            prepareCardFiles(cardInfo);
        }
        cardDb.updateImageUrls(cards);
        // A batch of two or more sends a single RxBus event with card id -1 whose text is a JSON
        // array of {cardid, self}; a single card instead gets one event per bus. Failed scans and
        // cards with a negative local id post nothing in either branch.
        if (cards != null && cards.size() > 1) {
            try {
                JSONArray jsArray = new JSONArray();
                for (CardInfo cardInfo : cards) {
                    if (cardInfo.getLocalId() >= 0 && !failed) {
                        JSONObject obj = new JSONObject();
                        obj.put("cardid", cardInfo.getId());
                        obj.put("self", cardInfo.isPrimary());
                        jsArray.put(obj);
                    }
                }
                CardEvent ce = new CardEvent(0, -1, false);
                ce.setText(jsArray.toString());
                RxBus.getInstance().post(ce);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            for (CardInfo cardInfo : cards) {
                // if duplicate card scanned, no need to sync
                if (cardInfo.getLocalId() >= 0 && !failed) {
                    BusProvider.getBus().post(new CardEvent(0, cardInfo.getId(), cardInfo.isPrimary()));
                    RxBus.getInstance().post(new CardEvent(0, cardInfo.getId(), cardInfo.isPrimary()));
                }
            }
        }
        return ret;
    }

    /**
     * Returns everything before the last "/", e.g. "/a/b/c.png" gives "/a/b"; a path with no slash
     * gives null.
     */
    private String getParentPath(String oldPath) {
        int last = oldPath.lastIndexOf("/");
        if (last >= 0) {
            String parent = oldPath.substring(0, last);
            return parent;
        }
        return null;
    }
    
    /**
     * Leaves a path already ending in the wanted name untouched. Otherwise it moves the file
     * within its own directory, e.g. "/a/b/img.png" with "front.png" becomes "/a/b/front.png". It
     * returns false only when the path has no parent directory; the result of the move is not
     * checked.
     */
    private boolean ensureFileNamed(String oldPath, String newName) {
        if (!oldPath.endsWith(File.separator + newName)) {
            String parent = getParentPath(oldPath);
            if (parent != null) {
                FileUtils.moveFile(oldPath, parent + File.separator + newName);
                return true;
            } else
                return false;
        }
        return true;
    }
    
    /**
     * Picks the sync tag from isPrimary and hands SyncLauncher a BaseBean of the card id and op
     * code; callers here pass op 7 after saves and op 16 after deletes.
     */
    private void enqueueSync(CardInfo cardInfo, int op) {
        String tag;
        if (cardInfo.isPrimary()) {
            tag = "mycard";
        } else {
            tag = "contacts";
        }
        SyncLauncher.startSyncWithData(appContext, tag, new BaseBean(cardInfo.getId(), op));
    }
    
    /**
     * Builds the same tag and BaseBean as enqueueSync, but passes them to
     * SyncLauncher.updateSyncData instead of starting a sync.
     */
    private void cancelSync(CardInfo cardInfo, int op) {
        String tag;
        if (cardInfo.isPrimary()) {
            tag = "mycard";
        } else {
            tag = "contacts";
        }
        SyncLauncher.updateSyncData(appContext, tag, new BaseBean(cardInfo.getId(), op));
    }
    /**
     * Joins one piece per character info (the initial when type is 2, the pinyin otherwise) and
     * uppercases the result. For example, pieces "zhang" give "ZHANG", while pieces starting "3d"
     * give "~3D", because a leading character outside A-Z gets a "~" prefix. A null or empty info
     * list yields "~".
     */
    public static String getSortKey(String cardName) {
        ArrayList<CharTypeLookup.CharInfo> charInfos = CharTypeLookup.getInstance().getCharInfos(cardName);
        StringBuilder sb = new StringBuilder();
        if (charInfos != null && charInfos.size() > 0) {
            for (CharTypeLookup.CharInfo charInfo : charInfos) {
                if (2 == charInfo.type) {
                    sb.append(charInfo.initial);
                } else {
                    sb.append(charInfo.pinyin);
                }
            }
            String initial = String.valueOf(sb.toString().charAt(0)).toUpperCase(Locale.CHINA);
            if (!initial.matches("[A-Z]")) {
                sb.insert(0, "~");
            }
        } else {
            sb.append("~");
        }
        String sortKey = sb.toString().toUpperCase(Locale.CHINA);
        return sortKey;
    }
    
    /**
     * Points each non-empty image field at a fixed file name inside the card's directory
     * (front.png, back.png, background.jpg, thumbnail.png). DisplayNickname is also copied into
     * nickname. It then moves the temporary folder held in OcrTitle into that directory.
     */
    private void prepareCardFiles(CardInfo cardInfo) {
        // 更新名片图片路径，并将临时目录移至名片目录
        if (!TextUtils.isEmpty(cardInfo.getDisplayNickname())) {
            cardInfo.setDisplayName(FileUtils2.getCardDir(cardInfo.getId()) + File.separator + "front.png");
            cardInfo.setNickname(cardInfo.getDisplayNickname());
        }
        if (!TextUtils.isEmpty(cardInfo.getLinkedCardNickname())) {
            cardInfo.setLinkedCardNickname(FileUtils2.getCardDir(cardInfo.getId()) + File.separator + "back.png");
        }
        if (!TextUtils.isEmpty(cardInfo.getOcrEmail())) {
            cardInfo.setOcrEmail(FileUtils2.getCardDir(cardInfo.getId()) + File.separator + "background.jpg");
        }
        if (!TextUtils.isEmpty(cardInfo.getLastName())) {
            cardInfo.setLastName(FileUtils2.getCardDir(cardInfo.getId()) + File.separator + "thumbnail.png");
        }
        if (!TextUtils.isEmpty(cardInfo.getOcrTitle())) {
            FileUtils.moveFolder(cardInfo.getOcrTitle(), FileUtils2.getCardDir(cardInfo.getId()));
        }
        // Drops any cached image for the thumbnail path so that views reload the file just moved
        // into place.
        ImageUtil.clearCache(cardInfo.getLastName());
    }
    
    /**
     * Stores the renderer's card name in OcrWebsite and its JSON in OcrAddress, so both must be
     * refreshed whenever the card content changes.
     */
    private void applyEditorLayout(CardInfo cardInfo) {
        cardInfo.setOcrWebsite(CardRenderer.getCardName(cardInfo));
        cardInfo.setOcrAddress(CardRenderer.getCardJson(cardInfo));
    }

    /**
     * Renames the front, back and background files in place to the fixed names that
     * prepareCardFiles later assumes; empty fields are skipped and the rename results are ignored.
     */
    private void copyImageFiles(CardInfo cardInfo) {
        if (!TextUtils.isEmpty(cardInfo.getDisplayNickname())) {
            ensureFileNamed(cardInfo.getDisplayNickname(), "front.png");
        }
        if (!TextUtils.isEmpty(cardInfo.getLinkedCardNickname())) {
            ensureFileNamed(cardInfo.getLinkedCardNickname(), "back.png");
        }
        if (!TextUtils.isEmpty(cardInfo.getOcrEmail())) {
            ensureFileNamed(cardInfo.getOcrEmail(), "background.jpg");
        }
    }

    /**
     * needSync is passed as saveCardList's scanned flag, so true stamps modifyTime and state 1
     * while false sets state 0; the card is never treated as failed here.
     */
    public int saveCard(CardInfo cardInfo, boolean needSync) {
        List<CardInfo> cards = new ArrayList<CardInfo>();
        cards.add(cardInfo);
        return saveCardList(cards, needSync, false);
    }

    /**
     * Sets gender 1 on every card, then takes the successful-scan path, which also queues op 7 for
     * each card.
     */
    public int saveCards(List<CardInfo> cards) {
        for(CardInfo newCard : cards) {
            newCard.setGender(1);
        }
        return scanAndSaveCards(cards, false);
    }

    /**
     * Marks each card as department "scan" and renames its images before saving. Failed scans
     * (from saveScannedCards) are stored with status "fail" and are never queued for sync.
     */
    protected int scanAndSaveCards(List<CardInfo> cards, boolean failed) {
        for (CardInfo card : cards) {
            card.setDepartment("scan");
            copyImageFiles(card);
        }
        int res = saveCardList(cards, true, failed);
        if (!failed) {
            for (CardInfo card : cards) {
                enqueueSync(card, 7);
            }
        }
        return res;
    }

    public long addCard(CardInfo cardInfo, final SyncCallback callback, boolean localSync) {
        return addCard(cardInfo, callback, localSync, true);
    }

    /**
     * For a primary card with at least one company fax, the first fax of the first company is
     * copied into the note.
     */
    public long addCard(CardInfo cardInfo, final SyncCallback callback, boolean localSync, boolean binarySync) {
        if(cardInfo.isPrimary() && (cardInfo.getCompanies() != null && cardInfo.getCompanies().size() > 0)){ // fax info
            if(cardInfo.getCompanies().get(0).getFaxes() != null && cardInfo.getCompanies().get(0).getFaxes().size() > 0) {
                cardInfo.setNote(cardInfo.getCompanies().get(0).getFaxes().get(0).getValue());
            }
        }
        cardInfo.setDepartment("custom");
        cardInfo.setStatus("");
        cardInfo.setGender(1);
        // Also forces department "custom", an empty status and gender 1 before anything is
        // written, overriding whatever the caller set.
        cardInfo.setImageUrl("off"); //默认卡片信息不是从服务器同步得到
        
        if(cardInfo.isPrimary() && StringUtils2.isBlank(cardInfo.getMobile())){
            // nothing is done with a blank mobile number yet
        }
        markSelfIfNoAccount(cardInfo);

        // prepareImageDir must run before applyEditorLayout and saveCard: it renders the thumbnail
        // and sets LastName, which saveCardList then relocates into the card directory.
        prepareImageDir(cardInfo);
        applyEditorLayout(cardInfo);
        saveCard(cardInfo, true);
        // With binarySync off nothing is queued or uploaded. Otherwise localSync queues op 7,
        // while the other branch calls the uploader's run() directly, so the upload runs on the
        // calling thread before the id is returned.
        if (binarySync) {
            if (localSync) {
                enqueueSync(cardInfo, 7);
            } else {
                CardSyncUploader uploader = new CardSyncUploader(appContext, new BaseBean(cardInfo.getId(), 7), callback);
                uploader.run(); // 同步上传卡片
            }
        }

        return cardInfo.getLocalId();
    }

    public String resolveAddress(final CardInfo card, final boolean fetchCity, final CardCallback callback) {
        // Returns the stored value at once and also passes it to the callback with type 2, even
        // when it is empty.
        final String db_city = cardDb.getExchangeLocation(card, fetchCity);
        // Geocoding starts only when the stored value is empty, PhotoUrl holds text and a callback
        // exists. PhotoUrl is parsed as JSON with latitude/longitude strings; a missing or
        // unparsable coordinate stays 0, and text that is not JSON skips the lookup.
        if (TextUtils.isEmpty(db_city) && !TextUtils.isEmpty(card.getPhotoUrl()) && callback != null) {
            String photoUrl = card.getPhotoUrl();
            try {
                JSONObject obj = new JSONObject(photoUrl);
                String latitudeStr = null;
                String longitudeStr = null;
                if (obj.has("latitude")) {
                    latitudeStr = obj.getString("latitude");
                }
                if (obj.has("longitude")) {
                    longitudeStr = obj.getString("longitude");
                }
                final GeoCoder geoCoder = GeoCoder.newInstance();
                double lat = 0;
                double lng = 0;
                try {
                    if (latitudeStr != null) {
                        lat = Double.valueOf(latitudeStr);
                    }
                    if (longitudeStr != null) {
                        lng = Double.valueOf(longitudeStr);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                LatLng latLng = new LatLng(lat, lng);
                ReverseGeoCodeOption llOption = new ReverseGeoCodeOption().location(latLng);
                geoCoder.reverseGeoCode(llOption);
                geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                    @Override
                    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

                    }

                    @Override
                    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                        // Runs later, after the synchronous return. It stores the address in Qq
                        // and the city in Wechat, saves them, and releases the geocoder. It then
                        // calls the callback a second time with type 2 and either the city or the
                        // address, depending on fetchCity.
                        if (reverseGeoCodeResult != null && reverseGeoCodeResult.getAddress() != null) {
                            card.setQq(reverseGeoCodeResult.getAddress());
                        }
                        ReverseGeoCodeResult.AddressComponent addressDetail = reverseGeoCodeResult != null ? reverseGeoCodeResult.getAddressDetail() : null;
                        if (addressDetail != null && addressDetail.city != null) {
                            card.setWechat(addressDetail.city);
                        }
                        cardDb.updateExchangeLocation(card);
                        Logger.info(tag, "address = " + card.getQq() + " city=" + card.getWechat());
                        geoCoder.destroy();
                        if (callback != null) {
                            if (fetchCity)
                                callback.onSuccess3(2, card.getWechat());
                            else
                                callback.onSuccess3(2, card.getQq());
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (callback != null) {
            callback.onSuccess3(2, db_city);
        }
        return db_city;
    }

    public List<CardInfo> listCards(boolean sync) {
        return cardDb.queryCards(sync, false, true);
    }

    /**
     * Posts the report with the current access token. Only head.status decides the outcome: 0
     * reports success type 0; 1 with errorcode 999005 reports success type 1; any other status 1
     * reports failure; other status values and JSON errors produce no callback.
     */
    public void reportCard(final int type, final String ecardId, final String serverId, final String message, final CardCallback callback) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("clientid", ecardId);
        params.put("cardid", serverId);
        params.put("content", message);
        ApiClient.post(appContext, TokenServiceManager.getAccessToken(), params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (errorResponse != null) {
                    Logger.debug(tag, "report onFailure = " + errorResponse.toString());
                }
                callback.onFailure3(0, null, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject head = (JSONObject) response.get("head");
                    int status = head.getInt("status");
                    if (callback != null) {
                        if (status == 0) {
                            callback.onSuccess3(0, response);
                        } else if (status == 1) {
                            if (head.has("error")) {
                                JSONObject jErr = (JSONObject) head.get("error");
                                if (jErr.has("errorcode") && jErr.getLong("errorcode") == 999005L) {
                                    callback.onSuccess3(1, response);
                                    return;
                                }
                            }
                            callback.onFailure3(0, null, response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A soft delete: the row stays with state 3, events are posted, and the server delete is
     * queued when needed.
     */
    public void deleteCard(long cardId) {
        markDeleted(cardId, true);
    }

    /**
     * Writes the special flag, then posts type 1 events on both buses only when sendMessage is
     * true.
     */
    public void setCardState(long cardId, int specialFlag, boolean selfcard, boolean sendMessage) {
        cardDb.setSpecialFlag(cardId, specialFlag);
        if (sendMessage) {
            BusProvider.getBus().post(new CardEvent(1, cardId, selfcard));
            RxBus.getInstance().post(new CardEvent(1, cardId, selfcard));
        }
    }

    /**
     * getCard is read first so that isPrimary and serverId are known for the events and the sync
     * decision.
     */
    public void markDeleted(long cardId, boolean sendMessage) {
        Logger.verbose(tag, "29948 set card delete serverid cardid:" + cardId);
        CardInfo cardInfo = getCard(cardId);
        cardInfo.setState(3);
        cardDb.updateCardBasics(cardInfo);
        if (sendMessage) {
            BusProvider.getBus().post(new CardEvent(2, cardId, cardInfo.isPrimary()));
            RxBus.getInstance().post(new CardEvent(2, cardId, cardInfo.isPrimary()));
        }
        // Op 16 is queued only when the server id is non-empty; a card never stored on the server
        // just keeps its local state 3.
        if (!TextUtils.isEmpty(cardInfo.getServerId())) {
            enqueueSync(cardInfo, 16);
        }
    }

    /**
     * Stores the sort key in the website field. sortTime is in seconds, taken from the first of
     * modifyTime, downloadTime or uploadTime that is positive; for example, a modifyTime of
     * 1700000000123 ms gives 1700000000.
     */
    protected void updateSortKey(CardInfo cardInfo) {
        cardInfo.setWebsite(getSortKey(cardInfo.getName()));
        if (cardInfo.getModifyTime() > 0) {
            cardInfo.setSortTime(cardInfo.getModifyTime() / 1000);
        } else if (cardInfo.getDownloadTime() > 0) {
            cardInfo.setSortTime(cardInfo.getDownloadTime() / 1000);
        } else {
            cardInfo.setSortTime(cardInfo.getUploadTime() / 1000);
        }
    }

    /**
     * State 0 clears the new flag, 1 the update flag, and 2 calls setCardState with false; each
     * posts an RxBus type 1 event. Any other value does nothing, and no event is posted on
     * BusProvider.
     */
    public void changeCardState(CardInfo card, int state) {
        if (state == 0) { // remove new card flag
            cardDb.clearNewFlag(card);
            RxBus.getInstance().post(new CardEvent(1, card.getLocalId(), card.isPrimary()));
        } else if (state == 1) { // remove updated card flag
            cardDb.clearUpdateFlag(card);
            RxBus.getInstance().post(new CardEvent(1, card.getLocalId(), card.isPrimary()));
        } else if (state == 2) {
            cardDb.setCardState(card, false);
            RxBus.getInstance().post(new CardEvent(1, card.getLocalId(), card.isPrimary()));
        }
    }

    /**
     * Column 0 writes the new flag, 1 the update flag, and 2 the page update status keyed by
     * card.getExtra(); each posts RxBus type 1, and other columns are ignored.
     */
    public void updateCardValue(CardInfo card, int column, int value) {
        if (column == 0) {
            cardDb.setNewFlag(card, value);
            RxBus.getInstance().post(new CardEvent(1, card.getLocalId(), card.isPrimary()));
        } else if (column == 1) {
            cardDb.setUpdateFlag(card, value);
            RxBus.getInstance().post(new CardEvent(1, card.getLocalId(), card.isPrimary()));
        } else if (column == 2) {
            cardDb.setPageUpdateStatus(card.getExtra(), value);
            RxBus.getInstance().post(new CardEvent(1, card.getLocalId(), card.isPrimary()));
        }
    }

    /**
     * Status 0 is stored without any event. Other values post an event only when the id lookup
     * gives a value above -1.
     */
    public void setCardStateByServerId(String strCardId, int status) {
        cardDb.setPageUpdateStatus(strCardId, status);
        if (status != 0) {
            long cardId = getIdByServerId(strCardId);
            if (cardId > -1) {
                RxBus.getInstance().post(new CardEvent(1, cardId, false));
            }
        }
    }

    /**
     * Sends a GET to the vcard URL with vcardid. A response that CardJsonUtils cannot turn into a
     * CardInfo is reported as a failure, together with the raw response.
     */
    public void getCardByServerId(String strCardId, final CardCallback callback) {
        RequestParams params = new RequestParams();
        params.put("vcardid", strCardId);
        ApiClient.sendGet(appContext, ApiClient.vcardUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (errorResponse != null) {
                    Logger.debug(tag, "getCardByServerId onFailure = " + errorResponse.toString());
                }
                callback.onFailure3(0, null, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag, "getCardByServerId onSuccess = " + response.toString());
                CardInfo cardInfo = CardJsonUtils.parseCardResponse(appContext, response);
                if (cardInfo != null) {
                    callback.onSuccess3(0, cardInfo);
                } else {
                    callback.onFailure3(0, null, response);
                }
            }
        });
    }

    /**
     * isEdit stamps modifyTime now and sets state 2; otherwise state is reset to 0. Primary cards
     * skip the sort key.
     */
    public boolean updateCard(CardInfo card, boolean isEdit, boolean isCreate) {
        if (isEdit) {
            card.setModifyTime(Calendar.getInstance().getTimeInMillis());
            card.setState(2);
        }
        else
            card.setState(0);
        
        if(!card.isPrimary()) {    //自己名片不需要排序字段 需要对所有名片统一排序
            updateSortKey(card);
        }

        // For a primary card without the "identity_name" tag and with a blank note, the note is
        // filled from the first fax of the first company.
        if(card.isPrimary() && !card.getTags().contains("identity_name") 
                && StringUtils2.isBlank(card.getNote()) && (card.getCompanies() != null && card.getCompanies().size() > 0))
            if(card.getCompanies().get(0).getFaxes() != null && card.getCompanies().get(0).getFaxes().size() > 0) {
                card.setNote(card.getCompanies().get(0).getFaxes().get(0).getValue());
            }
        prepareCardFiles(card);
        cardDb.saveCard(card); // regardless of isCreate value, save the card
        // Only isCreate decides whether events go out; storeCard always passes true, so every
        // storeCard call posts type 1 on both buses. The return value is always true.
        if (isCreate) {
            BusProvider.getBus().post(new CardEvent(1, card.getLocalId(), card.isPrimary()));
            RxBus.getInstance().post(new CardEvent(1, card.getLocalId(), card.isPrimary()));
        }
        return true;
    }

    /**
     * Failed scans are stored with status "fail", post no events and queue no sync.
     */
    public int saveScannedCards(List<CardInfo> cards) {
        return scanAndSaveCards(cards, true);
    }

    public CardInfo getCard(long cardId) {
        return cardDb.getCard(cardId);
    }

    public List<CardInfo> queryCards(String key, String value) {
        return cardDb.searchCardsByName(key, value);
    }

    /**
     * Own cards (self true) or contacts, including the ones marked deleted (state 3).
     */
    public List<CardInfo> listCardsByFlag(boolean self) {
        return cardDb.queryCards(self, true, false);
    }

    /**
     * Both listAllCards and listUnsyncedCards read listActiveCards and differ only in the flag
     * passed.
     */
    public List<CardInfo> listAllCards(boolean sync) {
        return cardDb.listActiveCards(sync);
    }

    /**
     * selfcard is not used; only the field-change marker for cardId is reset to 0.
     */
    public void clearCardFlag(long cardId, boolean selfcard) {
        cardDb.setFieldChange(cardId, 0);
    }

    /**
     * Cards with an id of 0 or less have no card directory yet. The thumbnail goes into a
     * temporary cache directory kept in OcrTitle, reusing it if already set, and prepareCardFiles
     * later moves it under the real id.
     */
    protected void prepareImageDir(CardInfo cardInfo) {
        String cardImageDir = FileUtils2.getCardDir(cardInfo.getId());
        if (cardInfo.getId() <= 0) {
            if (TextUtils.isEmpty(cardInfo.getOcrTitle())) {
                cardInfo.setOcrTitle(FileUtils2.getExternalCacheDir2() + UUID.randomUUID());
            }
            cardImageDir = cardInfo.getOcrTitle();
        }
        File front = new File(cardImageDir);
        // Creates the directory when the path is missing or is not a directory.
        if (!front.exists() || (front.exists() && !front.isDirectory())) {
            front.mkdirs();
        }
        Logger.debug(tag, "saveCardImage cardDir=" + cardImageDir + " exists=" + front.exists() + " isDirectory=" + front.isDirectory());
        String thumbnailFilePath = cardImageDir + File.separator + "thumbnail.png";
        cardInfo.setLastName(thumbnailFilePath);
        // The "thumbnail_url" tag is added only when rendering produced a bitmap. The bitmap is
        // recycled right after saving, so it must not be used afterwards.
        Bitmap bm = CardRenderer.renderUserCard(cardInfo);
        if (bm != null) {
            BitmapUtil.saveBitmapAuto(bm, cardInfo.getLastName());
            cardInfo.addTag("thumbnail_url");
            bm.recycle();
            ImageUtil.clearCache(cardInfo.getLastName());
        } else {
            Logger.debug(tag, "saveCardImage() = null");
        }
    }

    /**
     * A hard delete: the image directory and the row go, and no server sync is queued. Events use
     * getId, while removeCardRecord uses getLocalId.
     */
    public void purgeCard(CardInfo card, boolean notify) {
        FileUtils.deleteRecursively(FileUtils2.getCardDir(card.getId()));
        cardDb.deleteCardWithFront(card);
        if (notify) {
            BusProvider.getBus().post(new CardEvent(2, card.getId(), card.isPrimary()));
            RxBus.getInstance().post(new CardEvent(2, card.getId(), card.isPrimary()));
        }
    }

    /**
     * Stores the status by uuid, then resolves the event id with the same string through
     * getIdByServerId; status 0 posts nothing.
     */
    public void setCardStateByUuid(String uuid, int state) {
        cardDb.setRecordUpdateStatus(uuid, state);
        if (state != 0) {
            long cardId = getIdByServerId(uuid);
            if (cardId > -1) {
                RxBus.getInstance().post(new CardEvent(1, cardId, false));
            }
        }
    }

    /**
     * Same flow as getCardByServerId, but the card is addressed by the uuid parameter.
     */
    public void getCardByUuid(String strCardId, final CardCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uuid", strCardId);
        ApiClient.sendGet(appContext, ApiClient.vcardUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (errorResponse != null) {
                    Logger.debug(tag, "getCardByUUId onFailure = " + errorResponse.toString());
                }
                callback.onFailure3(0, null, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag, "getCardByUUId onSuccess = " + response.toString());
                CardInfo cardInfo = CardJsonUtils.parseCardResponse(appContext, response);
                if (cardInfo != null) {
                    callback.onSuccess3(0, cardInfo);
                } else {
                    callback.onFailure3(0, null, response);
                }
            }
        });
    }

    /**
     * Deletes each card's directory before removing all rows in one DAO call. Notification mirrors
     * saveCardList: a batch of two or more sends one RxBus type 2 event with id -1 and a JSON
     * array, and a single card gets per-card events on both buses.
     */
    public void deleteCards(List<CardInfo> cards, boolean notify) {
        for (CardInfo card : cards) {
            FileUtils.deleteRecursively(FileUtils2.getCardDir(card.getId()));
        }
        cardDb.deleteCards(cards);
        if (notify) {
            if (cards != null && cards.size() > 1) {
                try {
                    JSONArray jsArray = new JSONArray();
                    for (CardInfo cardInfo : cards) {
                        JSONObject obj = new JSONObject();
                        obj.put("cardid", cardInfo.getId());
                        obj.put("self", cardInfo.isPrimary());
                        jsArray.put(obj);
                    }
                    CardEvent ce = new CardEvent(2, -1, false);
                    ce.setText(jsArray.toString());
                    RxBus.getInstance().post(ce);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                for (CardInfo cardInfo : cards) {
                    BusProvider.getBus().post(new CardEvent(2, cardInfo.getId(), cardInfo.isPrimary()));
                    RxBus.getInstance().post(new CardEvent(2, cardInfo.getId(), cardInfo.isPrimary()));
                }
            }
        }
    }

    /**
     * Creates a fresh MyCardModel on each call to check for the user's own card; only primary
     * cards can be hidden here, and nothing is ever unhidden.
     */
    public void markSelfIfNoAccount(CardInfo cardInfo) {
        if (cardInfo.isPrimary()) {
            if (!new MyCardModel(appContext).hasMyCard()) {
                cardInfo.setHidden(true); // 账号不存在时，自己的卡片(包括scan的)不显示
            }
        }
    }

    /**
     * needSync becomes updateCard's isEdit flag, and isCreate is false, so updateCard posts
     * nothing; the second loop then posts a single RxBus event per card, after all cards are
     * saved.
     */
    public void updateCards(List<CardInfo> cards, boolean needSync) {
        for (CardInfo card : cards) {
            updateCard(card, needSync, false);
        }
        for (CardInfo cardInfo : cards) {
            RxBus.getInstance().post(new CardEvent(1, cardInfo.getLocalId(), cardInfo.isPrimary()));
        }
    }

    /**
     * The isCreate argument reaches updateCard as isEdit, while updateCard's isCreate is always
     * true.
     */
    public boolean storeCard(CardInfo card, boolean isCreate) {
        return updateCard(card, isCreate, true);
    }

    /** 
     * 将多张名片标记为删除
     */
    public boolean purgeCards(List<CardInfo> cards) {
        // Per-card events and sync are sent only when the batch mark reports success. Op 16 is
        // queued when serverId is non-null or the card is uploaded, a looser test than
        // markDeleted's non-empty check.
        boolean ret = cardDb.markCardsDeleted(cards);
        if (ret) {
            for (int i = 0; i < cards.size(); i++) {
                CardInfo card = cards.get(i);
                BusProvider.getBus().post(new CardEvent(2, card.getLocalId(), card.isPrimary()));
                RxBus.getInstance().post(new CardEvent(2, card.getLocalId(), card.isPrimary()));
                if (card.getServerId() != null
                        || card.isUploaded()) { // need to sync back to server
                    enqueueSync(card, 16);
                }
            }
        }
        return ret;
    }

    /**
     * Goes through the full addCard path with local sync queued and no callback. It returns getId,
     * whereas addCard returns getLocalId.
     */
    public long insertCard(CardInfo card) {
        addCard(card, null, true);
        return card.getId();
    }

    public List<CardInfo> listCardsByUuid(String cardId) {
        return cardDb.searchCardsByValue(cardId);
    }

    /**
     * Schedules a delayed "contacts" sync with no data; 7L is passed as SyncLauncher's delay
     * argument.
     */
    public void syncContacts() {
        SyncLauncher.startSyncDelayed(appContext, "contacts", null, 7L);
    }

    /**
     * Stores senderCardId on all cards in one DAO call, then posts one RxBus type 1 event per
     * card.
     */
    public void setCardsValue(List<CardInfo> cardInfos, String senderCardId) {
        cardDb.setSourceUuid(cardInfos, senderCardId);
        for (CardInfo cardInfo : cardInfos) {
            RxBus.getInstance().post(new CardEvent(1, cardInfo.getLocalId(), cardInfo.isPrimary()));
        }
    }

    /**
     * Removes only the row, leaving the image directory in place. Events require both a successful
     * delete and sendMessage.
     */
    public boolean removeCardRecord(CardInfo card, boolean sendMessage) {
        boolean ret = cardDb.deleteCardWithFront(card);
        if (ret) {
            if (sendMessage) {
                BusProvider.getBus().post(new CardEvent(2, card.getLocalId(), card.isPrimary()));
                RxBus.getInstance().post(new CardEvent(2, card.getLocalId(), card.isPrimary()));
            }
        }
        return ret;
    }

    /**
     * Same as addCard, but with binarySync false: the thumbnail and layout are built and the card
     * saved, while nothing is queued or uploaded.
     */
    public long addCardQuick(CardInfo cardInfo) {
        return addCard(cardInfo, null, true, false);
    }

    /**
     * Despite its parameter name, this uses the DAO's server-id lookup.
     */
    public long getIdByUuid(String cardId) {
        return cardDb.getCardIdByServerId(cardId);
    }

    public CardInfo getCurrentCard() {
        return ContactCardsCache.getInstance().getSelfCard();
    }

    /**
     * Collections.sort is stable, so cards of equal level keep the order the DAO returned them in;
     * for example, levels 3, 1, 2 become 1, 2, 3.
     */
    public List<CardInfo> listSortedCards() {
        List<CardInfo> cardArrayList = cardDb.listOwnCards(true);
        if (cardArrayList != null) {
            Collections.sort(cardArrayList, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByLevel((CardInfo) lhs, (CardInfo) rhs);
                }

                public int compareByLevel(CardInfo lhs, CardInfo rhs) {
                    if (lhs.getLevel() < rhs.getLevel())
                        return -1;
                    if (lhs.getLevel() > rhs.getLevel())
                        return 1;
                    return 0;
                }
            });
        }
        return cardArrayList;
    }

    public long getIdByServerId(String strCardId) {
        return cardDb.getCardRowId(strCardId);
    }

    /**
     * Unlike addCard, this keeps the caller's image files (only renamed) instead of rendering a
     * thumbnail. It passes true to saveCard, so the card gets modifyTime now and state 1, then
     * queues op 7.
     */
    public long scanCard(CardInfo card) {
        if(card.isPrimary() && (card.getCompanies() != null && card.getCompanies().size() > 0)){
            if(card.getCompanies().get(0).getFaxes() != null && card.getCompanies().get(0).getFaxes().size() > 0) {
                card.setNote(card.getCompanies().get(0).getFaxes().get(0).getValue());
            }
        }
        card.setDepartment("scan");
        copyImageFiles(card);
        markSelfIfNoAccount(card);
        card.setGender(1);
        card.setImageUrl("off");
        saveCard(card, true);
        enqueueSync(card, 7);
        return card.getId();
    }

    public long mergeCard(CardInfo cardInfo) {
        synchronized (lock) {
            // Finds the local card by server id first, and falls back to cardCode through the uuid
            // lookup when nothing with a non-negative id is found.
            CardInfo card = findCardByServerId(cardInfo.getServerId());
            if ((card == null || card.getId() < 0) && !TextUtils.isEmpty(cardInfo.getCardCode()))
                card = findCardByUuid(cardInfo.getCardCode());
            
            boolean setVcard = false;
            // A favorite with no video URL takes the server id of the user's own card. setVcard
            // then triggers sendRecommendLetter after the save.
            if (cardInfo.isFavorite() && TextUtils.isEmpty(cardInfo.getVideoUrl())) {
                // set video url with my card
                MyCardModel myCardModel = new MyCardModel(appContext);
                CardInfo myCard = myCardModel.getMyCard();
                if (myCard != null && (!TextUtils.isEmpty(myCard.getServerId()))) {
                    cardInfo.setVideoUrl(myCard.getServerId());
                    setVcard = true;
                }
            }
            cardInfo.setTags(""); // clear tags before merging
            // With no local match, the card is inserted with state 0 and no sync; when
            // contactsSynced is 1, recommendFlag is also set first.
            if (card == null || card.getId() < 0) {
                if (CardcaseFragment.contactsSynced == 1) {
                    //first time contact are being synced
                    cardInfo.setRecommendFlag(1);
                }
                saveCard(cardInfo, false);
            } else if (card.getState() == 3) { // If marked
                                                // delete, don't update
                // store card id
                if (TextUtils.isEmpty(card.getServerId())) {
                    card.setServerId(cardInfo.getServerId());
                    updateCardRecord(card);
                }
            } else {
                // from scan to search same business card
                if ("scan".equals(cardInfo.getDepartment()) && !"fail".equals(card.getStatus()) && "fail".equals(cardInfo.getStatus())) {
                    cardInfo.setRecommendFlag(1);       //scan 2 sync   set card state recommand
                }
                // Reusing the local id makes the save overwrite the existing row. A hidden local
                // primary card keeps the incoming card hidden. If the incoming card is hidden but
                // the local one is visible, setDefaultIdentity is called instead.
                cardInfo.setLocalId(card.getId());

                if (card.isPrimary() && card.isHidden()) {
                    cardInfo.setHidden(true);
                } else if (card.isPrimary() && cardInfo.isHidden() && !card.isHidden()) {
                    cardDb.setDefaultIdentity(cardInfo);
                }

                saveCardWithSync(cardInfo);
            }

            if (setVcard) {
                sendRecommendLetter(cardInfo);
            }
        }

        // In the state 3 branch the incoming card's local id is not set here, so the value
        // returned is whatever it arrived with.
        return cardInfo.getLocalId();
    }

    public List<CardInfo> listSortedCardsByFlag() {
        List<CardInfo> cardArrayList = cardDb.listActiveCards(true);
        if (cardArrayList != null) {
            Collections.sort(cardArrayList, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByLevel((CardInfo) lhs, (CardInfo) rhs);
                }

                public int compareByLevel(CardInfo lhs, CardInfo rhs) {
                    if (lhs.getLevel() < rhs.getLevel())
                        return -1;
                    if (lhs.getLevel() > rhs.getLevel())
                        return 1;
                    return 0;
                }
            });
        }
        return cardArrayList;
    }

    public CardInfo findCardByUuid(String uuid) {
        return cardDb.getCardByUuid(uuid);
    }
    
    public List<CardInfo> listUnsyncedCards() {
        return cardDb.listActiveCards(false);
    }

    /**
     * Recommends just this card's server id, with its video URL, through ContactCardsModel; both
     * callbacks are empty, so the outcome is not reported back.
     */
    public void sendRecommendLetter(final CardInfo card) {
        ContactCardsModel contactModel = new ContactCardsModel(appContext);
        List<String> clientIds = new ArrayList<String>();
        clientIds.add(card.getServerId());
        contactModel.recommendCardsToFriendAndSync(clientIds, card.getVideoUrl(), new ContactCardsModel.RecommendLetterCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int code, JSONObject errorResponse) {
            }
        }, false);
    }

    /**
     * Only a row id above 0 counts as found, while getIdByServerId callers accept anything above
     * -1.
     */
    public CardInfo findCardByServerId(String strCardId) {
        long cardId = cardDb.getCardRowId(strCardId);
        if (cardId > 0) {
            return cardDb.getCard(cardId);
        }
        return null;
    }

    public void updateCardRecord(CardInfo card) {
        cardDb.updateServerId(card);
    }

    /**
     * Marks the row deleted first and then looks it up again to build the RxBus type 2 event; if
     * the lookup finds nothing, no event is posted.
     */
    public void removeCardByUuid(String strCardId) {
        cardDb.markCardDeletedById(strCardId);
        CardInfo card = findCardByServerId(strCardId);
        if (card != null) {
            RxBus.getInstance().post(new CardEvent(2, card.getLocalId(), card.isPrimary()));
        }
    }

    /**
     * Cards already in state 3 keep both their state and their tags; all others are reset to state
     * 0 with empty tags. A negative id takes the full insert path, otherwise only the basic
     * columns are updated.
     */
    public void saveCardLocally(CardInfo cardInfo) {
        if (cardInfo.getState() != 3) { //to be deleted card should keep the deleted state
            cardInfo.setState(0);
            cardInfo.setTags("");
        }
        if (cardInfo.getId() < 0) {
            saveCard(cardInfo, false);
        } else {
            cardDb.updateCardBasics(cardInfo);
            RxBus.getInstance().post(new CardEvent(1, cardInfo.getId(), cardInfo.isPrimary()));
        }
    }

    /**
     * The state 4 check runs before storeCard, which calls updateCard with isEdit true and so
     * overwrites state with 2 and stamps modifyTime. The return value is always true.
     */
    public boolean saveCustomCard(CardInfo card) {
        if("custom".equals(card.getDepartment())) {
            prepareImageDir(card);
            applyEditorLayout(card);
        }
        if(card.getState() == 4) {
            markSelfIfNoAccount(card);
        }
        storeCard(card, true);
        return true;
    }

    /**
     * Same steps as saveCustomCard, followed by queuing op 7 for the card's tag.
     */
    public boolean saveCardWithSync(CardInfo card) {
        if("custom".equals(card.getDepartment())) {
            prepareImageDir(card);
            applyEditorLayout(card);
        }
        if(card.getState() == 4) {
            markSelfIfNoAccount(card);
        }
        storeCard(card, true);
        enqueueSync(card, 7);
        return true;
    }

    /**
     * A raw DAO save: no timestamps, sort key, file moves or events.
     */
    public void writeCard(CardInfo card) {
        cardDb.saveCard(card);
    }
    
    public boolean removeCardSoft(CardInfo card) {
        return removeCardRecord(card, false);
    }
    
    /**
     * Events depend on the DAO mark succeeding, but op 16 is queued whenever serverId is non-null
     * or the card is uploaded, whatever the mark returned.
     */
    public boolean deleteCardRemote(CardInfo card) {
        boolean ret = cardDb.markCardDeleted(card);
        if (ret) {
            BusProvider.getBus().post(new CardEvent(2, card.getLocalId(), card.isPrimary()));
            RxBus.getInstance().post(new CardEvent(2, card.getLocalId(), card.isPrimary()));
        }
        if (card.getServerId() != null
                || card.isUploaded()) { // need to sync back to server
            enqueueSync(card, 16);
        }
        return ret;
    }

    /**
     * Sets the VIP flag, then passes op 7 to SyncLauncher.updateSyncData rather than starting a
     * new sync; archiveCardLocal differs only in using enqueueSync.
     */
    public void archiveCard(CardInfo card) {
        cardDb.setVipFlag(card);
        cancelSync(card, 7);
        RxBus.getInstance().post(new CardEvent(1, card.getLocalId(), card.isPrimary()));
    }
    
    public void archiveCardLocal(CardInfo card) {
        cardDb.setVipFlag(card);
        enqueueSync(card, 7);
        RxBus.getInstance().post(new CardEvent(1, card.getLocalId(), card.isPrimary()));
    }

}
