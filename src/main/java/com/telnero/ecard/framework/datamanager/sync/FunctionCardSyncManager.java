/*
 * Keeps the local function-card store in step with the server for the logged-in user. A sync
 * request records the user id and opens a card model. It then reads the last sync time and fetches
 * the changelog of add, modify and delete operations since then. Deleted cards are removed; added
 * or modified cards are fetched in full, stripped of access cards, and added or updated locally
 * before their front and back pictures are downloaded. The shared syncTimestamp field carries the
 * newest modify time through the batch and is reset to -1 when a picture download fails, which
 * blocks saving a new sync time.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.net.ApiClient2;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.net.JsonResponseHandler;
import com.telnero.ecard.framework.net.NetErrorCodes;
import com.telnero.ecard.framework.net.api.FunctionCardApi;
import com.telnero.ecard.framework.net.response.BodyResponse;
import com.telnero.ecard.framework.net.response.FunctionCardSyncListItem;
import com.telnero.ecard.framework.net.response.ListBody;
import com.telnero.ecard.framework.net.response.ListsBody;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.view.home.CardType;
import com.unionpay.tsmservice.model.FunctionCardModel;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONObject;

public class FunctionCardSyncManager extends BaseSyncManager implements SyncCallback,
        JsonResponseHandler.FinishListener {

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static FunctionCardSyncManager instance;
    /**
     * Created anew on every sync request; every local read and write of cards goes through it.
     */
    private FunctionCardModel cardDao;
    /**
     * Last sync time loaded at sync start and raised to the newest card modify time; -1 marks a
     * failed picture download and stops both raising and saving.
     */
    private long syncTimestamp = -1;
    /**
     * User id captured when a sync starts; local writes happen only while the logged-in user still
     * matches it, ignoring case.
     */
    private String currentUserId;
    /**
     * Application context, as stored by getInstance.
     */
    private Context context;

    private FunctionCardSyncManager(Context context) {
        Log.d("FunctionCardManager", "FunctionCardManager()...");
        this.context = context;
    }

    /**
     * Result holder filled in by the download callbacks; result starts false, so a request whose
     * callbacks never set it counts as failed.
     */
    private static class RequestResponse {
        private boolean result;
        private int errorcode;
        private String description = "DownloadCard fail!!";
        private String filePath;

        @Override
        public String toString() {
            return "RequestResponse{" +
                    "result=" + result +
                    ", errorcode=" + errorcode +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    /**
     * Downloads one picture into a fresh directory under the external cache, named by a random
     * UUID so concurrent downloads do not share a path, and reports success through the returned
     * holder.
     */
    private RequestResponse downloadPicture(Context context, final String url, final String name) {

        // Download the picture into a unique temporary directory
        final RequestResponse response = new RequestResponse();
        final String internalProfileBasePath = FileUtils2.getExternalCacheDir2()
                + UUID.randomUUID();
        File destFile = new File(internalProfileBasePath + File.separator + name);
        int retCount = 0;
        // Runs exactly once, since retCount reaches 1 after the first pass; the break on success
        // only matters if the bound is raised.
        while (retCount < 1) {
            retCount++;
            try {
                // The holder is returned right after this call, so it reflects whatever the
                // callbacks have written by then.
                ApiEndpoints.requestNoParams(context, url,
                        new FileAsyncHttpResponseHandler(destFile) {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, File file) {
                                Log.d("FunctionCardManager", "getCardPictureSync onSuccess file="
                                        + file.getAbsolutePath());
                                // Success here only means the transfer finished; checkDownloadFile
                                // decides the result from the headers and the file contents.
                                checkDownloadFile(headers, file, response);
                                response.filePath = file.getAbsolutePath();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                response.result = false;
                                response.errorcode = statusCode;
                                if (throwable != null) {
                                    response.description = throwable.toString();
                                }
                                Log.e("FunctionCardManager", "getCardPictureSync onFailure file="
                                        + file.getAbsolutePath() + " " + response.toString());
                            }
                        });
            } catch (AssertionError error) {
                // An AssertionError raised while issuing the request is reported as a failed
                // download with the error message as description.
                response.result = false;
                response.description = error.getMessage();
            }
            if (response.result) {
                break;
            }
        }
        return response;
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton holds no
     * shorter-lived context.
     */
    public static synchronized FunctionCardSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new FunctionCardSyncManager(context.getApplicationContext());
        }
        return instance;
    }

    private String getUserId() {
        return LoginModel.getAccountInfo(BaseApplication.getAppContext()).getUserId();
    }

    /**
     * Caches the card's pictures under a per-card directory and rewrites the bean's picture paths
     * to the local files before storing it.
     */
    private void downloadCardPictures(final FunctionCardBean bean) {
        String cachedDir = FileUtils2.getCardRootDir() + bean.getCardId() + File.separator;
        File dir = new File(cachedDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        boolean allDownloaded = true;
        // An empty front path is skipped and does not count as a failure.
        if (!TextUtils.isEmpty(bean.getPicpatha())) {
            RequestResponse response = downloadPicture(context, bean.getPicpatha(), "front.png");
            if (response.result) {
                FileUtils.copyFile(response.filePath, cachedDir);
                bean.setPicpatha(cachedDir + "front.png");
            } else {
                allDownloaded = false;
                // Clearing the timestamp stops applyChangelog from saving a sync time, so the same
                // changes are fetched again next sync.
                syncTimestamp = -1;
            }
        }
        if (!TextUtils.isEmpty(bean.getPicpathb())) {
            // The back picture is fetched only if the front succeeded or was absent.
            if (allDownloaded) {
                RequestResponse response = downloadPicture(context, bean.getPicpathb(), "back.png");
                if (response.result) {
                    FileUtils.copyFile(response.filePath, cachedDir);
                    bean.setPicpathb(cachedDir + "back.png");
                } else {
                    allDownloaded = false;
                    syncTimestamp = -1;
                }
            }
        }
        // The bean is stored only with every present picture cached and the same user still logged
        // in.
        if (allDownloaded && currentUserId != null && currentUserId.equalsIgnoreCase(getUserId())) {
            cardDao.storeFunctionCard(bean);
        }
    }

    /**
     * Removes cards of the access-card type from the given list in place; a null or empty list is
     * left as is.
     */
    private void removeAccessCards(List<FunctionCardBean> cards) {

        if (cards == null || cards.size() == 0) {
            return;
        }
        // Matches are collected first and removed afterwards, since removing inside the for-each
        // loop would throw ConcurrentModificationException.
        List<FunctionCardBean> toRemove = new ArrayList<>();
        for (FunctionCardBean card : cards) {
            if (card.getCardType() == CardType.ACCESS_CARD.getCode()) {
                toRemove.add(card);
            }
        }
        cards.removeAll(toRemove);
    }

    /**
     * Decides whether a downloaded file is valid. Header names are matched case-sensitively.
     */
    private void checkDownloadFile(Header[] headers, File file, RequestResponse response) {
        String contentType = null;
        long fileLength = -1;
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                Header header = headers[i];
                if ("Content-Type".equals(header.getName())) {
                    contentType = header.getValue();
                } else if ("Content-Length".equals(header.getName())) {
                    // A non-numeric Content-Length throws NumberFormatException here, before any
                    // check.
                    fileLength = Long.parseLong(header.getValue());
                }
            }
        }

        Log.d("FunctionCardManager", "checkDownloadFile contentType=" + contentType
                + " fileLength=" + fileLength);
        if (file != null && !"application/json".equals(contentType)) {
            // A missing Content-Length leaves fileLength at -1, which never equals a file length,
            // so the file is treated as truncated and deleted.
            if (fileLength == file.length()) {
                response.result = true;
            } else {
                response.result = false;
                response.description = "Download file length ERROR";
                FileUtils.deleteRecursively(file);
            }
        } else if (file != null && "application/json".equals(contentType)) {
            try {
                // Only the first entry of the returned set is parsed as the JSON object.
                Set<String> lines = FileUtils.readLines(file.getAbsolutePath());
                if (!lines.isEmpty()) {
                    Iterator<String> it = lines.iterator();
                    if (it.hasNext()) {
                        String jsonStr = it.next();
                        if (jsonStr != null) {
                            Log.e("FunctionCardManager", "checkDownloadFile RESPONSE_CONTENT_JSON=" + jsonStr);
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            JsonResponseUtil.ErrorInfo info = JsonResponseUtil.parseError(jsonObject);

                            // A reply whose error code equals serverErrorCode is counted as
                            // success, yet the file is still deleted.
                            if (info.errorCode == NetErrorCodes.ErrorCodes.serverErrorCode) {
                                response.result = true;
                                FileUtils.deleteRecursively(file);
                            } else {
                                response.result = false;
                                response.errorcode = info.errorCode;
                                response.description = info.description;
                                FileUtils.deleteRecursively(file);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                response.result = false;
                response.description = "Parse CONTENT_JSON Exception";
                FileUtils.deleteRecursively(file);
            }
        }

        // On success, any cached image for this path is cleared so later loads read the new file.
        if (response.result) {
            ImageUtil.clearCache(file.getAbsolutePath());
        }
    }

    /**
     * Requests the changelog since syncTimestamp and returns whatever list was copied into the
     * holder by the time subscribe returns; a failed response or an error leaves the holder
     * untouched.
     */
    private List<FunctionCardSyncListItem> fetchChangelog() {
        FunctionCardApi cardApi = ApiClient2.INSTANCE.getCardApi();

        final ListBody<FunctionCardSyncListItem> body = new ListBody<>();
        // The timestamp is sent as its decimal string; the third argument is Integer.MAX_VALUE.
        cardApi.syncFunctionCards("func-1", String.valueOf(syncTimestamp), String.valueOf(Integer.MAX_VALUE))
                .subscribe(new Consumer<BodyResponse<ListBody<FunctionCardSyncListItem>>>() {
                    @Override
                    public void accept(BodyResponse<ListBody<FunctionCardSyncListItem>> listBodyBodyResponse) throws Exception {
                        if (listBodyBodyResponse.isSucceeded() && listBodyBodyResponse.getBody() != null) {
                            body.setList(listBodyBodyResponse.getBody().getList());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });

        return body.getList();
    }

    /**
     * Entry point of a sync pass.
     */
    private void syncChangelog(Context context) {
        Log.d("FunctionCardManager", "getChangelog, enter");

        // Loads the stored sync time under the "functioncard" key.
        syncTimestamp = SyncUtils.getLastSyncTime(context, "functioncard");
        List<FunctionCardSyncListItem> changes = fetchChangelog();

        // A null or empty changelog ends the pass with no local changes.
        if (changes != null && changes.size() > 0) {
            applyChangelog(changes);
        }
    }

    /**
     * Applies a changelog: splits entries by operation, deletes removed cards, then fetches and
     * merges added or modified ones. Operations other than add, modify and delete are ignored.
     */
    private void applyChangelog(List<FunctionCardSyncListItem> changes) {

        List<String> deleteIds = new ArrayList<>();
        List<String> upsertIds = new ArrayList<>();
        for (FunctionCardSyncListItem change : changes) {
            if ("add".equals(change.getOperation())
                    || "modify".equals(change.getOperation())) {
                upsertIds.add(change.getModuleid());
            } else if ("delete".equals(change.getOperation())) {
                deleteIds.add(change.getModuleid());
            }
        }

        // Called even when the delete list is empty.
        cardDao.deleteFunctionCards(deleteIds);
        if (upsertIds.size() > 0) {

            StringBuilder idsString = new StringBuilder();

            for (String id : upsertIds) {
                idsString.append(id + ",");
            }
            // Drops the trailing comma, e.g. ids "a" and "b" build "a,b," which becomes "a,b".
            idsString.deleteCharAt(idsString.lastIndexOf(","));

            Flowable<BodyResponse<ListsBody<FunctionCardBean>>> modifiedFlowable =
                ApiClient2.INSTANCE.getCardApi().getFunctionCards(idsString.toString(),
                        String.valueOf(Integer.MAX_VALUE));

            final ListsBody<FunctionCardBean> responseBody = new ListsBody<>();
            modifiedFlowable.subscribe(new Consumer<BodyResponse<ListsBody<FunctionCardBean>>>() {
                @Override
                public void accept(BodyResponse<ListsBody<FunctionCardBean>> listsBodyBodyResponse) throws Exception {
                    if (listsBodyBodyResponse.isSucceeded() && listsBodyBodyResponse.getBody() != null) {
                        responseBody.setLists(listsBodyBodyResponse.getBody().getLists());
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    throwable.printStackTrace();
                }
            });

                List<FunctionCardBean> modifiedCards = responseBody.getLists();

            // Access cards are removed from the fetched list before the merge loop.
            removeAccessCards(responseBody.getLists());

            List<FunctionCardBean> localCards = cardDao.getAllFunctionCards();
            // Indexes local cards by server id so a fetched card can be matched to its existing
            // row; cards without a server id can never match.
            Map<String, FunctionCardBean> serverIdMap = new HashMap<>();
            for (FunctionCardBean bean : localCards) {
                if (bean.getServerId() != null) {
                    serverIdMap.put(bean.getServerId(), bean);
                }
            }

            if (modifiedCards != null) {
                for (FunctionCardBean modifiedCard : modifiedCards) {

                    // Keeps the largest modify time, e.g. 1000 then cards at 1500 and 1200 leave
                    // 1500; once a download failure sets -1, nothing is raised further.
                    if (syncTimestamp >= 0
                            && syncTimestamp < modifiedCard.getModifyTime()) {
                        syncTimestamp = modifiedCard.getModifyTime();
                    }

                    FunctionCardBean localBean = serverIdMap.get(modifiedCard.getServerId());
                    // Converts the valid date with toMillis before the card is written locally.
                    modifiedCard.setValiddate(com.telnero.ecard.view.myself.util.DateUtils.toMillis(modifiedCard.getValiddate()));
                    if (localBean == null) {
                        if (currentUserId != null && currentUserId.equalsIgnoreCase(getUserId())) {
                            cardDao.addFunctionCardLocally(modifiedCard);
                        }
                    } else {
                        // Reuses the local row id so the update replaces the existing card rather
                        // than adding a second one.
                        modifiedCard.setId(localBean.getId());
                        if (currentUserId != null && currentUserId.equalsIgnoreCase(getUserId())) {
                            cardDao.updateFunctionCardLocally(modifiedCard);
                        }
                    }

                    // Runs for every fetched card even when the user has changed; storing after
                    // the download checks the user again.
                    downloadCardPictures(modifiedCard);
                }

                // Saved only if positive, so a failure (-1) or a zero time leaves the previous
                // sync time in place.
                if (syncTimestamp > 0) {
                    SyncUtils.saveLastSyncTime(context, "functioncard", syncTimestamp);
                }
            }
        }
    }

    /**
     * Deliberately empty; the sync path uses none of these callbacks.
     */
    @Override
    public void onFailure2(int errorCode, String description) {

    }

    @Override
    public void onSuccess2(Object object) {

    }

    @Override
    public void onSyncRequested(String syncData, BaseBean baseBean) {
        super.onSyncRequested(syncData, baseBean);

        // Captured before any network call so a logout or account switch during the sync can be
        // detected.
        currentUserId = getUserId();
        cardDao = new FunctionCardModel(context);

        syncChangelog(context);
    }

    @Override
    public void onFinished(boolean iSuccess) {

    }
}
