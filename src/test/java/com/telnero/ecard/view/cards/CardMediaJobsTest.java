package com.telnero.ecard.view.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;
import android.support.v4.view.ViewPager;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.FrameworkJobsTest;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.cards.activity.CompanyDetailActivity;
import com.telnero.ecard.view.cards.activity.NewCardExtendsLoadingActivity;
import com.telnero.ecard.view.cards.activity.RemarkEditBigPicActivity;
import com.telnero.ecard.view.cards.activity.SpaceImageDetailActivity;
import com.telnero.ecard.view.exchange.activity.QrCodeExchangeResultActivity;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.pelvolix.videoplayer.DemoQSVideoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Company page, video items and picture/voice remarks. Alice registers and gives her card a company; Bob registers
 * and scans her card QR, so that his card case holds her card.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardMediaJobsTest {
    static final String ALICE = CardDetailJobsTest.ALICE, BOB = CardDetailJobsTest.BOB, COMPANY = "\u661f\u6d77\u8d38\u6613";
    static boolean ready;

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /** Bob's phone on the main tabs; his card case holds Alice's card, which names her company. */
    static AppDriver bob() throws Exception {
        if (ready) return Accounts.login(BOB);
        AppDriver alice = CardsJobsTest.openMyCard(Accounts.register(ALICE, "Alice Zhang"));
        String aliceCard = new MyCardModel(alice.top()).getMyCard().getServerId();
        alice.click("button_edit").waitSeconds(1);
        ((EditText) alice.find("linearlayout_company").findViewById(R.id.edittext_name)).setText(COMPANY);
        CardsJobsTest.tap(alice, alice.find("title_right_layout_1"), alice.find("title_right_layout_1"));
        Accounts.until(alice, 20, () -> {
            try {
                return Accounts.serverGet("/contact/vcard", "vcardid=" + aliceCard).toString().contains(COMPANY);
            } catch (Exception e) {
                return false;
            }
        });
        AppDriver phone = Accounts.register(BOB, "Bob");
        CardInfo mine = new MyCardModel(phone.top()).getMyCard();
        phone.top().startActivity(new Intent(phone.top(), QrCodeExchangeResultActivity.class).putExtra("q", aliceCard)
                .putExtra("qmodule", "card").putExtra("name", "Alice Zhang").putExtra("company", COMPANY).putExtra("latitude", 31.2)
                .putExtra("longitude", 121.4).putExtra("selfvcardid", mine.getServerId()).putExtra("card_bean", mine)
                .putExtra("fromMoule", "CSMainActivity"));
        phone.waitSeconds(3);
        AppDriver again = Accounts.login(BOB);
        Accounts.until(again, 20, () -> !ContactCardsCache.getInstance().searchCards("Alice").isEmpty());
        ready = true;
        return again;
    }

    static AppDriver aliceCard() throws Exception {
        return CardDetailJobsTest.searchAndOpen(CardDetailJobsTest.swipeToSearch(bob()), "Alice");
    }

    /** Alice's detail -> the company label beside her company: the company page opens on her company's name. */
    @Test
    public void a_companyPage() throws Exception {
        AppDriver phone = aliceCard();
        phone.click(phone.top().getString(R.string.card_detail_company_dynamic)).waitSeconds(1);
        assertEquals("CompanyDetailActivity", phone.top().getClass().getSimpleName());
        WebView web = (WebView) phone.find("webView");
        assertEquals(CompanyDetailActivity.COMPANY_INTRO_NAME_URL + COMPANY, shadowOf(web).getLastLoadedUrl());
    }

    /** The company page of a name with "&" and spaces asks for that whole name, not for the part before "&". */
    @Test
    public void a_companyPageOfANameWithAnAmpersand() throws Exception {
        AppDriver phone = bob();
        phone.top().startActivity(new Intent(phone.top(), CompanyDetailActivity.class).putExtra("name", "Smith & Sons"));
        phone.waitSeconds(1);
        WebView web = (WebView) phone.find("webView");
        assertEquals(CompanyDetailActivity.COMPANY_INTRO_NAME_URL + "Smith%20%26%20Sons", shadowOf(web).getLastLoadedUrl());
    }

    /** My card's personal page -> video: the picked video is uploaded, shows on the page, and a tap plays it. */
    @Test
    public void b_videoItemPlays() throws Exception {
        AppDriver phone = CardsJobsTest.openMyCard(bob());
        phone.click("pp_menu_video").waitSeconds(1);
        assertEquals("AlbumActivity", phone.top().getClass().getSimpleName());
        // the album (another part's picker) sends the video the user picked, as its gallery's send button does
        File video = new File(phone.top().getFilesDir(), "fair.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[2048]);
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, new byte[2048]);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getPath()), 1000, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        CardInfo mine = sendPickedVideo(phone, video);
        Accounts.until(phone, 30, () -> "NewCardDetailActivity".equals(phone.top().getClass().getSimpleName()) && videoItem(phone) != null);
        assertTrue(Accounts.server(BOB, "/contact/common/getextenddetail", "vcardid=" + mine.getServerId()).toString().contains(".mp4"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        View rv = phone.find("content_rv");
        CardsJobsTest.tap(phone, rv, videoItem(phone));
        phone.waitSeconds(1);
        assertEquals("PlayerActivity", phone.top().getClass().getSimpleName());
        assertTrue(((DemoQSVideoView) phone.find("qs")).e());
    }

    private static View videoItem(AppDriver phone) {
        View rv = phone.top().findViewById(R.id.content_rv);
        if (rv == null) return null;
        View v = rv.findViewById(R.id.mpp_ivtem_viv);
        return v != null ? v : rv.findViewById(R.id.mpp_ivtem_viv2);
    }

    /** Alice's remarks -> picture -> album: the picture remark is saved and synced; a tap shows it large. */
    @Test
    public void c_pictureRemark() throws Exception {
        AppDriver phone = aliceCard().click("linearlayout_comment").waitSeconds(1);
        phone.click("remark_input_pictures").click("bt_ablum").waitSeconds(1);
        assertEquals("AlbumActivity", phone.top().getClass().getSimpleName());
        AppDriver.albumHandsBack(phone, "booth.png", 200, 150);
        JSONObject remark = CardRemarksTest.held(phone, "image");
        assertTrue(remark.toString(), remark.getString("remark").contains("image"));
        phone.click("id_content").waitSeconds(1);
        assertEquals("RemarkEditBigPicActivity", phone.top().getClass().getSimpleName());
        assertTrue(phone.find("1/1").isShown()); // the title counts the remark's one picture
    }

    /** Alice's remarks -> voice: a press on the microphone records, Save keeps the voice remark and syncs it. */
    @Test
    public void d_voiceRemark() throws Exception {
        AppDriver phone = aliceCard().click("linearlayout_comment").waitSeconds(1);
        // the user allows the microphone when the system asks
        shadowOf(phone.top().getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone.click("remark_input_voice").waitSeconds(1);
        assertEquals("CommentVoiceActivity", phone.top().getClass().getSimpleName());
        View mic = phone.find("chat_record");
        long t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        phone.waitSeconds(1.6);
        // the microphone is a device: the file the recorder was told to write is put there as it would write it
        java.lang.reflect.Field f = phone.top().getClass().getDeclaredField("recorder");
        f.setAccessible(true);
        String path = ((ShadowMediaRecorder) org.robolectric.shadow.api.Shadow.extract(f.get(phone.top()))).getOutputPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("#!AMR\n".getBytes());
            out.write(new byte[320]);
        }
        mic.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        phone.waitSeconds(0.5);
        CardsJobsTest.tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        phone.waitSeconds(1);
        assertEquals("CardCommentActivity2", phone.top().getClass().getSimpleName());
        JSONObject remark = CardRemarksTest.held(phone, "audio");
        assertTrue(remark.toString(), remark.getString("remark").contains("audio"));
        assertTrue(phone.find("btn_comment_voice").isShown());
    }

    /** My card's personal page -> video, a picked file that holds no video: the failure shows with its retry and cancel. */
    @Test
    public void e_videoThatFailsToCompressShowsTheFailure() throws Exception {
        AppDriver phone = CardsJobsTest.openMyCard(bob());
        File video = new File(phone.top().getFilesDir(), "broken.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[2048]);
        }
        sendPickedVideo(phone, video);
        Accounts.until(phone, 10, () -> phone.find("card_extends_loading_fail") != null);
        assertTrue(phone.describe(), phone.find("card_extends_loading_fail_tv2") != null && phone.find("card_extends_loading") == null);
    }

    /** The album's send of a picked video to my card's loading screen, as its gallery's send button does; my card. */
    private static CardInfo sendPickedVideo(AppDriver phone, File video) {
        ImageItem item = new ImageItem();
        item.setImagePath(video.getPath());
        CardInfo mine = new MyCardModel(phone.top()).getMyCard();
        phone.top().startActivity(new Intent(phone.top(), NewCardExtendsLoadingActivity.class).putExtra("ImageItem", item)
                .putExtra("card_id", mine.getLocalId()).putExtra("serverId", mine.getServerId()).putExtra("hadSort", 0)
                .putExtra("isVideo", true));
        return mine;
    }

    /** Three pictures shown large, on the first: a long press and Save keep the first picture, not a neighbour. */
    @Test
    public void f_savedPictureIsTheOneShown() throws Exception {
        AppDriver phone = bob();
        ArrayList<String> pictures = new ArrayList<>();
        for (String name : new String[] {"first", "second", "third"}) {
            pictures.add(FrameworkJobsTest.upload(name + ".jpg", name.getBytes(), TokenServiceManager.getAccessToken()));
        }
        phone.top().startActivity(new Intent(phone.top(), RemarkEditBigPicActivity.class).setAction("review").putExtra("pictures", pictures).putExtra("position", 0));
        phone.waitSeconds(1);
        ViewPager pager = (ViewPager) phone.find("viewPager");
        for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i).getLeft() == pager.getScrollX()) pager.getChildAt(i).performLongClick();
        phone.waitSeconds(0.5).click("saveIamge");
        File saved = new File(Environment.getExternalStorageDirectory(), "Imora");
        Accounts.until(phone, 10, () -> saved.list() != null && saved.list().length > 0);
        assertEquals("first", new String(Files.readAllBytes(saved.listFiles()[0].toPath())));
    }

    /** My card's personal page -> a picture: the network drops at the save after the upload, and Retry saves it. */
    @Test
    public void g_pictureSavedByRetryAfterTheSaveFailed() throws Exception {
        AppDriver phone = CardsJobsTest.openMyCard(bob());
        CardInfo mine = new MyCardModel(phone.top()).getMyCard();
        Intent loading = loadingOnePicture(phone, mine, "wall.png");
        AtomicBoolean offline = new AtomicBoolean(true);
        HttpRequestInterceptor drop = (request, context) -> {
            if (offline.get() && request.getRequestLine().getUri().endsWith("/batch")) throw new UnknownHostException("offline");
        };
        DefaultHttpClient client = (DefaultHttpClient) ApiClient.httpClient.getHttpClient();
        client.addRequestInterceptor(drop);
        try {
            phone.top().startActivity(loading);
            Accounts.until(phone, 20, () -> phone.find("card_extends_loading_fail_tv2") != null);
        } finally {
            offline.set(false);
            client.removeRequestInterceptorByClass(drop.getClass());
        }
        phone.click("card_extends_loading_fail_tv2");
        Accounts.until(phone, 20, () -> !(phone.top() instanceof NewCardExtendsLoadingActivity));
        assertTrue(Accounts.server(BOB, "/contact/common/getextenddetail", "vcardid=" + mine.getServerId()).toString().contains("wall"));
    }

    /** My card's personal page -> a picture, the screen locked while it is compressed and then unlocked: the picture is saved. */
    @Test
    public void h_pictureSavedAfterTheScreenWasLockedDuringItsCompression() throws Exception {
        AppDriver phone = CardsJobsTest.openMyCard(bob());
        CardInfo mine = new MyCardModel(phone.top()).getMyCard();
        Intent loading = loadingOnePicture(phone, mine, "lake.png");
        List<Runnable> compressing = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(compressing::add); // the compression is still under way when the screen locks
        try {
            phone.top().startActivity(loading);
            phone.waitSeconds(0.5);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        List<ActivityController<?>> stack = ReflectionHelpers.getField(phone, "stack");
        ActivityController<?> screen = stack.get(stack.size() - 1);
        screen.pause().stop();
        compressing.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        screen.restart().start().resume();
        Accounts.until(phone, 20, () -> !(phone.top() instanceof NewCardExtendsLoadingActivity));
        assertTrue(phone.describe(), Accounts.server(BOB, "/contact/common/getextenddetail", "vcardid=" + mine.getServerId()).toString().contains("lake"));
    }

    /** A picture shown large and closed again: the shared message dispatcher no longer holds the closed screen. */
    @Test
    public void i_aClosedLargePictureIsLetGoByTheDispatcher() {
        List<?> handlers = ReflectionHelpers.getField(MessageDispatcher.getInstance(), "handlers");
        int before = handlers.size();
        ImageItem item = new ImageItem();
        item.setImageId("1");
        item.setImagePath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "wall.png").getPath());
        HashMap<String, ArrayList<Integer>> place = new HashMap<>(Map.of("1", new ArrayList<>(List.of(100, 60))));
        ActivityController<SpaceImageDetailActivity> screen = Robolectric.buildActivity(SpaceImageDetailActivity.class, new Intent()
                .putExtra("selectedBitmapPath", new ArrayList<>(List.of(item))).putExtra("location_map", place).putExtra("size_map", place)).setup();
        screen.get().finish();
        screen.pause().stop().destroy();
        assertEquals(before, handlers.size());
    }

    /** The loading screen's intent for my card with one new picture, a blank PNG saved under name. */
    private static Intent loadingOnePicture(AppDriver phone, CardInfo mine, String name) throws IOException {
        File picture = new File(phone.top().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageItem item = new ImageItem();
        item.setImagePath(picture.getPath());
        return new Intent(phone.top(), NewCardExtendsLoadingActivity.class).putExtra("serverId", mine.getServerId())
                .putExtra("card_id", mine.getLocalId()).putExtra("hadSort", 0).putExtra("isPhotos", true)
                .putExtra("selectedBitmapPath", new ArrayList<>(List.of(item)));
    }
}
