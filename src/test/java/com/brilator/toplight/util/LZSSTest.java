/*
 * Checks the LZSS codec against one exact encoding and against round trips of empty, text, seeded
 * random and highly repetitive input, plus a compression ratio.
 */
package com.brilator.toplight.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Random;

public class LZSSTest {

    @Test
    public void encodesReferencesIntoTheRingBuffer() {
        // A literal 'a', then five bytes copied from buffer position 0xFEE.
        byte[] expected = new byte[] { 0x01, 'a', (byte) 0xEE, (byte) 0xF2 };
        assertArrayEquals(expected, new LZSS().encode("aaaaaa".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals("aaaaaa".getBytes(StandardCharsets.US_ASCII), new LZSS().decode(expected));
    }

    @Test
    public void decodeGivesBackWhatEncodeTook() {
        byte[] text = "  TAXI TAXI TAXI  ON DUTY  ON DUTY TAXI ".getBytes(StandardCharsets.US_ASCII);
        byte[] random = new byte[6000];
        new Random(7).nextBytes(random);
        byte[] bitmap = new byte[5000];
        for (int i = 0; i < bitmap.length; i++) {
            // In each 48 bytes, 16 are 0xFF and the rest cycle through i % 5, so long repeats let
            // encoding shrink it below a quarter.
            bitmap[i] = (byte) (i % 48 < 16 ? 0xFF : i % 5);
        }
        for (byte[] data : new byte[][] { new byte[0], text, random, bitmap }) {
            assertArrayEquals(data, new LZSS().decode(new LZSS().encode(data)));
        }
        assertTrue(new LZSS().encode(bitmap).length < bitmap.length / 4);
    }
}
