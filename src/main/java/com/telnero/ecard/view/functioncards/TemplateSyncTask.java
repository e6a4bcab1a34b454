/*
 * Brings one locally stored wallet template up to date with the server copy for a given server id.
 * run sends the fetch request. onSuccess parses the first list item into a Template and hands it
 * to handleTemplateResponse, which skips older or equal versions, updates the bean, deletes
 * dropped images and queues downloads of changed ones. When nothing is queued the bean is saved at
 * once; otherwise the DownloadCallback instances share pendingDownloads and downloadTemplate, and
 * the last success saves the bean. Each outcome reaches ResultCallback with the server id and a
 * success flag.
 */
package com.telnero.ecard.view.functioncards;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.net.Template;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;
import com.telnero.ecard.model.functioncards.callback.FunctionCardApi;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSyncTask extends Thread {
    private static final String TAG = TemplateSyncTask.class.getSimpleName();

    private Context context;
    private String serverId;
    private ResultCallback callback;

    /**
     * Count of image downloads still outstanding, shared by all DownloadCallback instances of one
     * response. handleTemplateResponse replaces it with a fresh counter for each response, and a
     * failed download sets it to -1 so no later success can bring it back to 0.
     */
    private AtomicInteger pendingDownloads = new AtomicInteger(0);

    /**
     * Updated template that is saved once all queued image downloads have finished.
     */
    private WalletTemplateBean downloadTemplate;

    /**
     * Receives the server id given to the constructor and whether the local template ended up
     * current; true also covers the case where no update was needed.
     */
    public interface ResultCallback {
        void onResult(String templateId, boolean success);
    }

    public TemplateSyncTask(String serverId, ResultCallback callback) {
        this.context = BaseApplication.getAppContext();
        this.serverId = serverId;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The task was built without a Runnable, so Thread.run does nothing here; the real work is
        // the asynchronous request below.
        super.run();

        // Without an application context no request can be made, so failure is reported straight
        // away.
        if (context == null) {
            Logger.error(TAG, "context == null");
            if (callback != null) {
                callback.onResult(serverId, false);
            }
            return;
        }

        RequestParams reqParams = new RequestParams();
        reqParams.put("id", serverId);

        // The server is asked for the card by its id; the handler below turns the reply into the
        // result.
        FunctionCardApi.fetchMembershipCard(context, reqParams, new JsonHttpResponseHandler() {
            // Both failure overloads, for plain-text and for JSON error bodies, log and report
            // false, so a transport or HTTP error still produces a callback.
            @Override
            public void onFailure(int status, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(status, headers, responseString, throwable);
                Logger.error(TAG, "getTemplate onFailure status = " + status + ", responseString = " + responseString);

                if (callback != null) {
                    callback.onResult(serverId, false);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(status, headers, throwable, errorResponse);
                Logger.error(TAG, "getTemplate onFailure status = " + status + ", errorResponse = " + errorResponse);

                if (callback != null) {
                    callback.onResult(serverId, false);
                }
            }

            // Only a status of 0 is handled as data; any other status is logged. The finally block
            // reports to the callback on every path, including a JSONException, except when image
            // downloads were started; then DownloadCallback reports, so each response gives one
            // callback call.
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                super.onSuccess(status, headers, response);

                boolean success = false;
                boolean downloading = false;
                try {
                    if (JsonResponseUtil.getStatus(response) == 0) {
                        Logger.debug(TAG, "getTemplate onSuccess response = " + response.toString());
                        if (response.has("body")) {
                            JSONObject jBody = response.getJSONObject("body");

                            if (jBody.has("list")) {
                                JSONArray jArray = jBody.getJSONArray("list");

                                if (jArray.length() > 0) {
                                    // Only the first item of the list is used; a missing body, a
                                    // missing list or an empty list leaves success false, and the
                                    // finally block reports false.
                                    JSONObject jItem = jArray.getJSONObject(0);
                                    String strJson = jItem.toString();
                                    Template template = new Gson().fromJson(strJson, Template.class);
                                    success = handleTemplateResponse(template);
                                    // handleTemplateResponse returns false only when it has
                                    // started downloads, so in that case the report is left to
                                    // DownloadCallback.
                                    downloading = !success;
                                    Logger.debug(TAG, "getTemplate onSuccess serverId=" + serverId + " success=" + success);
                                }
                            }
                        }
                    } else {
                        Logger.error(TAG, "getTemplate onSuccess response = " + response.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // make callback
                    if (callback != null && !downloading) {
                        callback.onResult(serverId, success);
                    }
                }
            }
        });
    }

    /**
     * Returns true when the local template is already current or was saved here, and false when
     * image downloads were started and saving waits for them. Example: a server modifytime parsing
     * to 5000 ms against a stored 5000 returns true with nothing saved or downloaded, while 6000
     * goes on to update.
     */
    private boolean handleTemplateResponse(final Template serverTemplate) {
        WalletTemplateBean localTemplate = FunctionCardsModel.getWalletTemplate(context, serverTemplate.getId());
        if (localTemplate == null) {
            localTemplate = new WalletTemplateBean();
        }

        long updateTime = DeviceUtil.parseTimeToMillis(serverTemplate.getModifytime());
        if (updateTime <= localTemplate.getModifyTime()) {
            Logger.debug(TAG, "handleTemplateResponse no need to update " + localTemplate.getModifyTime() + " " + updateTime);
            return true;
        }

        // The stored image paths are read before toBean is applied, so each side compares the
        // previously stored path with the server's.
        String localPatha = localTemplate.getPicPatha();
        String localPathb = localTemplate.getPicPathb();
        String remotePatha = serverTemplate.getPicpatha();
        String remotePathb = serverTemplate.getPicpathb();

        // Target files are derived from serverId only, so a changed URL overwrites the same front
        // or back file.
        String strNewFilePatha = FileUtils2.getFrontImagePath(serverId);
        String strNewFilePathb = FileUtils2.getBackImagePath(serverId);
        final String strPath = FileUtils2.getFunctionSubDir(serverId);
        FileUtils.createDirectory(strPath);

        // update template information first
        serverTemplate.toBean(localTemplate);
        Logger.debug(TAG, "handleTemplateResponse bean = " + localTemplate.toString());

        // Keyed by remote URL: if front and back share one URL, the back path replaces the front
        // one and only a single file is downloaded.
        Map<String, String> downloadFiles = new HashMap<>();

        // Each side is handled the same way. An empty server path with a stored one deletes the
        // local file. A server path that differs from the stored one queues a download, and
        // identical paths do nothing. For example, remote front "x" with stored "x" and remote
        // back "" with stored "y" deletes the back file and queues nothing.
        if (TextUtils.isEmpty(remotePatha) && !TextUtils.isEmpty(localPatha)) {
            FileUtils.deleteRecursively(strNewFilePatha);
            Logger.debug(TAG, "deleteFile localPatha = " + strNewFilePatha);
        } else if (!TextUtils.isEmpty(remotePatha) && !remotePatha.equals(localPatha)) {
            downloadFiles.put(remotePatha, strNewFilePatha);
        }

        if (TextUtils.isEmpty(remotePathb) && !TextUtils.isEmpty(localPathb)) {
            FileUtils.deleteRecursively(strNewFilePathb);
            Logger.debug(TAG, "deleteFile localPathb = " + strNewFilePathb);
        } else if (!TextUtils.isEmpty(remotePathb) && !remotePathb.equals(localPathb)) {
            downloadFiles.put(remotePathb, strNewFilePathb);
        }

        downloadTemplate = localTemplate;
        // A new counter holding the full count is in place before any download starts, so an early
        // callback cannot see a value left from an earlier response.
        pendingDownloads = new AtomicInteger(downloadFiles.size());
        Logger.debug(TAG, "handleTemplateResponse downloadCount = " + pendingDownloads);
        if (pendingDownloads.get() > 0) {
            for (Map.Entry<String, String> entry : downloadFiles.entrySet()) {
                String url = entry.getKey();
                String localPath = entry.getValue();
                FunctionCardApi.downloadFile(context, url, new DownloadCallback(new File(localPath)));
            }
        }

        // With nothing queued the bean is saved here; otherwise DownloadCallback saves it after
        // the last successful download.
        if (pendingDownloads.get() == 0) {
            FunctionCardsModel.saveWalletTemplate(context, localTemplate);
            return true;
        }

        return false;
    }

    /**
     * Writes one downloaded image into the file given at construction. Only onSuccess decrements
     * pendingDownloads; onFailure marks it as failed.
     */
    private class DownloadCallback extends FileAsyncHttpResponseHandler {
        public DownloadCallback(File file) {
            super(file);
        }

        @Override
        public void onSuccess(int status, Header[] headers, File file) {
            // Reaches 0 only if every download succeeded. With 2 queued, successes give 1 and then
            // 0, which saves and reports true. If one failed first, the counter is -1 and a later
            // success gives -2, so nothing is saved.
            int count = pendingDownloads.decrementAndGet();
            Logger.debug(TAG, "downloadFileSync onSuccess count=" + count + " file=" + file.getAbsolutePath());
            if (count == 0) {
                FunctionCardsModel.saveWalletTemplate(context, downloadTemplate);
                if (callback != null) {
                    callback.onResult(serverId, true);
                }
            }
        }

        @Override
        public void onFailure(int status, Header[] headers, Throwable throwable, File file) {
            String errMsg = "" + status + " " + (throwable != null ? throwable.toString() : null);
            Logger.error(TAG, "downloadFileSync onFailure file=" + file.getAbsolutePath() + " " + errMsg);
            // getAndSet(-1) lets only the first failure report false while downloads were pending;
            // a second failure reads -1 and stays silent.
            if (pendingDownloads.getAndSet(-1) > 0 && callback != null) {
                callback.onResult(serverId, false);
            }
        }
    }
}
