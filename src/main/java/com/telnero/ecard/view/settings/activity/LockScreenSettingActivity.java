/*
 * Settings screen for gesture protection with three mutually exclusive symbols: the first means no
 * lock, the second the app lock (isOpenGesture) and the third the card-bag lock
 * (isCardbagOpenGesture). Symbol clicks, the change row and the lock switch record the chosen
 * symbol as LockPatternUtils' button status and open the create or unlock pattern screens under
 * request codes 700 to 707. onActivityResult turns each result into flag changes and always ends
 * in refreshProtectionState, which redraws selection, bubble and switches from those flags. The
 * first redraw waits for a layout pass because the bubble arrow is placed from on-screen
 * coordinates.
 */
package com.telnero.ecard.view.settings.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.view.SlideButton;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.functioncards.widget.bubbleView.BubbleRelativeLayout;
import com.telnero.ecard.view.myself.activity.CreateGesturePasswordActivity;
import com.telnero.ecard.view.myself.activity.UnlockGesturePasswordActivity;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.ArrayList;

/**
 * 用户可以切换的手势密码界面
 */
public class LockScreenSettingActivity extends EventBusActivity {

    /**
     * Singleton from LockPatternUtils.getInstance, set in onCreate before any listener is
     * attached; the button status it holds decides which create request code is used.
     */
    private LockPatternUtils protectionManager;

    private SlideButton gestureLockSwitch;
    private SlideButton gestureShowSwitch;
    private RelativeLayout gestureLockChangeItem;
    private FrameLayout symbolThreeLayout;
    private RelativeLayout securityMenu;
    private BubbleRelativeLayout symbolInstructionBubble;
    private TextView protectStatusText;
    private CheckBox symbolCheckBox1;
    private CheckBox symbolCheckBox2;
    private CheckBox symbolCheckBox3;
    /**
     * Symbols that take part in selection styling; the third is added only when its layout is
     * visible at setup.
     */
    private ArrayList<CheckBox> symbolCheckBoxes;
    private final int firstRequestCode = 1001;
    private final int secondRequestCode = 1002;

    /**
     * Needs laid-out views: getLocationOnScreen gives zeros before layout, which is why the first
     * call waits for the global layout listener.
     */
    private void adjustBubblePosition(View checkedSymbol) {
        int[] symbolLocation = new int[2];
        int[] selectedLocation = new int[2];
        checkedSymbol.getLocationOnScreen(symbolLocation);
        symbolCheckBox1.getLocationOnScreen(selectedLocation);
        int symbol1_left = selectedLocation[0];
        int symbol_left = symbolLocation[0];
        int symbol_width = checkedSymbol.getWidth();
        int symbol_center_left;
        symbol_center_left = symbol_left + symbol_width / 2;
        int rightEdge;
        // Both paddings equal the first symbol's screen x, and the arrow offset is the checked
        // symbol's centre minus that edge minus half of getLegHalfBase. Example: first symbol at x
        // 40 and checked symbol at x 300, 80 wide, give centre 340 and paddings 40; with a leg
        // half base of 20 the offset is 340 - 40 - 10 = 290.
        rightEdge = symbol1_left;
        int leftEdge;
        leftEdge = rightEdge;
        symbolInstructionBubble.setPaddingAndArrow(
                leftEdge,
                symbolInstructionBubble.getPaddingTop(),
                rightEdge,
                symbolInstructionBubble.getPaddingBottom(),
                symbol_center_left - rightEdge - BubbleRelativeLayout.getLegHalfBase() / 2
        );
        symbolInstructionBubble.requestLayout();
    }

    private void showToast(String msg) {
        try {
            Rect outRect = new Rect();
            // The visible frame's top is passed as the toast's vertical offset; any exception is
            // printed and swallowed so a failed toast cannot interrupt the settings flow.
            this.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
            ToastUtils.showToastWithIcon(this, msg, 0, outRect.top);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSymbolSelection(ArrayList<CheckBox> symbolCheckBoxList, CheckBox checkedSymbol) {
        for (int i = 0; i < symbolCheckBoxList.size(); i++) {
            CheckBox symbol = symbolCheckBoxList.get(i);
            // Matching is by view id. When the checked symbol is not in the list, for example the
            // third while its layout is hidden, every symbol gets the unselected style and the
            // bubble is not moved.
            if (symbol.getId() != checkedSymbol.getId()) {
                // setBackground exists from API 16, so older devices keep their background and
                // only the icon and text colour change.
                if (Build.VERSION.SDK_INT >= 16) {
                    symbol.setBackground(null);
                }
                symbol.setButtonDrawable(getResources().getDrawable(
                        R.drawable.set_icon_select_default));
                symbol.setTextColor(getResources().getColor(
                        R.color.public_orange));
            } else {
                symbol.setTextColor(getResources().getColor(R.color.white));
                symbol.setButtonDrawable(getResources().getDrawable(
                        R.drawable.set_icon_select_pressed));
                if (Build.VERSION.SDK_INT >= 16) {
                    symbol.setBackground(getResources().getDrawable(
                            R.drawable.card_extends_text_delet));
                }
                // The bubble is repositioned only for the selected symbol, so its arrow points at
                // whichever symbol is checked.
                adjustBubblePosition(checkedSymbol);
            }
        }
    }

    private void registerLayoutListener() {
        symbolCheckBox1.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // removeOnGlobalLayoutListener is API 16+; on older devices the listener
                        // stays and refreshProtectionState runs again on every layout pass.
                        if (Build.VERSION.SDK_INT >= 16) {
                            symbolCheckBox1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        // 布局完成后展示初始化留痕状态
                        refreshProtectionState();
                    }
                });
    }

    private void initViews() {
        gestureLockSwitch = (SlideButton) findViewById(R.id.gesture_lock_switch);
        gestureLockChangeItem = (RelativeLayout) findViewById(R.id.gesture_lock_update);
        gestureShowSwitch = (SlideButton) findViewById(R.id.gesture_show_lock_switch);
        securityMenu = (RelativeLayout) findViewById(R.id.rl_security_menu);
        symbolInstructionBubble = (BubbleRelativeLayout) findViewById(R.id.br_symbol_instruction);
        symbolThreeLayout = (FrameLayout) findViewById(R.id.fl_symbol_3);
        protectStatusText = (TextView) findViewById(R.id.tv_bubble_content);
        symbolCheckBox1 = (CheckBox) findViewById(R.id.ck_symbol_1);
        symbolCheckBox2 = (CheckBox) findViewById(R.id.ck_symbol_2);
        symbolCheckBox3 = (CheckBox) findViewById(R.id.ck_symbol_3);

        // Must run before the list is built, since symbol 3 joins the list only when its layout is
        // visible.
        updateSymbolThreeVisibility();


        symbolCheckBoxes = new ArrayList<CheckBox>();
        symbolCheckBoxes.add(symbolCheckBox1);
        symbolCheckBoxes.add(symbolCheckBox2);
        if (symbolCheckBox3 != null && symbolThreeLayout.getVisibility() == View.VISIBLE) {
            symbolCheckBoxes.add(symbolCheckBox3);
        }

        symbolCheckBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button status is written before the check, so it changes even when no
                // pattern screen opens. Symbol 1 with either lock on asks for an unlock that turns
                // that lock off (702 or 703).
                LockPatternUtils.getInstance(LockScreenSettingActivity.this).setButtonStatus(1);
                if (LockPatternUtils.getInstance(LockScreenSettingActivity.this).isCardbagOpenGesture() || LockPatternUtils.getInstance(LockScreenSettingActivity.this).isOpenGesture()) {//已打开安全保护
                    startUnlockForSetting();
                }
            }
        });
        symbolCheckBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the card-bag lock on, this unlocks under 701, which moves protection to the
                // app lock. With no lock on, it creates a pattern under 706. With the app lock
                // already on, nothing opens.
                LockPatternUtils.getInstance(LockScreenSettingActivity.this).setButtonStatus(2);
                if (LockPatternUtils.getInstance(LockScreenSettingActivity.this).isCardbagOpenGesture()) {
                    startUnlockGesturePassword();
                } else if (!LockPatternUtils.getInstance(LockScreenSettingActivity.this).isOpenGesture()) {//没有打开安全保护
                    startCreateGesturePassword();
                }
            }
        });
        symbolCheckBox3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors symbol 2: with the app lock on, it unlocks under 700 and moves
                // protection to the card bag; with no lock on, it creates a pattern under 707.
                LockPatternUtils.getInstance(LockScreenSettingActivity.this).setButtonStatus(3);
                if (LockPatternUtils.getInstance(LockScreenSettingActivity.this).isOpenGesture()) {
                    startUnlockGesturePassword();
                } else if (!LockPatternUtils.getInstance(LockScreenSettingActivity.this).isCardbagOpenGesture()) {
                    startCreateGesturePassword();
                }
            }
        });

        gestureLockChangeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing a pattern is two steps: unlock under 704 or 705, then onActivityResult
                // opens the create screen under 706 or 707. Status 1 does nothing here.
                int status = LockPatternUtils.getInstance(LockScreenSettingActivity.this).getButtonStatus();
                if (status == 2) {
                    // 进入修改手势路径逻辑(解锁->后续逻辑)
                    Intent intent = new Intent(LockScreenSettingActivity.this, UnlockGesturePasswordActivity.class);
                    // 第一步：输入旧密码解锁
                    startActivityForResult(intent, 704);
                    MobclickAgent.onEvent(LockScreenSettingActivity.this, "MY1102"); // 【埋点】MY1102
                } else if (status == 3) {
                    // 进入修改手势路径逻辑(解锁->后续逻辑)
                    Intent intent = new Intent(LockScreenSettingActivity.this, UnlockGesturePasswordActivity.class);
                    // 第一步：输入旧密码解锁
                    startActivityForResult(intent, 705);
                    // Unchecked while the change runs; refreshSwitches re-checks it after any
                    // result as long as a lock is still set.
                    gestureLockSwitch.setChecked(false);
                }
            }
        });

        // 打开/关闭安全
        gestureLockSwitch.setOnSlideButtonClickListener(new SlideButton.OnSlideButtonClickListener() {
            @Override
            public void onSlideButtonClick(boolean isOpen) {
                // Turning on creates a pattern for the selected symbol's lock type, and with
                // status 1 no screen opens. Turning off requires unlocking whichever lock is
                // active.
                if (isOpen) {
                    startCreateGesturePassword();
                    MobclickAgent.onEvent(LockScreenSettingActivity.this, "ST09011"); // 【埋点】ST09011
                } else {
                    startUnlockForSetting();
                }
            }
        });

        // 手势密码路线展示是否显示
        gestureShowSwitch.setOnSlideButtonClickListener(new SlideButton.OnSlideButtonClickListener() {
            @Override
            public void onSlideButtonClick(boolean isOpen) {
                if (isOpen) {
                    // Stores whether the drawn pattern route is displayed; the same flag is read
                    // back for both lock types in refreshSwitches.
                    LockPatternUtils.peekInstance().setOpenRoute(true);
                } else {
                    LockPatternUtils.peekInstance().setOpenRoute(false);
                }
            }
        });
    }

    private void initTitleBar() {
        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.hideRightLayout2();
        titleBar.hideRightLayout1();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // 开启创建手势密码界面，跳转到创建手势密码界面
    private void startCreateGesturePassword() {
        // Only statuses 2 and 3 open the create screen; with 1 nothing happens. Each path also
        // clears one LockPatternUtils flag and unchecks the lock switch until the result refresh.
        int buttonStatus = protectionManager.getButtonStatus();
        Intent intent = new Intent(LockScreenSettingActivity.this, CreateGesturePasswordActivity.class);
        if (buttonStatus == 2) { // 安全
            protectionManager.setTypeThreeNeedLock(false);
            startActivityForResult(intent, 706);
            gestureLockSwitch.setChecked(false);
        } else if (buttonStatus == 3) { // 保险箱
            startActivityForResult(intent, 707);
            gestureLockSwitch.setChecked(false);
            protectionManager.setTypeTwoUnlock(false);
        }
    }

    // 开启解锁手势密码界面，跳转到解锁手势密码界面
    private void startUnlockGesturePassword() {
        boolean hasSetGesturePassword = LockPatternUtils.getInstance(LockScreenSettingActivity.this)
                .isOpenGesture();
        boolean hasSetCardbagGesturePassword = LockPatternUtils.getInstance(LockScreenSettingActivity.this).isCardbagOpenGesture();
        Intent intent = new Intent(LockScreenSettingActivity.this, UnlockGesturePasswordActivity.class);
        // The app lock takes precedence when both flags are set, and with neither set no screen
        // opens. Result 700 moves protection from the app lock to the card bag; 701 does the
        // reverse.
        if (hasSetGesturePassword) {
            startActivityForResult(intent, 700);
        } else if (hasSetCardbagGesturePassword) {
            startActivityForResult(intent, 701);
        }
    }

    // 开启解锁手势密码界面，跳转到解锁手势密码界面
    private void startUnlockForSetting() {
        boolean hasSetGesturePassword = LockPatternUtils.getInstance(LockScreenSettingActivity.this).isOpenGesture();
        boolean hasSetCardbagGesturePassword = LockPatternUtils.getInstance(LockScreenSettingActivity.this).isCardbagOpenGesture();
        Intent intent = new Intent(LockScreenSettingActivity.this, UnlockGesturePasswordActivity.class);
        if (hasSetGesturePassword) {
            // The is_setting_gesture extra is passed on both paths; results 702 and 703 switch off
            // the app lock or the card-bag lock respectively.
            intent.putExtra("is_setting_gesture", true);
            startActivityForResult(intent, 702);
        } else if (hasSetCardbagGesturePassword) {
            intent.putExtra("is_setting_gesture", true);
            startActivityForResult(intent, 703);
        }
    }

    // 状态为 -1 时隐藏手势3，否则显示
    private void updateSymbolThreeVisibility() {
        if (SpUtils.getIfmissingState(this) == -1) {
            symbolThreeLayout.setVisibility(View.GONE);
        } else {
            symbolThreeLayout.setVisibility(View.VISIBLE);
        }
    }

    // 初始化留痕状态
    private void refreshProtectionState() {
        boolean hasSetGesturePassword = LockPatternUtils.getInstance(LockScreenSettingActivity.this).isOpenGesture();
        boolean hasSetCardbagGesturePassword = LockPatternUtils.getInstance(LockScreenSettingActivity.this)
                .isCardbagOpenGesture();
        // The app lock is checked first, so if both flags were set symbol 2 would be shown; each
        // branch returns early so only one selection is applied.
        if (hasSetGesturePassword) {  // 手势密码
            securityMenu.setVisibility(View.VISIBLE);
            updateSymbolSelection(symbolCheckBoxes, symbolCheckBox2);
            protectStatusText.setText(R.string.app_protect);
            // 设置symbol_2被选中
            LockPatternUtils.getInstance(LockScreenSettingActivity.this).setButtonStatus(2);
            refreshSwitches();
            return;
        }
        if (hasSetCardbagGesturePassword) { // 保险箱密码
            securityMenu.setVisibility(View.VISIBLE);
            updateSymbolSelection(symbolCheckBoxes, symbolCheckBox3);
            protectStatusText.setText(R.string.function_card_protect);
            LockPatternUtils.getInstance(LockScreenSettingActivity.this).setButtonStatus(3);
            refreshSwitches();
            return;
        }
        // 默认界面
        securityMenu.setVisibility(View.GONE);
        // With no lock set, the switches are not refreshed and keep whatever state they had.
        updateSymbolSelection(symbolCheckBoxes, symbolCheckBox1);
        protectStatusText.setText(R.string.app_unprotect);
        // 设置symbol_1被选中
        LockPatternUtils.getInstance(LockScreenSettingActivity.this).setButtonStatus(1);
    }

    /**
     * 初始化手势留痕开关、手势密码总开关
     */
    private void refreshSwitches() {
        boolean hasSetGesturePassword = LockPatternUtils.getInstance(LockScreenSettingActivity.this).isOpenGesture();
        boolean hasSetCardbagGesturePassword = LockPatternUtils.getInstance(LockScreenSettingActivity.this)
                .isCardbagOpenGesture();
        // Both route variables read the same isOpenRoute flag, so one shared setting drives the
        // show switch for either lock.
        boolean lockGestureRoute = LockPatternUtils.peekInstance().isOpenRoute();
        boolean svLockGestureRoute = LockPatternUtils.peekInstance().isOpenRoute();
        // Only one branch runs, matching the lock that refreshProtectionState selected; with
        // neither flag set, both switches keep their state.
        if (hasSetGesturePassword) {
            gestureLockSwitch.setChecked(hasSetGesturePassword);
            gestureShowSwitch.setChecked(lockGestureRoute);
        } else if (hasSetCardbagGesturePassword) {
            gestureLockSwitch.setChecked(hasSetCardbagGesturePassword);
            gestureShowSwitch.setChecked(svLockGestureRoute);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK changes flags, but the refresh at the end runs for every result, so a
        // cancelled screen still redraws from the stored flags.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 700:
                case 707: // a new card-bag pattern, which the pattern screen saved as the app lock: the bag lock, as 700
                    // 设置标识
                    LockPatternUtils.getInstance(LockScreenSettingActivity.this).setCardbagOpenGesture(true);
                    // 停止标识
                    LockPatternUtils.getInstance(LockScreenSettingActivity.this).setOpenGesture(false);
                    showToast(getResources().getString(R.string.function_card_protect));
                    break;
                case 701:
                    LockPatternUtils.getInstance(LockScreenSettingActivity.this).setCardbagOpenGesture(false);
                    LockPatternUtils.getInstance(LockScreenSettingActivity.this).setOpenGesture(true);
                    showToast(getResources().getString(R.string.app_protect));
                    break;
                case 702:
                    LockPatternUtils.getInstance(LockScreenSettingActivity.this).setOpenGesture(false);
                    LockPatternUtils.getInstance(LockScreenSettingActivity.this).setSuccess(false);
                    showToast(getResources().getString(R.string.app_unprotect));
                    break;
                case 703:
                    LockPatternUtils.getInstance(LockScreenSettingActivity.this).setCardbagOpenGesture(false);
                    LockPatternUtils.getInstance(LockScreenSettingActivity.this).setSuccess(false);
                    showToast(getResources().getString(R.string.app_unprotect));
                    break;
                // The first step of a change succeeded; the create screen's result arrives here
                // again as 706 or 707. Example: a status-3 change goes 705, then 707, leaving the
                // card-bag lock on, the app lock off and a toast shown.
                case 704:
                    Intent intents = new Intent(LockScreenSettingActivity.this, CreateGesturePasswordActivity.class);
                    //第二步，创建一个新手势密码
                    startActivityForResult(intents, 706); // 修改密码路径逻辑
                    break;
                case 705:
                    Intent intent = new Intent(LockScreenSettingActivity.this, CreateGesturePasswordActivity.class);
                    //第二步，创建一个新手势密码
                    startActivityForResult(intent, 707); // 修改密码路径逻辑
                    break;
                // 706 only shows a toast; this method changes no flag for it.
                case 706:
                    showToast(getResources().getString(R.string.password_set_success));
                    break;

            }
        }
        refreshProtectionState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_screen_setting_activity);
        // protectionManager is set before initViews because the listeners created there use it,
        // and registerLayoutListener needs the views that initViews finds.
        protectionManager = LockPatternUtils.getInstance(this);
        initTitleBar();
        initViews();
        registerLayoutListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        /**
         * 当前Activity 置于后台时
         */
        MobclickAgent.onPageEnd("ST08");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        /**
         * 统计Activity 的启动时间
         */
        MobclickAgent.onPageStart("ST08");
        MobclickAgent.onResume(this);

    }
}
