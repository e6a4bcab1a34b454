package com.telnero.ecard.framework;

import android.content.Intent;

import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExploreScreensTest {
    @BeforeClass
    public static void server() throws Exception {
        FrameworkJobsTest.server();
    }

    @Test
    public void explore() {
        AppDriver phone = FrameworkJobsTest.signIn();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        String[] names = {"com.telnero.ecard.framework.map.view.AddressSearchActivity",
                "com.telnero.ecard.framework.oramapservice.OraLocationSharedActivity",
                "com.telnero.ecard.framework.oramapservice.OraMapNavActivity",
                "com.telnero.ecard.framework.map.view.BNavigatorActivity",
                "com.telnero.ecard.framework.map.view.GNavigatorActivity",
                "com.telnero.ecard.framework.mediapreview.PicPreViewActivity",
                "com.telnero.ecard.framework.selectPicture.AlbumActivity",
                "com.telnero.ecard.framework.view.mycamera.crophead.CropHeadActivity"};
        for (String n : names) {
            try {
                RuntimeEnvironment.getApplication().startActivity(new Intent().setClassName(RuntimeEnvironment.getApplication(), n)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                phone.waitSeconds(2);
                System.out.println("SCREEN " + n + "\n" + phone.describe());
                phone.back();
            } catch (Throwable e) {
                System.out.println("SCREEN " + n + " FAILED " + e);
                StackTraceElement[] st = e.getStackTrace();
                for (int i = 0; i < Math.min(8, st.length); i++) System.out.println("   at " + st[i]);
                if (e.getCause() != null) System.out.println("   cause " + e.getCause());
            }
        }
    }
}
