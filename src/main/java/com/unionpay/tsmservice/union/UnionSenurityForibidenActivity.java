/*
 * An information screen whose back arrow closes it and whose help link opens WebViewLoadHtml. Each
 * time it is created it also stores a help status of true through SpUtils with the application
 * context. The flag is therefore set as soon as the screen is built, whether or not the link is
 * ever tapped. Key presses go to the superclass unchanged, so back closes the screen as usual.
 */
package com.unionpay.tsmservice.union;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.view.myself.util.SpUtils;

public class UnionSenurityForibidenActivity extends EventBusActivity {

    private ImageView backImage;
    private TextView helpText;

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.img_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        helpText = (TextView) findViewById(R.id.tv_get_help);
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UnionSenurityForibidenActivity.this, WebViewLoadHtml.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_union_senurity_foribiden);
        initViews();
        SpUtils.setUnionHelpStatus(BaseApplication.getAppContext(), true);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
