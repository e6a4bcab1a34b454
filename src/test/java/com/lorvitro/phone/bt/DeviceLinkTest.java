package com.lorvitro.phone.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.lorvitro.phone.bt.client.ClientServiceManager;
import com.lorvitro.phone.bt.core.callback.SppManager;
import com.lorvitro.phone.bt.ble.BtManagerProxy;
import com.lorvitro.phone.bt.core.service.SppService;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.unionpay.blepayservice.BlePayManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;

import device.OraDevice;
import server.StubServer;

/**
 * The device link from the phone's boot: BootReceiver starts SppService by its action, BluetoothBGService
 * (through ClientServiceManager and BtManagerProxy) scans for the advertised device, connects over RFCOMM and
 * talks to the device stand-in over the app's framed link. Robolectric's Bluetooth shadows are the phone's side.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    static final String MOBILE = "13900139011";
    private final Application app = RuntimeEnvironment.getApplication();
    private OraDevice ora;
    private BluetoothBGService bg;

    @BeforeClass
    public static void server() throws Exception {
        System.setProperty("ecard.server", "http://127.0.0.1:" + StubServer.start(0, null).port());
    }

    @Before
    public void resetSingletons() {
        if (Boolean.getBoolean("unionpay.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        resetLink();
    }

    static void resetLink() {
        // the app's process singletons live on between test methods in one class loader; a new phone starts clean
        ReflectionHelpers.setStaticField(SppManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ClientServiceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BtManagerProxy.class, "instance", null);
        ReflectionHelpers.setStaticField(BtManagerProxy.class, "apiCallbackMap", new java.util.HashMap<>());
        ReflectionHelpers.setStaticField(BtManagerProxy.class, "apiCallbackList", new java.util.ArrayList<>());
        BlePayManager.resetInstance();
    }

    /** Bluetooth on, the device in range and advertising, then the phone boots and SppService comes up. */
    public static OraDevice bootWithDevice(Application app, String name, String mac) throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        OraDevice ora = new OraDevice(name, mac);
        BluetoothDevice dev = adapter.getRemoteDevice(mac);
        ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket", null); // a new socket per phone
        shadowOf(dev).setName(name);
        BluetoothSocket socket = dev.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ReflectionHelpers.setField(socket, "mDevice", dev);
        ora.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(dev, ScanRecord.parseFromBytes(ora.advertisement()), -50, 0L));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        java.util.List<Intent> others = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && SppService.class.getName().equals(i.getComponent().getClassName())) started = i;
            else others.add(i);
        }
        assertNotNull("BootReceiver started no SppService", started);
        assertTrue(started.getBooleanExtra("bootCompleted", false));
        SppService spp = Robolectric.buildService(SppService.class, started).create().startCommand(0, 1).get();
        Intent bind = new Intent("android.intent.action.DEVICE_BT_SPP_SERVICE").setComponent(started.getComponent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, started.getComponent(), spp.onBind(bind));
        for (Intent i : others) app.startService(i);
        return ora;
    }

    public static void pass(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void linkTo(boolean register) throws Exception {
        Object[] link = link(app, register);
        ora = (OraDevice) link[0];
        bg = (BluetoothBGService) link[1];
    }

    /** The phone boots with the device in range, (the user registers,) and the app connects the device. */
    public static Object[] link(Application app, boolean register) throws Exception {
        if (register) {
            AppDriver phone = new AppDriver().launch();
            if (phone.find("new_user") != null) {
                phone.click("new_user").type("et_user_name_input", MOBILE).click("creGetVerifCode_input").waitSeconds(1);
                phone.type("crePhoneVerif_input", StubServer.lastSmsCode(MOBILE)).click("register_next").waitSeconds(1);
                phone.type("et_password", "secret1").click("register_button").waitSeconds(2);
                phone.type("register_name", "Tester").click("register_button").waitSeconds(3);
            }
            resetLink(); // the phone reboots with the account stored
        }
        OraDevice ora = bootWithDevice(app, "Ora-01", "A0:B1:C2:D3:E4:F5");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // as MyOrangeScanMatchingActivity does: bind BluetoothBGService and connect the scanned device
        BluetoothBGService bg = Robolectric.buildService(BluetoothBGService.class).create().get();
        pass(1);
        bg.connectDevice(ora.mac, true);
        pass(4);
        return new Object[]{ora, bg};
    }

    @Test
    public void bootScanConnectSendsTheLoginAndUnbinds() throws Exception {
        linkTo(true);
        assertEquals(2, SpUtils.getConnectDeviceState(app));
        assertEquals("Ora-01", SpUtils.getConnectDeviceInfo(app));
        JSONObject login = new JSONObject(ora.await(4, 3000));
        com.telnero.ecard.model.bean.ItemEntity account = com.telnero.ecard.model.login.LoginModel.getAccountInfo(app);
        assertEquals(account.getMUserName(), login.getString("clientId"));
        assertEquals(account.getToken(), login.getString("psw"));
        assertTrue(ora.isBound());
        // the device accepted the login; the app confirms with its own string
        assertEquals(BluetoothBGService.ReceiveLoginSuccessState, ora.await(10, 3000));

        bg.onStartCommand(new Intent().putExtra("key_event", "com.telnero.ecard.action.ACTION_UNBIND_ORANGE"), 0, 2);
        pass(3);
        assertEquals("unbind", ora.await(8, 3000));
        assertEquals(-1, SpUtils.getIfmissingState(app));
    }

    @Test
    public void theDeviceAsksForTheLocationAndEndsTheBinding() throws Exception {
        linkTo(false);
        // no stored login: the device refuses the empty credentials
        assertEquals("", new JSONObject(ora.await(4, 3000)).getString("clientId"));
        assertFalse(ora.isBound());
        android.location.LocationManager lm = app.getSystemService(android.location.LocationManager.class);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        ora.requestLocation();
        pass(1.5);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.54);
        fix.setLongitude(114.05);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        pass(1.5);
        JSONObject where = new JSONObject(ora.await(3, 3000));
        assertEquals(22.54, where.getDouble("la"), 1e-6);
        assertEquals(114.05, where.getDouble("lo"), 1e-6);

        ora.unbindFromDevice();
        pass(2);
        assertEquals(-1, SpUtils.getIfmissingState(app));
    }
}
