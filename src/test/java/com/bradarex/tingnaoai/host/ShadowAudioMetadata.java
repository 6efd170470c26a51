// Robolectric shadow (host side): android.media.MediaMetadataRetriever, which has no media framework under Robolectric
// and answers no metadata it was not given. Here the duration of an audio file set by path is read from its content, as
// the framework's extractors would: an MP3's decoded length (jlayer), a WAV's data size over its header's byte rate.
package com.bradarex.tingnaoai.host;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class ShadowAudioMetadata extends ShadowMediaMetadataRetriever {
    /**
     * Kept so extractMetadata can read the file itself when no metadata was given for it.
     */
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        this.path = path;
        // The base shadow still gets the source, so metadata a test registered for this path is
        // still answered.
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String given = super.extractMetadata(keyCode);
        // Given metadata always wins; only a missing duration for a set path is worked out from
        // the file.
        if (given != null || keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) {
            return given;
        }
        File file = new File(path);
        try {
            if (path.endsWith(".mp3")) {
                // Seconds to rounded milliseconds, e.g. 1.2345 s gives "1235".
                return String.valueOf(Math.round(TestAudio.mp3Seconds(file) * 1000));
            }
            if (path.endsWith(".wav")) {
                return String.valueOf(wavMillis(file));
            }
        } catch (Exception e) {
            return null;
        }
        // Other names answer null; the suffix match is case-sensitive, so ".MP3" is not
        // recognised.
        return null;
    }

    /** A RIFF WAVE file's length: the "data" chunk's size over the "fmt " chunk's byte rate. */
    private static long wavMillis(File file) throws Exception {
        TestAudio.Wav wav = TestAudio.readWav(file);
        // Integer milliseconds, truncated: 64000 data bytes at 32000 bytes/s give 2000. A byte
        // rate of 0 gives 0 instead of dividing by zero.
        return wav.byteRate == 0 ? 0 : wav.dataSize * 1000 / wav.byteRate;
    }
}
