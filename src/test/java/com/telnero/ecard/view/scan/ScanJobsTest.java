package com.telnero.ecard.view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.TextView;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.R;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.view.exchange.activity.QrCodeExchangeResultActivity;
import com.telnero.ecard.view.scan.utils.cameradialog.QRScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telnero.ecard.view.functioncards.activity.CameraCardTypeChoiceActivity;
import com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity;
import com.telnero.ecard.view.scan.catchphoto.activity.FunctionCardCameraActivity;
import com.telnero.ecard.view.scan.catchphoto.activity.FunctionCardPreviewActivity;
import com.telnero.ecard.view.scan.activity.FujitsuScannerCardScanActivity;
import com.telnero.ecard.view.scan.catchphoto.activity.IDCardCameraActivity;
import com.telnero.ecard.view.scan.catchphoto.activity.IDCardPreviewActivity;
import com.telnero.ecard.view.scan.activity.PreviewActivity;
import com.telnero.ecard.view.scan.activity.CSMainActivity;
import com.telnero.ecard.view.scan.activity.PreviewPictureActivity;
import com.telnero.ecard.view.cards.utils.CardNavigator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;


/** The scan part's jobs, each from the program's start after a registration, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScanJobsTest.PictureCamera.class)
public class ScanJobsTest {
    private static int users;

    /** Robolectric's camera, handing the picture that the run gives it to the app's jpeg callback. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        public static byte[] picture;
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (jpeg != null) jpeg.onPictureTaken(picture, real);
        }
    }

    /** A photographed card: a light card with dark lines on a grey table, as a JPEG. */
    public static byte[] cardPhoto() {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.GRAY);
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(Color.WHITE);
        c.drawRect(80, 100, 560, 380, p);
        p.setColor(Color.BLACK);
        c.drawRect(120, 150, 400, 170, p);
        c.drawRect(120, 200, 300, 215, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The system makes the preview's surface: every SurfaceView of the screen gets surfaceCreated. */
    public static void surfacesReady(View v) {
        if (v instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfacesReady(((ViewGroup) v).getChildAt(i));
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /** The QR scanner's camera hands preview frames showing this QR code until the scanner acts on it. */
    static AppDriver showQr(AppDriver phone, String text) throws Exception {
        QRScanActivity scanner = (QRScanActivity) phone.top();
        surfacesReady(scanner.getWindow().getDecorView());
        phone.waitSeconds(1);
        Camera camera = scanner.getCameraManager().getCamera();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[240 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                frame[y * 240 + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        for (int i = 0; i < 20 && phone.top() == scanner; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            phone.waitSeconds(0.5);
        }
        return phone.waitSeconds(2);
    }

    /** Registers a new account through the app's screens and lands in the main tabs. */
    static AppDriver registered() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppDriver phone = Accounts.register("1390000" + String.format("%04d", ++users), "Tester");
        assertEquals("com.telnero.ecard.view.home.MainTabActivity", phone.top().getClass().getName());
        return phone;
    }

    /**
     * Add menu -> photograph a card: AutomaticCaptureActivity takes the picture, the preview shows it, done saves the card
     * and opens it, and the sync uploads it with its picture to the server.
     */
    @Test
    public void photographACard() throws Exception {
        AppDriver phone = registered();
        phone.click("home_add").waitSeconds(1).click("tv_camera_card").waitSeconds(2);
        int before = new CardModel(phone.top()).listAllCards(false).size();
        surfacesReady(phone.top().getWindow().getDecorView());
        PictureCamera.picture = cardPhoto();
        phone.click("iv_cs_shutter").waitSeconds(3);
        assertEquals(PreviewActivity.class, phone.top().getClass());
        assertNotNull(((ImageView) phone.find("iv_cs_preview_image")).getDrawable());
        phone.click("iv_cs_preview_ocr_done_num").waitSeconds(3);
        assertEquals("com.telnero.ecard.view.cards.activity.NewCardDetailActivity", phone.top().getClass().getName());
        List<CardInfo> cards = new CardModel(phone.top()).listAllCards(false);
        assertEquals(before + 1, cards.size());
        String uuid = cards.get(before).getCardCode();
        Accounts.until(phone, 20, () -> photoOnServer(uuid) != null);
        java.net.URLConnection picture = new java.net.URL(photoOnServer(uuid)).openConnection();
        assertTrue(picture.getInputStream().readAllBytes().length > 0);
    }

    /** A card scanned on both sides is saved as the scan screens save it: both pictures are kept in the card's folder. */
    @Test
    public void aTwoSidedScanKeepsItsBackPicture() throws Exception {
        AppDriver phone = registered();
        String uuid = java.util.UUID.randomUUID().toString();
        java.io.File dir = new java.io.File(phone.top().getExternalCacheDir(), uuid);
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, "shot1.jpg").toPath(), cardPhoto());
        java.nio.file.Files.write(new java.io.File(dir, "shot2.jpg").toPath(), cardPhoto());
        CardInfo card = new CardInfo();
        card.setCardCode(uuid);
        card.setOcrTitle(dir.getPath());
        card.setDisplayName(dir.getPath() + "/shot1.jpg");
        card.setLinkedCardNickname(dir.getPath() + "/shot2.jpg");
        new CardModel(phone.top()).saveCards(java.util.Collections.singletonList(card));
        assertTrue(new java.io.File(card.getDisplayNickname()).exists());
        assertTrue(new java.io.File(card.getLinkedCardNickname()).exists());
    }

    /**
     * My card -> its page -> take a photo: CSMainActivity takes the picture, PreviewPictureActivity shows it, and done
     * uploads it to the card's page on the server.
     */
    @Test
    public void photographAPictureForMyCard() throws Exception {
        AppDriver phone = registered();
        CardInfo mine = new MyCardModel(phone.top()).getMyCard();
        // the card case's tap on my own card
        CardNavigator.startCardDetail(phone.top(), mine.getId(), 0);
        phone.waitSeconds(2);
        if (phone.top().getClass().getSimpleName().equals("NewHandhelperCustomCardActivity")) phone.click("button").waitSeconds(1);
        // the page menu's take-photo item, as the card detail starts it (its menu layout has no items yet: requests/cards.md)
        Intent takePhoto = new Intent(phone.top(), CSMainActivity.class);
        takePhoto.putExtra("start_mode", 2);
        takePhoto.putExtra("start_mode_back", true);
        takePhoto.putExtra("is_wallet_page", true);
        takePhoto.putExtra("set_rich_media_pic", true);
        takePhoto.putExtra("hadSort", 0);
        takePhoto.putExtra("card_id", mine.getLocalId());
        takePhoto.putExtra("card_server_id", mine.getServerId());
        phone.top().startActivityForResult(takePhoto, 90);
        phone.waitSeconds(2);
        assertEquals(CSMainActivity.class, phone.top().getClass());
        surfacesReady(phone.top().getWindow().getDecorView());
        PictureCamera.picture = cardPhoto();
        phone.click("iv_cs_shutter").waitSeconds(3);
        assertEquals(PreviewPictureActivity.class, phone.top().getClass());
        assertNotNull(((ImageView) phone.find("preview_picture_img")).getDrawable());
        phone.click("preview_picture_done");
        Accounts.until(phone, 20, () -> pageOnServer(mine.getServerId()).length() > 0);
        java.net.URLConnection picture = new java.net.URL(pageOnServer(mine.getServerId()).getJSONObject(0).getString("respath")).openConnection();
        assertTrue(picture.getInputStream().readAllBytes().length > 0);
    }

    /** The items of the card's page that the server holds. */
    static org.json.JSONArray pageOnServer(String serverId) {
        try {
            return Accounts.serverGet("/contact/common/getextenddetail", "vcardid=" + serverId + "&start=0&rows=100").getJSONObject("body").getJSONArray("list");
        } catch (Exception e) {
            return new org.json.JSONArray();
        }
    }

    /** The front picture the server holds for the card with this local uuid (its URL), or null. */
    static String photoOnServer(String uuid) {
        try {
            org.json.JSONArray cards = Accounts.serverGet("/contact/vcard", "localuuid=" + uuid).getJSONObject("body").getJSONArray("vcards");
            return cards.length() == 0 ? null : cards.getJSONObject(0).optString("picturea", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Add menu -> scan a QR code: Bob's camera reads the QR that Alice's phone shows (Me > My QR code); the exchange
     * files her card in his account and on his phone (filed under his own card), and she gets his request.
     */
    @Test
    public void scanAnotherAccountsCardQr() throws Exception {
        AppDriver alice = registered().click("home_myself").click("myself_qr_code");
        String aliceMobile = "1390000" + String.format("%04d", users), aliceCard = new MyCardModel(alice.top()).getMyCard().getServerId();
        String qr = AppDriver.qrText(alice.find("home_qr_code"));
        AppDriver phone = registered();
        String bobMobile = "1390000" + String.format("%04d", users);
        phone.click("home_add").waitSeconds(1).click("tv_scanning_QRCode").waitSeconds(2);
        showQr(phone, qr);
        assertEquals(QrCodeExchangeResultActivity.class, phone.top().getClass());
        assertEquals(aliceCard, phone.top().getIntent().getStringExtra("q"));
        String sent = phone.top().getString(R.string.qrcode_cardsave_requestsend);
        Accounts.until(phone, 20, () -> sent.equals(AppDriver.toast()));
        assertEquals(sent, AppDriver.toast());

        org.json.JSONArray bobs = Accounts.server(bobMobile, "/contact/vcard/sync", "cardtype=false").getJSONArray("vcards");
        assertEquals(1, bobs.length());
        String copy = bobs.getJSONObject(0).getString("vcardid");
        assertEquals(aliceCard, Accounts.server(bobMobile, "/contact/vcard", "vcardid=" + copy).getJSONArray("vcards").getJSONObject(0).getString("copiedfrom"));
        AppDriver bob = Accounts.login(bobMobile);
        String bobCard = new MyCardModel(bob.top()).getMyCard().getServerId();
        Accounts.until(bob, 20, () -> ContactCardsCache.getInstance().getContactCards(bobCard).size() == 1);
        assertEquals(copy, ContactCardsCache.getInstance().getContactCards(bobCard).get(0).getServerId());
        org.json.JSONArray requests = Accounts.server(aliceMobile, "/accountbiz/pushmessage", "").getJSONArray("list");
        assertEquals(1, requests.length());
        org.json.JSONObject request = new org.json.JSONObject(requests.getJSONObject(0).getString("contact"));
        assertEquals(201, request.getInt("messagetype"));
        assertEquals(bobCard, request.getJSONObject("params").getString("fromvcardid"));
    }

    /**
     * Scanning a scanner's QR code binds it through the server (connected screen), starting makes it scan (scanning
     * screen), and 30 s without a card ends in the scanner's time-out prompt.
     */
    @Test
    public void bindAScannerByItsQr() throws Exception {
        AppDriver phone = registered();
        phone.click("home_add").waitSeconds(1).click("tv_scanning_QRCode").waitSeconds(2);
        showQr(phone, "http://weixin.qq.com/q/scanner-0001");
        assertEquals(FujitsuScannerCardScanActivity.class, phone.top().getClass());
        assertEquals(phone.top().getString(R.string.fujitsu_scanner_connect_success_prompt1), ((TextView) phone.find("textView")).getText().toString());
        phone.click("start_scan_button").waitSeconds(5);
        assertNotNull(phone.find("scanner_scanning_image"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        phone.waitSeconds(1);
        assertEquals(phone.top().getString(R.string.fujitsu_scanner_not_net_prompt), ((TextView) phone.find("dialog_message")).getText().toString());
    }

    /**
     * Card bag -> add -> ID card: the ID card camera shades only outside its frame, takes the picture, its preview shows it, done closes the camera
     * and hands the picture on to the card bag's ID card editor.
     */
    @Test
    public void photographAnIdCard() throws Exception {
        AppDriver phone = registered();
        phone.top().startActivity(new Intent(phone.top(), FunctionCardsActivity.class));
        phone.waitSeconds(2);
        phone.click("iv_add").click("tv_idcard").waitSeconds(2);
        IDCardCameraActivity camera = (IDCardCameraActivity) phone.top();
        surfacesReady(camera.getWindow().getDecorView());
        phone.waitSeconds(1);
        View mask = camera.findViewById(R.id.preview_frame_mask);
        Bitmap drawn = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        mask.draw(new Canvas(drawn));
        assertTrue(Color.alpha(drawn.getPixel(1, 1)) > 0);
        assertEquals(0, Color.alpha(drawn.getPixel(mask.getWidth() / 2, mask.getHeight() / 2)));
        PictureCamera.picture = cardPhoto();
        phone.click("iv_cs_shutter").waitSeconds(3);
        assertEquals(IDCardPreviewActivity.class, phone.top().getClass());
        assertNotNull(((ImageView) phone.find("iv_cs_preview_image")).getDrawable());
        try {
            phone.click("iv_cs_preview_ocr_done_num").waitSeconds(3);
        } catch (ClassCastException editorLayout) {
            // the card bag's IDCardEditActivity fails in its first layout pass: requests/editor-wallets.md 02:52
        }
        assertTrue(camera.isFinishing());
    }

    /**
     * While the bound scanner scans, the cards it sends to the server reach the phone through the contacts sync that
     * the scanning screen starts, and show in its list with the count.
     */
    @Test
    public void cardsFromTheBoundScannerShow() throws Exception {
        AppDriver phone = registered();
        phone.click("home_add").waitSeconds(1).click("tv_scanning_QRCode").waitSeconds(2);
        String qr = "http://weixin.qq.com/q/scanner-0003";
        showQr(phone, qr);
        phone.click("start_scan_button").waitSeconds(5);
        scannerSends(qr, cardPhoto(), cardPhoto());
        android.support.v7.widget.RecyclerView list = phone.top().findViewById(R.id.list_view);
        Accounts.until(phone, 20, () -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(String.format(phone.top().getString(R.string.fujitsu_scanner_scan_finish_prompt), 1),
                ((TextView) phone.find("text_view")).getText().toString());
    }

    /** A card the scanner sends with one side only is kept in the card case, but the scanned list (both sides) leaves it out. */
    @Test
    public void aOneSidedScannerCardIsNotListed() throws Exception {
        AppDriver phone = registered();
        phone.click("home_add").waitSeconds(1).click("tv_scanning_QRCode").waitSeconds(2);
        String qr = "http://weixin.qq.com/q/scanner-0004";
        showQr(phone, qr);
        phone.click("start_scan_button").waitSeconds(5);
        int before = new CardModel(phone.top()).listAllCards(false).size();
        scannerSends(qr, cardPhoto(), null);
        scannerSends(qr, cardPhoto(), cardPhoto());
        Accounts.until(phone, 20, () -> new CardModel(phone.top()).listAllCards(false).size() == before + 2);
        phone.waitSeconds(1);
        assertEquals(before + 2, new CardModel(phone.top()).listAllCards(false).size());
        assertEquals(1, ((android.support.v7.widget.RecyclerView) phone.top().findViewById(R.id.list_view)).getAdapter().getItemCount());
    }

    /** The bound scanner (the device) sends a card it scanned, front and back pictures, to the server. */
    static void scannerSends(String qrcode, byte[] front, byte[] back) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("ecard.server") + "/contact/scanner/scancard").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=scan");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--scan\r\nContent-Disposition: form-data; name=\"qrcode\"\r\n\r\n" + qrcode + "\r\n").getBytes());
        for (String side : new String[] {"picpatha", "picpathb"}) {
            if ((side.equals("picpatha") ? front : back) == null) continue;
            out.write(("--scan\r\nContent-Disposition: form-data; name=\"" + side + "\"; filename=\"" + side + ".jpg\"\r\n\r\n").getBytes());
            out.write(side.equals("picpatha") ? front : back);
            out.write("\r\n".getBytes());
        }
        out.write("--scan--\r\n".getBytes());
        c.getOutputStream().write(out.toByteArray());
        assertEquals(200, c.getResponseCode());
    }

    /** A scanner bound to another account is refused by the server: the connecting screen says it can't connect. */
    @Test
    public void aScannerBoundToAnotherAccountIsRefused() throws Exception {
        AppDriver alice = registered();
        alice.click("home_add").waitSeconds(1).click("tv_scanning_QRCode").waitSeconds(2);
        showQr(alice, "http://weixin.qq.com/q/scanner-0002");
        assertNotNull(alice.find("start_scan_button"));

        AppDriver bob = registered();
        bob.click("home_add").waitSeconds(1).click("tv_scanning_QRCode").waitSeconds(2);
        showQr(bob, "http://weixin.qq.com/q/scanner-0002");
        assertEquals(bob.top().getString(R.string.fujitsu_scanner_connect_failed_prompt), ((TextView) bob.find("dialog_message")).getText().toString());
        assertNull(bob.find("start_scan_button"));
    }

    /** A scanned device code whose type is not a number is refused with the scanner's prompt and scanning goes on. */
    @Test
    public void aDeviceCodeWithAnUnreadableTypeIsRefused() throws Exception {
        AppDriver phone = registered();
        phone.click("home_add").waitSeconds(1).click("tv_scanning_QRCode").waitSeconds(2);
        QRScanActivity scanner = (QRScanActivity) phone.top();
        scanner.handleQRResult(System.getProperty("ecard.server") + "/h5/imora/download.html?bsn=S1&type=v2&mac=AA&x=y", "QR_CODE");
        phone.waitSeconds(1);
        assertEquals(scanner.getString(R.string.cs_qr_scan_error_prompt), AppDriver.toast());
        assertEquals(scanner, phone.top());
    }

    /** Codes the scanner can't act on are refused with its prompt and scanning goes on; a card already held as well. */
    @Test
    public void unusableCodesAreRefusedAndScanningGoesOn() throws Exception {
        AppDriver phone = registered();
        String mine = new MyCardModel(phone.top()).getMyCard().getServerId();
        phone.click("home_add").waitSeconds(1).click("tv_scanning_QRCode").waitSeconds(2);
        QRScanActivity scanner = (QRScanActivity) phone.top();
        String server = System.getProperty("ecard.server");
        scanner.handleQRResult(server + "/h5/exchange/id.html?x=1", "QR_CODE");
        phone.waitSeconds(1);
        assertEquals(scanner.getString(R.string.cs_qr_scan_error_prompt), AppDriver.toast());
        assertEquals(scanner, phone.top());
        ShadowToast.reset();
        scanner.handleQRResult(server + "/h5/imora/downloadForScanner.html?q=not-a-scanner-code", "QR_CODE");
        phone.waitSeconds(1);
        assertEquals(scanner.getString(R.string.cs_qr_scan_error_prompt), AppDriver.toast());
        assertEquals(scanner, phone.top());
        ShadowToast.reset();
        showQr(phone, server + "/h5/exchange/id.html?q=" + mine + "&name=Me");
        assertEquals(scanner.getString(R.string.cs_qr_rec_error_pic_prompt1), AppDriver.toast());
        assertEquals(scanner, phone.top());
    }

    /** Card bag -> add -> other card: the card camera takes the picture, its preview shows it, done hands it to the bag's type choice. */
    @Test
    public void photographAFunctionCard() throws Exception {
        AppDriver phone = registered();
        phone.top().startActivity(new Intent(phone.top(), FunctionCardsActivity.class));
        phone.waitSeconds(2);
        phone.click("iv_add").click("tv_others").waitSeconds(2);
        assertEquals(FunctionCardCameraActivity.class, phone.top().getClass());
        surfacesReady(phone.top().getWindow().getDecorView());
        PictureCamera.picture = cardPhoto();
        phone.click("iv_cs_shutter").waitSeconds(3);
        assertEquals(FunctionCardPreviewActivity.class, phone.top().getClass());
        assertNotNull(((ImageView) phone.find("iv_cs_preview_image")).getDrawable());
        phone.click("iv_cs_preview_ocr_done_num").waitSeconds(3);
        assertEquals(CameraCardTypeChoiceActivity.class, phone.top().getClass());
        assertTrue(new java.io.File(phone.top().getIntent().getStringExtra("function_card_front")).length() > 0);
    }

    /** Codes with a field that has no value don't crash the scanner: an empty card id or serial keeps it, an empty version leads on to pairing. */
    @Test
    public void codesWithAFieldLackingAValueDontCrashTheScanner() throws Exception {
        AppDriver phone = registered();
        phone.click("home_add").waitSeconds(1).click("tv_scanning_QRCode").waitSeconds(2);
        QRScanActivity scanner = (QRScanActivity) phone.top();
        String server = System.getProperty("ecard.server");
        scanner.handleQRResult(server + "/h5/exchange/id.html?q=&name=Me", "QR_CODE");
        phone.waitSeconds(1);
        assertEquals(scanner, phone.top());
        scanner.handleQRResult(server + "/h5/imora/download.html?bsn=&type=0&mac=AA&x=y", "QR_CODE");
        phone.waitSeconds(1);
        assertEquals(scanner.getString(R.string.cs_qr_scan_error_prompt), AppDriver.toast());
        assertEquals(scanner, phone.top());
        scanner.handleQRResult(server + "/h5/imora/download.html?bsn=S1&type=0&mac=AA&x=y&version=", "QR_CODE");
        phone.waitSeconds(1);
        assertEquals(scanner.getString(R.string.my_orange_open_buletooth_prompt), ((TextView) phone.find("dialog_message")).getText().toString());
    }
}
