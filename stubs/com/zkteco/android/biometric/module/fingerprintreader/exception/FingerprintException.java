package com.zkteco.android.biometric.module.fingerprintreader.exception;

/** Stand-in for the reader SDK (see README): a reader that can't be reached or used. */
public class FingerprintException extends Exception {
    public FingerprintException(String message) {
        super(message);
    }
}
