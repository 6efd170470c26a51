/*
 * Runs commands one at a time on one Handler. addTask queues a command and posts next; next takes
 * the head and sends it; send runs the command and arms a timeout. A matching reply, a final
 * timeout or clearTasks resets currentTask so the next command can start. All shared state is
 * changed under the object's lock, and send runs only inside that lock.
 */
package com.pelbedex.ble.task;

import android.os.Handler;

import com.pelbedex.ble.utils.BleLog;

import java.util.LinkedList;

/**
 * 顺序命令队列：一次只执行一条命令，都在给定的handler上运行。
 * 命令发出后等待interval毫秒：期间收到同名应答（onNotificationReceived）就执行下一条；
 * 应答未到时重发，最多retryTimes次，之后调用失败监听并执行下一条。retryTimes为0的命令不等应答，间隔到了就执行下一条。
 */
public class BleCommandTaskManager {

    public interface OnCommandFailListener {
        void onCommandFailed(String operator);
    }

    public final Handler handler;
    public final OnCommandFailListener failListener;
    public final LinkedList<BleCommandTask> tasks = new LinkedList<>();
    /**
     * Null means nothing is in flight; next starts a new command only when it is null.
     */
    public BleCommandTask currentTask;
    /**
     * Sends of the current command so far, counting the first one.
     */
    public int sentTimes;

    /**
     * Kept as one instance so removeCallbacks can cancel the timeout that send posted.
     */
    public final Runnable timeoutRunnable = this::onTimeout;

    public BleCommandTaskManager(Handler handler, OnCommandFailListener failListener) {
        this.handler = handler;
        this.failListener = failListener;
    }

    public synchronized void addTask(BleCommandTask task) {
        tasks.add(task);
        // Only starts the queue when it is idle; a busy queue reaches this task through its own
        // next calls.
        if (currentTask == null) {
            handler.post(this::next);
        }
    }

    /**
     * 设备的应答：与当前命令同名时结束它
     */
    public synchronized void onNotificationReceived(String operator) {
        // A reply with a different name, or one that comes after the command has already timed
        // out, is ignored.
        if (currentTask != null && currentTask.getOperator().equals(operator)) {
            handler.removeCallbacks(timeoutRunnable);
            currentTask = null;
            handler.post(this::next);
        }
    }

    public synchronized void clearTasks() {
        // A next that was already posted finds the list empty and returns.
        handler.removeCallbacks(timeoutRunnable);
        tasks.clear();
        currentTask = null;
    }

    public final synchronized void next() {
        // Guards against a second next posted from addTask while a command is already in flight.
        if (currentTask != null || tasks.isEmpty()) {
            return;
        }
        currentTask = tasks.poll();
        sentTimes = 0;
        send();
    }

    public final void send() {
        BleCommandTask task = currentTask;
        // Counted before the send, so an exception thrown by executeCommand still uses up a try.
        sentTimes++;
        try {
            task.executeCommand();
        } catch (Exception e) {
            BleLog.e("command " + task.getOperator() + " send failed", e);
        }
        // Armed even when the send threw, so a failed send is handled like a missing reply.
        handler.postDelayed(timeoutRunnable, task.getInterval());
    }

    public final void onTimeout() {
        String failed = null;
        synchronized (this) {
            BleCommandTask task = currentTask;
            if (task == null) {
                return;
            }
            // Gives 1 + retryTimes sends in all. With retryTimes 2: sentTimes 1 and then 2 pass
            // and cause resends, and sentTimes 3 fails. With retryTimes 0, sentTimes 1 > 0, so the
            // command ends after one interval.
            if (sentTimes <= task.getRetryTimes()) {
                send();
                return;
            }
            // Commands that expect no reply (retryTimes 0) end without a failure call.
            if (task.getRetryTimes() > 0) {
                failed = task.getOperator();
            }
            currentTask = null;
            handler.post(this::next);
        }
        // Called after the lock is released, so the listener can add or clear tasks without
        // holding it.
        if (failed != null) {
            failListener.onCommandFailed(failed);
        }
    }
}
