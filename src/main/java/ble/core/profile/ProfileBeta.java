/*
 * Gives BleProfile a second fixed set of service and characteristic UUID strings. Scanning filters
 * on these, and the test helpers build a matching GATT service from them with UUID.fromString.
 */
package ble.core.profile;

public class ProfileBeta implements BleProfile {
    private static final String SERVICE = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private static final String TRANSMIT_CHARACTERISTIC = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    private static final String RECEIVE_CHARACTERISTIC = "49535343-1e4d-4bd9-ba61-23c647249616";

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
