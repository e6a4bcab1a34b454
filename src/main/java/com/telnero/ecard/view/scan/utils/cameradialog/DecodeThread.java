/*
 * Runs a looper thread that hosts a DecodeHandler built from merged hints: the base hints, then
 * the formats, the charset and the result point callback. getHandler blocks on a one-shot latch
 * until run has created the handler, so callers must start the thread before calling it or they
 * will wait indefinitely.
 */
package com.telnero.ecard.view.scan.utils.cameradialog;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.telnero.ecard.framework.util.Logger;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {

  private final QRScanActivity activity;
  private final Map<DecodeHintType, Object> hints;
  private Handler handler;
  private final CountDownLatch handlerLatch;

  DecodeThread(QRScanActivity activity,
               Collection<BarcodeFormat> decodeFormats,
               Map<DecodeHintType, ?> baseHints,
               String characterSet,
               ResultPointCallback resultPointCallback) {

    this.activity = activity;
    handlerLatch = new CountDownLatch(1);

    // Create Hints for decoding.
    hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    if (baseHints != null)
      hints.putAll(baseHints);

    // When trying to decode a QRCode, use formats in decodeFormats.
    hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
    if (characterSet != null)
      hints.put(DecodeHintType.CHARACTER_SET, characterSet);
    hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    Logger.info("DecodeThread", "Hints: " + hints);
  }

  Handler getHandler() {
    try {
      // Returns only after run has counted down. If interrupted, it returns whatever the field
      // holds, which may be null.
      handlerLatch.await();
    } catch (InterruptedException ie) {
      // continue
    }
    return handler;
  }

  @Override
  public void run() {
    Looper.prepare();
    handler = new DecodeHandler(activity, hints);
    // Counted down only after the handler is assigned, so a released getHandler sees it.
    handlerLatch.countDown();   // Turn on the 'Gate' of handler
    Looper.loop();
  }

}
