/*
 * Bytes are added in a byte, so the sum wraps: 0x80 + 0x90 gives 0x10.
 */
package util;

/**
 * 8-bit sum of a packet's bytes, sent in the packet's last byte.
 */
public class Checksum {

    public static byte calculate(byte[] data, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++)
            sum += data[i];
        return sum;
    }
}
