/*
 * Launches MainActivity with a StandInCamera plugged in and permitted, optionally saving a fourCc
 * for it first, and checks the frames StandInSurfaceView records. H264Test also calls start,
 * nextFrames and assertPattern, so changes here affect it too. assertPattern samples two points
 * per colour bar, moved by the transform bits, and compares colours with a tolerance. The tests
 * cover MJPEG frames mirrored and rotated from the menu, and YUY2 frames plus the photo button's
 * JPEG.
 */
package com.lorsalor.usb.camera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbManager;

import androidx.preference.PreferenceManager;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.camera.StandInCamera;
import standin.view.StandInSurfaceView;

/** The camera's frames as the app shows and snaps them: decoded or converted, drawn with the transform. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideoTest {
    /** The camera's test pattern: eight colour bars over the top three quarters. */
    static final int[] BARS = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
    @Rule public FreshViewModels vm = new FreshViewModels();
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    StandInSurfaceView surface;

    /** Starts the app with the camera plugged in and its permissions granted; the stream starts on its own. */
    void start(String savedFourCc) throws InterruptedException {
        // Permissions and USB access are granted before the activity is built, so it can open the
        // camera at once.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS);
        StandInCamera camera = StandInCamera.plugIn(app);
        ((UsbManager) app.getSystemService(Application.USB_SERVICE)).grantPermission(camera.device);
        if (savedFourCc != null) {
            // Saved under the camera's preference root before launch; commit writes at once, so
            // the activity's first read sees it.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(StreamHelper.getPrefRoot(camera.device) + "fourCc", savedFourCc).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        surface = StandInSurfaceView.of(activity.surfaceView);
        // Returns only once frames are being drawn.
        nextFrames();
    }

    /** Waits for frames drawn after now and returns the last. */
    Bitmap nextFrames() throws InterruptedException {
        // Counts from the frames drawn so far; the wait needs at least three new ones, so the
        // frame returned comes well after the call began.
        int before = surface.frameCount();
        AttachTest.idleUntil(() -> surface.frameCount() > before + 2);
        return surface.lastFrame();
    }

    /**
     * Each bar of the pattern is where the transform (1 mirror, 2 flip, 4 rotate 90 clockwise, in
     * that order) puts it; one of two points per bar is enough, as the camera's moving white bar
     * may cover the other.
     */
    static void assertPattern(Bitmap frame, int transform) {
        for (int bar = 0; bar < BARS.length; bar++) {
            boolean found = false;
            String seen = "";
            for (float at : new float[]{0.3f, 0.7f}) {
                // Samples at 30% and 70% across each bar, three eighths down, inside the bars' top
                // three quarters; for bar 2 at 0.3, u = 2.3 / 8 = 0.2875 and v = 0.375.
                float u = (bar + at) / 8, v = 3 / 8f;
                if ((transform & 1) != 0) u = 1 - u;
                if ((transform & 2) != 0) v = 1 - v;
                // A clockwise rotation sends (u, v) to (1 - v, u), so bar 0's point (0.0375,
                // 0.375) lands at (0.625, 0.0375), near the top.
                if ((transform & 4) != 0) {
                    float x = 1 - v;
                    v = u;
                    u = x;
                }
                // On a 640x360 frame, (0.2875, 0.375) reads pixel (184, 135).
                int pixel = frame.getPixel((int) (u * frame.getWidth()), (int) (v * frame.getHeight()));
                seen += Integer.toHexString(pixel) + " ";
                // Each channel must lie within 63 of the bar's colour, so decoded or converted
                // colours need not match exactly.
                found |= Math.abs(Color.red(pixel) - Color.red(BARS[bar])) < 64
                        && Math.abs(Color.green(pixel) - Color.green(BARS[bar])) < 64
                        && Math.abs(Color.blue(pixel) - Color.blue(BARS[bar])) < 64;
            }
            assertTrue("bar " + bar + " transform " + transform + ": " + seen, found);
        }
    }

    @Test
    public void mjpegFramesAreTheCamerasPictureRotatedAndMirroredFromTheMenu() throws Exception {
        start(null);
        assertEquals("MJPG", activity.getViewModel().getVideoConnection().describeFormat().substring(0, 4));
        assertPattern(nextFrames(), 0);
        // The test expects this menu item to leave the picture mirrored, which is transform 1.
        shadowOf(activity).clickMenuItem(R.id.size_640_a);
        assertPattern(nextFrames(), 1);
        shadowOf(activity).clickMenuItem(R.id.rotate_90);
        // The view takes the rotated picture's shape, and the surface with it.
        AttachTest.idleUntil(() -> surface.lastFrame().getHeight() > surface.lastFrame().getWidth());
        assertPattern(nextFrames(), 4);
    }

    @Test
    public void yuy2FramesAndThePhotoButtonsJpegAreTheCamerasPicture() throws Exception {
        start("YUY2");
        StreamViewModel model = activity.getViewModel();
        assertEquals("YUY2", model.getVideoConnection().describeFormat().substring(0, 4));
        assertPattern(nextFrames(), 0);
        activity.captureButton.performClick();
        // The snapshot arrives from the stream's thread; the main looper (which would save and
        // clear it) is left alone meanwhile.
        for (int i = 0; i < 500 && model.audioSink == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull(model.audioSink);
        byte[] jpeg = model.audioSink.readBytes();
        // The snapshot must begin with 0xff 0xd8, the JPEG start marker, and decode to a 640-wide
        // picture of the pattern.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(640, photo.getWidth());
        assertPattern(photo, 0);
    }
}
