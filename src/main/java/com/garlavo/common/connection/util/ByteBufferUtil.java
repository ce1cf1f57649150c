/*
 * Encodes and decodes big-endian chars, ints, longs and two-byte-per-char strings in plain byte
 * arrays. The overloads taking an int offset read or write at that position, and each writer
 * returns the offset just past what it wrote, so writes can be chained. The overloads taking int[]
 * treat offset[0] as a shared cursor that moves forward by the size of each value read. Strings
 * carry no length prefix or terminator, so a reader must be given the byte length that bytesLength
 * reports for the written string.
 */
package com.garlavo.common.connection.util;

public final class ByteBufferUtil {

    public final static int SIZE_CHAR = 2;
    public final static int SIZE_INT = 4;
    public final static int SIZE_LONG = 8;

    private ByteBufferUtil() {
    }

    /**
     * Returns the cursor before moving it, so the read happens at the old position: offset[0] = 6
     * with size 4 reads bytes 6..9 and leaves offset[0] at 10.
     */
    private static int increase(final int[] offset, final int size) {
        final int temp = offset[0];
        offset[0] = temp + size;
        return temp;
    }

    public static char readChar(final byte[] buffer, final int offset) {
        // Masking each byte with 0xff stops a negative byte from filling the upper bits with ones
        // before the two bytes are combined, high byte first.
        return (char) (((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff));
    }

    public static char readChar(final byte[] buffer, final int[] offset) {
        return readChar(buffer, increase(offset, SIZE_CHAR));
    }

    /**
     * Only the low 16 bits of value are stored, high byte first; any higher bits are dropped.
     */
    public static int writeChar(final byte[] buffer, final int offset, final int value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
        return offset + SIZE_CHAR;
    }

    public static int readInt(final byte[] buffer, final int offset) {
        return ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    public static int readInt(final byte[] buffer, final int[] offset) {
        return readInt(buffer, increase(offset, SIZE_INT));
    }

    public static int writeInt(final byte[] buffer, final int offset, final int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
        return offset + SIZE_INT;
    }

    public static long readLong(final byte[] buffer, final int offset) {
        final int h = ((buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
        final int l = ((buffer[offset + 4] & 0xff) << 24) | ((buffer[offset + 5] & 0xff) << 16)
                | ((buffer[offset + 6] & 0xff) << 8) | (buffer[offset + 7] & 0xff);
        // Each half is widened with & 0xFFFFFFFFL so a set sign bit stays in its own half: without
        // it, l = 0x80000000 would become 0xFFFFFFFF80000000 and overwrite the high word.
        return ((h & 0xFFFFFFFFL) << 32) | (l & 0xFFFFFFFFL);
    }

    public static long readLong(final byte[] buffer, final int[] offset) {
        return readLong(buffer, increase(offset, SIZE_LONG));
    }

    public static int writeLong(final byte[] buffer, final int offset, final long value) {
        buffer[offset] = (byte) (value >> 56);
        buffer[offset + 1] = (byte) (value >> 48);
        buffer[offset + 2] = (byte) (value >> 40);
        buffer[offset + 3] = (byte) (value >> 32);
        buffer[offset + 4] = (byte) (value >> 24);
        buffer[offset + 5] = (byte) (value >> 16);
        buffer[offset + 6] = (byte) (value >> 8);
        buffer[offset + 7] = (byte) value;
        return offset + SIZE_LONG;
    }

    /**
     * length counts bytes, and amount = length / 2 characters, so an odd length drops the last
     * byte (5 gives 2 chars). A length of zero or less returns null, not an empty string.
     */
    public static String readString(final byte[] buffer, final int offset, final int length) {
        if (length > 0) {
            final int amount = length / SIZE_CHAR;
            final char[] chars = new char[amount];
            for (int n = 0, position; n < amount; n++) {
                position = offset + n * SIZE_CHAR;
                chars[n] = (char) (((buffer[position] & 0xff) << 8) | (buffer[position + 1] & 0xff));
            }

            return new String(chars);
        }

        return null;
    }

    public static String readString(final byte[] buffer, final int[] offset, final int length) {
        final String value = readString(buffer, offset[0], length);
        // The cursor moves by the decoded string's byte count, so an odd length of 5 moves it only
        // 4, and a null result moves it 0.
        offset[0] += bytesLength(value);
        return value;
    }

    /**
     * Writes two bytes per char, high byte first, and adds nothing else. The buffer must have room
     * for bytesLength(value) bytes from offset. A null value writes nothing and returns offset
     * unchanged.
     */
    public static int writeString(final byte[] buffer, final int offset, final String value) {
        if (value != null) {
            final int size = value.length();
            char c;
            int position;
            for (int n = 0; n < size; n++) {
                c = value.charAt(n);
                position = offset + n * SIZE_CHAR;
                buffer[position] = (byte) (c >> 8);
                buffer[position + 1] = (byte) c;
            }

            return offset + (size * SIZE_CHAR);
        }

        return offset;
    }

    /**
     * Gives the byte count writeString uses, which is the length readString needs to read the same
     * string back.
     */
    public static int bytesLength(final String value) {
        return value != null ? value.length() * SIZE_CHAR : 0;
    }
}
