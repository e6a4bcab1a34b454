package com.telnero.ecard.view.scan.catchphoto.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.scan.utils.AppStateCache;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * A function card's pictures picked from the gallery while the card camera saves the card itself
 * (extra "selectedBitmapPath", the picked ImageItems): they go into the scan session as the
 * camera's photos would (front, then back) and the card preview shows the last one to save.
 */
public class UploadFunctionCardImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_null_view);
        @SuppressWarnings("unchecked")
        List<ImageItem> items = (List<ImageItem>) getIntent().getSerializableExtra("selectedBitmapPath");
        AppStateCache session = AppStateCache.getInstance(this);
        List<ScanResult2> cards = session.getCardData();
        ScanResult2 cell = cards.size() > 0 ? cards.get(0) : new ScanResult2();
        String last = null;
        if (items != null) {
            for (ImageItem item : items) {
                String src = item.getImagePath();
                if (TextUtils.isEmpty(src) || src.endsWith(".gif")) {
                    continue;
                }
                String name = UUID.randomUUID().toString();
                String dir = FileUtils2.getExternalCacheDir2() + name;
                FileUtils.makeDirectory(dir);
                last = dir + File.separator + (TextUtils.isEmpty(cell.getFrontPath()) ? "front.png" : "back.png");
                FileUtils.copySingleFile(src, last);
                cell.setScanName(name);
                if (TextUtils.isEmpty(cell.getFrontPath())) {
                    cell.setScanType(last);
                } else {
                    cell.setScanTime(last);
                }
            }
        }
        if (last != null) {
            if (!cards.contains(cell)) {
                cards.add(cell);
            }
            session.setCardData(cards);
            session.setTempImagePath(last);
            startActivity(new Intent(this, FunctionCardPreviewActivity.class));
        }
        finish();
    }
}
