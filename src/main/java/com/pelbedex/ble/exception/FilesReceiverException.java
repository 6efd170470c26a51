/*
 * Reports a file-list or file-transfer failure as a value with a type and a description. It is
 * Serializable and not a Throwable, so it is passed to callers rather than thrown.
 */
package com.pelbedex.ble.exception;

import java.io.Serializable;

/**
 * 文件列表和文件传输的异常：类型和描述
 */
public class FilesReceiverException implements Serializable {

    /**
     * Separates list errors, missing files, BLE and Wi-Fi request timeouts, Wi-Fi operation
     * timeouts and Wi-Fi connection errors, so callers can branch on the type.
     */
    public enum FilesExceptionType {
        FILES_LIST_ERROR,
        FILE_NOT_EXIST,
        BLE_REQUEST_TIMEOUT,
        WIFI_REQUEST_TIMEOUT,
        WIFI_OPERATION_TIMEOUT,
        WIFI_CONNECT_ERROR
    }

    public final FilesExceptionType type;
    public final String description;

    public FilesReceiverException(FilesExceptionType type, String description) {
        this.type = type;
        this.description = description;
    }

    public FilesExceptionType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "FilesReceiverException{type=" + type + ", description='" + description + "'}";
    }
}
