package com.telnero.ecard.framework.videocompressor;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.util.ArrayList;

/**
 * One track of a VideoMuxer: its format and the position, size and time of each sample written
 * for it.
 */
@TargetApi(16)
public class MuxerTrack {
    private final int trackId;
    private final MediaFormat format;
    private final boolean audio;
    private final ArrayList<long[]> samples = new ArrayList<long[]>();

    public MuxerTrack(int trackId, MediaFormat format, boolean audio) {
        this.trackId = trackId;
        this.format = format;
        this.audio = audio;
    }

    /**
     * Records a sample that starts at offset in the output and has the size and time of info.
     */
    public void addSample(long offset, MediaCodec.BufferInfo info) {
        samples.add(new long[]{offset, info.size, info.presentationTimeUs, info.flags});
    }
}
