/*
 * Holds the scan duration in milliseconds and gives a Builder to set it.
 */
package com.pelbedex.ble.scan;

/**
 * 扫描规则：扫描时长（毫秒）
 */
public class BleScanRuleConfig {

    /**
     * 10000 ms, that is a 10-second scan when nothing else is set.
     */
    public static final long DEFAULT_SCAN_TIME = 10000;

    public long scanTimeOut = DEFAULT_SCAN_TIME;

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        public long scanTimeOut = DEFAULT_SCAN_TIME;

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        /**
         * Copies the builder's value into a new config, so later changes to the builder do not
         * touch configs already built.
         */
        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
