/*
 * Converts byte arrays to lowercase hex and back, two digits per byte.
 */
package ble.core.codec;

public final class HexCodec {
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();

        // %02x adds 256 to a negative byte, so (byte) 0x80 prints as 80.
        for (byte b : bytes)
            hex.append(String.format("%02x", b));

        return hex.toString();
    }

    // two hex digits a byte
    public static byte[] fromHex(String hex) {
        // An odd-length string loses its last digit, since length / 2 rounds down.
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);

        return bytes;
    }
}
