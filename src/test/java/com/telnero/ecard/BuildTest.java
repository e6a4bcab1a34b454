package com.telnero.ecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telnero.ecard.framework.util.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build: the app's resource package loads under Robolectric and a class of the first commit runs on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildTest {
    @Test
    public void resourcesAndCodeLoad() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.telnero.ecard", app.getPackageName());
        assertEquals("Ecard", app.getString(R.string.app_name));
        assertTrue(ScreenUtils.getScreenWidth(app) > 0);
    }
}
