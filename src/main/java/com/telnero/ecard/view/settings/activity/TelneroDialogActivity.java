/*
 * Shows one account prompt chosen from boolean extras in the launching intent, checked in this
 * order: membership due, device binding, login from another device, token failure, background
 * seal, and otherwise a logout dialog from SettingUtils. The three logout cases first log the user
 * out locally through logoutLocally, then share showRemoteLoginDialog. Its only exit broadcasts
 * LOGOUT_ACTION with the client id, opens the login screen and finishes. The membership and
 * binding dialogs lead to the wallet or binding screen, or just close, and clientId survives
 * recreation through the saved instance state.
 */
package com.telnero.ecard.view.settings.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.config.LogoutService;
import com.telnero.ecard.model.device.type.Constants;
import com.telnero.ecard.model.profile.MyselfModel;
import com.telnero.ecard.view.myself.activity.MyOrangeActivity;
import com.telnero.ecard.view.settings.utils.SettingUtils;
import com.telnero.ecard.view.wallets.activity.WalletActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 登录状态、会员到期及绑定提示对话框
 */
public class TelneroDialogActivity extends Activity {

    /**
     * Broadcast action sent when the user leaves the forced-logout dialog; receivers get the
     * client id in the ClientID extra.
     */
    protected static String LOGOUT_ACTION = "com.telnero.account.logout";
    protected static String RESET_LOGIN_ACTION = "com.telnero.account.reset.login";
    protected static String LOGIN_ACTION = "com.telnero.account.login";

    private OraDialog.Builder dialog;
    private ActivityStack eventRegistry;
    /**
     * Set by logoutLocally or restored from saved state; stays empty when neither supplies an id,
     * and the logout broadcast then carries the empty string.
     */
    private String clientId = "";
    /**
     * Device label put into the remote-login message; onCreate replaces this default from the
     * intent or from uType.
     */
    private String deviceTypeInfo = "Android";
    /**
     * When set, cancelling the membership dialog opens the home screen before closing.
     */
    private boolean membershipExpired = false;
    /**
     * Background seal mode: logoutLocally also logs out on the server, and the remote-login dialog
     * drops its title.
     */
    private boolean backgroundSeal = false;

    /**
     * With a non-empty client id, sets Login_status to 1 on that account's login row and tells
     * CoreService the logout succeeded; without one both steps are skipped. The server logout runs
     * only in background seal mode, and its result is only logged. Its access token is read before
     * clearToken runs, and the card cache is reset in every case.
     */
    private void logoutLocally() {
        clientId = LoginDataReader.loadLoginData(this).getClientId();
        Logger.error("TelneroDialogActivity", "logOutUpdata  clientID = " + clientId);

        if (!TextUtils.isEmpty(clientId)) {
            ContentResolver contentResolver = getContentResolver();
            Uri uri = LoginDataReader.LOGIN_URI;
            ContentValues values = new ContentValues();
            values.put("Login_status", Integer.valueOf(1));
            contentResolver.update(uri, values, "ClientID=?", new String[]{clientId});

            Intent intent = new Intent(this, CoreService.class);
            intent.putExtra("key_event", "com.telnero.ecard.action.ACTION_LOGIN_OUT_SUCCESS");
            intent.putExtra("clientID_event", clientId);
            startService(intent);
        }

        if (backgroundSeal) {
            LogoutService service = new LogoutService();
            service.logOut(this, TokenServiceManager.getAccessToken(), new LogoutService.LogoutListener() {
                @Override
                public void onLogOutResult(boolean isLogOut) {
                    Logger.debug("TelneroDialogActivity", "isLogOut =" + isLogOut);
                }
            });
        }

        TokenServiceManager.clearToken();
        ContactCardsCache.getInstance().reset();

    }

    /**
     * Checks the binding and has BluetoothBGService drop the device binding before the dialog is
     * shown. The dialog has only a positive button and cannot be closed by touching outside it.
     */
    private void showRemoteLoginDialog(final Context context, String messageText) {
        new MyselfModel(this).verifyBinding();

        Intent intent = new Intent(this, BluetoothBGService.class);
        intent.putExtra("key_event", "com.telnero.ecard.action.ACTION_UNBIND_ORANGE");
        startService(intent);

        dialog = new OraDialog.Builder(this, R.style.OraDialogDefault);
        if (!backgroundSeal) {
            dialog.setTitle(context.getResources().getString(R.string.remote_login_tip));
        }

        dialog.setMessage(messageText);
        dialog.setMessageLines(3);

        String negativeButton = context.getResources().getString(R.string.reset_login);
        String positiveButton = context.getResources().getString(R.string.ora_ok);

        dialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(LOGOUT_ACTION);
                intent.putExtra("ClientID", clientId);
                context.sendBroadcast(intent);
                AppUtil.startLogin(BaseApplication.getAppContext());
                TelneroDialogActivity.this.finish();
            }
        });

        Dialog customDialog = dialog.create(true);
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.show();
        // Consumes every key. Only the release of the back key runs the same logout path as the
        // button, so no other key press closes the dialog.
        customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    Intent intent = new Intent();
                    intent.setAction(LOGOUT_ACTION);
                    intent.putExtra("ClientID", clientId);
                    context.sendBroadcast(intent);
                    AppUtil.startLogin(BaseApplication.getAppContext());
                    TelneroDialogActivity.this.finish();
                }
                return true;
            }
        });
    }

    /**
     * Renewal opens WalletActivity with CLEAR_TOP, so any activities above an existing wallet
     * screen are cleared. Cancel closes the dialog and, when the membership has already expired,
     * opens home before finishing.
     */
    private void showMembershipDueDialog(String messageText) {
        dialog = new OraDialog.Builder(this, R.style.OraDialogDefault);
        dialog.setTitle(R.string.wallet_vip_code_due_to_remind);
        dialog.setMessage(messageText);
        String negativeButton = getResources().getString(R.string.ora_cancel);
        String positiveButton = getResources().getString(R.string.wallet_vip_renewal_fees);

        dialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(TelneroDialogActivity.this, WalletActivity.class);
                startActivity(intent);
                finish();
            }
        });
        dialog.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TelneroDialogActivity.this.dialog.dismiss();

                if (membershipExpired) {
                    AppUtil.startHome(TelneroDialogActivity.this);
                }
                finish();
            }
        });

        Dialog customDialog = dialog.create(true);
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.show();
    }

    /**
     * Sends a binding removal request with no callback before asking the user to bind again. The
     * shared layout is reused with its top message area shown and its image hidden.
     */
    private void showBindOrangeDialog(String messageText) {
        new MyselfModel(this).requestRemoveBinding(null);

        dialog = new OraDialog.Builder(this, R.style.OraDialogDefault);
        View dialogView = View.inflate(this, R.layout.fujitsu_scanner_err_dialog_default, null);
        TextView messageTv = (TextView) dialogView.findViewById(R.id.dialog_message);
        dialogView.findViewById(R.id.message_view_top).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.message_img).setVisibility(View.GONE);
        messageTv.setText(messageText);
        dialog.setCustomView(dialogView);

        String negativeButton = getResources().getString(R.string.ora_cancel);
        String positiveButton = getResources().getString(R.string.my_orange_bind_dailog_ok);

        dialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(TelneroDialogActivity.this, MyOrangeActivity.class);
                TelneroDialogActivity.this.startActivity(intent);
                finish();
            }
        });

        dialog.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TelneroDialogActivity.this.dialog.dismiss();
                finish();
            }
        });

        Dialog customDialog = dialog.create(true);
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen window so the prompt sits over the whole display.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ora_dialog_activity);
        eventRegistry = ActivityStack.getInstance((Context) this);

        Intent intent = getIntent();
        boolean isReplace = intent.getBooleanExtra("LOGIN_OTHER_DEVICE", false);

        boolean membershipDue = intent.getBooleanExtra("MEMBERS_DUE_TO_REMIND", false);
        boolean bindOrange = intent.getBooleanExtra("BIND_ORANGE_DIALOG", false);
        boolean tokenFailure = intent.getBooleanExtra("LOGIN_TOKEN_FAILURE", false);
        backgroundSeal = intent.getBooleanExtra("BACKGROUND_SEAL_DIALOG", false);
        String date = intent.getStringExtra("MEMBERS_DUE_TO_REMIND_DATE");
        membershipExpired = intent.getBooleanExtra("THE_MEMBERSHIP_HAS_EXPIRED", false);

        // uType defaults to 2 when the extra is missing. An explicit login_device_type_info string
        // wins over the mapping below, and an unmatched type keeps the Android default.
        int uType = intent.getIntExtra("login_device_type", 2);

        Logger.debug("TelneroDialogActivity", "uType = " + uType);

        if (intent.hasExtra("login_device_type_info")) {
            deviceTypeInfo = intent.getStringExtra("login_device_type_info");
        } else if (uType == Constants.DEVICE_TYPE_ANDROID) {
            deviceTypeInfo = getResources().getString(R.string.remote_type_android);
        } else if (uType == Constants.DEVICE_TYPE_PC) {
            deviceTypeInfo = getResources().getString(R.string.remote_type_pc);
        } else if (uType == Constants.DEVICE_TYPE_IOS) {
            deviceTypeInfo = getResources().getString(R.string.remote_type_ios);
        }

        // Only the first true flag in this chain is handled, so a membership-due intent never
        // triggers a logout even if other flags are also set.
        if (membershipDue) {
            String dueDate = String.format(getString(R.string.code_members_due_to_remind_content), date);
            showMembershipDueDialog(dueDate);
        } else if (bindOrange) {
            String message = getResources().getString(R.string.my_orange_bind_dailog);
            showBindOrangeDialog(message);
        } else if (isReplace) {
            logoutLocally();
            // The message shows the current local time in 24-hour form, for example 09:05,
            // followed by the other device's type.
            DateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String formatTime = format.format(new Date());
            String messageText = getResources().getString(R.string.remote_login_message, formatTime, deviceTypeInfo);
            showRemoteLoginDialog(this, messageText);
        } else if (tokenFailure) {
            logoutLocally();
            String messageText = getResources().getString(R.string.token_failure_login_message);
            showRemoteLoginDialog(this, messageText);
        } else if (backgroundSeal) {
            logoutLocally();
            String messageText = getResources().getString(R.string.background_seal_login_message);
            showRemoteLoginDialog(this, messageText);
        } else {
            // No known flag was set: hand off to the shared logout dialog, passing no activity
            // stack.
            SettingUtils.showLogoutDialog((Context) this, (ActivityStack) null);
        }
    }

    /**
     * Asks the last builder to dismiss its dialog so it does not outlive this activity.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs after onCreate, so on recreation the saved id replaces whatever logoutLocally read, and
     * the logout broadcast keeps the original id.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        clientId = savedInstanceState.getString("mClientid");
        Logger.error("TelneroDialogActivity", "mClientid:--onRestoreInstanceState:" + clientId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves clientId so a recreated activity still sends it in the logout broadcast.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("mClientid", clientId);
        Logger.error("TelneroDialogActivity", "mClientid:--onSaveInstanceState:" + clientId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
