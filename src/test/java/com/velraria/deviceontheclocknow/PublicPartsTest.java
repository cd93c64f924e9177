/*
 * Tests the app's public helpers directly, outside any launched activity. It checks that the USB
 * permission broadcast initializes FingerprintController only when the answer is granted. It
 * checks that the controller reports each capture through its callback and stops reporting after
 * stopCapture. It checks that UsbPermissionHelper creates its pending intent only when a reader is
 * attached and runs its callback only on a granted answer, and that ToastUtils shows a short toast
 * in the center.
 */
package com.velraria.deviceontheclocknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.Gravity;
import android.widget.Toast;

import com.velraria.deviceontheclocknow.util.ToastUtils;
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PublicPartsTest {
    /**
     * The action that UsbPermissionHelper's pending intent and these test broadcasts use, distinct
     * from ZKUSBManager.ACTION_USB_PERMISSION.
     */
    private static final String USB_PERMISSION = "com.velraria.deviceontheclocknow.USB_PERMISSION";

    @Before
    public void noSensorYet() {
        // FingerprintController is one shared INSTANCE. Clearing its static sensor field makes
        // each test start uninitialized, whatever earlier tests did.
        ReflectionHelpers.setStaticField(FingerprintController.class, "sensor", null);
    }

    private static void sendPermission(boolean granted) {
        Kiosk.app().sendBroadcast(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        Kiosk.idle();
    }

    @Test
    public void manifestReceiverInitialisesTheControllerOnAGrantedPermissionOnly() {
        // A denied answer and an attach event each leave the controller uninitialized; only the
        // granted answer initializes it.
        sendPermission(false);
        assertFalse(FingerprintController.INSTANCE.isInitialized());
        Kiosk.send(UsbManager.ACTION_USB_DEVICE_ATTACHED, Kiosk.device(Kiosk.VID, Kiosk.LIVE20R));
        assertFalse(FingerprintController.INSTANCE.isInitialized());
        sendPermission(true);
        assertTrue(FingerprintController.INSTANCE.isInitialized());
    }

    @Test
    public void controllerCapturesThroughTheSdkAndReportsEachTemplate() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        FingerprintController controller = FingerprintController.INSTANCE;
        Function2<Boolean, String, Unit> record = (ok, message) -> {
            results.add(ok + ": " + message);
            return Unit.INSTANCE;
        };
        controller.startCapture(Kiosk.app(), record);
        // With no reader attached, startCapture reports a single failure and nothing else.
        assertEquals(List.of("false: Open device failed: no connection to the reader"), results);

        Kiosk.attach(true);
        results.clear();
        controller.startCapture(Kiosk.app(), record);
        // Each placed image produces one callback: a finger gives a template, and an all-white
        // image gives extract error -1.
        FingerprintSensor.placeFinger(Kiosk.finger(1, 0));
        FingerprintSensor.placeFinger(Kiosk.blank());
        assertEquals(List.of("true: Template extracted", "false: Extract error: -1"), results);

        controller.stopCapture();
        // After stopCapture, a placed finger adds no result, and results stays at two entries.
        FingerprintSensor.placeFinger(Kiosk.finger(1, 1));
        assertEquals(2, results.size());
        // A restart after stopping captures again, and the new result is the third entry.
        controller.startCapture(Kiosk.app(), record);
        FingerprintSensor.placeFinger(Kiosk.finger(1, 2));
        controller.stopCapture();
        assertEquals("true: Template extracted", results.get(2));
    }

    @Test
    public void helperAsksForTheAttachedDeviceAndCallsBackOnceGranted() throws Exception {
        AtomicInteger granted = new AtomicInteger();
        Intent request = new Intent(USB_PERMISSION);
        // FLAG_NO_CREATE only looks up an existing pending intent and returns null when there is
        // none. FLAG_MUTABLE is included because the lookup's flags are expected to match those
        // used when it was created.
        int lookUp = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE;
        UsbPermissionHelper.INSTANCE.requestPermission(Kiosk.app(), () -> Unit.INSTANCE);
        // With no reader attached, requestPermission creates no pending intent.
        assertNull(PendingIntent.getBroadcast(Kiosk.app(), 0, request, lookUp));

        Kiosk.attach(false);
        Function0<Unit> onGranted = () -> {
            granted.incrementAndGet();
            return Unit.INSTANCE;
        };
        UsbPermissionHelper.INSTANCE.requestPermission(Kiosk.app(), onGranted);
        PendingIntent answer = PendingIntent.getBroadcast(Kiosk.app(), 0, request, lookUp);
        // The system fills its answer into the app's pending intent.
        answer.send(Kiosk.app(), 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        Kiosk.idle();
        assertEquals(0, granted.get());
        UsbPermissionHelper.INSTANCE.requestPermission(Kiosk.app(), onGranted);
        answer.send(Kiosk.app(), 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        Kiosk.idle();
        assertEquals(1, granted.get());
    }

    @Test
    public void toastIsShortAndCentred() {
        // ToastUtils is expected to center the toast and use the short duration.
        ToastUtils.show(Kiosk.app(), "Saved");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, toast.getGravity());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
    }
}
