/*
 * Tests the JavaScript interfaces and the WebView client under Robolectric. It covers replacing
 * the employee list through either bridge while keeping the last good list, the page's queries,
 * toast, log and enrollment calls when no reader is attached, the remote-support launcher's
 * fallback from installed app to store to browser, and page permission requests, which are granted
 * for one origin only.
 */
package com.velraria.deviceontheclocknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    @Rule public final Kiosk kiosk = new Kiosk();

    /**
     * Asserts that a scan of the given finger, 2.7 s after the previous one, is shown as a match
     * for the named employee.
     */
    private static void assertClocksIn(MainActivity activity, long finger, String name) throws InterruptedException {
        Kiosk.pass(2_700);
        Kiosk.place(Kiosk.finger(finger, 5));
        assertTrue(Kiosk.status(activity), Kiosk.status(activity).startsWith("✅ Last Capture: " + name + " — "));
    }

    @Test
    public void employeeListIsReplacedByEitherBridgeAndKeptOnBadInput() throws Exception {
        Kiosk.attach(true);
        MainActivity activity = kiosk.launch();
        String one = Kiosk.template(activity, Kiosk.finger(1, 0));
        String two = Kiosk.template(activity, Kiosk.finger(2, 0));
        AndroidAppInterface page = Kiosk.androidApp(activity);

        // Ann's entry lists both templates, yet the assertions below expect finger 1 to match her
        // and finger 2 to come back as Unknown.
        page.loadEmployeeList("[{\"id\": 1, \"name\": \"Ann\", \"fingerprintTemplates\": [\"" + one + "\", \"" + two + "\"]}]");
        assertClocksIn(activity, 1, "Ann");
        Kiosk.pass(2_700);
        Kiosk.place(Kiosk.finger(2, 5));
        assertTrue(Kiosk.status(activity).startsWith("⚪ Last Capture: Unknown — "));

        // The first call has unbalanced JSON and the second has an id that is not a number.
        // Neither replaces the list, so Ann still clocks in.
        page.loadEmployeeList("[{\"id\": 2, \"name\": \"Bob\", \"fingerprintTemplates\": [\"" + one + "\"]");
        page.loadEmployeeList("[{\"id\": \"two\", \"name\": \"Bob\", \"fingerprintTemplates\": [\"" + one + "\"]}]");
        assertClocksIn(activity, 1, "Ann");

        // The other bridge replaces the whole list, so template two now belongs to Cy.
        Kiosk.bridge(activity).updateEmployeesFromJson("[{\"id\": 3, \"name\": \"Cy\", \"fingerprintTemplate\": \"" + two + "\"}]");
        assertClocksIn(activity, 2, "Cy");
        // Input that is not JSON leaves Cy's list in place.
        Kiosk.bridge(activity).updateEmployeesFromJson("not json");
        assertClocksIn(activity, 2, "Cy");
    }

    @Test
    public void pageQueriesAnswerFromTheApp() throws Exception {
        MainActivity activity = kiosk.launch();
        AndroidAppInterface page = Kiosk.androidApp(activity);
        assertEquals("android", page.getPlatform());
        // The page reads bridge version 2, and a freshly launched kiosk without a reader reports
        // no fingerprint connection.
        assertEquals(2, page.getBridgeVersion());
        assertFalse(page.isFingerprintConnected());

        page.showToast("Hello from the page");
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());
        Kiosk.bridge(activity).log("page ready");
        // Page log messages go to the "AndroidBridge" tag with a "JS: " prefix.
        assertTrue(ShadowLog.getLogsForTag("AndroidBridge").stream().anyMatch(log -> log.msg.equals("JS: page ready")));

        Kiosk.bridge(activity).startFingerprintEnrollment("Bob");
        assertEquals("⚠️ No fingerprint device connected", ShadowToast.getTextOfLatestToast());
        // Clearing the toast record first proves that the second toast comes from
        // AndroidAppInterface's own call.
        ShadowToast.reset();
        page.startFingerprintEnrollment("Bob");
        assertEquals("⚠️ No fingerprint device connected", ShadowToast.getTextOfLatestToast());

        // A reader attached without permission counts as connected only after the permission
        // answer grants it.
        Kiosk.answerPermission(Kiosk.attach(false), true);
        assertTrue(page.isFingerprintConnected());
    }

    /** Installs an app with one activity that answers action, category and (if given) scheme. */
    private static ComponentName install(String app, String action, String category, String scheme) {
        // The component takes the package name plus ".Main", so each installed app gets its own
        // activity entry.
        ComponentName activity = new ComponentName(app, app + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        ShadowPackageManager packages = shadowOf(Kiosk.app().getPackageManager());
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
        return activity;
    }

    @Test
    public void openAnyDeskOpensTheAppElseTheStoreElseTheBrowser() throws Exception {
        MainActivity activity = kiosk.launch();
        // With activity checking on, an intent that no installed activity resolves fails as it
        // would on a device, so each step below exercises one fallback.
        shadowOf(Kiosk.app()).checkActivities(true);
        install("org.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        // With only a browser that handles https, the request goes to the https store page.
        Kiosk.androidApp(activity).openAnyDesk();
        assertEquals("https://play.google.com/store/apps/details?id=com.anydesk.anydeskandroid&hl=en_US",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // An app that handles the market scheme is now installed, so the market link is preferred
        // over the browser.
        install("com.store", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");
        Kiosk.androidApp(activity).openAnyDesk();
        assertEquals("market://details?id=com.anydesk.anydeskandroid", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the target package has a launcher activity, that activity is started directly, in a
        // new task.
        ComponentName anyDesk = install("com.anydesk.anydeskandroid", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        Kiosk.androidApp(activity).openAnyDesk();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(anyDesk, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * A WebView permission request for video capture from a fixed origin. It records in answer
     * whether the client granted or denied it.
     */
    private static final class PageRequest extends PermissionRequest {
        private final Uri origin;
        String answer;

        PageRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    @Test
    public void pagePermissionRequestsAreGrantedForTheKioskOriginOnly() throws Exception {
        MainActivity activity = kiosk.launch();
        WebChromeClient chrome = shadowOf(Kiosk.web(activity)).getWebChromeClient();
        // Each origin differs from the first by only one of host, scheme or port. Only the exact
        // first origin is granted.
        String[] origins = {"https://kiosk.example", "https://other.example", "http://kiosk.example", "https://kiosk.example:8443"};
        String[] answers = {"granted", "denied", "denied", "denied"};
        for (int i = 0; i < origins.length; i++) {
            PageRequest request = new PageRequest(origins[i]);
            chrome.onPermissionRequest(request);
            assertEquals(origins[i], answers[i], request.answer);
        }
    }
}
