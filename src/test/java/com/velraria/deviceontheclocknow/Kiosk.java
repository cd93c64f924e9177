package com.velraria.deviceontheclocknow;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velraria.deviceontheclocknow.ZKUSBManager.ZKUSBManager;
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintSensor;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays Android and the kiosk page around the app: launches MainActivity from the manifest's launcher
 * entry, attaches readers, answers permission requests, puts fingers on the stand-in reader and reads the
 * screen and the page's side. Destroys what it launched after each test.
 */
public class Kiosk extends ExternalResource {
    static final int VID = 6997;
    static final int LIVE20R = 288;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    MainActivity launch() throws Exception {
        ValueAnimator.setDurationScale(0);
        // Robolectric's clock, which the app's System.currentTimeMillis follows, starts near 0: start it now.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli() - SystemClock.uptimeMillis()));
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        idle();
        WebView web = web(controller.get());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return (MainActivity) controller.get();
    }

    /** The kiosk goes to the background and comes back. */
    void pauseAndResume() {
        for (ActivityController<?> controller : launched) controller.pause().resume();
        idle();
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : launched) controller.pause().stop().destroy();
        idle();
    }

    static UsbDevice device(int vendor, int product) {
        return new UsbDevice.Builder("/dev/bus/usb/001/" + product, vendor, product, 0, 0, 0, "ZKTeco", "Reader",
                "1.0", new UsbConfiguration[0], "0001", false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    static UsbManager usb() {
        return (UsbManager) app().getSystemService(Context.USB_SERVICE);
    }

    /** A reader on the bus, with or without the app's permission to use it. */
    static UsbDevice attach(boolean permission) {
        UsbDevice reader = device(VID, LIVE20R);
        shadowOf(usb()).addOrUpdateUsbDevice(reader, permission);
        return reader;
    }

    static void send(String action, UsbDevice device) {
        app().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** The system's answer to ZKUSBManager's permission request. */
    static void answerPermission(UsbDevice device, boolean granted) {
        if (granted) shadowOf(usb()).addOrUpdateUsbDevice(device, true);
        app().sendBroadcast(new Intent(ZKUSBManager.ACTION_USB_PERMISSION).setPackage(app().getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the UI thread until the capture thread's news has reached the screen (5 s at most). */
    static void until(java.util.function.BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 500 && !shown.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** A finger on the reader, once the capture thread has reported it. */
    static void place(byte[] image) throws InterruptedException {
        FingerprintSensor.placeFinger(image);
        idle();
    }

    /** The template that the page gets for a finger that matches no one. */
    static String template(Activity activity, byte[] image) throws InterruptedException {
        pass(2_700);
        place(image);
        String js = lastJs(activity);
        return js.substring(js.indexOf("('") + 2, js.lastIndexOf("')"));
    }

    /**
     * A greyscale reader image of one finger: its own layout of dark patches on a light ground (the
     * darker, the clearer), with a little noise that differs from scan to scan.
     */
    static byte[] finger(long finger, int darkness, long scan) {
        int width = 256, height = 288;
        Random layout = new Random(finger), noise = new Random(1000 + scan);
        int[] patches = new int[16 * 16];
        for (int i = 0; i < patches.length; i++) patches[i] = layout.nextInt(darkness + 1);
        byte[] image = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int grey = 255 - patches[(y * 16 / height) * 16 + x * 16 / width] + noise.nextInt(21) - 10;
                image[y * width + x] = (byte) Math.max(0, Math.min(255, grey));
            }
        }
        return image;
    }

    static byte[] finger(long finger, long scan) {
        return finger(finger, 255, scan);
    }

    static byte[] blank() {
        byte[] image = new byte[256 * 288];
        java.util.Arrays.fill(image, (byte) 255);
        return image;
    }

    /** The kiosk's own view: the WebView and status line, with the overlay above them. */
    private static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ViewGroup container(Activity activity) {
        return (ViewGroup) root(activity).getChildAt(0);
    }

    static WebView web(Activity activity) {
        return (WebView) container(activity).getChildAt(0);
    }

    static String status(Activity activity) {
        return ((TextView) container(activity).getChildAt(1)).getText().toString();
    }

    /** The texts that the overlay shows now, empty when it is hidden. */
    static List<String> overlay(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(overlayView(activity), null, texts);
        return texts;
    }

    /** Taps the overlay's control that shows this text. */
    static void tap(Activity activity, String text) {
        collect(overlayView(activity), text, new ArrayList<>());
        idle();
    }

    private static View overlayView(Activity activity) {
        return root(activity).getChildAt(1);
    }

    private static void collect(View view, String tap, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
            if (((TextView) view).getText().toString().equals(tap)) view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), tap, texts);
        }
    }

    static AndroidAppInterface androidApp(Activity activity) {
        return (AndroidAppInterface) shadowOf(web(activity)).getJavascriptInterface("AndroidApp");
    }

    static AndroidBridge bridge(Activity activity) {
        return (AndroidBridge) shadowOf(web(activity)).getJavascriptInterface("AndroidBridge");
    }

    /** The app's latest call into the page. */
    static String lastJs(Activity activity) {
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }
}
