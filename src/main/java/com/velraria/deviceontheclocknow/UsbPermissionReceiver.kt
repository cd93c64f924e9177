/*
 * Handles the attach and USB permission broadcasts delivered to this receiver, and creates the
 * fingerprint sensor through FingerprintController.init when the intent reports that permission
 * was granted.
 */
package com.velraria.deviceontheclocknow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Log

class UsbPermissionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action is ignored; the string matches the action that UsbPermissionHelper
        // uses.
        if (intent?.action != UsbManager.ACTION_USB_DEVICE_ATTACHED &&
            intent?.action != "com.velraria.deviceontheclocknow.USB_PERMISSION") return

        // An intent without the grant extra reads as false, so it takes the denied branch.
        val granted = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ?: false

        if (granted) {
            Log.i("USB", "✅ USB permission granted via manifest receiver.")
            FingerprintController.init(context!!)
        } else {
            Log.e("USB", "❌ USB permission denied via manifest receiver.")
        }
    }
}
