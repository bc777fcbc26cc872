/*
 * Drives MainActivity under Robolectric from a USB camera's arrival to frames on its SurfaceView.
 * The tests cover runtime and USB permission prompts, a saved codec, leaving and returning,
 * detaching, switching cameras and a non-camera device. Helpers grant permissions, answer the USB
 * permission broadcast, build attach intents, pick devices in the device dialog, and poll the main
 * looper until a condition holds. Most tests wait in streaming() before checking views and view
 * model state.
 */
package com.lorsalor.usb.camera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.camera.StandInCamera;
import standin.view.StandInSurfaceView;

/** A USB camera from attach to live video, through MainActivity as Android runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachTest {
    @Rule public FreshViewModels vm = new FreshViewModels();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * grantAll and answerUsbPermission record USB grants on this manager.
     */
    final UsbManager usb = (UsbManager) app.getSystemService(Application.USB_SERVICE);

    /**
     * Polls done for up to 60 s of real time (60_000_000_000 ns). Each pass advances the main
     * looper by 10 ms and sleeps 10 ms so the app's threads can run. The condition is checked once
     * more after the loop, so a timeout fails with "timed out" instead of returning quietly. A
     * condition already true on entry returns at once.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for frames of the session's stream on the surface; returns the stream's connection. */
    static VideoStreamConnection streaming(MainActivity activity, UsbDevice device) throws InterruptedException {
        StreamViewModel model = activity.getViewModel();
        StandInSurfaceView surface = StandInSurfaceView.of(activity.surfaceView);
        // The count is taken before waiting, so frames drawn before the call don't count.
        int before = surface.frameCount();
        // Three things must hold: the stream belongs to this device, the video size has been
        // posted, and frameCount() exceeds before + 1. The last means at least two new frames, so
        // a single leftover frame can't pass.
        idleUntil(() -> model.getStream() != null && model.getStream().device.equals(device)
                && model.videoSizeData.getValue() != null && surface.frameCount() > before + 1);
        // Read after the wait, when getStream() is known to be non-null and to belong to this
        // device.
        return model.getStream().stream;
    }

    /**
     * Grants the three runtime permissions, then USB access for each device; with no devices, only
     * the runtime permissions are granted.
     */
    void grantAll(UsbDevice... devices) {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS);
        for (UsbDevice device : devices) {
            usb.grantPermission(device);
        }
    }

    /** The USB permission dialog's answer, as Android broadcasts it to the app's PendingIntent. */
    void answerUsbPermission(UsbDevice device, boolean granted) {
        // A granted answer records the grant before the broadcast goes out; a denial only sends
        // the broadcast, with EXTRA_PERMISSION_GRANTED false.
        if (granted) {
            usb.grantPermission(device);
        }
        // The tests wait for getDynamicReceiver() to be non-null before calling this, so a
        // receiver is in place to get the broadcast.
        app.sendBroadcast(new Intent("com.lorsalor.video.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    /**
     * The attach intent carrying the device; tests use it as a broadcast and as the activity's
     * start or new intent.
     */
    static Intent attached(UsbDevice device) {
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    /** Picks the row of device in the USB device dialog (menu "USB device"); returns the row count. */
    static int pickInDeviceDialog(MainActivity activity, UsbDevice device) {
        shadowOf(activity).clickMenuItem(R.id.action_usb_device);
        // Idling lets the dialog be shown before its list is looked up.
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.usb_device_list_view);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows hold DeviceItem objects. Every row whose device equals the target is clicked; a
            // device not in the list clicks nothing, and the count is still returned.
            if (((DeviceItem) list.getItemAtPosition(i)).device.equals(device)) {
                list.performItemClick(null, i, i);
            }
        }
        // Returns the count of all rows, so a test can check how many devices the dialog lists.
        return list.getCount();
    }

    @Test
    public void cameraAtLaunchAsksPermissionsThenStreamsMjpeg() throws Exception {
        // Only POST_NOTIFICATIONS is granted up front, so the app has to request CAMERA and
        // RECORD_AUDIO itself, and the array check pins their order.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        StandInCamera camera = StandInCamera.plugIn(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, asked.requestedPermissions);
        // The shadow grant is set before the callback so later permission checks agree with the
        // result array, where 0 is PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        // While the USB permission is asked, the no-USB-permission frame shows.
        idleUntil(() -> activity.getDynamicReceiver() != null);
        assertEquals(View.VISIBLE, activity.noUsbPermissionFrame.getVisibility());
        assertNull(activity.getViewModel().getStream());
        // The USB grant and its broadcast come only after the no-permission frame and the empty
        // stream have been checked.
        answerUsbPermission(camera.device, true);

        VideoStreamConnection video = streaming(activity, camera.device);
        // describeFormat() is also the failure message, so a wrong codec shows up in the report.
        assertTrue(video.describeFormat(), video.describeFormat().startsWith("MJPG"));
        assertEquals(new Point(640, 480), activity.getViewModel().videoSizeData.getValue());
        assertEquals(View.GONE, activity.noUsbPermissionFrame.getVisibility());
        // The bars hide while the video plays; a tap on it brings them back with the controls.
        activity.frame.performClick();
        // One second of looper time lets the fade-in run to its end, which is why the alpha below
        // must be exactly 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.controls.getVisibility());
        assertEquals(1f, activity.controls.getAlpha(), 0f);
    }

    @Test
    public void savedFourCcIsStartedInsteadOfMjpeg() throws Exception {
        StandInCamera camera = StandInCamera.plugIn(app);
        grantAll(camera.device);
        // The preference is committed before the activity is built, so the codec is already saved
        // when the app first starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("5a17_c0de_fourCc", "YUY2").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        VideoStreamConnection video = streaming(activity, camera.device);
        assertTrue(video.describeFormat(), video.describeFormat().startsWith("YUY2"));
    }

    @Test
    public void cameraAttachedLaterStreams() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.noCameraFrame.getVisibility());
        StandInCamera camera = StandInCamera.plugIn(app);
        grantAll(camera.device);
        // An attach reaches a running app both as a broadcast and as a new intent to the activity,
        // so the test sends both.
        app.sendBroadcast(attached(camera.device));
        controller.newIntent(attached(camera.device));
        streaming(activity, camera.device);
    }

    @Test
    public void leavingTheAppStopsTheStreamUntilTheUserComesBack() throws Exception {
        StandInCamera camera = StandInCamera.plugIn(app);
        grantAll(camera.device);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StreamViewModel model = controller.get().getViewModel();
        VideoStreamConnection video = streaming(controller.get(), camera.device);
        // The activity is paused and stopped but not destroyed; the idle lets the stop work posted
        // to the main looper finish before the checks.
        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        // The connection object outlives the stop, but its stream session, the view model's video
        // handler and the posted size are all cleared.
        assertNull(video.streamSession);
        assertNull(model.videoHandler);
        assertNull(model.videoSizeData.getValue());
        // Back in the app, the stream starts again.
        controller.restart().start().resume();
        streaming(controller.get(), camera.device);
    }

    @Test
    public void usbPermissionDeniedKeepsTheNoPermissionFrame() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS);
        StandInCamera camera = StandInCamera.plugIn(app);
        // All runtime permissions are granted here, but USB access is not, so only the USB prompt
        // is left.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, attached(camera.device)).setup().get();
        idleUntil(() -> activity.getDynamicReceiver() != null);
        // Only the broadcast is sent, with EXTRA_PERMISSION_GRANTED false; nothing is granted.
        answerUsbPermission(camera.device, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The session records the denial, so no stream starts and the frame stays.
        assertTrue(activity.getViewModel().usbSession.permissionDenied);
        assertNull(activity.getViewModel().getStream());
        assertEquals(View.VISIBLE, activity.noUsbPermissionFrame.getVisibility());
    }

    @Test
    public void detachShowsNoCameraFrameOrFinishesWithCloseOnDisconnect() throws Exception {
        StandInCamera camera = StandInCamera.plugIn(app);
        grantAll(camera.device);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        streaming(activity, camera.device);
        // The device is unplugged before the detach broadcast, so it is already gone when the app
        // handles the detach.
        camera.unplug(app);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera.device));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.noCameraFrame.getVisibility());
        assertNull(activity.getViewModel().getStream());
        assertNull(activity.getViewModel().videoSizeData.getValue());
        // With closeOnDisconnect unset, the activity stays open after a detach.
        assertTrue(!activity.isFinishing());

        // Committed while the activity runs, so the next detach reads true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("closeOnDisconnect", true).commit();
        // A second plug-in gives a new device object, so the grant and the attach are done again
        // for it.
        StandInCamera again = StandInCamera.plugIn(app);
        grantAll(again.device);
        controller.newIntent(attached(again.device));
        streaming(activity, again.device);
        again.unplug(app);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, again.device));
        ShadowLooper.idleMainLooper();
        // Only with closeOnDisconnect true does a detach finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceDialogSwitchesToTheOtherCamera() throws Exception {
        StandInCamera first = StandInCamera.plugIn(app);
        StandInCamera second = StandInCamera.plugIn(app);
        grantAll(first.device, second.device);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, attached(first.device)).setup().get();
        streaming(activity, first.device);
        // The dialog lists both cameras, and picking the second switches the stream, which
        // streaming() confirms by comparing devices.
        assertEquals(2, pickInDeviceDialog(activity, second.device));
        streaming(activity, second.device);
    }

    @Test
    public void otherUsbDeviceIsPassedOverOrShowsTheCameraError() throws Exception {
        UsbDevice disk = StandInCamera.plugInOtherDevice(app);
        StandInCamera camera = StandInCamera.plugIn(app);
        // Both devices are granted, so permissions can't explain which one the app opens.
        grantAll(disk, camera.device);
        // Launched for the disk, the app opens the camera instead.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, attached(disk)).setup().get();
        streaming(activity, camera.device);
        // Picked in the device dialog, the disk ends in the camera error.
        pickInDeviceDialog(activity, disk);
        // Idling lets the failed open reach the view model and the snack.
        ShadowLooper.idleMainLooper();
        assertNull(activity.getViewModel().getStream());
        assertEquals(View.VISIBLE, activity.snackFrame.getVisibility());
        // The text is compared with the app's own R.string.error_camera, not with a fixed string,
        // so the check holds in any locale.
        assertEquals(app.getString(R.string.error_camera), activity.messageView.getText().toString());
    }
}
