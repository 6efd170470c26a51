/*
 * Wraps fixed-size Opus packets in an Ogg container and streams the pages to a file. start opens
 * the file and writes the OpusHead and OpusTags pages; appendOpusData cuts incoming bytes into
 * packets and buffers them, writing a page each time 48 are held; finish writes the remaining
 * packets as the end-of-stream page and closes the file. Every page comes from buildOggPage, which
 * shares the page counter in mPageSeq and stamps granule position, sequence number and checksum.
 */
package com.bradarex.tingnaoai.uni_tincard;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Ogg Opus 流式写入器
 */
public class TNOggOpusStreamWriter {

    private static final String TAG = "TNOggOpusStreamWriter ";

    private static final int[] OGG_CRC_TABLE = buildCRCTable();

    /**
     * Builds a 256-entry lookup table for a CRC-32 processed most-significant bit first with no
     * bit reflection; each entry is one byte run through eight shift-and-xor steps.
     */
    private static int[] buildCRCTable() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) {
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : (r << 1);
            }
            table[i] = r;
        }
        return table;
    }

    /**
     * Checksums the first len bytes starting from 0 with no final inversion; buildOggPage calls it
     * while the checksum field still holds zeros.
     */
    private static int oggCRC32(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc = (crc << 8) ^ OGG_CRC_TABLE[((crc >>> 24) & 0xff) ^ (data[i] & 0xff)];
        }
        return crc;
    }

    /**
     * Assembles one page: a 27-byte header, the lacing table and the packet bodies. Each packet is
     * laced as runs of 255 plus a final value below 255, so a 600-byte packet gives 255,255,90 and
     * a 255-byte one gives 255,0; the table holds at most 255 entries. pageSeq is a one-element
     * array so the increment at the end reaches the caller, and with no packets the page is the
     * header alone.
     */
    private static byte[] buildOggPage(int serialNumber, int[] pageSeq,
                                       long granulePos, boolean isBOS, boolean isEOS,
                                       byte[][] packets, int[] packetSizes, int numPackets) {
        byte[] segTable = new byte[255];
        int numSegments = 0;
        int totalDataSize = 0;

        for (int p = 0; p < numPackets; p++) {
            int sz = packetSizes[p];
            totalDataSize += sz;
            while (sz >= 255) { segTable[numSegments++] = (byte) 255; sz -= 255; }
            segTable[numSegments++] = (byte) sz;
        }

        int headerSize = 27 + numSegments;
        byte[] page = new byte[headerSize + totalDataSize];

        page[0] = 'O'; page[1] = 'g'; page[2] = 'g'; page[3] = 'S';
        page[4] = 0;
        page[5] = (byte) ((isBOS ? 0x02 : 0) | (isEOS ? 0x04 : 0));

        ByteBuffer.wrap(page, 6, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(granulePos);
        ByteBuffer.wrap(page, 14, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(serialNumber);
        ByteBuffer.wrap(page, 18, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(pageSeq[0]);
        page[22] = 0; page[23] = 0; page[24] = 0; page[25] = 0;  // CRC 占位
        page[26] = (byte) numSegments;
        System.arraycopy(segTable, 0, page, 27, numSegments);

        int off = headerSize;
        for (int p = 0; p < numPackets; p++) {
            System.arraycopy(packets[p], 0, page, off, packetSizes[p]);
            off += packetSizes[p];
        }

        // The checksum covers the whole page with bytes 22 to 25 zeroed, then is written into
        // those bytes.
        int crc = oggCRC32(page, page.length);
        ByteBuffer.wrap(page, 22, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc);
        pageSeq[0]++;
        return page;
    }

    /**
     * PRE_SKIP is both written into OpusHead and used as the starting granule position, so every
     * data page's granule includes it.
     */
    private static final int PRE_SKIP = 3840;
    private static final int FRAMES_PER_PAGE = 48;

    private BufferedOutputStream mOut;
    private int mSerial;
    private int[] mPageSeq = {0};
    private long mGranule;
    private boolean mIsStarted;
    private String mOutputPath;

    private int mSampleRate;
    private int mChannels;
    private int mFrameSize;
    private int mSamplesPerFrame;

    private byte[] mFrameBuf;
    private int mBufferedFrameCount;

    public boolean isStarted() { return mIsStarted; }
    public String getOutputPath() { return mOutputPath; }

    /**
     * 启动 Ogg 流式写入
     */
    public boolean start(String outputPath, int sampleRate, int channels, int bytesPerPacket) {
        if (mIsStarted) {
            TnLogUtil.w(TAG, "[OggStream] 已经启动，请先 finalize");
            return false;
        }

        File f = new File(outputPath);
        File dir = f.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();

        try {
            mOut = new BufferedOutputStream(new FileOutputStream(f), 65536);
        } catch (IOException e) {
            TnLogUtil.e(TAG, "[OggStream] 无法创建文件: " + outputPath, e);
            return false;
        }

        mSerial = 0x54494E47;
        mPageSeq[0] = 0;
        mGranule = PRE_SKIP;

        mSampleRate = sampleRate;
        mChannels = channels;
        mFrameSize = bytesPerPacket;
        // Each packet is counted as 960 samples whatever sampleRate is passed; the granule
        // advances by this amount.
        mSamplesPerFrame = 960;
        mBufferedFrameCount = 0;
        mFrameBuf = new byte[bytesPerPacket * FRAMES_PER_PAGE];

        mOutputPath = outputPath;
        mIsStarted = true;

        try {
            writeOpusHeadPage();
            writeOpusTagsPage();
        } catch (IOException e) {
            TnLogUtil.e(TAG, "[OggStream] 写头页失败", e);
            closeQuietly();
            mIsStarted = false;
            return false;
        }

        TnLogUtil.i(TAG, String.format("[OggStream] 已启动: %s (%dHz, %dch, %dB/frame)",
                outputPath, sampleRate, channels, bytesPerPacket));
        return true;
    }

    /** 追加一批 Opus 帧 */
    public void appendOpusData(byte[] opusData) {
        if (!mIsStarted || mOut == null || opusData == null || opusData.length == 0) return;

        int dataLen = opusData.length;
        int pos = 0;

        // Only whole packets are taken: with a 40-byte packet size, a 100-byte call buffers 2
        // packets and drops the last 20 bytes, which are not carried into the next call.
        while (pos + mFrameSize <= dataLen) {
            System.arraycopy(opusData, pos, mFrameBuf, mBufferedFrameCount * mFrameSize, mFrameSize);
            mBufferedFrameCount++;
            pos += mFrameSize;

            if (mBufferedFrameCount >= FRAMES_PER_PAGE) {
                try { flushPage(false); }
                catch (IOException e) {
                    TnLogUtil.e(TAG, "[OggStream] 写数据页失败，终止写入", e);
                    // A write failure stops the writer, so later appends return at once and finish
                    // returns null.
                    mBufferedFrameCount = 0;
                    mIsStarted = false;
                    closeQuietly();
                    return;
                }
            }
        }
    }

    /** 结束写入，完成 Ogg Opus 封装 */
    public String finish() {
        if (!mIsStarted) return null;

        try {
            // Leftover packets go out as the final page with the end flag; with none buffered, an
            // empty page at the current granule carries the flag instead.
            if (mBufferedFrameCount > 0) {
                flushPage(true);
            } else {
                byte[] eosPage = buildOggPage(mSerial, mPageSeq, mGranule, false, true, null, null, 0);
                mOut.write(eosPage);
            }
            mOut.flush();
        } catch (IOException e) {
            // A write error here is only logged; the stream is still closed and the path still
            // returned.
            TnLogUtil.e(TAG, "[OggStream] 结束写入失败", e);
        }

        closeQuietly();
        mIsStarted = false;
        mFrameBuf = null;

        // The duration divides the final granule by 48000 and so includes PRE_SKIP: one full page
        // gives (3840+46080)/48000 = 1.04 s.
        TnLogUtil.i(TAG, String.format("[OggStream] 封装完成: %s (granule=%d, %.2fs)",
                mOutputPath, mGranule, mGranule / 48000.0));
        return mOutputPath;
    }

    private void writeOpusHeadPage() throws IOException {
        // OpusHead is 19 bytes: magic, version 1, channel count, pre-skip, input sample rate, zero
        // output gain and mapping family 0.
        ByteBuffer opusHead = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        opusHead.put("OpusHead".getBytes());
        opusHead.put((byte) 1);
        opusHead.put((byte) mChannels);
        opusHead.putShort((short) PRE_SKIP);
        opusHead.putInt(mSampleRate);
        opusHead.putShort((short) 0);
        opusHead.put((byte) 0);

        byte[] data = opusHead.array();
        byte[] page = buildOggPage(mSerial, mPageSeq, 0, true, false,
                new byte[][]{data}, new int[]{data.length}, 1);
        mOut.write(page);
    }

    private void writeOpusTagsPage() throws IOException {
        byte[] vendor = "TingNaoAI".getBytes();
        // OpusTags holds the magic, the vendor string length and bytes, then a user comment count
        // of zero.
        ByteBuffer tags = ByteBuffer.allocate(8 + 4 + vendor.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        tags.put("OpusTags".getBytes());
        tags.putInt(vendor.length);
        tags.put(vendor);
        tags.putInt(0);

        byte[] data = tags.array();
        byte[] page = buildOggPage(mSerial, mPageSeq, 0, false, false,
                new byte[][]{data}, new int[]{data.length}, 1);
        mOut.write(page);
    }

    private void flushPage(boolean isEOS) throws IOException {
        if (mBufferedFrameCount == 0) return;

        byte[][] packets = new byte[mBufferedFrameCount][];
        int[] packetSizes = new int[mBufferedFrameCount];

        for (int i = 0; i < mBufferedFrameCount; i++) {
            packets[i] = new byte[mFrameSize];
            System.arraycopy(mFrameBuf, i * mFrameSize, packets[i], 0, mFrameSize);
            packetSizes[i] = mFrameSize;
        }

        // The granule is advanced before the page is built so it marks the end of this page's
        // packets: 48 packets add 48*960 = 46080.
        mGranule += (long) mBufferedFrameCount * mSamplesPerFrame;

        byte[] page = buildOggPage(mSerial, mPageSeq, mGranule, false, isEOS,
                packets, packetSizes, mBufferedFrameCount);
        mOut.write(page);
        mBufferedFrameCount = 0;
    }

    private void closeQuietly() {
        if (mOut != null) {
            try { mOut.close(); } catch (IOException ignored) {}
            mOut = null;
        }
    }
}
