/*
 * Connects Android's USB broadcasts to a ZKUSBManagerListener. One receiver takes the app's own
 * permission action and the system's attach and detach actions, and turns each into one listener
 * call. registerUSBPermissionReceiver must run before initUSBPermission, or the later permission
 * answer has no receiver to reach. The receiver is kept in one field, so
 * unRegisterUSBPermissionReceiver removes the same instance that was registered. initUSBPermission
 * handles only the first attached device that matches both ids. It answers at once when permission
 * is already held, and otherwise answers later through the broadcast.
 */
package com.velraria.deviceontheclocknow.ZKUSBManager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * Gets USB permission for the reader and passes device attach and detach on to the listener.
 * Permission results: 0 granted, -2 denied, -1 no such device attached.
 */
public class ZKUSBManager {
    /**
     * The pending intent built in initUSBPermission and the receiver's filter both use this
     * string; if the two differ, the system's answer never reaches onReceive.
     */
    public static final String ACTION_USB_PERMISSION = "com.velraria.deviceontheclocknow.ZKUSB_PERMISSION";

    private final Context context;
    private final ZKUSBManagerListener listener;

    /**
     * The device extra is read for every action but is only passed on for attach and detach. The
     * permission branch reports only the granted flag, and treats a missing flag as denied (-2).
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_PERMISSION.equals(action)) {
                listener.onCheckPermission(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ? 0 : -2);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onUSBArrived(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                listener.onUSBRemoved(device);
            }
        }
    };

    public ZKUSBManager(Context context, ZKUSBManagerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Until this runs, neither permission answers nor attach and detach events reach the listener.
     */
    public void registerUSBPermissionReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
    }

    /**
     * Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so call this only after registerUSBPermissionReceiver.
     */
    public void unRegisterUSBPermissionReceiver() {
        context.unregisterReceiver(usbReceiver);
    }

    /** Reports 0 at once when permission is already held, else asks UsbManager and reports its answer. */
    public void initUSBPermission(int vid, int pid) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Both the vendor id and the product id must match; any other device is skipped.
            if (device.getVendorId() != vid || device.getProductId() != pid) continue;
            if (usbManager.hasPermission(device)) {
                listener.onCheckPermission(0);
            } else {
                // Mutable, so that the system can add the device and its answer to the broadcast.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                // setPackage limits the broadcast to this app's own package.
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
            }
            // Returns after the first matching device, whether permission was already held or has
            // just been requested.
            return;
        }
        // No attached device matched both ids; this is also the result when no USB device is
        // attached at all.
        listener.onCheckPermission(-1);
    }
}
