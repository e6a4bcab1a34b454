/*
 * Lets the user turn a gesture lock or a PIN lock on or off and open the screen that changes it;
 * the "password_type" extra picks the mode, with 1 meaning PIN and any other value meaning
 * gesture. onCreate reads the type first, because initTitleBar and initLockSettings both branch on
 * passwordType. The switch reads its state from the LockPatternUtils singleton and writes changes
 * back to it. Turning one lock type on is refused while the other is already on. When a change
 * screen returns RESULT_OK, this activity passes RESULT_OK on and closes, and page analytics are
 * keyed by the lock type.
 */
package com.telnero.ecard.view.myself.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.view.SlideButton;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

/*
 * class:密码锁定
 */
public class PasswordLockActivity extends EventBusActivity {

    private SimpleTitleBar titleBar;

    private RelativeLayout updateLayout;//修改密码
    private SlideButton lockSwitch;//开启关闭密码
    private TextView typeText;
    private int passwordType = 0;//密码类型，有手势密码和pin密码两种，0为手势密码，1为pin密码

    /**
     * These codes only tell the two change screens apart when they are launched; onActivityResult
     * looks only at resultCode, not at the request code.
     */
    private final int gestureRequestCode = 1001;
    private final int pinRequestCode = 1002;

    /**
     * Uses the top of the visible window frame as the toast's vertical offset; any exception is
     * printed and ignored, so a failed toast never ends the screen.
     */
    private void showToast(String ss){
        try {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            ToastUtils.showToastWithIcon(this, ss, 0, rect.top);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initLockSettings() {
        lockSwitch = (SlideButton) findViewById(R.id.password_lock_switch);
        updateLayout = (RelativeLayout) findViewById(R.id.password_lock_update);
        typeText = (TextView) findViewById(R.id.password_lock_type);
        // Starts from the gesture state; in PIN mode the PIN branch below overwrites it with the
        // PIN state.
        lockSwitch.setCheckedWithAnimation(LockPatternUtils.getInstance(this).isOpenGesture());
        if (passwordType == 1){
            TextView contentTip = (TextView)findViewById(R.id.content_tip);
            contentTip.setText(R.string.setting_pin_replace_tip);
            typeText.setText(R.string.password_lock_pin);
            // Relies on the first child of the change row being its TextView label.
            TextView updateText = (TextView)updateLayout.getChildAt(0);
            updateText.setText(R.string.password_lock_pin_update);
            lockSwitch.setCheckedWithAnimation(LockPatternUtils.getInstance(this).isOpenPin());
        }
        // The change row is shown only while the lock in the current mode is on.
        if (lockSwitch.isChecked())
            updateLayout.setVisibility(View.VISIBLE);
        else
            updateLayout.setVisibility(View.GONE);
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordType == 1) {
                    Intent intent = new Intent(PasswordLockActivity.this,
                            CreatePinPasswordActivity.class);
                    startActivityForResult(intent, pinRequestCode);
                    MobclickAgent.onEvent(PasswordLockActivity.this, "MY1702");
                }else {
                    Intent intent = new Intent(PasswordLockActivity.this,
                            CreateGesturePasswordActivity.class);
                    startActivityForResult(intent, gestureRequestCode);
                    MobclickAgent.onEvent(PasswordLockActivity.this, "MY1102");//我的-修改手势密码
                }
            }
        });

        lockSwitch.setOnSlideButtonClickListener(new SlideButton.OnSlideButtonClickListener() {
            @Override
            public void onSlideButtonClick(boolean isOpened) {
                // Turning a lock on is refused when the other type is already on. For example, in
                // PIN mode with gesture on, the prompt toast is shown, the switch goes back to
                // off, the row is hidden and nothing is saved.
                if (isOpened){
                    if (passwordType == 1) {
                        //开启PIN密码
                        if (LockPatternUtils.getInstance(PasswordLockActivity.this).isOpenGesture()){
                            showToast(getResources().getString(R.string.password_lock_pin_prompt));
                            lockSwitch.setCheckedWithAnimation(false);
                            updateLayout.setVisibility(View.GONE);
                        }else {
                            LockPatternUtils.getInstance(PasswordLockActivity.this).setOpenPin(true);
                            updateLayout.setVisibility(View.VISIBLE);
                        }
                        MobclickAgent.onEvent(PasswordLockActivity.this,"ST0901");//设置pin密码图标
                    }else {
                        if (LockPatternUtils.getInstance(PasswordLockActivity.this).isOpenPin()){
                            showToast(getResources().getString(R.string.password_lock_gesture_prompt));
                            lockSwitch.setCheckedWithAnimation(false);
                            updateLayout.setVisibility(View.GONE);
                        }else {
                            LockPatternUtils.getInstance(PasswordLockActivity.this).setOpenGesture(true);
                            updateLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // Logged on every attempt to turn a lock on, in either mode, even when the
                    // attempt was refused.
                    MobclickAgent.onEvent(PasswordLockActivity.this,"ST09011");//设置-我的-手势密码-开启
                }else {
                    // Turning off clears only the flag for the current mode and leaves the other
                    // lock type's flag as it was.
                    updateLayout.setVisibility(View.GONE);
                    if (passwordType == 1)
                        LockPatternUtils.getInstance(PasswordLockActivity.this).setOpenPin(false);
                    else
                        LockPatternUtils.getInstance(PasswordLockActivity.this).setOpenGesture(false);
                }
            }
        });

    }

    private void initTitleBar(){
        titleBar = (SimpleTitleBar)findViewById(R.id.title_bar);
        if (passwordType == 1)
            titleBar.setTitleText(R.string.password_lock_pin_title);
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
        // An OK result from either change screen closes this one and forwards OK to its caller;
        // any other result keeps it open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_lock);
        Intent intent = getIntent();
        // Read before the init calls, because both of them branch on it; a missing extra falls
        // back to 0, the gesture mode.
        passwordType = intent.getIntExtra("password_type",0);
        initTitleBar();
        initLockSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same page names as onResume, so each page start is closed by the matching page
        // end.
        if (1==passwordType)
            MobclickAgent.onPageEnd("ST091");//设置-我的-pin密码
        else
            MobclickAgent.onPageEnd("ST09");//设置-我的-手势密码
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (1==passwordType)
            MobclickAgent.onPageStart("ST091");
        else
            MobclickAgent.onPageStart("ST09");//设置-我的-手势密码
        MobclickAgent.onResume(this);
    }
}
