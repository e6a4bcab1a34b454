/*
 * Personal info screen. Its rows open the phone-change, password-change and lock-screen settings
 * screens, and a status label binds or unbinds a WeChat account. To bind, the user taps the status
 * while unbound; after checks for network access and for an installed WeChat app, a SendAuth
 * request goes out. The reply arrives as a LoginEvent on RxBus, and event id 2 carries the value
 * passed to bindWeixin, which posts it with the access token. Unbinding goes through a
 * confirmation dialog into unbindWeixin. Whether an account is bound starts out from the nickname
 * stored in the user record's swapDepartment field and is then kept in isBound and weixinNickname,
 * which the network callbacks and updateWeixinBindingView share.
 */
package com.telnero.ecard.view.myself.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.UserInfo;
import com.telnero.ecard.model.login.OauthApi;
import com.telnero.ecard.model.event.LoginEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.profile.UserInfoStore;
import com.telnero.ecard.view.settings.activity.LockScreenSettingActivity;
import com.telnero.ecard.view.settings.activity.SettingsBaseActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心-->个人信息页面
 */
public class PersonalInforActivity extends SettingsBaseActivity implements View.OnClickListener {

    /**
     * Set to this in onCreate; the network callbacks and dialog builders use it.
     */
    private Context context;

    private ActivityStack registry;
    protected SimpleTitleBar titleBar = null;

    private RelativeLayout accountPhoneLayout;
    private RelativeLayout modifyPasswordLayout;
    private RelativeLayout passwordLockLayout;
    private RelativeLayout weixinLayout;

    private TextView weixinNameText;
    private TextView weixinStatusText;

    /**
     * Starts true, and onCreate sets it false when the stored nickname is blank; afterwards only a
     * successful bind or unbind response changes it.
     */
    private boolean isBound = true;//是否绑定微信
    /**
     * Mirrors the swapDepartment field of the stored UserInfo, and is written back to it whenever
     * it changes.
     */
    private String weixinNickname = "";//微信昵称
    private String phoneNumber = "";

    /**
     * Disposed in onDestroy so LoginEvents published after the screen ends no longer reach
     * bindWeixin.
     */
    private Disposable loginSubscription;

    /**
     * Created in onCreate before the views are wired, so checkWxInstalled and sendReq always have
     * an instance.
     */
    private IWXAPI wxApi;
    /**
     * 微信绑定
     */
    private void bindWeixin(String code){
        // Sends the code as "wecode" together with the token from fetchAccessToken(false).
        // head.status 0 marks the account bound and shows a success toast. Status 1 with errorcode
        // 999033 opens the already-bound dialog, and any other status shows an error toast.
        RequestParams requestParams = new RequestParams();
        requestParams.put("wecode", code);
        String token = TokenServiceManager.fetchAccessToken(false);
        OauthApi.bindWeChat(context, token, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.has("head")) {
                        JSONObject headJson = response.getJSONObject("head");
                        if (headJson.has("status")) {
                            int status = Integer.parseInt(headJson.getString("status"));
                            if (status == 0) {
                                isBound = true;//绑定成功
                                ToastUtils.showToast(BaseApplication.getAppContext(), R.string.bind_success);
                            } else if (status == 1) {
                                if (headJson.has("error")) {
                                    JSONObject errorJson = headJson.getJSONObject("error");
                                    if (errorJson.has("errorcode")) {
                                        int errorCode = Integer.parseInt(errorJson.getString("errorcode"));
                                        if (errorCode == 999033) {
                                            showAlreadyBoundDialog();
                                        }
                                    }
                                }
                            } else {
                                ToastUtils.showToast(context,getResources().getString(R.string.weixin_bind_error));
                            }

                        }

                    }

                    // The body is read whatever the head status was. For example, a status-1 reply
                    // that carries a nickname still overwrites weixinNickname and the stored user
                    // record.
                    if (response.has("body")) {
                        JSONObject bodyJson = response.getJSONObject("body");
                        if (bodyJson.has("nickname")){
                            weixinNickname = bodyJson.getString("nickname");
                            UserInfo user = UserInfoStore.getCurrentUser(context);
                            user.setSwapDepartment(weixinNickname);
                            UserInfoStore.saveUserInfo(context,user);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a JSONException, using whatever isBound holds; if no success
                // status arrived, the label keeps its earlier state.
                updateWeixinBindingView(isBound);
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure overloads show the same error toast and leave isBound and the view
                // unchanged.
                ToastUtils.showToast(BaseApplication.getAppContext(), R.string.weixin_bind_error);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtils.showToast(BaseApplication.getAppContext(), R.string.weixin_bind_error);
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Shows weixinNickname rather than a passed-in name, so the field must be filled in before
     * this is called with true.
     */
    private void updateWeixinBindingView(boolean isBound){
        //绑定状态
        if (isBound){
            weixinNameText.setText(weixinNickname);
            weixinNameText.setVisibility(View.VISIBLE);
            weixinStatusText.setText(R.string.bind);
            weixinStatusText.setTextColor(getResources().getColor(R.color.fujitsu_text_gray_color));
        }else {//解绑状态
            weixinNameText.setVisibility(View.GONE);
            weixinStatusText.setText(R.string.un_bind);
            weixinStatusText.setTextColor(getResources().getColor(R.color.public_orange));
        }
    }


    private void initViews(){
        accountPhoneLayout = (RelativeLayout)findViewById(R.id.account_phone_relayout);
        accountPhoneLayout.setOnClickListener(this);
        modifyPasswordLayout = (RelativeLayout)findViewById(R.id.modify_password);
        modifyPasswordLayout.setOnClickListener(this);
        passwordLockLayout = (RelativeLayout)findViewById(R.id.setting_password_lock);
        passwordLockLayout.setOnClickListener(this);
        weixinLayout = (RelativeLayout)findViewById(R.id.weixin_relation);
        weixinLayout.setOnClickListener(this);

        weixinNameText = (TextView)findViewById(R.id.weixin_name);
        weixinStatusText = (TextView)findViewById(R.id.weixin_status);
        // The status label has its own listener, separate from its row, and onClick tells them
        // apart by view id.
        weixinStatusText.setOnClickListener(this);

    }

    /**
     * Confirming calls unbindWeixin; cancelling only dismisses. The builder is captured by the
     * cancel listener so it can dismiss itself.
     */
    private void showUnbindDialog() {
        OraDialog.Builder builder = new OraDialog.Builder(context,R.style.OraDialogDefault);
        builder.setTitle(getResources().getString(R.string.un_bind_warn_title));
        View dialogCustomView = View.inflate(context, R.layout.clean_memory_dialog, null);
        TextView textTextView = (TextView) dialogCustomView.findViewById(R.id.et_dialog_message);
        textTextView.setText(R.string.un_bind_warn_message);
        builder.setCustomView(dialogCustomView);
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unbindWeixin();
            }
        });
        builder.setNegativeButton(R.string.extend_personalpage_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.dismiss();
            }
        });
        builder.create(true).show();
    }

    /**
     * 微信解绑
     */
    private void unbindWeixin(){
        // The unbind request carries only the access token, with no parameters.
        String token = TokenServiceManager.fetchAccessToken(false);
        OauthApi.unbindWeChat(context, token, null,new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                try {
                    if(object.has("head")){
                        JSONObject headJson = object.getJSONObject("head");
                        if(headJson.has("status")){
                            int status = Integer.parseInt(headJson.getString("status"));
                            if (status==0){
                                ToastUtils.showToast(BaseApplication.getAppContext(), R.string.un_bind_success);
                                // The flag and the label change before the nickname is cleared;
                                // the unbound view hides the name, so the order does not show on
                                // screen.
                                isBound = false;
                                updateWeixinBindingView(isBound);

                                //清除数据
                                weixinNickname = "";
                                phoneNumber = "";
                                // Saving an empty nickname to the stored user makes the next
                                // onCreate treat the account as unbound.
                                UserInfo user = UserInfoStore.getCurrentUser(context);
                                user.setSwapDepartment(weixinNickname);
                                UserInfoStore.saveUserInfo(context,user);

                            }else {
                                ToastUtils.showToast(context,getResources().getString(R.string.un_bind_fail));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(statusCode, headers, object);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ToastUtils.showToast(BaseApplication.getAppContext(), R.string.un_bind_fail);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ToastUtils.showToast(BaseApplication.getAppContext(), R.string.un_bind_fail);
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    private void showAlreadyBoundDialog() {
        OraDialog.Builder builder = new OraDialog.Builder(context,R.style.OraDialogDefault);
        builder.setTitle(getResources().getString(R.string.weixin_already_bind_title));
        View dialogCustomView = View.inflate(context, R.layout.clean_memory_dialog, null);
        TextView textTextView = (TextView) dialogCustomView.findViewById(R.id.et_dialog_message);
        textTextView.setText(R.string.weixin_already_bind_message);
        builder.setCustomView(dialogCustomView);
        builder.setPositiveTextColor(R.color.public_blue);
        builder.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.dismiss();
            }
        });
        builder.create(true).show();
    }

    /**
     * Returns whether the WeChat app is installed and shows a toast when it is not; the caller
     * sends the auth request only on true.
     */
    public boolean checkWxInstalled() {
        boolean isInstalled = wxApi.isWXAppInstalled();
        if (!isInstalled) {
            ToastUtils.showToast(context, R.string.wechat_uninstalled);
        }
        return isInstalled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If any child screen returns OK, this screen closes as well.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated fast taps are ignored before any branch runs.
        if (DimenUtil.isFastClick(v))
            return;
        Intent intent = null;
        switch (v.getId()){
            case R.id.account_phone_relayout:
                intent = new Intent(context, ModifyAccountPhoneActivity.class);
                MobclickAgent.onEvent(this,"ST0202");//设置-修改账号（手机号）
                break;
            case R.id.modify_password:
                intent = new Intent(context, ModifyPasswordActivity.class);
                MobclickAgent.onEvent(this,"ST0203");//设置-修改密码
                break;
            case R.id.setting_password_lock:
                intent = new Intent(context, LockScreenSettingActivity.class);
                MobclickAgent.onEvent(this,"ST0204");//设置-开启关闭锁屏
                break;
            // Tapping the whole WeChat row only writes a log entry; it opens nothing.
            case R.id.weixin_relation:
                Logger.error("XXX","跳转到授权页");
                break;
            case R.id.weixin_status:
                // The network check comes before both the bind path and the unbind path; when
                // offline, only a toast is shown.
                if (!NetworkUtils.isNetworkAvailable(context)){
                    ToastUtils.showToast(context,R.string.extend_personalpage_network_bad);
                    break;
                }
                if (isBound){
                    Logger.error("XXX","解绑");
                    showUnbindDialog();
                }else {
                    Logger.error("XXX","跳转到授权页");
                    if (checkWxInstalled()) {
                        // send oauth request
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "none";
                        wxApi.sendReq(req);
                    }

                }

                break;
        }
        // Only the three navigation cases set intent; an exception while launching is logged and
        // the screen stays open.
        if (intent != null){
            try {
                startActivityForResult(intent, 0);
            }catch (Exception e){
                Logger.debug("PersonalInforActivity","e = " +e);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.ora_personal_infor_activity);
        registry = ActivityStack.getInstance((Context) this);
        registry.addActivity(this);

        titleBar = (SimpleTitleBar)findViewById(R.id.title_bar);
        titleBar.setOnClickListener(this);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        // A blank stored nickname, as judged by StringUtils2.isBlank, means no WeChat account is
        // bound.
        weixinNickname = UserInfoStore.getCurrentUser(context).getSwapDepartment();

        if (StringUtils2.isBlank(weixinNickname))
            isBound = false;
        // 监听登录事件，处理微信授权结果
        loginSubscription = RxBus.getInstance().ofType(LoginEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread(), false, 128)
                .subscribe(new Consumer<LoginEvent>() {
                    @Override
                    public void accept(LoginEvent loginEvent) throws Exception {
                        if (loginEvent == null) {
                            Logger.error("PersonalInforActivity", "loginSubscription event is null??");
                        }else if(loginEvent.getId() == 1L){
                            Logger.debug("PersonalInforActivity","loginSubscription get phoneNumber = " + loginEvent.getName());
                        }else if (loginEvent.getId() == 2L) {
                            phoneNumber = loginEvent.getName();
                            bindWeixin(phoneNumber);
                        }else if(loginEvent.getId() == 3L){
                            ToastUtils.showToast(context, R.string.weixin_cancel);
                        }else if (loginEvent.getId() == 4L){
                            ToastUtils.showToast(context, R.string.weixin_error);
                        }
                    }
                });

        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", false);

        initViews();
        // Draws the starting label from the isBound value worked out above; initViews must run
        // first so the text views exist.
        updateWeixinBindingView(isBound);
    }

    @Override
    public void onDestroy() {
        // Disposes the subscription before leaving the activity stack, and nulls it so a second
        // call skips this block.
        if (loginSubscription != null
                && !loginSubscription.isDisposed()) {
            loginSubscription.dispose();
            loginSubscription = null;
        }
        registry.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("PersonalInforActivity","onPause");
        MobclickAgent.onPageEnd("ST02");//设置-个人
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        Logger.debug("PersonalInforActivity", "onResume");
        super.onResume();
        MobclickAgent.onPageStart("ST02");//设置-个人
        MobclickAgent.onResume(this);

    }

}
