/*
 * Runtime-permission helpers. checkPermissions narrows an array to the entries the context has not
 * yet been granted, keeping their order and any duplicates. requestPermission hands the array to
 * ActivityCompat, which shows the system request; the result comes back to the activity with the
 * same request code.
 */
package com.velraria.deviceontheclocknow.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    /**
     * Returns the permissions of the list that are not yet granted.
     */
    public static List<String> checkPermissions(Context context, String[] permissions) {
        List<String> lacking = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                lacking.add(permission);
            }
        }
        // An empty list means every permission in the array is already granted.
        return lacking;
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
