package ble.core.message.command;

import ble.core.message.BleMessage;

// sent to first-profile readers
public class CommandMessage extends BleMessage {
    // starts a reader's application response too, where it is the first fragment's offset
    public static final byte[] HEADER = {0x00, 0x00};

    @Override
    public byte[] toBytes() {
        // Written as 00 00, the ID's length, then the ID: eleven bytes for an eight-byte ID.
        return withBleId(HEADER);
    }
}
