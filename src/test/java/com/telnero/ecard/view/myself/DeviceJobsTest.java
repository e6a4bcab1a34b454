package com.telnero.ecard.view.myself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.lorvitro.phone.bt.DeviceLinkTest;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.myself.activity.MyOrangeActivity;
import com.telnero.ecard.view.myself.activity.MyOrangeGetPermissionsActivity;
import com.telnero.ecard.view.myself.activity.MyOrangeLinkPromptActivity;
import com.telnero.ecard.view.myself.activity.MyOrangeScanMatchingActivity;
import com.telnero.ecard.view.myself.activity.MyOrangeSettingActivity;
import com.telnero.ecard.view.myself.util.SpUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import device.OraDevice;

/**
 * The device pages: Myself > My device with no device opens MyOrangeActivity; "link" leads to the pairing prompt, whose
 * scanner (the scan part's job) reads the code on the device and opens the matching screen; the matching screen connects
 * the device stand-in through BluetoothBGService and goes on to the permissions page; with them given, the device is
 * logged in, the server keeps the binding and the device's settings page opens; unbinding there releases it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobsTest {
    private static final String MOBILE = "13800138041";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Before
    public void resetLink() {
        DeviceLinkTest.resetLink(); // a new phone for each case
    }

    /** The BluetoothBGService that the app started on this phone, bound for screens that bind it. */
    private static BluetoothBGService bindService(AppDriver phone, Application app) {
        List<Service> services = ReflectionHelpers.getField(phone, "services");
        BluetoothBGService bg = null;
        for (Service s : services) if (s instanceof BluetoothBGService) bg = (BluetoothBGService) s;
        if (bg == null) {
            app.startService(new Intent(app, BluetoothBGService.class));
            phone.waitSeconds(0.5);
            return bindService(phone, app);
        }
        Intent bind = new Intent(app, BluetoothBGService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), bg.onBind(bind));
        return bg;
    }

    @Test
    public void pairingFromTheDeviceCodeConnectsTheDeviceAndUnbindingReleasesIt() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE).click("home_myself").click("myself_device");
        assertEquals(MyOrangeActivity.class, phone.top().getClass());
        Application app = RuntimeEnvironment.getApplication();
        OraDevice ora = DeviceLinkTest.bootWithDevice(app, "Ora-01", "A0:B1:C2:D3:E4:F5");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.waitSeconds(1);
        bindService(phone, app);

        phone.click("my_orange_start_link");
        assertEquals(MyOrangeLinkPromptActivity.class, phone.top().getClass());
        // the scanner read the device's code: it keeps the serial and opens the matching screen with the device's address
        SpUtils.setConnectDeviceSnId(app, "ORA0001");
        phone.top().startActivity(new Intent(phone.top(), MyOrangeScanMatchingActivity.class)
                .putExtra("address", ora.mac).putExtra("match_type", 1));
        Accounts.until(phone, 20, () -> phone.top() instanceof MyOrangeGetPermissionsActivity);
        assertEquals(MyOrangeGetPermissionsActivity.class, phone.top().getClass());
        assertEquals(2, SpUtils.getConnectDeviceState(app));

        // the user gives the device its permissions: the app logs the device in and keeps the binding on the server
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALENDAR, Manifest.permission.RECEIVE_SMS);
        phone.click("my_orange_give_permissions");
        Accounts.until(phone, 20, () -> phone.top() instanceof MyOrangeSettingActivity);
        assertEquals(MyOrangeSettingActivity.class, phone.top().getClass());
        assertEquals("Connected", ((TextView) phone.find("my_orange_state")).getText().toString());
        assertEquals("Ora-01", ((TextView) phone.find("my_orange_name")).getText().toString());
        assertTrue(ora.isBound());
        Accounts.until(phone, 10, () -> binding() != null);
        JSONObject binding = binding();
        assertEquals("ORA0001", binding.getString("orauuid"));
        assertEquals("Ora-01", binding.getString("oraname"));

        // reported lost: the row that unlocks the device shows its word
        phone.click("my_orange_lose_layout").click("btn_positive");
        Accounts.until(phone, 10, () -> phone.find("my_orange_scanning_layout") != null);
        TextView unlock = (TextView) phone.find("Unlock the device");
        assertTrue(unlock.getWidth() > phone.find("my_orange_scanning_layout").getWidth() / 2);

        // unbinding: the server drops the binding, the device is told, and the start page shows again
        phone.click("my_orange_unbundling").click("btn_positive");
        Accounts.until(phone, 10, () -> phone.top() instanceof MyOrangeActivity);
        assertEquals(MyOrangeActivity.class, phone.top().getClass());
        assertEquals(0, Accounts.serverGet("/account/orange/bing", null).getJSONObject("body").getInt("numfound"));
        Accounts.until(phone, 10, () -> !ora.isBound());
        assertFalse(ora.isBound());
    }

    /** The user gives the permissions on the permissions page: a text already in the inbox goes to the device. */
    @Test
    public void smsAccessGivenOnThePermissionsPageSendsTheInboxToTheDevice() throws Exception {
        AppDriver phone = Accounts.register(Accounts.newMobile()).click("home_myself").click("myself_device");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(DeviceLinkTest.PhoneData.class).create("sms");
        List<Object[]> inbox = ReflectionHelpers.getStaticField(DeviceLinkTest.PhoneData.class, "texts");
        inbox.add(new Object[]{1, "10086", "first text", System.currentTimeMillis(), 1});
        OraDevice ora = DeviceLinkTest.bootWithDevice(app, "Ora-01", "A0:B1:C2:D3:E4:F5");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.waitSeconds(1);
        bindService(phone, app);
        phone.click("my_orange_start_link");
        SpUtils.setConnectDeviceSnId(app, "ORA0001");
        phone.top().startActivity(new Intent(phone.top(), MyOrangeScanMatchingActivity.class)
                .putExtra("address", ora.mac).putExtra("match_type", 1));
        Accounts.until(phone, 20, () -> phone.top() instanceof MyOrangeGetPermissionsActivity);
        phone.click("my_orange_give_permissions"); // the system asks, the user allows
        Accounts.until(phone, 20, () -> !ora.received(11).isEmpty());
        assertFalse("the inbox's text never reached the device", ora.received(11).isEmpty());
        assertEquals("first text", new JSONObject(ora.await(11, 0)).getString("body"));
    }

    /** Bluetooth is off and the user taps the prompt's button to set it: the app asks for the Bluetooth permission it checks. */
    @Test
    public void settingBluetoothFromTheSettingsPageAsksForThePermission() {
        AppDriver phone = Accounts.register(Accounts.newMobile());
        bindService(phone, RuntimeEnvironment.getApplication());
        phone.top().startActivity(new Intent(phone.top(), MyOrangeSettingActivity.class).putExtra("start_my_orange_setting_mode", 1));
        phone.waitSeconds(1).click("btn_positive");
        assertEquals(List.of(Manifest.permission.BLUETOOTH_ADMIN), List.of(shadowOf(phone.top()).getLastRequestedPermission().requestedPermissions));
    }

    /** The user turned down storage access for adding bank cards: the page's dialog to open the settings has its buttons. */
    @Test
    public void storageRefusedForBankCardsLeavesAWayOut() {
        AppDriver phone = Accounts.register(Accounts.newMobile());
        bindService(phone, RuntimeEnvironment.getApplication());
        phone.top().startActivity(new Intent(phone.top(), MyOrangeSettingActivity.class));
        phone.waitSeconds(1).top().onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow / Cancel", settings.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / " + settings.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    /** The device binding the server holds for this account, or null. */
    private static JSONObject binding() {
        try {
            JSONArray list = Accounts.serverGet("/account/orange/bing", null).getJSONObject("body").optJSONArray("list");
            return list == null ? null : list.getJSONObject(0);
        } catch (Exception e) {
            return null;
        }
    }
}
