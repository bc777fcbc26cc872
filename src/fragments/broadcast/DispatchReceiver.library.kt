// Library code that R8 had merged into DispatchReceiver (its non-app cases and helpers), cut from that
// class and kept here, out of the build. Not compiled; see README.

import tasks.DeferredCall
import control.Controller
import logging.Logger2
import measurement.Flags
import measurement.MeasurementService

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

            /**
             * Kind 0 passes the intent to the EventHandler only when it is not null; ?. skips the
             * block otherwise.
             */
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
                // The log line is written before the state is read, under NetworkMonitor's own
                // tag.
                Logger2.get().log(NetworkMonitor.Companion.TAG, "Network broadcast received")
                val monitor: NetworkMonitor = target as NetworkMonitor
                // The state passed to update is the monitor's currentState() at the moment the
                // broadcast arrives.
                monitor.update(monitor.currentState())
            }

            2 -> {
                // Kind 2 needs a MeasurementService target; every log and every scheduled call
                // below goes through its diagnostics and executor.
                val service: MeasurementService = target as MeasurementService
                // A null intent or null action is only logged, and no work is scheduled.
                if (intent == null) {
                    val diagnostics = service.diagnostics
                    // Each diagnostics or executor value is fetched from the service and passed to
                    // checkInitialized right before its use, in every branch.
                    MeasurementService.checkInitialized(diagnostics)
                    diagnostics.errorLogger.log("App receiver called with null intent")
                } else {
                    // getAction() is read once and reused for both the null check and the when.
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
                                // Batches schedule DeferredCall kind 14 with this receiver, while
                                // triggers schedule kind 13 with the service, so the two calls get
                                // different objects.
                                executor.execute(DeferredCall(14, this))
                            }

                            "com.google.android.gms.measurement.TRIGGERS_AVAILABLE" -> {
                                // J3_2.b() runs before the flag check, so it runs even when the
                                // trigger flag is off.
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
                                // Any other non-null action is logged as an error, and nothing is
                                // scheduled.
                                val diagnostics = service.diagnostics
                                MeasurementService.checkInitialized(diagnostics)
                                diagnostics.errorLogger.log("App receiver called with unknown action")
                            }
                        }
                    }
                }
            }

            3 -> {
                // Kinds 3 and 4 ignore context and intent; only the target's type matters, and a
                // target of another type throws ClassCastException.
                val refresher: p5 = target as p5
                refresher.c()
            }

            4 -> {
                val callbackHolder: Q5 = target as Q5
                // The argument 3 is fixed and does not depend on the broadcast.
                callbackHolder.c(3)
            }

            // The work is handed to target's a, so onReceive returns without running it.
            5 -> {
                (target as Xo).a.execute(Ly(this, 29, context))
            }

            /**
             * intent!! throws NullPointerException for a null intent before any action is
             * compared.
             */
            6 -> {
                // Only the becoming-noisy action forwards the event; other actions are ignored.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent!!.getAction())) {
                    // A new e_2 built with 10 is sent for every matching broadcast, so none is
                    // shared between calls.
                    val event: e_2 = e_2(10)
                    val listenerHolder: pq = target as pq
                    listenerHolder.b(event)
                }
            }

            // Skips the sticky broadcast replayed at registration, so only broadcasts sent
            // afterwards reach session.j.
            7 -> if (!isInitialStickyBroadcast()) {
                val session: qd = target as qd
                // Both session fields are cast to nullable types, so either may reach hH.c as
                // null.
                val adParams = hH.c(
                    context, intent, session.E as Mo?,
                    session.D as kw?
                )
                // session.j runs on the receiving thread before this branch returns.
                session.j(adParams)
            }

