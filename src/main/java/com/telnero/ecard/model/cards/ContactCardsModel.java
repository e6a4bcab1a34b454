/*
 * Keeps a user's contact cards. Lookups are answered from the shared ContactCardsCache or from the
 * card database that comes with CardModel. Friend, card exchange, permission and recommendation
 * requests go out through ApiClient and CardSyncClient. Each network method fills RequestParams
 * and passes in one of the private JsonHttpResponseHandler subclasses. That handler reads the
 * reply's "head.status", where 0 is taken as success, and relays the outcome to a caller-supplied
 * callback that it holds only through a WeakReference, so a callback that has already been
 * collected is skipped without notice. Several handlers call back into the model's
 * parseResponseStatus and parseContactList. Search asks the server first and falls back to a local
 * cache search.
 */
package com.telnero.ecard.model.cards;

import android.content.Context;
import android.util.Pair;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.search.PinyinUitls;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cardstore.ContactRemarkDao;
import com.telnero.ecard.model.cards.group.CardProfile;
import com.telnero.ecard.model.cards.api.CardSyncClient;
import com.telnero.ecard.model.event.CardEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.message.netservice.oracloud.bean.response.GetRelationMapResponeBean;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited fields appContext, userId and cardDb are used throughout but set up by CardModel,
 * so super(context) must run before anything here touches them.
 */
public class ContactCardsModel extends CardModel {

	private static final String TAG = "ContactCardsModel";

	public static enum Rank { // 按时间/名称来排序
		TIME, NAME
	}

	/**
	 * Stored by RecommendResponseHandler so that it knows which kind of request the reply it is
	 * handling belongs to.
	 */
	private static enum RecommendAction {
		SEND, RECOMMEND, ADD_FRIEND
	}

	/**
	 * Used by SetVIPResponseHandler. The failure code is the HTTP status, or the server's head
	 * status when HTTP was 200 but the status was non-zero, and the card that was being changed is
	 * passed back with it.
	 */
	public static interface ContactCallback {
		public void onSuccess(CardInfo data);

		public void onFailure(int statusCode, CardInfo localData);
	}

	/**
	 * Shared by AddFriendResponseHandler and ExchangeCardResponseHandler. For an exchange, the
	 * card argument is null in both outcomes and sendstatus is 0 on success.
	 */
	public static interface ContactCardAddCallback {
		public void onSuccess(CardInfo data, int sendstatus);

		public void onFailure(int statusCode, CardInfo localData);
	}

	public static interface ECardCallback {
		public void onSuccess(CardInfo data);

		public void onFailure(int statusCode, CardInfo localData);
	}

	/**
	 * Used by DeleteFriendResponseHandler, which reports -1 for transport failures and 1 for a
	 * non-zero server status.
	 */
	public static interface ContactCardCallback {
		public void onSuccess(CardInfo data);

		public void onFailure(int statusCode, CardInfo localData);
	}

	/**
	 * The error argument is the JSON error body or the whole response when one is available. It is
	 * null when the failure arrived as plain text or as a JSON array.
	 */
	public static interface RecommendLetterCallback {
		public void onSuccess();

		public void onFailure(int statusCode, JSONObject error);
	}

	/**
	 * Its handler passes -1 on every failure, so callers cannot tell an HTTP error from a rejected
	 * status.
	 */
	public static interface UploadImportPhoneNumCallback {
		public void onSuccess();

		public void onFailure(int statusCode);
	}

	/**
	 * Every failure reported through RelationPermissionResponseHandler carries -1, whatever the
	 * HTTP or server status was.
	 */
	public static interface RelationPermissionCallback {
		public void onSuccess();

		public void onFailure(int errorCode);
	}

	/**
	 * Every failure reported through PrivatePermissionResponseHandler carries -1.
	 */
	public static interface PrivatePermissionCallback {
		public void onSuccess();

		public void onFailure(int statusCode);
	}

	/**
	 * The list given to onSuccess comes from parseContactList and can be null if the body could
	 * not be parsed.
	 */
	public static interface MutualfriendCallback {
		public void onSuccess(List<CardInfo> cards);

		public void onFailure(int statusCode);
	}

	/**
	 * errorCode on success is the parsed head status, which is 0 on that path. clientId comes from
	 * body.clientid.
	 */
	public static interface CheckRegisterUserCallback {
		public void onSuccess(int errorCode, String clientId);

		public void onFailure(int statusCode);
	}

	public static interface SearchCallback {
		public void onResult(String keywords, List<CardInfo> list);
	}

	/**
	 * Built once in the constructor from the inherited appContext and the userId value held at
	 * that moment, so it stays tied to that user for the model's lifetime.
	 */
	public ContactRemarkDao remarkDao;

	public ContactCardsModel(Context context) {
		super(context);
		remarkDao = new ContactRemarkDao(appContext, userId);
	}

    /**
     * Read straight from cardDb on every call; nothing is cached in this model.
     */
    public List<GetRelationMapResponeBean.RelationMapBean> getRelationMaps() {
        return cardDb.getRelationMaps();
    }

	/**
	 * Turns the reply's body.list into CardInfo objects. Each JSON key is copied only when
	 * present, and keys are placed into CardInfo slots as follows: vcardid to server id, clientid
	 * to title, realname to name, avat to avatar, picture to both last name and nickname, position
	 * to phone, company to email. The website slot gets an index letter. A missing body or list,
	 * or a malformed entry, raises JSONException and the method returns null instead of a partial
	 * list.
	 */
	private List<CardInfo> parseContactList(JSONObject response) {
		List<CardInfo> lists = new ArrayList<CardInfo>();

		try {
			JSONObject body = response.getJSONObject("body");
			if (body != null) {
				JSONArray listJA = body.getJSONArray("list");
				if (listJA != null) {
					for (int i = 0; i < listJA.length(); i++) {
						JSONObject itemJO = listJA.getJSONObject(i);
						if (itemJO != null) {
							CardInfo item = new CardInfo();

							if (itemJO.has("vcardid")) {
								item.setServerId(itemJO.getString("vcardid"));
							}

							if (itemJO.has("clientid")) {
								item.setTitle(itemJO.getString("clientid"));
							}

							if (itemJO.has("realname")) {
								item.setName(itemJO.getString("realname"));
							}

							if (itemJO.has("avat")) {
								item.setAvatar(itemJO.getString("avat"));
							}

							if (itemJO.has("picture")) {
								item.setLastName(itemJO.getString("picture"));
								item.setNickname(itemJO.getString("picture"));
							}

							if (itemJO.has("position")) {
								item.setPhone(itemJO.getString("position"));
							}

							if (itemJO.has("company")) {
								item.setEmail(itemJO.getString("company"));
							}

							// The index letter comes from the first character of the name. For
							// example, "alice" becomes "A", and that is handed to
							// PinyinUitls.getPinYinHeadChar. A blank name gets "#".
							if (!StringUtils2.isBlank(item.getName())) {
								String fullName = item.getName();
								item.setWebsite(PinyinUitls.getPinYinHeadChar(fullName.substring(0, 1).toUpperCase()));
							} else {
								item.setWebsite("#");
							}
							lists.add(item);
						}
					}

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Any partly built list is discarded, so callers see either a complete list or null.
			lists = null;
		}

		return lists;
	}

	/**
	 * Returns head.status when it can be read as an integer, and -1 otherwise. That covers a null
	 * response, a missing head, and a status that is absent or not numeric. For example,
	 * {"head":{"status":0}} gives 0 and {"body":{}} gives -1. The handlers treat only 0 as
	 * success, so -1 always ends up as a failure.
	 */
	private int parseResponseStatus(JSONObject response) {
		int status = -1;

		if (response != null) {
			if (response.has("head")) {
				try {
					JSONObject head = response.getJSONObject("head");
					status = head.getInt("status");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return status;
	}

	/**
	 * Runs the same cache lookup as findContactsByName, with childId used as the name keyword.
	 */
	public List<CardInfo> getParentPath(String childId) {
		return ContactCardsCache.getInstance().getCardsByName(childId);
	}

	/**
	 * Delegates to the cache with null as the third argument; the cache decides what that null
	 * means.
	 */
	public List<CardInfo> ensureFileNamed(String clientId, String tags) {
		List<CardInfo> list = ContactCardsCache.getInstance().findCardsByTagInList(clientId, tags, null);
		return list;
	}

	public List<CardInfo> findContactsByServerIds(List<String> vcardids, String clientId) {
		List<CardInfo> list = ContactCardsCache.getInstance().findCardsMatchingTags(vcardids, clientId);
		return list;
	}

	public List<CardInfo> findContactsByServerIdsAndOwner(List<String> vcardids, String clientId, String owner) {
		List<CardInfo> list = ContactCardsCache.getInstance().emptyCardList(vcardids, clientId, owner);
		return list;

	}

	/**
	 * The shorthand form: it asks for notification.
	 */
	public void setCardState(long id, int state) {
		setCardStateAndNotify(id, state, true);
	}

	/**
	 * Forwards to the inherited four-argument setCardState, passing false as the third argument
	 * and this method's notified flag as the fourth.
	 */
	public void setCardStateAndNotify(final long id, int state, final boolean notified) {
		setCardState(id, state, false, notified);
	}

	/**
	 * The default form: the request is sent asynchronously.
	 */
	public void addFriend(CardInfo cardInfo, String fromUuid, String toUuid, ContactCardAddCallback callback) {
		addFriend(cardInfo, fromUuid, toUuid, callback, true);
	}

	/**
	 * Builds the add-friend request. The card's title is treated as a client id and decides
	 * between two parameter sets. Without a title, the friend is addressed by a mobile number
	 * taken from the card. With a title, clientid and an optional touuid are sent. The reply is
	 * handled by AddFriendResponseHandler, which passes this same card back to the callback.
	 */
	public void addFriend(final CardInfo cardInfo, String fromUuid, String toUuid, ContactCardAddCallback callback, boolean async) {
		String token = TokenServiceManager.getAccessToken();

		AddFriendResponseHandler responseHandler = new AddFriendResponseHandler(this, appContext, cardInfo, callback);
		RequestParams postParams = new RequestParams();

		// vcardid is sent only for a card that has a server id and has not been modified locally,
		// so a card with local edits is not referred to by its server id.
		if (!StringUtils2.isBlank(cardInfo.getServerId())
				&& !cardInfo.isModified()) {
			postParams.put("vcardid", cardInfo.getServerId());
		}

		if (!StringUtils2.isBlank(fromUuid)) {
			postParams.put("fromuuid", fromUuid);
		}

		if (StringUtils2.isBlank(cardInfo.getTitle())) { // without a client id the friend is added by mobile number
			String telephone = "";

			if (cardInfo != null) {
				// Picks the number from the first department item. If that value is blank, it
				// falls back to the first email entry's value. If both lists are empty, the number
				// stays "". For example, with no department items and an email list holding
				// "5551234", "5551234" is used.
				if (cardInfo.getAllDepartmentItems() != null
						&& cardInfo.getAllDepartmentItems().size() > 0) {
					telephone = cardInfo.getAllDepartmentItems().get(0).getValue();
				}

				if (StringUtils2.isBlank(telephone)) {
					if (cardInfo.getEmails() != null
							&& cardInfo.getEmails().size() > 0) {
						telephone = cardInfo.getEmails().get(0).getValue();
					}
				}
			}
			// The picked value is passed through StringUtils2.stripCountryCode before it is sent
			// as "mobile".
			String phone = StringUtils2.stripCountryCode(appContext, telephone);
			Logger.debug(TAG, "phone = " + phone);
			postParams.put("mobile", phone);
		} else {
			postParams.put("clientid", cardInfo.getTitle());

			// touuid is added only on the client-id path. It is never sent together with mobile.
			if (!StringUtils2.isBlank(toUuid)) {
				postParams.put("touuid", toUuid);
			}
		}
		Logger.debug(TAG, "addFriend params=" + postParams.toString());
		// The async flag goes to ApiClient.sendRequest, so the caller chooses whether the call
		// runs in the background.
		ApiClient.sendRequest(appContext, ApiClient.friendUrl, postParams, responseHandler, async);
	}

	/**
	 * Asks the server to exchange or save a card identified by id, tagging the request with the
	 * caller's location and module. The async flag is passed only to
	 * TokenServiceManager.fetchAccessToken; the request itself is always sent with
	 * ApiClient.sendPost.
	 */
	public void exchangeCard(String act, double latitude, double longitude, String module, String id, ContactCardAddCallback callback, boolean async) {
		String token = TokenServiceManager.fetchAccessToken(async);
		ExchangeCardResponseHandler responseHandler = new ExchangeCardResponseHandler(callback);
		RequestParams postParams = new RequestParams();

		// Maps the caller's action name to the server's: "savecard" becomes "shareaddcard" and
		// "addfriends" becomes "addfriend". Any other value sends no act parameter at all.
		if ("savecard".equals(act)) {
			postParams.put("act", "shareaddcard");
		} else if ("addfriends".equals(act)) {
			postParams.put("act", "addfriend");
		}

		postParams.put("vcardid", id);

		postParams.put("latitude", latitude);
		postParams.put("longitude", longitude);
		postParams.put("module", module);

		Logger.debug(TAG, "addFriend params=" + postParams.toString());
		ApiClient.sendPost(appContext, ApiClient.vcardExchangeUrl, postParams, responseHandler);

	}

	/**
	 * Sends vcardid and status with an HTTP PUT. cancelRelationPermission sends the same
	 * parameters to the same URL with DELETE, and both use RelationPermissionResponseHandler.
	 */
	public void setRelationPermission(String toUserId, int status, RelationPermissionCallback callback) {
		String token = TokenServiceManager.getAccessToken();

		RelationPermissionResponseHandler responseHandler = new RelationPermissionResponseHandler(callback);
		RequestParams postParams = new RequestParams();
		postParams.put("vcardid", toUserId);
		postParams.put("status", status);
		ApiClient.sendPut(appContext, ApiClient.relationPermissionUrl, postParams, responseHandler);
	}

	/**
	 * The parameter toUserClientId is sent under the key "fromuid", and ToUserServerId under
	 * "vcardid".
	 */
	public void setPrivatePermission(String toUserClientId, String ToUserServerId, PrivatePermissionCallback callback) {
		String token = TokenServiceManager.getAccessToken();

		PrivatePermissionResponseHandler responseHandler = new PrivatePermissionResponseHandler(callback);
		RequestParams postParams = new RequestParams();
		postParams.put("fromuid", toUserClientId);
		postParams.put("vcardid", ToUserServerId);
		ApiClient.sendPermissionRequest(appContext, ApiClient.privateCardUrl, postParams, responseHandler);
	}

	/**
	 * Sends fromuuid and touuid as given. Success and failure are reported through
	 * SendSnsAddFriendResponseHandler, the same handler type that recommendCardsToFriendAndSync
	 * uses.
	 */
	public void moveCardFriends(String from, String clientId, RecommendLetterCallback callback, boolean async) {

		SendSnsAddFriendResponseHandler responseHandler = new SendSnsAddFriendResponseHandler(this, appContext, callback);
		RequestParams postParams = new RequestParams();
		postParams.put("fromuuid", from);
		postParams.put("touuid", clientId);
		Logger.debug(TAG, "moveCardFriends() params = " + postParams.toString());

		// Same branching as in recommendCardsToFriendAndSync: true goes to moveFriendsAsync, false
		// to the blocking moveFriends. Keep the two methods in step.
		if (async) {
			CardSyncClient.moveFriendsAsync(appContext, postParams, responseHandler);
		} else {
			CardSyncClient.moveFriends(appContext, postParams, responseHandler);
		}
	}

	/**
	 * The default form: it syncs asynchronously.
	 */
	public void recommendCardsToFriend(List<String> clientId, String from, RecommendLetterCallback callback) {
		recommendCardsToFriendAndSync(clientId, from, callback, true);
	}

	/**
	 * Joins the ids into one comma-separated vcardid value and sends the parameter named from as
	 * touuid. The reply goes through SendSnsAddFriendResponseHandler, exactly as in
	 * moveCardFriends.
	 */
	public void recommendCardsToFriendAndSync(List<String> clientId, String from, RecommendLetterCallback callback,
											  boolean async) {

		SendSnsAddFriendResponseHandler responseHandler = new SendSnsAddFriendResponseHandler(this, appContext, callback);
		RequestParams postParams = new RequestParams();
		String strcardids = "";
		// A comma goes after every id except the last. For example, ["a","b","c"] gives "a,b,c", a
		// single id gives just that id, and an empty list sends "".
		for (int i = 0; i < clientId.size(); i++) {
			if (i == (clientId.size() - 1)) {
				strcardids = strcardids + clientId.get(i);
			} else {
				strcardids = strcardids + clientId.get(i) + ",";
			}
		}
		postParams.put("vcardid", strcardids);
		postParams.put("touuid", from);
		Logger.debug(TAG, "moveCardFriends() params = " + postParams.toString());

		if (async) {
			CardSyncClient.moveFriendsAsync(appContext, postParams, responseHandler);
		} else {
			CardSyncClient.moveFriends(appContext, postParams, responseHandler);
		}
	}

	/**
	 * All of the following lookups read only from the process-wide ContactCardsCache instance and
	 * never touch the network.
	 */
	public List<String> getAllServerIds() {
		return ContactCardsCache.getInstance().getAllServerIds();
	}

	public List<CardInfo> findContactsByName(String keyword) {
		return ContactCardsCache.getInstance().getCardsByName(keyword);
	}

	public List<CardInfo> loadContactsByIds(List<String> uuids, String uid) {
		return ContactCardsCache.getInstance().findCardsMatchingPhoneAndTags(uuids, uid);
	}

	/**
	 * Uses the same parameters, URL and handler as setRelationPermission, but sends them with an
	 * HTTP DELETE.
	 */
	public void cancelRelationPermission(String toUserId, int status, RelationPermissionCallback callback) {
		String token = TokenServiceManager.getAccessToken();

		RelationPermissionResponseHandler responseHandler = new RelationPermissionResponseHandler(callback);
		RequestParams postParams = new RequestParams();
		postParams.put("vcardid", toUserId);
		postParams.put("status", status);
		ApiClient.sendDelete(appContext, ApiClient.relationPermissionUrl, postParams, responseHandler);
	}

	/**
	 * Loads the full relation map list from cardDb just to count it.
	 */
	public int getRelationMapCount() {
		return cardDb.getRelationMaps().size();
	}

    /**
     * Passes null as the third argument to the cache, just as ensureFileNamed does.
     */
    public List<CardInfo> loadContactsByIdsWithGroup(List<String> hashTagIds, String clientId) {
        return ContactCardsCache.getInstance().findCardsByTagsInList(hashTagIds, clientId, null);
    }

	// includes contact list and function cards.
	public Pair<List<CardInfo>, List<FunctionCardBean>> searchContacts(String keyword) {
		// result stays null when there is no network or the server search did not succeed, and
		// that null is what triggers the local fallback below.
		Pair<List<CardInfo>, List<FunctionCardBean>> result = null;
		if (AppUtil.isNetworkConnected(appContext)) {
			RequestParams params = new RequestParams();
			params.add("keywords", keyword);
			SearchResponseHandler responseHandler = new SearchResponseHandler();
			// The final false is passed through to CardSyncClient.search. The handler's fields are
			// read as soon as this call returns, so the server result is only used if it is
			// already there by then.
			CardSyncClient.search(appContext, params, responseHandler, false);
			if (responseHandler.isSuccess()) {
				// The server returns only ids. Contacts are resolved from the cache and function
				// cards through a fresh FunctionCardsModel, so the result lists only what is
				// stored locally.
				List<CardInfo> cards = ContactCardsCache.getInstance().getCardsByServerIds(responseHandler.getServerIds());
				List<FunctionCardBean> functionCards = new FunctionCardsModel(appContext).getCardsByIds(responseHandler
						.getFunctionCardIds());
				result = new Pair<List<CardInfo>, List<FunctionCardBean>>(cards, functionCards);
			}
		}
		// The fallback searches the cache with the trimmed keyword and has no function cards, so
		// the second element of the pair is null. keyword must not be null on this path.
		if (result == null) {
			List<CardInfo> cards = ContactCardsCache.getInstance().searchCards(keyword.trim());
			result = new Pair<List<CardInfo>, List<FunctionCardBean>>(cards, null);
		}
		return result;
	}

	/**
	 * Handles replies for moveCardFriends and recommendCardsToFriendAndSync. It holds the model
	 * strongly, because parseResponseStatus is needed, and holds the callback weakly. The Context
	 * argument is accepted but not kept.
	 */
	private static class SendSnsAddFriendResponseHandler extends JsonHttpResponseHandler {
		private ContactCardsModel mModel;
		private WeakReference<RecommendLetterCallback> mCallback;

		public SendSnsAddFriendResponseHandler(ContactCardsModel model, Context context, RecommendLetterCallback callback) {
			this.mModel = model;
			mCallback = new WeakReference<RecommendLetterCallback>(callback);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			// The super call comes first so the library's own handling runs before the callback.
			super.onFailure(statusCode, headers, responseString, throwable);

			if (responseString != null) {
				Logger.debug("SendSnsAddFriendResponseHandler", "onFailure : " + responseString);
			}

			RecommendLetterCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode, null);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			RecommendLetterCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode, null);
			}
		}

		/**
		 * Only this failure overload has a JSON object to pass along, so it is the only one that
		 * hands the error body to the callback.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			RecommendLetterCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode, errorResponse);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			RecommendLetterCallback callback = mCallback.get();
			if (response != null) {
				Logger.debug("SendSnsAddFriendResponseHandler", "onSuccess : " + response.toString());
			}

			// A successful HTTP call can still fail at the application level. With 200, the head
			// status decides the outcome. For example, status 2 leads to onFailure(2, response).
			// Any other HTTP code leads to onFailure with that code and the response.
			if (statusCode == HttpStatus.SC_OK) {
				int status = mModel.parseResponseStatus(response);

				if (status == 0) { // success
					if (callback != null) {
						callback.onSuccess();
					}

				} else {
					if (callback != null) {
						callback.onFailure(status, response);
					}
				}
			} else {
				if (callback != null) {
					callback.onFailure(statusCode, response);
				}
			}
		}

	}

	/**
	 * Reports whether a user is registered by returning the clientid from the reply body. It
	 * follows the same HTTP 200 then head-status check as the other handlers.
	 */
	private static class CheckRegisterUserResponseHandler extends JsonHttpResponseHandler {

		private Context mContext;
		private ContactCardsModel mModel;
		private WeakReference<CheckRegisterUserCallback> mCallback;

		public CheckRegisterUserResponseHandler(ContactCardsModel model, Context context, CheckRegisterUserCallback callback) {
			this.mContext = context;
			this.mModel = model;
			mCallback = new WeakReference<CheckRegisterUserCallback>(callback);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);

			CheckRegisterUserCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			CheckRegisterUserCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			CheckRegisterUserCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			CheckRegisterUserCallback callback = mCallback.get();
			if (statusCode == HttpStatus.SC_OK) {
				int status = mModel.parseResponseStatus(response);

				if (status == 0) { // success
					if (callback != null) {
						try {
							JSONObject body = response.getJSONObject("body");

							if (body != null) {
								// If the body has no clientid, neither onSuccess nor onFailure is
								// called, so the caller gets no answer at all.
								if (body.has("clientid")) {
									callback.onSuccess(status, body.getString("clientid"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// status is 0 in this branch, so a malformed body is reported as
							// onFailure(0).
							callback.onFailure(status);
						}
					}

				} else {
					if (callback != null) {
						callback.onFailure(status);
					}
				}
			} else {
				if (callback != null) {
					callback.onFailure(statusCode);
				}
			}
		}
	}

	/**
	 * Handles a reply whose body.list holds contact entries and hands them on as CardInfo objects
	 * built by the model.
	 */
	private static class MutualfriendResponseHandler extends JsonHttpResponseHandler {

		private Context mContext;
		private ContactCardsModel mModel;
		private WeakReference<MutualfriendCallback> mCallback;

		public MutualfriendResponseHandler(ContactCardsModel model, Context context, MutualfriendCallback callback) {
			this.mContext = context;
			this.mModel = model;
			mCallback = new WeakReference<MutualfriendCallback>(callback);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			super.onFailure(statusCode, headers, responseString, throwable);

			MutualfriendCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

			super.onFailure(statusCode, headers, throwable, errorResponse);

			MutualfriendCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			super.onFailure(statusCode, headers, throwable, errorResponse);

			MutualfriendCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			MutualfriendCallback callback = mCallback.get();
			if (statusCode == HttpStatus.SC_OK) {
				int status = mModel.parseResponseStatus(response);

				if (status == 0) { // success
					if (callback != null) {
						// parseContactList returns null on a malformed body, so onSuccess may
						// receive null instead of a list.
						callback.onSuccess(mModel.parseContactList(response));
					}

				} else {
					if (callback != null) {
						callback.onFailure(status);
					}
				}
			} else {
				if (callback != null) {
					callback.onFailure(statusCode);
				}
			}
		}
	}

	/**
	 * The CardProfile constructor argument is not kept. Every failure this handler reports carries
	 * -1, whether it came from transport, HTTP or the server status.
	 */
	private static class UploadImportPhoneNumberResponseHandler extends JsonHttpResponseHandler {

		private Context mContext;
		private ContactCardsModel mModel;
		private WeakReference<UploadImportPhoneNumCallback> mCallback;

		public UploadImportPhoneNumberResponseHandler(Context context, ContactCardsModel model, CardProfile cardProfile,
				UploadImportPhoneNumCallback callback) {
			this.mContext = context;
			this.mModel = model;
			mCallback = new WeakReference<UploadImportPhoneNumCallback>(callback);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

			super.onFailure(statusCode, headers, throwable, errorResponse);

			UploadImportPhoneNumCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1);
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			super.onFailure(statusCode, headers, throwable, errorResponse);

			UploadImportPhoneNumCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1);
			}

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			UploadImportPhoneNumCallback callback = mCallback.get();
			if (statusCode == HttpStatus.SC_OK) {
				int status = mModel.parseResponseStatus(response);

				if (status == 0) { // success

					if (callback != null) {
						callback.onSuccess();
					}

				} else {
					if (callback != null) {
						callback.onFailure(-1);
					}
				}

			} else {
				if (callback != null) {
					callback.onFailure(-1);
				}
			}

		}
	}

	/**
	 * Reads head.status as a string into mStatus, which starts as "". A new handler is built for
	 * each request, so the value does not leak between calls.
	 */
	private static class PrivatePermissionResponseHandler extends JsonHttpResponseHandler {
		private WeakReference<PrivatePermissionCallback> mCallback;

		String mStatus = "";

		public PrivatePermissionResponseHandler(PrivatePermissionCallback callback) {
			mCallback = new WeakReference<PrivatePermissionCallback>(callback);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			Logger.debug(TAG, "PrivatePermissionResponseHandler  onFailure responseString = " + responseString);

			PrivatePermissionCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1);
			} else {
				Logger.debug(TAG, "PrivatePermissionResponseHandler onFailure callback = null");
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			if (errorResponse != null) {
				Logger.debug(TAG, "PrivatePermissionResponseHandler  onFailure errorResponse = " + errorResponse.toString());
			} else {
				Logger.debug(TAG, "PrivatePermissionResponseHandler  onFailure");
			}

			PrivatePermissionCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1);
			} else {
				Logger.debug(TAG, "PrivatePermissionResponseHandler onFailure callback = null");
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			if (errorResponse != null) {
				Logger.debug(TAG, "PrivatePermissionResponseHandler  onFailure errorResponse = " + errorResponse.toString());
			} else {
				Logger.debug(TAG, "PrivatePermissionResponseHandler  onFailure");
			}

			PrivatePermissionCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1);
			} else {
				Logger.debug(TAG, "PrivatePermissionResponseHandler onFailure callback = null");
			}
			JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
			if (errorResponse != null) {
				errorInfo = JsonResponseUtil.parseError(errorResponse);
			} else if (throwable != null) {
				errorInfo.errorCode = statusCode;
				errorInfo.description = throwable.toString();
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			Logger.debug(TAG, "PrivatePermissionResponseHandler  response = " + response.toString());

			// If head is missing or its status cannot be read, mStatus stays "" and the reply is
			// treated as a failure.
			if (response.has("head")) {
				try {
					mStatus = response.getJSONObject("head").getString("status");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Success requires a non-empty status that parses to 0. For example, "0" calls
			// onSuccess, while "1" or a missing head calls onFailure(-1).
			if (mStatus.length() > 0 && Integer.parseInt(mStatus) == 0) {
				PrivatePermissionCallback callback = mCallback.get();
				if (callback != null) {
					callback.onSuccess();
				} else {
					Logger.debug(TAG, "PrivatePermissionResponseHandler onSuccess callback = null");
				}
			} else {
				PrivatePermissionCallback callback = mCallback.get();
				if (callback != null) {
					callback.onFailure(-1);
				} else {
					Logger.debug(TAG, "PrivatePermissionResponseHandler onSuccess mStatus = 1 ; callback = null");
				}
			}
		}
	}

	/**
	 * Shared by setRelationPermission and cancelRelationPermission. It uses the same string-status
	 * rule as PrivatePermissionResponseHandler: only a status that parses to 0 counts as success.
	 */
	private static class RelationPermissionResponseHandler extends JsonHttpResponseHandler {
		private WeakReference<RelationPermissionCallback> mCallback;

		String mStatus = "";

		public RelationPermissionResponseHandler(RelationPermissionCallback callback) {
			mCallback = new WeakReference<RelationPermissionCallback>(callback);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			super.onFailure(statusCode, headers, responseString, throwable);

			RelationPermissionCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1);
			}
			Logger.error(TAG, "RelationPermissionResponseHandler onFailure " + responseString);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			RelationPermissionCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
			RelationPermissionCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1);
			}

			// Builds a description for the log, taken from the parsed error body or, failing that,
			// from the throwable.
			JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
			if (errorResponse != null) {
				errorInfo = JsonResponseUtil.parseError(errorResponse);
			} else if (throwable != null) {
				errorInfo.errorCode = statusCode;
				errorInfo.description = throwable.toString();
			}
			Logger.error(TAG, "RelationPermissionResponseHandler onFailure " + errorInfo.description);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (response.has("head")) {
				try {
					mStatus = response.getJSONObject("head").getString("status");
					Logger.debug(TAG, "FaqGetHttpResponseHandler  mStatus = " + mStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// An empty mStatus fails the length check before parseInt is reached, so a reply
			// without a head status is reported as -1.
			if (mStatus.length() > 0 && (Integer.parseInt(mStatus)) == 0) {
				RelationPermissionCallback callback = mCallback.get();
				if (callback != null) {
					callback.onSuccess();
				}
			} else {
				RelationPermissionCallback callback = mCallback.get();
				if (callback != null) {
					callback.onFailure(-1);
				}
			}
		}

	}

	/**
	 * Handles a delete-friend reply for the card it was built with, and returns that same card
	 * object to the callback in every outcome.
	 */
	private static class DeleteFriendResponseHandler extends JsonHttpResponseHandler {
		private ContactCardsModel mModel;
		private Context mContext;
		private CardInfo mBean;
		private WeakReference<ContactCardCallback> mCallback;

		public DeleteFriendResponseHandler(ContactCardsModel model, Context context, CardInfo bean,
				ContactCardCallback callback) {
			this.mModel = model;
			this.mContext = context;
			this.mBean = bean;
			mCallback = new WeakReference<ContactCardCallback>(callback);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			super.onFailure(statusCode, headers, responseString, throwable);

			ContactCardCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1, mBean);
			}
			Logger.error(TAG, "DeleteFriendResponseHandler onFailure " + responseString);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			ContactCardCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1, mBean);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			super.onFailure(statusCode, headers, throwable, errorResponse);

			ContactCardCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1, mBean);
			}

			JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
			if (errorResponse != null) {
				errorInfo = JsonResponseUtil.parseError(errorResponse);
			} else if (throwable != null) {
				errorInfo.errorCode = statusCode;
				errorInfo.description = throwable.toString();
			}
			Logger.error(TAG, "DeleteFriendResponseHandler onFailure " + errorInfo.description);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

			super.onSuccess(statusCode, headers, response);
			if (null != response) {
				Logger.error(TAG, "DeleteFriendResponseHandler onSuccess " + response.toString());
				try {
					if (response.has("head")) {
						JSONObject headJO = response.getJSONObject("head");
						int statusJA = headJO.getInt("status");

						if (statusJA == 0) {
							ContactCardCallback callback = mCallback.get();
							// Looks up the card in the database by its local id before the
							// callback runs.
							mModel.cardDb.getCard(mBean.getLocalId());
							if (callback != null) {
								// The deleted flag is cleared only when a callback is still
								// reachable. If the callback was collected, the bean is left as it
								// was.
								mBean.setDeleted(false);
								callback.onSuccess(mBean);
							}

						} else {
							// A non-zero status must come with head.error.errorcode. The code is
							// only logged and the callback always gets 1. If the error object is
							// missing, the JSONException is caught and no callback runs.
							JSONObject errorJO = headJO.getJSONObject("error");
							String errorcode = errorJO.getString("errorcode");
							Logger.debug(TAG, "DeleteFriendResponseHandler errorcode = (" + errorcode + ")");
							ContactCardCallback callback = mCallback.get();
							if (callback != null) {
								callback.onFailure(1, mBean);
							}
						}
					}
				} catch (JSONException e) {

					Logger.debug(TAG, "LoginUserAccount e = (" + e + ")");
				}
			}
		}
	}

	/**
	 * Handles the addFriend reply. Transport failures report -1, except the JSON-object failure,
	 * which passes the HTTP status. Server rejections report the server's numeric error code when
	 * there is one.
	 */
	private static class AddFriendResponseHandler extends JsonHttpResponseHandler {
		private ContactCardsModel mModel;
		private Context mContext;
		private CardInfo mBean;
		private WeakReference<ContactCardAddCallback> mCallback;

		public AddFriendResponseHandler(ContactCardsModel model, Context context, CardInfo bean,
				ContactCardAddCallback callback) {
			this.mModel = model;
			this.mContext = context;
			this.mBean = bean;
			mCallback = new WeakReference<ContactCardAddCallback>(callback);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			super.onFailure(statusCode, headers, responseString, throwable);

			ContactCardAddCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1, mBean);
			}
			Logger.error(TAG, "AddFriendResponseHandler onFailure " + responseString);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			ContactCardAddCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1, mBean);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			super.onFailure(statusCode, headers, throwable, errorResponse);

			ContactCardAddCallback callback = mCallback.get();
			// The error details built here only feed the log line. The callback gets the raw HTTP
			// status.
			JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
			if (errorResponse != null) {
				errorInfo = JsonResponseUtil.parseError(errorResponse);
			} else if (throwable != null) {
				errorInfo.errorCode = statusCode;
				errorInfo.description = throwable.toString();
			}
			if (callback != null) {
				callback.onFailure(statusCode, mBean);
			}
			Logger.error(TAG, "AddFriendResponseHandler onFailure " + errorInfo.description);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

			super.onSuccess(statusCode, headers, response);
			if (null != response) {
				Logger.error(TAG, "AddFriendResponseHandler onSuccess " + response.toString());
				try {
					if (response.has("head")) {
						JSONObject headJO = response.getJSONObject("head");
						int statusJA = headJO.getInt("status");

						if (statusJA == 0) {
							if (response.has("body")) {
								JSONObject body = response.getJSONObject("body");

								// With status 0 and a body, onSuccess runs only if the body has
								// sendstatus. A body without it produces no callback.
								if (body.has("sendstatus")) {
									int sendstatus = body.getInt("sendstatus");
									Logger.debug(TAG, "AddFriendResponseHandler sendstatus = (" + sendstatus + ")");
									ContactCardAddCallback callback = mCallback.get();
									if (callback != null) {
										callback.onSuccess(mBean, sendstatus);
									}
								}
							} else {
								// A successful reply without a body is reported as sendstatus 0.
								ContactCardAddCallback callback = mCallback.get();
								if (callback != null) {
									callback.onSuccess(mBean, 0);
								}
							}

						} else {
							JSONObject errorJO = headJO.getJSONObject("error");
							String errorcode = errorJO.getString("errorcode");
							Logger.debug(TAG, "AddFriendResponseHandler errorcode = (" + errorcode + ")");
							ContactCardAddCallback callback = mCallback.get();
							if (callback != null) {
								// A purely numeric errorcode is passed on as an int, and anything
								// else becomes 1. For example, "40" gives onFailure(40, bean) and
								// "E12" gives onFailure(1, bean).
								if (StringUtils2.isDigits(errorcode)) {
									callback.onFailure(Integer.parseInt(errorcode), mBean);
								} else {
									callback.onFailure(1, mBean);
								}
							}
						}
					}
				} catch (JSONException e) {

					Logger.debug(TAG, "AddFriendResponseHandler e = (" + e + ")");
				}
			}
		}
	}

	/**
	 * Handles the exchangeCard reply. It has no card to return, so every callback gets null.
	 * Transport failures are -1, a non-zero head status is 1, and success is (null, 0).
	 */
	private static class ExchangeCardResponseHandler extends JsonHttpResponseHandler {

		private WeakReference<ContactCardAddCallback> mCallback;

		public ExchangeCardResponseHandler(ContactCardAddCallback callback) {
			mCallback = new WeakReference<ContactCardAddCallback>(callback);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);

			ContactCardAddCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1, null);
			}
			Logger.error(TAG, "ExchangeCardResponseHandler onFailure " + responseString);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			ContactCardAddCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1, null);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			super.onFailure(statusCode, headers, throwable, errorResponse);

			ContactCardAddCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(-1, null);
			}
			JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
			if (errorResponse != null) {
				errorInfo = JsonResponseUtil.parseError(errorResponse);
			} else if (throwable != null) {
				errorInfo.errorCode = statusCode;
				errorInfo.description = throwable.toString();
			}
			Logger.error(TAG, "ExchangeCardResponseHandler onFailure " + errorInfo.description);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

			super.onSuccess(statusCode, headers, response);
			if (null != response) {
				Logger.error(TAG, "ExchangeCardResponseHandler onSuccess " + response.toString());
				try {
					// A reply without a head, or a head whose status cannot be read, produces no
					// callback.
					if (response.has("head")) {
						JSONObject headJO = response.getJSONObject("head");
						int statusJA = headJO.getInt("status");

						if (statusJA == 0) {
							ContactCardAddCallback callback = mCallback.get();
							if (callback != null) {
								callback.onSuccess(null, 0);
							}
						} else {
							ContactCardAddCallback callback = mCallback.get();
							if (callback != null) {
								callback.onFailure(1, null);
							}
						}
					}
				} catch (JSONException e) {

					Logger.debug(TAG, "ExchangeCardResponseHandler e = (" + e + ")");
				}
			}
		}
	}

	/**
	 * Handles the reply to a request that changes a card's shared flag to mVip. On success it
	 * updates the bean, notifies other parts of the app, and then calls back.
	 */
	private static class SetVIPResponseHandler extends JsonHttpResponseHandler {
		private ContactCardsModel mModel;
		private CardInfo mBean;
		private boolean mVip;
		private WeakReference<ContactCallback> mCallback;

		public SetVIPResponseHandler(ContactCardsModel model, CardInfo bean, boolean vip, ContactCallback callback) {
			this.mModel = model;
			this.mBean = bean;
			mCallback = new WeakReference<ContactCallback>(callback);
			this.mVip = vip;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			super.onFailure(statusCode, headers, responseString, throwable);

			ContactCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode, mBean);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			ContactCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode, mBean);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			super.onFailure(statusCode, headers, throwable, errorResponse);

			ContactCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode, mBean);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			ContactCallback callback = mCallback.get();
			if (statusCode == HttpStatus.SC_OK) {
				int status = mModel.parseResponseStatus(response);

				if (status == 0) { // success

					// Setting shared again after sendRecommendLetter means the bean holds mVip no
					// matter what that call did to it.
					mBean.setShared(mVip);
					mModel.sendRecommendLetter(mBean);
					mBean.setShared(mVip);
					// The RxBus event is posted before the callback runs, so subscribers see the
					// change first.
					RxBus.getInstance().post(new CardEvent(1, mBean.getId(), false));

					if (callback != null) {
						callback.onSuccess(mBean);
					}

				} else {
					if (callback != null) {
						callback.onFailure(status, mBean);
					}
				}
			} else {
				if (callback != null) {
					callback.onFailure(statusCode, mBean);
				}
			}
		}
	}

	/**
	 * Works like SendSnsAddFriendResponseHandler: HTTP 200 plus head status 0 means success, and
	 * the error body or response is passed along when one is available. It also keeps the
	 * RecommendAction it was built for.
	 */
	private static class RecommendResponseHandler extends JsonHttpResponseHandler {

		private Context mContext;
		private ContactCardsModel mModel;
		private WeakReference<RecommendLetterCallback> mCallback;
		private RecommendAction mAction;

		public RecommendResponseHandler(ContactCardsModel model, Context context, RecommendLetterCallback callback,
				RecommendAction action) {
			this.mContext = context;
			this.mModel = model;
			mCallback = new WeakReference<RecommendLetterCallback>(callback);
			this.mAction = action;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			super.onFailure(statusCode, headers, responseString, throwable);

			RecommendLetterCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode, null);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

			super.onFailure(statusCode, headers, throwable, errorResponse);

			RecommendLetterCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode, null);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

			super.onFailure(statusCode, headers, throwable, errorResponse);

			RecommendLetterCallback callback = mCallback.get();
			if (callback != null) {
				callback.onFailure(statusCode, errorResponse);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);

			RecommendLetterCallback callback = mCallback.get();
			if (statusCode == HttpStatus.SC_OK) {
				int status = mModel.parseResponseStatus(response);

				if (status == 0) { // success
					if (callback != null) {
						callback.onSuccess();
					}

					if (mAction == RecommendAction.ADD_FRIEND) {
					}

				} else {
					if (callback != null) {
						callback.onFailure(status, response);
					}
				}
			} else {
				if (callback != null) {
					callback.onFailure(statusCode, response);
				}
			}
		}
	}

	/**
	 * The search reply body, read by Jackson through its setters. vcards lists contact server ids
	 * and cardpackage lists function card ids.
	 */
	private static class SearchBody {

		private int start;

		private int numfound;

		private List<ServerId> vcards;

		private List<CardId> cardpackage;

		public List<CardId> getCardpackage() {
			return cardpackage;
		}

		public int getNumfound() {
			return numfound;
		}

		public int getStart() {
			return start;
		}

		public List<ServerId> getVcards() {
			return vcards;
		}

		public void setCardpackage(List<CardId> cardpackage) {
			this.cardpackage = cardpackage;
		}

		public void setNumfound(int numfound) {
			this.numfound = numfound;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public void setVcards(List<ServerId> vcards) {
			this.vcards = vcards;
		}
	}

	/**
	 * Only status is mapped from the reply head; other head fields are ignored by the mapper
	 * settings in SearchResponseHandler.
	 */
	private static class ResponseHeader {
		private int status;

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}
	}

	/**
	 * Wraps one vcards entry so that Jackson can bind {"vcardid": ...}.
	 */
	private static class ServerId {
		private String vcardid;

		public String getVcardid() {
			return vcardid;
		}

		public void setVcardid(String vcardid) {
			this.vcardid = vcardid;
		}
	}

	/**
	 * Wraps one cardpackage entry so that Jackson can bind {"cardid": ...}.
	 */
	private static class CardId {
		private String cardid;

		public String getCardid() {
			return cardid;
		}

		public void setCardid(String cardid) {
			this.cardid = cardid;
		}

	}

	/**
	 * The root object the search reply is mapped into: head carries the status and body carries
	 * the ids.
	 */
	private static class SearchResponse {

		private SearchBody body;

		private ResponseHeader head;

		public SearchBody getBody() {
			return body;
		}

		public ResponseHeader getHead() {
			return head;
		}

		public void setBody(SearchBody body) {
			this.body = body;
		}

		public void setHead(ResponseHeader head) {
			this.head = head;
		}
	}

	/**
	 * Collects the ids from a search reply for searchContacts to read afterwards. success starts
	 * false and is set only when head status is 0 and at least one of the two id lists is present,
	 * so any failure leads searchContacts to fall back to the local cache.
	 */
	private static class SearchResponseHandler extends JsonHttpResponseHandler {

		private boolean success = false;

		private List<String> serverIds = null;

		private List<String> functionCardIds = null;

		public List<String> getFunctionCardIds() {
			return functionCardIds;
		}

		public List<String> getServerIds() {
			return serverIds;
		}

		public boolean isSuccess() {
			return success;
		}

		/**
		 * Adds nothing beyond the library's own handling, so a failed request leaves success
		 * false.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			if (statusCode == HttpStatus.SC_OK) {
				ObjectMapper mapper = new ObjectMapper();
				// A single object where a list is expected is read as a one-element list, so
				// "vcards":{"vcardid":"x"} becomes ["x"]. Unknown fields are ignored and property
				// names are matched regardless of case.
				mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
				try {
					// The org.json reply is turned back into text so that Jackson can map it onto
					// SearchResponse. Any IOException from that leaves success false.
					SearchResponse dataResponse = mapper.readValue(response.toString(), SearchResponse.class);
					if (dataResponse != null && dataResponse.head != null && dataResponse.head.getStatus() == 0) {
						if (dataResponse.body != null && dataResponse.body.getVcards() != null) {
							serverIds = new ArrayList<String>();
							for (ServerId cardInfo : dataResponse.body.getVcards()) {
								serverIds.add(cardInfo.getVcardid());
							}
							// success can be set by either list, so one of serverIds and
							// functionCardIds may still be null when success is true.
							success = true;
						}
						if (dataResponse.body != null && dataResponse.body.getCardpackage() != null) {
							functionCardIds = new ArrayList<String>();
							for (CardId cardId : dataResponse.body.getCardpackage()) {
								functionCardIds.add(cardId.getCardid());
							}
							success = true;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
