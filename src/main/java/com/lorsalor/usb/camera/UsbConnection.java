/*
 * Holds a UsbDevice, the application, its UsbManager and a StreamViewModel, and drives the
 * device's lifecycle. connect checks camera, audio and USB permissions: with all of them granted
 * it opens the device, with only USB missing it posts a delayed UI message, and otherwise it
 * launches a runtime permission request and shows the permission frame. openDevice stores the
 * UsbDeviceConnection and creates a CameraSession on the model when none exists. disconnect closes
 * the connection, tears down the session's handlers and executor, and clears the model's live
 * data.
 */
package com.lorsalor.usb.camera;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.fs.UsbFs;

import dispatch.UiMessageRunnable;
import urb.UrbHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/*
 * A connection to a USB camera.
 */
public final class UsbConnection {
    /**
     * These fields are typed Object and are cast to UsbDevice, Application, UsbManager and
     * StreamViewModel at each use.
     */
    public final Object usbDevice;
    public final Object application;
    public final Object usbManager;
    public final Object viewModel;
    public boolean permissionRequested;
    public boolean permissionDenied;
    /**
     * Holds the open UsbDeviceConnection; while it is non-null, connect does nothing, and
     * disconnect closes and clears it.
     */
    public Object connection;

    /**
     * usbManager is looked up once here from the application.
     */
    public UsbConnection(UsbDevice usbDevice, Application application, StreamViewModel viewModel) {
        this.usbDevice = usbDevice;
        this.application = application;
        usbManager = (UsbManager) application.getSystemService("usb");
        this.viewModel = viewModel;
    }

    /**
     * Call this to initiate a connection to the USB Camera.
     * If the camera, audio and USB permissions are granted a new
     * connection is made, otherwise it asks for the missing permissions.
     */
    public void connect() {
        if ((UsbDeviceConnection) connection == null) {
            Application app = (Application) application;
            // These three checks feed only the log line; the decision below checks the permissions
            // again.
            Boolean cameraGranted = ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            Boolean audioGranted = ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            UsbManager manager = (UsbManager) usbManager;
            UsbDevice device = (UsbDevice) usbDevice;
            Boolean usbGranted = manager.hasPermission(device);
            // The req value in the log is always TRUE.
            Object[] params = {cameraGranted, audioGranted, Boolean.TRUE, usbGranted};
            AppLog.logger.logp(Level.FINE, "UsbConnection", "connect",
                    "Permissions Camera=%b Audio=%b (req=%b) Usb=%b", params);
            boolean hasCamera = ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            StreamViewModel model = (StreamViewModel) viewModel;
            if (hasCamera && ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // With camera and audio granted but no USB permission, a UiMessageRunnable with
                // code 8 is posted after 250 ms, but only if the model has an activity.
                if (manager.hasPermission(device)) {
                    openDevice();
                } else {
                    AbsMainActivity activity = model.activity;
                    if (activity != null) {
                        UiMessageRunnable runnable = new UiMessageRunnable(activity, 8, this);
                        activity.getHandler().postDelayed(runnable, 250L);
                    }
                }
            } else {
                AbsMainActivity activity = model.activity;
                if (activity != null) {
                    // Camera and audio are always requested, storage writing only below API 29
                    // when not yet granted, and notifications from API 33 when not granted and not
                    // already requested by the activity; for example, API 28 with storage denied
                    // requests three permissions.
                    Object[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                    int sdk = Build.VERSION.SDK_INT;
                    String storagePermission;
                    if (sdk < 29) {
                        storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            storagePermission = null;
                        }
                    } else {
                        storagePermission = null;
                    }
                    if (storagePermission != null) {
                        permissions = Arrays.copyOf(permissions, 3);
                        permissions[2] = storagePermission;
                    }
                    if (!activity.notificationsRequested && sdk >= 33
                            && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        int length = permissions.length;
                        permissions = Arrays.copyOf(permissions, 1 + length);
                        permissions[length] = Manifest.permission.POST_NOTIFICATIONS;
                    }
                    activity.getPermissionLauncher().launch((String[]) permissions);
                    FrameLayout permissionFrame = activity.permissionFrame;
                    activity.showOnlyFrame(permissionFrame);
                }
            }
        }
    }

    /**
     * Disconnects from the Camera Device.
     */
    public void disconnect() {
        UsbDeviceConnection deviceConnection = (UsbDeviceConnection) this.connection;
        if (deviceConnection != null) {
            // Closed and cleared first, so a later connect opens a new connection.
            deviceConnection.close();
            this.connection = null;
        }
        StreamViewModel model = (StreamViewModel) viewModel;
        CameraSession session = model.cameraSession;
        if (session != null) {
            // The router is shut down before the handlers; each handler reference is cleared on
            // its connection before the handler is released.
            UsbFs.urbRouterShutdown(session.urbListener.handle);
            VideoStreamConnection videoConnection = session.stream;
            UrbHandler videoHandler = videoConnection.streamSession;
            if (videoHandler != null) {
                videoConnection.streamSession = null;
                videoHandler.release();
            }
            // Any pending task on the video connection is dropped.
            videoConnection.pendingTask = null;
            UsbStreamController audioController = session.audioConnection;
            if (audioController != null) {
                UrbHandler audioHandler = audioController.streamSession;
                if (audioHandler != null) {
                    audioController.streamSession = null;
                    audioHandler.release();
                }
            }
            ExecutorService executor = session.executor;
            if (executor != null) {
                // shutdownNow attempts to interrupt running tasks and discards queued ones.
                executor.shutdownNow();
            }
            model.cameraSession = null;
        }
        // The model is reset even when there was no session: the USB session becomes null,
        // recorder tracks stop, and every live value becomes null or an empty list.
        model.usbSession = null;
        Mp4Recorder recorder = model.recorder;
        if (recorder != null) {
            recorder.stopTracks();
        }
        model.sessionData.setValue(null);
        model.videoSizeData.setValue(null);
        model.audioConnectionData.setValue(null);
        model.controlListData.setValue(Collections.emptyList());
        model.controlsData.setValue(Collections.emptyList());
        model.controlSource = null;
    }

    public void openDevice() {
        UsbManager manager = (UsbManager) usbManager;
        UsbDevice device = (UsbDevice) usbDevice;
        // The result is stored before the null check, so a failed open leaves connection null and
        // a later connect tries again.
        UsbDeviceConnection deviceConnection = (UsbDeviceConnection) (connection = manager.openDevice(device));
        StreamViewModel model = (StreamViewModel) viewModel;
        if (deviceConnection == null) {
            model.showError(R.string.error_camera, null);
        } else if (model.cameraSession == null) {
            String vendorIdHex = Integer.toHexString(device.getVendorId());
            String productIdHex = Integer.toHexString(device.getProductId());
            String text = "Connected 0x" + vendorIdHex + " 0x" + productIdHex + " " + device.getManufacturerName() + " "
                    + device.getProductName();
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.setCustomKey("VID", vendorIdHex);
            firebaseCrashlytics.setCustomKey("PID", productIdHex);
            firebaseCrashlytics.log(text);
            AppLog.debug("StreamViewModel", text);
            try {
                // Audio is enabled unless audioMode is Integer.MIN_VALUE. An
                // IllegalStateException is shown as a camera error and leaves cameraSession null.
                model.cameraSession = new CameraSession(model.getContext(), this,
                        model.audioMode != Integer.MIN_VALUE, model);
                model.sessionData.setValue(model.cameraSession);
            } catch (IllegalStateException exception) {
                model.showError(R.string.error_camera, exception);
            }
        }
    }
}
