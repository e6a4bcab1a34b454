package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.telnero.ecard.model.config.VersionCheckService;
import com.telnero.ecard.model.update.constants.Constants;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** The version check (CoreService -> VersionCheckService -> /sysupdate); methods run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersionCheckTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @AfterClass
    public static void withdrawRelease() {
        StubServer.setRelease("0", "", "", Constants.NORMAL_UPDATE); // older than the app: no update offered
    }

    @Test
    public void a_withoutANewerReleaseTheCheckReportsNothingReady() {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        Object[] got = new Object[1];
        VersionCheckService.checkNewVersion((VersionCheckService.UpdateListener)
                (ready, force, message, left, apk, right, date, version, bForce) -> got[0] = ready, true);
        Accounts.until(phone, 20, () -> got[0] != null);
        assertEquals(false, got[0]);
    }

    @Test
    public void b_aCompelledReleaseOpensTheUpdateDialogAtStart() {
        StubServer.setRelease("99.0", System.getProperty("ecard.server") + "/files/ecard.apk", "Faster sync",
                Constants.COMPEL_UPDATE);
        AppDriver phone = new AppDriver().launch();
        Accounts.until(phone, 20, () -> phone.top().getClass().getName().endsWith(".DownloadDialogActivity")); // the check's answer
        assertEquals("com.telnero.ecard.view.settings.activity.DownloadDialogActivity", phone.top().getClass().getName());
        assertNotNull(phone.describe(), phone.find("Faster sync"));
        assertEquals("Update now", ((TextView) phone.find("dialog_button")).getText().toString()); // the answer's rightbutton
    }

    @Test
    public void c_aNormalReleaseOffersItsTwoButtons() {
        StubServer.setRelease("99.0", System.getProperty("ecard.server") + "/files/ecard.apk", "Faster sync",
                Constants.NORMAL_UPDATE);
        AppDriver phone = new AppDriver().launch();
        Accounts.until(phone, 20, () -> phone.find("btn_negative") != null); // the check's answer
        assertEquals(phone.describe(), "Later", ((TextView) phone.find("btn_negative")).getText().toString()); // leftbutton
        assertEquals("Update now", ((TextView) phone.find("btn_positive")).getText().toString()); // rightbutton
    }

    @Test
    public void d_aNormalReleaseIsOfferedAgainWhenStorageIsDenied() {
        StubServer.setRelease("99.0", System.getProperty("ecard.server") + "/files/ecard.apk", "Faster sync",
                Constants.NORMAL_UPDATE);
        AppDriver phone = new AppDriver().launch();
        Accounts.until(phone, 20, () -> phone.find("btn_positive") != null);
        phone.find("btn_positive").performClick(); // the download asks for storage, and the user denies it
        phone.top().onRequestPermissionsResult(Constants.NORMAL_UPDATE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNotNull(phone.describe(), phone.find("btn_positive"));
    }
}
