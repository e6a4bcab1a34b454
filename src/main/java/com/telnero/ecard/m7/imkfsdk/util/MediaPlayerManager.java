package com.telnero.ecard.m7.imkfsdk.util;

import android.media.MediaPlayer;

import com.telnero.ecard.framework.util.Logger;

/**
 * Plays one voice message at a time and tells the listener when it ends.
 */
public class MediaPlayerManager {
    private static final String TAG = "MediaPlayerManager";
    private static MediaPlayerManager instance;

    public interface PlayCompleteListener {
        void onPlayComplete();
    }

    private MediaPlayer player;
    private PlayCompleteListener playCompleteListener;

    public static synchronized MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    public void setPlayCompleteListener(PlayCompleteListener listener) {
        playCompleteListener = listener;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Stops what is playing and plays the file; looping repeats it until stop.
     */
    public void play(String filePath, boolean looping) {
        stop();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
                if (playCompleteListener != null) {
                    playCompleteListener.onPlayComplete();
                }
            }
        });
        try {
            player.setDataSource(filePath);
            player.setLooping(looping);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.error(TAG, "play - " + e);
            stop();
            if (playCompleteListener != null) {
                playCompleteListener.onPlayComplete();
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Logger.warning(TAG, "stop - " + e);
            }
            player.release();
            player = null;
        }
    }
}
