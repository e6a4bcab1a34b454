package com.telnero.ecard.view.scan.utils.cameradialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.telnero.ecard.R;
import com.telnero.ecard.view.scan.qrscan.CameraController;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

/**
 * QRScanActivity's side of decoding: runs the DecodeThread, asks the camera for frames and hands a
 * found code (with the thumbnail DecodeHandler made) to QRScanActivity.handleDecode.
 */
final class ScanHandler extends Handler {

  private final QRScanActivity activity;
  private final DecodeThread decodeThread;
  private final CameraController cameraManager;
  private boolean decoding;

  ScanHandler(QRScanActivity activity, Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints,
              String characterSet, CameraController cameraManager) {
    this.activity = activity;
    this.cameraManager = cameraManager;
    decodeThread = new DecodeThread(activity, decodeFormats != null ? decodeFormats : EnumSet.of(BarcodeFormat.QR_CODE),
        baseHints, characterSet, new ViewfinderResultCallback(activity.getViewfinderView()));
    decodeThread.start();
    restartPreviewAndDecode();
  }

  @Override
  public void handleMessage(Message message) {
    if (message.what == R.id.cs_restart_preview) {
      restartPreviewAndDecode();
    } else if (message.what == R.id.cs_decode_succeeded) {
      decoding = false;
      Bundle bundle = message.getData();
      Bitmap barcode = null;
      float scaleFactor = 1.0f;
      if (bundle != null) {
        byte[] compressed = bundle.getByteArray("barcode_bitmap");
        if (compressed != null) {
          barcode = BitmapFactory.decodeByteArray(compressed, 0, compressed.length, null);
        }
        scaleFactor = bundle.getFloat("barcode_scaled_factor", 1.0f);
      }
      activity.handleDecode((Result) message.obj, barcode, scaleFactor);
    } else if (message.what == R.id.cs_decode_failed) {
      cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.cs_decode);
    }
  }

  private void restartPreviewAndDecode() {
    if (!decoding) {
      decoding = true;
      cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.cs_decode);
      activity.drawViewfinder();
    }
  }

  void quitSynchronously() {
    Message.obtain(decodeThread.getHandler(), R.id.cs_quit).sendToTarget();
    try {
      decodeThread.join(500L);
    } catch (InterruptedException e) {
      // continue
    }
    removeMessages(R.id.cs_decode_succeeded);
    removeMessages(R.id.cs_decode_failed);
    removeMessages(R.id.cs_restart_preview);
  }
}
