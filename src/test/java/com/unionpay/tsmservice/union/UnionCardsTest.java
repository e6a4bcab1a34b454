package com.unionpay.tsmservice.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorvitro.phone.bt.DeviceLinkTest;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.unionpay.blepayservice.TSMBLETransCMDService;
import com.unionpay.tsmservice.TsmServiceManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import device.OraDevice;
import server.StubServer;

/**
 * UnionPay cards on the device: with the device linked and the UnionPay TSM app installed, the user opens the card
 * screen, scans a card (card.io hands back its number), and the app checks the number, applies, uploads the card,
 * downloads it, activates it with the SMS code and writes it to the device, through the TSM stand-in; then lists,
 * shows and deletes it. Each screen is built from the intent the app itself started.
 */
@RunWith(RobolectricTestRunner.class)
public class UnionCardsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OraDevice ora;

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Before
    public void fresh() {
        DeviceLinkTest.resetLink();
        UnionSession.reset();
        ReflectionHelpers.setStaticField(TsmServiceManager.class, "instance", null); // a new phone: the TSM app not yet bound
    }

    /**
     * The UnionPay TSM app is on the phone, the user registers (on the phone returned) and the device is linked; the app's
     * services answer its screens' binds.
     */
    private AppDriver linkWithTsm() throws Exception {
        PackageInfo tsm = new PackageInfo();
        tsm.packageName = "com.unionpay.tsmbleuniteservice";
        tsm.versionName = "1.0";
        shadowOf(app.getPackageManager()).installPackage(tsm);
        AppDriver phone = Accounts.register(Accounts.newMobile());
        DeviceLinkTest.resetLink(); // the phone reboots with the account stored
        Object[] link = DeviceLinkTest.link(app, false);
        ora = (OraDevice) link[0];
        // the binding's ids as MyselfModel keeps them from the server (the device's and this phone's own)
        com.telnero.ecard.view.myself.util.SpUtils.setConnectDeviceSnId(app, "ORA-SN-0001");
        com.telnero.ecard.view.myself.util.SpUtils.setConnectPhoneId(app, "PHONE-0001");
        services((BluetoothBGService) link[1]);
        return phone;
    }

    /** The app's own services, which its screens bind (as the system would hand them their binders). */
    private void services(BluetoothBGService bg) {
        Intent bgIntent = new Intent(app, BluetoothBGService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bgIntent, bgIntent.getComponent(), bg.onBind(bgIntent));
        Intent cmdIntent = new Intent(app, TSMBLETransCMDService.class);
        TSMBLETransCMDService cmd = Robolectric.buildService(TSMBLETransCMDService.class, cmdIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cmdIntent, cmdIntent.getComponent(), cmd.onBind(cmdIntent));
    }

    /** Waits until the app starts a screen of the given class (others it starts are passed over); null if none. */
    private Intent started(Class<? extends Activity> cls, double seconds) {
        Intent[] found = new Intent[1];
        DeviceLinkTest.until(seconds, () -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The card screen, once the TSM service is bound and initialised. */
    private Activity cardScreen() {
        Activity union = open(UnionAddCardActivity.class, new Intent(app, UnionAddCardActivity.class));
        DeviceLinkTest.until(10, () -> UnionSession.getInstance().isCardSelected());
        return union;
    }

    private Activity addCard(String number) {
        return addCard(number, true);
    }

    /** The user scans a card on the card screen; card.io hands back its number and the number screen opens. */
    private Activity scan(Activity union, String number) {
        union.findViewById(R.id.imgview_start).performClick();
        Intent scan = started(io.card.payment.CardIOActivity.class, 5);
        assertNotNull("the camera scan did not start", scan);
        // card.io (the camera) hands back the card it read
        io.card.payment.CreditCard card = new io.card.payment.CreditCard(number, 12, 2030, "123", null, null);
        shadowOf(union).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT, card));
        Activity add = open(AddCardNumberActivity.class, started(AddCardNumberActivity.class, 5));
        assertEquals(number.replaceAll("(\\d{4})(?=\\d)", "$1 "), ((TextView) add.findViewById(R.id.et_input_card_number)).getText().toString());
        return add;
    }

    /** Scan, number check, apply, upload, download, SMS code: the user ends on the activation screen and submits. */
    private Activity addCard(String number, boolean rightCode) {
        Activity add = scan(cardScreen(), number);
        add.findViewById(R.id.btn_next_step).performClick();
        Intent next = started(VerifyActiveActivity.class, 30);
        assertNotNull("number check, apply, upload and download did not reach the activation screen", next);
        return activate(next, rightCode);
    }

    /** The activation screen asks the TSM for an SMS code as it opens; the card holder types the code of the text. */
    private Activity activate(Intent intent, boolean rightCode) {
        int before = smsCodes().size();
        Activity verify = open(VerifyActiveActivity.class, intent);
        DeviceLinkTest.until(10, () -> smsCodes().size() > before);
        String sms = smsCodes().get(smsCodes().size() - 1);
        String wrong = String.format("%06d", (Integer.parseInt(sms) + 1) % 1000000);
        ((android.widget.EditText) verify.findViewById(R.id.edit_verified_code)).setText(rightCode ? sms : wrong);
        verify.findViewById(R.id.btn_active).performClick();
        return verify;
    }

    /** The codes the TSM sent by SMS so far (the stand-in writes each text to its log). */
    private static java.util.List<String> smsCodes() {
        java.util.List<String> codes = new java.util.ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("TsmServiceManager")) {
            if (l.msg.startsWith("SMS activation code")) codes.add(l.msg.substring(l.msg.length() - 6));
        }
        return codes;
    }

    private static JSONArray serverCard(String cardId) throws Exception {
        return Accounts.serverGet("/cardpackage/funccard/get", "cardid=" + cardId).getJSONObject("body").getJSONArray("lists");
    }

    @Test
    public void addACardByScanCheckApplyDownloadAndSmsActivation() throws Exception {
        linkWithTsm();
        addCard("6225880123456789");
        // activated: the card is written to the device under the server's card id, and the app shows it
        Intent shown = started(BankCardDetailActivity.class, 40);
        assertNotNull("the activated card was not shown", shown);
        String cardId = UnionSession.getInstance().getCardBalance();
        assertEquals(Collections.singleton(cardId), ora.cards().keySet());
        assertEquals("05", serverCard(cardId).getJSONObject(0).getString("panStatus"));
        Activity detail = open(BankCardDetailActivity.class, shown);
        String mpan = UnionSession.getInstance().getSerialNumber();
        assertEquals(mpan.replaceAll("(\\d{4})(?=\\d)", "$1 "), ((TextView) detail.findViewById(R.id.tv_device_card_num)).getText().toString());
        assertEquals("BIN 622588", ((TextView) detail.findViewById(R.id.tv_card_name)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_re_create).getVisibility());
    }

    @Test
    public void aWrongSmsCodeIsRefusedAndTheCardIsActivatedLaterFromItsDetail() throws Exception {
        linkWithTsm();
        Activity verify = addCard("6225880155556666", false);
        DeviceLinkTest.until(10, () -> "wrong activation code".equals(AppDriver.toast()));
        assertEquals("wrong activation code", AppDriver.toast());
        assertEquals("02", UnionSession.getInstance().getSmsCode()); // downloaded, not activated
        DeviceLinkTest.pass(1);
        assertTrue(ora.cards().isEmpty());
        assertEquals(false, verify.isFinishing());
        assertEquals("00", serverCard(UnionSession.getInstance().getCardBalance()).getJSONObject(0).getString("panStatus"));
        // the user leaves the activation for now: the card shows as downloaded, with a button to activate it
        verify.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        Activity detail = open(BankCardDetailActivity.class, started(BankCardDetailActivity.class, 5));
        TextView activateButton = detail.findViewById(R.id.btn_re_create);
        assertEquals(View.VISIBLE, activateButton.getVisibility());
        assertEquals(detail.getString(R.string.union_pay_active_card), activateButton.getText().toString());
        activateButton.performClick();
        activate(started(VerifyActiveActivity.class, 5), true);
        assertNotNull(started(BankCardDetailActivity.class, 40));
        assertEquals(Collections.singleton(UnionSession.getInstance().getCardBalance()), ora.cards().keySet());
    }

    @Test
    public void theCardListOpensACardThatIsDeletedFromTsmDeviceAndServer() throws Exception {
        AppDriver phone = linkWithTsm();
        addCard("6225880111122223");
        assertNotNull(started(BankCardDetailActivity.class, 40));
        String cardId = UnionSession.getInstance().getCardBalance();
        String mpan = UnionSession.getInstance().getSerialNumber();
        // the adding screens ran beside this phone's stack: what they still start is theirs (on a slow run the link resends
        // the device's write, the answer comes twice and the activation shows the detail a second time)
        DeviceLinkTest.pass(3);
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        // on the main tabs the user opens the card screen from the device's page: the card shows in the stack as active,
        // and a tap opens it
        Accounts.http("POST", "/account/orange/bing", com.telnero.ecard.framework.api.TokenServiceManager.getAccessToken(), // as binding the device filed it
                "orauuid=ORA-SN-0001&oraname=Ora-01&phoneuuid=PHONE-0001&qrcode=ORA-SN-0001&module=phone");
        phone.click("home_myself").click("myself_device").click("my_orange_bank_card_binding_layout");
        Activity union = phone.top();
        assertEquals(UnionAddCardActivity.class, union.getClass());
        TextView[] item = new TextView[1];
        Accounts.until(phone, 15, () -> (item[0] = findText(union.getWindow().getDecorView(), mpan)) != null
                && ((View) item[0].getParent().getParent()).findViewById(R.id.tv_card_status).getVisibility() != View.VISIBLE);
        assertNotNull("the card list does not show " + mpan, item[0]);
        assertEquals(View.INVISIBLE, ((View) item[0].getParent().getParent()).findViewById(R.id.tv_card_status).getVisibility()); // no "Not active"
        // the user looks at the card and goes back by the detail's title bar: to the one card list there is
        phone.click(mpan);
        assertEquals(BankCardDetailActivity.class, phone.top().getClass());
        phone.click("title_left_layout");
        assertSame(union, phone.top());
        phone.click(mpan);
        Activity detail = phone.top();
        assertEquals(BankCardDetailActivity.class, detail.getClass());
        // with Bluetooth off the delete is refused: the device must hear of it
        android.bluetooth.BluetoothAdapter adapter = app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        detail.findViewById(R.id.btn_detail_del_card).performClick();
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), detail.getString(R.string.my_orange_blue_close_prompt)));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        DeviceLinkTest.pass(1);
        assertEquals(Collections.singleton(cardId), ora.cards().keySet());
        shadowOf(adapter).setEnabled(true);
        detail.findViewById(R.id.btn_detail_del_card).performClick();
        assertEquals(detail.getString(R.string.my_ora_del_bank_card), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content1)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        // removed from the TSM, the device, the server and the phone, and the user is back on the one card screen
        Accounts.until(phone, 30, () -> phone.top() != detail);
        assertSame("the delete did not return to the card screen", union, phone.top());
        assertTrue(ora.cards().isEmpty());
        assertEquals(0, serverCard(cardId).length());
        assertTrue(new com.unionpay.tsmservice.model.FunctionCardModel(app).getAllFunctionCards().isEmpty());
        assertEquals(detail.getString(R.string.union_pay_card_deleted), AppDriver.toast()); // the result, not the button's words
        // one Back leaves the card list for the device's page
        phone.back();
        assertEquals(com.telnero.ecard.view.myself.activity.MyOrangeSettingActivity.class, phone.top().getClass());
    }

    @Test
    public void twoActivatedCardsBothShowActiveAfterARestart() throws Exception {
        linkWithTsm();
        String[] mpans = new String[2];
        for (int i = 0; i < 2; i++) {
            addCard("622588013579000" + i);
            assertNotNull(started(BankCardDetailActivity.class, 40));
            mpans[i] = UnionSession.getInstance().getSerialNumber();
        }
        // the app starts again: the card screen writes both cards to the device as it loads them, and again once
        // it has read their TSM details; then each shows as active
        int before = ora.received(15).size();
        UnionSession.reset();
        Activity union = cardScreen();
        DeviceLinkTest.until(30, () -> ora.received(15).size() >= before + 4);
        for (String mpan : mpans) {
            TextView[] item = new TextView[1];
            DeviceLinkTest.until(5, () -> (item[0] = findText(union.getWindow().getDecorView(), mpan)) != null
                    && ((View) item[0].getParent().getParent()).findViewById(R.id.tv_card_status).getVisibility() != View.VISIBLE);
            assertNotNull("the card list does not show " + mpan, item[0]);
            assertEquals(mpan, View.INVISIBLE, ((View) item[0].getParent().getParent()).findViewById(R.id.tv_card_status).getVisibility());
        }
    }

    @Test
    public void aCardNumberAlreadyOnTheDeviceIsNotAppliedForAgain() throws Exception {
        linkWithTsm();
        addCard("6225880177778888");
        assertNotNull(started(BankCardDetailActivity.class, 40));
        // back on the card screen, which lists the card, the user scans the same card again
        Activity union = cardScreen();
        DeviceLinkTest.until(15, () -> findText(union.getWindow().getDecorView(), UnionSession.getInstance().getSerialNumber()) != null);
        Activity add = scan(union, "6225880177778888");
        add.findViewById(R.id.btn_next_step).performClick();
        DeviceLinkTest.pass(1);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), add.getString(R.string.union_pay_apply_user_hint)));
        // no second apply, upload or device card
        assertEquals(1, Accounts.serverGet("/common/apistore/sync", "module=func-1&modifytime=0&rows=100").getJSONObject("body").getJSONArray("list").length());
        assertEquals(1, ora.cards().size());
    }

    @Test
    public void theUnionPayAppVersionThatIsInstalledAsksForNoUpgrade() throws Exception {
        linkWithTsm();
        // the device page checks the versions the server lists: this app's own and the UnionPay app's, as installed
        com.unionpay.tsmservice.model.UnionVersion listed = new com.unionpay.tsmservice.model.UnionVersion();
        listed.setKey("android");
        listed.setVersion(com.telnero.ecard.framework.util.AppUtil.getAppVersion2());
        listed.setUnionpayversion("1.0");
        UnionEnvHelper.isUnionPayInstalled(app);
        UnionEnvHelper.checkUpgrades(Collections.singletonList(listed));
        // no upgrade is asked for: the user scans a card
        scan(cardScreen(), "6225880122223333");
    }

    @Test
    public void aCardTheTsmNoLongerHoldsIsRemovedFromServerPhoneAndDevice() throws Exception {
        linkWithTsm();
        addCard("6225880199990000");
        assertNotNull(started(BankCardDetailActivity.class, 40));
        String cardId = UnionSession.getInstance().getCardBalance();
        // the card is deleted in the UnionPay app itself
        com.unionpay.tsmservice.request.UniteAppDeleteRequestParams delete = new com.unionpay.tsmservice.request.UniteAppDeleteRequestParams();
        delete.setAppId(UnionSession.getInstance().getCardId());
        TsmServiceManager.getInstance(app).deleteUniteApp(delete, failOnError(), null);
        // the app starts again and the user opens the card screen: the card is dropped everywhere
        UnionSession.reset();
        cardScreen();
        com.unionpay.tsmservice.model.FunctionCardModel cards = new com.unionpay.tsmservice.model.FunctionCardModel(app);
        DeviceLinkTest.until(20, () -> ora.cards().isEmpty() && cards.getAllFunctionCards().isEmpty());
        assertTrue(ora.cards().isEmpty());
        assertTrue(cards.getAllFunctionCards().isEmpty());
        assertEquals(0, serverCard(cardId).length());
    }

    @Test
    public void aTsmCardWithoutAVirtualCardIdIsPassedOverAndTheListLoads() throws Exception {
        linkWithTsm();
        addCard("6225880135790000");
        assertNotNull(started(BankCardDetailActivity.class, 40));
        String mpan = UnionSession.getInstance().getSerialNumber();
        // the UnionPay app also holds a card this phone never added, without its virtual card id
        com.unionpay.tsmservice.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams apply = new com.unionpay.tsmservice.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams();
        apply.setCardNo("6225880135791111");
        TsmServiceManager.getInstance(app).openUniteCardApplyActivityWithRiskInfo(apply, null, failOnError());
        java.util.List<?> held = new java.util.ArrayList<>(((java.util.Map<?, ?>) ReflectionHelpers.getField(TsmServiceManager.getInstance(app), "cards")).values());
        ReflectionHelpers.setField(held.get(held.size() - 1), "mpanId", "");
        // the app starts again: the card screen passes over the card it can't delete and lists this phone's card
        UnionSession.reset();
        Activity union = cardScreen();
        DeviceLinkTest.until(20, () -> findText(union.getWindow().getDecorView(), mpan) != null);
        assertNotNull("the card list does not show " + mpan, findText(union.getWindow().getDecorView(), mpan));
    }

    /** A TSM callback that ignores the result and fails the test on an error. */
    private static com.unionpay.tsmservice.TsmCallback.Stub failOnError() {
        return new com.unionpay.tsmservice.TsmCallback.Stub() {
            @Override
            public void onResult(android.os.Bundle result) {
            }

            @Override
            public void onError(String code, String desc) {
                throw new AssertionError(desc);
            }
        };
    }

    @Test
    public void aListedCardWithoutIdOrStatusOpensItsDetail() {
        services(Robolectric.buildService(BluetoothBGService.class).create().get());
        UnionAddCardActivity union = open(UnionAddCardActivity.class, new Intent(app, UnionAddCardActivity.class));
        // the list holds a card whose record has neither its server id nor its status; the user taps it
        com.unionpay.imageview.UnionCard card = new com.unionpay.imageview.UnionCard("");
        card.setCardNo("6210000000000018");
        ReflectionHelpers.<java.util.List<com.unionpay.imageview.UnionCard>>getField(union, "unionCards").add(card);
        union.onCardClick(0);
        Activity detail = open(BankCardDetailActivity.class, started(BankCardDetailActivity.class, 5));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.card_invalid).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // names are measured and wrapped as on a phone
    public void theSupportedBanksComeFromTheServer() {
        StubServer.addBank("Test Bank", "95500", "", "1", "0");
        StubServer.addBank("Agricultural Development Bank of China", "95599", "", "1", "1");
        services(Robolectric.buildService(BluetoothBGService.class).create().get());
        Activity union = open(UnionAddCardActivity.class, new Intent(app, UnionAddCardActivity.class));
        union.findViewById(R.id.tv_bank_support).performClick();
        Activity banks = open(BankGridViewActivity.class, started(BankGridViewActivity.class, 5));
        assertNotNull(findText(banks.getWindow().getDecorView(), banks.getString(R.string.union_bank_support_title)));
        GridView grid = banks.findViewById(R.id.gridview);
        DeviceLinkTest.until(10, () -> grid.getChildCount() == 2);
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getChildAt(0);
        assertEquals("Test Bank", ((TextView) cell.findViewById(R.id.union_bank_name)).getText().toString());
        assertEquals(banks.getString(R.string.union_bank_debit), ((TextView) cell.findViewById(R.id.union_bank_types)).getText().toString());
        // a name that wraps keeps its type line within the grid, which is as tall as its first cell's row
        View wrapped = grid.getChildAt(1);
        assertTrue(((TextView) wrapped.findViewById(R.id.union_bank_name)).getLineCount() > 1);
        assertTrue(wrapped.getBottom() <= grid.getHeight());
    }

    @Test
    public void withoutTheTsmServiceTheCardScreenTurnsToTheSecurityNoticeAndItsHelp() {
        // the UnionPay TSM app is not on the phone: its service can't be bound, so the TSM init is refused
        services(Robolectric.buildService(BluetoothBGService.class).create().get());
        Activity union = open(UnionAddCardActivity.class, new Intent(app, UnionAddCardActivity.class));
        Intent notice = started(UnionSenurityForibidenActivity.class, 5);
        assertNotNull("no security notice", notice);
        assertTrue(union.isFinishing());
        Activity forbidden = open(UnionSenurityForibidenActivity.class, notice);
        forbidden.findViewById(R.id.tv_get_help).performClick();
        Activity help = open(WebViewLoadHtml.class, started(WebViewLoadHtml.class, 5));
        String url = shadowOf((android.webkit.WebView) help.findViewById(R.id.wv_webview)).getLastLoadedUrl();
        assertEquals(ApiClient.UNION_HELP_URL, url);
        assertTrue(url.startsWith(System.getProperty("ecard.server")));
    }

    @Test
    public void aRefusedUploadEndsInAnErrorNotAnEndlessProgress() throws Exception {
        linkWithTsm();
        Activity add = scan(cardScreen(), "6225880124682468");
        // the server has ended this phone's session: it refuses the upload of the new card
        Accounts.http("DELETE", "/oauth", com.telnero.ecard.framework.api.TokenServiceManager.getAccessToken(), null);
        add.findViewById(R.id.btn_next_step).performClick();
        String error = add.getString(R.string.union_pay_sys_err);
        DeviceLinkTest.until(30, () -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), error) != null);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), error));
    }

    @Test
    public void aDeleteTheServerRefusesIsReportedAsFailed() throws Exception {
        linkWithTsm();
        addCard("6225880124683579");
        Activity detail = open(BankCardDetailActivity.class, started(BankCardDetailActivity.class, 40));
        // the server has ended this phone's session: it refuses to delete the card
        Accounts.http("DELETE", "/oauth", com.telnero.ecard.framework.api.TokenServiceManager.getAccessToken(), null);
        deleteFails(detail);
        assertEquals(1, new com.unionpay.tsmservice.model.FunctionCardModel(app).getAllFunctionCards().size());
    }

    @Test
    public void theCardScreenClosedBeforeItsBluetoothServiceIsBoundClosesCleanly() {
        services(Robolectric.buildService(BluetoothBGService.class).create().get());
        // the phone's Bluetooth service never comes up, and the user leaves the card screen
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, BluetoothBGService.class));
        Robolectric.buildActivity(UnionAddCardActivity.class, new Intent(app, UnionAddCardActivity.class)).setup().pause().stop().destroy();
    }

    @Test
    public void aDownloadedCardThatTheUnionPayAppDeletedAndTheDeviceNeverHeldEndsInAnError() throws Exception {
        linkWithTsm();
        addCard("6225880146801357", false); // downloaded, not activated: not written to the device
        DeviceLinkTest.until(10, () -> "wrong activation code".equals(AppDriver.toast()));
        assertTrue(ora.cards().isEmpty());
        // the card is deleted in the UnionPay app itself; the app starts again and the user opens the card screen
        com.unionpay.tsmservice.request.UniteAppDeleteRequestParams delete = new com.unionpay.tsmservice.request.UniteAppDeleteRequestParams();
        delete.setAppId(UnionSession.getInstance().getCardId());
        TsmServiceManager.getInstance(app).deleteUniteApp(delete, failOnError(), null);
        UnionSession.reset();
        Activity union = cardScreen();
        // the device has no such card to delete: the user is told, and the screen is not left waiting
        String failed = union.getString(R.string.union_pay_applay_del_fail);
        DeviceLinkTest.until(20, () -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed) != null);
        assertNotNull("no failure shown", findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed));
        assertFalse(ReflectionHelpers.<android.app.Dialog>getField(union, "loadingDialog").isShowing());
    }

    @Test
    public void aCardThatNeverReachedTheServerIsDroppedAndTheListLoads() throws Exception {
        linkWithTsm();
        // the phone holds a bank card for the device that was never sent to the server (no server id); the TSM holds none
        com.telnero.ecard.model.bean.FunctionCardBean card = new com.telnero.ecard.model.bean.FunctionCardBean();
        card.setModule(1);
        card.setValidswipecard(1);
        card.setDeviceid("ORA-SN-0001");
        com.unionpay.tsmservice.model.FunctionCardModel cards = new com.unionpay.tsmservice.model.FunctionCardModel(app);
        cards.addFunctionCardLocally(card);
        DeviceLinkTest.until(5, () -> cards.getAllFunctionCards().size() == 1);
        Activity union = cardScreen();
        android.app.Dialog loading = ReflectionHelpers.getField(union, "loadingDialog");
        DeviceLinkTest.until(20, () -> cards.getAllFunctionCards().isEmpty() && !loading.isShowing());
        assertTrue("the card is still on the phone", cards.getAllFunctionCards().isEmpty());
        assertFalse("the screen is still loading", loading.isShowing());
    }

    /** The detail of a card that the device holds under the given id, opened with the device linked. */
    private Activity detailOfDeviceCard(String tsmId, String deviceId) {
        com.telnero.ecard.view.myself.util.SpUtils.setConnectDeviceState(app, 2);
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).setEnabled(true);
        com.unionpay.imageview.UnionCard card = new com.unionpay.imageview.UnionCard("");
        card.setCardNo("6210000000000018");
        card.setImageUrl(tsmId);
        card.setBankName(deviceId);
        return open(BankCardDetailActivity.class, new Intent(app, BankCardDetailActivity.class).putExtra("curcard", card));
    }

    /** The user deletes the card on its detail and confirms; the failure is shown within 30 seconds. */
    private static void deleteFails(Activity detail) {
        detail.findViewById(R.id.btn_detail_del_card).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        String failed = detail.getString(R.string.union_pay_applay_del_fail);
        DeviceLinkTest.until(30, () -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed) != null);
        assertNotNull("no failure shown", findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failed));
    }

    @Test
    public void aDeleteWithoutALinkToTheDeviceIsReportedAsFailed() {
        // the phone's Bluetooth service can't be bound: the card commands have no link to the device
        services(Robolectric.buildService(BluetoothBGService.class).create().get());
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, BluetoothBGService.class));
        com.unionpay.blepayservice.BlePayManager.getInstance().setService(null);
        deleteFails(detailOfDeviceCard("", "42"));
    }

    @Test
    public void aDeleteTheTsmServiceRefusesIsReportedAsFailed() {
        // the UnionPay TSM app's service is not bound: it refuses the delete
        services(Robolectric.buildService(BluetoothBGService.class).create().get());
        deleteFails(detailOfDeviceCard("mpan-0042", "42"));
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
