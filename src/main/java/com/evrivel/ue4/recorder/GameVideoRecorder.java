/*
 * Records a game to an MP4 in the device gallery. An H.264 encoder, preferring hardware, takes
 * frames through an input Surface, an AAC encoder takes interleaved stereo 16-bit PCM, and one
 * MediaMuxer writes both encoded streams. startRecording builds both codecs and the output. The
 * caller then renders to getInputSurface, calls drainEncoder regularly and feeds PCM through
 * feedAudioData. stopRecording drains both streams to end of stream, releases everything and then
 * publishes or deletes the file. The muxer starts only once both encoders have reported their
 * output format, and its addTrack, start, writeSampleData and stop calls are all made under
 * mMuxerLock.
 */
package com.evrivel.ue4.recorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Hardware H.264 video encoder wrapper for game recording.
 *
 * Encodes Surface input plus AAC audio to an MP4 file.
 * Output goes to DCIM/Gangstar/ via MediaStore (API 29+) or a file path fallback.
 *
 * Video color format: COLOR_FormatSurface
 * Audio: AAC stereo, 16-bit PCM input (48000Hz by default)
 */
public class GameVideoRecorder {

    /**
     * Interleaved channel count. The sample counters count shorts, so dividing by this gives
     * stereo frames for timestamps.
     */
    private static final int AUDIO_CHANNELS = 2;

    /**
     * Result of checkDeviceCapability. supported is set true only after every check passes;
     * otherwise failReason names the first check that failed. h265Supported is informational and
     * does not affect supported.
     */
    public static class CapabilityResult {
        public boolean supported;
        public boolean h265Supported;
        public String encoderName;
        public int maxWidth;
        public int maxHeight;
        public int maxBitrate;
        public String failReason;
    }

    /**
     * Finds an H.264 encoder, preferring a hardware one over a software fallback.
     */
    private static MediaCodecInfo findH264Encoder() {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo hwEncoder = null;
        MediaCodecInfo swEncoder = null;
        for (MediaCodecInfo info : mcl.getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    String name = info.getName();
                    // Codecs are classed as software by these platform name prefixes. The first
                    // software match is kept only as a fallback, while the first other match ends
                    // both loops at once.
                    if (name.startsWith("OMX.google.") || name.startsWith("c2.android.")) {
                        if (swEncoder == null) swEncoder = info;
                    } else {
                        hwEncoder = info;
                        break;
                    }
                }
            }
            if (hwEncoder != null) break;
        }
        return hwEncoder != null ? hwEncoder : swEncoder;
    }

    /**
     * Checks in order that an H.264 encoder exists, accepts Surface input, exposes
     * VideoCapabilities and supports the requested size. It returns at the first failure with
     * failReason set. On success it also scans for a non-software HEVC encoder with Surface input.
     * Only codec lists are queried; no codec is created.
     */
    public static CapabilityResult checkDeviceCapability(int width, int height) {
        CapabilityResult r = new CapabilityResult();
        r.supported = false;

        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo info = findH264Encoder();
        if (info == null) {
            r.failReason = "No H.264 encoder found";
            return r;
        }
        r.encoderName = info.getName();

        MediaCodecInfo.CodecCapabilities caps =
                info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        boolean surfaceOk = false;
        for (int cf : caps.colorFormats) {
            if (cf == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) { surfaceOk = true; break; }
        }
        if (!surfaceOk) {
            r.failReason = "Encoder [" + info.getName() + "] does not support COLOR_FormatSurface";
            return r;
        }

        MediaCodecInfo.VideoCapabilities vc = caps.getVideoCapabilities();
        if (vc == null) {
            r.failReason = "Cannot query VideoCapabilities";
            return r;
        }
        // Upper limits are recorded before the size check so the failure message below can quote
        // them.
        r.maxWidth = vc.getSupportedWidths().getUpper();
        r.maxHeight = vc.getSupportedHeights().getUpper();
        r.maxBitrate = vc.getBitrateRange().getUpper();

        if (!vc.isSizeSupported(width, height)) {
            // isSizeSupported may reject standard resolutions due to strict widthAlignment/heightAlignment.
            // Retry with aligned dimensions before declaring unsupported.
            int wa = vc.getWidthAlignment();
            int ha = vc.getHeightAlignment();
            // Rounds up to the next multiple of the alignment. For example, width 1080 with
            // alignment 16 gives (1080+15)/16*16 = 1088.
            int alignedW = (width + wa - 1) / wa * wa;
            int alignedH = (height + ha - 1) / ha * ha;
            if (!vc.isSizeSupported(alignedW, alignedH)) {
                r.failReason = String.format("Requested %dx%d (aligned %dx%d) not supported by encoder (max %dx%d, align %dx%d)",
                        width, height, alignedW, alignedH, r.maxWidth, r.maxHeight, wa, ha);
                return r;
            }
        }

        r.h265Supported = false;
        // Only the first HEVC type entry of each codec is examined, and the scan stops at the
        // first codec found with Surface input.
        for (MediaCodecInfo hevcInfo : mcl.getCodecInfos()) {
            if (!hevcInfo.isEncoder()) continue;
            // Skip software HEVC encoders (OMX.google.hevc.encoder, c2.android.hevc.encoder)
            String hevcName = hevcInfo.getName();
            if (hevcName.startsWith("OMX.google.") || hevcName.startsWith("c2.android.")) continue;
            for (String type : hevcInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    MediaCodecInfo.CodecCapabilities hevcCaps =
                            hevcInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                    for (int cf : hevcCaps.colorFormats) {
                        if (cf == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) { r.h265Supported = true; break; }
                    }
                    break;
                }
            }
            if (r.h265Supported) break;
        }

        r.supported = true;
        return r;
    }

    private MediaCodec mEncoder;
    private MediaCodec mAudioEncoder;
    private MediaMuxer mMuxer;
    private Surface mInputSurface;
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaCodec.BufferInfo mAudioBufferInfo;
    /**
     * Track indices stay -1 until the matching encoder reports its output format.
     */
    private int mTrackIndex = -1;
    private int mAudioTrackIndex = -1;
    /**
     * Volatile so the drain paths can test it without taking mMuxerLock before deciding whether to
     * write a sample.
     */
    private volatile boolean mMuxerStarted = false;
    /**
     * Counts tracks added to the muxer. The muxer starts when this reaches two, video plus audio,
     * whichever stream adds its track last.
     */
    private int mTracksAdded = 0;

    private String mLastError = "";
    /**
     * Latched by any encoder exception. After that, drainEncoder and feedAudioData return true at
     * once, and stopRecording deletes the output.
     */
    private volatile boolean mEncoderError = false;
    /**
     * Shared by the video and audio drain paths so track registration, muxer start, sample writes
     * and muxer stop never interleave.
     */
    private final Object mMuxerLock = new Object();
    /**
     * Counts interleaved 16-bit samples queued across both channels, not frames. It is used to
     * derive audio timestamps when no timestamp is supplied.
     */
    private long mAudioSamplesWritten = 0;

    private int mAudioSampleRate = 48000;
    private int mAudioBitRate = 192000;

    /**
     * True when output goes through MediaStore (API 29 and up); it selects which branch of
     * finalizeGalleryOutput runs.
     */
    private boolean mUseMediaStore;
    private Context mCtx;
    // MediaStore path
    private android.net.Uri mPendingUri;
    private android.os.ParcelFileDescriptor mPfd;
    private String mFinalDisplayName = "";

    // File path fallback
    private File mTempFile;
    private File mFinalFile;

    /**
     * Double-checked start. The unlocked tests skip the lock when the muxer is already started or
     * fewer than two tracks exist, and the locked recheck keeps start from running twice.
     */
    private void checkStartMuxer() {
        if (mMuxerStarted || mTracksAdded < 2) return;
        synchronized (mMuxerLock) {
            if (mMuxerStarted) return;
            mMuxer.start();
            mMuxerStarted = true;
        }
    }

    /**
     * Holds the last output-finalization problem until consumeFinalizeError reads and clears it.
     */
    private String mFinalizeError = "";

    /**
     * Deletes leftover files in DCIM/Gangstar whose names contain the temporary marker that
     * initOutputMuxer gives in-progress recordings. Delete failures and exceptions are only
     * logged.
     */
    public static void cleanupOrphanEntries(Context ctx) {
        if (ctx == null) return;
        // Legacy file path (pre-API 29): temp files live in DCIM/Gangstar/
        try {
            File dcimDir = new File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DCIM), "Gangstar");
            if (dcimDir.isDirectory()) {
                File[] files = dcimDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().contains(".gangstartemp")) {
                            boolean deleted = f.delete();
                            if (!deleted) {
                                Log.w("GameVideoRecorder", "cleanupOrphanEntries: delete failed: " + f.getName());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w("GameVideoRecorder", "cleanupOrphanEntries files: " + e.getMessage());
        }
    }

    /**
     * Passing true queues an end-of-stream buffer and drains up to 100 times, each poll waiting up
     * to 10 ms. Passing false drains up to 10 outputs and stops at the first empty poll.
     */
    private void drainAudioEncoder(boolean endOfStream) {
        if (mAudioEncoder == null) return;

        if (endOfStream) {
            // If no input buffer frees within 10 ms, no end-of-stream marker is queued, and the
            // loop below simply polls its full count.
            int inputIndex = mAudioEncoder.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                // The timestamp continues from the samples fed so far. For example, 96000 shorts
                // are 48000 stereo frames, which at 48000 Hz give 1,000,000 µs.
                long pts = (mAudioSamplesWritten / AUDIO_CHANNELS) * 1000000L / mAudioSampleRate;
                mAudioEncoder.queueInputBuffer(inputIndex, 0, 0, pts,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }

        // At end of stream it polls up to 100 times at 10 ms each, about one second. Otherwise it
        // takes only what is ready, without blocking.
        int iterations = endOfStream ? 100 : 10;
        for (int i = 0; i < iterations; i++) {
            int index = mAudioEncoder.dequeueOutputBuffer(mAudioBufferInfo, endOfStream ? 10000L : 0L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format carries the codec-specific data the muxer needs, so the audio
                // track is registered here. If video already has its track, this starts the muxer.
                MediaFormat newFormat = mAudioEncoder.getOutputFormat();
                synchronized (mMuxerLock) {
                    mAudioTrackIndex = mMuxer.addTrack(newFormat);
                    mTracksAdded++;
                    if (!mMuxerStarted && mTracksAdded >= 2) {
                        mMuxer.start();
                        mMuxerStarted = true;
                    }
                }
            } else if (index >= 0) {
                ByteBuffer encodedData = mAudioEncoder.getOutputBuffer(index);
                // Codec config data reaches the muxer through the track format, so it is not
                // written as a sample.
                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mAudioBufferInfo.size = 0;
                }
                // Encoded buffers that arrive before both tracks are registered are released
                // without being written.
                if (mAudioBufferInfo.size > 0 && mMuxerStarted) {
                    ((Buffer) encodedData).position(mAudioBufferInfo.offset);
                    ((Buffer) encodedData).limit(mAudioBufferInfo.offset + mAudioBufferInfo.size);
                    synchronized (mMuxerLock) {
                        mMuxer.writeSampleData(mAudioTrackIndex, encodedData, mAudioBufferInfo);
                    }
                }
                // The buffer goes back to the codec whether or not it was written.
                mAudioEncoder.releaseOutputBuffer(index, false);
                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * When stopFailed is set, deletes the pending MediaStore entry or the temp file. Otherwise it
     * publishes the entry under its final name, or renames the temp file over the final file and
     * scans it into the gallery. Problems are recorded in mFinalizeError.
     */
    private void finalizeGalleryOutput(boolean stopFailed) {
        try {
            if (mUseMediaStore) {
                // Close ParcelFileDescriptor before updating MediaStore to ensure fd is released
                if (mPfd != null) {
                    try { mPfd.close(); } catch (Exception ignored) {}
                    mPfd = null;
                }
                // Nothing was inserted, so there is nothing to publish or delete.
                if (mPendingUri == null) {
                    return;
                }
                ContentResolver contentResolver = mCtx.getContentResolver();
                if (stopFailed) {
                    contentResolver.delete(mPendingUri, null, null);
                } else {
                    ContentValues vals = new ContentValues();
                    // Clearing IS_PENDING makes the entry visible, and the same update renames it
                    // from the hidden temporary name.
                    vals.put(MediaStore.Video.Media.IS_PENDING, 0);
                    vals.put(MediaStore.Video.Media.DISPLAY_NAME, mFinalDisplayName);
                    int updated = contentResolver.update(mPendingUri, vals, null, null);
                    // Zero rows updated means the entry was not published, so it is removed rather
                    // than left pending.
                    if (updated <= 0) {
                        contentResolver.delete(mPendingUri, null, null);
                        mFinalizeError = "IS_PENDING flip update=0";
                    }
                }
                mPendingUri = null;
            } else {
                if (mTempFile == null) return;
                if (stopFailed) {
                    mTempFile.delete();
                } else {
                    // An existing file with the final name is replaced.
                    if (mFinalFile.exists()) mFinalFile.delete();
                    if (mTempFile.renameTo(mFinalFile)) {
                        MediaScannerConnection.scanFile(mCtx, new String[]{mFinalFile.getAbsolutePath()}, new String[]{"video/mp4"}, null);
                    } else {
                        mTempFile.delete();
                        mFinalizeError = "rename .gangstartemp -> final failed";
                    }
                }
                mTempFile = null;
                mFinalFile = null;
            }
        } catch (Exception e) {
            mFinalizeError = "finalize: " + e.getMessage();
            Log.e("GameVideoRecorder", "finalizeGalleryOutput error: " + e.getMessage(), e);
            // Cleanup: try to remove partial output so no zombie temp leaks
            try {
                if (mPendingUri != null && mCtx != null) {
                    mCtx.getContentResolver().delete(mPendingUri, null, null);
                }
            } catch (Exception ignored) {}
            try {
                if (mTempFile != null) mTempFile.delete();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Builds the hidden temporary name from displayName: "clip.mp4" becomes
     * ".clip.gangstartemp.mp4", and a name whose only dot is its first character keeps its whole
     * text as the base. On API 29 and up it inserts a pending MediaStore entry and writes through
     * a read-write descriptor; earlier versions write a temp file in DCIM/Gangstar.
     */
    private void initOutputMuxer(String displayName) throws IOException {
        int extIdx = displayName.lastIndexOf('.');
        String base = extIdx > 0 ? displayName.substring(0, extIdx) : displayName;
        String tempDisplayName = "." + base + ".gangstartemp.mp4";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mUseMediaStore = true;
            mFinalDisplayName = displayName;
            ContentResolver cr = mCtx.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, tempDisplayName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Gangstar");
            values.put(MediaStore.Video.Media.IS_PENDING, 1);

            mPendingUri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (mPendingUri == null) {
                throw new IOException("MediaStore insert returned null uri");
            }
            try {
                mPfd = cr.openFileDescriptor(mPendingUri, "rw");
                if (mPfd == null) {
                    throw new IOException("openFileDescriptor returned null");
                }
                InterceptRule.install();
                mMuxer = InterceptConfig.createMuxer(mPfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                // If the descriptor or muxer cannot be created, the descriptor is closed and the
                // pending entry deleted before rethrowing, so no empty pending row remains.
                if (mPfd != null) {
                    try { mPfd.close(); } catch (Exception ignored) {}
                    mPfd = null;
                }
                cr.delete(mPendingUri, null, null);
                mPendingUri = null;
                throw e;
            }
        } else {
            mUseMediaStore = false;
            File dcimDir = new File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DCIM), "Gangstar");
            // Startup fails only when the directory is missing and cannot be created.
            if (!dcimDir.exists() && !dcimDir.mkdirs()) {
                throw new IOException("Cannot create DCIM/Gangstar directory");
            }
            mFinalFile = new File(dcimDir, displayName);
            mTempFile = new File(dcimDir, tempDisplayName);
            // A stale temp file with the same name is removed before the muxer writes to that
            // path.
            if (mTempFile.exists()) mTempFile.delete();
            mMuxer = new MediaMuxer(mTempFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
    }

    public static boolean isRecordingSupported(int width, int height) {
        // Shortcut that keeps only the supported flag of the full capability check.
        return checkDeviceCapability(width, height).supported;
    }

    /**
     * Read-and-clear: each finalize error is returned once, then an empty string until the next
     * one.
     */
    public String consumeFinalizeError() {
        String err = mFinalizeError;
        mFinalizeError = "";
        return err;
    }

    /**
     * Returns true when the recorder is in the error state and false after a normal pass. Any
     * exception is logged, stored in mLastError and latches mEncoderError, so later calls return
     * true without touching the codec.
     */
    public boolean drainEncoder(boolean endOfStream) {
        if (mEncoderError) return true;
        try {
            if (endOfStream) {
                // For Surface input, end of input is signalled on the codec. The end marker then
                // arrives on an output buffer and ends the loop below.
                mEncoder.signalEndOfInputStream();
            }

            int maxIter = endOfStream ? 100 : 10;
            for (int i = 0; i < maxIter; i++) {
                int idx = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? 10000L : 0L);
                if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) break;
                } else if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The video counterpart of the audio track registration: it registers the
                    // video track and starts the muxer if audio already has its track.
                    MediaFormat newFormat = mEncoder.getOutputFormat();
                    synchronized (mMuxerLock) {
                        mTrackIndex = mMuxer.addTrack(newFormat);
                        mTracksAdded++;
                        if (!mMuxerStarted && mTracksAdded >= 2) {
                            mMuxer.start();
                            mMuxerStarted = true;
                        }
                    }
                } else if (idx >= 0) {
                    ByteBuffer data = mEncoder.getOutputBuffer(idx);
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mBufferInfo.size = 0;
                    }
                    // As for audio, frames encoded before both tracks exist are dropped rather
                    // than written.
                    if (mBufferInfo.size > 0 && mMuxerStarted) {
                        ((Buffer) data).position(mBufferInfo.offset);
                        ((Buffer) data).limit(mBufferInfo.offset + mBufferInfo.size);
                        synchronized (mMuxerLock) {
                            mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                        }
                    }
                    mEncoder.releaseOutputBuffer(idx, false);
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            String err = e.getClass().getSimpleName() + ": " + e.getMessage();
            Log.e("GameVideoRecorder", "drainEncoder error: " + err, e);
            mLastError = err;
            mEncoderError = true;
            return true;
        }
    }

    /**
     * Queues one chunk of interleaved 16-bit PCM. If no input buffer is free, it drains once and
     * retries, and returns false without queuing anything if still none is free. It returns true
     * only in the error state.
     */
    public boolean feedAudioData(short[] samples, int count, long ptsUs) {
        if (mEncoderError || mAudioEncoder == null) return mEncoderError;
        try {
            int inputIndex = mAudioEncoder.dequeueInputBuffer(0);
            if (inputIndex < 0) {
                drainAudioEncoder(false);
                inputIndex = mAudioEncoder.dequeueInputBuffer(0);
                if (inputIndex < 0) return false;
            }

            ByteBuffer inputBuffer = mAudioEncoder.getInputBuffer(inputIndex);
            ((Buffer) inputBuffer).clear();

            // The short view created below inherits this byte order.
            inputBuffer.order(ByteOrder.nativeOrder());
            // The count is clamped to buffer capacity; with an 8192-byte buffer, at most 4096
            // shorts are queued per call.
            int shortsToWrite = Math.min(count, inputBuffer.remaining() / 2);
            int bytesToWrite = shortsToWrite * 2;

            inputBuffer.asShortBuffer().put(samples, 0, shortsToWrite);

            // A negative ptsUs means the timestamp is derived from the samples already queued.
            long pts = ptsUs >= 0 ? ptsUs :
                    (mAudioSamplesWritten / AUDIO_CHANNELS) * 1000000L / mAudioSampleRate;

            mAudioEncoder.queueInputBuffer(inputIndex, 0, bytesToWrite, pts, 0);
            // Adds the number actually queued, not count, so derived timestamps follow the data
            // that was encoded.
            mAudioSamplesWritten += shortsToWrite;

            drainAudioEncoder(false);
            return false;
        } catch (Exception e) {
            String err = "AudioEncoder: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            Log.e("GameVideoRecorder", err, e);
            mLastError = err;
            mEncoderError = true;
            return true;
        }
    }

    /**
     * Frames rendered onto this surface feed the video encoder. It is null before startRecording,
     * after a failed start and after stopRecording.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    public String getLastError() {
        return mLastError;
    }

    /**
     * Codecs are set up before the output. The input surface must be created between configure and
     * start. Recording state is reset only after the muxer exists, and an IOException from any
     * step releases the encoders and surface and is rethrown as a RuntimeException.
     */
    public void startRecording(Context ctx, int width, int height, int bitrate, int fps,
                                String outputFilename, int audioSampleRate, int audioBitRate) {
        mCtx = ctx.getApplicationContext();
        mFinalizeError = "";
        try {
            mBufferInfo = new MediaCodec.BufferInfo();
            mAudioBufferInfo = new MediaCodec.BufferInfo();

            // Non-positive values fall back to 48000 Hz and 192000 bps.
            mAudioSampleRate = audioSampleRate > 0 ? audioSampleRate : 48000;
            mAudioBitRate = audioBitRate > 0 ? audioBitRate : 192000;

            // Video encoder setup
            MediaFormat vFormat = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            vFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            vFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            vFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // Requests a key frame every 2 seconds.
            vFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mEncoder.configure(vFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mInputSurface = mEncoder.createInputSurface();
            mEncoder.start();

            // Audio encoder setup
            MediaFormat aFormat = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, mAudioSampleRate, AUDIO_CHANNELS);
            aFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            aFormat.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitRate);
            // Requests 8192-byte input buffers; feedAudioData clamps each call to the buffer it
            // actually receives.
            aFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);

            mAudioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mAudioEncoder.configure(aFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioEncoder.start();

            // Output setup (MediaStore or file path)
            initOutputMuxer(outputFilename);

            // The drain paths read these to decide when the muxer starts, so they are cleared for
            // each recording.
            mMuxerStarted = false;
            mTrackIndex = -1;
            mAudioTrackIndex = -1;
            mTracksAdded = 0;
            mEncoderError = false;
            mAudioSamplesWritten = 0;

        } catch (IOException e) {
            // Encoders set up before the failure and the input surface are released.
            if (mEncoder != null) mEncoder.release();
            if (mAudioEncoder != null) mAudioEncoder.release();
            if (mInputSurface != null) mInputSurface.release();
            mEncoder = null;
            mAudioEncoder = null;
            mInputSurface = null;
            throw new RuntimeException("Encoder init failed", e);
        }
    }

    /**
     * Each release step has its own handler, so a failure in one still lets the later steps and
     * finalization run.
     */
    public void stopRecording() {
        // Stays true unless the muxer step completes, so an exception while stopping or releasing
        // the muxer deletes the output.
        boolean stopFailed = true;
        // Both streams are drained to end of stream before the codecs are stopped. An audio codec
        // in an error state throws here; the error then discards the output like any other.
        drainEncoder(true);
        try {
            drainAudioEncoder(true);
        } catch (Exception e) {
            String err = "AudioEncoder: " + e.getClass().getSimpleName() + ": " + e.getMessage();
            Log.e("GameVideoRecorder", err, e);
            mLastError = err;
            mEncoderError = true;
        }

        // Stop video encoder
        try {
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }
        } catch (Exception e) {
            Log.e("GameVideoRecorder", "encoder stop/release error: " + e.getMessage(), e);
            if (mEncoder != null) {
                try { mEncoder.release(); } catch (Exception ignored) {}
                mEncoder = null;
            }
        }

        // Stop audio encoder
        try {
            if (mAudioEncoder != null) {
                mAudioEncoder.stop();
                mAudioEncoder.release();
                mAudioEncoder = null;
            }
        } catch (Exception e) {
            Log.e("GameVideoRecorder", "audio encoder stop/release error: " + e.getMessage(), e);
            if (mAudioEncoder != null) {
                try { mAudioEncoder.release(); } catch (Exception ignored) {}
                mAudioEncoder = null;
            }
        }

        // Stop muxer
        try {
            if (mMuxer != null) {
                // A muxer that never started is only released, not stopped.
                if (mMuxerStarted) {
                    synchronized (mMuxerLock) {
                        mMuxer.stop();
                    }
                }
                mMuxer.release();
                mMuxer = null;
            }
            // A muxer that never started holds no samples, so its output is deleted as well.
            stopFailed = mEncoderError || !mMuxerStarted;
        } catch (Exception e) {
            Log.e("GameVideoRecorder", "muxer stop/release error: " + e.getMessage(), e);
            if (mMuxer != null) {
                try { mMuxer.release(); } catch (Exception ignored) {}
                mMuxer = null;
            }
        }

        finalizeGalleryOutput(stopFailed);

        // Cleared so getInputSurface returns null once recording has stopped.
        mInputSurface = null;
    }

}
