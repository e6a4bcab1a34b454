package com.telnero.ecard.view.scan.catchphoto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telnero.ecard.view.scan.catchphoto.util.CameraUtil;
import com.telnero.ecard.view.scan.utils.ScanUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The back camera's preview for the card cameras (AutomaticCapture, FunctionCard, IDCard): hands
 * preview frames, focus results and the way the phone is held to the screen, takes the picture
 * with the saved flash mode. The screen that creates it gets camera errors as CameraStateListener.
 */
public class CameraSurfacePreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** errorCode 1: the camera can't be opened; 2: its preview can't be started. */
    public interface CameraStateListener {
        void onError(int errorCode);

        void prepareFocus(boolean isFocus);
    }

    private Camera camera;
    private boolean surfaceReady;
    private CameraStateListener stateListener;
    private CardCallbacks.PreviewFrameCallback frameCallback;
    private CardCallbacks.AutoFocusCallback focusCallback;
    private CardCallbacks.OrientationCallback orientationCallback;
    private OrientationEventListener orientationListener;

    public CameraSurfacePreview(Context context) {
        super(context);
        if (context instanceof CameraStateListener) {
            stateListener = (CameraStateListener) context;
        }
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /** Stops the preview and lets the camera go (also called by the screens in onStop/onDestroy). */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (holder != null) {
            surfaceReady = false;
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                camera = null;
            }
            if (camera == null) {
                if (stateListener != null) {
                    stateListener.onError(1);
                }
                return;
            }
        }
        // Without a surface yet, surfaceCreated starts the preview.
        if (!surfaceReady && (holder.getSurface() == null || !holder.getSurface().isValid())) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            if (getContext() instanceof Activity) {
                // Preview and picture in the screen's aspect ratio.
                DisplayMetrics dm = getResources().getDisplayMetrics();
                double ratio = (double) Math.max(dm.widthPixels, dm.heightPixels) / Math.max(1, Math.min(dm.widthPixels, dm.heightPixels));
                Activity activity = (Activity) getContext();
                Camera.Size preview = CameraUtil.getOptimalPreviewSize(activity, parameters.getSupportedPreviewSizes(), ratio);
                if (preview != null) {
                    parameters.setPreviewSize(preview.width, preview.height);
                }
                Camera.Size picture = CameraUtil.getOptimalPictureSize(activity, parameters.getSupportedPictureSizes(), ratio);
                if (picture != null) {
                    parameters.setPictureSize(picture.width, picture.height);
                }
            }
            camera.setParameters(parameters);
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(frameCallback != null ? this : null);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            if (stateListener != null) {
                stateListener.onError(2);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (frameCallback != null && data != null) {
            Camera.Size size = cam.getParameters().getPreviewSize();
            frameCallback.onFrame(data, size.width, size.height);
        }
    }

    public void setPreviewFrame(CardCallbacks.PreviewFrameCallback callback) {
        frameCallback = callback;
        if (camera != null) {
            camera.setPreviewCallback(callback != null ? this : null);
        }
    }

    public void setAutoFocus(CardCallbacks.AutoFocusCallback callback) {
        focusCallback = callback;
    }

    /** Reports the rotation that keeps a view upright; null stops reporting. */
    public void setPreviewRotation(CardCallbacks.OrientationCallback callback) {
        orientationCallback = callback;
        if (callback == null) {
            if (orientationListener != null) {
                orientationListener.disable();
            }
            return;
        }
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(getContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN || orientationCallback == null) {
                        return;
                    }
                    int snapped = ((orientation + 45) / 90 * 90) % 360;
                    orientationCallback.onOrientationChanged((360 - snapped) % 360);
                }
            };
        }
        orientationListener.enable();
    }

    public void startAutoFocus() {
        if (camera == null) {
            return;
        }
        if (stateListener != null) {
            stateListener.prepareFocus(true);
        }
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    if (focusCallback != null) {
                        focusCallback.onFocusResult(success);
                    }
                }
            });
        } catch (RuntimeException e) {
            if (focusCallback != null) {
                focusCallback.onFocusResult(false);
            }
        }
    }

    /** Focuses on a point of this view; false when the camera can't focus on an area. */
    public boolean focusOnPoint(Point point) {
        if (camera == null || point == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() <= 0) {
            return false;
        }
        int x = point.y * 2000 / getHeight() - 1000;
        int y = 1000 - point.x * 2000 / getWidth();
        Rect area = new Rect(Math.max(x - 100, -1000), Math.max(y - 100, -1000), Math.min(x + 100, 1000), Math.min(y + 100, 1000));
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(area, 1000));
        parameters.setFocusAreas(areas);
        camera.setParameters(parameters);
        startAutoFocus();
        return true;
    }

    /** Takes the picture with the saved flash mode; with no callback nothing is taken. */
    public void takePicture2(Camera.PictureCallback callback) {
        if (callback == null || camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            String flashMode = ScanUtils.getFlashMode(getContext().getApplicationContext());
            if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode)) {
                parameters.setFlashMode(flashMode);
                camera.setParameters(parameters);
            }
            camera.setPreviewCallback(null);
            camera.takePicture(null, null, callback);
        } catch (RuntimeException e) {
            if (stateListener != null) {
                stateListener.onError(2);
            }
        }
    }

    public int getSurfaceViewWidth() {
        return getWidth();
    }

    public int getSurfaceViewHeight() {
        return getHeight();
    }
}
