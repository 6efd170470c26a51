/*
 * Holds a single write-mode constant, DATA_WRITE_SINGLE with value 0x01.
 */
package com.pelbedex.ble.data;

public class BleWriteState {

    public final static int DATA_WRITE_SINGLE = 0x01;  //单次写

}
