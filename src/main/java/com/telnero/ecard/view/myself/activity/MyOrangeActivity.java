/*
 * Shows an intro screen whose image cycles through three pictures, with links to a prompt screen,
 * a help page and a support phone number. A background thread wakes every 1500 ms and posts a
 * message to a main-thread handler. Each message either swaps in the next picture with a scale-in
 * or fades the current one out. The thread and the handler share the fields running, toggleState
 * and frameIndex. onResume starts the thread and onPause stops it. Closing the screen from the
 * title bar or with the back key clears the flag stored through SpUtils.
 */
package com.telnero.ecard.view.myself.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.activity.OraSettingsH5Activity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class MyOrangeActivity extends EventBusActivity {

    private SimpleTitleBar titleBar;

    private ImageView startImage;

    /**
     * imageIds and drawables are parallel arrays of the same length; the handler picks an entry by
     * frameIndex modulo that length.
     */
    private int[] imageIds;
    private Drawable[] drawables;

    private Thread thread;
    /**
     * Volatile because the main thread writes it in onResume and stopAnimation, while the worker
     * thread reads it in its loop test.
     */
    private volatile boolean running;
    /**
     * Grows by one on each scale-in phase and is never reset, so the modulo keeps it in range: 0,
     * 1, 2, then 3 % 3 = 0 again.
     */
    private int frameIndex;
    /**
     * 0 means the next message scales in a new picture and 1 means it fades out. The worker thread
     * flips it and the handler reads it.
     */
    private int toggleState;

    private AnimationHandler handler;

    /**
     * The handler is built here on the thread that constructs the activity, so its messages run on
     * the main looper where views may be touched.
     */
    public MyOrangeActivity() {
        imageIds = new int[]{R.drawable.img_ora, R.drawable.img_ora_2, R.drawable.img_ora_3};
        running = true;
        frameIndex = 0;
        toggleState = 0;
        handler = new AnimationHandler(this);
    }

    /**
     * The close button clears the stored start flag before finishing, the same as the back key.
     */
    private void initTitleBar() {
        titleBar = (SimpleTitleBar)findViewById(R.id.title_bar);
        titleBar.hideRightLayout2();
        titleBar.hideRightLayout1();

        titleBar.setLeftImage(R.drawable.icon_close_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpUtils.setStartMyOrangeType(MyOrangeActivity.this, false);
                finish();
            }
        });
    }

    /**
     * Decodes every frame once up front, so the handler only assigns ready drawables; API 21+ uses
     * Context.getDrawable, older releases use Resources.getDrawable.
     */
    private void loadDrawables() {
        drawables = new Drawable[imageIds.length];
        for (int i = 0; i < imageIds.length; ++i) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawables[i] = getDrawable(imageIds[i]);
            } else {
                drawables[i] = getResources().getDrawable(imageIds[i]);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orange);
        MobclickAgent.onEvent(this, "MO01");

        // Registering here lets ActivityStack.finishAll close this screen once setup succeeds;
        // onDestroy removes it again.
        ActivityStack.activities.add(this);

        // The extra defaults to false when absent. When it is true the "more" link is hidden, and
        // the value is persisted for other screens to read.
        boolean isOpenMyOrangeType = getIntent().getBooleanExtra("is_register_start_my_orange", false);
        SpUtils.setStartMyOrangeType(this, isOpenMyOrangeType);
        if (isOpenMyOrangeType) {
            findViewById(R.id.my_orange_more).setVisibility(View.GONE);
        } else {
            findViewById(R.id.my_orange_more).setVisibility(View.VISIBLE);
        }

        initTitleBar();
        startImage = (ImageView)findViewById(R.id.my_orange_start_img);
        loadDrawables();

        findViewById(R.id.my_orange_start_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link prompt screen opens only on API 21+; older releases get a toast
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startActivity(new Intent(MyOrangeActivity.this, MyOrangeLinkPromptActivity.class));
                } else {
                    ToastUtils.showToast(MyOrangeActivity.this, getResources().getString(R.string.my_orange_version_prompt));
                }
                MobclickAgent.onEvent(MyOrangeActivity.this, "MO0103");
            }
        });

        findViewById(R.id.my_orange_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyOrangeActivity.this, OraSettingsH5Activity.class);
                intent.putExtra("AboutHtmlType", "myorangeleranmore");
                startActivity(intent);
                MobclickAgent.onEvent(MyOrangeActivity.this, "MO0104");
            }
        });

        findViewById(R.id.my_orange_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardUtils.callContact(MyOrangeActivity.this, -1L, getResources().getString(R.string.custom_phone));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.activities.remove(this);
        if (handler != null) {
            // Drops queued frame messages so none reach the handler after the activity is gone.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reacts only to the first key-down so a held back key doesn't finish twice.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            SpUtils.setStartMyOrangeType(MyOrangeActivity.this, false);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MO01");
        MobclickAgent.onPause(this);

        // Stopping here ends the frame loop while the screen is hidden; onResume starts a new one.
        stopAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MO01");
        MobclickAgent.onResume(this);

        running = true;
        // stopAnimation nulls the thread, so a resume after a pause starts a fresh one, and a
        // resume without a pause doesn't start a second one.
        if (thread == null) {
            thread = new Thread(new ImageSwitchTask());
            thread.start();
        }
    }

    /**
     * Interrupting wakes the worker from its sleep; clearing running also ends its loop even if
     * the interrupt lands between checks.
     */
    public void stopAnimation() {
        if (running) {
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
                thread = null;
            }

            running = false;
        }

        if (startImage != null) {
            startImage.clearAnimation();
        }
    }

    private class ImageSwitchTask implements Runnable {
        @Override
        public void run() {
            while (running && !Thread.currentThread().isInterrupted()) {
                // arg1 carries the animation length, equal to the sleep below, so each animation
                // fills the whole interval before the next message.
                Message msg = handler.obtainMessage();
                msg.arg1 = 1500;
                handler.sendMessage(msg);

                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again here for the loop test to see and exit.
                    Thread.currentThread().interrupt();
                } finally {
                    // alternate between the scale-in and the fade-out phase
                    if (toggleState == 0) {
                        toggleState = 1;
                    } else {
                        toggleState = 0;
                    }
                }
            }
        }
    }

    /**
     * Holds the activity weakly so queued messages don't keep a destroyed activity reachable; any
     * message arriving after it is collected is ignored.
     */
    public static class AnimationHandler extends Handler {
        private final WeakReference<MyOrangeActivity> activityRef;
        public AnimationHandler(MyOrangeActivity activityRef) {
            this.activityRef = new WeakReference<MyOrangeActivity>(activityRef);
        }

        @Override
        public void handleMessage(Message msg) {
            MyOrangeActivity activity = activityRef.get();
            if (activity == null) return;

            int duration = msg.arg1;
            if (activity.startImage != null) {
                activity.startImage.clearAnimation();
            }
            // Trace: the first message sees 0, shows drawables[0] scaling from 70% to 100% about
            // the centre, and bumps frameIndex to 1. After 1500 ms the state is 1 and the picture
            // fades out. At 3000 ms it is 0 again and drawables[1] scales in.
            if (activity.toggleState == 0) {
                activity.startImage.setImageDrawable(activity.drawables[activity.frameIndex % activity.imageIds.length]);
                activity.frameIndex = activity.frameIndex + 1;

                ScaleAnimation scaleAnimation = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(duration);
                // fillAfter keeps the picture at full size after the scale ends; the fade sets no
                // fillAfter, so its end state isn't kept.
                scaleAnimation.setFillAfter(true);

                activity.startImage.startAnimation(scaleAnimation);
            } else {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(duration);
                activity.startImage.startAnimation(alphaAnimation);
            }
        }
    }
}
