package com.zkteco.android.biometric;

/**
 * Stand-in for the reader SDK (see README): told when an open reader stops answering while it captures.
 */
public interface FingerprintExceptionListener {
    void onDeviceException();
}
