/*
 * An acknowledgement whose wire form is the single byte 0x06.
 */
package ble.core.message;

public class AckMessage extends BleMessage {
    @Override
    public byte[] toBytes() {
        return new byte[]{0x06};
    }
}
