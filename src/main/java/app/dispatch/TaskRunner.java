package app.dispatch;

import components.ClientHolder;

import core.ConnectionHolder;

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

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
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

import cache.CacheEntry;

// Runs one of several small tasks, chosen by kind, on a payload and an argument.
public final class TaskRunner implements Runnable {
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
    public TaskRunner(Object payload, int kind, Object argument) {
        this.kind = kind;
        this.payload = payload;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((Target) payload).onTypefaceLoaded(
                        (Typeface) argument);
                break;
            case 1: {
                components.LazyProvider lazyProvider = (components.LazyProvider) payload;
                supply.ValueFuture valueFuture = (supply.ValueFuture) argument;
                // This check is made before taking the lock, so a second provide fails without
                // touching the handler.
                if (lazyProvider.delegate != components.LazyProvider.UNSET) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                supply.ValueHandler valueHandler;
                // Handler and delegate are swapped under the provider's lock, and the callback
                // runs after the lock is released.
                synchronized (lazyProvider) {
                    valueHandler = lazyProvider.handler;
                    lazyProvider.handler = null;
                    lazyProvider.delegate = valueFuture;
                }
                valueHandler.onProvided(valueFuture);
                break;
            }
            case 2:
                addOrDeliver();
                break;
            case 3: {
                threads.ThreadConfig threadConfig = (threads.ThreadConfig) payload;
                // Priority and policy are applied to the thread calling run(), before the wrapped
                // runnable runs on it.
                android.os.Process.setThreadPriority(threadConfig.priority);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.threadPolicy;
                // With a null policy, the thread keeps whatever StrictMode policy it already had.
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                ((Runnable) argument).run();
                break;
            }
            case 4: {
                Callable callable = (Callable) payload;
                futures.Completer completer =
                        (threads.PoolCompleter) ((calls.CallableWithCompleter) argument).completer;
                // Any exception from the callable goes to the completer instead of escaping run().
                try {
                    completer.complete(callable.call());
                } catch (Exception e) {
                    completer.fail(e);
                }
                break;
            }
            case 5:
                ((core.SettingsStore) payload).set((String) argument,
                        Boolean.FALSE);
                break;
            case 6:
                updateIfChanged();
                break;
            case 7: {
                reports.UrbHandler urbHandler = (reports.UrbHandler) payload;
                try {
                    ClientHolder clientHolder = urbHandler.clientHolder;
                    events.Priority priority = events.Priority.HIGHEST;
                    transport.SendContext sendContext =
                            ((transport.SendContext) clientHolder.transportContext).withPriority(priority);
                    transport.SendRuntime.getInstance().scheduler.schedule(sendContext, 1);
                } catch (Exception e) {
                    // failures are ignored; the latch is released either way
                }
                ((CountDownLatch) argument).countDown();
                break;
            }
            case 8: {
                AbsMainActivity activity = (AbsMainActivity) payload;
                // Skipped once a receiver is stored, so the permission view is shown and a
                // receiver registered at most once per stored receiver.
                if (activity.permissionReceiver == null) {
                    broadcast.DispatchReceiver receiver = null;
                    FrameLayout noUsbPermission = activity.mNoUsbPermission;
                    activity.showView(noUsbPermission);
                    UsbConnection connection = (UsbConnection) argument;
                    // When permission is already held, no receiver is registered and null is
                    // stored below.
                    if (!connection.hasPermission) {
                        receiver = new broadcast.DispatchReceiver(10, connection);
                        compat.ReceiverRegistrar.register(activity, receiver,
                                new IntentFilter("com.lorsalor.video.USB_PERMISSION"), 4);
                        // The flag keeps a second pass from raising another permission request for
                        // the same connection.
                        if (!connection.permissionRequested) {
                            Intent intent = new Intent("com.lorsalor.video.USB_PERMISSION");
                            UsbDevice device = (UsbDevice) connection.device;
                            intent.putExtra("device", device);
                            intent.addFlags(536870912);
                            PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0, intent, 201326592);
                            ((UsbManager) connection.usbManager).requestPermission(device, broadcast);
                            connection.permissionRequested = true;
                        }
                    }
                    activity.permissionReceiver = receiver;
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
                Toast.makeText(((StreamViewModel) payload).getContext(),
                        (String) argument, 1).show();
                break;
            case 12: {
                StreamViewModel viewModel = (StreamViewModel) payload;
                PcmAudioUrbHandler audioHandler = (PcmAudioUrbHandler) argument;
                if (checks.StateChecks.isActive(audioHandler.state)) {
                    viewModel.attachAudio(audioHandler);
                }
                break;
            }
            case 13: {
                String title = "IMG_" + ((StreamViewModel) payload).dateFormat.format(new Date()) + ".jpg";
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
            case 14: {
                Runnable task = (Runnable) argument;
                runners.ScopedRunner scopedRunner = (runners.ScopedRunner) payload;
                try {
                    task.run();
                } finally {
                    scopedRunner.runNext();
                }
                break;
            }
            case 15: {
                int ignored = JobInfoSchedulerService.w;
                ((JobInfoSchedulerService) payload).jobFinished((JobParameters) argument, false);
                break;
            }
            default: {
                Handler mainHandler = Build.VERSION.SDK_INT >= 28
                        ? handlers.AsyncHandlers.create(Looper.getMainLooper())
                        : new Handler(Looper.getMainLooper());
                // delay of 5 to 6 seconds
                int delay = new Random().nextInt(Math.max(1000, 1));
                // nextInt(1000) gives 0 to 999, so the total delay is 5000 to 5999 ms.
                mainHandler.postDelayed(new runners.ContextTask((Context) argument, 1), delay + 5000);
                break;
            }
        }
    }

    /**
     * While values is null, futures are queued in pending; after that, each future's value is read
     * at once.
     */
    private final void addOrDeliver() {
        components.PendingResult pendingResult = (components.PendingResult) payload;
        supply.ValueFuture valueFuture = (supply.ValueFuture) argument;
        // The null check and the add happen under one lock, so a future cannot slip between the
        // two lists.
        synchronized (pendingResult) {
            if (pendingResult.values == null) {
                pendingResult.pending.add(valueFuture);
            } else {
                pendingResult.values.add(valueFuture.get());
            }
        }
    }

    private final void updateIfChanged() {
        ConnectionHolder connectionHolder = (ConnectionHolder) payload;
        String nickname = (String) argument;
        CacheEntry cacheEntry = connectionHolder.session.entry;
        // Only the truncated form, with limit 1024, is compared and stored.
        String truncated = text.StringUtils.truncate(nickname, 1024);
        synchronized (cacheEntry.value) {
            // A null value counts as unchanged when the stored reference is also null.
            if (truncated == null) {
                if (((AtomicMarkableReference) cacheEntry.value).getReference() == null) {
                    return;
                }
            } else if (truncated.equals(((AtomicMarkableReference) cacheEntry.value).getReference())) {
                return;
            }
            ((AtomicMarkableReference) cacheEntry.value).set(truncated, true);
        }
        ((executors.ExecutorHolder) cacheEntry.executorHolder).worker.execute(new app.Task(1, cacheEntry));
    }

}
