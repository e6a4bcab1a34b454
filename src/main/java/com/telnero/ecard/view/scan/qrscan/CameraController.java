package com.telnero.ecard.view.scan.qrscan;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Opens and closes the camera of the QR screens (QRScanActivity, CSMainActivity), hands single
 * preview frames to a decode handler and wraps a frame for zxing.
 */
public class CameraController {

    private final Context context;
    private Camera camera;
    private boolean previewing;

    public CameraController(Context context) {
        this.context = context;
    }

    public synchronized void open(SurfaceHolder holder, int cameraId) throws IOException {
        if (camera == null) {
            camera = Camera.open(cameraId);
        }
        camera.setPreviewDisplay(holder);
    }

    public void openDriver(SurfaceHolder holder, int cameraId) throws IOException {
        open(holder, cameraId);
    }

    public synchronized void close() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    public void closeDriver() {
        close();
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public Camera getCamera() {
        return camera;
    }

    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public synchronized void setTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /** Sends the next preview frame to handler as message what (arg1 width, arg2 height, obj the data). */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && handler != null) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    Camera.Size size = cam.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /** The whole frame, as the luminance plane that zxing reads. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        if (data == null || data.length < width * height) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
