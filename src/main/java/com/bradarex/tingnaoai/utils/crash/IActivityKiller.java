/*
 * Interface of four callbacks, each handed a Message, one per lifecycle stage: launch, resume,
 * pause, stop.
 */
package com.bradarex.tingnaoai.utils.crash;

import android.os.Message;

public interface IActivityKiller {
    void finishLaunchActivity(Message msg);

    void finishResumeActivity(Message msg);

    void finishPauseActivity(Message msg);

    void finishStopActivity(Message msg);
}
