/*
 * Holds the analytics event names as string constants, grouped by stage: session, scan start, scan
 * stop, scan results and GATT writes. BLE_ID sits at the top level, outside every group.
 */
package ble.core.analytics;

public final class AnalyticsEvents {
    public static final String BLE_ID = "BleId";

    public static class SessionEvents {
        public static final String STARTED = "SessionStarted";
    }

    public static class ScanStartEvents {
        public static final String SCAN_STARTED = "ScanStarted";
    }

    public static class ScanStopEvents {
        public static final String SCAN_STOPPED = "ScanStopped";
    }

    public static class ScanEvents {
        public static final String DEVICE_FOUND = "DeviceFound";
        public static final String CONNECTION_STATE = "ConnectionState";
    }

    public static class GattEvents {
        public static final String CHARACTERISTIC_WRITE = "CharacteristicWrite";
    }
}
