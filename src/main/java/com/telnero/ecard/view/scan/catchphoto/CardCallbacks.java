package com.telnero.ecard.view.scan.catchphoto;

import com.catchphoto.jni.CardPoint;

/**
 * Callbacks between the card cameras (CameraSurfacePreview, BusinessCardRecognizeTask) and the
 * capture screens.
 */
public class CardCallbacks {

    /** result: "success" (points set), "not_borer" (no card outline in the frame) or "failure". */
    public interface RecognizeCallback {
        void onRecognized(String result, CardPoint cardPoint);
    }

    public interface PreviewFrameCallback {
        void onFrame(byte[] data, int width, int height);
    }

    public interface AutoFocusCallback {
        void onFocusResult(boolean success);
    }

    /** degree: the rotation that keeps a view upright for the way the phone is held. */
    public interface OrientationCallback {
        void onOrientationChanged(int degree);
    }
}
