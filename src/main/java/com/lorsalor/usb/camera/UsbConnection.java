package com.lorsalor.usb.camera;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.FrameLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.fs.UsbFs;

import ui.UiMessageRunnable;
import urb.UrbHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

/*
 * Kind 0 is a connection to a USB camera, kind 1 holds file metadata
 * that is only used by toString().
 */
public final class UsbConnection {
    /**
     * For kind 1 the fields are reused: viewModel holds byteCount, application createdAt,
     * usbManager lastModifiedAt, usbDevice lastAccessedAt and connection the extras map.
     */
    public final int kind;
    public final Object usbDevice;
    public final Object application;
    public final Object usbManager;
    public final Object viewModel;
    public boolean regularFile;
    public boolean directory;
    public Object connection;

    /**
     * Kind 0 constructor; usbManager is looked up once here from the application.
     */
    public UsbConnection(UsbDevice usbDevice, Application application, StreamViewModel viewModel) {
        kind = 0;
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
        // Does nothing while a device connection is already open.
        if ((UsbDeviceConnection) connection == null) {
            Application app = (Application) application;
            Boolean cameraGranted = a.a_2.c(app, "android.permission.CAMERA") == 0;
            Boolean audioGranted = a.a_2.c(app, "android.permission.RECORD_AUDIO") == 0;
            UsbManager manager = (UsbManager) usbManager;
            UsbDevice device = (UsbDevice) usbDevice;
            Boolean usbGranted = manager.hasPermission(device);
            // The third flag is always logged as true.
            Object[] params = {cameraGranted, audioGranted, Boolean.TRUE, usbGranted};
            AppLog.logger.logp(Level.FINE, "UsbConnection", "connect",
                    "Permissions Camera=%b Audio=%b (req=%b) Usb=%b", params);
            boolean hasCamera = a.a_2.c(app, "android.permission.CAMERA") == 0;
            StreamViewModel model = (StreamViewModel) viewModel;
            // Permissions are checked again for the decision; the values above are only logged.
            if (hasCamera && a.a_2.c(app, "android.permission.RECORD_AUDIO") == 0) {
                if (manager.hasPermission(device)) {
                    openDevice();
                } else {
                    // Without USB permission, a UiMessageRunnable for this connection is posted
                    // 250 ms later, and only when an activity is attached.
                    AbsMainActivity activity = model.activity;
                    if (activity != null) {
                        UiMessageRunnable runnable = new UiMessageRunnable(activity, 8, this);
                        activity.handler.postDelayed(runnable, 250L);
                    }
                }
            } else {
                AbsMainActivity activity = model.activity;
                if (activity != null) {
                    // The array is a String[] at runtime, and Arrays.copyOf keeps that type, so
                    // the String elements added below can be stored.
                    Object[] permissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
                    int sdk = Build.VERSION.SDK_INT;
                    String storagePermission;
                    // Storage permission is requested only below API 29 and only while it is not
                    // granted.
                    if (sdk < 29) {
                        storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
                        if (a.a_2.c(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                            storagePermission = null;
                        }
                    } else {
                        storagePermission = null;
                    }
                    if (storagePermission != null) {
                        permissions = Arrays.copyOf(permissions, 3);
                        permissions[2] = storagePermission;
                    }
                    // Notification permission is added on API 33 and up, only when it is not
                    // granted and the activity has not requested it yet.
                    if (!activity.notificationsRequested && sdk >= 33
                            && a.a_2.c(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                        int length = permissions.length;
                        permissions = Arrays.copyOf(permissions, 1 + length);
                        permissions[length] = "android.permission.POST_NOTIFICATIONS";
                    }
                    activity.permissionLauncher.a(permissions);
                    FrameLayout permissionFrame = activity.mPermission;
                    // A missing permission frame throws instead of being shown.
                    if (permissionFrame == null) {
                        P3.h_2.g("mPermission");
                        throw null;
                    }
                    activity.showOnlyFrame(permissionFrame);
                }
            }
        }
    }

    /**
     * Disconnects from the Camera Device.
     */
    public void disconnect() {
        // The device connection is closed first; then the session's router, handlers and executor
        // are shut down.
        UsbDeviceConnection deviceConnection = (UsbDeviceConnection) this.connection;
        if (deviceConnection != null) {
            deviceConnection.close();
            this.connection = null;
        }
        StreamViewModel model = (StreamViewModel) viewModel;
        CameraSession session = model.cameraSession;
        if (session != null) {
            UsbFs.urbRouterShutdown(session.urbRouter.handle);
            VideoStreamConnection videoConnection = session.videoConnection;
            UrbHandler videoHandler = videoConnection.urbHandler;
            if (videoHandler != null) {
                // Each handler field is cleared before release, so the session no longer refers to
                // a released handler.
                videoConnection.urbHandler = null;
                videoHandler.release();
            }
            videoConnection.pendingCapture = null;
            UsbStreamController audioController = session.audioController;
            if (audioController != null) {
                UrbHandler audioHandler = audioController.urbHandler;
                if (audioHandler != null) {
                    audioController.urbHandler = null;
                    audioHandler.release();
                }
            }
            ExecutorService executor = session.executor;
            if (executor != null) {
                // shutdownNow interrupts tasks still running on the executor.
                executor.shutdownNow();
            }
            model.cameraSession = null;
        }
        model.usbConnection = null;
        StreamObserver observer = model.streamObserver;
        if (observer != null) {
            observer.stop();
        }
        // Published stream, format and control state is reset to null or empty lists.
        model.activeStream.g(null);
        model.selectedFormat.g(null);
        model.audioStream.g(null);
        model.controlList.g(Collections.emptyList());
        model.formatList.g(Collections.emptyList());
        model.pendingRequest = null;
    }

    public void openDevice() {
        UsbManager manager = (UsbManager) usbManager;
        UsbDevice device = (UsbDevice) usbDevice;
        // The result is stored even when null, so a later connect() tries again.
        UsbDeviceConnection deviceConnection = (UsbDeviceConnection) (connection = manager.openDevice(device));
        StreamViewModel model = (StreamViewModel) viewModel;
        if (deviceConnection == null) {
            model.showError(R.string.error_camera, null);
        } else if (model.cameraSession == null) {
            // IDs are logged as unpadded hex; for example, vendor 1133 gives 46d.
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
                // Audio is enabled unless audioSetting is Integer.MIN_VALUE. An
                // IllegalStateException is shown as a camera error and leaves cameraSession null.
                model.cameraSession = new CameraSession(model.getContext(), this,
                        model.audioSetting != Integer.MIN_VALUE, model);
            } catch (IllegalStateException exception) {
                model.showError(R.string.error_camera, exception);
            }
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1: {
                ArrayList<String> list = new ArrayList<>();
                if (regularFile) {
                    list.add("isRegularFile");
                }
                if (directory) {
                    list.add("isDirectory");
                }
                // Each entry is listed only when set, and extras only when not empty.
                Long byteCount = (Long) viewModel;
                if (byteCount != null) {
                    list.add("byteCount=" + byteCount);
                }
                Long createdAt = (Long) application;
                if (createdAt != null) {
                    list.add("createdAt=" + createdAt);
                }
                Long lastModifiedAt = (Long) usbManager;
                if (lastModifiedAt != null) {
                    list.add("lastModifiedAt=" + lastModifiedAt);
                }
                Long lastAccessedAt = (Long) usbDevice;
                if (lastAccessedAt != null) {
                    list.add("lastAccessedAt=" + lastAccessedAt);
                }
                Map extras = (Map) connection;
                if (!extras.isEmpty()) {
                    list.add("extras=" + extras);
                }
                return F3.d_2.j0(list, ", ", "FileMetadata(", ")", null, 56);
            }
            default:
                return super.toString();
        }
    }

    public UsbConnection(boolean regularFile, boolean directory, Long byteCount, Long createdAt, Long lastModifiedAt,
            Long lastAccessedAt) {
        kind = 1;
        this.regularFile = regularFile;
        this.directory = directory;
        viewModel = byteCount;
        application = createdAt;
        usbManager = lastModifiedAt;
        usbDevice = lastAccessedAt;
        connection = F3.m_2.w;
    }
}
