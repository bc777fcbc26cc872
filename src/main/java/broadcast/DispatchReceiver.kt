package broadcast

import tasks.DeferredCall
import control.Controller
import logging.Logger2
import measurement.Flags
import measurement.MeasurementService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.view.MenuItem
import com.google.android.gms.ads.internal.util.zzci
import com.google.android.gms.ads.internal.util.zzs
import com.google.android.gms.internal.ads.Ly
import com.google.android.gms.internal.ads.Mo
import com.google.android.gms.internal.ads.Q5
import com.google.android.gms.internal.ads.Xo
import com.google.android.gms.internal.ads.e_2
import com.google.android.gms.internal.ads.hH
import com.google.android.gms.internal.ads.kw
import com.google.android.gms.internal.ads.p5
import com.google.android.gms.internal.ads.pq
import com.google.android.gms.internal.ads.qd
import com.google.android.gms.internal.measurement.J3_2
import com.lorsalor.usb.camera.MainActivity
import com.lorsalor.usb.camera.StreamViewModel
import com.lorsalor.usb.camera.UsbConnection
import java.util.Objects

// One receiver class shared by many registrations; kind selects how target handles the broadcast.
class DispatchReceiver : BroadcastReceiver {
    /**
     * Kind picks the branch in onReceive and fixes the type target must have; any value outside 0
     * to 12 treats target as zzs, and a mismatched target throws ClassCastException.
     */
    val kind: Int
    val target: Any

    constructor(kind: Int, target: Any) : super() {
        this.kind = kind
        this.target = target
    }

    // The flag only selects this overload; it is not stored.
    constructor(kind: Int, target: Any, marker: Boolean) : super() {
        this.kind = kind
        this.target = target
    }

    /**
     * Kinds 6, 10, 12 and the fallback assert intent with !!, as does 9 while a session is open,
     * so a null intent throws there.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        when (kind) {
            0 -> {
                intent?.apply {
                    (target as EventHandler).handle(this)
                }
            }

            // Only the connectivity action triggers an update; a null intent or any other action
            // is ignored.
            1 -> if (intent != null && intent.action != null && intent.action.equals(
                    ConnectivityManager.CONNECTIVITY_ACTION
                )
            ) {
                Logger2.get().log(NetworkMonitor.Companion.TAG, "Network broadcast received")
                val monitor: NetworkMonitor = target as NetworkMonitor
                monitor.update(monitor.currentState())
            }

            2 -> {
                val service: MeasurementService = target as MeasurementService
                // A null intent or null action is only logged, and no work is scheduled.
                if (intent == null) {
                    val diagnostics = service.diagnostics
                    MeasurementService.checkInitialized(diagnostics)
                    diagnostics.errorLogger.log("App receiver called with null intent")
                } else {
                    val action: String? = intent.getAction()
                    if (action == null) {
                        val diagnostics = service.diagnostics
                        MeasurementService.checkInitialized(diagnostics)
                        diagnostics.errorLogger.log("App receiver called with null action")
                    } else {
                        // Each available notice reaches the executor only while its flag is on;
                        // with the flag off it is dropped without a log.
                        when (action) {
                            "com.google.android.gms.measurement.BATCHES_AVAILABLE" -> if (service.config.getBoolean(null, Flags.BATCHES_FLAG)) {
                                val diagnostics = service.diagnostics
                                MeasurementService.checkInitialized(diagnostics)
                                diagnostics.infoLogger.log("[sgtm] App Receiver notified batches are available")
                                val executor = service.executor
                                MeasurementService.checkInitialized(executor)
                                executor.execute(DeferredCall(14, this))
                            }

                            "com.google.android.gms.measurement.TRIGGERS_AVAILABLE" -> {
                                J3_2.b()
                                if (service.config.getBoolean(null, Flags.TRIGGERS_FLAG)) {
                                    val diagnostics = service.diagnostics
                                    MeasurementService.checkInitialized(diagnostics)
                                    diagnostics.infoLogger.log("App receiver notified triggers are available")
                                    val executor = service.executor
                                    MeasurementService.checkInitialized(executor)
                                    executor.execute(DeferredCall(13, service))
                                }
                            }

                            else -> {
                                val diagnostics = service.diagnostics
                                MeasurementService.checkInitialized(diagnostics)
                                diagnostics.errorLogger.log("App receiver called with unknown action")
                            }
                        }
                    }
                }
            }

            3 -> {
                val refresher: p5 = target as p5
                refresher.c()
            }

            4 -> {
                val callbackHolder: Q5 = target as Q5
                callbackHolder.c(3)
            }

            // The work is handed to target's a, so onReceive returns without running it.
            5 -> {
                (target as Xo).a.execute(Ly(this, 29, context))
            }

            6 -> {
                // Only the becoming-noisy action forwards the event; other actions are ignored.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent!!.getAction())) {
                    val event: e_2 = e_2(10)
                    val listenerHolder: pq = target as pq
                    listenerHolder.b(event)
                }
            }

            // Skips the sticky broadcast replayed at registration, so only broadcasts sent
            // afterwards reach session.j.
            7 -> if (!isInitialStickyBroadcast()) {
                val session: qd = target as qd
                val adParams = hH.c(
                    context, intent, session.E as Mo?,
                    session.D as kw?
                )
                session.j(adParams)
            }

            8 -> {
                val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                // The menu item is shown exactly when at least one USB device is attached; a null
                // item is left untouched.
                val hasDevice: Boolean = !usbManager.getDeviceList().isEmpty()
                val activity: MainActivity = target as MainActivity
                val menuItem: MenuItem? = activity.usbDeviceMenuItem
                if (menuItem != null) {
                    menuItem.setVisible(hasDevice)
                }
            }

            9 -> {
                val viewModel: StreamViewModel = target as StreamViewModel
                if (viewModel.usbSession != null && UsbManager.ACTION_USB_DEVICE_DETACHED.equals(
                        intent!!.getAction()
                    )
                ) {
                    // requireNonNull throws if the detach broadcast carries no device extra.
                    val detachedDevice: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    Objects.requireNonNull(detachedDevice)
                    // Only the device of the open session is disconnected, and detaching any other
                    // device leaves it open. Clearing usbSession stops a later detach from
                    // disconnecting twice.
                    if (Objects.equals(detachedDevice, viewModel.usbSession!!.usbDevice)) {
                        viewModel.usbSession!!.disconnect()
                        viewModel.usbSession = null
                    }
                }
            }

            10 -> if ("com.lorsalor.video.USB_PERMISSION".equals(intent!!.getAction())) {
                val connection: UsbConnection = target as UsbConnection
                // regularFile is cleared whatever the permission outcome.
                connection.regularFile = false
                // check if permission granted
                val hasPermission: Boolean =
                    (connection.usbManager as UsbManager).hasPermission(connection.usbDevice as UsbDevice)
                if (hasPermission) {
                    connection.openDevice()
                } else {
                    // A denial is only recorded, and the device is not opened.
                    connection.permissionDenied = true
                }
            }

            11 -> {
                val controller: Controller = target as Controller
                controller.update()
            }

            12 -> {
                val broadcastRegistry = target as zzci
                synchronized(broadcastRegistry) {
                    val receivers: MutableList<BroadcastReceiver?> =
                        ArrayList<BroadcastReceiver?>()
                    // Receivers whose filter has the intent's action are gathered first and called
                    // afterwards, all while holding the lock on the registry.
                    for (entry in broadcastRegistry.b.entries) {
                        if ((entry.value as IntentFilter).hasAction(intent!!.action)) {
                            receivers.add(entry.key as BroadcastReceiver)
                        }
                    }
                    run {
                        var i = 0
                        val size = receivers.size
                        while (i < size) {
                            receivers[i]!!.onReceive(context, intent)
                            i++
                        }
                    }
                }
            }

            else -> {
                val tracker: zzs = target as zzs
                // User-present sets e, screen-off clears it, and any other action leaves it
                // unchanged.
                if (java.util.Objects.equals(
                        intent!!.action,
                        Intent.ACTION_USER_PRESENT
                    )
                ) {
                    tracker.e = true
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.action)) {
                    tracker.e = false
                }
            }
        }
    }
}
