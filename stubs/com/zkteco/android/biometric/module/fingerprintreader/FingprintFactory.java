package com.zkteco.android.biometric.module.fingerprintreader;

import android.content.Context;

import com.zkteco.android.biometric.core.device.TransportType;

import java.util.Map;

/** Stand-in for the reader SDK (see README): makes the sensor for the reader named by vendor and product. */
public final class FingprintFactory {
    private FingprintFactory() {}

    public static FingerprintSensor createFingerprintSensor(Context context, TransportType type, Map<String, ?> params) {
        return new FingerprintSensor(context, (Integer) params.get("param.key.vid"), (Integer) params.get("param.key.pid"));
    }

    public static void destroy(FingerprintSensor sensor) {
        sensor.close(0);
    }
}
