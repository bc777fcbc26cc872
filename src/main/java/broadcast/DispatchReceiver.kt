package broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.view.MenuItem
import com.lorsalor.usb.camera.MainActivity
import com.lorsalor.usb.camera.StreamViewModel
import com.lorsalor.usb.camera.UsbConnection
import java.util.Objects

// One receiver class shared by many registrations; kind selects how target handles the broadcast.
class DispatchReceiver : BroadcastReceiver {
    /**
     * Kind picks the branch in onReceive and fixes the type target must have; any value outside 8
     * to 10 is ignored, and a mismatched target throws ClassCastException.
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
     * Kind 10 asserts intent with !!, as does 9 while a session is open, so a null intent throws
     * there.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        when (kind) {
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
                // permissionRequested is cleared whatever the permission outcome.
                connection.permissionRequested = false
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

            else -> {}
        }
    }
}
