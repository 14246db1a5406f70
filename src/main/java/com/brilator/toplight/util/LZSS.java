package com.brilator.toplight.util;

import java.io.ByteArrayOutputStream;

/**
 * LZSS with a 4096-byte ring buffer, first filled with spaces, and matches of 3 to 18 bytes. Each
 * group of up to eight items starts with a flag byte whose bits, low bit first, mark a literal
 * byte (1) or a two-byte reference (0): the low 8 bits of the buffer position, then its high 4
 * bits and the match length less 3.
 */
public class LZSS {

    private static final int N = 4096;
    private static final int F = 18;
    private static final int THRESHOLD = 2;

    private static byte[] newBuffer() {
        byte[] buffer = new byte[N];
        for (int i = 0; i < N - F; i++) {
            buffer[i] = ' ';
        }
        return buffer;
    }

    public byte[] encode(byte[] data) {
        byte[] buffer = newBuffer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] group = new byte[1 + 8 * 2];
        int groupLength = 1;
        int mask = 1;
        int r = N - F;
        int pos = 0;
        while (pos < data.length) {
            int maxLength = Math.min(F, data.length - pos);
            int bestLength = 0;
            int bestStart = 0;
            for (int start = 0; start < N && bestLength < maxLength; start++) {
                int length = 0;
                while (length < maxLength) {
                    // Bytes at or after r are the ones this match writes, as the decoder copies.
                    int q = (start + length) & (N - 1);
                    int written = (q - r) & (N - 1);
                    byte b = written < length ? data[pos + written] : buffer[q];
                    if (b != data[pos + length]) {
                        break;
                    }
                    length++;
                }
                if (length > bestLength) {
                    bestLength = length;
                    bestStart = start;
                }
            }
            if (bestLength > THRESHOLD) {
                group[groupLength++] = (byte) bestStart;
                group[groupLength++] = (byte) (((bestStart >> 4) & 0xF0) | (bestLength - THRESHOLD - 1));
            } else {
                bestLength = 1;
                group[0] |= mask;
                group[groupLength++] = data[pos];
            }
            for (int i = 0; i < bestLength; i++) {
                buffer[r] = data[pos++];
                r = (r + 1) & (N - 1);
            }
            mask <<= 1;
            if (mask == 0x100) {
                out.write(group, 0, groupLength);
                group[0] = 0;
                groupLength = 1;
                mask = 1;
            }
        }
        if (groupLength > 1) {
            out.write(group, 0, groupLength);
        }
        return out.toByteArray();
    }

    public byte[] decode(byte[] data) {
        byte[] buffer = newBuffer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int r = N - F;
        int flags = 0;
        int pos = 0;
        while (true) {
            flags >>= 1;
            if ((flags & 0x100) == 0) {
                if (pos >= data.length) {
                    break;
                }
                // The high byte counts the eight items of the group.
                flags = (data[pos++] & 0xFF) | 0xFF00;
            }
            if ((flags & 1) != 0) {
                if (pos >= data.length) {
                    break;
                }
                out.write(data[pos]);
                buffer[r] = data[pos++];
                r = (r + 1) & (N - 1);
            } else {
                if (pos + 1 >= data.length) {
                    break;
                }
                int start = (data[pos] & 0xFF) | ((data[pos + 1] & 0xF0) << 4);
                int length = (data[pos + 1] & 0x0F) + THRESHOLD + 1;
                pos += 2;
                for (int k = 0; k < length; k++) {
                    byte b = buffer[(start + k) & (N - 1)];
                    out.write(b);
                    buffer[r] = b;
                    r = (r + 1) & (N - 1);
                }
            }
        }
        return out.toByteArray();
    }
}
