/*
 * Runs the whole app under Robolectric as a single JUnit test, which main can also start from a
 * plain Java command line so the run can be watched and its pictures checked by eye. The test sets
 * up the device, decoder, grants and attach intent, then drives the activity's lifecycle. It
 * advances the main looper in step with real time and writes one PNG for the screen and one for
 * the last video frame.
 */
package com.lorsalor.usb.camera;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.view.View;
import androidx.preference.PreferenceManager;
import com.lorsalor.logging.AppLog;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import standin.camera.StandInCamera;
import standin.media.StandInAvcDecoder;
import standin.view.StandInSurfaceView;

/**
 * Starts the app on its host, Robolectric, as Android would: the stand-in camera is plugged in,
 * the host's H.264 decoder (a stand-in) joins its codec list, the runtime and USB permissions are
 * granted (and with -Dapp.fourcc the camera's codec is the one saved for it), the attach broadcast
 * is sent and the manifest's application (CamaraApplication), then MainActivity is started for the
 * attach intent through create, start and resume. It keeps the main looper running for
 * -Dapp.seconds (default 10), prints the app's log, and saves a picture of the screen to
 * -Dapp.screenshot (default target/screen.png) and the last video frame drawn on the SurfaceView
 * to -Dapp.frame (default target/frame.png). This class does the host's part only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * Runs the test through JUnitCore and prints each failure's trace to stderr. It exits with
     * status 1 if anything failed and 0 otherwise, so a script can check the result.
     */
    public static void main(String[] args) {
        int failures = 0;
        for (Failure failure : JUnitCore.runClasses(AppHost.class).getFailures()) {
            System.err.println(failure.getTrace());
            failures++;
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Robolectric prints Android Log output to stdout. The app's java.util.logging logger gets
        // a console handler at every level, and that handler writes to stderr.
        ShadowLog.stream = System.out;
        ConsoleHandler console = new ConsoleHandler();
        console.setLevel(Level.ALL);
        AppLog.logger.addHandler(console);
        Application app = RuntimeEnvironment.getApplication();
        // The camera is plugged in first so its device object exists for the USB grant and for the
        // preference key below.
        StandInCamera camera = StandInCamera.plugIn(app);
        StandInAvcDecoder.register();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        ((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(camera.device);
        // Without -Dapp.fourcc, nothing is saved for the device.
        String fourCc = System.getProperty("app.fourcc");
        if (fourCc != null) {
            // As if the user had chosen this codec for the camera before: the app keeps it per device.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(StreamHelper.getPrefRoot(camera.device) + "fourCc", fourCc).commit();
        }
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera.device);
        // The same intent is both broadcast and handed to the activity at start.
        app.sendBroadcast(attached);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, attached).setup();
        long seconds = Long.getLong("app.seconds", 10);
        // Each pass advances the main looper's clock by 100 ms and then sleeps 100 ms of real
        // time, so the app's background threads move about as fast as its posted UI work. The
        // default of 10 seconds gives 100 passes.
        for (long i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View decor = controller.get().getWindow().getDecorView();
        // A decor view that has not been laid out has zero size; taking the max with 1 keeps
        // createBitmap from throwing on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("app.screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
        // The screen's picture can't show what is drawn on a SurfaceView: its last frame is saved apart.
        Bitmap frame = StandInSurfaceView.of(controller.get().surfaceView).lastFrame();
        file = new File(System.getProperty("app.frame", "target/frame.png"));
        // When lastFrame returns null, no frame file is written and nothing is printed.
        if (frame != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Video frame saved to " + file.getAbsolutePath());
        }
        // Pausing, stopping and destroying in lifecycle order runs the app's teardown handlers
        // before the test ends.
        controller.pause().stop().destroy();
    }
}
