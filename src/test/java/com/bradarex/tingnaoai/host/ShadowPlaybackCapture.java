// Robolectric shadow (host side): android.media.AudioRecord.Builder. A record given an AudioPlaybackCaptureConfiguration
// needs the system's audio policy service, which Robolectric lacks; here it is built as a record of any other source
// and handed to SystemAudio, which feeds it what the phone plays.
package com.bradarex.tingnaoai.host;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(AudioRecord.Builder.class)
public class ShadowPlaybackCapture {
    /**
     * The real builder this shadow stands behind, carrying the settings the app gave it.
     */
    @RealObject
    private AudioRecord.Builder builder;

    @Implementation
    protected AudioRecord buildAudioPlaybackCaptureRecord() {
        // Clears the capture configuration through its private field, so build() makes an ordinary
        // record from the builder's other settings.
        ReflectionHelpers.setField(builder, "mAudioPlaybackCaptureConfiguration", null);
        AudioRecord record = builder.build();
        // Registered before it is returned, so every read of this record comes from what is played
        // rather than from the microphone.
        SystemAudio.hear(record);
        return record;
    }
}
