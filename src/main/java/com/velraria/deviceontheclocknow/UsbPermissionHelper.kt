/*
 * Asks for USB permission on an attached device and runs onGranted once the system answers yes.
 * The method builds a broadcast PendingIntent for its own action and registers a receiver for that
 * action. Only after that does it call UsbManager.requestPermission, so the receiver is already
 * listening when the answer arrives. The receiver removes itself after the first answer, and a
 * denial only writes a log line.
 */
package com.velraria.deviceontheclocknow

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.util.Log

object UsbPermissionHelper {

    private const val ACTION_USB_PERMISSION = "com.velraria.deviceontheclocknow.USB_PERMISSION"

    fun requestPermission(context: Context, onGranted: () -> Unit) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList

        // With no device attached, it returns without registering a receiver or ever calling
        // onGranted.
        if (deviceList.isEmpty()) {
            Log.e("USB", "⚠️ No ZKTeco device found.")
            return
        }

        // Pick the first attached USB device
        val device = deviceList.values.first()
        // values.first() takes whichever device the map yields first, and that need not be the
        // fingerprint reader.
        Log.i("USB", "🔍 Detected device: VID=${device.vendorId}, PID=${device.productId}, Name=${device.deviceName}")

        // Create permission intent, mutable so that the system can add the grant extra
        val intent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION),
            PendingIntent.FLAG_MUTABLE
        )

        // Register a receiver to catch the permission result; it unregisters itself on the answer
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                val granted = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ?: false
                if (granted) {
                    Log.i("USB", "✅ USB permission granted (dynamic receiver).")
                    // The receiver is unregistered through the outer context that registered it,
                    // and errors are ignored in case it was already removed.
                    try { context.unregisterReceiver(this) } catch (_: Exception) { }
                    onGranted()
                } else {
                    Log.e("USB", "❌ USB permission denied.")
                    try { context.unregisterReceiver(this) } catch (_: Exception) { }
                }
            }
        }

        context.registerReceiver(receiver, filter)
        Log.i("USB", "📩 Requesting USB permission...")
        usbManager.requestPermission(device, intent)
    }
}
