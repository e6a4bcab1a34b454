/*
 * Press-and-hold voice recording button. A long press stops any playing clip through the
 * stop-playing listener, sets longPressed and asks AudioRecordManager to start; its prepared
 * callback reaches RecordHandler, which shows the DialogManager dialog, sets recording and starts
 * a worker thread that adds 0.1 s to recordTime every 100 ms and posts volume updates. Finger
 * moves switch between recording and want-to-cancel, and release or cancel goes through
 * stopRecord, which discards, finishes and reports, or cancels the record, then clears the time,
 * the flags and the state. From 50 s a countdown from 10 is shown in the dialog.
 */
package com.telnero.ecard.m7.imkfsdk.recordbutton;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.m7.imkfsdk.util.MediaPlayerManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义录音按钮，支持按下录音、上滑取消、松开结束
 */
public class AudioRecorderButton extends AppCompatButton implements
		AudioRecordManager.RecordingListener {
	/**
	 * Changed only through setState, so dialog text updates happen only on real transitions.
	 */
	private int state = ButtonState.STATE_NORMAL;// 录音状态
	/**
	 * Written on the UI side and read by the worker loop, which ends once it turns false.
	 */
	private volatile boolean recording = false;// 是否开始了录音
	/**
	 * 是否触发了长按
	 */
	private boolean longPressed;

	private DialogManager dialogManager;

	private AudioRecordManager audioRecordManager;

	/**
	 * Starts at 11 so the first BACK_NUM tick shows 10; reset to 11 each time a countdown begins.
	 */
	private int backNum = 11; // 倒计时剩余秒数
	private int voiceValue = 0;// 当前音量等级
	/**
	 * Used for recording time
	 */
	protected volatile float recordTime = 0;

	private Context mContext;

	// 依次为普通状态、正在录音、想要取消
	static class ButtonState {
		static final int STATE_NORMAL = 1;
		static final int STATE_RECORDING = 2;
		static final int STATE_WANT_TO_CANCEL = 3;
	}

	/**
	 * Keeps the button only weakly so queued messages do not keep a discarded view reachable; once
	 * it is gone every message is ignored.
	 */
	static class RecordHandler extends Handler {
		private static final int MSG_RECORDER_PREPARE = 17;
		private static final int MSG_VOICE_CHANGE = 18;
		private static final int VISIBLE_TOO_SHORT = 19;
		private static final int VISIBLE_BACKWARD_SHOW = 20;
		private static final int BACK_NUM = 21;

		private WeakReference<AudioRecorderButton> ownerRef;

		public RecordHandler(AudioRecorderButton owner) {
			this.ownerRef = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			AudioRecorderButton owner = ownerRef.get();
			if (owner != null) { //owner可能已经被回收，需要进行判空
				switch (msg.what) {
					case MSG_RECORDER_PREPARE: // 录音准备完成，显示对话框并开始获取音量
						// The finger was lifted before this arrived: stopRecord has already
						// discarded the record, so no dialog and no timer start.
						if (!owner.longPressed) {
							break;
						}
						// A too-short warning's pending dismiss must not close the new dialog.
						removeMessages(VISIBLE_TOO_SHORT);
						owner.dialogManager.show();
						owner.recording = true;
						Logger.error("AudioRecorder", "MSG_RECORDER_PREPARE msg received, getVoiceLevelRunnable started");
						// Started after recording is set, since the loop exits at once while
						// recording is false.
						new Thread(owner.voiceLevelRunnable).start();
						break;
					case MSG_VOICE_CHANGE:// 录音过程中设置图标变化
						// Creates a dialog manager if none exists before the icon is updated.
						if (owner.dialogManager == null) {
							owner.dialogManager = new DialogManager(owner.mContext);
						}
						owner.voiceValue = owner.audioRecordManager.getVoiceLevel();
						Logger.error("AudioRecorder", "voiceValue:" + owner.voiceValue);
						owner.updateVoiceIcon();
						break;
					case VISIBLE_TOO_SHORT:
						owner.dialogManager.dismiss();
						break;
					case VISIBLE_BACKWARD_SHOW:
						Logger.error("AudioRecorder", "VISIBLE_BACKWARD_SHOW");
						owner.backNum = 11;
						owner.startCountdown();
						break;
					case BACK_NUM:
						// Example: values 10 down to 1 are shown; 11 never appears, and ticks
						// reaching 0 or below only decrement.
						owner.backNum -= 1;
						Logger.error("AudioRecorder", "backNum is " + owner.backNum);
						if (owner.backNum > 0 && owner.backNum <= 10) {
							owner.dialogManager.setTimeText(owner.backNum + "");
						}
						break;
				}
			}
		}
	}

	/**
	 * Built during field setup, so messages are handled on the looper of the thread that
	 * constructs the button.
	 */
	private RecordHandler handler = new RecordHandler(this);

	public AudioRecorderButton(Context context) {
		this(context, null);
	}

	public AudioRecorderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		dialogManager = new DialogManager(context);
		// Records live beside the app's files dir: a files dir of /data/user/0/pkg/files gives
		// /data/user/0/pkg/onlineservice.
		audioRecordManager = AudioRecordManager.getInstance(context
				.getFilesDir().getParent() + "/onlineservice");
		mContext = context;

		audioRecordManager.setRecordingListener(this);
		// 按钮单击事件
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 打印调试日志
				Logger.error("AudioRecorder", "AudioRecorderButton onClick call");
				
			}
		});
		// 按钮长按事件
		this.setOnLongClickListener(new OnLongClickListener() {
			// 长按时停止正在播放的语音并开始录音
			@Override
			public boolean onLongClick(View v) {
				Logger.error("AudioRecorder", "onLongClick call");

				MediaPlayerManager mediaPlayerManager = MediaPlayerManager.getInstance();
				// Playback is stopped only when something is playing and a listener was given
				// through setChatItemPlayingHandler.
				if (mediaPlayerManager.isPlaying() && stopPlayingListener != null) {
					stopPlayingListener.stopPlaying();
				}

				// Set before startRecord so the later prepared message finds it set; stopRecord
				// also reads it to treat a release before preparation as too short.
				longPressed = true;
				audioRecordManager.startRecord();// 长按的时候开始录音
				return false;
			}
		});

	}

	// 录音准备完成的回调
	@Override
	public void onRecorderPrepared() {
		Log.e("AudioRecorder", "wellPrepared called");
		// Posted instead of handled directly, so dialog work runs on the handler's thread whatever
		// thread calls back.
		handler.sendEmptyMessage(RecordHandler.MSG_RECORDER_PREPARE);// 通知显示录音对话框
	}
	
	// 录制完成后要做的动作
	@Override
	public void onRecordComplete() {
		Logger.error("AudioRecorder", "onRecordComplete called");
		// Acts only at 59 s or more: 59.3 is reported as 60 and stopRecord ends the record, which
		// still discards it if the finger is in the cancel area.
		if (recordTime >= 59 ) {
			recordTime = 60;
			stopRecord();
		}
	}
	
	// 正在录音中要做的动作
	@Override
	public void onRecording() {
		Logger.error("AudioRecorder", "onRecording called");
		dialogManager.setWarningText(R.string.audio_recording);
	}
	
	/**
	 * 释放录音资源
	 */
	public void release() {
		audioRecordManager.release();
		if (recordFinishListener != null) {
			recordFinishListener = null;
		}
	}

	/**
	 * 录音期间计时并定时刷新音量的Runnable
	 */
	private Runnable voiceLevelRunnable = new Runnable() {

		// Reset at the start of every run, so each recording triggers the countdown at most once.
		boolean backwardShown = true;
		@Override
		public void run() {
			backwardShown = true;
			// Ends after resetState clears recording, though a sleep already in progress finishes
			// first.
			while (recording) {
				try {
					Thread.sleep(100);
					// Time is counted per tick rather than read from a clock, so recordTime
					// approximates elapsed seconds.
					recordTime += 0.1f;
					handler.sendEmptyMessage(RecordHandler.MSG_VOICE_CHANGE);
					Logger.error("AudioRecorder", "sent MSG_VOICE_CHANGE");
					// floor(recordTime) stays 50 for about ten ticks (50.0 to 50.9); the flag
					// posts the countdown message only on the first.
					if (Math.floor(recordTime) == 50.0 && backwardShown == true) {
						handler.sendEmptyMessage(RecordHandler.VISIBLE_BACKWARD_SHOW);
						backwardShown = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};


	/**
	 * 判断手指是否移出按钮范围
	 */
	private boolean isOutOfBounds(int x, int y) {
		if (x < 0 || x > getWidth()) {
			return true;
		}

		// Example: with height 120, y of -51 or 171 is out while -50 or 170 is still in.
		if (y < -50 || y > getHeight() + 50)// 上下超出按钮50像素视为移出
			{
			return true;
		}
		return false;
	}

	// 按下开始、上滑取消、松开结束的手势处理
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (action) {

		case MotionEvent.ACTION_DOWN:
			Logger.error("AudioRecorder", "ACTION_DOWN");
			// Runs before any long press; since recording is false, setState leaves the dialog
			// text alone.
			setState(ButtonState.STATE_RECORDING);
			break;

		case MotionEvent.ACTION_MOVE:
			// 录音中根据手指位置切换取消状态
			if (recording) {
				if (isOutOfBounds(x, y)) {
					setState(ButtonState.STATE_WANT_TO_CANCEL);
				} else {

					setState(ButtonState.STATE_RECORDING);
				}
			}

			break;

		case MotionEvent.ACTION_UP:
			Logger.error("AudioRecorder", "ACTION_UP");
			// Without a long press the reset leaves flags cleared and state normal, so stopRecord
			// matches no branch and only resets again.
			if (!longPressed) {
				resetState();
			}
			stopRecord();
			break;

		case MotionEvent.ACTION_CANCEL:
			Logger.error("AudioRecorder", "ACTION_CANCEL");
			// Without a long press nothing is recording: only reset, so the last
			// finished record's file is not discarded.
			if (!longPressed) {
				resetState();
			} else {
				setState(ButtonState.STATE_WANT_TO_CANCEL);
			}
			stopRecord();
			break;

		}
		// Passing the event on keeps the view's own handling, which is what fires the long-click
		// and click listeners.
		return super.onTouchEvent(event);
	}

	private void stopRecord() {
		Logger.error("AudioRecorder", "stopRecord");
		// 如果录音时间太短
		if ((recording || longPressed) && recordTime < 1) {
			Logger.error("AudioRecorder", "111");
			dialogManager.showTooShortWarning();
			audioRecordManager.discardRecord();
			handler.sendEmptyMessageDelayed(RecordHandler.VISIBLE_TOO_SHORT, 1000);
		} else if (state == ButtonState.STATE_RECORDING) { // 正常录制结束
			Logger.error("AudioRecorder", "333");
			dialogManager.dismiss();
			if (recordFinishListener != null) {

				Logger.error("AudioRecorder", "mAudioManager.getCurrentFilePath() ：" + audioRecordManager.getCurrentFilePath());
				Logger.error("AudioRecorder", "mTime is " + recordTime);
				recordFinishListener.onRecordFinished(recordTime,
						audioRecordManager.getCurrentFilePath());// 回调录音结果
			}
			audioRecordManager.finishRecord();
		} else if (state == ButtonState.STATE_WANT_TO_CANCEL) { // 取消录制
			Logger.error("AudioRecorder", "222");
			dialogManager.setWarningText(R.string.audio_cancel);
			dialogManager.dismiss();
			audioRecordManager.discardRecord();
		}

		// Runs after every branch, so each stop ends in the normal state with time and flags
		// cleared.
		resetState();
	}

	/**
	 * 改变录制状态
	 */
	private void setState(int state) {
		// Same-state calls are ignored, so repeated moves do not rewrite the dialog text.
		if (this.state != state) {
			this.state = state;
			switch (state) {
			case ButtonState.STATE_RECORDING:
				// Recording text is shown only after preparation, when the dialog exists.
				if (recording) {
					dialogManager.setWarningText(R.string.audio_recording);
				}
				break;
			case ButtonState.STATE_WANT_TO_CANCEL:
				dialogManager.setWarningText(R.string.audio_cancel);
				break;
			}
		}
	}

	// 恢复状态及标志位
	private void resetState() {
		Log.e("AudioRecorder", "reset called");
		recording = false;
		longPressed = false;
		recordTime = 0;
		setState(ButtonState.STATE_NORMAL);

	}

	// 倒计时：每秒发送一次BACK_NUM，直到剩余秒数小于0
	private void startCountdown() {
		// Each call posts one tick and schedules itself again one second later on a new daemon
		// Timer, reading backNum from the timer thread while the handler decrements it.
		if (backNum >= 0) {
			handler.sendEmptyMessage(RecordHandler.BACK_NUM);
			new Timer(true).schedule(new TimerTask() {
				@Override
				public void run() {
					startCountdown();
				}
			}, 1000);
		}
	}
	
	public interface RecordFinishListener {
		// 录制结束后的回调
		void onRecordFinished(float seconds, String filePath);
	}

	public interface StopPlayingListener {
		void stopPlaying();
	}

	private RecordFinishListener recordFinishListener;
	private StopPlayingListener stopPlayingListener;
	
	//更新麦克风的图标
	private void updateVoiceIcon() {
		Log.e("AudioRecorder", "VoiceValue is " + String.valueOf(voiceValue));
		// Level mapping: 0 to 2 gives image 1, 3 to 6 image 2, 7 to 8 image 3, 9 to 10 image 4,
		// above 10 image 5; a level of 7 shows the third.
		if (voiceValue <= 2) {
			Log.e("AudioRecorder", "VoiceValue path1");
			dialogManager.setMicImage(R.drawable.nf_icon_mic_l_1_disabled);
		} else if (voiceValue > 2 && voiceValue <= 6) {
			Log.e("AudioRecorder", "VoiceValue path2");
			dialogManager.setMicImage(R.drawable.nf_icon_mic_l_2_disabled);
		} else if (voiceValue > 6 && voiceValue <= 8) {
			Log.e("AudioRecorder", "VoiceValue path3");
			dialogManager.setMicImage(R.drawable.nf_icon_mic_l_3_disabled);
		} else if (voiceValue > 8 && voiceValue <= 10) {
			Log.e("AudioRecorder", "VoiceValue path4");
			dialogManager.setMicImage(R.drawable.nf_icon_mic_l_4_disabled);
		} else if (voiceValue > 10) {
			Log.e("AudioRecorder", "VoiceValue path5");
			dialogManager.setMicImage(R.drawable.nf_icon_mic_l_5_disabled);
		}
	}
	
	//设置录音监听
	public void setRecordFinishListener(RecordFinishListener recordFinishListener) {
		this.recordFinishListener = recordFinishListener;

	}
	
	//设置停止播放监听
	public void setChatItemPlayingHandler(StopPlayingListener listener) {
		this.stopPlayingListener = listener;
	}
}
