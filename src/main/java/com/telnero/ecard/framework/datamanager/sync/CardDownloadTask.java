/*
 * Downloads one card record from the server, fetches its images and merges the result into the
 * local card store, but only for the account that was signed in when the task was built. run()
 * gets a token URL first. getCardInfo() then retries the card request up to three times, and
 * parseCardInfo() fills the shared card field, reusing a local card found by server id or local
 * uuid. downloadPicture() saves the front, back and thumbnail images into the card's directory;
 * checkDownloadFile() checks each one, and each runs only while the previous step succeeded. Every
 * step writes its outcome into a DownloadResponse from HTTP callbacks and is read right after the
 * request call returns, so those calls must finish their callbacks before returning. Finally the
 * account is checked twice, the card is merged and the callback learns the outcome.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.utils.CardJsonUtils;
import com.telnero.ecard.framework.datamanager.utils.VcfUtils;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.net.NetErrorCodes;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.view.exchange.flow.QrImageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名片下载/同步任务
 */
public class CardDownloadTask implements Runnable {

    private final static String TAG = "CardSync-Download";

    /**
     * Account id captured at construction. run() compares it with the current account before
     * merging, so a card downloaded under one account is not merged after a switch that either
     * check detects.
     */
    private String userId;
    private Context context;
    /**
     * Receives the same vcardid and rows values as params but is only logged here; params is the
     * map that requestVcard sends.
     */
    private RequestParams requestParams;
    /**
     * Filled in run() from TokenServiceManager.fetchAccessToken(false) and used as the URL for the
     * card request.
     */
    private String requestUrl;
    /**
     * The second constructor replaces this map with the caller's own, and getCardInfo adds rows to
     * it.
     */
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * Set by parseCardInfo, as an existing local card or a new one, then updated by each image
     * download; it stays null until a response with non-zero numfound is parsed.
     */
    private CardInfo card;
    private SyncCallback callback;
    /**
     * Bit 0x8000 gives the card sort order 1; otherwise bit 0x4000 gives it version 1.
     */
    private int flags;

    /**
     * Captures the current account id up front. If it is null, run() returns without calling
     * either callback method.
     */
    private CardDownloadTask(Context context) {
        this.context = context;
        userId = getCurrentUserId();
    }

    /**
     * 下载名片
     *
     * @param context  app上下文
     * @param serverId 服务器id
     * @param flags    标记
     * @param callback 回调
     */
    public CardDownloadTask(Context context, String serverId, int flags, SyncCallback callback) {
        this(context);
        requestParams = new RequestParams();
        requestParams.put("vcardid", serverId);
        params.put("vcardid", serverId);
        this.callback = callback;
        this.flags = flags;
    }

    /**
     * 同步名片
     *
     * @param context    app上下文
     * @param syncParams 同步参数 Map<String, String>
     * @param flags      标记
     * @param callback   回调
     */
    public CardDownloadTask(Context context, Map<String, String> syncParams, int flags, SyncCallback callback) {
        this(context);
        requestParams = new RequestParams();
        // The caller's map is used as given, so the rows entry added by getCardInfo lands in it.
        // requestParams holds only rows in this case.
        params = syncParams;
        this.callback = callback;
        this.flags = flags;
    }

    @Override
    public void run() {
        // With no account at construction the task ends silently, with neither onSuccess2 nor
        // onFailure2.
        if (userId == null) {
            return; // 没有当前账号
        }
        // 1. 获取accessToken
        requestUrl = TokenServiceManager.fetchAccessToken(false);
        // 2. 下载名片
        // 3. 下载名片的图片
        // 4. 确认是当前账号，否则不能进入数据库
        // 5. 进入数据库
        DownloadResponse response = getCardInfo();
        // The image steps are chained: each runs only if the previous result succeeded, and each
        // reassigns response. A failed front download therefore skips the back and thumbnail and
        // fails the task. When no picture path is present, the card-info result carries through
        // unchanged.
        if (response.succeeded) {
            if (!TextUtils.isEmpty(card.getOcrName())) {
                response = downloadPicture(context, card.getOcrName(), "front.png");

                // 扫描名片下载完正面后，需要重新生成头像
                if (response.succeeded && "scan".equals(card.getDepartment())) {

                    // The thumbnail path is built from the card directory in ocrTitle, which
                    // downloadPicture creates when it is empty. The bitmap is loaded from the path
                    // in getDisplayNickname(), scaled to 640x384 and recycled after saving.
                    String thumbnailFile = card.getOcrTitle() + File.separator + "thumbnail.png";
                    Bitmap bitmap = BitmapUtil.loadScaledBitmap(card.getDisplayNickname(), 640, 384);
                    // If no bitmap can be loaded, the previous thumbnail path is kept and the task
                    // still counts as successful.
                    if (bitmap != null) {
                        BitmapUtil.saveBitmapAuto(bitmap, thumbnailFile);
                        bitmap.recycle();
                        card.setLastName(thumbnailFile);
                    }
                }
            }
            if (response.succeeded && !TextUtils.isEmpty(card.getOcrCompany())) {
                // 图片链接不为空，下载背面图片
                if (card.getLinkedCard() == null) {
                    CardInfo backCard = new CardInfo();
                    backCard.setCardCode(card.getCardCode());
                    backCard.setCreateTime(card.getId());
                    card.setLinkedCard(backCard);
                }
                // On success downloadPicture stores the back image path on this card through
                // setLinkedCardNickname.
                response = downloadPicture(context, card.getOcrCompany(), "back.png");
            }
            if (response.succeeded && !TextUtils.isEmpty(card.getOcrText())) {
                response = downloadPicture(context, card.getOcrText(), "thumbnail.png");
            }
        }
        // For custom cards the thumbnail is fetched again, even if the block above already fetched
        // it. The result is not assigned to response, so a failure here does not fail the task.
        if (response.succeeded && "custom".equals(card.getDepartment())) {
            if (!TextUtils.isEmpty(card.getOcrText())) {
                // 图片链接不为空，下载缩略图
                downloadPicture(context, card.getOcrText(), "thumbnail.png");
            }
        }

        if (response.succeeded) {
            // First account check: the id captured at construction must still be the current one,
            // otherwise onFailure2 is reported.
            response.succeeded = isCurrentUser(userId);
        }

        if (response.succeeded) {

            // 【防止名片账号错乱】防止在下载名片过程中更换账号
            if (!userId.equals(getCurrentUserId())) {
                return;
            }

            // 标记角标的名片
            if ((flags & 0x8000) > 0) {
                // 0x8000 is tested first: with flags 0xC000 only setSortOrder(1) runs and the
                // version is left as it is.
                card.setSortOrder(1);
            } else if ((flags & 0x4000) > 0) {
                card.setVersion(1);
            }
            CardModel cm = new CardModel(context);
            // Writes the parsed and downloaded data to the local store, only after both account
            // checks have passed.
            cm.mergeCard(card);

            // 如果是角标名片，生成或者更新二维码，绑定到此名片。
            if (card.isPrimary()) {
                // The QR image is generated only for primary cards. It uses the server id, name,
                // company and the account id captured at construction.
                QrImageManager.saveQrImage(context, card.getServerId(), card.getName(), card.getCompany(), userId);
            }
        }

        Logger.debug(TAG, "**********DownloadCard success=" + response.succeeded);

        // On success the callback gets the same card instance that was merged. On failure it gets
        // the error code and description of the last step that ran, or the default description.
        if (callback != null) {
            if (response.succeeded) {
                callback.onSuccess2(card);
            } else {
                callback.onFailure2(response.errorCode, response.description);
            }
        }
    }

    /**
     * 下载名片图片
     */
    private DownloadResponse downloadPicture(Context context, String imageUrl, final String saveName) {

        Logger.debug(TAG, "getCardPictureSync mParams=" + requestParams);

        // One holder is shared by all three attempts. The callbacks overwrite its fields, and the
        // loop reads succeeded right after each request returns.
        final DownloadResponse response = new DownloadResponse();

        // OrLocalUuid存放的只是唯一表示，OrTitle(ocrtitle)存看的才是路径
        if (TextUtils.isEmpty(card.getOcrTitle())) {
            // The directory name is the external cache dir string followed directly by a random
            // UUID. It is saved as ocrTitle, so later downloads for this card reuse the same
            // directory.
            String uirTitle = FileUtils2.getExternalCacheDir2() + UUID.randomUUID();
            FileUtils.makeDirectory(uirTitle);
            card.setOcrTitle(uirTitle);
        }
        // 根据名片目录和名称进行文件名的设定
        File file = new File(card.getOcrTitle() + File.separator + saveName);

        // Up to three attempts. The loop stops at the first success; otherwise the last failure is
        // returned.
        for (int i = 0; i < 3; i++) {

            try {
                ApiEndpoints.requestNoParams(context, imageUrl, new FileAsyncHttpResponseHandler(file) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        Logger.debug(TAG, "getCardPictureSync onSuccess file=" + file.getAbsolutePath());
                        // checkDownloadFile decides success from the headers and the saved file;
                        // the path is recorded on the card only after that.
                        checkDownloadFile(headers, file, response);
                        if (response.succeeded) {
                            // The save name picks the card field that receives the absolute path.
                            // editor.zip is accepted but recorded nowhere, and an unknown name is
                            // only logged while the response stays successful.
                            if ("thumbnail.png".equals(saveName)) {
                                card.setLastName(file.getAbsolutePath());
                            } else if ("front.png".equals(saveName)) {
                                card.setDisplayName(file.getAbsolutePath());
                            } else if ("back.png".equals(saveName)) {
                                card.setLinkedCardNickname(file.getAbsolutePath());
                            } else if ("background.jpg".equals(saveName)) {
                                card.setOcrEmail(file.getAbsolutePath());
                            } else if ("editor.zip".equals(saveName)) {

                            } else {
                                Logger.error(TAG, "download file name error! " + saveName);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        // The HTTP status becomes the error code. The description keeps its
                        // previous value when there is no throwable.
                        response.succeeded = false;
                        response.errorCode = statusCode;
                        if (throwable != null) {
                            response.description = throwable.toString();
                        }
                        Logger.error(TAG, "getCardPictureSync onFailure file=" + file.getAbsolutePath() + " "
                                + response.toString());
                    }
                });
            } catch (AssertionError e) {
                // An AssertionError thrown by the request call counts as a failed attempt, and the
                // loop tries again.
                response.succeeded = false;
                response.description = e.getMessage();
            }
            if (response.succeeded) {
                break;
            }
        }

        return response;
    }

    /**
     * Reads head.status and, when it is 0, the first entry of body.vcards into the card field.
     * r.succeeded becomes true only when that entry exists. A non-zero status, a missing body or
     * numfound, or an empty vcards array leave r at its default failure.
     */
    private DownloadResponse parseCardInfo(Context context, JSONObject response, DownloadResponse r)
            throws JSONException {
        JSONObject head = response.getJSONObject("head");
        int status = Integer.parseInt(head.getString("status"));
        if (status == 0 && response.has("body")) {
            JSONObject body = response.getJSONObject("body");
            if (body != null && body.has("numfound")) {
                final int numFound = body.getInt("numfound");
                // A numfound of 0 is reported with the server error code and the text "error no
                // data".
                if (numFound == 0) {
                    r.succeeded = false;
                    r.errorCode = NetErrorCodes.ErrorCodes.serverErrorCode;
                    r.description = "error no data";
                } else {
                    // The card field is replaced here even when vcards is missing or empty; in
                    // that case r stays failed.
                    card = new CardInfo();
                    if (body.has("vcards")) {
                        JSONArray vcards = body.getJSONArray("vcards");
                        if (vcards.length() > 0) {
                            JSONObject obj = vcards.getJSONObject(0);

                            // 先按服务器id查找本地名片，再按localuuid查找，都没有则新建
                            String localId = null;
                            if (obj.has("localuuid")) {
                                localId = obj.getString("localuuid");
                            }

                            // Without a vcardid key the new CardInfo above is kept and no local
                            // lookup happens.
                            if (obj.has("vcardid")) {
                                String vcardid = obj.getString("vcardid");
                                CardModel cardDao = new CardModel(this.context);
                                card = cardDao.findCardByServerId(vcardid);
                                if (card == null) {
                                    card = cardDao.findCardByUuid(localId);
                                }
                                if (card == null) {
                                    card = new CardInfo();
                                }
                                // Ids already on a found local card are kept; the server values
                                // only fill blanks.
                                if (TextUtils.isEmpty(card.getServerId())) {
                                    card.setServerId(vcardid);
                                }
                                if (TextUtils.isEmpty(card.getCardCode())) {
                                    card.setCardCode(localId);
                                }
                            }
                            if (obj.has("self")) {
                                String self = obj.getString("self");
                                // Only the exact string "true" sets primary. Any other value
                                // leaves the flag as it was, so it is never cleared here.
                                if ("true".equals(self)) {
                                    card.setPrimary(true);
                                }
                            }
                            // A card that got no code from the local store or from localuuid
                            // receives a newly generated one, so the code is not empty after a
                            // successful parse.
                            if (TextUtils.isEmpty(card.getCardCode())) {
                                String cardId = DeviceUtil.generateUuid();
                                card.setCardCode(cardId);
                            }
                            if (obj.has("clientid")) {
                                card.setTitle(obj.getString("clientid"));
                            }
                            if (obj.has("exchid")) {
                                card.setExtra(obj.getString("exchid"));
                            }
                            // The raw vcard text is stored first and then parsed into the card.
                            // Text starting with BEGIN:VCARD goes through VcfUtils; anything else
                            // goes to the JSON parser.
                            if (obj.has("vcard")) {
                                card.setOcrAddress(obj.getString("vcard"));
                                String vcard = card.getOcrAddress();
                                if (!TextUtils.isEmpty(vcard)) {
                                    if (vcard.startsWith("BEGIN:VCARD")) {
                                        VcfUtils.parseVcf(context, vcard, card);
                                    } else {
                                        CardJsonUtils.parseJsonString(vcard, card);

                                    }
                                }
                            }
                            if (obj.has("cardtype")) {
                                card.setDepartment(obj.getString("cardtype"));
                            }
                            if (obj.has("cardfrom")) {
                                card.setJob(obj.getString("cardfrom"));
                            }
                            if (obj.has("avatar")) {
                                card.setAvatar(obj.getString("avatar"));
                            }
                            if (obj.has("background")) {
                                card.setBackgroundUrl(obj.getString("background"));
                            }
                            // Server keys land in card fields whose names don't match them:
                            // picture goes into ocrText, picpatha into ocrName and picpathb into
                            // ocrCompany. run() later reads these three as the thumbnail, front
                            // and back image URLs.
                            if (obj.has("picture")) {
                                card.setOcrText(obj.getString("picture"));
                            }
                            if (obj.has("picpatha")) {
                                card.setOcrName(obj.getString("picpatha"));
                            }
                            if (obj.has("picpathb")) {
                                card.setOcrCompany(obj.getString("picpathb"));
                            }
                            // createdtime is applied only while the card's upload time is 0, so a
                            // local card keeps its first value; modifiedtime always overwrites.
                            if (card.getUploadTime() == 0 && obj.has("createdtime")) {
                                String upload = obj.getString("createdtime");
                                card.setUploadTime(DeviceUtil.parseTimeToMillis(upload));
                            }
                            if (obj.has("modifiedtime")) {
                                String modify = obj.getString("modifiedtime");
                                card.setModifyTime(DeviceUtil.parseTimeToMillis(modify));
                            }
                            // Integer flags become booleans by comparison with 1, here and for
                            // friend, iskf and isimportant: 1 sets the flag and any other number
                            // clears it.
                            if (obj.has("nindex")) {
                                int nindex = obj.getInt("nindex");
                                card.setHidden(nindex == 1);
                            }
                            if (obj.has("markpoint")) {
                                card.setOcrWebsite(obj.getString("markpoint"));
                            }
                            if (obj.has("layout")) {
                                card.setOcrFax(obj.getString("layout"));
                            }
                            if (obj.has("xyz")) {
                                card.setPhotoUrl(obj.getString("xyz"));
                            }
                            if (obj.has("xyztime")) {
                                String download = obj.getString("xyztime");
                                card.setDownloadTime(DeviceUtil.parseTimeToMillis(download));
                            }
                            if (obj.has("language")) {
                                card.setOcrRemark(obj.getString("language"));
                            }
                            if (obj.has("handlestate")) {
                                card.setStatus(obj.getString("handlestate"));
                            }
                            if (obj.has("friend")) {
                                int friend = obj.getInt("friend");
                                card.setDeleted(friend == 1);
                            }
                            if (obj.has("longitude")) {
                                card.setZipCode(obj.getString("longitude"));
                            }
                            if (obj.has("latitude")) {
                                card.setGroupName(obj.getString("latitude"));
                            }
                            if (obj.has("reasonid")) {
                                card.setIndustry(obj.getString("reasonid"));
                            }
                            if (obj.has("imid")) {
                                card.setTel(obj.getString("imid"));
                            }
                            if (obj.has("signature")) {
                                card.setTheme(obj.getString("signature"));
                            }
                            if (obj.has("payfee")) {
                                // payfee is stored as the score, and a value above zero marks the
                                // card edited: 0.5 gives edited true, while 0 gives false.
                                card.setScore(obj.getDouble("payfee"));
                                card.setEdited(card.getScore() > 0);
                            }
                            if (obj.has("identityname")) {
                                card.setNote(obj.getString("identityname"));
                            }
                            if (obj.has("sourceuuid")) {
                                card.setVideoUrl(obj.getString("sourceuuid"));
                            }
                            if (obj.has("iskf")) {
                                card.setFavorite(1 == obj.getInt("iskf"));
                            }
                            if (obj.has("public")) {
                                card.setImageUrl(obj.getString("public"));
                            }
                            if (obj.has("certifcation")) {
                                card.setCardType(obj.getInt("certifcation"));
                            }
                            if (obj.has("isimportant")) {
                                card.setShared(1 == obj.getInt("isimportant"));
                            }
                            if (obj.has("source")) {
                                card.setSource(obj.getString("source"));
                            }
                            if (obj.has("sorting")) {
                                card.setLevel(obj.getInt("sorting"));
                            }
                            if (obj.has("private")) {
                                card.setPdfUrl(obj.getString("private"));
                            }
                            if (obj.has("tempid")) {
                                card.setWeibo(obj.getString("tempid"));
                            }
                            if (obj.has("showbtn")) {
                                card.setPriority(obj.getInt("showbtn"));
                            }
                            // ocrType is reset to 0 for every parsed card before success is
                            // flagged.
                            card.setOcrType(0);
                            r.succeeded = true;
                        }
                    }
                }
            }
        }
        return r;
    }

    /**
     * Asks LoginModel on every call. It is used at construction and again just before the merge.
     */
    private String getCurrentUserId() {
        // 确定当前自己
        return LoginModel.getAccountInfo(context).getAccountId();
    }

    /**
     * Sets response.succeeded from the response headers and the saved file, and deletes the file
     * whenever it is rejected.
     */
    private void checkDownloadFile(Header[] headers, File file, DownloadResponse response) {
        String contentType = null;
        long fileLength = -1;
        if (headers != null) {
            // Header names are compared case-sensitively, so only the exact names Content-Type and
            // Content-Length are read.
            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                if ("Content-Type".equals(header.getName())) {
                    contentType = header.getValue();
                } else if ("Content-Length".equals(header.getName())) {
                    fileLength = Long.parseLong(header.getValue());
                }
            }
        }
        Logger.debug(TAG, "checkDownloadFile contentType=" + contentType + " fileLength=" + fileLength);
        // For a non-JSON body, success needs Content-Length to equal the saved size: 2048 and 2048
        // pass. A missing header leaves -1, which no file length matches, so the file is deleted.
        if (file != null && !"application/json".equals(contentType)) {
            if (fileLength == file.length()) {
                response.succeeded = true;
            } else {
                response.succeeded = false;
                response.description = "Download file length ERROR";
                FileUtils.deleteRecursively(file);
            }
        } else if (file != null && "application/json".equals(contentType)) {
            // 当header没有正确的contentType，从file中分析

            try {
                // readLines returns a Set, and only the first element its iterator yields is
                // parsed. An empty file leaves response as it was before.
                Set<String> readLines = FileUtils.readLines(file.getAbsolutePath());

                // 只取出第一个json串
                if (!readLines.isEmpty()) {
                    Iterator<String> iterator = readLines.iterator();
                    if (iterator.hasNext()) {
                        String RESPONSE_CONTENT_JSON = iterator.next();
                        if (RESPONSE_CONTENT_JSON != null) {
                            Logger.error(TAG, "checkDownloadFile RESPONSE_CONTENT_JSON=" + RESPONSE_CONTENT_JSON);
                            JSONObject jsonResult = new JSONObject(RESPONSE_CONTENT_JSON);

                            JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(jsonResult);
                            // A JSON body whose parsed error code equals the server error code is
                            // counted as success, even though the file is deleted.
                            if (errorInfo.errorCode == NetErrorCodes.ErrorCodes.serverErrorCode) {
                                response.succeeded = true;
                                FileUtils.deleteRecursively(file);
                            } else {

                                response.succeeded = false;
                                response.errorCode = errorInfo.errorCode;
                                response.description = errorInfo.description;
                                FileUtils.deleteRecursively(file);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable file or invalid JSON fails the attempt and deletes the file.
                response.succeeded = false;
                response.description = "Parse CONTENT_JSON Exception";
                FileUtils.deleteRecursively(file);
            }
        }

        // 判断下载文件成功，将对应缓存清除
        if (response.succeeded) {
            // Runs only for an accepted download, so rejected files never reach the image cache
            // call.
            ImageUtil.clearCache(file.getAbsolutePath());
        }
    }

    // 保存的账号id和当前账号id是否相等
    private boolean isCurrentUser(String userid) {
        // When there is no current account, the comparison returns false and the task is treated
        // as belonging to a different user.
        String currentAccountId = LoginModel.getAccountInfo(context).getAccountId();
        return currentAccountId != null && currentAccountId.equals(userid);
    }

    /**
     * 获取名片基本信息
     */
    private DownloadResponse getCardInfo() {

        // Shared by all attempts. It keeps its default failure unless a callback sets it.
        final DownloadResponse response = new DownloadResponse();

        // rows is set to 1 in both maps. With the sync constructor this writes into the caller's
        // map.
        requestParams.put("rows", 1);
        params.put("rows", String.valueOf(1));

        Logger.debug(TAG, "getCardInfoSync params=" + requestParams);

        // Up to three requests. The loop reads succeeded right after requestVcard returns, so a
        // failed parse leaves it false and another request follows.
        for (int i = 0; i < 3; i++) {
            ApiEndpoints.requestVcard(context, requestUrl, params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // A string-body failure stores the HTTP status and the raw body as the error.
                    response.succeeded = false;
                    response.errorCode = statusCode;
                    response.description = responseString;
                    Logger.error(TAG, "getCardInfoSync onFailure " + response.toString());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    response.succeeded = false;
                    // A JSON error body is decoded into code and description. Otherwise the status
                    // and the exception text are used, and with neither, both keep their earlier
                    // values.
                    if (errorResponse != null) {
                        JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(errorResponse);
                        response.errorCode = errorInfo.errorCode;
                        response.description = errorInfo.description;
                    } else if (throwable != null) {
                        response.errorCode = statusCode;
                        response.description = throwable.toString();
                    }
                    Logger.error(TAG, "getCardInfoSync onFailure " + response.toString());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject content) {
                    super.onSuccess(statusCode, headers, content);
                    try {
                        // parseCardInfo sets both the card field and the success flag. A
                        // JSONException leaves the response failed, so the loop tries again.
                        parseCardInfo(context, content, response);
                        Logger.debug(TAG, "getCardInfoSync result=" + response.succeeded);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error(TAG, "getCardInfoSync JSONException");
                    }
                }

            });
            if (response.succeeded) {
                break;
            }
        }

        return response;
    }

    /**
     * Mutable result holder written from the HTTP callbacks; succeeded and errorCode start as
     * false and 0.
     */
    private static class DownloadResponse {
        private boolean succeeded;
        private int errorCode;
        private String description = "DownloadCard fail!!";

        @Override
        public String toString() {
            return "RequestResponse{" + "result=" + succeeded + ", errorcode=" + errorCode + ", description='"
                    + description + '\'' + '}';
        }
    }

}
