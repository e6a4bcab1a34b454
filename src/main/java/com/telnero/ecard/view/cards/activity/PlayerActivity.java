/*
 * Plays one video full screen, preferring a local file named in the launching intent and otherwise
 * streaming through a proxy URL from the application's image cache. readIntentExtras fills the
 * geometry, paths, mode, status and server-id fields before playback starts. The player callbacks,
 * the back key and the exit animation all end the screen with finish and no transition. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, can raise a confirm
 * dialog whose OK returns the video's server id. Pause, stop and resume share wasPlaying,
 * savedPosition and a delayed runnable to release the player after ten seconds away and seek back
 * on return.
 */
package com.telnero.ecard.view.cards.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.ScreenUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.cards.CardExtendModel;
import com.telnero.ecard.model.cards.group.CardContact;

import org.pelvolix.videoplayer.DemoQSVideoView;
import org.pelvolix.videoplayer.b_2;
import org.pelvolix.videoplayer.d_2;

public class PlayerActivity extends EventBusActivity {
    /**
     * Set on the first back press and never cleared, so later presses do nothing. When
     * videoView.d() returns true the press is swallowed without finishing.
     */
    private boolean backPressed;
    private DemoQSVideoView videoView;
    private String videoPath;
    private String localPath;
    /**
     * Six labels for the aspect modes, indexed by mode 0 to 5 and shown on the button in playMode.
     */
    private String[] stringArray = new String[]{"适应", "填充", "原尺寸", "拉伸", "16:9", "4:3"};

    private int beanServerId;
    private boolean isSelf;

    /**
     * Rectangle read from the intent. left and top are the targets of the exit animation; width
     * and height are only stored here.
     */
    private int left, top, width, height;
    private int mode;
    /**
     * Compared with 1 in handleMx6Result to decide whether RESULT_OK is set.
     */
    private int status;

    private CardExtendModel cardHelper;
    private Context context;

    private boolean wasPlaying;
    private int savedPosition;
    private PlaybackReceiver receiver = new PlaybackReceiver();
    /**
     * Its priority holds beanServerId. The receiver shows the delete dialog only while that value
     * is non-zero, so an intent without beanserverid never shows it.
     */
    private CardContact cardInfo = new CardContact();

    @Override
    public void onBackPressed() {
        if (!backPressed) {
            backPressed = true;

            if(videoView.d()){

            }else{
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);
        cardHelper = new CardExtendModel(this);
        context = this;
        videoView = (DemoQSVideoView) findViewById(R.id.qs);
        // The first callback closes at once in landscape, while in portrait it slides the view
        // toward left/top before finishing. The second callback always closes at once. Both
        // immediate closes run handleMx6Result before finish; the portrait animation does not.
        videoView.setCallback(new d_2.a_2() {

            @Override
            public void a(float x, float y, float width, float height) {
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    handleMx6Result();
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    animateExit(videoView, x, y, width, height);
                }
            }

            @Override
            public void b(float x, float y, float width, float height) {
                handleMx6Result();
                finish();
                overridePendingTransition(0, 0);
            }
        });

        ImageView coverImageView = videoView.getCoverImageView();
        coverImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Without a "smallpath" extra the cover shows the plain background colour instead of a
        // thumbnail.
        if (getIntent().getStringExtra("smallpath") != null) {
            String smallPicture = getIntent().getStringExtra("smallpath");
            Glide.with(context).load(smallPicture).into(coverImageView);
        } else {
            coverImageView.setImageResource(R.color.background);
        }
        videoView.setPlayListener(new b_2() {
            @Override
            public void b(int state) {
            }

            @Override
            public void a(int state) {
            }

            @Override
            public void a(int width, Integer... params) {

            }
        });


        readIntentExtras();

        // A local copy is used only if its path was passed and the file still exists; otherwise
        // the remote videoPath is routed through the cache proxy. Both paths use player mode 4 and
        // the mode from the intent.
        if (localPath != null && FileUtils.fileExists(localPath)) {
            videoView.i = false;
            playVideo(localPath, 4, mode);
        } else {
            String cachePath = BaseApplication.getImageCache(context).getProxyUrl(videoPath, true);
            playVideo(cachePath, 4, mode);
        }

        videoView.b(isSelf);

        // Both actions reach PlaybackReceiver, which stays registered until onDestroy unregisters
        // it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telnero.ecard.view.cards.activity");
        filter.addAction("com.telnero.ecard.view.cards.activity.videoloading");
        registerReceiver(receiver, filter);
        // In landscape on devices with a navigation bar, the control container is resized to the
        // full screen width and height.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && ScreenUtils.hasNavigationBar(context)) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(videoView.getControlContainer().getLayoutParams());
            layoutParams.height = ScreenUtils.getScreenHeight(context);
            layoutParams.width = ScreenUtils.getScreenWidth(context);
            videoView.u();
            videoView.a(layoutParams);

        }
    }

    /**
     * Moves the view by (left - y, top - x) with two 300 ms animators running together; only the
     * vertical one finishes the activity when it ends. Example: with the view at x 0, left 100 and
     * a callback y of 40, the view ends at x 60.
     */
    private void animateExit(final View view, float x, float y, float width, float height) {
        float dX = left - y;
        float dY = top - x;
        ValueAnimator anim = ValueAnimator
                .ofFloat(view.getX(), view.getX() + dX);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                view.setX(val);
            }
        });
        anim.setDuration(300);
        anim.start();

        ValueAnimator anim2 = ValueAnimator
                .ofFloat(view.getY(), view.getY() + dY);
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                view.setY(val);
            }
        });
        anim2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim2.setDuration(300);
        anim2.start();
    }

    private void playVideo(String videoPath, int playerMode, int videoMode) {
        videoView.f();

        videoView.setiMediaControl(playerMode);

        String title = videoPath;

        int index = title.lastIndexOf("/");
        title = title.substring(index + 1);

        videoView.a(videoPath, "");
        videoView.b();
        // Only mode 1 adds the call to g(); modes 0 and 2 to 5 play without it.
        if (videoMode == 1) {
            videoView.g();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is unregistered here and pending handler callbacks are removed, so the
        // delayed release posted in onStop cannot run after destruction.
        videoView.f();
        unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);

    }

    /**
     * Button handler that cycles mode through 0 to 5. From 5 it becomes 6, wraps to 0, and the
     * button shows stringArray[0]. The view must be a Button, since it is cast.
     */
    public void playMode(View v) {
            mode++;
            if (mode > 5) {
                mode = 0;
            }
            videoView.setAspectRatio(mode);
            ((Button) v).setText(stringArray[mode]);
    }

    /**
     * Confirm dialog for a deleted video. OK calls sendDeleteResult, which finishes with the
     * server id; Cancel has no listener and only closes the dialog.
     */
    private void showDeleteDialog(int messageId) {
        OraDialog.Builder builder = new OraDialog.Builder(context, R.style.OraDialogDefault);
        View v = View.inflate(context, R.layout.card_delete_dialog, null);
        builder.setCustomView(v);
        TextView messageView = (TextView) v.findViewById(R.id.dialog_message);
        messageView.setText(getResources().getString(messageId));

        builder.setPositiveTextColor(R.color.public_blue);
        builder.setNegativeTextColor(R.color.public_blue);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendDeleteResult();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        builder.create(true).show();
    }

    /**
     * Sets RESULT_OK with no data only when Build.MODEL equals the compared model string and
     * status is 1; otherwise the result is left as it was. The model and manufacturer are logged
     * either way.
     */
    private void handleMx6Result() {
        String name = Build.MODEL;
        String carrier = Build.MANUFACTURER;
        Logger.info("机型", "onActivityResult: " + name + "carrier" + carrier);

        if (name.contentEquals("MX6") && status == 1) {
            setResult(RESULT_OK);
        }
    }

    /**
     * Each field is set only when its extra is present, so absent keys keep the defaults of 0,
     * false or null. The width comes from the "wight" key.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        if (intent.hasExtra("left"))
            left = intent.getIntExtra("left", 0);

        if (intent.hasExtra("top"))
            top = intent.getIntExtra("top", 0);

        if (intent.hasExtra("wight"))
            width = intent.getIntExtra("wight", 0);

        if (intent.hasExtra("height"))
            height = intent.getIntExtra("height", 0);

        if (intent.hasExtra("videopath"))
            videoPath = intent.getStringExtra("videopath");

        if (intent.hasExtra("localpath"))
            localPath = intent.getStringExtra("localpath");

        if (intent.hasExtra("mode"))
            mode = intent.getIntExtra("mode", 0);

        // The server id is copied into cardInfo so PlaybackReceiver can check it later.
        if (intent.hasExtra("beanserverid")) {
            beanServerId = intent.getIntExtra("beanserverid", 0);
            cardInfo.setPriority(beanServerId);
        }

        if (intent.hasExtra("isSelf"))
            isSelf = intent.getBooleanExtra("isSelf", false);

        if (intent.hasExtra("status"))
            status = intent.getIntExtra("status", 0);
    }

    /**
     * Returns the video's server id under "delvideoid" with RESULT_OK and closes the screen.
     */
    private void sendDeleteResult() {
        Intent intent = new Intent();
        intent.putExtra("delvideoid", beanServerId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the back key itself and returns true, so the event is consumed after
        // handleMx6Result runs and the screen finishes without a transition. Other keys get the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){//点击了返回按钮
            handleMx6Result();
            finish();
            overridePendingTransition(0, 0);
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Records whether playback was active, so onResume restarts it only in that case.
        wasPlaying = videoView.e();
        videoView.c();
    }

    /**
     * Posted by onStop with a 10000 ms delay and cancelled by onResume. When it runs, it stores
     * the current position unless the player is in STATE_ERROR, then calls f(). Example: away for
     * 12 s, a position of 45000 is saved and sought back on resume; back within 10 s, the runnable
     * is removed and savedPosition stays 0.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (videoView.getCurrentState() != DemoQSVideoView.STATE_ERROR){
                savedPosition = videoView.getPosition();
            }

            videoView.f();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        if (wasPlaying) {
            videoView.b();
        }

        handler.removeCallbacks(runnable);
        // Reset to 0 after seeking, so a later resume without another release does not seek again.
        if (savedPosition > 0) {
            videoView.a(savedPosition);
            savedPosition = 0;
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        handler.postDelayed(runnable, 10000);
    }

    /**
     * Reacts to broadcasts by their "name" extra. A name containing "delvideo" shows the delete
     * dialog when cardInfo has a non-zero priority; names containing "loading", and all other
     * names, do nothing. Intents without extras are ignored.
     */
    public class PlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String name = bundle.getString("name");
                boolean isBuffering = bundle.getBoolean("isBuffering");
                if (name != null && name.contains("delvideo")) {
                    //视频被删除处理
                    if (cardInfo.getPriority() != 0) {
                        showDeleteDialog(R.string.card_extends_delete);
                    }
                } else if (name != null && name.contains("loading")) {

                }
            }
        }

    }
}
