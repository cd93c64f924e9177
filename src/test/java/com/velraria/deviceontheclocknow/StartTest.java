/*
 * Checks what one launch sets up: the WebView loading the kiosk page with JavaScript on and mixed
 * content refused, both JavaScript bridges, the no-reader status also sent to the page, the camera
 * and microphone request, and the app's label, icon and theme.
 */
package com.velraria.deviceontheclocknow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public final Kiosk kiosk = new Kiosk();

    @Test
    public void launcherOpensTheKioskPageWithBothBridges() throws Exception {
        // Storage is already granted, so the last permission request seen is camera and audio.
        shadowOf(Kiosk.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = kiosk.launch();

        WebView web = Kiosk.web(activity);
        assertEquals("https://kiosk.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertNotNull(Kiosk.androidApp(activity));
        assertNotNull(Kiosk.bridge(activity));
        // No USB device is attached here, so the reader is reported absent and the page is told
        // false.
        assertEquals("Fingerprint reader not connected — PIN entry is available", Kiosk.status(activity));
        assertEquals("window.onDeviceStatusChanged && window.onDeviceStatusChanged(false)", Kiosk.lastJs(activity));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Label, icon and theme come from the installed app's info.
        ApplicationInfo info = Kiosk.app().getApplicationInfo();
        assertEquals("DeviceOnTheClockNow", Kiosk.app().getPackageManager().getApplicationLabel(info).toString());
        assertEquals(R.mipmap.ic_launcher, info.icon);
        assertEquals(R.style.Theme_DeviceOnTheClockNow, info.theme);
    }
}
