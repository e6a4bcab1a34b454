/*
 * Builds card records from the scan results held in AppStateCache and keeps the session's scan
 * list up to date. updateCardList adds a new entry for each new capture, or attaches a later path
 * to the latest entry as its scan time. parseCards turns each entry into a CardInfo, taking it
 * from the session's front card, its e-card bean, or a new record carrying the capture location.
 * It appends each CardInfo to the session's basic info list, and fillCardImages adds the image
 * tags, the linked back card and an optional thumbnail.
 */
package com.telnero.ecard.view.scan.catchphoto.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.scan.utils.AppStateCache;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CardUtil {
    private static String TAG = "CS-CardUtil";

    public static List<CardInfo> parseCards(AppStateCache scanSession, boolean isIndoor) {
        // Results are appended to the list from getBasicInfoData, which is stored back into the
        // session at the end.
        List<CardInfo> result = scanSession.getBasicInfoData();
        List<ScanResult2> cards = scanSession.getCardData();
        int mode = scanSession.getTakeCustomMode();
        for (ScanResult2 r : cards) {
            CardInfo card = null;
            // When a front card exists, every entry reuses that same object, so the list can hold
            // it more than once.
            if (scanSession.getFrontCardData() != null) {
                card = scanSession.getFrontCardData();
                card.setOcrType(0);
                // Take mode 1 tags the front image; modes 2 and -1 build or reuse a linked back
                // card, and only mode 2 sets the status; other modes only reset the OCR type.
                if (mode == 1) {
                    card.setOcrTitle(FileUtils2.getExternalCacheDir2() + card.getCardCode());
                    card.addTag("front_image_url");
                    card.setOcrType(0);
                    card.setDisplayName(r.getScanType());
                    card.setStatus("neverhandle");
                } else if (mode == 2) {
                    CardInfo b = card.getLinkedCard();
                    if (b == null) {
                        b = new CardInfo();
                        b.setCardCode(card.getCardCode());
                    }
                    card.setOcrTitle(FileUtils2.getExternalCacheDir2() + card.getCardCode());
                    b.addTag("back_image_url");
                    b.setOcrType(0);
                    card.setLinkedCard(b);
                    card.setLinkedCardNickname(r.getScanType());
                    card.setStatus("neverhandle");
                } else if (mode == -1) {
                    CardInfo b = card.getLinkedCard();
                    if (b == null) {
                        b = new CardInfo();
                        b.setCardCode(card.getCardCode());
                    }
                    card.setOcrTitle(FileUtils2.getExternalCacheDir2() + card.getCardCode());
                    b.addTag("back_image_url");
                    b.setOcrType(0);
                    card.setLinkedCard(b);
                    card.setLinkedCardNickname(r.getScanType());
                }
                scanSession.setFrontCardData(card);
            } else if (scanSession.getECardBean() != null) {
                card = scanSession.getECardBean();
                scanSession.setECardBean(card);
                card.setOcrTitle(FileUtils2.getExternalCacheDir2() + card.getCardCode());
                fillCardImages(scanSession, r, card);
                // Every mode sets the same status; only mode -2 also sets the department and flag
                // 2.
                if (mode >= 0) {
                    card.setStatus("neverhandle");
                } else if (mode == -2)  {
                    card.setStatus("neverhandle");
                    card.setDepartment("scan");
                    card.setFlag(2);
                } else {
                    card.setStatus("neverhandle");
                }
                card.setPriority(1);
                // This overrides the OCR type 0 that fillCardImages set.
                card.setOcrType(1);
            } else {
                card = new CardInfo();
                card.setCardCode(r.getScanName());
                card.setOcrTitle(FileUtils2.getExternalCacheDir2() + r.getScanName());
                card.setFullPinyin("appphoto");
                card.setStatus("neverhandle");
                fillCardImages(scanSession, r, card);
                // The latitude and longitude are stored as strings in the group name and zip code,
                // then repeated as JSON in the photo URL.
                card.setGroupName(String.valueOf(scanSession.getTakePicLatitude()));
                card.setZipCode(String.valueOf(scanSession.getTakePicLongitude()));
                //LatitudeAndLongitude
                JSONObject addresLatitudeJson = new JSONObject();
                try {
                    addresLatitudeJson.put("latitude", card.getGroupName());
                    addresLatitudeJson.put("longitude", card.getZipCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                card.setPhotoUrl(addresLatitudeJson.toString());
                card.setPriority(1);
                card.setOcrType(1);
            }

            // Each card gets the vcard tag whichever branch produced it.
            card.addTag("vcard");
            result.add(card);
        }
        scanSession.setBasicInfoData(result);
        return result;
    }

    private static void fillCardImages(AppStateCache session, ScanResult2 r, CardInfo card) {
        // The card's OCR title must already be set, because the thumbnail path is built from it.
        card.setOcrType(0);
        card.setDisplayName(r.getScanType());
        // The linked back card reuses the scan name as its code, and its nickname holds the back
        // path.
        if (!TextUtils.isEmpty(r.getBackPath())) {
            CardInfo b = card.getLinkedCard();
            if (b == null) {
                b = new CardInfo();
            }
            b.setCardCode(r.getScanName());
            b.addTag("back_image_url");
            b.setOcrType(0);
            card.setLinkedCard(b);
            card.setLinkedCardNickname(r.getBackPath());
        }
        card.addTag("front_image_url");
        // A thumbnail is made only for negative take modes: the image at the scan type path is
        // decoded and saved as thumbnail.png under the OCR title directory, and that path is kept
        // in the last name.
        if (session.getTakeCustomMode() < 0) {
            String thumbnailUrl = card.getOcrTitle() + File.separator + "thumbnail.png";
            Logger.debug(TAG, "parseBizCard, thumbnailUrl=" + thumbnailUrl);
            Bitmap bm = BitmapUtil.decodeFile(r.getScanType());
            BitmapUtil.saveBitmapAuto(bm, thumbnailUrl);
            card.setLastName(thumbnailUrl);
        }
    }

    public static void updateCardList(boolean isNew, AppStateCache scanSession, String path, String note) {
        List<ScanResult2> list = scanSession.getCardData();
        // A new entry takes the note as its name and the path as its type; otherwise the path
        // becomes the scan time of the latest entry, and an entry is created if the list is empty.
        if (isNew) {
            ScanResult2 r = new ScanResult2();
            r.setScanName(note);
            r.setScanType(path);
            list.add(r);
        } else {
            if (list.size() == 0) {
                ScanResult2 r = new ScanResult2();
                r.setScanTime(path);
                list.add(r);
            } else {
                // Attach the path to the most recent entry
                ScanResult2 r = list.get(list.size() - 1);
                r.setScanTime(path);
                // Removing and re-adding the last entry leaves the order of the list unchanged.
                list.remove(list.size() - 1);
                list.add(r);
            }

        }
        scanSession.setCardData(list);
    }
}
