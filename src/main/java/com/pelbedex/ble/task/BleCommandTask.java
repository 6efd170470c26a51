/*
 * Defines one command for the queue: its name, the bytes to send, how many times to resend it and
 * how long to wait for a reply. Subclasses supply executeCommand, which the queue calls once for
 * the first send and again for each resend.
 */
package com.pelbedex.ble.task;

/**
 * 命令队列中的一条命令。operator是它的名字，设备的应答（*DEV#operator#）按这个名字对上；
 * retryTimes为应答未到时重发的次数（0：只发一次，不等应答），interval为发出后等待应答的毫秒数。
 */
public abstract class BleCommandTask {

    /**
     * The queue ends this command only when a reply arrives with exactly this name.
     */
    public final String operator;
    public final byte[] command;
    public final int retryTimes;
    /**
     * Milliseconds the queue waits after each send before it resends or moves on.
     */
    public final int interval;

    public BleCommandTask(String operator, byte[] command, int retryTimes, int interval) {
        this.operator = operator;
        this.command = command;
        this.retryTimes = retryTimes;
        this.interval = interval;
    }

    /**
     * 发出命令（首次和每次重发都调用）
     */
    public abstract void executeCommand();

    public String getOperator() {
        return operator;
    }

    public byte[] getCommand() {
        return command;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public int getInterval() {
        return interval;
    }
}
