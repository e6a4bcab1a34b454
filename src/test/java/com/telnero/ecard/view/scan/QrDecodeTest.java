package com.telnero.ecard.view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telnero.ecard.view.scan.qrscan.CameraController;
import com.telnero.ecard.view.scan.utils.ScanUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** QR codes of the scan screens: a camera preview frame and a gallery picture are decoded with zxing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrDecodeTest {

    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
    }

    /** A picture as the gallery holds it (written with the JDK, as the phone's camera app would). */
    private static void writePng(BitMatrix m, File file) throws Exception {
        BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", file);
    }

    @Test
    public void previewFrameDecodes() throws Exception {
        String text = "https://localhost/h5/exchange/id.html?q=42";
        BitMatrix m = qr(text);
        int w = m.getWidth();
        int h = m.getHeight();
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                nv21[y * w + x] = m.get(x, y) ? 0 : (byte) 255;
            }
        }
        CameraController controller = new CameraController(RuntimeEnvironment.getApplication());
        BinaryBitmap frame = new BinaryBitmap(new HybridBinarizer(controller.buildLuminanceSource(nv21, w, h)));
        assertEquals(text, new MultiFormatReader().decode(frame).getText());
        assertNull(controller.buildLuminanceSource(new byte[16], w, h));
    }

    @Test
    public void galleryPictureDecodesAndBlankGivesNull() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String text = "BEGIN:VCARD\nFN:Test\nEND:VCARD";
        File code = new File(dir, "qr.png");
        writePng(qr(text), code);
        assertEquals(text, ScanUtils.decodeQrFromFile(code.getPath()).getText());

        File blank = new File(dir, "blank.png");
        writePng(new BitMatrix(240, 240), blank);
        assertNull(ScanUtils.decodeQrFromFile(blank.getPath()));
        assertNull(ScanUtils.decodeQrFromFile(""));
    }
}
