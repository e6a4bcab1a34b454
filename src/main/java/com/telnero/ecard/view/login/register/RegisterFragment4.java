/*
 * Screen shown after registration when binding is on: the user can skip to home or open
 * MyOrangeActivity to bind. initViews calls updateAccountPassed, which asks the server to move the
 * account's passed state from 1 to 2 and, once the server agrees, writes 2 into the local login
 * record. On attach it requests fine location permission if it has not been granted. Back
 * (refresh) goes straight to the home screen.
 */
package com.telnero.ecard.view.login.register;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.view.myself.activity.MyOrangeActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterFragment4 extends BaseFragment implements View.OnClickListener {
    private static String logTag = "RegisterFragment4";
    protected ImageView titleImageView;
    protected TextView registerAppView = null;
    private Button bindButton = null;
    private View rootView8;

    /**
     * Acts only when the stored login has a client id and its passed value is 1; otherwise it just
     * logs both values.
     */
    private void updateAccountPassed() {
        ItemEntity entity = LoginDataReader.loadLoginData(BaseApplication.getAppContext());
        String mClientid = entity.getMUserName();
        if (!TextUtils.isEmpty(mClientid) && entity.getPassed() == 1) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("ispassed", 2);
            Map<String, String> headerParam = new HashMap<>();
            headerParam.put("ispassed", String.valueOf(2));
            // The new passed value 2 goes to the server as a header. Both failure callbacks only
            // log, so the local value stays 1 and the request is sent again the next time this
            // screen sets up its views.
            ApiEndpoints.requestAccount(RegisterFragment4.this.activity, TokenServiceManager.getAccessToken(), headerParam, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Logger.debug(logTag, "changeAccountMessage() onFailure statusCode = " + statusCode);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Logger.debug(logTag, "changeAccountMessage() onFailure statusCode = " + statusCode);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    super.onSuccess(statusCode, headers, jsonObject);
                    Logger.debug(logTag, "changeAccountMessage() onSuccess statusCode = " + statusCode);
                    try {
                        if (jsonObject.has("head")) {
                            String status = jsonObject.getJSONObject("head").getString("status");
                            Logger.debug(logTag, "changeAccountMessage()  status = " + status);
                            // Only status 0 changes local data; any other status leaves the record
                            // as it is.
                            if (Integer.parseInt(status) == 0) {
                                ContentResolver resolver = BaseApplication.getAppContext().getContentResolver();
                                Uri uri = LoginDataReader.LOGIN_URI;
                                ContentValues values = new ContentValues();
                                values.put("passed", 2);
                                // Updates the login rows whose ClientID matches the id read above.
                                // The catch covers JSON errors as well as a status that is not a
                                // number.
                                resolver.update(uri, values, "ClientID=?", new String[]{mClientid});
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(logTag, "changeAccountMessage e = " + e);
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Logger.debug(logTag, "changeAccountMessage() mClientid=" + mClientid + ", Passed=" + entity.getPassed());
        }
    }

    @Override
    protected View createView(LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {
        rootView8 = inflater.inflate(R.layout.ora_register_fragment4, container, false);
        initDispatcher();
        // Analytics event for entering this page; onResume and onPause mark the same page name.
        MobclickAgent.onEvent(activity, "LR10");
        return rootView8;
    }

    @Override
    public void refresh() {
        // Back from this screen leads home rather than to the name step.
        AppUtil.startHomeAfterLogin(activity);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        updateAccountPassed();
    }

    public void initDispatcher() {
        titleImageView = (ImageView) rootView8
                .findViewById(R.id.title_imageview);
        // The title image is wired only for the analytics event in onClick.
        titleImageView.setOnClickListener(this);
        registerAppView = (TextView) rootView8
                .findViewById(R.id.register_app);
        registerAppView.setOnClickListener(this);
        bindButton = (Button) rootView8.findViewById(R.id.register_bind);
        bindButton.setEnabled(true);
        bindButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Permission is requested with request code 8 only when it has not already been granted.
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        int hasPermission = activity.getApplicationContext().checkCallingOrSelfPermission(permission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{permission};
            requestPermissions(permissions, 8);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_app:
                // Skipping binding goes straight to the home screen.
                AppUtil.startHomeAfterLogin(activity);
                MobclickAgent.onEvent(activity, "LR1003");
                break;
            case R.id.title_imageview:
                MobclickAgent.onEvent(activity, "LR1001");
                break;
            case R.id.register_bind:
                if (NetworkUtils.isNetworkConnected(activity)) {
                    // Only API level 21 and above open MyOrangeActivity, with
                    // is_register_start_my_orange set to true; older devices get a version prompt
                    // instead. Offline, a network toast is shown and no activity starts.
                    if (Build.VERSION.SDK_INT >= 21) {
                        Intent intent = new Intent(activity, MyOrangeActivity.class);
                        intent.putExtra("is_register_start_my_orange", true);
                        startActivity(intent);
                    } else {
                        ToastUtils.showToast(activity, getResources().getString(R.string.my_orange_version_prompt));
                    }
                } else {
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                }
                // Logged on every bind tap, online or not.
                MobclickAgent.onEvent(activity, "LR1002");
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LR10");

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LR10");
    }
}
