// Test helper (host side): plays the Android system's part for the recording service. Robolectric records
// startForegroundService calls; this starts the service that was asked for, as the system would.
package com.bradarex.tingnaoai.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bradarex.tingnaoai.audiorecord.AudioRecordCaptureService;

import org.robolectric.Robolectric;

public final class RecordingHost {
    private RecordingHost() {
    }

    public static AudioRecordCaptureService startRequestedService(Application app) {
        // Takes the next recorded start off Robolectric's queue, so a second call sees the start
        // after it.
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test when nothing asked for a service.
        assertNotNull("no service was started", intent);
        // The intent is not checked to name AudioRecordCaptureService; the service is created and
        // gets one start with flags 0 and start id 1.
        return Robolectric.buildService(AudioRecordCaptureService.class, intent).create().startCommand(0, 1).get();
    }
}
