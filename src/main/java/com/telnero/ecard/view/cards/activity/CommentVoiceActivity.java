/*
 * Records a voice remark for a card in press-and-hold segments, joins the segments into one AMR
 * file and saves it as a remark. Pressing the record button starts a MediaRecorder writing to a
 * new segment file, plus a 10 ms timer that counts down the remaining seconds. Releasing calls
 * mergeRecordings, which stops the recorder, appends the segment to segmentPaths and rewrites
 * every kept segment into a new file at currentPath. Recorded time adds up across presses in
 * totalDuration and recordedSeconds, and going past 60 seconds stops recording and saves at once.
 * Saving builds a CardRemark with JSON content, stores it through RemarkModel and posts message 4
 * to ResultHandler, which hands the remark back to the caller and finishes.
 */
package com.telnero.ecard.view.cards.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.view.cards.utils.MusicPlayer;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record voice to note
 */
public class CommentVoiceActivity extends AppCompatActivity {

    private SimpleTitleBar titleBar;
    /**
     * Set by timerTask once the limit is passed; it makes ACTION_UP skip the merge, because the
     * timer has already merged and saved.
     */
    private boolean timeUp;
    private ImageView recordButton;
    /**
     * Start of the current segment in milliseconds; 0 marks that recorder.start() failed, which
     * ACTION_UP checks before merging.
     */
    private long startTime;
    private long stopTime;
    /**
     * Sum of all segment lengths in milliseconds across presses; nothing in this class resets it.
     */
    private long totalDuration;
    /**
     * Whole seconds of totalDuration, used by the timer's countdown and by mergeRecordings to
     * reject recordings under one second; deleteTempRecord sets it back to 0.
     */
    private int recordedSeconds;
    /**
     * Last countdown value computed by timerTask, shown again after a merge.
     */
    int remainingSeconds = 0;

    private String encodedRecord;
    private MediaRecorder recorder;
    /**
     * Merged file written by mergeRecordings, played by the voice bubble and saved as the remark's
     * audio; null until the first merge.
     */
    private String currentPath = null;
    /**
     * Segment file of the current press; deleteTempRecord empties it after deleting the file.
     */
    private String tempPath = ""; // 临时录音(.amr)
    private String recordDir;
    private boolean recordStopped = false;
    private boolean recordCancelled = false;
    private TextView soundLengthView;
    private TextView noticeView;
    private TextView voiceLengthView;
    private LinearLayout voiceLayout;
    /**
     * Segment files in recording order; every merge concatenates all of them, and a non-empty list
     * makes back ask for confirmation.
     */
    private ArrayList<String> segmentPaths = new ArrayList<String>();
    private ArrayList<String> pendingPaths = new ArrayList<String>();
    /**
     * Paths written as audio entries into the remark content.
     */
    private ArrayList<String> audioPaths = new ArrayList<String>();
    /**
     * Entries serialized by buildContentJson.
     */
    private List<CardRemark.Comment> attachments = new ArrayList<CardRemark.Comment>();

    private MusicPlayer audioPlayer;

    private ObjectAnimator blinkAnimator;

    private ValueAnimator pressAnimator;

    /**
     * Last scale reached by the press animation, so a cancelled press can grow back from that
     * point instead of jumping.
     */
    private float pressScale = 1.0f;

    private RemarkModel remarkManager;
    private long cardId;
    private CardInfo cardInfo;
    private CardRemark remark;

    /**
     * Carries both the save message and the timer's repeated posts.
     */
    private ResultHandler resultHandler = new ResultHandler(this);

    /**
     * Release bounce: scales both axes from startScale back to 1.0 over 150 ms.
     */
    private ValueAnimator createScaleAnimator(float startScale, final View target) {
        ValueAnimator animator = ValueAnimator.ofFloat(startScale, 1.0f);
        animator.setDuration(150);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final float value = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                target.setScaleY(value);
                target.setScaleX(value);
            }
        });
        return animator;
    }

    /**
     * Shrinks the button to 0.93 over 150 ms and records each frame's scale in pressScale. If the
     * finger lifts before it ends, cancel starts a scale animator from the value reached back to
     * 1.0.
     */
    private ValueAnimator createPressAnimator(final View target) {
        ValueAnimator pressAnimator = ValueAnimator.ofFloat(1.0f, 0.93f);
        pressAnimator.setDuration(150);
        pressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = (float) animation.getAnimatedValue();
                target.setScaleX(value);
                target.setScaleY(value);
                pressScale = value;
            }
        });
        pressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                createScaleAnimator(pressScale, target).start();
            }
        });
        return pressAnimator;
    }

    /**
     * Fades the bubble between alpha 1.0 and 0.3 every 500 ms with no end until cancelled; cancel
     * restores alpha 1 so the bubble is not left dim.
     */
    private ObjectAnimator createBlinkAnimator(final View target) {
        ObjectAnimator blinkAnimator = ObjectAnimator.ofFloat(target, "alpha", 1.0f, 0.3f);
        blinkAnimator.setDuration(500);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
        blinkAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                target.setAlpha(1);
            }
        });

        return blinkAnimator;
    }

    /**
     * Confirms leaving with unrecorded work; OK stops any playback and finishes with a slide-out
     * transition, Cancel only dismisses.
     */
    private void showDeleteDialog(int resId) {

        OraDialog.Builder builder = new OraDialog.Builder(this, R.style.OraDialogDefault);
        View dialogView = View.inflate(this, R.layout.card_delete_dialog, null);
        builder.setCustomView(dialogView);
        TextView dialogMessage = (TextView)dialogView.findViewById(R.id.dialog_message);
        dialogMessage.setMaxLines(2);
        dialogMessage.setText(resId);

        builder.setPositiveTextColor(R.color.public_blue);

        builder.setNegativeTextColor(R.color.public_blue);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }
                finish();
                overridePendingTransition(0, R.anim.ora_activity_from_bottom_out);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        builder.create(true).show();
    }

    /**
     * Left button goes through handleBack, and the right "Save" button builds and stores the
     * remark. Save starts disabled and is enabled only after a merge succeeds.
     */
    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.ic_remarke_cancel);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        titleBar.setTitleText("语音备注");
        titleBar.setTitleTextSize(18);
        titleBar.setRightText1("保存");
        titleBar.setRightText1Size(16);
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                buildRemark();

                // Code 4 is the only value ResultHandler acts on; it reports success and finishes
                // after the remark is already stored.
                Message msg = new Message();
                msg.what = 4;
                msg.obj = remark;
                resultHandler.sendMessage(msg);
            }
        });

        disableSaveButton();
    }

    /**
     * With no kept segments, back leaves directly; otherwise the user must confirm discarding
     * them.
     */
    private void handleBack() {
        if(segmentPaths == null || segmentPaths.size() == 0) {
            onBackPressed();
        } else {
            showDeleteDialog(R.string.programme_content_wont_save);
        }
    }

    /**
     * Disabling also grays the text so the state is visible.
     */
    private void disableSaveButton() {
        titleBar.setRight1Enable(false);
        titleBar.setRightText1Color(getResources().getColor(R.color.text_gray));
    }

    private void enableSaveButton() {
        titleBar.setRight1Enable(true);
        titleBar.setRightText1Color(getResources().getColor(R.color.text_white));
    }

    /**
     * Type 2 and a null server id are stored with the time in seconds and alarm -1. cardInfo must
     * be non-null, so the card looked up in onCreate must exist.
     */
    private void buildRemark() {
        remark = new CardRemark();
        remark.setCardId(cardId);
        remark.setVcardId(cardInfo.getServerId());
        remark.setType(2);
        remark.setServerId(null);
        remark.setContent(buildContentJson());
        remark.setRemarkTime(System.currentTimeMillis() / 1000);
        remark.setAlarmTime(-1L);

        remarkManager.addRemark(remark);
    }

    /**
     * Adds currentPath to audioPaths, turns every path into an "audio" comment in attachments,
     * then writes every attachment as an object with "type" from getAuthor and "content" from
     * getBody. Both lists are fields and grow on each call. An entry whose put fails is logged and
     * left out of the array.
     */
    private String buildContentJson() {
        // 1、音频
        audioPaths.add(currentPath);
        if (audioPaths != null && audioPaths.size() > 0) {
            for (int i = 0; i < audioPaths.size(); i++) {
                CardRemark.Comment comment = new CardRemark.Comment("audio", audioPaths.get(i));
                attachments.add(comment);
            }
        }

        JSONArray json = new JSONArray();
        JSONObject object;
        for (int i = 0; i < attachments.size(); i++) {
            object = new JSONObject();
            CardRemark.Comment comment = attachments.get(i);

            try {
                object.put("type", comment.getAuthor());
                object.put("content", comment.getBody());
                json.put(object);
            } catch (JSONException jsone) {
                jsone.printStackTrace();
            }
        }

        return json.toString();
    }

    /**
     * Static with a WeakReference so queued messages do not keep the activity alive; messages
     * arriving after it is collected are ignored.
     */
    private static class ResultHandler extends Handler {

        private final WeakReference<CommentVoiceActivity> activityRef;

        ResultHandler(CommentVoiceActivity activity) {
            activityRef = new WeakReference<CommentVoiceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final CommentVoiceActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Shows a toast, then returns RESULT_OK with "save_item" true and the serialized
            // remark under "remark". It also logs an analytics event and closes the screen.
            switch (msg.what) {
                case 4:
                    ToastUtils.showToast(activity,
                            activity.getResources().getString(R.string.save_success));

                    Intent intent = new Intent();
                    intent.putExtra("save_item", true);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("remark", (CardRemark)msg.obj);
                    intent.putExtras(bundle);
                    activity.setResult(RESULT_OK, intent);

                    MobclickAgent.onEvent(activity, "OP0802");

                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the shrink is still running, cancelling it makes its listener scale back from pressScale;
     * otherwise the bounce starts from the full 0.93 shrink.
     */
    private void toggleRecordAnimation() {
        if(pressAnimator != null && pressAnimator.isRunning()) {
            pressAnimator.cancel();
        } else {
            createScaleAnimator(0.93F, recordButton).start();
        }
    }

    private String currentTimeName() {
        long currentTime = System.currentTimeMillis();
        // Builds the merged file name from the date and time to the second in the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH：mm：ss");
        return dateFormat.format(new Date(currentTime));
    }

    /**
     * Listeners use audioPlayer, so initRecordDir must run first, as onCreate does.
     */
    public void initViews() {
        initTitleBar();

        soundLengthView = (TextView) findViewById(R.id.chat_tv_sound_length);
        noticeView = (TextView) findViewById(R.id.chat_tv_sound_notice);
        recordButton = (ImageView) findViewById(R.id.chat_record);
        voiceLayout = (LinearLayout) findViewById(R.id.voice_layout);
        voiceLengthView = (TextView) findViewById(R.id.chat_tv_voice_len);

        recordButton.setOnTouchListener(new RecordTouchListener());
        // Tapping the bubble toggles playback of the merged file.
        voiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(audioPlayer.isPlaying()) {
                    audioPlayer.stop();

                } else {
                    playRecord();
                    audioPlayer.play(currentPath);
                }
            }
        });
    }

    /**
     * Installs a completion listener that does nothing before each play.
     */
    public void playRecord() {

        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
    }

    /**
     * Drives one recording segment per press; returning true consumes every event so UP and CANCEL
     * reach this listener.
     */
    private class RecordTouchListener implements View.OnTouchListener {
        private float touchStartY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    MobclickAgent.onEvent(CommentVoiceActivity.this, "OP0805");

                    voiceLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.op_icon_record_voice_default));

                    // Kept so ACTION_MOVE can measure how far the finger moved up.
                    touchStartY = event.getY();
                    recordButton.setImageDrawable(getResources().getDrawable(R.drawable.op_icon_voice_pressed));

                    noticeView.setText("松开暂停录音");

                    // Segment name: time to the second plus a random 0–999 inside recordDir.
                    tempPath = recordDir + generateRecordName() +".amr";
                    pressAnimator = createPressAnimator(recordButton);
                    pressAnimator.start();

                    // mergeRecordings drops the recorder reference, so a press usually gets a new
                    // recorder. The calls below follow MediaRecorder's required order: source,
                    // format, output file and encoder, then prepare.
                    if(recorder != null) {
                        recorder.reset();
                    } else {
                        recorder = new MediaRecorder();
                    }
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    recorder.setOutputFile(tempPath);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    // A failed prepare is only logged; start then throws and is handled below.
                    try {
                        recorder.prepare();
                    } catch (IOException e) {
                        Logger.info("recoder", "prepare() failed-Exception-" + e.toString());
                    }

                    // startTime is set only when start succeeds, and the first timer tick comes 10
                    // ms later. On failure startTime 0 sends ACTION_UP to the no-merge branch.
                    try {
                        recorder.start();
                        startTime = System.currentTimeMillis();
                        resultHandler.postDelayed(timerTask, 10);
                    } catch (Exception e) {
                        startTime = 0;
                        Logger.info("recoder", "prepare() failed-Exception-" + e.toString());
                    }

                    voiceLayout.setVisibility(View.VISIBLE);
                    blinkAnimator = createBlinkAnimator(voiceLayout);
                    blinkAnimator.start();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // A finger less than 20 px above the start point, or below it, clears
                    // recordCancelled and restores the pressed icon; moving higher changes nothing
                    // here.
                    float moveY = event.getY();
                    if( (touchStartY - moveY) < 20) {
                        recordCancelled = false;

                        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.op_icon_voice_pressed));
                    }

                    break;

                case MotionEvent.ACTION_UP:

                    // Normal release: the recorder started and the time limit was not reached.
                    if (!timeUp && startTime != 0) {//没超时才会执行到这里

                        stopTime = System.currentTimeMillis();
                        // Example: segments of 2400 and 650 ms give totalDuration 3050, so
                        // recordedSeconds 3, and the remainder 50 < 100 lowers it to 2.
                        totalDuration += (stopTime - startTime);
                        recordedSeconds = (int) totalDuration / 1000;
                        if (totalDuration % 1000 < 100) {
                            recordedSeconds--;
                        }

                        // Stops the recorder and timer and rebuilds the merged file, or drops the
                        // segment if under one second.
                        mergeRecordings();

                        recordButton.setVisibility(View.VISIBLE);
                        try {
                            encodedRecord = StringUtils2.encodeFileToBase64(tempPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // recordCancelled may have been set by the merge (too short or stop
                        // failure) or by ACTION_CANCEL; then the segment is deleted and the bubble
                        // hidden, else the total seconds are shown.
                        if (recordCancelled) {
                            deleteTempRecord();
                            noticeView.setText("录音取消");
                            voiceLayout.setVisibility(View.GONE);
                        } else {
                            voiceLayout.setVisibility(View.VISIBLE);
                            voiceLengthView.setText(recordedSeconds + "\"");
                        }

                    } else if (!timeUp) {
                        // The recorder did not start, so this press has nothing to merge.
                        if(blinkAnimator != null && blinkAnimator.isRunning()) {
                            blinkAnimator.cancel();
                            blinkAnimator = null;
                        }
                        voiceLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.op_icon_record_default));
                        noticeView.setText("按住说话");
                    } else { // 超时修改text，同时停止了录音,而松开按钮仍执行这个函数, 不要处理
                        noticeView.setText("重新录音");
                    }

                    // Every release resets the icon and bounces the button back.
                    recordButton.setImageDrawable(getResources().getDrawable(R.drawable.op_icon_voice_default));
                    toggleRecordAnimation();
                    break;

                // 取消时停止计时器并重置状态
                case MotionEvent.ACTION_CANCEL:
                    Logger.info("record_test", "权限影响录音录音");
                    resultHandler.removeCallbacks(timerTask);
                    toggleRecordAnimation();
                    if(recorder != null) {
                        recorder.release();
                        recorder = null;
                        System.gc();
                    }
                    recordButton.setImageDrawable(getResources().getDrawable(R.drawable.op_icon_voice_default));
                    recordButton.clearAnimation();
                    if(blinkAnimator != null && blinkAnimator.isRunning()) {
                        blinkAnimator.cancel();
                        blinkAnimator = null;
                    }
                    voiceLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.op_icon_record_default));
                    noticeView.setText("按住说话");
                    recordCancelled = true;
                    break;

            }


            return true;
        }
    }

    /**
     * Creates the recordings folder on external storage if missing and takes the shared
     * MusicPlayer.
     */
    public void initRecordDir() {

        recordDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/AsRecrod/Sounds/";
        File file = new File(recordDir);
        if (!file.exists())
            file.mkdirs();
        audioPlayer = MusicPlayer.getInstance();
    }

    /**
     * Runs every 10 ms while recording. sec is whole seconds of the current segment and the shown
     * value is 59 - sec - recordedSeconds; with 20 seconds already kept and 15 into this press it
     * shows 24".
     */
    Runnable timerTask = new Runnable() {
        public void run() {
            try {
                int sec = (int) (System.currentTimeMillis() - startTime) / 1000;

                remainingSeconds = 59 - sec - recordedSeconds;
                soundLengthView.setText((59 - sec - recordedSeconds) + "\"");

                // Triggers once sec + recordedSeconds passes 60, e.g. 20 + 41. Forcing
                // recordedSeconds to 59 keeps the segment in the merge, and the button is then
                // disabled and the remark saved as Save does.
                if (sec + recordedSeconds > 60) {//不要改动~~~~~~~~
                    timeUp = true;
                    recordedSeconds = 59;
                    voiceLengthView.setText("60");
                    mergeRecordings();
                    Toast.makeText(CommentVoiceActivity.this, "时间过长", Toast.LENGTH_SHORT).show();
                    recordButton.setEnabled(false);
                    resultHandler.removeCallbacks(timerTask);

                    buildRemark();

                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = remark;
                    resultHandler.sendMessage(msg);
                } else {
                    // Keeps ticking only while under the limit.
                    resultHandler.postDelayed(this, 10);
                    timeUp = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stops the blinking and restores the bubble background. A total under one second deletes the
     * segment and marks the press cancelled; otherwise the segment joins the list and all segments
     * are rewritten into a new file. In both cases it then stops and releases the recorder,
     * removes the timer and drops the recorder reference.
     */
    public void mergeRecordings() {
        recordButton.clearAnimation();
        if(blinkAnimator != null && blinkAnimator.isRunning()) {
            blinkAnimator.cancel();
            blinkAnimator = null;
        }
        voiceLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.op_icon_record_default));

        // 录制时间小于1秒,提示录制时间太短
        if (recordedSeconds < 1) {
            deleteTempRecord();
            recordCancelled = true;
            Toast.makeText(this, "录音时间太短，长按开始录音", Toast.LENGTH_SHORT).show();
        } else {
            noticeView.setText("按住继续录音");
            // Added before copying so the new merged file includes this segment.
            segmentPaths.add(tempPath);

            currentPath = recordDir + currentTimeName()+".amr";
            FileInputStream in = null;
            FileOutputStream out = null;
            int bytesAvailable;
            int bytesRead;
            try {
                out = new FileOutputStream(currentPath);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }

            // Each segment is read whole into a buffer sized by available(). The first is copied
            // as is, and later ones skip their 6-byte AMR file header so the result has one
            // header. Example: segments of 1000 and 800 bytes give 1000 + 794 = 1794 bytes.
            int position = 0;
            boolean merged = false;
            try {
                while(position < segmentPaths.size()) {
                    File file = new File(segmentPaths.get(position));
                    in = new FileInputStream(file);
                    bytesAvailable = in.available(); // 当前音频段的大小
                    byte[] buffer = new byte[bytesAvailable];
                    bytesRead = buffer.length;

                    // 复制原文件(第一段)
                    if(position == 0) {
                        if((in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                    } else {
                        if ((in.read(buffer)) != -1) {
                            out.write(buffer, 6, bytesRead - 6);  //去掉文件头部
                        }
                    }

                    in.close();
                    position ++;
                }
                // Reached only when every segment was copied without an exception.
                merged = true;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(CommentVoiceActivity.this, "录音合成出错，请重试！", Toast.LENGTH_LONG).show();
            } finally {
                try {
                    out.flush();
                    out.close();
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Shows the remaining seconds from the timer's last tick.
            soundLengthView.setText(remainingSeconds + "\"");
            // Save is enabled only when the merge finished.
            if (merged) {
                Logger.info("record_test", "录音成功");
                enableSaveButton();
            } else {
                disableSaveButton();
            }
        }

        // If stopping fails, the segment is removed from the list, the press is marked cancelled
        // and the user is asked to record again.
        try {
            recorder.stop();
            recorder.reset();
            recorder.release();
            recordStopped = true;
        } catch (Exception e) {
            Logger.info("recoder", "stop() failed");
            recordCancelled = true;
            segmentPaths.remove(tempPath);
            recordButton.setVisibility(View.VISIBLE);
            soundLengthView.setText("");
            Toast.makeText(this, "录音发生错误,请重新录音", Toast.LENGTH_LONG).show();
            Logger.info("record_test", "录音发生错误");
        }

        resultHandler.removeCallbacks(timerTask);

        // Dropping the reference makes the next press create a fresh recorder.
        if(recorder != null) {
            recorder = null;
            System.gc();
        }
    }

    /**
     * 随机生成录音文件名
     */
    public String generateRecordName() {
        // Fourteen date digits followed by 0–999 without padding; Locale.CHINA fixes the digit
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyyMMddHHmmss", Locale.CHINA);
        String date = formatter.format(new Date(System.currentTimeMillis()));
        Random r = new Random();
        return date + r.nextInt(1000);
    }

    /**
     * Permissions for recording audio and writing the files to external storage.
     */
    static final String[] PERMISSIONS = new String[] {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Locks portrait and reads card_id (default 0) to load the card. initRecordDir runs before
     * initViews because the listeners need audioPlayer.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_comment_voice);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        remarkManager = new RemarkModel(this);
        cardId = getIntent().getLongExtra("card_id", 0);

        CardModel cardModel = new CardModel(this);
        cardInfo = cardModel.getCard(cardId);


        initRecordDir();
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the endless blink so it does not outlive the screen.
        if(blinkAnimator != null) {
            blinkAnimator.cancel();
            blinkAnimator = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, not key repeats, goes through handleBack, and the key is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            handleBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 删除录音文件
     */
    public void deleteTempRecord() {
        // Resets the second count even when there is no file. Emptying tempPath afterwards makes
        // repeated calls delete nothing.
        recordedSeconds = 0;
        if (!"".equals(tempPath)) {
            try {
                File file = new File(tempPath);
                file.delete();
                tempPath = "";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
