/*
 * Sends one local card record to the server, copies the server's reply back into that record,
 * saves it through CardModel and reports to a SyncCallback. run() fetches a token, loads the card
 * when only a bean was given, and calls syncCard, which picks addScanCard, addContactCard or
 * updateContactCard (then updateScanCardMarkPoint) from the card's server id, type and remark. The
 * request methods fill RequestParams through fillRequestParams and a multipart builder through
 * fillMultipartParams, then return an UploadResponse that their response handlers fill in. After a
 * successful upload, scan and custom cards have images downloaded into a per-card folder by
 * uploadFile, and the local row is updated according to its previous state. The flags isNewCard,
 * hasImageChange, isCustomEmptySet and recoveredByUuid are set during the request phase, read
 * afterwards in run, and never reset.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import okhttp3.MultipartBody;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.utils.CardJsonUtils;
import com.telnero.ecard.framework.datamanager.utils.ErrorResponse;
import com.telnero.ecard.framework.datamanager.utils.VcfUtils;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.net.NetErrorCodes;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.provider.CardFieldNames;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardSyncUploader implements Runnable {

    /**
     * Mutable result shared between a request method and its anonymous response handlers. success
     * starts false, errorCode 0 and description a generic failure text, so a handler that never
     * sets them leaves a failed result.
     */
    private static class UploadResponse {
        private boolean success;
        private int errorCode;
        private String description = "UploadCard fail!!";

        @Override
        public String toString() {
            // Used in the error and debug log lines of this class.
            return "RequestResponse{" +
                    "result=" + success +
                    ", errorcode=" + errorCode +
                    ", description='" + description + '\'' +
                    '}';
        }
    }


    private Context context;
    private SyncCallback callback;
    private CardInfo card;
    private BaseBean cardBean;
    /**
     * Set by syncCard when the card has no server id; it makes both fill methods attach the front
     * and back images of a scan card whatever the tags say, and makes run download images for scan
     * cards.
     */
    private boolean isNewCard;
    /**
     * Set by updateContactCard when the status is "needhandle" or the tags mark front_image_url;
     * applyCardInfo then clears contact data before parsing the returned vcard, and run downloads
     * the images again.
     */
    private boolean hasImageChange;
    /**
     * Set by either fill method when a primary "custom" card with flag 1 gets the "ifsetempty"
     * part; run then saves that card locally even without an image change.
     */
    private boolean isCustomEmptySet;
    /**
     * Only updateContactCard honours this flag; the bean constructor leaves it at true.
     */
    private boolean shouldUpdateModifyTime = true;
    /**
     * Null until run fetches it, so the request methods need run to have started before they are
     * called.
     */
    private String token;
    /**
     * Set when an add request replies with error 7000013 and the card is fetched again by its
     * local uuid; run then skips downloads and local saves and only calls the callback.
     */
    private boolean recoveredByUuid = false;

    public CardSyncUploader(Context context, CardInfo card, SyncCallback callback) {
        // Defaults to replacing the local modify time with the one the server returns.
        this(context, card, callback, true);
    }

    public CardSyncUploader(Context context, CardInfo card, SyncCallback callback, boolean shouldUpdateModifyTime) {
        this.context = context;
        this.card = card;
        this.callback = callback;
        this.shouldUpdateModifyTime = shouldUpdateModifyTime;
    }

    /**
     * card stays null here; run loads it from CardModel by the bean's id before anything else
     * reads it.
     */
    public CardSyncUploader(Context context, BaseBean cardBean, SyncCallback callback) {
        this.context = context;
        this.cardBean = cardBean;
        this.callback = callback;
    }

    // 下载图片到名片本地目录，最多尝试3次
    private UploadResponse uploadFile(Context context, String urlPath, final String fileName) {
        // One result object is reused by all attempts, so after three failures it holds the code
        // and description of the last failing attempt.
        final UploadResponse ret = new UploadResponse();

        // A card with no image folder yet gets a new UUID-named directory under the external cache
        // dir, stored in ocrTitle, so every later download for this card lands in the same folder.
        if (TextUtils.isEmpty(card.getOcrTitle())) {
            String path = FileUtils2.getExternalCacheDir2() + UUID.randomUUID();
            FileUtils.makeDirectory(path);
            card.setOcrTitle(path);
        }

        // For example ocrTitle "/cache/abc" and fileName "front.png" give "/cache/abc/front.png";
        // fixed names mean a new download overwrites the previous one.
        final File file = new File(card.getOcrTitle() + File.separator + fileName);
        // Up to three attempts, leaving the loop at the first success; ret is read right after
        // downloadFile returns, as filled in by the handler.
        for (int i = 0; i < 3; i++) {
            try {
                ApiClient.downloadFile(context, urlPath, new FileAsyncHttpResponseHandler(file) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File response) {
                        Logger.debug("CardSync-Upload", "getCardPictureSync onSuccess file=" + response.getAbsolutePath());
                        // Success is decided by the length and content-type checks, not by the
                        // HTTP status alone.
                        checkDownloadFile(headers, response, ret);
                        if (ret.success) {
                            // The file name chooses which card field receives the saved path:
                            // thumbnail to lastName, front to displayName, back to
                            // linkedCardNickname, background to ocrEmail; editor.zip is accepted
                            // without setting a field.
                            if ("thumbnail.png".equals(fileName)) {
                                card.setLastName(response.getAbsolutePath());
                            } else if ("front.png".equals(fileName)) {
                                card.setDisplayName(response.getAbsolutePath());
                            } else if ("back.png".equals(fileName)) {
                                card.setLinkedCardNickname(response.getAbsolutePath());
                            } else if ("background.jpg".equals(fileName)) {
                                card.setOcrEmail(response.getAbsolutePath());
                            } else if ("editor.zip".equals(fileName)) {

                            } else {
                                Logger.error("CardSync-Upload", "download file name error! " + fileName);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
                        // Failure keeps the HTTP status as the error code and, when given, the
                        // exception text as the description.
                        ret.success = false;
                        ret.errorCode = statusCode;
                        if (throwable != null) {
                            ret.description = throwable.toString();
                        }
                        Logger.error("CardSync-Upload", "getCardPictureSync onFailure file=" + response.getAbsolutePath() + " " + ret.toString());
                    }
                });
            } catch (AssertionError e){
                ret.success = false;
                ret.description = e.getMessage();
            }

            if (ret.success) {
                break;
            }
        }

        return ret;
    }

    /**
     * Builds the multipart form for the card: files are sent with their local path as file name
     * and a media type from DeviceUtil. An exception inside the try is printed and ends the
     * remaining steps of the try, but the parts from payfee onward are still added.
     */
    private void fillMultipartParams(Context context, CardInfo mECardBean, MultipartBody.Builder builder) {
        try {
            // For a scan card the front image goes out when the card is new or its tags mark
            // front_image_url, and the thumbnail only together with it.
            if ("scan".equals(mECardBean.getDepartment())) {
                if (!TextUtils.isEmpty(mECardBean.getDisplayNickname())
                        && (isNewCard
                            || isFieldUpdated(mECardBean, "front_image_url"))) {
                    //照片上传
                    builder.addFormDataPart("picturea", mECardBean.getDisplayNickname(),
                            okhttp3.RequestBody.create(
                                    DeviceUtil.getMediaType(mECardBean.getDisplayNickname()),
                                    new File(mECardBean.getDisplayNickname()) ));
                    if (!TextUtils.isEmpty(mECardBean.getLastName())) {
                        builder.addFormDataPart("picture", mECardBean.getLastName(),
                                okhttp3.RequestBody.create(
                                        DeviceUtil.getMediaType(mECardBean.getLastName()),
                                        new File(mECardBean.getLastName()) ));
                    }
                }

                //若名片已一次上传成功，此后需同步数据再传vcard
                if (!StringUtils2.isBlank(mECardBean.getServerId())
                        && !isFieldUpdated(mECardBean, "front_image_url")
                        && !mECardBean.isEmpty()) {
                    // vcard is sent only for a card already on the server whose front image is
                    // unchanged and which is not empty.
                    builder.addFormDataPart("vcard", CardJsonUtils.toJsonString(mECardBean));
                }

                //背面照片上传
                if (!TextUtils.isEmpty(mECardBean.getLinkedCardNickname())
                        && (isNewCard
                            || isFieldUpdated(mECardBean.getLinkedCard(), "back_image_url"))) {
                    builder.addFormDataPart("picpathb", mECardBean.getLinkedCardNickname(),
                            okhttp3.RequestBody.create(
                                    DeviceUtil.getMediaType(mECardBean.getLinkedCardNickname()),
                                    new File(mECardBean.getLinkedCardNickname()) ));
                }

                // showbtn goes out only when the tags mark it, with the priority as its value.
                if(isFieldUpdated(mECardBean, "showbtn")){
                    builder.addFormDataPart("showbtn", String.valueOf(card.getPriority()));
                }

            } else {
                // Non-scan cards always send their vcard JSON here, plus the thumbnail and
                // markpoint when set.
                if (!TextUtils.isEmpty(mECardBean.getLastName())) {
                    builder.addFormDataPart("picture", mECardBean.getLastName(),
                            okhttp3.RequestBody.create(
                                    DeviceUtil.getMediaType(mECardBean.getLastName()),
                                    new File(mECardBean.getLastName()) ));
                }
                if (!TextUtils.isEmpty(mECardBean.getOcrWebsite())) {
                    builder.addFormDataPart("markpoint", mECardBean.getOcrWebsite());
                }
                builder.addFormDataPart("vcard", CardJsonUtils.toJsonString(mECardBean));
            }

            // Primary cards send background, signature, front and back images only when their tag
            // is present, and always send their sorting level.
            if (mECardBean.isPrimary()) {   //主名片专用字段
                if(!TextUtils.isEmpty(mECardBean.getBackgroundUrl())
                        && isFieldUpdated(mECardBean, "background")){
                    builder.addFormDataPart("background", mECardBean.getBackgroundUrl(),
                            okhttp3.RequestBody.create(
                                    DeviceUtil.getMediaType(mECardBean.getBackgroundUrl()),
                                    new File(mECardBean.getBackgroundUrl()) ));
                }

                if(!TextUtils.isEmpty(mECardBean.getTheme())
                        && isFieldUpdated(mECardBean, "signature")){
                    builder.addFormDataPart("signature", mECardBean.getTheme());
                }
                if (!TextUtils.isEmpty(mECardBean.getDisplayNickname())
                        && isFieldUpdated(mECardBean, "front_image_url")) {
                    //照片上传
                    builder.addFormDataPart("picturea", mECardBean.getDisplayNickname(),
                            okhttp3.RequestBody.create(
                                    DeviceUtil.getMediaType(mECardBean.getDisplayNickname()),
                                    new File(mECardBean.getDisplayNickname()) ));
                }

                //背面照片上传
                if (!TextUtils.isEmpty(mECardBean.getLinkedCardNickname())
                        && isFieldUpdated(mECardBean.getLinkedCard(), "back_image_url")) {
                    builder.addFormDataPart("picpathb", mECardBean.getLinkedCardNickname(),
                            okhttp3.RequestBody.create(
                                    DeviceUtil.getMediaType(mECardBean.getLinkedCardNickname()),
                                    new File(mECardBean.getLinkedCardNickname()) ));
                }

                if (!TextUtils.isEmpty(mECardBean.getOcrPhone())) {
                    builder.addFormDataPart("cardres", mECardBean.getOcrPhone(),
                            okhttp3.RequestBody.create(
                                    DeviceUtil.getMediaType(mECardBean.getOcrPhone()),
                                    new File(mECardBean.getOcrPhone()) ));
                }
                builder.addFormDataPart("sorting", String.valueOf(mECardBean.getLevel()));

                if(mECardBean.getDepartment().equals("custom") && mECardBean.getFlag()==1) {
                    builder.addFormDataPart("ifsetempty", String.valueOf(4));
                    // Remembered so run stores the custom card locally after a successful upload.
                    isCustomEmptySet = true;
                }
            } else {
                // Non-primary cards send 1 when shared and 2 otherwise.
                builder.addFormDataPart("isimportant", String.valueOf(mECardBean.isShared() ? 1 : 2));
                if(!TextUtils.isEmpty(mECardBean.getPdfUrl())){
                    builder.addFormDataPart("private", mECardBean.getPdfUrl());
                }
                if(!TextUtils.isEmpty(mECardBean.getPhotoUrl())) {
                    builder.addFormDataPart("xyz", mECardBean.getPhotoUrl());
                }
            }

            // An avatar that already starts with "http" is left out; only a local file path is
            // uploaded.
            if (!TextUtils.isEmpty(mECardBean.getAvatar())
                    && !mECardBean.getAvatar().startsWith("http")) {
                builder.addFormDataPart("avatar", mECardBean.getAvatar(),
                        okhttp3.RequestBody.create(
                                DeviceUtil.getMediaType(mECardBean.getAvatar()),
                                new File(mECardBean.getAvatar()) ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No locale is given here, so the decimal separator follows the device's default locale,
        // e.g. 3.5 becomes "3.50" or "3,50".
        builder.addFormDataPart("payfee", new DecimalFormat("######0.00").format(mECardBean.getScore()));

        if (!TextUtils.isEmpty(mECardBean.getImageUrl())) {
            builder.addFormDataPart("public",mECardBean.getImageUrl());
        }

        // 1 when the card is hidden, else 0.
        builder.addFormDataPart("nindex", String.valueOf(mECardBean.isHidden() ? 1 : 0));

        if (!TextUtils.isEmpty(mECardBean.getTitle())) {
            builder.addFormDataPart("clientid",mECardBean.getTitle());
        }

        if (!TextUtils.isEmpty(mECardBean.getExtra())) {
            builder.addFormDataPart("exchid", mECardBean.getExtra());
        }

        if (!TextUtils.isEmpty(mECardBean.getWeibo())) {
            builder.addFormDataPart("tempid", mECardBean.getWeibo());
        }

        String state = mECardBean.getStatus();

        // handlestate is sent only for scan cards in one of these three states; any other status
        // is left out.
        if ("scan".equals(mECardBean.getDepartment()) && ("needhandle".equals(state)
                || "neverhandle".equals(state) || "cancelhandle".equals(state))) {
            builder.addFormDataPart("handlestate", mECardBean.getStatus());
        }

        if (!TextUtils.isEmpty(mECardBean.getNote())) {
            builder.addFormDataPart("identityname", mECardBean.getNote());
        }
    }

    /**
     * Fills the form actually passed to the ApiClient request methods. Unlike the multipart
     * version, several text fields are put even when empty, and the vcard needs syncable fields.
     * Only FileNotFoundException from a missing image file is caught, and it ends all remaining
     * puts inside the try.
     */
    private void fillRequestParams(Context context, CardInfo mECardBean, RequestParams params)  {
        try {
            if ("scan".equals(mECardBean.getDepartment())) {
                // A new scan card always uploads its front image as picpatha; an existing one only
                // when its tags mark front_image_url.
                if (!TextUtils.isEmpty(mECardBean.getDisplayNickname())
                        && (isNewCard
                        || isFieldUpdated(mECardBean, "front_image_url"))) {
                    //照片上传
                    params.put("picpatha", new File(mECardBean.getDisplayNickname()));
                    if (!TextUtils.isEmpty(mECardBean.getLastName())) {
                        params.put("picture", new File(mECardBean.getLastName()));
                    }
                }

                //若名片已一次上传成功，此后需同步数据再传vcard
                if (!StringUtils2.isBlank(mECardBean.getServerId())
                        && !isFieldUpdated(mECardBean, "front_image_url")
                        && !mECardBean.isEmpty() && hasSyncableFields(mECardBean)) {
                    params.put("vcard", CardJsonUtils.toJsonString(mECardBean));
                }

                //背面照片上传
                if (!TextUtils.isEmpty(mECardBean.getLinkedCardNickname())
                        && (isNewCard
                        || isFieldUpdated(mECardBean.getLinkedCard(), "back_image_url"))) {
                    params.put("picpathb", new File(mECardBean.getLinkedCardNickname()));
                }

                // The priority value is read from this instance's card field.
                if(isFieldUpdated(mECardBean, "showbtn")){
                    params.put("showbtn", card.getPriority());
                }

            } else {
                if (!TextUtils.isEmpty(mECardBean.getLastName())) {
                    params.put("picture", new File(mECardBean.getLastName()));
                }
                if (!TextUtils.isEmpty(mECardBean.getOcrWebsite())) {
                    params.put("markpoint", mECardBean.getOcrWebsite());
                }
                // A card with no server id always sends its vcard; an existing one only when its
                // tags name a syncable field.
                if (TextUtils.isEmpty(mECardBean.getServerId())
                        || hasSyncableFields(mECardBean)){
                    params.put("vcard", CardJsonUtils.toJsonString(mECardBean));
                }
            }

            if (mECardBean.isPrimary()) {   //主名片专用字段
                if(!TextUtils.isEmpty(mECardBean.getBackgroundUrl())
                        && isFieldUpdated(mECardBean, "background")){
                    params.put("background", new File(mECardBean.getBackgroundUrl()));
                }

                // Sent whenever the tag is present, even if the theme is empty.
                if(isFieldUpdated(mECardBean, "signature")){
                    params.put("signature", mECardBean.getTheme());
                }
                if (!TextUtils.isEmpty(mECardBean.getDisplayNickname())
                        && isFieldUpdated(mECardBean, "front_image_url")) {
                    //照片上传
                    params.put("picpatha", new File(mECardBean.getDisplayNickname()));
                }

                //背面照片上传
                if (!TextUtils.isEmpty(mECardBean.getLinkedCardNickname())
                        && isFieldUpdated(mECardBean.getLinkedCard(), "back_image_url")) {
                    params.put("picpathb", new File(mECardBean.getLinkedCardNickname()));
                }

                if (!TextUtils.isEmpty(mECardBean.getOcrPhone())) {
                    params.put("cardres", new File(mECardBean.getOcrPhone()));
                }
                // Level is sent as the sorting order of a primary card.
                params.put("sorting", mECardBean.getLevel());

                // Here the null-safe comparison is used, so a card with no department just skips
                // this part.
                if("custom".equals(mECardBean.getDepartment()) && mECardBean.getFlag()==1) {
                    params.put("ifsetempty", 4);
                    isCustomEmptySet = true;
                }
            } else {
                // Non-primary cards send isimportant 1 when shared, 2 otherwise, together with the
                // private and xyz values.
                params.put("isimportant", mECardBean.isShared() ? 1 : 2);
                params.put("private", mECardBean.getPdfUrl());
                params.put("xyz", mECardBean.getPhotoUrl());
            }

            if (!TextUtils.isEmpty(mECardBean.getAvatar())
                    && !mECardBean.getAvatar().startsWith("http")) {
                // Only a local avatar path is uploaded; an http URL is left out.
                params.put("avatar", new File(mECardBean.getAvatar()));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The score is sent with two decimals and a dot as separator, e.g. 3.5 becomes
        // "3.50" and 0 becomes "0.00".
        params.put("payfee", new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US)).format(mECardBean.getScore()));

        if (!TextUtils.isEmpty(mECardBean.getImageUrl())) {
            params.put("public", mECardBean.getImageUrl());
        }

        params.put("nindex", mECardBean.isHidden() ? 1 : 0);

        params.put("clientid", mECardBean.getTitle());

        params.put("exchid", mECardBean.getExtra());

        params.put("tempid", mECardBean.getWeibo());

        String state = mECardBean.getStatus();

        // Only scan cards in needhandle, neverhandle or cancelhandle send their status.
        if("scan".equals(mECardBean.getDepartment()) && ("needhandle".equals(state)
                        || "neverhandle".equals(state) || "cancelhandle".equals(state))) {
            params.put("handlestate", mECardBean.getStatus());
        }

        params.put("identityname", mECardBean.getNote());
    }

    /**
     * Copies the server reply into this instance's card field. Each key is applied only when
     * present, so missing keys leave the card's old values, except ocrType which is always set.
     */
    private void applyCardInfo(JSONObject result) throws JSONException {
        if(result.has("vcard")) {
            // On an image change the contact lists, name, mobile, phone and email are cleared
            // first, so none of the old values remain unless parsing the new vcard sets them
            // again.
            if(hasImageChange){
                card.setAddresses(null);
                card.setUrls(null);
                card.setEmails(null);
                card.setCompanies(null);
                card.setPrimaryItems(null);
                card.setName("");
                card.setMobile("");
                card.setPhone("");
                card.setEmail("");
            }
            // The raw vcard text is kept in ocrAddress; text starting with BEGIN:VCARD is parsed
            // as a vCard, anything else as card JSON.
            card.setOcrAddress(result.getString("vcard"));

            String vcard = card.getOcrAddress();
            if(!TextUtils.isEmpty(vcard)){
                if(vcard.startsWith("BEGIN:VCARD")) {
                    VcfUtils.parseVcf(context, vcard, card);
                }else{
                    CardJsonUtils.parseJsonString(vcard, card);
                }
            }
        }
        // Each element's "a" goes to ocrName and "b" to ocrCompany; later elements overwrite
        // earlier ones, and top-level picpatha or picpathb below override both.
        if(result.has("picpath")) {
            JSONArray picpath = result.getJSONArray("picpath");
            for (int i = 0; i < picpath.length(); i++) {
                JSONObject pic = (JSONObject) picpath.get(i);
                if (pic.has("a")) {
                    card.setOcrName(pic.getString("a"));
                }
                if (pic.has("b")) {
                    card.setOcrCompany(pic.getString("b"));
                }
            }
        }
        // For custom cards run downloads this value as thumbnail.png when the image changed.
        if(result.has("picture")) {
            card.setOcrText(result.getString("picture"));
        }
        if(result.has("picpatha")) {
            card.setOcrName(result.getString("picpatha"));
        }
        if(result.has("picpathb")) {
            card.setOcrCompany(result.getString("picpathb"));
        }

        if(result.has("handlestate")) {
            card.setStatus(result.getString("handlestate"));
        }
        if(result.has("cardtype")) {
            card.setDepartment(result.getString("cardtype"));
        }
        if(result.has("markpoint")) {
            card.setOcrWebsite(result.getString("markpoint"));
        }
        // ocrType becomes 2 when the reply has ocrhandlestate, else 0; updateContactCard starts
        // OraSyncService when it is 2.
        if(result.has("ocrhandlestate")) {
            Logger.debug("CardSync-Upload", "ocrhandlestate=" + result.getString("ocrhandlestate"));
            card.setOcrType(2);
        } else {
            card.setOcrType(0);
        }
        if(result.has("showbtn")) {
            Logger.debug("CardSync-Upload", "showbtn=" + result.getInt("showbtn"));
            card.setPriority(result.getInt("showbtn"));
        }

        Logger.debug("CardSync-Upload", "getCardInfoSync " + card.toString());
    }

    /**
     * Decides whether a downloaded file is usable and sets ret, deleting the file when it is not.
     * Header names are matched case-sensitively.
     */
    private void checkDownloadFile(Header[] headers, File response, UploadResponse ret) {
        long fileLength = -1;
        String contentType = null;

        if (headers != null) {
            Header header;
            for (int i = 0; i < headers.length; i++) {
                header = headers[i];
                if ("Content-Type".equals(header.getName())) {
                    contentType = header.getValue();
                } else if ("Content-Length".equals(header.getName())) {
                    fileLength = Long.parseLong(header.getValue());
                }
            }
        }

        Logger.debug("CardSync-Upload", "checkDownloadFile contentType=" + contentType + " fileLength=" + fileLength);

        // A non-JSON reply counts only when Content-Length equals the file size; without that
        // header fileLength stays -1, which no file length matches, so the file is deleted as a
        // failure.
        if (response != null && !"application/json".equals(contentType)) {
            if (fileLength == response.length()) {
                ret.success = true;
            } else {
                ret.success = false;
                ret.description = "Download file length ERROR";
                FileUtils.deleteRecursively(response);
            }
        } else if (response != null && "application/json".equals(contentType)) {
            try {
                Set<String> jsons = FileUtils.readLines(response.getAbsolutePath());

                String line;
                // An empty reply leaves ret as the caller had it.
                if (!jsons.isEmpty()) {
                    Iterator<String> iterator = jsons.iterator();
                    if (iterator.hasNext()) {
                        line = iterator.next();
                        if (line != null) {
                            Logger.error("CardSync-Upload", "checkDownloadFile RESPONSE_CONTENT_JSON=" + line);
                            JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(new JSONObject(line));
                            // An error code equal to serverErrorCode is treated as success even
                            // though no file remains.
                            if (errorInfo.errorCode == NetErrorCodes.ErrorCodes.serverErrorCode) {
                                ret.success = true;
                                FileUtils.deleteRecursively(response);
                            } else {
                                ret.success = false;
                                ret.errorCode = errorInfo.errorCode;
                                ret.description = errorInfo.description;
                                FileUtils.deleteRecursively(response);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret.success = false;
                ret.description = "Parse CONTENT_JSON Exception";
                FileUtils.deleteRecursively(response);
            }
        }

        // Downloads reuse fixed file names in the card folder, so any cached image under this path
        // could be an older one.
        if (ret.success) {
            //需要删除缓存镜像
            ImageUtil.clearCache(response.getAbsolutePath());
        }
    }

    /**
     * Tags hold field names wrapped in single quotes; the card is syncable when any name from
     * CardFieldNames.fieldNames appears quoted. A null card or empty tags give false.
     */
    private boolean hasSyncableFields(CardInfo card){
        if(card==null || TextUtils.isEmpty(card.getTags())){
            return false;
        }

        for(String field: CardFieldNames.fieldNames){
            if(card.getTags().contains("'"+field+"'")){
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the tags contain the field name in single quotes, e.g. tags
     * "'signature','background'" match "signature" but not "sign"; a null card, empty tags or an
     * empty field give false.
     */
    private boolean isFieldUpdated(CardInfo card, String field){
        boolean isUpdated = false;
        if(card!=null){
            String tag = card.getTags();
            Logger.debug("CardSync-Upload", "checkUpdateField " + tag);
            if (!TextUtils.isEmpty(tag)
                    && !TextUtils.isEmpty(field)
                    && tag.contains("'"+field+"'")) {
                isUpdated = true;
            }
        }

        return isUpdated;
    }

    /**
     * Updates a card that already has a server id. The result succeeds only when the reply body
     * contains modifiedtime; a body without it leaves ret at its failure defaults.
     */
    private UploadResponse updateContactCard(final Context context, final CardInfo mECardBean, final boolean shouldUpdateModifyTime) {
        final UploadResponse ret = new UploadResponse();
        final RequestParams params = new RequestParams();

        // Must be set before filling, since the image-change state also drives applyCardInfo and
        // the downloads in run.
        if("needhandle".equals(mECardBean.getStatus())
                ||isFieldUpdated(mECardBean, "front_image_url")){
            hasImageChange = true;
        }

        fillRequestParams(context, mECardBean, params);

        // The server id and type identify the existing record; they are added after filling so
        // these values are always present.
        params.put("vcardid", mECardBean.getServerId());
        params.put("cardtype", mECardBean.getDepartment());

        Logger.debug("CardSync-Upload", "updateContactCardSync params=" + params);

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        fillMultipartParams(context, mECardBean, builder);

        if (!TextUtils.isEmpty(mECardBean.getServerId())) {
            builder.addFormDataPart("vcardid", mECardBean.getServerId());
        }
        if (!TextUtils.isEmpty(mECardBean.getDepartment())) {
            builder.addFormDataPart("cardtype", mECardBean.getDepartment());
        }

        ApiClient.updateContactCard(this.context, this.token, null, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("CardSync-Upload", "updateContactCardSync onSuccess " + (response != null ? response.toString() : null));
                try {
                    JSONObject result = JsonResponseUtil.getBody(response);
                    if (result != null && result.has("modifiedtime")) {
                        // The modify time is replaced only when the caller asked for it; avatar
                        // and the other reply fields are applied in every case.
                        if(shouldUpdateModifyTime) {
                            String modifytime = result.getString("modifiedtime");
                            card.setModifyTime(DeviceUtil.parseTimeToMillis(modifytime));
                        }
                        if(result.has("avatar")) {
                            card.setAvatar(result.getString("avatar"));
                        }

                        applyCardInfo(result);

                        // An OCR failure reported by the server starts OraSyncService with the OCR
                        // fail action as an extra.
                        if(card.getOcrType()==2){
                            Intent intent = new Intent(CardSyncUploader.this.context, OraSyncService.class);
                            intent.putExtra("com.telnero.ecard.action.ACTION_OCR_FAIL","com.telnero.ecard.action.ACTION_OCR_FAIL");
                            CardSyncUploader.this.context.startService(intent);
                        }

                        ret.success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ret.success = false;
                    ret.description = "JSONException parse json error!";
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
                ret.success = false;
                ret.errorCode = statusCode;
                ret.description = errorResponse;
                Logger.error("CardSync-Upload", "updateContactCardSync onFailure " + ret.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ret.success = false;
                if (errorResponse != null) {
                    JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(errorResponse);
                    ret.errorCode = errorInfo.errorCode;
                    ret.description = errorInfo.description;
                } else if (throwable != null) {
                    ret.errorCode = statusCode;
                    ret.description = throwable.toString();
                }

                Logger.error("CardSync-Upload", "updateContactCardSync onFailure " + ret.toString());
            }
        });



        return ret;
    }

    /**
     * Reports the handling state of a scan card, taken from its remark, with an empty employee id,
     * is_lock 0 and ifupdate 1.
     */
    public UploadResponse updateScanCardMarkPoint() {
        final UploadResponse ret = new UploadResponse();
        final RequestParams params = new RequestParams();
        params.put("card_id", card.getServerId());
        params.put("empl_id", "");
        params.put("handle_state", card.getRemark());
        params.put("is_lock", 0);
        params.put("ifupdate", 1);

        Logger.debug("CardSync-Upload", "updateScanCardMarkPoint params=" + params);

        final Map<String, String> bodyMap = new HashMap<String, String>();
        bodyMap.put("card_id", card.getServerId());
        bodyMap.put("empl_id", "");
        bodyMap.put("handle_state", card.getRemark());
        bodyMap.put("is_lock", String.valueOf(0));
        bodyMap.put("ifupdate", String.valueOf(1));

        ApiClient.updateScanCardMark(context, token, null, params,  new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
                ret.success = false;
                ret.errorCode = statusCode;
                ret.description = errorResponse;
                Logger.error("CardSync-Upload", "updateScanCardMarkPointSync onFailure " + ret.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ret.success = false;
                if (errorResponse != null) {
                    JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(errorResponse);
                    ret.errorCode = errorInfo.errorCode;
                    ret.description = errorInfo.description;
                } else if (throwable != null) {
                    ret.errorCode = statusCode;
                    ret.description = throwable.toString();
                }
                Logger.error("CardSync-Upload", "updateScanCardMarkPointSync onFailure " + ret.toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("CardSync-Upload", "updateScanCardMarkPointSync onSuccess " + (response != null ? response.toString() : null));
                try {
                    // Status 0 counts as success and clears the card's mark point locally; any
                    // other status fails with a fixed description.
                    if (JsonResponseUtil.getStatus(response) == 0) {
                        card.setMarkPoint("");
                        ret.success = true;
                    } else {
                        ret.success = false;
                        ret.description = "scancard markpoint fail!!";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ret.success = false;
                    ret.description = "JSONException parse json error!";
                }
            }
        });
        return ret;
    }

    /**
     * Creates a non-scan card on the server, keyed by its local uuid (cardCode), with its primary
     * flag, type and source.
     */
    public UploadResponse addContactCard(final Context context, final CardInfo mECardBean) {
        final UploadResponse ret = new UploadResponse();
        final RequestParams params = new RequestParams();

        fillRequestParams(context, mECardBean, params);

        params.put("localuuid", mECardBean.getCardCode());
        params.put("self", Boolean.valueOf(mECardBean.isPrimary()));
        params.put("cardtype", mECardBean.getDepartment());
        params.put("cardfrom", mECardBean.getJob());

        Logger.debug("CardSync-Upload", "addContactCardSync params=" + params);

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        fillMultipartParams(context, mECardBean, builder);

        if (!TextUtils.isEmpty(mECardBean.getCardCode())) {
            builder.addFormDataPart("localuuid", mECardBean.getCardCode());
        }
        builder.addFormDataPart("self", String.valueOf(mECardBean.isPrimary()));
        if (!TextUtils.isEmpty(mECardBean.getDepartment())) {
            builder.addFormDataPart("cardtype", mECardBean.getDepartment());
        }
        if (!TextUtils.isEmpty(mECardBean.getJob())) {
            builder.addFormDataPart("cardfrom", mECardBean.getJob());
        }

        ApiClient.addContactCard(this.context, this.token, null, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
                ret.success = false;
                ret.errorCode = statusCode;
                ret.description = errorResponse;
                Logger.error("CardSync-Upload", "addContactCardSync onFailure " + ret.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ret.success = false;
                if (errorResponse != null) {
                    JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(errorResponse);
                    ret.errorCode = errorInfo.errorCode;
                    ret.description = errorInfo.description;
                } else if (throwable != null) {
                    ret.errorCode = statusCode;
                    ret.description = throwable.toString();
                }
                Logger.error("CardSync-Upload", "addContactCardSync onFailure " + ret.toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                String body = null;
                if (response != null) {
                    body = response.toString();
                }
                Logger.debug("CardSync-Upload", "addContactCardSync onSuccess " + body);
                try {
                    JSONObject result = JsonResponseUtil.getBody(response);
                    // Success needs vcardid in the body; it becomes the server id, so later runs
                    // take the update path. Unlike addScanCard, the other reply fields are not
                    // applied to the card.
                    if (result != null && result.has("vcardid")) {
                        card.setServerId(result.getString("vcardid"));
                        if(result.has("modifiedtime")){
                            String modifytime = result.getString("modifiedtime");
                            card.setModifyTime(DeviceUtil.parseTimeToMillis(modifytime));
                        }
                        if(result.has("avatar")) {
                            card.setAvatar(result.getString("avatar"));
                        }
                        ret.success = true;
                    } else {
                        // Error 7000013 marks the card as recovered: CardDownloadTask runs right
                        // here, on this thread, with the local uuid, and its callback decides the
                        // result.
                        ErrorResponse cloudResponse = ErrorResponse.parse(body);
                        if (cloudResponse != null && cloudResponse.getError() != null
                                && cloudResponse.getError().getErrorcode() == 7000013) {

                            recoveredByUuid = true;
                            Logger.verbose("CardSync-Upload", "last upload new card success, but response not received, download card from cloud by uuid");
                            Map<String, String> option = new HashMap<String, String>();
                            option.put("localuuid", card.getCardCode());
                            new CardDownloadTask(CardSyncUploader.this.context, option, 0,
                                    new SyncCallback() {
                                        @Override
                                        public void onSuccess2(Object result) {
                                            ret.success = true;
                                        }

                                        @Override
                                        public void onFailure2(int error, String description) {
                                            ret.success = false;
                                            ret.errorCode = error;
                                            ret.description = description;
                                        }
                                    }).run();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ret.success = false;
                    ret.description = "JSONException parse json error!";
                }
            }
        });
        return ret;
    }

    /**
     * A card without a server id is created, as a scan card or as a contact card; any other card
     * is updated. After a successful update, a remark of "needhandle" also sends the mark point,
     * and that result replaces the update result.
     */
    public UploadResponse syncCard(Context context, CardInfo card, boolean shouldUpdateModifyTime) {
        UploadResponse ret;
        if (TextUtils.isEmpty(card.getServerId())) {
            isNewCard = true;
            if ("scan".equals(card.getDepartment())) {
                ret = addScanCard(context, card);
            } else {
                ret = addContactCard(context, card);
            }
        } else {
            ret = updateContactCard(context, card, shouldUpdateModifyTime);
            if(ret.success && "needhandle".equals(card.getRemark())) {
                ret = updateScanCardMarkPoint();
            }
        }
        return ret;
    }

    /**
     * Creates a scan card from its images and scan data. The front image is put without an empty
     * check, while back and thumbnail images are optional.
     */
    public UploadResponse addScanCard(final Context context, final CardInfo mECardBean) {
        final UploadResponse ret = new UploadResponse();
        final RequestParams params = new RequestParams();

        try {
            params.put("picturea", new File(mECardBean.getDisplayNickname()));
            if (!TextUtils.isEmpty(mECardBean.getLinkedCardNickname())) {
                params.put("pictureb", new File(mECardBean.getLinkedCardNickname()));
            }

            if(!TextUtils.isEmpty(mECardBean.getLastName())) {
                params.put("picture", new File(mECardBean.getLastName()));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The vcard is added only when the card has content; accuracy is always 100.
        params.put("localuuid", mECardBean.getCardCode());
        if(!card.isEmpty()) {
            params.put("vcard", CardJsonUtils.toJsonString(card));
        }
        params.put("accuracy", 100);
        params.put("self", Boolean.valueOf(mECardBean.isPrimary()));

        params.put("language", mECardBean.getOcrRemark());

        String state = mECardBean.getStatus();

        // Only needhandle or neverhandle are sent as handlestate for a new scan card.
        if("needhandle".equals(state) || "neverhandle".equals(state)) {
            params.put("handlestate", mECardBean.getStatus());
        }

        params.put("origin", mECardBean.getFullPinyin());
        params.put("scannerid", mECardBean.getScannerId());
        params.put("batchid", mECardBean.getPinyin());
        params.put("identityname", mECardBean.getNote());
        params.put("xyz", mECardBean.getPhotoUrl());
        // Sorting is sent only for a primary card.
        if (mECardBean.isPrimary()) {
            params.put("sorting", mECardBean.getLevel());
        }

        Logger.debug("CardSync-Upload", "addScanCardSync params=" + params);

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        try{
                builder.addFormDataPart("picturea", mECardBean.getDisplayNickname(),
                        okhttp3.RequestBody.create(
                                DeviceUtil.getMediaType(mECardBean.getDisplayNickname()),
                                new File(mECardBean.getDisplayNickname()) ));
            if (!TextUtils.isEmpty(mECardBean.getLinkedCardNickname())) {
                builder.addFormDataPart("pictureb", mECardBean.getLinkedCardNickname(),
                        okhttp3.RequestBody.create(
                                DeviceUtil.getMediaType(mECardBean.getDisplayNickname()),
                                new File(mECardBean.getDisplayNickname()) ));
            }
            if(!TextUtils.isEmpty(mECardBean.getLastName())) {
                builder.addFormDataPart("picture", mECardBean.getLastName(),
                        okhttp3.RequestBody.create(
                                DeviceUtil.getMediaType(mECardBean.getDisplayNickname()),
                                new File(mECardBean.getDisplayNickname()) ));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        builder.addFormDataPart("localuuid", mECardBean.getCardCode());
        if(!card.isEmpty()) {
            builder.addFormDataPart("vcard", CardJsonUtils.toJsonString(card));
        }
        builder.addFormDataPart("accuracy", String.valueOf(100));
        builder.addFormDataPart("self", String.valueOf(mECardBean.isPrimary()));

        if(!TextUtils.isEmpty(mECardBean.getOcrRemark())) {
            builder.addFormDataPart("language", mECardBean.getOcrRemark());
        }

        String formState = mECardBean.getStatus();

        if("needhandle".equals(formState) || "neverhandle".equals(formState)) {
            builder.addFormDataPart("handlestate", mECardBean.getStatus());
        }

        if(!TextUtils.isEmpty(mECardBean.getFullPinyin())) {
            builder.addFormDataPart("origin", mECardBean.getFullPinyin());
        }

        if(!TextUtils.isEmpty(mECardBean.getScannerId())) {
            builder.addFormDataPart("scannerid", mECardBean.getScannerId());
        }

        if(!TextUtils.isEmpty(mECardBean.getPinyin())) {
            builder.addFormDataPart("batchid", mECardBean.getPinyin());
        }


        if(!TextUtils.isEmpty(mECardBean.getNote())) {
            builder.addFormDataPart("identityname", mECardBean.getNote());
        }

        if(!TextUtils.isEmpty(mECardBean.getPhotoUrl())) {
            builder.addFormDataPart("xyz", mECardBean.getPhotoUrl());
        }

        if (mECardBean.isPrimary()) {
            builder.addFormDataPart("sorting", String.valueOf(mECardBean.getLevel()));
        }

        ApiClient.addScanCard(this.context, this.token, null, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
                ret.success = false;
                ret.errorCode = statusCode;
                ret.description = errorResponse;
                Logger.error("CardSync-Upload", "addScanCardSync onFailure " + ret.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ret.success = false;
                if (errorResponse != null) {
                    JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(errorResponse);
                    ret.errorCode = errorInfo.errorCode;
                    ret.description = errorInfo.description;
                } else if (throwable != null) {
                    ret.errorCode = statusCode;
                    ret.description = throwable.toString();
                }
                Logger.error("CardSync-Upload", "addScanCardSync onFailure " + ret.toString());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                String body = null;
                if (response != null) {
                    body = response.toString();
                }
                Logger.debug("CardSync-Upload", "addScanCardSync onSuccess " + body);
                try {
                    JSONObject result = JsonResponseUtil.getBody(response);
                    // Success needs vcardid; createtime becomes the modify time, and applyCardInfo
                    // stores the image URLs that run downloads afterwards.
                    if (result != null && result.has("vcardid")) {
                        card.setServerId(result.getString("vcardid"));
                        if(result.has("createtime")){
                            String modifytime = result.getString("createtime");
                            card.setModifyTime(DeviceUtil.parseTimeToMillis(modifytime));
                        }

                        applyCardInfo(result);

                        Logger.debug("CardSync-Upload", "addScanCardSync mECardBean " + card.toString());
                        ret.success = true;
                    } else {
                        // Same recovery as in addContactCard: error 7000013 sets recoveredByUuid
                        // and downloads the card by local uuid on this thread.
                        ErrorResponse cloudResponse = ErrorResponse.parse(body);
                        if (cloudResponse != null && cloudResponse.getError() != null
                                && cloudResponse.getError().getErrorcode() == 7000013) {

                            recoveredByUuid = true;
                            Logger.verbose("CardSync-Upload", "last upload new card success, but response not received, download card from cloud by uuid");
                            Map<String, String> option = new HashMap<String, String>();
                            option.put("localuuid", card.getCardCode());
                            new CardDownloadTask(CardSyncUploader.this.context, option, 0,
                                    new SyncCallback() {
                                        @Override
                                        public void onSuccess2(Object result) {
                                            ret.success = true;
                                        }

                                        @Override
                                        public void onFailure2(int error, String description) {
                                            ret.success = false;
                                            ret.errorCode = error;
                                            ret.description = description;
                                        }
                                    }).run();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ret.success = false;
                    ret.description = "JSONException parse json error!";
                }
            }
        });
        return ret;
    }

    @Override
    public void run() {

        // The token must be in place before syncCard, because every request method passes it on.
        token = TokenServiceManager.fetchAccessToken(false);

        // A bean-only uploader loads its card here, so card is non-null from this point on.
        if(card == null){
            card = new CardModel(context).getCard(cardBean.getId());
        }
        UploadResponse result = syncCard(this.context, this.card, shouldUpdateModifyTime);

        // After a uuid recovery, downloads and local saves are skipped, but the callback below
        // still gets the result.
        if(!recoveredByUuid) {

            if (result.success) {
                //同步成功后如果是scan名片，需要下载名片图片
                if (("scan").equals(card.getDepartment()) && (isNewCard || hasImageChange)) {
                    if (!TextUtils.isEmpty(card.getOcrName())) {
                        result = uploadFile(this.context, card.getOcrName(), "front.png");
                        // After the front download displayNickname points to the new front.png, so
                        // the thumbnail is rebuilt from it at 640 by 384 and saved as
                        // thumbnail.png in the card folder.
                        if (result.success) {
                            String oldPath = card.getOcrTitle() + File.separator + "thumbnail.png";
                            Bitmap bitmap = BitmapUtil.loadScaledBitmap(card.getDisplayNickname(), 640, 384);
                            if (bitmap != null) {
                                BitmapUtil.saveBitmapAuto(bitmap, oldPath);
                                bitmap.recycle();
                                card.setLastName(oldPath);
                            }
                        }
                    }

                    // The back image is fetched only if the front step did not fail; with no front
                    // URL the upload result still holds.
                    if (result.success && !TextUtils.isEmpty(card.getOcrCompany())) {
                        // A missing linked card is created with the same card code and the card's
                        // id as its create time, so the back image path has an owner.
                        if(card.getLinkedCard()==null){
                            CardInfo linkCard = new CardInfo();
                            linkCard.setCardCode(card.getCardCode());
                            linkCard.setCreateTime(card.getId());
                            card.setLinkedCard(linkCard);
                        }
                        result = uploadFile(this.context, card.getOcrCompany(), "back.png");
                    }
                }else if(("custom").equals(card.getDepartment()) && hasImageChange && !TextUtils.isEmpty(card.getOcrText())){
                    result = uploadFile(this.context, card.getOcrText(), "thumbnail.png");
                }

                // Everything below runs only after the upload and any downloads succeeded; flag 0
                // is set before saving.
                if (result.success) {
                    card.setFlag(0);
                    if (("scan").equals(card.getDepartment()) && (isNewCard || hasImageChange)) {
                        CardModel model = new CardModel(context);
                        // The stored copy is reloaded to see its previous state; clearing the tags
                        // makes isFieldUpdated false on the next sync.
                        CardInfo preCard = model.getCard(card.getLocalId());
                        if (preCard != null) {
                            int oldState = preCard.getState();
                            card.setState(0);
                            card.setTags("");
                            if (!TextUtils.isEmpty(card.getLinkedCardNickname()) && card.getLinkedCard() != null) {
                                card.getLinkedCard().setTags("");
                            }
                            // A previous state of 3 keeps the local modify time and also deletes
                            // the card remotely after the update.
                            boolean isReplaceTimeOfModify = (oldState != 3);
                            model.updateCard(card, false, isReplaceTimeOfModify);
                            if (oldState == 3) {
                                model.deleteCardRemote(card);
                            }
                        }
                    } else if (("custom").equals(card.getDepartment()) && hasImageChange) {

                        CardModel model = new CardModel(context);
                        CardInfo preCard = model.getCard(card.getLocalId());
                        // The card is stored only when its stored copy exists and was not in state
                        // 3.
                        if (card != null && preCard != null && preCard.getState() != 3) {
                            card.setState(0);
                            card.setTags("");
                            if (!TextUtils.isEmpty(card.getLinkedCardNickname()) && card.getLinkedCard() != null) {
                                card.getLinkedCard().setTags("");
                            }
                            model.storeCard(card, false);
                        }
                    } else if (("custom").equals(card.getDepartment()) && isCustomEmptySet) {

                        CardModel model = new CardModel(context);
                        CardInfo preCard = model.getCard(card.getLocalId());
                        if (card != null && preCard != null && preCard.getState() != 3) {
                            card.setState(0);
                            card.setTags("");
                            model.storeCard(card, false);
                        }
                    } else {
                        CardModel cmodel = new CardModel(context);
                        CardInfo preCard = cmodel.getCard(card.getLocalId());

                        // Any other card is saved when its previous state is not 3; in state 3
                        // with no server id, the record is updated and then deleted locally.
                        if (preCard != null) {
                            Logger.verbose("CardSync-Upload", "29948 upload card result,old serverid:"+preCard.getServerId()+", old state:"+preCard.getState());
                            if (preCard.getState() != 3) {
                                cmodel.saveCardLocally(card);
                            } else if (TextUtils.isEmpty(preCard.getServerId())) {
                                cmodel.updateCardRecord(card);
                                cmodel.deleteCard(card.getLocalId());
                            }

                        }
                    }

                    // For a primary, hidden card, a current card with an empty video url gets this
                    // card's server id and has sendRecommendLetter called on it.
                    if(card.isPrimary() && card.isHidden()){
                        CardModel cmodel = new CardModel(context);
                        CardInfo mainCard = cmodel.getCurrentCard();
                        if(mainCard!=null && TextUtils.isEmpty(mainCard.getVideoUrl())){
                            mainCard.setVideoUrl(card.getServerId());
                            cmodel.sendRecommendLetter(mainCard);
                        }
                    }

                }
            }

            Logger.debug("CardSync-Upload", "**********UploadCard success=" + result.success);

        }

        // The callback gets the updated card on success, or the error code and description
        // otherwise.
        if (callback != null) {
            if (result.success) {
                callback.onSuccess2(card);
            } else {
                callback.onFailure2(result.errorCode, result.description);
            }
        }
    }

}
