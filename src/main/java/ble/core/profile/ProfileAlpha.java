/*
 * Supplies one fixed set of service, transmit and receive UUID strings for BleProfile. The test
 * helpers parse them with UUID.fromString, so they must keep the 8-4-4-4-12 form.
 */
package ble.core.profile;

public class ProfileAlpha implements BleProfile {
    private static final String SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String TRANSMIT_CHARACTERISTIC = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    private static final String RECEIVE_CHARACTERISTIC = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";

    @Override
    public String getService() {
        return SERVICE;
    }

    @Override
    public String getTransmitCharacteristic() {
        return TRANSMIT_CHARACTERISTIC;
    }

    @Override
    public String getReceiveCharacteristic() {
        return RECEIVE_CHARACTERISTIC;
    }
}
