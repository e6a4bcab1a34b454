package com.telnero.ecard.view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telnero.ecard.R;
import com.telnero.ecard.view.cards.activity.EditCardBasicInfoActivity;
import com.telnero.ecard.view.scan.utils.cameradialog.QRScanActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The QR scanner: the camera (Robolectric's camera shadow) hands a preview frame holding a vCard QR code, the
 * decode thread finds it and the scanner opens the card editor with the card read from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanActivityTest {

    @Test
    public void vcardInPreviewFrameOpensCardEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class, new Intent().putExtra("start_mode", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SurfaceView preview = scanner.findViewById(R.id.cs_camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(scanner.getCameraManager().isOpen());
        assertNotNull(scanner.getCaptureHandler());

        Camera camera = scanner.getCameraManager().getCamera();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        BitMatrix code = new QRCodeWriter().encode("BEGIN:VCARD\nVERSION:3.0\nFN:Test Person\nTEL:123456\nEND:VCARD",
                BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[240 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                frame[y * 240 + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        Intent next = null;
        for (int i = 0; i < 20 && next == null; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            next = shadowOf(scanner).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(EditCardBasicInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("scan_vcard", false));
    }
}
