/*
 * Lists three device kinds; the int given to Unknown is not stored in any field.
 */
package ble.core;

public enum  DeviceType
{
    Unknown(Integer.MIN_VALUE),
    AxTrax,
    BioAdmin;

    DeviceType() {
    }

    DeviceType(int value) {
    }
}
