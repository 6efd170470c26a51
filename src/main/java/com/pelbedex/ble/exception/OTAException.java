/*
 * Describes why a firmware upgrade failed, as a type from a fixed enum and a free-text
 * description. Like the other failure classes it is Serializable only and not a Throwable, so it
 * is passed as a value.
 */
package com.pelbedex.ble.exception;

import java.io.Serializable;

/**
 * 固件升级失败的原因：类型和描述
 */
public class OTAException implements Serializable {

    /**
     * Covers a lost device or service, file and version problems, mismatched identifiers, MTU
     * errors, request failures, the verification-stage errors, a stopped update and an UNKNOWN
     * catch-all.
     */
    public enum OTAExceptionType {
        DEVICE_LOST,
        SERVICE_LOST,
        FILE_LOST,
        FILE_WRONG_FORMAT,
        FILE_READ_ERROR,
        VERSION_WRONG_FORMAT,
        DEVICE_CODE_NOT_MATCH,
        ID_MARK_NOT_MATCH,
        SKU_NOT_MATCH,
        MTU_ERROR,
        REQUEST_TIMEOUT,
        REQUEST_ERROR,
        VERIFICATION_DATA_PACKET_ERROR,
        VERIFICATION_VERSION_ERROR,
        VERIFICATION_DATA_ERROR,
        VERIFICATION_FILE_SIZE_LARGE_ERROR,
        VERIFICATION_FILE_ERROR,
        VERIFICATION_TWS_ERROR,
        UPDATE_STOPPED,
        UNKNOWN
    }

    /**
     * Final fields, set once in the constructor.
     */
    public final OTAExceptionType type;
    public final String description;

    public OTAException(OTAExceptionType type, String description) {
        this.type = type;
        this.description = description;
    }

    public OTAExceptionType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "OTAException{type=" + type + ", description='" + description + "'}";
    }
}
