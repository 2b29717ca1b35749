package ble.core.message.response;

import java.util.Arrays;

import ble.core.message.AckMessage;
import ble.core.message.BleMessage;

public final class MessageParser {
    // an ACK, else a new empty response to fill with fragments
    public static BleMessage parse(byte[] value) {
        // Only an exact single 06 matches. Null or a longer value starts a response.
        AckMessage ack = new AckMessage();

        if (Arrays.equals(value, ack.toBytes()))
            return ack;

        return new ResponseMessage();
    }
}
