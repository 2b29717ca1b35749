package ble.core.message;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

public abstract class BleMessage {
    private byte[] bleId;
    /**
     * Sorted by index, so arrival order doesn't matter; a repeated index replaces earlier data.
     * Short keys compare signed, so 0x8000 and above sort before 0.
     */
    private final TreeMap<Short, byte[]> fragments = new TreeMap<>();

    public byte[] getBleId() {
        return bleId;
    }

    /**
     * Keeps this very array, so changing it later changes what toBytes writes.
     */
    public void setBleId(byte[] bleId) {
        this.bleId = bleId;
    }

    public void addFragment(short index, byte[] data) {
        fragments.put(index, data);
    }

    // the fragments' data joined in index order
    public byte[] getValue() {
        ByteArrayOutputStream value = new ByteArrayOutputStream();

        for (byte[] data : fragments.values())
            value.write(data, 0, data.length);

        return value.toByteArray();
    }

    // the first byte counts the bytes that follow it
    public boolean isComplete() {
        byte[] value = getValue();

        // The & 0xff reads 0x80 as 128, not -128. Example: 03 11 22 33 is four bytes against a
        // count of 3, so it is complete. Extra bytes still count as complete.
        return value.length > 0 && value.length > (value[0] & 0xff);
    }

    // the bytes written to the reader
    public abstract byte[] toBytes();

    // header, one byte with the BLE ID's length, then the BLE ID
    protected byte[] withBleId(byte[] header) {
        // Needs bleId set, since a null one throws. The length byte wraps above 255.
        byte[] bytes = new byte[header.length + 1 + bleId.length];

        System.arraycopy(header, 0, bytes, 0, header.length);
        bytes[header.length] = (byte) bleId.length;
        System.arraycopy(bleId, 0, bytes, header.length + 1, bleId.length);

        return bytes;
    }
}
