package com.telnero.ecard.view.scan.catchphoto;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;

import com.catchphoto.jni.BusinessCardJni;
import com.catchphoto.jni.CardPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Looks for a card outline in a preview frame with the native card library and reports it to the
 * capture screen in the coordinates of the preview surface.
 */
public class BusinessCardRecognizeTask extends AsyncTask<String, Void, CardPoint> {

    private final Context context;
    private volatile byte[] frameData;
    private final int previewWidth;
    private final int previewHeight;
    private final int surfaceWidth;
    private final int surfaceHeight;
    private CardCallbacks.RecognizeCallback callback;

    public BusinessCardRecognizeTask(Context context, byte[] frameData, int previewWidth, int previewHeight,
                                     int screenWidth, int screenHeight, int surfaceWidth, int surfaceHeight) {
        this.context = context.getApplicationContext();
        this.frameData = frameData;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.surfaceWidth = surfaceWidth > 0 ? surfaceWidth : screenWidth;
        this.surfaceHeight = surfaceHeight > 0 ? surfaceHeight : screenHeight;
    }

    /** A newer frame for a running task: it is looked at when the current one is done. */
    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

    public void setCallback(CardCallbacks.RecognizeCallback callback) {
        this.callback = callback;
    }

    @Override
    protected CardPoint doInBackground(String... params) {
        CardPoint found = null;
        byte[] done = null;
        while (!isCancelled() && frameData != null && frameData != done) {
            done = frameData;
            found = recognize(done);
        }
        return found;
    }

    private CardPoint recognize(byte[] data) {
        if (previewWidth <= 0 || previewHeight <= 0 || data.length < previewWidth * previewHeight * 3 / 2) {
            return null;
        }
        File file = new File(context.getCacheDir(), "bcard_frame.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null)
                    .compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 90, out);
            out.close();
        } catch (IOException e) {
            return null;
        }
        BusinessCardJni jni = BusinessCardJni.getInstance();
        jni.setImageWH(previewWidth, previewHeight);
        if (jni.getBCardQuad(file.getPath()) != 1) {
            return null;
        }
        // The frame is landscape and the preview portrait: turn the corners a quarter clockwise.
        CardPoint p = CardPoint.getinstance();
        CardPoint out = new CardPoint();
        float sx = (float) surfaceWidth / previewHeight;
        float sy = (float) surfaceHeight / previewWidth;
        out.leftupX = (previewHeight - p.leftupY) * sx;
        out.leftupY = p.leftupX * sy;
        out.leftdownX = (previewHeight - p.leftdownY) * sx;
        out.leftdownY = p.leftdownX * sy;
        out.rightupX = (previewHeight - p.rightupY) * sx;
        out.rightupY = p.rightupX * sy;
        out.rightdownX = (previewHeight - p.rightdownY) * sx;
        out.rightdownY = p.rightdownX * sy;
        out.result = 1;
        return out;
    }

    @Override
    protected void onPostExecute(CardPoint cardPoint) {
        if (callback != null) {
            callback.onRecognized(cardPoint != null ? "success" : "not_borer", cardPoint);
        }
    }
}
