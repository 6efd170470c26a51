/*
 * Streams raw PCM bytes into a RIFF/WAVE file. The 44-byte header is written first with a data
 * size of zero and rewritten with the real size on close. The call order is open, any number of
 * write calls, then close, or cancel to discard the file. The stateful public methods are
 * synchronized on the instance, so a capture thread and a controlling thread can share one writer.
 * totalPcmBytes counts the bytes written after the header and feeds both the final header and
 * getDurationMs.
 */
package com.bradarex.tingnaoai.audiorecord;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavFileWriter {
    private static final String TAG = "WavFileWriter";
    /**
     * 12 bytes for the RIFF descriptor, 24 for the fmt chunk and 8 for the data chunk header.
     */
    private static final int WAV_HEADER_SIZE = 44;

    private final String filePath;
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;

    private FileOutputStream outputStream;
    private long totalPcmBytes = 0L;
    private boolean isOpen = false;

    public WavFileWriter(String filePath, int sampleRate, int channels, int bitsPerSample) {
        this.filePath = filePath;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public synchronized void open() throws IOException {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Create wav directory failed: " + parent.getAbsolutePath());
        }

        // FileOutputStream truncates any existing file at this path, so reopening starts a fresh
        // recording.
        outputStream = new FileOutputStream(file);
        // A placeholder header with zero sizes, so the PCM data starts at byte 44 and close only
        // has to patch the sizes.
        outputStream.write(buildWavHeader(0));
        totalPcmBytes = 0L;
        isOpen = true;

        TnLogUtil.debug(TAG, "WAV file opened: " + filePath);
    }

    public synchronized void write(byte[] data, int offset, int length) throws IOException {
        // Writes before open, after close or with no data are dropped silently. The offset is not
        // checked here, so an out-of-range offset throws from the stream.
        if (!isOpen || outputStream == null || data == null || length <= 0) {
            return;
        }

        outputStream.write(data, offset, length);
        totalPcmBytes += length;
    }

    public synchronized long close() throws IOException {
        if (!isOpen) {
            return totalPcmBytes;
        }
        // The flag is cleared first, so a second close just returns the count without touching the
        // file again.
        isOpen = false;

        IOException closeException = null;
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        } catch (IOException e) {
            closeException = e;
        } finally {
            outputStream = null;
        }

        if (closeException != null) {
            // If flushing or closing failed, the header is not patched and the file keeps its zero
            // size fields.
            throw closeException;
        }

        // Reopens the finished file and overwrites only the first 44 bytes, leaving the PCM data
        // as written.
        updateWavHeader();
        TnLogUtil.debug(TAG, "WAV file closed: " + filePath + ", pcmBytes=" + totalPcmBytes);
        return totalPcmBytes;
    }

    public synchronized void cancel() {
        // Works in any state and deletes the file even after a successful close.
        isOpen = false;
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException ignored) {
        } finally {
            outputStream = null;
        }

        File file = new File(filePath);
        if (file.exists()) {
            boolean deleted = file.delete();
            TnLogUtil.debug(TAG, "WAV file cancelled, deleted=" + deleted + ": " + filePath);
        }
    }

    public synchronized boolean isOpen() {
        return isOpen;
    }

    public synchronized long getDurationMs() {
        // Example: 16000 Hz, 1 channel and 16 bits give 32000 bytes per second, so 64000 PCM bytes
        // give 2000 ms. The count survives close, so the duration is still available afterwards.
        int bytesPerSecond = sampleRate * channels * bitsPerSample / 8;
        if (bytesPerSecond <= 0) {
            return 0L;
        }
        return totalPcmBytes * 1000L / bytesPerSecond;
    }

    public String getFilePath() {
        return filePath;
    }

    private void updateWavHeader() throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "rw")) {
            raf.seek(0);
            raf.write(buildWavHeader(totalPcmBytes));
        }
    }

    private byte[] buildWavHeader(long dataSize) {
        // The RIFF size covers everything after its own 8-byte id and size field: 44 − 8 = 36
        // bytes of header plus the data.
        long riffChunkSize = 36 + dataSize;
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        byte[] header = new byte[WAV_HEADER_SIZE];

        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        writeInt32LE(header, 4, riffChunkSize);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        // An fmt chunk size of 16 and an audio format of 1 mark plain PCM in the WAVE format.
        writeInt32LE(header, 16, 16);
        writeInt16LE(header, 20, 1);
        writeInt16LE(header, 22, channels);
        writeInt32LE(header, 24, sampleRate);
        writeInt32LE(header, 28, byteRate);
        writeInt16LE(header, 32, blockAlign);
        writeInt16LE(header, 34, bitsPerSample);
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        writeInt32LE(header, 40, dataSize);

        return header;
    }

    private static void writeInt32LE(byte[] dst, int offset, long value) {
        // Least-significant byte first, as the WAVE format requires. Only the low 32 bits of the
        // value are kept.
        dst[offset] = (byte) (value & 0xff);
        dst[offset + 1] = (byte) ((value >> 8) & 0xff);
        dst[offset + 2] = (byte) ((value >> 16) & 0xff);
        dst[offset + 3] = (byte) ((value >> 24) & 0xff);
    }

    private static void writeInt16LE(byte[] dst, int offset, int value) {
        dst[offset] = (byte) (value & 0xff);
        dst[offset + 1] = (byte) ((value >> 8) & 0xff);
    }
}
