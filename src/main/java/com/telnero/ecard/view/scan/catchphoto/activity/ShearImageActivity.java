package com.telnero.ecard.view.scan.catchphoto.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.catchphoto.jni.BusinessCardJni;
import com.catchphoto.jni.CardPoint;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.scan.catchphoto.ImageUtils;
import com.telnero.ecard.view.scan.catchphoto.util.CardUtil;
import com.telnero.ecard.view.scan.utils.AppStateCache;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Business cards picked from the gallery (extra "selectedBitmapPath", the picked ImageItems;
 * "card_show_type"): each picture is copied into the scan cache like a photo of the camera, cut
 * to the card outline that the native card library finds and padded to the card ratio; then they
 * are saved as scanned cards and the card case is shown.
 */
public class ShearImageActivity extends Activity {
    private static final String TAG = "CS-ShearImageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_null_view);
        @SuppressWarnings("unchecked")
        final List<ImageItem> items = (List<ImageItem>) getIntent().getSerializableExtra("selectedBitmapPath");
        final int cardShowType = getIntent().getIntExtra("card_show_type", 0);
        if (items == null || items.isEmpty()) {
            finish();
            return;
        }
        final Dialog loading = LoadingDialogs.showLoading(this, "");
        loading.show();
        final AppStateCache session = AppStateCache.getInstance(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ImageItem item : items) {
                    String src = item.getImagePath();
                    if (TextUtils.isEmpty(src) || src.endsWith(".gif")) {
                        continue;
                    }
                    String name = UUID.randomUUID().toString();
                    String dir = FileUtils2.getExternalCacheDir2() + name;
                    FileUtils.makeDirectory(dir);
                    String path = dir + File.separator + "front.png";
                    FileUtils.copySingleFile(src, path);
                    cutToCard(path);
                    CardUtil.updateCardList(true, session, path, name);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loading.dismiss();
                        saveCards(session, cardShowType);
                    }
                });
            }
        }).start();
    }

    private void cutToCard(String path) {
        int[] size = ImageUtils.getImageSize(path);
        BusinessCardJni jni = BusinessCardJni.getInstance();
        jni.setImageWH(size[0], size[1]);
        if (jni.getBCardQuad(path) == 1) {
            jni.getCardImage(size[0], size[1], path, CardPoint.getinstance(), 0);
        }
        ImageUtil.padFileToRatio(path, getResources().getColor(R.color.nonstandard_card_bg_color));
    }

    private void saveCards(AppStateCache session, int cardShowType) {
        List<CardInfo> beans = CardUtil.parseCards(session, false);
        if (!beans.isEmpty()) {
            long id = CardUtils.saveScannedCards(this, false, beans, cardShowType);
            Logger.debug(TAG, "saved " + beans.size() + " cards, last id " + id);
            Intent intent = new Intent(this, MainTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("card_id", id);
            startActivity(intent);
        }
        session.clear();
        finish();
    }
}
