/*
 * Tests clock-in under Robolectric with a reader attached and permission granted. A finger that is
 * not on the list is sent to the page as a template through onFingerprintScan. Once that template
 * is loaded as an employee's, a later scan of the same finger produces a match with id, name and
 * score. A different finger stays unknown, and a blank image shows a read failure.
 */
package com.velraria.deviceontheclocknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClockInTest {
    @Rule public final Kiosk kiosk = new Kiosk();

    @Test
    public void fingerOnTheReaderIsMatchedAgainstTheEmployeeList() throws Exception {
        Kiosk.attach(true);
        MainActivity activity = kiosk.launch();

        String ann = Kiosk.template(activity, Kiosk.finger(1, 0));
        assertTrue(Kiosk.status(activity).startsWith("⚪ Last Capture: Unknown — "));
        assertTrue(Kiosk.overlay(activity).contains("Fingerprint not recognized"));
        assertTrue(Kiosk.lastJs(activity).startsWith("window.onFingerprintScan && window.onFingerprintScan('"));

        Kiosk.androidApp(activity).loadEmployeeList("[{\"id\": 7, \"name\": \"Ann\", \"fingerprintTemplates\": [\"" + ann + "\"]}]");
        // Before each placement, 2.7 s of main-looper time passes, the same wait Kiosk.template
        // uses before its own scan.
        Kiosk.pass(2_700);
        Kiosk.place(Kiosk.finger(1, 1));
        assertTrue(Kiosk.status(activity).startsWith("✅ Last Capture: Ann — "));
        assertTrue(Kiosk.overlay(activity).contains("Fingerprint recognized"));
        String js = Kiosk.lastJs(activity);
        assertTrue(js.startsWith("window.onFingerprintMatch && window.onFingerprintMatch("));
        // The argument is a quoted JSON string that holds an object. The code cuts it out between
        // the last "(" and the final ")" and wraps it in brackets, so JSONArray removes the
        // quoting and getString(0) returns the object's text.
        JSONObject match = new JSONObject(new JSONArray("[" + js.substring(js.lastIndexOf("(") + 1, js.length() - 1) + "]").getString(0));
        assertEquals(7, match.getInt("id"));
        assertEquals("Ann", match.getString("name"));
        assertTrue(match.getDouble("score") >= 60);

        Kiosk.pass(2_700);
        // Finger 2 comes from a different layout seed than finger 1, so it matches no one on the
        // list.
        Kiosk.place(Kiosk.finger(2, 2));
        assertTrue(Kiosk.status(activity).startsWith("⚪ Last Capture: Unknown — "));
        assertTrue(Kiosk.lastJs(activity).startsWith("window.onFingerprintScan && window.onFingerprintScan('"));

        Kiosk.pass(2_700);
        // An all-white image has no dark patches, and the overlay reports that the fingerprint
        // could not be read.
        Kiosk.place(Kiosk.blank());
        assertTrue(Kiosk.overlay(activity).contains("Couldn’t read fingerprint"));
    }
}
