// Stand-in for DemoQSVideoView of the unserved video-player library that PlayerActivity uses:
// a FrameLayout with a MediaPlayer drawing on a SurfaceView, a cover ImageView shown until
// playback starts, and a control container (tap: play/pause, close button, delete button for
// one's own video, vertical drag to close). Only the members PlayerActivity calls.
package org.pelvolix.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class DemoQSVideoView extends FrameLayout implements SurfaceHolder.Callback {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSE = 4;
    public static final int STATE_AUTO_COMPLETE = 5;
    /** The state in which PlayerActivity keeps no position. */
    public static final int STATE_ERROR = 6;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_FULLSCREEN = 1;

    /** Aspect modes of setAspectRatio: fit, fill (crop), original size, stretch, 16:9 fit, 4:3 fit. */
    private static final int AR_FIT = 0, AR_FILL = 1, AR_ORIGINAL = 2, AR_STRETCH = 3, AR_16_9 = 4, AR_4_3 = 5;

    /**
     * True while the source counts as a network one; PlayerActivity clears it for a local file.
     * This stand-in shows no network prompt, so it only keeps the value.
     */
    public boolean i = true;

    private final SurfaceView surfaceView;
    private final ImageView coverView;
    private final FrameLayout controlContainer;
    private final ImageView startButton;
    private final ImageView deleteButton;
    private final d_2 dragHelper;

    private MediaPlayer player;
    private SurfaceHolder surfaceHolder;
    private b_2 playListener;
    private String url;
    private int state = STATE_NORMAL;
    private int mode = MODE_NORMAL;
    private int aspectRatio = AR_FIT;
    private int pendingSeek;
    private int videoWidth, videoHeight;

    public DemoQSVideoView(Context context) {
        this(context, null);
    }

    public DemoQSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xff000000);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        coverView = new ImageView(context);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        controlContainer = new FrameLayout(context);
        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        controlContainer.addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ImageView closeButton = new ImageView(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        controlContainer.addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        deleteButton = new ImageView(context);
        deleteButton.setImageResource(android.R.drawable.ic_menu_delete);
        deleteButton.setVisibility(GONE);
        controlContainer.addView(deleteButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        addView(controlContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        dragHelper = new d_2(this);
        controlContainer.setOnTouchListener(dragHelper);
        controlContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (e()) {
                    c();
                } else {
                    b();
                }
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dragHelper.closeNow();
            }
        });
        // Asks the host to delete the video: the broadcast PlayerActivity's receiver listens for.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.telnero.ecard.view.cards.activity");
                intent.setPackage(getContext().getPackageName());
                intent.putExtra("name", "delvideo");
                getContext().sendBroadcast(intent);
            }
        });
    }

    public void setCallback(d_2.a_2 callback) {
        dragHelper.setCallback(callback);
    }

    public void setPlayListener(b_2 listener) {
        playListener = listener;
    }

    public ImageView getCoverImageView() {
        return coverView;
    }

    public View getControlContainer() {
        return controlContainer;
    }

    /** Sets the control container's layout. */
    public void a(FrameLayout.LayoutParams params) {
        controlContainer.setLayoutParams(params);
    }

    /** Chooses the decoder; this stand-in has the one MediaPlayer backend, so there is no choice. */
    public void setiMediaControl(int mediaControl) {
    }

    /** Sets the source (the title is not shown here); playback starts with b(). */
    public void a(String url, String title) {
        this.url = url;
    }

    /** Shows the delete button (for one's own video) or hides it. */
    public void b(boolean showDelete) {
        deleteButton.setVisibility(showDelete ? VISIBLE : GONE);
    }

    /** Plays: resumes a prepared or paused player, otherwise prepares the source and starts. */
    public void b() {
        if (state == STATE_PREPARED || state == STATE_PAUSE || state == STATE_AUTO_COMPLETE) {
            player.start();
            setState(STATE_PLAYING);
            return;
        }
        if (url == null || state == STATE_PREPARING || state == STATE_PLAYING) {
            return;
        }
        f();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setState(STATE_PREPARED);
                if (pendingSeek > 0) {
                    mp.seekTo(pendingSeek);
                    pendingSeek = 0;
                }
                mp.start();
                setState(STATE_PLAYING);
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                applyAspectRatio();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setState(STATE_AUTO_COMPLETE);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setState(STATE_ERROR);
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (playListener != null) {
                    playListener.a(what, extra);
                }
                return false;
            }
        });
        try {
            player.setDataSource(getContext(), Uri.parse(url));
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            player.prepareAsync();
            setState(STATE_PREPARING);
        } catch (Exception e) {
            setState(STATE_ERROR);
        }
    }

    /** Pauses. */
    public void c() {
        if (state == STATE_PLAYING) {
            player.pause();
            setState(STATE_PAUSE);
        }
    }

    /** Back pressed: leaves full screen and returns true, or returns false when not in it. */
    public boolean d() {
        if (mode != MODE_FULLSCREEN) {
            return false;
        }
        Activity activity = activity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        setMode(MODE_NORMAL);
        return true;
    }

    /** Whether it is playing. */
    public boolean e() {
        return state == STATE_PLAYING;
    }

    /** Releases the player; the source stays set, so b() prepares it again. */
    public void f() {
        if (player != null) {
            player.release();
            player = null;
        }
        setState(STATE_NORMAL);
    }

    /** Full screen: the host activity turns to landscape (the caller uses it for wide videos). */
    public void g() {
        Activity activity = activity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setMode(MODE_FULLSCREEN);
    }

    /** Hides the navigation bar, so the control container can take the whole screen. */
    public void u() {
        setSystemUiVisibility(SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Seeks to the position in ms, or keeps it for the next start. */
    public void a(int position) {
        if (state == STATE_PREPARED || state == STATE_PLAYING || state == STATE_PAUSE || state == STATE_AUTO_COMPLETE) {
            player.seekTo(position);
        } else {
            pendingSeek = position;
        }
    }

    public int getPosition() {
        if (state == STATE_PREPARED || state == STATE_PLAYING || state == STATE_PAUSE || state == STATE_AUTO_COMPLETE) {
            return player.getCurrentPosition();
        }
        return pendingSeek;
    }

    public int getCurrentState() {
        return state;
    }

    /** Sets the aspect mode (0 to 5, see AR_*). */
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        applyAspectRatio();
    }

    private void applyAspectRatio() {
        int w = getWidth();
        int h = getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || w <= 0 || h <= 0) {
            return;
        }
        float ratio = aspectRatio == AR_16_9 ? 16f / 9f : aspectRatio == AR_4_3 ? 4f / 3f : (float) videoWidth / videoHeight;
        int width, height;
        if (aspectRatio == AR_STRETCH) {
            width = w;
            height = h;
        } else if (aspectRatio == AR_ORIGINAL) {
            width = videoWidth;
            height = videoHeight;
        } else if ((aspectRatio == AR_FILL) == ((float) w / h > ratio)) {
            width = w;
            height = Math.round(w / ratio);
        } else {
            height = h;
            width = Math.round(h * ratio);
        }
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            surfaceView.setLayoutParams(params);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                applyAspectRatio();
            }
        });
    }

    private void setState(int state) {
        this.state = state;
        coverView.setVisibility(state == STATE_PLAYING || state == STATE_PAUSE ? GONE : VISIBLE);
        startButton.setVisibility(state == STATE_PLAYING || state == STATE_PREPARING ? GONE : VISIBLE);
        if (playListener != null) {
            playListener.a(state);
        }
    }

    private void setMode(int mode) {
        this.mode = mode;
        if (playListener != null) {
            playListener.b(mode);
        }
    }

    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) {
            player.setDisplay(null);
        }
    }
}
