package com.unionpay.tsmservice.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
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

/** UnionPay cards on the device: the card screen over a linked device and the TSM stand-in. */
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

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('"').append(((TextView) v).getText()).append("\" ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void cardScreenOverTheLinkedDevice() throws Exception {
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
        DeviceLinkTest.pass(4);
        System.out.println("UnionAddCardActivity: " + texts(union.getWindow().getDecorView()));
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + (next == null ? null : next.getComponent()));
        System.out.println("device got 15: " + ora.received(15));
        union.findViewById(com.telnero.ecard.R.id.imgview_start).performClick();
        DeviceLinkTest.pass(2);
        next = shadowOf(app).getNextStartedActivity();
        System.out.println("after start: " + (next == null ? null : next.getComponent()) + " " + texts(union.getWindow().getDecorView()));
        assertEquals("io.card.payment.CardIOActivity", next.getComponent().getClassName());
        // card.io (the camera) hands back the card it read
        io.card.payment.CreditCard card = new io.card.payment.CreditCard("6225880123456789", 12, 2030, "123", null, null);
        shadowOf(union).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT, card));
        next = shadowOf(app).getNextStartedActivity();
        System.out.println("after scan: " + next);
        Activity add = Robolectric.buildActivity(AddCardNumberActivity.class, next).setup().get();
        DeviceLinkTest.pass(1);
        System.out.println("AddCardNumberActivity: " + texts(add.getWindow().getDecorView()));
        add.findViewById(com.telnero.ecard.R.id.btn_next_step).performClick();
        DeviceLinkTest.pass(6);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("after next: " + texts(add.getWindow().getDecorView()) + " dialog: " + (d == null ? null : texts(d.getWindow().getDecorView())));
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("started: " + i.getComponent());
        System.out.println("device got 15: " + ora.received(15) + " cards " + ora.cards());
    }
}
