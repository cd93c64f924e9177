/*
 * Holds one shared USB fingerprint sensor for the app and drives its capture cycle. Either init or
 * the first startCapture creates the sensor through the SDK factory with fixed vid and pid
 * parameters. startCapture then opens the sensor, attaches a listener and begins capturing, and
 * stopCapture stops and closes it. Results reach the caller only through onResult, which is called
 * by the listener's error and extract callbacks and by the failure path. The sensor field is the
 * only state, and nothing here ever clears it, so isInitialized stays true after stopCapture.
 */
package com.velraria.deviceontheclocknow

import android.content.Context
import android.util.Log
import com.zkteco.android.biometric.core.device.TransportType
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintCaptureListener
import com.zkteco.android.biometric.module.fingerprintreader.FingprintFactory
import com.zkteco.android.biometric.module.fingerprintreader.FingerprintSensor
import com.zkteco.android.biometric.module.fingerprintreader.exception.FingerprintException

object FingerprintController {

    /**
     * Stays null until a factory call succeeds; every open, listener, capture and close call uses
     * index 0.
     */
    private var sensor: FingerprintSensor? = null

    fun isInitialized(): Boolean = sensor != null

    /** Creates the USB fingerprint sensor */
    fun init(context: Context) {
        try {
            Log.i("Fingerprint", "Initializing Fingerprint SDK...")
            // If the factory throws, the error is only logged and sensor keeps its earlier value,
            // so callers have to check isInitialized.
            val params = hashMapOf("param.key.vid" to 6997, "param.key.pid" to 288)
            sensor = FingprintFactory.createFingerprintSensor(context, TransportType.USB, params)
            Log.i("Fingerprint", "Fingerprint SDK initialized successfully")
        } catch (e: Exception) {
            Log.e("Fingerprint", "Error initializing fingerprint SDK: ${e.message}")
        }
    }

    /** Starts scanning and reports success or error via onResult */
    fun startCapture(context: Context, onResult: (Boolean, String?) -> Unit) {
        try {
            // The sensor is created lazily here, so capture still works when init was never called
            // or failed.
            if (sensor == null) {
                val params = hashMapOf("param.key.vid" to 6997, "param.key.pid" to 288)
                sensor = FingprintFactory.createFingerprintSensor(context, TransportType.USB, params)
            }
            sensor?.open(0)
            sensor?.setFingerprintCaptureListener(0, object : FingerprintCaptureListener {
                override fun captureOK(fpImage: ByteArray?) {
                    // A captured image alone does not call onResult; success is reported only once
                    // a template is extracted.
                    Log.i("Fingerprint", "Image captured successfully: ${fpImage?.size ?: 0} bytes")
                }

                override fun captureError(e: FingerprintException?) {
                    Log.e("Fingerprint", "Capture error: ${e?.message}")
                    onResult(false, "Capture error: ${e?.message}")
                }

                override fun extractOK(fpTemplate: ByteArray?) {
                    // ✅ This is where the extracted template is available
                    Log.i("Fingerprint", "Template extracted successfully: ${fpTemplate?.size ?: 0}")
                    // The template bytes are only logged; the caller gets a message, not the data.
                    onResult(true, "Template extracted")
                }

                override fun extractError(errCode: Int) {
                    Log.e("Fingerprint", "Extract error: $errCode")
                    onResult(false, "Extract error: $errCode")
                }
            })

            sensor?.startCapture(0)
            Log.i("Fingerprint", "Fingerprint capture started")

        } catch (e: Exception) {
            Log.e("Fingerprint", "Error during capture: ${e.message}")
            // An opened sensor is closed again, so a later startCapture can open it.
            try { sensor?.close(0) } catch (_: Exception) { }
            onResult(false, e.message)
        }
    }

    fun stopCapture() {
        try {
            // If stopCapture throws, close is skipped and the error is only logged.
            sensor?.stopCapture(0)
            sensor?.close(0)
            Log.i("Fingerprint", "Fingerprint capture stopped")
        } catch (e: Exception) {
            Log.e("Fingerprint", "Error stopping capture: ${e.message}")
        }
    }
}
