package com.unionpay.tsmservice.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.lorvitro.phone.bt.DeviceLinkTest;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.unionpay.blepayservice.TSMBLETransCMDService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.OraDevice;
import server.StubServer;

/**
 * UnionPay cards on the device: with the device linked and the UnionPay TSM app installed, the user opens the card
 * screen, scans a card (card.io hands back its number), and the app checks the number, applies, uploads the card,
 * downloads it and activates it with the SMS code, through the TSM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnionCardsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        System.setProperty("ecard.server", "http://127.0.0.1:" + StubServer.start(0, null).port());
    }

    @Before
    public void fresh() {
        new DeviceLinkTest().resetSingletons();
    }

    @Test
    public void addACardByScanCheckApplyDownloadAndSmsActivation() throws Exception {
        PackageInfo tsm = new PackageInfo();
        tsm.packageName = "com.unionpay.tsmbleuniteservice";
        tsm.versionName = "1.0";
        shadowOf(app.getPackageManager()).installPackage(tsm); // the UnionPay TSM app is on the phone
        Object[] link = DeviceLinkTest.link(app, true);
        OraDevice ora = (OraDevice) link[0];
        BluetoothBGService bg = (BluetoothBGService) link[1];
        Intent bgIntent = new Intent(app, BluetoothBGService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bgIntent, bgIntent.getComponent(), bg.onBind(bgIntent));
        Intent cmdIntent = new Intent(app, TSMBLETransCMDService.class);
        TSMBLETransCMDService cmd = Robolectric.buildService(TSMBLETransCMDService.class, cmdIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cmdIntent, cmdIntent.getComponent(), cmd.onBind(cmdIntent));

        Activity union = Robolectric.buildActivity(UnionAddCardActivity.class).setup().get();
        DeviceLinkTest.pass(3);
        union.findViewById(com.telnero.ecard.R.id.imgview_start).performClick();
        DeviceLinkTest.pass(1);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("io.card.payment.CardIOActivity", next.getComponent().getClassName());
        // card.io (the camera) hands back the card it read
        io.card.payment.CreditCard card = new io.card.payment.CreditCard("6225880123456789", 12, 2030, "123", null, null);
        shadowOf(union).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT, card));
        Activity add = Robolectric.buildActivity(AddCardNumberActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("6225 8801 2345 6789", ((TextView) add.findViewById(com.telnero.ecard.R.id.et_input_card_number)).getText().toString());
        // number check, apply, upload, download
        add.findViewById(com.telnero.ecard.R.id.btn_next_step).performClick();
        DeviceLinkTest.pass(6);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(VerifyActiveActivity.class.getName(), next.getComponent().getClassName());
        // SMS activation: the code the TSM sends to the card holder's phone
        Activity verify = Robolectric.buildActivity(VerifyActiveActivity.class, next).setup().get();
        verify.findViewById(com.telnero.ecard.R.id.btn_get_code).performClick();
        DeviceLinkTest.pass(1);
        String sms = null;
        for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogsForTag("TsmServiceManager")) {
            if (l.msg.startsWith("SMS activation code")) sms = l.msg.substring(l.msg.length() - 6);
        }
        ((android.widget.EditText) verify.findViewById(com.telnero.ecard.R.id.edit_verified_code)).setText(sms);
        verify.findViewById(com.telnero.ecard.R.id.btn_active).performClick();
        DeviceLinkTest.pass(4);
        // the TSM took the code: the card is activated ("03") and its status goes to the server
        assertEquals("03", UnionSession.getInstance().getSmsCode());
    }
}
