/*
 * Drives MainActivity with a StandInCamera under Robolectric to check photos, MP4 recording with
 * pause and resume, playback of the camera's sound, and the errors for recording and bad frames.
 * Each test gets a streaming activity through streaming(), which reuses AttachTest's helpers.
 * Recording tests call addEncoders first, so MediaCodecList offers encoders whose output is a
 * tagged copy of their input; the tests then parse that copy back out of the saved file.
 * StandInMediaStore is registered in setUp, saved() and read() reach it through the content
 * resolver, and the tests wait with idleUntil or pumpUntil, which advance the main looper until a
 * condition holds.
 */
package com.lorsalor.usb.camera;

import static com.lorsalor.usb.camera.AttachTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.lorsalor.usb.fs.uvc.IFrameCallback;

import app.media.CodecProbe;
import app.usb.stream.AbstractVideoStream;
import app.usb.stream.PcmAudioPlayer;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.StandInCamera;
import standin.media.StandInMediaStore;

/** Photo, recording and the camera's sound, from MainActivity on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest {
    @Rule public FreshViewModels vm = new FreshViewModels();
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** The host's part: MediaStore, where the app saves its photos and videos. */
    @Before
    public void setUp() {
        // Registered before each test, so the activity's inserts and the queries in saved() and
        // read() reach StandInMediaStore under MediaStore's own authority.
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The host's part: the stand-in camera plugged in with every permission; MainActivity streaming it. */
    MainActivity streaming() throws InterruptedException {
        // Permissions are granted before the activity is built, so its setup finds the device
        // usable. The activity is started with AttachTest's attached intent for the device, and
        // the final call waits until it streams.
        StandInCamera camera = StandInCamera.plugIn(app);
        new AttachTest().grantAll(camera.device);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, AttachTest.attached(camera.device)).setup().get();
        AttachTest.streaming(activity, camera.device);
        return activity;
    }

    /**
     * The host's part: an H.264 encoder for the stream's size and, with aac, an AAC encoder. Each
     * marks its output samples "V"/"A" with their length, then copies its input (YUV or PCM).
     */
    static void addEncoders(int width, int height, boolean aac) {
        // A new counter array on each call, so counts start at zero whenever encoders are added,
        // even on a second call within one test. Index 0 counts video inputs and index 1 audio
        // inputs. The field is static because the encoder lambdas below write to it.
        encoded = new AtomicIntegerArray(2);
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        MediaFormat aacFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1);
        MediaCodecInfo.CodecProfileLevel level31 = new MediaCodecInfo.CodecProfileLevel();
        level31.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level31.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        // Only the AVC encoder is added when aac is false; errorsOfRecordingAndOfBadFrames relies
        // on this to get a recording that can encode video but not the camera's sound.
        for (MediaFormat format : aac ? new MediaFormat[]{avc, aacFormat} : new MediaFormat[]{avc}) {
            // For example "standin.video/avc". The same name registers both the codec info and its
            // encoding behaviour, so the two must match.
            String name = "standin." + format.getString(MediaFormat.KEY_MIME);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
            // Only the AVC entry gets a colour format (planar YUV 4:2:0) and the Baseline level
            // 3.1 profile; the AAC entry keeps its empty profile list.
            if (format == avc) {
                caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level31});
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                    .setCapabilities(caps.build()).build());
            byte tag = (byte) (format == avc ? 'V' : 'A');
            // Input and output buffers are width*height*2 bytes. For 640x480 that is 614400,
            // enough for one planar frame of 460800 bytes plus the 5-byte tag and length.
            ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(width * height * 2, width * height * 2,
                    (in, out) -> {
                        encoded.incrementAndGet(tag == 'V' ? 0 : 1);
                        // put(in) drains the input, so in.remaining() has to be read before it for
                        // the length field to be right.
                        out.put(tag).putInt(in.remaining()).put(in);
                    }));
        }
        // MediaCodecList and CodecProbe keep the codec list they first read; the host's codecs are
        // added after that.
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
        // Rebuilt from the cleared MediaCodecList, so the list CodecProbe reads now includes the
        // encoders registered above.
        ReflectionHelpers.setField(CodecProbe.codecList, "mCodecInfos",
                new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos());
    }

    /** Inputs the host's encoders took: video, audio. */
    static AtomicIntegerArray encoded;

    /** The rows MediaStore has for a collection, as display name and content uri, written files only. */
    List<String[]> saved(Uri collection) {
        // Column 0 is read as the row id and column 1 as the display name. Rows whose column 3
        // value is not positive are left out.
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(collection, null, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getLong(3) > 0) {
                    // The uri is the collection followed by "/" and the id, the same form
                    // ContentUris.withAppendedId gives.
                    rows.add(new String[]{c.getString(1), collection + "/" + c.getLong(0)});
                }
            }
        }
        return rows;
    }

    byte[] read(String uri) throws Exception {
        // Reads the whole stream into memory; it serves both JPEG photos and recorded files.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in.readAllBytes();
        }
    }

    static boolean near(int expected, int actual, int tolerance) {
        // Red, green and blue must each be within tolerance on their own; alpha is ignored.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
    }

    /** How many of the 8 bars show their colour in the middle of the upper half (the moving bar hides at most one). */
    static int barsSeen(int width, int height, IntBinaryOperator pixel) {
        int seen = 0;
        for (int i = 0; i < LiveVideoTest.BARS.length; i++) {
            // Samples the centre column of bar i, x = (2i+1)*width/16, on the row a quarter of the
            // way down. For 640x480 that is x = 40 for the first bar and 600 for the last, at y =
            // 120, with a tolerance of 40 per channel.
            seen += near(LiveVideoTest.BARS[i], pixel.applyAsInt((2 * i + 1) * width / 16, height / 4), 40) ? 1 : 0;
        }
        return seen;
    }

    static int drawable(ImageView view) {
        // The resource id the ImageView's drawable was created from; the tests compare it with
        // R.drawable ids to read a button's state.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    List<Notification> notified() {
        // Every notification posted so far through the app's NotificationManager, as Robolectric's
        // shadow records it.
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void twoPhotosAreJpegsOfTheCameraPicture() throws Exception {
        MainActivity activity = streaming();
        Uri images = MediaStore.Images.Media.getContentUri("external_primary");
        for (int n = 1; n <= 2; n++) {
            // One second apart, so that the two names differ.
            long second = System.currentTimeMillis() / 1000;
            // Busy-waits in 20 ms steps until the wall-clock second changes, because the name
            // pattern checked below has second resolution.
            while (System.currentTimeMillis() / 1000 == second) {
                Thread.sleep(20);
            }
            activity.captureButton.performClick();
            // A final copy of n for the lambda. Each round waits for both the saved row and its
            // notification before the next click.
            int count = n;
            idleUntil(() -> saved(images).size() == count && notified().size() == count);
        }
        for (String[] photo : saved(images)) {
            // The name is IMG_, eight digits, an underscore, six digits and .jpg.
            assertTrue(photo[0], photo[0].matches("IMG_\\d{8}_\\d{6}\\.jpg"));
            byte[] jpeg = read(photo[1]);
            Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(640, picture.getWidth());
            assertTrue(barsSeen(640, 480, picture::getPixel) >= 7);
        }
        // A photo whose row is gone by the time of its notification still gets one.
        activity.getViewModel().showNotification(ContentUris.withAppendedId(images, 99), "IMG_gone.jpg");
        // The third notification is the one for id 99, which has no MediaStore row.
        assertEquals(3, notified().size());
        for (Notification notification : notified()) {
            assertEquals("UcvNotificationChannel", notification.getChannelId());
            // All three, including the one for the missing row, use the same channel and carry an
            // IMG_ name as their text.
            assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("IMG_"));
        }
    }

    /** Luma of a colour, as the camera's and the native layer's BT.601 conversion gives it. */
    static int luma(int c) {
        // 66, 129 and 25 weight red, green and blue in 1/256 units, +128 rounds before the shift,
        // and +16 is the offset. White gives (56100+128)>>8 = 219, plus 16 = 235; black gives 16.
        return ((66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128) >> 8) + 16;
    }

    /** Largest PCM 16-bit sample magnitude in the bytes. */
    static int peak(ByteBuffer pcm) {
        int peak = 0;
        // Switches the buffer to little-endian and consumes it from its current position; a
        // trailing odd byte is ignored. The short is widened to int before abs, so -32768 gives
        // 32768.
        for (pcm.order(ByteOrder.LITTLE_ENDIAN); pcm.remaining() >= 2; ) {
            peak = Math.max(peak, Math.abs(pcm.getShort()));
        }
        return peak;
    }

    /**
     * Runs the main looper, where the encoders' callbacks come, without pause until done (at most
     * 20 s): each PCM packet waits for the AAC encoder's next input buffer.
     */
    static void pumpUntil(BooleanSupplier done) {
        // Steps the looper 1 ms at a time, checks done before each step, and gives up once 20 s of
        // real time have passed.
        for (long end = System.nanoTime() + 20_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        }
        // done is checked once more, so a timeout fails the test instead of returning quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    static void pumpFor(long millis) {
        // A wall-clock deadline. Unlike a plain sleep, the looper keeps running callbacks while it
        // passes.
        long end = System.nanoTime() + millis * 1_000_000;
        pumpUntil(() -> System.nanoTime() >= end);
    }

    @Test
    public void recordPauseResumeStopWritesVideoAndAudioSamples() throws Exception {
        // The encoders are added before the activity streams, and with AAC, because the camera's
        // sound streams too.
        addEncoders(640, 480, true);
        MainActivity activity = streaming();
        StreamViewModel model = activity.getViewModel();
        // The camera's sound streams too (the audio button is there).
        idleUntil(() -> model.audioConnectionData.getValue() != null);
        activity.recordButton.performClick();
        // Status 2 is awaited both after starting and after resuming the recording.
        pumpUntil(() -> model.streamStatus.getValue() == 2);
        assertEquals(R.drawable.ic_stop, drawable(activity.recordButton));
        assertEquals(R.drawable.ic_pause, drawable(activity.pauseButton));
        Mp4Recorder recorder = model.recorder;
        // The recorder has both a video track and an audio track, since the sound is streaming and
        // an AAC encoder is present.
        assertTrue(recorder.videoTrack instanceof VideoRecorder && recorder.audioTrack != null);
        pumpFor(500);

        activity.pauseButton.performClick();
        // Status 6 is awaited after pausing; the pause button then shows the record icon, which
        // resumes.
        pumpUntil(() -> model.streamStatus.getValue() == 6);
        assertEquals(R.drawable.ic_record, drawable(activity.pauseButton));
        // Captured at the pause, so the growth of startPtsUs beyond 300000 us is measured from
        // this point.
        long start = recorder.startPtsUs;
        pumpUntil(() -> recorder.startPtsUs - start > 300_000);
        // Resumed, the time base has moved on by the paused time.
        activity.pauseButton.performClick();
        pumpUntil(() -> model.streamStatus.getValue() == 2);
        assertEquals(R.drawable.ic_pause, drawable(activity.pauseButton));
        pumpFor(500);
        // On a slow machine the stand-in gives fewer frames and packets in that time.
        pumpUntil(() -> encoded.get(0) >= 8 && encoded.get(1) >= 100);

        // A second click on the record button stops the recording. The file is read only once
        // status is back to 0 and one notification has been posted.
        activity.recordButton.performClick();
        Uri videos = MediaStore.Video.Media.getContentUri("external_primary");
        pumpUntil(() -> model.streamStatus.getValue() == 0 && notified().size() == 1);
        assertEquals(R.drawable.ic_record, drawable(activity.recordButton));
        // The view model drops its recorder once the recording has stopped.
        assertEquals(null, model.recorder);
        List<String[]> files = saved(videos);
        assertEquals(1, files.size());
        assertTrue(files.get(0)[0], files.get(0)[0].matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals("UcvNotificationChannel", notified().get(0).getChannelId());
        // The notification text is exactly the saved file's display name.
        assertEquals(files.get(0)[0], notified().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The muxer's bytes: the encoders' samples, each "V"/"A", its length, then its YUV or PCM.
        ByteBuffer mp4 = ByteBuffer.wrap(read(files.get(0)[1])).order(ByteOrder.LITTLE_ENDIAN);
        // The file is read as nothing but back-to-back samples. Any byte that starts a sample must
        // be 'V' or 'A', so stray data fails the assertion in the else branch.
        int video = 0, audio = 0, peak = 0;
        while (mp4.hasRemaining()) {
            byte tag = mp4.get();
            // The slice starts at the length field, so within it the payload begins at index 4.
            // The length is read at an absolute index, so mp4's position can then skip the field
            // and the payload in one step.
            ByteBuffer sample = mp4.slice().order(ByteOrder.LITTLE_ENDIAN);
            int length = mp4.getInt(mp4.position());
            sample.position(4).limit(4 + length);
            mp4.position(mp4.position() + 4 + length);
            if (tag == 'V') {
                // 640*480*3/2 = 460800 bytes, one whole planar YUV 4:2:0 frame per sample.
                assertEquals(640 * 480 * 3 / 2, length);
                int bars = 0;
                for (int i = 0; i < LiveVideoTest.BARS.length; i++) {
                    // Reads the luma plane, which comes first: 4 skips the length field, 120*640
                    // reaches row 120, a quarter of the way down, and (2i+1)*40 reaches the centre
                    // of bar i. Each value must be within 24 of luma().
                    bars += Math.abs((sample.get(4 + 120 * 640 + (2 * i + 1) * 40) & 0xff) - luma(LiveVideoTest.BARS[i])) <= 24 ? 1 : 0;
                }
                assertTrue("bars " + bars, bars >= 7);
                video++;
            } else {
                assertEquals('A', tag);
                peak = Math.max(peak, peak(sample));
                audio++;
            }
        }
        // The file must hold at least 5 video and 50 audio samples, fewer than the 8 and 100
        // encoder inputs awaited before stopping.
        assertTrue(video + " video samples", video >= 5);
        assertTrue(audio + " audio samples", audio >= 50);
        // The camera's tone has an amplitude of 8000.
        assertTrue("peak " + peak, peak > 7000 && peak <= 8000);
        // The stream goes on after the recording.
        AttachTest.streaming(activity, model.getStream().device);
    }

    @Test
    public void audioButtonPlaysTheCameraSoundOnlyWithTheAudioPreference() throws Exception {
        // The first activity starts with sound turned off and no attach intent; even after 300 ms
        // of looper time its audio button must stay hidden.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("audio", false).commit();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        StandInCamera camera = StandInCamera.plugIn(app);
        new AttachTest().grantAll(camera.device);
        first.setup();
        AttachTest.streaming(first.get(), camera.device);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, first.get().audioButton.getVisibility());
        // The first activity is torn down before the preference changes, so the second one starts
        // from scratch.
        first.pause().stop().destroy();

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("audio", true).commit();
        // Synchronized because the track data listener can be called on the player's thread while
        // the test reads the list.
        List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, AttachTest.attached(camera.device)).setup();
        MainActivity activity = second.get();
        StreamViewModel model = activity.getViewModel();
        AttachTest.streaming(activity, camera.device);
        idleUntil(() -> activity.audioButton.getVisibility() == View.VISIBLE);
        // The audio button starts with the muted icon; playback begins only after a click.
        assertEquals(R.drawable.ic_volume_off_black_24dp, drawable(activity.audioButton));

        activity.audioButton.performClick();
        idleUntil(() -> played.size() > 20);
        assertEquals(R.drawable.ic_volume_up_black_24dp, drawable(activity.audioButton));
        int peak = 0;
        // Copied first, so the loop does not iterate the list while the player thread appends to
        // it.
        for (byte[] pcm : new ArrayList<>(played)) {
            peak = Math.max(peak, peak(ByteBuffer.wrap(pcm)));
        }
        assertTrue("peak " + peak, peak > 7000 && peak <= 8000);
        // Leaving the app and coming back restarts the stream, and the sound goes on with it.
        second.pause().stop();
        second.restart().start().resume();
        AttachTest.streaming(activity, camera.device);
        // Counted after the restart, so the wait needs 20 new writes to show that playback went
        // on.
        int before = played.size();
        idleUntil(() -> played.size() > before + 20);

        // Kept before the click, because the click clears model.audioPlayer.
        PcmAudioPlayer player = model.audioPlayer;
        activity.audioButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.ic_volume_off_black_24dp, drawable(activity.audioButton));
        // Waits up to 2 s for the player thread to end; its track must then be released.
        player.thread.join(2000);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, player.track.getState());
        assertEquals(null, model.audioPlayer);

        // The end of the stream reaches a player whose queue is full: it still ends and releases its track.
        PcmAudioPlayer behind = new PcmAudioPlayer(player.track.getFormat(), 960);
        for (int i = 0; i < 9; i++) {
            behind.onFrame(ByteBuffer.allocate(96), 0);
        }
        // EMPTY_BUFFER marks the end of the stream.
        behind.onFrame(IFrameCallback.EMPTY_BUFFER, 0);
        behind.thread.start();
        behind.thread.join(2000);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, behind.track.getState());

        // The sound turned off in the settings while the app was away: the recording has video only.
        second.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("audio", false).commit();
        second.restart().start().resume();
        AttachTest.streaming(activity, camera.device);
        // AAC is added on purpose, so a missing audio track can only come from the preference and
        // not from a missing codec.
        addEncoders(640, 480, true);
        activity.recordButton.performClick();
        pumpUntil(() -> model.streamStatus.getValue() == 2);
        assertEquals(null, model.recorder.audioTrack);
        activity.recordButton.performClick();
        // Stopping still saves a file and posts its notification, the first one in this test.
        pumpUntil(() -> notified().size() == 1);
    }

    @Test
    public void errorsOfRecordingAndOfBadFrames() throws Exception {
        MainActivity activity = streaming();
        StreamViewModel model = activity.getViewModel();
        // No encoder for the stream's size: recording is not supported.
        activity.recordButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.error_unsupported_recording), activity.messageView.getText().toString());
        // Status stays 0 after the refusal.
        assertEquals(0, (int) model.streamStatus.getValue());
        assertEquals(null, model.recorder);
        // No AAC encoder for the camera's sound: the recording fails.
        addEncoders(640, 480, false);
        // This failure is reported with a different message and again leaves no recorder behind.
        activity.recordButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.error_recording_failed), activity.messageView.getText().toString());
        assertEquals(null, model.recorder);

        // Bad frames as the native layer reports them: a run broken by a good frame shuts nothing
        // down, nine in a row stop the stream.
        AbstractVideoStream video = model.videoHandler;
        // Frames 100 to 107 make eight in a row. 108 is missing, so 109 starts a new run of one,
        // and after the gap 200 to 207 make another eight. No run reaches nine.
        for (int frame : new int[]{100, 101, 102, 103, 104, 105, 106, 107, 109, 200, 201, 202, 203, 204, 205, 206, 207}) {
            video.onMsg(-74, frame, "Bad frame");
        }
        ShadowLooper.idleMainLooper();
        assertTrue(model.getStream().stream.streamSession != null);
        // 208 follows 207, so 200 to 208 make nine in a row.
        video.onMsg(-74, 208, "Bad frame");
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.error_stream_stopped), activity.messageView.getText().toString());
        // The stream is torn down asynchronously; both its session and the published video size
        // end up cleared.
        idleUntil(() -> model.getStream().stream.streamSession == null && model.videoSizeData.getValue() == null);
    }
}
