/*
 * Tests fingerprint enrollment through both page bridges. Three scans of one finger produce a
 * template that is sent to the page through onFingerprintEnrollment. The page's save answer then
 * drives the overlay and the status line, and a template saved that way clocks in once loaded. The
 * tests also check that a scan of another finger or a faint scan is not kept, that a finger
 * already on the list is refused, that a failed or overdue save is reported, and that both cancel
 * paths return the reader to clock-in.
 */
package com.velraria.deviceontheclocknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    private static final String SAVE = "window.onFingerprintEnrollment && window.onFingerprintEnrollment('";
    @Rule public final Kiosk kiosk = new Kiosk();
    private MainActivity activity;

    private void launchWithAnnOnTheList() throws Exception {
        Kiosk.attach(true);
        activity = kiosk.launch();
        String ann = Kiosk.template(activity, Kiosk.finger(1, 0));
        Kiosk.androidApp(activity).loadEmployeeList("[{\"id\": 7, \"name\": \"Ann\", \"fingerprintTemplates\": [\"" + ann + "\"]}]");
        Kiosk.pass(2_700);
    }

    /**
     * Moves the clock 800 ms before each placement, so every scan happens after the app has had
     * time to settle from the previous one.
     */
    private void scan(byte[] image) throws InterruptedException {
        Kiosk.pass(800);
        Kiosk.place(image);
    }

    private void enroll(long finger) throws Exception {
        Kiosk.androidApp(activity).startFingerprintEnrollment("Bob");
        assertTrue(Kiosk.overlay(activity).contains("Enroll Bob"));
        // The scan number seeds the noise, so each of the three images of the same finger differs
        // slightly.
        for (int scan = 1; scan <= 3; scan++) scan(Kiosk.finger(finger, scan));
    }

    @Test
    public void threeScansOfOneFingerAreSavedByThePageAndThenClockIn() throws Exception {
        launchWithAnnOnTheList();
        enroll(2);
        String js = Kiosk.lastJs(activity);
        assertTrue(js, js.startsWith(SAVE));
        // Removes the call prefix and the closing "')" so that only the template text is left.
        String bob = js.substring(SAVE.length(), js.length() - 2);

        // Reports a successful save. The overlay then shows success, and after 2 s the status line
        // returns to ready.
        Kiosk.androidApp(activity).completeFingerprintEnrollmentSave(true, "");
        assertTrue(Kiosk.overlay(activity).contains("Fingerprint enrolled"));
        Kiosk.pass(2_000);
        assertEquals("Fingerprint reader ready", Kiosk.status(activity));

        // AndroidBridge takes one template per employee under the singular key
        // fingerprintTemplate, unlike the list form AndroidAppInterface uses.
        Kiosk.bridge(activity).updateEmployeesFromJson("[{\"id\": 8, \"name\": \"Bob\", \"fingerprintTemplate\": \"" + bob + "\"}]");
        Kiosk.pass(2_700);
        Kiosk.place(Kiosk.finger(2, 9));
        assertTrue(Kiosk.status(activity).startsWith("✅ Last Capture: Bob — "));
    }

    @Test
    public void scansOfAnotherFingerOrTooFaintAreNotKept() throws Exception {
        launchWithAnnOnTheList();
        Kiosk.androidApp(activity).startFingerprintEnrollment("Bob");
        scan(Kiosk.finger(2, 1));
        // A scan of a different finger brings a toast and a status message instead of being
        // counted as the second scan.
        scan(Kiosk.finger(3, 2));
        assertEquals("Use the same finger for all three scans", ShadowToast.getTextOfLatestToast());
        assertEquals("Enrollment scan did not match — try the same finger again", Kiosk.status(activity));

        // Darkness 40 limits the patches to values from 0 to 40, so the image stays close to white
        // and is rejected as unclear.
        scan(Kiosk.finger(2, 40, 3));
        assertTrue(Kiosk.overlay(activity).contains("Scan not clear enough"));

        // The two scans that were not kept left only the first finger-2 scan counted, so these two
        // make three and the template is sent to the page.
        scan(Kiosk.finger(2, 4));
        scan(Kiosk.finger(2, 5));
        assertTrue(Kiosk.lastJs(activity).startsWith(SAVE));
    }

    @Test
    public void fingerAlreadyOnTheListIsRefused() throws Exception {
        launchWithAnnOnTheList();
        // Finger 1 is Ann's template, so enrolling it names her and asks for a different finger.
        enroll(1);
        assertTrue(Kiosk.overlay(activity).contains("Fingerprint already enrolled"));
        assertTrue(Kiosk.overlay(activity).contains("This finger belongs to Ann. Please use a different finger."));
    }

    @Test
    public void failedOrLateSaveIsReported() throws Exception {
        launchWithAnnOnTheList();
        enroll(2);
        Kiosk.androidApp(activity).completeFingerprintEnrollmentSave(false, "Employee not found");
        assertTrue(Kiosk.overlay(activity).contains("Couldn’t save fingerprint"));
        assertTrue(Kiosk.overlay(activity).contains("Employee not found"));
        Kiosk.pass(3_000);
        assertEquals("Fingerprint enrollment failed", Kiosk.status(activity));

        enroll(2);
        // No save answer comes for this second attempt, and after 15 s the overlay reports a
        // timeout.
        Kiosk.pass(15_000);
        assertTrue(Kiosk.overlay(activity).contains("Saving took too long. Please check the connection and try again."));
    }

    @Test
    public void enrollmentIsCanceledFromThePageOrTheCancelButton() throws Exception {
        launchWithAnnOnTheList();
        Kiosk.androidApp(activity).startFingerprintEnrollment("Bob");
        scan(Kiosk.finger(2, 1));
        Kiosk.androidApp(activity).cancelFingerprintEnrollment();
        assertEquals("Enrollment canceled — fingerprint reader ready", Kiosk.status(activity));

        Kiosk.bridge(activity).startFingerprintEnrollment("Bob");
        assertTrue(Kiosk.overlay(activity).contains("Enroll Bob"));
        // Clicks the overlay's visible text view that reads "Cancel enrollment".
        Kiosk.tap(activity, "Cancel enrollment");
        assertEquals("Enrollment canceled — fingerprint reader ready", Kiosk.status(activity));

        Kiosk.pass(2_700);
        // After two cancellations, one of them right after starting, ordinary clock-in still
        // matches Ann.
        Kiosk.place(Kiosk.finger(1, 5));
        Kiosk.androidApp(activity).startFingerprintEnrollment("Bob");
        Kiosk.androidApp(activity).cancelFingerprintEnrollment();
        Kiosk.pass(2_700);
        Kiosk.place(Kiosk.finger(1, 6));
        assertTrue(Kiosk.status(activity).startsWith("✅ Last Capture: Ann — "));
    }
}
