package com.velraria.deviceontheclocknow;

import static org.robolectric.Shadows.shadowOf;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not one of the tests): launches MainActivity from the manifest under
 * Robolectric and prints what the screen shows, with no reader, then with one attached through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KioskRun {
    @Rule public final Kiosk kiosk = new Kiosk();

    private static void print(String title, MainActivity activity) {
        System.out.println("== " + title
                + "\n   WebView loaded:      " + shadowOf(Kiosk.web(activity)).getLastLoadedUrl()
                + "\n   Status line:         " + Kiosk.status(activity)
                + "\n   Latest call to page: " + Kiosk.lastJs(activity) + "\n");
    }

    @Test
    public void noReaderAttached() throws Exception {
        print("Started with no reader attached", kiosk.launch());
    }

    @Test
    public void readerAttached() throws Exception {
        Kiosk.attach(true);
        MainActivity activity = kiosk.launch();
        print("Started with a reader attached (stand-in)", activity);
        Kiosk.place(Kiosk.finger(1, 0));
        print("A finger put on the reader", activity);
    }
}
