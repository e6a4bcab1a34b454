package com.telnero.ecard.view.scan.qrscan;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telnero.ecard.R;
import com.telnero.ecard.view.scan.activity.CSMainActivity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * CSMainActivity's QR mode: asks the camera for one frame at a time, decodes it on its own thread
 * and hands a found code to CSMainActivity.handleDecode; a miss asks for the next frame.
 */
public class ScanResultHandler extends Handler {

    private final CSMainActivity activity;
    private final CameraController cameraManager;
    private final HandlerThread decodeThread = new HandlerThread("cs-decode");
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running = true;

    public ScanResultHandler(CSMainActivity activity, Collection<BarcodeFormat> decodeFormats,
                             Map<DecodeHintType, ?> baseHints, String characterSet, CameraController cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats != null ? decodeFormats : EnumSet.of(BarcodeFormat.QR_CODE));
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.cs_decode) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        restartPreviewAndDecode();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
        if (source != null) {
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // no code in this frame
            } finally {
                reader.reset();
            }
        }
        if (result != null) {
            Message.obtain(this, R.id.cs_decode_succeeded, result).sendToTarget();
        } else {
            Message.obtain(this, R.id.cs_decode_failed).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == R.id.cs_restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.cs_decode_succeeded) {
            activity.handleDecode((Result) message.obj, (Bitmap) null, 1.0f);
        } else if (message.what == R.id.cs_decode_failed) {
            cameraManager.requestPreviewFrame(decodeHandler, R.id.cs_decode);
        }
    }

    private void restartPreviewAndDecode() {
        cameraManager.requestPreviewFrame(decodeHandler, R.id.cs_decode);
        activity.drawViewfinder();
    }

    public void quit() {
        running = false;
        decodeThread.quit();
        removeMessages(R.id.cs_decode_succeeded);
        removeMessages(R.id.cs_decode_failed);
        removeMessages(R.id.cs_restart_preview);
    }
}
