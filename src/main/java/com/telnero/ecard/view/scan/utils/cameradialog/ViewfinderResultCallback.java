/*
 * Passes each candidate point that ZXing reports during decoding to the viewfinder view, when this
 * object is supplied as the NEED_RESULT_POINT_CALLBACK hint.
 */
package com.telnero.ecard.view.scan.utils.cameradialog;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.telnero.ecard.view.scan.qrscan.ViewfinderView;

final class ViewfinderResultCallback implements ResultPointCallback {

  private final ViewfinderView viewfinder;

  ViewfinderResultCallback(ViewfinderView viewfinder) {
    this.viewfinder = viewfinder;
  }

  @Override
  public void foundPossibleResultPoint(ResultPoint point) {
    viewfinder.addPossibleResultPoint(point);
  }

}
