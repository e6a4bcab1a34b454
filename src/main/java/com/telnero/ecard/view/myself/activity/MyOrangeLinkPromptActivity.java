package com.telnero.ecard.view.myself.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.scan.utils.cameradialog.QRScanActivity;

/**
 * Pairing prompt opened from MyOrangeActivity's "link" button: tells the user to scan the code on
 * the device and opens the QR scanner, which goes on to MyOrangeScanMatchingActivity.
 */
public class MyOrangeLinkPromptActivity extends EventBusActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orange_link_prompt);
        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.my_orange_pairing_title);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.my_orange_link_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyOrangeLinkPromptActivity.this, QRScanActivity.class));
                finish();
            }
        });
    }
}
