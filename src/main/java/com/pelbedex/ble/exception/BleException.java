/*
 * Carries a BLE failure as a value with an error code and a description. It implements only
 * Serializable and is not a Throwable, so callers pass it on rather than throw it.
 */
package com.pelbedex.ble.exception;

import java.io.Serializable;

/**
 * BLE操作失败的原因：错误码和描述
 */
public class BleException implements Serializable {

    /**
     * Codes callers can match against the code field.
     */
    public static final int ERROR_CODE_GATT = 101;
    public static final int ERROR_CODE_OTHER = 102;

    public final int code;
    public final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}
