package com.zkteco.android.biometric.core.device;

/** Stand-in for the reader SDK (see README): how the reader is reached. */
public enum TransportType {
    USB
}
