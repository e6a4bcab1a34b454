/*
 * Shows a help menu of four rows, each opening a different screen and logging an analytics event
 * through MobclickAgent.onEvent. Three rows check the network first and show a toast instead of
 * starting their page when offline. The online-service row opens ChatActivity with no check. The
 * activity registers in ActivityStack from initViews and leaves it in onDestroy.
 */
package com.telnero.ecard.view.settings.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Serves as the single click listener for all four rows, and onClick tells them apart by view id.
 */
public class OraNewbieHelpActivity extends SettingsBaseActivity implements View.OnClickListener {

    private SimpleTitleBar titleBar = null;
    private RelativeLayout newbieInLayout;
    private RelativeLayout settingsFaqLayout;
    private RelativeLayout onlineServiceLayout;
    private RelativeLayout imoraInfoLayout;
    private ActivityStack activityHelper;

    /**
     * Starts ChatActivity with the given string as the PeerId extra; the only caller passes an
     * empty string.
     */
    private void openChat(String text) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("PeerId", text);
        startActivity(intent);
    }

    /**
     * The ActivityStack registration happens here rather than in onCreate, so removeActivity in
     * onDestroy depends on initViews having run.
     */
    private void initViews() {
        activityHelper = ActivityStack.getInstance(this);
        activityHelper.addActivity(this);

        imoraInfoLayout = (RelativeLayout) findViewById(R.id.imora_infor);
        imoraInfoLayout.setOnClickListener(this);

        newbieInLayout = (RelativeLayout) findViewById(R.id.newbie_in);
        newbieInLayout.setOnClickListener(this);

        settingsFaqLayout = (RelativeLayout) findViewById(R.id.settings_faq);
        settingsFaqLayout.setOnClickListener(this);

        onlineServiceLayout = (RelativeLayout) findViewById(R.id.online_service);
        onlineServiceLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imora_infor:
                // The network check only guards starting the page. The MobclickAgent.a call after it is
                // reached on both branches, even when the toast is shown. Each row passes its own
                // code, from SU0202 to SU0205.
                if (NetworkUtils.isNetworkAvailable(OraNewbieHelpActivity.this)) {
                    Intent intent = new Intent(this, OraSettingsH5Activity.class);
                    intent.putExtra("AboutHtmlType", "Imora_Infor");
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(OraNewbieHelpActivity.this,
                                         getResources().getString(R.string.ora_on_network));
                }
                MobclickAgent.onEvent(OraNewbieHelpActivity.this, "SU0205");
                break;
            case R.id.newbie_in:
                if (NetworkUtils.isNetworkAvailable(OraNewbieHelpActivity.this)) {
                    // Like the info row, this row sets an AboutHtmlType extra, but the info row
                    // opens OraSettingsH5Activity with Imora_Infor, while this one opens the list
                    // page with Newbie_In.
                    Intent intent = new Intent(this, OraNewbieListActivity.class);
                    intent.putExtra("AboutHtmlType", "Newbie_In");
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(OraNewbieHelpActivity.this,
                                         getResources().getString(R.string.ora_on_network));
                }
                MobclickAgent.onEvent(OraNewbieHelpActivity.this, "SU0204");
                break;
            case R.id.settings_faq:
                if (NetworkUtils.isNetworkAvailable(OraNewbieHelpActivity.this)) {
                    // The FAQ page is started with no extras.
                    Intent intent = new Intent(this, OraFaqActivity.class);
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(OraNewbieHelpActivity.this,
                                         getResources().getString(R.string.ora_on_network));
                }
                MobclickAgent.onEvent(OraNewbieHelpActivity.this, "SU0203");
                break;
            // This row skips the network check, so the chat screen opens even when offline.
            case R.id.online_service:
                openChat("");
                MobclickAgent.onEvent(OraNewbieHelpActivity.this, "SU0202");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_help_activity);
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleTextColor(getResources().getColor(R.color.titlebar_text));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initViews();
    }

    @Override
    public void onDestroy() {
        activityHelper.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
