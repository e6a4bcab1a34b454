package com.telnero.ecard.framework.videocompressor;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Prepares a picked video for sending: its video and audio tracks are written into a new MP4 file
 * (outputFile) in the app's cache; targetWidth/targetHeight hold the video's size and rotation its
 * rotation in degrees. The streams are copied
 * as they are, without re-encoding. One conversion runs at a time; cancel stops it.
 */
@TargetApi(18)
public class MediaController {
    private static final String TAG = "MediaController";
    private static MediaController instance;

    public int targetWidth = 640;
    public int targetHeight = 480;
    public int rotation = 0;
    public File outputFile;
    private volatile boolean cancelled = false;

    public static synchronized MediaController getInstance() {
        if (instance == null) {
            instance = new MediaController();
        }
        return instance;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Blocks until the file is written; returns false when the source has no track to copy, when
     * it cannot be read or written, or when cancelled.
     */
    public synchronized boolean compress(String path) {
        cancelled = false;
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        File output = new File(BaseApplication.getAppContext().getCacheDir(), "VIDEO_" + System.currentTimeMillis() + ".mp4");
        try {
            extractor.setDataSource(path);
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Map<Integer, Integer> trackMap = new HashMap<Integer, Integer>();
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    continue;
                }
                if (mime.startsWith("video/")) {
                    targetWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    targetHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    rotation = format.containsKey("rotation-degrees") ? format.getInteger("rotation-degrees") : 0;
                    muxer.setOrientationHint(rotation);
                }
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                extractor.selectTrack(i);
                trackMap.put(i, muxer.addTrack(format));
            }
            if (trackMap.isEmpty()) {
                Logger.warning(TAG, "compress - no track in " + path);
                return false;
            }
            muxer.start();
            started = true;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!cancelled) {
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
                muxer.writeSampleData(trackMap.get(extractor.getSampleTrackIndex()), buffer, info);
                extractor.advance();
            }
            if (cancelled) {
                return false;
            }
            outputFile = output;
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "compress - " + e);
            return false;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    if (started) {
                        muxer.stop();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "compress - release " + e);
                } finally {
                    muxer.release();
                }
            }
            if (outputFile != output) {
                output.delete();
            }
        }
    }
}
