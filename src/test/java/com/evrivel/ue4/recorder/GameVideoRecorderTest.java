/*
 * Checks that GameVideoRecorder picks an encoder from a faked codec list and records audio. On API
 * 29 and up the recording goes into the media store; below that it goes into a hidden temporary
 * file that is renamed when the recording stops. Other checks cover removing leftover temporary
 * files and reporting and discarding output after codec, provider or rename failures. Every test
 * writes into the same `dir` folder and `pcm` buffer, and `restore` resets the static provider
 * flag and SDK level after each one. `record` starts a 1280x720 recording, and the saved output is
 * expected to equal the fed samples byte for byte.
 */
package com.evrivel.ue4.recorder;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Video.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameVideoRecorderTest {
    /**
     * Robolectric's application, used both as the recording context and for content resolver
     * queries.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder where output lands below API 29. The orphan and failure tests list its contents
     * directly.
     */
    private final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Gangstar");
    /**
     * 200 samples, refilled with a fixed ramp by every `record` call.
     */
    private final short[] pcm = new short[200];

    @After
    public void restore() {
        // The flag is static, so without this reset a failing-open provider would outlive the test
        // that set it.
        BrokenMediaProvider.openFails = false;
        // Puts the level back to 35, because several tests lower SDK_INT to 28 to force the file
        // path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private static void codecs(MediaCodecInfo... infos) {
        // Clears earlier registrations so each call replaces the list. A call with no arguments
        // leaves no encoders at all.
        ShadowMediaCodecList.reset();
        for (MediaCodecInfo info : infos) ShadowMediaCodecList.addCodec(info);
    }

    /**
     * Builds one encoder entry with a single colour format and a single profile/level: level 5.1
     * for AVC, main tier 5.1 otherwise. The "16x16" alignment set here is what the failure message
     * echoes back.
     */
    private static MediaCodecInfo codec(String name, String mime, int colorFormat) {
        MediaFormat f = new MediaFormat();
        f.setString(MediaFormat.KEY_MIME, mime);
        f.setString("alignment", "16x16");
        CodecProfileLevel pl = new CodecProfileLevel();
        pl.profile = 1;
        pl.level = mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ? CodecProfileLevel.AVCLevel51 : CodecProfileLevel.HEVCMainTierLevel51;
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(
                CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f).setIsEncoder(true)
                        .setColorFormats(new int[]{colorFormat}).setProfileLevels(new CodecProfileLevel[]{pl}).build()).build();
    }

    @Test
    public void capabilityCheck() {
        codecs();
        // With an empty codec list the check fails before any size is looked at.
        assertEquals("No H.264 encoder found", GameVideoRecorder.checkDeviceCapability(1280, 720).failReason);

        // The registration order puts the generic AVC encoder first. The assertions below still
        // expect the vendor AVC encoder to be chosen, and the HEVC entry to set h265Supported.
        codecs(codec("c2.android.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, COLOR_FormatSurface),
                codec("c2.vendor.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, COLOR_FormatSurface),
                codec("c2.vendor.hevc.encoder", MediaFormat.MIMETYPE_VIDEO_HEVC, COLOR_FormatSurface));
        // 1918 is not a multiple of 16, so this checks that a width needing alignment is still
        // accepted.
        GameVideoRecorder.CapabilityResult r = GameVideoRecorder.checkDeviceCapability(1918, 1080);
        assertTrue(r.failReason, r.supported);
        assertEquals("c2.vendor.avc.encoder", r.encoderName);
        assertTrue(r.h265Supported);
        r = GameVideoRecorder.checkDeviceCapability(8000, 8000);
        assertFalse(r.supported);
        // The limits come from the shadow capabilities, so the expected text reads them back from
        // the result rather than fixing them. 8000 is already a multiple of 16, so the aligned
        // size equals the requested one.
        assertEquals(String.format("Requested 8000x8000 (aligned 8000x8000) not supported by encoder (max %dx%d, align 16x16)",
                r.maxWidth, r.maxHeight), r.failReason);

        // Here the preferred vendor encoder offers only the flexible YUV format. The expected
        // reason names it, so the check rejects the device instead of falling back to the generic
        // encoder.
        codecs(codec("c2.android.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, COLOR_FormatSurface),
                codec("c2.vendor.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, COLOR_FormatYUV420Flexible));
        assertEquals("Encoder [c2.vendor.avc.encoder] does not support COLOR_FormatSurface",
                GameVideoRecorder.checkDeviceCapability(1280, 720).failReason);
    }

    private GameVideoRecorder record(boolean feed) {
        GameVideoRecorder rec = new GameVideoRecorder();
        // Requests 4,000,000 bit/s at 30 fps with 48,000 Hz audio, named "clip.mp4".
        rec.startRecording(app, 1280, 720, 4000000, 30, "clip.mp4", 48000, 0);
        // Ramp from -15000 at i=0 to 199*151-15000 = 15049 at i=199, which stays inside the short
        // range.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (i * 151 - 15000);
        // drainEncoder and feedAudioData return false on success and true once an error has been
        // recorded.
        assertFalse(rec.drainEncoder(false));
        if (feed) assertFalse(rec.feedAudioData(pcm, pcm.length, -1));
        return rec;
    }

    private byte[] pcmBytes() {
        // 200 shorts give 400 bytes in native order, the layout the stored output is compared
        // against.
        ByteBuffer b = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.nativeOrder());
        b.asShortBuffer().put(pcm);
        return b.array();
    }

    private Cursor rows() {
        // Column order matters: the tests read name, pending flag, relative path and file path by
        // index 0 to 3.
        return app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                new String[]{Media.DISPLAY_NAME, Media.IS_PENDING, Media.RELATIVE_PATH, Media.DATA}, null, null, null);
    }

    @Test
    public void recordsToMediaStore() throws Exception {
        GameVideoRecorder rec = record(true);
        rec.stopRecording();
        // An empty string means stopping raised no finalize error.
        assertEquals("", rec.consumeFinalizeError());
        try (Cursor c = rows()) {
            assertTrue(c.moveToFirst());
            assertEquals("clip.mp4", c.getString(0));
            // A pending flag of 0 means stopping published the row.
            assertEquals(0, c.getInt(1));
            // The relative path may come back with a trailing slash, so it is stripped before
            // comparing.
            assertEquals("DCIM/Gangstar", c.getString(2).replaceAll("/$", ""));
            // The data column points at the file backing the row, whose bytes must equal the fed
            // PCM.
            assertArrayEquals(pcmBytes(), Files.readAllBytes(new File(c.getString(3)).toPath()));
        }
    }

    @Test
    public void recordsToFileBelowApi29() throws Exception {
        // Level 28 makes the recorder write a file into `dir` instead of inserting a media store
        // row.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        GameVideoRecorder rec = record(true);
        // While recording, output goes to a dot-prefixed temporary name next to the final one.
        assertTrue(new File(dir, ".clip.gangstartemp.mp4").exists());
        rec.stopRecording();
        File clip = new File(dir, "clip.mp4");
        // After stopping, the temporary file has been renamed, so only the final name is left.
        assertArrayEquals(new String[]{"clip.mp4"}, dir.list());
        assertArrayEquals(pcmBytes(), Files.readAllBytes(clip.toPath()));
        // The finished file is also handed to the media scanner by its absolute path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(clip.getAbsolutePath()));
    }

    @Test
    public void orphanTempFilesAreRemoved() throws Exception {
        dir.mkdirs();
        // A dot-prefixed temp-suffixed file counts as orphaned. An ordinary mp4 beside it must
        // survive the cleanup.
        assertTrue(new File(dir, ".old.gangstartemp.mp4").createNewFile());
        assertTrue(new File(dir, "keep.mp4").createNewFile());
        GameVideoRecorder.cleanupOrphanEntries(app);
        assertArrayEquals(new String[]{"keep.mp4"}, dir.list());
    }

    @Test
    public void encoderErrorDiscardsOutput() {
        GameVideoRecorder rec = record(false);
        // A null buffer with length 1 makes the audio encoder throw NullPointerException. The feed
        // returns true and the error text is prefixed with "AudioEncoder: ".
        assertTrue(rec.feedAudioData(null, 1, -1));
        assertTrue(rec.getLastError().startsWith("AudioEncoder: NullPointerException"));
        // Once an error is recorded, a later drain reports it too.
        assertTrue(rec.drainEncoder(false));
        rec.stopRecording();
        // Discarding output after an encoder error is not a finalize error, and no media row is
        // left behind.
        assertEquals("", rec.consumeFinalizeError());
        try (Cursor c = rows()) {
            assertEquals(0, c.getCount());
        }

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        rec = record(false);
        rec.feedAudioData(null, 1, -1);
        rec.stopRecording();
        // On the file path the temporary file is deleted as well, leaving the folder empty.
        assertEquals(0, dir.list().length);

        // An audio codec in an error state fails the feed, and again the drain at stop.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            // Every buffer the audio codec processes throws, so the codec enters an error state on
            // the first valid feed.
            throw new IllegalStateException("codec error");
        }));
        rec = record(false);
        assertTrue(rec.feedAudioData(pcm, pcm.length, -1));
        rec.stopRecording();
        assertEquals(0, dir.list().length);
    }

    @Test
    public void finalizeErrorsAreReportedOnce() {
        // Registers the broken provider under the "media" authority in place of the media store.
        // Its update returns 0, so publishing the row fails.
        Robolectric.setupContentProvider(BrokenMediaProvider.class, "media");
        GameVideoRecorder rec = record(true);
        rec.stopRecording();
        // The error is reported once and then cleared, so the second read returns an empty string.
        assertEquals("IS_PENDING flip update=0", rec.consumeFinalizeError());
        assertEquals("", rec.consumeFinalizeError());
        // The row that could not be published is deleted exactly once.
        assertEquals(1, shadowOf(app.getContentResolver()).getDeletedUris().size());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // Creating a directory with a child at the final name makes the rename of the temporary
        // file fail.
        File taken = new File(dir, "clip.mp4/inside");
        assertTrue(taken.mkdirs());
        rec = record(true);
        rec.stopRecording();
        assertEquals("rename .gangstartemp -> final failed", rec.consumeFinalizeError());
        // Only the blocking directory remains, so the temporary file was removed after the failed
        // rename.
        assertArrayEquals(new String[]{"clip.mp4"}, dir.list());
    }

    @Test
    public void openFailureAfterInsertRemovesTheRow() {
        Robolectric.setupContentProvider(BrokenMediaProvider.class, "media");
        BrokenMediaProvider.openFails = true;
        // startRecording wraps the provider's FileNotFoundException in a RuntimeException named
        // "Encoder init failed".
        RuntimeException e = assertThrows(RuntimeException.class, () -> record(false));
        assertEquals("Encoder init failed", e.getMessage());
        assertTrue(e.getCause() instanceof FileNotFoundException);
        // The row inserted just before the failed open, id 1, is deleted so no pending entry is
        // left.
        assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 1),
                shadowOf(app.getContentResolver()).getDeletedUris().get(0));
    }

    @Test
    public void drainBeforeStartIsAnError() {
        GameVideoRecorder rec = new GameVideoRecorder();
        // Draining before any start hits a NullPointerException, which is caught and reported as
        // an error rather than thrown.
        assertTrue(rec.drainEncoder(false));
        assertTrue(rec.getLastError().startsWith("NullPointerException"));
    }

    /** A media store that takes one row, then fails to open it or to update it. */
    public static class BrokenMediaProvider extends ContentProvider {
        /**
         * When set, openFile throws. `restore` clears it after each test.
         */
        static boolean openFails;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Every insert gets id 1 appended, which lets tests predict the URI that must be deleted.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        /**
         * Reporting 0 updated rows is what makes publishing the pending row fail.
         */
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 1; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (openFails) throw new FileNotFoundException("no media volume");
            // Backs the row with a cache file named "row1", created if absent and opened
            // read-write.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "row1"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        }
    }
}
