package com.velraria.deviceontheclocknow.ZKUSBManager;

import android.hardware.usb.UsbDevice;

/**
 * Receives USB permission results and device attach or detach events.
 */
public interface ZKUSBManagerListener {
    //Obtain the usb permission
    void onCheckPermission(int result);
    //The device is plugged in
    void onUSBArrived(UsbDevice usbDevice);
    //The device is plugged out
    void onUSBRemoved(UsbDevice usbDevice);
}
