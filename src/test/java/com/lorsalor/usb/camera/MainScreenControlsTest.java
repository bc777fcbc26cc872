/*
 * Checks MainActivity's own screen controls on Robolectric. These are the error snack with its
 * mail link and close button, and the tap that toggles the system bars and toolbar. They also
 * cover window insets turned into margins, state kept across recreation, and the TV timer that
 * hides the bars. Each test builds its own activity. The recreation test also plugs in a
 * StandInCamera so a video size arrives, and the TV test sets the leanback feature. Bar visibility
 * is read from isSystemUiVisible and the support action bar.
 */
package com.lorsalor.usb.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.media.MediaMuxer;
import android.graphics.Insets;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import standin.camera.StandInCamera;

/** The main screen's own controls. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenControlsTest {
    @Rule
    public final FreshViewModels freshViewModels = new FreshViewModels();

    /**
     * side indexes left, top, right and bottom as 0 to 3, the same order Insets.of takes.
     */
    private static int margin(View view, int side) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return new int[] {params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin}[side];
    }

    @Test
    public void errorSnackLinksMailAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a null throwable, only the message is shown.
        main.getViewModel().showError(R.string.email, null);
        assertEquals(View.VISIBLE, main.snackFrame.getVisibility());
        URLSpan[] links = ((Spanned) main.messageView.getText()).getSpans(0, main.messageView.length(), URLSpan.class);
        // The message's first link must be a mailto: URL.
        assertEquals("mailto:support@vendor.example", links[0].getURL());
        main.findViewById(R.id.snack_close).performClick();
        assertEquals(View.GONE, main.snackFrame.getVisibility());
    }

    @Test
    public void tapTogglesTheBarsThatTheInsetsPadAround() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The system bars' insets pad the toolbar (top), the snack (bottom) and the list (right).
        main.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 16, 48)).build());
        // Insets.of(0, 24, 16, 48) is left, top, right, bottom: the top goes to the toolbar, the
        // bottom to the snack and the right to videoControls.
        assertEquals(24, margin(main.toolbar, 1));
        assertEquals(48, margin(main.snackFrame, 3));
        assertEquals(16, margin(main.videoControls, 2));

        // One tap hides the system UI and the toolbar, and a second tap shows both; the looper is
        // idled after each tap so the posted changes apply.
        main.frame.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isSystemUiVisible());
        assertFalse(main.getSupportActionBar().isShowing());
        main.frame.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isSystemUiVisible());
        assertTrue(main.getSupportActionBar().isShowing());
    }

    @Test
    public void shownBarsAndCameraControlsSurviveRecreation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        StandInCamera camera = StandInCamera.plugIn(app);
        ((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(camera.device);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Streaming runs on other threads, so this alternates 10 ms of main-looper time with a 10
        // ms sleep, up to 500 rounds, until the first video size arrives.
        for (int i = 0; i < 500 && main.getViewModel().videoSizeData.getValue() == null; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The bars hide when the video starts; a tap shows them, and the menu shows the camera's controls.
        assertFalse(main.isSystemUiVisible());
        main.frame.performClick();
        main.toolbar.getMenu().performIdentifierAction(R.id.action_video_controls, 0);
        ShadowLooper.idleMainLooper();
        // The recreated activity must come back with the bars shown and the controls visible, not
        // in the hidden state that starting video gives.
        MainActivity recreated = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertTrue(recreated.isSystemUiVisible());
        assertEquals(View.VISIBLE, recreated.videoControls.getVisibility());
    }

    @Test
    public void tvHidesTheBarsFiveSecondsAfterTheLastKey() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportActionBar().isShowing());
        // Five seconds of looper time with no key hides the bars.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(main.getSupportActionBar().isShowing());

        // A key shows the bars and restarts the timer: after 4 s they are still shown, and they
        // hide 5 s after the key.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(main.getSupportActionBar().isShowing());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(main.getSupportActionBar().isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(main.getSupportActionBar().isShowing());

        // While a recording runs, a key shows them and they stay.
        main.getViewModel().recorder = new Mp4Recorder(new MediaMuxer(
                File.createTempFile("rec", ".mp4").getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
        // The recorder was set directly on the view model, with a muxer on a temp file, and no
        // recording was started; after a key, six seconds, past the five-second timeout, still
        // leave the bars shown.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(main.getSupportActionBar().isShowing());
    }
}
