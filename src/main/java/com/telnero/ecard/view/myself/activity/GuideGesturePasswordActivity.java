/*
 * Shows a guide that starts creation of either a PIN (password_type extra equal to 1) or a gesture
 * password (any other value, including a missing extra). The type is read in onCreate before the
 * title bar and views are set up, since both take their texts and icon from it. When either
 * creation screen reports RESULT_OK, this screen passes RESULT_OK on and closes.
 */
package com.telnero.ecard.view.myself.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

public class GuideGesturePasswordActivity extends EventBusActivity {

    /**
     * 1 selects the PIN, and every other value selects the gesture password.
     */
    private int passwordType = 0;

    /**
     * Separate request codes for the two creation screens, though onActivityResult does not check
     * them.
     */
    private final int gestureRequestCode = 1001;
    private final int pinRequestCode = 1002;

    private SimpleTitleBar titleBar;
    private Button guideButton;
    private TextView guideText;
    private ImageView guideIcon;

    //初始化界面
    private void initViews() {
        guideText = (TextView) findViewById(R.id.gesturepwd_guide_text);
        guideIcon = (ImageView) findViewById(R.id.gesturepwd_guide_icon);
        guideButton = (Button) findViewById(R.id.gesturepwd_guide_btn);

        if (passwordType == 1) {
            guideText.setText(R.string.pin_password_guide_text);
            guideButton.setText(R.string.pin_password_guide_creat_btn);
            guideIcon.setImageResource(R.drawable.pic_me_pin);
        }
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the matching creation screen and records an analytics event for that
                // choice through MobclickAgent.
                if (passwordType == 1) {
                    Intent intent = new Intent(GuideGesturePasswordActivity.this, CreatePinPasswordActivity.class);
                    startActivityForResult(intent, pinRequestCode);
                    MobclickAgent.onEvent(GuideGesturePasswordActivity.this, "MY1402");
                } else {
                    Intent intent = new Intent(GuideGesturePasswordActivity.this, CreateGesturePasswordActivity.class);
                    startActivityForResult(intent, gestureRequestCode);
                    MobclickAgent.onEvent(GuideGesturePasswordActivity.this, "MY0802");
                }
            }
        });
    }

    //初始化标题
    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        if (passwordType == 1) {
            titleBar.setTitleText(R.string.password_lock_pin_title);
        }
        titleBar.hideRightLayout1();
        titleBar.showLeftLayout();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled creation leaves the guide open so the user can try again.
        if (RESULT_OK == resultCode) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_password_guide);
        passwordType = getIntent().getIntExtra("password_type", 0);
        //初始化titlebar
        initTitleBar();
        //初始化界面
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
