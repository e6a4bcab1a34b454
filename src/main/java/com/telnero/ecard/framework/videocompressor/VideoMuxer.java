/*
 * Collects what an MP4 file needs before it is written. It keeps an ordered list of MuxerTrack
 * objects that accumulate samples, along with the output file, frame size and an mp4parser
 * rotation matrix. Callers add tracks, feed encoded sample metadata by track index, and read the
 * state back through the getters.
 */
package com.telnero.ecard.framework.videocompressor;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.util.ArrayList;

@TargetApi(16)
public class VideoMuxer {


    private File outputFile;
    private ArrayList<MuxerTrack> tracks = new ArrayList<MuxerTrack>();
    private int width;
    private int height;
    private com.googlecode.mp4parser.util.Matrix orientation1 = com.googlecode.mp4parser.util.Matrix.ROTATE_0;

    /**
     * Indexes follow insertion order: the first call returns 0, the second 1.
     */
    public int addTrack(MediaFormat mediaFormat, boolean isAudio) throws Exception {
        tracks.add(new MuxerTrack(tracks.size(), mediaFormat, isAudio));
        return tracks.size() - 1;
    }

    public com.googlecode.mp4parser.util.Matrix getOrientation() {
        return orientation1;
    }

    /**
     * Only 0, 90, 180 and 270 map to a matrix; any other value keeps the previous orientation,
     * which starts as ROTATE_0.
     */
    public void setOrientation(int orientation) {
        if (orientation == 0) {
            orientation1 = com.googlecode.mp4parser.util.Matrix.ROTATE_0;
        } else if (orientation == 90) {
            orientation1 = com.googlecode.mp4parser.util.Matrix.ROTATE_90;
        } else if (orientation == 180) {
            orientation1 = com.googlecode.mp4parser.util.Matrix.ROTATE_180;
        } else if (orientation == 270) {
            orientation1 = com.googlecode.mp4parser.util.Matrix.ROTATE_270;
        }
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }


    /**
     * An index outside the track list is silently ignored; chunkOffset and info are handed to the
     * track unchanged.
     */
    public void writeSampleData(int trackIndex, long chunkOffset, MediaCodec.BufferInfo info) throws Exception {

        if (trackIndex >= 0 && trackIndex < tracks.size()) {
            MuxerTrack track = tracks.get(trackIndex);
            track.addSample(chunkOffset, info);
        }

    }


    public void setOutputFile(File file) {
        outputFile = file;
    }

    public ArrayList<MuxerTrack> getTracks() {
        // Returns the live list, so callers see and can change the muxer's own tracks.
        return tracks;
    }

    public File getOutputFile() {
        return outputFile;
    }


}
