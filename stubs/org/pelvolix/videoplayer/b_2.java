// Stand-in for the play listener (b_2) of the unserved video-player library that PlayerActivity
// uses; DemoQSVideoView reports its changes through it.
package org.pelvolix.videoplayer;

public interface b_2 {
    /** Playback state changed; the value is one of DemoQSVideoView.STATE_*. */
    void a(int state);

    /** Window mode changed; the value is DemoQSVideoView.MODE_NORMAL or MODE_FULLSCREEN. */
    void b(int mode);

    /** A player event: the MediaPlayer info code and its extra. */
    void a(int what, Integer... extra);
}
