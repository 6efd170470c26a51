package com.pelbedex.ble.data;

/**
 * Values passed to PelbeDexBleCallback.onBleFailed.
 */
public enum ErrorType { NOTIFY, MTU, SDK, NOISE_CANCELLATION, APP_KEY }
