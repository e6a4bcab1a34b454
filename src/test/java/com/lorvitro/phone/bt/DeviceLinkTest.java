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
import com.telnero.ecard.start.Accounts;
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

/**
 * The device link from the phone's boot: BootReceiver starts SppService by its action, BluetoothBGService
 * (through ClientServiceManager and BtManagerProxy) scans for the advertised device, connects over RFCOMM and
 * talks to the device stand-in over the app's framed link. Robolectric's Bluetooth shadows are the phone's side.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OraDevice ora;
    private BluetoothBGService bg;

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Before
    public void resetSingletons() {
        if (Boolean.getBoolean("unionpay.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        resetLink();
    }

    public static void resetLink() {
        // the app's process singletons live on between test methods in one class loader; a new phone starts clean
        ReflectionHelpers.setStaticField(SppManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ClientServiceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BtManagerProxy.class, "instance", null);
        ReflectionHelpers.setStaticField(BtManagerProxy.class, "apiCallbackMap", new java.util.HashMap<>());
        ReflectionHelpers.setStaticField(BtManagerProxy.class, "apiCallbackList", new java.util.ArrayList<>());
        // and the records of the texts and events sent, which the old phone kept
        ReflectionHelpers.setStaticField(com.lorvitro.phone.bt.client.CalendarController.class, "instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(DeviceLinkTest.class.getClassLoader(), "com.lorvitro.phone.bt.client.SmsController"), "instance", null);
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

    /** Lets the main looper and the app's threads run until done() holds or seconds pass. */
    public static void until(double seconds, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) pass(0.2);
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
            Accounts.register(Accounts.newMobile());
            resetLink(); // the phone reboots with the account stored
        }
        OraDevice ora = bootWithDevice(app, "Ora-01", "A0:B1:C2:D3:E4:F5");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // as MyOrangeScanMatchingActivity does: bind BluetoothBGService and connect the scanned device
        BluetoothBGService bg = Robolectric.buildService(BluetoothBGService.class).create().get();
        pass(1);
        bg.connectDevice(ora.mac, true);
        until(20, () -> !ora.received(4).isEmpty()); // the link is up: the app sends the stored login
        return new Object[]{ora, bg};
    }

    @Test
    public void bootScanConnectSendsTheLoginAndUnbinds() throws Exception {
        linkTo(true);
        until(10, () -> SpUtils.getConnectDeviceState(app) == 2);
        assertEquals(2, SpUtils.getConnectDeviceState(app));
        assertEquals("Ora-01", SpUtils.getConnectDeviceInfo(app));
        JSONObject login = new JSONObject(ora.await(4, 3000));
        com.telnero.ecard.model.bean.ItemEntity account = com.telnero.ecard.model.login.LoginModel.getAccountInfo(app);
        assertEquals(account.getMUserName(), login.getString("clientId"));
        assertEquals(account.getToken(), login.getString("psw"));
        assertTrue(ora.isBound());
        // the device accepted the login; the app confirms with its own string
        until(10, () -> !ora.received(10).isEmpty());
        assertEquals(BluetoothBGService.ReceiveLoginSuccessState, ora.await(10, 3000));

        bg.onStartCommand(new Intent().putExtra("key_event", "com.telnero.ecard.action.ACTION_UNBIND_ORANGE"), 0, 2);
        until(10, () -> !ora.received(8).isEmpty() && SpUtils.getIfmissingState(app) == -1);
        assertEquals("unbind", ora.await(8, 3000));
        assertEquals(-1, SpUtils.getIfmissingState(app));
    }

    @Test
    public void theDeviceAsksForTheLocationAndEndsTheBinding() throws Exception {
        // no one logged in on this phone (as logging out leaves the login rows)
        android.content.ContentValues out = new android.content.ContentValues();
        out.put("Login_status", 1);
        app.getContentResolver().update(com.telnero.ecard.model.account.LoginDataReader.LOGIN_URI, out, null, null);
        linkTo(false);
        // no stored login: the device refuses the empty credentials
        assertEquals("", new JSONObject(ora.await(4, 3000)).getString("clientId"));
        assertFalse(ora.isBound());
        android.location.LocationManager lm = app.getSystemService(android.location.LocationManager.class);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        ora.requestLocation();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.54);
        fix.setLongitude(114.05);
        // the phone gets a fix from time to time, until the app has asked for one and passed it on
        until(15, () -> {
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
            return !ora.received(3).isEmpty();
        });
        JSONObject where = new JSONObject(ora.await(3, 3000));
        assertEquals(22.54, where.getDouble("la"), 1e-6);
        assertEquals(114.05, where.getDouble("lo"), 1e-6);

        ora.unbindFromDevice();
        until(10, () -> SpUtils.getIfmissingState(app) == -1);
        assertEquals(-1, SpUtils.getIfmissingState(app));
    }

    @Test
    public void unlockingADeviceReportedLostSendsTheLoginAgain() throws Exception {
        linkTo(true);
        until(10, () -> SpUtils.getConnectDeviceState(app) == 2 && !ora.received(10).isEmpty());
        SpUtils.setIfmissingState(app, 1); // the user had reported the device lost
        bg.onStartCommand(new Intent().putExtra("key_event", "com.telnero.ecard.action.ACTION_UNLOCK_ORANGE"), 0, 3);
        until(10, () -> ora.received(4).stream().anyMatch(m -> m.contains("\"unlock\"")));
        JSONObject again = new JSONObject(ora.await(4, 0));
        assertEquals(BluetoothBGService.UnlockState, again.getString("type"));
        assertEquals(com.telnero.ecard.model.login.LoginModel.getAccountInfo(app).getMUserName(), again.getString("clientId"));
        assertEquals(0, SpUtils.getIfmissingState(app));
    }

    /** The phone with its SMS inbox and calendar, linked, and listening to both. */
    private void linkListening() throws Exception {
        Robolectric.buildContentProvider(PhoneData.class).create("sms");
        Robolectric.buildContentProvider(PhoneData.class).create("com.android.calendar");
        linkTo(true);
        until(10, () -> SpUtils.getConnectDeviceState(app) == 2);
        bg.startListen(); // as MyOrangeGetPermissionsActivity does once the user allowed calendar and SMS
    }

    @Test
    public void newTextMessagesAndCalendarEventsGoToTheDeviceEachOnce() throws Exception {
        linkListening();
        PhoneData.text(bg, "10086", "first text");
        until(10, () -> texts().size() == 1);
        assertEquals("first text", texts().values().iterator().next().getString("body"));
        // a second text: only the new one goes out, the first was recorded as sent
        PhoneData.text(bg, "10010", "second text");
        until(10, () -> texts().size() > 1);
        pass(1);
        assertEquals(2, texts().size());
        JSONObject second = new java.util.ArrayList<>(texts().values()).get(1);
        assertEquals("10010", second.getString("address"));
        assertEquals("second text", second.getString("body"));
        assertEquals(second.getString("smsID"), new JSONObject(ora.await(11, 0)).getString("smsID")); // the last sent

        long begin = System.currentTimeMillis() + 3600_000L;
        PhoneData.event(bg, 7, "Team meeting", begin, 15);
        until(10, () -> !ora.received(2).isEmpty());
        JSONObject event = new JSONObject(ora.received(2).get(0));
        assertEquals("Team meeting", event.getString("title"));
        assertEquals(String.valueOf(begin), event.getString("startTime"));
        assertEquals("900", event.getString("remindTime"));
        assertEquals("0", event.getString("type")); // a new event
    }

    @Test
    public void aTextAndAnEventThatArriveWhileThePhoneReadsItsStoresStillGoToTheDevice() throws Exception {
        linkListening();
        long begin = System.currentTimeMillis() + 3600_000L;
        PhoneData.arriving.put("sms", () -> PhoneData.text(bg, "10086", "late text"));
        PhoneData.arriving.put("com.android.calendar", () -> PhoneData.event(bg, 9, "Late meeting", begin, 15));
        // a text marked read and an event edited: both stores change with nothing new, and the phone reads them
        bg.getContentResolver().notifyChange(android.net.Uri.parse("content://sms/inbox"), null);
        bg.getContentResolver().notifyChange(android.provider.CalendarContract.Events.CONTENT_URI, null);
        until(15, () -> texts().size() == 1 && !ora.received(2).isEmpty());
        assertEquals(1, texts().size());
        assertEquals("late text", texts().values().iterator().next().getString("body"));
        assertEquals("Late meeting", new JSONObject(ora.received(2).get(0)).getString("title"));
    }

    @Test
    public void anEventOfTodayReachesTheDeviceWhenTheLocalDateIsNotTheUtcDate() throws Exception {
        java.util.TimeZone home = java.util.TimeZone.getDefault();
        // the phone is where the local date is not UTC's: a day behind far west of UTC, a day ahead far east of it
        boolean west = java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour() < 10;
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(west ? "Etc/GMT+12" : "Etc/GMT-14"));
        try {
            Robolectric.buildContentProvider(PhoneData.class).create("com.android.calendar");
            linkTo(true);
            until(10, () -> SpUtils.getConnectDeviceState(app) == 2);
            bg.startListen();
            long begin = System.currentTimeMillis() + (west ? 300_000L : 13 * 86400_000L); // later today, or on the last day of the two weeks the device gets
            PhoneData.event(bg, 8, "Site visit", begin, 15);
            until(10, () -> !ora.received(2).isEmpty());
            assertFalse(ora.received(2).isEmpty());
            assertEquals("Site visit", new JSONObject(ora.received(2).get(0)).getString("title"));
        } finally {
            java.util.TimeZone.setDefault(home);
        }
    }

    /** The texts the device holds, by their id (a frame the link sent again after a late ACK arrives twice). */
    private java.util.Map<String, JSONObject> texts() {
        java.util.Map<String, JSONObject> byId = new java.util.LinkedHashMap<>();
        for (String m : ora.received(11)) {
            try {
                JSONObject t = new JSONObject(m);
                byId.putIfAbsent(t.getString("smsID"), t);
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
        return byId;
    }

    /**
     * The phone's SMS inbox and calendar, which the system's providers hold on a phone. A change is told to the
     * observers of the given context's resolver (Robolectric keeps observers per resolver; a phone tells them all).
     */
    public static class PhoneData extends android.content.ContentProvider {
        private static final java.util.List<Object[]> texts = new java.util.ArrayList<>();
        private static final java.util.List<Object[]> events = new java.util.ArrayList<>();

        static void text(android.content.Context phone, String from, String body) {
            synchronized (texts) {
                texts.add(new Object[]{texts.size() + 1, from, body, System.currentTimeMillis(), 1});
            }
            phone.getContentResolver().notifyChange(android.net.Uri.parse("content://sms/inbox"), null);
        }

        static void event(android.content.Context phone, int id, String title, long begin, int remindMinutes) {
            synchronized (events) {
                events.add(new Object[]{id, begin, begin + 3600_000L, "Phone", title, 0, "", "", null, "UTC", null, remindMinutes});
            }
            phone.getContentResolver().notifyChange(android.provider.CalendarContract.Events.CONTENT_URI, null);
        }

        @Override
        public boolean onCreate() {
            texts.clear();
            events.clear();
            arriving.clear();
            return true;
        }

        /** Runs once, on the next read of its store (by authority), as a text or an event that lands just after the phone read it; the phone's read then goes on a while. */
        static final java.util.Map<String, Runnable> arriving = new java.util.concurrent.ConcurrentHashMap<>();

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.Cursor read = read(uri, args);
            Runnable late = arriving.remove(uri.getAuthority());
            if (late != null) {
                late.run();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return read;
        }

        private android.database.Cursor read(android.net.Uri uri, String[] args) {
            String path = uri.getPath() == null ? "" : uri.getPath();
            if ("sms".equals(uri.getAuthority())) {
                android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"_id", "address", "body", "date", "type"});
                synchronized (texts) {
                    for (Object[] t : texts) c.addRow(t);
                }
                return c;
            }
            if (path.startsWith("/instances")) {
                android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"event_id", "begin", "end",
                        "calendar_displayName", "title", "allDay", "description", "eventLocation", "rrule", "eventTimezone", "duration"});
                java.util.List<String> when = uri.getPathSegments(); // instances/when/<begin>/<end>: the instances in that window
                synchronized (events) {
                    for (Object[] e : events)
                        if ((long) e[1] < Long.parseLong(when.get(3)) && (long) e[2] > Long.parseLong(when.get(2))) c.addRow(java.util.Arrays.copyOf(e, 11));
                }
                return c;
            }
            if (path.startsWith("/reminders")) {
                android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"minutes"});
                synchronized (events) {
                    for (Object[] e : events) if (args != null && String.valueOf(e[0]).equals(args[0])) c.addRow(new Object[]{e[11]});
                }
                return c;
            }
            return new android.database.MatrixCursor(new String[]{"attendeeEmail", "attendeeName", "attendeeRelationship"});
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
