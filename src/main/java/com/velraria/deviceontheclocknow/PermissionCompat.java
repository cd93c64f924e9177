/*
 * Static pass-throughs that forward runtime permission checks and requests to the given
 * MainActivity's own methods; the class cannot be instantiated.
 */
package com.velraria.deviceontheclocknow;

/**
 * 运行时权限检查与请求，直接调用 Activity 的方法
 */
public final class PermissionCompat {
    private PermissionCompat() {}

    public static int checkSelfPermission(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
