/*
 * Exposes methods that JavaScript in a WebView can call, and turns each call into work on
 * MainActivity. It parses employee JSON into MainActivity.EmployeeData records and hands the list
 * to setEmployeeList. It also relays enrollment start, cancel and save-result calls, and opens an
 * external app or its store page. WebView runs @JavascriptInterface methods on a background
 * thread, so the methods that touch the activity's enrollment flow or start activities post their
 * work with runOnUiThread. Connection state is read from the static MainActivity.isDeviceConnected
 * flag rather than kept here.
 */
package com.velraria.deviceontheclocknow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidAppInterface {
    private final Context mContext;
    private final MainActivity activity;
    private static final String TAG = "AndroidAppInterface";

    public AndroidAppInterface(MainActivity activity) {
        this.activity = activity;
        this.mContext = activity.getApplicationContext();
    }

    @JavascriptInterface
    public String getPlatform() {
        return "android";
    }

    @JavascriptInterface
    public boolean isFingerprintConnected() {
        // Reads the static flag directly, so the result is whatever MainActivity last stored; no
        // device is queried here.
        return MainActivity.isDeviceConnected;
    }

    @JavascriptInterface
    public void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void loadEmployeeList(String employeesJson) {
        // Any parse failure is caught and logged, and setEmployeeList is then never reached, so
        // the previously stored list stays in place and the whole batch is dropped, not just the
        // bad entry.
        try {
            Log.i("MainActivity", "📦 Employee list received from web");

            List<MainActivity.EmployeeData> list = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(employeesJson);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject empData = jsonArray.getJSONObject(i);

                // getInt throws when "id" is missing or not numeric, which aborts the entire list.
                int id = empData.getInt("id");
                String name = empData.optString("name", "Unknown");

                // Optional: Get first fingerprint if available
                String fingerprintTemplate = "";
                // Only the first template is kept: ["A","B"] yields "A", while an absent or empty
                // array leaves the empty string.
                JSONArray fp = empData.optJSONArray("fingerprintTemplates");
                List<String> fingerprintTemplates = new ArrayList<>();
                if (fp != null) {
                    for (int j = 0; j < fp.length(); j++) {
                        fingerprintTemplates.add(fp.getString(j));
                    }
                }

                if (!fingerprintTemplates.isEmpty()) {
                    fingerprintTemplate = fingerprintTemplates.get(0); // 👈 take the first one
                }

                list.add(new MainActivity.EmployeeData(id, name, fingerprintTemplate));
            }

            activity.setEmployeeList(list);
            Log.i("MainActivity", "✅ Stored " + list.size() + " employees in memory");

        } catch (Exception e) {
            Log.e("MainActivity", "❌ Failed to parse employee list: " + e.getMessage());
        }
    }

    // Starts enrollment on the UI thread after checking the activity and device connection
    @JavascriptInterface
    public void startFingerprintEnrollment(String employeeId) {
        Log.i(TAG, "📲 JS requested fingerprint enrollment");

        if (activity == null) {
            Log.e(TAG, "❌ MainActivity reference is null, cannot start enrollment");
            Toast.makeText(mContext, "Error: MainActivity not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // The connection check runs inside the posted runnable, so it sees the flag as it is when
        // the UI thread runs it, not when JavaScript called.
        activity.runOnUiThread(() -> {
            try {
                if (!MainActivity.isDeviceConnected) {
                    Toast.makeText(activity, "⚠️ No fingerprint device connected", Toast.LENGTH_SHORT).show();
                    Log.w(TAG, "⚠️ Enrollment blocked — no device connected");
                    return;
                }

                Log.i(TAG, "✅ Enrollment started via JS call");
                activity.startFingerprintEnrollment(employeeId);
            } catch (Exception e) {
                Log.e(TAG, "❌ Error starting fingerprint enrollment: " + e.getMessage(), e);
                Toast.makeText(activity, "Enrollment error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @JavascriptInterface
    public void cancelFingerprintEnrollment() {
        // No connection check here, so the cancel is passed on even when no device is attached.
        activity.runOnUiThread(activity::cancelFingerprintEnrollment);
    }

    // Forwards the save result from JS to MainActivity on the UI thread
    @JavascriptInterface
    public void completeFingerprintEnrollmentSave(boolean success, String templateBase64) {
        activity.runOnUiThread(() -> {
            // Both arguments reach MainActivity unchanged; the template string is not decoded in
            // this class.
            activity.completeFingerprintEnrollmentSave(success, templateBase64);
        });
    }

    @JavascriptInterface
    public void openAnyDesk() {
        activity.runOnUiThread(() -> {
            // One package id serves both for the direct launch and for building the two store
            // links.
            String anydeskPackage = "com.anydesk.anydeskandroid";

            // Try to open AnyDesk app directly
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(anydeskPackage);
            // A null launch intent means the package is not installed or has no launcher activity.
            // The market: link is tried next, and the https page opens only if that startActivity
            // throws.
            if (launchIntent != null) {
                // The flag starts the other app in its own task rather than on top of this
                // activity's stack.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(launchIntent);
            } else {
                // Fallback → open Play Store page
                try {
                    // Try Google Play app store first
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + anydeskPackage)));
                } catch (Exception e) {
                    // If no Play Store app, open browser
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + anydeskPackage + "&hl=en_US")));
                }
            }
        });
    }

    // Interface version marker for the web side
    @JavascriptInterface
    public int getBridgeVersion() {
        return 2;
    }


}
