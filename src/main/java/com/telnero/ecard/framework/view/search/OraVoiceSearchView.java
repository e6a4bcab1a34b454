/*
 * Runs a press-and-hold voice search button. A touch down asks the OnVoiceSearchActionListener
 * whether to start. If allowed, it grows the image, starts the recognizer through MyHandler and
 * starts a one-second Timer that ends a long recording. Releasing shrinks the image and either
 * cancels or stops recording, depending on how long it was held. Recognizer callbacks reach
 * MyVoiceRecognizeListener, which restores the idle animation, forwards events to the action
 * listener and closes the press if the finger is still down. isOpenVoice, mPressed, mTimer and
 * mImageState are shared by these paths. Only the three-argument constructor binds the images.
 */
package com.telnero.ecard.framework.view.search;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.iflytek.cloud.SpeechError;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.AnimationUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.event.BusEvent;
import com.telnero.ecard.model.event.RxBus;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 语音搜索
 */
public class OraVoiceSearchView extends LinearLayout {
    private final static String TAG = "OraVoiceSearchView";
    /**
     * Message codes handled by MyHandler. ONTOUCH_ACTION_UP calls stopVoiceSearch on the
     * recognizer, while ONTOUCH_ACTION_STOP_AND_CANCEL_VOICE calls cancelVoiceSearch.
     * SEARCH_START_OPEN_VOICE is public, so code outside this class can post it as well.
     */
    private static final int ONTOUCH_ACTION_UP = 2;
    public static final int SEARCH_START_OPEN_VOICE = 3;
    private static final int ONTOUCH_ACTION_ANIMATIONSTART = 6;
    // 停止并且取消录音
    private static final int ONTOUCH_ACTION_STOP_AND_CANCEL_VOICE = 9;
    // 倒计时操作状态
    private static final int ONTOUCH_ACTION_TIMEOUT = 10;
    private Context mContext;
    /**
     * Captured once by saveRect; lpSmall is what restoreSize puts back.
     */
    RelativeLayout.LayoutParams lpSmall;
    RelativeLayout.LayoutParams lpLarge;

    public ImageView mVoiceSearchImage;
    public ImageView mVoiceSearchLargeImage;
    public ImageView mVoiceSearchSmallImage;

    /**
     * Press and release times in milliseconds. Their difference decides whether a release cancels
     * or stops the recording.
     */
    private long startTime;
    private long endTime;
    /**
     * Set by initDate. The timer's ticks run on this activity's UI thread and are skipped while it
     * is null, so no timeout fires until initDate has been called.
     */
    private Activity mActivity;

    /**
     * 微讯飞语音识别语义理解合成类
     */
    private VoiceRecognizeMethod_Semantic recognizeMethod;
    /**
     * Created with the looper of the thread that constructs the view, so recorder start, stop and
     * cancel all run there, in the order the messages were sent.
     */
    MyHandler myHandler = new MyHandler(this);
    /**
     * Set when the handler starts the recognizer and cleared by a stop, a cancel or a
     * session-ending callback. It blocks a second start and gates the timer count.
     */
    private boolean isOpenVoice = false;
    private MyVoiceRecognizeListener myVoiceRecognizeListener = null;
    /**
     * True only from an accepted touch down until the release or the session-ending callback,
     * whichever comes first. Whichever path clears it runs the zoom-out, so the zoom-out runs once
     * per press.
     */
    private boolean mPressed = false;

    /**
     * Restarts the background frame animation if it is an AnimationDrawable that has stopped;
     * pauseAnimation does the reverse. Any other background is left alone.
     */
    public void resumeAnimation() {
        if (mVoiceSearchImage.getBackground() != null && mVoiceSearchImage.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable drawable = (AnimationDrawable) mVoiceSearchImage.getBackground();
            if(!drawable.isRunning()){
                drawable.start();
            }
        }
    }

    public void pauseAnimation() {
        if (mVoiceSearchImage.getBackground() != null && mVoiceSearchImage.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable drawable = (AnimationDrawable) mVoiceSearchImage.getBackground();
            if(drawable.isRunning()){
                drawable.stop();
            }
        }
    }

    /**
     * Holds the view only weakly so queued messages don't keep it alive. A message that arrives
     * after the view is collected is dropped.
     */
    public static class MyHandler extends Handler {
        WeakReference<OraVoiceSearchView> searchViewWeakReference;

        MyHandler(OraVoiceSearchView searchView) {
            this.searchViewWeakReference = new WeakReference<>(searchView);
        }

        @Override
        public void handleMessage(Message msg) {
            OraVoiceSearchView activity = searchViewWeakReference.get();
            if (activity == null) {
                return;
            }
            // 得到状态.
            switch (msg.what) {
                // 我要开始录音
                case SEARCH_START_OPEN_VOICE:
                    Logger.info(TAG, "startVoiceSearch() activity.isOpenVoice = " + activity.isOpenVoice);
                    // Repeated start messages during one session start the recognizer only once.
                    if (!activity.isOpenVoice) {
                        activity.startVoiceSearch();
                        activity.isOpenVoice = true;
                    } else {
                        Logger.debug(TAG, "正在录音");
                    }
                    break;
                case ONTOUCH_ACTION_ANIMATIONSTART:
                    int value = msg.arg1;
                    Logger.debug(TAG, "start voice -- voiceValue : "
                            + value);
                    // Scales low levels before logging: 5 becomes 15, 10 becomes 20, and anything
                    // above 15 is kept as is.
                    if (value <= 15) {
                        if (value > 8) {
                            value = value * 2;
                        } else {
                            value = value * 3;
                        }
                    }
                    Logger.debug(TAG, "start voice --setdata voice : "
                            + value);
                    break;
                case ONTOUCH_ACTION_UP:
                    // Here isOpenVoice is cleared only when a recognizer exists. The cancel case
                    // below clears it in every case.
                    if (activity.recognizeMethod != null) {
                        activity.recognizeMethod.stopVoiceSearch();
                        activity.isOpenVoice = false;
                    }
                    break;
                case ONTOUCH_ACTION_TIMEOUT:
                    Logger.debug(TAG, "dev schedule handler : " + activity.isOpenVoice);
                    // Posted by the countdown timer. It reports end of speech to the action
                    // listener and makes no recognizer call itself.
                    activity.onVoiceSearchActionListener.onEndOfSpeech();
                    break;
                // 停止并且取消录音
                case ONTOUCH_ACTION_STOP_AND_CANCEL_VOICE:
                    Logger.debug(TAG, "xxxxxxxxxxxxxxx" + activity.recognizeMethod);
                    if (activity.recognizeMethod != null) {
                        activity.recognizeMethod.cancelVoiceSearch();
                    }
                    activity.isOpenVoice = false;
                    break;
            }
        }

    }
    /**
     * Both methods only post a message, so the recognizer call runs later on the handler's thread.
     */
    public void stopAndCancelVoice(){
        myHandler.sendEmptyMessage(ONTOUCH_ACTION_STOP_AND_CANCEL_VOICE);
    }
    public void stopVoice(){
        myHandler.sendEmptyMessage(ONTOUCH_ACTION_UP);
    }

    /**
     * Receives recognizer callbacks through a weak reference, so each callback does nothing once
     * the view is collected. Each callback first returns the image to the idle animation.
     */
    private static class MyVoiceRecognizeListener implements VoiceRecognizeMethod_Semantic.VoiceRecognizeListener {
        /**
         * 所在视图的弱引用对象
         */
        private WeakReference<OraVoiceSearchView> mSearchView;

        public MyVoiceRecognizeListener(OraVoiceSearchView searchView) {
            mSearchView = new WeakReference<>(searchView);
        }

        @Override
        public void onVoiceDialogImage(String flag, int arg0) {
            OraVoiceSearchView activity = mSearchView.get();
            if (activity == null) {
                return;
            }
            // Every volume level is forwarded, but only the "dialog_image_voice_search" flag also
            // posts the animation message.
            activity.onVoiceSearchActionListener.onVolumeChanged(arg0);
            Logger.debug(TAG, "onVoiceDialogImage flag : " + flag
                    + " ,arg0 : " + arg0);
            if ("dialog_image_voice_search".equals(flag)) {
                Message message = new Message();
                message.what = ONTOUCH_ACTION_ANIMATIONSTART;
                message.arg1 = arg0;
                activity.myHandler.sendMessage(message);
            }
        }

        @Override
        public void onVoiceStopLoading(String flag) {
            OraVoiceSearchView activity = mSearchView.get();
            if (activity == null) {
                return;
            }
            activity.startWakeUpAnimator();
            Logger.debug(TAG, "onVoiceStopLoading  flag = "
                    + flag);
            // Makes the image visible again even if hideRecordImage had hidden it.
            activity.mVoiceSearchImage.setVisibility(VISIBLE);
            // The zoom-out runs only if the finger is still down; otherwise ACTION_UP has already
            // run it. The session has ended, so the next press may record again.
            if (activity.mPressed) {
                activity.mPressed = false;
                activity.mTimer.cancel();
                activity.isOpenVoice = false;
                activity.startZoomOut();
            }
        }

        @Override
        public void onResultLists(List<String> lists) {
            OraVoiceSearchView activity = mSearchView.get();
            if (activity == null) {
                return;
            }
            activity.startWakeUpAnimator();
            Logger.debug(TAG, "onResultLists ");
        }

        @Override
        public void onResult(String result, int missValue) {
            Logger.info(TAG, "onResult result ： " + result);
            OraVoiceSearchView activity = mSearchView.get();
            if (activity == null) {
                return;
            }
            activity.startWakeUpAnimator();
            activity.onVoiceSearchActionListener.onVoiceSearchResult(result, missValue);
            // Stops and then cancels the recognizer after forwarding the result, so the session is
            // ended before the press is closed.
            if (activity.recognizeMethod != null) {
                activity.recognizeMethod.stopVoiceSearch();
                activity.recognizeMethod.cancelVoiceSearch();
            }
            // The same press-closing step as in onVoiceStopLoading: stop the timer, allow a new
            // start and shrink the image.
            if (activity.mPressed) {
                activity.mPressed = false;
                activity.mTimer.cancel();
                activity.isOpenVoice = false;
                activity.startZoomOut();
            }
        }

        @Override
        public void onVoiceErrorStatus(SpeechError error) {
            OraVoiceSearchView activity = mSearchView.get();
            if (activity == null) {
                return;
            }
            activity.startWakeUpAnimator();
            Logger.debug(TAG, "onVoiceErrorStatus ");
            activity.onVoiceSearchActionListener.onVoiceErrorStatus(error);
            if (activity.mPressed) {
                activity.mPressed = false;
                activity.mTimer.cancel();
                activity.isOpenVoice = false;
                activity.startZoomOut();
            }
        }

        @Override
        public void onEndOfSpeech() {
            OraVoiceSearchView activity = mSearchView.get();
            if (activity == null) {
                return;
            }
            activity.startWakeUpAnimator();
            Logger.debug(TAG, "onEndOfSpeech ");
            // Only forwards the event. Unlike the result and error callbacks, it leaves mPressed
            // and the timer untouched, so a held press still ends through a release or the
            // timeout.
            activity.onVoiceSearchActionListener.onEndOfSpeech();
        }
    }


    /**
     * The image fields stay null here. The image methods need the views that only the
     * three-argument constructor binds.
     */
    public OraVoiceSearchView(Context context) {
        super(context);
        mContext = context;
        initView(null);
    }
    public OraVoiceSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Skipped in the layout editor; initView with null returns at once either way.
        if (!isInEditMode()) {
            this.initView(null);
        }
    }
    /**
     * view must contain the three voice search ImageViews, and isSpeechFlag is passed to the
     * recognizer on every start.
     */
    public OraVoiceSearchView(Context context,View view,boolean isSpeechFlag) {
        super(context);
        mContext = context;
        this.isSpeechFlag = isSpeechFlag;
        initView(view);
    }

    /**
     * Needed for the countdown timer to run; see mActivity.
     */
    public void initDate(Activity activity) {
        mActivity = activity;
    }

    /**
     * 进行初始化ImageView的内容
     */
    private void initView(View view) {
        Logger.info(TAG, "initView()");
        // Made without a layout (in code or from XML), the view has no images to bind.
        if (view == null) {
            return;
        }
        mVoiceSearchImage = (ImageView) view.findViewById(R.id.voice_search_image);
        mVoiceSearchSmallImage = (ImageView) view.findViewById(R.id.voice_search_image_small);
        mVoiceSearchLargeImage = (ImageView) view.findViewById(R.id.voice_search_image_large);
        // Only the small image gets the touch listener. The large image supplies just its bounds
        // and layout params.
        mVoiceSearchImage.setOnTouchListener(mOnTouchListener);

        if (view == null) {
            addView(view);
        }
    }

    /**
     * 进行draw动画的回收
     */
    public static void recycleAnimationDrawable(AnimationDrawable anim) {
        if (anim == null)
            return;
        anim.stop();
        for (int i = 0; i < anim.getNumberOfFrames(); i++) {
            final Drawable frame = anim.getFrame(i);
            frame.setCallback(null);
        }
        anim.setCallback(null);
    }

    /**
     * 开始录音
     */
    private void startVoiceSearch() {
        Logger.info(TAG, "startVoiceSearch()");
        // The recognizer and its listener are created on the first start and reused after that;
        // destroy releases the recognizer.
        if (recognizeMethod == null) {
            recognizeMethod = new VoiceRecognizeMethod_Semantic(mContext);
            myVoiceRecognizeListener = new MyVoiceRecognizeListener(this);
            recognizeMethod.setVoiceRecognizeListener(myVoiceRecognizeListener);
        }
        recognizeMethod.startVoiceSearch(isSpeechFlag);

        // Parameters are set after the start call, on every start.
        recognizeMethod.setVoiceSearchParam();
    }

    /**
     * The last idle drawable, kept so that destroy can recycle it.
     */
    private AnimationDrawable mToWakeUpAnim = null;

    public void setVoiceSearchActionListener(OnVoiceSearchActionListener onVoiceSearchActionListener) {
        this.onVoiceSearchActionListener = onVoiceSearchActionListener;
    }

    /**
     * The touch listener and the recognizer callbacks call this without a null check, so it must
     * be set before the first touch.
     */
    private OnVoiceSearchActionListener onVoiceSearchActionListener;

    public interface OnVoiceSearchActionListener {

        /**
         * 语音开始
         */
        boolean onStartSpeech();

        void onVolumeChanged(int value);

        void onVoiceSearchResult(String result, int missValue);

        void onVoiceErrorStatus(SpeechError error);

        /**
         * 语音结束
         */
        void onEndOfSpeech();

    }


    /**
     * Values for mImageState. The delayed switch to receiving runs only while the state is still
     * CLICK, and processing can follow only from RECEIVE.
     */
    private interface ImageState {
        /**
         * 语音动画待机
         */
        int TOWAKEUP = 0;
        /**
         * 语音动画录音中
         */
        int CLICK = 1;
        /**
         * 语音动画接收中
         */
        int RECEIVE = 2;
        /**
         * 语音动画处理中
         */
        int PROCESS = 3;
    }

    public OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Logger.info(TAG, "onTouch()= " + event.getAction());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Logger.verbose(TAG, "actiondown");
                // The listener can veto the press. If it returns false, nothing is recorded and
                // mPressed stays false, so the release branch is skipped.
                if (onVoiceSearchActionListener.onStartSpeech()) {
                    mPressed = true;
                    RxBus.getInstance().post(new BusEvent(5000L, ""));
                    startClickAnimator();
                    startTime = System.currentTimeMillis();
                    // Recording starts through the handler rather than directly, so the handler's
                    // isOpenVoice guard applies.
                    myHandler.sendEmptyMessage(SEARCH_START_OPEN_VOICE);
                    timeNum = 0;

                    // A new Timer is made for each press. It ticks at once and then every 1000 ms,
                    // and is cancelled on release or when the session ends.
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Ticks count only once the recognizer is open, so
                                        // counting starts after the start message has been
                                        // handled.
                                        if (isOpenVoice) {
                                            timeNum++;
                                            Logger.debug(TAG, "num : " + timeNum);

                                            // Counts 1 to 15 do nothing. Count 16, about fifteen
                                            // seconds after counting began, posts
                                            // ONTOUCH_ACTION_TIMEOUT and cancels the timer.
                                            if (timeNum >= 10 && timeNum <= 15) {

                                            } else if (timeNum > 15) {
                                                myHandler.sendEmptyMessage(ONTOUCH_ACTION_TIMEOUT);
                                                mTimer.cancel();
                                            }
                                        }
                                    }
                                });

                            }
                        }
                    }, 0, 1000);
                }

            } else if ((MotionEvent.ACTION_UP == event.getAction()
                    || MotionEvent.ACTION_CANCEL == event.getAction()) && mPressed) {
                // Cleared first so that a later recognizer callback does not run a second
                // zoom-out.
                mPressed = false;
                //缩放动画
                startZoomOut();
                Logger.verbose(TAG, "actionup");

                mTimer.cancel();
                endTime = System.currentTimeMillis();
                // Drops a timeout that was posted but not yet handled, so none reaches the
                // listener after the release.
                myHandler.removeMessages(ONTOUCH_ACTION_TIMEOUT);
                // A hold of 1000 ms or less, or a cancelled gesture, is treated as a tap and the
                // recording is cancelled. A longer hold stops recording and shows the processing
                // animation while the result is awaited.
                if (endTime - startTime <= 1000 || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    //唤醒动画
                    startWakeUpAnimator();
                    onVoiceSearchActionListener.onEndOfSpeech();
                    stopAndCancelVoice();
                } else {
                    //加载动画
                    startProcessAnimator();
                    stopVoice();
                }
            }

            return true;
        }
    };
    /**
     * Passed to the recognizer on every start; only the three-argument constructor changes it.
     */
    private boolean isSpeechFlag = true;

    private Timer mTimer;
    /**
     * Counted ticks while recording; reset on each press.
     */
    private int timeNum = 0;
    /**
     * Posts bus event 5001, then shrinks the image from largeRect to smallRect over 600 ms. The
     * animator is kept in the tag so the next size animation can cancel it.
     */
    private void startZoomOut() {
        RxBus.getInstance().post(new BusEvent(5001L, ""));
        cancelPreviousAnimator();
        ValueAnimator sizeAmintor = AnimationUtil.createSizeAnimator(mVoiceSearchImage, largeRect, smallRect, 600);
        sizeAmintor.start();
        mVoiceSearchImage.setTag(sizeAmintor);

    }

    /**
     * The image tag holds the last size animator. Its listeners are removed before cancel so that
     * no cancel or end callbacks run.
     */
    private void cancelPreviousAnimator() {
        ValueAnimator lastAmintor = (ValueAnimator) mVoiceSearchImage.getTag();
        if (lastAmintor != null) {
            lastAmintor.removeAllListeners();
            lastAmintor.cancel();
        }
    }

    /**
     * Restores the layout params saved at the first press. Before any press lpSmall is null and
     * nothing changes.
     */
    public void restoreSize() {
        if (lpSmall != null) {
            mVoiceSearchImage.setLayoutParams(lpSmall);
        }
    }

    private int mImageState = 0;
    Rect smallRect = new Rect();
    Rect largeRect = new Rect();
    /**
     * Makes saveRect capture bounds only once, from the first call, before any size animation has
     * moved them.
     */
    boolean mRectSaved = false;

    /**
     * Copies the current bounds of the small and large images into smallRect and largeRect. Every
     * later call returns without change.
     */
    private void saveRect() {
        if (!mRectSaved) {
            mRectSaved = true;
            smallRect.left = mVoiceSearchImage.getLeft();
            smallRect.right = mVoiceSearchImage.getRight();
            smallRect.top = mVoiceSearchImage.getTop();
            smallRect.bottom = mVoiceSearchImage.getBottom();
            lpSmall = (RelativeLayout.LayoutParams) mVoiceSearchImage.getLayoutParams();
            lpLarge = (RelativeLayout.LayoutParams) mVoiceSearchLargeImage.getLayoutParams();

            largeRect.left = mVoiceSearchLargeImage.getLeft();
            largeRect.top = mVoiceSearchLargeImage.getTop();
            largeRect.right = mVoiceSearchLargeImage.getRight();
            largeRect.bottom = mVoiceSearchLargeImage.getBottom();
        }
    }

    private void startClickAnimator() {
        Logger.verbose(TAG, "startanimator:click");
        // Called before the animator starts, so smallRect holds the resting size.
        saveRect();
        cancelPreviousAnimator();
        mImageState = ImageState.CLICK;
        ValueAnimator sizeAmintor = AnimationUtil.createSizeAnimator(mVoiceSearchImage, smallRect, largeRect, 600);
        sizeAmintor.start();
        saveRect();
        mVoiceSearchImage.setTag(sizeAmintor);
        // Once the 600 ms grow ends, switches to the receiving animation, unless a release or a
        // callback has already set another state.
        mVoiceSearchImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mImageState == ImageState.CLICK) {
                    startRecieveAnimator();
                }
            }
        }, 600);
    }

    /**
     * Stops any running frame animation, then loads and loops the receiving animation list.
     */
    private void startRecieveAnimator() {
        Logger.verbose(TAG, "startanimator:receive");
        saveRect();
        mImageState = ImageState.RECEIVE;
        Drawable d = mVoiceSearchImage.getBackground();
        if (d != null && d instanceof AnimationDrawable) {
            AnimationDrawable voiceAnimationDrawable = (AnimationDrawable) mVoiceSearchImage
                    .getBackground();
            if (voiceAnimationDrawable.isRunning()) {
                voiceAnimationDrawable.stop();
            }
        }
        mVoiceSearchImage.setBackgroundResource(R.drawable.voice_search_receive_animlist);
        AnimationDrawable voiceAnimationDrawable = (AnimationDrawable) mVoiceSearchImage
                .getBackground();

        voiceAnimationDrawable.setOneShot(false);
        voiceAnimationDrawable.start();
    }

    private void startProcessAnimator() {
        Logger.verbose(TAG, "startanimator:process");
        saveRect();
        // Only a receiving image moves to processing. If the state is still CLICK or TOWAKEUP, the
        // background is left as it is.
        if (mImageState == ImageState.RECEIVE) {
            mImageState = ImageState.PROCESS;
            AnimationDrawable voiceAnimationDrawable = (AnimationDrawable) mVoiceSearchImage
                    .getBackground();
            if (voiceAnimationDrawable.isRunning()) {
                voiceAnimationDrawable.stop();
            }
            mVoiceSearchImage.setBackgroundResource(R.drawable.voice_search_process_animlist);
            AnimationDrawable voiceAnimationDrawable1 = (AnimationDrawable) mVoiceSearchImage
                    .getBackground();
            voiceAnimationDrawable1.setOneShot(false);
            voiceAnimationDrawable1.start();
        }
    }

    /**
     * Loops the idle animation and clears the tag, so cancelPreviousAnimator has nothing to cancel
     * until the next size animation.
     */
    private void startWakeUpAnimator() {
        Logger.verbose(TAG, "startanimator:wakeup");
        saveRect();
        mImageState = ImageState.TOWAKEUP;
        Drawable d = mVoiceSearchImage.getBackground();
        if (d != null && d instanceof AnimationDrawable) {
            AnimationDrawable voiceAnimationDrawable = (AnimationDrawable) d;
            if (voiceAnimationDrawable.isRunning()) {
                voiceAnimationDrawable.stop();
            }
        }
        mVoiceSearchImage.setBackgroundResource(R.drawable.voice_search_towakeup_animlist);
        AnimationDrawable voiceAnimationDrawable = (AnimationDrawable) mVoiceSearchImage
                .getBackground();
        voiceAnimationDrawable.setOneShot(false);
        voiceAnimationDrawable.start();
        mToWakeUpAnim = voiceAnimationDrawable;
        mVoiceSearchImage.setTag(null);
    }

    public void hideRecordImage() {
        mVoiceSearchImage.setVisibility(GONE);
    }
    public void showRecordImage() {
        // Restarts the idle animation on every call, even when the image is already visible.
        startWakeUpAnimator();
        if (mVoiceSearchImage.getVisibility() != VISIBLE) {
            mVoiceSearchImage.setVisibility(VISIBLE);
        }
    }
    public void hideRecordImageAni() {

        // Plays the slide-out only when visible, so repeated calls don't replay it.
        // showRecordImageAni mirrors this for a hidden image.
        if (mVoiceSearchImage.getVisibility() == VISIBLE) {
            AnimationSet animation = (AnimationSet) AnimationUtils
                    .loadAnimation(mContext, R.anim.ora_activity_from_bottom_out);
            mVoiceSearchImage.startAnimation(animation);
            mVoiceSearchImage.setVisibility(GONE);
        }


    }
    public void showRecordImageAni() {
        if (mVoiceSearchImage.getVisibility() != VISIBLE) {
            AnimationSet animation = (AnimationSet) AnimationUtils
                    .loadAnimation(mContext, R.anim.ora_activity_from_bottom_in);
            mVoiceSearchImage.startAnimation(animation);
            mVoiceSearchImage.setVisibility(VISIBLE);
        }
    }
    /**
     * Cancels the current timer, releases the recognizer if one was created and recycles the last
     * idle drawable.
     */
    public void destroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (recognizeMethod != null) {
            recognizeMethod.destroy();
        }
        recycleAnimationDrawable(mToWakeUpAnim);
    }


}
