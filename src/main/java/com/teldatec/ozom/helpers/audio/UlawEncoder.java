package com.teldatec.ozom.helpers.audio;

/**
 * Table-based encoder turning 16-bit PCM samples into 8-bit codes.
 */
public class UlawEncoder {
    /**
     * A 16-bit sample shifted by 3 lies in -4096..4095. Masked, non-negative samples use indices 0
     * to 4095 and negatives 4096 to 8191, so -1 maps to 8191.
     */
    private static byte encodeTable[] = new byte[8192];
    private static short decodeTable[] = new short[256];

    static {
        int index = 0;
        // There are eight segments of 16 steps each; step width doubles per segment, and codes are
        // inverted with 0x7F.
        for (int seg = 1; seg <= 128; seg <<= 1) {
            int value = (seg << 4) - 16;
            for (int step = 0; step < 16; step++) {
                int code = (step + index) ^ 0x7F;
                byte positive = (byte) code;
                byte negative = (byte) (code + 128);
                int end = value + seg;
                for (int j = value; j < end; j++) {
                    encodeTable[j] = positive;
                    // 8191 - j is the masked index of -(j + 1), so negatives mirror positives with
                    // bit 7 set.
                    encodeTable[8191 - j] = negative;
                }
                value += seg;
            }
            index += 16;
        }
        for (int j = 4096; j < 4112; j++) {
            encodeTable[j] = (byte) 0x80;
        }
        for (int seg = 0; seg <= 7; seg++) {
            int code = seg << 4;
            int step = 0;
            while (step < 16) {
                int magnitude = (((step + 16) << seg) - 16) << 3;
                decodeTable[code ^ 0x7F] = (short) magnitude;
                decodeTable[(code ^ 0x7F) + 128] = (short) (65536 - magnitude);
                step++;
                code++;
            }
        }
    }

    /**
     * inOffset is used as the count of samples read from index 0, and one byte is written per
     * sample.
     */
    public int encode(short inBuf[], int inOffset, byte outBuf[], int outOffset) {
        int x;

        for (x = 0; x < inOffset; ++x, ++outOffset) {
            // For example, 1000 >> 3 = 125 falls in the fourth segment (112 to 239) at step 1,
            // giving code (1 + 48) ^ 0x7F = 78.
            outBuf[outOffset] = encodeTable[(inBuf[x] >> 3) & 0x1FFF];
        }
        return inOffset;
    }

}
