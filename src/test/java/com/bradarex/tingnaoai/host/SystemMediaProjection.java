// Simulated peer (host side): the system's media-projection service, which Robolectric lacks. consent() is the result
// the system's screen-capture consent screen returns when the user allows capture (it carries the projection that
// MediaProjectionManager.getMediaProjection reads); stopBySystem() ends the projection as the system does when the
// user stops sharing.
package com.bradarex.tingnaoai.host;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public final class SystemMediaProjection implements IMediaProjection {
    /**
     * attachInterface makes this object the binder's local interface, so code turning the binder
     * back into an IMediaProjection in this process gets this very object.
     */
    private final Binder binder = new Binder();
    /**
     * The callback from start() or registerCallback(); only the latest is kept.
     */
    private volatile IMediaProjectionCallback callback;
    private volatile boolean stopped;

    public SystemMediaProjection() {
        binder.attachInterface(this, "android.media.projection.IMediaProjection");
    }

    public Intent consent() {
        Bundle extras = new Bundle();
        // The consent result carries only this extra, with no action or data.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    public void stopBySystem() throws RemoteException {
        // Goes through the same stop() the app can call, so it also does nothing after a first
        // stop.
        stop();
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() throws RemoteException {
        // A repeated stop returns early, so onStop is sent at most once.
        if (stopped) {
            return;
        }
        stopped = true;
        // Read once into a local, since the field may be replaced on another thread.
        IMediaProjectionCallback c = callback;
        if (c != null) {
            c.onStop();
        }
    }

    @Override
    public boolean canProjectAudio() {
        // Audio and ordinary video may be projected; secure video may not.
        return true;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        // Flags are returned unchanged.
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        // -1 means no task is tied to this projection.
        return -1;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        // Valid from creation until the first stop.
        return !stopped;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
