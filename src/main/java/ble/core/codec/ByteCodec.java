/*
 * Reverses byte arrays in place; empty and single-byte arrays stay unchanged because i < j fails
 * at once.
 */
package ble.core.codec;

public final class ByteCodec {
    // reverses the bytes in place
    public static void transform(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }
}
