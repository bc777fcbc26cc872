/*
 * Runs the app's H.264 path against a camera set up by LiveVideoTest, with StandInAvcDecoder
 * registered as the AVC decoder and StandInMediaStore as the MediaStore provider. start reuses
 * LiveVideoTest.start, copies its activity and surface, and waits for the first video size. The
 * tests choose H.264 in the settings or save it in advance, then check the drawn frames, a photo,
 * rotation and a recording with assertPattern. The recording test parses the muxer's output byte
 * by byte, and slice strips an access unit down to its last NAL unit's payload so the picture
 * inside can be decoded.
 */
package com.lorsalor.usb.camera;

import static com.lorsalor.usb.camera.AttachTest.idleUntil;
import static com.lorsalor.usb.camera.LiveVideoTest.assertPattern;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorsalor.usb.fs.uvc.MediaCodecUrbHandler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.media.StandInAvcDecoder;
import standin.media.StandInMediaStore;
import standin.view.StandInSurfaceView;

/** A camera's H.264 stream, shown, snapped, rotated and recorded through the app's H.264 path. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H264Test {
    @Rule public FreshViewModels vm = new FreshViewModels();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * LiveVideoTest serves as a helper object, not as a running test: its start and nextFrames do
     * the plugging in and frame waiting for this class too.
     */
    final LiveVideoTest live = new LiveVideoTest();
    MainActivity activity;
    StandInSurfaceView surface;

    /** The host's part: its AVC decoder and MediaStore. */
    @Before
    public void setUp() {
        // Both must be in place before start builds the activity and streaming begins.
        StandInAvcDecoder.register();
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The camera plugged in with its permissions, the codec saved for it (or none), and MainActivity streaming. */
    StreamViewModel start(String savedFourCc) throws InterruptedException {
        live.start(savedFourCc);
        activity = live.activity;
        surface = live.surface;
        StreamViewModel model = activity.getViewModel();
        // LiveVideoTest.start only waits for frames; the tests also compare the video size
        // straight away, so that is awaited too.
        idleUntil(() -> model.videoSizeData.getValue() != null);
        return model;
    }

    Bitmap nextFrames() throws InterruptedException {
        return live.nextFrames();
    }

    static boolean h264(StreamViewModel model) {
        // The stream is on the H.264 path exactly when its session is a MediaCodecUrbHandler.
        return model.getVideoConnection().streamSession instanceof MediaCodecUrbHandler;
    }

    @Test
    public void h264PickedInTheVideoSettingsIsDecodedOnTheSurface() throws Exception {
        StreamViewModel model = start(null);
        VideoSettingsTest settings = new VideoSettingsTest();
        settings.activity = activity;
        VideoSettingsDialog dialog = settings.openSettings();
        VideoSettingsTest.pick(dialog.codec, app.getString(R.string.codec_h264));
        // Waiting until the resolution list shows 640x360 after the codec pick makes OK apply that
        // size, not one left over from the previous codec.
        idleUntil(() -> "640x360".equals(String.valueOf(dialog.resolution.getSelectedItem())));
        VideoSettingsTest.ok(dialog);
        // The switch completes after OK, so both the new handler and the new size are awaited.
        idleUntil(() -> h264(model) && new Point(640, 360).equals(model.videoSizeData.getValue()));
        assertTrue(model.getVideoConnection().describeFormat().startsWith("H264"));
        assertPattern(nextFrames(), 0);
    }

    @Test
    public void aCameraSavedWithH264StreamsItAtOnce() throws Exception {
        // A fourCc saved for this camera before launch makes the first stream H.264, with no
        // settings change.
        StreamViewModel model = start("H264");
        assertTrue(h264(model));
        assertEquals(new Point(640, 360), model.videoSizeData.getValue());
        assertPattern(nextFrames(), 0);
    }

    @Test
    public void aPhotoOfTheH264StreamIsAJpegOfThePicture() throws Exception {
        start("H264");
        nextFrames();
        activity.captureButton.performClick();
        RecordTest record = new RecordTest();
        Uri images = MediaStore.Images.Media.getContentUri("external_primary");
        // Saved, and the app's notification of it posted: the photo job is over.
        idleUntil(() -> record.saved(images).size() == 1 && record.notified().size() == 1);
        // Element 1 of the saved entry is what read opens to get the photo's bytes.
        byte[] jpeg = record.read(record.saved(images).get(0)[1]);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, photo.getWidth());
        assertEquals(360, photo.getHeight());
        assertPattern(photo, 0);
    }

    @Test
    public void rotate90TurnsTheDecodedPictureAndSwapsTheSize() throws Exception {
        StreamViewModel model = start("H264");
        shadowOf(activity).clickMenuItem(R.id.rotate_90);
        // Rotation swaps the reported size to 360x640 and turns the surface portrait; transform 4
        // then expects the bars turned clockwise.
        idleUntil(() -> new Point(360, 640).equals(model.videoSizeData.getValue())
                && surface.lastFrame().getHeight() > surface.lastFrame().getWidth());
        assertPattern(nextFrames(), 4);
    }

    /** The NAL unit types of an access unit, and its slice's data without emulation prevention. */
    static byte[] slice(byte[] au, List<Integer> types) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // zeros counts the consecutive 0 bytes just kept, so that a 03 following two of them can
        // be recognised.
        int zeros = 0;
        for (int i = 0; i < au.length; i++) {
            // A start code 00 00 01 with a byte after it begins a NAL unit; the low five bits of
            // that header byte are its type.
            if (i + 3 < au.length && au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1) {
                types.add(au[i + 3] & 0x1f);
                // Only the current NAL unit's bytes are kept, so for an access unit of types 7, 8,
                // 5 the result is the slice.
                data.reset();
                // This lands on the header byte, and the loop's i++ steps past it, so the header
                // stays out of the data. With a four-byte start code 00 00 00 01, the first 0 is
                // kept until the reset above clears it.
                i += 3;
                zeros = 0;
            } else if (!(zeros >= 2 && au[i] == 3)) {
                // Every byte except a 03 after two zeros is kept, so 00 00 03 01 in the unit
                // becomes 00 00 01 in the data.
                data.write(au[i]);
                zeros = au[i] == 0 ? zeros + 1 : 0;
            } else {
                // The 03 is dropped and the zero run restarts, so 00 00 03 00 00 03 loses both 03
                // bytes.
                zeros = 0;
            }
        }
        return data.toByteArray();
    }

    @Test
    public void recordingWritesTheCamerasAccessUnitsFromAnIdrAndTheSound() throws Exception {
        // RecordTest's encoders for 640x360 are installed before the activity exists.
        RecordTest.addEncoders(640, 360, true);
        StreamViewModel model = start("H264");
        // Sound must be connected first, because the file is later checked for audio samples.
        idleUntil(() -> model.audioConnectionData.getValue() != null);
        activity.recordButton.performClick();
        // Recording counts as started once streamStatus is 2 and startPtsUs has been set.
        RecordTest.pumpUntil(() -> model.streamStatus.getValue() == 2 && model.recorder.startPtsUs != 0);
        // H.264 input is recorded through an H26xTrackHandler as the video track.
        assertTrue(model.recorder.videoTrack instanceof H26xTrackHandler);
        int before = surface.frameCount();
        RecordTest.pumpFor(500);
        // At least 15 frames drawn since recording began, together with RecordTest.encoded's
        // element 1 reaching 100, give the file enough units and samples for the checks below.
        RecordTest.pumpUntil(() -> surface.frameCount() >= before + 15 && RecordTest.encoded.get(1) >= 100);
        activity.recordButton.performClick();
        RecordTest record = new RecordTest();
        Uri videos = MediaStore.Video.Media.getContentUri("external_primary");
        // Stopping is complete when streamStatus is back at 0 and one video has been saved.
        RecordTest.pumpUntil(() -> model.streamStatus.getValue() == 0 && record.saved(videos).size() == 1);

        // The muxer's bytes: audio samples ("A", length, PCM) and the camera's access units, each
        // ending with its slice's JPEG.
        byte[] mp4 = record.read(record.saved(videos).get(0)[1]);
        ByteBuffer file = ByteBuffer.wrap(mp4).order(ByteOrder.LITTLE_ENDIAN);
        List<byte[]> units = new ArrayList<>();
        int audio = 0;
        for (int at = 0; at < mp4.length; ) {
            if (mp4[at] == 'A') {
                // An audio record is 'A', a four-byte little-endian length, and that many PCM
                // bytes: with a length of 1024, the next record starts 1029 bytes later.
                at += 5 + file.getInt(at + 1);
                audio++;
                continue;
            }
            // Starting four bytes in, the scan looks for the two bytes that end the slice's JPEG,
            // and the unit runs from at up to and including them.
            int end = at + 4;
            while (!(mp4[end - 2] == (byte) 0xff && mp4[end - 1] == (byte) 0xd9)) {
                end++;
            }
            byte[] au = new byte[end - at];
            System.arraycopy(mp4, at, au, 0, au.length);
            units.add(au);
            at = end;
        }
        assertTrue(audio + " audio samples", audio >= 50);
        assertTrue(units.size() + " access units", units.size() >= 5);
        List<Integer> types = new ArrayList<>();
        byte[] picture = slice(units.get(0), types);
        // Types 7, 8 and 5 are H.264's sequence parameter set, picture parameter set and IDR
        // slice, so the file starts from an IDR.
        assertArrayEquals(new Object[]{7, 8, 5}, types.toArray());
        // The slice's data, with its emulation-prevention bytes removed, is a JPEG of the camera's
        // pattern.
        assertPattern(BitmapFactory.decodeByteArray(picture, 0, picture.length), 0);
        // The stream goes on, and a new surface (the rotated view's) still gets its pictures.
        shadowOf(activity).clickMenuItem(R.id.rotate_90);
        idleUntil(() -> surface.lastFrame().getHeight() > surface.lastFrame().getWidth());
        assertPattern(nextFrames(), 4);
    }
}
