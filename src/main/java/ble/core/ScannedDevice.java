/*
 * Plain holder pairing a found Bluetooth device with its signal strength and matched profile. The
 * scan listener fills it, and connect reads the device and profile back.
 */
package ble.core;

import android.bluetooth.BluetoothDevice;

import ble.core.profile.BleProfile;

public class ScannedDevice {
    BluetoothDevice device;
    int rssi = 0;
    BleProfile profile;

    public ScannedDevice() {
    }

    /**
     * The address and name getters read through the device, so setDevice must run first.
     */
    public String getAddress() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public int getRssi() {
        return rssi;
    }

    public BleProfile getProfile() {
        return profile;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setProfile(BleProfile profile) {
        this.profile = profile;
    }
}
