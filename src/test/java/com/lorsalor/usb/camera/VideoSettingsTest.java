/*
 * Starts MainActivity streaming a StandInCamera, then drives VideoSettingsDialog's codec,
 * resolution and rate spinners and the toolbar's rotate and size items. Each change is checked on
 * the live connection: its probe and format, its session identity, the transform of the handler in
 * UsbFs.handlers, and the video size the view model publishes. start() must run first, because it
 * sets the camera, controller and activity fields that the helpers and tests use. pick() waits for
 * each selection to settle, because dependent spinners refill after a change.
 */
package com.lorsalor.usb.camera;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static com.lorsalor.usb.camera.AttachTest.attached;
import static com.lorsalor.usb.camera.AttachTest.idleUntil;
import static com.lorsalor.usb.camera.AttachTest.streaming;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.usb.UsbManager;
import android.view.Menu;
import android.widget.Spinner;

import com.lorsalor.usb.desc.video.FormatDesc;
import com.lorsalor.usb.desc.video.FrameDesc;
import com.lorsalor.usb.fs.UsbFs;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.usb.stream.AbstractVideoStream;
import standin.camera.StandInCamera;

/** Video settings (codec, resolution, fps) and rotate/mirror on the stand-in camera, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoSettingsTest {
    @Rule public FreshViewModels vm = new FreshViewModels();
    final Application app = RuntimeEnvironment.getApplication();
    final UsbManager usb = (UsbManager) app.getSystemService(Application.USB_SERVICE);
    StandInCamera camera;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    VideoStreamConnection start() throws InterruptedException {
        // Runtime and USB permissions are granted before the activity starts. No attach intent is
        // passed, so the activity finds the plugged-in camera on its own.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, POST_NOTIFICATIONS);
        camera = StandInCamera.plugIn(app);
        usb.grantPermission(camera.device);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return streaming(activity, camera.device);
    }

    VideoSettingsDialog openSettings() {
        shadowOf(activity).clickMenuItem(R.id.action_video_settings);
        // 100 ms of looper time lets the dialog fragment be added. It is found by the tag
        // "CaptureSettings" and is null if it was not shown.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return (VideoSettingsDialog) activity.getSupportFragmentManager().findFragmentByTag("CaptureSettings");
    }

    /** Picks the entry whose label is label, as a tap in the open spinner does. */
    static void pick(Spinner spinner, String label) throws InterruptedException {
        // Selects every entry with that label, so with duplicates the last one wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
            }
        }
        // Waits until the selection is reported, then idles so the spinners that depend on it can
        // refill.
        idleUntil(() -> spinner.getSelectedItem().toString().equals(label));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static void ok(VideoSettingsDialog dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static String selected(Spinner spinner) {
        // String.valueOf turns a missing selection into "null" instead of throwing.
        return String.valueOf(spinner.getSelectedItem());
    }

    @Test
    public void codecAndResolutionRestartTheStreamAndTheCodecIsRemembered() throws Exception {
        VideoStreamConnection video = start();
        VideoSettingsDialog dialog = openSettings();
        // The running stream's choice is selected: MJPEG 640x480 at 30 fps.
        assertEquals(3, dialog.codec.getCount());
        assertEquals(app.getString(R.string.codec_mjpeg), selected(dialog.codec));
        assertEquals("640x480", selected(dialog.resolution));
        assertEquals(3, dialog.rate.getCount());
        assertEquals("30.0 fps", selected(dialog.rate));

        pick(dialog.codec, app.getString(R.string.codec_yuy2));
        FormatDesc yuy2 = (FormatDesc) ((ComboItem) dialog.codec.getSelectedItem()).data;
        // The resolution spinner refills after the codec changes. Waiting until its selection is
        // one of YUY2's frames keeps the next pick from reading the old list.
        idleUntil(() -> yuy2.getFrameList().contains(((ComboItem) dialog.resolution.getSelectedItem()).data));
        pick(dialog.resolution, "320x240");
        assertEquals(3, dialog.rate.getCount());
        ok(dialog);
        StreamViewModel model = activity.getViewModel();
        // The stream restarts at 320x240, and streaming() then waits for the new connection before
        // its format is checked.
        idleUntil(() -> new Point(320, 240).equals(model.videoSizeData.getValue()));
        video = streaming(activity, camera.device);
        assertEquals(yuy2.getFormatIndex(), video.probe.formatIndex());
        assertTrue(video.describeFormat(), video.describeFormat().startsWith("YUY2"));
        // Opened again, the dialog selects the new choice (the preset selections do not cascade).
        VideoSettingsDialog again = openSettings();
        assertEquals(app.getString(R.string.codec_yuy2), selected(again.codec));
        assertEquals("320x240", selected(again.resolution));
        ((AlertDialog) again.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Plugged in again, the camera starts with the remembered codec (at its default size).
        camera.unplug(app);
        // The detach broadcast carries the device, so the activity closes the old stream before
        // the camera is plugged in again.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera.device));
        ShadowLooper.idleMainLooper();
        camera = StandInCamera.plugIn(app);
        usb.grantPermission(camera.device);
        // The new plug-in reaches the running activity through newIntent with AttachTest's
        // attached intent.
        controller.newIntent(attached(camera.device));
        video = streaming(activity, camera.device);
        assertTrue(video.describeFormat(), video.describeFormat().startsWith("YUY2"));
        // Only the codec is remembered; the size falls back to 640x480.
        assertEquals(new Point(640, 480), model.videoSizeData.getValue());
    }

    @Test
    public void okRestartsOnlyWhenTheChoiceDiffersAndTheRestartKeepsTheRotation() throws Exception {
        VideoStreamConnection video = start();
        // The current session object, compared by identity below.
        Object handler = video.streamSession;
        ok(openSettings());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // OK with an unchanged choice keeps the very same session.
        assertSame(handler, video.streamSession);

        shadowOf(activity).clickMenuItem(R.id.rotate_270);
        VideoSettingsDialog dialog = openSettings();
        pick(dialog.rate, "15.0 fps");
        ok(dialog);
        // Waits for a new session whose probe is set and which is streaming again.
        idleUntil(() -> video.streamSession != handler && video.probe != null && video.streaming);
        // The probe's int at byte offset 4 follows the chosen rate; 666666 is the value expected
        // after picking 15 fps.
        assertEquals(666666, ((ByteBuffer) video.probe.buffer).getInt(4));
        // Reopened, the dialog selects the rate now in use.
        assertEquals("15.0 fps", selected(openSettings().rate));
        // The new stream is drawn rotated 270 degrees, and its size is published swapped.
        streaming(activity, camera.device);
        // The handler of the new session has transform 7, so the rotation chosen before the
        // restart still applies.
        assertEquals(7, UsbFs.handlers.get(video.streamSession.handle).transform);
        assertEquals(new Point(480, 640), activity.getViewModel().videoSizeData.getValue());
    }

    @Test
    public void rotate90ThenMirror() throws Exception {
        VideoStreamConnection video = start();
        StreamViewModel model = activity.getViewModel();
        AbstractVideoStream stream = (AbstractVideoStream) video.streamSession;
        Menu menu = activity.toolbar.getMenu();

        shadowOf(activity).clickMenuItem(R.id.rotate_90);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Rotating by 90 sets orientation 4 in the view model and the same value as the handler's
        // transform, and swaps the published size.
        assertEquals(4, model.orientation);
        assertEquals(4, UsbFs.handlers.get(stream.handle).transform);
        assertEquals(new Point(480, 640), model.videoSizeData.getValue());
        assertTrue(menu.findItem(R.id.rotate_90).isChecked());

        shadowOf(activity).clickMenuItem(R.id.size_640_a);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Choosing size_640_a replaces the rotation: transform 1, the unswapped 640x480, and only
        // this item checked.
        assertEquals(1, UsbFs.handlers.get(stream.handle).transform);
        assertEquals(new Point(640, 480), model.videoSizeData.getValue());
        assertTrue(menu.findItem(R.id.size_640_a).isVisible());
        assertTrue(menu.findItem(R.id.size_640_a).isChecked());
        assertFalse(menu.findItem(R.id.rotate_90).isChecked());
    }
}
