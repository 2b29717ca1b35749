package ble.core.message.response;

import ble.core.message.BleMessage;

// sent to second-profile readers, and what a reader's answer is collected in
public class ResponseMessage extends BleMessage {
    @Override
    public byte[] toBytes() {
        // No header, so the length byte comes first: 8, then eight ID bytes.
        return withBleId(new byte[0]);
    }
}
