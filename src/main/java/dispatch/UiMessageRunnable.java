package dispatch;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorsalor.usb.camera.AbsMainActivity;
import com.lorsalor.usb.camera.PhotoSaver;
import com.lorsalor.usb.camera.StreamViewModel;
import com.lorsalor.usb.camera.UsbConnection;
import com.lorsalor.usb.fs.uvc.PcmAudioUrbHandler;

import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicMarkableReference;

// Runs one of several small tasks, chosen by kind, on a payload and an argument.
public final class UiMessageRunnable implements Runnable {
    /**
     * Each kind casts payload and argument to its own types, so a mismatched pair fails with
     * ClassCastException only when run() executes.
     */
    public final int kind;
    public final Object payload;
    public final Object argument;

    /**
     * Parameter order is payload, kind, argument, which differs from the field order.
     */
    public UiMessageRunnable(Object payload, int kind, Object argument) {
        this.kind = kind;
        this.payload = payload;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8: {
                AbsMainActivity activity = (AbsMainActivity) payload;
                // Skipped once a receiver is stored, so the permission view is shown and a
                // receiver registered at most once per stored receiver.
                if (activity.getDynamicReceiver() == null) {
                    broadcast.DispatchReceiver receiver = null;
                    activity.showOnlyFrame(activity.noUsbPermissionFrame);
                    UsbConnection connection = (UsbConnection) argument;
                    // After a denial, no receiver is registered and null is stored below.
                    if (!connection.permissionDenied) {
                        receiver = new broadcast.DispatchReceiver(10, connection);
                        androidx.core.content.ContextCompat.registerReceiver(activity, receiver,
                                new IntentFilter("com.lorsalor.video.USB_PERMISSION"), 4);
                        // The flag keeps a second pass from raising another permission request for
                        // the same connection.
                        if (!connection.permissionRequested) {
                            Intent intent = new Intent("com.lorsalor.video.USB_PERMISSION");
                            UsbDevice device = (UsbDevice) connection.usbDevice;
                            intent.putExtra("device", device);
                            intent.addFlags(536870912);
                            PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0, intent, 201326592);
                            ((UsbManager) connection.usbManager).requestPermission(device, broadcast);
                            connection.permissionRequested = true;
                        }
                    }
                    activity.setDynamicReceiver(receiver);
                }
                break;
            }
            case 9:
                Toast.makeText(((AbsMainActivity) payload).getApplicationContext(),
                        (String) argument, 1).show();
                break;
            case 10:
                Toast.makeText(((AbsMainActivity) payload).getApplicationContext(),
                        ((IOException) argument).getMessage(), 1).show();
                break;
            case 11:
                Toast.makeText(((StreamViewModel) payload).getApplication(),
                        (String) argument, 1).show();
                break;
            case 12: {
                StreamViewModel viewModel = (StreamViewModel) payload;
                PcmAudioUrbHandler audioHandler = (PcmAudioUrbHandler) argument;
                if (urb.UrbHandler.isStarted(audioHandler.state)) {
                    viewModel.startAudio(audioHandler);
                }
                break;
            }
            case 13: {
                AbsMainActivity activity = (AbsMainActivity) argument;
                try {
                    StreamViewModel model = activity.getViewModel();
                    HandlerThread thread = model.workerThread;
                    // the worker thread is started lazily on first use
                    if (thread.getState() == Thread.State.NEW) {
                        thread.start();
                        // The handler is built only after start(), because getLooper() has no
                        // looper to return until the thread runs.
                        model.workerHandler = new Handler(thread.getLooper());
                    }
                    model.workerHandler.post(new PhotoSaver(model, 0));
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toast.makeText(activity, 2131886175, 1).show();
                }
                break;
            }
        }
    }

}
