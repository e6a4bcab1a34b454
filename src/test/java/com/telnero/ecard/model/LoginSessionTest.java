package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.config.LogoutService;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Login and session through LoginModel, LoginDataReader and LogoutService after a real registration. */
@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static ItemEntity load(AppDriver phone, Context ctx, String token) {
        final ItemEntity[] got = new ItemEntity[1];
        new LoginModel().loadUserMessage(ctx, token, 0, "", a -> got[0] = a);
        Accounts.until(phone, 20, () -> got[0] != null);
        assertNotNull(got[0]);
        return got[0];
    }

    @Test
    public void loginIsSavedAndReadBackAndLoginElsewhereOpensTheDialog() throws Exception {
        String mobile = Accounts.newMobile();
        AppDriver phone = Accounts.registerToMain(mobile);
        Context ctx = RuntimeEnvironment.getApplication();
        ItemEntity saved = LoginDataReader.loadLoginData(ctx);
        assertFalse(saved.getAccessToken().isEmpty());
        assertFalse(saved.getClientId().isEmpty());
        assertEquals(saved.getClientId(), LoginModel.getAccountInfo(ctx).getMUserName());

        ItemEntity account = load(phone, ctx, saved.getAccessToken());
        assertEquals(0, account.getLoginStatus());
        assertEquals(mobile, account.getMobilePhone());
        assertEquals(saved.getClientId(), account.getClientId());

        // still the only session: no dialog
        new LoginModel().startLoginCheck(ctx, null, 0);
        phone.waitSeconds(1.5);
        assertEquals(Accounts.MAIN, phone.top().getClass().getName());

        Accounts.http("POST", "/oauth", null, "user=" + mobile + "&passwd=secret1"); // another phone logs in
        new LoginModel().startLoginCheck(ctx, null, 0);
        Accounts.until(phone, 20, () -> phone.top().getClass().getName().endsWith(".TelneroDialogActivity"));
        assertEquals("com.telnero.ecard.view.settings.activity.TelneroDialogActivity", phone.top().getClass().getName());
    }

    @Test
    public void aRefusedTokenReportsStatusOneAndLogoutEndsTheToken() {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(1, load(phone, ctx, "no-such-token").getLoginStatus());

        String token = LoginDataReader.loadLoginData(ctx).getAccessToken();
        final Boolean[] out = new Boolean[1];
        new LogoutService().logOut(ctx, token, ok -> out[0] = ok);
        Accounts.until(phone, 20, () -> out[0] != null);
        assertTrue(out[0]);
        assertEquals(1, load(phone, ctx, token).getLoginStatus());
    }
}
