package com.telnero.ecard.m7.imkfsdk.recordbutton;

import android.media.MediaRecorder;

import com.telnero.ecard.framework.util.Logger;

import java.io.File;
import java.util.UUID;

/**
 * Records one voice message at a time into its folder (AAC in an .m4a file, at most 60 seconds)
 * and reports the voice level while recording.
 */
public class AudioRecordManager {
    private static final String TAG = "AudioRecordManager";
    private static AudioRecordManager instance;

    public interface RecordingListener {
        void onRecorderPrepared();

        void onRecordComplete();

        void onRecording();
    }

    private final String dir;
    private MediaRecorder recorder;
    private String currentFilePath;
    private RecordingListener listener;

    private AudioRecordManager(String dir) {
        this.dir = dir;
    }

    public static synchronized AudioRecordManager getInstance(String dir) {
        if (instance == null) {
            instance = new AudioRecordManager(dir);
        }
        return instance;
    }

    public void setRecordingListener(RecordingListener listener) {
        this.listener = listener;
    }

    public void startRecord() {
        try {
            File folder = new File(dir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(folder, UUID.randomUUID().toString() + ".m4a");
            currentFilePath = file.getAbsolutePath();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(currentFilePath);
            recorder.setMaxDuration(60000);
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && listener != null) {
                        listener.onRecordComplete();
                    }
                }
            });
            recorder.prepare();
            recorder.start();
            if (listener != null) {
                listener.onRecorderPrepared();
                listener.onRecording();
            }
        } catch (Exception e) {
            Logger.error(TAG, "startRecord - " + e);
            release();
        }
    }

    /** 0 (silence) to 12 (loudest), from the peak amplitude since the last call. */
    public int getVoiceLevel() {
        if (recorder == null) {
            return 0;
        }
        try {
            return recorder.getMaxAmplitude() * 12 / 32768;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public String getCurrentFilePath() {
        return currentFilePath;
    }

    /** Ends the recording and keeps the file. */
    public void finishRecord() {
        release();
    }

    /** Ends the recording and deletes the file. */
    public void discardRecord() {
        release();
        if (currentFilePath != null) {
            new File(currentFilePath).delete();
            currentFilePath = null;
        }
    }

    public void release() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Logger.warning(TAG, "release - " + e);
            }
            recorder.release();
            recorder = null;
        }
    }
}
