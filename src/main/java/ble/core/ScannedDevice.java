package ble.core;

import android.bluetooth.BluetoothDevice;

import ble.core.profile.BleProfile;

public class ScannedDevice {
    BluetoothDevice address;
    int rssi = 0;
    BleProfile profile;

    public ScannedDevice() {
    }

    public String getAddress() {
        return address.getAddress();
    }

    public BluetoothDevice getDevice() {
        return address;
    }

    public String getName() {
        return address.getName();
    }

    public int getRssi() {
        return rssi;
    }

    public BleProfile getProfile() {
        return profile;
    }

    public void setDevice(BluetoothDevice address) {
        this.address = address;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setProfile(BleProfile profile) {
        this.profile = profile;
    }
}
