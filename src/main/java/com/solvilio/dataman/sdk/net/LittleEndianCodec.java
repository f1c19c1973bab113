package com.solvilio.dataman.sdk.net;

/**
 * Simple utility class to handle binary conversion between multi-byte numeric types and
 * byte arrays.
 */
public class LittleEndianCodec {
    /**
     * Decodes a 16-bit unsigned integer from a filled array of 2 bytes. Bytes are expected to be
     * arranged in little-endian order.
     * @param array Filled array of 2 bytes
     * @return An integer value <0-65535>
     */
    public static long decodeUint16(int[] array) {
        if (array == null)
            throw new IllegalArgumentException("Argument is null");

        if (array.length < 2)
            throw new IllegalArgumentException("Array too small");

        // Elements must already be in 0-255; they are not masked. Example: {0x34, 0x12} gives
        // 0x1234 = 4660.
        return (array[1] << 8) + array[0];
    }

    /**
     * Decodes a 32-bit unsigned integer from a filled array of 4 bytes. Bytes are expected to be
     * arranged in little-endian order.
     * @param array Filled array of 4 bytes
     * @return An integer value <0-4294967295>
     */
    public static long decodeUint32(int[] array) {
        if (array == null)
            throw new IllegalArgumentException("Argument is null.");

        if (array.length < 4)
            throw new IllegalArgumentException("Array too small.");

        // The cast to long keeps a top byte of 0x80 or more from setting the int sign bit: {0, 0,
        // 0, 0xFF} gives 4278190080, not a negative number.
        return ((long) array[3] << 24) + (array[2] << 16) + (array[1] << 8) + (array[0]);
    }

    /**
     * Converts a 16-bit unsigned integer to an array of bytes intended for transmission over
     * the network. Bytes are arranged in little-endian order.
     * @param value Integer value <0-65535>
     * @return Array of 2 bytes.
     */
    public static byte[] encodeUint16(long value) {
        if (value < 0)
            throw new IllegalArgumentException("Argument is negative.");

        if (value > 65535)
            throw new IllegalArgumentException("Argument is too large.");

        byte[] result = new byte[2];
        // Low byte goes first: 4660 encodes as {0x34, 0x12}. Byte values above 127 are stored as
        // negative Java bytes.
        result[1] = (byte)((value >>> 8) & 0xff);
        result[0] = (byte)((value >>> 0) & 0xff);

        return result;
    }
}
