/*
 * Shows a short toast centred on the screen, with zero x and y offsets, using whatever Context is
 * passed in.
 */
package com.velraria.deviceontheclocknow.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    public static void show(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
