// Test helper (host side): makes the audio the recording tests feed in (16 kHz mono 16-bit PCM and MP3s of it),
// reads MP3s back, and waits for work that ends on the main looper.
package com.bradarex.tingnaoai.host;

import static org.junit.Assert.assertTrue;

import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public final class TestAudio {
    /**
     * Every generated sound and every MP3 written here uses this rate.
     */
    public static final int RATE = 16000;

    private TestAudio() {
    }

    public static short[] tone(double seconds, int amplitude) {
        return tone(seconds, amplitude, 440);
    }

    public static short[] tone(double seconds, int amplitude, int hz) {
        // The length truncates seconds times rate, e.g. 0.5 s gives 8000 samples; an amplitude
        // above 32767 wraps on the cast to short.
        short[] pcm = new short[(int) (seconds * RATE)];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / RATE));
        }
        return pcm;
    }

    public static short[] noise(double seconds, int amplitude) {
        // Fixed seed 7, so every call gives the same noise and test runs repeat.
        Random random = new Random(7);
        short[] pcm = new short[(int) (seconds * RATE)];
        for (int i = 0; i < pcm.length; i++) {
            // amplitude is the standard deviation; peaks beyond the 16-bit range wrap on the cast.
            pcm[i] = (short) (random.nextGaussian() * amplitude);
        }
        return pcm;
    }

    public static short[] silence(double seconds) {
        return new short[(int) (seconds * RATE)];
    }

    /**
     * Joins the parts in order; no parts gives an empty array.
     */
    public static short[] concat(short[]... parts) {
        int length = 0;
        for (short[] part : parts) {
            length += part.length;
        }
        short[] all = new short[length];
        int pos = 0;
        for (short[] part : parts) {
            System.arraycopy(part, 0, all, pos, part.length);
            pos += part.length;
        }
        return all;
    }

    public static byte[] bytes(short[] pcm) {
        byte[] out = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            // Little-endian 16-bit: 0x1234 becomes 0x34 then 0x12.
            out[2 * i] = (byte) pcm[i];
            out[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return out;
    }

    public static File writeMp3(File file, short[] pcm) throws Exception {
        // Mono at 32 kbps, with the same rate in and out, so nothing is resampled.
        AndroidLame lame = new LameBuilder().setInSampleRate(RATE).setOutChannels(1).setOutBitrate(32)
                .setOutSampleRate(RATE).build();
        // One output buffer serves both encode and flush.
        byte[] mp3 = new byte[pcm.length * 2 + 7200];
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The mono samples go in as both left and right; encode answers how many bytes it
            // wrote.
            out.write(mp3, 0, lame.encode(pcm, pcm, pcm.length, mp3));
            // Flush writes the last buffered frames; the encoder is closed even when a write
            // fails.
            out.write(mp3, 0, lame.flush(mp3));
        } finally {
            lame.close();
        }
        return file;
    }

    /** A RIFF WAVE file: its format (the "fmt " chunk) and its 16-bit samples (the "data" chunk, interleaved). */
    public static final class Wav {
        public int rate;
        public int channels;
        public long byteRate;
        /** The data chunk's size as its header gives it. */
        public long dataSize;
        public short[] samples;
    }

    public static Wav readWav(File file) throws Exception {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        Wav wav = new Wav();
        // Chunks start after the 12-byte RIFF header; each step skips an 8-byte chunk header plus
        // the chunk's size. The loop ends only at the "data" chunk, so "fmt " must come before it.
        for (int at = 12; ; at += 8 + data.getInt(at + 4)) {
            String chunk = new String(data.array(), at, 4, StandardCharsets.US_ASCII);
            if ("fmt ".equals(chunk)) {
                // Offsets from the chunk start: channels at 10, sample rate at 12, byte rate at
                // 16.
                wav.channels = data.getShort(at + 10);
                wav.rate = data.getInt(at + 12);
                // Masked so the 32-bit field is read as unsigned.
                wav.byteRate = data.getInt(at + 16) & 0xFFFFFFFFL;
            } else if ("data".equals(chunk)) {
                wav.dataSize = data.getInt(at + 4) & 0xFFFFFFFFL;
                // Limited to the size the header gives, but never past the file's end, so a header
                // claiming more reads only what is there.
                data.position(at + 8).limit((int) Math.min(data.capacity(), at + 8 + wav.dataSize));
                break;
            }
        }
        // An odd trailing byte is dropped.
        wav.samples = new short[data.remaining() / 2];
        // slice() starts at the data chunk and loses the byte order, so little-endian is set
        // again.
        data.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(wav.samples);
        return wav;
    }

    /** Seconds of audio per channel in an MP3 (0 for a file that holds no frame). */
    public static double mp3Seconds(File mp3) throws Exception {
        long[] samples = {0};
        int[] rate = {RATE};
        decode(mp3, buffer -> {
            // The buffer length counts samples of all channels, e.g. a stereo frame of 2304 adds
            // 1152.
            samples[0] += buffer.getBufferLength() / buffer.getChannelCount();
            // Taken from the last frame; with no frame it stays 16000 and the result is 0 / 16000
            // = 0.
            rate[0] = buffer.getSampleFrequency();
        });
        return (double) samples[0] / rate[0];
    }

    /** An MP3's RMS level in dB full scale. */
    public static double mp3Level(File mp3) throws Exception {
        double[] sum = {0, 0};
        decode(mp3, buffer -> {
            for (int i = 0; i < buffer.getBufferLength(); i++) {
                sum[0] += (double) buffer.getBuffer()[i] * buffer.getBuffer()[i];
            }
            sum[1] += buffer.getBufferLength();
        });
        // Mean square over full scale squared: a full-scale sine gives about -3 dB. A file with no
        // frame gives 0 / 0, so NaN.
        return 10 * Math.log10(sum[0] / sum[1] / 32768 / 32768);
    }

    private static void decode(File mp3, Consumer<SampleBuffer> frames) throws Exception {
        try (InputStream in = new FileInputStream(mp3)) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                frames.accept((SampleBuffer) decoder.decodeFrame(header, bitstream));
                // Each frame is closed before readFrame moves on; a null header ends the loop.
                bitstream.closeFrame();
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Idling the main looper runs work posted to the main thread; the sleep gives background
        // threads time.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A last idle and check after the deadline, so a condition met on that final pass still
        // passes.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
