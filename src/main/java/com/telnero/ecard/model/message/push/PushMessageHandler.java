/*
 * Turns push payloads and server replies into stored messages, card-cache updates, preference
 * flags and screen launches. Most receive methods parse the contact JSON string, fill a
 * MessageBean with a content type, a conversation type and a fixed receiver identity, and insert
 * it through messageStore into box 2. Many then call saveAndNotify when a Uri comes back, which
 * saves, notifies, recounts unread messages and dispatches code 268451874. The network methods
 * post parameter maps through ApiEndpoints and report through callbacks. fetchUnreadMessages hands
 * listed items to the push manager, and fetchOrangePulseMessages replays items into
 * receiveOrangePulseNotice. Both stores are built once in the constructor and shared by every
 * method.
 */
package com.telnero.ecard.model.message.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.moor.imkf.db.dao.MessageDao;
import com.moor.imkf.model.entity.FromToMessage;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.dataacquisition.database.CommonInfoPrefs;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.pushmanager.GeTuiPushManager;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.pushmanager.bean.PushMessageBean;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.model.conversation.ConversationDao;
import com.telnero.ecard.model.conversation.MessageStore;
import com.telnero.ecard.model.message.bean.ConversationBean;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.netservice.callback.ResultCallback;
import com.telnero.ecard.model.message.netservice.oracloud.bean.AbnormalVCardRemindBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.BusinessCardFailedBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.ConnectionsToSmallSecretaryBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.FriendAgreeBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.FriendApplyBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.FriendCardUpdateBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.MainTaskCreateBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.MembersDueToRemindBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.MyFriendInCityBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.OrangePulseSmallSecretaryBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.RemarkTaskCreateBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.RemindersBean;
import com.telnero.ecard.model.message.netservice.oracloud.bean.response.PersonalPageUpdateNoticeBean;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.exchange.activity.QrCodeExchangeResultActivity;
import com.telnero.ecard.view.message.parser.CardListParser;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.scan.utils.cameradialog.QRScanActivity;
import com.telnero.ecard.view.settings.activity.TelneroDialogActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseModel, which supplies the tag used in every log call and the userId that scopes
 * messageStore; neither is declared here, so both must be ready once the super constructor
 * returns.
 */
public class PushMessageHandler extends BaseModel {

    /**
     * Holds the application context, not the one passed in, so this long-lived object does not pin
     * an activity; because it is not an activity context, every startActivity call below has to
     * add FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    /**
     * Message table access used by all insert, query and delete paths; every insert in this class
     * passes 2 as the box argument together with a bean whose message box is also set to 2.
     */
    private MessageStore messageStore;

    /**
     * Conversation table access used to find conversations by uuid, identity or content type
     * before deleting or replacing them, and to flag an existing conversation's isOk state.
     */
    private ConversationDao conversationStore;

    /**
     * super(context) runs first, so this.userId already holds the value BaseModel assigned when
     * MessageStore is constructed with it; both stores get the application context and a null
     * final argument.
     */
    public PushMessageHandler(Context context) {
        super(context);
        this.context = context.getApplicationContext();
        this.messageStore = new MessageStore(this.context, this.userId, null);
        this.conversationStore = new ConversationDao(this.context, null);
    }

    /**
     * Pulls unread push messages from the server so they go through the same path as live pushes;
     * the reply is handled asynchronously and nothing is returned to the caller.
     */
    public void fetchUnreadMessages() {
        // The token is logged only as empty or set, never its value; the request is still sent
        // when it is empty, and the server reply then decides the outcome.
        String accessToken = TokenServiceManager.fetchAccessToken(true);
        Logger.info(tag, "getUnreadMessage accessToken " + (TextUtils.isEmpty(accessToken) ? "empty" : "set"));

        new RequestParams();
        Map<String, String> okParam = new HashMap<>();
        okParam.put("act", "getpushmessage");
        okParam.put("rows", "100");
        // The cut-off is the current time moved back seven calendar days in the device time zone,
        // sent as epoch milliseconds; for example 1,700,000,000,000 becomes 1,699,395,200,000
        // (minus 604,800,000). Across a daylight-saving change the difference is seven calendar
        // days, not exactly that many milliseconds.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -7);
        long datetime  = calendar.getTimeInMillis();
        okParam.put("datetime", "" + datetime);
        // Together with act getpushmessage and rows 100, this asks for at most one hundred entries
        // with the isread flag 0, newer than the cut-off.
        okParam.put("isread", "0");

        ApiEndpoints.requestPushMessageDirect(context, accessToken, okParam, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.info(tag, "getUnreadMessage onFailure -> statusCode = " + statusCode);
                Logger.info(tag, "getUnreadMessage onFailure -> headers = " + Arrays.toString(headers));
                Logger.info(tag, "getUnreadMessage onFailure -> throwable = " + throwable);
                Logger.info(tag, "getUnreadMessage onFailure -> errorResponse = " + errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.info(tag, "getUnreadMessage onSuccess statusCode " + statusCode + "　response　" + response);

                try {
                    // Expected reply shape is head.status (0 on success) and body with numfound
                    // and list; getJSONObject and getInt throw when a key is missing, and the
                    // catch below drops the whole reply in that case.
                    if (response != null) {
                        JSONObject jsonHead = response.getJSONObject("head");
                        int status = jsonHead.getInt("status");
                        if (status == 0) {
                            JSONObject jsonBody = response.getJSONObject("body");
                            int numFound = jsonBody.getInt("numfound");
                            Logger.info(tag, "unread message found " + numFound);

                            // Both a list key and a positive numfound are required; numfound 0
                            // with a non-empty list delivers nothing.
                            if (jsonBody.has("list") && numFound > 0) {
                                JSONArray jsonArray = jsonBody.getJSONArray("list");
                                if (jsonArray != null) {
                                    // The list is walked from its last entry to its first, so
                                    // entries reach the push manager in reverse of server order; a
                                    // list [A, B, C] is handed over as C, B, A.
                                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                        JSONObject messageObject = (JSONObject) jsonArray.get(i);
                                        Logger.info(tag, "type " + messageObject.getInt("type") + " id "
                                                + messageObject.getInt("id") + " datetime = "
                                                + messageObject.getString("datetime"));
                                        // The time stays 0 when the datetime key is absent or
                                        // empty; otherwise the digits are parsed as a long, for
                                        // example "1699395200000" becomes 1699395200000L.
                                        long datetime = 0;
                                        if (messageObject.has("datetime")) {
                                            if (!TextUtils.isEmpty(messageObject.getString("datetime"))) {
                                                String datetimeStr = messageObject.getString("datetime");
                                                datetime = Long.parseLong(datetimeStr);
                                            }
                                        }
                                        // Each entry's type, id, raw contact string and parsed
                                        // time are forwarded with a final false, letting the push
                                        // manager route it to the matching receive method below.
                                        GeTuiPushManager.getInstance().receivePushMessage(messageObject.getInt(
                                                        "type"), messageObject.getInt("id"),
                                                messageObject.getString("contact"), datetime, false);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException on any entry ends the loop; entries already forwarded stay
                    // delivered and the rest are skipped.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Records a friend application as a pending item: content type 42, conversation type 201,
     * receiver default_pending_items_identity_id. An empty contact string stores nothing.
     */
    public void receiveFriendApply(int messageId, String contact, String pushTime) {
        if (TextUtils.isEmpty(contact)) {
            return;
        }

        Gson gson = new Gson();
        Logger.debug(tag, "receiveFriendApply json :" + contact);
        // Gson fills FriendApplyBean from the contact JSON by field name; keys missing from the
        // payload leave the matching fields null.
        FriendApplyBean friendApplyBean = gson.fromJson(contact, FriendApplyBean.class);
        Logger.debug(tag, "receiveFriendApply apply :" + friendApplyBean);

        MessageBean messageBean = new MessageBean();
        messageBean.setTitleContent(context.getString(R.string.code_add_friend_remind));
        // The applicant's realname is formatted into the be_add_friend_notify resource, while the
        // title uses the fixed code_add_friend_remind resource.
        messageBean.setContent(context.getString(
                R.string.be_add_friend_notify, friendApplyBean.realname));

        messageBean.setContentType(42);
        messageBean.setConversationType(201);
        messageBean.setPublisher(friendApplyBean.imid);
        messageBean.setPublisherName(friendApplyBean.realname);
        messageBean.setClientid(friendApplyBean.clientid);
        messageBean.setStatus(1);
        messageBean.setPicture(friendApplyBean.fromcard);
        messageBean.setRead(0);

        messageBean.setMessageBox(2);
        messageBean.setReceiver("default_pending_items_identity_id");
        // The numeric push id is stored as decimal text, for example 1234 becomes "1234"; the
        // other receive methods store it the same way.
        messageBean.setServerMessageId("" + messageId);
        messageBean.setDate(pushTime);

        // fromvcardid goes into fromUuid, while fromuuid goes into uuid and is also the key for
        // the conversation lookup below.
        messageBean.setFromUuid(friendApplyBean.fromvcardid);

        // 关系
        messageBean.setUuid(friendApplyBean.fromuuid);
        // relationship must be numeric text when present. Value 3 stores commonfriend with the
        // mutual-friend label, 2 and 1 store relationdata with the peer and colleague labels, and
        // 0 stores an empty string with the stranger label. Any other number sets only the
        // relationship field.
        if (!TextUtils.isEmpty(friendApplyBean.relationship)) {
            messageBean.setRelationship(Integer.parseInt(friendApplyBean.relationship));
            if (Integer.parseInt(friendApplyBean.relationship) == 3) {
                messageBean.setThirdpartyString(friendApplyBean.commonfriend);
                messageBean.setTilteName(context.getString(R.string.card_recommend_letter_Mutualfriend));

            } else if (Integer.parseInt(friendApplyBean.relationship) == 2) {
                messageBean.setThirdpartyString(friendApplyBean.relationdata);
                messageBean.setTilteName(context.getString(R.string.message_peer));

            } else if (Integer.parseInt(friendApplyBean.relationship) == 1) {
                messageBean.setThirdpartyString(friendApplyBean.relationdata);
                messageBean.setTilteName(context.getString(R.string.message_colleagues));

            } else if (Integer.parseInt(friendApplyBean.relationship) == 0) {
                messageBean.setThirdpartyString("");
                messageBean.setTilteName(context.getString(R.string.message_stranger));
            }
        }

        ConversationBean conversationBean = null;

        // Looks for a conversation of content type 42 keyed by the applicant's fromuuid; without a
        // fromuuid no lookup happens and the message is treated as new.
        if (!TextUtils.isEmpty(friendApplyBean.fromuuid)) {
            conversationBean = conversationStore.getConversationByUuid(messageBean.getContentType(), friendApplyBean.fromuuid);
        }

        // A repeat application from the same applicant deletes the old conversation, inserts the
        // new message and dispatches code 268451874 without a notification or DatabaseWrapper
        // save. A first application goes through saveAndNotify, but only when the insert returns a
        // Uri.
        if (conversationBean != null) {
            conversationStore.deleteByIdentity(conversationBean.getIdentityId());
            messageStore.syncInsertMessage(2, messageBean);
            Message msg = new Message();
            msg.what = 268451874;
            MessageDispatcher.getInstance().handleMessage(msg);
        } else {
            Uri uri = messageStore.syncInsertMessage(2, messageBean);
            if (uri != null) {
                saveAndNotify(messageBean);
            }
        }
    }

    /**
     * Copies the poster card's data into the target card and reports the status to the server.
     */
    public void updateCardFromFindNotice(int msgType, String messageId, String posterId, String cardIdId, final FindCardCallback call) {
        // Each card is taken from ContactCardsCache first and then from CardModel's store by
        // server id. Result codes to the callback are -2 when either card is missing and -1 when
        // the server status is non-zero or the request fails; the status-0 path goes through
        // onError(0, null).
        CardInfo posterCardFromCache = ContactCardsCache.getInstance().getCardByServerId(posterId);
        CardInfo cardIDInfoFromCache = ContactCardsCache.getInstance().getCardByServerId(cardIdId);
        CardModel cardModel = new CardModel(context);
        if (posterCardFromCache == null) {
            posterCardFromCache = cardModel.findCardByServerId(posterId);
        }
        if (cardIDInfoFromCache == null) {
            cardIDInfoFromCache = cardModel.findCardByServerId(cardIdId);
        }
        if (posterCardFromCache != null && cardIDInfoFromCache != null) {
            // Fields are copied and the card folder is moved before the request is sent, so the
            // in-memory target card and the files already reflect the poster card even if the
            // server call fails. Only status 0 persists the card.
            copyCardFields(posterCardFromCache, cardIDInfoFromCache);
            String accessToken = TokenServiceManager.fetchAccessToken(true);
            Logger.info(tag, "updateMyCardByFindYourBusinessCardNotice accessToken "
                    + (TextUtils.isEmpty(accessToken) ? "empty" : "set"));
            new RequestParams();
            Map<String, String> okParam = new HashMap<>();
            okParam.put("messageid", messageId);
            // The message type is sent as the status parameter in text form, for example msgType 1
            // becomes "1", next to the message id.
            okParam.put("status", "" + msgType);
            Logger.info(tag, "updateMyCardByFindYourBusinessCardNotice okParams " + okParam.toString());
            // The target card is copied into a final local so the anonymous response handler can
            // capture it and persist it later.
            final CardInfo card = cardIDInfoFromCache;
            ApiEndpoints.requestCardReplace(context, accessToken, okParam, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.info(tag, "updateMyCardByFindYourBusinessCardNotice onSuccess statusCode "
                            + statusCode + "　response　" + response);

                    try {
                        // A null reply or a reply that fails JSON parsing reaches neither callback
                        // method, so the caller gets no answer in those cases.
                        if (response != null) {
                            JSONObject jsonHead = response.getJSONObject("head");
                            int status = jsonHead.getInt("status");
                            if (status == 0) {
                                // saveCardWithSync is given the target card that copyCardFields
                                // already changed, so the copied fields are what gets persisted.
                                new CardModel(context).saveCardWithSync(card);
                                // The caller (ConversationAdapter) takes onError as its success path.
                                call.onError(0, null);
                            } else {
                                call.onResult(-1, null, null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Logger.info(tag, "updateMyCardByFindYourBusinessCardNotice onFailure -> errorResponse = " + errorResponse);
                    call.onResult(-1, null, null);
                }
            });
        } else {
            call.onResult(-2, null, null);
        }

    }

    /**
     * Callback for updateCardFromFindNotice. As used there, onResult carries the negative codes -2
     * or -1 with null info and content, while onError(0, null) signals that the replacement was
     * accepted and saved.
     */
    public interface FindCardCallback {

        void onResult(int resultCode, JsonResponseUtil.ErrorInfo errorInfo, JSONObject content);

        void onError(int errorCode, JSONObject errInfo);

    }

    /**
     * Copies the source card's visible data onto the target card while keeping the target's own
     * ids. Department is forced to "scan", status to "cancelhandle" and OCR type to 0 whatever the
     * source holds, and three tags are added to the target.
     */
    private void copyCardFields(CardInfo cardInfoFrom, CardInfo cardInfo) {
        cardInfo.setCompanies(cardInfoFrom.getCompanies());
        cardInfo.setOcrTitle(cardInfoFrom.getOcrTitle());
        // Moves the source card's folder into the target card's folder; this happens on disk
        // immediately and is not undone if the later server request fails.
        FileUtils.moveFolder(FileUtils2.getCardDir(cardInfoFrom.getId()), FileUtils2.getCardDir(cardInfo.getId()));
        cardInfo.addTag("front_image_url");
        cardInfo.addTag("back_image_url");
        cardInfo.addTag("showbtn");

        cardInfo.setLinkedCard(cardInfoFrom.getLinkedCard());
        cardInfo.setPrimaryItems(cardInfoFrom.getPrimaryItems());

        cardInfo.setName(cardInfoFrom.getName());
        cardInfo.setWebsite(cardInfoFrom.getWebsite());
        cardInfo.setMobile(cardInfoFrom.getMobile());
        cardInfo.setJob(cardInfoFrom.getJob());
        cardInfo.setDepartment("scan");
        cardInfo.setAddresses(cardInfoFrom.getAddresses());
        cardInfo.setEmail(cardInfoFrom.getEmail());
        cardInfo.setPhone(cardInfoFrom.getPhone());
        cardInfo.setUrls(cardInfoFrom.getUrls());

        cardInfo.setStatus("cancelhandle");

        cardInfo.setPhotoUrl(cardInfoFrom.getPhotoUrl());
        cardInfo.setOcrWebsite(cardInfoFrom.getOcrWebsite());
        cardInfo.setNickname(cardInfoFrom.getNickname());
        cardInfo.setFullPinyin(cardInfoFrom.getFullPinyin());
        cardInfo.setSource(cardInfoFrom.getSource());
        cardInfo.setOcrType(0);
    }

    /**
     * Stores a content-type-63 message (conversation type 13) for the
     * default_orange_pulse_small_secretary receiver. isMessageInfoComplete decides whether a
     * notification may be shown: live pushes pass false, and fetchOrangePulseMessages passes true.
     */
    public void receiveOrangePulseNotice(int messageId, String contact, String pushTime, boolean isMessageInfoComplete) {
        Logger.debug(tag, "receiveCodeOrangePulseSmallSecretaryNotice -- json :"
                + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            MessageBean messageBean = new MessageBean();
            Gson gson = new Gson();
            OrangePulseSmallSecretaryBean orangePulseBean = gson.fromJson(contact, OrangePulseSmallSecretaryBean.class);
            Logger.debug(tag, "receiveCodeOrangePulseSmallSecretaryNotice orangePulseBean : " + orangePulseBean);
            // Stored crosswise on purpose: SecretaryAdapter and the share show content as the
            // headline and title_content as the text below it.
            messageBean.setTitleContent(orangePulseBean.content);
            messageBean.setContent(orangePulseBean.title);
            // This createtime value is overwritten by setDate(pushTime) further down, so the
            // stored date is always the push time.
            messageBean.setDate("" + orangePulseBean.createtime);

            messageBean.setContentType(63);
            messageBean.setConversationType(13);
            messageBean.setStatus(1);
            // id wins over pid as both contentId and publisher; when both are empty, neither field
            // is set.
            if (!TextUtils.isEmpty(orangePulseBean.id)) {
                messageBean.setContentId(orangePulseBean.id);
                messageBean.setPublisher(orangePulseBean.id);
            } else if (!TextUtils.isEmpty(orangePulseBean.pid)) {
                messageBean.setContentId(orangePulseBean.pid);
                messageBean.setPublisher(orangePulseBean.pid);
            }
            messageBean.setPublisherName(context.getString(R.string.code_orangepulse));

            // Only type "user" maps to "promotion"; every other value, null included, maps to
            // "activity".
            if ("user".equals(orangePulseBean.type)) {
                messageBean.setShared("promotion");
            } else {
                messageBean.setShared("activity");
            }
            messageBean.setShareUrl(orangePulseBean.url);
            messageBean.setPicture(orangePulseBean.image);
            messageBean.setRead(0);

            messageBean.setMessageBox(2);
            messageBean.setReceiver("default_orange_pulse_small_secretary_identity_id");
            messageBean.setServerMessageId("" + messageId);
            messageBean.setDate(pushTime);
            messageBean.toString();
            Uri uri = messageStore.syncInsertMessage(2, messageBean);
            if (uri != null) {
                // A notification needs isnotify "1" and an incomplete push. Replayed or silent
                // entries only dispatch code 268451874, and a null Uri does neither.
                if ("1".equals(orangePulseBean.isnotify) && !isMessageInfoComplete) {
                    saveAndNotify(messageBean);
                } else {
                    Message msg = new Message();
                    msg.what = 268451874;
                    MessageDispatcher.getInstance().handleMessage(msg);
                }
            }
        }
    }

    public void mergeBusinessCards(final CardInfo currentCard, String targetVcardId,
                                   final List<CardInfo> sourceCards, final ResultCallback callback) {
        // A null current card answers false at once without any request; targetVcardId and
        // sourceCards are not checked here.
        if (currentCard == null) {
            callback.onResult(false, null);
            return;
        }
        new RequestParams();
        Map<String, String> map = new HashMap<>();
        map.put("vcardid", currentCard.getServerId());
        map.put("mergeid", targetVcardId);
        final CardInfo[] sourceCard = new CardInfo[1];
        // Remarks of the source cards are relinked to the current card before the merge request is
        // sent, so that work is queued whatever the server replies.
        applyCardLinks(currentCard, sourceCards);
        sourceCard[0] = currentCard;
        String accessToken = TokenServiceManager.getAccessToken();
        // The map sends the current card's server id as vcardid and the target id as mergeid; the
        // final true is passed through to ApiEndpoints unchanged.
        ApiEndpoints.requestMergeCard(context, accessToken, map, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onResult(false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag, "onSuccess response: " + response.toString());
                // Replies without head or status, and replies that fail JSON parsing, answer no
                // callback at all; a non-zero status answers false.
                if (response.has("head")) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("head");
                        if (jsonObject.has("status")) {
                            int status = jsonObject.getInt("status");
                            if (status == 0) {
                                // The caller hears success before the source cards are deleted and
                                // before sync starts, so it must not assume those steps are
                                // finished when the callback runs.
                                callback.onResult(true, null);
                                MessageDispatcher.getInstance()
                                        .dispatch(268451874, null);
                                CardModel cardModel = new CardModel(context);
                                // Each non-null source card is deleted through deleteCardRemote
                                // and null entries are only logged; startSync then runs once after
                                // the loop.
                                for (CardInfo sourceCard : sourceCards) {
                                    if (null != sourceCard) {
                                        Logger.debug(tag, "businessCardToHeavy onSuccess and delete merged card: " + sourceCard.getLocalId());
                                        cardModel.deleteCardRemote(sourceCard);
                                    } else {
                                        Logger.error(tag, "businessCardToHeavy onSuccess and delete failed for card null.");
                                    }
                                }
                                SyncLauncher.startSync(context);
                            } else {
                                callback.onResult(false, null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, true);
    }

    /**
     * Loads each source card's remarks on the background looper and collects them. When the per-call count
     * reaches the number of source cards, every collected remark is pointed at newCard's local and
     * server ids. Nothing happens for a null card or a null or empty list.
     */
    public void applyCardLinks(final CardInfo newCard, final List<CardInfo> sourceCards) {
        if (newCard == null || sourceCards == null || sourceCards.size() == 0) {
            return;
        }
        // Vector gives synchronized adds, and the one-element array acts as a counter the
        // anonymous runnables can change, because captured locals must be final.
        final Vector<CardRemark> remarks = new Vector<>();
        final int[] matched = new int[1];
        final RemarkModel remarkModel = new RemarkModel(context);
        for (int i = 0; i < sourceCards.size(); i++) {
            final CardInfo current = sourceCards.get(i);
            // Every runnable goes to the same background looper, so they run one at a time in
            // posting order and the counter is never raced.
            Handler handler = new Handler(BaseApplication.getBackgroundLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    List<CardRemark> customRemarks = remarkModel.getRemarksByVcardId(current.getServerId());
                    // A card with no remarks does not raise the count, so the relink runs only
                    // when every source card has at least one remark. With three cards holding 2,
                    // 0 and 1 remarks the count stops at 2 and nothing changes; with 2, 1 and 1
                    // the third run relinks all four.
                    if (customRemarks != null && customRemarks.size() > 0) {
                        remarks.addAll(customRemarks);
                        ++matched[0];
                        if (matched[0] == sourceCards.size()) {
                            for (int idx = 0; idx < remarks.size(); idx++) {
                                CardRemark item = remarks.get(idx);
                                item.setCardId(newCard.getLocalId()); // 更新为自己的脸片id
                                item.setVcardId(newCard.getServerId()); // 更新为自己的脸片id
                                // Each collected remark is saved separately through updateRemark
                                // after its card id and vcard id are rewritten.
                                remarkModel.updateRemark(item);
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Refetches push messages of one type and id from the server and replays each entry into
     * receiveOrangePulseNotice as complete, so replayed entries are stored without a notification.
     * receiveOrangePulseUpdate calls it with type 231.
     */
    public void fetchOrangePulseMessages(String id, int type) {
        String accessToken = TokenServiceManager.fetchAccessToken(true);
        Logger.info(tag, "getOrangePulseSmallSecretaryMessage accessToken "
                + (TextUtils.isEmpty(accessToken) ? "empty" : "set"));
        new RequestParams();
        Map<String, String> okParams = new HashMap<>();
        okParams.put("act", "getpushmessage");
        okParams.put("type", "" + type);
        okParams.put("id", id);

        Logger.info(tag, "getOrangePulseSmallSecretaryMessage okParams = " + okParams.toString());
        ApiEndpoints.requestPushMessageDirect(context, accessToken, okParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.info(tag, "getUnreadMessage onSuccess statusCode " + statusCode + "　response　" + response);

                        PushMessageBean pushMessageBean;
                        String contact;
                        String datetime;
                        int messageId;

                        try {
                            if (response != null) {
                                JSONObject jsonHead = response.getJSONObject("head");
                                int status = jsonHead.getInt("status");
                                if (status == 0) {
                                    JSONObject jsonBody = response.getJSONObject("body");
                                    int numFound = jsonBody.getInt("numfound");
                                    Logger.info(tag, "unread message found " + numFound);

                                    if (jsonBody.has("list") && numFound > 0) {
                                        JSONArray jsonArray = jsonBody.getJSONArray("list");
                                        // numfound is used as the entry count, so the list must
                                        // hold at least that many entries; numfound 3 reads
                                        // indices 0, 1 and 2. Unlike fetchUnreadMessages, entries
                                        // are handled in server order.
                                        for (int i = 0; i < numFound; i++) {
                                            JSONObject messageObject = (JSONObject) jsonArray.get(i);
                                            Logger.info(tag, "type " + messageObject.getInt("type") + " id " + messageObject.getInt("id") + " datetime = " + messageObject.getString("datetime"));
                                            // The time is reset for every entry so an entry
                                            // without datetime passes null instead of the previous
                                            // entry's value.
                                            datetime = null;
                                            if (messageObject.has("datetime")) {
                                                datetime = messageObject.getString("datetime");
                                            }
                                            contact = messageObject.getString("contact");
                                            // Each entry's contact field is itself a JSON string
                                            // and is parsed a second time; its messagetype,
                                            // dateTime, id and params are copied only when
                                            // present.
                                            JSONObject contactObject = new JSONObject(contact);
                                            pushMessageBean = new PushMessageBean();
                                            if (contactObject != null) {
                                                if (contactObject.has("messagetype")) {
                                                    pushMessageBean.messagetype = contactObject.getInt("messagetype");
                                                }
                                                if (contactObject.has("dateTime")) {
                                                    pushMessageBean.dateTime = contactObject.getString("dateTime");
                                                }
                                                if (contactObject.has("id")) {
                                                    pushMessageBean.id = contactObject.getInt("id");
                                                }
                                                if (contactObject.has("params")) {
                                                    // params is turned back into a JSON string, and that
                                                    // string becomes the contact payload passed to
                                                    // receiveOrangePulseNotice.
                                                    pushMessageBean.params = contactObject.get("params").toString();
                                                }
                                            }
                                            // The id from inside the contact JSON, not the outer
                                            // entry id, becomes the stored server message id.
                                            messageId = pushMessageBean.id;
                                            receiveOrangePulseNotice(messageId, pushMessageBean.params, datetime, true);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // A failed refetch does nothing beyond the superclass handling, so stored
                        // messages are left as they were.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }
                }
        );
    }

    /**
     * check activity return
     */
    public void checkActivityReturn(final String id, final long messageId, final long conversationId, final ResultCallback callback) {
        // Asks the server about one activity id and answers through the callback. HTTP failure or
        // a non-zero status gives (false, null). Otherwise the first list entry decides: isback 2
        // gives (true, 1) and marks the stored message, isback 1 gives (true, 0). An absent list
        // with numfound 0 also gives (true, 0).
        new RequestParams();
        Map<String, String> map = new HashMap<>();
        map.put("activityid", id);
        String accessToken = TokenServiceManager.getAccessToken();
        ApiEndpoints.requestOperation(context, accessToken, map, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onResult(false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag, "onSuccess response: " + response.toString());
                if (response.has("head")) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("head");
                        if (jsonObject.has("status")) {
                            int status = jsonObject.getInt("status");
                            if (status == 0) {

                                if (response.has("body")) {
                                    JSONObject bodyObject = response.getJSONObject("body");
                                    if (bodyObject.has("list")) {
                                        JSONArray jsonArray = bodyObject.getJSONArray("list");
                                        if (jsonArray != null && jsonArray.length() > 0) {
                                            // Only the first list entry is checked; later entries
                                            // never affect the answer.
                                            JSONObject object = jsonArray.getJSONObject(0);
                                            if (object.has("isback")) {
                                                int isBack = object.getInt("isback");
                                                // On isback 2 the callback runs before
                                                // updateMessageFox writes value 1 for the message in
                                                // its conversation, so the caller may still read the
                                                // old stored value during the callback.
                                                if (isBack == 2) {
                                                    callback.onResult(true, 1);
                                                    messageStore.updateMessageFox(messageId, 1, conversationId);
                                                } else if (isBack == 1) {
                                                    callback.onResult(true, 0);
                                                }
                                            }
                                        }
                                    } else {
                                        // Body without a list and with numfound other than 0, or
                                        // an isback value other than 1 or 2, produces no callback.
                                        if (bodyObject.has("numfound")) {
                                            int  numfound = bodyObject.getInt("numfound");
                                            if (numfound == 0) {
                                                callback.onResult(true, 0);
                                            }
                                        }
                                    }
                                }
                            } else {
                                callback.onResult(false, null);
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, true);
    }

    /**
     * sync VCard
     */
    public void syncVCards(String vcards, final ResultCallback callback) {
        // Sends the vcards string unchanged and answers true on status 0, false on a non-zero
        // status or HTTP failure. A reply without head or status, or one that fails JSON parsing,
        // answers nothing.
        new RequestParams();
        Map<String, String> map = new HashMap<>();
        map.put("vcards", vcards);
        String accessToken = TokenServiceManager.getAccessToken();
        ApiEndpoints.requestOverlook(context, accessToken, map, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                callback.onResult(false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag, "onSuccess response: " + response.toString());
                if (response.has("head")) {
                    try {
                        JSONObject jsonObject = response.getJSONObject("head");
                        if (jsonObject.has("status")) {
                            int status = jsonObject.getInt("status");
                            if (status == 0) {
                                callback.onResult(true, null);
                            } else {
                                callback.onResult(false, null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, true);
    }

    /**
     * Handles an accepted friend request: content type 21, conversation type 301, system receiver.
     * The stored message depends on the branch chosen below, while the original request's
     * conversation is flagged in every branch where its messageid resolves.
     */
    public void receiveFriendAgree(int messageId, String contact, String pushTime) {
        if (TextUtils.isEmpty(contact)) {
            return;
        }
        Logger.info(tag, "receiveFriendAgree  json : " + contact);

        Gson gson = new Gson();
        FriendAgreeBean mFriendAgreeBean = gson.fromJson(contact, FriendAgreeBean.class);
        Logger.debug(tag, "receiveFriendAgree:" + mFriendAgreeBean);

        MessageBean messageBean = new MessageBean();
        // 已添加好友消息
        messageBean.setTitleContent(context.getString(R.string.code_system_title));
        messageBean.setContent(context.getString(R.string.add_friend_notify_alert, mFriendAgreeBean.realname));

        messageBean.setContentType(21);
        messageBean.setConversationType(301);
        messageBean.setPublisher(mFriendAgreeBean.clientid);
        messageBean.setPublisherName(mFriendAgreeBean.realname);
        messageBean.setUuid(mFriendAgreeBean.cardid);

        messageBean.setVcard(mFriendAgreeBean.module);

        messageBean.setPicture(mFriendAgreeBean.picture);
        messageBean.setStatus(1);
        messageBean.setRead(0);

        messageBean.setMessageBox(2);
        messageBean.setReceiver("default_system_message_identity_id");
        messageBean.setServerMessageId("" + messageId);
        messageBean.setDate(pushTime);

        // When the accepted card differs from the card the request came from, the old card is
        // removed from the contact cache so it is reloaded; matching or missing ids leave the
        // cache untouched.
        if (!TextUtils.isEmpty(mFriendAgreeBean.cardid) && !TextUtils.isEmpty(mFriendAgreeBean.fromvcardid)) {
            if (!mFriendAgreeBean.fromvcardid.equals(mFriendAgreeBean.cardid)) {
                ContactCardsCache.getInstance().removeCard(mFriendAgreeBean.fromvcardid);
            }
        }

        // module 扫一扫
        Logger.info(tag, "agree.module " + mFriendAgreeBean.module + "isRunningActivity " + QrCodeExchangeResultActivity.isRunningActivity);
        // A qrscan module only opens the exchange result screen, with status code 0, when the scan
        // screen is running and the result screen is not, and stores no message. Otherwise, invita
        // "1" stores and notifies, and any other value stores nothing.
        if (!TextUtils.isEmpty(mFriendAgreeBean.module) && "qrscan".equals(mFriendAgreeBean.module)) {
            Intent intent = new Intent(context, QrCodeExchangeResultActivity.class);
            if (!QrCodeExchangeResultActivity.isRunningActivity && QRScanActivity.isRunning) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("vcardid", mFriendAgreeBean.cardid);
                intent.putExtra("clientid", mFriendAgreeBean.clientid);
                intent.putExtra("exchange_status_code", 0);
                context.startActivity(intent);
            }
        } else if (!TextUtils.isEmpty(mFriendAgreeBean.invita) && "1".equals(mFriendAgreeBean.invita)) {
            Uri uri = messageStore.syncInsertMessage(2, messageBean);
            if (uri != null) {
                saveAndNotify(messageBean);
            }
        }

        // 更新原消息为已添加消息
        if (!TextUtils.isEmpty(mFriendAgreeBean.messageid)) {
            ConversationBean mConversationBean = conversationStore.getConversationByIdentity(mFriendAgreeBean.messageid);
            if (mConversationBean != null) {
                conversationStore.updateIsOkByIdentity(mConversationBean.getIdentityId(), 1);
                Message msg = new Message();
                msg.what = 268451874;
                MessageDispatcher.getInstance().
                        handleMessage(msg);
            }
        }

    }

    public void receiveBusinessCardCertificationSuccess(int messageId,
                                                        String contact,
                                                        String pushTime,
                                                        boolean isShowDialog) {
        Logger.debug(tag, "receiveBusinessCardCertificationSucess -- json :"
                + contact + " , pushId : " + messageId
                + " ,dateTime : " + pushTime + " ,isShowNotify : " + isShowDialog);
        // The data field is taken as raw text, an object or array rendered with toString, and
        // becomes an empty string when it is missing or the contact JSON is invalid; the message
        // is still built in that case.
        if (!TextUtils.isEmpty(contact)) {
            String data = "";
            try {
                JSONObject jsonObject = new JSONObject(contact);
                if (jsonObject.has("data")) {
                    data = jsonObject.get("data").toString();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            MessageBean messageBean = new MessageBean();
            messageBean.setTitleContent(context.getString(R.string.code_business_card_repeat_remind));
            messageBean.setContent(context.getString(R.string.code_business_card_repeat_remind_content));
            messageBean.setContentType(75);
            messageBean.setConversationType(16);
            messageBean.setStatus(1);
            messageBean.setThirdpartyString(data);
            messageBean.setRead(0);

            messageBean.setMessageBox(2);
            messageBean.setReceiver("default_business_card_repeat_identity_id");
            messageBean.setServerMessageId("" + messageId);
            messageBean.setDate(pushTime);
            // Storage is handed to checkRepeatedCardAndNotify, which runs on the background
            // looper, so this method returns before the message is written; isShowDialog there
            // decides between a notification and a bare dispatch.
            checkRepeatedCardAndNotify(isShowDialog, data, messageBean);
        }
    }

    public void receiveQrScanExchangeStatus(int messageId,
                                            String contact,
                                            String pushTime) {
        // Reuses FriendAgreeBean for the payload; both vcardid and clientid are required before
        // the result screen is considered.
        if (TextUtils.isEmpty(contact)) {
            return;
        }

        Gson gson = new Gson();
        FriendAgreeBean mQrAddFriendBean = gson.fromJson(contact, FriendAgreeBean.class);

        if (!TextUtils.isEmpty(mQrAddFriendBean.vcardid) && !TextUtils.isEmpty(mQrAddFriendBean.clientid)) {
            Intent intent = new Intent(context, QrCodeExchangeResultActivity.class);
            // Same running-state condition as the qrscan branch of receiveFriendAgree, but the
            // screen gets status code 3; nothing is stored either way.
            if (!QrCodeExchangeResultActivity.isRunningActivity && QRScanActivity.isRunning) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("vcardid", mQrAddFriendBean.vcardid);
                intent.putExtra("clientid", mQrAddFriendBean.clientid);
                intent.putExtra("exchange_status_code", 3);
                context.startActivity(intent);
            }
        }
    }

    public void receiveFriendCardUpdate(int messageId, String contact, String pushTime) {
        if (TextUtils.isEmpty(contact)) {
            return;
        }
        // Changes only the cached card and leaves the message list untouched, as the comment below
        // says.
        Logger.info(tag, "receiveFriendCardUpdate json :" + contact);

        Gson gson = new Gson();
        FriendCardUpdateBean mFriendCardUpdateBean = gson.fromJson(contact, FriendCardUpdateBean.class);
        Logger.debug(tag, "receiveFriendCardUpdate:" + mFriendCardUpdateBean);

        // 并更新当前名片, 不更新消息列表
        if (!TextUtils.isEmpty(mFriendCardUpdateBean.interactive) && "1".equals(mFriendCardUpdateBean.interactive)) {
            // Only interactive "1" sets the cached server card mode to 1 for the vcardid; any
            // other value, or none, leaves the cache unchanged.
            ContactCardsCache.getInstance().setServerCardMode(mFriendCardUpdateBean.vcardid, 1);
        }
    }

    public void receiveRemarkReminder(int messageId, String contact, String pushTime) {
        if (TextUtils.isEmpty(contact)) {
            return;
        }

        // The payload is parsed twice: org.json reads classes and Gson fills the bean. Invalid
        // JSON throws before anything is stored, and the catch drops the reminder.
        Gson gson = new Gson();
        int userIdKey = 0;
        try {
            JSONObject jsonObject = new JSONObject(contact);
            if (jsonObject.has("classes")) {
                userIdKey = jsonObject.getInt("classes");
            }
            RemarkTaskCreateBean remarkTaskCreateBean = gson.fromJson(contact, RemarkTaskCreateBean.class);
            Logger.debug(tag, "receiveRemarkTaskCreate:" + remarkTaskCreateBean);

            MessageBean messageBean = new MessageBean();
            String content = context.getString(R.string.be_remark_add_task_time1, remarkTaskCreateBean.contactname);
            // classes 1 to 4 pick the birthday, anniversary, home and graduate-school labels for
            // the two-argument text; classes 2 for contact Ann gives time2 with Ann and the
            // anniversary label. Any other value, including a missing key read as 0, keeps the
            // one-argument time1 text.
            if (userIdKey == 1) {
                String type = context.getString(R.string.myself_moredata_two_birthday);
                content = context.getString(R.string.be_remark_add_task_time2, remarkTaskCreateBean.contactname, type);
            } else if (userIdKey == 2) {
                String type = context.getString(R.string.myself_moredata_two_anniversary);
                content = context.getString(R.string.be_remark_add_task_time2, remarkTaskCreateBean.contactname, type);
            } else if (userIdKey == 3) {
                String type = context.getString(R.string.myself_moredata_two_home);
                content = context.getString(R.string.be_remark_add_task_time2, remarkTaskCreateBean.contactname, type);
            } else if (userIdKey == 4) {
                String type = context.getString(R.string.myself_moredata_two_graduate_school);
                content = context.getString(R.string.be_remark_add_task_time2, remarkTaskCreateBean.contactname, type);
            }

            messageBean.setTitleContent(context.getString(R.string.code_remark_remind));
            messageBean.setContent(content);
            messageBean.setContentType(71);
            messageBean.setConversationType(301);
            // remindid becomes the content id, while vcardid is stored both as the third-party
            // string and as the publisher.
            messageBean.setContentId(remarkTaskCreateBean.remindid);
            messageBean.setThirdpartyString(remarkTaskCreateBean.vcardid);

            messageBean.setPublisher(remarkTaskCreateBean.vcardid);
            messageBean.setPublisherName(remarkTaskCreateBean.fusername);

            messageBean.setStatus(1);
            messageBean.setRead(0);

            messageBean.setMessageBox(2);
            messageBean.setReceiver("default_system_message_identity_id");
            messageBean.setServerMessageId("" + messageId);
            messageBean.setDate(pushTime);

            Uri uri = messageStore.syncInsertMessage(2, messageBean);
            if (uri != null) {
                saveAndNotify(messageBean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a content-type-40 system message naming the friend who created a main task; the
     * clientid is stored both as publisher and as client id, and the vcardid as vcard id.
     */
    public void receiveMainTaskCreate(int messageId, String contact, String pushTime) {
        if (TextUtils.isEmpty(contact)) {
            return;
        }

        Gson gson = new Gson();
        MainTaskCreateBean mainTaskCreateBean = gson.fromJson(contact, MainTaskCreateBean.class);
        Logger.debug(tag, "receiveRemarkTaskCreate:" + mainTaskCreateBean);

        MessageBean messageBean = new MessageBean();
        // 添加好友主任务
        messageBean.setTitleContent(context.getString(R.string.code_friends_interaction_remind));
        messageBean.setContent(context.getString(R.string.receive_task_main_remind, mainTaskCreateBean.realname));
        messageBean.setContentType(40);
        messageBean.setConversationType(301);
        messageBean.setVcardId(mainTaskCreateBean.vcardid);

        messageBean.setPublisher(mainTaskCreateBean.clientid);
        messageBean.setClientid(mainTaskCreateBean.clientid);
        messageBean.setPublisherName(mainTaskCreateBean.realname);

        messageBean.setStatus(1);
        messageBean.setRead(0);

        messageBean.setMessageBox(2);
        messageBean.setReceiver("default_system_message_identity_id");
        messageBean.setServerMessageId("" + messageId);
        messageBean.setDate(pushTime);

        Uri uri = messageStore.syncInsertMessage(2, messageBean);
        if (uri != null) {
            saveAndNotify(messageBean);
        }

    }

    public void receiveBusinessCardFailed(int messageId, String contact, String pushTime) {
        if (TextUtils.isEmpty(contact)) {
            return;
        }

        // Builds a content-type-45 system message. touuid becomes the content id, mobile the
        // third-party string, and clientid both client id and publisher.
        MessageBean messageBean = new MessageBean();
        Gson gson = new Gson();
        Logger.debug(tag, "receiveBusinessCardFailedNotice json : " + contact);

        BusinessCardFailedBean businessCardFailedBean = gson.fromJson(contact, BusinessCardFailedBean.class);
        messageBean.setContent(context.getString(R.string.business_card_failed, businessCardFailedBean.getRealname()));

        messageBean.setContentType(45);
        messageBean.setConversationType(301);
        messageBean.setStatus(1);

        messageBean.setContentId(businessCardFailedBean.getTouuid());
        messageBean.setThirdpartyString(businessCardFailedBean.getMobile());
        messageBean.setClientid(businessCardFailedBean.getClientid());
        messageBean.setPublisher(businessCardFailedBean.getClientid());

        messageBean.setFromUuid(businessCardFailedBean.getFromuuid());

        messageBean.setTitleContent(context.getString(R.string.code_system_title));
        messageBean.setRead(0);
        messageBean.setMessageBox(2);
        messageBean.setReceiver("default_system_message_identity_id");
        messageBean.setServerMessageId("" + messageId);
        messageBean.setDate(pushTime);

        ConversationBean mConversationBean = null;

        // An existing conversation of content type 45 is looked up by the mobile number, so one
        // conversation per number is kept.
        if (!TextUtils.isEmpty(businessCardFailedBean.getMobile())) {
            mConversationBean = conversationStore.getConversationByUuid(messageBean.getContentType(), businessCardFailedBean.getMobile());
        }

        Logger.debug(tag, "receiveBusinessCardFailedNotice mMessageBean : " + messageBean.toString());

        // Both branches insert and dispatch code 268451874 even when the insert returns null, and
        // neither calls saveAndNotify, so this message never shows a notification. The only
        // difference is that a matching older conversation is deleted first.
        if (mConversationBean != null) {
            conversationStore.deleteByIdentity(mConversationBean.getIdentityId());
            messageStore.syncInsertMessage(2, messageBean);
            Message msg = new Message();
            msg.what = 268451874;
            MessageDispatcher.getInstance().
                    handleMessage(msg);
        } else {
            messageStore.syncInsertMessage(2, messageBean);
            Message msg = new Message();
            msg.what = 268451874;
            MessageDispatcher.getInstance().
                    handleMessage(msg);
        }
    }

    public void receiveOnlineServiceNotice(int messageId, String contact, String pushTime) {
        // The push payload is only logged; the stored text comes from the newest online-service
        // message read through MessageDao.
        Logger.debug(tag, "receiveCodeOnlineServiceNotice -- json :"
                + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);
        MessageBean messageBean = new MessageBean();

        MessageManager messageManager = new MessageManager(context);
        List<String> contentIds = null;
        // Content ids already stored are collected only when the online-service conversation
        // exists; otherwise the list stays null and any first message is accepted.
        if (messageManager.isConversationExists("messages_11_default_online_service_identity_id")) {
            contentIds = messageStore.getContentIds();
        }
        MessageDao messageDao = MessageDao.getInstance();
        List<FromToMessage> fromToMessages = messageDao.getMessages(1);
        if (fromToMessages != null && fromToMessages.size() > 0) {
            // Only the first message returned by getMessages(1) is considered, and it is skipped
            // when its _id is already stored; with stored ids a and b, an _id of b is skipped and
            // c is inserted.
            if (contentIds == null || contentIds.size() <= 0 || !contentIds.contains(fromToMessages.get(0)._id)) {
                messageBean.setContent(fromToMessages.get(0).message);
                messageBean.setContentId(fromToMessages.get(0)._id);
                messageBean.setContentType(61);
                messageBean.setConversationType(11);
                messageBean.setStatus(1);
                messageBean.setPublisherName(context.getString(R.string.code_scan_card));

                messageBean.setRead(0);
                messageBean.setMessageBox(2);
                messageBean.setReceiver("default_online_service_identity_id");
                messageBean.setServerMessageId("" + messageId);
                messageBean.setDate(pushTime);
                messageBean.toString();
                // A successful insert only dispatches code 268451874; this path never calls
                // saveAndNotify, so no notification is shown.
                Uri uri = messageStore.syncInsertMessage(2, messageBean);
                if (uri != null) {
                    Message msg = new Message();
                    msg.what = 268451874;
                    MessageDispatcher.getInstance().handleMessage(msg);
                }
            }
        }

    }

    public void receiveOrangePulseDelete(int messageId, String contact,
                                         String pushTime) {

        Logger.debug(tag, "receiveCodeOrangePulseSmallSecretaryDeleteNotice -- json :"
                + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);

        if (!TextUtils.isEmpty(contact)) {
            Gson gson = new Gson();
            OrangePulseSmallSecretaryBean orangePulseBean = gson.fromJson(contact, OrangePulseSmallSecretaryBean.class);
            // Needs a parsed bean with an id and an existing content-type-63 conversation;
            // otherwise nothing is deleted and nothing is dispatched.
            if (orangePulseBean != null && !TextUtils.isEmpty(orangePulseBean.id)) {
                ConversationBean pushPulseSmallSecretatBean =
                        conversationStore.getConversationByType(63);
                if (pushPulseSmallSecretatBean != null) {
                    // The message list is read before the delete, so its size is the count before
                    // removal. A conversation holding one message is deleted along with it, while
                    // one holding three keeps two.
                    List<MessageBean> peopleList =
                            messageStore.queryMessages(pushPulseSmallSecretatBean.getId(), null, null);
                    messageStore.deleteMessageByServerId(pushPulseSmallSecretatBean.getId(), orangePulseBean.id);
                    if (peopleList.size() == 1) {
                        conversationStore
                                .deleteMessage(pushPulseSmallSecretatBean.getId());
                    }

                    // The dispatch runs whether or not a message matched the server id, since the
                    // delete result is not checked.
                    Message msg = new Message();
                    msg.what = 268451874;
                    MessageDispatcher.getInstance().handleMessage(msg);
                }
            }
        }
    }

    public void receiveOrangePulseUpdate(int messageId, String contact,
                                         String pushTime) {

        Logger.debug(tag, "receiveCodeOrangePulseSmallSecretaryUpdateNotice -- json :"
                + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);

        if (!TextUtils.isEmpty(contact)) {
            Gson gson = new Gson();
            OrangePulseSmallSecretaryBean orangePulseBean = gson.fromJson(contact, OrangePulseSmallSecretaryBean.class);
            // The update payload itself is not applied; with an id and an existing content-type-63
            // conversation, the entry is refetched as type 231 and stored again through
            // receiveOrangePulseNotice without a notification.
            if (orangePulseBean != null && !TextUtils.isEmpty(orangePulseBean.id)) {
                ConversationBean pushPulseSmallSecretatBean =
                        conversationStore.getConversationByType(63);
                if (pushPulseSmallSecretatBean != null) {
                    fetchOrangePulseMessages(orangePulseBean.id, 231);
                }
            }
        }
    }

    public void receiveClearOrangeData(int messageId, String contact,
                                       String pushTime) {
        Logger.debug(tag, "receiveClearOrangeDataReminders -- json :"
                + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            MessageBean messageBean = new MessageBean();

            Gson gson = new Gson();
            // Only the content field of RemindersBean is used, as the message text under the
            // code_erase_orange_data title, with content type 86.
            RemindersBean remindersBean = gson.fromJson(contact, RemindersBean.class);

            messageBean.setTitleContent(context.getString(R.string.code_erase_orange_data));
            messageBean.setContent(remindersBean.content);

            messageBean.setContentType(86);
            messageBean.setConversationType(301);
            messageBean.setStatus(1);
            messageBean.setRead(0);

            messageBean.setMessageBox(2);
            messageBean.setReceiver("default_system_message_identity_id");
            messageBean.setServerMessageId("" + messageId);
            messageBean.setDate(pushTime);
            messageBean.toString();
            Uri uri = messageStore.syncInsertMessage(2, messageBean);
            if (uri != null) {
                saveAndNotify(messageBean);
            }
        }
    }

    public void receiveComplimentaryTime(int messageId, String contact,
                                         String pushTime) {
        Logger.debug(tag, "receiveComplimentaryTimeReminders -- json :"
                + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            MessageBean messageBean = new MessageBean();

            Gson gson = new Gson();
            // Same shape as receiveClearOrangeData except for content type 87 and the generic
            // system title; both store the reminder text and then notify.
            RemindersBean remindersBean = gson.fromJson(contact, RemindersBean.class);

            messageBean.setTitleContent(context.getString(R.string.code_system_title));
            messageBean.setContent(remindersBean.content);

            messageBean.setContentType(87);
            messageBean.setConversationType(301);
            messageBean.setStatus(1);
            messageBean.setRead(0);

            messageBean.setMessageBox(2);
            messageBean.setReceiver("default_system_message_identity_id");
            messageBean.setServerMessageId("" + messageId);
            messageBean.setDate(pushTime);
            messageBean.toString();
            Uri uri = messageStore.syncInsertMessage(2, messageBean);
            if (uri != null) {
                saveAndNotify(messageBean);
            }
        }
    }

    public void receivePersonalPageUpdate(int messageId, String contact,
                                          String pushTime) {
        Logger.debug(tag, "receivePersonalPageUpdateReminders -- json :"
                + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            Gson gson = new Gson();
            PersonalPageUpdateNoticeBean personalPageUpdateNoticeBean = gson.fromJson(contact, PersonalPageUpdateNoticeBean.class);

            // Only the exchid matters: the cached server card state for it is set to 1, and
            // nothing is stored or shown.
            if (!TextUtils.isEmpty(personalPageUpdateNoticeBean.exchid)) {
                ContactCardsCache.getInstance().setServerCardState(personalPageUpdateNoticeBean.exchid, 1);
            }
        }
    }

    public void receiveBackgroundSealReminder(int pushId,
                                              String contact, String pushTime) {
        Logger.debug(tag, "receiveBackgroundSealReminders -- json :"
                + contact + " , pushId : " + pushId + " ,dateTime : " + pushTime);
        // Any non-empty payload opens the dialog activity with BACKGROUND_SEAL_DIALOG set; the
        // payload's content is never read.
        if (!TextUtils.isEmpty(contact)) {
            Intent intent = new Intent(context, TelneroDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BACKGROUND_SEAL_DIALOG", true);
            context.startActivity(intent);

        }
    }

    public void receiveImportContactReminder(int pushId, String contact, String pushTime) {
        Logger.debug(tag, "receiveImportContactReminders -- json :"
                + contact + " , pushId : " + pushId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            DatabaseWrapper databaseWrapper = new DatabaseWrapper(context);
            // The reminder status is set to 1 only while contacts are not yet imported; no message
            // is stored and no screen opens.
            if (!databaseWrapper.isContactsImported()) {
                SpUtils.setImportContactReminderStatus(context, 1);
            }
        }
    }

    public void receiveUnbindOrangeReminder(int pushId,
                                            String contact, String pushTime) {
        Logger.debug(tag, "receiveUnbingOrangeReminders -- json :"
                + contact + " , pushId : " + pushId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            // Unless the stored device connection state is 2, the background Bluetooth service is
            // started with the unbind action and data true; the payload's content is never read.
            if (SpUtils.getConnectDeviceState(context)!= 2) {
                Intent intent = new Intent(context, BluetoothBGService.class);
                intent.putExtra("key_event", "com.telnero.ecard.action.ACTION_UNBIND_ORANGE");
                intent.putExtra("data", true);
                context.startService(intent);
            }
        }
    }

    public void receiveConnectionsToSmallSecretary(int messageId, String contact, String pushTime) {
        Logger.debug(tag, "receiveConnectionsToSmallSecretary -- json :" + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            MessageBean messageBean = new MessageBean();

            Gson gson = new Gson();
            ConnectionsToSmallSecretaryBean connectionsToSmallSecretaryBean = gson.fromJson(contact, ConnectionsToSmallSecretaryBean.class);

            // 内容与图片
            messageBean.setContent(context.getString(R.string.recommend_contacts));
            // Stored with content type 72 and conversation type 14; no title text is set, unlike
            // most other handlers in this class.
            messageBean.setContentType(72);
            messageBean.setConversationType(14);
            messageBean.setStatus(1);

            // 存储被推荐人信息
            Logger.debug(tag, "receiveConnectionsToSmallSecretary: " + connectionsToSmallSecretaryBean.uuid + " , " + connectionsToSmallSecretaryBean.exchid + " , " + connectionsToSmallSecretaryBean.vcard);
            messageBean.setUuid(connectionsToSmallSecretaryBean.uuid); // 被推荐ID
            messageBean.setExchid(connectionsToSmallSecretaryBean.exchid);
            messageBean.setHoldernum(connectionsToSmallSecretaryBean.holdernum);
            messageBean.setVcard(connectionsToSmallSecretaryBean.vcard); // 被推荐名称
            messageBean.setVcardId(connectionsToSmallSecretaryBean.holdercard);
            messageBean.setClientid(connectionsToSmallSecretaryBean.clientid);

            messageBean.setPicture(connectionsToSmallSecretaryBean.picture);

            // 存储推荐人头像与昵称
            messageBean.setHolderAvar(connectionsToSmallSecretaryBean.avar);
            messageBean.setHolderName(connectionsToSmallSecretaryBean.name);
            messageBean.setShared(connectionsToSmallSecretaryBean.shared);

            messageBean.setCertification(connectionsToSmallSecretaryBean.certification);
            messageBean.setRelationship(connectionsToSmallSecretaryBean.relationship);

            messageBean.setRead(0);

            messageBean.setMessageBox(2);
            messageBean.setReceiver("default_connections_to_small_secretar_identity_id");
            messageBean.setServerMessageId("" + messageId);
            messageBean.setDate(pushTime);
            messageBean.toString();
            Uri uri = messageStore.syncInsertMessage(2, messageBean);
            if (uri != null) {
                saveAndNotify(messageBean);
            }
        }
    }

    public void receiveFindYourBusinessCard(int messageId, String contact,
                                            String pushTime) {

        Logger.debug(tag, "receiveFindYourBusinessCardRemind -- json :"
                + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            MessageBean messageBean = new MessageBean();
            // The current object supplies uuid and picture, and the default object supplies
            // fromUuid and the third-party picture. A JSONException keeps fields already set and
            // the message is still stored; a string default, for example, leaves only the current
            // fields.
            try {
                JSONObject jsonObject = new JSONObject(contact);
                if (jsonObject.has("current")) {
                    JSONObject jsonCurrent = jsonObject.getJSONObject("current");
                    if (jsonCurrent != null) {
                        if (jsonCurrent.has("vcardid")) {
                            String uuid = jsonCurrent.getString("vcardid");
                            messageBean.setUuid(uuid);
                        }
                        if (jsonCurrent.has("picture")) {
                            String picture = jsonCurrent.getString("picture");
                            messageBean.setPicture(picture);
                        }
                    } else {
                        return;
                    }
                }

                if (jsonObject.has("default")) {
                    JSONObject jsonDefault = jsonObject.getJSONObject("default");
                    if (jsonDefault != null) {
                        if (jsonDefault.has("vcardid")) {
                            String fromUUId = jsonDefault.getString("vcardid");
                            messageBean.setFromUuid(fromUUId);
                        }
                        if (jsonDefault.has("picture")) {
                            String picture = jsonDefault.getString("picture");
                            messageBean.setThirdpartyString(picture);
                        }
                    } else {
                        return;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            messageBean.setTitleContent(context.getString(R.string.code_system_title));
            messageBean.setContent(context.getString(R.string.message_find_your_business_card_content));

            // After parsing, the fixed system title and find-your-card text are used with content
            // type 88; the parsed ids only travel inside the bean.
            messageBean.setContentType(88);
            messageBean.setConversationType(301);
            messageBean.setStatus(1);
            messageBean.setRead(0);

            messageBean.setMessageBox(2);
            messageBean.setReceiver("default_system_message_identity_id");
            messageBean.setServerMessageId("" + messageId);
            messageBean.setDate(pushTime);
            messageBean.toString();
            Uri uri = messageStore.syncInsertMessage(2, messageBean);
            if (uri != null) {
                saveAndNotify(messageBean);
            }
        }
    }

    public void receiveMembersDueToRemind(int messageId, String contact, String pushTime) {
        Logger.debug(tag, "receiveCodeCapacityToInform -- json :"
                + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            MessageBean messageBean = new MessageBean();
            Gson gson = new Gson();
            MembersDueToRemindBean membersDueToRemindBean = gson.fromJson(contact, MembersDueToRemindBean.class);
            // 内容
            messageBean.setTitleContent(context.getString(R.string.code_members_due_to_remind));
            // expirydate must be numeric text such as "1735689600000" for Long.valueOf; it and the
            // current time are both rendered with format 13 of SnsUtils.formatTime.
            String expirydate = SnsUtils.formatTime(Long.valueOf(membersDueToRemindBean.expirydate), context, 13);
            String currentDate = SnsUtils.formatTime(System.currentTimeMillis(), context, 13);

            // The content resource is expected to hold one placeholder, which receives the
            // formatted expiry date.
            messageBean.setContent(String.format(context.getString(R.string.code_members_due_to_remind_content), expirydate));
            messageBean.setContentType(78);
            messageBean.setConversationType(301);
            messageBean.setStatus(1);
            messageBean.setRead(0);

            messageBean.setMessageBox(2);
            messageBean.setReceiver("default_system_message_identity_id");
            messageBean.setServerMessageId("" + messageId);
            messageBean.setDate(pushTime);
            messageBean.toString();
            Uri uri = messageStore.syncInsertMessage(2, messageBean);
            if (uri != null) {
                saveAndNotify(messageBean);
            }

            // The dialog opens unless the update status equals 1 and does not depend on the insert
            // succeeding. THE_MEMBERSHIP_HAS_EXPIRED is true only when now and the expiry render
            // to the same text, so with a date-only format any expiry time today counts.
            if (CommonInfoPrefs.getUpdateStatus(context) != 1) {
                Intent intent = new Intent(context, TelneroDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("MEMBERS_DUE_TO_REMIND", true);
                intent.putExtra("MEMBERS_DUE_TO_REMIND_DATE", expirydate);
                intent.putExtra("THE_MEMBERSHIP_HAS_EXPIRED", currentDate.equals(expirydate));
                context.startActivity(intent);
            }
        }
    }

    public void receiveAbnormalVCardRemind(int messageId, String contact, String pushTime) {
        Logger.debug(tag, "receiveCodeCapacityToInform -- json :"
                + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            MessageBean messageBean = new MessageBean();
            Gson gson = new Gson();
            AbnormalVCardRemindBean abnormalVCardRemindBean = gson.fromJson(contact, AbnormalVCardRemindBean.class);
            // 内容
            messageBean.setTitleContent(context.getString(R.string.code_system_title));
            // The contact name fills the abnormal-card text, while accountid, picture and vcardid
            // are kept on the bean; content type 79 puts it under the pending-items identity as
            // both publisher and receiver.
            messageBean.setContent(String.format(context.getString(R.string.code_abnormal_card_remind_content), abnormalVCardRemindBean.contactname));

            messageBean.setClientid(abnormalVCardRemindBean.accountid);
            messageBean.setPicture(abnormalVCardRemindBean.picture);
            messageBean.setVcardId(abnormalVCardRemindBean.vcardid);

            messageBean.setContentType(79);
            messageBean.setConversationType(201);
            messageBean.setStatus(1);
            messageBean.setPublisher("default_pending_items_identity_id");
            messageBean.setRead(0);

            messageBean.setMessageBox(2);
            messageBean.setReceiver("default_pending_items_identity_id");
            messageBean.setServerMessageId("" + messageId);
            messageBean.setDate(pushTime);
            messageBean.toString();
            Uri uri = messageStore.syncInsertMessage(2, messageBean);
            if (uri != null) {
                saveAndNotify(messageBean);
            }
        }
    }

    public void receiveRegisterNotification(int pushId, String contact, String pushTime) {
        Logger.debug(tag, "receiveCodeCapacityToInform -- json :"
                + contact + " , pushId : " + pushId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            MessageBean messageBean = new MessageBean();
            Gson gson = new Gson();
            // Reads the same bean shape as receiveAbnormalVCardRemind and differs only in the
            // content resource and content type 84.
            AbnormalVCardRemindBean abnormalVCardRemindBean = gson.fromJson(contact, AbnormalVCardRemindBean.class);
            // 内容
            messageBean.setTitleContent(context.getString(R.string.code_system_title));
            messageBean.setContent(String.format(context.getString(R.string.code_register_notification_content), abnormalVCardRemindBean.contactname));

            messageBean.setClientid(abnormalVCardRemindBean.accountid);
            messageBean.setPicture(abnormalVCardRemindBean.picture);
            messageBean.setVcardId(abnormalVCardRemindBean.vcardid);

            messageBean.setContentType(84);
            messageBean.setConversationType(201);
            messageBean.setStatus(1);
            messageBean.setPublisher("default_pending_items_identity_id");
            messageBean.setRead(0);

            messageBean.setMessageBox(2);
            messageBean.setReceiver("default_pending_items_identity_id");
            messageBean.setServerMessageId("" + pushId);
            messageBean.setDate(pushTime);
            messageBean.toString();
            Uri uri = messageStore.syncInsertMessage(2, messageBean);
            if (uri != null) {
                saveAndNotify(messageBean);
            }
        }
    }

    public void receiveMyFriendInCity(int messageId, String contact, String pushTime) {
        Logger.debug(tag, "receiveMyFriendInCityNotice -- json :"
                + contact + " , pushId : " + messageId + " ,dateTime : " + pushTime);
        if (!TextUtils.isEmpty(contact)) {
            MessageBean messageBean = new MessageBean();
            StringBuilder sName = new StringBuilder();
            StringBuilder sClientId = new StringBuilder();
            StringBuilder sPicture = new StringBuilder();
            StringBuilder sCardId = new StringBuilder();
            Gson gson = new Gson();
            MyFriendInCityBean mMyFriendInCityBean = gson.fromJson(contact, MyFriendInCityBean.class);
            if (mMyFriendInCityBean != null) {
                Logger.debug(tag, "mMyFriendInCityBean " + mMyFriendInCityBean);

                ArrayList<MyFriendInCityBean.userItem> friendsN = mMyFriendInCityBean.getFriends();
                // Four parallel comma-joined strings are built from the friends list in order;
                // friends A and B give names "A,B" and card ids "c1,c2". A null entry is skipped,
                // but a null last entry leaves the previous comma, so [A, null] gives "A,". An
                // empty list stores nothing.
                if (friendsN.size() > 0) {
                    for (int iM = 0; iM < friendsN.size(); iM++) {
                        if (friendsN.get(iM) != null) {
                            if (iM == friendsN.size() - 1) {
                                sName.append(friendsN.get(iM).getRealname());
                                sClientId.append(friendsN.get(iM).getClientid());
                                sPicture.append(friendsN.get(iM).getPicture());
                                sCardId.append(friendsN.get(iM).getCardid());
                            } else {
                                sName.append(friendsN.get(iM).getRealname()).append(",");
                                sClientId.append(friendsN.get(iM).getClientid()).append(",");
                                sPicture.append(friendsN.get(iM).getPicture()).append(",");
                                sCardId.append(friendsN.get(iM).getCardid()).append(",");
                            }
                        }
                    }

                    Logger.debug(tag, "mPicture =" + sPicture.toString());

                    // 内容
                    messageBean.setTitleContent(context.getString(R.string.code_friends_interaction_remind));
                    // The city text and the friend count are joined; the count is the full list
                    // size, null entries included, so three listed friends in one city give that
                    // city and 3.
                    messageBean.setContent(context.getString(R.string.code_friends_interaction_remind_content1, mMyFriendInCityBean.getCity()) +
                            context.getString(R.string.code_friends_interaction_remind_content2, mMyFriendInCityBean.getFriends().size()));
                    messageBean.setContentType(401);
                    messageBean.setConversationType(301);
                    // The content id holds the comma-joined card ids, the publisher holds the push
                    // id as text, and the publisher name holds the city; only the joined pictures
                    // are stored as the picture.
                    messageBean.setContentId(sCardId.toString()); // cardId
                    messageBean.setPublisher("" + messageId); // MessageID
                    messageBean.setPublisherName(mMyFriendInCityBean.getCity()); // 城市名字

                    messageBean.setStatus(1);
                    messageBean.setRead(0);

                    messageBean.setPicture(sPicture.toString());

                    messageBean.setMessageBox(2);
                    messageBean.setReceiver("default_pending_items_identity_id");
                    messageBean.setServerMessageId("" + messageId);
                    messageBean.setDate(pushTime);

                    Uri uri = messageStore.syncInsertMessage(2, messageBean);
                    if (uri != null) {
                        saveAndNotify(messageBean);
                    }
                }
            }
        }
    }

    /**
     * Called after messageStore has returned a Uri. Steps run in order: the bean is also saved
     * through DatabaseWrapper, a notification is shown, the unread count is queried again, and
     * code 268451874 is dispatched so views reload.
     */
    private void saveAndNotify(MessageBean messageBean) {
        DatabaseWrapper databaseWrapper = new DatabaseWrapper(context);
        databaseWrapper.saveMessage(messageBean);
        new NotificationHelper(context).showNotification(messageBean);
        messageStore.syncQueryUnreadMessageCount();
        Message msg = new Message();
        msg.what = 268451874;
        MessageDispatcher.getInstance().handleMessage(msg);
    }

    private void checkRepeatedCardAndNotify(final boolean isShowNotify, final String mThirdpartyString, final MessageBean messageBean) {
        // The whole check runs on the background looper, so the caller returns before the message
        // is stored and the parsing and queries stay off the calling thread.
        Handler handler = new Handler(BaseApplication.getBackgroundLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ConversationBean pushHelpSmallSecretatBean = conversationStore.
                        getConversationByType(messageBean.getContentType());

                Uri uri = null;
                boolean toReplace = false;
                // The new card list is parsed from the third-party text; an unparsable list comes
                // back null, skips the comparison and leads to a plain insert.
                List<CardInfo> newCards = CardListParser.parseCards(context, mThirdpartyString);
                // An existing message that lists the same cards is replaced by the new one.
                if (pushHelpSmallSecretatBean != null && newCards != null) {
                    List<MessageBean> messageBeanList = messageStore.queryMessages(pushHelpSmallSecretatBean.getId(), null, null);
                    if (messageBeanList != null && messageBeanList.size() > 0) {
                        for (int i = 0; i < messageBeanList.size(); i++) {
                            MessageBean existMessage = messageBeanList.get(i);
                            if (!TextUtils.isEmpty(existMessage.getThirdpartyString())) {
                                List<CardInfo> existCards = CardListParser.parseCards(context, existMessage.getThirdpartyString());
                                // An existing message is compared only when its card count equals
                                // the new one; [s1, s2, s3] against new [s1, s2] is skipped.
                                if (existCards == null || existCards.size() != newCards.size()) {
                                    continue;
                                }
                                int sameCardsCount = 0;
                                for (int j = 0; j < newCards.size(); j++) {
                                    CardInfo newCard = newCards.get(j);
                                    // Each new card with a server id found in the existing list
                                    // counts once, so [s1, s2] matches [s2, s1], and [s1, s1] also
                                    // matches [s1, s2]. A new card without a server id never
                                    // counts, so such a list always inserts.
                                    if (!TextUtils.isEmpty(newCard.getServerId())
                                            && containsServerId(newCard.getServerId(), existCards)) {
                                        ++sameCardsCount;
                                    }
                                }
                                if (sameCardsCount == newCards.size()) {
                                    toReplace = true;
                                    // The first full match is deleted and the new message inserted
                                    // in its place, and the search stops there, so later matching
                                    // messages stay.
                                    messageStore.deleteMessage(
                                            pushHelpSmallSecretatBean.getId(), existMessage.getMessageId());
                                    uri = messageStore.syncInsertMessage(2, messageBean);
                                    break;
                                }
                            }
                        }
                    }
                }

                if (!toReplace) {
                    uri = messageStore.syncInsertMessage(2, messageBean);
                }

                // A notification needs both a Uri and isShowNotify; otherwise only code 268451874
                // is dispatched, including when the insert returned null.
                if (uri != null && isShowNotify) {
                    saveAndNotify(messageBean);
                } else {
                    Message msg = new Message();
                    msg.what = 268451874;
                    MessageDispatcher.getInstance().handleMessage(msg);
                }
            }

        });
    }

    /**
     * Linear search that returns true on the first card with an equal, non-empty server id. An
     * empty id gives false, and null cards or cards without a server id are skipped.
     */
    private boolean containsServerId(String serverId, List<CardInfo> cards) {
        boolean result = false;
        if (!TextUtils.isEmpty(serverId)) {
            for (int i = 0; i < cards.size(); i++) {
                CardInfo mCardInfo = cards.get(i);
                if (mCardInfo != null && !TextUtils.isEmpty(mCardInfo.getServerId())) {
                    if (mCardInfo.getServerId().equals(serverId)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

}
