// Test helper: 16-bit mono PCM that the tests play and look for in what was recorded.
package com.ht.uni_internalrecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public final class Pcm {
    private Pcm() {
    }

    /** A sound whose samples are base, base+1, ...: never silent, each sample found once. */
    public static byte[] sound(int samples, int base) {
        // Little endian, low byte first: base 1000 gives the first sample as bytes 0xE8, 0x03.
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int v = base + i;
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** The samples that are not silence. */
    public static byte[] voiced(byte[] pcm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // A sample is silence only when both of its bytes are zero; a trailing odd byte is
            // dropped by the loop bound.
            if (pcm[i] != 0 || pcm[i + 1] != 0) {
                out.write(pcm[i]);
                out.write(pcm[i + 1]);
            }
        }
        return out.toByteArray();
    }

    /** Whether part is what remains of whole after some stretches of it are left out. */
    public static boolean within(byte[] part, byte[] whole) {
        int w = 0;
        for (int p = 0; p + 1 < part.length; p += 2) {
            // Greedy search: w skips samples of whole until one matches, then moves one sample on,
            // so each sample of whole is used at most once.
            while (w + 1 < whole.length && (whole[w] != part[p] || whole[w + 1] != part[p + 1])) {
                w += 2;
            }
            // Running off the end means a sample of part was not found in order.
            if (w + 1 >= whole.length) {
                return false;
            }
            w += 2;
        }
        return true;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] ab = new byte[a.length + b.length];
        System.arraycopy(a, 0, ab, 0, a.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }

    /** The file's bytes, none while it is missing. */
    public static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            // Any failure, including a file that does not exist yet, yields an empty array, so
            // polling callers see length 0 instead of an exception.
            return new byte[0];
        }
    }
}
