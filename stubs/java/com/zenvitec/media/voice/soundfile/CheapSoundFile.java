/*
 * Stand-in for the sound-file reader the app bundled (CheapSoundFile): no registry serves it.
 * Written from its one caller, VcWaveView, which draws a recording's wave from the per-frame gains,
 * the frame count, the samples per frame and the sample rate.
 *
 * It reads the recordings the app makes (.m4a: MPEG-4 with one AAC track) without decoding them:
 * it walks the MP4 boxes of the first sound track and takes each AAC frame's size (stsz) as its
 * gain, the track time scale (mdhd) as the sample rate and the sample duration (stts) as the
 * samples per frame.
 */
package com.zenvitec.media.voice.soundfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CheapSoundFile {

    /** Told how far the file has been read; returning false stops the reading. */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    private static final int DEFAULT_SAMPLES_PER_FRAME = 1024;

    private int mSampleRate;
    private int mSamplesPerFrame = DEFAULT_SAMPLES_PER_FRAME;
    private int[] mFrameGains;

    // state while the boxes of one track are read
    private boolean mSoundTrack;
    private int mTrackTimeScale;
    private int mTrackSamplesPerFrame;
    private int[] mTrackFrameSizes;

    private CheapSoundFile() {
    }

    /**
     * Reads the file. Throws FileNotFoundException when it does not exist and IOException when it
     * is no MP4 file with a sound track.
     */
    public static CheapSoundFile create(String fileName, ProgressListener progressListener) throws IOException {
        File file = new File(fileName);
        if (!file.isFile()) {
            throw new FileNotFoundException(fileName);
        }

        CheapSoundFile soundFile = new CheapSoundFile();
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            soundFile.readBoxes(in, 0, in.length(), progressListener);
        }
        finally {
            in.close();
        }

        if (soundFile.mFrameGains == null || soundFile.mSampleRate <= 0) {
            throw new IOException("no sound track: " + fileName);
        }
        return soundFile;
    }

    public int getNumFrames() {
        return mFrameGains.length;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }

    public int getSamplesPerFrame() {
        return mSamplesPerFrame;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    // Walks the boxes in [start, end) and reads the ones that describe the sound track.
    private void readBoxes(RandomAccessFile in, long start, long end, ProgressListener progressListener) throws IOException {
        long pos = start;
        while (pos + 8 <= end && mFrameGains == null) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            String type = readType(in);
            int headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            }
            else if (size == 0) {
                size = end - pos;
            }
            if (size < headerSize || pos + size > end) {
                throw new IOException("broken box " + type + " at " + pos);
            }
            long body = pos + headerSize;
            long bodyEnd = pos + size;

            if (type.equals("moov") || type.equals("mdia") || type.equals("minf") || type.equals("stbl")) {
                readBoxes(in, body, bodyEnd, progressListener);
            }
            else if (type.equals("trak")) {
                mSoundTrack = false;
                mTrackTimeScale = 0;
                mTrackSamplesPerFrame = DEFAULT_SAMPLES_PER_FRAME;
                mTrackFrameSizes = null;
                readBoxes(in, body, bodyEnd, progressListener);
                if (mSoundTrack && mTrackFrameSizes != null) {
                    mSampleRate = mTrackTimeScale;
                    mSamplesPerFrame = mTrackSamplesPerFrame;
                    mFrameGains = mTrackFrameSizes;
                }
            }
            else if (type.equals("hdlr")) {
                in.seek(body + 8);                      // version, flags, pre_defined
                mSoundTrack = readType(in).equals("soun");
            }
            else if (type.equals("mdhd")) {
                int version = in.readUnsignedByte();
                in.seek(body + ((version == 1) ? 20 : 12)); // flags, creation and modification times
                mTrackTimeScale = in.readInt();
            }
            else if (type.equals("stts")) {
                in.seek(body + 4);
                int entryCount = in.readInt();
                if (entryCount > 0) {
                    in.readInt();                       // sample count
                    mTrackSamplesPerFrame = in.readInt();
                }
            }
            else if (type.equals("stsz")) {
                in.seek(body + 4);
                int sampleSize = in.readInt();
                int sampleCount = in.readInt();
                int[] sizes = new int[sampleCount];
                for (int i = 0; i < sampleCount; i++) {
                    sizes[i] = (sampleSize != 0) ? sampleSize : in.readInt();
                    if (progressListener != null && (i % 1000) == 0
                            && !progressListener.reportProgress((double) i / sampleCount)) {
                        throw new IOException("cancelled");
                    }
                }
                mTrackFrameSizes = sizes;
            }
            pos = bodyEnd;
        }
    }

    private static String readType(RandomAccessFile in) throws IOException {
        byte[] type = new byte[4];
        in.readFully(type);
        return new String(type, "ISO-8859-1");
    }
}
