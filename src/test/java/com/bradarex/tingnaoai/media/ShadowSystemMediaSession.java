// Shadow (tests and the start): Robolectric's MediaSession drops what the app sets on it, and its controllers are not
// joined to any session. This one keeps what a session shows the system (metadata, playback state, whether it is
// active and released) and its callback, through which the system's side (lock screen, headset) sends commands.
package com.bradarex.tingnaoai.media;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaSession.class)
public class ShadowSystemMediaSession extends ShadowMediaSession {

    /**
     * The real session this shadow belongs to. forToken reads its token to find the shadow behind
     * a token the app hands out.
     */
    @RealObject
    private MediaSession session;
    /**
     * Metadata, playback state, the active flag and the callback hold only the last value set.
     * Each setter replaces the previous value, and each starts as null or false until the app
     * calls it.
     */
    private MediaMetadata metadata;
    private PlaybackState playbackState;
    private boolean active;
    private boolean released;
    private MediaSession.Callback callback;

    /**
     * Every session built since the last reset, in construction order. The copy-on-write list lets
     * forToken iterate over a snapshot, so a session constructed during a lookup does not break
     * the loop.
     */
    private static final List<ShadowSystemMediaSession> SESSIONS = new CopyOnWriteArrayList<>();

    @Override
    @Implementation
    protected void __constructor__(Context context, String tag) {
        // The parent constructor runs first, so the inherited state is ready before the session
        // can be found by its token.
        super.__constructor__(context, tag);
        SESSIONS.add(this);
    }

    @Resetter
    public static void reset() {
        // Robolectric runs the resetter between tests. Without the clear, forToken could match a
        // session from an earlier test. The parent's own reset is chained after it.
        SESSIONS.clear();
        ShadowMediaSession.reset();
    }

    /** The session behind a token the app handed out (e.g. in its media notification). */
    public static ShadowSystemMediaSession forToken(MediaSession.Token token) {
        // A linear search that returns the first registered session whose token equals the given
        // one. A token with no match, such as one from before a reset, throws rather than
        // returning null.
        for (ShadowSystemMediaSession shadow : SESSIONS) {
            if (shadow.session.getSessionToken().equals(token)) {
                return shadow;
            }
        }
        throw new IllegalArgumentException("no session for " + token);
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        this.playbackState = state;
    }

    @Implementation
    protected void setActive(boolean active) {
        this.active = active;
    }

    @Implementation
    public boolean isActive() {
        return active;
    }

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        // The handler is dropped: whoever calls getCallback invokes the callback directly on its
        // own thread.
        this.callback = callback;
    }

    @Implementation
    protected void release() {
        // Release also clears the active flag, so isActive reports false once the session is
        // released.
        released = true;
        active = false;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isReleased() {
        return released;
    }

    /** The system side's commands (lock screen, headset buttons) arrive here. */
    public MediaSession.Callback getCallback() {
        return callback;
    }
}
