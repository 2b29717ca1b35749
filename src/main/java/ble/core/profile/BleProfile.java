package ble.core.profile;

/**
 * One service with a write characteristic and a notify characteristic, given as UUID strings.
 */
public interface BleProfile {
    String getService();

    // the phone writes it
    String getTransmitCharacteristic();

    // the reader notifies on it
    String getReceiveCharacteristic();
}
