/*
 * Handles messages on the decoder thread's looper. A cs_decode message carries a preview luminance
 * frame, with its width in arg1 and its height in arg2. The frame is rotated, turned into a
 * luminance source by the activity's camera manager, and decoded with ZXing. The outcome goes to
 * the activity's capture handler as cs_decode_succeeded, with the result and a thumbnail bundle,
 * or as cs_decode_failed. cs_quit stops the looper.
 */
package com.telnero.ecard.view.scan.utils.cameradialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Map;

final class DecodeHandler extends Handler {

  private static final String TAG = DecodeHandler.class.getSimpleName();

  private final QRScanActivity activity;
  private final MultiFormatReader reader;    // Decodes the preview frames.
  /**
   * Once this is false, every later message is dropped without work.
   */
  private boolean running = true;

  DecodeHandler(QRScanActivity activity, Map<DecodeHintType,Object> hints) {
    reader = new MultiFormatReader();
    // Pass info, such as supported QRCode formats, to the reader.
    reader.setHints(hints);
    // The activity supplies the camera manager and the handler that receives the results.
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message message) {
    if (!running) {
      return;
    }
    if (message.what == R.id.cs_decode) {
      decodeFrame((byte[])message.obj, message.arg1, message.arg2);   // message.obj is the data array
    } else if (message.what == R.id.cs_quit) {
      running = false;
      // This quits the looper of the thread handling the message, which is the decode thread,
      // ending its loop.
      Looper.myLooper().quit();
    }
  }

  private static void addThumbnailToBundle(PlanarYUVLuminanceSource source, Bundle bundle) {
    int[] mThumbnail = source.renderThumbnail();
    int mThumbnailWidth = source.getThumbnailWidth();
    Bitmap bitmap = Bitmap.createBitmap(mThumbnail, 0, mThumbnailWidth, mThumbnailWidth,
        source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
    bundle.putByteArray("barcode_bitmap", out.toByteArray());
    // Ratio of thumbnail width to source width; for example, 240 over 480 gives 0.5.
    bundle.putFloat("barcode_scaled_factor", (float) mThumbnailWidth / source.getWidth());
  }

  /**
   * Decode QRCode here.
   *
   * @param data
   * @param width
   * @param height
   */
  private void decodeFrame(byte[] data, int width, int height) {
    long start = System.currentTimeMillis();
    Result rawResult = null;

    // Rotate the luminance plane by 90 degrees clockwise.
    byte[] rotatedData = new byte[data.length];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++)
        rotatedData[x * height + height - y - 1] = data[x + y * width];
    }
    int tmp = width; // The rotated frame has width and height swapped.
    width = height;
    height = tmp;
    data = rotatedData;
    PlanarYUVLuminanceSource source = activity.getCameraManager().buildLuminanceSource(data, width, height);

    // A null source skips decoding, and the frame is reported as failed.
    if (source != null) {
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
      try {
        rawResult = reader.decodeWithState(bitmap);
      } catch (ReaderException re) {
        // continue
      } finally {
        // Clears the reader's per-decode state so the next frame starts fresh, whether or not this
        // one succeeded.
        reader.reset();
      }
    }

    Handler handler = activity.getCaptureHandler();
    if (rawResult != null) {
      long end = System.currentTimeMillis();
      Logger.debug(TAG, "Found barcode in " + (end - start) + " ms");
      // With no capture handler, the result is dropped silently.
      if (handler != null) {
        Message message = Message.obtain(handler, R.id.cs_decode_succeeded, rawResult);
        Bundle bundle = new Bundle();
        addThumbnailToBundle(source, bundle);
        message.setData(bundle);
        message.sendToTarget();
      }
    } else {
      if (handler != null) {
        Message message = Message.obtain(handler, R.id.cs_decode_failed);
        message.sendToTarget();
      }
    }
  }

}
