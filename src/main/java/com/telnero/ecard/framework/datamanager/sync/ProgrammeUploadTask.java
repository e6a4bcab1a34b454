/*
 * Sends one remark, held as programme, to the server: a delete when status is 2, otherwise an add
 * when it has no serverId or an update when it has one. Before an add or update, prepareContent
 * parses the remark's JSON content into text items, audio paths and image paths. It uploads local
 * media files through RemarkModel and rewrites the content as a JSON array that refers to media by
 * URL. The four lists are instance state, filled by parseContent and the upload callbacks and
 * cleared at the start of each prepareContent call. Outcomes reach the SyncCallback through
 * onSuccess2 or onFailure2.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;

import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.group.CardRemark;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgrammeUploadTask implements Runnable {

    private static final String TAG = ProgrammeUploadTask.class.getSimpleName();
    private CardRemark programme;
    private final RemarkModel uploader;
    /**
     * Final items in output order: text items from parseContent first, then at most one audio
     * item, then one image item per entry in imageUrls.
     */
    private List<CardRemark.Comment> contentItems = new ArrayList<CardRemark.Comment>();
    private List<String> imagePaths = new ArrayList<String>();
    /**
     * Gets image paths that already contain "https" plus URLs delivered by upload callbacks; run
     * compares its size with imagePaths to decide whether to send.
     */
    private List<String> imageUrls = new ArrayList<String>();
    private List<String> audioPaths = new ArrayList<String>();
    private final SyncCallback listener;

    ProgrammeUploadTask(Context context, CardRemark programme, SyncCallback listener) {
        this.programme = programme;
        this.listener = listener;
        uploader = new RemarkModel(context);
    }

    private void prepareContent(final CardRemark bean) {
        // Clearing first keeps paths and items from an earlier call on this task out of the
        // rewritten content.
        imagePaths.clear();
        imageUrls.clear();
        audioPaths.clear();
        contentItems.clear();

        // Example: content
        // [{"type":"text","content":"hi"},{"type":"image","content":"/sdcard/a.jpg"}] yields one
        // text item and imagePaths ["/sdcard/a.jpg"]; once the upload callback delivers URL u, the
        // content becomes [{"type":"text","content":"hi"},{"type":"image","content":u}].
        parseContent(bean.getContent());

        // Only the first audio path is used. A path containing "https" is kept as already remote;
        // any other path is opened as a local file and uploaded, and its item is added only when
        // onPathUploaded delivers the URL.
        if (audioPaths != null && audioPaths.size() > 0) {
            if (audioPaths.get(0).contains("https")) {
                CardRemark.Comment contentItem = new CardRemark.Comment("audio", audioPaths.get(0));
                contentItems.add(contentItem);
            } else {
                try {
                    uploader.uploadResource(DeviceInfo.appContext, new File(audioPaths.get(0)),
                            new RemarkModel.ResourcePathCallback() {
                                @Override
                                public void onPathUploaded(String audioUrl) {
                                    CardRemark.Comment contentItem = new CardRemark.Comment("audio", audioUrl);
                                    contentItems.add(contentItem);
                                }
                            }, false);
                } catch (FileNotFoundException e) {
                    // When the local audio file is missing, the exception is printed and no audio
                    // item is added, so the rewritten content has no audio.
                    e.printStackTrace();
                }
            }
        }

        if (imagePaths != null && imagePaths.size() > 0) {
            //upload image and get image urls
            for (String imagePath : imagePaths) {
                // The same "https" test applies per image; every other path is uploaded and its
                // URL is appended when its callback fires.
                if (imagePath.contains("https")) {
                    imageUrls.add(imagePath);
                } else {
                    try {
                        uploader.uploadResource(DeviceInfo.appContext, new File(imagePath),
                                new RemarkModel.ResourcePathCallback() {
                                    @Override
                                    public void onPathUploaded(String imageUrl) {
                                        imageUrls.add(imageUrl);
                                    }
                                }, false);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Image items are built from imageUrls as it stands after the loop, so only URLs
            // delivered by then become items.
            if (imageUrls != null && imageUrls.size() > 0) {
                for (String url : imageUrls) {
                    CardRemark.Comment contentItem = new CardRemark.Comment("image", url);
                    contentItems.add(contentItem);
                }
            }
        }

        // When no items were collected (null, empty or unparseable content), the bean's content is
        // left as it was.
        if (contentItems != null && contentItems.size() > 0) {
            JSONArray contentArray = new JSONArray();
            for (int i = 0; i < contentItems.size(); i++) {
                JSONObject contentItemJson = new JSONObject();
                CardRemark.Comment contentItem = contentItems.get(i);

                try {
                    // An item whose put throws is left out of the array while the rest are still
                    // written.
                    contentItemJson.put("type", contentItem.getAuthor());
                    contentItemJson.put("content", contentItem.getBody());
                    contentArray.put(contentItemJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            bean.setContent(contentArray.toString());
        }
    }

    /**
     * Types other than text, audio and image are ignored. A malformed array, or an item lacking
     * "type" or "content", throws and stops parsing there, keeping whatever was read before it.
     */
    private void parseContent(String json) {
        if (json != null) {
            try {
                JSONArray contentArray = new JSONArray(json);
                int length = contentArray.length();

                for (int i = 0; i < length; i++) {
                    JSONObject contentItem = contentArray.getJSONObject(i);
                    String type = contentItem.getString("type");
                    String content = contentItem.getString("content");

                    if (type.equals("text")) {
                        CardRemark.Comment newContentItem = new CardRemark.Comment("text", content);
                        contentItems.add(newContentItem);
                    }

                    if (type.equals("audio")) {
                        audioPaths.add(content);
                    }

                    if (type.equals("image")) {
                        imagePaths.add(content);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // A delete sends the remark as it is, without preparing its content.
        if (programme.status == 2) {
            // delete
            uploader.deleteRemoteRemark(programme,
                    new RemarkModel.RemarkCallback() {
                        @Override
                        public void onRemarksLoaded(List<CardRemark> comments) {

                        }

                        @Override
                        public void onRemarkFailed(int errorcode, CardRemark bean) {
                            Logger.error("TAG", "UploadProgrammeRunnable delete failure bean.content = " + bean.content + ", statusCode=" + errorcode);
                            listener.onFailure2(errorcode, "");
                        }

                        @Override
                        public void onRemarkSuccess(CardRemark bean) {
                            Logger.error("TAG", "1111111111111删除成功");
                            Logger.debug("TAG", "UploadProgrammeRunnable delete success bean.content = " + bean.content);
                            listener.onSuccess2(bean);
                        }
                    }, false);

        } else {
            if (programme.serverId == null) {
                // add
                prepareContent(programme);

                // The add is sent only when there are no images or every image path has a URL in
                // imageUrls; otherwise run ends without a remote call and without calling the
                // listener.
                if (imagePaths.size() == 0 || imagePaths.size() == imageUrls.size()) {
                    uploader.addRemoteRemark(programme,
                            new RemarkModel.RemarkCallback() {
                                @Override
                                public void onRemarksLoaded(List<CardRemark> carMessages) {
                                }

                                @Override
                                public void onRemarkFailed(int errorcode, CardRemark bean) {
                                    Logger.error(TAG, "UploadProgrammeRunnable add failure bean.content = " + bean.content + ", statusCode=" + errorcode);
                                    listener.onFailure2(errorcode, "");
                                }

                                @Override
                                public void onRemarkSuccess(CardRemark bean) {
                                    // A non-zero alarm time on the saved remark starts a
                                    // "programme" sync through SyncLauncher before the listener is
                                    // told of success.
                                    if (bean.getAlarmTime() != 0) {
                                        SyncLauncher.startSyncType(DeviceInfo.appContext, "programme");
                                    }
                                    Logger.error("TAG", "22222222222222222添加成功");
                                    Logger.debug(TAG, "UploadProgrammeRunnable add success bean.content = " + bean.content);
                                    listener.onSuccess2(bean);
                                }
                            }, false);
                }
            } else {
                // update
                prepareContent(programme);

                // Same gate as the add: any image without a URL yet means no update request and no
                // listener call.
                if (imagePaths.size() == 0 || imagePaths.size() == imageUrls.size()) {
                    uploader.updateRemoteRemark(programme,
                            new RemarkModel.RemarkCallback() {
                                @Override
                                public void onRemarksLoaded(List<CardRemark> carMessages) {
                                }

                                @Override
                                public void onRemarkFailed(int errorcode, CardRemark bean) {
                                    Logger.error(TAG, "UploadProgrammeRunnable update failure bean.content = " + bean.content + ", statusCode = " + errorcode);
                                    listener.onFailure2(errorcode, "");
                                }

                                @Override
                                public void onRemarkSuccess(CardRemark bean) {
                                    Logger.error("TAG", "333333333333333333333修改成功");
                                    Logger.debug(TAG, "UploadProgrammeRunnable update success bean.content = " + bean.content);
                                    listener.onSuccess2(bean);
                                }
                            }, false);
                }
            }
        }

    }

}
