package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.model.profile.MyselfModel;
import com.telnero.ecard.model.profile.api.ResponseCallback;
import com.telnero.ecard.model.scanner.ScannerModel;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.myself.util.SpUtils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Device binding through MyselfModel as BluetoothBGService and MyOrangeSettingActivity call it, and scanner
 * binding through ScannerModel as FujitsuScannerCardScanActivity calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingScannerTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static ResponseCallback into(final Object[] box) {
        return new ResponseCallback() {
            public void onResponse(int statusCode, JSONObject response) {
                box[0] = response;
            }

            public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                box[0] = "error";
            }
        };
    }

    private static ScannerModel.ScannerCallback scan(final Object[] box) {
        return new ScannerModel.ScannerCallback() {
            public void onSuccess(Object o1, Object o2) {
                box[0] = o1;
            }

            public void onError(Object o) {
                box[0] = "error " + o;
            }
        };
    }

    @Test
    public void aDeviceIsBoundReadBackAndUnbound() {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        Context ctx = RuntimeEnvironment.getApplication();
        MyselfModel model = new MyselfModel(ctx);
        Object[] box = new Object[1];
        model.requestCreateBinding("ora-1", "", "phone-1", into(box));
        Accounts.until(phone, 5, () -> box[0] != null);
        assertEquals(0, ((JSONObject) box[0]).optInt("status", -1));

        box[0] = null;
        model.getBindingInfo(into(box));
        Accounts.until(phone, 5, () -> box[0] != null);
        assertEquals("ora-1", SpUtils.getConnectDeviceSnId(ctx));
        assertEquals("ora-1", SpUtils.getConnectDeviceInfo(ctx)); // an empty name falls back to the uuid

        box[0] = null;
        model.requestRemoveBinding(into(box));
        Accounts.until(phone, 5, () -> box[0] != null);
        box[0] = null;
        model.getBindingInfo(into(box));
        Accounts.until(phone, 5, () -> box[0] != null);
        assertEquals(0, ((JSONObject) box[0]).optInt("numfound", -1));
    }

    @Test
    public void aScannerIsFoundByItsQrCodeAndBoundUnlessAnotherAccountHoldsIt() throws Exception {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        ScannerModel scanner = new ScannerModel(RuntimeEnvironment.getApplication());
        Object[] box = new Object[1];
        scanner.getScannerByQRCode("SCANNER-QR-9", scan(box));
        Accounts.until(phone, 5, () -> box[0] != null);
        String id = (String) box[0];

        box[0] = null;
        scanner.addScanner(id, scan(box));
        Accounts.until(phone, 5, () -> box[0] != null);
        box[0] = null;
        scanner.getScannerStatus(id, scan(box));
        Accounts.until(phone, 5, () -> box[0] != null);
        assertEquals(1, box[0]);

        // a scanner another account holds is refused with the server's code
        String other = Accounts.otherUser(Accounts.newMobile());
        String taken = Accounts.http("GET", "/contact/scanner/getsidbyqrcode?qrcode=SCANNER-QR-10", other, null)
                .getJSONObject("body").getString("scanerid");
        Accounts.http("POST", "/contact/scanner/addscanner", other, "scannerid=" + taken);
        box[0] = null;
        scanner.addScanner(taken, scan(box));
        Accounts.until(phone, 5, () -> box[0] != null);
        assertEquals("error 999005", box[0]);
    }
}
