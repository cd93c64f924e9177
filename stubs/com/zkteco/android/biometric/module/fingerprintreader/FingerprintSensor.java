/*
 * Frames come only from the static placeFinger, which queues the image for each sensor in
 * CAPTURING and waits up to 5 s per sensor for that sensor's capture thread to report it, rather
 * than from the reader hardware as the SDK does. open succeeds only while UsbManager lists a
 * device with the given vendor and product that the app has permission to use. The capture thread
 * repeats that check after each poll of up to 50 ms. When the device is gone, the thread leaves
 * CAPTURING and calls the exception listener once.
 */
package com.zkteco.android.biometric.module.fingerprintreader;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.zkteco.android.biometric.FingerprintExceptionListener;
import com.zkteco.android.biometric.core.utils.LogHelper;
import com.zkteco.android.biometric.module.fingerprintreader.exception.FingerprintException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the reader SDK's sensor (see README). It reaches the reader through UsbManager: open needs
 * the attached device with its vendor and product, and the permission to use it. A finger reaches a
 * capturing sensor through {@link #placeFinger}; the capture thread then reports the frame and its
 * template, and calls the exception listener once it finds the reader gone.
 */
public class FingerprintSensor {
    private static final int IMAGE_WIDTH = 256;
    private static final int IMAGE_HEIGHT = 288;
    private static final List<FingerprintSensor> CAPTURING = new CopyOnWriteArrayList<>();

    private final UsbManager usbManager;
    private final int vendorId;
    private final int productId;
    private final LinkedBlockingQueue<Finger> fingers = new LinkedBlockingQueue<>();
    private volatile UsbDevice device;
    private volatile Thread captureThread;
    private volatile FingerprintCaptureListener captureListener;
    private volatile FingerprintExceptionListener exceptionListener;

    private static final class Finger {
        final byte[] image;
        final CountDownLatch handled = new CountDownLatch(1);

        Finger(byte[] image) {
            this.image = image;
        }
    }

    FingerprintSensor(Context context, int vendorId, int productId) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.vendorId = vendorId;
        this.productId = productId;
    }

    /**
     * Puts a finger on the reader: a greyscale image of getImageWidth() x getImageHeight() bytes, row by
     * row, dark ridges on a light ground. Returns once every capturing sensor has reported it.
     */
    public static void placeFinger(byte[] image) throws InterruptedException {
        for (FingerprintSensor sensor : CAPTURING) {
            Finger finger = new Finger(image);
            sensor.fingers.add(finger);
            finger.handled.await(5, TimeUnit.SECONDS);
        }
    }

    private UsbDevice connectedDevice() {
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (candidate.getVendorId() == vendorId && candidate.getProductId() == productId
                    && usbManager.hasPermission(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    public void open(int index) throws FingerprintException {
        device = connectedDevice();
        if (device == null) throw new FingerprintException("Open device failed: no connection to the reader");
        LogHelper.log(Log.INFO, "Opened " + device.getDeviceName());
    }

    public void close(int index) {
        stopCapture(index);
        device = null;
    }

    /** Opens the reader and restarts it: it then has to be opened again. */
    public void openAndReboot(int index) throws FingerprintException {
        open(index);
        close(index);
    }

    public String getFirmwareVersion() throws FingerprintException {
        UsbDevice connected = connectedDevice();
        if (device == null || connected == null) throw new FingerprintException("The reader does not answer");
        return connected.getVersion();
    }

    public int getImageWidth() {
        return IMAGE_WIDTH;
    }

    public int getImageHeight() {
        return IMAGE_HEIGHT;
    }

    public void setFingerprintCaptureListener(int index, FingerprintCaptureListener listener) {
        captureListener = listener;
    }

    public void SetFingerprintExceptionListener(FingerprintExceptionListener listener) {
        exceptionListener = listener;
    }

    public synchronized void startCapture(int index) throws FingerprintException {
        if (device == null) throw new FingerprintException("Start capture failed: the reader is not open");
        if (captureThread != null) return;
        Thread thread = new Thread(this::captureLoop, "FingerprintCapture");
        thread.setDaemon(true);
        captureThread = thread;
        CAPTURING.add(this);
        thread.start();
    }

    public synchronized void stopCapture(int index) {
        CAPTURING.remove(this);
        Thread thread = captureThread;
        captureThread = null;
        if (thread != null) thread.interrupt();
    }

    private void captureLoop() {
        Thread self = Thread.currentThread();
        try {
            while (captureThread == self) {
                Finger finger = fingers.poll(50, TimeUnit.MILLISECONDS);
                if (connectedDevice() == null) {
                    lost(self);
                    return;
                }
                if (finger != null) {
                    capture(finger.image);
                    finger.handled.countDown();
                }
            }
        } catch (InterruptedException stopped) {
            // stopCapture
        }
    }

    private void capture(byte[] image) {
        FingerprintCaptureListener listener = captureListener;
        if (listener == null) return;
        listener.captureOK(image);
        byte[] template = ZKFingerService.extract(image, IMAGE_WIDTH, IMAGE_HEIGHT);
        if (template != null) {
            listener.extractOK(template);
        } else {
            LogHelper.log(Log.ERROR, "Extract failed: no print in the image");
            listener.extractError(-1);
        }
    }

    private void lost(Thread self) {
        LogHelper.log(Log.ERROR, "The reader is gone");
        synchronized (this) {
            if (captureThread != self) return;
            CAPTURING.remove(this);
            captureThread = null;
        }
        FingerprintExceptionListener listener = exceptionListener;
        if (listener != null) listener.onDeviceException();
    }
}
