package com.zkteco.android.biometric.module.fingerprintreader;

import com.zkteco.android.biometric.module.fingerprintreader.exception.FingerprintException;

/** Stand-in for the reader SDK (see README): what a capturing reader reports, off the UI thread. */
public interface FingerprintCaptureListener {
    void captureOK(byte[] fpImage);

    void captureError(FingerprintException e);

    void extractOK(byte[] fpTemplate);

    void extractError(int errorCode);
}
