/*
 * A text view that shows a looping three-frame voice-playback animation as a compound drawable.
 * initFrames builds two AnimationDrawables, one per message side, each frame held for 300 ms.
 * setVoiceFrom picks the side, startVoicePlay shows and starts that side's animation, and
 * stopVoicePlay halts both. The playing flag keeps repeated start calls from restarting a running
 * animation.
 */
package com.telnero.ecard.m7.imkfsdk.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.telnero.ecard.R;

public class VoiceAnimImageView extends AppCompatTextView {
    /**
     * Both animations are built once per instance by initFrames and reused for every playback.
     */
    private AnimationDrawable rightAnimation, leftAnimation;
    /**
     * When true, the left animation is drawn at the start of the text; when false, the right one
     * is drawn at the end; read only when playback starts.
     */
    private boolean voiceFrom = false;
    private  boolean playing = false;

    public VoiceAnimImageView(Context context) {
        super(context);
        initFrames();
    }

    public VoiceAnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFrames();
    }

    public VoiceAnimImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFrames();
    }

    /**
     * Each frame gets bounds equal to its intrinsic size before it is added. With three frames of
     * 300 ms and one-shot off, each animation cycles every 900 ms until it is stopped.
     */
    public void initFrames() {

        leftAnimation = new AnimationDrawable();
        Drawable left = this.getResources().getDrawable(R.drawable.kf_chatfrom_voice_playing_f1);
        left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
        leftAnimation.addFrame(left, 300);
        left = this.getResources().getDrawable(R.drawable.kf_chatfrom_voice_playing_f2);
        left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
        leftAnimation.addFrame(left, 300);
        left = this.getResources().getDrawable(R.drawable.kf_chatfrom_voice_playing_f3);
        left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
        leftAnimation.addFrame(left, 300);
        leftAnimation.setOneShot(false);
        leftAnimation.setVisible(true, true);

        rightAnimation = new AnimationDrawable();
        Drawable right = this.getResources().getDrawable(R.drawable.nf_icon_voice_right_default_1);
        right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
        rightAnimation.addFrame(right, 300);
        right = this.getResources().getDrawable(R.drawable.nf_icon_voice_right_default_2);
        right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
        rightAnimation.addFrame(right, 300);
        right = this.getResources().getDrawable(R.drawable.nf_icon_voice_right_default_3);
        right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
        rightAnimation.addFrame(right, 300);
        rightAnimation.setOneShot(false);
        rightAnimation.setVisible(true, true);

    }

    public final void startVoicePlay() {
        // A second start call while playing returns here, so the animation is not reset mid-cycle;
        // stopVoicePlay must run before the side can change.
        if (playing) {
            return;
        }
        playing = true;
        if (voiceFrom) {
            this.setCompoundDrawablesWithIntrinsicBounds(leftAnimation, null, null, null);
            // Stopping first makes start begin again from the first frame, because
            // AnimationDrawable.start does nothing on an animation that is already running.
            leftAnimation.stop();
            leftAnimation.start();
        } else {
            this.setCompoundDrawablesWithIntrinsicBounds(null, null, rightAnimation, null);
            rightAnimation.stop();
            rightAnimation.start();
        }
    }

    /**
     * Both animations are stopped whatever the current side, so this also covers a side change
     * made while playing; the compound drawable stays attached.
     */
    public final void stopVoicePlay() {
        playing = false;
        leftAnimation.stop();
        rightAnimation.stop();
    }

    /**
     * Takes effect on the next startVoicePlay that runs while not playing.
     */
    public final void setVoiceFrom(boolean from) {
        voiceFrom = from;
    }
}
