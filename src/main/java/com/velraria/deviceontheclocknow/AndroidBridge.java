package com.velraria.deviceontheclocknow;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript → Android Bridge
 * -------------------------------------------------
 * Handles communication between the web UI and native Android.
 *
 * ✅ Supports: employee list updates, fingerprint enrollment
 */
public class AndroidBridge {

    private static final String TAG = "AndroidBridge";
    private final MainActivity activity;

    /**
     * The context must be a MainActivity; any other Context throws ClassCastException here.
     */
    public AndroidBridge(Context context) {
        this.activity = (MainActivity) context;
    }

    /**
     * 🧩 Receive employee list JSON from JS and update in memory
     */
    @JavascriptInterface
    public void updateEmployeesFromJson(String json) {
        try {
            List<MainActivity.EmployeeData> list = new ArrayList<>();
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                MainActivity.EmployeeData emp = new MainActivity.EmployeeData();
                // optInt gives 0 for a missing id, so such entries are kept with id 0 rather than
                // failing the list.
                emp.id = obj.optInt("id");
                emp.name = obj.optString("name", "Unknown");
                // Reads one "fingerprintTemplate" string per employee, not an array; missing means
                // empty.
                emp.fingerprintTemplate = obj.optString("fingerprintTemplate", "");
                list.add(emp);
            }

            // Not reached if the JSON is malformed, so the earlier list stays.
            activity.setEmployeeList(list);
            Log.i(TAG, "📥 Employee list received: " + list.size());
        } catch (Exception e) {
            Log.e(TAG, "❌ updateEmployeesFromJson error", e);
        }
    }

    /**
     * 🧭 Trigger fingerprint enrollment from JS
     */
    @JavascriptInterface
    public void startFingerprintEnrollment(String employeeId) {
        activity.startFingerprintEnrollment(employeeId);
    }

    /**
     * 🧠 Basic logging for debugging
     */
    @JavascriptInterface
    public void log(String msg) {
        // The JS prefix separates web messages from native log lines.
        Log.i(TAG, "JS: " + msg);
    }
}
