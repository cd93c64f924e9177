/*
 * Robolectric tests of how MainActivity finds, opens and loses the fingerprint reader. Each test
 * sets USB state on the shadow UsbManager and launches through the Kiosk rule. It then drives the
 * activity with permission answers, attach and detach broadcasts, a pause and resume, or passing
 * time, and checks the status text and the last JavaScript run in the page.
 */
package com.velraria.deviceontheclocknow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.velraria.deviceontheclocknow.ZKUSBManager.ZKUSBManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionTest {
    private static final String CONNECTED = "✅ Device connected, capturing...";
    @Rule public final Kiosk kiosk = new Kiosk();

    @Test
    public void readerAttachedAtStartIsOpenedOnceThePermissionIsGranted() throws Exception {
        // A device of the reader's vendor but product 999, without permission. The test still
        // expects a pending permission request and, once granted, a connection.
        shadowOf(Kiosk.usb()).addOrUpdateUsbDevice(Kiosk.device(Kiosk.VID, 999), false);
        UsbDevice reader = Kiosk.attach(false);
        MainActivity activity = kiosk.launch();
        Intent request = new Intent(ZKUSBManager.ACTION_USB_PERMISSION).setPackage(Kiosk.app().getPackageName());
        // FLAG_NO_CREATE makes getBroadcast return null unless a matching PendingIntent already
        // exists, so non-null proves launch asked for USB permission with this action and package.
        assertNotNull(PendingIntent.getBroadcast(Kiosk.app(), 0, request, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        Kiosk.answerPermission(reader, true);
        assertEquals(CONNECTED, Kiosk.status(activity));
        assertEquals("window.onDeviceStatusChanged && window.onDeviceStatusChanged(true)", Kiosk.lastJs(activity));
    }

    @Test
    public void deniedPermissionLeavesPinEntryUntilResumeFindsItGranted() throws Exception {
        UsbDevice reader = Kiosk.attach(false);
        MainActivity activity = kiosk.launch();
        Kiosk.answerPermission(reader, false);
        assertEquals("Fingerprint permission denied — PIN entry is available", Kiosk.status(activity));

        shadowOf(Kiosk.usb()).addOrUpdateUsbDevice(reader, true);
        // Granting sends no broadcast, so only the resume can bring the status back to connected;
        // onResume has to check permission again.
        kiosk.pauseAndResume();
        assertEquals(CONNECTED, Kiosk.status(activity));
    }

    @Test
    public void readerPluggedInLaterConnectsAndUnpluggingDisconnects() throws Exception {
        MainActivity activity = kiosk.launch();
        // Product LIVE20R under vendor 1234 leaves the status at not connected, so a match needs
        // the vendor as well as the product.
        UsbDevice other = Kiosk.device(1234, Kiosk.LIVE20R);
        shadowOf(Kiosk.usb()).addOrUpdateUsbDevice(other, true);
        Kiosk.send(UsbManager.ACTION_USB_DEVICE_ATTACHED, other);
        assertEquals("Fingerprint reader not connected — PIN entry is available", Kiosk.status(activity));

        UsbDevice reader = Kiosk.attach(false);
        Kiosk.send(UsbManager.ACTION_USB_DEVICE_ATTACHED, reader);
        // The reader has no permission yet, so attaching it shows this waiting status until
        // permission is answered.
        assertEquals("Connecting fingerprint reader…", Kiosk.status(activity));
        Kiosk.answerPermission(reader, true);
        assertEquals(CONNECTED, Kiosk.status(activity));

        Kiosk.send(UsbManager.ACTION_USB_DEVICE_DETACHED, reader);
        shadowOf(Kiosk.usb()).removeUsbDevice(reader);
        assertEquals("Fingerprint reader disconnected — PIN entry is available", Kiosk.status(activity));
        assertEquals("window.onDeviceStatusChanged && window.onDeviceStatusChanged(false)", Kiosk.lastJs(activity));
    }

    @Test
    public void failingReaderIsClosedAndReopenedEveryTwoAndAHalfSecondsUntilItAnswers() throws Exception {
        UsbDevice reader = Kiosk.attach(true);
        MainActivity activity = kiosk.launch();
        assertEquals(CONNECTED, Kiosk.status(activity));

        // With permission revoked, the stub sensor's capture thread, which polls about every 50
        // ms, no longer finds the reader and reports the loss from its own thread, so the test
        // waits for the status to change.
        shadowOf(Kiosk.usb()).revokePermission(reader, Kiosk.app().getPackageName());
        Kiosk.until(() -> !Kiosk.status(activity).equals(CONNECTED));
        assertEquals("Reconnecting fingerprint device…", Kiosk.status(activity));
        // Permission is still revoked, so the reopen after 2,500 ms fails; the second pass shows
        // that retries go on.
        Kiosk.pass(2_500);
        assertTrue(Kiosk.status(activity).startsWith("❌ Connection failed: "));
        Kiosk.pass(2_500);
        assertTrue(Kiosk.status(activity).startsWith("❌ Connection failed: "));

        // Permission is back, so the next reopen connects.
        shadowOf(Kiosk.usb()).addOrUpdateUsbDevice(reader, true);
        Kiosk.pass(2_500);
        assertEquals(CONNECTED, Kiosk.status(activity));
    }

    @Test
    public void storagePermissionIsAskedForAtStartWhenNotHeld() throws Exception {
        // Camera and audio are already held, so the last request is the storage one.
        shadowOf(Kiosk.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = kiosk.launch();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
